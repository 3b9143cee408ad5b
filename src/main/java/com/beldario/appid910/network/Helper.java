/*
 * Turns a Retrofit response body into text by handing it to StringConverter and logging each step.
 * It returns null when there is nothing to read.
 */
package com.beldario.appid910.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {
    final static String LOG_TAG = "Network Helper";
     public Helper() {}
    
    /**
     * Returns null for a null response, a response without a body, or a failed conversion. A
     * ConversionException is logged and swallowed rather than thrown.
     */
    public String getMyBodyString(Response response) throws IOException {
        if (response == null)
            return null;
        
        Log.d(LOG_TAG, "response = " + response);
        
        String body = null;
        try { 
            StringConverter stringConverter = new StringConverter();
            Log.d(LOG_TAG, "stringConverter = " + stringConverter);        
            TypedInput typedInput = response.getBody();
            Log.d(LOG_TAG, "typedInput = " + typedInput);        
            if (typedInput != null) {
                body = stringConverter.fromBody(typedInput);
                Log.d(LOG_TAG, "body = " + body);   
            }
            if (body != null)
                return body;
        } catch(ConversionException e) {
            Log.d(LOG_TAG, "ConversionException");
        }
        
        return null;
    }
}
