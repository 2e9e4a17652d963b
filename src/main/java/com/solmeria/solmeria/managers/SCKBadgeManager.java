package com.solmeria.solmeria.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Badge;
import com.solmeria.solmeria.facade.models.PinCode;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages reading and writing the pin code of a MIFARE Classic badge through NFC.<br>
 * The pin is stored in block 2 of sector 0, followed by its bitwise complement.
 */
public class SCKBadgeManager {

    /**
     * TAG for logging
     */
    private static final String TAG = SCKBadgeManager.class.getSimpleName();

    /**
     * handler executed on ui thread
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * executor used to execute on background thread
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * callback to write a badge
     */
    private WriteBadgeCallback writeBadgeCallback;

    /**
     * callback called when nfc tag is detected, using to read/write
     */
    private NewBadgeDetectedCallback newBadgeDetectedCallback;

    /**
     * read pin callback
     */
    private ReadPinCallback readPinCallbackRef;

    /**
     * write pin calback
     */
    private WritePinCallback writePinCallbackRef;


    public NfcAdapter mAdapter;

    /**
     * <p>
     * Used to distribute the incoming tag to the top most foreground activity
     * </p>
     * <p>
     * When you want your activity to be the first to be notified about a detected tag, you can create a PendingIntent
     * and enable "foreground dispatching" by calling enableForegroundDispatch(Activity, PendingIntent, IntentFilter[],
     * String[][]) in your Activity's onResume().
     * <p>
     */
    private PendingIntent pendingIntent;

    /**
     * Used in foreground dispatching
     *
     * @see #pendingIntent
     */
    private IntentFilter[] intentFilters;

    /**
     * Used in foreground dispatching
     *
     * @see #pendingIntent
     */
    private String[][] techLists;

    /**
     * Current tag detected
     */
    private Tag tag;

    /**
     * current tag id
     */
    private String tagId;

    /**
     * current pin set
     */
    private String currentPin;

    /**
     * set to write the pin
     */
    private Badge badge;

    /**
     * set to write the pin
     */
    private Privilege privilege;

    /**
     * set when a badge is detected and used to check if the badge already exists
     */
    private String uniqueId;

    /**
     * Current activity
     */
    private AppCompatActivity activity;

    /**
     * Resource to close/show spinning write/read
     */
    private SolmeriaDialog dialog;

    /**
     * Resource to show progress while executing activation
     */
    private CustomProgressDialog progressDialog;

