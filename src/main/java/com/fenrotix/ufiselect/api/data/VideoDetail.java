/*
 * Carries one video's details and moves them three ways. The Parcel constructor and writeToParcel
 * move them across Android Parcels, getData turns them into a ListItem, and getJSONObject and
 * toString write them as org.json output. The JSON output leaves out point, so only the parcel and
 * ListItem paths carry it.
 */
package com.fenrotix.ufiselect.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetail implements Parcelable{

    public String imgUrl = "";
    public String title = "";
    public String uid = "";
    public String owner = "";
	public String description = "";
    public String publishedAt = "";
	public int viewCount = 0;
	public int duration = 0;
	public int likeCount = 0;
	public int hateCount = 0;
    public int point = 0;

    /**
     * Leaves the defaults: empty strings and zero counts.
     */
    public VideoDetail() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: six strings, then five ints. Reordering
     * either side without the other shifts every later field.
     */
    public VideoDetail(Parcel in) {
        imgUrl = in.readString();
        title = in.readString();
        uid = in.readString();
        owner = in.readString();
        description = in.readString();
        publishedAt = in.readString();
        viewCount = in.readInt();
        duration = in.readInt();
        likeCount = in.readInt();
        hateCount = in.readInt();
        point = in.readInt();
    }

    /**
     * Returns 0 because the parcel holds only strings and ints, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(imgUrl);
        out.writeString(title);
        out.writeString(uid);
        out.writeString(owner);
        out.writeString(description);
        out.writeString(publishedAt);
        out.writeInt(viewCount);
        out.writeInt(duration);
        out.writeInt(likeCount);
        out.writeInt(hateCount);
        out.writeInt(point);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild objects from a Parcel.
     * newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<VideoDetail> CREATOR = new Parcelable.Creator<VideoDetail>() {
        public VideoDetail createFromParcel(Parcel in) {
            return new VideoDetail(in);
        }

        public VideoDetail[] newArray(int size) {
            return new VideoDetail[size];
        }
    };

    @Override
    public String toString() {

        JSONObject jsonObj = getJSONObject();
        if(jsonObj != null){
            return jsonObj.toString();
        }else{
            return "";
        }
    }

    /**
     * Copies fields into a new ListItem of type ITEM_TYPE_VIDEO_YOUTUBE. publishedAt fills both
     * publishedAt and lastWatchedAt, viewCount goes into videoCount, and follow is set to 0.
     * description, likeCount and hateCount are not carried over.
     */
    public ListItem getData() {
        ListItem ret = new ListItem();
        ret.type = ListItem.ITEM_TYPE_VIDEO_YOUTUBE;
        ret.imgUrl = imgUrl;
        ret.title = title;
        ret.uid = uid;
        ret.owner = owner;
        ret.publishedAt = publishedAt;
        ret.lastWatchedAt = publishedAt;
        ret.duration = duration;
        ret.videoCount = viewCount;
        ret.follow = 0;
        ret.point = point;
        return ret;
    }

    /**
     * org.json's put throws the checked JSONException. On that exception the method prints the
     * trace and returns null, which toString turns into an empty string. point is not written.
     */
    public JSONObject getJSONObject() {

        JSONObject jsonObj = new JSONObject();
        try{
            jsonObj.put("imgUrl", imgUrl);
            jsonObj.put("title", title);
            jsonObj.put("uid", uid);
            jsonObj.put("owner", owner);
            jsonObj.put("description", description);
            jsonObj.put("publishedAt", publishedAt);
            jsonObj.put("viewCount", viewCount);
            jsonObj.put("duration", duration);
            jsonObj.put("likeCount", likeCount);
            jsonObj.put("hateCount", hateCount);
        }catch(JSONException e){
            e.printStackTrace();
            jsonObj = null;
        }

        return jsonObj;
    }
}
