/*
 * Hosts the partner app's main screen: navigation clicks and menu items swap fragments into one
 * holder through showFragment, which pushes each onto the back stack with a breadcrumb title that
 * later becomes the action bar title. Back stack changes and cart changes both invalidate the
 * options menu, so onPrepareOptionsMenu recomputes item visibility and the cart total. A four-step
 * loan wizard overlay keeps its position in the static stepCount and advances only while
 * isClearedForLoanApplication is set. Each resume starts a background fetch of fee and rate
 * settings that are stored through Misc, and logout blanks the saved user fields and deletes local
 * files.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered in onCreate as both the cart listener and the back stack listener, and both callbacks
 * only invalidate the menu. The View.OnClickListener side handles the navigation button ids listed
 * in onClick.
 */
public class ActMain extends BaseActivity implements View.OnClickListener, Cart.IListener, FragmentManager.OnBackStackChangedListener {

  /**
   * Request codes for startActivityForResult; onActivityResult acts only on ID_CHECKOUT_METHOD and
   * ID_PRODUCTDETAILS.
   */
  public static final int ID_CHECKOUT_METHOD = 1;
  public static final int ID_CHECKOUT_FORM = 2;
  public static final int ID_CHECKOUT_COMPLETE = 3;
  public static final int ID_PRODUCTDETAILS = 4;
  public static final int ID_CAMERA = 5;
    /**
     * Set to this activity in onCreate. onDestroy clears it only if it still points at this
     * instance, so a newer instance's reference is kept.
     */
    public static Context _context;
    
  /**
   * Back stack entry id that showFragment returned for the all-products screen, or -1 when there
   * is no entry to pop back to.
   */
  private int allproductsid = -1;
    /**
     * Indicator views for the wizard's four steps; setState outlines the current step and shows
     * the other three as plain circles.
     */
    View firstStepView;
    View secondStepView;
    View thirdStepView;
    View fourthStepView;
    public static ActMain actMainInstance =null;
    /**
     * Set true in onStart and false only in onDestroy, so it stays true while the activity is
     * stopped.
     */
    public static boolean isActivityRunning = true;
    View prevBtn;
    View nextBtn;

    /**
     * Kept so onDestroy can cancel the rates fetch; each onResume replaces it with a new task.
     */
    AsyncTask<Void, Void, Void> ratesTask;
    View loanApplicationWizard;
    /**
     * True while the wizard overlay is shown; startLoanFlow sets it and endLoanFlow clears it.
     */
    private boolean loanApplicationMode;
    /**
     * Gate for nextStep: the wizard advances only while this is true. Every setState branch for
     * steps 0 to 3 resets it to false, so the screen for each step has to call
     * setClearedForNextStep again.
     */
    public static boolean isClearedForLoanApplication = false;
    /**
     * Current wizard step; nextStep clamps it back to 3 after stepping past 3. Because the field
     * is static, it outlives this instance, so startLoanFlow resumes at the last step reached
     * instead of at 0.
     */
    public static int stepCount = 0;

    /**
     * Shows the overlay and redraws the stored step. Clearing first makes the next button start
     * grey even when stepCount is already above 0.
     */
    private void startLoanFlow(){
        loanApplicationMode = true;
        loanApplicationWizard.setVisibility(View.VISIBLE);
        setNOTClearedForNextStep();
        setState(stepCount);
    }
    /**
     * Like the other three enable and disable helpers, this does nothing until onCreate has
     * assigned nextBtn, and in that case the flag is left unchanged too.
     */
    public void setClearedForNextStep(){
        if(nextBtn != null) {
            isClearedForLoanApplication = true;
            nextBtn.setBackgroundResource(R.color.colorPrimary);

        }
    }
    public void setNOTClearedForNextStep(){
        if(nextBtn != null) {
            isClearedForLoanApplication = false;
            nextBtn.setBackgroundResource(R.color.grey_dark);
        }
    }

