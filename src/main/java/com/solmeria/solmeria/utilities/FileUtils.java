/*
 * Reads a file stream into one string using the platform default charset.
 */
package com.solmeria.solmeria.utilities;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {


    public static String convertStreamToString(FileInputStream inputStream) throws IOException {

        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine strips line terminators and none are added back, so lines a and b come out as
        // ab.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
}