    //--------------------------------------------------------------------------------------
    /**
     * Constructor
     *
     * @param activity the calling activity
     */
    public SCKBadgeManager(@NonNull AppCompatActivity activity) {
        mAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (mAdapter == null) {
            Log.e(TAG, "nfc adapter is not available");
        }

        pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter iff = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        intentFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED), iff,};
        techLists = new String[][]{new String[]{MifareClassic.class.getName(),
                MifareUltralight.class.getName()}};
    }

    //--------------------------------------------------------------------------------------
    // Pin Code
    //--------------------------------------------------------------------------------------

    /**
     * write the pin code as string to the tag
     *
     * @param pin      the pin code
     * @param callback the callback
     */
    private void writePinToTag(@NonNull final String pin, WritePinCallback callback) {
        LogHelperApp.i(TAG, "begin write tag");
        writePinCallbackRef = callback;

        if (tag == null) {
            if(callback != null)
                callback.callback(false, null,  new Exception("tag not detected"));
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                MifareClassic mfc = MifareClassic.get(tag);
                LogHelperApp.i(TAG, " -- opening port");
                try {
                    mfc.connect();
                } catch (Exception e) {
                    reportWritePinFailure("Open port error", e);
                    return;
                }

                LogHelperApp.i(TAG, " -- authenticating");
                try {
                    boolean auth = mfc.authenticateSectorWithKeyA(0, new byte[]{});
                    if (!auth) {
                        LogHelperApp.i(TAG, " -- authentication failed. authenticating with default secret");
                        try {
                            auth = mfc.authenticateSectorWithKeyA(0, new byte[]{});
                            if (auth) {
                                LogHelperApp.i(TAG, " ---- changing secret A");
                            } else {
                                reportWritePinFailure("Auth error", new Exception("bad secret"));
                                return;
                            }
                        } catch (Exception e) {
                            reportWritePinFailure("Auth error", e);
                            return;
                        }

                        try {
                            mfc.writeBlock(3, new byte[]{});
                        } catch (Exception e) {
                            reportWritePinFailure("Write auth error", e);
                            return;
                        }
                    }

                } catch (Exception e) {
                    reportWritePinFailure("Auth error", e);
                    return;
                }

                LogHelperApp.i(TAG, " -- writing block 2");
                ByteBuffer buffer = pinCodeWithString(pin);
                byte[] byteArray = buffer.array();

                byte[] secretBank = {
                        //pin bytes
                        byteArray[0],
                        byteArray[1],
                        byteArray[2],
                        //complement of the pin bytes
                        (byte) (~byteArray[0] & 0xFF),
                        (byte) (~byteArray[1] & 0xFF),
                        (byte) (~byteArray[2] & 0xFF), };

                byte[] otherBytes = {
                        //rest of the block left empty
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

                //Write pin to block 2
                byte[] pinToWrite = new byte[secretBank.length + otherBytes.length];
                System.arraycopy(secretBank, 0, pinToWrite, 0, secretBank.length);
                System.arraycopy(otherBytes, 0, pinToWrite, secretBank.length, otherBytes.length);
                print("WRITE BLOCK 2", pinToWrite);
                try {
                    mfc.writeBlock(2, pinToWrite);
                } catch (Exception e) {
                    reportWritePinFailure("Write block 2 error", e);
                    return;
                }

                LogHelperApp.i(TAG, " -- closing port");
                try {
                    mfc.close();
                } catch (Exception e) {
                    reportWritePinFailure("Close port error", e);
                    return;
                }

                notifyWriteSuccess();
            }
        });
    }

    /**
     * executed in asynch, notify failure calling the callback on ui thread
     *
     * @param reason error title
     */
    private void reportWritePinFailure(@NonNull final String reason, final Exception error) {
        Log.e(TAG, "write pin failure. reason: "+reason+ "" +
                ""+error.getLocalizedMessage());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(writePinCallbackRef!= null)
                    writePinCallbackRef.callback(false, tagId, error);
            }
        });
    }

    /**
     * executed in asynch, notify failure calling the callback on ui thread
     *
     * @param reason error title
     */
    private void reportReadPinFailure(@NonNull final String reason, final Exception error) {
        Log.e(TAG, "read pin failure. reason: "+reason+ "" +
                ""+ error.getLocalizedMessage());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(readPinCallbackRef!= null)
                    readPinCallbackRef.callback(false, tagId, currentPin, error);
            }
        });
    }

    /**
     * check if nfc adapter is enabled and launch settings if not
     *
     * @return true if is enabled
     */
    private boolean checkNfcEnabled() {

        NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter mNfcAdapter = manager.getDefaultAdapter();
        if (mNfcAdapter == null) {
            return false;
        }

        if (!mNfcAdapter.isEnabled()) {
            //Go to NFC Activity
            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));

            if (this.writeBadgeCallback != null)
                this.writeBadgeCallback.onAdapterDisabled();

            return false;
        }

        return true;
    }

    /**
     * shows the dialog to read a badge
     */
    private void showReadDialog() {
        this.dialog = AlertUtils.sendAlert(activity, activity.getString(R.string.solmeria_reader), activity.getString(R.string.place_the_badge_message), activity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newBadgeDetectedCallback = null;
                if (writeBadgeCallback != null)
                    writeBadgeCallback.callback(true, null, true);
            }
        });

        setNewBadgeDetectedCallback(new NewBadgeDetectedCallback() {
            @Override
            public void callback(String id) {
                readPinCallback(new ReadPinCallback() {
                    @Override
                    public void callback(boolean success, String id, String pin, Exception error) {
                        if (success) {
                            dialog.dismiss();
                            AlertUtils.sendAlert(activity.getString(R.string.solmeria_reader), id +"\n"+ pin, activity, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });
                        }
                    }
                });
            }
        });
    }

    //--------------------------------------------------------------------------------------
    /**
     * show the write dialog
     */
    private void showWriteDialog() {
        this.dialog = AlertUtils.sendAlert(activity, activity.getString(R.string.solmeria_reader), activity.getString(R.string.place_the_badge_message), activity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newBadgeDetectedCallback = null;
                if (writeBadgeCallback != null)
                    writeBadgeCallback.callback(true, null, true);
            }
        });

        setNewBadgeDetectedCallback(new NewBadgeDetectedCallback() {
            @Override
            public void callback(String id) {
                uniqueId = id.replaceAll(":", "");

                Badge.getBadgeCallback(uniqueId, new ResponseCallback<Badge>() {
                    @Override
                    public void requestCallback(boolean success, Badge response) {
                        if (success) {
                            LogHelperApp.i(TAG, "badge is found and written");
                            dialog.dismiss();

                            //creating dialog
                            final SolmeriaDialog overwriteDialog = new SolmeriaDialog(activity);
                            overwriteDialog.setTitle(activity.getString(R.string.solmeria_reader));
                            overwriteDialog.setMessage(activity.getString(R.string.badge_overwrite_message));
                            overwriteDialog.setCancelable(true);

                            //setting buttons
                            overwriteDialog.setPositiveButton(activity.getString(R.string.overwrite), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    resetBadge();
                                    overwriteDialog.dismiss();
                                }
                            });
                            overwriteDialog.setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    newBadgeDetectedCallback = null;
                                    overwriteDialog.dismiss();
                                }
                            });

                            //show and dismiss
                            overwriteDialog.show();
                            dialog = overwriteDialog;

                        } else if (380 == response.error_code.intValue() ||
                                1 != response.written) {

                            if (380 == response.error_code.intValue())
                                LogHelperApp.i(TAG, "badge is not found");
                            else
                                LogHelperApp.i(TAG, "badge is found but not written");

                            dialog.setMessage(activity.getString(R.string.writing_badge));
                            writePinThenSaveBadge();

                        } else
                            AlertUtils.sendServerResponseAlert(response, activity.getString(R.string.alert_generic_error_title), activity, null);
                    }
                });
            }
        });
    }

    //--------------------------------------------------------------------------------------------
    // User operations
    //--------------------------------------------------------------------------------------------

    /**
     * reset a badge pin
     */
    private void resetBadge() {

        Badge.resetBadgeCallback(uniqueId, new ResponseCallback<Badge>() {
            @Override
            public void requestCallback(boolean success, Badge response) {
                if (success) {
                    writePinThenSaveBadge();
                } else {
                    AlertUtils.sendServerResponseAlert(response, activity.getString(R.string.alert_generic_error_title), activity, null);
                }
            }
        });
    }

    /**
     * write the pin to the nfc tag then save to the backend
     */
    private void writePinThenSaveBadge() {

        writePinToTag(currentPin, new WritePinCallback() {
            @Override
            public void callback(boolean success, String id, Exception error) {
                if (success) {
                    //creating params, http mode 1 creates the badge
                    String urlString = "/badges";
                    int httpMode = Request.Method.POST;

                    HashMap<String, String> params = new HashMap<>();
                    params.put("unique_id", uniqueId);
                    params.put("written", "1");

                    //if exists already change params to update (http mode 2)
                    if (SCKBadgeManager.this.badge != null) {
                        urlString = "/badges/" + SCKBadgeManager.this.badge.id;
                        httpMode = Request.Method.PUT;
                    } else {
                        params.put("privilege_id", privilege.id);
                    }

                    SCKFacade.getInstance().gsonCallback(urlString, httpMode, params, Badge.class, new ResponseCallback<Badge>() {
                        @Override
                        public void requestCallback(boolean success, Badge response) {
                            dialog.dismiss();
                            if (writeBadgeCallback != null)
                                writeBadgeCallback.callback(false, response, success);
                        }
                    });
                } else {
                    dialog.dismiss();
                    AlertUtils.sendAlert(activity.getString(R.string.alert_generic_error_title), error.getLocalizedMessage(), activity);
                }
            }
        });
    }

    /**
     * executed in asynch, notify when success
     */
    private void notifyWriteSuccess() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(writePinCallbackRef!= null)
                    writePinCallbackRef.callback(true, tagId, null);
            }
        });
    }

    /**
     * executed in asynch, notify when success
     */
    private void notifyReadSuccess() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(readPinCallbackRef!= null)
                    readPinCallbackRef.callback(true, tagId, currentPin, null);
            }
        });
    }

    //--------------------------------------------------------------------------------------------
    // Public API
    //--------------------------------------------------------------------------------------------
    /**
     * transform a pin code stored in an array of bytes to a pin string
     *
     * @param data struct containing pin code
     *
     * @return {@link String} containing the pin code
     *
     * @exception NullPointerException if data is null
     */
    public static String pinCodeFromData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        byte digit1 = buffer.get();
        byte digit2 = buffer.get();
        byte digit3 = buffer.get();

        if (digit3 == (byte) 0xFF)
            return String.format("", digit1, digit2);

        if ((digit3 & 0x0F) == 0x0F)
            return String.format("", digit1, digit2, (byte) (digit3 >> 4));

        return String.format("", digit1, digit2, digit3);
    }

    /**
     * create a bytebuffer from a pin code string, packing two digits in each byte
     *
     * @param pin the pin string
     *
     * @return the byte buffer representing the pin string
     */
    public static ByteBuffer pinCodeWithString(@NonNull String pin) {
        ByteBuffer buffer = ByteBuffer.allocate(3);

        for (int i = 0; i < 3; i++) {
            byte highDigit, lowDigit;
            try {
                highDigit = (byte) (Character.getNumericValue(pin.charAt(2 * i)));
            } catch (Exception e) {
                Log.e("SolmeriaPeripheralPin", "pinCodeWithString exception: " + e.getMessage() + " - char at index: " + i);
                highDigit = 0xF;
            }

            try {
                lowDigit = (byte) (Character.getNumericValue(pin.charAt(2 * i + 1)));
            } catch (Exception e) {
                Log.e("SolmeriaPeripheralPin", "pinCodeWithString exception: " + e.getMessage() + " - char at index: " + i);
                lowDigit = 0xF;
            }

            byte packed = (byte) ((0xF & highDigit) << 4 | (0xF & lowDigit));
            buffer.put(packed);
        }

        ((Buffer) buffer).position(0);

        return buffer;
    }

    /**
     * call this to release foreground dispatch in order to safely pause activity
     *
     * @param activity the activity that have called this method
     */
    public void disableForegroundDispatch(@NonNull AppCompatActivity activity) {
        if (mAdapter != null)
            mAdapter.disableForegroundDispatch(activity);
    }

    /**
     * call this to enable foreground dispatch, so that the activity is the first to be notified about a detected
     * tag
     *
     * @param activity the activity that have called this method
     */
    public void enableForegroundDispatch(@NonNull AppCompatActivity activity) {
        if (mAdapter != null)
            mAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
    }

    /**
     * return the current pin code
     *
     * @return String : the current pin code
     */
    public String getCurrentPin() {
        return currentPin;
    }

    /**
     * return the current tag id
     *
     * @return String : the tag id
     */
    public String getCurrentTagId() {
        return tagId;
    }

    /**
     * check if is nfc ready
     *
     * @return true if NFC is enabled and ready
     *
     * @see NfcManager
     */
    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * check if is nfc supported
     *
     * @return true if NFC is supported by the phone
     *
     * @see NfcManager
     */
    public boolean isSupported() {
        return mAdapter != null;
    }

    /**
     * this is called when a badge is detected
     *
     * @param intent intent containing tag info
     *
     * @return true if intent was successfully parsed
     *
     * @see NewBadgeDetectedCallback
     */
    public boolean onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent: " + intent);

        if (intent == null)
            return false;

        String action = intent.getAction();

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            try {
                tagId = tagIdToString(tag.getId());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newBadgeDetectedCallback != null)
                            newBadgeDetectedCallback.callback(tagId);
                    }
                });

                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
        }

        return false;
    }

    /**
     * for debug only
     *
     * @param msg   the message
     * @param bytes the buffer
     */
    protected void print(String msg, byte[] bytes) {
        Log.i(TAG, String.format("", msg));
        StringBuffer string = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            string.append(String.format("", bytes[i]).toUpperCase());
        }

        Log.i(TAG, String.format("", string));
    }

    //--------------------------------------------------------------------------------------------
    //NFC Operations
    //--------------------------------------------------------------------------------------------

    /**
     * read pin
     */
    public void readBadgeNow(@NonNull AppCompatActivity activity) {
        this.activity = activity;

        this.currentPin = null;

        showReadDialog();
    }

    /**
     * read the pin from the tag
     *
     * @param callback the read callback
     */
    public void readPinCallback(ReadPinCallback callback) {
        LogHelperApp.i(TAG, "begin read tag");
        readPinCallbackRef = callback;

        if (tag == null) {
            if(callback != null)
                callback.callback(false, null, null, new Exception("tag not detected"));
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                MifareClassic mfc = MifareClassic.get(tag);

                LogHelperApp.i(TAG, " --- opening port");
                try {
                    mfc.connect();
                } catch (Exception e) {
                    reportReadPinFailure("Open port error", e);
                    return;
                }

                LogHelperApp.i(TAG, " --- authenticating");
                try {
                    boolean auth = mfc.authenticateSectorWithKeyA(0, new byte[]{});
                    if (!auth) {
                        reportReadPinFailure("Auth error", new Exception("bad secret"));
                        return;
                    }
                } catch (Exception e) {
                    reportReadPinFailure("Auth error", e);
                    return;
                }

                try {
                    byte[] bytes = mfc.readBlock(2);
                    print("BLOCK 2", bytes);

                    currentPin = pinCodeFromData(bytes);
                } catch (Exception e) {
                    reportReadPinFailure("Read block 2 error", e);
                    return;
                }

                LogHelperApp.i(TAG, " --- closing port");
                try {
                    mfc.close();
                } catch (Exception e) {
                    reportReadPinFailure("Close port error", e);
                    return;
                }

                notifyReadSuccess();
            }
        });
    }

    /**
     * write a badge that has already been created
     *
     * @param badge            the badge to write
     * @param activity         the calling activity
     * @param writeBadgeCallback the callback calledd at the end
     *
     * @see WriteBadgeCallback WriteBadgeCallback
     */
    public void resumeWriteBadge(@NonNull Badge badge, @NonNull AppCompatActivity activity, WriteBadgeCallback writeBadgeCallback) {
        this.writeBadgeCallback = writeBadgeCallback;
        this.badge = badge;
        this.activity = activity;

        if (!checkNfcEnabled())
            return;

        String puk = PinManager.getInstance().PUKForPrivilege(badge.privilege, PinManager.CipherType.CipherTypeNone);
        currentPin = PinManager.getInstance().decypherPINWithPUK(badge.pin_code, puk, PinManager.CipherType.CipherTypeAES);

        showWriteDialog();
    }

    //--------------------------------------------------------------------------------------------
    //device functions
    //--------------------------------------------------------------------------------------------

    /**
     * set the callback called when a new badge is detected
     *
     * @param callback the callback
     *
     * @see NewBadgeDetectedCallback
     */
    public void setNewBadgeDetectedCallback(NewBadgeDetectedCallback callback) {
        this.newBadgeDetectedCallback = callback;
    }
    public interface NewBadgeDetectedCallback {
        void callback(String tag);
    }

    //--------------------------------------------------------------------------------------------
    // read pin interface
    //--------------------------------------------------------------------------------------------
    public interface ReadPinCallback {
        void callback(boolean success, String id, String pin, Exception error);
    }

    // write pin interface
    public interface WritePinCallback {
        void callback(boolean success, String id, Exception error);
    }


    /**
     * interface implemented in order to be notified when a badge is written
     */
    public interface WriteBadgeCallback {
        void callback(boolean cancelled, Badge response, boolean success);
        void onAdapterDisabled();
    }


    /**
     * use this method to transform a tag id stored in an array of byte to a readable tag id string
     *
     * @param id struct containing the tag id
     *
     * @return String containing the tag id
     *
     * @exception NullPointerException if id is null
     */
    protected String tagIdToString(byte[] id) {
        StringBuilder buffer = new StringBuilder();

        for (byte b : id) {
            buffer.append(String.format("", b).toUpperCase());
        }

        // drop the trailing separator
        buffer.deleteCharAt(buffer.length() - 1);

        return buffer.toString();
    }

    /**
     * write a new badge
     *
     * @param privilege        the privilege
     * @param pinCode          the pin code
     * @param activity         the calling activity
     * @param writeBadgeCallback the callback called when the badge is written
     *
     * @see WriteBadgeCallback WriteBadgeCallback
     */
    public void writeBadgeNow(@NonNull Privilege privilege, @NonNull PinCode pinCode, @NonNull AppCompatActivity activity, WriteBadgeCallback writeBadgeCallback) {
        this.activity = activity;

        this.currentPin = null;
        this.writeBadgeCallback = writeBadgeCallback;
        this.privilege = privilege;

        if (!checkNfcEnabled())
            return;

        Badge badge = new Badge();
        badge.privilege_id = privilege.id;
        badge.pin_code_id = pinCode.id;
        badge.written = 0;

        Badge.createBadgeCallback(badge, new ResponseCallback<Badge>() {
            @Override
            public void requestCallback(boolean success, Badge response) {
                if (success) {
                    SCKBadgeManager.this.badge = response;

                    String PUK = PinManager.getInstance().PUKForPrivilege(privilege, PinManager.CipherType.CipherTypeNone);
                    SCKBadgeManager.this.currentPin = PinManager.getInstance().decypherPINWithPUK(pinCode.code, PUK, PinManager.CipherType.CipherTypeAES);
                    showWriteDialog();
                } else {
                    AlertUtils.sendServerResponseAlert(response, activity.getString(R.string.alert_generic_error_title), activity, null);
                }
            }
        });
    }

    /**
     * Write a production Badge
     *
     * @param activity the calling activity
     * @param badge    the badge to set to the nfc tag
     * @param pin      the pin to write to the nfc tag
     * @param callback the callback called when the badge is written
     *
     * @see WriteBadgeCallback
     */
    public void writeProductionBadge(@NonNull final AppCompatActivity activity, @NonNull final Badge badge, @NonNull final String pin, final SCKBadgeManager.WriteBadgeCallback callback) {
        this.writeBadgeCallback = callback;
        this.badge = badge;
        this.activity = activity;

        if (!checkNfcEnabled())
            return;

        this.currentPin = pin;
        this.dialog = AlertUtils.sendAlert(activity, activity.getString(R.string.solmeria_reader), activity.getString(R.string.place_the_badge_message), activity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newBadgeDetectedCallback = null;
                if (callback != null)
                    callback.callback(true, badge, true);
            }
        });

        setNewBadgeDetectedCallback(new NewBadgeDetectedCallback() {
            @Override
            public void callback(String id) {
                uniqueId = id.replaceAll(":", "");

                Badge.getProductionBadgeCallback(uniqueId, new ResponseCallback<Badge>() {
                    @Override
                    public void requestCallback(boolean success, Badge response) {
                        if (success) {

                            LogHelperApp.i(TAG, "badge is found and written");
                            if (dialog.isShowing()) dialog.dismiss();
                            AlertUtils.sendAlert(activity.getString(R.string.solmeria_reader), activity.getString(R.string.badge_already_written), activity, null);
                            if (callback != null)
                                callback.callback(true, response, false);

                        } else if (380 == response.error_code.intValue() ||
                                1 != response.written) {

                            if (380 == response.error_code.intValue())
                                LogHelperApp.i(TAG, "badge is not found");
                            else
                                LogHelperApp.i(TAG, "badge is found but not written");

                            dialog.setMessage(activity.getString(R.string.writing_badge));
                            writePinToTag(currentPin, new SCKBadgeManager.WritePinCallback() {
                                @Override
                                public void callback(boolean success, String id, Exception error) {
                                    if (dialog.isShowing()) dialog.dismiss();
                                    if (callback != null)
                                        callback.callback(false, response, success);
                                }
                            });
                        } else {
                            AlertUtils.sendServerResponseAlert(response, activity.getString(R.string.alert_generic_error_title), activity, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Activate the production badge then calls the callback
     * @param activity the calling activity
     * @param badge the badge to set to the nfc tag
     * @param force whether the activation is forced
     * @param callback the callback called when the badge is prepared
     */
    public void setupBadge(@NonNull final AppCompatActivity activity, @NonNull final Badge badge, final boolean force, final @Nullable WriteBadgeCallback callback){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = CustomProgressDialog.init(activity, activity.getString(R.string.loading));
                progressDialog.show();

                Badge.activateProductionBadgeCallback(badge, force, new ResponseCallback<Badge>() {
                    @Override
                    public void requestCallback(boolean success, final Badge response) {
                        if(activity.isFinishing()) return;
                        AlertUtils.dismissDialog(progressDialog);

                        if (success) {
                            //updated the privilege cache
                            if (response.previous_privilege != null) SCKFacade.getInstance().updatePrivilegeCache(response.previous_privilege, true);
                            if (response.privilege != null) SCKFacade.getInstance().updatePrivilegeCache(response.privilege, true);

                            if (callback != null) callback.callback(false, response, true);
                        }
                        else if (response != null && 383 == response.error_code.intValue()){

                            //ask for confirmation
                            AlertUtils.sendTwoButtonsAlert(activity.getString(R.string.solmeria_reader),
                                    response.error_message,
                                    activity.getString(R.string.continue_btn),
                                    activity.getString(R.string.cancel),
                                    activity, new AlertUtils.OnYesClickListener() {
                                        @Override
                                        public void onClick(boolean confirmed) {
                                            if (confirmed){
                                                //Write Production Tag with force=true
                                                setupBadge(activity, badge, true, callback);
                                            }
                                        }
                                    });
                        } else {

                            //show generic error
                            AlertUtils.sendServerResponseAlert(response,
                                    activity.getString(R.string.solmeria_reader),
                                    activity, null);

                            if (callback != null) callback.callback(false, null, false);
                        }

                    }
                });
            }
        });
    }
}
