/*
 * Lists the signed-in user's vehicle confirmations in a grid and opens
 * ConfirmedVehicleManagerActivity for the tapped one. onCreate wires the back arrow and the item
 * click listener, attaches an empty adapter, then calls Load to fetch
 * api/Confirmations/GetMyConfirmations with the user's bearer token. On HTTP 200 the adapter's
 * Confirmations list is replaced and redrawn; otherwise a toast shows and the list is kept. A tap
 * reads the item back through the adapter and passes its fields on as Intent extras.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.ConfirmationListItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.ConfirmationListItemAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class MyConfirmationsListActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private GridView gridview;
    private ProgressBar progress_circular;
    private ConfirmationListItemAdapter ConfirmationsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_confirmations_list);

        materialToolbar = findViewById(R.id.materialToolbar);
        gridview = findViewById(R.id.gridview);
        progress_circular = findViewById(R.id.progress_circular);


        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        // The listener field is already set here because field initializers run when the object is
        // constructed, before onCreate.
        gridview.setOnItemClickListener(gridview_OnItemClickListener);

        ConfirmationsAdapter = new ConfirmationListItemAdapter(getApplicationContext());
        gridview.setAdapter(ConfirmationsAdapter);

        // Runs only from onCreate, so returning from the manager screen does not refresh the grid.
        Load();
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private void Load() {

        String url = getString(R.string.api_base_url) + "api/Confirmations/GetMyConfirmations";
        // The TypeToken subclass keeps the List<ConfirmationListItem> type for Gson; withResponse
        // gives access to the HTTP status code.
        Ion.with(MyConfirmationsListActivity.this).load(url).addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken()).as(new TypeToken<List<ConfirmationListItem>>() {
        }).withResponse().setCallback(new FutureCallback<Response<List<ConfirmationListItem>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<ConfirmationListItem>> result) {
                // Connection or parse errors arrive as e; the toast is shown and the response is
                // ignored.
                if (e != null) {
                    Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                    return;
                }
                // 200 is silent, 401 and 403 share the unauthorized message, and any code not
                // listed shows the unknown error.
                switch (result.getHeaders().code()) {
                    case 200:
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
                    case 422:
                        Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        break;
                }
                // Non-200 replies keep the current rows; a 200 replaces them all via clear then
                // addAll.
                if (result.getHeaders().code() != 200) return;
                ConfirmationsAdapter.Confirmations.clear();
                ConfirmationsAdapter.Confirmations.addAll(result.getResult());
                ConfirmationsAdapter.notifyDataSetChanged();
            }
        });

    }

    private AdapterView.OnItemClickListener gridview_OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition returns what the adapter's getItem gives for that row; the cast
            // throws ClassCastException if the adapter hands back any other type.
            ConfirmationListItem selected = (ConfirmationListItem) parent.getItemAtPosition(position);
            // A null item ends the tap without opening the manager screen.
            if (selected == null) return;

            Intent intent = new Intent(MyConfirmationsListActivity.this, ConfirmedVehicleManagerActivity.class);
            // Each extra is stored under the field's own name; the receiving activity can only get
            // a value back under the exact key written here.
            intent.putExtra("ConfirmationId", selected.ConfirmationId);
            intent.putExtra("VehicleNo", selected.VehicleNo);
            intent.putExtra("ChasisNo", selected.ChasisNo);
            intent.putExtra("Model", selected.Model);

            intent.putExtra("ConfirmationStatusId", selected.ConfirmationStatusId);
            intent.putExtra("ConfirmationStatusName", selected.ConfirmationStatusName);
            intent.putExtra("CreatedOn", selected.CreatedOn);
            intent.putExtra("ModifiedOn", selected.ModifiedOn);
            // This list is not finished, so Back from the manager screen returns to it.
            startActivity(intent);
        }
    };
}
