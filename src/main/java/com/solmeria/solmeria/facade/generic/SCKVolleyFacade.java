/*
 * Sends Volley requests to a configurable API domain and reports each outcome through a
 * ResponseCallback, while keeping in-memory lists and lookup maps of peripherals, peripheral
 * groups, firmwares, accessories, privileges, purchase items and the user. Every request builds
 * its headers with authHeaders at send time, so the token and project key that subclass overrides
 * return are read fresh for each call. Lists are filled lazily through static initialize() calls
 * on the model classes, and the update and remove methods change a list and its map together
 * before they persist the list. Persistence goes through writeModelToFile and readModelFromFile,
 * which share one static Gson and encrypt or decrypt the JSON when an account password exists. A
 * context must be set before any request or file call: getRequestQueue throws without one, and the
 * file helpers log and return.
 */
package com.solmeria.solmeria.facade.generic;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solmeria.facade.R;
import com.solmeria.solmeria.GApplication;
import com.solmeria.solmeria.billing.SkuDetails;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.adapters.DateTimeTypeDeserializerAdapter;
import com.solmeria.solmeria.facade.adapters.DateTimeTypeSerializerAdapter;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Files;
import com.solmeria.solmeria.facade.models.Firmware;
import com.solmeria.solmeria.facade.models.Firmwares;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.PeripheralGroups;
import com.solmeria.solmeria.facade.models.Peripherals;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.Project;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.facade.requests.GsonRequest;
import com.solmeria.solmeria.facade.requests.InputStreamVolleyRequest;
import com.solmeria.solmeria.utilities.AESUtilities;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.FeaturesManager;
import com.solmeria.solmeria.utilities.FileUtils;
import com.solmeria.solmeria.utilities.GCommonUtilities;
import com.solmeria.solmeria.utilities.GsonFieldExclusionStrategy;
import com.solmeria.solmeria.utilities.LogHelperFacade;
import com.solmeria.solmeria.utilities.PeripheralInstallerComparator;
import com.solmeria.solmeria.utilities.TLSSocketFactory;
import com.solmeria.solmeria.viewmodels.PurchaseItems;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base: getToken, getSavedProjectApiKey and manageError have inert bodies here, so a
 * subclass supplies the token, the project key and the error recovery that the request methods
 * rely on.
 */
public abstract class SCKVolleyFacade extends SCKGenericFacade {

	protected SCKVolleyFacade() {

		super();

		// Gson is built here so the static instance exists before any request or file call; each
		// new instance replaces the shared one.
		this.initializeGson();
	}

	/**
	 * Runs the same checks as readModelFromFile but defers the read. It queues a Callable for a
	 * later readAllModelsFromFiles batch and returns null when any check fails, so nothing is
	 * queued for a missing file.
	 */
	protected <T> Callable<T> addTask(final Class<T> modelClass, final String file) {

		if (modelClass == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL ARGUMENT: modelClass");
			return null;
		}

		if (file == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL ARGUMENT: file");
			return null;
		}

		if (this.context == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL STATE: context");
			return null;
		}

		// getFileStreamPath resolves the name in the app's private files directory, the same place
		// openFileInput and openFileOutput use, so this test matches the later read.
		if (!context.getFileStreamPath(file).exists()) {
			LogHelperFacade.w(SCKVolleyFacade.TAG, "ILLEGAL STATE: readModelFromFile file doesn't exist for: " + file);
			return null;
		}

		final Callable<T> task = new Callable<T>() {
			@Override
			public T call() {
				return readModelFromFileWithRetry(file, modelClass, 1);
			}
		};

		// Tasks pile up across calls until removeAllTasks clears them, so each batch re-runs every
		// task added since the last clear.
		if (asyncTasks == null) {
			asyncTasks = new ArrayList<>();
		}
		asyncTasks.add(task);

		return task;
	}

	/**
	 * Entries are keyed by btcode, so a later accessory with the same btcode replaces the earlier
	 * one, within one call or across calls.
	 */
	public void addToAccessoryCache(@NonNull List<Accessory> accessories) {

		if (this.accessoryCache == null) {
			this.accessoryCache = new HashMap<String, Accessory>();
		}
		for (Accessory accessory: accessories) {
			this.accessoryCache.put(accessory.btcode, accessory);
		}

		// The whole map is rewritten on each call, in the background on executorService.
		this.writeModelToFile(this.accessoryCache, HashMap.class, "accessories.json");
	}

