/*
 * Order holds one customer order and moves it between four forms: a JSON object for export, a
 * SQLite row via ContentValues and Cursor, and an Android Parcel. Its nested parts (payment_info,
 * user, loan_application) are kept as JSONObjects in memory and stored as JSON text in the row and
 * the parcel. writeToParcel and the private Parcel constructor must handle the fields in exactly
 * the same order. compareTo sorts orders by id, highest first.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Parcelable, Comparable<Order>{

	/**
	 * Row key; toContentValues writes it to the _id column.
	 */
	public int id;
	/**
	 * Stored as epoch milliseconds in the row and parcel, so it must be non-null before
	 * toContentValues, writeToParcel or toJson is called.
	 */
	public Date date;
	public double amount;
	public JSONObject payment_info;
	public String pic_natid;
	public String pic_wageslip;
	public String pic_photo;
	public String pic_residence;
	public String pic_employer_confirmation;
	/**
	 * Starts at 0, so a new order has a value even if no agent is set.
	 */
	public int agent_id = 0;
	public int submitted = 0;
	public int status;
	public String reference;
	public String signature;
	public String payment_type;
	public JSONObject user;
	public JSONObject loan_application;
	
	public String agent_signature;
	public String witness_signature;

	/**
	 * The three JSON fields start as empty objects so that toString() in toContentValues and
	 * writeToParcel works on a fresh order.
	 */
	public Order()
	{
		payment_info = new JSONObject();
		user = new JSONObject();
		loan_application = new JSONObject();
	}
	
	/**
	 * Builds the export form of the order; nested JSON fields are put in as objects, not as
	 * strings.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject ret = new JSONObject();
		ret.put("id", id);
		// Unlike the row and parcel, which hold milliseconds, the JSON date is a text string from
		// Misc.DBDateFormater.
		ret.put("date", Misc.DBDateFormater.format(date));
		ret.put("amount", amount);
		ret.put("payment_info", payment_info);
		ret.put("pic_natid", pic_natid);
		ret.put("pic_wageslip", pic_wageslip);
		ret.put("pic_photo", pic_photo);
		ret.put("pic_employer_confirmation", pic_employer_confirmation);
		ret.put("agent_id", agent_id);
		ret.put("submitted", submitted);
		ret.put("status", status);
		ret.put("reference", reference);
		ret.put("signature", signature);
		ret.put("agent_signature", agent_signature);
		ret.put("witness_signature", witness_signature);
		// The signature is sent a second time under the key pic_sig.
		ret.put("pic_sig", signature);
		ret.put("payment_type", payment_type);
		ret.put("user", user);
		ret.put("loan_application", loan_application);
		ret.put("pic_residence", pic_residence);
		return ret;
	}
	
	/**
	 * Reads the current cursor row by looking up each column by name, so column order in the query
	 * does not matter. A null cursor gives null.
	 */
	public static Order loadFromCursor(Cursor data, int startcolumn)
	{
		if (data == null) return null;
		Order ret = new Order();
		ret.id = data.getInt(data.getColumnIndex("_id"));
		// The date column holds epoch milliseconds, the same value toContentValues writes.
		ret.date = new Date(data.getLong(data.getColumnIndex("date")));
		ret.amount = data.getDouble(data.getColumnIndex("amount"));
		try {
			ret.payment_info = new JSONObject(data.getString(data.getColumnIndex("payment_info")));
		} catch (JSONException e) {
			e.printStackTrace();
			ret.payment_info = new JSONObject();
		}
		ret.pic_natid = data.getString(data.getColumnIndex("pic_natid"));
		ret.pic_wageslip = data.getString(data.getColumnIndex("pic_wageslip"));
		ret.pic_photo = data.getString(data.getColumnIndex("pic_photo"));
		ret.agent_id = data.getInt(data.getColumnIndex("agent_id"));
		ret.submitted = data.getInt(data.getColumnIndex("submitted"));
		ret.status = data.getInt(data.getColumnIndex("status"));
		ret.reference = data.getString(data.getColumnIndex("reference"));
		ret.signature = data.getString(data.getColumnIndex("signature"));
		ret.payment_type = data.getString(data.getColumnIndex("payment_type"));
		try {
			String jsonstring = data.getString(data.getColumnIndex("user"));
			// A null column gives an empty object instead of a parse attempt.
			if (jsonstring != null)
				ret.user = new JSONObject(jsonstring);
			else ret.user = new JSONObject();
		} catch (JSONException e) {
			e.printStackTrace();
			ret.user = new JSONObject();
		}
		try {
			String jsonstring = data.getString(data.getColumnIndex("loan_application"));
			if (jsonstring != null)
				ret.loan_application = new JSONObject(jsonstring);
			else ret.loan_application = new JSONObject();
		} catch (JSONException e) {
			e.printStackTrace();
			ret.loan_application = new JSONObject();
		}
		ret.pic_residence = data.getString(data.getColumnIndex("pic_residence"));
		ret.pic_employer_confirmation = data.getString(data.getColumnIndex("pic_employer_confirmation"));
		ret.agent_signature = data.getString(data.getColumnIndex("agent_signature"));
		ret.witness_signature = data.getString(data.getColumnIndex("witness_signature"));
		return ret;
	}
	
	/**
	 * Builds the row for insert or update; JSON fields are stored as their text form, and
	 * loadFromCursor parses them back.
	 */
	public ContentValues toContentValues()
	{
		ContentValues ret = new ContentValues();
		ret.put("_id", id);
		ret.put("date", date.getTime());
		ret.put("amount", amount);
		ret.put("payment_info", payment_info.toString());
		ret.put("pic_natid", pic_natid);
		ret.put("pic_wageslip", pic_wageslip);
		ret.put("pic_photo", pic_photo);
		ret.put("pic_employer_confirmation", pic_employer_confirmation);
		ret.put("agent_id", agent_id);
		ret.put("submitted", submitted);
		ret.put("status", status);
		ret.put("reference", reference);
		ret.put("signature", signature);
		ret.put("payment_type", payment_type);
		ret.put("user", user.toString());
		ret.put("loan_application", loan_application.toString());
		ret.put("pic_residence", pic_residence);
		ret.put("pic_employer_confirmation", pic_employer_confirmation);
		ret.put("agent_signature", agent_signature);
		ret.put("witness_signature", witness_signature);
		return ret;
	}
	
    /**
     * The write order here is the read order in Order(Parcel); adding or moving a field means
     * changing both together.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeLong(date.getTime());
        out.writeDouble(amount);
        // JSON fields go in as strings; the reading side parses them and falls back to an empty
        // object on failure.
        out.writeString(payment_info.toString());
        out.writeString(pic_natid);
        out.writeString(pic_wageslip);
        out.writeString(pic_photo);
        out.writeInt(agent_id);
        out.writeInt(submitted);
        out.writeInt(status);
        out.writeString(reference);
        out.writeString(signature);
        out.writeString(payment_type);
        out.writeString(user.toString());
        out.writeString(loan_application.toString());
        out.writeString(pic_residence);
        out.writeString(pic_employer_confirmation);
        out.writeString(agent_signature);
        out.writeString(witness_signature);
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
    
    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    private Order(Parcel in)
    {
    	this.id = in.readInt();
		this.date = new Date(in.readLong());
		this.amount = in.readDouble();
    	try {
			this.payment_info = new JSONObject(in.readString());
		} catch (JSONException e) {
			e.printStackTrace();
			this.payment_info = new JSONObject();
		}
		this.pic_natid = in.readString();
		this.pic_wageslip = in.readString();
		this.pic_photo = in.readString();
		this.agent_id = in.readInt();
		this.submitted = in.readInt();
		this.status = in.readInt();
		this.reference = in.readString();
		this.signature = in.readString();
		this.payment_type = in.readString();
		try {
			this.user = new JSONObject(in.readString());
		} catch (JSONException e) {
			e.printStackTrace();
			this.user = new JSONObject();
		}
        try {
			this.loan_application = new JSONObject(in.readString());
		} catch (JSONException e) {
			e.printStackTrace();
			this.loan_application = new JSONObject();
		}
        this.pic_residence = in.readString();
        this.pic_employer_confirmation = in.readString();
        this.agent_signature = in.readString();
        this.witness_signature = in.readString();
    }
    
    /**
     * Gives descending id order. For example, this.id 3 and o.id 7 return 4, so the order with id
     * 7 sorts first.
     */
    public int compareTo(Order o) {
       return o.id - this.id;
    }
    
    /**
     * 0 means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

}
