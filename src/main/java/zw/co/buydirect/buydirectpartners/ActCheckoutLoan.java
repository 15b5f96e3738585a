/*
 * Runs the loan application form of checkout. onCreate binds the text fields, spinners and eight
 * picture slots, then restores any saved state. Tapping a photo slot starts the camera through
 * takePic, and tapping a signature slot opens SignatureActivity. onActivityResult keeps each
 * returned file in the matching File field and deletes any file it replaces. The Continue menu
 * item runs doContinue, which reads and checks the fields through validateForm, packs them into
 * JSON and starts ActCheckoutComplete. The completed flag decides in onBackPressed whether the
 * picture files are deleted and which result goes back to the caller.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loan application step of checkout. It collects applicant, employment, next-of-kin and
 * existing-loan details plus five photos and three signatures, then hands them to
 * ActCheckoutComplete. Picture files belong to this screen until that step returns RESULT_OK.
 */
public class ActCheckoutLoan
	extends BaseActivity
	implements View.OnFocusChangeListener, View.OnClickListener
{
	//********  Local data  ********//

	private ScrollView scrollview;

	/**
	 * Input widgets bound in onCreate; validateForm copies their text into the matching fields
	 * whose names end in S.
	 */
	private AppCompatAutoCompleteTextView
		firstname, lastname, dateofbirth, natidnum, payrollnum, employer,
		grossincome, netincome, cabsaccount, homeaddress1, homeaddress2, homesuburb,
		hometown, homephone, homecell, workaddress1, workaddress2, worksuburb,
		worktown, workphone, workemail, kinfirstname, kinlastname, kinaddress1,
		kinaddress2, kinsuburb, kintown, kinhomephone, kinworkphone, kincellphone,
		loanballance, loan1lender, loan1installments, loan1total, loan1date,
		loan2lender, loan2installments, loan2total, loan2date,
		loan3lender, loan3installments, loan3total, loan3date;

	/**
	 * The first entry of each spinner is a heading string (Gender, ApplicationType, Tenure) rather
	 * than a choice; judging the selection is left to Misc.validateField.
	 */
	private AppCompatSpinner gender, loantype, loantenure;

	/**
	 * The eight picture slots, in the same order as the pics array saved in onSaveInstanceState
	 * and restored in onCreate.
	 */
	private CachedImageView picnatid, picwageslip, picphoto, picresidence, picemployerconfirmation,
		picsignature, picagentsignature, picwitnesssignature;

	/**
	 * Snapshots of the form, written only by validateForm and read by doContinue, so they hold
	 * null or stale values until a validation has run.
	 */
	private String firstnameS, lastnameS, dateofbirthS, genderS, loantypeS,
		natidnumS, payrollnumS, employerS, grossincomeS, netincomeS, cabsaccountS,
		homeaddress1S, homeaddress2S, homesuburbS, hometownS, homephoneS,homecellS,
		workaddress1S, workaddress2S, worksuburbS, worktownS, workphoneS, workemailS,
		kinfirstnameS, kinlastnameS, kinaddress1S, kinaddress2S, kinsuburbS,
		kintownS,kinhomephoneS,	kinworkphoneS,	kincellphoneS,	loanballanceS,
		loantenureS, loan1lenderS, loan1installmentsS, loan1totalS, loan1dateS,
		loan2lenderS, loan2installmentsS, loan2totalS, loan2dateS,
		loan3lenderS, loan3installmentsS, loan3totalS, loan3dateS;

	/**
	 * Files behind the picture slots, where null means the slot has no picture yet. A file is
	 * deleted when a new one replaces it, and all of them are deleted on leaving unless completed
	 * is true.
	 */
	private File picnatidS, picwageslipS, picphotoS, picresidenceS, picemployerconfirmationS,
		picsignatureS, picagentsignatureS, picwitnesssignatureS;

	/**
	 * View id of the slot the pending camera capture or signature is for. It is set in takePic or
	 * onClick and read when ID_CAMERA or request 6 returns.
	 */
	private int whichpic;
	/**
	 * Set only when ActCheckoutComplete returns RESULT_OK, and saved across recreation so a
	 * restored screen does not delete files already handed on.
	 */
	private boolean completed;
	/**
	 * Target file of the camera capture in progress; set by takePic and cleared to null when
	 * ID_CAMERA returns, whatever the result.
	 */
	private File cameraFile;

	//********  Local methods  ********//

	@Override
	public void onCreate(Bundle icicle)
		{
		super.onCreate(icicle);

		//	Glue to the UI
		setContentView(R.layout.actcheckoutloan);

		//	Set the toolbar
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		// Up navigation is routed by onOptionsItemSelected to onBackPressed, so the picture
		// cleanup runs for it too.
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(R.string.CheckoutChoosePaymentOption);

		//	Set the header
		TextView tv = (TextView)findViewById(R.id.total);
		// The cart total is read and formatted once here and is not refreshed while the screen
		// stays open.
		tv.setText(
			Misc.formatMoney(MyApplication.self.cart.getTotal()));

		//	Scrollview
		scrollview = (ScrollView)findViewById(R.id.scrollview);
			
		//	Field widgets
		firstname = (AppCompatAutoCompleteTextView)findViewById(R.id.firstname);
		lastname = (AppCompatAutoCompleteTextView)findViewById(R.id.lastname);
		dateofbirth = (AppCompatAutoCompleteTextView)findViewById(R.id.dateofbirth);
		dateofbirth.setOnFocusChangeListener(this);
		dateofbirth.setOnClickListener(this);
		gender = (AppCompatSpinner)findViewById(R.id.gender);
			{
			// Position 0 holds the Gender heading, so the real choices sit at positions 1 to 3.
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				R.layout.support_simple_spinner_dropdown_item,
				new String[]{
					getString(R.string.Gender),
					getString(R.string.Male),
					getString(R.string.Female),
					getString(R.string.Other)});
			adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
			gender.setAdapter(adapter);
			}
		natidnum = (AppCompatAutoCompleteTextView)findViewById(R.id.natidnum);
		employer = (AppCompatAutoCompleteTextView)findViewById(R.id.employer);
		payrollnum = (AppCompatAutoCompleteTextView)findViewById(R.id.payrollnum);
		grossincome = (AppCompatAutoCompleteTextView)findViewById(R.id.grossincome);
		netincome = (AppCompatAutoCompleteTextView)findViewById(R.id.netincome);
		cabsaccount = (AppCompatAutoCompleteTextView)findViewById(R.id.cabsaccount);
		homeaddress1 = (AppCompatAutoCompleteTextView)findViewById(R.id.homeaddress1);
		homeaddress2 = (AppCompatAutoCompleteTextView)findViewById(R.id.homeaddress2);
		homesuburb = (AppCompatAutoCompleteTextView)findViewById(R.id.homesuburb);
		hometown = (AppCompatAutoCompleteTextView)findViewById(R.id.hometown);
		homephone = (AppCompatAutoCompleteTextView)findViewById(R.id.homephone);
		homecell = (AppCompatAutoCompleteTextView)findViewById(R.id.homecell);
		workaddress1 = (AppCompatAutoCompleteTextView)findViewById(R.id.workaddress1);
		workaddress2 = (AppCompatAutoCompleteTextView)findViewById(R.id.workaddress2);
		worksuburb = (AppCompatAutoCompleteTextView)findViewById(R.id.worksuburb);
		worktown = (AppCompatAutoCompleteTextView)findViewById(R.id.worktown);
		workphone = (AppCompatAutoCompleteTextView)findViewById(R.id.workphone);
		workemail = (AppCompatAutoCompleteTextView)findViewById(R.id.workemail);
		kinfirstname = (AppCompatAutoCompleteTextView)findViewById(R.id.kinfirstname);
		kinlastname = (AppCompatAutoCompleteTextView)findViewById(R.id.kinlastname);
		kinaddress1 = (AppCompatAutoCompleteTextView)findViewById(R.id.kinaddress1);
		kinaddress2 = (AppCompatAutoCompleteTextView)findViewById(R.id.kinaddress2);
		kinsuburb = (AppCompatAutoCompleteTextView)findViewById(R.id.kinsuburb);
		kintown = (AppCompatAutoCompleteTextView)findViewById(R.id.kintown);
		kinhomephone = (AppCompatAutoCompleteTextView)findViewById(R.id.kinhomephone);
		kinworkphone = (AppCompatAutoCompleteTextView)findViewById(R.id.kinworkphone);
		kincellphone = (AppCompatAutoCompleteTextView)findViewById(R.id.kincellphone);

		loantype = (AppCompatSpinner)findViewById(R.id.loantype);
			{
			// As with gender, position 0 is a heading; the two other entries are literal strings,
			// and the chosen one is sent as loantype by doContinue.
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				R.layout.support_simple_spinner_dropdown_item,
				new String[]{getString(R.string.ApplicationType),"first apptype","second apptype"});
			adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
			loantype.setAdapter(adapter);
			}
		loanballance = (AppCompatAutoCompleteTextView)findViewById(R.id.loanballance);
		loantenure = (AppCompatSpinner)findViewById(R.id.loantenure);
			{
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				R.layout.support_simple_spinner_dropdown_item,
				new String[]{getString(R.string.Tenure),"first tenuretype","second tenuretype"});
			adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
			loantenure.setAdapter(adapter);
			}
		loan1lender = (AppCompatAutoCompleteTextView)findViewById(R.id.loan1lender);
		loan1installments = (AppCompatAutoCompleteTextView)findViewById(R.id.loan1installments);
		loan1total = (AppCompatAutoCompleteTextView)findViewById(R.id.loan1total);
		loan1date = (AppCompatAutoCompleteTextView)findViewById(R.id.loan1date);
		loan1date.setOnFocusChangeListener(this);
		loan1date.setOnClickListener(this);
		loan2lender = (AppCompatAutoCompleteTextView)findViewById(R.id.loan2lender);
		loan2installments = (AppCompatAutoCompleteTextView)findViewById(R.id.loan2installments);
		loan2total = (AppCompatAutoCompleteTextView)findViewById(R.id.loan2total);
		loan2date = (AppCompatAutoCompleteTextView)findViewById(R.id.loan2date);
		loan2date.setOnFocusChangeListener(this);
		loan2date.setOnClickListener(this);
		loan3lender = (AppCompatAutoCompleteTextView)findViewById(R.id.loan3lender);
		loan3installments = (AppCompatAutoCompleteTextView)findViewById(R.id.loan3installments);
		loan3total = (AppCompatAutoCompleteTextView)findViewById(R.id.loan3total);
		loan3date = (AppCompatAutoCompleteTextView)findViewById(R.id.loan3date);
		loan3date.setOnFocusChangeListener(this);
		loan3date.setOnClickListener(this);

		//	Photos
		Resources res = getResources();
		// One pixel size from the loanthumbpic dimension caps both the width and the height of
		// every thumbnail.
		int size = res.getDimensionPixelSize(R.dimen.loanthumbpic);

		picnatid = (CachedImageView)findViewById(R.id.picnatid);
		picnatid.setOnClickListener(this);
		picnatid.setDefaultImage(R.drawable.camera);
		picnatid.setMax(size,size);

		picwageslip = (CachedImageView)findViewById(R.id.picwageslip);
		picwageslip.setOnClickListener(this);
		picwageslip.setDefaultImage(R.drawable.camera);
		picwageslip.setMax(size,size);

		picphoto = (CachedImageView)findViewById(R.id.picphoto);
		picphoto.setOnClickListener(this);
		picphoto.setDefaultImage(R.drawable.camera);
		picphoto.setMax(size,size);

		// slot repeats the four steps of the three blocks above; the signature slots start with
		// the nophoto image instead of the camera icon.
		picresidence = slot(R.id.picresidence,R.drawable.camera,size);
		picemployerconfirmation = slot(R.id.picemployerconfirmation,R.drawable.camera,size);
		picsignature = slot(R.id.picsignature,R.drawable.nophoto,size);
		picagentsignature = slot(R.id.picagentsignature,R.drawable.nophoto,size);
		picwitnesssignature = slot(R.id.picwitnesssignature,R.drawable.nophoto,size);

		//  Check if restoring from a saved state
		if (icicle!=null)
			completed = icicle.getBoolean("completed");
		else
			completed = false;
		//	Pictures taken and a capture still pending survive the screen being recreated
		if (icicle!=null)
			{
			whichpic = icicle.getInt("whichpic");
			cameraFile = (File)icicle.getSerializable("cameraFile");
			// The array holds eight entries in slot order, matching what onSaveInstanceState
			// wrote; reordering either list without the other would show files under the wrong
			// slot.
			File[] pics = (File[])icicle.getSerializable("pics");
			picnatidS = pics[0]; picwageslipS = pics[1]; picphotoS = pics[2]; picresidenceS = pics[3];
			picemployerconfirmationS = pics[4]; picsignatureS = pics[5]; picagentsignatureS = pics[6]; picwitnesssignatureS = pics[7];
			CachedImageView[] slots = {picnatid, picwageslip, picphoto, picresidence, picemployerconfirmation,
				picsignature, picagentsignature, picwitnesssignature};
			// Null entries are skipped, so slots without a picture keep their default image.
			for (int i=0; i<pics.length; i++)
				if (pics[i]!=null)
					slots[i].setCachedImage(pics[i].getAbsolutePath());
			}
		}


	/**
	 * Binds one picture slot: it sends the slot's clicks to this activity, sets the image shown
	 * while the slot is empty and caps the thumbnail at size by size pixels.
	 */
	private CachedImageView slot(int id, int defaultImage, int size)
		{
		CachedImageView slot = (CachedImageView)findViewById(id);
		slot.setOnClickListener(this);
		slot.setDefaultImage(defaultImage);
		slot.setMax(size,size);
		return(slot);
		}


	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		// The File fields and cameraFile are stored as Serializable. whichpic is kept as well, so
		// a camera or signature result that arrives after recreation still lands in the right
		// slot.
		outState.putBoolean("completed",completed);
		outState.putInt("whichpic",whichpic);
		outState.putSerializable("cameraFile",cameraFile);
		outState.putSerializable("pics",new File[]{picnatidS, picwageslipS, picphotoS, picresidenceS,
			picemployerconfirmationS, picsignatureS, picagentsignatureS, picwitnesssignatureS});
		}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// The menucontinue menu supplies the continue_ item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menucontinue,menu);
		super.onCreateOptionsMenu(menu);
		return(true);
		}


	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
		{
		// Handled items return true, and anything else goes to the base class.
		switch (mi.getItemId())
			{
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.continue_:
				doContinue();
				break;
				
			default:
				return(super.onOptionsItemSelected(mi));
			}

		return(true);
		}


	@Override
	public void onFocusChange(View view, boolean hasFocus)
		{
		}


	@Override
	public void onClick(View view)
		{
		// Photo slots open the camera and signature slots open SignatureActivity under request
		// code 6; both paths record the target slot in whichpic.
		int id = view.getId();
		switch (id)
			{
			case R.id.picnatid:
			case R.id.picphoto:
			case R.id.picwageslip:
			case R.id.picresidence:
			case R.id.picemployerconfirmation:
				takePic(id);
				break;

			case R.id.picsignature:
			case R.id.picagentsignature:
			case R.id.picwitnesssignature:
				whichpic = id;
				startActivityForResult(new Intent(this,SignatureActivity.class), 6);
				break;
			}
		}


	/**
	 * Check that a value has been selected or entered
	 * for each field
	 */
	private boolean validateForm()
		{
		// valid is passed through each Misc.validateField call, so one failing field keeps the
		// result false while later fields are still read and checked. Fields read without a check,
		// such as payrollnum, homeaddress2, the work details, the kin phones and the three
		// earlier-loan rows, may be left empty.
		boolean valid = true;

		firstnameS = firstname.getText().toString();
		valid = Misc.validateField(valid,this,firstnameS,firstname);
		lastnameS = lastname.getText().toString();
		valid = Misc.validateField(valid,this,lastnameS,lastname);
		dateofbirthS = dateofbirth.getText().toString();
		valid = Misc.validateField(valid,this,dateofbirthS,dateofbirth);
		genderS = (String)gender.getSelectedItem();
		valid = Misc.validateField(valid,this,gender);
		natidnumS = natidnum.getText().toString();
		valid = Misc.validateField(valid,this,natidnumS,natidnum);
		employerS = employer.getText().toString();
		valid = Misc.validateField(valid,this,employerS,employer);
		payrollnumS = payrollnum.getText().toString();
		grossincomeS = grossincome.getText().toString();
		valid = Misc.validateField(valid,this,grossincomeS,grossincome);
		netincomeS = netincome.getText().toString();
		valid = Misc.validateField(valid,this,netincomeS,netincome);
		cabsaccountS = cabsaccount.getText().toString();
		valid = Misc.validateField(valid,this,cabsaccountS,cabsaccount);
		homeaddress1S = homeaddress1.getText().toString();
		valid = Misc.validateField(valid,this,homeaddress1S,homeaddress1);
		homeaddress2S = homeaddress2.getText().toString();
		homesuburbS = homesuburb.getText().toString();
		valid = Misc.validateField(valid,this,homesuburbS,homesuburb);
		hometownS = hometown.getText().toString();
		valid = Misc.validateField(valid,this,hometownS,hometown);
		homephoneS = homephone.getText().toString();
		homecellS = homecell.getText().toString();
		workaddress1S = workaddress1.getText().toString();
		workaddress2S = workaddress2.getText().toString();
		worksuburbS = worksuburb.getText().toString();
		worktownS = worktown.getText().toString();
		workphoneS = workphone.getText().toString();
		workemailS = workemail.getText().toString();
		kinfirstnameS = kinfirstname.getText().toString();
		valid = Misc.validateField(valid,this,kinfirstnameS,kinfirstname);
		kinlastnameS = kinlastname.getText().toString();
		valid = Misc.validateField(valid,this,kinlastnameS,kinlastname);
		kinaddress1S = kinaddress1.getText().toString();
		valid = Misc.validateField(valid,this,kinaddress1S,kinaddress1);
		kinaddress2S = kinaddress2.getText().toString();
		kinsuburbS = kinsuburb.getText().toString();
		valid = Misc.validateField(valid,this,kinsuburbS,kinsuburb);
		kintownS = kintown.getText().toString();
		valid = Misc.validateField(valid,this,kintownS,kintown);
		kinhomephoneS = kinhomephone.getText().toString();
		kinworkphoneS = kinworkphone.getText().toString();
		kincellphoneS = kincellphone.getText().toString();

		loantypeS = (String)loantype.getSelectedItem();
		valid = Misc.validateField(valid,this,loantype);
		loanballanceS = loanballance.getText().toString();
		valid = Misc.validateField(valid,this,loanballanceS,loanballance);
		loantenureS = (String)loantenure.getSelectedItem();
		valid = Misc.validateField(valid,this,loantenure);
		loan1lenderS = loan1lender.getText().toString();
		loan1installmentsS = loan1installments.getText().toString();
		loan1totalS = loan1total.getText().toString();
		loan1dateS = loan1date.getText().toString();
		loan2lenderS = loan2lender.getText().toString();
		loan2installmentsS = loan2installments.getText().toString();
		loan2totalS = loan2total.getText().toString();
		loan2dateS = loan2date.getText().toString();
		loan3lenderS = loan3lender.getText().toString();
		loan3installmentsS = loan3installments.getText().toString();
		loan3totalS = loan3total.getText().toString();
		loan3dateS = loan3date.getText().toString();

		//	Photos
		if (picnatidS==null)
			{
			// Each missing picture forces false, but the keyboard is hidden and the view scrolled
			// only when this is the first problem found. For example, with every field valid and
			// picnatidS null, this block scrolls and sets valid to false; the later picture checks
			// then see false and skip the scroll.
			if (valid)
				{
				Misc.hideKeyboard(this);
				scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				}
			valid = false;
			}

		if (picwageslipS==null)
			{
			if (valid)
				{
				Misc.hideKeyboard(this);
				scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				}
			valid = false;
			}

		if (picphotoS==null)
			{
			if (valid)
				{
				Misc.hideKeyboard(this);
				scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				}
			valid = false;
			}

		// The two remaining photos and the three signatures share one check.
		if (picresidenceS==null || picemployerconfirmationS==null
			|| picsignatureS==null || picagentsignatureS==null || picwitnesssignatureS==null)
			{
			if (valid)
				{
				Misc.hideKeyboard(this);
				scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				}
			valid = false;
			}

		return(valid);
		}


	/**
	 * The field values sent here are the ones captured by validateForm, so it must run first.
	 * Because it requires all eight pictures, the getAbsolutePath calls below never see null.
	 */
	private void doContinue()
		{
		//	Validate the form
		if (!validateForm())
			return;

		//	Move to the next step
		Intent intent = new Intent(this,ActCheckoutComplete.class);
		// The keys mirror the field names. JSONObject.put with a null value removes the key
		// instead, so a missing method extra leaves no method key in the JSON.
		JSONObject json = new JSONObject();
		// If a put throws, the stack trace is printed and the intent is still sent with whatever
		// was added before the failure.
		try
			{
			json.put("method",getIntent().getStringExtra("method"));

			json.put("firstname",firstnameS);
			json.put("lastname",lastnameS);
			json.put("dateofbirth",dateofbirthS);
			json.put("gender",genderS);
			json.put("natidnum",natidnumS);
			json.put("employer",employerS);
			json.put("payrollnum",payrollnumS);
			json.put("grossincome",grossincomeS);
			json.put("netincome",netincomeS);
			json.put("cabsaccount",cabsaccountS);
			json.put("homeaddress1",homeaddress1S);
			json.put("homeaddress2",homeaddress2S);
			json.put("homesuburb",homesuburbS);
			json.put("hometown",hometownS);
			json.put("homephone",homephoneS);
			json.put("homecell",homecellS);
			json.put("workaddress1",workaddress1S);
			json.put("workaddress2",workaddress2S);
			json.put("worksuburb",worksuburbS);
			json.put("worktown",worktownS);
			json.put("workphone",workphoneS);
			json.put("workemail",workemailS);
			json.put("kinfirstname",kinfirstnameS);
			json.put("kinlastname",kinlastnameS);
			json.put("kinaddress1",kinaddress1S);
			json.put("kinaddress2",kinaddress2S);
			json.put("kinsuburb",kinsuburbS);
			json.put("kintown",kintownS);
			json.put("kinhomephone",kinhomephoneS);
			json.put("kinworkphone",kinworkphoneS);
			json.put("kincellphone",kincellphoneS);

			json.put("loantype",loantypeS);
			json.put("loanballance",loanballanceS);
			json.put("loantenure",loantenureS);
			json.put("loan1lender",loan1lenderS);
			json.put("loan1installments",loan1installmentsS);
			json.put("loan1total",loan1totalS);
			json.put("loan1date",loan1dateS);
			json.put("loan2lender",loan2lenderS);
			json.put("loan2installments",loan2installmentsS);
			json.put("loan2total",loan2totalS);
			json.put("loan2date",loan2dateS);
			json.put("loan3lender",loan3lenderS);
			json.put("loan3installments",loan3installmentsS);
			json.put("loan3total",loan3totalS);
			json.put("loan3date",loan3dateS);
			}
		catch (JSONException e)
			{e.printStackTrace();}

		//	The applicant, in the form ActCheckoutCashCard gives its user
		JSONObject user = new JSONObject();
		// The work email and home cell serve as the applicant's email and telephone, and the home
		// address fills the nested address object.
		try
			{
			user.put("FirstName",firstnameS);
			user.put("LastName",lastnameS);
			user.put("EmailAddress",workemailS);
			user.put("Telephone",homecellS);
			JSONObject address = new JSONObject();
			address.put("Line1",homeaddress1S);
			address.put("Line2",homeaddress2S);
			address.put("Suburb",homesuburbS);
			address.put("City",hometownS);
			user.put("Address",address);
			}
		catch (JSONException e)
			{e.printStackTrace();}

		// The same loan JSON goes out twice, as payment_info and as loan_application. The pictures
		// travel as absolute paths, so the files stay where this screen put them, which is why
		// onBackPressed must keep them after success.
		intent.putExtra("payment_info",json.toString());
		intent.putExtra("payment_type",getIntent().getStringExtra("method"));
		intent.putExtra("user",user.toString());
		intent.putExtra("loan_application",json.toString());
		intent.putExtra("pic_natid",picnatidS.getAbsolutePath());
		intent.putExtra("pic_wageslip",picwageslipS.getAbsolutePath());
		intent.putExtra("pic_photo",picphotoS.getAbsolutePath());
		intent.putExtra("pic_residence",picresidenceS.getAbsolutePath());
		intent.putExtra("pic_employer_confirmation",picemployerconfirmationS.getAbsolutePath());
		intent.putExtra("pic_signature",picsignatureS.getAbsolutePath());
		intent.putExtra("pic_agent_signature",picagentsignatureS.getAbsolutePath());
		intent.putExtra("pic_witness_signature",picwitnesssignatureS.getAbsolutePath());
		// ID_CHECKOUT_COMPLETE is handled in onActivityResult as completion of the whole checkout.
		startActivityForResult(intent,ActMain.ID_CHECKOUT_COMPLETE);
		}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
			{
			// On success the checkout is marked completed and the screen leaves through
			// onBackPressed, which then keeps the picture files and returns RESULT_OK to the
			// caller.
			case ActMain.ID_CHECKOUT_COMPLETE:
				if (resultCode==RESULT_OK)
					{
					completed = true;
					onBackPressed();
					}
				break;

			// ID_CAMERA is a camera capture started by takePic.
			case ActMain.ID_CAMERA:
				// On success the capture replaces the slot's earlier file, which is deleted first.
				// Any other result deletes the capture target, because the camera app may already
				// have created a file there.
				if (resultCode==RESULT_OK)
					switch (whichpic)
						{
						case R.id.picnatid:
							if (picnatidS!=null)
								picnatidS.delete();
							// The new picture is shown at once, and the view scrolls to the bottom
							// as validateForm does when a picture is missing.
							picnatidS = cameraFile;
							picnatid.setCachedImage(picnatidS.getAbsolutePath());
							scrollview.fullScroll(ScrollView.FOCUS_DOWN);
							break;

						case R.id.picwageslip:
							if (picwageslipS!=null)
								picwageslipS.delete();
							picwageslipS = cameraFile;
							picwageslip.setCachedImage(picwageslipS.getAbsolutePath());
							scrollview.fullScroll(ScrollView.FOCUS_DOWN);
							break;

						case R.id.picphoto:
							if (picphotoS!=null)
								picphotoS.delete();
							picphotoS = cameraFile;
							picphoto.setCachedImage(picphotoS.getAbsolutePath());
							scrollview.fullScroll(ScrollView.FOCUS_DOWN);
							break;

						case R.id.picresidence:
							if (picresidenceS!=null)
								picresidenceS.delete();
							picresidenceS = cameraFile;
							picresidence.setCachedImage(picresidenceS.getAbsolutePath());
							scrollview.fullScroll(ScrollView.FOCUS_DOWN);
							break;

						case R.id.picemployerconfirmation:
							if (picemployerconfirmationS!=null)
								picemployerconfirmationS.delete();
							picemployerconfirmationS = cameraFile;
							picemployerconfirmation.setCachedImage(picemployerconfirmationS.getAbsolutePath());
							scrollview.fullScroll(ScrollView.FOCUS_DOWN);
							break;
						}
				else
					cameraFile.delete();
				// Cleared in both cases, so a later result can never pick up this capture's file.
				cameraFile = null;
				break;

			// Request code 6 is a signature from SignatureActivity, which hands back its file's
			// path.
			case 6:
				// Only RESULT_OK is handled; on any other result the slot keeps its previous
				// signature.
				if (resultCode==RESULT_OK)
					{
					// The path extra is read without a null check, so SignatureActivity must set
					// it whenever it returns RESULT_OK.
					File signature = new File(data.getStringExtra("path"));
					// Each branch deletes the slot's earlier signature file before keeping the new
					// one, so each slot holds at most one file.
					switch (whichpic)
						{
						case R.id.picsignature:
							if (picsignatureS!=null)
								picsignatureS.delete();
							picsignatureS = signature;
							picsignature.setCachedImage(signature.getAbsolutePath());
							break;

						case R.id.picagentsignature:
							if (picagentsignatureS!=null)
								picagentsignatureS.delete();
							picagentsignatureS = signature;
							picagentsignature.setCachedImage(signature.getAbsolutePath());
							break;

						case R.id.picwitnesssignature:
							if (picwitnesssignatureS!=null)
								picwitnesssignatureS.delete();
							picwitnesssignatureS = signature;
							picwitnesssignature.setCachedImage(signature.getAbsolutePath());
							break;
						}
					}
				break;
			}
		}


	/**
	 * Starts the camera for one of the five photo slots. The image is written to a new file in
	 * the app's docs directory.
	 */
	private void takePic(int picresource)
		{
		// The name is the capture time to the second, formatted with Locale.ENGLISH so the digits
		// stay ASCII whatever the device language; two captures within the same second would get
		// the same file name.
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
		cameraFile = new File(MyApplication.self.docsDir.getPath()+File.separator+"IMG_"+timestamp+".jpg");
		whichpic = picresource;

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT asks the camera app to write the full image to cameraFile, so
		// onActivityResult reads that file and not the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, ActMain.ID_CAMERA);
		}

	@Override
	public void onBackPressed()
		{
		//	If we're not completed then delete any local images cached so far
		if (!completed)
			{
			// Leaving before ActCheckoutComplete succeeds discards every picture taken, including
			// pictures restored after recreation.
			if (picnatidS!=null)
				picnatidS.delete();
			if (picwageslipS!=null)
				picwageslipS.delete();
			if (picphotoS!=null)
				picphotoS.delete();
			for (File f : new File[]{picresidenceS, picemployerconfirmationS, picsignatureS, picagentsignatureS, picwitnesssignatureS})
				if (f!=null)
					f.delete();
			}

		// The caller sees RESULT_OK only after a completed checkout, and the data intent is null
		// in both cases.
		setResult(completed?RESULT_OK:RESULT_CANCELED,null);
		super.onBackPressed();
		}


	@Override
	public void onResume()
		{
		super.onResume();
		// Runs each time the screen returns to the foreground, which includes returning from the
		// camera and from the signature screen.
		MyApplication.self.checkForCrashes();
		}


}
