/*
 * Checks network.Helper.getMyBodyString against Retrofit Response objects built by hand. A body is
 * read line by line and rejoined with the platform line separator after every line. A missing
 * response, a missing body or a stream that fails to open gives null.
 */
package com.beldario.appid910.network;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/** getMyBodyString: the body as lines, null for no response, no body or a failed read. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void readsTheBodyOrGivesNull() throws IOException {
        Helper helper = new Helper();
        String sep = System.getProperty("line.separator");
        // The CRLF input comes back with every line ended by the system separator, including the
        // last one, which had none.
        assertEquals("a" + sep + "b" + sep, helper.getMyBodyString(response(new TypedByteArray(null, "a\r\nb".getBytes()))));
        assertNull(helper.getMyBodyString(null));
        assertNull(helper.getMyBodyString(response(null)));
        // The read fails when the stream is opened, and the IOException becomes null rather than
        // propagating.
        assertNull(helper.getMyBodyString(response(new TypedByteArray(null, new byte[0]) {
            @Override
            public InputStream in() throws IOException {
                throw new IOException("read failed");
            }
        })));
    }

    private static Response response(TypedInput body) {
        return new Response("http://mt.mapdata.example/x", 200, "OK", Collections.emptyList(), body);
    }
}
