/*
 * Lists the user's devices, each row showing name and model, a last-seen line and a switch that
 * enables or disables the device on the server. Turning the switch starts a chain of dialogs: a
 * connectivity check, then a password prompt checked against the password AccountManager holds for
 * the app account, then SCKFacade.updateDeviceCallback; on success the whole list is reloaded from
 * the server through loadDevices. Every path that does not reach a successful update puts the
 * switch back, using the shared ignoreCheckChange flag so that this programmatic setChecked is not
 * taken as a new user action.
 */
package com.solmeria.solmeria.adapters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Device;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.TimeAgo;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class DevicesAdapter extends ArrayAdapter<Device> {

    private static final String TAG = "DevicesAdapter";

    private ArrayList<Device> devices;
    private int layoutResId;
    private TimeAgo timeAgo;
    private SCKFacade facade;
    private AppCompatActivity activity;

    /**
     * Set just before the code reverts a switch with setChecked; the listener sees it, clears it
     * and returns, so the revert does not open another dialog. One flag serves all rows, so it
     * relies on the reverting setChecked firing right after it is set.
     */
    private boolean ignoreCheckChange;

    public DevicesAdapter(Context context, int layoutResourceId, ArrayList<Device> devices, AppCompatActivity activity) {
        super(context, layoutResourceId, devices);
        this.devices = devices;
        layoutResId = layoutResourceId;
        timeAgo = new TimeAgo(context);
        facade = SCKFacade.getInstance();
        this.activity = activity;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // dev is final because the listeners below read it later, from dialog and server
        // callbacks.
        final Device dev = devices.get(position);

        DevicesHolder holder = new DevicesHolder();
        // getContext() must be an AppCompatActivity; the separate activity argument is the one the
        // dialogs are shown on.
        final AppCompatActivity hostActivity = (AppCompatActivity) getContext();

        LayoutInflater inflater = hostActivity.getLayoutInflater();

        if (null == convertView) {
            convertView = inflater.inflate(layoutResId, parent, false);
            holder.nameText = (FontTextView) convertView.findViewById(R.id.deviceNameTextView);
            holder.lastSeenText = (FontTextView) convertView.findViewById(R.id.deviceLastSeenTextView);
            holder.bottomLine = convertView.findViewById(R.id.bottomLine);
            holder.enableSwitch = (CheckBox) convertView.findViewById(R.id.enableDeviceSwitch);



            convertView.setTag(holder);
        } else {
            holder = (DevicesHolder) convertView.getTag();
        }

        // A final copy of the holder, so the listeners can reach this row's switch.
        final DevicesAdapter.DevicesHolder itemHolder = holder;

        holder.nameText.setText(String.format("%s - %s",
                dev.name.toUpperCase(),
                dev.model.toUpperCase()));

        //last seen
        String lastSeenMessage;

        // Three cases in order: this install's own device (unique_id equal to the facade UUID)
        // shows the current-device label without a time; signed_out equal to 1 shows the
        // signed-out label plus the time since last_get_token_time; anything else, including a
        // null signed_out, shows the last-seen label plus that time.
        if (dev.unique_id != null && dev.unique_id.equals(facade.getUUID())) {
            lastSeenMessage = hostActivity.getString(R.string.current_device).toUpperCase();
        }
        else if (dev.signed_out != null && 1 == dev.signed_out) {
            lastSeenMessage = String.format(
                    Locale.getDefault(),
                    "%s %s",
                    hostActivity.getString(R.string.signed_out).toUpperCase(),
                    timeAgo.timeAgo(dev.last_get_token_time));
        }
        else {
                lastSeenMessage = String.format(
                        Locale.getDefault(),
                        "%s %s",
                        hostActivity.getString(R.string.last_seen).toUpperCase(),
                        timeAgo.timeAgo(dev.last_get_token_time));
        }

        holder.lastSeenText.setText(lastSeenMessage);

        // The divider is hidden on the last row only: with 4 devices, position 3 hides it.
        holder.bottomLine.setVisibility(position == devices.size() - 1 ? View.GONE : View.VISIBLE);

        // This install's own device gets no switch, so it cannot be disabled from here. A device
        // without a unique_id shows the switch.
        holder.enableSwitch.setVisibility(
                dev.unique_id != null && dev.unique_id.equals(facade.getUUID())? View.GONE : View.VISIBLE);

        // The old listener is removed first, so setting the checked state for this row, possibly a
        // recycled one, does not fire a toggle.
        holder.enableSwitch.setOnCheckedChangeListener(null);
        // enabled equal to 1 means on; any other value shows the switch off.
        holder.enableSwitch.setChecked(dev.enabled == 1);

        holder.enableSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                if (ignoreCheckChange) {    //necessary because setChecked calls this method too
                    ignoreCheckChange = false;
                    return;
                }

                // With no connection nothing is sent; the alert's button puts the switch back to
                // its previous state.
                if (!ConnectivityUtils.connectionIsOn(getContext())) { //NO INTERNET CONNECTION

                    AlertUtils.sendAlert(
                            getContext().getString(R.string.alert_disable_device_title),
                            activity.getString(R.string.alert_no_internet_connection),
                            activity,
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ignoreCheckChange = true;
                            itemHolder.enableSwitch.setChecked(!isChecked);

                        }
                    });

                } else { //INTERNET CONNECTION AVAILABLE

                    final Context context = getContext();
                    // The question depends on the direction of the change (isChecked true means
                    // the user turned the device on), and String.format puts the device name into
                    // it.
                    final String message = isChecked
                            ? context.getString(R.string.alert_enable_device_question)
                            : context.getString(R.string.alert_disable_device_question);

                    AlertUtils.sendAlertWithConfirmPassword(
                            (context.getString(R.string.alert_disable_device_title)),
                            String.format(message,dev.name.toUpperCase()),
                            activity.getString(R.string.password),
                            activity,
                            new AlertUtils.OnYesPasswordClickListener() {
                                @Override
                                public void onClick(
                                        boolean clickedYes,
                                        String insertedPassword) {

                                    // A cancelled dialog (clickedYes false) skips this block and
                                    // falls through to the revert at the end.
                                    if (clickedYes) {
                                        Account account = facade.getSolmeriaAccount();
                                        AccountManager am = AccountManager.get(context);
                                        String password = account != null ? am.getPassword(account) : null;
                                        //IF CORRECT ACCOUNT AND PASSWORD

                                        if (account != null &&
                                                insertedPassword.equals(password)){

                                            // The new enabled state and the device's unique_id
                                            // describe the change sent to the server.
                                            facade.updateDeviceCallback(null, isChecked, dev.unique_id, new ResponseCallback() {
                                                public void handleUpdate(boolean success, Device reply) {
                                                    if (success){

                                                        String message = isChecked
                                                                ? context.getString(R.string.alert_enable_device_success)
                                                                : context.getString(R.string.alert_disable_device_success);

                                                        message = String.format(message,dev.name.toUpperCase());

                                                        AlertUtils.sendAlert(
                                                                context.getString(R.string.alert_disable_device_title),
                                                                message,
                                                                activity,
                                                                null);

                                                        // On success the switch keeps its new state and the
                                                        // list is fetched again, so the row is redrawn from
                                                        // server data.
                                                        loadDevices();
                                                    } else {
                                                        // On failure the server's reply is shown and the
                                                        // switch is put back.
                                                        AlertUtils.sendServerResponseAlert(reply, context.getString(R.string.alert_disable_device_title), activity);
                                                        ignoreCheckChange = true;
                                                        itemHolder.enableSwitch.setChecked(!isChecked);
                                                    }
                                                }

                                                @Override
                                                public void requestCallback(boolean success, Object obj) {
                                                    handleUpdate(success, (Device) obj);
                                                }
                                            });
                                            // Returning here skips the revert below; the outcome
                                            // is handled inside the update callback.
                                            return;

                                        } else { //IF WRONG PASSWORD

                                            AlertUtils.sendAlert(
                                                    activity.getString(R.string.alert_disable_device_title),
                                                    activity.getString(R.string.alert_disable_device_wrong_pwd),
                                                    activity,
                                                    null);
                                        }
                                    }

                                    // Reached after a cancel or a wrong password: the switch goes
                                    // back to the value it had before the user touched it.
                                    ignoreCheckChange = true;
                                    itemHolder.enableSwitch.setChecked(!isChecked);
                                }
                            });
                }
            }
        });

        return convertView;
    }

    @Override
    public int getViewTypeCount (){
        return 1;
    }

    /*
    reloads the device list from the server
     */
    private void loadDevices () {

        // On failure the current list is kept as it is.
        facade.getDevicesCallback(new ResponseCallback() {
            public void handleDevices(boolean success, ArrayList<Device> reply) {
                if (success) {
                    // In place: the ArrayAdapter counts the rows of this same list.
                    devices.clear();
                    devices.addAll(reply);
                    // Uses Device's natural ordering, so Device must be Comparable.
                    Collections.sort(devices);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void requestCallback(boolean success, Object obj) {
                handleDevices(success, (ArrayList<Device>)obj);
            }
        });
    }

    final class DevicesHolder {
        FontTextView nameText;
        FontTextView lastSeenText;
        View bottomLine;
        CheckBox enableSwitch;
    }
}
