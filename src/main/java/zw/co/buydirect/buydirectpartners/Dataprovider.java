package zw.co.buydirect.buydirectpartners;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public final class Dataprovider extends ContentProvider {
	
	/**
	 * Each value is used as an index into names and locks and as the UriMatcher code, so it must
	 * equal the position of its name in names.
	 */
	public static final int TABLE_SUPPLIERS = 0;
	public static final int TABLE_CATEGORYS = 1;
	public static final int TABLE_BRANDS = 2;
	public static final int TABLE_PRODUCTS = 3;
	public static final int TABLE_ORDERS = 4;
	public static final int TABLE_ORDER_ITEMS = 5;
	
	public static final int QUERY_LAST_UPDATED = 6;
	public static final int QUERY_PRODUCTS_FULL = 7;
	public static final int QUERY_ORDER_ITEMS_FULL = 8;
	
	/**
	 * The URIs below resolve only if the provider is registered under this same authority string.
	 */
	public static final String authority = Dataprovider.class.getCanonicalName();
	
	/**
	 * The order must match the codes above; for example, index 3 is "products" because
	 * TABLE_PRODUCTS is 3.
	 */
	public static final String[] names = {"suppliers","categorys","brands","products","orders","order_items","query_last_updated","query_products_full","query_order_items_full"};
	
	private static UriMatcher uriMatcher;
	
	private Database datastore;
	private SQLiteDatabase database_rw;
	
	/**
	 * Holds the same handle as database_rw so the static helpers can run without a provider
	 * instance; it is null until onCreate has run.
	 */
	private static SQLiteDatabase staticDatabase;
	
	/**
	 * One monitor per entry of names, indexed by code, so operations on different tables do not
	 * block each other.
	 */
	private Object[] locks;
	
	
	public static final Uri uri_suppliers = Uri.parse("content://" + authority + "/" + names[TABLE_SUPPLIERS]);
	public static final Uri uri_categorys = Uri.parse("content://" + authority + "/" + names[TABLE_CATEGORYS]);
	public static final Uri uri_brands = Uri.parse("content://" + authority + "/" + names[TABLE_BRANDS]);
	public static final Uri uri_products = Uri.parse("content://" + authority + "/" + names[TABLE_PRODUCTS]);
	public static final Uri uri_orders = Uri.parse("content://" + authority + "/" + names[TABLE_ORDERS]);
	public static final Uri uri_order_items = Uri.parse("content://" + authority + "/" + names[TABLE_ORDER_ITEMS]);
	public static final Uri uri_last_updated = Uri.parse("content://" + authority + "/" + names[QUERY_LAST_UPDATED]);
	public static final Uri uri_products_full = Uri.parse("content://" + authority + "/" + names[QUERY_PRODUCTS_FULL]);
	public static final Uri uri_order_items_full = Uri.parse("content://" + authority + "/" + names[QUERY_ORDER_ITEMS_FULL]);
	
	@Override
	public boolean onCreate() {
		
		datastore = new Database(getContext());
		// Opening the database here runs Database.onCreate or onUpgrade when they are needed,
		// before any URI is served.
		database_rw = datastore.getWritableDatabase();
		
		staticDatabase = database_rw;
		
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		locks = new Object[names.length];
		// Creating the lock and registering the URI with the same i is what keeps each match code
		// equal to its array index.
		for (int i = 0; i < names.length; i++) {
			locks[i] = new Object();
			uriMatcher.addURI(authority, names[i], i);
		}
		
		return true;
	}

	@Override
	public void shutdown() {
        database_rw.close();
        datastore.close();
    }

    /**
     * Reads every row into a MatrixCursor with getString, so each value, REAL and INTEGER columns
     * included, is stored as a String. The original cursor is closed whether or not copying
     * succeeds. A null input, or an SQLException while copying, gives null.
     */
    private final Cursor copyCursor(Cursor originalCursor) {
        MatrixCursor newcursor = null;
        if (originalCursor != null) {
            try {
                int columnCount = originalCursor.getColumnCount();
                String[] columnNames = new String[columnCount];
                for (int i = 0; i < columnCount; i++)
                    columnNames[i] = originalCursor.getColumnName(i);
                newcursor = new MatrixCursor(columnNames);
                while (originalCursor.moveToNext()) {
                    Object[] obj = new Object[columnCount];
                    for (int i = 0; i < columnCount; i++)
                        obj[i] = originalCursor.getString(i);
                    newcursor.addRow(obj);
                }
            }catch (SQLException e) {
                e.printStackTrace();
                if (newcursor != null) {
                    newcursor.close();
                    newcursor = null;
                }
            }
            originalCursor.close();
        }
        return newcursor;
    }

	/**
	 * setTables accepts a plain table name or a whole join expression. No GROUP BY or HAVING is
	 * used, and limit is passed as a string such as "1". The result is a detached copy, or null
	 * when the query throws.
	 */
	private final Cursor _query(String tables, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(tables);
			cursor = qb.query(database_rw,projection,selection,selectionArgs,null,null,sortOrder,limit);
			cursor = copyCursor(cursor);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return cursor;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		// A URI that matches nothing gives UriMatcher.NO_MATCH, which falls to the default case
		// and returns null.
		int id = uriMatcher.match(uri);
		
		
		Cursor cursor = null;
		switch (id) {
		
		case TABLE_SUPPLIERS:
		case TABLE_CATEGORYS:
		case TABLE_BRANDS:
		case TABLE_PRODUCTS:
		case TABLE_ORDERS:
		case TABLE_ORDER_ITEMS:
			synchronized (locks[id]) {
				cursor = _query(names[id], projection, selection, selectionArgs, sortOrder, null);
			}
			break;
			
		case QUERY_LAST_UPDATED:
			synchronized (locks[TABLE_PRODUCTS]) {
				// Ignores the caller's projection and selection and returns at most one row: the
				// largest last_updated among products whose partner_id equals the current user's
				// partner id.
				cursor = _query(names[TABLE_PRODUCTS], new String[]{"last_updated"}, "partner_id=" + MyApplication.self.user.partnerId, null, "last_updated desc", "1");
			}
			break;
			
		case QUERY_PRODUCTS_FULL:
			// Locks are always taken in the order products, brands, order_items; the order-items
			// join below keeps that same order, so the two joins cannot deadlock on each other.
			synchronized (locks[TABLE_PRODUCTS]) {
				synchronized (locks[TABLE_BRANDS]) {
					// A LEFT OUTER JOIN keeps products that have no matching brand. Both tables
					// have _id, title and partner_id, so the caller's projection and selection
					// must qualify those columns with a table name.
					cursor = _query(names[TABLE_PRODUCTS] + " LEFT OUTER JOIN " + names[TABLE_BRANDS] + " ON (" + names[TABLE_PRODUCTS] + ".brand_id=" + names[TABLE_BRANDS] + "._id)", projection, selection, selectionArgs, null, null);
				}
			}
			break;
			
		case QUERY_ORDER_ITEMS_FULL:
			synchronized (locks[TABLE_PRODUCTS]) {
				synchronized (locks[TABLE_BRANDS]) {
					synchronized (locks[TABLE_ORDER_ITEMS]) {
						// Joins each order item to its product, then that product to its brand, so
						// an item keeps its row even when the product or brand is absent.
						cursor = _query(names[TABLE_ORDER_ITEMS] + " LEFT OUTER JOIN " + 
								names[TABLE_PRODUCTS] + " ON (" + names[TABLE_ORDER_ITEMS] + ".product_id=" + names[TABLE_PRODUCTS] + "._id) " + 
								"LEFT OUTER JOIN " + names[TABLE_BRANDS] + " ON (" + names[TABLE_PRODUCTS] + ".brand_id=" + names[TABLE_BRANDS] + "._id)", projection, selection, selectionArgs, null, null);
					}
				}
			}
			break;
			
		default:
			break;
		}
		
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, matched or not.
		return null;
	}

	/**
	 * The row count from delete is not passed on; this returns 0 whether or not any rows were
	 * removed.
	 */
	private final int _delete(String table, String selection,
			String[] selectionArgs) {
		try {
			database_rw.delete(table,selection,selectionArgs);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Runs DELETE FROM for every entry of names, the query names included, through staticDatabase,
	 * so it works only after onCreate. Each statement has its own try, so a name that fails is
	 * printed and the loop moves on. No locks are taken.
	 */
	public static int deleteAllTables() {
		for (int i = 0; i < names.length; i++) {
			try {
				staticDatabase.execSQL("DELETE FROM " + names[i]);
			}catch(SQLException e){
                e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Same as deleteAllTables but skips only orders; order_items is still cleared.
	 */
	public static int deleteAllTablesExceptOrders() {
		for (int i = 0; i < names.length; i++) {
			if (i == TABLE_ORDERS)
				continue;
			try {
				staticDatabase.execSQL("DELETE FROM " + names[i]);
			}catch(SQLException e){
                e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int cnt;
		int id = uriMatcher.match(uri);
		switch(id){
			case TABLE_SUPPLIERS:
			case TABLE_CATEGORYS:
			case TABLE_BRANDS:
			case TABLE_PRODUCTS:
			case TABLE_ORDERS:
			case TABLE_ORDER_ITEMS:
				synchronized (locks[id]) {
					cnt = _delete(names[id],selection,selectionArgs);
				}
				break;
			default:
				cnt = 0;
		}
		return cnt;
	}

	private final Uri _insert(String table, ContentValues values) {
		Uri uri = null;
		try {
			// SQLiteDatabase.insert returns -1 on a failed insert instead of throwing, and that -1
			// ends up in the returned URI.
			long rowid = database_rw.insert(table, null, values);
			uri = Uri.parse("content://" + authority  +  "/" + table + "/" + rowid);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return uri;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the six table codes insert; the three query codes and unmatched URIs return null.
		int id = uriMatcher.match(uri);
		Uri newuri = null;
		switch(id){
			case TABLE_SUPPLIERS:
			case TABLE_CATEGORYS:
			case TABLE_BRANDS:
			case TABLE_PRODUCTS:
			case TABLE_ORDERS:
			case TABLE_ORDER_ITEMS:
				synchronized (locks[id]) {
					newuri = _insert(names[id],values);
				}
				break;
			default:
				newuri = null;
		}
		return newuri;
	}

	private final int _update(String table, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		try {
			// count is the number of rows changed; it stays 0 if update throws.
			count = database_rw.update(table, values, selection, selectionArgs);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return count;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
		int cnt;
		// The three query codes and unmatched URIs fall to the default case and report 0 rows.
		int id = uriMatcher.match(uri);
		
		switch(id){
		case TABLE_SUPPLIERS:
		case TABLE_CATEGORYS:
		case TABLE_BRANDS:
		case TABLE_PRODUCTS:
		case TABLE_ORDERS:
		case TABLE_ORDER_ITEMS:
			synchronized (locks[id]) {
				cnt = _update(names[id],values,selection,selectionArgs);
			}
			break;
		default:
			cnt = 0;
		}
		return cnt;
	}

}
