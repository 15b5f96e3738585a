/*
 * Runs the partner shopping app's main screen: a navigation drawer, a toolbar menu and one
 * fragment holder whose screens are each pushed onto the back stack with a breadcrumb title that
 * becomes the action bar title. Drawer clicks go through onClick, which ends any loan wizard and
 * then opens a screen through showFragment; most of these open the home screen first and then
 * their own. It shares the application-wide cart, listening for changes to refresh the drawer's
 * cart label, the menu items and the total. A three-step loan wizard moves from credit profile to
 * credit products to cart and then to checkout, gated by a static clearance flag. Checkout results
 * and product-detail results come back through onActivityResult, and logout wipes stored user data
 * and files before returning to the login screen.
 */
package zw.co.buydirect.buydirectpartners;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ActMainOld extends BaseActivity implements View.OnClickListener, Cart.IListener, FragmentManager.OnBackStackChangedListener {
    private android.support.v4.widget.DrawerLayout mDrawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle mDrawerToggle;
    /**
     * Commit id of the unfiltered all-products list on the back stack, or -1 when there is none;
     * while it is set, gotoAllProducts pops back to that entry instead of pushing a new list.
     */
    private int allproductsid = -1;
    AppCompatTextView cart_menu_item;
    /**
     * Wizard container, its three step circles and its two buttons; all are found in onCreate and
     * are null before it runs.
     */
    View loanApplicationWizard,firstStepView,secondStepView,thirdStepView,
    prevBtn,  nextBtn ;
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on ID_CHECKOUT_METHOD
     * and ID_PRODUCTDETAILS.
     */
    public static final int ID_CHECKOUT_METHOD = 1, ID_CHECKOUT_FORM=2,ID_CHECKOUT_COMPLETE=3,
                            ID_PRODUCTDETAILS=4,ID_CAMERA=5;

    /**
     * True from startLoanFlow until endLoanFlow.
     */
    private boolean loanApplicationMode;
    /**
     * Gate for nextStep; being public and static, it is shared by every instance and can be set
     * from other classes.
     */
    public static   boolean isClearedForLoanApplication;
    /**
     * Wizard position from 0 to 3: 0 is credit profile, 1 is credit products, 2 is cart and 3 is
     * checkout; endLoanFlow resets it to 0.
     */
    private int stepCount;


    /* Loan Flow*/
    private void startLoanFlow(){
        // The wizard opens at whatever stepCount holds, which is 0 on first use and after
        // endLoanFlow.
        loanApplicationMode = true;
        loanApplicationWizard.setVisibility(View.VISIBLE);
        setNOTClearedForNextStep();
        setState(stepCount);
    }

    public void setClearedForNextStep() {
        // Before onCreate has found the buttons this does nothing, so the flag keeps its old
        // value.
        if(nextBtn!=null) {
            isClearedForLoanApplication = true;
            nextBtn.setBackgroundResource(R.color.colorPrimary);
        }
    }

    /* For each step, the user may have to go back to the list, or cart(once the products are added)
    else the next set of steps should be cleared to open e.g The finish button should be clickable only after the checkout process is done
     */
    public void setNOTClearedForNextStep() {
        if(nextBtn!=null) {
            isClearedForLoanApplication = false;
            nextBtn.setBackgroundResource(R.color.grey_dark);
        }
    }

    public void setClearedForPrevStep() {
        // Previous is enabled only past step 0; at step 0 it is greyed and disabled through the
        // else branch.
        if(nextBtn!=null  && stepCount > 0) {
            prevBtn.setEnabled(true);
            prevBtn.setBackgroundResource(R.color.colorPrimary);
        }else
            setNOTClearedForPrevStep();
    }

    public void setNOTClearedForPrevStep() {
        if(nextBtn!=null) {
            prevBtn.setEnabled(false);
            prevBtn.setBackgroundResource(R.color.grey_dark);
        }
    }

    private void nextStep(){
        // Moves on only when cleared and below step 3. Example: at step 2 and cleared, stepCount
        // becomes 3 and setState(3) starts checkout; a further press does nothing because 3 < 3
        // fails.
        if(stepCount < 3 && isClearedForLoanApplication){
            setClearedForNextStep();
            stepCount++;
            setState(stepCount);
        }
    }

    private void prevStep(){
        // Going back needs no clearance; from step 3 it reopens the cart, and at step 0 nothing
        // happens.
        if(stepCount > 0) {
            stepCount--;
            setState(stepCount);
        }
    }

    private void setState(int state){
          // The previous button is refreshed first so that it reflects the new stepCount; every
          // caller has already changed stepCount before calling here.
          setClearedForPrevStep();
          switch (state){
              // Steps 0 to 2 mark their own circle green and the others blue, grey out next so the
              // user must earn clearance again, and open that step's screen.
              case 0:
                  //set the first step as current
                  firstStepView.setBackgroundResource(R.drawable.out_lined_green_circle);
                  secondStepView.setBackgroundResource(R.drawable.blue_circle);
                  thirdStepView.setBackgroundResource(R.drawable.blue_circle);
                  setNOTClearedForNextStep();
                  gotoCreditProfile();
                  break;
              case 1:
                  firstStepView.setBackgroundResource(R.drawable.blue_circle);
                  secondStepView.setBackgroundResource(R.drawable.out_lined_green_circle);
                  thirdStepView.setBackgroundResource(R.drawable.blue_circle);
                  setNOTClearedForNextStep();
                  gotoAllCreditProducts();
                  break;
              case 2:
                  //mark the earlier steps complete
                  firstStepView.setBackgroundResource(R.drawable.blue_circle);
                  secondStepView.setBackgroundResource(R.drawable.blue_circle);
                  //set this step
                  thirdStepView.setBackgroundResource(R.drawable.out_lined_green_circle);
                  //call its action
                  setNOTClearedForNextStep();
                  gotoCart();
                  break;
              // Leaves the circles as they were for step 2 and does not reset clearance.
              case 3:
                  // launch the check out process
                  checkout();
                  break;
          }
    }

    public void endLoanFlow(){
        loanApplicationMode = false;
        // Every drawer click calls this through onClick, so any navigation leaves the wizard.
        loanApplicationWizard.setVisibility(View.GONE);
        // A flow started again begins at its first step.
        stepCount = 0;
    }


    /**
     * Static handle on the most recently created instance; onDestroy clears it only if it still
     * points to the instance being destroyed, so a late destroy of an older instance does not wipe
     * a newer one.
     */
    public static Context _context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actmain_old);
        // All drawer entries route to onClick below.
        findViewById(R.id.browse_all).setOnClickListener(this);
        findViewById(R.id.browse_brands).setOnClickListener(this);
        findViewById(R.id.browse_cats).setOnClickListener(this);
        findViewById(R.id.cart).setOnClickListener(this);
        // Same view as the cart entry registered above; onCartChanged rewrites its text.
        cart_menu_item = (AppCompatTextView) findViewById(R.id.cart);
        findViewById(R.id.orders).setOnClickListener(this);
        findViewById(R.id.sync).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        findViewById(R.id.browse_cash).setOnClickListener(this);
        findViewById(R.id.browse_credit).setOnClickListener(this);
        findViewById(R.id.credit_profile).setOnClickListener(this);
        findViewById(R.id.menu_home).setOnClickListener(this);
        findViewById(R.id.cash_loan).setOnClickListener(this);

        //Buttons
        prevBtn =  findViewById(R.id.prev_step_btn);
        // The wizard buttons get their own listeners, so pressing them does not go through onClick
        // and does not end the flow.
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevStep();
            }
        });
        nextBtn =  findViewById(R.id.next_step_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });

        //Wizard
        loanApplicationWizard =  findViewById(R.id.loan_wizard);
        firstStepView =                     findViewById(R.id.first_step);
        secondStepView =                    findViewById(R.id.second_step);
        thirdStepView =                     findViewById(R.id.third_step);





        mDrawerLayout = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer's open and close state to the toolbar's home icon; syncState
        // in onPostCreate draws its first state.
        mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        // Back stack changes drive onBackStackChanged, which refreshes the menu and title.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Removed again in onDestroy so the application-wide cart stops calling a destroyed
        // activity.
        MyApplication.self.cart.addListener(this);




        // Only on a fresh start; after recreation the fragment manager restores the back stack
        // itself, and pushing home here would add a second entry.
        if (savedInstanceState == null) {
            gotoHome();
        }

        // The launching intent may itself be a search.
        handleIntent(getIntent());

        _context = this;

        // Runs on every creation, including recreation after a configuration change.
        Misc.deleteCreditProfile();

        //Drawer background when the user has a secondary color.
        if (MyApplication.self.user.secondaryColor != null && !MyApplication.self.user.secondaryColor.isEmpty())
            findViewById(R.id.left_drawer).setBackgroundColor(Color.parseColor("#" + MyApplication.self.user.secondaryColor));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored so that later getIntent calls return this newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Only search intents are acted on; any other action is ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            gotoSearch(query);
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.self.cart.removeListener(this);
        if (_context == this)
            _context = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menumain, menu);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Binds the menu's search view to this activity's searchable configuration, so a submitted
        // query comes back as an ACTION_SEARCH intent.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        FragmentManager fm = getSupportFragmentManager();
        // The tag of the fragment now in the holder decides which menu items apply; showFragment
        // always gives one.
        Fragment f = fm.findFragmentById(R.id.fragmentholder);
        String tag = "";
        if (f != null)
            tag = f.getTag();
        // Example: with the cart screen showing two items, isCart is true and isCartEmpty false,
        // so checkout shows, open_cart hides and the total shows.
        boolean isSync = tag != null && tag.equals("home_sync");
        boolean isCart = tag != null && tag.equals("cart");
        boolean isOrders = tag != null && tag.equals("orders");
        boolean isCartEmpty = MyApplication.self.cart.items.size() == 0;
        boolean isNormTab = tag != null && !isSync && !isCart && !isOrders;

        // Both sync items stay hidden whatever the screen; only their enabled state follows it.
        menu.findItem(R.id.sync).setVisible(false).setEnabled(isNormTab);
        menu.findItem(R.id.search).setVisible(isNormTab).setEnabled(isNormTab);
        menu.findItem(R.id.syncstart).setVisible(false).setEnabled(isSync);
        menu.findItem(R.id.checkout).setVisible(isCart && !isCartEmpty).setEnabled(isCart && !isCartEmpty);
        menu.findItem(R.id.open_cart).setVisible(!isCartEmpty && !isCart).setEnabled(!isCartEmpty && !isCart);

        TextView tv = (TextView) findViewById(R.id.total);
        // The total shows only on the cart screen, but its text is refreshed on every pass.
        tv.setVisibility(!isCart ? View.GONE : View.VISIBLE);
        tv.setText(Misc.formatMoney(MyApplication.self.cart.getTotal()));

        int cnt = fm.getBackStackEntryCount();
        if (cnt > 0) {
            FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(cnt - 1);
            // The title is the one passed to showFragment for the top entry.
            getSupportActionBar().setTitle(backStackEntry.getBreadCrumbTitle());
        } else
        {
            onBackPressed();
        }


        return true;
    }

    @Override
    public void onCartChanged() {
        // With a positive total the label shows the item count, with a zero total it shows the
        // plain label; invalidating the menu then re-runs onPrepareOptionsMenu so checkout,
        // open_cart and the total follow the cart.
        if(MyApplication.self.cart.getTotal() > 0)
            cart_menu_item.setText("Shopping home_cart ("+ MyApplication.self.cart.getTotalItems() + ")");
        if(MyApplication.self.cart.getTotal() == 0)
            cart_menu_item.setText("Shopping home_cart");
        supportInvalidateOptionsMenu();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Draws the drawer icon to match the drawer state restored during onCreate.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home icon tap first; if it handles it, the menu switch is
        // skipped.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }


        switch (item.getItemId()) {
            case R.id.open_cart:
                openCart();
                return true;
            case R.id.sync:
                gotoSync();
                return true;
            case R.id.syncstart:
                // Starts the application-wide syncer directly, without opening the sync screen.
                MyApplication.self.syncer.start();
                return true;
            case R.id.checkout:
                checkout();
                return true;
            case R.id.search:
                Toast.makeText(this, "not yet implemented", Toast.LENGTH_SHORT).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openCart() {
        gotoCart();
    }

    private void checkout() {
        // A valid cart opens the checkout-method screen; its result comes back to onActivityResult
        // under ID_CHECKOUT_METHOD.
        if(validateCart()) {
            startActivityForResult(new Intent(this, ActCheckoutMethod.class), ID_CHECKOUT_METHOD);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Cannot Checkout");
            builder.setMessage("Your home_cart Items require different payment methods.")
                    .setCancelable(false)
                    .setPositiveButton("Okay",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,  int id) {
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.show();
            // Built as non-cancelable, then made cancelable once shown, so the back key or an
            // outside tap can also dismiss it.
            alert.setCancelable(true);
        }
    }

    private boolean validateCart() {
        // Checks the cart's products for a mix of payment types. Example: Cash and Both gives
        // true, Cash and Credit gives false, and an empty cart gives true, since Both matches
        // neither string.
        ArrayList<String> paymentMethodList = new ArrayList<String>();
        for (Product product : MyApplication.self.cart.productsList) {
            paymentMethodList.add(product.availableon);
        }

        if(paymentMethodList.contains("Cash")  && paymentMethodList.contains("Credit"))
            return false;
        return true;
    }

    @Override
    public void onBackStackChanged() {
        // Once the all-products entry is popped, its commit id is no longer one to return to.
        FragmentManager fm = getSupportFragmentManager();
        // Walks the back stack from the top down, looking for an entry whose id equals
        // allproductsid.
        int i = fm.getBackStackEntryCount() - 1;
        while (i >= 0 && fm.getBackStackEntryAt(i).getId() != allproductsid)
            i--;
        if (i < 0)
            allproductsid = -1;
        // Once the last entry is popped the holder would be empty, so this goes on to
        // onBackPressed, which either asks to confirm with a non-empty cart or finishes.
        // The menu is not refreshed then, since onPrepareOptionsMenu would call onBackPressed again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            onBackPressed();
        } else
            supportInvalidateOptionsMenu();
    }

    private int showFragment(Fragment frag, String tag, int id, Bundle args) {
        return showFragment(frag, tag, getString(id), args);
    }

    /**
     * Closes the drawer, replaces the holder's fragment, pushes the change with its title and
     * returns the commit id, which popBackStack accepts as an entry id.
     */
    private int showFragment(Fragment frag, String tag, String title, Bundle args) {
        mDrawerLayout.closeDrawers();
        FragmentManager fm = getSupportFragmentManager();
        if (args != null)
            frag.setArguments(args);
        FragmentTransaction fmt = fm.beginTransaction();
        fmt.replace(R.id.fragmentholder, frag, tag);
        fmt.setBreadCrumbTitle(title);
        fmt.addToBackStack(null);
        int ret = fmt.commit();
        // Runs the commit at once so the new fragment and its tag are in place before the menu is
        // rebuilt.
        fm.executePendingTransactions();
        supportInvalidateOptionsMenu();
        return ret;
    }

    public void gotoAllProducts() {
        FragmentManager fm = getSupportFragmentManager();
        if (allproductsid >= 0) {
            mDrawerLayout.closeDrawers();
            // With flags 0 the entries above that id are popped but the entry itself stays, so the
            // earlier list shows again.
            fm.popBackStack(allproductsid, 0);
        } else {
            Bundle b = new Bundle();
            // The selection keeps live products of the signed-in partner and is handed to
            // FrgProducts as an argument.
            b.putString("qsel", "("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1 AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`partner_id` ='"+MyApplication.self.user.partnerId+"')");
            allproductsid = showFragment(new FrgProducts(), "allproducts", R.string.AllProducts, b);
        }
    }

    public void gotoAllCreditProducts() {
        Bundle b = new Bundle();
        b.putString("qsel", "("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1 AND ("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`availableon` ='Credit' OR "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`availableon` ='Both') AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`partner_id` ='"+MyApplication.self.user.partnerId+"')");
        allproductsid = showFragment(new FrgProducts(), "allproducts", R.string.AllProducts, b);
        // Cleared straight away, so a later gotoAllProducts builds the unfiltered list instead of
        // popping back to this credit-only one.
        allproductsid = -1;
    }

    public void gotoAllCashProducts() {
        // Home is pushed first, so back from the list returns home; gotoBrands, gotoCategorys,
        // gotoOrders, gotoSync, gotoCreditProfile and gotoCart do the same, and each call adds
        // both entries again.
        gotoHome();
        Bundle b = new Bundle();
        // Products marked Both are listed alongside Cash-only ones.
        b.putString("qsel", "("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1 AND ("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`availableon` ='Cash' OR "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`availableon` ='Both') AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`partner_id` ='"+MyApplication.self.user.partnerId+"')");
        allproductsid = showFragment(new FrgProducts(), "allproducts", R.string.AllProducts, b);
        allproductsid = -1;
    }

    public void gotoHome() {
        showFragment(new FrgHome(), "get_started", R.string.home, null);
    }

    public void gotoBrands() {
        gotoHome();
        showFragment(new FrgBrands(), "brands", R.string.Brands, null);
    }

    public void gotoCategorys() {
        gotoHome();
        showFragment(new FrgCategorys(), "categorys", R.string.Categorys, null);
    }

    public void gotoOrders() {
        gotoHome();
        showFragment(new FrgOrders(), "orders", R.string.Orders, null);
    }

    public void gotoSync() {
        gotoHome();
        showFragment(new FrgSync(), "home_sync", R.string.Sync, null);

    }

    public void gotoCashLoan() {
        // Reached from onClick after endLoanFlow, so the wizard starts at step 0.
        startLoanFlow();
    }

    public void gotoCreditProfile() {
        gotoHome();
        showFragment(new FrgCreditProfile(), "creditprofile", R.string.title_activity_credit_profile, null);
    }

    public void gotoCart() {
        gotoHome();
        showFragment(new FrgCart(), "cart", R.string.Cart, null);
    }

    public void gotoProductsGroup(String title, String tag, Bundle b) {
        showFragment(new FrgProducts(), tag, title, b);
    }

    public void gotoSearch(String querystring) {
        // Wrapping the query in % makes LIKE match it anywhere in the text; the same pattern is
        // bound in order to each of the three ? placeholders, so the query text never becomes part
        // of the SQL.
        String pattern = "%" + querystring + "%";
        Bundle b = new Bundle();
        String qsel = "("+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`title` like ? AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1)";
        qsel += " or (";
        qsel += ""+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`description` like ? AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1)";
        qsel += " or (";
        qsel += ""+Dataprovider.names[Dataprovider.TABLE_BRANDS]+".`title` like ? AND "+Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+".`live` =1)";
        b.putString("qsel", qsel);
        b.putStringArray("qselargs", new String[]{pattern, pattern, pattern});
        showFragment(new FrgProducts(), "search", R.string.SearchResults, b);
    }

    @Override
    public void onClick(View v) {
        // Any drawer choice leaves the loan wizard before its own screen opens.
        endLoanFlow();
        switch (v.getId()) {
            case R.id.cart:
                gotoCart();
                break;
            case R.id.orders:
                gotoOrders();
                break;
            case R.id.browse_all:
                gotoAllProducts();
                break;
            case R.id.browse_cash:
                gotoAllCashProducts();
                break;
            case R.id.browse_credit:
                gotoAllCreditProducts();
                break;
            case R.id.browse_brands:
                gotoBrands();
                break;
            case R.id.browse_cats:
                gotoCategorys();
                break;
            case R.id.sync:
                gotoSync();
                break;
            case R.id.logout:
                promptLogout();
                break;
            case R.id.credit_profile:
                gotoCreditProfile();
                break;
            case R.id.menu_home:
                gotoHome();
                break;
            case R.id.cash_loan:
                gotoCashLoan();
                break;
        }
    }

    public void promptLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Logout");
        // Logout runs only on Yes; Cancel and, after show, the back key simply close the dialog.
        builder.setMessage("Are you sure you want to logout?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                               logout();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        final AlertDialog alert = builder.create();
        alert.show();
        alert.setCancelable(true);
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack and items in the cart, quitting needs confirmation; otherwise
        // the default pops an entry or finishes. Example: only home on the stack with a full cart,
        // back pops home, onBackStackChanged sees 0 entries and calls this again, which asks.
        int cnt = getSupportFragmentManager().getBackStackEntryCount();
        if (cnt == 0 && MyApplication.self.cart.items.size() > 0) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.CartNotEmptySureQuit)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish(); //close app
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else
            super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground.
        MyApplication.self.checkForCrashes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A successful checkout-method result opens orders and a successful product-details result
        // opens the cart; any other request code or a cancel changes nothing.
        switch (requestCode) {
            case ID_CHECKOUT_METHOD:
                if (resultCode == Activity.RESULT_OK) {
                    gotoOrders();
                }
                break;
            case ID_PRODUCTDETAILS:
                if (resultCode == Activity.RESULT_OK) {
                    gotoCart();
                }
                break;
        }
    }

    private void logout(){
        // Overwrites every stored user field with blanks or zero and marks the user logged out;
        // commit writes this synchronously, before the tables are dropped.
        SharedPreferences.Editor e = MyApplication.prefs.edit();
        e.putInt("id", 0);
        e.putString("firstName", "");
        e.putString("lastName", "");
        e.putString("email", "");
        e.putString("phone", "");
        e.putString("company", "");
        e.putString("token", "");
        e.putString("primaryColor", "");
        e.putString("secondaryColor", "");
        e.putString("logo", "");
        e.putString("title", "");
        e.putInt("partnerId", 0);
        e.putBoolean("loggedIn", false);
        e.commit();
        //Clear database
        Dataprovider.deleteAllTables();
        MyApplication.prefs.edit().clear();
        //clear internal storage
        if (getFilesDir() !=  null)
            deleteDir(getFilesDir());
        //clear external storage
        if(getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null)
            deleteDir(getExternalFilesDir(Environment.DIRECTORY_PICTURES));

        Intent intent = new Intent(ActMainOld.this,ActLogin.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Deletes what dir holds, subdirectories and their files too, then dir itself.
     */
    public static void deleteDir(File dir) {
        if (dir!= null &&  dir.exists()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                // A subdirectory is emptied first, because File.delete removes a directory only
                // when it is empty.
                if (child.isDirectory())
                    deleteDir(child);
                child.delete();
                dir.delete();
            }
        }
    }
}
