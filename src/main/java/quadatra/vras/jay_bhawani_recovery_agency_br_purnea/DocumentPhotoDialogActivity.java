/*
 * Lets the user crop a document photo, shrink it into the app's pictures folder, preview it and
 * upload it with a title for a confirmation id, then returns the server's record to the caller.
 * onCreate reads the ConfirmationId and VehicleNo extras, asks for storage permission and prepares
 * the folder. The toolbar's select item starts the cropper, whose result arrives in
 * onActivityResult and sets finalFile. The send item calls UploadImage, which needs a non-empty
 * title and a finalFile, posts a multipart request, and on a 200 reply passes the saved photo's
 * fields back through setResult and finishes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DocumentPhoto;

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

/**
 * Holds the state that links the crop result to the upload: filepath is where compressed images
 * go, and finalFile is the image that UploadImage sends.
 */
public class DocumentPhotoDialogActivity extends AppCompatActivity {
    //Toolbar Related Variables
    private MaterialToolbar materialToolbar;

    private MaterialCardView mdc_progress;
    private ProgressBar progress_horizontal;
    private TextInputLayout txtIPhotoTitle;
    private EditText txtPhotoTitle;
    private ImageView img_preview;
    /**
     * Defaults to 0 when the caller sent no ConfirmationId extra, and is sent as the
     * ConfirmationId multipart field.
     */
    private int ConfirmationId;
    private String VehicleNo;

    /**
     * Static, so it is shared by every instance of this activity; it is set in onCreate and used
     * both as the Compressor destination and to locate the compressed file.
     */
    private static String filepath;
    File path;
    private File compressedImage;
    /**
     * Stays null until a crop succeeds, and UploadImage refuses to send while it is null.
     */
    private File finalFile;


    //region OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_photo_dialog);

        //Get Intent Data
        Intent intent = getIntent();
        ConfirmationId = intent.getIntExtra("ConfirmationId",0);
        VehicleNo = intent.getStringExtra("VehicleNo");
        // The permission prompt is started without waiting for the answer, and the listener
        // ignores the report, so the rest of onCreate runs whatever the user chooses.
        askPermission();

