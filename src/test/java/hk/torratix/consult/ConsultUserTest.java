/*
 * Robolectric tests for the consult part of the app. They cover Facebook and Google login and
 * sign-up, the profile screen's phone and picture updates, the counsellor and plans screens
 * reached from the home drawer, and push-token registration. Helpers seed device accounts, a
 * signed-in user with a filled registration, and a paid order on the stub server. The tests then
 * open screens and answer their started activities, dialogs and permission requests by hand.
 * Checks compare the server's records with the app's MyConsultPrefs and CnsltRegPrefs preferences
 * and with the next screen or service started.
 */
package hk.torratix.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.analytics.logging.AnalyticsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import hk.torratix.AppTest;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;
import hk.torratix.consult.message.MyMessagesActivity;
import hk.torratix.consult.notification.gcm.RegistrationIntentService;
import hk.torratix.consult.payment.ChoosePackageIntermediateActivity;
import hk.torratix.consult.user.ChooseServiceActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.consult.user.ConsultProfileActivity;
import hk.torratix.consult.user.MyCounselorActivity;
import hk.torratix.consult.user.MyPlansActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;
import hk.torratix.consult.user.RegistrationReceiverStarter;
import hk.torratix.consult.user.SignUpActivity;
import hk.torratix.fcm.FitnessFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import stubserver.PaymentRoutes;

/** Social login and sign-up, my profile, my counsellor, my plans and push-token registration. */
public class ConsultUserTest extends AppTest {

    /** 30 years old; the 28th is no month number, so a day read as the month shows in the age. */
    private static final LocalDate BIRTHDAY = LocalDate.now().minusYears(30).minusMonths(6).withDayOfMonth(28);

    /**
     * Mode 0 is Context.MODE_PRIVATE, and the names are those of the preference files the app
     * writes.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /**
     * The extra arguments are key and value pairs set as the account's user data, so their count
     * must be even; an odd count reads past the array's end.
     */
    private void addAccount(String name, String type, String... userData) {
        Account account = new Account(name, type);
        shadowOf(AccountManager.get(app)).addAccount(account);
        for (int i = 0; i < userData.length; i += 2) {
            AccountManager.get(app).setUserData(account, userData[i], userData[i + 1]);
        }
    }

