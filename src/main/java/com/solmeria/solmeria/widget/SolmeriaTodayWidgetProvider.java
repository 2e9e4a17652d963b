/*
 * Handles the widget's broadcasts. onUpdate binds each widget's list to
 * SolmeriaTodayWidgetService, installs the click template and asks for data. Row taps arrive in
 * onReceive as LIST_ACTION, with a category that selects openAction, which starts an impulse usage
 * evaluation for a btcode, or restartAction, which toggles beacon monitoring. Both actions, and
 * each evaluation callback, call refreshWidgetList, which notifies every installed widget so the
 * factory rebuilds its rows. restartAction needs an already created factory because it passes that
 * factory as the monitoring listener.
 */
package com.solmeria.solmeria.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaActionError;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.interfaces.SCKPeripheralEvaluationCallback;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.sclaksdk.managers.BleScanManager;
import com.solmeria.sclaksdk.managers.PPLBeaconManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;

public class SolmeriaTodayWidgetProvider extends AppWidgetProvider {

    /**
     * REFRESH_WIDGET is set on the buttons row's fill-in intent, and LIST_ACTION on the click
     * template. The two EXTRA keys carry the row category and the peripheral btcode.
     */
    public static final String REFRESH_WIDGET     = "com.solmeria.solmeria.widget.today.REFRESH_ACTION";
    public static final String LIST_ACTION        = "com.solmeria.solmeria.widget.today.LIST_ACTION";
    public static final String EXTRA_CATEGORY     = "com.solmeria.solmeria.widget.today.LIST_ACTION_EXTRA_CATEGORY";
    public static final String EXTRA_BTCODE       = "com.solmeria.solmeria.widget.today.LIST_ACTION_EXTRA_BTCODE";

    private static final String TAG = "SolmeriaToday";


    //
    // internal methods
    //

    private void restartAction(Context context) {
        LogHelperApp.d(TAG, "restartAction");

        // The factory is required as the monitoring listener. Without one, this returns before
        // toggling or refreshing anything.
        SolmeriaTodayRemoteViewsFactory factory = SolmeriaTodayRemoteViewsFactory.getInstance();
        if (factory == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: SolmeriaTodayRemoteViewsFactory singleton instance null");
            return;
        }

        PPLBeaconManager manager = PPLBeaconManager.getInstanceForApplication(context);
        // Toggles monitoring. Starting passes the factory as listener, so its proximityChanged
        // rebuilds the list.
        if (manager.isMonitoringBeacons()) {
            LogHelperApp.i(TAG, "restartAction: stopping monitoring beacons");
            manager.stopMonitoringBeacons();
        } else {
            LogHelperApp.i(TAG, "restartAction: starting monitoring beacons");
            BleScanManager.startMonitoringPeripherals(context, factory);
        }

        // The refresh lets the buttons row switch between its start and stop icons.
        refreshWidgetList(context);
    }

