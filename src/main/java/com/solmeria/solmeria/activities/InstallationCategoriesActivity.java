/*
 * Lets the user pick an installation category and routes the results of the child activities by
 * request code. A category tap starts InstallerActivity under the LockCode request. Lock-code and
 * activation results lead to InstallerActivity with codeVerified when the installer flag is set,
 * and otherwise to the main screen. ENTR installation results forward the btcode, and a finished
 * installer opens MainActivity with the installer filter and refreshes the peripherals. The ENTR
 * section is hidden in onCreate.
 */
package com.solmeria.solmeria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.sclaksdk.managers.GetDataManager;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;

public class InstallationCategoriesActivity extends ActionbarActivity{
    private static final String logTag= InstallationCategoriesActivity.class.getSimpleName();

    /**
     * Read in onCreate; it defaults to true when the extra is absent.
     */
    public static final String IS_LOGGED_USER_KEY = "IS_LOGGED_USER_KEY";

    /**
     * When true, the action bar shows a left back arrow; otherwise it shows a right cross, which
     * finishes this screen.
     */
    public static final String PRESENTED_FROM_WELCOME="PRESENTED_FROM_WELCOME";

    private boolean isLoggedUser;

    /**
     * Chooses the target by the view tag set in onCreate; views with any other tag do nothing.
     * Both categories use the LockCode request, and the ENTR one also adds isENTR.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            if ("solmeriaTag".equals(v.getTag())){
                intent=new Intent(InstallationCategoriesActivity.this, InstallerActivity.class);
                intent.putExtra("PRESENTED_FROM_ADD_LOCK",true);
            }else if ("entrTag".equals(v.getTag())){
                intent=new Intent(InstallationCategoriesActivity.this, InstallerActivity.class);
                intent.putExtra("PRESENTED_FROM_ADD_LOCK",true);
                intent.putExtra("isENTR",true);
            }else{
                return;
            }
            startActivityForResult(intent, RequestCode.LockCode.ordinal());
        }
    };

    /**
     * A result with isInstaller true reopens InstallerActivity with codeVerified; any other result
     * goes to the main screen and closes this one.
     */
    private void routeAfterActivation(Intent resultDataIntent) {

        boolean installerValueAfterActivation = resultDataIntent.getBooleanExtra("isInstaller", false);
        if (installerValueAfterActivation) {
            final Intent installerIntent = new Intent(this, InstallerActivity.class);
            installerIntent.putExtra("codeVerified", true);


            // in case InstallerActivity is on top of stack
            installerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(installerIntent,RequestCode.Installer.ordinal());
        } else {
            startMain();
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelperApp.d("Navigation","InstallationCategoriesActivity onActivityResult with result code: "+resultCode);
        // Result codes other than OK and CANCELED are ignored.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode==RequestCode.LockCode.ordinal()){
                    LogHelperApp.d(logTag,"Result OK, request code LOCK CODE");
                    if (data.getBooleanExtra("isInstaller", false)) {
                        Intent installerIntent = new Intent(this, InstallerActivity.class);
                        installerIntent.putExtra("codeVerified", true);
                        startActivityForResult(installerIntent, RequestCode.Installer.ordinal());
                    } else {
                        startMain();
                        finish();
                    }
                }else if (requestCode== RequestCode.ActivationCode.ordinal()) {
                    routeAfterActivation(data);
                } else if (requestCode== RequestCode.ENTRInstallation.ordinal()) {
                    Intent installerIntent = new Intent(this, InstallerActivity.class);
                    installerIntent.putExtra("codeVerified", true);

                    String btcode=data.getStringExtra("EXTRA_BTCODE");
                    installerIntent.putExtra("EXTRA_BTCODE", btcode);

                    installerIntent.putExtra("isENTR", true);

                    startActivityForResult(installerIntent,RequestCode.Installer.ordinal());
                }else if (requestCode==RequestCode.Installer.ordinal()){
                    final Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("force_lock_view_type", true);
                    startActivity(intent);
                    finish();

                    applicationController.filterType=GroupTags.Installer;

                    // refresh in order to retrieve the new installation
                    GetDataManager.getInstance().getPeripheralsSinceLastSavedTime(true,null);

                }
                break;
            case RESULT_CANCELED:
                LogHelperApp.d(logTag,"back pressed");
                // Only cancelled lock-code or installer requests leave for the main screen;
                // cancelled activation or ENTR installation requests keep this screen open.
                if (requestCode==RequestCode.LockCode.ordinal() || requestCode==RequestCode.Installer.ordinal()) {
                    startMain();
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_installation_categories);
        super.onCreate(savedInstanceState);

        isLoggedUser = getIntent().getBooleanExtra(IS_LOGGED_USER_KEY, true);

        ImageView solmeriaImageView = (ImageView) findViewById(R.id.installationCategorySolmeria);
        ImageView entrImageView = (ImageView) findViewById(R.id.installationCategoryEntr);

        solmeriaImageView.setTag("solmeriaTag");
        entrImageView.setTag("entrTag");

        solmeriaImageView.setOnClickListener(categoryClickListener);
        entrImageView.setOnClickListener(categoryClickListener);

        // The navigation icon depends on where the screen was opened from: a back arrow on the
        // left after the welcome screen, otherwise a cross on the right.
        if (getIntent().getBooleanExtra(PRESENTED_FROM_WELCOME,false)){
            this.setActionbar(getString(R.string.title_installation),R.drawable.left_arrow_black,-1);
        } else {
            this.setActionbar(getString(R.string.title_installation),-1,R.drawable.cross_black);
        }

        // mask ENTR
        ((RelativeLayout)findViewById(R.id.entrSection)).setVisibility(View.GONE);

        // Stops any scan still running from a previous screen.
        SCKBluetoothScannerManager.getInstance().stopScan();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        this.finish();
    }
}
