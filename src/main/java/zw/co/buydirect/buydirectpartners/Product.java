/*
 * Product is one catalogue entry. fromJson builds it from a server JSON object, toContentValues
 * writes it to SQLite, loadFromCursor reads it back by column position, and it also travels as a
 * Parcel. The partner id is not in the JSON; it is taken from the signed-in user on
 * MyApplication.self. The row holds last_updated as epoch milliseconds and live as 1 or 0, and the
 * cursor and parcel readers convert them back.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Parcelable, Comparable<Product>{

	public int id;
	public int supplier_id;
	public int category_id;
	public int brand_id;
	public String sku;
	public String title;
	public String description;
	public String photo;
	public double price;
	public double discountPrice;
	public int warranty;
	public Date last_updated;
	public boolean live;
	public String availableon;
	public String deliveryorcollection;
	public String varietylabel;
	public String varietylist;
	public String installments;
	public int partner_id;
	public int soldout;
	
	/**
	 * The number of columns loadFromCursor reads, 20.
	 */
	public static int dbcolumns = 20;
		
	public Product()
	{
		
	}
	
	/**
	 * Uses the discount only when it is above zero and below the list price. For example, price
	 * 100 and discount 80 give 80, while discount 0 or 120 gives 100.
	 */
	public double getDisplayPrice()
	{
		if (discountPrice > 0.0 && discountPrice < price)
		{
			return discountPrice;
		}
		return price;
	}
	
	/**
	 * The picture file is named by the product id inside the app's product picture directory, so
	 * id 42 becomes prodPicsDir/42.
	 */
	public File getPicFile()
	{
		File ret = new File(MyApplication.self.prodPicsDir.getPath() + File.separator + String.valueOf(this.id));
		return ret;
	}
	
	/**
	 * Any required key that is missing or has the wrong type throws inside the outer try, which
	 * logs the error and returns null instead of a partly filled product.
	 */
	public static Product fromJson(JSONObject json)
	{
		if (json == null) return null;
		Product ret = new Product();
		
		try {
			ret.id = json.getInt("id");
			// Supplier, category and brand come in as nested objects, and only their id is kept.
			ret.supplier_id = json.getJSONObject("supplier").getInt("id");
			ret.category_id = json.getJSONObject("category").getInt("id");
			ret.brand_id = json.getJSONObject("brand").getInt("id");
			ret.sku = json.getString("sku");
			ret.title = json.getString("title");
			ret.description = json.getString("description");
			ret.photo = json.getString("photo");
			ret.price = json.getDouble("price");
			ret.discountPrice = json.getDouble("discountPrice");
			ret.warranty = json.getInt("warranty");
			ret.last_updated = Misc.parseDBdate(json.getString("last_updated"));
			
			ret.live = json.getBoolean("live");
			ret.availableon = json.getString("availableon");
			ret.deliveryorcollection = json.getString("deliveryorcollection");
			ret.varietylabel = json.getString("varietylabel");
			ret.varietylist = json.getString("varietylist");
			ret.installments = json.getString("installments");
			
			// soldout is optional; if it is absent or unreadable it becomes 0.
			try {
				ret.soldout = json.getInt("soldout");
			} catch (Exception e) {
				ret.soldout = 0;
			}
			
			// Taken from the current app user instead of the JSON; if that lookup throws, for
			// example because no user is loaded, it falls back to 0.
			try {
				ret.partner_id = MyApplication.self.user.partnerId;
			} catch (Exception e) {
				ret.partner_id = 0;
			}
			
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds the row for the products table; last_updated must be non-null.
	 */
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("_id", this.id);
		values.put("supplier_id", this.supplier_id);
		values.put("category_id", this.category_id);
		values.put("brand_id", this.brand_id);
		values.put("sku", this.sku);
		values.put("title", this.title);
		values.put("description", this.description);
		values.put("photo", this.photo);
		values.put("price", this.price);
		values.put("discountPrice", this.discountPrice);
		values.put("warranty", this.warranty);
		values.put("last_updated", this.last_updated.getTime());
		values.put("live", Product.changeBooleanToInt(this.live));
		values.put("availableon", this.availableon);
		values.put("deliveryorcollection", this.deliveryorcollection);
		values.put("varietylabel", this.varietylabel);
		values.put("varietylist", this.varietylist);
		values.put("installments", this.installments);
		values.put("partner_id", this.partner_id);
		values.put("soldout", this.soldout);
		
		return values;
	}
	
	/**
	 * Reads 20 consecutive columns from index start in the same order toContentValues lists them,
	 * so the query's column order must match.
	 */
	public static Product loadFromCursor(Cursor data, int start)
	{
		if (data == null) return null;
		Product ret = new Product();
		int column = start;
		ret.id = data.getInt(column++);
		ret.supplier_id = data.getInt(column++);
		ret.category_id = data.getInt(column++);
		ret.brand_id = data.getInt(column++);
		ret.sku = data.getString(column++);
		ret.title = data.getString(column++);
		ret.description = data.getString(column++);
		ret.photo = data.getString(column++);
		ret.price = data.getDouble(column++);
		ret.discountPrice = data.getDouble(column++);
		ret.warranty = data.getInt(column++);
		ret.last_updated = new Date(data.getLong(column++));
		// Any nonzero value counts as live.
		ret.live = data.getInt(column++) != 0;
		ret.availableon = data.getString(column++);
		ret.deliveryorcollection = data.getString(column++);
		ret.varietylabel = data.getString(column++);
		ret.varietylist = data.getString(column++);
		ret.installments = data.getString(column++);
		ret.partner_id = data.getInt(column++);
		ret.soldout = data.getInt(column++);
		
		return ret;
	}
	
	/**
	 * Entries that fromJson cannot parse are skipped, so the result may be shorter than the array.
	 * An element that is not an object throws JSONException to the caller.
	 */
	public static ArrayList<Product> fromJson(JSONArray arr) throws JSONException
	{
		if (arr == null) return null;
		ArrayList<Product> ret = new ArrayList<Product>();
		for (int i = 0; i < arr.length(); i++)
		{
			Product p = fromJson(arr.getJSONObject(i));
			if (p != null) ret.add(p);
		}
		return ret;
	}
	
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in Product(Parcel).
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(supplier_id);
        out.writeInt(category_id);
        out.writeInt(brand_id);
        out.writeString(sku);
        out.writeString(title);
        out.writeString(description);
        out.writeString(photo);
        out.writeDouble(price);
        out.writeDouble(discountPrice);
        out.writeInt(warranty);
        out.writeLong(last_updated.getTime());
        out.writeInt(Product.changeBooleanToInt(live));
        out.writeString(availableon);
        out.writeString(deliveryorcollection);
        out.writeString(varietylabel);
        out.writeString(varietylist);
        out.writeString(installments);
        out.writeInt(partner_id);
        out.writeInt(soldout);
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
    
    private Product(Parcel in)
    {
    	this.id = in.readInt();
    	this.supplier_id = in.readInt();
    	this.category_id = in.readInt();
    	this.brand_id = in.readInt();
    	this.sku = in.readString();
    	this.title = in.readString();
    	this.description = in.readString();
    	this.photo = in.readString();
    	this.price = in.readDouble();
        this.discountPrice = in.readDouble();
        this.warranty = in.readInt();
        this.last_updated = new Date(in.readLong());
        this.live = in.readInt() != 0;
        this.availableon = in.readString();
        this.deliveryorcollection = in.readString();
        this.varietylabel = in.readString();
        this.varietylist = in.readString();
        this.installments = in.readString();
        this.partner_id = in.readInt();
        this.soldout = in.readInt();
    }

    /**
     * Sorts by title in reverse alphabetical order, ignoring case, then by id highest first. For
     * example, this "apple" against p "Banana" returns a positive value, so Banana comes first.
     * Both titles must be non-null.
     */
    public int compareTo(Product p) {
    	int tcomp = p.title.compareToIgnoreCase(this.title);
    	if (tcomp != 0) return tcomp;
    	return p.id - this.id;
    }
    
    /**
     * Encodes live as 1 or 0 for the row and the parcel.
     */
    private static int changeBooleanToInt(boolean val)
    {
    	return val ? 1 : 0;
    }
    
    private static boolean changeIntToBoolean(int val)
    {
    	return val == 1;
    }
}
