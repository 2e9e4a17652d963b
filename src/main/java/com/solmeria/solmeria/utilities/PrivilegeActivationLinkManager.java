package com.solmeria.solmeria.utilities;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Handles the generation of the url to be sent to the guest in order to share
 * the peripheral activation privilege
 */

public class PrivilegeActivationLinkManager {
    private final String TAG = PrivilegeActivationLinkManager.class.getSimpleName();
    /**
     * The link shortener: this address followed by the long link answers the short link as text.
     */
    public static String shortenerUrl = "https://tinyurl.com/api-create.php?url=";

    private PrivilegeActivationCallback callback;

    private String activationUrl;
    private String activationQuery;
    private String fullActivationUrl;

    final private ExecutorService executor =  Executors.newSingleThreadExecutor();
    private Future<?> downloadFuture;
    private TinyUrlTask tinyUrlTask;

    private class TinyUrlTask implements Runnable {
        private String url;
        private Handler handler;

        public TinyUrlTask(String url) {
            this.url = url;
            handler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message message) {
                    String data;
                    switch (message.what) {
                        case 1:
                            if (message.obj != null) {
                                data = (String) message.obj;
                                if (callback != null && tinyUrlTask == TinyUrlTask.this) {
                                    if (!TextUtils.isEmpty(data) && !data.toLowerCase().equals("error")) {
                                        callback.gotUrl(data, fullActivationUrl);
                                    } else {
                                        callback.gotError();
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        // Given a URL, establishes an HttpUrlConnection and retrieves
        // the web page content as a InputStream, which it returns as
        // a string.
        private String downloadTinyUrl(String myurl) throws IOException {
            InputStream is = null;
            HttpURLConnection conn = null;
            String contentAsString = "";

            try {
                URL url = new URL(myurl);
                conn = (HttpURLConnection) url.openConnection();
                // Starts the query
                conn.connect();
                is = conn.getInputStream();

                // Convert the InputStream into a string
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuffer total = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null)
                    total.append(line);
                contentAsString = total.toString();
                reader.close();

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
            } catch (Exception e) {
                LogHelperApp.e(TAG, e.toString());
            } finally {
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return contentAsString;
        }

        @Override
        public void run() {
            String result = "";
            try {
                result = downloadTinyUrl(url);
            } catch (Exception e) {
                LogHelperApp.e("GetTinyUrlTask error", e.toString());
            }
            // Pass the result to the calling thread
            Message message = handler.obtainMessage(1, result);
            handler.sendMessage(message);
        }
    }

    public void generateTinyPrivilegeActivationLink(@NonNull Privilege privilege, PrivilegeActivationCallback listener) {
        this.callback = listener;

        buildActivationQuery(privilege);
        requestTinyUrl();
    }

    /**
     * Builds the Url
     */
    private void buildActivationQuery(@NonNull final Privilege privilege) {
        StringBuilder query = new StringBuilder();

        ArrayList<HashMap> activationParams = collectActivationParams(privilege);
        String activationCode = privilege.coupon.code;

        if (activationCode != null && activationCode.length() > 0) {
            query.append("?").append("code").append("=").append(activationCode);
        }

        if (activationParams == null) {
            activationParams = new ArrayList<>();
        }

        for (HashMap param : activationParams) {
            Object puk = param.get("puk");

            if (puk != null) {
                query.append("&").append("puk").append("=").append(puk);
            }

            Object pin = param.get("pin");

            if (pin != null) {
                query.append("&").append("pin").append("=").append(pin);
            }

            Object clearPuks = param.get("clearPuks");

            if (clearPuks != null) {
                ArrayList<HashMap> clearPuksList = (ArrayList<HashMap>) clearPuks;
                ArrayList<String> clearPuksBtcode = new ArrayList<>();
                ArrayList<String> clearPuksValues = new ArrayList<>();

                for (HashMap puksParam : clearPuksList) {
                    clearPuksBtcode.add((String) puksParam.get("btcode"));
                    clearPuksValues.add((String) puksParam.get("puk"));
                }

                String pukBtcodes = TextUtils.join(",", clearPuksBtcode);
                String pukValues = TextUtils.join(",", clearPuksValues);

                if (pukBtcodes.length() > 0 && pukValues.length() > 0) {
                    query.append("&").append("puk_btcodes").append("=").append(pukBtcodes);
                    query.append("&").append("puks").append("=").append(pukValues);
                }
            }

            Object clearPins = param.get("clearPins");

            if (clearPins != null) {
                ArrayList<HashMap> clearPinsList = (ArrayList<HashMap>) clearPins;
                ArrayList<String> clearPinsBtcode = new ArrayList<>();
                ArrayList<String> clearPinsValues = new ArrayList<>();

                for (HashMap pinsParam : clearPinsList) {
                    clearPinsBtcode.add((String) pinsParam.get("btcode"));
                    clearPinsValues.add((String) pinsParam.get("pin"));
                }

                String pkBtcodes = TextUtils.join(",", clearPinsBtcode);
                String pkValues = TextUtils.join(",", clearPinsValues);

                if (pkBtcodes.length() > 0 && pkValues.length() > 0) {
                    query.append("&").append("pin_btcodes").append("=").append(pkBtcodes);
                    query.append("&").append("pins").append("=").append(pkValues);
                }
            }

            Object groupTag = param.get("group_tag");
            Object groupPin = param.get("group_pin");

            if (groupTag != null && groupPin != null) {
                query.append("&").append("group_tag").append("=").append(groupTag);
                query.append("&").append("group_pin").append("=").append(groupPin);
            }
        }

        if (query.length() > 0 && query.charAt(0) == '&') {
            query.setCharAt(0, '?');
        }

        this.activationQuery = query.toString();
        fullActivationUrl = "https://api.locks.example/pages/activate" + activationQuery;
    }

    private void requestTinyUrl() {
        //Now that we have a query building the activation link Url we can build the real url
        activationUrl = PrivilegeActivationController.BASE_REDIRECT_URL + "activate" + activationQuery;

        String url = shortenerUrl + Uri.encode(activationUrl);

        if (downloadFuture != null && !downloadFuture.isDone()) {
            downloadFuture.cancel(true);
        }

        tinyUrlTask = new TinyUrlTask(url);

        try {
            /*
             * The thread pool executor will allocate a thread
             * to run the task in the background.
             */
            downloadFuture = executor.submit(tinyUrlTask);
        } catch (RejectedExecutionException e) {
            /*
             * If the task could not be submitted, log the rejection.
             */
            LogHelperApp.e(TAG, "download task was rejected", e);
        }
    }

    /**
     * Manages the addition of specific params according to user role and management type for group/single peripherals
     *
     * @param privilege : the privilege
     * @return the list of parameter maps used to build the activation link query
     */
    @NonNull
    private ArrayList<HashMap> collectActivationParams(@NonNull Privilege privilege) {
        ArrayList<HashMap> params = new ArrayList<>();

        boolean isGroup = privilege.isGroupTargetType();

        if (privilege.isPrivilegeAdmin() || privilege.isPrivilegeOwner() || privilege.isPrivilegeGuest()) {

            if (isGroup) {
                addGroupClearPucks(privilege, params);
            } else {
                addPukParam(privilege, params);
            }
        }

        if (privilege.isPrivilegeGuest() && privilege.pin_code != null) {

            if (isGroup) {
                addGroupPinParam(privilege, params);
            } else {
                addDecipheredPinParam(privilege, params);
            }
        }

        if (isGroup) {
            addGroupClearPins(privilege, params);
        } else {
            addPinParam(privilege, params);
        }

        return params;
    }

    /**
     * Adds the puk parameters
     *
     * @param privilege the privilege
     * @param params    the array of parameters
     */
    private void addPukParam(@NonNull Privilege privilege, @NonNull ArrayList<HashMap> params) {
        Peripheral peripheral = privilege.peripheral();

        if (peripheral == null || !peripheral.isPinPukSupported()) {
            return;
        }

        if (!TextUtils.isEmpty(peripheral.puk)) {
            //The puk is already known. No need to send it again.
            return;
        }

        PinManager pinManager = PinManager.getInstance();
        String puk = pinManager.PUKForBtcode(peripheral.btcode, PinManager.CipherType.CipherTypeNone);

        HashMap pukParams = new HashMap();

        if (!TextUtils.isEmpty(puk)) {
            pukParams.put("puk", puk);
            params.add(pukParams);
        }
    }

    /**
     * Set the privilege PUKs for all the group
     *
     * @param privilege the privilege whose PUKs have to be added
     */
    private void addGroupClearPucks(@NonNull Privilege privilege, @NonNull ArrayList<HashMap> params) {
        SCKFacade facade = SCKFacade.getInstance();
        PinManager pinManager = PinManager.getInstance();

        ArrayList<HashMap> index_values_map = new ArrayList<>();
        Peripheral periph;

        List<Peripheral> peripheralsList = privilege.peripheralGroup().peripherals;

        for (Peripheral peripheral : peripheralsList) {
            // first we find the corresponding Peripheral in the facade, if it exists, because
            // it may have a different btcode from this one
            periph = facade.getPeripheralWithBtcode(peripheral.btcode);

            if (periph == null || !periph.isPinPukSupported()) {
                //The peripheral is unknown or does not support PIN/PUK. Go to next
                continue;
            }

            if (!TextUtils.isEmpty(periph.puk)) {
                //The puk is already known. No need to send it again.
                continue;
            }

            String puk = pinManager.PUKForBtcode(periph.btcode, PinManager.CipherType.CipherTypeNone);

            if (!TextUtils.isEmpty(puk)) {
                HashMap pukParam = new HashMap();
                pukParam.put("btcode", periph.btcode);
                pukParam.put("puk", puk);

                index_values_map.add(pukParam);
            }
        }

        HashMap puks = new HashMap();
        puks.put("clearPuks", index_values_map);

        params.add(puks);
    }

    /**
     * Adds the pin parameters
     *
     * @param privilege the privilege
     * @param params    the array of parameters
     */
    private void addPinParam(@NonNull Privilege privilege, @NonNull ArrayList<HashMap> params) {
        Peripheral peripheral = privilege.peripheral();

        if (!peripheral.isENTR())
            return;

        PinManager pinManager = PinManager.getInstance();
        String pin = pinManager.PINForBtcode(peripheral.btcode, PinManager.CipherType.CipherTypeNone);

        HashMap pinParams = new HashMap();

        if (!TextUtils.isEmpty(pin)) {
            pinParams.put("pin", pin);
            params.add(pinParams);
        }
    }

    /**
     * Set the privilege PINs for all the group
     *
     * @param privilege the privilege whose PINs have to be added
     */
    private void addGroupClearPins(@NonNull Privilege privilege, @NonNull ArrayList<HashMap> params) {
        SCKFacade facade = SCKFacade.getInstance();
        PinManager pinManager = PinManager.getInstance();
        ArrayList<HashMap> index_values_map = new ArrayList<>();
        Peripheral periph;

        List<Peripheral> peripheralsList = privilege.peripheralGroup().peripherals;

        for (Peripheral peripheral : peripheralsList) {
            //First we find the corresponding Peripheral in the facade, if it exists (because
            //it may have a different btcode from this one
            periph = facade.getPeripheralWithBtcode(peripheral.btcode);

            if (periph == null) {
                continue;
            }

            if (!periph.isENTR()) {
                continue;
            }

            String pin = pinManager.PINForBtcode(periph.btcode, PinManager.CipherType.CipherTypeNone);
            if (!TextUtils.isEmpty(pin)) {
                HashMap pinParam = new HashMap();
                pinParam.put("btcode", periph.btcode);
                pinParam.put("pin", pin);

                index_values_map.add(pinParam);
            }
        }

        HashMap pins = new HashMap();
        pins.put("clearPins", index_values_map);

        params.add(pins);
    }

    /**
     * Adds a deciphered pin parameter (to be used upon guest activation)
     *
     * @param privilege the privilege
     * @param params    the array of parameters
     */
    private void addDecipheredPinParam(@NonNull Privilege privilege, @NonNull ArrayList<HashMap> params) {
        Peripheral peripheral = privilege.peripheral();

        PinManager pinManager = PinManager.getInstance();
        String puk = pinManager.PUKForBtcode(peripheral.btcode, PinManager.CipherType.CipherTypeNone);

        if (!TextUtils.isEmpty(puk)) {
            String pin = pinManager.decypherPINWithPUK(privilege.pin_code, puk, PinManager.CipherType.CipherTypeAES);

            if (!TextUtils.isEmpty(pin)) {
                HashMap pinParam = new HashMap();
                pinParam.put("pin", pin);

                params.add(pinParam);
            }
        }
    }

    private void addGroupPinParam(@NonNull Privilege privilege, @NonNull ArrayList<HashMap> params) {
        PeripheralGroup group = privilege.peripheralGroup();
        PinManager pinManager = PinManager.getInstance();

        if (group.peripherals.size() > 0) {
            Peripheral peripheral = group.getPeripheralWithLowestId();
            String puk = pinManager.PUKForBtcode(peripheral.btcode, PinManager.CipherType.CipherTypeNone);

            if (!TextUtils.isEmpty(puk)) {
                String pin = pinManager.decypherPINWithPUK(privilege.pin_code, puk, PinManager.CipherType.CipherTypeAES);

                if (!TextUtils.isEmpty(pin)) {
                    HashMap groupPinParam = new HashMap();
                    groupPinParam.put("group_tag", group.tag);
                    groupPinParam.put("group_pin", pin);

                    params.add(groupPinParam);
                }
            }
        }
    }

    public void setListener(PrivilegeActivationCallback listener) {
        this.callback = listener;
    }
}
