/*
 * Downloads the file at the URL extra into a VRASAndroidApp folder under the public Downloads
 * directory, shows percent progress, and then lets the user open the file as a PDF. onCreate reads
 * the URL, Title and FileName extras and calls Download straight away. Download fixes
 * DownloadPath, which btnOpen_onClick later reads to build a FileProvider uri for the viewer.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;

public class DownloaderActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private ProgressBar progress_downloading;
    private TextView lblProgress;
    private Button btnOpen;
    private String URL;
    private String Title;
    private String FileName;
    private String DownloadPath;
    /**
     * Name of the subfolder under Downloads; it is set in onCreate before Download runs.
     */
    private String folderName; //Folder to save downloads

    //region OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloader);

        //Folder to save
        folderName = "VRASAndroidApp";

        //Form Elements
        Intent intent = getIntent();
        URL = intent.getStringExtra("URL");
        Title = intent.getStringExtra("Title");
        FileName = intent.getStringExtra("FileName");
        materialToolbar = findViewById(R.id.materialToolbar);
        progress_downloading = findViewById(R.id.progress_downloading);
        lblProgress = findViewById(R.id.lblProgress);
        btnOpen = findViewById(R.id.btnOpen);

        //Initialization
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setTitle(Title);

        //Download
        Download();
    }
    //endregion

    //region Download Data
    private void Download(){
        // The folder sits under the shared Downloads directory, and mkdirs creates any missing
        // parents.
        File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile(), folderName);

        if(!direct.exists())
            direct.mkdirs();

        // For example, a FileName of report.pdf gives Downloads/VRASAndroidApp/report.pdf. The
        // field is kept so that btnOpen_onClick opens the same path.
        DownloadPath = direct + "/" + FileName;
        File downloadFile = new File(DownloadPath);
        // An existing file is deleted first, then the download runs on this same visit.
        if(downloadFile.exists())
            try {
                boolean isDeleted = downloadFile.delete();
                if(isDeleted)
                    Toast.makeText(getApplicationContext(), "File deleted successfully", Toast.LENGTH_LONG).show();
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        // Uses the application context and the signed user's bearer token; progress_downloading
        // follows the transfer directly.
        Ion.with(getApplicationContext())
                .load(URL)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .progressBar(progress_downloading)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Each progress update is posted to the main looper so that lblProgress
                        // changes on the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The integer division and the int cast make the percentage whole:
                                // 512 of 2048 bytes gives 25, shown as "25.00%".
                                double progress =  (int)(downloaded * 100 / total);
                                lblProgress.setText(String.format("Downloading in progress (%.2f%%)", progress));
                            }
                        });
                    }
                })
                .write(new File(DownloadPath))
                .withResponse()
                .setCallback(new FutureCallback<Response<File>>() {
                    @Override
                    public void onCompleted(Exception e, Response<File> result) {
                        // A failed transfer or an answer other than 200 is reported, and btnOpen
                        // stays disabled. A complete file enables it.
                        if (e != null || result.getException() != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (result.getHeaders().code() != 200) {
                            Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(getApplicationContext(), "Downloaded to Downloads/" + FileName, Toast.LENGTH_LONG).show();
                        btnOpen.setEnabled(true);
                    }
                });
    }
    //endregion

    public void btnOpen_onClick(View v){
        // The authority is the package name plus ".fileprovider", which must match a FileProvider
        // declared for this app. The read grant lets the viewing app open the file.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(DownloadPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type is always application/pdf, whatever FileName's extension is.
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    //region Toolbar Click Events
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    //endregion
}