    /**
     * Enables the back button only past step 0. At step 0 it falls through to the disabled grey
     * state.
     */
    public void setClearedForPrevStep(){
        if(nextBtn != null) {
            if(stepCount >0) {
                prevBtn.setEnabled(true);
                prevBtn.setBackgroundResource(R.color.colorPrimary);
            }else{
                setNOTClearedForPrevStep();
            }
        }
    }
    public void setNOTClearedForPrevStep(){
        if(nextBtn != null) {
            prevBtn.setEnabled(false);
            prevBtn.setBackgroundResource(R.color.grey_dark);
        }
    }
    /**
     * Example: at step 3 with the flag set, setState(4) starts checkout and stepCount becomes 4.
     * The clamp then brings it back to 3, so the indicators and later steps stay in range. When
     * the flag is not set, the step does not change.
     */
    private void nextStep(){
        if(isClearedForLoanApplication){
            setClearedForNextStep();
            setState(++stepCount);
        }

        if(stepCount > 3){
            stepCount = 3;
        }

    }
    /**
     * The step never goes below 0. The decrement runs before setState so that the new step is
     * drawn.
     */
    private void prevStep(){
        if(stepCount > 0){
            setState(--stepCount);
        }
    }

    /**
     * Redraws the indicators and shows the screen for step i: 0 is the credit profile, 1
     * amortisation, 2 credit products and 3 the cart. Step 4 starts checkout and leaves the
     * indicators alone. The back button state is computed first from the static stepCount, which
     * callers update before this call. Any other value only updates the back button and hides the
     * keyboard.
     */
    private void setState(int i){

        setClearedForPrevStep();
        Misc.hideKeyboard(this);
        switch (i){
            case 0:

                firstStepView.setBackgroundResource(R.drawable.out_lined_green_circle);
                secondStepView.setBackgroundResource(R.drawable.blue_circle);
                thirdStepView.setBackgroundResource(R.drawable.blue_circle);
                fourthStepView.setBackgroundResource(R.drawable.blue_circle);
                setNOTClearedForNextStep();
                gotoCreditProfile();
                break;
            case 1:

                firstStepView.setBackgroundResource(R.drawable.blue_circle);
                secondStepView.setBackgroundResource(R.drawable.out_lined_green_circle);
                thirdStepView.setBackgroundResource(R.drawable.blue_circle);
                fourthStepView.setBackgroundResource(R.drawable.blue_circle);
                setNOTClearedForNextStep();
                gotoAmortisationView();
                break;
            case 2:

                firstStepView.setBackgroundResource(R.drawable.blue_circle);
                secondStepView.setBackgroundResource(R.drawable.blue_circle);
                thirdStepView.setBackgroundResource(R.drawable.out_lined_green_circle);
                fourthStepView.setBackgroundResource(R.drawable.blue_circle);
                setNOTClearedForNextStep();
                gotoAllCreditProducts();
                break;
            case 3:

                firstStepView.setBackgroundResource(R.drawable.blue_circle);
                secondStepView.setBackgroundResource(R.drawable.blue_circle);
                thirdStepView.setBackgroundResource(R.drawable.blue_circle);
                fourthStepView.setBackgroundResource(R.drawable.out_lined_green_circle);
                setNOTClearedForNextStep();
                gotoCart();
                break;
            case 4:
                checkout();
                break;
        }
    }
    /**
     * Only hides the overlay. stepCount is kept, so the next startLoanFlow returns to the same
     * step.
     */
    public void endLoanFlow(){
        loanApplicationMode = false;
        loanApplicationWizard.setVisibility(View.GONE);
    }
    @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.actmain);
        actMainInstance = this;
        // The wizard buttons are looked up here, and the enable and disable helpers do nothing
        // until nextBtn is assigned.
        prevBtn = findViewById(R.id.prev_step_btn);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevStep();

            }
        });
        nextBtn = findViewById(R.id.next_step_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });

        loanApplicationWizard =  findViewById(R.id.loan_wizard);

        firstStepView = findViewById(R.id.first_step);
        secondStepView = findViewById(R.id.second_step);
        thirdStepView = findViewById(R.id.third_step);
        fourthStepView = findViewById(R.id.fourth_step);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    final ActionBar ab = getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setHomeButtonEnabled(true);
    // The Up arrow is replaced by a home icon; onOptionsItemSelected routes android.R.id.home to
    // gotoHome.
    ab.setHomeAsUpIndicator(R.drawable.ic_home_white_24dp);

    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.addOnBackStackChangedListener(this);

    // onDestroy removes this listener again, so the application-wide cart holds no reference to a
    // destroyed activity.
    MyApplication.self.cart.addListener(this);

    // Runs only on first creation. After recreation the fragment manager restores the earlier
    // fragments and back stack, and pushing home here would add a second home entry.
    if(savedInstanceState == null){

      gotoHome();
    }

    // Handles a search intent that launched the activity; later searches arrive through
    // onNewIntent.
    handleIntent(getIntent());
        _context = this;
    Misc.deleteCreditProfile();
  }

  @Override protected void onNewIntent(Intent intent) {
    // setIntent makes getIntent return the newest intent instead of the one that launched the
    // activity.
    setIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {

    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

      String query = intent.getStringExtra(SearchManager.QUERY);

      gotoSearch(query);
    }
  }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityRunning = true;
    }

    @Override protected void onDestroy() {

    MyApplication.self.cart.removeListener(this);

    super.onDestroy();
        isActivityRunning = false;
        // A newer instance may have taken these over already.
        if (_context == this) _context = null;
        if (actMainInstance == this) actMainInstance = null;

        if (ratesTask != null) {
            // Passing true allows the running fetch thread to be interrupted. Values that
            // fetchRates has already saved stay saved.
            ratesTask.cancel(true);
        }

  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menumain, menu);

    // Binds the search view to this activity's searchable configuration. Queries that come back as
    // ACTION_SEARCH reach gotoSearch through handleIntent.
    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

    SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    searchView.setIconifiedByDefault(true);

    super.onCreateOptionsMenu(menu);

    return true;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {

    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentholder);
    // With no fragment the tag is empty, which keeps the menu enabled. A fragment added without a
    // tag gives null, which disables search.
    String tag = (fragment != null) ? fragment.getTag() : "";
    boolean enable = (tag != null);
    boolean isSync = (tag != null && tag.equals("home_sync"));
    boolean isCart = (tag != null && tag.equals("cart"));
    boolean isOrders = (tag != null && tag.equals("orders"));
    boolean cartEmpty = (MyApplication.self.cart.items.size() == 0);

    // Sync and syncstart are always hidden; only their enabled state changes. Checkout shows only
    // on the cart screen when the cart has items, and open_cart shows only on other screens when
    // it has items. Example: on the orders screen with two items, search is hidden and open_cart
    // is shown.
    enable = (enable && !isSync && !isCart && !isOrders);

    menu.findItem(R.id.sync).setVisible(false).setEnabled(enable);
    menu.findItem(R.id.search).setVisible(enable).setEnabled(enable);
    menu.findItem(R.id.syncstart).setVisible(false).setEnabled(isSync);
    menu.findItem(R.id.checkout).setVisible(isCart && !cartEmpty).setEnabled(isCart && !cartEmpty);
    menu.findItem(R.id.open_cart).setVisible(!isCart && !cartEmpty).setEnabled(!isCart && !cartEmpty);

    // The total view is visible only on the cart screen, but its text is refreshed on every menu
    // pass.
    TextView tot = (TextView) findViewById(R.id.total);

    tot.setVisibility(isCart ? View.VISIBLE : View.GONE);
    tot.setText(Misc.formatMoney(MyApplication.self.cart.getTotal()));

    int backStackCount = fragmentManager.getBackStackEntryCount();

    // The top entry's breadcrumb, which showFragment sets, becomes the action bar title. With an
    // empty stack this calls onBackPressed, which asks before quitting if the cart has items and
    // otherwise runs the default back handling.
    if (backStackCount > 0) {

      FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backStackCount-1);
      CharSequence bcTitle = entry.getBreadCrumbTitle();

      getSupportActionBar().setTitle(bcTitle);

    } else {
      onBackPressed();
    }

    return true;
  }

  @Override
  public void onCartChanged() {

    // Rebuilds the menu so that checkout, open_cart and the total follow the new cart contents.
    supportInvalidateOptionsMenu();
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home: // app icon in action bar clicked; go home
        gotoHome();
        return true;
      case R.id.checkout:
        checkout();
        return true;
      case R.id.open_cart:
        openCart();
        return true;
      case R.id.sync:
        gotoSync();
        return true;
      case R.id.syncstart:
        MyApplication.self.syncer.start();
        return true;
      case R.id.search:
          Toast.makeText(this, "not yet implemented", Toast.LENGTH_SHORT).show();
        return true;
      default: {
        break;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  private void openCart() {
    gotoCart();
  }

  /**
   * Starts the checkout method screen for a result only when validateCart passes. A RESULT_OK
   * result then opens the orders screen in onActivityResult.
   */
  private void checkout() {

        if(validateCart()){
            Intent i = new Intent(this, ActCheckoutMethod.class);
            startActivityForResult(i, ID_CHECKOUT_METHOD);
        }else{
            // Create alert dialog object via builder
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Cannot Checkout");
            alertDialogBuilder
                    .setMessage("Your home_cart Items require different payment methods.")
                    .setCancelable(false)
                    .setPositiveButton("Okay",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            alertDialog.setCancelable(true);
        }
  }

    /**
     * Rejects a cart that has products marked Cash together with products marked Credit; a product
     * marked Both goes with either. Example: Cash plus Both passes, Cash plus Credit fails, and an
     * empty cart passes. It reads productsList, while the menu checks items for emptiness.
     */
    private boolean validateCart() {
        ArrayList<String> availOns = new ArrayList<String>();
        List<Product> products = MyApplication.self.cart.productsList;
        for (Product product : products) {
            availOns.add(product.availableon);
        }
        if (availOns.contains("Cash") && availOns.contains("Credit")) {

            return false;
        }
        return true;
    }

  @Override public void onBackStackChanged() {

    supportInvalidateOptionsMenu();
  }

  /**
   * Turns the string resource into the breadcrumb title.
   */
  private int showFragment(Fragment frg, String tag, int titleId, Bundle args) {

    return showFragment(frg, tag, getString(titleId), args);
  }

  /**
   * Replaces the fragment in the holder and pushes the change under the tag as its back stack
   * name, so that a pop by name can find it. The title is stored as the breadcrumb for
   * onPrepareOptionsMenu. Pending transactions run at once so the new fragment is in place before
   * the menu is invalidated. Returns the commit id, which identifies the back stack entry for
   * popBackStack(id, flags).
   */
  private int showFragment(Fragment frg, String tag, String title, Bundle args) {

    FragmentManager fragmentManager = getSupportFragmentManager();

    if (args != null) frg.setArguments(args);

    FragmentTransaction ftran = fragmentManager.beginTransaction();

    ftran.replace(R.id.fragmentholder, frg, tag);

    ftran.setBreadCrumbTitle(title);
    ftran.addToBackStack(tag);

    int id = ftran.commit();
    fragmentManager.executePendingTransactions();

    supportInvalidateOptionsMenu();

    return id;
  }

  public void gotoAllProducts() {

    FragmentManager fragmentManager = getSupportFragmentManager();

    // Flag 0 pops only the entries above the stored all-products entry and keeps that entry. The
    // new list is then pushed and its id is stored.
    if (this.allproductsid >= 0) {
      fragmentManager.popBackStack(allproductsid, 0);
    }

    Bundle args = new Bundle();
    // Selection string passed to FrgProducts: live products that belong to the signed-in user's
    // partner.
    args.putString("qsel", "("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1 AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`partner_id` ='"+ MyApplication.self.user.partnerId+"')");
    this.allproductsid = showFragment(new FrgProducts(), "allproducts", R.string.AllProducts, args);
  }

  public void gotoAllCreditProducts() {

    Bundle args = new Bundle();
    // The credit list shows live products marked Credit or Both for the user's partner.
    args.putString("qsel", "("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1 AND ("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`availableon` ='Credit' OR "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`availableon` ='Both') AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`partner_id` ='"+ MyApplication.self.user.partnerId+"')");
      allproductsid = showFragment(new FrgProducts(), "allproducts", R.string.AllProducts, args);
      // Reset to -1 so that a later gotoAllProducts does not pop back to this credit or cash list
      // entry.
      allproductsid = -1;
  }

  public void gotoAllCashProducts() {

    Bundle args = new Bundle();
    args.putString("qsel", "("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1 AND ("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`availableon` ='Cash' OR "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`availableon` ='Both') AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`partner_id` ='"+ MyApplication.self.user.partnerId+"')");
        allproductsid = showFragment(new FrgProducts(), "allproducts", R.string.AllProducts, args);
        allproductsid = -1;
  }

  public void gotoHome() {

    FragmentManager fragmentManager = getSupportFragmentManager();
    // The inclusive pop removes an existing home entry and everything above it, so home is pushed
    // fresh onto whatever lay below it. When no entry has that name, the stack is left as it is.
    fragmentManager.popBackStack("get_started", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    showFragment(new FrgHome(), "get_started", R.string.home, null);
  }

  public void gotoBrands() {

    showFragment(new FrgBrands(), "brands", R.string.Brands, null);
  }

  public void gotoCategorys() {

    showFragment(new FrgCategorys(), "categorys", R.string.Categorys, null);
  }

  public void gotoOrders() {

    showFragment(new FrgOrders(), "orders", R.string.Orders, null);
  }

  public void gotoSync() {

    showFragment(new FrgSync(), "home_sync", R.string.Sync, null);
  }

  public void gotoCashLoan() {
        startLoanFlow();
  }
    public void gotoAmortisationView() {

        showFragment(new FrgAmotization(), "amotisationview", R.string.title_activity_amotization, null);
    }

    public void gotoCreditProfile() {

        showFragment(new FrgCreditProfile(), "creditprofile", R.string.title_activity_credit_profile, null);
    }

  public void gotoCart() {

    showFragment(new FrgCart(), "cart", R.string.Cart, null);
  }

  public void gotoProductsGroup(String title, String qsel, Bundle args) {

    // Here qsel is used as the fragment tag and back stack name, and the actual filter goes in
    // through args.
    showFragment(new FrgProducts(), qsel, title, args);
  }

  public void gotoSearch(String q) {

    // Wraps the query for LIKE, so "tv" becomes "%tv%" and matches anywhere in the text.
    q = "%"+q+"%";

    Bundle args = new Bundle();
    // The three placeholders are product title, product description and brand title, each paired
    // with a live check. qselargs binds the same pattern to all three in that order.
    args.putString("qsel", "("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS] + ".`title` like ? AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1) or ("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`description` like ? AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1) or ("+Dataprovider.names[Dataprovider.TABLE_BRANDS]+".`title` like ? AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1)");
    args.putStringArray("qselargs", new String[]{q, q, q});

    showFragment(new FrgProducts(), "search", R.string.SearchResults, args);
  }


    @Override
    public void onClick(View v) {
        // Every click hides the wizard first, ids not listed below included. Only cash_loan,
        // through startLoanFlow, shows it again.
        endLoanFlow();

        switch (v.getId()) {
            case R.id.logout:
                promptLogout();
                return;
            case R.id.credit_profile:
                gotoCreditProfile();
                return;
            case R.id.cash_loan:
                gotoCashLoan();
                return;
            case R.id.cart:
                gotoCart();
                return;
            case R.id.browse_credit:
                gotoAllCreditProducts();
                return;
            case R.id.browse_cash:
                gotoAllCashProducts();
                return;
            case R.id.browse_brands:
                gotoBrands();
                return;
            case R.id.browse_cats:
                gotoCategorys();
                return;
            case R.id.browse_all:
                gotoAllProducts();
                return;

            case R.id.menu_home:
                gotoHome();
                return;
            case R.id.orders:
                gotoOrders();
                return;
            case R.id.sync:
                gotoSync();
                return;
        }
    }

    /**
     * Asks before logging out; only Yes calls logout, and Cancel just closes the dialog.
     */
    public void promptLogout() {

        // Create alert dialog object via builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Logout");
        alertDialogBuilder
                .setMessage("Are you sure you want to logout?")
                .setCancelable(false)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        ActMain.this.logout();
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        alertDialog.setCancelable(true);
    }

    @Override
    public void onBackPressed() {

        // Back is intercepted only when the stack is empty and the cart has items: Yes finishes
        // the activity, and No reopens the home screen. Otherwise the default handling pops the
        // top fragment or closes the activity.
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        int cartSize = MyApplication.self.cart.items.size();

        if (backStackCount == 0 && cartSize > 0) {

            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setMessage(R.string.CartNotEmptySureQuit)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActMain.this.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActMain.this.gotoHome();
                            dialog.dismiss();
                        }
                    })
                    .create();

            dlg.show();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.self.checkForCrashes();
        Log.d("BWS", "onResume");
        // Each resume starts a new rates fetch and replaces the reference held in ratesTask.
        getRates();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case ID_CHECKOUT_METHOD: {

                if (resultCode == RESULT_OK) {
                    gotoOrders();
                }

                break;
            }
            case ID_PRODUCTDETAILS: {

                if (resultCode == RESULT_OK) {
                    gotoCart();
                }

                break;
            }
        }
    }

    /**
     * Overwrites each stored user field with a blank or zero value and commits synchronously. It
     * then deletes the contents of the internal files directory and of the external pictures
     * directory before opening login. finish keeps this screen off the back stack.
     */
    private void logout() {
        SharedPreferences.Editor editor = MyApplication.prefs.edit();
        editor.putInt("id", 0);
        editor.putString("firstName", "");
        editor.putString("lastName", "");
        editor.putString("email", "");
        editor.putString("phone", "");
        editor.putString("company", "");
        editor.putString("token", "");
        editor.putString("primaryColor", "");
        editor.putString("secondaryColor", "");
        editor.putString("logo", "");
        editor.putString("title", "");
        editor.putInt("partnerId", 0);
        editor.putBoolean("loggedIn", false);
        editor.commit();
        MyApplication.prefs.edit().clear();

        if(getFilesDir()!=null) {
            deleteDir(getFilesDir());
        }
        if(getExternalFilesDir(Environment.DIRECTORY_PICTURES)!=null) {
            deleteDir(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        }
        startActivity(new Intent(this, ActLogin.class));
        finish();
    }

    /**
     * Deletes depth-first: a subdirectory is emptied before its own delete, because File.delete
     * fails on a directory that is not empty. The directory passed in is emptied but kept.
     */
    public static void deleteDir(File dir) {
        if (dir != null && dir.exists()) {
            File[] children = dir.listFiles();
            for (File child: children) {

                if(child.isDirectory()) {
                    deleteDir(child);
                }
                child.delete();
            }
        }
    }
    private void getRates() {
        Log.d("BWS", "getRates");
        // fetchRates runs off the main thread. doInBackground returns null because nothing is
        // passed back to the UI.
        ratesTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                fetchRates();
                return null;

            }
        };
        ratesTask.execute();
    }

    // Fetches the current fee and rate configuration and stores each known value
    private void  fetchRates(){
        Log.d("BWS:", "fetchRates");

        // Without a signed-in user nothing is fetched and only a log line is written.
        if(MyApplication.self.user !=null){

            // The token is URL-encoded into the query string. A null result ends the fetch and
            // leaves the values saved earlier untouched.
            JSONArray array = Misc.callApiList("https://api.partners.example:8443/api/v2/config/list?token=" + Uri.encode(MyApplication.self.user.token));

            if (array == null) {
                return;
            }

            // Titles are matched case-insensitively. Entries with other titles, and array elements
            // that are not objects, are skipped. Numeric values come from optDouble, which gives
            // NaN when the value is missing or not numeric, and are narrowed to float. TENURES is
            // stored as its raw string.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);

                if (obj != null) {
                    if ("APPLICATION_FEE".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveAPPLICATION_FEE((float) obj.optDouble("value"));
                    } else if ("ADMINISTRATION_FEE".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveADMINISTRATION_FEE((float) obj.optDouble("value"));
                    } else if ("MINIMUM_ADMINISTRATION_FEE".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveMINIMUM_ADMINISTRATION_FEE((float) obj.optDouble("value"));
                    } else if ("CABSFEE".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveCABSFEE((float) obj.optDouble("value"));
                    } else if ("INSTALLMENT_FEE".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveINSTALLMENT_FEE((float) obj.optDouble("value"));
                    } else if ("INSURANCE_FEE".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveINSURANCE_RATE((float) obj.optDouble("value"));
                    }else if ("INTEREST_RATE".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveINTEREST_RATE((float) obj.optDouble("value"));
                    }else if ("MARKUP".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveMARKUP((float) obj.optDouble("value"));
                    } else if ("MAXCREDITMULTIPLYER".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveMAXCREDITMULTIPLYER((float) obj.optDouble("value"));
                    } else if ("VAT".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveVAT((float) obj.optDouble("value"));
                    } else if ("BANK_RATE".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveBANK_RATE((float) obj.optDouble("value"));
                    } else if ("CASH_RATE".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveCASH_RATE((float) obj.optDouble("value"));
                    } else if ("TENURES".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveTENURES((obj.optString("value")));
                    } else if ("AGENT_COMMISSION".equalsIgnoreCase(obj.optString("title"))) {
                        Misc.saveAGENT_COMMISSION((float) obj.optDouble("value"));
                    }
                }
            }
            Log.d("BWS", "Update complete!");

        }else{
            Log.d("BWS", "Could not fetch updated rates");
        }
    }
}
