/*
 * Lists the finances fetched from the server and filters them by name as the user types in the
 * toolbar search. Tapping a row opens BranchesListActivity for that finance, and the add button
 * opens FinanceEditorActivity for a result. Two lists are kept: Finances holds everything, and the
 * adapter's list holds the shown rows. LoadData fills the full list, then FilterFinances("")
 * copies all of it into the adapter. Each search change rebuilds the shown rows from the full
 * list, and a finance returned by the editor is added to both lists.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Finance;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.FinanceListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class FinanceListActivity extends AppCompatActivity {

    // Declare Variables
    private MaterialToolbar materialToolbar;
    private ListView lvList;
    private ProgressBar progress_circular;
    private FinanceListAdapter FinanceListAdapter;
    /**
     * Full list as last received from the server, plus the finances added here. The adapter's list
     * holds only the rows that match the current filter and is always rebuilt from this one.
     */
    private List<Finance> Finances = new ArrayList<>();
    /**
     * Request code that links startActivityForResult in btnaddnew_Onclick to the check in
     * onActivityResult.
     */
    private static int ACTIVITY_RESULT_FINANCE_EDITOR = 1;

    /**
     * Rebuilds the shown rows from the full list with a case-insensitive substring match on
     * FinanceName, keeping the full list's order. For example, the term "PHA" becomes "pha" and
     * matches "Alpha Finance". An empty term copies every row.
     */
    private void FilterFinances(String term) {
        FinanceListAdapter.Finances.clear();
        FinanceListAdapter.notifyDataSetChanged();

        if (term.length() == 0) {
            FinanceListAdapter.Finances.addAll(Finances);
            FinanceListAdapter.notifyDataSetChanged();
            return;
        }
        Log.d("msg", "term: " + term);
        // Only the term is lowered here; each name is lowered inside the loop, so both sides
        // compare in lower case.
        term = term.toLowerCase();
        for (Finance finance : Finances) {
            if (finance.FinanceName.toLowerCase().contains(term))
                FinanceListAdapter.Finances.add(finance);
        }
        FinanceListAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Rows come from the adapter, so a position maps to the filtered list, not the full one. The
     * finance's id and name are passed to BranchesListActivity.
     */
    private AdapterView.OnItemClickListener lvList_OnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Finance finance = (Finance) parent.getItemAtPosition(position);
            if (finance == null)
                return;

            Intent i = new Intent(FinanceListActivity.this, BranchesListActivity.class);
            i.putExtra("FinanceId", finance.FinanceId);
            i.putExtra("FinanceName", finance.FinanceName);
            startActivity(i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance_list);
        materialToolbar = findViewById(R.id.materialToolbar);
        lvList = findViewById(R.id.lvList);

        progress_circular = findViewById(R.id.progress_circular);

        // Makes the toolbar the action bar, so the menu built in onCreateOptionsMenu, including
        // the search item, appears in it.
        setSupportActionBar(materialToolbar);
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        lvList.setOnItemClickListener(lvList_OnItemClick);

        FinanceListAdapter = new FinanceListAdapter(getApplicationContext());
        lvList.setAdapter(FinanceListAdapter);

        LoadData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Uses the branches list menu resource. Its menu_search item's action view is cast to the
        // androidx SearchView.
        inflater.inflate(R.menu.menu_branches_list_activity, menu);
        MenuItem searchViewItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchViewItem.getActionView();
        // Filtering runs on every text change, and submit adds nothing. Returning false leaves the
        // SearchView's own default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                FilterFinances(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the editor is used. The new finance is added at the end of the
        // full list and of the shown rows.
        if (requestCode == ACTIVITY_RESULT_FINANCE_EDITOR) {
            if (resultCode == Activity.RESULT_OK) {
                Finance f = new Finance();
                f.FinanceId = data.getIntExtra("FinanceId", 0);
                f.FinanceName = data.getStringExtra("FinanceName");
                f.CreatedOn = data.getStringExtra("CreatedOn");
                f.ModifiedOn = data.getStringExtra("ModifiedOn");
                f.NoOfBranches = data.getIntExtra("NoOfBranches", 0);
                // The new finance is added to both lists without filtering, so it shows even if it
                // does not match the current search. The next text change rebuilds the rows
                // without it unless it matches.
                Finances.add(f);
                FinanceListAdapter.Finances.add(f);
                FinanceListAdapter.notifyDataSetChanged();

            }
        }

    }

    /**
     * Clears the shown rows and GETs every finance with the bearer token. On 200 it replaces the
     * full list and shows all of it, even if search text is still typed.
     */
    private void LoadData() {
        FinanceListAdapter.Finances.clear();
        FinanceListAdapter.notifyDataSetChanged();
        String url = getString(R.string.api_base_url) +"api/Finances/GetFinances";
        progress_circular.setVisibility(View.VISIBLE);

        Ion.with(this)
                .load(url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<Finance>>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<List<Finance>>>() {
                    @Override
                    public void onCompleted(Exception error, Response<List<Finance>> data) {
                        // Hidden before any branch, so the bar never stays visible after a reply
                        // or error.
                        progress_circular.setVisibility(View.GONE);
                        // On an exception both lists stay as they are: the shown rows are empty
                        // and the full list keeps its earlier contents.
                        if (error != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int statusCode = data.getHeaders().code();


                        // The switch only shows a message. The status check below stops every code
                        // except 200.
                        switch (statusCode) {
                            case 200: //ok
                            {
                                break;
                            }
                            case 422: //unprocessable entity
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 400: //bad request
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 403: //unauthorized
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            }case 401: //unauthorized
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            }
                            default: {
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        if(statusCode!=200)
                            return;
                        // Clearing before addAll makes each load replace the full list instead of
                        // adding duplicates.
                        Finances.clear();
                        Finances.addAll(data.getResult());
                        FilterFinances("");


                    }
                });


    }

    /**
     * Starts the editor for a result. Its reply arrives in onActivityResult under
     * ACTIVITY_RESULT_FINANCE_EDITOR.
     */
    public void btnaddnew_Onclick(View view) {
        Intent intent = new Intent(this, FinanceEditorActivity.class);
        intent.putExtra("IsDialog", true);
        startActivityForResult(intent, ACTIVITY_RESULT_FINANCE_EDITOR);
    }
}
