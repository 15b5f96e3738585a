/*
 * Product category with an id, title and owning partner id, converted between server JSON, a
 * database cursor or ContentValues row, and Android parcels, and sortable by title.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable,Comparable<Category> {
    public int id;
    public String title;
    public int partner_id;

    public static Category fromJson(JSONObject jo) {
        if (jo==null) return null;
        Category m = new Category();
        try {
            // A missing or mistyped id, title or partner.Id makes this return null rather than a
            // partial category.
            m.id = jo.getInt("id");
            m.title = jo.getString("title");
            m.partner_id = jo.getJSONObject("partner").getInt("Id");
            return m;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Category loadFromCursor(Cursor c) {
        if(c==null) return null;
        Category m = new Category();
        // Expects the cursor's first three columns to be id, title and partner_id, in that order,
        // matching toContentValues.
        m.id = c.getInt(0);
        m.title = c.getString(1);
        m.partner_id = c.getInt(2);
        return m;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id",id);
        cv.put("title",title);
        cv.put("partner_id",partner_id);
        return cv;
    }

    public static ArrayList<Category> fromJson(JSONArray ja) throws JSONException {
        if (ja==null) return null;
        ArrayList<Category> ms = new ArrayList<Category>();
        for (int i = 0; i < ja.length(); i++) {
            // A non-object element throws out of the whole call; a bad category object is only
            // skipped.
            JSONObject jo = ja.getJSONObject(i);
            Category m = fromJson(jo);
            if (m!=null) ms.add(m);
        }
        return ms;
    }

    public int compareTo(Category m) {
        // Receiver and argument are swapped, so titles sort descending, case-insensitively, then
        // by descending id.
        int d = m.title.compareToIgnoreCase(title);
        if (d!=0) return d;
        return m.id - id;
    }

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must write fields in the order the Parcel constructor reads them.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(partner_id);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel source) { return new Category(source); }
        public Category[] newArray(int size) {return new Category[size];}
    };

    private Category(Parcel in) {
        id = in.readInt();
        title = in.readString();
        partner_id = in.readInt();
    }

    public Category() {}
}
