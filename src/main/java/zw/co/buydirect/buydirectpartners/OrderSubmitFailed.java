/*
 * Shows a short toast with a failed order's id and the server reply's message, or an empty second
 * line when the reply has none. Toast needs a looper thread, so post this to the main thread.
 */
package zw.co.buydirect.buydirectpartners;

import android.widget.Toast;

import org.json.JSONObject;

class OrderSubmitFailed implements Runnable {

    final Order order;
    final JSONObject reply;
    final Syncer syncer;

    OrderSubmitFailed ( Syncer s, Order o, JSONObject r) {
        syncer = s;
        order = o;
        reply = r;
    }

    @Override
    public void run() {
        Toast.makeText(syncer.myapp.getApplicationContext(), "Failed to submit order with ID Number: "+order.id+"\n"+reply.optString("message"), Toast.LENGTH_SHORT).show();
    }
}
