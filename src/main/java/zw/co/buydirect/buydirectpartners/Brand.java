/*
 * Brand record with an id, title, logo and owning partner id, moved between server JSON, a
 * database cursor or ContentValues row, and Android parcels. The array reader keeps the brands
 * that parse and drops the rest, and compareTo orders brands by title.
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

public class Brand implements Parcelable,Comparable<Brand> {
    public int id;
    public String title;
    public String logo;
    public int partner_id;

    public static Brand fromJson(JSONObject jo) {
        if (jo==null) return null;
        Brand m = new Brand();
        try {
            // Any missing or mistyped field, including partner.Id, lands in the catch and gives
            // null instead of a partial brand.
            m.id = jo.getInt("id");
            m.title = jo.getString("title");
            m.logo = jo.getString("logo");
            m.partner_id = jo.getJSONObject("partner").getInt("Id");
            return m;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Brand loadFromCursor(Cursor c, int i) {
        if(c==null) return null;
        Brand m = new Brand();
        // Reads four consecutive columns from index i in the order toContentValues writes them:
        // id, title, logo, partner_id.
        m.id = c.getInt(i++);
        m.title = c.getString(i++);
        m.logo = c.getString(i++);
        m.partner_id = c.getInt(i++);
        return m;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id",id);
        cv.put("title",title);
        cv.put("logo",logo);
        cv.put("partner_id",partner_id);
        return cv;
    }

    public static ArrayList<Brand> fromJson(JSONArray ja) throws JSONException {
        if (ja==null) return null;
        ArrayList<Brand> ms = new ArrayList<Brand>();
        for (int i = 0; i < ja.length(); i++) {
            // A non-object element throws JSONException out of the whole call, unlike a bad brand
            // object, which is just skipped.
            JSONObject jo = ja.getJSONObject(i);
            Brand m = fromJson(jo);
            if (m!=null) ms.add(m);
        }
        return ms;
    }

    public int compareTo(Brand m) {
        // Argument and receiver are swapped, so titles sort in descending case-insensitive order,
        // with ties broken by descending id.
        int d = m.title.compareToIgnoreCase(title);
        if (d!=0) return d;
        return m.id - id;
    }

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor below.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(logo);
        dest.writeInt(partner_id);
    }

    public static final Parcelable.Creator<Brand> CREATOR = new Parcelable.Creator<Brand>() {
        public Brand createFromParcel(Parcel source) { return new Brand(source); }
        public Brand[] newArray(int size) {return new Brand[size];}
    };

    private Brand(Parcel in) {
        id = in.readInt();
        title = in.readString();
        logo = in.readString();
        partner_id = in.readInt();
    }

    public Brand() {}
}
