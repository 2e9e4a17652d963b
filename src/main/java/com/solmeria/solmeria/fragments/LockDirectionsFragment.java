/*
 * Shows a map with a lock's position and, when the user taps the navigate icon, draws a walking
 * route to it from the phone's GPS position. onCreate looks up the peripheral by the btcode stored
 * in the arguments, onCreateView binds and fills the views, and onResume asks the map fragment for
 * its map; once the map has loaded, the destination marker is placed. A tap starts a 15-second
 * polling loop: each poll reads GPS, and when the position moved or a route was requested, it
 * downloads directions on the executor. A main-looper handler then passes the text to a parse
 * task, whose own main-looper handler draws the polyline and stops the loop. currentLocation,
 * destinationLocation and the boolean flags are shared between the UI thread callbacks and these
 * handlers.
 */
package com.solmeria.solmeria.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.GPSTrackerService;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.utilities.directions.DirectionsJSONParser;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.dialogs.SolmeriaDialog;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Uses members of the superclass such as uiPeripheral, sckFacade, activity, applicationController,
 * gestureListenerEnabled and tooltipSwipeGestureListener. It implements OnMapReadyCallback so
 * onResume can pass itself to getMapAsync.
 */
public class LockDirectionsFragment extends ActionbarFragment implements OnMapReadyCallback {
    //region 0. FIELDS
    //--------------------------------------------------------------------------------

        private Unbinder unbinder;


        // 0.1 ----- members
    //--------------------------------------------------------------------------------
        private static final String logTag = LockDirectionsFragment.class.getSimpleName();
        /**
         * The directions web service, asked for a walking route (json?origin=...&destination=...).
         */
        public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/";

        // constants
        private final int zoomLevel = 14;
        /**
         * Compared with ==, so the "try wifi" alert fires once when the fifth consecutive still
         * poll is counted. After that the counter keeps growing until the alert's button sets it
         * back to 0.
         */
        private final int unchangedLimit = 5;
        /**
         * Delay between runs of refreshRunnable, in milliseconds.
         */
        private final int updateIntervalMs = 15000;
        /**
         * In meters: if the start and the lock are closer than this, the camera zooms to
         * routeZoomLevel after fitting the route bounds.
         */
        private final int zoomDistanceThreshold = 100;
        private final int routeZoomLevel = 14;
        /**
         * A new GPS reading counts as movement only when it is more than 2 m from the stored
         * currentLocation.
         */
        private final int locationChangeMeters = 2;

        // view params
        private int screenWidth;
        /**
         * The full display size in pixels, used as the map size in newLatLngBounds.
         */
        private int screenHeight;

        // views
        View bottomLine;

        private GoogleMap googleMap;
        /**
         * Handler() binds to the looper of the thread that constructs the fragment; onMapReady
         * posts its setup through it.
         */
        private Handler mapHandler = new Handler();
        /**
         * Each show call removes the old marker and adds a new one rather than moving it.
         */
        private Marker destinationMarker;
        private Marker myLocationMarker;

        /**
         * Created in onCreateView and disposed in onDestroyView.
         */
        private GPSTrackerService gpsTracker;

        /**
         * Runs the refreshRunnable loop; it is only assigned in onCreateView, so startUpdates and
         * stopUpdates need the view to exist.
         */
        private Handler updateHandler;
        /**
         * Holds the running directions download so that fetchDirections starts at most one at a
         * time; onDestroyView cancels it.
         */
        private Future<?> directionsTask;
        /**
         * Shown by startUpdates and dismissed and set to null when the first download result
         * arrives. While it is showing, updateLocation skips the GPS settings alert.
         */
        private SolmeriaDialog waitingDialog;

        /**
         * Number of consecutive polls whose reading stayed within locationChangeMeters.
         */
        private int unchangedCount = 0;
        /**
         * Written by each updateLocation call and read right after by fetchDirections to decide
         * whether to request a new route.
         */
        private boolean locationChanged = false;

        // map settings
        private LatLngBounds routeBounds;
        /**
         * Set only when the map has loaded and the peripheral has both coordinates; while it is
         * null, showDestinationMarker does nothing.
         */
        private LatLng peripheralLocation;
        /**
         * (0,0) means no fix yet; the marker and camera code treat a zero latitude or longitude as
         * no valid position.
         */
        private LatLng currentLocation = new LatLng(0, 0);
        /**
         * Stays (0,0) if the peripheral has no coordinates.
         */
        private LatLng destinationLocation = new LatLng(0, 0);

