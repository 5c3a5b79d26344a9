/*
 * Shows one confirmed vehicle's details and two photo lists, vehicle photos and document photos,
 * which are fetched from the API for its confirmation id. onCreate reads the vehicle fields from
 * the launching Intent, fills the labels, binds an empty adapter to each RecyclerView and starts
 * both loads. Each load runs on its own and fills only its own adapter. The toolbar menu opens a
 * dialog activity for adding a vehicle or document photo. When that dialog returns RESULT_OK,
 * onActivityResult appends the returned record to the matching adapter's list without fetching
 * again.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DocumentPhoto;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.VehiclePhoto;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.DocumentPhotosRVAdapter;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.VehiclePhotosRVAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ConfirmedVehicleManagerActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * pick which adapter receives the returned photo, so the two values must stay distinct.
     */
    private static final int VEHICLE_PHOTO_DIALOG_ACTIVITY = 1;
    private static final int DOCUMENT_PHOTO_DIALOG_ACTIVITY = 2;

    private MaterialToolbar materialToolbar;
    private TextView lblVehicleNo, lblChassisNo, lblModel, lblEngineNo;
    private RecyclerView lvList, lvDocumentsList;

    private VehiclePhotosRVAdapter VehiclePhotosAdapter;
    private DocumentPhotosRVAdapter DocumentPhotosAdapter;

    /**
     * Filled from the launching Intent's extras; ConfirmationId falls back to 0 when the extra is
     * absent, and it is the key sent to both photo endpoints and forwarded to both dialog
     * activities.
     */
    private int ConfirmationId;
    private String VehicleNo;
    private String ChasisNo;
    private String Model;
    private int ConfirmationStatusId;
    private String ConfirmationStatusName;
    private String CreatedOn;
    private String ModifiedOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmed_vehicle_manager);

        Intent intent = getIntent();
        ConfirmationId = intent.getIntExtra("ConfirmationId", 0);
        VehicleNo = intent.getStringExtra("VehicleNo");
        ChasisNo = intent.getStringExtra("ChasisNo");
        Model = intent.getStringExtra("Model");
        ConfirmationStatusId = intent.getIntExtra("ConfirmationStatusId", 0);
        ConfirmationStatusName = intent.getStringExtra("ConfirmationStatusName");
        CreatedOn = intent.getStringExtra("CreatedOn");
        ModifiedOn = intent.getStringExtra("ModifiedOn");

        materialToolbar = findViewById(R.id.materialToolbar);
        lblVehicleNo = findViewById(R.id.lblVehicleNo);
        lblChassisNo = findViewById(R.id.lblChassisNo);
        lblModel = findViewById(R.id.lblModel);
        lblEngineNo = findViewById(R.id.lblEngineNo);
        lvList = findViewById(R.id.lvList);
        lvDocumentsList = findViewById(R.id.lvDocumentsList);

        // The back arrow finishes the activity, and menu clicks go to the listener that launches
        // the add-photo dialogs.
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);

        lblVehicleNo.setText(VehicleNo);
        lblChassisNo.setText(ChasisNo);
        lblModel.setText(Model);
        // The engine number is not among the extras read above, so this label shows a fixed dash.
        lblEngineNo.setText("-");

        // Each adapter is created empty and attached before the loads start, so the asynchronous
        // callbacks fill a list that already belongs to a bound adapter and only need
        // notifyDataSetChanged.
        VehiclePhotosAdapter = new VehiclePhotosRVAdapter(getApplicationContext());
        lvList.setAdapter(VehiclePhotosAdapter);

        DocumentPhotosAdapter = new DocumentPhotosRVAdapter(getApplicationContext());
        lvDocumentsList.setAdapter(DocumentPhotosAdapter);

        // Both requests go out together; neither depends on the other and either may finish first.
        LoadVehiclePhotos();
        LoadVehicleDocuments();
    }

    private Toolbar.OnMenuItemClickListener materialToolbar_OnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Both branches pass ConfirmationId and VehicleNo to the dialog and tag the launch
            // with its own request code; any other menu id does nothing, and returning false
            // reports the click as not consumed.
            if(item.getItemId()==R.id.menu_add_vehicle_photo){
                Intent intent;
                intent = new Intent(ConfirmedVehicleManagerActivity.this, VehiclePhotoDialogActivity.class);
                intent.putExtra("ConfirmationId",ConfirmationId);
                intent.putExtra("VehicleNo",VehicleNo);
                startActivityForResult(intent,VEHICLE_PHOTO_DIALOG_ACTIVITY);
            }else if(item.getItemId()==R.id.menu_add_documents){
                Intent intent;
                intent = new Intent(ConfirmedVehicleManagerActivity.this, DocumentPhotoDialogActivity.class);
                intent.putExtra("ConfirmationId",ConfirmationId);
                intent.putExtra("VehicleNo",VehicleNo);
                startActivityForResult(intent,DOCUMENT_PHOTO_DIALOG_ACTIVITY);
            }
            return false;
        }
    };

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK, such as a cancelled dialog, leaves both lists unchanged.
        if(resultCode == RESULT_OK){
            if(requestCode == VEHICLE_PHOTO_DIALOG_ACTIVITY){
                // Builds the new vehicle photo from the dialog's result extras and appends it to
                // the end of the adapter's list, so it appears without a new server request;
                // ConfirmationId falls back to 0 if that extra is missing.
                VehiclePhoto VehiclePhoto = new VehiclePhoto();
                VehiclePhoto.VehiclePhotoId = data.getStringExtra("VehiclePhotoId");
                VehiclePhoto.Title = data.getStringExtra("Title");
                VehiclePhoto.ConfirmationId = data.getIntExtra("ConfirmationId",0);
                VehiclePhoto.FileName = data.getStringExtra("FileName");
                VehiclePhoto.CreatedOn = data.getStringExtra("CreatedOn");

                VehiclePhotosAdapter.VehiclePhotos.add(VehiclePhoto);
                VehiclePhotosAdapter.notifyDataSetChanged();
            }else if(requestCode == DOCUMENT_PHOTO_DIALOG_ACTIVITY){
                // Builds a document photo from the result extras in the same way and appends it to
                // the end of the document list.
                DocumentPhoto DocumentPhoto = new DocumentPhoto();
                DocumentPhoto.DocumentPhotoId = data.getStringExtra("DocumentPhotoId");
                DocumentPhoto.Title = data.getStringExtra("Title");
                DocumentPhoto.ConfirmationId = data.getIntExtra("ConfirmationId",0);
                DocumentPhoto.FileName = data.getStringExtra("FileName");
                DocumentPhoto.CreatedOn = data.getStringExtra("CreatedOn");

                DocumentPhotosAdapter.DocumentPhotos.add(DocumentPhoto);
                DocumentPhotosAdapter.notifyDataSetChanged();
            }
        }
    }

    private void LoadVehiclePhotos(){
        // For example, with ConfirmationId 42 the request goes to the configured base URL followed
        // by api/VehiclePhotos/GetVehiclePhotos?ConfirmationId=42. It carries the signed-in user's
        // bearer token in the Authorization header, and the TypeToken makes Gson parse the body as
        // a list of VehiclePhoto.
        String VehiclePhotosURL = getString(R.string.api_base_url) + "api/VehiclePhotos/GetVehiclePhotos?ConfirmationId=" + ConfirmationId;
        Ion.with(ConfirmedVehicleManagerActivity.this)
                .load(VehiclePhotosURL)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<VehiclePhoto>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<VehiclePhoto>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<VehiclePhoto>> result) {
                        // A non-null exception means no usable response arrived, for example a
                        // network or parsing failure; a connection-error toast is shown and the
                        // list keeps its current contents.
                        if(e != null){
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The status comes from the response headers. 200 passes silently, 401 and
                        // 403 share the unauthorized message, and 400 and 422 each have their own
                        // message. Anything else, such as 500, shows the unknown-error toast.
                        int StatusCode = result.getHeaders().code();

                        if(StatusCode == HttpsURLConnection.HTTP_OK){

                        }else if(StatusCode ==  HttpsURLConnection.HTTP_UNAUTHORIZED){
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        }else if(StatusCode ==  HttpsURLConnection.HTTP_FORBIDDEN){
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        }else if(StatusCode ==  HttpsURLConnection.HTTP_BAD_REQUEST){
                            Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                        }else if(StatusCode ==  422){
                            Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        // Only a 200 gets past this point, so the list is replaced only after a
                        // successful load.
                        if(StatusCode != HttpsURLConnection.HTTP_OK) return;

                        // Clearing before addAll makes the server's list replace the adapter's
                        // contents rather than add to them, and that includes any photo
                        // onActivityResult appended before this response arrived.
                        VehiclePhotosAdapter.VehiclePhotos.clear();
                        VehiclePhotosAdapter.VehiclePhotos.addAll(result.getResult());
                        VehiclePhotosAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void LoadVehicleDocuments(){
        // The same request pattern as the vehicle load, aimed at the document endpoint; with
        // ConfirmationId 42 the path ends in GetDocumentPhotos?ConfirmationId=42, and the body is
        // parsed as a list of DocumentPhoto.
        String DocumentsPhotosURL = getString(R.string.api_base_url) + "api/DocumentPhotos/GetDocumentPhotos?ConfirmationId=" + ConfirmationId;
        Ion.with(ConfirmedVehicleManagerActivity.this)
                .load(DocumentsPhotosURL)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<DocumentPhoto>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<DocumentPhoto>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<DocumentPhoto>> result) {
                        // On any exception a connection-error toast is shown and the document list
                        // is left as it is.
                        if(e != null){
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The mapping from status code to toast is identical to the vehicle load:
                        // 401 and 403 share a message, and unlisted codes fall to the
                        // unknown-error toast.
                        int StatusCode = result.getHeaders().code();

                        if(StatusCode == HttpsURLConnection.HTTP_OK){

                        }else if(StatusCode ==  HttpsURLConnection.HTTP_UNAUTHORIZED){
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        }else if(StatusCode ==  HttpsURLConnection.HTTP_FORBIDDEN){
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        }else if(StatusCode ==  HttpsURLConnection.HTTP_BAD_REQUEST){
                            Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                        }else if(StatusCode ==  422){
                            Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        if(StatusCode != HttpsURLConnection.HTTP_OK) return;

                        // Reached only on 200; clearing first makes the server result replace
                        // whatever the document adapter held.
                        DocumentPhotosAdapter.DocumentPhotos.clear();
                        DocumentPhotosAdapter.DocumentPhotos.addAll(result.getResult());
                        DocumentPhotosAdapter.notifyDataSetChanged();
                    }
                });
    }

}
