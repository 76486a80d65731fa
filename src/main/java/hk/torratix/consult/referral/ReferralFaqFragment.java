/*
 * Shows the referral FAQ page in a WebView, with a text message in its place when no URL can be
 * found. A private WebViewClient keeps followed links inside the WebView and drives the progress
 * bar through the shared pageLoaded flag.
 */
package hk.torratix.consult.referral;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.torratix.R;

public class ReferralFaqFragment extends Fragment {

    private ConsultReferralActivity activity;
    private ProgressBar progressBar;
    /**
     * Starts false; false while a page loads and true after onPageFinished, so resources fetched
     * after a page has finished do not bring the progress bar back.
     */
    private boolean pageLoaded;

    private class FaqWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps navigation inside this WebView;
            // resetting pageLoaded lets the bar show again for the new page.
            view.loadUrl(url);
            pageLoaded = false;
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (!pageLoaded)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            pageLoaded = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ConsultReferralActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        SharedPreferences prefs = activity.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);

        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        TextView noWebUrlText = (TextView) view.findViewById(R.id.no_web_url_text);
        WebView contentWebView = (WebView) view.findViewById(R.id.content_web_view);

        activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        String url = activity.getFaqUrl();

        // A null, empty or whitespace-only value from getFaqUrl() falls back to the "ref_fq"
        // preference.
        if (url == null || url.trim().isEmpty())
            url = prefs.getString("ref_fq", null);

        // Only a null result skips setup; the hidden WebView then gets no client and no settings.
        if (url == null){
            noWebUrlText.setVisibility(View.VISIBLE);
            contentWebView.setVisibility(View.GONE);
            Log.e(getClass().getSimpleName(), "No url supplied for referral FAQ");
            return view;
        }

        // Referral FAQ URL is supplied
        contentWebView.setWebViewClient(new FaqWebViewClient());

        contentWebView.getSettings().setLoadsImagesAutomatically(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        // Built-in pinch zoom is on while its on-screen buttons are hidden; single-column layout,
        // with wide viewport and overview mode off, keeps content in a column the width of the
        // view.
        contentWebView.getSettings().setBuiltInZoomControls(true);
        contentWebView.getSettings().setDisplayZoomControls(false);
        contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        contentWebView.getSettings().setUseWideViewPort(false);
        contentWebView.getSettings().setLoadWithOverviewMode(false);

        contentWebView.loadUrl(url);

        return view;
    }
}
