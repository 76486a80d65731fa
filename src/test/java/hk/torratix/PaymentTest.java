/*
 * Robolectric tests that drive the consult payment flow against the stub server: the plan list,
 * the order screen with its address, coupon and reward-point changes, free orders, and the gateway
 * round trip that ends on the success or failure screen. Each test starts with a signed-in user
 * whose profile is marked filled. It opens screens with Robolectric, waits for the views the
 * server fills, then checks both the UI and the order the stub server recorded for that user. The
 * pay helper stands in for the payment WebView. It posts the order's form over HTTP, follows each
 * hidden-input form the returned pages carry, and finally invokes the method the last page names
 * on the WebView's registered JavaScript interface.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.torratix.consult.content.ConsultWebViewActivity;
import hk.torratix.consult.dashboard.MainFragmentActivity;
import hk.torratix.consult.payment.ChoosePackageActivity;
import hk.torratix.consult.payment.ChoosePackageIntermediateActivity;
import hk.torratix.consult.payment.ConsultPaymentActivity;
import hk.torratix.consult.payment.PaymentFailureActivity;
import hk.torratix.consult.payment.PaymentSuccessActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PaymentRoutes;

public class PaymentTest extends AppTest {

    /**
     * Group 1 is a form's action URL, and groups 2 and 3 are the name and value of the hidden
     * input that directly follows the form tag. For example, action="X"><input type="hidden"
     * name="txnid" value="42" yields X, txnid and 42. A page laid out any other way does not
     * match, so pay treats it as the last page.
     */
    private static final Pattern FORM = Pattern.compile("action=\"([^\"]+)\"><input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"");
    /**
     * Group 1 is the name of a no-argument method the page calls on the bridge object; pay looks
     * it up by reflection on the registered interface.
     */
    private static final Pattern BRIDGE = Pattern.compile("PayUMoney\\.(\\w+)\\(\\)");

    /**
     * The signed-in user's record, shared with the stub server. Tests set properties on it before
     * opening screens and read the server's changes back from it, such as reward_points dropping
     * to 0 after a redeem.
     */
    private JsonObject user;

    @Before
    public void signIn() {
        user = signInConsultUser("ann.lee@example.com");
        // With the profile marked filled, choosing a plan goes to the order screen instead of
        // registration; one test sets this back to false.
        user.addProperty("is_profile_filled", true);
    }

    /**
     * Reads the explicit target class; an intent without a component makes this throw a
     * NullPointerException.
     */
    private String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The order screen of a package as the plan choice opens it, once the order has loaded. */
    private ChoosePackageActivity order(int packageId) throws Exception {
        // "pId" is the extra the plan screen itself puts on the intent it starts, so this opens
        // the order exactly as a plan choice would.
        ChoosePackageActivity order = Robolectric.buildActivity(ChoosePackageActivity.class,
            new Intent(app, ChoosePackageActivity.class).putExtra("pId", packageId)).setup().get();
        // The MRP text stays empty until the order arrives from the server, so callers can click
        // and read prices as soon as this returns.
        waitFor(() -> text(order, R.id.textViewMrp).length() > 0);
        return order;
    }

    private PaymentRoutes.Order placed() {
        // Takes the first order recorded under the user's id. Each test opens orders for one
        // package, and a reopened order is the same record, as anOrderReloaded... shows. With no
        // order recorded this throws instead of returning null.
        return server.payment.orders.get(user.get("user_id").getAsLong()).get(0);
    }

    private void clickMenu(ChoosePackageIntermediateActivity activity, int id) {
        // Runs pending main-looper tasks first so the toolbar menu is in place before the item is
        // invoked by id.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * What the payment WebView does with the gateway: posts the order's form to it, follows the forms
     * its pages submit, and calls the bridge method that the last page calls.
     */
    private Intent pay(Intent payment) throws Exception {
        // Setting the activity up registers the JavaScript interface on its WebView, which is
        // looked up after the form exchange.
        ConsultPaymentActivity activity = Robolectric.buildActivity(ConsultPaymentActivity.class, payment).setup().get();
        JSONObject order = new JSONObject(payment.getStringExtra("orderDet"));
        StringBuilder form = new StringBuilder();
        // Joins the gateway fields in this fixed order as key=value pairs separated by '&', for
        // example "hash=…&key=…&txnid=…". Values are not URL-encoded, and a field missing from
        // orderDet throws JSONException.
        for (String key : new String[]{"hash", "key", "txnid", "amount", "productinfo", "firstname", "email", "phone", "surl", "furl", "udf1"}) {
            form.append(form.length() == 0 ? "" : "&").append(key).append('=').append(order.getString(key));
        }
        // page is declared outside the loop so it still holds the last response once no further
        // form is found.
        String url = order.getString("action"), page;
        // Each pass posts the current form and reads the response. The loop ends at the first page
        // without a matching form, and that page must hold the bridge call.
        for (Matcher next; (next = FORM.matcher(page = post(url, form.toString()))).find(); ) {
            url = next.group(1);
            // Only the single hidden field is carried to the next request, replacing the whole
            // previous form.
            form = new StringBuilder(next.group(2) + "=" + next.group(3));
        }
        Matcher call = BRIDGE.matcher(page);
        // Fails the test when the final page names no bridge method.
        assertTrue(call.find());
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.content_web_view)).getJavascriptInterface("PayUMoney");
        // Calls the named method with no arguments, as the page's script would. The activity's
        // reaction starts the result screen, which nextStarted returns.
        bridge.getClass().getMethod(call.group(1)).invoke(bridge);
        return nextStarted();
    }

    /**
     * Sends the form as a raw UTF-8 POST body and returns the response body as text. For an error
     * status, getInputStream throws IOException, which fails the test.
     */
    private static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void choosingAPlanShowsTheServicePackagesAndSelectOpensItsOrder() throws Exception {
        ChoosePackageIntermediateActivity plans = Robolectric.setupActivity(ChoosePackageIntermediateActivity.class);
        RadioGroup group = plans.findViewById(R.id.pkg_radio_group);
        // The three packages come from the server. Before they arrive the group is empty, and the
        // first plan is shown as selected.
        waitFor(() -> group.getChildCount() == 3);
        assertEquals("Monthly Plan", text(plans, R.id.pkg_name));
        // Selecting the second option replaces the name, duration and both prices with that plan's
        // details.
        group.getChildAt(1).performClick();
        assertEquals("Quarterly Plan", text(plans, R.id.pkg_name));
        assertEquals("3 months", text(plans, R.id.pkg_duration));
        assertEquals("Rs 2499", text(plans, R.id.pkg_mrp));
        assertEquals("Rs 1999", text(plans, R.id.pkg_price));

        plans.findViewById(R.id.pkg_btn).performClick();
        Intent next = nextStarted();
        assertEquals(ChoosePackageActivity.class.getName(), started(next));
        // The quarterly plan's id, 2, is what the order screen receives.
        assertEquals(2, next.getIntExtra("pId", -1));
    }

    @Test
    public void planChoiceSendsAnUnfilledProfileToRegistrationAndSkipsOrShowsTheTerms() throws Exception {
        // An unfilled profile makes plan choice go to registration; the choice is then kept in
        // preferences under "pId_ch", here 1 for the default first plan.
        user.addProperty("is_profile_filled", false);
        // The terms link is read from preferences, so it is set before the screen is created.
        consultPrefs().edit().putString("ccl_tc", server.baseUrl() + "api/consult/referral/page/terms").apply();
        ChoosePackageIntermediateActivity plans = Robolectric.setupActivity(ChoosePackageIntermediateActivity.class);
        waitFor(() -> ((RadioGroup) plans.findViewById(R.id.pkg_radio_group)).getChildCount() == 3);
        plans.findViewById(R.id.pkg_btn).performClick();
        assertEquals(RegistrationActivityStep1.class.getName(), started(nextStarted()));
        assertEquals(1, consultPrefs().getInt("pId_ch", -1));

        // Skip leads to the dashboard. Terms opens the web view with exactly the stored URL.
        clickMenu(plans, R.id.skip_menu_btn);
        assertEquals(MainFragmentActivity.class.getName(), started(nextStarted()));
        clickMenu(plans, R.id.tnc_menu_btn);
        Intent terms = nextStarted();
        assertEquals(ConsultWebViewActivity.class.getName(), started(terms));
        assertEquals(server.baseUrl() + "api/consult/referral/page/terms", terms.getStringExtra("wbVwUrl"));
    }

    @Test
    public void planChoiceWithoutASessionOpensLoginAndLoadsNothing() throws Exception {
        // Clearing the consult preferences removes the session, so the screen starts login and
        // finishes. No dialog is ever shown.
        consultPrefs().edit().clear().apply();
        ChoosePackageIntermediateActivity plans = Robolectric.setupActivity(ChoosePackageIntermediateActivity.class);
        assertEquals(ConsultLoginActivity.class.getName(), started(nextStarted()));
        assertTrue(plans.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void orderNeedsTheAddressTheServerAsksForThenProceedsToTheGateway() throws Exception {
        // Package 3 is one for which the server requires a delivery address.
        ChoosePackageActivity order = order(3);
        assertEquals("Annual Plan with Starter Kit", text(order, R.id.package_nm));
        order.findViewById(R.id.btn_proceed_to_pay).performClick();
        assertEquals("Address required", ((TextView) order.findViewById(R.id.address_view)).getError());
        // Without an address the order gets no transaction id, so the gateway is never reached.
        assertNull(placed().txnid);

        order.findViewById(R.id.address_icon_btn).performClick();
        ((EditText) order.findViewById(R.id.address_text)).setText("12 Park Road, Pune");
        // The save handler is called directly with a null view, as the dialog's button would call
        // it.
        order.onAddressSave(null);
        // Proceeding before the server has stored the address would hit the address error again.
        waitFor(() -> "12 Park Road, Pune".equals(placed().address));
        order.findViewById(R.id.btn_proceed_to_pay).performClick();
        Intent payment = nextStarted();
        assertEquals(ConsultPaymentActivity.class.getName(), started(payment));
        JSONObject form = new JSONObject(payment.getStringExtra("orderDet"));
        // The form posts to the stub gateway under this order's transaction id, for the full 5999
        // of this package.
        assertEquals(server.baseUrl() + "gateway/" + placed().txnid, form.getString("action"));
        assertEquals(5999, form.getLong("amount"));
    }

    @Test
    public void couponAndRewardPointsLowerThePriceAndComeOffAgain() throws Exception {
        // 150 points are set before the order loads, so the screen offers them.
        user.addProperty("reward_points", 150);
        ChoosePackageActivity order = order(1);
        assertEquals("Rs. 799", text(order, R.id.textViewMrp));
        assertEquals("150.0 points available", text(order, R.id.rp_text));

        ((EditText) order.findViewById(R.id.input_coupon)).setText("fit10");
        order.findViewById(R.id.apply_cpn_btn).performClick();
        waitFor(() -> order.findViewById(R.id.coupon_layout).getVisibility() == View.VISIBLE);
        assertEquals("FIT10 applied: 10% off", text(order, R.id.coupon_status));
        // The FIT10 coupon takes 10% off 799, and the screen shows Rs. 720.
        assertEquals("Rs. 720", text(order, R.id.discountedPriceText));
        order.findViewById(R.id.apply_reward_btn).performClick();
        waitFor(() -> "REMOVE".equals(text(order, R.id.apply_reward_btn)));
        // Redeeming all 150 points lowers 720 to 570, the server stores 570, and the user's
        // balance drops to 0.
        assertEquals("Rs. 570", text(order, R.id.discountedPriceText));
        assertEquals(570, placed().amount());
        assertEquals(0, user.get("reward_points").getAsLong());

        // Undoing the points restores 720. Removing the coupon restores 799, shows the coupon
        // input again and gives the 150 points back.
        order.findViewById(R.id.apply_reward_btn).performClick();
        waitFor(() -> "REDEEM".equals(text(order, R.id.apply_reward_btn)));
        assertEquals("Rs. 720", text(order, R.id.discountedPriceText));
        order.findViewById(R.id.remove).performClick();
        waitFor(() -> order.findViewById(R.id.coupon_layout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, order.findViewById(R.id.input_coupon_layout).getVisibility());
        assertEquals(799, placed().amount());
        assertEquals(150, user.get("reward_points").getAsLong());
    }

    @Test
    public void anOrderReloadedWithPointsOnItAndPointsLeftStillRemovesThem() throws Exception {
        // 1000 points exceed the 799 price, so redeeming uses only 799 of them (reward == 799).
        user.addProperty("reward_points", 1000);
        ChoosePackageActivity first = order(1);
        first.findViewById(R.id.apply_reward_btn).performClick();
        waitFor(() -> placed().reward == 799);

        // A second screen for the same package reloads the order with the points already on it and
        // offers REMOVE. Removing returns the full 1000 and the price to 799.
        ChoosePackageActivity order = order(1);
        assertEquals("REMOVE", text(order, R.id.apply_reward_btn));
        order.findViewById(R.id.apply_reward_btn).performClick();
        waitFor(() -> "REDEEM".equals(text(order, R.id.apply_reward_btn)));
        assertEquals(799, placed().amount());
        assertEquals(1000, user.get("reward_points").getAsLong());
    }

    @Test
    public void anUnknownOrEmptyCouponIsRefused() throws Exception {
        ChoosePackageActivity order = order(1);
        order.findViewById(R.id.apply_cpn_btn).performClick();
        // An empty coupon field gets an inline error.
        assertEquals("Please enter a valid coupon", ((EditText) order.findViewById(R.id.input_coupon)).getError());

        ((EditText) order.findViewById(R.id.input_coupon)).setText("NOSUCH");
        order.findViewById(R.id.apply_cpn_btn).performClick();
        waitFor(() -> "Invalid coupon code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, order.findViewById(R.id.coupon_layout).getVisibility());
        // The unknown code leaves the coupon panel hidden and the recorded coupon code empty.
        assertEquals("", placed().couponCode);
    }

    @Test
    public void aFreeOrderIsConfirmedWithoutTheGateway() throws Exception {
        // A 100%-off coupon is added to the stub's seed data before the order loads.
        server.seed.getAsJsonObject("payment").getAsJsonObject("coupons")
            .add("FREEPLAN", JsonParser.parseString("{percent:100,msg:'FREEPLAN applied: this plan is free'}"));
        ChoosePackageActivity order = order(2);
        ((EditText) order.findViewById(R.id.input_coupon)).setText("FREEPLAN");
        order.findViewById(R.id.apply_cpn_btn).performClick();
        // The order amount reaches 0, so the proceed button does not open the gateway.
        waitFor(() -> placed().amount() == 0);
        order.findViewById(R.id.btn_proceed_to_pay).performClick();
        // A free order is confirmed in a dialog. Its positive button marks the order paid, assigns
        // package 2 to the user and opens the success screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PaymentSuccessActivity.class.getName(), started(nextStarted()));
        assertTrue(placed().paid);
        assertEquals(2, user.get("package_id").getAsInt());
    }

    @Test
    public void theGatewayAnswersUnpaidSoPaymentFailsAndTryAgainReopensThePlans() throws Exception {
        // By default the stub gateway answers unpaid, so the result is the failure screen, the
        // order stays unpaid and the user gets no paid_until.
        order(1).findViewById(R.id.btn_proceed_to_pay).performClick();
        Intent result = pay(nextStarted());
        assertEquals(PaymentFailureActivity.class.getName(), started(result));
        assertFalse(placed().paid);
        assertFalse(user.has("paid_until"));

        // The try-again handler is called directly with a null view and returns to the plan list.
        Robolectric.buildActivity(PaymentFailureActivity.class, result).setup().get().onTryAgainClick(null);
        assertEquals(ChoosePackageIntermediateActivity.class.getName(), started(nextStarted()));
    }

    @Test
    public void aGatewayThatPaysLeadsToSuccessAndDoneGoesOn() throws Exception {
        // With the gateway set to pay, the result is the success screen and the user's package
        // becomes 1.
        server.payment.setGatewayPays(true);
        order(1).findViewById(R.id.btn_proceed_to_pay).performClick();
        Intent result = pay(nextStarted());
        assertEquals(PaymentSuccessActivity.class.getName(), started(result));
        assertTrue(placed().paid);
        assertEquals(1, user.get("package_id").getAsInt());

        Robolectric.buildActivity(PaymentSuccessActivity.class, result).setup().get().onDoneClick(null);
        assertEquals(MainFragmentActivity.class.getName(), started(nextStarted()));
    }

    @Test
    public void backAsksBeforeLeavingThePayment() throws Exception {
        order(1).findViewById(R.id.btn_proceed_to_pay).performClick();
        ConsultPaymentActivity payment = Robolectric.buildActivity(ConsultPaymentActivity.class, nextStarted()).setup().get();
        // A back press is both a key-down and a key-up event. After it the payment stays open
        // until the confirmation dialog's positive button is pressed.
        payment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        payment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(payment.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(payment::isFinishing);
    }
}
