/*
 * Watches the SMS content provider after start() and waits for a message to the target address to
 * leave the outbox or queued state. It then reports success to the activity only if the type is
 * sent. The activity must implement SmsSendListener; if it does not, resolver stays null and start
 * does nothing. Reporting a result calls stop(), which unregisters the observer and drops the
 * references, so each observer delivers at most one result.
 */
package com.solmeria.solmeria.utilities;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;

public class SmsSendObserver extends ContentObserver {
    private static final String tag = SmsSendObserver.class.getName();

    /**
     * Change callbacks run through this Handler. It is bound to the looper of whichever thread
     * first initialises this class.
     */
    private static final Handler handler = new Handler();
    private static final Uri smsUri = Uri.parse("content://sms/");

    private AppCompatActivity activity = null;
    private ContentResolver resolver = null;
    private String address = null;
    /**
     * Set while a change is handled and left set once a result has been reported.
     */
    private boolean processing = false;

    public interface SmsSendListener {
        void onSmsSendEvent(final boolean success);
    }

    public SmsSendObserver(AppCompatActivity activity, final String address) {
        super(handler);
        if (activity instanceof SmsSendListener) {
            this.activity = activity;
            this.resolver = activity.getContentResolver();
            this.address = address;
        } else {
            this.resolver = null;
        }
    }

    /**
     * Stopping right after the callback keeps later provider changes from reporting a second
     * result.
     */
    private void notifyListener(final boolean success) {
        if (activity != null) {
            ((SmsSendListener) activity).onSmsSendEvent(success);
        }
        stop();
    }

    @Override
    public void onChange(boolean selfChange) {
        LogHelperApp.d(tag, "Onchange: " + selfChange);
        // Once a result has been reported, later changes are ignored until start() is
        // called again.
        if (processing) return;
        processing = true;
        Cursor cursor = null;
        try {
            String number = null;
            // Only the first row of the query, in the provider's default order, is checked against
            // the target address.
            cursor = resolver.query(smsUri, new String[]{"address", "type"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                number = cursor.getString(cursor.getColumnIndex("address"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                // type 2 marks a sent message
                if (address.equals(number) && type != Telephony.Sms.MESSAGE_TYPE_OUTBOX
                        && type != Telephony.Sms.MESSAGE_TYPE_QUEUED)
                    notifyListener((type == Telephony.Sms.MESSAGE_TYPE_SENT));
            }
        } catch (Exception e) {
            LogHelperApp.e(tag, "Exception sending SMS: " + e.getMessage(), e);
            // Any failure while querying or reading counts as a failed send and stops observing.
            notifyListener(false);
        } finally {
            if (cursor != null)
                cursor.close();
            // After a report, stop() has cleared resolver, so processing stays true and any change
            // callbacks already queued return at once.
            if (resolver != null)
                processing = false;
        }
    }

    public void start() {
        if (resolver != null) {
            // Clears the guard so the first change after registering is handled. Once stop() has
            // run, resolver is null and this does nothing.
            processing = false;
            resolver.registerContentObserver(smsUri, true, this);
        }
    }

    public void stop() {
        if (resolver != null) {
            resolver.unregisterContentObserver(this);
            resolver = null;
            activity = null;
        }
    }
}