        //setting app image directory
        path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "quadatra_vras");

        //Form Elements
        materialToolbar = findViewById(R.id.materialToolbar);
        img_preview = findViewById(R.id.img_preview);
        mdc_progress = findViewById(R.id.mdc_progress);
        progress_horizontal = findViewById(R.id.progress_horizontal);
        txtIPhotoTitle = findViewById(R.id.txtIPhotoTitle);
        txtPhotoTitle = findViewById(R.id.txtPhotoTitle);

        //Initialization
        materialToolbar.setSubtitle(VehicleNo);
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);
        // The progress card stays hidden until an upload starts.
        mdc_progress.setVisibility(View.GONE);

        //Check the Directory
        filepath = path.getAbsolutePath();
        // mkdirs also creates missing parent folders; its return value is not checked.
        if(!path.exists())
            path.mkdirs();
    }
    //endregion

    //region Permissions
    private void askPermission(){
        //ask permission
        Dexter.withContext(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        // Lets the system permission dialog go ahead without showing a custom
                        // rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }
    //endregion

    //region Validation
    public boolean IsValidated() {
        boolean IsValid = true;

        //Sample Validation
        if (txtPhotoTitle.getText().toString().length() == 0) {
            txtIPhotoTitle.setError("Enter title");
            IsValid = false;
        } else txtIPhotoTitle.setError(null);

        return IsValid;
    }
    //endregion

    //region crop image

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){

            //get the result
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if(resultCode==RESULT_OK){
                try {
                    //getting uri of the captured image
                    Uri resultUri = result.getUri();

                    //get original unscaled file using above uri
                    File actualImage = new File(resultUri.getPath().replace("raw/",""));

                    //Compress that image using compressor
                    compressedImage = new Compressor(this)
                            .setMaxWidth(1024)
                            .setMaxHeight(1024)
                            .setQuality(80)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(filepath)
                            .compressToFile(actualImage);

                    //locate the compressed image
                    finalFile = new File(filepath,actualImage.getName());
                    //set Bitmap Preview Image
                    Bitmap myBitmap = BitmapFactory.decodeFile(finalFile.getAbsolutePath());
                    img_preview.setImageBitmap(myBitmap);
                    // Shows the compressed file's size in short form, such as "180 kB".
                    Toast.makeText(DocumentPhotoDialogActivity.this, "File size: " + Formatter.formatShortFileSize(this, finalFile.length()), Toast.LENGTH_SHORT).show();

                }catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(DocumentPhotoDialogActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                result.getError();
                Toast.makeText(this, "Error occured while capturing image", Toast.LENGTH_LONG).show();
            }
        }
    }
    //endregion

    //region Upload Images
    private void UploadImage(){
        //Validate
        if(!IsValidated())return;
        // The title is checked before the photo, so when both are missing only the title error
        // shows.
        if(finalFile == null){
            Toast.makeText(getApplicationContext(), "Select photo", Toast.LENGTH_SHORT).show();
            return;
        }

        //Sending Server Request
        final String Url = getString(R.string.api_base_url) +"api/DocumentPhotos/AddPhoto";
        String title = txtPhotoTitle.getText().toString();


        //Show The Progress
        mdc_progress.setVisibility(View.VISIBLE);
        // Sends ConfirmationId, Title and the image as multipart fields with the signed user's
        // bearer token. Upload progress drives progress_horizontal, and the JSON reply is parsed
        // into a DocumentPhoto.
        Ion.with(this)
                .load(Url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .uploadProgressBar(progress_horizontal)
                .setMultipartParameter("ConfirmationId", String.valueOf(ConfirmationId))
                .setMultipartParameter("Title", title)
                .setMultipartFile("PhotoFile", finalFile)
                .as(new TypeToken<DocumentPhoto>() {
                }).withResponse().setCallback(new FutureCallback<Response<DocumentPhoto>>() {
            @Override
            public void onCompleted(Exception e, Response<DocumentPhoto> result) {
                // Hidden on every outcome, so a failed upload can be retried.
                mdc_progress.setVisibility(View.GONE);
                // Every transport failure is reported as no internet connection, whatever its
                // cause.
                if (e != null) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                    return;
                }
                // Each listed non-200 code gets its own message, and 401 and 403 share one. The
                // switch only chooses a toast; the check after it stops processing.
                switch (result.getHeaders().code()) {
                    case 200:
                        break;
                    case 401:
                        Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        break;
                    case 403:
                        Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        break;
                    case 400:
                        Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                        break;
                    case 422:
                        Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        break;
                }
                // Only a 200 reply goes on to read the parsed result.
                if (result.getHeaders().code() != 200) return;
                DocumentPhoto doc = result.getResult();
                Toast.makeText(getApplicationContext(), doc.FileName, Toast.LENGTH_SHORT).show();

                // The caller receives the server-assigned id, title, confirmation id, file name
                // and creation time as extras.
                Intent intent = new Intent();
                intent.putExtra("DocumentPhotoId", doc.DocumentPhotoId);
                intent.putExtra("Title", doc.Title);
                intent.putExtra("ConfirmationId", doc.ConfirmationId);
                intent.putExtra("FileName", doc.FileName);
                intent.putExtra("CreatedOn", doc.CreatedOn);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
    //endregion

    //region Toolbar Click Events
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private Toolbar.OnMenuItemClickListener materialToolbar_OnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Starts the cropper with guidelines shown; its result comes back through
            // onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            if (item.getItemId() == R.id.menu_select_image) {
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(DocumentPhotoDialogActivity.this);
            } else if (item.getItemId() == R.id.menu_send) {
                UploadImage();
            }
            // Returns false for every item, including the two handled here.
            return false;
        }
    };
    //endregion
}
