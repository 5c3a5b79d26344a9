/*
 * Lets the user pick and crop a photo for one vehicle confirmation, compress it into an
 * app-specific pictures folder, preview it and upload it with a title to the server as a multipart
 * form. onCreate reads the ConfirmationId and VehicleNo extras, asks for storage permissions and
 * creates the folder. The select menu item opens the crop screen, and onActivityResult compresses
 * the crop and sets finalFile. The send menu item calls UploadImage, which needs a non-empty title
 * and a finalFile. On HTTP 200 the saved record's fields go back to the caller in a RESULT_OK
 * Intent and the activity finishes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.VehiclePhoto;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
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

public class VehiclePhotoDialogActivity extends AppCompatActivity {
    private MaterialToolbar materialToolbar;
    private ProgressBar progress_horizontal;
    private MaterialCardView mdc_progress;
    private ImageView img_preview;
    private EditText txtPhotoTitle;
    private TextInputLayout txtIPhotoTitle;
    /**
     * finalFile stays null until a crop succeeds, and UploadImage refuses to send while it is
     * null.
     */
    private File compressedImage, finalFile;
    File path;
    /**
     * Static copy of path's absolute path, set in onCreate and used as the Compressor destination
     * and the folder for finalFile.
     */
    private static String filepath;

    /**
     * Defaults to 0 when the launching Intent has no ConfirmationId extra; sent as the
     * ConfirmationId form field.
     */
    private int ConfirmationId;
    private String VehicleNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_photo_dialog);
        Intent intent = getIntent();
        ConfirmationId = intent.getIntExtra("ConfirmationId", 0);
        VehicleNo = intent.getStringExtra("VehicleNo");

        askPermission();

        // App-specific external pictures folder, subfolder quadatra_vras; both the compressed output
        // and finalFile live here.
        path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "quadatra_vras");

        materialToolbar = findViewById(R.id.materialToolbar);
        img_preview = findViewById(R.id.img_preview);
        mdc_progress = findViewById(R.id.mdc_progress);
        progress_horizontal = findViewById(R.id.progress_horizontal);
        txtIPhotoTitle = findViewById(R.id.txtIPhotoTitle);
        txtPhotoTitle = findViewById(R.id.txtPhotoTitle);

        materialToolbar.setSubtitle(VehicleNo);
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);
        mdc_progress.setVisibility(View.GONE);

        filepath = path.getAbsolutePath();
        if (!path.exists()) {
            path.mkdirs();
        }
    }

    /**
     * Requests both storage permissions. The checked callback is empty, so the activity carries on
     * whatever the user answers. The rationale callback continues the request, so the system
     * dialog is still shown.
     */
    private void askPermission() {
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                permissionToken.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * An empty title sets an error on the layout and returns false, and a non-empty one clears any
     * earlier error. Only length is checked, so a title of a single space (length 1) passes.
     */
    public boolean IsValidated() {
        boolean Validated = true;
        if (txtPhotoTitle.getText().toString().length() == 0) {
            txtIPhotoTitle.setError("Enter title");
            Validated = false;
        } else txtIPhotoTitle.setError(null);

        return Validated;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from any other request code are ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    Uri resultUri = result.getUri();
                    // Removes "raw/" from the URI path before treating it as a local file.
                    File actualImage = new File(resultUri.getPath().replace("raw/", ""));
                    // Scales the image to fit within 1024 by 1024 pixels and writes it as JPEG at
                    // quality 80 into filepath.
                    compressedImage = new Compressor(this)
                            .setMaxWidth(1024)
                            .setMaxHeight(1024)
                            .setQuality(80)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(filepath)
                            .compressToFile(actualImage);

                    // Points at the file with the source's name inside the destination folder; the
                    // preview, the size toast and the upload all use this file.
                    finalFile = new File(filepath, actualImage.getName());

                    Bitmap bitmap = BitmapFactory.decodeFile(finalFile.getAbsolutePath());
                    img_preview.setImageBitmap(bitmap);
                    Toast.makeText(this, "File size: " + Formatter.formatShortFileSize(this, finalFile.length()), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(this, "Error occured while capturing image", Toast.LENGTH_LONG).show();
            }
        }
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private Toolbar.OnMenuItemClickListener materialToolbar_OnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns false for both items and for any other item.
            if (item.getItemId() == R.id.menu_select_image) {
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(VehiclePhotoDialogActivity.this);
            } else if (item.getItemId() == R.id.menu_send) {
                VehiclePhotoDialogActivity.this.UploadImage();
            }
            return false;
        }
    };

    private void UploadImage() {

        // The title is checked before the photo, so when both are missing only the title error
        // appears.
        if (!IsValidated())
            return;

        if (finalFile == null) {
            Toast.makeText(getApplicationContext(), "Select photo", Toast.LENGTH_SHORT).show();
            return;
        }

        String api_address = getString(R.string.api_base_url) + "api/VehiclePhotos/AddPhoto";
        String Title = txtPhotoTitle.getText().toString();

        // The card holds the progress bar, which Ion fills with upload progress; the callback
        // hides it again.
        mdc_progress.setVisibility(View.VISIBLE);

        Ion.with(this)
                .load(api_address)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .uploadProgressBar(progress_horizontal)
                .setMultipartParameter("ConfirmationId", String.valueOf(ConfirmationId))
                .setMultipartParameter("Title", Title)
                .setMultipartFile("PhotoFile", finalFile)
                .as(new TypeToken<VehiclePhoto>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<VehiclePhoto>>() {
                    @Override
                    public void onCompleted(Exception e, Response<VehiclePhoto> result) {
                        // Hidden on every outcome, so a failed upload can be retried.
                        mdc_progress.setVisibility(View.GONE);

                        // A non-null exception means no HTTP response was read, and it is always
                        // reported as having no internet connection.
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(VehiclePhotoDialogActivity.this.getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int ResponseCode = result.getHeaders().code();
                        // 401 and 403 share the unauthorized message. Any other code, for example
                        // 201, falls to the unknown-error message.
                        switch (ResponseCode) {
                            case 200:
                                break;
                            case 401:
                                Toast.makeText(VehiclePhotoDialogActivity.this.getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 403:
                                Toast.makeText(VehiclePhotoDialogActivity.this.getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 400:
                                Toast.makeText(VehiclePhotoDialogActivity.this.getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(VehiclePhotoDialogActivity.this.getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(VehiclePhotoDialogActivity.this.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }

                        // Only 200 goes on to read the body, so no other code ever sets a result.
                        if (ResponseCode != 200)
                            return;

                        VehiclePhoto vehiclePhoto = result.getResult();
                        Toast.makeText(getApplicationContext(), vehiclePhoto.FileName, Toast.LENGTH_SHORT).show();

                        // Copies the saved record's fields into the result Intent so the caller
                        // can show the new photo without another request.
                        Intent intent = new Intent();
                        intent.putExtra("VehiclePhotoId", vehiclePhoto.VehiclePhotoId);
                        intent.putExtra("Title", vehiclePhoto.Title);
                        intent.putExtra("ConfirmationId", vehiclePhoto.ConfirmationId);
                        intent.putExtra("FileName", vehiclePhoto.FileName);
                        intent.putExtra("CreatedOn", vehiclePhoto.CreatedOn);
                        VehiclePhotoDialogActivity.this.setResult(Activity.RESULT_OK, intent);
                        VehiclePhotoDialogActivity.this.finish();
                    }
                });
    }
}
