/*
 * Lets the user crop a photo, shrinks it into an app folder and uploads it as a KYC document under
 * the title the screen was opened with. onCreate asks for storage permissions, prepares the
 * destination folder and wires the toolbar. The select menu item starts the cropper, whose result
 * arrives in onActivityResult; that method compresses the image and sets finalFile. The send item
 * calls UpdateImage, which refuses to run until finalFile is set, posts the file as multipart data
 * and, on HTTP 200, returns the server's record to the caller and finishes.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserKyc;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.List;

public class KYCPhotoDialogActivity extends AppCompatActivity {
    private  MaterialToolbar materialToolbar;
    private ImageView img_preview;
    private MaterialCardView mdc_progress;
    private ProgressBar progress_horizontal;

    /**
     * Comes from the "Title" intent extra and is used twice: as the toolbar title and as the
     * multipart Title field. It is null if the starter leaves that extra out.
     */
    private String Title;
    /**
     * finalFile stays null until a crop has been compressed without an exception, and UpdateImage
     * treats that null as "no photo chosen".
     */
    private File compressedImage, finalFile;
    /**
     * Static, so every instance of this activity shares it. onCreate sets it before any crop
     * result can arrive, and it is both the compressor's destination and the folder finalFile is
     * looked up in.
     */
    private static String filepath;
    File path;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kycphoto_dialog);

        askPermission();
        // App-specific pictures folder on external storage, plus a subfolder that holds the
        // compressed images.
        path=new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),"quadatra_vras");

        Title = getIntent().getStringExtra("Title");

        materialToolbar = findViewById(R.id.materialToolbar);
        img_preview = findViewById(R.id.img_preview);
        mdc_progress = findViewById(R.id.mdc_progress);
        progress_horizontal = findViewById(R.id.progress_horizontal);


        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);

        mdc_progress.setVisibility(View.GONE);
        materialToolbar.setTitle(Title);


        filepath=path.getAbsolutePath();
        if(!path.exists())
        {
            path.mkdirs();
        }



    }

    /**
     * Requests read and write external storage through Dexter. The report is never inspected, so
     * the screen carries on whatever the user decides. When a rationale would be due, the request
     * is resumed without showing one.
     */
    private void askPermission() {
        Dexter.withContext(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }
                })
                .check();
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private Toolbar.OnMenuItemClickListener materialToolbar_OnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            // Opens the crop screen with guidelines on; its outcome comes back to onActivityResult
            // under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            if(menuItem.getItemId() == R.id.menu_select_image){
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(KYCPhotoDialogActivity.this);

            }
            else if(menuItem.getItemId() == R.id.menu_send){
                UpdateImage();
            }

            // Returns false for both items, so the click is reported as not consumed even when it
            // was acted on.
            return false;
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    Uri resultUri = result.getUri();
                    // The compression source is a File built from the crop result's path, with any
                    // "raw/" text removed.
                    File actualImage = new File(resultUri.getPath().replace("raw/", ""));

                    // Scales the crop to at most 512 px wide and 512 px high and re-encodes it as
                    // JPEG at quality 80 into filepath. An exception here jumps to the catch
                    // block, so finalFile keeps whatever it held before.
                    compressedImage = new Compressor(this)
                            .setMaxWidth(512)
                            .setMaxHeight(512)
                            .setQuality(80)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(filepath)
                            .compressToFile(actualImage);


                    // Points at the cropped file's own name inside filepath rather than at
                    // compressedImage. The preview, the size toast and the upload all read this
                    // path, so it must name the file the compressor wrote.
                    finalFile = new File(filepath, actualImage.getName());

                    Bitmap myBitmap = BitmapFactory.decodeFile(finalFile.getAbsolutePath());
                    img_preview.setImageBitmap(myBitmap);
                    Toast.makeText(this,"File size: "+Formatter.formatShortFileSize(this,finalFile.length()),Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Throwable error = result.getError();
                Toast.makeText(this, "Error occured while capturing image", Toast.LENGTH_LONG).show();
            }


        }
    }

    /**
     * Sends finalFile with the signed-in user's bearer token. progress_horizontal fills as bytes
     * go out, while the mdc_progress card stays visible until the callback runs.
     */
    public void UpdateImage() {
        if (finalFile == null) {
            Toast.makeText(getApplicationContext(), "Select photo", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = getString(R.string.api_base_url) + "api/AppUsers/AddKYCPhoto";
        mdc_progress.setVisibility(View.VISIBLE);

        Ion.with(this)
                .load(url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .uploadProgressBar(progress_horizontal)
                .setMultipartParameter("Title", Title)
                .setMultipartFile("File", finalFile) // add a file to the request
                .as(new TypeToken<AppUserKyc>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<AppUserKyc>>() {
                    @Override
                    public void onCompleted(Exception e, Response<AppUserKyc> result) {
                        // Hidden on every outcome, so a failed upload can be retried.
                        mdc_progress.setVisibility(View.GONE);
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Each failing status gets its own message, and 401 and 403 share one. The
                        // check after the switch then stops every code except 200.
                        switch (result.getHeaders().code()) {
                            case 200:
                                break;
                            case 403:
                            case 401:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }

                        if (result.getHeaders().code() != 200) return;

                        AppUserKyc appUserKyc = result.getResult();


                        // Copies the returned record's fields into the result intent. When this
                        // screen was launched with FLAG_ACTIVITY_FORWARD_RESULT, as
                        // KYCTypeDialogActivity does, Android delivers this result to the activity
                        // that started the type dialog.
                        Intent intent = new Intent();
                        intent.putExtra("AppUserKycId", appUserKyc.AppUserKycId);
                        intent.putExtra("AppUserId", appUserKyc.AppUserId);
                        intent.putExtra("Title", appUserKyc.Title);
                        intent.putExtra("FileName", appUserKyc.FileName);
                        intent.putExtra("CreatedOn", appUserKyc.CreatedOn);
                        setResult(Activity.RESULT_OK, intent);
                        finish();

                    }
                });
    }
}
