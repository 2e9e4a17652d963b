/*
 * Appends timestamped log lines to a single text file on device storage, through a singleton that
 * is created on first use. getInstance sets the static file and the instance the first time it is
 * called. After that, writeLog appends one line per call, recreates the file if it has gone
 * missing, and deletes it once it grows past logMaxSize megabytes. deleteLog is public and is also
 * used by writeLog's size check.
 */
package com.solmeria.passepartout.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * writes log lines to a .txt file on device storage
 */
public class StorageLogger {
    
    private static final String logTag = StorageLogger.class.getSimpleName();
    
    private static StorageLogger instance = null;
    private static File logFile;
    
    public static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
    public static SimpleDateFormat sdf_hour = new SimpleDateFormat("HH:mm:ss.SSS");
    
    public static boolean enableScanLog = false;
    
    /**
     * maximum log file size in megabytes
     */
    public static int logMaxSize = 5;

    /**
     * Sets logFile before the instance exists. createNewFile leaves an existing file in place, so
     * new lines are appended to earlier ones. The finally block builds the instance even when file
     * creation throws, so callers always get a non-null result.
     */
    public static StorageLogger getInstance() {
        if (instance == null) {
            try {
                logFile = new File("/sdcard/SolmeriaLog.txt");
                logFile.createNewFile();
            } catch (FileNotFoundException ex) {
                LogHelperLib.e(logTag, "cannot find log on storage", ex);
            } catch (IOException ex) {
                LogHelperLib.e(logTag, "cannot create log on storage", ex);
            } finally {
                instance = new StorageLogger();
            }
        }
        
        return instance;
    }

    public void deleteLog() {
        try {
            boolean deleted = logFile.delete();
            LogHelperLib.d(logTag, "deleted log file on storage? " + deleted);
        } catch (Exception ex) {
            LogHelperLib.e(logTag, "cannot delete log on storage", ex);
        }
    }
    
    public void writeLog(String message, String tag) {
        try {
            
            // File.length() is 0 for a missing file, so a missing file falls through to the next
            // branch. With the default of 5, the limit is 5 * 1048576 = 5242880 bytes. Past that
            // limit the file is deleted and this message is dropped, and the next call recreates
            // the file.
            if (logFile.length() > logMaxSize * 1048576) {
                deleteLog();
                return;
                
            } else if (!logFile.exists()) {
                boolean created = logFile.createNewFile();
                if (!created) {
                    LogHelperLib.e(logTag, "cannot create new log on storage at path: " + logFile.getAbsolutePath());
                }
            }
            
            // Opens the file in append mode so existing lines are kept. Each line reads date | tag
            // | message and ends with CRLF.
            try (FileOutputStream fOut = new FileOutputStream(logFile, true);
                 OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                myOutWriter.append(String.format("%s | %s | %s\r\n", sdf.format(new Date()), tag, message));
                myOutWriter.close();
                fOut.close();
            }
            
        } catch (IOException ex) {
            LogHelperLib.e(logTag, "cannot write log on storage", ex);
        }
    }
}