        /**
         * Makes the camera fit the route bounds only for the first route drawn.
         */
        private boolean fitRouteOnLoad = true;
        private boolean followMyLocation = false;
        private boolean myLocationEnabled = true;
        /**
         * When true, every GPS reading is stored in currentLocation, even one that moved less than
         * locationChangeMeters.
         */
        private boolean locationUpdateForced = false;
        /**
         * Lets the next poll request a route even without movement; fetchDirections clears it as
         * soon as it builds the URL.
         */
        private boolean directionsRequested = false;
        /**
         * Keeps a second GPS settings dialog from opening while one is still showing; the dialog's
         * callback resets it.
         */
        private boolean gpsAlertShowing = false;


        // 0.2 ----- UI
    //--------------------------------------------------------------------------------
        @BindView(R.id.showMyLocationImageView)   ImageView showMyLocationImageView;
        /**
         * The four group boxes below share one inner layout; populateLockInfo finds their
         * groupTagText by id and shows each box only when the peripheral has that privilege.
         */
        @BindView(R.id.lockDirectionInfoPanel)    LinearLayout locationLayout;
        @BindView(R.id.lockDirectionLayout)       RelativeLayout lockDirectionLayout;
        @BindView(R.id.lockListNameTextView)      FontTextView lockText;
        @BindView(R.id.lockSubTextView)           FontTextView lockAddress;
        @BindView(R.id.lockImageView)             ImageView lockImageView;
        @BindView(R.id.lockGeofindIv)             ImageView navigateImage;
        @BindView(R.id.lockGroupInstaller)        RelativeLayout lockGroupInstaller;
        @BindView(R.id.lockGroupAdmin)            RelativeLayout lockGroupAdmin;
        @BindView(R.id.lockGroupOwner)            RelativeLayout lockGroupOwner;
        @BindView(R.id.lockGroupGuest)            RelativeLayout lockGroupGuest;

    //endregion

    //region 1. METHODS
    //--------------------------------------------------------------------------------

        // 1.1 ----- lifecycle methods
    //--------------------------------------------------------------------------------
        // create fragment instance
        public static LockDirectionsFragment newInstance(String btcode) {
            // The key "EXTRA_BTCODE" must match the one read in onCreate.
            Bundle args = new Bundle();
            LockDirectionsFragment fragment = new LockDirectionsFragment();
            args.putString("EXTRA_BTCODE", btcode);
            fragment.setArguments(args);
            return fragment;
        }


