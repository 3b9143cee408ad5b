/*
 * A Retrofit converter that only reads: response bodies become plain strings through fromStream,
 * and toBody returns null.
 */
package com.beldario.appid910.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StringConverter implements Converter {

    static final String LOG_TAG = "StringConverter";
    
    @Override
    public Object fromBody(TypedInput typedInput, Type type) throws ConversionException {
        String text = null;
        try {
            text = fromStream(typedInput.in());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    @Override
    public TypedOutput toBody(Object object) {
        return null; // Nop
    }
    
    /**
     * Typed variant used by the network Helper; an IOException yields null instead of an
     * exception.
     */
    public String fromBody(TypedInput typedInput) throws ConversionException {
        String text = null;
        try {
            Log.d(LOG_TAG, "Point 10");
            text = fromStream(typedInput.in());
        }
        catch (IOException ignored) {
            return null;
        }
        return text;
    }


    /**
     * Reads with the platform default charset and appends the system line separator after every
     * line, including the last. For example, lines "a" and "b" give "a" + sep + "b" + sep, and
     * empty input gives "". Both the stream and the reader are closed even when reading fails.
     */
    public static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String line;
        try {
            while (((line = reader.readLine()) != null)) {
                out.append(line);
                out.append(newLine);
            }
        } finally {
            in.close();
            reader.close();
        }
        return out.toString();
    }
}
