package com.solmeria.solmeria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.solmeria.passepartout.managers.SecretManager;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.solmeria.AppFlow;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.PeripheralsAdapter;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.PeripheralActivationResponse;
import com.solmeria.solmeria.facade.models.Privileges;
import com.solmeria.solmeria.fragments.AccessoryPairingJobTest;
import com.solmeria.solmeria.fragments.PeripheralsListFragment;
import com.solmeria.solmeria.fragments.StartInstallFragment;
import com.solmeria.solmeria.fragments.installer.InstallerLockInfoFragment;
import com.solmeria.solmeria.fragments.installer.InstallerSetAdminFragment;
import com.solmeria.solmeria.fragments.installer.InstallerTestLockFragment;
import com.solmeria.solmeria.models.PeripheralItem;
import com.solmeria.stubs.lock.StandInLock;
import com.solmeria.stubs.start.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * J20, the part that runs here: the add-lock installer opens its start screen, whose button asks for
 * the activation code; once the Garage lock is activated the installer's steps lead through the lock
 * test (the lock opens and takes its configuration) and the lock's name and address to the admin
 * step, and leaving the admin for later ends the installation, whose report gives the lock its admin key.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerJobTest {

    private static final String GARAGE = "4CE2F10A1B2D";

    @Test
    public void theInstallerLeadsFromTheActivationThroughTheLockTestToTheAdminStep() throws ReflectiveOperationException {
        AccessoryPairingJobTest.freshScanner();
        // the facade is a singleton that outlives the test before: it follows this test's backend
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        Intent addLock = new Intent().putExtra(InstallerActivity.PRESENTED_FROM_ADD_LOCK, true);
        InstallerActivity start = Robolectric.buildActivity(InstallerActivity.class, addLock).setup().get();
        AppFlow.settle(300);
        assertEquals(start.getString(R.string.install_description_1),
                ((TextView) start.findViewById(R.id.installDescriptionTextView)).getText().toString());
        start.findViewById(R.id.startInstallLockSettingsButton).performClick();
        Intent toActivation = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(ActivateLockActivity.class.getName(), toActivation.getComponent().getClassName());
        assertTrue(toActivation.getBooleanExtra("isInstaller", false));

        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), GARAGE, "FFEEDDCCBBAA99887766554433221100");
        InstallerActivity installer = lockTestedAndOpened(lock);
        ((SolmeriaDialog) ShadowDialog.getLatestDialog()).ok.performClick();
        // the installer writes the lock's configuration (installed), then goes on to the location
        AppFlow.waitUntil("the lock installed", () -> lock.userConfiguration[2] == 1);
        AppFlow.waitUntil("the steps", () -> shown(installer, R.id.installerStepLocationButton));
        installer.findViewById(R.id.installerStepLocationButton).performClick();
        AppFlow.settle(300);
        // no Play services on this phone: their error dialog is dismissed and the address confirmed without a map
        ShadowDialog.getLatestDialog().cancel();
        installer.findViewById(R.id.installConfirmAddressButton).performClick();
        AppFlow.settle(300);
        ((EditText) installer.findViewById(R.id.installNameLocationFieldName).findViewById(R.id.valueEditText)).setText("Garage");
        ((EditText) installer.findViewById(R.id.installLocationDescription).findViewById(R.id.valueEditText)).setText("Via Roma 1, Milano");
        installer.findViewById(R.id.installConfirmAddressButton).performClick();
        AppFlow.settle(300);
        ((SolmeriaDialog) ShadowDialog.getLatestDialog()).ok.performClick(); // no coordinates: the phone's time zone
        AppFlow.waitUntil("the steps again", () -> shown(installer, R.id.installerStepSetAdminButton));
        ShadowDialog.getLatestDialog().cancel(); // Play services' error dialog, as the steps show it
        installer.findViewById(R.id.installerStepSetAdminButton).performClick();
        AppFlow.settle(300);
        assertTrue(installer.getCurrFragment() instanceof InstallerSetAdminFragment);
        installer.findViewById(R.id.installerSetAdminLaterButton).performClick();

        AppFlow.waitUntil("the installation's end", installer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
        assertTrue(shadowOf(installer).getResultIntent().getBooleanExtra(InstallerActivity.KEY_INSTALL_COMPLETED, false));
        // the installation's report reaches the backend: the installer's admin key on the lock
        HashMap<String, String> garage = new HashMap<>();
        garage.put("btcode", GARAGE);
        final Privileges[] sent = new Privileges[1];
        AppFlow.waitUntil("the installer's key on the backend", () -> {
            sent[0] = null;
            SCKFacade.getInstance().gsonCallback("/privileges/sent", Request.Method.GET, garage, Privileges.class, (ok, r) -> sent[0] = r);
            AppFlow.waitUntil("the installer's sent keys", () -> sent[0] != null);
            return sent[0].list != null && !sent[0].list.isEmpty();
        });
        assertEquals(1, sent[0].list.size());
        assertEquals("admin", sent[0].list.get(0).group_tag);
        assertEquals("demo@example.com", sent[0].list.get(0).user_email);
    }

    /** The Garage lock activated and near the phone, the installer's lock test run: the lock opened and the installer asks whether it did. */
    private static InstallerActivity lockTestedAndOpened(StandInLock lock) {
        // the activation screen (J12) redeems the lock's code
        final Boolean[] activated = new Boolean[1];
        SCKFacade.getInstance().activatePeripheralCallback(GARAGE, "ACTGARAG", new ResponseCallback<PeripheralActivationResponse>() {
            @Override
            public void requestCallback(boolean success, PeripheralActivationResponse response) {
                activated[0] = success;
            }
        });
        AppFlow.waitUntil("the activation", () -> activated[0] != null);
        assertTrue(activated[0]);

        lock.install();
        Intent toSteps = new Intent().putExtra(InstallerActivity.KEY_CODE_VERIFIED, true).putExtra("EXTRA_BTCODE", GARAGE);
        InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class, toSteps).setup().get();
        AppFlow.settle(300);
        // the lock test: the lock near the phone connects, TEST opens it, and the fitter confirms it opened
        installer.findViewById(R.id.installerStepTestButton).performClick();
        AppFlow.settle(300);
        assertTrue(installer.getCurrFragment() instanceof InstallerTestLockFragment);
        View test = installer.findViewById(R.id.testSettingsButton);
        AppFlow.waitUntil("the lock connected", () -> {
            lock.advertise(-60);
            AppFlow.settle(300);
            return test.isClickable();
        });
        test.performClick();
        AppFlow.waitUntil("the lock to open", () -> lock.openCount == 1);
        AppFlow.waitUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog && ShadowDialog.getLatestDialog().isShowing());
        return installer;
    }

    /** The final authentication failing after the fitter confirmed the lock opened: the failure shows and the test can run again. */
    @Test
    public void aFailedFinalAuthenticationShowsItsFailureAndAllowsAnotherTest() throws ReflectiveOperationException {
        AccessoryPairingJobTest.freshScanner();
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        StandInLock lock = new StandInLock(RuntimeEnvironment.getApplication(), GARAGE, "FFEEDDCCBBAA99887766554433221100");
        InstallerActivity installer = lockTestedAndOpened(lock);
        // the lock's secret on the phone no longer matches the lock's, and the link drops before the final write
        SecretManager.getInstance().setSecretForBtcode(installer, GARAGE, "00112233445566778899AABBCCDDEEFF");
        lock.dropLink();
        AppFlow.settle(300);
        ((SolmeriaDialog) ShadowDialog.getLatestDialog()).ok.performClick();

        AppFlow.waitUntil("the failure", () -> ShadowDialog.getLatestDialog() instanceof SolmeriaDialog && ShadowDialog.getLatestDialog().isShowing()
                && installer.getString(R.string.install_solmeria_failure_alert_message).equals(((SolmeriaDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString()));
        assertTrue(installer.findViewById(R.id.testSettingsButton).isClickable());
        assertEquals(0, lock.userConfiguration[2]);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }

    @Test
    public void anActivationWithoutALockOpensTheListOfNearbyLocks() {
        Intent addLock = new Intent().putExtra(InstallerActivity.PRESENTED_FROM_ADD_LOCK, true);
        ActivityController<InstallerActivity> controller = Robolectric.buildActivity(InstallerActivity.class, addLock).setup();
        InstallerActivity installer = controller.get();
        AppFlow.settle(300);
        // the activation screen's answer on the installer path (SCKApplicationController.finishInstallerActivation)
        installer.findViewById(R.id.startInstallLockSettingsButton).performClick();
        shadowOf(installer).receiveResult(shadowOf(installer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("isInstaller", true));
        AppFlow.settle(300);

        assertTrue(installer.getCurrFragment() instanceof PeripheralsListFragment);
        assertFalse(installer.isFinishing());
        controller.pause().stop().destroy();
    }

    /** The name and location steps of an installed lock, made again by the system (a rotation) while they show. */
    @Test
    public void theLocationStepsSurviveTheSystemMakingTheInstallerAgain() {
        SCKFacade.getInstance().customApiDomain = HostApplication.backend.baseUrl();
        assertTrue(AppFlow.logIn("demo@example.com", "Demo1234"));
        final Boolean[] loaded = new Boolean[1];
        SCKFacade.getInstance().getPeripheralsCallback((ok, r) -> loaded[0] = ok);
        AppFlow.waitUntil("the locks", () -> loaded[0] != null);
        Intent toSteps = new Intent().putExtra(InstallerActivity.KEY_CODE_VERIFIED, true).putExtra("EXTRA_BTCODE", "4CE2F10A1B2C");
        ActivityController<InstallerActivity> controller = Robolectric.buildActivity(InstallerActivity.class, toSteps).setup();
        AppFlow.settle(300);
        controller.get().findViewById(R.id.installerStepLocationButton).performClick();
        AppFlow.settle(300);
        ShadowDialog.getLatestDialog().cancel();
        // made again, the installer shows its steps above the map, which back brings again
        controller.recreate();
        AppFlow.settle(300);
        controller.get().onBackPressed();
        AppFlow.settle(300);
        controller.get().findViewById(R.id.installConfirmAddressButton).performClick();
        AppFlow.settle(300);
        assertTrue(shownStep(controller.get()) instanceof InstallerLockInfoFragment);
        controller.recreate();
        AppFlow.settle(300);
        controller.get().onBackPressed();
        AppFlow.settle(300);
        assertTrue(shownStep(controller.get()) instanceof InstallerLockInfoFragment);
        controller.pause().stop().destroy();
    }

    /** Opened with none of its flags, the installer shows its start screen on its own. */
    @Test
    public void anInstallerOpenedWithoutFlagsShowsItsStartScreen() {
        InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        AppFlow.settle(300);
        assertTrue(shownStep(installer) instanceof StartInstallFragment);
    }

    /** The nearby locks' list keeps the chosen lock chosen while locks above it come and go. */
    @Test
    public void theChosenLockStaysChosenWhileLocksAboveItComeAndGo() {
        PeripheralsAdapter adapter = new PeripheralsAdapter(RuntimeEnvironment.getApplication());
        adapter.setItems(new ArrayList<>(Arrays.asList(new PeripheralItem("Not active"), new PeripheralItem("4CE2F10A1B2C", false, -60),
                new PeripheralItem("Active"), new PeripheralItem("4CE2F10A1B2D", true, -60))));
        adapter.setSelectedItem(3);

        adapter.addItem(0, new PeripheralItem("4CE2F10A1B2E", false, -60), false);
        assertEquals("4CE2F10A1B2D", adapter.getSelectedItem().getBtcode());
        adapter.removeItem("4CE2F10A1B2C");
        assertEquals("4CE2F10A1B2D", adapter.getSelectedItem().getBtcode());
        adapter.removeItem("4CE2F10A1B2D");
        assertNull(adapter.getSelectedItem());
    }

    private static Object shownStep(InstallerActivity installer) {
        return installer.getSupportFragmentManager().findFragmentById(R.id.installerLayout);
    }
}
