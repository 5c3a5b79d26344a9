/*
 * Lets the user pick and crop a profile picture, shrink it, preview it and upload it to the
 * server. Choosing the select menu item opens a square crop screen, and its result arrives in
 * onActivityResult. There the crop is compressed to JPEG in an app-specific pictures folder and
 * the file is recorded in finalFile. Choosing the send menu item calls UpdateImage, which posts
 * finalFile as multipart data. On HTTP 200 it stores the returned file name on the signed-in user
 * and hands that name back to the caller as the activity result.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.Manifest;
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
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

public class ProfilePictureDailogActivity extends AppCompatActivity {
    private MaterialToolbar materialToolbar;
    private ImageView img_preview;
    private MaterialCardView mdc_progress;
    private ProgressBar progress_horizontal;

    /**
     * Folder under the app's external pictures directory where compressed images are written; it
     * is created in onCreate if missing.
     */
    File path;
    /**
     * Absolute path of that folder. It is set in onCreate and used as the compressor's destination
     * and as the parent of finalFile.
     */
    private static String filepath = null;

    private File compressedImage;
    /**
     * The compressed image to preview and upload; it stays null until a crop succeeds, and
     * UpdateImage refuses to upload while it is null.
     */
    private File finalFile;

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Routes toolbar menu clicks: the select item starts cropping and the send item starts the
     * upload. It returns false for every item.
     */
    private Toolbar.OnMenuItemClickListener materialToolbar_OnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.menu_select_image) {
                // The 512:512 ratio locks the crop box to a square. The crop screen reports back
                // through onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity()
                        .setAspectRatio(512, 512)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(ProfilePictureDailogActivity.this);
            } else if (item.getItemId() == R.id.menu_send) {
                UpdateImage();
            }
            return false;
        }
    };

    /**
     * Requests storage read and write permissions. Nothing in the activity waits for the answer,
     * and the permission report callback is empty.
     */
    private void askPermission() {
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // When a rationale would be shown, the request simply proceeds to the
                        // system dialog.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_picture_dailog);

        askPermission();

        // The subfolder sits inside the app-specific external files directory for pictures.
        path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),"quadatra_vras");

        materialToolbar = findViewById(R.id.materialToolbar);
        img_preview = findViewById(R.id.img_preview);
        mdc_progress = findViewById(R.id.mdc_progress);
        progress_horizontal = findViewById(R.id.progress_horizontal);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);

        mdc_progress.setVisibility(View.GONE);
        // The folder path must be known before any crop result arrives, since the compressor
        // writes into it.
        filepath = path.getAbsolutePath();

        if(!path.exists()){
            path.mkdirs();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only crop screen results are handled here; other request codes pass through to the
        // superclass only.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    Uri resultUri = result.getUri();
                    // The source file is the crop result's path with every occurrence of "raw/"
                    // removed.
                    File actualImage = new File(resultUri.getPath().replace("raw/",""));

                    // Scales the crop so that neither side exceeds 512 pixels, for example a
                    // 1024×1024 crop becomes 512×512. It then re-encodes the image as JPEG at
                    // quality 80 into the pictures folder.
                    compressedImage = new Compressor(this)
                            .setMaxWidth(512)
                            .setMaxHeight(512)
                            .setQuality(80)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(filepath)
                            .compressToFile(actualImage);

                    // finalFile is built from the destination folder plus the source file's name,
                    // not from compressedImage. The preview, the size toast and the upload
                    // therefore use that path.
                    finalFile = new File(filepath, actualImage.getName());
                    Bitmap finalBitMap = BitmapFactory.decodeFile(finalFile.getAbsolutePath());

                    img_preview.setImageBitmap(finalBitMap);
                    Toast.makeText(this, "File size: " + Formatter.formatShortFileSize(this, finalFile.length()), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                error.printStackTrace();
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads finalFile when one has been prepared; otherwise it asks the user to select a photo.
     */
    public void UpdateImage() {
        if(finalFile != null) {
            String Url = getString(R.string.api_base_url) + "api/AppUsers/UpdatePhoto";
            mdc_progress.setVisibility(View.VISIBLE);
            // Multipart upload with the bearer token. The file goes in the "ProfilePhoto" part,
            // and the horizontal bar tracks upload progress while the progress card is visible.
            Ion.with(this)
                    .load(Url)
                    .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                    .uploadProgressBar(progress_horizontal)
                    .setMultipartFile("ProfilePhoto", finalFile)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // Hidden on every outcome, so a failed upload can be retried.
                            mdc_progress.setVisibility(View.GONE);
                            // On a transport error the response is not examined, and the activity
                            // stays open so the user can send again.
                            if (e != null) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Status codes map to the same messages as elsewhere: 401 and 403 show
                            // unauthorized, 422 and 400 have their own messages, and anything else
                            // other than 200 shows the generic error.
                            int ResponseCode = result.getHeaders().code();
                            switch (ResponseCode) {
                                case 200:
                                    break;
                                case 401:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                    break;
                                case 403:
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

                            if (ResponseCode != 200)
                                return;

                            // The response body is taken as the stored file name and copied onto
                            // the in-memory signed-in user.
                            String Filename = result.getResult();
                            App.GetSignedAppUser(getApplicationContext()).ProfileImage = Filename;

                            // Returns the new file name to the calling screen under the "FileName"
                            // extra with RESULT_OK, then closes.
                            Intent myIntent = new Intent();
                            myIntent.putExtra("FileName", Filename);
                            setResult(RESULT_OK, myIntent);
                            finish();
                        }
                    });
        }else{
            Toast.makeText(getApplicationContext(), "Select photo", Toast.LENGTH_SHORT).show();
        }
    }
}