	/**
	 * Unlike the tagged overload, this one passes on the exception getRequestQueue throws when no
	 * context is set.
	 */
	public <T> void addToRequestQueue(Request<T> req) throws Exception {

		req.setTag("VOLLEY");
		this.getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {

		// A null or empty tag falls back to "VOLLEY", the same tag the untagged overload uses, so
		// cancelPendingRequests("VOLLEY") cancels both kinds.
		req.setTag(TextUtils.isEmpty(tag) ? "VOLLEY" : tag);

		try {
			// A failure here is only logged: the request is not queued and neither of its
			// listeners runs.
			this.getRequestQueue().add(req);
		}
		catch (Exception e) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "Exception", e);
		}
	}

	// ==================================
	// region GENERIC CALLS
	// ==================================

	public HashMap<String, String> authHeaders() {

		// Double-brace initialisation makes an anonymous HashMap subclass whose initializer fills
		// the headers. A new map is built on each call, and the getHeaders overrides below call it
		// for every request, so a changed token takes effect on the next request.
		return new HashMap<String, String>() {{

			LogHelperFacade.d(TAG + " #GetAuthToken", "getAuthToken authHeaders");

			String authToken = getToken();

			if (!TextUtils.isEmpty(authToken)) {
				// Only a non-empty token adds the header, e.g. token "abc123" gives the value
				// "token abc123"; with the base getToken returning null the header is left out.
				put(HEADER_AUTHORIZATION, String.format("token %s", authToken));
			}

			put(HEADER_DEVICE_ID, getUUID());
			put(HEADER_LANGUAGE, Locale.getDefault().getLanguage());
			put(HEADER_APP_VERSION, GCommonUtilities.getAppVersionName(context));
			// The base getSavedProjectApiKey returns null, and HashMap accepts a null value, so
			// the key is still present in the map.
			put(HEADER_PROJECT_API_KEY, getSavedProjectApiKey());
			put(HEADER_USER_AGENT, generateUserAgent());
		}};
	}

	public void cancelAllPendingRequests() {

		if (this.requestQueue != null) {
			// The filter accepts every request, so requests are cancelled whatever their tag.
			this.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}
	}

	public void cancelPendingRequests(Object tag) {

		if (this.requestQueue != null) {
			// Tags are "VOLLEY" or the url or endpoint string the request methods pass, so a
			// caller cancels a given call by passing that same string.
			this.requestQueue.cancelAll(tag);
		}
	}

	protected boolean deleteModelFile(String file) {

		if (file == null) {
			LogHelperFacade.e(TAG, "ILLEGAL STATE: file is null");
			return false;
		}

		// The lock coordinates with the read and write helpers only when they get the same String
		// instance, such as a shared file-name literal.
		synchronized (file) {
			return this.getContext().deleteFile(file);
		}
	}

	/**
	 * Returns a new list, empty when nothing matches. Matching uses equals on each firmware's
	 * peripheral_type_code, so every firmware in the list needs a non-null code.
	 */
	public ArrayList<Firmware> firmwaresForPeripheralType(final String peripheral_type_code) {

		final ArrayList<Firmware> _firmwares = new ArrayList<Firmware>();

		for (Firmware fw : this.getFirmwares()) {
			if (fw.peripheral_type_code.equals(peripheral_type_code)) {
				_firmwares.add(fw);
			}
		}

		return _firmwares;
	}

	public String generateGetUrl(String url, HashMap<String, Object> params) {

		String urlString = url;
		// Parameters are appended in the map's iteration order, which HashMap does not fix.
		Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();

		try {
			for (String key: params.keySet()) {
				// Double values are cut to int before they are sent; Gson turns numbers in untyped
				// maps into Double. For example, 2.0 becomes "2" and 2.9 also becomes "2".
				if (params.get(key) instanceof Double) {
					int value = ((Double) params.get(key)).intValue();
					uriBuilder = uriBuilder.appendQueryParameter(key, String.valueOf(value));
				}
				else if (params.get(key) instanceof ArrayList) {
					// A list is sent as one comma-joined parameter: [3, 5, 7] becomes "3,5,7", and
					// an empty list sends an empty value.
					ArrayList list = (ArrayList) params.get(key);

					String filterValues = "";
					for (int i=0; i<list.size(); i++) {
						filterValues += list.get(i);

						if (i < list.size() - 1) {
							filterValues += ",";
						}
					}
					uriBuilder = uriBuilder.appendQueryParameter(key, filterValues);
				}
				else {
					uriBuilder = uriBuilder.appendQueryParameter(key, String.valueOf(params.get(key)));
				}
			}

			urlString = uriBuilder.build().toString();
		}
		catch (Exception e) {
			// urlString is assigned only after the loop finishes, so a failure returns the url
			// exactly as it was passed in.
			LogHelperFacade.e(SCKVolleyFacade.TAG, "cannot generate GET url");
		}
		return urlString;
	}

	public String generateUserAgent() {
		// Builds "AcmeApp/<version>(Android; <release>; <manufacturer> <model>)"; version 2.1 on
		// release 9 gives "AcmeApp/2.1(Android; 9; <manufacturer> <model>)", with no space before
		// the parenthesis.
		return "AcmeApp/" + GCommonUtilities.getAppVersionName(context) + "(Android; " + android.os.Build.VERSION.RELEASE + "; " +
				FeaturesManager.getDeviceManufacturer() + " " + FeaturesManager.getDeviceName() + ")";
	}

	public HashMap<String, Accessory> getAccessoryCache() {
		return accessoryCache;
	}

	public Accessory getAccessoryWithBtcode(@NonNull String btcode) {
		// accessoryCache starts as null and is created only by addToAccessoryCache or
		// setAccessoryCache, so one of them must run before this lookup.
		return this.accessoryCache.get(btcode);
	}

	public List<Privilege> getAllPrivileges() {

		if (privilegeList == null) {
			privilegeList = new ArrayList<Privilege>();
		}
		// The list is rebuilt from peripheralList only while it is empty, so once filled it keeps
		// its contents until something empties it; peripheralList must be non-null when that
		// happens.
		if (privilegeList.size() == 0) {
			for (Peripheral peripheral: peripheralList) {
				privilegeList.addAll(peripheral.getPrivileges());
			}
		}

		return privilegeList;
	}

	public String getApiDomain() {

		// A non-empty customApiDomain overrides the built-in domain. It is joined to endpoints
		// with no separator, so it should not end with a slash.
		if (!TextUtils.isEmpty(customApiDomain)) {
			return customApiDomain;
		}
		return "https://api.acme.example";
	}

	public HashMap<String, File> getFirmwareCache() {
		if (this.firmwareCache == null) {
			this.firmwareCache = new HashMap<String, File>();
		}
		return this.firmwareCache;
	}

	public ArrayList<File> getFirmwareFiles() {

		if (this.firmwareFileList == null) {
			// Only Files.initialize() runs here; the method returns whatever firmwareFileList
			// holds afterwards, and that is null unless the call or setFirmwareFiles set it.
			Files.initialize();
		}
		return this.firmwareFileList;
	}

	public ArrayList<Firmware> getFirmwares() {

		if (this.firmwareList == null) {
			// As with the firmware files, the return value depends on Firmwares.initialize() or
			// setFirmwares having set firmwareList.
			Firmwares.initialize();
		}
		return this.firmwareList;
	}

	public Map<String, Peripheral> getPeripheralCache() {
		if (this.peripheralCache == null) {
			this.peripheralCache = new HashMap<String, Peripheral>();
		}
		return this.peripheralCache;
	}

	public HashMap<String, PeripheralGroup> getPeripheralGroupCache() {
		if (this.peripheralGroupCache == null) {
			this.peripheralGroupCache = new HashMap<String, PeripheralGroup>();
		}
		return this.peripheralGroupCache;
	}

	public ArrayList<PeripheralGroup> getPeripheralGroups() {

		if (this.peripheralGroupList == null) {
			PeripheralGroups.initialize();
		}
		return this.peripheralGroupList;
	}

	public int getPeripheralSecretsCount() {

		int count = 0;

		for (Peripheral p: peripheralList) {
			// Counts peripherals whose secret_code is non-empty; the loop uses peripheralList
			// directly, so that list must already be set.
			if (p.secret_code != null && !TextUtils.isEmpty(p.secret_code)) {
				count++;
			}
		}
		return count;
	}

	public List<Peripheral> getPeripherals() {

		if (this.peripheralList == null) {
			Peripherals.initialize();
		}
		return this.peripheralList;
	}

	public ArrayList<Peripheral> getPeripheralsOfType(GroupTags type) {
		// Uses the field directly instead of getPeripherals, so no lazy initialisation happens; a
		// null list falls into the overload's null check and yields an empty list.
		return this.getPeripheralsOfType(peripheralList, type);
	}

	public ArrayList<Peripheral> getPeripheralsOfType(@NonNull List<Peripheral> peripherals, GroupTags type) {

		/* check input validity*/
		if (peripherals == null || type == null) {
			return new ArrayList<Peripheral>();
		}

		ArrayList<Peripheral> typeList = new ArrayList<Peripheral>();
		/* loop and select peripherals */
		for (Peripheral p: peripherals) {
			/* skip pairable peripherals */
			if (p.peripheral_type != null && p.peripheral_type.isPairable()) {
				continue;
			}

			/* check peripherals privilege level */
			try {
				// GroupTags values without a case here add nothing, so those types always get an
				// empty list.
				switch (type) {
					case Installer:
						if (p.isPrivilegeInstaller()) {
							typeList.add(p);
						}
						break;

					case Administrator:
						// The Administrator group also includes super-administrators.
						if (p.isPrivilegeAdmin() || p.isPrivilegeSuperAdmin()) {
							typeList.add(p);
						}
						break;

					case Owner:
						if (p.isPrivilegeOwner()) {
							typeList.add(p);
						}
						break;

					case Guest:
						if (p.isPrivilegeGuest()) {
							typeList.add(p);
						}
						break;
				}
				// The sort runs after each peripheral is looked at, so the list is sorted in full
				// once the loop ends. Installer uses PeripheralInstallerComparator; every other
				// type uses Peripheral's natural ordering.
				if (type.equals(GroupTags.Installer)) {
					Collections.sort(typeList, new PeripheralInstallerComparator());
				}
				else {
					Collections.sort(typeList);
				}
			}
			catch (Exception e) {
				// An exception only skips the current peripheral's check; the loop goes on with
				// the rest.
				LogHelperFacade.e(SCKVolleyFacade.TAG, "Exception", e);
			}
		}
		return typeList;
	}

	public List<Privilege> getPrivileges() {

		if (privilegeList == null) {
			privilegeList = new ArrayList<Privilege>();
		}
		return privilegeList;
	}

	public ArrayList<SkuDetails> getPurchaseItems() {

		if (this.purchaseItemList == null) {
			PurchaseItems.initialize();
		}
		return this.purchaseItemList;
	}

	public RequestQueue getRequestQueue() throws Exception {

		if (context == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "context not setted. remember to set context to Acme Facade prior to making API calls");
			throw new Exception("context not setted. remember to set context to Acme Facade prior to making API calls");
		}

		// The queue is created once and reused, so every request method shares it and cancellation
		// reaches all of them.
		if (this.requestQueue == null) {
			HurlStack stack;

			try {
				// At API 19 (KITKAT) and below, the stack uses the custom TLSSocketFactory; if
				// building it throws, the default stack is used.
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					stack = new HurlStack(null, new TLSSocketFactory());
				}
				else {
					stack = new HurlStack();
				}
			}
			catch (Exception e) {
				stack = new HurlStack();
				Log.i("NetworkClient", "can't create custom socket factory");
			}

			requestQueue = Volley.newRequestQueue(context, stack);
		}
		return requestQueue;
	}

	public String getSavedProjectApiKey () {
		// Returns null here; authHeaders calls it through dynamic dispatch, so a subclass override
		// supplies the real value.
		return null;
	}

	public String getToken() {
		// Returns null here, so authHeaders sends no Authorization header unless a subclass
		// overrides this method.
		return null;
	}

	@NonNull
	public User getUser() {
		if (this.user == null) {
			// Relies on User.initialize() or setUser to set the field; the method returns the
			// field as it is afterwards.
			User.initialize();
		}
		return this.user;
	}

	public <T> void gsonCallback(@NonNull final String url, final int method, @Nullable final HashMap<String, String> params,
								 final @NonNull Class<T> modelClass, final  @Nullable ResponseCallback<T> callback) {
		// OFFLINE MANAGEMENT
		if (this.context == null || ConnectivityUtils.connectionIsOn(this.context)) {

			/* make sure the endpoint starts with a slash */
			final String _url = url.charAt(0) != '/' ? '/' + url : url;

			// The normalised path is the queue tag, so cancelPendingRequests("/devices") cancels
			// this call.
			addToRequestQueue(new GsonRequest<T>(
					method,
					getApiDomain() + _url,
					params,
					modelClass,
					new Response.Listener<T>() {
						@Override
						public void onResponse(final T response) {

							try {
								// A non-zero error_code counts as a server-reported failure. If
								// modelClass is not a ResponseObject subtype, this cast throws,
								// and the catch below reports (false, null).
								if (((ResponseObject) response).error_code != 0) {
									// manageError is empty in this class, so recovery depends on
									// an override calling this callback: success re-sends the same
									// request with fresh headers, and failure returns the original
									// error response to the caller.
									manageError((ResponseObject) response, new ResponseCallback() {

										public void handleManagedResult (boolean success, ResponseObject managedResponse) {
											if (success) {
												gsonCallback(_url, method, params, modelClass, callback);
											}
											else {
												if (callback != null) {
													callback.requestCallback(false, response);
												}
											}
										}

										@Override
										public void requestCallback(boolean success, Object result) {
											this.handleManagedResult(success, (ResponseObject)result);
										}
									});
									return;
								}

								if (callback != null) {
									callback.requestCallback(true, response);
								}
							}
							catch (Exception e) {
								Log.e(TAG, "catched exception in gsonCallback: ",e);
								if (callback != null) {
									callback.requestCallback(false, null);
								}
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogHelperFacade.e(SCKVolleyFacade.TAG, _url + " Error", error);

							if (callback != null) {
								callback.requestCallback(false, null);
							}
						}
					}) {
				/**
				 * Get header parameter
				 * @return map of request headers
				 */
				@Override
				public Map<String, String> getHeaders() {

					return authHeaders();
				}
			}, _url);
		}
		else {
			// With a context and no connection the request is never queued and the caller gets
			// (false, null); a null context skips this check and sends anyway.
			LogHelperFacade.w(SCKVolleyFacade.TAG, "cannot call server, connection is turned off");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
		}
	}

	public <T extends ResponseObject> void gsonResponseObjectCallback(final String url, final int method,
																	  final HashMap params, final Class<T> modelClass,
																	  final ResponseCallback<T> callback) {
		// OFFLINE MANAGEMENT
		if (ConnectivityUtils.connectionIsOn(context)) {

			// params become a JSON body rather than form or query parameters.
			final String json = gson.toJson(params, HashMap.class);
			GsonRequest<T> req = new GsonRequest<T>(
					method,
					getApiDomain() + url,
					modelClass,
					json,
					new Response.Listener<T>() {
						@Override
						public void onResponse(final T response) {

							if (response.error_code != 0) {

								// The url is not normalised here, so it must already begin with a
								// slash.
								LogHelperFacade.e(SCKVolleyFacade.TAG, url + " error: " + response);

								manageError(response, new ResponseCallback<T>() {

									public void handleManagedResult (boolean success, T response) {
										if (success) {
											// The retry goes through gsonCallback with the same
											// arguments, so it adds a leading slash if one is
											// missing and uses that method's error handling.
											gsonCallback(url, method, params, modelClass, callback);
										}
										else {
											if (callback != null) {
												callback.requestCallback(false, response);
											}
										}
									}

									@Override
									public void requestCallback(boolean success, T result) {
										this.handleManagedResult(success, result);
									}
								});
								return;
							}

							if (callback != null) {
								callback.requestCallback(true, response);
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogHelperFacade.e(SCKVolleyFacade.TAG, url + " Error", error);

							if (callback != null) {
								callback.requestCallback(false, null);
							}
						}
					}
			) {
				/**
				 * Get header parameter
				 * @return map of request headers
				 */
				@Override
				public Map<String, String> getHeaders() {

					return SCKVolleyFacade.this.authHeaders();
				}
			};

			addToRequestQueue(req, url);
		}
		else {
			LogHelperFacade.w(SCKVolleyFacade.TAG, "cannot call server, connection is turned off");
			if (callback != null) {
				// Offline, the callback gets a synthetic response carrying the
				// No_internet_connection code and a localised message the caller can show, not
				// null.
				ResponseObject rsp = new ResponseObject();
				rsp.error_code = ServerError.No_internet_connection.getCode();
				rsp.error_message = context.getString(R.string.alert_no_internet_connection);

				callback.requestCallback(false, (T) rsp);
			}
		}
	}

	public void initializeGson () {

		// set GSON object
		gson = new GsonBuilder()
				.disableHtmlEscaping()
				.registerTypeAdapter(DateTime.class, new DateTimeTypeSerializerAdapter())
				.registerTypeAdapter(DateTime.class, new DateTimeTypeDeserializerAdapter())
				.excludeFieldsWithModifiers(Modifier.PRIVATE, Modifier.TRANSIENT)
				.setExclusionStrategies(new GsonFieldExclusionStrategy())
				.create();
	}

	/*
	* Handles binary data retrieval
	* */
	public void inputStreamRequestCallback(final String endpoint, final int method, final HashMap params,
										   final ResponseCallback<byte[]> callback) {

		String urlEndpoint =  endpoint;

		// Parameters go into the query string only for GET with a non-null map; each key and value
		// is cast to String, so other value types throw here.
		if (method == Request.Method.GET && params != null) {

			Uri.Builder uriBuilder = Uri.parse(urlEndpoint).buildUpon();
			for (Object key: params.keySet()) {
				uriBuilder.appendQueryParameter((String)key, (String) params.get(key));
			}
			urlEndpoint = uriBuilder.build().toString();
		}

		String _endpoint = getApiDomain() + urlEndpoint;

		// The request is always sent as GET; method only decides whether params are added to the
		// URL.
		addToRequestQueue(new InputStreamVolleyRequest(Request.Method.GET, _endpoint, null,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(final byte[] response) {

						// A null byte array is reported as failure, the same as a network error.
						if (response == null) {
							if (callback != null) {
								callback.requestCallback(false, null);
							}
							return;
						}

						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() {
				return authHeaders();
			}
		}, _endpoint);
	}

	/**
	 * Intentionally empty hook. Callers read success=true from its callback as "recovered, re-send
	 * the request" and false as "give up", so an override must call the callback exactly once for
	 * the caller to hear back.
	 */
	public <T extends ResponseObject> void manageError(T response, ResponseCallback<T> callback) {
	}

	/*
	* Handle FiLE write/read operations
	* */
	protected <T> List<Future<T>> readAllModelsFromFiles() {

		List<Future<T>> results = null;

		try {
			// invokeAll waits at most 60 seconds in total, cancels tasks still running at the
			// deadline, and returns Futures in the order of asyncTasks. An interruption or a null
			// task list ends in the catch, and null is returned.
			results = executorService.invokeAll(asyncTasks, 60, TimeUnit.SECONDS);
		}
		catch (Exception e) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "readAllModelsFromFiles: exception: " + e);
		}

		return results;
	}

	/*
	* Handle FiLE write/read operations
	* */
	public <T> T readModelFromFile(Class<T> modelClass, final String file) {

		if (modelClass == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL ARGUMENT: modelClass");
			return null;
		}

		if (file == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL ARGUMENT: file");
			return null;
		}

		if (this.context == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL STATE: context");
			return null;
		}

		if (!context.getFileStreamPath(file).exists()) {
			LogHelperFacade.w(SCKVolleyFacade.TAG, "ILLEGAL STATE: readModelFromFile file doesn't exist for: " + file);
			return null;
		}

		// A retry count of 1 allows up to two read attempts before the contents are logged.
		return readModelFromFileWithRetry(file, modelClass, 1);
	}

	/*
	* Handle FiLE write/read operations
	* */
	private <T> T readModelFromFileWithRetry(final @NonNull String file, Class<T> modelClass, int retries) {

		// Holding the same String instance that writeModelToFile locks keeps a read from seeing a
		// half-written file, as long as both callers pass that same instance.
		synchronized (file) {

			T dataObject = null;

			try {

				// The password is read fresh on each attempt and must be the one used when the
				// file was written; with no password the file is parsed as plain JSON.
				String password = SCKFacade.getInstance().getAccountPassword();
				// fileContents is an instance field, not a local, so the final failure branch can
				// log the last text read.
				fileContents = FileUtils.convertStreamToString(context.openFileInput(file));

				if (password != null) {
					fileContents = new AESUtilities(password).decrypt(fileContents);
				}
				dataObject = gson.fromJson(fileContents, modelClass);
			}
			catch (Exception e) {
				LogHelperFacade.e(SCKVolleyFacade.TAG, "readModelFromFile exception: " + e.getMessage() + " " + modelClass);

				if (retries > 0) {
					// retry the read operation
					dataObject = readModelFromFileWithRetry(file, modelClass, retries -1);
				}
				else {
					// log the file contents in chunks of 4000 characters
					for (int i = 0; i <= fileContents.length() / 4000; i++) {
						// The contents are logged in 4000-character pieces: a 9000-character
						// string gives 0-4000, 4000-8000 and 8000-9000. An exact multiple such as
						// 8000 adds a final empty piece.
						int start = i * 4000;
						int end = (i + 1) * 4000;
						end = end > fileContents.length() ? fileContents.length() : end;
						LogHelperFacade.e(SCKVolleyFacade.TAG, fileContents.substring(start, end));
					}
				}
			}
			return dataObject;
		}
	}

	/**
	 * Clearing after a batch stops the next readAllModelsFromFiles from re-running the same tasks.
	 */
	protected void removeAllTasks() {

		if (asyncTasks != null) {
			asyncTasks.clear();
		}
	}

	public void removePeripheralFromCache(@Nullable Peripheral peripheral) {

		// This form always persists the change.
		this.removePeripheralFromCache(peripheral, true);
	}

	public void removePeripheralFromCache(@Nullable Peripheral peripheral, boolean writeToFile) {

		// A peripheral without id or btcode is ignored, so callers get no sign that nothing was
		// removed.
		if (peripheral == null || peripheral.id == null || peripheral.btcode == null) {
			return;
		}

		// List removal uses equals, while cache removal uses the btcode key, so the two stay in
		// step only when the list entry and the cache key match.
		this.peripheralList.remove(peripheral);
		this.peripheralCache.remove(peripheral.btcode);

		/* Serialize on file */
		if (writeToFile) {
			LogHelperFacade.i(SCKVolleyFacade.TAG, "removePeripheralFromCache requested with serialize ON");
			// The list is saved through getPeripherals, wrapped in a Peripherals model, to
			// peripherals.json in the background.
			this.writeModelToFile(new Peripherals(this.getPeripherals()), Peripherals.class, "peripherals.json");
		}
	}

	public void removePeripheralGroupFromCache(@Nullable PeripheralGroup peripheralGroup) {

		this.removePeripheralGroupFromCache(peripheralGroup, true);
	}

	public void removePeripheralGroupFromCache(@Nullable PeripheralGroup peripheralGroup, boolean writeToFile) {

		// Groups are keyed by tag, so both id and tag must be set for a removal to happen.
		if (peripheralGroup == null || peripheralGroup.id == null || peripheralGroup.tag == null) {
			return;
		}

		this.peripheralGroupList.remove(peripheralGroup);
		this.peripheralGroupCache.remove(peripheralGroup.tag);

		/* Serialize on file */
		if (writeToFile) {
			LogHelperFacade.i(SCKVolleyFacade.TAG, "removePeripheralGroupFromCache requested with serialize ON");
			// The list is saved through getPeripheralGroups, wrapped in PeripheralGroups, to
			// peripheralGroups.json.
			this.writeModelToFile(new PeripheralGroups(this.getPeripheralGroups()), PeripheralGroups.class, "peripheralGroups.json");
		}
	}

	public void setAccessoryCache(HashMap<String, Accessory> accessoryCache) {
		this.accessoryCache = accessoryCache;
	}

	public void setFirmwareCache(HashMap<String, File> firmwareCache) {
		this.firmwareCache = firmwareCache;
	}

	public void setFirmwareFiles(ArrayList<File> firmwareFiles) {
		this.firmwareFileList = firmwareFiles;
	}

	public void setFirmwares(ArrayList<Firmware> firmwares) {
		this.firmwareList = firmwares;
	}

	public void setPeripheralCache(@NonNull HashMap<String, Peripheral> peripheralCache) {
		this.peripheralCache = peripheralCache;
	}

	public void setPeripheralGroupCache(HashMap<String, PeripheralGroup> peripheralGroupCache) {
		this.peripheralGroupCache = peripheralGroupCache;
	}

	public void setPeripheralGroups(ArrayList<PeripheralGroup> peripheralGroups) {
		this.peripheralGroupList = peripheralGroups;
	}

	public void setPeripherals(@NonNull ArrayList<Peripheral> peripherals) {
		this.peripheralList = peripherals;
	}

	public void setPurchaseItems(ArrayList<SkuDetails> purchaseItems) {
		this.purchaseItemList = purchaseItems;
	}

	public void setUser(@NonNull User user) {

		// A null user ends the whole process, not just this call.
		if (user == null ) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL FATAL ERROR: setting null user in facade");
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
			System.exit(1);
		}

		this.user = user;
	}

	public void start() {

		// Volley.newRequestQueue starts the queue it returns, so this matters only after the queue
		// was stopped; before the first request there is no queue and the call does nothing.
		if (this.requestQueue == null) {
			return;
		}

		this.requestQueue.start();
	}

	public void stringCallback(final String endpoint, final int method, final HashMap<String, String> params,
							   final ResponseCallback<String> callback) {

		String urlEndpoint =  endpoint;

		// For GET with a non-null map, the parameters are appended to the query string, e.g. {q:
		// "x"} gives "?q=x".
		if (method == Request.Method.GET && params != null) {

			Uri.Builder uriBuilder = Uri.parse(urlEndpoint).buildUpon();
			for (String key: params.keySet()) {
				uriBuilder.appendQueryParameter(key, params.get(key));
			}
			urlEndpoint = uriBuilder.build().toString();
		}

		String _endpoint = getApiDomain() + urlEndpoint;

		addToRequestQueue(new StringRequest(method, _endpoint, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {

				if (callback != null) {
					callback.requestCallback(true, response);
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null) {
					callback.requestCallback(false, null);
				}
			}
		}) {

			/**
			 * Set request raw body content.
			 */
			@Override
			public byte[] getBody() {

				// The same parameters are also serialised as the JSON body, using the platform
				// default charset.
				return gson.toJson(params, HashMap.class).getBytes();
			}

			/**
			 * Get header parameter
			 * @return map of request headers
			 */
			@Override
			public Map<String, String> getHeaders() {

				return authHeaders();
			}

			/**
			 * Get post request parameters
			 * @return map of post arguments
			 */
			@Override
			protected Map<String, String> getParams() {

				// Both branches return the same map whatever the method.
				if (method == Request.Method.GET) {
					return params;
				}
				return params;
			}
		}, _endpoint);
	}

	public void stringPostCallback(final String endpoint, final int method, final HashMap<String, Object> params,
								   final ResponseCallback<String> callback) {

		// The endpoint is joined to the domain as given, so it must begin with a slash.
		final String _endpoint = getApiDomain() + endpoint;
		addToRequestQueue(new StringRequest(method, _endpoint, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {

				// An empty body counts as failure, and the empty string is passed back to the
				// callback.
				if (response == null || TextUtils.isEmpty(response)) {
					if (callback != null) {
						callback.requestCallback(false, response);
					}
					return;
				}

				if (callback != null) {
					callback.requestCallback(true, response);
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogHelperFacade.d(SCKVolleyFacade.TAG, _endpoint + " Error: " + error + " params " + gson.toJson(params));
				if (callback != null) {
					callback.requestCallback(false, null);
				}
			}
		}) {

			/**
			 * Set request raw body content. Used when instantiating a StringRequest with POST method.
			 */
			@Override
			public byte[] getBody() {

				// The JSON body is encoded as UTF-8 to match the declared content type below; if
				// the encoding throws, a null body is sent.
				String json = gson.toJson(params, HashMap.class);
				try {
					return json.getBytes("utf-8");
				}
				catch (UnsupportedEncodingException uee) {
					uee.printStackTrace();
					return null;
				}
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			/**
			 * Get header parameter
			 * @return map of request headers
			 */
			@Override
			public Map<String, String> getHeaders() {

				return authHeaders();
			}

			/**
			 * Get post request parameters
			 * @return map of post arguments
			 */
			@Override
			protected Map<String, String> getParams() {

				// Returning null produces no form parameters; the body comes only from getBody.
				return null;
			}

		}, _endpoint);
	}

	public void updateFirmwareCache(final Firmware fw, final File file) {

		int idx = -1;

		// Firmwares and firmware files are parallel lists that share one index. With ids [4, 9],
		// an update for id 9 replaces slot 1 in both lists, and id 12 is appended to both.
		for (int i=0; i<this.getFirmwares().size(); i++) {
			if (this.getFirmwares().get(i).id.compareTo(fw.id) == 0) {
				idx = i;
				break;
			}
		}

		if (idx > -1) {
			this.getFirmwares().set(idx, fw);
			this.getFirmwareFiles().set(idx, file);
		}
		else {
			this.getFirmwares().add(fw);
			this.getFirmwareFiles().add(file);
		}
		// The cache is keyed by the id as decimal text, e.g. id 12 gives "12".
		this.getFirmwareCache().put(Integer.toString(fw.id), file);

		/* Serialize on file */
		LogHelperFacade.i(SCKVolleyFacade.TAG, "updateFirmwareCache requested with serialize ON");
		// Both lists are written to separate files so that reading them back keeps the shared
		// index.
		this.writeModelToFile(new Firmwares(firmwareList), Firmwares.class, "firmwares.json");
		this.writeModelToFile(new Files(firmwareFileList), Files.class, "firmwareFiles.json");
	}

	public void updatePeripheralGroupCache(final PeripheralGroup group, boolean writeToFile) {

		// Only id is checked, but matching and caching use tag; the group's tag must be non-null
		// whenever the list is non-empty.
		if (group == null || group.id == null) {
			LogHelperFacade.i(SCKVolleyFacade.TAG, "not updating cache because peripheral group model is NULL");
			return;
		}

		int idx = -1;

		for (int i = 0; i < this.getPeripheralGroups().size(); i++) {
			// Groups are matched by tag, so an existing entry is replaced in place and a new tag
			// is appended.
			if (this.getPeripheralGroups().get(i).tag.compareTo(group.tag) == 0) {
				idx = i;
				break;
			}
		}
		if (idx > -1) {
			this.getPeripheralGroups().set(idx, group);
		}
		else {
			this.getPeripheralGroups().add(group);
		}
		this.getPeripheralGroupCache().put(group.tag, group);

		/* Serialize on file */
		if (writeToFile) {
			LogHelperFacade.i(SCKVolleyFacade.TAG, "updatePeripheralGroupCache requested with serialize ON");
			this.writeModelToFile(new PeripheralGroups(this.getPeripheralGroups()), PeripheralGroups.class, "peripheralGroups.json");
		}
	}

	/*
	* Handle FiLE write/read operations
	* */
	public <T> void writeModelToFile(final T model, final Class<T> modelClass, final String file) {

		if (modelClass == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL ARGUMENT: modelClass");
			return;
		}

		if (model == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL ARGUMENT: model");
			return;
		}

		if (file == null || file.length() == 0) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL ARGUMENT: file");
			return;
		}
		if (this.context == null) {
			LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL STATE: context");
			return;
		}

		// The write runs on executorService and this method returns at once, so a read made right
		// afterwards can still see the old file.
		executorService.execute(new Runnable() {

			@Override
			public void run() {

				synchronized (file) {

					// The password is read inside the task, so the one current when the task runs,
					// not when it was queued, decides whether the file is encrypted.
					String accountPassword = SCKFacade.getInstance().getAccountPassword();
					FileOutputStream outputStream = null;

					try {
						String result = gson.toJson(model, modelClass);

						// On an empty result the existing file is left unchanged.
						if (TextUtils.isEmpty(result)) {
							LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL STATE: null json generation");
							return;
						}

						if (accountPassword != null) {
							result = new AESUtilities(accountPassword).encrypt(result);

							if (TextUtils.isEmpty(result)) {
								LogHelperFacade.e(SCKVolleyFacade.TAG, "ILLEGAL STATE: null aes encryption result");
								return;
							}
						}
						// MODE_PRIVATE replaces any previous contents; bytes use the platform
						// default charset.
						outputStream = context.openFileOutput(file, Context.MODE_PRIVATE);
						outputStream.write(result.getBytes());
					}
					catch (Exception e) {
						LogHelperFacade.e(SCKVolleyFacade.TAG, "Exception", e);
					}
					finally {
						if (outputStream != null) {
							try {
								outputStream.close();
							}
							catch (Exception e) {
								LogHelperFacade.e(SCKVolleyFacade.TAG, "Exception", e);
							}
						}
					}
					// This runs even after a logged failure or the early returns from inside the
					// try, so it does not prove the write succeeded.
					LogHelperFacade.d(SCKVolleyFacade.TAG, "Written File " + file);
				}
			}
		});
	}

	// endregion

	// ==================================
	// region Callbacks
	// ==================================

	public interface GotAuthTokenCallback {

		public void gotAuthToken();
	}

	// endregion

	// ==================================
	// region CONSTANTS
	// ==================================

	private static final String TAG = "SCKVolleyFacade";
	protected static final String USERS_FILE = "users.json";
	protected static final String PRIVILEGES_FILE = "privileges.json";

	public static final String kFacadeDidLoginNotification = "kFacadeDidLoginNotification";
	public static final String kFacadeDevicesUpdatedNotification = "kFacadeDevicesUpdatedNotification";
	public static final String kFacadePeripheralGroupUpdatedNotification = "kFacadePeripheralGroupUpdatedNotification";
	public static final String kFacadePrivilegesChangedNotification = "kFacadePrivilegesChangedNotification";
	public static final String kFacadePeripheralUpdatedNotification = "kFacadePeripheralUpdatedNotification";
	public static final String kFacadePrivilegeUpdatedNotification = "kFacadePrivilegeUpdatedNotification";

	// endregion

	// ==================================
	// region OBJECTS FOR HTTP REQUESTS
	// ==================================

	private RequestQueue requestQueue;
	/**
	 * Shared between reads so the final failure branch can log the text; reads of different files
	 * run under different locks, so they can overwrite each other's value.
	 */
	private String fileContents;

	/**
	 * Static and public: every instance and every outside caller uses whichever Gson the last
	 * constructor built.
	 */
	public static Gson gson;

	// endregion

	// ==================================
	// region OBJECTS AND CALLBACKS
	// ==================================

	/*
	*   HTTP header names
	*/
	public final String HEADER_AUTHORIZATION = "AUTHORIZATION";
	public final String HEADER_DEVICE_ID = "DEVICE-UNIQUE-ID";
	public final String HEADER_LANGUAGE = "ACCEPT-LANGUAGE";
	public final String HEADER_APP_VERSION = "APP-VERSION";
	public final String HEADER_PROJECT_API_KEY = "PROJECT_API_KEY";
	public final String HEADER_USER_AGENT = "User-Agent";

	/**
	 * When null or empty, getApiDomain uses the built-in domain.
	 */
	public String customApiDomain = null;

	/*
	* Instantiate resources to handle Ghost access
	* */
	public AuthToken ghostAuthToken = null;

	/*
    * Instantiate resources to handle Application Project
    * */
	public Project project = null;
	public int peripheralsCount = 0;
	public int installerPeripheralsCount = 0;

	/*
	* Latest Firmware Data
	* */
	public Firmware latestFirmware = null;
    private Bundle bundle = null;

	/*
	* Instantiate resources to handle Peripheral Group list management
	* */
	private ArrayList<PeripheralGroup> peripheralGroupList = null;

	/*
  	* Instantiate resources to handle Peripheral list management
  	* */
	private ArrayList<Peripheral> peripheralList = null;
	private ArrayList<Privilege> privilegeList = null;
	
	/*
	* Instantiate resources to handle Firmware list management
	* */
	private ArrayList<Firmware> firmwareList = null;
	private ArrayList<File> firmwareFileList = null;

	/*
	* Instantiate resources to handle Peripheral cache management
	* */
	private HashMap<String, Peripheral> peripheralCache = null;
	private HashMap<String /* peripheralGroupList.tag */, PeripheralGroup> peripheralGroupCache = null;
	private HashMap<String /* firmwareList.id */, File> firmwareCache = null;
	private HashMap<String /* Accessory.btcode */, Accessory> accessoryCache = null;

	/*
	* User data
	* */
	private User user = null;

	/*
	* Instantiate Purchase Items data
	* */
	private ArrayList<SkuDetails> purchaseItemList = null;

	/**
	 * Captured once, when this object is constructed.
	 */
	public GApplication app = GApplication.getInstance();

	// endregion

}
