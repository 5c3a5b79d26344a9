/*
 * Shows one vehicle record received through Intent extras and lets the user send a report about it
 * by SMS or WhatsApp. onCreate copies the extras into fields and fills the labels. The two public
 * View-taking handlers pass control to btn_text_sms_status and btn_whatsapp_status, which combine
 * those fields with the current EditText text each time they run. The signed-in user's IsAdmin
 * flag, read through App, decides which rows are visible, which fields go into each message and
 * where the SMS is addressed. onCreate must run before either send method, because both read the
 * fields it sets.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

public class RecordActionActivity extends AppCompatActivity {

    private DbHelper db;

    private MaterialToolbar materialToolbar;

    /**
     * Used as the toolbar title and compared after lowercasing against "confirm" and "ok for
     * repo." to choose the status line of a message.
     */
    private String Status;
    private String NPVARecordId;
    private String LoanNo;
    private String CustomerName;
    private String VehicleNo;
    private String Model;
    private String Branch;
    private String ChassisNo;
    private String EngineNo;
    /**
     * Contact strings for four levels and two FCP entries, shown as they are beside their
     * checkboxes. An admin's checked boxes decide which of them become SMS recipients.
     */
    private String Lvl1;
    private String Lvl2;
    private String Lvl3;
    private String Lvl4;
    private String FCP1;
    private String FCP2;
    private Button btnSubmitSMS;
    private Button btnSubmitWhatsapp;

    private TextView lblLoanNo;
    private TextView lblCustomerName;
    private TextView lblVehicleNo;
    private TextView lblModel;
    private TextView lblChassis;

    private EditText txtVehicleLocation;
    private EditText txtLoadDetails;

    private TextView lblLvl1;
    private TextView lblLvl2;
    private TextView lblLvl3;
    private TextView lblLvl4;
    private TextView lblFCP1;
    private TextView lblFCP2;

    private CheckBox cbLvl1;
    private CheckBox cbLvl2;
    private CheckBox cbLvl3;
    private CheckBox cbLvl4;
    private CheckBox cbFCP1;
    private CheckBox cbFCP2;

    private TextView lblBranch;

    private LinearLayout lo_loanno;
    private View vw_loanno;
    private LinearLayout lo_branch;
    private View vw_branch;
    private MaterialCardView mcv_sendto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_action);

        //grab intent data
        Intent intent= getIntent();
        // Status is stored untrimmed, so the later comparisons depend on its exact text and
        // punctuation once lowercased.
        Status= intent.getStringExtra("Status");
        NPVARecordId= intent.getStringExtra("RecordId");

        // These extras are trimmed, so each key must be present: a missing one gives null and trim
        // throws before the screen appears. Trimming also lets the WhatsApp builders treat an
        // all-space value as empty and print "-".
        LoanNo= intent.getStringExtra("LoanNo").trim();
        CustomerName= intent.getStringExtra("CustomerName").trim();
        VehicleNo= intent.getStringExtra("VehicleNo").trim();
        Model= intent.getStringExtra("Model").trim();
        Branch= intent.getStringExtra("Branch").trim();
        ChassisNo= intent.getStringExtra("ChassisNo").trim();
        EngineNo= intent.getStringExtra("EngineNo").trim();
        materialToolbar= findViewById(R.id.materialToolbar);

        // The level and FCP extras are not trimmed. They are later used with replace and length,
        // so they must be non-null whenever a message is built.
        Lvl1= intent.getStringExtra("Lvl1");
        Lvl2= intent.getStringExtra("Lvl2");
        Lvl3= intent.getStringExtra("Lvl3");
        Lvl4= intent.getStringExtra("Lvl4");
        FCP1= intent.getStringExtra("FCP1");
        FCP2= intent.getStringExtra("FCP2");

        lblLoanNo= findViewById(R.id.lblLoanNo);
        lblCustomerName= findViewById(R.id.lblCustomerName);
        lblVehicleNo= findViewById(R.id.lblVehicleNo);
        lblModel= findViewById(R.id.lblModel);
        lblBranch= findViewById(R.id.lblBranch);
        lblChassis= findViewById(R.id.lblChassis);

        txtVehicleLocation= findViewById(R.id.txtVehicleLocation);
        txtLoadDetails= findViewById(R.id.txtLoadDetails);
        cbLvl1= findViewById(R.id.cbLvl1);
        cbLvl2= findViewById(R.id.cbLvl2);
        cbLvl3= findViewById(R.id.cbLvl3);
        cbLvl4= findViewById(R.id.cbLvl4);
        cbFCP1= findViewById(R.id.cbFCP1);
        cbFCP2= findViewById(R.id.cbFCP2);
        lblLvl1= findViewById(R.id.lblLvl1);
        lblLvl2= findViewById(R.id.lblLvl2);
        lblLvl3= findViewById(R.id.lblLvl3);
        lblLvl4= findViewById(R.id.lblLvl4);
        lblFCP1= findViewById(R.id.lblFCP1);
        lblFCP2= findViewById(R.id.lblFCP2);

        lo_loanno= findViewById(R.id.lo_loanno);
        vw_loanno= findViewById(R.id.vw_loanno);
        lo_branch= findViewById(R.id.lo_branch);
        vw_branch= findViewById(R.id.vw_branch);
        mcv_sendto= findViewById(R.id.mcv_sendto);

        btnSubmitSMS= findViewById(R.id.btnSubmitSMS);

        btnSubmitWhatsapp= findViewById(R.id.btnSubmitWhatsapp);

        // Back navigation only closes this screen; nothing entered in the text boxes is kept.
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setTitle(Status);

        // Detail labels get a "- " prefix, so a LoanNo of "AB123" shows as "- AB123". The level
        // and FCP labels below show the raw value.
        lblLoanNo.setText("- " + LoanNo);
        lblCustomerName.setText("- " + CustomerName);
        lblBranch.setText("- " + Branch);
        lblVehicleNo.setText("- " + VehicleNo);
        lblModel.setText("- " + Model);
        lblChassis.setText("- " + ChassisNo);
        lblLvl1.setText(Lvl1);
        lblLvl2.setText(Lvl2);
        lblLvl3.setText(Lvl3);
        lblLvl4.setText(Lvl4);
        lblFCP1.setText(FCP1);
        lblFCP2.setText(FCP2);

        // Only admins see the loan number row, the branch row and the recipient picker card. The
        // send methods read the same flag again, so a non-admin's messages also leave out the loan
        // number and branch.
        if(App.GetSignedAppUser(getApplicationContext()).IsAdmin) {
            lo_loanno.setVisibility(View.VISIBLE);
            vw_loanno.setVisibility(View.VISIBLE);
            lo_branch.setVisibility(View.VISIBLE);
            vw_branch.setVisibility(View.VISIBLE);
            mcv_sendto.setVisibility(View.VISIBLE);
        }
        else{
            lo_loanno.setVisibility(View.GONE);
            vw_loanno.setVisibility(View.GONE);
            lo_branch.setVisibility(View.GONE);
            vw_branch.setVisibility(View.GONE);
            mcv_sendto.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the SMS builder on click, so the message uses whatever the text boxes hold at that
     * moment.
     */
    public void btnSubmitSMS_OnClick(View view) {
        btn_text_sms_status();

    }


    /**
     * Runs the WhatsApp builder on click, reading the text boxes at that moment.
     */
    public void btnSubmitWhatsapp_onclick(View view) {
        btn_whatsapp_status();
    }

    private View.OnClickListener materialToolbar_OnBackClick= new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Builds a plain-text body, chooses recipients by role and opens an SMS app through
     * ACTION_SENDTO. The message is only prefilled; the user still sends it from that app.
     */
    public void btn_text_sms_status()
    {
        String strMsgBody="";

        if(App.GetSignedAppUser(getApplicationContext()).IsAdmin)
            strMsgBody += "Loan No: " + LoanNo +"\n";
        strMsgBody += "Customer Name: " + CustomerName + "\n";
        if(App.GetSignedAppUser(getApplicationContext()).IsAdmin)
            strMsgBody += "Branch: " + Branch + "\n";
        strMsgBody += "Vehicle No: "+ VehicleNo + "\n";
        strMsgBody += "Model/Maker: "+ Model + "\n";

        strMsgBody += "Chassis No: "+ ChassisNo + "\n";
        strMsgBody += "Engine No: "+ EngineNo + "\n";

        // Location and load text are included even when empty, giving for example "Vehicle
        // location: ". The WhatsApp builders put "-" in that case instead.
        strMsgBody += "Vehicle location: " + txtVehicleLocation.getText().toString() + "\n";
        strMsgBody += "Load details: " + txtLoadDetails.getText().toString() + "\n" + "\n";
        // For example, Status "Confirm" lowercases to "confirm" and gives the confirm line, and
        // "OK for Repo." matches the second case. Any other value, including one without the final
        // dot, falls through to "Cancel".
        if(Status.toLowerCase().equals("confirm"))
            strMsgBody += "Status: Please confirm this vehicle.\n";
        else if(Status.toLowerCase().equals("ok for repo."))
            strMsgBody += "Status: Ok for repo.\n";
        else
            strMsgBody += "Status: Cancel\n";

        // The sign-off is the current user's first name, last name and mobile number, followed by
        // the firm name from App.GetFirm.
        strMsgBody += App.GetSignedAppUser(getApplicationContext()).FirstName + " " +
                App.GetSignedAppUser(getApplicationContext()).LastName + " - " +
                App.GetSignedAppUser(getApplicationContext()).MobileNo + "\n";

        strMsgBody += "Agency Name: " + App.GetFirm(getApplicationContext()).FirmName + "\n";


        String strSendto="";
        // Admins pick recipients with the checkboxes. Each chosen value has its spaces removed and
        // is followed by one space, so Lvl1 "98 76" plus Lvl3 "55" gives "9876 55 " before the
        // call to App.GetNumbersFromString.
        if(App.GetSignedAppUser(getApplicationContext()).IsAdmin) {
            if(cbLvl1.isChecked())
                strSendto += Lvl1.replace(" ","") + " ";
            if(cbLvl2.isChecked())
                strSendto += Lvl2.replace(" ","") + " ";
            if(cbLvl3.isChecked())
                strSendto += Lvl3.replace(" ","") + " ";
            if(cbLvl4.isChecked())
                strSendto += Lvl4.replace(" ","") + " ";
            if(cbFCP1.isChecked())
                strSendto += FCP1.replace(" ","") + " ";
            if(cbFCP2.isChecked())
                strSendto += FCP2.replace(" ","") + " ";

            // The ";"-separated result becomes the recipient part of the smsto URI. If no box is
            // checked, the input is an empty string.
            strSendto = App.GetNumbersFromString(strSendto,";");
        }
        else
        {
            // Non-admins have no choice of recipient: the firm's ContactNos string goes through
            // the same conversion.
            strSendto = App.GetNumbersFromString(App.GetFirm(getApplicationContext()).ContactNos,";");
        }

        // The "sms_body" extra carries the prefilled text to the SMS app that handles the smsto
        // URI.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + strSendto));
        smsIntent.putExtra("sms_body", strMsgBody);
        startActivity(smsIntent);
    }

    /**
     * Builds one of two WhatsApp texts. Admins get a request for confirmation that lists level
     * contacts and has no Status line. Non-admins get a status report laid out like the SMS. Both
     * are shared only if the com.whatsapp package is found.
     */
    public void btn_whatsapp_status()
    {
        PackageManager packageManager = getPackageManager();
        if(App.GetSignedAppUser(getApplicationContext()).IsAdmin) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String strMsgBody="";
                if(App.GetSignedAppUser(getApplicationContext()).IsAdmin)
                    strMsgBody += "*Respected sir,*\nA Vehicle has been traced out by our ground team. The details of the vehicle and customer are as below.\n\nLoan No: *"+ (LoanNo.length() == 0 ? "-" : LoanNo)+"*\n";
                else
                    strMsgBody = "*Respected sir,*\nA Vehicle has been traced out by our ground team. The details of the vehicle and customer are as below.\n\n";
                // An empty field is replaced by "-", so an empty Model gives "Vehicle Model: *-*".
                // Text wrapped in asterisks shows as bold in WhatsApp.
                strMsgBody += "Customer Name: *" + (CustomerName.length() == 0 ? "-" : CustomerName) + "*\n";
                if(App.GetSignedAppUser(getApplicationContext()).IsAdmin)
                    strMsgBody += "Branch: *" + (Branch.length() == 0 ? "-" : Branch) + "*\n";
                strMsgBody += "Vehicle No: *"+ (VehicleNo.length() == 0 ? "-" : VehicleNo) + "*\n";
                strMsgBody += "Vehicle Model: *"+ (Model.length() == 0 ? "-" : Model) + "*\n";
                strMsgBody += "Chassis No: *"+ (ChassisNo.length() == 0 ? "-" : ChassisNo) + "*\n";
                strMsgBody += "Engine No: *"+ (EngineNo.length() == 0 ? "-" : EngineNo) + "*\n";
                // Only levels 1 to 3 appear here. Lvl4 and the FCP values are not sent, and the
                // checkboxes have no effect on this message.
                strMsgBody += "Level1: *" + (Lvl1.length() == 0 ? "-" : Lvl1) + "*\n";
                strMsgBody += "Level2: *" + (Lvl2.length() == 0 ? "-" : Lvl2) + "*\n";
                strMsgBody += "Level3: *" + (Lvl3.length() == 0 ? "-" : Lvl3) + "*\n";
                // getText length counts spaces, so a location made only of spaces is sent as typed
                // rather than as "-".
                strMsgBody += "Vehicle location: *" + (txtVehicleLocation.getText().length() == 0 ? "-" : txtVehicleLocation.getText()) + "*\n";
                strMsgBody += "Load details: *" + (txtLoadDetails.getText().length() == 0 ? "-" : txtLoadDetails.getText()) + "*\n\n";

                strMsgBody += "We urgently need you to confirm the status of this vehicle,whether its is to be Repo released.";

                strMsgBody+= "*" + App.GetFirm(getApplicationContext()).FirmName + "* contact person\n";

                // throws NameNotFoundException when WhatsApp is not installed
                packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                // Runs only after the package lookup succeeds. setPackage directs the text/plain
                // share to that package instead of every app that accepts it.
                shareIntent.setPackage("com.whatsapp");
                shareIntent.putExtra(Intent.EXTRA_TEXT, strMsgBody);
                startActivity(Intent.createChooser(shareIntent, "Share with"));
            } catch (PackageManager.NameNotFoundException e) {
                // When the lookup fails, a short toast is shown and nothing is shared.
                Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Branch for non-admins, so the loan number and branch lines are left out.
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String strMsgBody="";
                if(App.GetSignedAppUser(getApplicationContext()).IsAdmin)
                    strMsgBody += "*Respected sir,*\nLoan No: *"+ (LoanNo.length() == 0 ? "-" : LoanNo)+"*\n";
                else
                    strMsgBody = "*Respected sir,*\n";
                strMsgBody += "Customer Name: *" + (CustomerName.length() == 0 ? "-" : CustomerName) + "*\n";
                if(App.GetSignedAppUser(getApplicationContext()).IsAdmin)
                    strMsgBody += "Branch: *" + (Branch.length() == 0 ? "-" : Branch) + "*\n";
                strMsgBody += "Vehicle No: *"+ (VehicleNo.length() == 0 ? "-" : VehicleNo) + "*\n";
                strMsgBody += "Model/Maker: *"+ (Model.length() == 0 ? "-" : Model) + "*\n";

                strMsgBody += "Chassis No: *"+ (ChassisNo.length() == 0 ? "-" : ChassisNo) + "*\n";
                strMsgBody += "Engine No: *"+ (EngineNo.length() == 0 ? "-" : EngineNo) + "*\n";

                strMsgBody += "Vehicle location: *" + (txtVehicleLocation.getText().length() == 0 ? "-" : txtVehicleLocation.getText()) + "*\n";
                strMsgBody += "Load details: *" + (txtLoadDetails.getText().length() == 0 ? "-" : txtLoadDetails.getText()) + "*\n" + "\n";
                // Same Status mapping as the SMS version, with the status text in bold.
                if(Status.toLowerCase().equals("confirm"))
                    strMsgBody += "Status: *Please confirm this vehicle.*\n";
                else if(Status.toLowerCase().equals("ok for repo."))
                    strMsgBody += "Status: *Ok for repo.*\n";
                else
                    strMsgBody += "Status: *Cancel*\n";

                // Signs the report with the user's name and mobile number, then the firm name, in
                // the same order as the SMS.
                strMsgBody += App.GetSignedAppUser(getApplicationContext()).FirstName + " " +
                        App.GetSignedAppUser(getApplicationContext()).LastName + " - " +
                        App.GetSignedAppUser(getApplicationContext()).MobileNo + "\n";

                strMsgBody += "Agency Name: *" + App.GetFirm(getApplicationContext()).FirmName + "*\n";

                // throws NameNotFoundException when WhatsApp is not installed
                packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                shareIntent.setPackage("com.whatsapp");
                shareIntent.putExtra(Intent.EXTRA_TEXT, strMsgBody);
                startActivity(Intent.createChooser(shareIntent, "Share with"));
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
