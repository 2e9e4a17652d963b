/*
 * Geocodes in both directions against the Google Maps geocoding web service: a Location to a
 * formatted address, and an address string to latitude and longitude. Each request runs as a
 * Runnable on a caller-supplied ExecutorService, and the result is posted to a Handler on the main
 * looper, which passes it to each registered AddressListener. Reverse lookup sends a Volley
 * request and waits up to 10 seconds for it. Forward lookup reads a blocking HttpURLConnection and
 * parses the JSON in parseCoordinates, which writes the shared latitude and longitude fields under
 * the GeoFinder monitor.
 */
package com.solmeria.solmeria.utilities;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solmeria.solmeria.SCKApplication;
import com.solmeria.solmeria.facade.SCKFacade;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoFinder {

    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the main-thread
     * handlers iterate over a snapshot.
     */
    private List<AddressListener> listeners = new CopyOnWriteArrayList<AddressListener>();
    private final static String logTag = GeoFinder.class.getName();

    /**
     * Written by parseCoordinates on the executor thread. They keep their earlier values when a
     * parse fails.
     */
    public double latitude;
    public double longitude;

    public void addListener(AddressListener addressListener) {
        this.listeners.add(addressListener);
    }

    /**
     * Returns at once; the listener callback arrives later on the main thread.
     */
    public void getAddressFromLocation(Location location, Context context,
                                       ExecutorService executor) {
        executor.execute(new AddressFromLocationTask(location));
    }

    public void getCoordsFromAddress(String address, ExecutorService executor) {
        executor.execute(new CoordsFromAddressTask(address));
    }

    /**
     * Reads results[0].geometry.location, taking lng before lat; an empty or missing results array
     * throws JSONException and gives false, and if lng is read but lat fails, longitude is already
     * updated when false is returned.
     */
    private boolean parseCoordinates(JSONObject jsonObject) {
        try {
            longitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            latitude = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location").getDouble("lat");
        } catch (JSONException ex){
            return false;
        }
        return true;
    }

    public void removeListener(AddressListener addressListener) {
        this.listeners.remove(addressListener);
    }

    public interface AddressListener {
        void errNoCoordsFromAddress();

        void gotCoordsFromAddress(double latitude, double longitude);

        void gotAddressFromLocation(String address);
    }

    private class AddressFromLocationTask implements Runnable {

        private Handler handler;
        private Location location;

        AddressFromLocationTask(Location location) {
            this.location = location;

            // Built on the caller's thread but bound to the main looper, so listener calls happen
            // on the main thread.
            this.handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message message) {
                    String address = "";
                    // A failed run sends what 2 with no object, so listeners still get
                    // gotAddressFromLocation, with an empty string, just as when no address was
                    // found.
                    if (message.what == 1 && message.obj != null){
                        address = (String) message.obj;
                    }
                    LogHelperApp.d(logTag, "onPostExecute address: " + address);
                    for (AddressListener listener : listeners) {
                        listener.gotAddressFromLocation(address);
                    }
                }
            };
        }

        private String fetchAddress() {
            // Lets the executor thread wait for Volley's asynchronous reply; the success and error
            // listeners each count it down once.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final String apiKey = "YOUR_GOOGLE_MAPS_API_KEY";

            // A one-element array because the anonymous listener can capture only effectively
            // final locals; it stays "" unless a formatted_address is found.
            final String[] address = {""};
            String url = "https://maps.googleapis.com/maps/api/geocode/json?key=" + apiKey + "&latlng=" + location.getLatitude() +
                    "," + location.getLongitude() + "&sensor=false&language=" + SCKApplication.appLanguage;
            try {
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogHelperApp.d(logTag, "got google map results");
                        try {
                            JsonObject responseJson = new Gson().fromJson(response, JsonObject.class);
                            JsonArray resultArray = responseJson.getAsJsonArray("results");
                            // Only the first result is used; a response with an empty results
                            // array leaves the address "" and logs the raw response.
                            if (resultArray != null && resultArray.size() > 0) {
                                JsonObject responseObj = resultArray.get(0).getAsJsonObject();
                                if (responseObj.has("formatted_address")) // the formatted address may be missing from the result
                                    address[0] = responseObj.get("formatted_address").getAsString();
                            } else {
                                Log.e(logTag, "response: " + response);
                            }
                        } catch (Exception ex) {
                            Log.e(logTag, "Exception", ex);
                        }
                        LogHelperApp.d(logTag, "counting down");
                        countDownLatch.countDown();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        countDownLatch.countDown();
                    }
                });

                SCKFacade.getInstance().addToRequestQueue(stringRequest);
                LogHelperApp.d(logTag, "adding to request queue");

                try {
                    // Waits at most 10 seconds and ignores the boolean result, so on timeout
                    // whatever address[0] holds, normally "", is returned.
                    countDownLatch.await(10, TimeUnit.SECONDS);
                    LogHelperApp.d(logTag, "starting countdown");
                } catch (InterruptedException e) {
                    Log.e(logTag, "Exception", e);
                }
            } catch (Exception ex) {
                Log.e(logTag, "Exception", ex);
            }

            LogHelperApp.d(logTag, "returning address");
            return address[0];
        }

        @Override
        public void run(){
            try {
                // fetchAddress blocks here on the executor thread, and its String, possibly empty,
                // is sent as what 1.
                Message message = handler.obtainMessage(1, fetchAddress());
                handler.sendMessage(message);
            } catch (Exception ex){
                Log.e(logTag, "Exception: " + ex);
                Message message = handler.obtainMessage(2, null);
                handler.sendMessage(message);
            }
        }
    }

    class CoordsFromAddressTask implements Runnable {

        private String address;
        private Handler handler;

        public CoordsFromAddressTask(String address) {
            this.address = address;
            this.handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message message) {
                    if (message.what == 1) {
                        // Index 0 is latitude and index 1 longitude, matching the
                        // gotCoordsFromAddress argument order.
                        double[] coords = (double[]) message.obj;
                        if (coords != null) {
                            for (AddressListener listener : listeners) {
                                listener.gotCoordsFromAddress(coords[0], coords[1]);
                            }
                        } else {
                            for (AddressListener listener : listeners) {
                                listener.errNoCoordsFromAddress();
                            }
                        }
                    }
                }
            };
        }

        public void run() {

            StringBuilder builder = new StringBuilder();
            final String apiKey = "YOUR_GOOGLE_MAPS_API_KEY";
            HttpURLConnection conn = null;
            InputStream in = null;

            try {
                // Newlines become spaces, then the whole address is URL-encoded as UTF-8.
                address = address.replaceAll("\n", " ");
                address = URLEncoder.encode(address, "UTF-8");

                builder = new StringBuilder();
                URL url = new URL("https://maps.google.com/maps/api/geocode/json?key=" + apiKey + "&address=" + address + "&sensor=false");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                LogHelperApp.d(logTag, "Response Code: " + conn.getResponseCode());
                in = new BufferedInputStream(conn.getInputStream());
                int b;
                // Reads one byte at a time and appends each as the char with that code.
                while ((b = in.read()) != -1) {
                    builder.append((char) b);
                }
            } catch (Exception ex) {
                // A connection or read failure leaves builder empty or partial; the stream and
                // connection are still closed in finally.
                Log.e(logTag, "Exception: " + ex);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Starts as an empty object, so a body that fails to parse, such as an empty one,
            // still reaches parseCoordinates, which returns false, and listeners then get
            // errNoCoordsFromAddress.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject = new JSONObject(builder.toString());
            } catch (Exception ex) {
                Log.e(logTag, "Exception: " + ex);
            }

            // The coordinates (or null on failure) are always sent with what 1; the handler
            // ignores any other what value.
            double[] coords = null;
            // parseCoordinates is called only inside this lock, so the field writes and their copy
            // into coords stay together and concurrent tasks cannot mix one result's latitude with
            // another's longitude.
            synchronized (GeoFinder.this) {
                if (parseCoordinates(jsonObject)) {
                    coords = new double[]{latitude, longitude};
                }
            }
            Message message = handler.obtainMessage(1, coords);
            handler.sendMessage(message);

        }
    }
}
