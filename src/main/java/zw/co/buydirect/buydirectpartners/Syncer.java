/*
 * Keeps the app's content provider in step with the partner API. One background task sends unsent
 * orders, merges the server's order list, fetches product updates page by page and downloads
 * missing product pictures. start() uses the busy flag to refuse a second run, and only
 * onPostExecute clears it. Registered listeners get an event code at each stage. Construction
 * separately seeds the built-in cash loan product from a JSON constant. The cash loan picture
 * asset is copied over its local file at construction, at start and after each sync.
 */
package zw.co.buydirect.buydirectpartners;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Syncer {

    /**
     * Built-in product record in the same JSON shape the server sends for one product, with id 0.
     * getDefaultCashloanProduct parses it on every call, so it must stay valid JSON: otherwise
     * that method returns null, and the startup task logs the exception and writes nothing.
     */
    static final String defaultProduct  = "{\n" +
            "            \"id\": 0,\n" +
            "            \"supplier\": {\n" +
            "                \"id\": 159,\n" +
            "                \"name\": \"CBI\"\n" +
            "            },\n" +
            "            \"category\": {\n" +
            "                \"id\": 0,\n" +
            "                \"title\": \"Cash\"\n" +
            "            },\n" +
            "            \"brand\": {\n" +
            "                \"id\": 0,\n" +
            "                \"title\": \"USD\"\n" +
            "            },\n" +
            "            \"sku\": \"159-Qcash\",\n" +
            "            \"las\": \"\",\n" +
            "            \"title\": \"Cash Loan\",\n" +
            "            \"description\": \"<p>Affordable cash loans</p>\\r\\n\",\n" +
            "            \"additionalinfo\": \"\",\n" +
            "            \"photo\": \"\",\n" +
            "            \"price\": 1,\n" +
            "            \"discountPrice\": 0,\n" +
            "            \"warranty\": 0,\n" +
            "            \"availableon\": \"Credit\",\n" +
            "            \"deliveryorcollection\": \"Collection\",\n" +
            "            \"varietylabel\": \"\",\n" +
            "            \"varietylist\": [\n" +
            "              ],\n" +
            "            \"last_updated\": \"2001-01-12T08:49:43\",\n" +
            "            \"live\": true,\n" +
            "            \"installments\": [\n" +
            "                {\n" +
            "                    \"months\": 12,\n" +
            "                    \"repayment\": 68.270454103456373\n" +
            "                },\n" +
            "                {\n" +
            "                    \"months\": 24,\n" +
            "                    \"repayment\": 36.674799185932592\n" +
            "                },\n" +
            "                {\n" +
            "                    \"months\": 36,\n" +
            "                    \"repayment\": 26.220496009017275\n" +
            "                }\n" +
            "            ]\n" +
            "        }";

    /**
     * Put in front of each base64 image in a submitted loan order, so every picture field is sent
     * as a data URI string.
     */
    String  encodedImage_prefix = "data:image/jpg;base64,";


    /**
     * Callback for sync progress. In one sync run the codes arrive as START, PUTORDERS, GETORDERS,
     * PRODUCTS once per product page, then PRODUCTPICS and END. MISSING_FILES arrives once for
     * each loan order skipped because an image is missing. START fires on the thread that calls
     * start, END and MISSING_FILES on the main thread, and the stage codes on the worker thread.
     * The startup task also fires PRODUCTS from its own worker thread.
     */
    public interface IListener {
        public static final int EVT_START = 0;
        public static final int EVT_PUTORDERS = 1;
        public static final int EVT_GETORDERS = 2;
        public static final int EVT_PRODUCTS = 3;
        public static final int EVT_PRODUCTPICS = 4;
        public static final int EVT_END = 5;
        public static final int EVT_MISSING_FILES = 6;

        public void onSyncEvent(int what);
    }

    /**
     * Also read by OrderSubmitFailed. All toasts, resolvers and assets here come from its
     * application context.
     */
    MyApplication myapp;
    /**
     * Set only by clearOldOrders; the background tasks each hold their own resolver.
     */
    private  ContentResolver resolver;
    /**
     * True from a successful start until GetUpdates.onPostExecute; start checks it to refuse an
     * overlapping sync. The startup product task never touches it.
     */
    private boolean busy = false;
    private CopyOnWriteArrayList<IListener> listeners;


    /**
     * Creating a Syncer starts the startup product task and copies the cash loan asset at once.
     * That copy reads MyApplication.self.prodPicsDir, so the application singleton must be ready
     * before this constructor runs.
     */
    public Syncer(MyApplication app) {
        // Built before init because the task started there calls tellListeners from its worker
        // thread.
        listeners = new CopyOnWriteArrayList<IListener>();
        myapp = app;
        init();
    }

    /**
     * Duplicates are allowed: a listener added twice gets each event twice, and removeListener
     * drops only one occurrence.
     */
    public void addListener(IListener l) {
        listeners.add(l);
    }

    public void removeListener(IListener l) {
        listeners.remove(l);
    }

    /**
     * The loop walks a snapshot, so a listener may add or remove listeners inside onSyncEvent.
     */
    private void tellListeners(int what) {
        for (IListener l : listeners) {
            l.onSyncEvent(what);
        }
    }


    public void start() {
       // Toast calls need a looper, so start is meant for the main thread; the retry dialog also
       // calls it from there.
       Context ctx = myapp.getApplicationContext();

       if (busy) {
           Toast.makeText(ctx, ctx.getString(R.string.SyncInProgress), Toast.LENGTH_SHORT) .show();
       }
       else {
           Toast.makeText(ctx, ctx.getString(R.string.SyncStarted), Toast.LENGTH_SHORT) .show();
           // Set before the task is launched, so a second call that arrives before the task runs
           // still sees busy.
           busy = true;

           tellListeners(IListener.EVT_START);
           // THREAD_POOL_EXECUTOR runs this beside the startup product task instead of queuing it
           // behind that task on AsyncTask's serial default executor. The token is read here, once
           // per sync.
           new GetUpdates(MyApplication.self.user.token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
           //copy fresh product pic from asset and put in folder
           getCashLoanPic();
       }

    }


    /**
     * Seeds the cash loan product row in the background and writes its picture from the asset on
     * the calling thread.
     */
    private void init() {

        new GetDefaultProducts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);


        getCashLoanPic();

    }



    /**
     * Copies the bundled cash_icon.png over the product pictures file named 0. FileOutputStream
     * truncates the old file, so each call replaces it. Any exception is swallowed, and the Misc
     * helpers at the end release both streams on every path.
     */
    public void getCashLoanPic() {
        OutputStream out = null;
        InputStream in = null;

        // over write and force refresh of the picture on every load

        try {
            // The file name is the literal 0, the same number as the built-in product's id.
            File picFile = new File(MyApplication.self.prodPicsDir.getPath()+ File.separator+"0");
            out = new FileOutputStream(picFile);
            in = myapp.getAssets().open("data/cash_icon.png");
            // Stream2Stream reports whether the copy finished, and the stream is closed here only
            // then; the safeClose calls below cover the other paths.
            if (Misc.Stream2Stream(in , out)) {
                out.close();
            }

        } catch (Exception e) {
            try {
                out.close();
            } catch (Exception e1) {
            }
        }
        Misc.safeCloseInputStream(in);
        Misc.safeCloseOutputStream(out);
    }



    /**
     * Returns the ids of orders that are marked submitted and whose date is 30 or more whole days
     * from now, in either direction. Every order row is read and nothing in the store changes. A
     * null cursor or empty table gives an empty list.
     */
    public List<Integer> clearOldOrders()
    {
        Date orderDate, now;

        resolver =  myapp.getApplicationContext().getContentResolver();

        now     = new Date(System.currentTimeMillis());

        List<Integer> oldOrderIds = new ArrayList<Integer>();
       Cursor c = resolver.query(Dataprovider.uri_orders,null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                Order order = Order.loadFromCursor(c,0);

                orderDate = order.date;

                // Math.abs makes an order dated 30 days ahead count the same as one 30 days old.
                long diff = Math.abs(now.getTime() - orderDate.getTime());
                // convert truncates, so 29 days and 23 hours gives 29 and the order is kept out.
                // Exactly 2,592,000,000 ms gives 30 and the order is included.
                long differenceInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

                if(differenceInDays >= 30) //Older than 30 days
                {
                    if(order.submitted == 1)
                    {
                        oldOrderIds.add(order.id);
                    }

                 }

            }
            c.close();
        }
        return  oldOrderIds;
    }

    /**
     * Returns the picture at imagePath as base64 JPEG at quality 100. It returns an empty string
     * when the path is empty or the file cannot be decoded, and callers treat that empty string as
     * a missing file. Large images are decoded again with a sample size, so the result is always a
     * re-encoded JPEG, not the file's own bytes.
     */
    public String convertImagetoBase64(String imagePath){
        if(TextUtils.isEmpty(imagePath))
        {
            return "";
        }

        File imagefile = new File(imagePath);
        if(!imagefile.exists())
        {
            // Fallback for stored paths relative to the documents folder: every "/docs/" is
            // removed and the rest is appended to docsDir. For example, "/docs/id.jpg" becomes
            // docsDir + "/id.jpg".
            imagePath = imagePath.replace("/docs/","");

            imagePath =    MyApplication.self.docsDir.getAbsolutePath()+"/"+imagePath;

        }

        // Full-size decode used to read the dimensions; a null result covers both a missing file
        // and a non-image file.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        if(bitmap == null)
        {
            return  "";
        }

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        // Reload large pictures down scaled

        if(height>6000 || width>6000)
        {
            //Load down scaled by a factor of 6.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Branches are tested from largest down, and either side crossing a limit is enough,
            // so a 7000x3000 image lands here rather than in a smaller branch.
            options.inSampleSize = 6;
            bitmap = BitmapFactory.decodeFile(imagePath,options);
        }else if(height>4000 || width>4000)
        {
            //Load down scaled by a factor of 3.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 3;
            bitmap = BitmapFactory.decodeFile(imagePath,options);

        }else if(height>1280 || width>1280)
        {
            //Load down scaled by a factor of 2.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A 2000x1500 image is decoded at 1000x750 here. Images with both sides at most 1280
            // keep the first full-size bitmap.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(imagePath,options);
        }



        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Always JPEG at quality 100, whatever the source format was.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        // Flag 0 is Base64.DEFAULT, whose output includes line breaks. The loan upload adds the
        // data URI prefix in front.
        return Base64.encodeToString(byteArray,0);
    }



    /**
     * Background task for one full sync, holding the token taken at start. doInBackground runs the
     * stages in a fixed order and returns the last product page result. onPostExecute, on the main
     * thread, clears busy, reports success or offers a retry, then rewrites the cash loan picture.
     */
    class GetUpdates extends AsyncTask<Void, Void, Integer> {
        private String token;
        private ContentResolver contres;

        public GetUpdates(String token) {
            this.token = token;
            // Taken on the constructing thread and reused by every stage on the worker thread.
            this.contres = myapp.getApplicationContext().getContentResolver();
        }


        /**
         * Downloads aUrl into outputFile and returns true only after a 200 response whose body was
         * fully copied. Any other status, an exception or an incomplete copy returns false and
         * deletes outputFile. Bytes are written only when createNewFile creates the file, so
         * callers must pass a path that does not exist yet.
         */
        private boolean getImage(String aUrl, File outputFile) {
            HttpURLConnection con = null;
            InputStream urlRespStream=null;
            OutputStream out = null;
            boolean success = false;

            try {
                con = (HttpURLConnection)(new URL(aUrl)).openConnection();
                con.setInstanceFollowRedirects(true);
                // Only a 200 status is handled; any other code, including 304 or 206, falls
                // through with success false.
                con.setRequestProperty("Accept",  "image/*");

                switch (con.getResponseCode()) {
                    case 200:
                        urlRespStream = con.getInputStream();
                        if (null !=  urlRespStream) {
                            if (outputFile.createNewFile()) {
                                out = new FileOutputStream(outputFile);
                                success = Misc.Stream2Stream(urlRespStream, out);
                                out.close();
                            }
                            urlRespStream.close();
                        }
                        break;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // Run on every path, so a stream left open by an exception is still released.
            Misc.safeCloseOutputStream ( out );
            Misc.safeCloseInputStream(urlRespStream);
            Misc.safeCloseConn(con);

            if (!success) {
                outputFile.delete();
            }
            return success;
        }

        /**
         * Sends one file as a multipart form with reference, type and photo parts. Returns true
         * when the file does not exist or the server reports success. Returns false on a failure
         * reply, a null reply or an exception.
         */
        private boolean uploadPic(String path, String picType, String reference) {
            String theUrl = "https://api.example:8443/api/v2/orders/uploadphoto?token=" ;
            try {
                MultipartEntity entity = new MultipartEntity();
                File im = new File(path);
                if (!im.exists()) {
                    Misc.myLog("pic not found ");
                    return true; //missing pics are ok
                }
                StringBody sb = new StringBody(reference);
                entity.addPart("reference", sb);
                StringBody st = new StringBody(picType);
                entity.addPart("type", st);
                FileBody fb = new FileBody(im);
                entity.addPart("photo", fb);
                Misc.myLog("pic orders/uploadphoto?token= ");
                // The token is URL-encoded so characters such as + or & in it cannot break the
                // query string.
                JSONObject json  = Misc.callApi(theUrl + Uri.encode(this.token) , entity);
                if (json != null) {
                    Misc.myLog("pic " + json.toString());
                    if (json.optBoolean("success",false)) {
                        Misc.myLog("uploaded pic " + picType + " " + path);
                        return true;
                    } else {
                        Misc.myLog("failed upload pic " + picType + " " + path);
                  }
                } else {
                    Misc.myLog("pic null response is ignored");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Sends each unsent order of the signed-in agent and partner, one API call per order.
         * Orders without item rows are skipped. Loan orders also need all seven images, and one
         * missing image skips the order. Skipped and failed orders keep submitted=0 and are
         * retried on the next sync. An exception for one order is logged and the loop goes on.
         * False is returned only when the outer query or cursor walk throws.
         */
        private boolean uploadOrders() {
            final String theUrl = "https://api.example:8443/api/v2/orders/submit?token=" ;
            Cursor c;
            Order order;
            Cursor corderItems;

            Misc.myLog("Orders|| Upload orders init");

            tellListeners(IListener.EVT_PUTORDERS);

            try {

                Misc.myLog("Orders|| about to query");

                // partner_id goes through a bound argument and agent_id is joined in from the
                // numeric user id; together they limit the rows to the signed-in user.
                c = contres.query(Dataprovider.uri_orders, null, "submitted=0 AND partner_id=? AND agent_id="+MyApplication.self.user.id, new String[]{String.valueOf(MyApplication.self.user.partnerId)}, null);

                Misc.myLog("Orders|| query got " + c);
                if (c != null) {
                    Misc.myLog("Orders|| query quantity" + c.getCount());
                    while (c.moveToNext()) {
                        order = null;
                        try {
                            order = Order.loadFromCursor(c, 0);
                            // Items live in their own table, keyed by order id and partner.
                            corderItems = contres.query(Dataprovider.uri_order_items, null, "order_id=? AND partner_id=?", new String[]{String.valueOf(order.id), String.valueOf(MyApplication.self.user.partnerId)}, null);


                            ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
                            if (corderItems != null) {
                                while (corderItems.moveToNext()) {
                                    orderItems.add(OrderItem.loadFromCursor(corderItems,0));
                                }
                                corderItems.close();
                            }

                            Misc.myLog("Orders|| order items" + orderItems.size());

                            // An order with no items is never sent and stays unsubmitted.
                            if (orderItems.size() > 0) {
                                // Local-only fields are dropped before sending: the row id, the
                                // submitted flag and payment_info. The items go out as a JSON
                                // array instead.
                                JSONObject theMsg = order.toJson();
                                theMsg.remove("id");
								theMsg.remove("submitted");
								theMsg.remove("payment_info");
								theMsg.put("items", OrderItem.toJsonArray(orderItems));

                                boolean loan=false;

                                // Only the exact string "loan" counts. Any other payment_type,
                                // including an empty one, is treated as cash, and all loan image
                                // and signature fields are stripped.
                                if(theMsg.optString("payment_type").equals("loan"))
                                {
                                    loan = true;
                                }else{
                                    // remove loan specific data from a cash based order
                                    if(!loan) {
                                        theMsg.remove("pic_natid");
                                        theMsg.remove("pic_wageslip");
                                        theMsg.remove("pic_photo");
                                        theMsg.remove("pic_sig");
                                        theMsg.remove("signature");
										theMsg.remove("pic_agent_sig");
                                        theMsg.remove("agent_signature");
										theMsg.remove("pic_witness_sig");
                                        theMsg.remove("witness_signature");
										theMsg.remove("pic_residence");
										theMsg.remove("pic_employer_confirmation");

                                    }
                                }


                                // Each loan picture field holds a file path that is replaced by a
                                // data URI. The seven images are handled in a fixed order, and the
                                // first that converts to empty stops the order. For example, if
                                // the wage slip is missing, the national id has already been
                                // encoded, but nothing is sent.
                                if(theMsg.optString("payment_type").equals("loan"))
                                {

                                    String natid = convertImagetoBase64(theMsg.optString("pic_natid"));
                                    theMsg.remove("pic_natid");
                                    // continue leaves the order unsent. The notice is posted to
                                    // the main thread, unlike the stage events, which fire
                                    // directly from this worker.
                                    if(TextUtils.isEmpty(natid)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tellListeners(IListener.EVT_MISSING_FILES);
                                            }
                                        });
                                        continue;
                                    }
                                    theMsg.put("pic_natid",encodedImage_prefix+natid);

                                    String wageslip = convertImagetoBase64(theMsg.optString("pic_wageslip"));

                                    theMsg.remove("pic_wageslip");
                                    if(TextUtils.isEmpty(wageslip)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tellListeners(IListener.EVT_MISSING_FILES);
                                            }
                                        });
                                        continue;
                                    }
                                    theMsg.put("pic_wageslip",encodedImage_prefix+wageslip);

                                    String photo = convertImagetoBase64(theMsg.optString("pic_photo"));

                                    theMsg.remove("pic_photo");
                                    if(TextUtils.isEmpty(photo)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tellListeners(IListener.EVT_MISSING_FILES);
                                            }
                                        });
                                        continue;
                                    }
                                    theMsg.put("pic_photo",encodedImage_prefix+photo);

                                    // The customer signature path is read from "signature", then
                                    // both signature keys are removed and the image goes out under
                                    // pic_sig only. The agent and witness signatures below follow
                                    // the same pattern.
                                    String pic_sig = convertImagetoBase64(theMsg.optString("signature"));

                                    theMsg.remove("signature");
                                    theMsg.remove("pic_sig");
									
                                    if(TextUtils.isEmpty(pic_sig)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tellListeners(IListener.EVT_MISSING_FILES);
                                            }
                                        });
                                        continue;
                                    }
                                    theMsg.put("pic_sig",encodedImage_prefix+pic_sig);

                                    String pic_agent_sig = convertImagetoBase64(theMsg.optString("agent_signature"));

                                    theMsg.remove("agent_signature");
                                    theMsg.remove("pic_agent_sig");
                                    if(TextUtils.isEmpty(pic_agent_sig)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tellListeners(IListener.EVT_MISSING_FILES);
                                            }
                                        });
                                        continue;
                                    }
                                    theMsg.put("pic_agent_sig",encodedImage_prefix+pic_agent_sig);

                                    String pic_witness_sig = convertImagetoBase64(theMsg.optString("witness_signature"));

                                    theMsg.remove("witness_signature");
                                    theMsg.remove("pic_witness_sig");
                                    if(TextUtils.isEmpty(pic_witness_sig)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tellListeners(IListener.EVT_MISSING_FILES);
                                            }
                                        });
                                        continue;
                                    }
                                    theMsg.put("pic_witness_sig",encodedImage_prefix+pic_witness_sig);

                                    String pic_residence = convertImagetoBase64(theMsg.optString("pic_residence"));

                                    theMsg.remove("pic_residence");
                                    if(TextUtils.isEmpty(pic_residence)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tellListeners(IListener.EVT_MISSING_FILES);
                                            }
                                        });
                                        continue;
                                    }
                                    theMsg.put("pic_residence",encodedImage_prefix+pic_residence);

                                    String pic_employer_confirmation = convertImagetoBase64(theMsg.optString("pic_employer_confirmation"));

                                    theMsg.remove("pic_employer_confirmation");
                                    if(TextUtils.isEmpty(pic_employer_confirmation)) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tellListeners(IListener.EVT_MISSING_FILES);
                                            }
                                        });
                                        continue;
                                    }
                                    theMsg.put("pic_employer_confirmation",encodedImage_prefix+pic_employer_confirmation);


                                }


                                // A null reply counts as a failure, and so does a reply without
                                // success=true.
                                JSONObject json = Misc.callApi(theUrl + Uri.encode(this.token), theMsg);

                                if(json ==null || !json.optBoolean("success", false))
                                {
                                    // Built as a final local because the Runnable can only capture
                                    // finals, and it runs later on the main thread while order
                                    // changes on each pass.
                                    final String failMessage = "Failed to submit order with id: " + order.id;
                                    // toasts must be shown from the main thread
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(myapp.getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    Misc.myLog("failed order submit for " + order.id);
                                }
                                else {
                                    // A successful reply marks the order submitted, so the
                                    // submitted=0 query never picks it up again. Any other reply
                                    // leaves it unsent for the next sync.
                                    ContentValues values = new ContentValues();
                                    values.put("submitted", 1);
                                    contres.update(Dataprovider.uri_orders, values, "_id=?", new String[]{String.valueOf(order.id)});
                                    Misc.myLog("order " + order.id + " submitted");
                                }
                            }
                        } catch (Exception e) {

                            // A failure for one order is logged and the next row is processed.
                            e.printStackTrace();
                        }

                    }
                    c.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Reached only when the outer query or cursor walk throws; doInBackground ignores
                // this result.
                return false;
            }

            return true;
        }

        /**
         * Pulls the first 50 server orders and merges them by reference. A known reference gets
         * only its status updated, and an unknown one is inserted as a submitted order for the
         * current partner. In both cases the local item rows are replaced by the server's items.
         * An authentication failure logs the user out and opens the login screen. Returns false
         * only on an exception, for example a missing field in one order, which stops the merge
         * partway.
         */
        private boolean getOrders() {

            tellListeners(IListener.EVT_GETORDERS);

            try {
                // pg=0&sz=50 asks for a single page, so orders beyond the first 50 are not merged
                // on this pass.
                JSONObject json  = Misc.callApi("https://api.example:8443/api/v2/orders/list?pg=0&sz=50&token=" + Uri.encode(this.token) );
                ContentValues values ;
                Integer orderid;

                if (json == null) {
                    Misc.myLog("failed get orders");
                } else if (!json.optBoolean("success",false)) {
                    Misc.myLog("failed get orders");
                    // Exact-text match on the server message. The stored profile keys are blanked
                    // and loggedIn is cleared, committed synchronously, before the login activity
                    // starts.
                    if (json.optString("message").equals("User not authenticated")) {
                        SharedPreferences.Editor edit = MyApplication.prefs.edit();
                        edit.putInt("id", 0);
                        edit.putString("firstName", "");
                        edit.putString("lastName", "");
                        edit.putString("email", "");
                        edit.putString("phone", "");
                        edit.putString("company", "");
                        edit.putString("token", "");
                        edit.putString("primaryColor", "");
                        edit.putString("secondaryColor", "");
                        edit.putString("logo", "");
                        edit.putString("title", "");
                        edit.putInt("partnerId", 0);

                        edit.putBoolean("loggedIn", false);
                        edit.commit();

                         // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                         // the application context, outside any activity.
                         myapp.getApplicationContext().startActivity(new Intent(myapp.getApplicationContext(), ActLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    }
                } else {
                    JSONArray jorders = json.optJSONArray("orders");
                    // A missing orders array makes jorders null, so this throws and the catch
                    // below reports a failed fetch.
                    for (int loop = 0; loop < jorders.length(); loop++) {

                        JSONObject jorder = jorders.getJSONObject(loop);
                        String reference = jorder.getString("reference");
                        // Matched by server reference, not by id. A null or empty cursor leaves
                        // orderid 0, which marks the order as new.
                        Cursor cosubmitted = contres.query(Dataprovider.uri_orders, new String[]{"_id"}, "reference=?" , new String[]{reference}, null );
                        if (cosubmitted != null) {

                            if (cosubmitted.moveToNext()) {
                                orderid = cosubmitted.getInt(0);
                            } else {
                                orderid=0;
                            }
                            cosubmitted.close();
                        } else {
                            orderid = 0;
                        }

                        values = new ContentValues();
                        values.put("status", jorder.getInt("status"));

                        // New rows get the full record; existing rows keep their local fields and
                        // receive only the status put above.
                        if (orderid == 0) {
                            values.put("reference", reference);
                            values.put("date", Misc.parseDBdate(jorder.getString("date")).getTime());
                            values.put("amount", jorder.getDouble("amount"));
                            values.put("agent_id", jorder.getJSONObject("agent").getInt("id"));

                            String    userName    = jorder.getJSONObject("user").getString("name");
                            String    userPhone    = jorder.getJSONObject("user").getString("telephone");


                            // payment_info is built from the server's user: the full name goes
                            // into firstname, lastname is empty and method is "?".
                            JSONObject payment_info = new JSONObject();
                            payment_info.put("method", "?");
                            payment_info.put("firstname", userName);
                            payment_info.put("lastname", "");
                            payment_info.put("phone", userPhone);

                            values.put("payment_info", payment_info.toString());

                            //inserted records are obviously already submitted
                            values.put("submitted", 1);
                            //Add Partner ID
                            values.put("partner_id", MyApplication.self.user.partnerId);

                            // The new row id is parsed from the last path segment of the returned
                            // uri, e.g. a uri ending in /42 gives 42. That id keys the items
                            // below.
                            orderid = Integer.valueOf(contres.insert(Dataprovider.uri_orders, values).getLastPathSegment());


                            Misc.myLog ("order " +orderid + " added");

                        } else {
                            contres.update(Dataprovider.uri_orders, values, "_id=?", new String[]{String.valueOf(orderid)});
                            Misc.myLog ("order " +orderid + " updated");
                        }



                        JSONArray jorderitems = jorder.getJSONArray("items");
                        // Delete-then-insert makes the local items mirror the server's list
                        // exactly. values is cleared and reused for each item.
                        contres.delete(Dataprovider.uri_order_items,"order_id=?", new String[]{String.valueOf(orderid)});
                        for (int i = 0; i < jorderitems.length(); i++) {
                            JSONObject jitem = jorderitems.getJSONObject(i);
                            values.clear();
                            values.put ( "order_id", orderid);
                            values.put("product_id", jitem.getJSONObject("product").getInt("id"));
                            values.put("quantity", jitem.getInt("quantity"));
                            values.put("price", jitem.getDouble("price"));
                            contres.insert ( Dataprovider.uri_order_items, values);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Fetches one batch of catalogue changes since the stored last_updated time and writes it
         * locally. Brands and categories in the reply replace every row of the current partner;
         * products are updated by id or inserted. Returns the product count including the built-in
         * product, or 0 when no products come back. Returns -1 for a failed request, a failed
         * insert or an exception. doInBackground repeats the call while the result is above 0.
         */
        private Integer getProducts() {

            tellListeners(IListener.EVT_PRODUCTS);

            int nbs;
            try {
                long lastupdate = 0;
                Cursor c = contres.query(Dataprovider.uri_last_updated, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        // First column of the first row. With no row the time stays 0, so the
                        // request carries the epoch date.
                        lastupdate = c.getLong(0);
                    }
                    c.close();
                }
                Misc.myLog("synced last_updated: "+
                        Uri.encode(Misc.DBDateFormater.format(new Date(lastupdate))));
                JSONObject json  = Misc.callApi("https://api.example:8443/api/v2/products/updates?token=" +
                        Uri.encode(this.token) + "&last_updated="+
                        Uri.encode(Misc.DBDateFormater.format(new Date(lastupdate)))
                        );

                // getBoolean throws when success is absent, and the catch turns that into -1.
                if (json != null && json.getBoolean("success")) {
                    ArrayList<Brand> brands = Brand.fromJson(json.optJSONArray("brands"));
                    if (brands != null) {
                        // The delete runs only when brands parsed, so a reply without brands
                        // leaves the existing rows untouched. The partner filter is joined in as a
                        // number.
                        contres.delete(Dataprovider.uri_brands, "partner_id="+MyApplication.self.user.partnerId, null );
                        for (Brand b: brands )
                        {
                            if ( contres.insert (Dataprovider.uri_brands, b.toContentValues()) == null )
                            return -1;
                        }
                    }

                    ArrayList<Category> categories = Category.fromJson(json.optJSONArray("categories"));
                    if (categories != null) {
                        contres.delete(Dataprovider.uri_categorys,"partner_id="+MyApplication.self.user.partnerId, null );
                        for (Category cat: categories )
                            if ( contres.insert (Dataprovider.uri_categorys, cat.toContentValues()) == null )
                            return -1;
                    }


                    ArrayList<Product> products = Product.fromJson(json.optJSONArray("products"));
                    if (products != null) {

                        // adding default cash loan product too

                        if(products.size()>0) {
                            // Prepended only for a non-empty batch. A page of N server products
                            // returns N + 1, while an empty page still returns 0 and ends the
                            // paging loop.
                            products.add(0, getDefaultCashloanProduct());


                        }
                        // ends default cash loan

                        for (Product p : products) {


                            // Delete the default pic of the product;
                            File prodPic = p.getPicFile();
                            // Removing the local picture makes getProductsPics download it again
                            // for every product in the batch. For the built-in product,
                            // getCashLoanPic restores the file after the sync.
                            prodPic.delete();

                            Misc.myLog("Product: " + p.title + " id: " + p.id);
                            // Existence is checked through the joined full-products uri by
                            // table-qualified _id, and the write then goes to the plain products
                            // uri.
                            Cursor cdup = contres.query(Dataprovider.uri_products_full, null, Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+"._id=?", new String[]{String.valueOf(p.id)}, null);
                            if (cdup != null) {
                                if (cdup.moveToNext()) {
                                    if (-1 == contres.update(Dataprovider.uri_products, p.toContentValues(),Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+"._id=?", new String[]{String.valueOf(p.id)})) {
                                        return -1;
                                    }

                                } else {
                                    if (contres.insert(Dataprovider.uri_products,p.toContentValues()) == null)
                                        return -1;
                                }
                                cdup.close();
                            }
                        }
                        nbs = products.size();
                    }
                    else
                        nbs = 0;
                }
                else
                    nbs = -1;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return -1;
            }
            return nbs;
        }

        /**
         * Downloads pictures for stored products that have a non-empty photo URL and no local
         * file. A failed download leaves no file, so the next sync tries it again. Returns false
         * only when the query or a row load throws; individual download results are ignored.
         */
        private boolean getProductsPics() {
            tellListeners(IListener.EVT_PRODUCTPICS);
            try {
                Cursor c = contres.query(Dataprovider.uri_products, null, null, null, null );
                if (c != null) {
                    while (c.moveToNext()) {
                        Product p = Product.loadFromCursor(c, 0);
                        File prodPic = p.getPicFile();
                        // The null test guards the isEmpty call in the nested if.
                        if (!prodPic.exists() & p.photo!=null) {
                            if(!p.photo.isEmpty())
                            {
                            getImage ( p.photo, prodPic );
                            }
                        }
                    }
                    c.close();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Local orders are sent before the server list is merged. Product pages are then fetched
         * until a call returns 0 (nothing more) or -1 (failure). Pictures come last so they cover
         * every product just written. The return is that final 0 or -1, and the other stages'
         * results never affect it.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            int updated =0;

            uploadOrders();
            getOrders();
            do {
                updated = getProducts();
            } while (updated> 0);

            getProductsPics();

            return updated;
        }

        /**
         * Runs on the main thread. A count of 0 shows the success toast. A count of -1 shows the
         * retry dialog only while ActMain reports itself running, because the dialog needs that
         * activity's context; otherwise only EVT_END reports the end.
         */
        @Override
        protected void onPostExecute(Integer count) {
            Context ctx = myapp.getApplicationContext();
            // Cleared before the dialog so that choosing Yes can call start without being refused.
            busy = false;
            tellListeners(IListener.EVT_END);
            if (count == 0) {
                Toast.makeText(ctx, ctx.getString(R.string.SyncFinishedOk), Toast.LENGTH_SHORT) .show();
            } else if (ActMain.isActivityRunning) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActMain._context);
                builder.setTitle("Sync Error");
                builder.setMessage("Oops. Syncing has failed... Please make sure you have a working Internet Connection. Retry?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                start();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // The builder made the dialog non-cancelable; this call lets the back button
                // cancel it once shown.
                alert.setCancelable(true);
            }
            // Rewrites the built-in product's picture, which getProducts deleted along with the
            // picture of each product in the batch.
            getCashLoanPic();
        }
    }

    /**
     * Parses defaultProduct into a new Product on each call; returns null if the JSON does not
     * parse.
     */
    public static Product getDefaultCashloanProduct() {
        Product product = null;
        try {
            product = Product.fromJson(new JSONObject(defaultProduct));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return product;
    }


    /**
     * Startup task that writes the built-in cash loan product into the products table when its
     * live flag is set. It updates the row with id 0 if one exists, or inserts it otherwise. It
     * runs independently of busy.
     */
    private class GetDefaultProducts extends AsyncTask<Void, Void, Integer> {
        private ContentResolver contres;


        public  GetDefaultProducts()
        {
            Misc.myLog("Product Init");
            contres =  myapp.getApplicationContext().getContentResolver();
        }

        /**
         * Returns -1 when the provider rejects the update or insert, else 0. Exceptions, including
         * a null product from a failed parse, are logged and skipped, and doInBackground ignores
         * the value.
         */
        private Integer getProducts()
        {
            tellListeners(IListener.EVT_PRODUCTS);
            Misc.myLog("Product Init in");

            try {
                // Default Product
                Product product = getDefaultCashloanProduct();
                if(product.live) {
                    // Delete the default pic of the product;


                    File prodPic = product.getPicFile();
                    // Deleted here, then rewritten from the asset by getCashLoanPic before this
                    // method returns.
                    prodPic.delete();

                    Misc.myLog("Product Init " + product.title + " id: " + product.id);
                    Cursor cdup = contres.query(Dataprovider.uri_products_full , null, Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+"._id=?", new String[]{String.valueOf(product.id)}, null);
                    if (cdup != null) {

                        if (cdup.moveToNext()) {
                            Misc.myLog("Product Init update" + product.title + " id: " + product.id);
                            if (-1 == contres.update(Dataprovider.uri_products, product.toContentValues(), Dataprovider.names[Dataprovider.TABLE_PRODUCTS]+"._id=?", new String[]{String.valueOf(product.id)})) {
                                return -1;
                            }


                        } else {
                            Misc.myLog("Product Init insert" + product.title + " id: " + product.id);
                            Uri inserted = contres.insert(Dataprovider.uri_products,product.toContentValues());
                            if (inserted == null) {
                                return -1;
                            }
                        }
                        cdup.close();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Misc.myLog("Product Init in exp");
            }
            getCashLoanPic();
            return 0;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            getProducts();

            getCashLoanPic();
            return 0;
        }

        /**
         * Nothing to do on the main thread; results are only logged.
         */
        @Override
        protected void onPostExecute(Integer count) {
        }
    }

}
