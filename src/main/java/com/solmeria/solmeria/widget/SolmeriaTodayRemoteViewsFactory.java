/*
 * Supplies the rows of the widget's list for one appWidgetId. onCreate caches the facade, usage
 * manager and beacon manager, and starts peripheral monitoring with itself as listener when
 * proximity is enabled in settings. onDataSetChanged rebuilds the items list: a buttons row first,
 * then progress rows for peripherals under evaluation, or found-beacon rows while monitoring, or
 * else every usable peripheral. getViewAt turns each item into RemoteViews whose fill-in intents
 * complete the provider's click template. The last created instance stays in a static field so the
 * provider can reuse it as monitoring listener, and proximity changes trigger a rebuild.
 */
package com.solmeria.solmeria.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solmeria.passepartout.interfaces.BluetoothEventsListener;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.sclaksdk.managers.BleScanManager;
import com.solmeria.sclaksdk.managers.PPLBeaconManager;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SolmeriaTodayRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory, BluetoothEventsListener {

    //
    // constants
    //

    private enum WidgetItemType {
        /**
         * There are four row kinds, and getViewTypeCount returns that same count.
         */
        SolmeriaTodayWidgetItemTypeButtons,
        SolmeriaTodayWidgetItemTypePeripheral,
        SolmeriaTodayWidgetItemTypeOpenProgress,
        SolmeriaTodayWidgetItemTypeNoBeaconsFound,
    }

    /**
     * These values travel under EXTRA_CATEGORY in the fill-in intents, and the provider's
     * onReceive switches on them. 0 is also its default when the extra is absent, so a missing
     * category is handled as an open request.
     */
    public static final int CATEGORY_OPEN = 0;
    public static final int CATEGORY_RESTART = 1;

    /**
     * The provider logs under the same tag, so both classes appear together in logs.
     */
    private static final String TAG = "SolmeriaToday";


    //
    // inner classes
    //

    private class ViewItem {

        /**
         * peripheral stays null for the buttons and no-beacons rows. highlighted selects the
         * filled lock icon over the stroked one.
         */
        WidgetItemType type;
        Peripheral peripheral;
        boolean highlighted;

        ViewItem(WidgetItemType type) {
            this.type = type;
        }

        ViewItem(WidgetItemType type, Peripheral peripheral, boolean highlighted) {
            this.type = type;
            this.peripheral = peripheral;
            this.highlighted = highlighted;
        }
    }


    //
    // properties
    //

    private static SolmeriaTodayRemoteViewsFactory instance;
    /**
     * Used to build RemoteViews with the package name, read strings and reach the widget and
     * beacon managers.
     */
    private Context context;
    /**
     * Taken from the creating intent, or INVALID_APPWIDGET_ID when the extra is absent. Both
     * notifyDataChanged and the refresh button's extras use it.
     */
    private int    appWidgetId;
    /**
     * List positions passed by the host index straight into this list, so it must only change
     * inside onDataSetChanged.
     */
    private List<ViewItem> items = new ArrayList<>();

    private SCKFacade facade;
    private PeripheralUsageManager usageManager;
    private PPLBeaconManager beaconManager;
    /**
     * Read in onCreate to decide on starting monitoring, then reread on every rebuild to show or
     * hide the refresh button.
     */
    private boolean useProximity;


    public SolmeriaTodayRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }


    //
    // internal methods
    //

    private void notifyDataChanged () {
        // Notifies only this factory's own widget. The host then calls onDataSetChanged again and
        // re-reads every row.
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        wm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.solmeria_today_list_view);
    }


    //
    // RemoteViewsFactory interface implementation
    //

    @Override
    public int getCount() {
        LogHelperApp.i(TAG, "getCount: " + items.size());
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Single rows get fixed ids: 1000 for buttons, 2000 for progress and 3000 for searching.
        // Peripheral rows use their btcode's hash, so a peripheral keeps its id across rebuilds,
        // as hasStableIds promises.
        ViewItem item = items.get(position);
        switch (item.type) {
            case SolmeriaTodayWidgetItemTypeOpenProgress:
                return 2000;

            case SolmeriaTodayWidgetItemTypeNoBeaconsFound:
                return 3000;

            case SolmeriaTodayWidgetItemTypePeripheral:
                // String.hashCode gives an int, which is widened to the long id.
                return item.peripheral.getBtcode().hashCode();

            case SolmeriaTodayWidgetItemTypeButtons:
            default:
                return 1000;
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // used when getViewAt(int) takes a long time to return
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        ViewItem item = items.get(position);
        RemoteViews rv;

        // highlighted rows get the filled lock, and other rows get the stroked one.
        int undetectedColor = R.drawable.lock_stroke_violet_big;
        int detectedColor   = R.drawable.lock_violet_big;
        
        switch (item.type) {
            case SolmeriaTodayWidgetItemTypeButtons:
                rv = new RemoteViews(context.getPackageName(), R.layout.solmeria_today_list_buttons_item);

                // Shows the stop icon while monitoring and the start icon otherwise. The button is
                // hidden entirely when proximity is off.
                int icon = beaconManager.isMonitoringBeacons() ? R.drawable.solmeria_today_stop_beacon_button : R.drawable.solmeria_today_start_beacon_button;
                rv.setImageViewResource(R.id.solmeria_today_refresh_button, icon);
                rv.setViewVisibility(R.id.solmeria_today_refresh_button, useProximity ? View.VISIBLE : View.GONE);

                // A tap reaches the provider's restartAction either way: as LIST_ACTION with
                // CATEGORY_RESTART, or as the REFRESH_WIDGET action.
                Bundle extras = new Bundle();
                extras.putInt(SolmeriaTodayWidgetProvider.EXTRA_CATEGORY, CATEGORY_RESTART);
                extras.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_ID, new int[]{this.appWidgetId});
                Intent fillInIntent = new Intent(SolmeriaTodayWidgetProvider.REFRESH_WIDGET);
                fillInIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.solmeria_today_refresh_button, fillInIntent);
                break;

            case SolmeriaTodayWidgetItemTypePeripheral:
                Peripheral peripheral = item.peripheral;
                rv = new RemoteViews(context.getPackageName(), R.layout.solmeria_today_list_peripheral_item);

                String description = "";
                // TextUtils.isEmpty is true for null or "". Only when both name and desc are empty
                // does the title fall back to the presentation name. Example: name "" and desc
                // "Gate" take the else branch, giving an empty title over "Gate".
                if (TextUtils.isEmpty(peripheral.name) && TextUtils.isEmpty(peripheral.desc)) {
                    rv.setTextViewText(R.id.solmeria_today_title_view, peripheral.getPresentationName());
                } else {
                    rv.setTextViewText(R.id.solmeria_today_title_view, peripheral.name);
                    description = peripheral.desc;
                }
                rv.setTextViewText(R.id.solmeria_today_description_view, description);
                rv.setImageViewResource(R.id.solmeria_today_image_view, (item.highlighted ? detectedColor : undetectedColor));

                // The same open intent, carrying CATEGORY_OPEN and the btcode, goes on the image,
                // title and description, so a tap on any of them opens this peripheral.
                extras = new Bundle();
                extras.putInt(SolmeriaTodayWidgetProvider.EXTRA_CATEGORY, CATEGORY_OPEN);
                extras.putString(SolmeriaTodayWidgetProvider.EXTRA_BTCODE, peripheral.btcode);
                fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.solmeria_today_image_view, fillInIntent);
                rv.setOnClickFillInIntent(R.id.solmeria_today_title_view, fillInIntent);
                rv.setOnClickFillInIntent(R.id.solmeria_today_description_view, fillInIntent);
                break;

            // Reuses the peripheral layout with a connecting title. No fill-in intent is set, so a
            // tap on this row sends nothing.
            case SolmeriaTodayWidgetItemTypeOpenProgress:
                peripheral = item.peripheral;
                rv = new RemoteViews(context.getPackageName(), R.layout.solmeria_today_list_peripheral_item);
                rv.setTextViewText(R.id.solmeria_today_title_view, context.getString(R.string.connecting));
                rv.setTextViewText(R.id.solmeria_today_description_view, peripheral.getPresentationName());
                rv.setImageViewResource(R.id.solmeria_today_image_view, (item.highlighted ? detectedColor : undetectedColor));
                break;

            case SolmeriaTodayWidgetItemTypeNoBeaconsFound:
                // The searching row uses the plain list item layout and has no click action.
                rv = new RemoteViews(context.getPackageName(), R.layout.solmeria_today_list_item);
                rv.setTextViewText(R.id.solmeria_today_title_view, context.getString(R.string.searching_nearby_locks));
                break;

            default:
                rv = null;
                break;
        }

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // One count per WidgetItemType value.
        return 4;
    }

    @Override
    public boolean hasStableIds() {
        // True so that the host can match rows across rebuilds by getItemId.
        return true;
    }

    @Override
    public void onCreate() {
        LogHelperApp.i(TAG, "SolmeriaTodayRemoteViewsFactory onCreate");
        // Each onCreate replaces the static reference, so getInstance returns the most recently
        // created factory, or null before any exists.
        instance = this;

        facade = SCKFacade.getInstance();

        usageManager = PeripheralUsageManager.getInstance();
        beaconManager = PPLBeaconManager.getInstanceForApplication(context);
        // Only this read decides whether monitoring starts here. Later toggling happens through
        // the provider's restartAction.
        useProximity = SettingsUtilities.getInstance().getAppSettings().isUseProximity();
        if (useProximity) {
            BleScanManager.startMonitoringPeripherals(context, this);
        }

    }

    @Override
    public void onDataSetChanged() {
        LogHelperApp.i(TAG, "onDataSetChanged");

        // Rebuilt from scratch on each call, so the buttons row is always position 0.
        items.clear();

        useProximity = SettingsUtilities.getInstance().getAppSettings().isUseProximity();

        // Evaluation takes priority over monitoring, and monitoring over the full list. Example:
        // evaluating two peripherals gives three rows, the buttons row plus two progress rows.
        boolean evaluating = usageManager.isEvaluating();
        boolean monitoringBeacons = beaconManager.isMonitoringBeacons();
        LogHelperApp.i(TAG, "onDataSetChanged evaluating: " + evaluating + " - monitoring: " + monitoringBeacons);

        // add special item: main buttons
        items.add(new ViewItem(WidgetItemType.SolmeriaTodayWidgetItemTypeButtons));

        // add peripherals
        if (evaluating) {
            // if evaluating: show only peripherals under evaluation with progress icon
            LogHelperApp.d(TAG, "evaluation is in progress. showing OpenProgress rows");
            List<Peripheral> peripherals = usageManager.getEvaluatingPeripherals();
            for (Peripheral peripheral : peripherals) {
                items.add(new ViewItem(WidgetItemType.SolmeriaTodayWidgetItemTypeOpenProgress, peripheral, true));
            }
        } else if (monitoringBeacons) {
            // if monitoring: add only found peripherals
            LogHelperApp.d(TAG, "beacon monitoring is in progress. showing list of found regions");

            LogHelperApp.i(TAG, "onDataSetChanged found " + beaconManager.foundRegions.size() + " beacon regions");
            // No found regions gives a single searching row. If regions exist but every one is
            // skipped below, only the buttons row remains.
            if (beaconManager.foundRegions.size() == 0) {
                items.add(new ViewItem(WidgetItemType.SolmeriaTodayWidgetItemTypeNoBeaconsFound));
            } else {
                // foundRegions is keyed by btcode. A btcode the facade does not know is logged and
                // skipped, and a peripheral without UsePeripheral privilege is skipped silently.
                for (String btcode : beaconManager.foundRegions.keySet()) {
                    Peripheral peripheral = facade.getPeripheralWithBtcode(btcode);
                    if (peripheral == null) {
                        LogHelperApp.e(TAG, "ILLEGAL STATE: null peripheral with btcode " + btcode);
                        continue;
                    }
                    if (peripheral.can(PrivilegeAction.UsePeripheral).can) {
                        // Highlighted because its beacon region was found, so it shows the filled
                        // icon.
                        items.add(new ViewItem(WidgetItemType.SolmeriaTodayWidgetItemTypePeripheral, peripheral, true));
                    }
                }
            }
        } else {
            // if normal: add all allowed peripherals
            LogHelperApp.d(TAG, "showing list of all peripherals");
            List<Peripheral> peripherals = facade.getPeripherals();
            for (Peripheral peripheral : peripherals) {
                if (peripheral.can(PrivilegeAction.UsePeripheral).can) {
                    // Not highlighted in normal mode, since no beacon data backs the row, so it
                    // shows the stroked icon.
                    items.add(new ViewItem(WidgetItemType.SolmeriaTodayWidgetItemTypePeripheral, peripheral, false));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        LogHelperApp.i(TAG, "onDestroy");

        // Stops beacon monitoring when the host tears down this factory.
        beaconManager.stopMonitoringBeacons(true);
    }


    //
    // BluetoothEventsListener implementation
    //

    @Override
    public void discoveryChanged(String btcode, boolean discovered) {
    }

    @Override
    public void proximityChanged(String btcode, Integer proximity) {
        // Each proximity event triggers a full rebuild through the host.
        notifyDataChanged();
    }

    /**
     * Can return null, which the provider checks before using it as listener.
     */
    public static SolmeriaTodayRemoteViewsFactory getInstance() {
        return instance;
    }
}