        // creation of fragment
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Needs arguments, so the fragment must be created through newInstance.
            String btcode = getArguments().getString("EXTRA_BTCODE");
            // May be null if no peripheral matches; populateLockInfo and the map-loaded callback
            // check for that.
            uiPeripheral = sckFacade.getPeripheralWithBtcode(btcode);
        }


        // on create view
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_lock_directions, container, false);
            // Binding must come before populateLockInfo, which writes into the bound views.
            unbinder = ButterKnife.bind(this, view);

            // populate views
            this.populateLockInfo();
            // The size must be read before any route is fitted, since fitRouteToCamera passes it
            // to the camera update.
            this.readScreenSize();

            // local initializations
            this.gpsTracker = new GPSTrackerService(activity);
            this.updateHandler = new Handler();

            return view;
        }


        // view destroyed
        @Override
        public void onDestroyView() {
            // Views are released first; the block below touches only non-bound objects.
            unbinder.unbind();
            super.onDestroyView();
            try {
                gpsTracker.dispose();
                // cancel(true) interrupts the download thread if it is running.
                if(this.directionsTask != null) this.directionsTask.cancel(true);
                // Removes the pending poll so fetchDirections does not run after the view is gone.
                stopUpdates();
                // bottomLine is found in onResume; any failure here is logged and ignored, so
                // removeMapFragment below still runs.
                bottomLine.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                LogHelperApp.e(logTag, "geoFinder or gpsTracker dispose error", e);
            }
            // The map fragment lives in the activity's fragment manager, so it is removed there.
            this.removeMapFragment();
        }


        // map is ready
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // onResume calls getMapAsync on every resume, so this can run more than once; only the
            // first map is stored and configured.
            if(this.googleMap == null) {
                this.googleMap = googleMap;

                // The setup runs later, through mapHandler.
                this.mapHandler.post(new Runnable() {
                    public void run() {
                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                        googleMap.getUiSettings().setCompassEnabled(false);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                        // The marker and camera animation wait until the map has finished loading.
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                LogHelperApp.d(logTag, "mapLoaded");
                                // Both coordinates are compared with null, so the peripheral holds
                                // them as objects; the marker is placed only when both exist.
                                if(uiPeripheral != null &&
                                        uiPeripheral.longitude != null &&
                                        uiPeripheral.latitude != null) {
                                    // set peripheral position and description
                                    peripheralLocation = new LatLng(uiPeripheral.latitude, uiPeripheral.longitude);
                                    // peripheralLocation has to be set before this call, which
                                    // returns early when it is null; true animates the camera to
                                    // the lock at zoomLevel.
                                    showDestinationMarker("", true);

                                    // set destination location
                                    destinationLocation = new LatLng(uiPeripheral.latitude, uiPeripheral.longitude);
                                }
                            }
                        });
                    }
                });
            }
        }


        // resume fragment
        @Override
        public void onResume() {
            super.onResume();
            setActionbar(getString(R.string.title_lock_directions), R.drawable.left_arrow_black, -1, this);
            // The action bar's bottom line is taken from the activity on each resume;
            // onDestroyView sets it back to visible.
            bottomLine = activity.findViewById(R.id.actionbarBottomLine);

            // Looks up the map fragment by R.id.map in the activity's fragment manager and casts
            // it without a null check.
            MapFragment map = (MapFragment)activity.getFragmentManager().findFragmentById(R.id.map);
            map.getMapAsync(this);
            setupTooltip();
        }


        // fragment stopped
        @Override
        public void onStop() {
            super.onStop();
            stopUpdates();
        }

    //endregion

    //region 2. UI AND UTILITY METHODS
    //--------------------------------------------------------------------------------

        // setup tooltip
        private void setupTooltip() {
            try {
                // Swipe hints follow the app setting; any exception in this setup is only logged.
                this.gestureListenerEnabled = SettingsUtilities.getInstance().getAppSettings().isShowHint();
                this.lockDirectionLayout.setOnTouchListener(tooltipSwipeGestureListener);

                this.setTooltipText(this.getString(R.string.tooltip_map_directions), R.color.gray);
            } catch (Exception ex) {
                LogHelperApp.e(logTag, "cannot insert tooltip: " + ex.getMessage());
            }
        }


        // show lock group details
        private void populateLockInfo() {
            // With no peripheral, the views keep their layout defaults.
            if(uiPeripheral == null) {
                LogHelperApp.e(logTag, "peripheral is NULL");
                return;
            }

            Drawable image = this.activity.getResources().getDrawable(R.drawable.lock_stroke_white_big);
            // MULTIPLY tints the white lock stroke violet for an enabled lock and gray for a
            // disabled one.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(this.activity.getResources().getColor(
                    uiPeripheral.isEnabled() ? R.color.violet : R.color.disabled_gray), PorterDuff.Mode.MULTIPLY);
            image.setColorFilter(filter);
            this.lockImageView.setImageDrawable(image);
            this.navigateImage.setImageResource(R.drawable.go_to);

            this.locationLayout.setBackgroundColor(this.getResources().getColor(R.color.gray));
            // An empty name falls back to the btcode; otherwise the name is shown upper-cased.
            this.lockText.setText(uiPeripheral.name.length() == 0 ? uiPeripheral.btcode : uiPeripheral.name.toUpperCase());
            this.lockAddress.setText(CommonUtilities.getInlineAddress(uiPeripheral.address));

            // configure installer group
            FontTextView tvInstaller = ButterKnife.findById(this.lockGroupInstaller, R.id.groupTagText);
            tvInstaller.setText(R.string.tag_installer);
            tvInstaller.setTextColor(activity.getResources().getColor(R.color.violet));
            this.lockGroupInstaller.setVisibility(uiPeripheral.isPrivilegeInstaller()?View.VISIBLE : View.GONE);

            // configure admin group
            FontTextView tvAdmin = ButterKnife.findById(this.lockGroupAdmin, R.id.groupTagText);
            tvAdmin.setText(R.string.tag_administrator);
            tvAdmin.setTextColor(activity.getResources().getColor(R.color.violet));
            this.lockGroupAdmin.setVisibility(uiPeripheral.isPrivilegeAdmin() ? View.VISIBLE : View.GONE);

            // configure owner group
            FontTextView tvOwner = ButterKnife.findById(this.lockGroupOwner, R.id.groupTagText);
            tvOwner.setText(R.string.tag_owner);
            tvOwner.setTextColor(activity.getResources().getColor(R.color.violet));
            this.lockGroupOwner.setVisibility(uiPeripheral.isPrivilegeOwner() ? View.VISIBLE : View.GONE);

            // configure guest group
            View tagBackground = ButterKnife.findById(this.lockGroupGuest, R.id.groupTagBackground);
            FontTextView tvGuest = ButterKnife.findById(this.lockGroupGuest, R.id.groupTagText);
            tvGuest.setText(R.string.tag_guest);
            tvGuest.setTextColor(activity.getResources().getColor(R.color.medium_gray));
            tagBackground.setBackgroundResource(R.drawable.button_circle_border_gray);
            this.lockGroupGuest.setVisibility(uiPeripheral.isPrivilegeGuest() ? View.VISIBLE : View.GONE);
        }


        // distance in meters between two coordinates
        private double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
            // Location.distanceTo returns meters as a float; the provider names are only labels.
            Location locA = new Location("location1");
            locA.setLatitude(lat1);
            locA.setLongitude(lon1);
            Location locB = new Location("location2");
            locB.setLatitude(lat2);
            locB.setLongitude(lon2);

            double distance = locA.distanceTo(locB);
            LogHelperApp.d(logTag, "Distance: " + distance);
            return distance;
        }


        // bounds containing both points
        private LatLngBounds buildBounds(LatLng p1, LatLng p2) {
            // Returns null when either point is missing; otherwise the bounds contain exactly the
            // two points.
            if(p1 == null || p2 == null) return null;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(p1).include(p2);

            return builder.build();
        }


        // download url contents
        private String downloadUrl(String strUrl) throws IOException {
            // Returns "" when opening or reading fails, since those exceptions are caught; only an
            // IOException from close in the finally block reaches the caller.
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(strUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                iStream = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

                StringBuffer sb = new StringBuffer();
                String line;
                while((line = br.readLine()) != null) sb.append(line);
                data = sb.toString();
                br.close();
            } catch (Exception e) {
                LogHelperApp.d(logTag, e.toString());
            } finally {
                if(iStream != null) iStream.close();
                if(urlConnection != null) urlConnection.disconnect();
            }

            return data;
        }


        // show my location marker
        private void showMyLocationMarker(LatLng position, float bearing) {
            // A zero latitude or longitude is taken as no fix, and the marker is left as it is.
            if(position.latitude == 0 || position.longitude == 0) return;

            this.removeMyLocationMarker();
            myLocationMarker = this.googleMap.addMarker(new MarkerOptions().position(position)
                    .rotation(bearing)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(bearing != 0 ?
                            R.drawable.my_location_pin : R.drawable.my_location_pin_no_bearing)));
        }


        // show destination location marker
        private void showDestinationMarker(String title, boolean animate) {
            if(peripheralLocation == null) return;

            if(this.destinationMarker != null) {
                this.destinationMarker.remove();
            }

            this.destinationMarker = this.googleMap.addMarker(new MarkerOptions().position(peripheralLocation).title(title)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));

            // Only the first placement after map load animates; the route redraw passes false so
            // the route fit is not undone.
            if(animate) {
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(peripheralLocation, zoomLevel));
            }
        }


        // build directions url
        private String buildDirectionsUrl(LatLng from, LatLng to) {
            String strFrom = "origin="+from.latitude+","+from.longitude;
            String strTo = "destination="+to.latitude+","+to.longitude;
            String sensor = "sensor=true";
            String mode = "mode=walking";
            // For example, from (45.1, 9.2) to (45.2, 9.3) the result is directionsUrl +
            // "json?origin=45.1,9.2&destination=45.2,9.3&sensor=true&mode=walking"; the doubles
            // are written with Double's own formatting.
            String parameters = strFrom+"&"+strTo+"&"+sensor+"&"+mode;

            // Output format
            String output = "json";

            // Building the url to the web service
            return directionsUrl + output + "?" + parameters;
        }


        // remove my position marker from map
        private void removeMyLocationMarker() {
            if(this.myLocationMarker != null) {
                this.myLocationMarker.remove();
            }
        }


        // read display size
        private void readScreenSize() {
            Display display = activity.getWindowManager().getDefaultDisplay();
            this.screenWidth = display.getWidth();
            this.screenHeight = display.getHeight();
        }


        // calculate camera position to fit route on map
        private void fitRouteToCamera() {
            this.routeBounds = this.buildBounds(this.currentLocation, this.destinationLocation);

            try {
                // The route is fitted with 250 px padding inside the screen-sized area; an
                // IllegalStateException from the map is only logged.
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(this.routeBounds,
                        this.screenWidth, this.screenHeight, 250));
            } catch (IllegalStateException e) {
                LogHelperApp.e(logTag, "cannot move camera", e);
            }
        }


        // remove map fragment from view
        private void removeMapFragment() {
            try {
                Fragment map = activity.getFragmentManager().findFragmentById(R.id.map);
                if (map != null) {
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    ft.remove(map);
                    ft.commit();
                }
            } catch (Exception e) {
                LogHelperApp.e(logTag, "cannot destroy map", e);
            }
        }


        // update location information
        private void updateLocation() {
            // Refreshes the tracker's fix before the getters below read it.
            this.gpsTracker.getLocation();
            if(this.gpsTracker.canGetLocation()) {
                double gpsLat = this.gpsTracker.getLatitude();
                double gpsLon = this.gpsTracker.getLongitude();
                float bearing = gpsTracker.getBearing();
                LogHelperApp.v(logTag, String.format("lat: %f, lon: %f, bearing: %f", gpsLat, gpsLon, bearing));

                // check whether the position moved
                this.locationChanged = distanceBetween(this.currentLocation.latitude, this.currentLocation.longitude,
                        gpsLat, gpsLon) > locationChangeMeters;

                LogHelperApp.d(logTag, "posizione GPS \u00e8 cambiata? " + this.locationChanged);
                if(!this.locationChanged) {
                    this.unchangedCount++;
                    // position not changed after 5 iterations
                    if(this.unchangedCount == unchangedLimit) {
                        // With polls 15 s apart, five still polls in a row take over a minute;
                        // pressing the alert's button restarts the count.
                        com.solmeria.sclaksdk.utilities.AlertUtils.sendAlert(getString(R.string.title_lock_directions),
                                getString(R.string.gps_try_using_wifi), activity, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        unchangedCount = 0;
                                    }
                                });
                    }
                }

                // update current location
                if(this.locationChanged || this.locationUpdateForced) {
                    this.currentLocation = new LatLng(gpsLat, gpsLon);
                }

                // show my location marker
                if (this.gpsTracker.canGetLocation()) {
                    // Each poll with a valid stored position redraws the marker and recenters the
                    // camera at zoomLevel; otherwise a short toast says there is no valid
                    // position.
                    if(this.currentLocation.longitude != 0 && this.currentLocation.latitude != 0) {
                        this.showMyLocationMarker(this.currentLocation, bearing);
                        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(this.currentLocation, zoomLevel));
                    } else {
                        Toast.makeText(activity, getString(R.string.gps_no_valid_position), Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                // While the waiting dialog is showing, the GPS settings alert is not opened.
                if(waitingDialog != null && waitingDialog.isShowing()) return;
                if(!gpsAlertShowing) {
                    gpsAlertShowing = true;
                    this.gpsTracker.showSettingsAlert(new AlertUtils.OnYesClickListener() {
                        @Override
                        public void onClick(boolean userChoice) {
                            gpsAlertShowing = false;
                        }
                    });
                }
            }
        }


        // fetch directions for map
        private void fetchDirections() {
            // Must run first: it sets locationChanged and currentLocation, which the URL below
            // uses.
            updateLocation();

            // The flag is cleared here, so a request made while a download is still running is
            // dropped rather than queued.
            if(this.locationChanged || directionsRequested) {
                directionsRequested = false;
                String urlDir = this.buildDirectionsUrl(currentLocation, destinationLocation);
                LogHelperApp.d(logTag, "Directions URL: " + urlDir);
                // Starts a new download only when no earlier task exists or the earlier one has
                // finished or was cancelled.
                if(this.directionsTask == null || this.directionsTask.isDone() || this.directionsTask.isCancelled()) {
                    try {
                        // Runs on the application's shared executor; if the executor rejects the
                        // task, this poll gets no route and the error is logged.
                        this.directionsTask = this.applicationController.executorService.submit(new DirectionsDownloadTask(urlDir));
                    } catch (RejectedExecutionException e) {
                        LogHelperApp.e(logTag, "download task was rejected", e);
                    }
                }   // no task running
            }   // location changed
        }


        // activate position updates
        public synchronized void startUpdates() {
            // The waiting dialog is created only when none exists and no GPS settings alert is
            // open.
            if(waitingDialog == null && !gpsAlertShowing) {
                waitingDialog = AlertUtils.showWaitingAlert(activity, getString(R.string.gps_direction_title), getString(R.string.gps_direction_calculating));
            }
            // Runs one poll at once; that poll also schedules the next one after updateIntervalMs.
            this.refreshRunnable.run();
        }


        // disable position updates
        public synchronized void stopUpdates() {
            // Removes only pending polls; a download or parse already running still finishes and
            // delivers its result.
            this.updateHandler.removeCallbacks(this.refreshRunnable);
        }


        // refresh position runnable
        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                fetchDirections();
                updateHandler.postDelayed(refreshRunnable, updateIntervalMs);
            }
        };


        // download task in background
        private class DirectionsDownloadTask implements Runnable {
            private String url;
            private Handler handler;


            // constructor
            public DirectionsDownloadTask(String url) {
                this.url = url;
                // The handler uses the main looper whatever thread builds the task, so the dialog
                // and executor calls below happen on the UI thread.
                this.handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // A failed download still sends "", which is not null, so it goes on to
                        // parsing, where it yields no route list.
                        if(msg.what != 1 || msg.obj == null) return;
                        String result = (String)msg.obj;

                        // The waiting dialog closes on the first result of any kind.
                        AlertUtils.dismissDialog(waitingDialog);
                        waitingDialog = null;

                        DirectionsParseTask parseTask = new DirectionsParseTask(result);
                        // JSON parsing also runs off the main thread.
                        applicationController.executorService.execute(parseTask);
                    }
                };
            }


            @Override
            public void run() {
                String data = "";

                try {
                    data = downloadUrl(this.url);
                } catch (Exception e) {
                    LogHelperApp.d("Background Task", e.toString());
                }

                // obtainMessage(1, data) sets what and obj, which handleMessage checks.
                Message msg = this.handler.obtainMessage(1, data);
                this.handler.sendMessage(msg);
            }
        }


        // parsing task in background
        private class DirectionsParseTask implements Runnable {
            private String jsonData;
            private Handler handler;


            // constructor
            public DirectionsParseTask(String jsonData) {
                this.jsonData = jsonData;
                this.handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // A null result, from a parse failure, returns here before stopUpdates, so
                        // polling goes on and a later poll may try again. A destroyed view also
                        // ends handling here.
                        if(msg.what != 1 || msg.obj == null || getView() == null) return;
                        List<List<HashMap<String, String>>> routes = (List<List<HashMap<String, String>>>)msg.obj;
                        // Any parsed list, even an empty one, ends the polling loop; another tap
                        // on the navigate icon starts it again.
                        stopUpdates();
                        if(routes == null) return;
                        PolylineOptions lineOptions = null;

                        // Traversing through all the routes
                        for (int i = 0; i < routes.size(); i++) {
                            ArrayList<LatLng> points = new ArrayList<>();
                            lineOptions = new PolylineOptions();

                            // Fetching i-th route
                            List<HashMap<String, String>> path = routes.get(i);
                            for (int j = 0; j < path.size(); j++) {
                                HashMap<String, String> point = path.get(j);

                                // Each point holds its coordinates as the strings "lat" and "lng".
                                double lat = Double.parseDouble(point.get("lat"));
                                double lng = Double.parseDouble(point.get("lng"));
                                LatLng position = new LatLng(lat, lng);

                                points.add(position);
                            }

                            // Adding all the points in the route to LineOptions
                            lineOptions.addAll(points);
                            lineOptions.width(8);
                            lineOptions.color(getResources().getColor(R.color.violet));
                            lineOptions.geodesic(true);

                        }

                        if(googleMap != null) {
                            // shows line
                            if (lineOptions != null) {
                                // clear removes every marker and line, so both markers are added
                                // again after the polyline.
                                googleMap.clear();
                                googleMap.addPolyline(lineOptions);
                                showDestinationMarker("", false);
                                showMyLocationMarker(currentLocation, gpsTracker.getBearing());
                            } else {
                                LogHelperApp.w(logTag, "no lines to draw");
                                // An empty route list leaves the map as it is, shows the "try
                                // wifi" alert and restarts the still-poll count.
                                AlertUtils.sendAlert(getString(R.string.title_lock_directions),
                                        getString(R.string.gps_try_using_wifi), activity, null);
                                unchangedCount = 0;
                                return;
                            }
                        }

                        // zooms on route
                        if(fitRouteOnLoad) {
                            fitRouteToCamera();

                            // For example, with the lock 60 m away, after the bounds are fitted
                            // the camera zooms to routeZoomLevel over 1000 ms because 60 is below
                            // 100.
                            double distance = distanceBetween(currentLocation.latitude, currentLocation.longitude,
                                    destinationLocation.latitude, destinationLocation.longitude);
                            if(distance < zoomDistanceThreshold) {
                                googleMap.animateCamera(CameraUpdateFactory.zoomTo(routeZoomLevel), 1000, null);
                            }
                            fitRouteOnLoad = false;
                        }

                    }
                };
            }


            @Override
            public void run() {
                // Stays null if the JSON cannot be built or parsed; the handler then ignores the
                // message.
                List<List<HashMap<String, String>>> directionsList = null;

                try {
                    // json object from the response
                    JSONObject jObject = new JSONObject(jsonData);
                    // parser object
                    DirectionsJSONParser parser = new DirectionsJSONParser();
                    // parse json to get map points
                    directionsList = parser.parse(jObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message msg = handler.obtainMessage(1, directionsList);
                this.handler.sendMessage(msg);
            }
        }

    //endregion

    //region 3. ON CLICK HANDLING
    //--------------------------------------------------------------------------------

        @OnClick(R.id.lockGeofindIv)
        void lockGeoAction() {
            // startUpdates polls at once, before the flags below are set, so that first poll does
            // not see them. It usually still requests a route, because moving from the (0,0) start
            // counts as a change.
            this.startUpdates();
            this.directionsRequested = true;
            this.followMyLocation = true;
            // From now on every GPS reading replaces currentLocation.
            this.locationUpdateForced = true;
            showMyLocationImageView.setImageResource(R.drawable.position_violet_bakcground);
        }


        @OnClick(R.id.showMyLocationImageView)
        void myLocationAction() {
            // myLocationEnabled is private and never cleared in this class, so this guard never
            // returns.
            if (!myLocationEnabled) return;

            // The forced-update flag follows the toggle, so turning following off lets small
            // movements be ignored again.
            this.followMyLocation = !this.followMyLocation;
            this.locationUpdateForced = this.followMyLocation;
            if(!this.followMyLocation) {
                removeMyLocationMarker();
            }

            showMyLocationImageView.setImageResource(this.followMyLocation ?
                    R.drawable.position_violet_bakcground : R.drawable.position_violet);
            if(this.followMyLocation) {
                // With no fix stored yet, it forces an immediate reading; otherwise it redraws the
                // marker at the stored position with the tracker's current bearing.
                if(currentLocation.longitude == 0 && currentLocation.latitude == 0) {
                    this.locationUpdateForced = true;
                    this.updateLocation();
                } else {
                    float bearing = this.gpsTracker.getBearing();
                    this.showMyLocationMarker(currentLocation, bearing);
                }
            }
        }

    //endregion
}
