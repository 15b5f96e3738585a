/*
 * Drives the checkout screens under Robolectric: the cart list, the choice of payment method, the
 * loan and cash forms, the completion screen and the signature pad. Tests fill the shared cart on
 * MyApplication.self, start a screen, then read the intent that screen started and build the next
 * screen from it. Each step must therefore start its successor before the test looks. complete
 * builds the completion screen, waits until its home button is enabled, and reads the newest order
 * row back from the content provider. It keeps that screen in done so a test can recreate it
 * later.
 */
package zw.co.buydirect.buydirectpartners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CheckoutTest extends AppTest {

	/** The order saved last. */
	private static Order savedOrder() {
		// Sorting by _id descending puts the highest id first, and that row is taken as the order
		// saved last; loadFromCursor reads its columns from offset 0.
		Cursor c = MyApplication.self.getContentResolver().query(Dataprovider.uri_orders, null, null, null, "_id desc");
		// Fails the test when the orders table is empty, instead of reading from an empty cursor.
		assertTrue(c.moveToFirst());
		Order order = Order.loadFromCursor(c, 0);
		c.close();
		return order;
	}

	/** The screen that saved the order last. */
	private static ActivityController<ActCheckoutComplete> done;

	/** Runs the screen that the continue step started, until it has saved the order. */
	private static Order complete(Activity form) throws Exception {
		// The form starts the completion screen for a result, so it is taken from the for-result
		// queue, not the plain started-activity queue.
		Intent next = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(ActCheckoutComplete.class.getName(), next.getComponent().getClassName());
		// Stored in the static field so a test can recreate this same screen afterwards and check
		// that it does not save a second time.
		done = Robolectric.buildActivity(ActCheckoutComplete.class, next).setup();
		// The checks that follow rely on the home button being enabled only after the save has
		// finished.
		waitFor(() -> done.get().findViewById(R.id.home_button).isEnabled());
		assertTrue(MyApplication.self.cart.items.isEmpty());
		return savedOrder();
	}

	@Test
	public void theCartChangesQuantitiesAndTotal() throws Exception {
		ActMain main = startMain();
		syncFromScreen(main);
		// Both lines add product 103 with different varieties; the cart merges them into one line
		// of quantity 2 and keeps the first variety.
		MyApplication.self.cart.add(product(103), brand(103), "1", "Black");
		MyApplication.self.cart.add(product(103), brand(103), "2", "White");
		MyApplication.self.cart.add(product(101), brand(101), "", "");
		main.findViewById(R.id.cart).performClick();
		// Runs the queued main-looper work so the cart fragment is shown before its list is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = (ListView) shown(main).getView().findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Worked total: product 101 alone shows $450.00 elsewhere, so the merged line of two 103s
		// adds 400, or 200 each, and 400 + 450 = 850.
		assertEquals("$850.00", ((TextView) main.findViewById(R.id.total)).getText().toString());

		// Row 0 is the merged 103 line, added first; getView builds a fresh row whose buttons act
		// on the live cart.
		ViewGroup phone = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("2", ((TextView) phone.findViewById(R.id.qty)).getText().toString());
		phone.findViewById(R.id.plus).performClick();
		assertEquals(3, MyApplication.self.cart.items.get(0).quantity);
		// The three presses take the quantity from 3 to 2, 1 and 0. At zero the line is removed,
		// not kept empty, which leaves only product 101.
		phone.findViewById(R.id.minus).performClick();
		phone.findViewById(R.id.minus).performClick();
		phone.findViewById(R.id.minus).performClick();
		assertEquals(1, MyApplication.self.cart.items.size());
		assertEquals(101, MyApplication.self.cart.productsList.get(0).id);
		// The total view is updated through the main looper, so the looper is idled before $450.00
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("$450.00", ((TextView) main.findViewById(R.id.total)).getText().toString());
	}

	@Test
	public void checkoutRefusesAMixedCartAndALoanPastTheCredit() throws Exception {
		ActMain main = startMain();
		syncFromScreen(main);
		MyApplication.self.cart.add(product(101), brand(101), "", "");
		MyApplication.self.cart.add(product(102), brand(102), "", "");
		main.gotoCart();
		// A cart holding products 101 and 102 together is refused: a dialog shows and no screen
		// starts.
		shadowOf(main).clickMenuItem(R.id.checkout);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		MyApplication.self.cart.clear();
		MyApplication.self.cart.add(product(101), brand(101), "", "");
		// With only product 101 in the cart, the same menu item opens the method choice.
		shadowOf(main).clickMenuItem(R.id.checkout);
		Intent method = shadowOf(main).getNextStartedActivity();
		assertEquals(ActCheckoutMethod.class.getName(), method.getComponent().getClassName());

		ActCheckoutMethod choice = Robolectric.buildActivity(ActCheckoutMethod.class, method).setup().get();
		assertEquals("$450.00", ((TextView) choice.findViewById(R.id.total)).getText().toString());
		// The cash option is hidden for this cart.
		assertEquals(View.GONE, choice.findViewById(R.id.cash).getVisibility());
		// With no saved credit, the loan button starts nothing. Once a credit equal to the 450
		// total is saved, the second press opens the loan form tagged with method loan, so a
		// credit that exactly covers the total is enough.
		choice.findViewById(R.id.loan).performClick();
		assertNull(shadowOf(choice).getNextStartedActivity());
		Misc.saveCreditAvailable(450);
		choice.findViewById(R.id.loan).performClick();
		Intent loan = shadowOf(choice).getNextStartedActivity();
		assertEquals(ActCheckoutLoan.class.getName(), loan.getComponent().getClassName());
		assertEquals("loan", loan.getStringExtra("method"));
	}

	/** The device's media store, which files a camera Uri for an app that targets SDK 23; it leaves the Uri as it is. */
	public static class MediaStore23 extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers the provider call with a file Uri built from the arg path, stored under
		 * EXTRA_STREAM. The loan test registers this class under the media store authority before
		 * the form asks for a camera Uri.
		 */
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * The remaining operations are not used by the tests and return null or 0.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Hands the screen what the camera, or the signature screen, gives back for a slot. */
	private static void takePicture(ActCheckoutLoan form, int slot) throws Exception {
		// Pressing the slot's button starts either the camera or the signature screen for a
		// result.
		form.findViewById(slot).performClick();
		Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
		Intent result = null;
		// For a camera request, the picture is written to the path held in the intent's ClipData,
		// and the result carries no data.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
			File file = new File(asked.getClipData().getItemAt(0).getUri().getPath());
			java.nio.file.Files.copy(new File("stubs/pics/101.png").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} else {
			// Any other request must be for the signature screen, whose result names the saved
			// file under path.
			assertEquals(SignatureActivity.class.getName(), asked.getComponent().getClassName());
			result = new Intent().putExtra("path", picture("sig" + slot + ".png"));
		}
		// receiveResult matches the recorded intent's request, so it has to be called on the same
		// form instance that made the request.
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK, result);
	}

	@Test
	public void aLoanApplicationSavesTheOrderWithItsEightPicturesAndIsSent() throws Exception {
		ActMain main = startMain();
		syncFromScreen(main);
		MyApplication.self.cart.add(product(101), brand(101), "", "");
		// Registers MediaStore23 under the media store authority before the form can ask for a
		// camera Uri.
		Robolectric.setupContentProvider(MediaStore23.class, MediaStore.AUTHORITY);
		ActivityController<ActCheckoutLoan> screen = Robolectric.buildActivity(ActCheckoutLoan.class, new Intent().putExtra("method", "loan")).setup();
		ActCheckoutLoan form = screen.get();
		// The 17 text fields each get a distinct value, x followed by the field's id, so a saved
		// value can be traced back to its field, as natidnum is below.
		int[] fields = {R.id.firstname, R.id.lastname, R.id.dateofbirth, R.id.natidnum, R.id.employer, R.id.grossincome, R.id.netincome,
				R.id.cabsaccount, R.id.homeaddress1, R.id.homesuburb, R.id.hometown, R.id.kinfirstname, R.id.kinlastname,
				R.id.kinaddress1, R.id.kinsuburb, R.id.kintown, R.id.loanballance};
		for (int field : fields)
			((TextView) form.findViewById(field)).setText("x" + field);
		((TextView) form.findViewById(R.id.homecell)).setText("0771234567");
		// Each of the three spinners is moved from index 0 to index 1.
		for (int spinner : new int[]{R.id.gender, R.id.loantype, R.id.loantenure})
			((Spinner) form.findViewById(spinner)).setSelection(1);
		// The screen is recreated while the camera is open, and again once the pictures are taken.
		form.findViewById(R.id.picnatid).performClick();
		// The camera intent is read before the recreate, because the new instance has no record of
		// it.
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		// recreate gives the same controller a new activity, so form must be reassigned, and the
		// pending picture request has to survive the restart.
		form = screen.recreate().get();
		java.nio.file.Files.copy(new File("stubs/pics/101.png").toPath(), new File(camera.getClipData().getItemAt(0).getUri().getPath()).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The file is filled first, and then onActivityResult is called directly on the new
		// instance with request code 5 and no data. receiveResult would fail here because it looks
		// up an intent this instance never started.
		shadowOf(form).callOnActivityResult(5, Activity.RESULT_OK, null);
		// These six slots mix camera pictures and signatures; takePicture handles each kind.
		int[] slots = {R.id.picwageslip, R.id.picphoto, R.id.picresidence, R.id.picemployerconfirmation,
				R.id.picsignature, R.id.picagentsignature};
		for (int slot : slots)
			takePicture(form, slot);
		// A second recreate checks that all seven pictures taken so far survive a restart.
		form = screen.recreate().get();

		shadowOf(form).clickMenuItem(R.id.continue_);
		// Continuing without the witness signature starts nothing.
		assertNull(shadowOf(form).getNextStartedActivityForResult());
		takePicture(form, R.id.picwitnesssignature);
		shadowOf(form).clickMenuItem(R.id.continue_);
		Order order = complete(form);

		// A loan order is saved with status 0. Its phone number is stored under Telephone in user,
		// and its field values are stored in loan_application.
		assertEquals(0, order.status);
		assertEquals("loan", order.payment_type);
		assertEquals("0771234567", order.user.getString("Telephone"));
		assertEquals("x" + R.id.natidnum, order.loan_application.getString("natidnum"));
		// Each of the eight picture paths must name a non-empty file; the path serves as the
		// assert message.
		for (String pic : new String[]{order.pic_natid, order.pic_wageslip, order.pic_photo, order.pic_residence,
				order.pic_employer_confirmation, order.signature, order.agent_signature, order.witness_signature})
			assertTrue(pic, new File(pic).length() > 0);
		// Exactly one order item links this order to product 101.
		assertEquals(1, count(Dataprovider.uri_order_items, "order_id=" + order.id + " AND product_id=101"));

		// A sync from the main screen sends the order, which sets submitted to 1.
		syncFromScreen(main);
		assertEquals(1, savedOrder().submitted);
	}

	@Test
	public void aCashCheckoutSavesAPaidOrderAndAnEmptyFieldStopsIt() throws Exception {
		signIn();
		// The default cash loan product, with an empty Brand, is the only line in the cart.
		MyApplication.self.cart.add(Syncer.getDefaultCashloanProduct(), new Brand(), "", "");
		ActCheckoutCashCard form = Robolectric.buildActivity(ActCheckoutCashCard.class, new Intent().putExtra("method", "cash")).setup().get();
		((TextView) form.findViewById(R.id.suburb)).setText("");
		// Continuing with an empty suburb sets an error on that field and starts no completion
		// screen.
		shadowOf(form).clickMenuItem(R.id.continue_);
		assertNotNull(((TextView) form.findViewById(R.id.suburb)).getError());
		assertNull(shadowOf(form).getNextStartedActivityForResult());

		((TextView) form.findViewById(R.id.suburb)).setText("Avondale");
		shadowOf(form).clickMenuItem(R.id.continue_);
		Order order = complete(form);
		// A cash order is saved with status 4, where a loan gets 0. It keeps the suburb in
		// user.Address.Suburb and is not yet submitted.
		assertEquals(4, order.status);
		assertEquals("cash", order.payment_type);
		assertEquals("Avondale", order.user.getJSONObject("Address").getString("Suburb"));
		assertEquals(0, order.submitted);
		// Recreating the completion screen and waiting for it again must not add a second order,
		// so the count stays at 1.
		done.recreate();
		waitFor(() -> done.get().findViewById(R.id.home_button).isEnabled());
		assertEquals(1, count(Dataprovider.uri_orders, null));
	}

	@Test
	public void aSignatureIsSavedAndHandedBack() throws Exception {
		signIn();
		SignatureActivity screen = Robolectric.buildActivity(SignatureActivity.class).setup().get();
		// The content view's first child holds the pad at index 0 and a row of buttons at index 1;
		// the button at index 1 of that row is the one that finishes.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		View pad = layout.getChildAt(0);
		ViewGroup buttons = (ViewGroup) layout.getChildAt(1);
		// Pressed while the pad is empty, the button does not finish the screen.
		buttons.getChildAt(1).performClick();
		assertFalse(screen.isFinishing());

		// A down, move and up stroke draws on the pad, after which the same button finishes with
		// RESULT_OK.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
		buttons.getChildAt(1).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result's path extra names a non-empty file inside docsDir.
		File saved = new File(shadowOf(screen).getResultIntent().getStringExtra("path"));
		assertEquals(MyApplication.self.docsDir, saved.getParentFile());
		assertTrue(saved.length() > 0);
	}
}
