/*
 * Describes one AR target as an id, a target image reference and a list of resource strings. Gson
 * serializes these under the keys name, image and arResources, and they are written to a Parcel in
 * a fixed field order.
 */
package com.fenmeren.lovecirculo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ARElement implements Parcelable {

    @SerializedName("name")
    private String arResId;
    @SerializedName("image")
    private String arTarget;
    @SerializedName("arResources")
    private List<String> arResources;

    public ARElement() {
    }

    public String getArResId() {
        return arResId;
    }

    public List<String> getArResources() {
        return arResources;
    }

    public String getArTarget() {
        return arTarget;
    }

    /**
     * Throws when the list is null or the position is outside 0..size-1, just as List.get does.
     */
    public String getResource(int position) {
        return arResources.get(position);
    }

    public void setArResId(String arResId) {
        this.arResId = arResId;
    }

    public void setArResources(List<String> arResources) {
        this.arResources = arResources;
    }

    public void setArTarget(String arTarget) {
        this.arTarget = arTarget;
    }

    @Override
    public String toString() {
        return "ARElement{" +
                "arResId='" + arResId + '\'' +
                ", arTarget='" + arTarget + '\'' +
                ", arResources=" + arResources +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of id, target, then resources must match the reads in the Parcel
        // constructor; changing only one side shifts every field.
        dest.writeString(this.arResId);
        dest.writeString(this.arTarget);
        dest.writeStringList(this.arResources);
    }

    public static final Creator<ARElement> CREATOR = new Creator<ARElement>() {
        @Override
        public ARElement createFromParcel(Parcel source) {
            return new ARElement(source);
        }

        @Override
        public ARElement[] newArray(int size) {
            return new ARElement[size];
        }
    };

    public ARElement(Parcel in) {
        this.arResId = in.readString();
        this.arTarget = in.readString();
        // A resource list that was written as null comes back as null here.
        this.arResources = in.createStringArrayList();
    }
}
