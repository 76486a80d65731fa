/*
 * Drives the consult start path against the stub server: the onboarding pages, email sign-up and
 * login, the forgotten-password form, service choice, the three registration steps, and the home
 * dashboard with its day cards and web tip. Each test builds a screen with Robolectric, acts on
 * its views, then checks which screen was started and what the server's user record and the
 * consult preferences now hold. Later registration steps are rebuilt from the intent the earlier
 * step started, so each one sees the extras its predecessor set. The helpers keep form filling
 * short, and opened waits because some screens are started only after the server answers.
 */
package hk.torratix;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.analytics.logging.AnalyticsLogger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.torratix.consult.content.ConsultWebViewActivity;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;
import hk.torratix.consult.dashboardnew.diet.RevampedDietActivity;
import hk.torratix.consult.dashboardnew.exercise.RevampedExerciseActivity;
import hk.torratix.consult.dashboardnew.water.RevampedWaterActivity;
import hk.torratix.consult.dashboardnew.weight.RevampedWeightActivity;
import hk.torratix.consult.onboarding.OnBoardingFragmentActivity;
import hk.torratix.consult.user.ChooseServiceActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;
import hk.torratix.consult.user.RegistrationActivityStep2;
import hk.torratix.consult.user.RegistrationActivityStep3;
import hk.torratix.consult.user.SignUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import stubserver.DayRoutes;

public class ConsultStartTest extends AppTest {

    /** The screen the activity opened, waiting for the server's answer first. */
    private String opened(Activity activity) throws Exception {
        // Peeking in a loop leaves room for an asynchronous server reply to arrive.
        // getNextStartedActivity then removes the intent it returns, so each call reports the next
        // start and not one already checked.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The id must name an EditText; any other view type makes the cast throw ClassCastException.
     */
    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the field that opens its hidden spinner and picks the item there. */
    private void pick(Activity activity, int field, int spinner, int item) {
        // The field is clicked before the selection so the screen's own tap handler runs first.
        // Idling the main looper then lets any callbacks the selection posted run before the
        // caller reads the field.
        activity.findViewById(field).performClick();
        ((Spinner) activity.findViewById(spinner)).setSelection(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account whose service is weight loss and whose registration form is complete. */
    private JsonObject registered(JsonObject user) {
        // service_id 1 plus a full profile is the state that the login test expects to lead to the
        // summary dashboard. The object is changed in place and returned, so calls can be nested.
        user.addProperty("service_id", 1);
        user.addProperty("name", "Ann Lee");
        user.add("profile", JsonParser.parseString("{name: 'Ann Lee', gender: 'Female', dob: '1990-02-03', height: '5',"
            + " height_inch: '6', current_weight: '70', target_weight: '64', phone: '9876543210'}"));
        return user;
    }

    /**
     * Returns the view of the fragment whose "pos" argument equals position, or null when no such
     * fragment exists yet. Every fragment is expected to carry arguments.
     */
    private View onboardingPage(AppCompatActivity activity, int position) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("pos") == position) {
                return page.getView();
            }
        }
        return null;
    }

