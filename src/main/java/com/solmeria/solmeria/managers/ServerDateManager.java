/*
 * Keeps server time as an offset (timeDifference) from the phone clock, so current server time is
 * the phone time plus that offset. getNow clears the stored server date, restores the cached
 * offset from the app account's user data, starts a background fetch over the time protocol and
 * returns the phone time plus the offset it holds right then. NtpFetchTask runs on a single-thread
 * executor, retries across two servers and posts its result to a main-looper Handler. That Handler
 * recomputes the offset, saves it to the account and calls the listener. setContext must be called
 * first, because fetching, loading and saving do nothing without a context, and serverDateTime
 * holding the epoch instant means no server date has arrived since the last reset.
 */
package com.solmeria.solmeria.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.CalendarHelper;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.time.TimeTCPClient;

public class ServerDateManager {

    private static final String logTag = ServerDateManager.class.getSimpleName();
    private static ServerDateManager instance = null;
    /**
     * Static, so every caller shares it. Zero leaves the phone clock unchanged. For example, with
     * the server at 1,000,500 ms and the phone at 1,000,000 ms it is 500, and getNow adds 500 to
     * the phone time.
     */
    private static long timeDifference = 0; // serverTimeClient - timeclient
    /**
     * Time servers (time protocol over TCP) asked for the date, first and second.
     */
    public static String[] timeServers = {"time-a.nist.gov", "time-c.nist.gov"};
    public static int timeServerPort = TimeTCPClient.DEFAULT_PORT;
    // Retries after the first try, so two per server; then the failure is posted.
    private static final int NTP_RETRIES = 4;
    /**
     * A single thread, so a second fetch queues behind the first and never overlaps it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null before the first getNow; the epoch instant after resetLastUpdateDate; otherwise the
     * last server date received or loaded.
     */
    private DateTime serverDateTime = null;
    /**
     * Listener of the latest fetch; the Handler reads this field when the result arrives, not when
     * the fetch started.
     */
    private IServerDateListener listener;
    private Context context;

