/*
 * Fetches a file by HTTP GET with a token authorization header and writes it to the app cache
 * directory under the given name, as a Callable to run off the main thread. call returns the
 * written File on success. It returns null when the server answers anything but 200, when the
 * thread is interrupted during the copy, or when any exception occurs. Streams and the connection
 * are closed in finally on every path.
 */
package com.solmeria.solmeria.facade.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Downloads a firmware file into the app cache directory.
 */

public class DownloadFirmwareTask implements Callable<File> {

    private static final String TAG = "DownloadFirmwareTask";

    private Context context;
    private String url;
    private String authToken;
    private String fileName;
    private Handler handler;

    public DownloadFirmwareTask(Context context, String url, String authToken, String fileName) {
        this.context = context;
        this.url = url;
        this.authToken = authToken;
        this.fileName = fileName;
        // Handler bound to the main looper
        handler =
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        int what = message.what;
                    }
                };
    }

    @Override
    public File call() {
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();

            SCKFacade.getInstance();

            // Sent as "token " followed by authToken in the AUTHORIZATION header.
            connection.setRequestProperty("AUTHORIZATION", "token " + authToken);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogHelperFacade.e(TAG, "Server returned HTTP " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
                return null;
            }

            connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // FileOutputStream truncates an existing file of the same name, so a repeat download
            // replaces the old copy.
            File file = new File(context.getCacheDir(), fileName);
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            int count;
            // Copies in 4096-byte chunks until read returns -1 at end of stream; a 10000-byte file
            // takes writes of 4096, 4096 and 1808 bytes.
            while ((count = input.read(data)) != -1) {

                // stop if the thread was interrupted
                if (Thread.currentThread().isInterrupted()) {
                    input.close();
                    return null;
                }
                output.write(data, 0, count);
            }

            LogHelperFacade.d(TAG, "download firware finished");
            return file;
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, is logged and falls through to
            // return null.
            LogHelperFacade.e(TAG, "Exception", e);
        } finally {
            // Close failures are ignored so that disconnect still runs.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

}