    @Test
    public void onboardingShowsFourPagesWhoseLastOpensSignUpAndLoginAndADoubleBackLeaves() throws Exception {
        OnBoardingFragmentActivity activity = Robolectric.setupActivity(OnBoardingFragmentActivity.class);
        ViewPager pager = activity.findViewById(R.id.onBoardingViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Each page is made current in turn, because the pager creates fragments only near the
        // current item; every page must show an image.
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            waitFor(() -> true);
            assertTrue(((ImageView) onboardingPage(activity, i).findViewById(R.id.imageViewFragment)).getDrawable() != null);
        }
        // The sign-up button is hidden on the page at index 2 and is tapped later on index 3.
        assertEquals(View.GONE, onboardingPage(activity, 2).findViewById(R.id.signupBtnOB).getVisibility());
        // The events are cleared first, so only the return to index 2 is counted, and that return
        // must not log OnBoardingPage1.
        AnalyticsLogger.events.clear();
        pager.setCurrentItem(2);
        waitFor(() -> true);
        assertFalse(AnalyticsLogger.events.toString().contains("OnBoardingPage1"));
        pager.setCurrentItem(3);
        waitFor(() -> true);

        // opened takes each started intent, so the login check after it sees only the second
        // start.
        onboardingPage(activity, 3).findViewById(R.id.signupBtnOB).performClick();
        assertEquals(SignUpActivity.class.getName(), opened(activity));
        onboardingPage(activity, 3).findViewById(R.id.loginBtnOB).performClick();
        assertEquals(ConsultLoginActivity.class.getName(), opened(activity));
        // The first back press starts nothing. The second starts the home-category intent, which
        // is how a double back leaves the screen.
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Submits without waiting, so callers can expect either a new screen or a toast.
     */
    private SignUpActivity signUp() {
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        type(activity, R.id.input_email, "ann@example.com");
        type(activity, R.id.input_password, "secret1");
        activity.findViewById(R.id.btn_sign_up).performClick();
        return activity;
    }

    @Test
    public void emailSignUpCreatesTheAccountAndOpensServiceChoice() throws Exception {
        // The server record and preferences are read only after opened returns, because the next
        // screen starts after the server's answer. The 0 and null defaults make a missing value
        // fail.
        assertEquals(ChooseServiceActivity.class.getName(), opened(signUp()));
        JsonObject user = server.userByEmail("ann@example.com");
        assertEquals("secret1", user.get("password").getAsString());
        assertEquals(user.get("user_id").getAsLong(), consultPrefs().getLong("uid", 0));
        assertEquals(user.get("token").getAsString(), consultPrefs().getString("token", null));
    }

    @Test
    public void signUpWithAnExistingEmailSaysSo() throws Exception {
        // Creating the user first makes the same email a duplicate. A count of 1 afterwards shows
        // that no second account was added.
        server.newUser("ann@example.com");
        SignUpActivity activity = signUp();
        waitFor(() -> "Account already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, server.users.size());
    }

    /**
     * Submits without waiting; callers wait on the screen or toast they expect.
     */
    private ConsultLoginActivity logIn(String email, String password) {
        ConsultLoginActivity activity = Robolectric.setupActivity(ConsultLoginActivity.class);
        type(activity, R.id.input_email, email);
        type(activity, R.id.input_password, password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheSessionAndRoutesByTheServersAnswer() throws Exception {
        JsonObject user = server.newUser("ann@example.com");
        user.addProperty("password", "secret1");
        // The same record is logged into three times to show the routing. With no service_id,
        // service choice opens. With service_id 2, registration step 1 opens and sv_id is stored.
        // After registered fills the profile, the summary opens.
        assertEquals(ChooseServiceActivity.class.getName(), opened(logIn("ann@example.com", "secret1")));
        assertEquals(user.get("token").getAsString(), consultPrefs().getString("token", null));
        assertEquals(user.get("user_id").getAsLong(), consultPrefs().getLong("uid", 0));

        user.addProperty("service_id", 2);
        assertEquals(RegistrationActivityStep1.class.getName(), opened(logIn("ann@example.com", "secret1")));
        assertEquals(2, consultPrefs().getInt("sv_id", 0));

        registered(user);
        assertEquals(RevampedSummaryActivity.class.getName(), opened(logIn("ann@example.com", "secret1")));
    }

    @Test
    public void loginRefusesAWrongPasswordWithTheServersMessageAndAnEmptyField() throws Exception {
        server.newUser("ann@example.com").addProperty("password", "secret1");
        ConsultLoginActivity wrong = logIn("ann@example.com", "secret2");
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertNull(consultPrefs().getString("token", null));

        // A single space fails the blank check, which sets the field's error and leaves the login
        // button enabled.
        ConsultLoginActivity empty = logIn("ann@example.com", " ");
        assertEquals("Password cannot be blank", ((EditText) empty.findViewById(R.id.input_password)).getError().toString());
        assertTrue(empty.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void forgotPasswordSendsTheLinkToAKnownEmailOnly() throws Exception {
        server.newUser("ann@example.com");
        ConsultLoginActivity activity = Robolectric.setupActivity(ConsultLoginActivity.class);
        // The link switches this same activity to the reset form, so the email and submit views
        // are looked up on it.
        activity.findViewById(R.id.link_fgt_pwd).performClick();
        type(activity, R.id.input_email, "bob@example.com");
        activity.findViewById(R.id.btn_submit).performClick();
        // An unknown address is refused with a toast that repeats the typed email.
        waitFor(() -> "bob@example.com is not registered with us".equals(ShadowToast.getTextOfLatestToast()));

        type(activity, R.id.input_email, "ann@example.com");
        activity.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A known email gets an alert dialog whose title reports the send.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString().contains("Email send successfully"));

        // the login layout comes back, after the dialog's OK or a back press, with a working Google sign-in
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog's dismissal run before the login layout is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivity().getAction());
        // Reopening the form and pressing back must also restore the login layout. A second Google
        // sign-in start proves it.
        activity.findViewById(R.id.link_fgt_pwd).performClick();
        activity.onBackPressed();
        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void chooseServiceStoresItOnTheServerAndLocallyAndOpensRegistration() throws Exception {
        JsonObject user = signInConsultUser("ann@example.com");
        ChooseServiceActivity activity = Robolectric.setupActivity(ChooseServiceActivity.class);
        // The handler is called directly with a null view, so it must not read its argument.
        // Service 2 is what both the server record and sv_id end up holding.
        activity.onBBClick(null);
        assertEquals(RegistrationActivityStep1.class.getName(), opened(activity));
        assertEquals(2, user.get("service_id").getAsInt());
        assertEquals(2, consultPrefs().getInt("sv_id", 0));
    }

    @Test
    public void registrationStepsSendTheProfileAndOpenTheHomeDashboard() throws Exception {
        JsonObject user = signInConsultUser("ann@example.com");
        user.addProperty("service_id", 1);
        // The service is set both on the server and in sv_id before step 1 is built, so its first
        // load sees both.
        consultPrefs().edit().putInt("sv_id", 1).apply();
        RegistrationActivityStep1 step1 = Robolectric.setupActivity(RegistrationActivityStep1.class);
        // Filling waits until the target weight field is visible.
        waitFor(() -> step1.findViewById(R.id.input_target_weight_layout).getVisibility() == View.VISIBLE);
        type(step1, R.id.input_full_name, "Ann Lee");
        step1.findViewById(R.id.input_birthday).performClick();
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from zero, so month 1 here is the second month, as the dob in the
        // expected profile shows.
        birthday.updateDate(1990, 1, 3);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(step1, R.id.input_gender, R.id.genderSpinner, 1);
        step1.findViewById(R.id.input_height).performClick();
        Dialog height = ShadowDialog.getLatestDialog();
        ((NumberPicker) height.findViewById(R.id.inchPicker)).setValue(6);
        height.findViewById(R.id.ok).performClick();
        type(step1, R.id.input_current_weight, "70");
        // Target weight is only tapped, never typed, yet the expected profile holds 64.
        step1.findViewById(R.id.input_target_weight).performClick();
        pick(step1, R.id.input_workout, R.id.workoutSpinner, 1);
        pick(step1, R.id.input_activeness, R.id.activenessSpinner, 2);
        step1.findViewById(R.id.btn_next).performClick();

        // Step 1 starts step 2 without a server wait, so the intent is read at once and reused to
        // build step 2 with its extras.
        Intent toStep2 = shadowOf(step1).getNextStartedActivity();
        assertEquals(RegistrationActivityStep2.class.getName(), toStep2.getComponent().getClassName());
        RegistrationActivityStep2 step2 = Robolectric.buildActivity(RegistrationActivityStep2.class, toStep2).setup().get();
        pick(step2, R.id.spinnerTxt1, R.id.spinner1, 0);
        pick(step2, R.id.spinnerTxt2, R.id.spinner2, 2);
        pick(step2, R.id.spinnerTxt3, R.id.spinner3, 1);
        pick(step2, R.id.spinnerTxt4, R.id.spinner4, 0);
        // Called directly with a null view, like the other click handlers here.
        step2.onClickNext(null);

        Intent toStep3 = shadowOf(step2).getNextStartedActivity();
        assertEquals(RegistrationActivityStep3.class.getName(), toStep3.getComponent().getClassName());
        RegistrationActivityStep3 step3 = Robolectric.buildActivity(RegistrationActivityStep3.class, toStep3).setup().get();
        pick(step3, R.id.spinnerTxt1, R.id.spinner1, 2);
        pick(step3, R.id.spinnerTxt2, R.id.spinner2, 0);
        // On step 3 the third field takes typed text (the phone) rather than a picked item.
        type(step3, R.id.spinnerTxt3, "9876543210");
        step3.findViewById(R.id.btn_proceed).performClick();

        // The summary opens only after the server accepted the profile. The stored profile must
        // equal the whole object, so every field from all three steps is checked, including the
        // picker choices from steps 2 and 3.
        assertEquals(RevampedSummaryActivity.class.getName(), opened(step3));
        assertTrue(user.get("is_profile_filled").getAsBoolean());
        assertEquals(JsonParser.parseString("{name: 'Ann Lee', gender: 'Female', height: '5', height_inch: '6',"
            + " phone: '9876543210', dob: '1990-02-03', current_weight: '70', days_pref: 3, time_pref: 1, diet_pref: 'Eggetarian',"
            + " target_weight: '64', workout: 'Gym workout', activeness: 'Moderately active'}"), user.get("profile"));
    }

    @Test
    public void aPickerClosedWithoutAPickKeepsTheLoadedOrRestoredChoice() throws Exception {
        // With a registered profile, step 1 loads Female into the gender field. Opening that
        // picker and idling without a pick must leave Female in place.
        registered(signInConsultUser("ann@example.com"));
        consultPrefs().edit().putInt("sv_id", 1).apply();
        RegistrationActivityStep1 step1 = Robolectric.setupActivity(RegistrationActivityStep1.class);
        waitFor(() -> "Female".equals(text(step1, R.id.input_gender)));
        step1.findViewById(R.id.input_gender).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Female", text(step1, R.id.input_gender));

        // Step 2 is given cType Thai in CnsltRegPrefs, and every list extra holds the same two
        // options, so Thai is a valid item. Opening spinner 3 without a pick must keep it.
        app.getSharedPreferences("CnsltRegPrefs", 0).edit().putString("cType", "Thai").apply();
        ArrayList<String> options = new ArrayList<>(Arrays.asList("Indian", "Thai"));
        Intent intent = new Intent(app, RegistrationActivityStep2.class).putStringArrayListExtra("weightArray", options)
            .putStringArrayListExtra("dietPref", options).putStringArrayListExtra("cuisinePref", options).putStringArrayListExtra("mealRpPref", options);
        RegistrationActivityStep2 step2 = Robolectric.buildActivity(RegistrationActivityStep2.class, intent).setup().get();
        step2.findViewById(R.id.spinnerTxt3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thai", text(step2, R.id.spinnerTxt3));
    }

    @Test
    public void registrationWithoutASessionSendsToLogin() throws Exception {
        // No session was set up, so the step shows the toast, starts login and finishes.
        RegistrationActivityStep3 step3 = Robolectric.setupActivity(RegistrationActivityStep3.class);
        assertEquals("Please login first to proceed", ShadowToast.getTextOfLatestToast());
        assertEquals(ConsultLoginActivity.class.getName(), startedScreen(step3));
        assertTrue(step3.isFinishing());
    }

    @Test
    public void homeDashboardShowsTheDaysCardsFollowsTheChosenDayAndOpensTheDayScreens() throws Exception {
        JsonObject user = registered(signInConsultUser("ann@example.com"));
        // sv_id and shst are stored before the screen is built, so its first read sees them.
        consultPrefs().edit().putInt("sv_id", 1).putBoolean("shst", false).apply();
        // Times are in seconds, so subtracting 86400 gives the same clock time on the previous
        // day, and each day gets its own water log.
        long id = user.get("user_id").getAsLong(), now = System.currentTimeMillis() / 1000;
        server.days.addLog(server.days.waterLogs, id, 1500, now);
        server.days.addLog(server.days.waterLogs, id, 500, now - 86400);
        Calendar monday = Calendar.getInstance();
        monday.set(2024, Calendar.JANUARY, 1);
        // The compliance entry is keyed by DayRoutes.dayStart of the picked day and maps item 101
        // to 1. This seeds the diet value that the date picker later brings up.
        server.days.compliance.put(id, singletonMap(DayRoutes.dayStart(monday.getTimeInMillis() / 1000), singletonMap(101L, 1)));

        RevampedSummaryActivity activity = Robolectric.setupActivity(RevampedSummaryActivity.class);
        // Waiting for both the water value and the name ensures the later checks read a fully
        // loaded screen.
        waitFor(() -> text(activity, R.id.water_val).equals("1000") && text(activity, R.id.rev_usr_nm).equals("Ann Lee"));
        // The expected 6 equals the profile's current weight of 70 less its target of 64.
        assertEquals("6", text(activity, R.id.weight_val));
        assertEquals("70 kg", text(activity, R.id.rev_curr_wt_val));

        // The left arrow moves back one day. The water value changes and the app timestamp falls
        // on the previous day; comparing through dayStart ignores the time of day.
        activity.findViewById(R.id.left_arrow).performClick();
        waitFor(() -> text(activity, R.id.water_val).equals("2000"));
        assertEquals(DayRoutes.dayStart(now - 86400), DayRoutes.dayStart(app.getTimestamp()));

        activity.findViewById(R.id.date_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.JANUARY, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(activity, R.id.diet_val).equals("1150"));
        // The date shows the day of month as two digits, so the picked first day reads "01".
        assertEquals("01", text(activity, R.id.current_date));

        // The two arrays pair by index. Each card tap must start its matching screen, and opened
        // takes each start so the checks do not overlap.
        int[] cards = {R.id.rev_diet_layout, R.id.rev_exercise_layout, R.id.rev_water_layout, R.id.rev_weight_layout};
        Class<?>[] screens = {RevampedDietActivity.class, RevampedExerciseActivity.class, RevampedWaterActivity.class, RevampedWeightActivity.class};
        for (int i = 0; i < cards.length; i++) {
            activity.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), opened(activity));
        }
    }

    @Test
    public void homeDashboardsWebTipOpensItsPage() throws Exception {
        registered(signInConsultUser("ann@example.com"));
        // The widget is appended to the seeded consult widgets before the screen is built, so it
        // arrives in the first load.
        server.seed.getAsJsonObject("consult").getAsJsonArray("widgets").add(JsonParser.parseString("{widget_type:1,"
            + "heading:'Read',title:'Sleep well',text:'Sleep seven hours',launch_url:'http://web.example/sleep',"
            + "button_name:'Read more',action_type:2,launch_type:7,package_id:0}"));
        RevampedSummaryActivity activity = Robolectric.setupActivity(RevampedSummaryActivity.class);
        waitFor(() -> activity.findViewById(R.id.tip_action_btn) != null);
        // Three parents up from any tip button is the container that holds one card per widget.
        // The loop keeps the card titled Sleep well, so other cards with the same ids are skipped.
        ViewGroup widgets = (ViewGroup) activity.findViewById(R.id.tip_action_btn).getParent().getParent().getParent();
        View tip = null;
        for (int i = 0; i < widgets.getChildCount(); i++) {
            View card = widgets.getChildAt(i);
            if ("Sleep well".equals(((TextView) card.findViewById(R.id.tip_title)).getText().toString())) {
                tip = card.findViewById(R.id.tip_action_btn);
            }
        }
        tip.performClick();
        // The tip's launch_url must reach the web view screen as its wbVwUrl extra.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsultWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://web.example/sleep", page.getStringExtra("wbVwUrl"));
    }
}
