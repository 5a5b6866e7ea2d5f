/*
 * Holds the list of AR elements for one feed and passes it between components either as an Android
 * Parcel or as Gson JSON. Lookups scan the list by element name. JSON output drops each element's
 * resource list through the nested exclusion strategy, while the parcel form keeps every field.
 */
package com.fenmeren.lovecirculo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

import java.util.List;

public class ARDataFeed implements Parcelable {
    private List<ARElement> images;

    public ARDataFeed() {
    }

    /**
     * Linear scan that returns the first element whose id equals the argument, or null when the
     * list is unset or nothing matches.
     */
    public ARElement getByResourceID(String id) {
        if (images != null) {
            for (ARElement arElement : images) {
                if (arElement.getArResId().equals(id))
                    return arElement;
            }
        }
        return null;
    }

    public List<ARElement> getImages() {
        return images;
    }

    public String getJsonArFeed() {
        // A new Gson is built on every call. Output looks like
        // {"images":[{"name":"a","image":"b"}]}, with arResources never written.
        return new GsonBuilder()
                .setExclusionStrategies(new ARExcusionEstrategy()).create()
                .toJson(this);
    }

    public void setImages(List<ARElement> images) {
        this.images = images;
    }

    @Override
    public String toString() {
        return "ARDataFeed{" +
                "images=" + images +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads this back through ARElement.CREATOR, so both sides must
        // stay in step.
        dest.writeTypedList(this.images);
    }

    public static final Creator<ARDataFeed> CREATOR = new Creator<ARDataFeed>() {
        @Override
        public ARDataFeed createFromParcel(Parcel source) {
            return new ARDataFeed(source);
        }

        @Override
        public ARDataFeed[] newArray(int size) {
            return new ARDataFeed[size];
        }
    };

    public ARDataFeed(List<ARElement> images) {
        this.images = images;
    }

    public ARDataFeed(Parcel in) {
        this.images = in.createTypedArrayList(ARElement.CREATOR);
    }

    public static class ARExcusionEstrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Matches on both the declaring class and the field name, so other classes with a
            // field called arResources are still serialized.
            return f.getDeclaringClass() == ARElement.class && f.getName().equals("arResources");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        private ARExcusionEstrategy() {
        }
    }
}
