/*
 * Shows a web page in a WebView, taking the page address and toolbar title from the launching
 * intent's extras, or a notice plus analytics and tracking events when the address is blank. The
 * private WebViewClient keeps ordinary links inside the same view. It hands any link containing
 * "whatsapp" to a send intent pinned to one app package, and shows the progress bar until a page
 * finishes, through the pageFinished flag it shares with the activity. Back key presses walk the
 * WebView history before closing the activity.
 */
package hk.torratix.consult.content;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hk.torratix.R;
import hk.torratix.consult.ConsultBaseActivity;

import java.net.URLDecoder;
import java.util.List;

public class ConsultWebViewActivity extends ConsultBaseActivity {

	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * False while a page is loading; the client class below sets it, and its starting value of
	 * false lets the first load from onCreate show the progress bar as well.
	 */
	private boolean pageFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_consult_web_view);

		// find the ui components
		progressBar = (ProgressBar) findViewById(R.id.progress);
		webView = (WebView) findViewById(R.id.content_web_view);
		TextView noUrlView = (TextView) findViewById(R.id.no_web_url_text);

		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);

		String url = getIntent().getStringExtra("wbVwUrl");
		String title = getIntent().getStringExtra("wbVwTtl");
		SharedPreferences prefs = getSharedPreferences(
				"MyConsultPrefs", MODE_PRIVATE);

		// show a notice when no url is supplied, otherwise load it in the web view
		if (url == null || url.trim().length() == 0) {
			// Blank or whitespace-only urls land here (for example "  " trims to length 0); the
			// web view is hidden and nothing is loaded.
			noUrlView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);

			Log.e(getClass().getSimpleName(),
					"No url supplied for web view class");

			sendAnalyticsEvent("WebViewUrlEmpty", null, false);
			sendTrackingEvent("WebViewUrlEmpty",
					"ConsultWebView",
					prefs.getString("gid", null), null);
		} else {
			setupToolbarTitle(title);
			webView.setWebViewClient(new ConsultWebViewClient());

			// Enable responsive layout
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webView.getSettings().setUseWideViewPort(false);
			webView.getSettings().setLoadWithOverviewMode(false);
			// Enable javascript support
			webView.getSettings().setJavaScriptEnabled(true);

			webView.loadUrl(url);
		}
	}

	private class ConsultWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any url containing "whatsapp" is handed to WhatsApp instead of being loaded in the web
			// view below.
			if (url.contains("whatsapp")) {

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);

				try {
					// Everything after the first "url=" becomes the message text; with no "url="
					// the index 1 access throws, the catch swallows it and the intent is sent
					// without EXTRA_TEXT.
					String message = url.split("url=")[1];

					message = URLDecoder.decode(message, "UTF-8");
					sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendIntent.setType("text/plain");

				// Pinning the package means the query below finds a match only if that one app is
				// installed.
				sendIntent.setPackage("com.whatsapp");
				if (canHandleIntent(sendIntent)) {
					startActivity(sendIntent);
				} else {
					Toast.makeText(getApplicationContext(),
							"Application is not installed", Toast.LENGTH_SHORT)
							.show();
				}
				// Returning true stops the web view from loading the original link itself.
				return true;
			}
			// Other links are loaded by hand here, and the flag is reset so onLoadResource shows
			// the progress bar again for the new page.
			view.loadUrl(url);
			pageFinished = false;
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			if (!pageFinished) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			pageFinished = true;
		}

	}

	private boolean canHandleIntent(Intent intent) {
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Any single match is enough; MATCH_DEFAULT_ONLY limits results to activities that accept
		// the default category, which are the ones startActivity can launch.
		return activities.size() > 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			// Returning true consumes the back key, so the base class never handles it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
