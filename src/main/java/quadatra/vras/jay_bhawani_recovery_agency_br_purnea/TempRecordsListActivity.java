/*
 * Shows the signed user's temporary vehicle records in a list and lets them add, clear, or move
 * all of them to a branch. onCreate binds the views, attaches a TempRecordsListAdapter, and calls
 * LoadData to fetch the records. The adapter's TempRecords list is the shared state: LoadData
 * fills it, a record returned by TempRecordsActivity is appended to it, and a successful clear or
 * move empties it. Adding and choosing a branch both go through startActivityForResult, and
 * onActivityResult tells them apart by request code. Each server call sends the bearer token and
 * treats only HTTP 200 as success.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Branch;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.TempRecord;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.TempRecordsListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class TempRecordsListActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult. Here 1 marks a record-entry result and 2
     * marks a branch-picker result, and onActivityResult branches on them.
     */
    private static int ACTIVITY_RESULT_TEMP_RECORD_ADDED = 1;
    private static int ACTIVITY_RESULT_BRANCH_DIALOG = 2;

    /**
     * Its TempRecords list is changed directly throughout this class, followed by
     * notifyDataSetChanged so the ListView redraws.
     */
    private TempRecordsListAdapter TempRecordsAdapter;

    private MaterialToolbar materialToolbar;
    private ProgressBar progress_circular;
    private ListView lvList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_temp_records_list);

        materialToolbar = findViewById(R.id.materialToolbar);
        lvList = findViewById(R.id.lvList);
        progress_circular = findViewById(R.id.progress_circular);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);

        TempRecordsAdapter = new TempRecordsListAdapter(getApplicationContext());
        lvList.setAdapter(TempRecordsAdapter);

        LoadData();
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
            // Clearing is confirmed in a dialog first. The dialog is non-cancelable, so it can
            // only be dismissed with Cancel or Clear.
            if(item.getItemId() == R.id.menu_clear_temprecord) {
                new AlertDialog.Builder(TempRecordsListActivity.this)
                        .setTitle("Clear All Records")
                        .setMessage("Are you sure to clear all records?")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty local list skips the server call entirely and only
                                // shows a toast, so nothing is sent when there is nothing to
                                // clear.
                                if(TempRecordsAdapter.TempRecords.size() <= 0) {
                                    Toast.makeText(getApplicationContext(), "There no record in list to add.", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                ClearTempRecords();
                            }
                        })
                        .create()
                        .show();
            } else if (item.getItemId() == R.id.menu_upload_merge) {
                // Opens the branch list with IsDialog set, as a picker. The chosen branch comes
                // back in onActivityResult under request code 2.
                Intent intent = new Intent(TempRecordsListActivity.this, BranchesListActivity.class);
                intent.putExtra("IsDialog", true);

                startActivityForResult(intent, ACTIVITY_RESULT_BRANCH_DIALOG);
            }

            // Returning false on both branches reports the menu click as not consumed.
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is read only on RESULT_OK. A back press in TempRecordsActivity gives
        // RESULT_CANCELED and falls through untouched.
        if(requestCode == ACTIVITY_RESULT_TEMP_RECORD_ADDED) {
            if(resultCode == Activity.RESULT_OK) {
                TempRecord tempRecord = new TempRecord();
                tempRecord.TempRecordId = data.getStringExtra("TempRecordId");
                tempRecord.VehicleNo = data.getStringExtra("VehicleNo");
                tempRecord.ChasisNo = data.getStringExtra("ChasisNo");
                tempRecord.Model = data.getStringExtra("Model");
                tempRecord.BranchNameImptd = data.getStringExtra("BranchNameImptd");
                tempRecord.CustomerName = data.getStringExtra("CustomerName");

                // The new record is appended locally instead of calling LoadData again, so it
                // appears without another GET.
                TempRecordsAdapter.TempRecords.add(tempRecord);
                TempRecordsAdapter.notifyDataSetChanged();
            }
        } else if(requestCode == ACTIVITY_RESULT_BRANCH_DIALOG) {
            if(resultCode == Activity.RESULT_OK) {
                Branch branch = new Branch();
                // A missing BranchId extra defaults to 0, which is then passed unchanged to
                // MoveTempRecords.
                branch.BranchId = data.getIntExtra("BranchId",  0);
                branch.BranchName = data.getStringExtra("BranchName");

                new AlertDialog.Builder(TempRecordsListActivity.this)
                    .setTitle("Add records")
                    .setMessage(String.format("Are you sure to add records to branch: %s", branch.BranchName))
                    .setCancelable(false)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing is moved until the user confirms the named branch in this
                            // dialog.
                            MoveTempRecords(branch.BranchId);
                        }
                    })
                    .create()
                    .show();
            }
        }
    }

    /**
     * Fetches all temporary records with a GET and fills the adapter. It is called once from
     * onCreate.
     */
    private void LoadData() {
        // Emptying the list first means that, on any failure, the screen stays empty instead of
        // showing stale rows.
        TempRecordsAdapter.TempRecords.clear();
        TempRecordsAdapter.notifyDataSetChanged();

        String url = getString(R.string.api_base_url) + "api/TempRecords/GetTempRecords";

        progress_circular.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<TempRecord>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<TempRecord>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<TempRecord>> result) {
                        // The spinner is hidden first, so it goes away on every outcome:
                        // exception, error code, or success.
                        progress_circular.setVisibility(View.GONE);
                        if(e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // 401 and 403 share the unauthorized message, and every other non-200 code
                        // falls to the unknown-error toast. The second check then returns, so only
                        // 200 reaches the list update.
                        int status_code = result.getHeaders().code();
                        if(status_code == 403) {
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        } else if(status_code == 422) {
                            Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        } else if(status_code == 400) {
                            Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                        } else if(status_code == 401) {
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        } else if(status_code != 200) {
                            Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        if(status_code != 200) {
                            return;
                        }

                        // The records are added in the order the server returns them.
                        TempRecordsAdapter.TempRecords.addAll(result.getResult());
                        TempRecordsAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Opens the entry form; its saved record returns under request code 1.
     */
    public void btnaddnew_Onclick(View view) {
        Intent intent = new Intent(this, TempRecordsActivity.class);

        startActivityForResult(intent, ACTIVITY_RESULT_TEMP_RECORD_ADDED);
    }

    /**
     * POSTs an empty JSON object to the clear endpoint, then empties the local list only after the
     * server answers 200.
     */
    private void ClearTempRecords() {
        String url = getString(R.string.api_base_url) + "api/TempRecords/ClearTempRecords";

        progress_circular.setVisibility(View.VISIBLE);

        JsonObject jsonObject = new JsonObject();
        Ion.with(this)
                .load("POST", url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        progress_circular.setVisibility(View.GONE);
                        if(e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int status_code = result.getHeaders().code();
                        if(status_code == 403) {
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        } else if(status_code == 422) {
                            Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        } else if(status_code == 400) {
                            Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                        } else if(status_code == 401) {
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        } else if(status_code != 200) {
                            Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        if(status_code != 200) {
                            return;
                        }

                        TempRecordsAdapter.TempRecords.clear();
                        TempRecordsAdapter.notifyDataSetChanged();

                        Toast.makeText(getApplicationContext(), "All records has been cleared.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The branch id goes in the query string while the JSON body is empty. For example, branchId 7
     * posts to ".../api/TempRecords/MoveTempRecords?BranchId=7".
     */
    private void MoveTempRecords(int branchId) {
        String url = getString(R.string.api_base_url) + "api/TempRecords/MoveTempRecords?BranchId=" + branchId;

        progress_circular.setVisibility(View.VISIBLE);
        JsonObject jsonObject = new JsonObject();
        Ion.with(this)
                .load("POST", url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        progress_circular.setVisibility(View.GONE);
                        if(e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int status_code = result.getHeaders().code();
                        if(status_code == 403) {
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        } else if(status_code == 422) {
                            Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        } else if(status_code == 400) {
                            Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                        } else if(status_code == 401) {
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        } else if(status_code != 200) {
                            Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        if(status_code != 200) {
                            return;
                        }

                        // On 200 the local list is emptied, because the records now belong to the
                        // branch and are no longer temporary.
                        TempRecordsAdapter.TempRecords.clear();
                        TempRecordsAdapter.notifyDataSetChanged();

                        Toast.makeText(getApplicationContext(), "All records has been merged/uploaded to bank.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
