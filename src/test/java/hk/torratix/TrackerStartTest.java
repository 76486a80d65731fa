/*
 * Robolectric tests for the fitness tracker's start flow: Google sign-in, the first-run profile
 * form, and the targets screen that leads on to the dashboard. Each test seeds the fit
 * preferences, the device accounts or the stub server's fitness profiles, opens one screen and
 * drives its views. It then checks what reached the preferences, the recorded fitness history, the
 * server record and the next started screen. Results that arrive later are awaited with waitFor on
 * a condition that shows them, before anything is asserted.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import hk.torratix.fitness.FitnessManager;
import hk.torratix.profile.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TrackerStartTest extends AppTest {

    /**
     * Clicks the sign-in button, takes the intent that click started and answers it with RESULT_OK
     * and an empty Intent. The reply carries no account, so the screen has to find the account
     * among the device accounts. The shadow is returned so callers can read the screen the result
     * led to.
     */
    private ShadowActivity signIn(SignInActivity activity) {
        activity.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent signInIntent = shadow.getNextStartedActivity();
        shadow.receiveResult(signInIntent, Activity.RESULT_OK, new Intent());
        return shadow;
    }

    @Test
    public void signInStoresTheAccountAndOpensTheProfileOnTheFirstRunThenTheDashboard() {
        // One Google account is on the device, and the part of its email before the at sign is
        // what the test expects as user_name.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann.lee@example.com", "com.google"));

        SignInActivity first = Robolectric.setupActivity(SignInActivity.class);
        // No weight or height is stored yet, so a successful sign-in goes to the profile form and
        // stores the email and name.
        assertEquals(ProfileActivity.class.getName(), signIn(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ann.lee@example.com", fitPrefs().getString("user_email", null));
        assertEquals("ann.lee", fitPrefs().getString("user_name", null));

        // Once weight and height are in the preferences, the same sign-in skips the profile and
        // opens the dashboard.
        fitPrefs().edit().putString("weight_val", "70").putString("height_val", "170.0").apply();
        SignInActivity again = Robolectric.setupActivity(SignInActivity.class);
        assertEquals(DashboardActivity.class.getName(), signIn(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithoutAnAccountStaysAndSaysSo() {
        // No account was added, so the OK reply leads nowhere: no screen starts, the status text
        // shows the failure string and no email is stored.
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ShadowActivity shadow = signIn(activity);
        assertNull(shadow.getNextStartedActivity());
        assertEquals(app.getString(R.string.sign_in_failed), ((TextView) activity.findViewById(R.id.sign_in_status)).getText().toString());
        assertNull(fitPrefs().getString("user_email", null));
    }

    @Test
    public void profileSubmitWritesFitPrefsAndTheServerRecordThenGetsStarted() throws Exception {
        // The signed-in email is the key under which the stub server's profile is stored below.
        fitPrefs().edit().putString("user_email", "ann.lee@example.com").putString("user_name", "ann.lee").apply();
        JsonObject known = new JsonObject();
        known.addProperty("goal", "Stay fit");
        known.addProperty("gender", "Female");
        // The server holds zero targets, and the submit below must overwrite the step target with
        // 8000.
        known.addProperty("waterTargetDaily", 0);
        known.addProperty("stepTargetDaily", 0);
        server.fitness.profiles.put("ann.lee@example.com", known);
        final ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        // The form is driven only after the server's goal has reached the preferences, so the
        // fetch has finished before the fields are set below.
        waitFor(() -> "Stay fit".equals(fitPrefs().getString("goal_val", null)));

        ((EditText) profile.findViewById(R.id.weight_value_profile)).setText("70");
        ((Spinner) profile.findViewById(R.id.feet_list)).setSelection(4);  // 5 ft
        ((Spinner) profile.findViewById(R.id.inch_list)).setSelection(6);  // 6 in
        ((Spinner) profile.findViewById(R.id.goal_list)).setSelection(0);
        ((Spinner) profile.findViewById(R.id.gender_list)).setSelection(1);
        ((EditText) profile.findViewById(R.id.steps_target_value)).setText("8000");
        // Tapping the date field opens a date picker. DatePicker counts months from zero, so
        // updateDate(1990, 1, 3) is 3 February 1990. That date is expected as 03-02-1990 in the
        // preferences and as 1990-02-03 on the server.
        profile.findViewById(R.id.date_editor).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button fills the date field, and the wait on that shows the pick was
        // applied.
        waitFor(() -> ((EditText) profile.findViewById(R.id.date_editor)).length() > 0);

        // Both the server write, seen when heightCm appears, and the BMI history point are awaited
        // because they arrive later.
        profile.onSubmitProfile(null);
        waitFor(() -> server.fitness.profiles.get("ann.lee@example.com").has("heightCm")
            && history(FitnessManager.bmiDataType).size() == 1);

        assertEquals(70f, history(DataType.TYPE_WEIGHT).get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0.001);
        // 5 ft 6 in is 66 in, and 66 × 2.54 gives 167.64 cm, which is recorded in the fitness
        // history in metres as 1.6764.
        assertEquals(1.6764f, history(DataType.TYPE_HEIGHT).get(0).getValue(Field.FIELD_HEIGHT).asFloat(), 0.0001);
        // BMI is 70 / 1.6764², which is 70 / 2.8103, about 24.91.
        assertEquals(24.91f, history(FitnessManager.bmiDataType).get(0).getValue(FitnessManager.bmiField).asFloat(), 0.001);
        assertEquals("70", fitPrefs().getString("weight_val", null));
        assertEquals(167.64, Double.parseDouble(fitPrefs().getString("height_val", null)), 0.001);
        assertEquals("1750", fitPrefs().getString("water_target_val_new", null));
        assertEquals("03-02-1990", fitPrefs().getString("dob", null));

        JsonObject record = server.fitness.profiles.get("ann.lee@example.com");
        assertEquals(167.64, record.get("heightCm").getAsDouble(), 0.001);
        assertEquals(70.0, record.get("weightKg").getAsDouble(), 0.001);
        assertEquals("1990-02-03", record.get("birthDate").getAsString());
        assertEquals(8000, record.get("stepTargetDaily").getAsInt());
        // The server gender follows the spinner pick at index 1, not the Female that the server
        // held before.
        assertEquals(profile.getResources().getStringArray(R.array.gender_array)[1], record.get("gender").getAsString());
        // A first profile submit continues to the get-started screen.
        assertEquals(GetStartedActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileFetchStoresNoGoalWhenTheServerHasNone() throws Exception {
        // Only the email is set this time, and the server record's goal is JSON null.
        fitPrefs().edit().putString("user_email", "ann.lee@example.com").apply();
        JsonObject known = new JsonObject();
        known.add("goal", JsonNull.INSTANCE);
        known.addProperty("gender", "Female");
        known.addProperty("waterTargetDaily", 0);
        known.addProperty("stepTargetDaily", 0);
        server.fitness.profiles.put("ann.lee@example.com", known);
        Robolectric.setupActivity(ProfileActivity.class);
        // gender_val appearing shows the fetched record was applied, and the null goal must still
        // leave goal_val unset.
        waitFor(() -> "Female".equals(fitPrefs().getString("gender_val", null)));
        assertNull(fitPrefs().getString("goal_val", null));
    }

    @Test
    public void profileRefusesAnEmptyWeight() throws Exception {
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        waitFor(() -> true);
        ((Spinner) profile.findViewById(R.id.feet_list)).setSelection(4);
        // A height is chosen but the weight field is left empty. The submit must be blocked with a
        // toast, with no next screen and no stored weight.
        profile.onSubmitProfile(null);
        assertEquals("Please enter your Weight/Height", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertNull(fitPrefs().getString("weight_val", null));
    }

    @Test
    public void getStartedShowsTheStoredTargetsAndOpensTheDashboard() throws Exception {
        // The targets are already stored, and the calorie target is a float that must show without
        // decimals as 1488.
        fitPrefs().edit().putString("step_target_val", "8000").putString("water_target_val_new", "1750")
            .putFloat("cal_target", 1488f).apply();
        GetStartedActivity activity = Robolectric.setupActivity(GetStartedActivity.class);
        waitFor(() -> ((TextView) activity.findViewById(R.id.step_target_text)).getText().length() > 0);
        assertEquals("8000", ((TextView) activity.findViewById(R.id.step_target_text)).getText().toString());
        assertEquals("1750", ((TextView) activity.findViewById(R.id.water_target_text)).getText().toString());
        assertEquals("1488", ((TextView) activity.findViewById(R.id.calorie_target_text)).getText().toString());
        activity.goToDashBoard(null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
