/*
 * OrderItem is one line of an order: which product, how many, at what price and which variety. It
 * converts to JSON, to a ContentValues row and to a Parcel, and loads from a cursor by column
 * position. Lists of items become a JSONArray through toJsonArray.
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

public class OrderItem implements Parcelable, Comparable<OrderItem>{

	public static int dbcolumns = 7;
	
	public int id;
	public int order_id;
	public int product_id;
	public int quantity;
	public double price;
	public String variety_id;
	
	public OrderItem()
	{
		
	}
	
	public JSONObject toJson() throws JSONException
	{
		JSONObject ret = new JSONObject();
		ret.put("id", this.id);
		ret.put("order_id", this.order_id);
		ret.put("product_id", this.product_id);
		ret.put("quantity", this.quantity);
		ret.put("price", this.price);
		ret.put("variety_id", this.variety_id);
		return ret;
	}
	
	/**
	 * Converts each item in list order; an empty list gives an empty array.
	 */
	public static JSONArray toJsonArray(ArrayList<OrderItem> input) throws JSONException
	{
		JSONArray ret = new JSONArray();
		for (OrderItem i : input)
		{
			ret.put(i.toJson());
		}
		return ret;
	}
	
	/**
	 * Reads six consecutive columns starting at index start, in the order id, order_id,
	 * product_id, quantity, price, variety_id, so the query must return its columns in that order.
	 */
	public static OrderItem loadFromCursor(Cursor data, int start)
	{
		if (data == null) return null;
		OrderItem ret = new OrderItem();
		int column = start;
		ret.id = data.getInt(column++);
		ret.order_id = data.getInt(column++);
		ret.product_id = data.getInt(column++);
		ret.quantity = data.getInt(column++);
		ret.price = data.getDouble(column++);
		ret.variety_id = data.getString(column++);
		return ret;
	}
	
	public ContentValues toContentValues()
	{
		ContentValues ret = new ContentValues();
		ret.put("_id", this.id);
		ret.put("order_id", this.order_id);
		ret.put("product_id", this.product_id);
		ret.put("quantity", this.quantity);
		ret.put("price", this.price);
		ret.put("variety_id", this.variety_id);
		return ret;
	}

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in OrderItem(Parcel).
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(order_id);
        out.writeInt(product_id);
        out.writeInt(quantity);
        out.writeDouble(price);
        out.writeString(variety_id);
    }

    public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {
        public OrderItem createFromParcel(Parcel in) {
            return new OrderItem(in);
        }

        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };
    
    private OrderItem(Parcel in)
    {
    	this.id = in.readInt();
    	this.order_id = in.readInt();
    	this.product_id = in.readInt();
    	this.quantity = in.readInt();
    	this.price = in.readDouble();
        this.variety_id = in.readString();
    }

    /**
     * Gives descending id order. For example, this.id 2 and o.id 5 return 3, so item 5 sorts
     * first.
     */
    public int compareTo(OrderItem o) {
    	return o.id - this.id;
    }

}