    /**
     * The birthday goes in month-first as MM/dd/yyyy, while registration is expected to hold it
     * day-first, together with an age worked out from it.
     */
    private void addFacebookAccount() {
        addAccount("ann.lee@example.com", "com.facebook.auth.login", "id", "1001", "name", "Ann Lee",
            "gender", "female", "birthday", BIRTHDAY.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
    }

    /** Taps the screen's social button and lets the sign-in screen it started answer OK. */
    private static void social(Activity activity, int button) {
        activity.findViewById(button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The reply carries no data, so the screen must take the user from the device accounts
        // seeded beforehand.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent());
    }

    /** Taps the latest dialog's positive button; the dialog hands the tap on through the main looper. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers OK to the screen's GET_ACCOUNTS explanation, then grants what it asks for. */
    private void grantAccounts(Activity activity) {
        // The explanation dialog comes first, and only after its OK does the screen request the
        // permission checked below.
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Robolectric does not answer permission requests itself, so the grant is recorded and the
        // result is handed back with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** What a social login leaves: the server account and session, the stored session, the next screen. */
    private JsonObject assertSocialLogin(Activity activity, String username, String provider, String name) {
        // The server account is looked up by the username the app sent: the email for login, and a
        // number for Google sign-up.
        JsonObject user = server.userByEmail(username);
        assertEquals(provider, user.get("provider").getAsString());
        assertEquals(name, user.get("name").getAsString());
        // The stored token, user id and first name must match what the server holds for this
        // account.
        assertEquals(user.get("token").getAsString(), prefs("MyConsultPrefs").getString("token", null));
        assertEquals(user.get("user_id").getAsLong(), prefs("MyConsultPrefs").getLong("uid", 0));
        assertEquals(name, prefs("MyConsultPrefs").getString("uFNm", null));
        assertEquals(ChooseServiceActivity.class.getName(), startedScreen(activity));
        // A successful social login also starts the push registration service.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return user;
    }

    /** The Facebook profile seeds registration, and its picture lands on the server as one .jpg. */
    private void assertFacebookProfile(JsonObject user) throws Exception {
        // Facebook's lower-case female must be stored capitalised. With BIRTHDAY about 30 years
        // and six months back, the stored age is 30.
        SharedPreferences registration = prefs("CnsltRegPrefs");
        assertEquals("Female", registration.getString("gen", null));
        assertEquals(BIRTHDAY.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), registration.getString("dob", null));
        assertEquals(Period.between(BIRTHDAY, LocalDate.now()).getYears(), registration.getInt("age", 0));
        // The server points user_image at a numbered .jpg and keeps the picture's bytes under the
        // user's id, and those bytes must decode to an image 200 pixels wide.
        assertTrue(user.get("user_image").getAsString().matches(".*/pictures/\\d+\\.jpg"));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(server.consult.pictures.get(user.get("user_id").getAsLong())));
        assertEquals(200, picture.getWidth());
    }

    @Test
    public void facebookLoginStoresTheSessionAndReuploadsThePicture() throws Exception {
        addFacebookAccount();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the picture downloads at once
        final ConsultLoginActivity login = Robolectric.setupActivity(ConsultLoginActivity.class);
        social(login, R.id.login_button);
        // The screen finishing marks the end of the login round trip.
        waitFor(login::isFinishing);
        assertFacebookProfile(assertSocialLogin(login, "ann.lee@example.com", "facebook", "Ann Lee"));
    }

    @Test
    public void facebookSignUpStoresTheSessionAndReuploadsThePicture() throws Exception {
        addFacebookAccount();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the picture downloads at once
        final SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        social(signUp, R.id.login_button);
        waitFor(signUp::isFinishing);
        assertFacebookProfile(assertSocialLogin(signUp, "ann.lee@example.com", "facebook", "Ann Lee"));
    }

    @Test
    public void facebookSignUpWithNoServerHidesTheProgressAndFails() throws Exception {
        addFacebookAccount();
        ApiUrls.setBaseUrl("http://127.0.0.1:1/");  // nothing listens there
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        social(signUp, R.id.login_button);
        // The failure toast is awaited, after which the progress dialog must be closed and no
        // screen started.
        waitFor(() -> "Sign Up Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void facebookWithoutAnAccountIsCancelledAndStoresNothing() throws Exception {
        // The analytics event list is static, so it is cleared to keep earlier tests' events out
        // of the check.
        AnalyticsLogger.events.clear();
        ConsultLoginActivity login = Robolectric.setupActivity(ConsultLoginActivity.class);
        // No Facebook account is on the device, so the attempt is logged as a cancel and neither
        // the server nor the preferences gain a session.
        social(login, R.id.login_button);
        waitFor(() -> true);
        assertTrue(AnalyticsLogger.events.toString().contains("FacebookLoginCancel"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(server.users.isEmpty());
        assertNull(prefs("MyConsultPrefs").getString("token", null));
    }

    @Test
    public void googleLoginAsksForAccountsThenLogsIn() throws Exception {
        addAccount("bob.ng@example.com", "com.google");
        ConsultLoginActivity login = Robolectric.setupActivity(ConsultLoginActivity.class);
        social(login, R.id.sign_in_button);
        grantAccounts(login);
        // The token showing up in the preferences marks the login as done.
        waitFor(() -> prefs("MyConsultPrefs").contains("token"));
        assertSocialLogin(login, "bob.ng@example.com", "google", "bob.ng");
    }

    @Test
    public void googleSignUpAsksForAccountsThenSignsUpWithTheGoogleId() throws Exception {
        addAccount("bob.ng@example.com", "com.google");
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        social(signUp, R.id.sign_in_button);
        grantAccounts(signUp);
        waitFor(() -> prefs("MyConsultPrefs").contains("token"));
        // Google sign-up registers under the email's String.hashCode with the sign bit masked off,
        // a non-negative int written in decimal. Login above used the email itself.
        assertSocialLogin(signUp, String.valueOf("bob.ng@example.com".hashCode() & 0x7fffffff), "google", "bob.ng");
    }

    @Test
    public void googleWithoutAnAccountCannotLogIn() throws Exception {
        ConsultLoginActivity login = Robolectric.setupActivity(ConsultLoginActivity.class);
        // The toast and the closed progress dialog are checked straight after the tap, with no
        // permission dialog answered and no wait.
        social(login, R.id.sign_in_button);
        assertEquals("Could not login", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(server.users.isEmpty());
    }

    /** A user signed in on this device with a chosen service and a filled registration form. */
    private JsonObject registeredUser(int service) {
        // signInConsultUser returns the server's user object. Tests read it again later, as with
        // user_phone and user_image, to see what the app changed.
        JsonObject user = signInConsultUser("ann.lee@example.com"), profile = new JsonObject();
        // Service 1 gets a target_weight and any other service a goal_bb, each of 60.
        for (String[] field : new String[][]{{"name", "Ann Lee"}, {"gender", "Female"}, {"dob", "1990-03-28"},
                {"height", "5"}, {"height_inch", "4"}, {"current_weight", "70"}, {"phone", "9876543210"},
                {service == 1 ? "target_weight" : "goal_bb", "60"}}) {
            profile.addProperty(field[0], field[1]);
        }
        user.add("profile", profile);
        user.add("name", profile.get("name"));
        user.add("user_phone", profile.get("phone"));
        user.addProperty("service_id", service);
        // The counsellor is 101 for service 1 and 201 otherwise, and the rating test looks its
        // rating up under 201.
        user.addProperty("counsellor_id", service == 1 ? 101 : 201);
        user.addProperty("is_profile_filled", true);
        // The chosen service is also kept on the device under sv_id.
        prefs("MyConsultPrefs").edit().putInt("sv_id", service).apply();
        return user;
    }

    /** A paid body-building monthly plan that ends at the time given (epoch seconds). */
    private PaymentRoutes.Order pay(JsonObject user, long expiresAt) {
        // Order 1 for this user is on the fourth package of the seeded payment list, which the
        // plans test expects as Body Building Monthly at Rs. 1299.
        PaymentRoutes.Order order = new PaymentRoutes.Order(1, user.get("user_id").getAsLong(),
            server.seed.getAsJsonObject("payment").getAsJsonArray("packages").get(3).getAsJsonObject());
        order.paid = true;
        order.expiresAt = expiresAt;
        // Enrolment is 30 days before expiry: 30 × 86400 = 2,592,000 seconds.
        order.enrolledAt = expiresAt - 30 * 86400;
        // Any orders the user had are replaced by a mutable list holding only this one.
        server.payment.orders.put(order.userId, new ArrayList<>(Collections.singletonList(order)));
        // The user record carries the same expiry as paid_until.
        user.addProperty("paid_until", expiresAt);
        return order;
    }

    /** Opens the home dashboard and, from its drawer, the screen at that place. */
    private <T extends Activity> T fromHomeDrawer(Class<T> screen, int item) {
        // The drawer item's index is passed as both position and id. Index 2 opens the counsellor
        // screen and index 4 the plans screen in the tests below.
        RevampedSummaryActivity home = Robolectric.setupActivity(RevampedSummaryActivity.class);
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, item, item);
        // The target screen is built from the intent the drawer click started.
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void profileFromTheHomeCardShowsTheProfileAndUpdatesPhoneAndPicture() throws Exception {
        final JsonObject user = registeredUser(1);
        final RevampedSummaryActivity home = Robolectric.setupActivity(RevampedSummaryActivity.class);
        // The header becomes visible once the home screen has loaded the user.
        waitFor(() -> home.findViewById(R.id.user_header).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.user_header).performClick();
        final ConsultProfileActivity profile = Robolectric.buildActivity(ConsultProfileActivity.class,
            shadowOf(home).getNextStartedActivity()).setup().get();
        final ViewGroup rows = profile.findViewById(R.id.profile_values);
        // Five profile rows appear once the profile is loaded, and the fifth shows height 5 and
        // height_inch 4 as 5' 4".
        waitFor(() -> rows.getChildCount() == 5);
        assertEquals("Ann Lee", text(profile, R.id.user_name));
        assertEquals("9876543210", text(profile, R.id.user_phone));
        assertEquals("Height", ((TextView) rows.getChildAt(4).findViewById(R.id.key_name)).getText().toString());
        assertEquals("5' 4\"", ((TextView) rows.getChildAt(4).findViewById(R.id.key_value)).getText().toString());

        profile.onUpdatePhNumber(null);
        shadowOf(Looper.getMainLooper()).idle();  // the dialog's show listener sets its button
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText phone = dialog.findViewById(R.id.input_update_text);
        // Nine digits are refused with a field error and the dialog stays open, while ten digits
        // go through.
        phone.setText("987654321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("It should be a 10 digit number", phone.getError().toString());
        assertTrue(dialog.isShowing());
        phone.setText("9123456780");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new number must reach the server record, the screen and the uPh preference.
        waitFor(() -> "9123456780".equals(user.get("user_phone").getAsString()));
        waitFor(() -> "9123456780".equals(text(profile, R.id.user_phone)));
        assertEquals("9123456780", prefs("MyConsultPrefs").getString("uPh", null));

        // A 600 × 400 JPEG is registered under a content URI, which the picker result below
        // returns.
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        profile.onClickUpdatePic(null);
        // The picker is answered with that URI as the result data.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        // The upload is done when the server's user_image equals the uImg preference.
        waitFor(() -> user.has("user_image") && user.get("user_image").getAsString().equals(prefs("MyConsultPrefs").getString("uImg", null)));
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(server.consult.pictures.get(user.get("user_id").getAsLong())));
        // The upload is scaled to 300 × 200, half of each side, so the 3:2 shape is kept.
        assertEquals(300, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
        ImageView drawerPicture = profile.findViewById(R.id.header_avatar_one);
        // The drawer header avatar must load the new picture.
        waitFor(() -> drawerPicture.getDrawable() != null);
    }

    @Test
    public void aPickedFileThatIsNoPictureIsRefusedAndNothingIsUploaded() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // as on a device, text decodes to no picture
        JsonObject user = registeredUser(1);
        ConsultProfileActivity profile = Robolectric.setupActivity(ConsultProfileActivity.class);
        Uri picked = Uri.parse("content://media/external/file/8");
        // The picked file holds plain text. It must end in a toast, with nothing uploaded and no
        // user_image set.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream("notes".getBytes()));
        profile.onClickUpdatePic(null);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> true);
        assertEquals("Could not read the selected picture", ShadowToast.getTextOfLatestToast());
        assertTrue(server.consult.pictures.isEmpty());
        assertFalse(user.has("user_image"));
    }

    @Test
    public void counsellorFromTheHomeDrawerShowsTheCounsellorTakesARatingAndOffersHelp() throws Exception {
        JsonObject user = registeredUser(2);
        // The plan expires one day from now in epoch seconds, so it is still active.
        pay(user, System.currentTimeMillis() / 1000 + 86400);
        final MyCounselorActivity counsellor = fromHomeDrawer(MyCounselorActivity.class, 2);
        waitFor(() -> counsellor.findViewById(R.id.coach_details).getVisibility() == View.VISIBLE);
        assertEquals("Vikram Rao", text(counsellor, R.id.name_text));
        assertEquals("Strength Coach", text(counsellor, R.id.type_text));
        // With an active plan the counsellor's details show and the upsell overlay is hidden.
        assertEquals(View.GONE, counsellor.findViewById(R.id.overlay).getVisibility());

        RatingBar rating = counsellor.findViewById(R.id.rating_val);
        // Calls the listener directly with fromUser true.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4f, true);
        waitFor(() -> "Rating posted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Ratings are kept first by counsellor id, then by user id.
        assertEquals(4.0, server.consult.ratings.get(201L).get(user.get("user_id").getAsLong()), 0);

        // The message and chat actions both open the messages screen, and the call action opens
        // the dialer on the support number.
        counsellor.onMsgClick(null);
        assertEquals(MyMessagesActivity.class.getName(), startedScreen(counsellor));
        counsellor.onChatClick(null);
        assertEquals(MyMessagesActivity.class.getName(), startedScreen(counsellor));
        counsellor.onCallClick(null);
        Intent call = shadowOf(counsellor).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + counsellor.getString(R.string.consult_support_number), call.getData().toString());
    }

    @Test
    public void counsellorWithoutAPlanShowsTheUpsell() throws Exception {
        // No order is added, so the screen shows the upsell overlay instead of the details, and
        // its premium button starts registration step one.
        registeredUser(2);
        final MyCounselorActivity counsellor = Robolectric.setupActivity(MyCounselorActivity.class);
        waitFor(() -> counsellor.findViewById(R.id.overlay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, counsellor.findViewById(R.id.coach_details).getVisibility());
        counsellor.onGetPremiumClick(null);
        assertEquals(RegistrationActivityStep1.class.getName(), startedScreen(counsellor));
    }

    @Test
    public void plansFromTheHomeDrawerShowTheOwnServicesPlanAndCalls() throws Exception {
        JsonObject user = registeredUser(2);
        PaymentRoutes.Order order = pay(user, System.currentTimeMillis() / 1000 + 86400);
        final MyPlansActivity plans = fromHomeDrawer(MyPlansActivity.class, 4);
        final ViewGroup calls = plans.findViewById(R.id.call_schedule);
        // Waits for the amount and for more rows than the heading alone in the call list.
        waitFor(() -> text(plans, R.id.amount_val).length() > 0 && calls.getChildCount() > 1);
        SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        assertEquals("Body Building Monthly", text(plans, R.id.package_nm));
        assertEquals("Rs. 1299", text(plans, R.id.amount_val));
        // Order times are epoch seconds and are multiplied by 1000 for Date.
        assertEquals(day.format(new Date(order.enrolledAt * 1000)), text(plans, R.id.enrol_date));
        assertEquals(day.format(new Date(order.expiresAt * 1000)), text(plans, R.id.expire_date));
        assertEquals(10, calls.getChildCount());  // the heading, then five weekly calls with lines between
        // The first call row shows the enrolment moment.
        assertEquals(new SimpleDateFormat("EEE, dd MMM - HH:mm", Locale.getDefault()).format(new Date(order.enrolledAt * 1000)),
            ((TextView) calls.getChildAt(1)).getText().toString());
        // An active plan keeps the screen open, while the no-order case below finishes it.
        assertFalse(plans.isFinishing());
    }

    @Test
    public void anExpiredPlanAsksToRenew() throws Exception {
        // The plan expired one day ago, so the screen shows a PLAN EXPIRED dialog whose OK opens
        // the package choice.
        pay(registeredUser(2), System.currentTimeMillis() / 1000 - 86400);
        final MyPlansActivity plans = Robolectric.setupActivity(MyPlansActivity.class);
        waitFor(() -> text(plans, R.id.expire_date).length() > 0);
        assertEquals("PLAN EXPIRED", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        confirm();
        assertEquals(ChoosePackageIntermediateActivity.class.getName(), startedScreen(plans));
    }

    @Test
    public void plansWithoutAnOrderOpenThePackageChoice() throws Exception {
        registeredUser(2);
        final MyPlansActivity plans = Robolectric.setupActivity(MyPlansActivity.class);
        // With no order, the screen shows a toast, opens the package choice and finishes.
        waitFor(plans::isFinishing);
        assertEquals("You haven't purchased any plan yet", ShadowToast.getTextOfLatestToast());
        assertEquals(ChoosePackageIntermediateActivity.class.getName(), startedScreen(plans));
    }

    @Test
    public void aTokenRefreshRegistersTheDeviceAndStoresTheToken() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);  // made for an earlier test's app
        long uid = signInConsultUser("ann.lee@example.com").get("user_id").getAsLong();
        // A new token makes the messaging service start the registration service. That service is
        // then created and run here with flags 0 and start id 1, because Robolectric does not run
        // started services itself.
        Robolectric.setupService(FitnessFirebaseMessagingService.class).onNewToken("refreshed");
        Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // This is the binary name of the first anonymous class in RegistrationReceiverStarter, and
        // a log under that tag shows the registration result has arrived.
        final String receiver = RegistrationReceiverStarter.class.getName() + "$1";
        waitFor(() -> !ShadowLog.getLogsForTag(receiver).isEmpty());
        // The id sent to the server and stored as gid is the current instance-id token.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, server.consult.devices.get(uid).get("gcm_id").getAsString());
        assertEquals(token, prefs("MyConsultPrefs").getString("gid", null));
        // The receiver's first log message is true.
        assertEquals("true", ShadowLog.getLogsForTag(receiver).get(0).msg);
    }
}
