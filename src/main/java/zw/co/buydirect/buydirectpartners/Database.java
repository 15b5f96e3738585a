/*
 * Opens the SQLite file "data.db" at schema version 4 and keeps its five tables in shape: brands,
 * categorys, products, orders and order_items. On a fresh install, onCreate builds every table
 * through createTables. On an upgrade, onUpgrade adds the missing columns to orders for stored
 * versions 1 to 3. For a stored version of 4 or more, it drops all five tables and rebuilds them
 * through the same createTables.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class Database extends SQLiteOpenHelper {
	
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
	 * the stored value as oldVersion. Any change to the CREATE statements in createTables needs a
	 * matching branch in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 4;
	
	public Database(Context context) {
        // The file is not opened here; it is opened on the first getWritableDatabase or
        // getReadableDatabase call, which also runs onCreate or onUpgrade.
        super(context, "data.db", null, DATABASE_VERSION);
    }
	
	@Override
    public void onCreate(SQLiteDatabase database) {
		// Runs only when the file does not exist yet, so a new install gets all the version-4
		// orders columns directly and never passes through the ALTER branches.
		createTables(database);
    }
	
	
	@Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (oldVersion == newVersion)
			return;
		
		// A version 1 file gains the employer confirmation column and, as versions 2 and 3 do, the
		// two signature columns.
		if(oldVersion == 1){
			database.execSQL("ALTER TABLE orders ADD COLUMN pic_employer_confirmation TEXT");
			database.execSQL("ALTER TABLE orders ADD COLUMN agent_signature TEXT");
			database.execSQL("ALTER TABLE orders ADD COLUMN witness_signature TEXT");
		}
		else{
			// Versions 2 and 3 already have pic_employer_confirmation, so only the two signature
			// columns are added; for example, oldVersion 3 runs exactly these two ALTER
			// statements.
			if (oldVersion < 4) {
				database.execSQL("ALTER TABLE orders ADD COLUMN agent_signature TEXT");
				database.execSQL("ALTER TABLE orders ADD COLUMN witness_signature TEXT");
			}else{
				// Reached when the stored version is 4 or more; every row in all five tables,
				// orders included, is lost.
				try {
					database.execSQL("DROP TABLE IF EXISTS brands");
					database.execSQL("DROP TABLE IF EXISTS categorys");
					database.execSQL("DROP TABLE IF EXISTS products");
					database.execSQL("DROP TABLE IF EXISTS orders");
					database.execSQL("DROP TABLE IF EXISTS order_items");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Placed outside the try so the tables are rebuilt even when a DROP throws.
				createTables(database);
			}
		}
    }

    /**
     * All five statements share one try, so an SQLException in one of them skips the tables after
     * it and is only printed. The orders column list here must end up matching what the onUpgrade
     * ALTER statements produce.
     */
    private final void createTables (SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE `brands` (" +
                    "`_id` INTEGER PRIMARY KEY," +
                    "`title` TEXT," +
                    "`logo` TEXT, " +
			        "`partner_id` INTEGER)");

            database.execSQL("CREATE TABLE `categorys` (" +
                    "`_id` INTEGER PRIMARY KEY," +
                    "`title` TEXT, " +
			        "`partner_id` INTEGER)");

            database.execSQL("CREATE TABLE `products` (" +
                    "`_id` INTEGER PRIMARY KEY," +
                    "`supplier_id` INTEGER," +
                    "`category_id` INTEGER," +
                    "`brand_id` INTEGER," +
                    "`sku` TEXT," +
                    "`title` TEXT," +
                    "`description` TEXT," +
                    "`photo` TEXT," +
                    "`price` REAL," +
                    "`discountPrice` REAL," +
                    "`warranty` INTEGER," +
                    "`last_updated` INTEGER," +
                    "`live` INTEGER," +
                    "`availableon` TEXT," +
                    "`deliveryorcollection` TEXT," +
                    "`varietylabel` TEXT," +
                    "`varietylist` TEXT," +
                    "`installments` TEXT, " +
                    "`partner_id` INTEGER," +
			        "`soldout` INTEGER)");

            // Includes pic_employer_confirmation, agent_signature and witness_signature, the three
            // columns onUpgrade adds, so fresh and upgraded files share the same orders columns.
            database.execSQL("CREATE TABLE `orders` (" +
                    "`_id` INTEGER PRIMARY KEY," +
                    "`date` INTEGER, " +
                    "`amount` REAL," +
                    "`payment_info` TEXT," +
                    "`pic_natid` TEXT," +
                    "`pic_wageslip` TEXT," +
                    "`pic_photo` TEXT, " +
                    "`agent_id` INTEGER," +
                    "`submitted` INTEGER," +
                    "`status` INTEGER," +
                    "`reference` TEXT," +
                    "`signature` TEXT," +
                    "`payment_type` TEXT," +
                    "`user` TEXT," +
                    "`loan_application` TEXT," +
                    "`pic_residence` TEXT," +
                    "`pic_employer_confirmation` TEXT, " +
			        "`agent_signature` TEXT, " +
			        "`witness_signature` TEXT, " +
			        "`partner_id` INTEGER)");

            database.execSQL("CREATE TABLE `order_items` (" +
                    "`_id` INTEGER PRIMARY KEY," +
                    "`order_id` INTEGER," +
                    "`product_id` INTEGER," +
                    "`quantity` INTEGER," +
                    "`price` REAL," +
                    "`variety_id` TEXT, " +
			        "`partner_id` INTEGER)");
        }catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
