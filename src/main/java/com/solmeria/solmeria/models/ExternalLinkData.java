/*
 * Parses a deep-link URI into an action and a map of query parameters. Only URIs containing one of
 * two fixed prefixes are accepted. After the prefix is removed, the text before '?' becomes the
 * action and the text after it is split into key=value pairs. The constants name the actions and
 * parameter keys that callers compare against.
 */
package com.solmeria.solmeria.models;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.solmeria.solmeria.utilities.LogHelperApp;

import java.util.HashMap;

public class ExternalLinkData {
    private static final String TAG = ExternalLinkData.class.getSimpleName();

    public static final String ACTION_ACTIVATE = "activate";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_FORGOT_PWD = "forgot_password";
    public static final String ACTION_RESET_KEY = "reset_key";
    public static final String ACTION_RESET_OPCODE = "reset_opcode";
    public static final String ACTION_VERIFY_EMAIL = "verify_email";
    public static final String ACTION_AIRBNB_AUTH = "airbnb";
    public static final String ACTION_AIRBNB_RESERVATION = "airbnb/reservation";
    public static final String ACTION_MANUAL_ACTIVATION = "manual_activation";
    public static final String ACTION_HELP_OPCODE_REQUESTED = "help_opcode_requested";


    public static final String KEY_EMAIL = "email";
    public static final String KEY_CODE = "code";
    public static final String KEY_BTCODE = "btcode";
    public static final String KEY_PIN = "pin";
    public static final String KEY_PUK = "puk";
    public static final String KEY_PRIVILEGE_ID = "privilege_id";

    public static final String KEY_PINS = "pins";
    public static final String KEY_PUKS = "puks";

    public static final String KEY_PIN_BTCODES = "pin_btcodes";
    public static final String KEY_PUK_BTCODES = "puk_btcodes";

    public static final String KEY_GROUP_TAG = "group_tag";
    public static final String KEY_GROUP_PIN = "group_pin";



    /**
     * Null when the link was rejected or could not be parsed.
     */
    public String                action          = null;
    public HashMap<String, String> params          = new HashMap<>();

    public ExternalLinkData() {

    }

    public ExternalLinkData(String action, HashMap<String, String> params) {
        this.action = action;
        this.params = params;
    }

    /**
     * Reads the URI from the activity's launching intent.
     */
    public static ExternalLinkData manageExternalUrl(AppCompatActivity activity) {
        return manageExternalUrl(activity, activity.getIntent().getData());
    }

    /**
     * Returns null only when there is no URI. A link without a known prefix, or a link whose query
     * fails to parse, still returns an object, but with a null action and an empty map; a link
     * with a prefix but no '?' also has a null action.
     */
    public static ExternalLinkData manageExternalUrl(AppCompatActivity activity, @Nullable Uri data) {
        LogHelperApp.i(TAG, "manage code from external url: " + data);

        HashMap<String, String> params = new HashMap<>();
        if (data == null) {
            LogHelperApp.i(TAG, "no external data read, linkData set NULL");
            return null;
        }

        ExternalLinkData linkData = new ExternalLinkData();

        String dataString = data.toString();
        // Turns HTML-escaped separators back into '&' before splitting, so "a=1&amp;b=2" still
        // yields two pairs.
        dataString = dataString.replace("&amp;", "&");
        LogHelperApp.d(TAG, "Data from external url: " + dataString);
        if (dataString.contains("lockapp://link.vendor.example/") || dataString.contains("https://app.vendor.example/")) {

            String url = dataString.replace("https://app.vendor.example/", "");
            url = url.replace("lockapp://link.vendor.example/", "");

            if (!url.contains("?")) {
                // no parameter is given
                LogHelperApp.e(TAG, "cannot find action");
                return linkData;
            }

            // The limit -1 keeps empty trailing parts, so index 1 always exists once '?' is
            // present. With a second '?', as in "x?a=1?b=2", only "a=1" is parsed.
            String[] splittedUrl = url.split("\\?", -1);
            linkData.action = splittedUrl[0];

            int equalsIndex;
            String most_inner_str = String.copyValueOf(splittedUrl[1].toCharArray());
            if(most_inner_str.contains("&")) {
                try {
                    String[] parameters = most_inner_str.split("&");
                    // Each pair is split at its first '=', so "k=a=b" gives key "k" and value
                    // "a=b". Values are stored without URL decoding.
                    for (String couple : parameters) {
                        equalsIndex = couple.indexOf("=");
                        params.put(couple.substring(0, equalsIndex), couple.substring(equalsIndex + 1, couple.length()));
                    }
                } catch (Exception e) {
                    LogHelperApp.e(TAG, "Exception", e);
                    params.clear();
                    linkData.action = null;
                    Toast.makeText(activity, "Url not supported", Toast.LENGTH_LONG).show();
                }
            } else if(most_inner_str.contains("=")){
                equalsIndex = most_inner_str.indexOf("=");
                params.put(most_inner_str.substring(0, equalsIndex), most_inner_str.substring(equalsIndex + 1, most_inner_str.length()));
            }

            linkData.params = params;
        } else {
            LogHelperApp.w(TAG, "url not supported: " + dataString);
            Toast.makeText(activity, "Url not supported", Toast.LENGTH_LONG).show();
        }

        LogHelperApp.d(TAG, "url action: " + linkData.action + ", parameter map: " + linkData.params.toString());
        return linkData;
    }

}
