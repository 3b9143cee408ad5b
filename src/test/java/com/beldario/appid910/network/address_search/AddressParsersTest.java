/*
 * Feeds hand-written geocoder JSON to BingResultParser and YandexResultParser, with map borders
 * saved in preferences, and checks which AddressItems survive. Points inside the borders are kept
 * and points outside are dropped. A structurally empty answer gives an empty list, and empty or
 * truncated JSON gives null.
 */
package com.beldario.appid910.network.address_search;

import static org.junit.Assert.*;

import com.beldario.appid910.helper.PrefsIoUtil;
import com.beldario.appid910.map_module.search.AddressItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The geocoder answers: points outside the map borders dropped, empty or bad input null. */
@RunWith(RobolectricTestRunner.class)
public class AddressParsersTest {

    @Test
    public void bothParsersKeepOnlyPointsOnTheMap() {
        // The map: latitude 40..50, longitude 10..20.
        String[][] borders = {{"left", "10"}, {"right", "20"}, {"bottom", "40"}, {"top", "50"}};
        for (String[] border : borders) {
            // These are the same border keys MapHelpersTest saves for isPointInMap.
            PrefsIoUtil.setString("map_border_" + border[0], border[1]);
        }
        BingResultParser bing = new BingResultParser();
        // Bing coordinates are [latitude, longitude]: In falls inside, Out has them swapped and
        // falls outside, and NoPoint has no geocodePoints.
        List<AddressItem> items = bing.parseBingAddress("{\"resourceSets\":[{\"resources\":["
                + "{\"name\":\"In\",\"geocodePoints\":[{\"coordinates\":[45.5,15.5]}]},"
                + "{\"name\":\"Out\",\"geocodePoints\":[{\"coordinates\":[15.5,45.5]}]},{\"name\":\"NoPoint\"}]}]}");
        assertEquals(2, items.size());
        assertPoint("In", items.get(0));
        // A resource without a point is still kept, addressed by its name.
        assertEquals("NoPoint", items.get(1).getAddress());
        assertTrue(bing.parseBingAddress("{\"resourceSets\":[]}").isEmpty());
        assertNull(bing.parseBingAddress(""));
        // Truncated JSON yields null, not an exception.
        assertNull(bing.parseBingAddress("{\"resourceSets\":["));

        YandexResultParser yandex = new YandexResultParser();
        items = yandex.parseYandexAddress("{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + member("In", "15.5 45.5") + "," + member("Out", "45.5 15.5") + "]}}}");
        // Here only the member inside the borders is kept; Out is dropped.
        assertEquals(1, items.size());
        assertPoint("In", items.get(0)); // pos is "longitude latitude"
        assertTrue(yandex.parseYandexAddress("{\"response\":{}}").isEmpty());
        assertNull(yandex.parseYandexAddress(""));
        assertNull(yandex.parseYandexAddress("{\"response\":"));
    }

    @Test
    public void yandexParserKeepsMembersThatLackNestedKeys() {
        // Four members with fewer and fewer keys missing yield three items, and no missing key
        // makes the parse fail.
        List<AddressItem> items = new YandexResultParser().parseYandexAddress("{\"response\":{\"GeoObjectCollection\":"
                + "{\"featureMember\":[{},{\"GeoObject\":{}},{\"GeoObject\":{\"metaDataProperty\":{}}},"
                + "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{}},\"Point\":{}}}]}}}");
        assertEquals(3, items.size());
    }

    /**
     * The parsed item must sit at latitude 45.5, longitude 15.5, whichever parser produced it.
     */
    private static void assertPoint(String address, AddressItem item) {
        assertEquals(address, item.getAddress());
        assertEquals(45.5, item.getLatitude(), 1e-9);
        assertEquals(15.5, item.getLongitude(), 1e-9);
    }

    /**
     * Builds one featureMember with the given geocoder text and pos string.
     */
    private static String member(String text, String pos) {
        return "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"" + text
                + "\"}},\"Point\":{\"pos\":\"" + pos + "\"}}}";
    }
}