    /**
     * Writes serverDateTime (epoch milliseconds in the default zone) and timeDifference as strings
     * into the account's user data. It returns false and writes nothing if either field state, the
     * context or the account is missing, or if AccountManager throws.
     */
    private boolean saveServerDate() {
        if (serverDateTime == null) {
            LogHelperFacade.e(logTag + " #ServerDate", "ILLEGAL STATE: null serverDateTime. saveServerDate skipping...");
            return false;
        }

        if (context == null) {
            LogHelperFacade.e(logTag + " #ServerDate", "ILLEGAL STATE: null context. saveServerDate skipping...");
            return false;
        }

        try {
            AccountManager accountManager = AccountManager.get(context);
            Account account = SCKFacade.getInstance().getSolmeriaAccount();
            if (account == null) {
                LogHelperFacade.e(logTag + " #ServerDate", "ILLEGAL STATE: main account is NULL, cannot save server date");
                return false;
            }

            accountManager.setUserData(account, "SERVER_DATE_KEY", String.valueOf(serverDateTime.getMilliseconds(TimeZone.getDefault())));
            accountManager.setUserData(account, "TIME_DIFFERENCE", String.valueOf(timeDifference));
        } catch (Exception e) {
            LogHelperFacade.e(logTag + " #ServerDate", "cannot save server date into account, exception: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Restores serverDateTime and timeDifference from the account's user data. It returns false
     * before touching either field when the context, the account or the SERVER_DATE_KEY entry is
     * missing.
     */
    private boolean loadCachedServerDate() {
        if(context == null) {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: null context. loadCachedServerDate skipping...");
            return false;
        }

        AccountManager am = AccountManager.get(context);
        Account account = SCKFacade.getInstance().getSolmeriaAccount();
        if(account == null) {
            LogHelperFacade.e(logTag, "main account is NULL, cannot get saved server date");
            return false;
        }

        String serverDateTimestampString = am.getUserData(account, "SERVER_DATE_KEY");
        if(serverDateTimestampString == null) {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: serverDateTimestampString is NULL");
            return false;
        }

        long serverDateTimestamp = Long.valueOf(serverDateTimestampString);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(serverDateTimestamp);
        // Rebuilds the date in the phone's default zone from the stored milliseconds, which
        // saveServerDate wrote in that same zone.
        serverDateTime = DateTime.forInstant(cal.getTimeInMillis(), cal.getTimeZone());
        LogHelperFacade.d(logTag, "loadCachedServerDate: serverDateTime " + serverDateTime.toString());
        Date currentDate = new Date();  // get from the phone's clock

        try {
            String timeDifferenceAccount = am.getUserData(account, "TIME_DIFFERENCE");
            if (timeDifferenceAccount == null) {
                // Without a saved offset, zero is used, so getNow falls back to the plain phone
                // clock.
                timeDifferenceAccount = "0";
            }
            timeDifference = Long.valueOf(timeDifferenceAccount);
            LogHelperFacade.d(logTag + " #ServerDate", "loadCachedServerDate: timeDifference " + timeDifference);
            LogHelperFacade.d(logTag + " #ServerDate", "loadCachedServerDate: serverDateTime.getMilliseconds() " + (serverDateTime.getMilliseconds(TimeZone.getDefault())));
            LogHelperFacade.d(logTag + " #ServerDate", "loadCachedServerDate: date.getTime() " + (currentDate.getTime()));
        } catch (Exception e) {
            LogHelperFacade.e(logTag, e.getMessage());
        }


        // fetchServerDate makes the same connectivity check and returns early when offline, so no
        // fetch result follows; receivers of this broadcast are told now, while only the cached
        // values are available.
        if (!ConnectivityUtils.connectionIsOn(context)) {
            Intent intent = new Intent("kFacadePeripheralUpdatedNotification");
            context.sendBroadcast(intent);
        }

        return true;
    }

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static ServerDateManager getInstance() {
        if (instance == null) {
            instance = new ServerDateManager();
        }
        return instance;
    }

    public synchronized DateTime getNow() {
        return getNow(null);
    }

    public synchronized DateTime getNow(IServerDateListener listener) {
        return getNow(null, listener);
    }

    public synchronized DateTime getNow(@Nullable TimeZone timeZone, IServerDateListener listener) {
        // Refreshes on the first call and on every call that passes a listener; later calls
        // without a listener only apply the offset already held.
        if(serverDateTime == null || listener != null) {
            LogHelperFacade.d(logTag + " #ServerDate", "getting server date time now");

            // first reset, then load, then get server
            resetLastUpdateDate();
            // The order matters: reset writes "0" to SERVER_DATE_KEY and sets the epoch marker,
            // then loadCachedServerDate reads that entry back and restores TIME_DIFFERENCE from
            // the account, and only then does the fetch start.
            serverDateTime = DateTime.now(TimeZone.getDefault());

            loadCachedServerDate();
            // Asynchronous: the value returned below uses the current offset, and the fetched one
            // only applies to later calls.
            fetchServerDate(listener);
        }

        Date currentDate = new Date();  // get from the phone's clock

        Calendar calendar = Calendar.getInstance();
        // Phone time plus offset; for example, a phone time of 1,000,000 with an offset of 500
        // gives 1,000,500.
        calendar.setTimeInMillis(currentDate.getTime() + timeDifference);

        // Without a zone, the instant is expressed in the Calendar's default zone.
        if(timeZone == null) {
            return DateTime.forInstant(calendar.getTimeInMillis(), calendar.getTimeZone());
        } else {
            return DateTime.forInstant(calendar.getTimeInMillis(), timeZone);
        }
    }

    public Date getServerDateNow() {
        return CalendarHelper.convertDateTimeToDateWithTime(getNow());
    }

    /**
     * Milliseconds from the last stored server date to the current server-adjusted time. For
     * example, a server date of 10:00:00 and a current time of 10:05:00 give 300000. While
     * serverDateTime is the epoch marker, the result is the full time since the epoch.
     */
    public long getTimeFromNTPServerUpdate(TimeZone tz) {
        DateTime nowPhone = getNow();
        return nowPhone.getMilliseconds(tz) - serverDateTime.getMilliseconds(tz);
    }

    /**
     * False while serverDateTime is null or still equals the epoch marker built the same way as in
     * resetLastUpdateDate, meaning no server date has been received or loaded since the reset.
     */
    public boolean isLastUpdateDateTrusted() {
        //isLastUpdateDateTrusted = YES means that last update date is valid, thus updated
        if(serverDateTime == null) {
            LogHelperFacade.e(logTag, "ILLEGAL ARGUMENT: lastUpdateDateTime");
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0L);
        DateTime dt = DateTime.forInstant(cal.getTimeInMillis(), cal.getTimeZone());
        return !serverDateTime.equals(dt);
    }

    /**
     * Sets serverDateTime to the epoch instant in the default zone and stores "0" under
     * SERVER_DATE_KEY. Any exception is logged and swallowed, so the caller continues either way.
     */
    public void resetLastUpdateDate() {
        try {
            LogHelperFacade.d(logTag + " #ServerDate", "resetting Last update date time");
            AccountManager accountManager = AccountManager.get(context);
            Account account = SCKFacade.getInstance().getSolmeriaAccount();
            if(account == null) {
                LogHelperFacade.e(logTag, "ILLEGAL STATE: main account is NULL, cannot save server date");
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(0L);
            serverDateTime = DateTime.forInstant(cal.getTimeInMillis(), cal.getTimeZone());
            accountManager.setUserData(account, "SERVER_DATE_KEY", String.valueOf(0));
        } catch (Exception e) {
            LogHelperFacade.e(logTag, "cannot save server date into account, exception: " + e.getMessage());
        }
    }

    /**
     * Called on the main thread. updateSuccess is true exactly when serverDate is non-null.
     */
    public interface IServerDateListener {
        void gotServerDate(boolean updateSuccess, Date serverDate);
        // server date is null if an error occurred during server date retrieval
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Does nothing, and never calls the listener, when there is no context or no connection;
     * otherwise it stores the listener and queues one fetch task.
     */
    private void fetchServerDate(IServerDateListener listener) {
        if(context == null) {
            LogHelperFacade.e(logTag, "ILLEGAL STATE: " + logTag + " null context. getServerDate skipping...");
            return;
        }

        if (!ConnectivityUtils.connectionIsOn(context)) {
            LogHelperFacade.w(logTag, "cannot get NTP server date because connection is turned off");
            return;
        }

        this.listener = listener;
        executor.execute(new NtpFetchTask());
    }

    private class NtpFetchTask implements Runnable {
        /**
         * Bound to the main looper, so result handling, field updates and the listener call run on
         * the UI thread whichever thread created the task.
         */
        private Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    // Code 1 is the only message run posts.
                    case 1:
                        Date date = (Date) inputMessage.obj;
                        if(date != null) {
                            Calendar cal = Calendar.getInstance();
                            try {
                                cal.setTimeInMillis(date.getTime());
                                LogHelperFacade.d(logTag, "get NTP server datetime UPDATED date: " + date.toString());
                                serverDateTime = DateTime.forInstant(cal.getTimeInMillis(), cal.getTimeZone());
                            } catch (Exception e) {
                                LogHelperFacade.e(logTag, "Exception: " + e);
                                Calendar phoneCalendar = Calendar.getInstance();
                                serverDateTime = DateTime.forInstant(phoneCalendar.getTimeInMillis(), phoneCalendar.getTimeZone());
                            }

                            Date currentDate = new Date();  // get from the phone's clock
                            // Derives the new offset as server minus phone time, measured as the
                            // message is handled; later getNow calls then return server-aligned
                            // time.
                            timeDifference = serverDateTime.getMilliseconds(TimeZone.getDefault()) - currentDate.getTime();
                            saveServerDate();
                        } else {
                            LogHelperFacade.e(logTag, "cannot get server date");
                        }

                        // Reached on both success and failure, so a listener always hears the
                        // outcome of a fetch that was started.
                        if(listener != null) {
                            listener.gotServerDate(date != null, date);
                        }
                        break;
                }
            }
        };

        @Override
        public void run() {
            Date date = null;
            // First attempt goes to timeServers[0] with a 10 second timeout; disconnect runs in
            // finally whether or not getDate succeeded.
            TimeTCPClient client = new TimeTCPClient();
            try {
                // Set timeout of 10 seconds
                client.setDefaultTimeout(10000);
                // Connecting to time server
                client.connect(timeServers[0], timeServerPort);
                date = client.getDate();
            } catch (IOException e) {
                LogHelperFacade.e(logTag, "cannot get NTP time: " + e.getMessage());
            } finally {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    LogHelperFacade.e(logTag, "cannot get NTP time: " + e.getMessage());
                }
            }

            // Starts at 1, so the first retry asks timeServers[0] again; the retries then go to
            // servers 0, 1, 0, 1.
            int server = 1;
            // Retries every 5 seconds, alternating between servers, at most NTP_RETRIES times. It
            // stops earlier when a date is obtained or connectivity drops.
            int retries = 0;
            // Post-increment, so the body runs at most NTP_RETRIES (4) times. Connectivity is
            // checked again before each round, and with connectivity on and every attempt failing,
            // at least 20 seconds of sleeps pass before the failure is posted.
            while ((ConnectivityUtils.connectionIsOn(context)) && date == null && retries++ < NTP_RETRIES) {
                try {
                    // An interrupt is only printed; the retry still goes ahead.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                client = new TimeTCPClient();
                try {
                    client.setDefaultTimeout(10000);
                    // alternate between the two time servers
                    switch(server) {
                        case 1:
                            client.connect(timeServers[0], timeServerPort);
                            server = 2;
                            break;
                        case 2:
                            client.connect(timeServers[1], timeServerPort);
                            server = 1;
                            break;
                    }

                    date = client.getDate();
                } catch (IOException e) {
                    LogHelperFacade.e(logTag, "cannot get NTP time: " + e.getMessage());
                } finally {
                    try {
                        client.disconnect();
                    } catch (IOException e) {
                        LogHelperFacade.e(logTag, "cannot get NTP time: " + e.getMessage());
                    }
                }
            }

            // Posted even when date is null, so the Handler reports the failure.
            Message completeMessage = handler.obtainMessage(1, date);
            handler.sendMessage(completeMessage);
        }
    }
}
