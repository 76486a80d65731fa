/*
 * Checks device linking and the in-app web page. It covers connecting Google Fit through its
 * sign-in result, opening the Fitbit authorize page in a Custom Tab and handling the redirect
 * back, and the web view screen's URL, title, share links and empty state. Installed apps, intent
 * handlers and the Custom Tabs service are faked through Robolectric's package manager so the
 * screens find what they look for. Each test reads the consult preferences and the next started
 * intent to see the outcome.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.support.customtabs.CustomTabsService;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import hk.torratix.consult.content.ConsultWebViewActivity;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;
import hk.torratix.consult.engagement.FitBitActivity;
import hk.torratix.consult.engagement.GoogleFitActivity;
import hk.torratix.consult.engagement.MyDeviceActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.utils.customTab.KeepAliveService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends AppTest {

    /**
     * The redirect URI carries the token in its fragment and ends at scope=. Each test appends its
     * own URL-encoded scope list, where %20 is a space.
     */
    private static final String REDIRECT = "hkconsult://logincallback#access_token=fb-token-1&user_id=7QX2&token_type=Bearer&scope=";

    private ShadowPackageManager packages() {
        return shadowOf(app.getPackageManager());
    }

    /**
     * Registers the package with the shadow package manager so that lookups by name find it.
     */
    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        packages().installPackage(info);
    }

    /** Adds an activity of the package to the device that answers the filter. */
    private ComponentName handler(String pkg, IntentFilter filter) {
        // The ".Main" class name only has to be unique. Resolution depends on the filter added
        // next.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        packages().addActivityIfNotPresent(component);
        packages().addIntentFilterForActivity(component, filter);
        return component;
    }

    /**
     * Moves from the device list to the Google Fit screen through the intent the list starts, then
     * taps connect. Whether a store page or a sign-in follows depends on which packages are
     * installed.
     */
    private GoogleFitActivity googleFit() throws Exception {
        MyDeviceActivity devices = Robolectric.setupActivity(MyDeviceActivity.class);
        devices.onClickGfit(null);
        GoogleFitActivity fit = Robolectric.buildActivity(GoogleFitActivity.class, nextStarted()).setup().get();
        fit.findViewById(R.id.connect_button).performClick();
        return fit;
    }

    private FitBitActivity redirect(String scope) {
        return Robolectric.buildActivity(FitBitActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + scope))).setup().get();
    }

    @Test
    public void googleFitConnectsStoresItAndGoesHome() throws Exception {
        install("com.google.android.apps.fitness");
        // An old token and user id are stored first, so the test can see that a Google Fit connect
        // clears ac_Tok.
        consultPrefs().edit().putString("ac_Tok", "Bearer old").putString("usr_id", "7QX2").apply();
        GoogleFitActivity fit = googleFit();
        ShadowActivity shadow = shadowOf(fit);
        // Answering the sign-in that was started for a result with RESULT_OK completes the connect
        // and sets gf_en.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(consultPrefs().getBoolean("gf_en", false));
        assertNull(consultPrefs().getString("ac_Tok", null));
        assertTrue(fit.getGoogleApiClient().isConnected());
        assertEquals(RevampedSummaryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void googleFitWithoutTheAppOpensTheStoreAndACancelledSignInStaysOff() throws Exception {
        googleFit();
        // Without the fitness package installed, connect opens that package's store listing
        // instead.
        assertEquals("market://details?id=com.google.android.apps.fitness", nextStarted().getDataString());
        install("com.google.android.apps.fitness");
        GoogleFitActivity fit = googleFit();
        ShadowActivity shadow = shadowOf(fit);
        // A cancelled sign-in with no data shows the retry toast and never writes gf_en.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Could not connect, please try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(consultPrefs().contains("gf_en"));
    }

    @Test
    public void fitbitOpensTheAuthorizePageInACustomTabAndItsRedirectStoresTheToken() throws Exception {
        signInConsultUser("ann.lee@example.com");
        consultPrefs().edit().putBoolean("gf_en", true).apply();
        // A browser that handles http views and offers a Custom Tabs service lets the screen open
        // the tab in that package.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        handler("com.example.browser", web);
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        packages().addServiceIfNotPresent(tabs);
        packages().addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // The browser's Custom Tabs service answers the bind with a plain binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.example.browser"), tabs, new Binder());

        MyDeviceActivity devices = Robolectric.setupActivity(MyDeviceActivity.class);
        devices.onClickFitBit(null);
        FitBitActivity fitbit = Robolectric.buildActivity(FitBitActivity.class, nextStarted()).setup().get();
        fitbit.findViewById(R.id.connect_btn).performClick();
        // The tab must target the browser package, open the implicit-token authorize URL, and
        // carry a keep-alive intent for KeepAliveService.
        Intent tab = nextStarted();
        assertEquals("com.example.browser", tab.getPackage());
        assertTrue(tab.getDataString().startsWith("https://www.fitbit.com/oauth2/authorize?response_type=token"));
        assertEquals(KeepAliveService.class.getName(),
            ((Intent) tab.getParcelableExtra("android.support.customtabs.extra.KEEP_ALIVE")).getComponent().getClassName());

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The app's own filter must claim the redirect as a browsable VIEW, or the browser could
        // not return to it.
        assertEquals(FitBitActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // With all four scopes granted, the token is stored as its type and value joined:
        // token_type Bearer and access_token fb-token-1 give "Bearer fb-token-1". gf_en is cleared
        // and the summary opens.
        redirect("activity%20nutrition%20weight%20profile");
        assertEquals("Bearer fb-token-1", consultPrefs().getString("ac_Tok", null));
        assertEquals("7QX2", consultPrefs().getString("usr_id", null));
        assertFalse(consultPrefs().contains("gf_en"));
        assertEquals(RevampedSummaryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aFitbitRedirectWithoutTheNeededScopesStoresNothing() throws Exception {
        signInConsultUser("ann.lee@example.com");
        // Only activity and profile are granted. Without nutrition and weight, the redirect is
        // refused, no token is stored, and connect stays available.
        FitBitActivity fitbit = redirect("activity%20profile");
        assertEquals("Food, Weight and Activity access is required to connect. Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(consultPrefs().getString("ac_Tok", null));
        assertEquals(View.VISIBLE, fitbit.findViewById(R.id.connect_btn).getVisibility());
    }

    @Test
    public void aFitbitRedirectWithoutAConsultSignInOpensLoginAndStoresNothing() {
        // A screen that finishes in onCreate gets no onStart on a device, so only create() is driven.
        FitBitActivity fitbit = Robolectric.buildActivity(FitBitActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + "activity%20nutrition%20weight"))).create().get();
        assertTrue(fitbit.isFinishing());
        assertEquals(ConsultLoginActivity.class.getName(), startedScreen(fitbit));
        // Login must be the only screen started, so the next read finds none.
        assertNull(startedScreen(fitbit));
        assertNull(consultPrefs().getString("ac_Tok", null));
    }

    @Test
    public void webViewShowsTheUrlWithItsTitleAndSharesWhatsappLinks() throws Exception {
        // The page lives on the stub server, so the loaded URL can be compared exactly.
        String url = server.baseUrl() + "api/consult/referral/page/terms";
        ConsultWebViewActivity page = Robolectric.buildActivity(ConsultWebViewActivity.class, new Intent(app, ConsultWebViewActivity.class)
            .putExtra("wbVwUrl", url).putExtra("wbVwTtl", "Terms & Conditions")).setup().get();
        WebView web = page.findViewById(R.id.content_web_view);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("Terms & Conditions", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());

        // A handler for plain-text sends is installed under the chat app's package, so the share
        // link can be resolved.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        handler("com.whatsapp", send);
        // The client is asked directly about a share link. It must start a send to that package
        // with %20 decoded to a space and leave the page URL unchanged, so the link is never
        // loaded into the view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whatsapp://send?url=Hi%20buddy");
        Intent share = nextStarted();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Hi buddy", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webViewWithoutAUrlShowsTheEmptyText() {
        // Built with no extras, so there is neither a URL nor a title.
        ConsultWebViewActivity page = Robolectric.setupActivity(ConsultWebViewActivity.class);
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_web_url_text).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.content_web_view).getVisibility());
    }
}
