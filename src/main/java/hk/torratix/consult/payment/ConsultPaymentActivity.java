/*
 * Loads a payment page inside a WebView and waits for the page's JavaScript to report the outcome.
 * The order fields come from the JSON string extra "orderDet" and are POSTed to the URL held under
 * the order's "action" key. onCreate picks a theme from the stored "sv_id" before the superclass
 * call, copies every top-level JSON key into orderParams, configures the WebView and only then
 * calls submitPayment. The page reports back through the object registered as "PayUMoney", whose
 * success and failure methods hop onto the main thread via handler and replace this screen with
 * the matching result activity. Back presses, from the key or the toolbar, go through a
 * confirmation dialog, and each choice is logged to both analytics channels.
 */
package hk.torratix.consult.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.analytics.logging.AnalyticsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import hk.torratix.ParseInit;
import hk.torratix.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultPaymentActivity extends AppCompatActivity
{

    private WebView webView;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it from
     * the JavaScript bridge, which is called on a WebView background thread, run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Cleared when a navigation starts and set when a page finishes, so the spinner reappears for
     * resource loads only while the current page is still loading.
     */
    private boolean pageLoaded;
    private ProgressBar progressBar;
    /**
     * Holds every top-level order field as text; submitPayment reads fixed keys from it, and a key
     * that is absent yields null.
     */
    private Map<String, String> orderParams = new HashMap<>();
    private SharedPreferences prefs;
    /**
     * Variant id from preferences, 0 when absent; it selects the theme in applyTheme and the "BB"
     * event prefix in getEventPrefix.
     */
    private int svId;
    private Tracker tracker;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Preferences are read before super.onCreate because applyTheme needs svId, and setTheme
        // only affects views inflated after it.
        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        svId = prefs.getInt("sv_id",0);

        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_payment);
        webView = (WebView) findViewById(R.id.content_web_view);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        tracker = ((ParseInit)getApplication()).getTracker();

        // A malformed string is only logged, leaving orderParams empty, so every field in
        // submitPayment is then sent as the text "null".
        String orderDet = getIntent().getStringExtra("orderDet");
        try
        {
            JSONObject order = new JSONObject(orderDet);
            Iterator<String> keys = order.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                // getString also converts non-string values such as numbers to their text form, so
                // amounts sent as JSON numbers still end up as strings.
                String value = order.getString(key);
                orderParams.put(key, value);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        webView.setWebViewClient(new WebViewClient()
        {

            // The default implementation returns false, so the WebView still loads the URL itself;
            // this override only marks the new page as loading.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url)
            {
                pageLoaded = false;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                progressBar.setVisibility(View.GONE);
                pageLoaded = true;
                super.onPageFinished(view, url);
            }

            // Called for each resource request; the check keeps requests made by an already
            // finished page from showing the spinner again.
            @Override
            public void onLoadResource(WebView view, String url)
            {
                if (!pageLoaded)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        setupToolbar();

        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // Disabling and clearing the cache and history makes each payment attempt fetch the page
        // fresh, with nothing from an earlier session to navigate back to.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);

        webView.getSettings().setJavaScriptEnabled(true); // enable javascript

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        // Page scripts reach PayUJavaScriptInterface as PayUMoney; it is registered before
        // submitPayment because an interface added later is only visible after the next page load.
        webView.addJavascriptInterface(new PayUJavaScriptInterface(getApplicationContext()), "PayUMoney");

        // The POST starts only after the client, settings and bridge are all in place.
        submitPayment(webView);

        AnalyticsLogger.logEvent("ConsultPayment");
    }

    public void submitPayment(WebView webView)
    {
        // Builds a form-encoded body from eleven fixed keys in a fixed order, each value
        // percent-encoded as UTF-8. For example, amount 499.00 and firstname "A B" become
        // amount=499.00&firstname=A+B.
        String postData = "hash=" + encodeParam(orderParams.get("hash")) +

                "&key=" + encodeParam(orderParams.get("key")) +

                "&txnid=" + encodeParam(orderParams.get("txnid")) +

                "&amount=" + encodeParam(orderParams.get("amount")) +

                "&productinfo=" + encodeParam(orderParams.get("productinfo")) +

                "&firstname=" + encodeParam(orderParams.get("firstname")) +

                "&email=" + encodeParam(orderParams.get("email")) +

                "&phone=" + encodeParam(orderParams.get("phone")) +

                "&surl=" + encodeParam(orderParams.get("surl")) +

                "&furl=" + encodeParam(orderParams.get("furl")) +

                "&udf1=" + encodeParam(orderParams.get("udf1"));

        // The target URL is taken from the order's "action" key, and the body is sent as UTF-8
        // bytes.
        webView.postUrl(orderParams.get("action"), toBytes(postData, "UTF-8"));
    }

    /**
     * String.valueOf turns a null value into the text "null" before encoding. UTF-8 is a charset
     * every Java platform must support, so the catch branch is not reached in practice.
     */
    private static String encodeParam(String value)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return String.valueOf(value);
        }
    }

    /**
     * Rejects null data, and a null or empty charset name, with IllegalArgumentException. An
     * unsupported charset falls back to the platform default encoding.
     */
    public static byte[] toBytes(String str, String charsetName)
    {
        if (str == null)
        {
            throw new IllegalArgumentException("data may not be null");
        }

        if (charsetName == null || charsetName.length() == 0)
        {
            throw new IllegalArgumentException("charset may not be null or empty");
        }
        try
        {
            return str.getBytes(charsetName);
        }
        catch (UnsupportedEncodingException e)
        {
            return str.getBytes();
        }
    }

    /**
     * The back arrow is set up only when an action bar exists. Its click is logged and then sent
     * through the same confirmation dialog as the hardware back key, instead of leaving the screen
     * directly.
     */
    public void setupToolbar()
    {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // set back button icon
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            myToolbar.setNavigationIcon(drawable);

            myToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnalyticsLogger.logEvent("PaymentBackInit", null, false);
                    trackEvent("PaymentBackInit", "ConsultPayment", prefs.getString("gid", null), null);
                    showCancelDialog();
                }
            });
            actionBar.setTitle("Payment");
        }
    }

    private void showCancelDialog()
    {
        // Yes calls onBackPressed, which is not overridden here, so the default back handling runs
        // instead of reopening this dialog. No, the back key on the dialog and a tap outside only
        // dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Payment");
        dialog.setMessage("Pressing back will cancel this transaction. Are you sure you want to cancel ?");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsLogger.logEvent("PaymentBackYes", null, false);
                trackEvent("PaymentBackYes", "ConsultPayment", prefs.getString("gid", null), null);
                onBackPressed();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsLogger.logEvent("PaymentBackNo", null, false);
                trackEvent("PaymentBackNo", "ConsultPayment", prefs.getString("gid", null), null);
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends a Google Analytics event with the action prefixed for the variant. The value is
     * attached only when it is non-null. For example, svId 2 and "PaymentBackYes" give the action
     * "BBPaymentBackYes".
     */
    public void trackEvent(String eventAction, String category, String eventLabel, Long eventValue){
        if(eventValue==null)
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(getEventPrefix() + eventAction).setLabel(eventLabel).build());
        else
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(getEventPrefix() + eventAction).setLabel(eventLabel).setValue(eventValue).build());
    }

    public String getEventPrefix(){
        if(svId==2) return "BB";
        else return "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consuming the back key here means it always shows the confirmation; every other key goes
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void applyTheme()
    {
        // svId 1 and 2 select their own themes; any other value, including the default 0, keeps
        // the activity's existing theme.
        switch (svId)
        {
            case 1:
                setTheme(R.style.AppThemeNoActionBar);
                break;
            case 2:
                setTheme(R.style.AppThemeNoActionBarBB);
                break;
            default:
                break;
        }
    }

    public class PayUJavaScriptInterface
    {

        private Context context;

        PayUJavaScriptInterface(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void success()
        {
            Log.i(getClass().getSimpleName(), "Payment Success method called");
            // Bridge calls arrive off the main thread, so starting the next activity is posted to
            // handler, which runs on the UI thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    handler=null;
                    Intent intent = new Intent(context, PaymentSuccessActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an instance already on the stack and
                    // removes the activities above it. finish then drops this screen, so back
                    // cannot return to the payment page.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void failure()
        {
            Log.i(getClass().getSimpleName(), "Payment Failure method called");
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    handler=null;
                    // Mirrors success, with PaymentFailureActivity as the destination.
                    Intent intent = new Intent(context, PaymentFailureActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
