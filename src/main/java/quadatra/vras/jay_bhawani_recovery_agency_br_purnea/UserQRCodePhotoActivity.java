/*
 * Lets a signed-in user pick and crop an image, shrink it to a JPEG no larger than 512 by 512
 * pixels, and upload it as a multipart form with five text fields to the AddUserQRCodePhotos
 * endpoint. The toolbar's select item starts the cropper. onActivityResult then compresses the
 * crop into the app's external Pictures subfolder and keeps it in finalFile. The send item's
 * UpdateImage needs that file before it validates the fields and posts. A 200 reply is parsed into
 * UserQRCodePhotos and returned to the starting activity as result extras, and then the screen
 * closes; any other outcome shows a toast and leaves the screen open.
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.UserQRCodePhotos;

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

public class UserQRCodePhotoActivity extends AppCompatActivity {

    private static final int QRcode_PHOTO_DIALOG_ACTIVITY = 3;
    private MaterialToolbar materialToolbar;
    private ImageView img_preview;
    private EditText txtPhotoTitle;
    private TextInputLayout txtIPhotoTitle;
    private EditText txtIFSCCode;
    private TextInputLayout txtIIFSCCode;
    private EditText txtAccNo;
    private TextInputLayout txtIAccNo;
    private EditText txtMobileNo;
    private TextInputLayout txtIMobileNo;
    private EditText txtUPIIDs;
    private TextInputLayout txtIUPIIDs;
    private MaterialCardView mdc_progress;
    private ProgressBar progress_horizontal;
    private String Title;
    /**
     * Absolute path of the output folder, set in onCreate. The compressor writes into it, and
     * finalFile is rebuilt from it after each crop.
     */
    private static String filepath;
    private File compressedImage;
    /**
     * Stays null until a crop compresses without error, and UpdateImage will not upload while it
     * is null. A later successful crop replaces it, so only the latest selection is sent.
     */
    private File finalFile;
    File path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_qrcode_photo);
        askPermission();
        // Subfolder of the app-specific external Pictures directory; it is the destination for
        // every compressed image.
        path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "quadatra_vras");
        materialToolbar = findViewById(R.id.materialToolbar);
        img_preview = findViewById(R.id.img_preview);
        mdc_progress = findViewById(R.id.mdc_progress);
        progress_horizontal = findViewById(R.id.progress_horizontal);

        txtIPhotoTitle = findViewById(R.id.txtIPhotoTitle);
        txtPhotoTitle = findViewById(R.id.txtPhotoTitle);
        txtIFSCCode = findViewById(R.id.txtIFSCCode);
        txtIIFSCCode = findViewById(R.id.txtIIFSCCode);
        txtAccNo = findViewById(R.id.txtAccNo);
        txtIAccNo = findViewById(R.id.txtIAccNo);
        txtMobileNo = findViewById(R.id.txtMobileNo);
        txtIMobileNo = findViewById(R.id.txtIMobileNo);
        txtUPIIDs = findViewById(R.id.txtUPIIDs);
        txtIUPIIDs = findViewById(R.id.txtIUPIIDs);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);
        mdc_progress.setVisibility(View.GONE);
        materialToolbar.setTitle(Title);

        filepath = path.getAbsolutePath();
        // The folder is created here, before any crop can finish, because the compressor writes
        // straight into it; mkdirs also creates any missing parent folders.
        if (!path.exists()) {
            path.mkdirs();
        }
    }

    private void askPermission() {
        // Asks for storage read and write through Dexter. The granted or denied report is not
        // acted on, and when a rationale is due the request simply continues without showing one.
        Dexter.withContext(UserQRCodePhotoActivity.this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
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
     * Checks each of the five fields for non-empty text and sets or clears the error on its
     * TextInputLayout. All five checks always run instead of stopping at the first blank, so every
     * empty field is flagged at once. For example, two blank fields leave intCount at 3 and the
     * method returns false. Text made only of spaces has a length above zero and counts as filled.
     */
    public boolean IsValidated() {
        int intCount = 0;
        if (!(txtPhotoTitle.getText().toString().length() == 0)) {
            txtIPhotoTitle.setError(null);
            intCount++;
        } else {
            txtIPhotoTitle.setError("Enter Bank Name.");
        }
        if (!(txtIFSCCode.getText().toString().length() == 0)) {
            txtIIFSCCode.setError(null);
            intCount++;
        } else {
            txtIIFSCCode.setError("Enter IFSC Code");
        }
        if (!(txtAccNo.getText().toString().length() == 0)) {
            txtIAccNo.setError(null);
            intCount++;
        } else {
            txtIAccNo.setError("Enter Account Number");
        }
        if (!(txtMobileNo.getText().toString().length() == 0)) {
            txtIMobileNo.setError(null);
            intCount++;
        } else {
            txtIMobileNo.setError("Enter Mobile Number");
        }
        if (!(txtUPIIDs.getText().toString().length() == 0)) {
            txtIUPIIDs.setError(null);
            intCount++;
        } else {
            txtIUPIIDs.setError("Enter UPIIDs");
        }

        return intCount == 5;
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
            // Select opens the cropper with guidelines shown, and its result comes back through
            // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE. Send runs UpdateImage.
            if (menuItem.getItemId() == R.id.menu_select_image) {
                CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(UserQRCodePhotoActivity.this);
            } else if (menuItem.getItemId() == R.id.menu_send) {
                UpdateImage();
            }
            return false;
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the cropper's request code is handled. A cancelled crop matches neither result
        // branch below, so the earlier selection and preview stay in place.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    Uri filePathUri = result.getUri();
                    String uriString = filePathUri.getPath();
                    // Drop the "raw/" segment from the cropper's URI path
                    String filePath = uriString.replace("raw/", "");
                    File actualImgFile = new File(filePath);

                    // Writes a JPEG at quality 80 into filepath, with width and height capped at
                    // 512. If this throws, the catch shows the message and finalFile keeps its
                    // earlier value, because it is only reassigned afterwards.
                    compressedImage = new Compressor(this)
                            .setMaxWidth(512)
                            .setMaxHeight(512)
                            .setQuality(80)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(filepath)
                            .compressToFile(actualImgFile);

                    // The compressor writes the file under the same name into filepath
                    finalFile = new File(filepath, actualImgFile.getName());
                    // The preview is decoded from the compressed file on disk, so it shows exactly
                    // what will be uploaded.
                    Bitmap bitmap = BitmapFactory.decodeFile(finalFile.getAbsolutePath());
                    img_preview.setImageBitmap(bitmap);

                    // Reports the compressed size in short form, such as a value in kB, so the
                    // user can see the effect of the 512-pixel and quality-80 limits.
                    Toast.makeText(this, "File size: " + Formatter.formatShortFileSize(this, finalFile.length()), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                Toast.makeText(this, "Error occured while capturing image", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Runs when the send menu item is tapped. The image check comes first and the field check
     * second, and only then are the fields read. So no request is built while the image is missing
     * or any field is blank.
     */
    public void UpdateImage() {
        if (finalFile == null) {
            Toast.makeText(getApplicationContext(), "Select QRCode photo", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!IsValidated()) {
            return;
        }

        final String ApiUrl = getString(R.string.api_base_url) + "api/UserQRCodePhoto/AddUserQRCodePhotos";
        final String QRCodeTitle = txtPhotoTitle.getText().toString();
        final String IFSCCode = txtIFSCCode.getText().toString();
        final String AccountNo = txtAccNo.getText().toString();
        final String MobileNo = txtMobileNo.getText().toString();
        final String UPIIDs = txtUPIIDs.getText().toString();

        // Shows the card that holds the upload progress bar; the callback hides it again.
        mdc_progress.setVisibility(View.VISIBLE);
        // Posts a multipart form with the signed-in user's bearer token in the Authorization
        // header, five text parts and the compressed image as the part named File.
        // progress_horizontal tracks the bytes sent, and the body of the reply is parsed as
        // UserQRCodePhotos.
        Ion.with(this)
                .load(ApiUrl)
                .addHeader("Authorization", App.GetSignedAppUser(this.getApplicationContext()).GetBearerToken())
                .uploadProgressBar(progress_horizontal)
                .setMultipartParameter("Title", QRCodeTitle)
                .setMultipartParameter("IFSCCode", IFSCCode)
                .setMultipartParameter("Accno", AccountNo)
                .setMultipartParameter("MobileNo", MobileNo)
                .setMultipartParameter("UPIIDs", UPIIDs)
                .setMultipartFile("File", finalFile)
                .as(new TypeToken<UserQRCodePhotos>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<UserQRCodePhotos>>() {
                    @Override
                    public void onCompleted(Exception e, Response<UserQRCodePhotos> response) {
                        // Hidden on every outcome, so a failed upload can be retried.
                        mdc_progress.setVisibility(View.GONE);
                        // A non-null exception means the request did not complete with a parsed
                        // reply. The response is not read then, and the user gets the
                        // not-connected message.
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int intStatusCode = response.getHeaders().code();
                        // Only 200 goes on. 401 and 403 share the unauthorized message, and any
                        // code not listed, for example 500, falls to the unknown-error toast.
                        switch (intStatusCode) {
                            case 200:
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 401:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 403:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }
                        if (intStatusCode != 200) {
                            return;
                        }
                        final UserQRCodePhotos result = response.getResult();

                        // Sends the server record's id, user id, title and stored file name back
                        // to whatever started this screen for a result, under these extra keys,
                        // and then closes with RESULT_OK.
                        Intent data = new Intent();
                        data.putExtra("AppUserKycId", result.UserQRCodeId);
                        data.putExtra("AppUserId", result.AppUserId);
                        data.putExtra("Title", result.Title);
                        data.putExtra("QRFileName", result.QRFileName);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                });
    }
}
