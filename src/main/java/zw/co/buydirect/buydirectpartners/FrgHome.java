/*
 * Home screen: wires each tile to an ActMain navigation call and, on every resume, ends any loan
 * flow, resets the step counter and refreshes fee and rate settings in the background. The
 * ratesTask field is the only state shared between lifecycle calls. onResume starts a new fetch
 * only when none has run yet or the last one has finished, so repeated resumes never stack
 * fetches, and onDestroy cancels it. fetchRates needs a logged-in user with a token and writes
 * each recognised setting through a Misc save method. Tiles are wired in onViewCreated only if the
 * host activity is present.
 */
package zw.co.buydirect.buydirectpartners;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrgHome extends Fragment {
    /**
     * Most recent rates fetch; null until the first onResume, then replaced each time a finished
     * task is found there.
     */
    AsyncTask<Void, Void, Void> ratesTask;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frghome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setUpButtons(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is an ActMain; a detached fragment gets null and skips all of
        // the reset work.
        ActMain actMain = (ActMain)getActivity();
        if (actMain == null)
            return;

        actMain.endLoanFlow();

        // Home is step 0; FrgProducts sets the same counter to 2 when it resumes.
        ActMain.stepCount = 0;

        // A task in PENDING or RUNNING state means a fetch is still under way, so nothing new is
        // started; only a FINISHED task is replaced.
        if (ratesTask != null) {
            if (ratesTask.getStatus() == AsyncTask.Status.FINISHED)
                getRates();
        } else {
            getRates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) asks for the worker thread to be interrupted; fetchRates itself never
        // checks isCancelled.
        if (ratesTask != null)
            ratesTask.cancel(true);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (getActivity() != null)
            Toast.makeText(getActivity(), "Getting Visible hint ", Toast.LENGTH_SHORT).show();
        Misc.myLog("Getting Menu Visible hint ");
    }

    @Override
    public boolean getUserVisibleHint() {
        if (getActivity() != null)
            Toast.makeText(getActivity(), "Getting Visible hint ", Toast.LENGTH_SHORT).show();
        Misc.myLog("Getting Visible hint ");
        return super.getUserVisibleHint();
    }

    /**
     * The hint can change before the fragment is attached, hence the null checks; once attached
     * and visible, any loan flow is ended, as in onResume.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (getActivity() != null)
            Toast.makeText(getActivity(), "Visible hint " + visible, Toast.LENGTH_SHORT).show();
        Misc.myLog("Setting Visible hint ");
        ActMain actMain = (ActMain)getActivity();
        if (actMain == null)
            return;

        Toast.makeText(actMain, "Visible hint " + visible, Toast.LENGTH_SHORT).show();

        if (visible) {
            actMain.endLoanFlow();
        }
    }

    /**
     * The listeners capture actMain, so they keep calling the activity the fragment had when the
     * view was set up.
     */
    private void setUpButtons(View view) {
        final ActMain actMain = (ActMain)getActivity();
        if (actMain == null)
            return;

        // Credit and loan tiles both open the cash loan screen and, unlike the other tiles, do not
        // end the loan flow first.
        view.findViewById(R.id.credit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actMain.gotoCashLoan();
            }
        });
        view.findViewById(R.id.loan_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actMain.gotoCashLoan();
            }
        });
        view.findViewById(R.id.products_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actMain.endLoanFlow();
                actMain.gotoAllProducts();
            }
        });
        view.findViewById(R.id.cart_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actMain.endLoanFlow();
                actMain.gotoCart();
            }
        });
        view.findViewById(R.id.orders_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actMain.endLoanFlow();
                actMain.gotoOrders();
            }
        });

        view.findViewById(R.id.sync_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actMain.endLoanFlow();
                actMain.gotoSync();
            }
        });

        // Logout only prompts; the loan flow is left as it is.
        view.findViewById(R.id.logout_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actMain.promptLogout();
            }
        });
        TextView tv = (TextView)view.findViewById(R.id.buildTv);
        Misc.showVersionInfo(getActivity(), tv);
    }

    private void getRates() {
        // The task is stored before it starts so onResume and onDestroy see it at once; it returns
        // nothing and only writes settings from the background thread.
        ratesTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                fetchRates();

                return null;
            }
        }.execute();
    }

    // Fetches the fee and rate configuration and stores each known value locally.
    private void fetchRates() {
        User user = MyApplication.self.user;

        // Without a user or token nothing is requested and previously saved values stay in place.
        if (user == null || user.token == null)
            return;

        // The token is URI-encoded so characters such as & or + cannot break the query string.
        String url = "https://api.partners.example:8443/api/v2/config/list?token=" +
                Uri.encode(MyApplication.self.user.token);
        // A null result, for example a failed call, leaves every saved setting unchanged.
        JSONArray arr = Misc.callApiList(url);
        if (arr == null)
            return;

        // Titles are compared ignoring case, so "vat" also matches VAT; entries with unknown
        // titles and array items that are not objects are skipped.
        for (int i=0; i<arr.length(); i++) {
            JSONObject cfg = arr.optJSONObject(i);
            if (cfg == null)
                continue;

            if ("ADMINISTRATION_FEE".equalsIgnoreCase(cfg.optString("title"))) {
                // optDouble accepts numbers and numeric strings ("2.5" gives 2.5) and gives NaN
                // when the value is missing or not numeric; NaN stays NaN after the cast to float.
                Misc.saveADMINISTRATION_FEE((float)cfg.optDouble("value"));
            } else if ("CABSFEE".equalsIgnoreCase(cfg.optString("title"))) {
                Misc.saveCABSFEE((float)cfg.optDouble("value"));
            } else if ("INSTALLMENT_FEE".equalsIgnoreCase(cfg.optString("title"))) {
                Misc.saveINSTALLMENT_FEE((float)cfg.optDouble("value"));
            } else if ("INSURANCE_FEE".equalsIgnoreCase(cfg.optString("title"))) {
                // The INSURANCE_FEE entry is stored through saveINSURANCE_RATE.
                Misc.saveINSURANCE_RATE((float)cfg.optDouble("value"));
            } else if ("INTEREST_RATE".equalsIgnoreCase(cfg.optString("title"))) {
                Misc.saveINTEREST_RATE((float)cfg.optDouble("value"));
            } else if ("MARKUP".equalsIgnoreCase(cfg.optString("title"))) {
                Misc.saveMARKUP((float)cfg.optDouble("value"));
            } else if ("MAXCREDITMULTIPLYER".equalsIgnoreCase(cfg.optString("title"))) {
                Misc.saveMAXCREDITMULTIPLYER((float)cfg.optDouble("value"));
            } else if ("VAT".equalsIgnoreCase(cfg.optString("title"))) {
                Misc.saveVAT((float)cfg.optDouble("value"));
            } else if ("BANK_RATE".equalsIgnoreCase(cfg.optString("title"))) {
                Misc.saveBANK_RATE((float)cfg.optDouble("value"));
            } else if ("CASH_RATE".equalsIgnoreCase(cfg.optString("title"))) {
                Misc.saveCASH_RATE((float)cfg.optDouble("value"));
            } else if ("TENURES".equalsIgnoreCase(cfg.optString("title"))) {
                // TENURES is saved as raw text, not parsed as a number.
                Misc.saveTENURES(cfg.optString("value"));
            } else if ("AGENT_COMMISSION".equalsIgnoreCase(cfg.optString("title"))) {
                Misc.saveAGENT_COMMISSION((float)cfg.optDouble("value"));
            }
        }
    }

}
