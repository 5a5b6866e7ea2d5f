/*
 * Checks ARDataFeed three ways: its JSON output, its lookup by resource id, and that a Parcel
 * round trip keeps its content. Each test builds its elements with element().
 */
package com.fenmeren.lovecirculo.model;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ARDataFeedTest {

    /**
     * Builds an element from an id, a target image path and any number of resource entries.
     */
    private static ARElement element(String id, String image, String... resources) {
        ARElement element = new ARElement();
        element.setArResId(id);
        element.setArTarget(image);
        element.setArResources(Arrays.asList(resources));
        return element;
    }

    @Test
    public void feedWritesJsonWithoutResourcesAndFindsById() {
        ARDataFeed feed = new ARDataFeed(Arrays.asList(element("a", "/x.jpg", "v.mp4"), element("b", "/y.jpg")));
        // The expected JSON gives each element's name and image in input order and leaves out the
        // resources list.
        assertEquals("{\"images\":[{\"name\":\"a\",\"image\":\"/x.jpg\"},{\"name\":\"b\",\"image\":\"/y.jpg\"}]}", feed.getJsonArFeed());
        assertEquals("/y.jpg", feed.getByResourceID("b").getArTarget());
        // An unknown id, and any id looked up in an empty feed, give null.
        assertNull(feed.getByResourceID("c"));
        assertNull(new ARDataFeed().getByResourceID("a"));
    }

    @Test
    public void feedSurvivesAParcel() {
        ARDataFeed feed = new ARDataFeed(Collections.singletonList(element("a", "/x.jpg", "v1.mp4", "v2.mp4")));
        Parcel parcel = Parcel.obtain();
        feed.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The round trip is judged by comparing toString() output, so it only catches differences
        // that toString() shows.
        assertEquals(feed.toString(), ARDataFeed.CREATOR.createFromParcel(parcel).toString());
        parcel.recycle();
    }
}
