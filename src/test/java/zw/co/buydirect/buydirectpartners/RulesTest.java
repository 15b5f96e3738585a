/*
 * Checks the helpers the screens rely on: loan payment maths, money and date formatting, field
 * checks, API replies, cart merging and totals, model JSON with cursor and parcel round trips,
 * bitmap decoding, database upgrades, the bank list and the branch reader. Most checks call the
 * helpers directly. olderDatabase writes a data.db at an earlier schema version so that opening
 * Database runs its upgrade.
 */
package zw.co.buydirect.buydirectpartners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import zw.co.buydirect.buydirectpartners.model.Bank;
import zw.co.buydirect.buydirectpartners.model.Finance;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTest {

	@Test
	public void financeGivesSpreadsheetPaymentsAndCopesWithAZeroRate() {
		// Payment on 1000 over 12 periods at 2% is about -94.56 per period; the sign is negative
		// because the money is paid out.
		assertEquals(-94.56, Finance.pmt(0.02, 12, 1000), 0.005);
		// The first period's principal is the payment less interest of 0.02 × 1000 = 20, so -94.56
		// + 20 = -74.56.
		assertEquals(-74.56, Finance.ppmt(0.02, 1, 12, 1000), 0.005);
		// Adding up the principal parts of all 12 periods gives back the whole -1000.
		double principal = 0;
		for (int per = 1; per <= 12; per++)
			principal += Finance.ppmt(0.02, per, 12, 1000);
		assertEquals(-1000, principal, 1e-6);
		// At a zero rate the payment is a plain share, 1000 / 4 = 250, with no division by the
		// rate.
		assertEquals(-250, Finance.pmt(0, 4, 1000), 0);
		assertEquals(-250, Finance.ppmt(0, 3, 4, 1000), 0);
	}

	@Test
	public void miscFormatsMoneyAndDatesAndChecksFields() throws Exception {
		// formatMoney adds a dollar sign and a thousands separator; formatInputMoney gives only
		// two decimals.
		assertEquals("$1,234.50", Misc.formatMoney(1234.5));
		assertEquals("1234.50", Misc.formatInputMoney(1234.5));
		// A date parsed from the database format prints back in the same form.
		Date date = Misc.parseDBdate("2001-01-12T08:49:43");
		assertEquals("2001-01-12T08:49:43", Misc.DBDateFormater.format(date));
		// Two nulls compare equal; a string compared with null does not.
		assertTrue(Misc.stringCompare(null, null));
		assertFalse(Misc.stringCompare("a", null));

		EditText empty = new EditText(MyApplication.self);
		EditText filled = new EditText(MyApplication.self);
		// An empty value fails and sets an error on the field, and a filled value passes. With
		// false as the first argument, a filled value still fails but no error is set.
		assertFalse(Misc.validateField(true, MyApplication.self, "", empty));
		assertNotNull(empty.getError());
		assertTrue(Misc.validateField(true, MyApplication.self, "x", filled));
		assertFalse(Misc.validateField(false, MyApplication.self, "x", filled));
		assertNull(filled.getError());

		// callApi gives null for a reply that is not JSON, such as a picture, and callApiList
		// gives null for an unknown token. A refused single call returns the server's JSON with
		// its message.
		assertNull(Misc.callApi("https://api.example:8443/pics/none.png"));
		assertNull(Misc.callApiList("https://api.example:8443/api/v2/config/list?token=unknown"));
		assertEquals("User not authenticated", Misc.callApi("https://api.example:8443/api/v2/orders/list?token=unknown").getString("message"));
	}

	private static Product product(String json) throws Exception {
		return Product.fromJson(new JSONObject(json));
	}

	@Test
	public void theCartMergesByProductAndTotalsDisplayPrices() throws Exception {
		Cart cart = new Cart();
		Product tv = Syncer.getDefaultCashloanProduct();
		tv.id = 101;
		tv.price = 500;
		tv.discountPrice = 450;
		Product cash = Syncer.getDefaultCashloanProduct();
		// The two adds of product 101 merge into one line of quantity 2 and keep the first
		// variety; the two cash adds merge into one line of quantity 300.
		cart.add(tv, new Brand(), "1", "Black");
		cart.add(tv, new Brand(), "2", "White");
		cart.addWithQuantity(cash, new Brand(), "", "", 250);
		cart.addWithQuantity(cash, new Brand(), "", "", 50);
		assertEquals(2, cart.items.size());
		assertEquals(2, cart.productsList.size());
		assertEquals("1", cart.items.get(0).variety_id);
		// Worked totals: 2 × 450 discount price = 900 for product 101, plus 300 cash units at 1
		// each, gives 1200. The item count adds units: 2 + 300 = 302.
		assertEquals(1200, cart.getTotal(), 0);
		assertEquals(300, cart.getCashTotal(), 0);
		assertEquals(900, cart.getProductTotal(101), 0);
		assertEquals(302, cart.getTotalItems());

		// A discount above the price, or a discount of zero, is ignored, and the display price
		// falls back to 500.
		tv.discountPrice = 600;
		assertEquals(500, tv.getDisplayPrice(), 0);
		tv.discountPrice = 0;
		assertEquals(500, tv.getDisplayPrice(), 0);
	}

	@Test
	public void modelsReadJsonAndSurviveCursorsAndParcels() throws Exception {
		signIn();
		JSONArray products = new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()))).getJSONArray("products");
		// An object holding only an id is appended, and fromJson on the array must still give four
		// products.
		products.put(new JSONObject("{\"id\": 9}"));
		assertEquals(4, Product.fromJson(products).size());
		Product phone = Product.fromJson(products).get(2);
		assertEquals(7, phone.partner_id);
		// varietylist is kept as its JSON text.
		assertEquals("[{\"id\":1,\"title\":\"Black\"},{\"id\":2,\"title\":\"White\"}]", phone.varietylist);
		assertEquals(0, product("{\"id\":0,\"supplier\":{\"id\":1},\"category\":{\"id\":1},\"brand\":{\"id\":1},\"sku\":\"\",\"title\":\"t\","
				+ "\"description\":\"\",\"photo\":\"\",\"price\":1,\"discountPrice\":0,\"warranty\":0,\"last_updated\":\"2001-01-12T08:49:43\","
				+ "\"live\":true,\"availableon\":\"Cash\",\"deliveryorcollection\":\"\",\"varietylabel\":\"\",\"varietylist\":[],\"installments\":[]}").soldout);
		// A brand without a partner reads as null, while a category takes partner_id from the Id
		// key of its partner.
		assertNull(Brand.fromJson(new JSONObject("{\"id\":1,\"title\":\"A\",\"logo\":\"\"}")));
		assertEquals(7, Category.fromJson(new JSONObject("{\"id\":1,\"title\":\"A\",\"partner\":{\"Id\":7}}")).partner_id);

		// Storing the phone and its brand lets the product and brand helpers read them back with
		// the same title, date and live flag.
		MyApplication.self.getContentResolver().insert(Dataprovider.uri_products, phone.toContentValues());
		MyApplication.self.getContentResolver().insert(Dataprovider.uri_brands, Brand.fromJson(new JSONObject("{\"id\":3,\"title\":\"Savanna Mobile\",\"logo\":\"\",\"partner\":{\"Id\":7}}")).toContentValues());
		Product stored = product(103);
		assertEquals(phone.title, stored.title);
		assertEquals(phone.last_updated, stored.last_updated);
		assertTrue(stored.live);
		assertEquals("Savanna Mobile", brand(103).title);

		// The last-updated query gives one row whose first column is a time in milliseconds.
		Cursor last = MyApplication.self.getContentResolver().query(Dataprovider.uri_last_updated, null, null, null, null);
		assertTrue(last.moveToFirst());
		assertEquals(Misc.parseDBdate("2026-11-03T10:00:00").getTime(), last.getLong(0));
		last.close();
		// An unknown path under the provider's authority gives null, not a cursor.
		assertNull(MyApplication.self.getContentResolver().query(android.net.Uri.parse("content://" + Dataprovider.authority + "/nothing"), null, null, null, null));

		int id = insertOrder("parcel", "loan", "/a.jpg", null, null, "/s.png");
		// In the joined items query, product columns follow the OrderItem.dbcolumns item columns
		// and brand columns follow both, so each loader is given that offset.
		Cursor c = MyApplication.self.getContentResolver().query(Dataprovider.uri_order_items_full, null, "order_items.order_id=" + id, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Phone 5", Product.loadFromCursor(c, OrderItem.dbcolumns).title);
		assertEquals("Savanna Mobile", Brand.loadFromCursor(c, OrderItem.dbcolumns + Product.dbcolumns).title);
		c.close();

		c = MyApplication.self.getContentResolver().query(Dataprovider.uri_orders, null, "_id=" + id, null, null);
		c.moveToFirst();
		Order order = Order.loadFromCursor(c, 0);
		c.close();
		Parcel parcel = Parcel.obtain();
		order.writeToParcel(parcel, 0);
		// The parcel position is reset to 0 after writing; otherwise the creator would read from
		// the end of the data.
		parcel.setDataPosition(0);
		Order copy = Order.CREATOR.createFromParcel(parcel);
		assertEquals("parcel", copy.reference);
		assertEquals("parcel", order.toContentValues().getAsString("reference"));
		assertEquals("/s.png", copy.signature);
		assertEquals("Jane", copy.payment_info.getString("firstname"));
		assertEquals(order.date, copy.date);
		JSONObject sent = copy.toJson();
		// toJson sends the signature under the key pic_sig.
		assertEquals("/s.png", sent.getString("pic_sig"));
	}

	@Test
	public void picturesAreDecodedAtThePowerOfTwoClosestToTheirBounds() throws Exception {
		String path = picture("big.png");
		// Both loads finish in the background, as the loading flag shows. The 16 bound decodes at
		// width 16 and the 100 bound at width 64.
		BmpCache.InMemoryBmp small = BmpCache.loadInMemoryBmp(path, 16, 16);
		BmpCache.InMemoryBmp fitting = BmpCache.loadInMemoryBmp(path, 100, 100);
		waitFor(() -> !small.loading && !fitting.loading);
		assertEquals(16, small.bmp.getWidth());
		assertEquals(64, fitting.bmp.getWidth());
		// A second request with the same path and bounds returns the cached instance.
		assertTrue(BmpCache.loadInMemoryBmp(path, 16, 16) == small);
	}

	/** A data.db of an older version, with one order, as the schema stood before the given columns. */
	private static void olderDatabase(int version, String... missing) {
		// Deletes the current data.db first so the older file takes its place.
		MyApplication.self.deleteDatabase("data.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(MyApplication.self.getDatabasePath("data.db"), null);
		String columns = "_id INTEGER PRIMARY KEY, date INTEGER, amount REAL, payment_info TEXT, pic_natid TEXT, pic_wageslip TEXT, pic_photo TEXT,"
				+ " agent_id INTEGER, submitted INTEGER, status INTEGER, reference TEXT, signature TEXT, payment_type TEXT, user TEXT,"
				+ " loan_application TEXT, pic_residence TEXT, pic_employer_confirmation TEXT, agent_signature TEXT, witness_signature TEXT, partner_id INTEGER";
		// Each missing column is cut out together with its leading comma and TEXT type, so only
		// TEXT columns can be removed this way.
		for (String column : missing)
			columns = columns.replace(", " + column + " TEXT", "");
		db.execSQL("CREATE TABLE orders (" + columns + ")");
		// The row with _id 5 and reference kept is the one the upgrade must preserve.
		db.execSQL("INSERT INTO orders (_id, date, reference, payment_info) VALUES (5, 0, 'kept', '{}')");
		// The version stamped here decides which upgrade steps Database runs when it opens the
		// file.
		db.setVersion(version);
		db.close();
	}

	@Test
	public void theDatabaseUpgradesFromVersionsOneTwoAndThreeKeepingRows() throws Exception {
		// Once the start has stored the cash loan product, nothing else opens data.db.
		waitFor(() -> count(Dataprovider.uri_products, "_id=0") == 1);
		for (int version = 1; version <= 3; version++) {
			// Version 1 also lacks pic_employer_confirmation; versions 2 and 3 lack only the two
			// signature columns.
			if (version == 1)
				olderDatabase(1, "pic_employer_confirmation", "agent_signature", "witness_signature");
			else
				olderDatabase(version, "agent_signature", "witness_signature");
			// Opening through Database upgrades the file to version 4 and keeps the row, and the
			// new witness_signature column reads as null.
			SQLiteDatabase db = new Database(MyApplication.self).getWritableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM orders", null);
			assertTrue(c.moveToFirst());
			Order order = Order.loadFromCursor(c, 0);
			assertEquals("kept", order.reference);
			assertNull(order.witness_signature);
			c.close();
			assertEquals(4, db.getVersion());
			db.close();
		}
	}

	@Test
	public void banksListTheirNamesAndBranches() {
		assertEquals("ZB BANK", Bank.getBankNames().get(0));
		// Bank names are unique: a set built from the list is as large as the list.
		assertEquals(Bank.getBankNames().size(), new java.util.HashSet<>(Bank.getBankNames()).size());
		// Branch lookup ignores case. all returns every branch, 352 of them, and an unknown name
		// returns an empty list.
		assertEquals(94, Bank.getBranchies("zb bank").size());
		// A branch prints as its name followed by its code in brackets.
		assertEquals("FIRST STREET RETAIL (04112)", Bank.getBranchies("ZB BANK").get(0).toString());
		assertEquals(352, Bank.getBranchies("all").size());
		assertTrue(Bank.getBranchies("none").isEmpty());
	}

	@Test
	public void branchReaderPrintsOneBankLineARow() throws Exception {
		// The test writes BranchReader's input at this fixed path and removes it afterwards.
		File csv = new File("/Users/devuser/Desktop/banks_data.csv");
		// made is set only when the folder is missing, and then names the top folder that mkdirs
		// will create.
		File made = csv.getParentFile().exists() ? null : new File("/Users");
		csv.getParentFile().mkdirs();
		Files.write(csv.toPath(), "CBZ, Main Street ,6100\nZB BANK,Avondale,04113\n".getBytes());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured so the printed lines can be compared; the finally block
		// restores it even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			BranchReader.main();
		} finally {
			System.setOut(out);
			csv.delete();
			// Deletes each folder that was created, from the deepest one up to just below the
			// filesystem root.
			if (made != null)
				for (File dir = csv.getParentFile(); !dir.equals(made.getParentFile()); dir = dir.getParentFile())
					dir.delete();
		}
		// Each CSV row prints one add line with its fields trimmed of spaces; platform line
		// endings are turned into newlines before the comparison.
		assertEquals("banks.add(new Bank(\"CBZ\",\"Main Street\",\"6100\"));\nbanks.add(new Bank(\"ZB BANK\",\"Avondale\",\"04113\"));\n",
				printed.toString().replace(System.lineSeparator(), "\n"));
	}
}