    private void openAction(@NonNull Context context, @NonNull String btcode) {
        LogHelperApp.i(TAG, "openAction");

        SCKFacade facade = SCKFacade.getInstance();
        if (facade == null) {
            LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: null facade EXTRA");
            return;
        }
        // An unknown btcode ends here, and no evaluation starts.
        Peripheral peripheral = facade.getPeripheralWithBtcode(btcode);
        if (peripheral == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null peripheral");
            return;
        }

        LogHelperApp.d(TAG, "found peripheral with btcode " + peripheral.btcode);
        SCKApplicationController app = SCKApplicationController.getInstance();
        if (app == null) {
            LogHelperApp.e(TAG, "ILLEGAL STATE: null SCKApplicationController");
            return;
        }

        app.isAppWentToBg = true;
        LogHelperApp.d(TAG, "starting evaluation");

        // Builds an impulse command usage with the Access log type for this peripheral.
        SCKPeripheralUsage usage = SCKPeripheralUsage.build(context, null, SolmeriaCommand.SolmeriaCommandImpulse, SCKAccessLogType.Access, peripheral, true, false);
        // Takes three callbacks: evaluation result, open response and disconnect. Each one
        // refreshes the list, so rows reflect the usage manager's state at every step.
        PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(usage,
        new SCKPeripheralEvaluationCallback() {
            @Override
            public void callback(boolean success, Privilege privilege, SolmeriaActionError error, String errorString) {
                LogHelperApp.i(TAG, "evaluation completed with success: " + success);
                refreshWidgetList(context);
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException error) {
                LogHelperApp.i(TAG, "evaluation open response with success: " + success);
                refreshWidgetList(context);
            }
        }, new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException error) {
                LogHelperApp.i(TAG, "evaluation disconnect with success: " + success);
                refreshWidgetList(context);
            }
        });

        // Refreshes right after the evaluation is requested, before any callback, so the rebuild
        // reads whatever evaluation state the usage manager reports at that moment.
        refreshWidgetList(context);
    }

    private void refreshWidgetList(Context context) {
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        // Notifies every instance of this provider, unlike the factory's notifyDataChanged, which
        // targets one id.
        int[] appWidgetIds = wm.getAppWidgetIds(new ComponentName(context, SolmeriaTodayWidgetProvider.class));
        wm.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.solmeria_today_list_view);
    }

    private void setPendingIntentTemplate(Context context, int appWidgetId, RemoteViews rv, String action) {
        Intent intent = new Intent(context, SolmeriaTodayWidgetProvider.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI as data makes each widget id's intent distinct. PendingIntent
        // matching ignores extras, so templates for different widgets would otherwise be merged.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Mutable, so each row's fill-in intent can add its extras (a flag Android 12+ requires).
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        rv.setPendingIntentTemplate(R.id.solmeria_today_list_view, pi);    // target the list items in the widget
    }


    //
    // static methods
    //

    public static boolean isSolmeriaTodayWidgetInstalled(@NonNull Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, SolmeriaTodayWidgetProvider.class));

        // True only when at least one instance exists. A null id array counts as none.
        return (ids != null) && (ids.length > 0);
    }

    public static void updateSolmeriaTodayWidget(@NonNull Context context) {
        Intent intent = new Intent(context, SolmeriaTodayWidgetProvider.class);
        // AppWidgetProvider's onReceive turns this broadcast into an onUpdate call for the listed
        // ids. With no ids, onUpdate is not called.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, SolmeriaTodayWidgetProvider.class));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }


    //
    // overridden broadcast receiver methods
    //

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        LogHelperApp.i(TAG, "SolmeriaTodayWidgetProvider onAppWidgetOptionsChanged");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        LogHelperApp.i(TAG, "SolmeriaTodayWidgetProvider onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        LogHelperApp.i(TAG, "SolmeriaTodayWidgetProvider onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogHelperApp.i(TAG, "SolmeriaTodayWidgetProvider onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogHelperLib.i(TAG, "onReceive: " + action);
        if (LIST_ACTION.equals(action)) {
            // A missing category defaults to 0, which is CATEGORY_OPEN, so such an intent still
            // needs a btcode.
            int category = intent.getIntExtra(EXTRA_CATEGORY, 0);
            LogHelperLib.i(TAG, "onReceive: " + action + " category: " + category);
            switch (category) {
                case SolmeriaTodayRemoteViewsFactory.CATEGORY_OPEN:
                    // open the selected peripheral
                    String btcode = intent.getStringExtra(EXTRA_BTCODE);
                    // This early return also skips super.onReceive below.
                    if (btcode == null) {
                        LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: null btcode EXTRA");
                        return;
                    }
                    openAction(context, btcode);
                    break;
                case SolmeriaTodayRemoteViewsFactory.CATEGORY_RESTART:
                    restartAction(context);
                    break;
                default:
                    break;
            }
        } else if (REFRESH_WIDGET.equals(action)) {
            // restart the discovery
            restartAction(context);
        }

        // Runs after the custom actions so standard widget broadcasts still reach onUpdate,
        // onDeleted and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        LogHelperApp.i(TAG, "SolmeriaTodayWidgetProvider onRestored");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        LogHelperApp.i(TAG, "SolmeriaTodayWidgetProvider onUpdate begin");
        for (int appWidgetId : appWidgetIds) {
            // build the widget update for today
            RemoteViews rv;

            // The EXTRA_APPWIDGET_ID put here is the extra that SolmeriaTodayRemoteViewsFactory
            // reads in its constructor.
            Intent svcIntent = new Intent(context, SolmeriaTodayWidgetService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The URI data keeps each widget's service intent distinct. Intents that differ only
            // in extras compare equal, so all widgets would otherwise share one adapter binding.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

            rv = new RemoteViews(context.getPackageName(), R.layout.solmeria_today_appwidget);
            rv.setRemoteAdapter(R.id.solmeria_today_list_view, svcIntent);

            // Shown while the adapter reports no rows. Once data is loaded, the factory always
            // returns at least the buttons row.
            rv.setEmptyView(R.id.solmeria_today_list_view, R.id.solmeria_today_empty_view);

            // The template's LIST_ACTION and widget id are completed per row by the factory's
            // fill-in extras.
            setPendingIntentTemplate(context, appWidgetId, rv, LIST_ACTION);  // Define a pending intent template for the list items

            widgetManager.updateAppWidget(appWidgetId, rv);
            // Asks the factory to rebuild right after the adapter is rebound.
            widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.solmeria_today_list_view);
        }

        LogHelperApp.i(TAG, "SolmeriaTodayWidgetProvider onUpdate finished");
        super.onUpdate(context, widgetManager, appWidgetIds);
    }
}
