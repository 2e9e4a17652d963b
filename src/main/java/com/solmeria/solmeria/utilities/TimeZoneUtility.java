/*
 * Looks up a time zone for a latitude and longitude. getTimezoneFromLatLng checks connectivity,
 * builds a request URL for the coordinates and the current time, and runs a TimezoneFetcher on the
 * given pool. The fetcher downloads on the worker thread and posts the body or the error text to a
 * main-thread Handler. That Handler parses the JSON into a TimeZoneItem and calls the listener.
 * The listener is stored in an instance field, so a later call also replaces the listener that
 * pending fetches will report to. When offline, no request is made and the listener is called
 * right away on the caller's thread.
 */
package com.solmeria.solmeria.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.enums.ServerError;
import com.solmeria.solmeria.facade.models.ResponseObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;

public class TimeZoneUtility
{
	private static final String tag = TimeZoneUtility.class.getSimpleName();

	/**
	 * Inner, not static, so the handler can read the outer listener field when the result arrives.
	 */
	private class TimezoneFetcher implements Runnable
	{
		private String url;
		private Handler handler;

		TimezoneFetcher(String url)
		{
			this.url = url;

			// Created on the caller's thread but bound to the main looper, so handleMessage always
			// runs on the main thread.
			handler = new Handler( Looper.getMainLooper() )
			{
				@Override
				public void handleMessage(Message msg)
				{
					String msgString;
					TimeZoneItem responseObject;

					// what: 1 = success, -1 = error
					if (msg.what == 1 && msg.obj != null)
					{
						msgString = (String) msg.obj;
						Log.d(tag, "response: " + msgString);
                        Gson gson = new Gson();
                        // Gson returns null for an empty body, which the else branch turns into an
                        // error item.
                        responseObject = gson.fromJson( msgString, TimeZoneItem.class );
						if ( responseObject != null )
						{
							// error_code 0 marks success; any error message from the API body is
							// copied into the common error field.
							responseObject.error_code = 0;
							responseObject.error_message = responseObject.errorMessage;
						}
						else
						{
							responseObject = new TimeZoneItem();
							responseObject.error_code = -1000;
							responseObject.error_message = null;
						}
					}
					else if (msg.what == -1 && msg.obj != null)
					{
						msgString = (String) msg.obj;
						Log.d(tag, "response error: " + msgString);
						responseObject = new TimeZoneItem();
						responseObject.error_code = -1000;
						responseObject.error_message = msgString;
					}
					else
					{
						responseObject = new TimeZoneItem();
						responseObject.error_code = -1000;
						responseObject.error_message = null;
					}

					// With no listener the result is dropped.
					if ( listener != null )
					{
						listener.gotTimezoneFromLocation( responseObject );
					}
				}
			};
		}

		@Override
		public void run()
		{
			Message msg;
			try
			{
				// Failures inside download(), including closing the stream, are thrown here and
				// reported to the listener on the UI thread.
				msg = handler.obtainMessage( 1, download(url) );
			}
			catch ( Exception ioe )
			{
				LogHelperApp.d( tag, ioe.getLocalizedMessage() );
				// If the exception has no message, obj is null and the handler falls through to
				// the generic -1000 error with a null message.
				msg = handler.obtainMessage( -1, ioe.getLocalizedMessage() );
			}

			handler.sendMessage( msg );
		}
	}

	private String buildTimezoneUrl( double lat, double lng )
	{
		// Coordinates use Double's string form; for example, 45.5 and 9.2 give
		// "location=45.5,9.2".
		String location = "location=" + lat + "," + lng;
		// Seconds since the epoch.
		String timestamp = "timestamp=" + (new Date().getTime()/1000);

		return "https://maps.googleapis.com/maps/api/timezone/json?" +
				location + "&" + timestamp +
				"&sensor=false&key=YOUR_API_KEY";
	}

	/** A method to download json data from url */
	private String download(String url) throws IOException
	{
		// Reads the whole body line by line and joins the lines without line breaks.
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try
		{
			URL curl = new URL(url);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) curl.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuilder sb = new StringBuilder();

			String line = "";
			while ((line = br.readLine()) != null) sb.append(line);

			data = sb.toString();

			// Closing the reader also closes the stream, so the close in finally acts on an
			// already closed stream.
			br.close();
		}
		catch (Exception e)        {
			LogHelperApp.d(tag, e.toString());
			// Every failure, including a bad URL or an HTTP error from getInputStream, reaches the
			// caller as an IOException.
			throw new IOException(e.getLocalizedMessage(), e);
		}
		finally
		{
			if ( iStream != null ) iStream.close();
			if ( urlConnection != null ) urlConnection.disconnect();
		}
		return data;
	}

	public interface ITimezoneListener
	{
		void gotTimezoneFromLocation(@NonNull TimeZoneItem response);
	}

	/**
	 * Field names match the JSON keys directly; error_code and error_message come from
	 * ResponseObject.
	 */
	public class TimeZoneItem extends ResponseObject
	{
		public int dstOffset;
		public int rawOffset;
		public String status;
		public String timeZoneId;
		public String timeZoneName;
		public String errorMessage;
	}

	private ITimezoneListener listener;
	/**
	 * Results always arrive through the listener, never as a return value.
	 */
	public void getTimezoneFromLatLng(@NonNull final Context context, double lat, double lng, @NonNull final ExecutorService pool, @Nullable final ITimezoneListener listener)
	{
		this.listener = listener;

		if ( !ConnectivityUtils.connectionIsOn(context) )
		{
			LogHelperFacade.w( tag, "cannot call server, connection is turned off" );

			if ( listener != null )
			{
				TimeZoneItem responseObject = new TimeZoneItem();
				// The no-internet code and localised text replace a network round trip.
				responseObject.error_code = ServerError.No_internet_connection.getCode();
				responseObject.error_message = context.getString(R.string.alert_no_internet_connection);

				listener.gotTimezoneFromLocation( responseObject );
			}

			return;
		}

		String url = buildTimezoneUrl(lat, lng);

		// The pool runs the download; the result comes back through the main-thread handler.
		pool.execute(new TimezoneFetcher(url));
	}
}
