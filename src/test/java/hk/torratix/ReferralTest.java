/*
 * Robolectric tests of the referral screen against the stub server: it shows the user's code,
 * share text and FAQ page, accepts another user's code, lists referred users split by whether they
 * paid, and refuses empty or unknown codes. Each test signs in a user, adds other users to the
 * server, opens the screen and waits for the views filled from the server. Assertions then read
 * the views and the shared JSON records the server updates.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import hk.torratix.consult.referral.ConsultReferralActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReferralTest extends AppTest {

    /**
     * The signed-in user's record, shared with the stub server; accepting a code sets referrer_id
     * on it.
     */
    private JsonObject user;

    @Before
    public void signIn() {
        user = signInConsultUser("ann.lee@example.com");
    }

    private JsonObject other(String email, String name) {
        // A new user record held by the stub server. Callers may link it to the signed-in user by
        // setting referrer_id before the screen loads.
        JsonObject other = server.newUser(email);
        other.addProperty("name", name);
        return other;
    }

    private ConsultReferralActivity referral() throws Exception {
        ConsultReferralActivity referral = Robolectric.setupActivity(ConsultReferralActivity.class);
        // The code view and the FAQ web view only exist once the server data has loaded, so they
        // are null until then.
        waitFor(() -> referral.findViewById(R.id.ref_code) != null && referral.findViewById(R.id.content_web_view) != null);
        return referral;
    }

    private void submit(ConsultReferralActivity referral, String code) {
        ((EditText) referral.findViewById(R.id.input_ref_code)).setText(code);
        // The code is typed into the input and then submitted with the button.
        referral.findViewById(R.id.submit_ref_code_btn).performClick();
    }

    @Test
    public void referralShowsTheCodeShareTextAndFaqAndTakesABuddysCode() throws Exception {
        JsonObject buddy = other("bob.ray@example.com", "Bob Ray");
        ConsultReferralActivity referral = referral();
        // A user's code is "FIT" followed by their user id; a user with id 7 has FIT7.
        String code = "FIT" + user.get("user_id").getAsLong();
        assertEquals(code, text(referral, R.id.ref_code));
        referral.findViewById(R.id.more_share).performClick();
        // Share starts a chooser, and the actual share intent is carried inside it as
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Use my referral code " + code + ","));
        assertEquals(server.baseUrl() + "api/consult/referral/page/faq",
            shadowOf((WebView) referral.findViewById(R.id.content_web_view)).getLastLoadedUrl());

        // The code is typed in lower case, and it is still accepted.
        submit(referral, "fit" + buddy.get("user_id").getAsLong());
        // The view with the referrer's name appears only after the code is accepted.
        waitFor(() -> referral.findViewById(R.id.ref_nm) != null);
        assertEquals("Bob Ray", text(referral, R.id.ref_nm));
        // Accepting shows the user 100 points, adds the other user as referrer_id and leaves that
        // user with 200 points.
        assertEquals("100", text(referral, R.id.reward_pt_text));
        assertEquals(buddy.get("user_id"), user.get("referrer_id"));
        assertEquals(200, buddy.get("reward_points").getAsLong());
    }

    @Test
    public void friendsListPaidAndUnpaidFriends() throws Exception {
        // Both new users name the signed-in user as referrer. Only the second has paid_until, so
        // it belongs in the paid list.
        other("cara@example.com", "Cara").add("referrer_id", user.get("user_id"));
        JsonObject paid = other("dev@example.com", "Dev");
        paid.add("referrer_id", user.get("user_id"));
        paid.addProperty("paid_until", 1);
        ConsultReferralActivity referral = referral();
        RecyclerView paidList = referral.findViewById(R.id.paid_usr_rv), unpaidList = referral.findViewById(R.id.unpaid_usr_rv);
        // Each list holds exactly one row once the friends have loaded.
        waitFor(() -> paidList.getChildCount() == 1 && unpaidList.getChildCount() == 1);
        assertEquals("Dev", ((TextView) paidList.getChildAt(0).findViewById(R.id.ref_nm)).getText().toString());
        assertEquals("Cara", ((TextView) unpaidList.getChildAt(0).findViewById(R.id.ref_nm)).getText().toString());
        assertEquals(View.VISIBLE, referral.findViewById(R.id.referee_card_view).getVisibility());
    }

    @Test
    public void anEmptyOrUnknownReferralCodeIsRefused() throws Exception {
        ConsultReferralActivity referral = referral();
        // A code of only a space counts as empty and gets an inline error.
        submit(referral, " ");
        assertEquals("Please enter your buddy's referral code", ((EditText) referral.findViewById(R.id.input_ref_code)).getError());
        submit(referral, "NOSUCH");
        waitFor(() -> "Invalid referral code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(user.has("referrer_id"));
        // After both refusals no referrer is recorded, and the referee card stays visible.
        assertEquals(View.VISIBLE, referral.findViewById(R.id.referee_card_view).getVisibility());
    }
}
