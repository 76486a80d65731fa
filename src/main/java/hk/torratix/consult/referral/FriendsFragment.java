/*
 * Shows the referral friends tab: when the host activity reports reward data as loaded, it reads
 * reward points, the paid and unpaid friend arrays and the referrer details from
 * ConsultReferralActivity, turns each friend entry into an Exercise and shows them in two
 * two-column grids through ReferUserAdapter. onAttach must run first because every other method
 * reads the activity field it sets. onCreateView binds the views, fills both lists through
 * populateFriendData and only then attaches the adapters. The submit button sends a trimmed
 * referral code back to the activity and then hides the soft keyboard.
 */
package hk.torratix.consult.referral;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import hk.torratix.R;
import hk.torratix.model.Exercise;
import hk.torratix.consult.adapter.ReferUserAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends Fragment implements View.OnClickListener {

    private ConsultReferralActivity activity;
    private SharedPreferences prefs;
    /**
     * Created once with the fragment and passed to the adapters in onCreateView;
     * populateFriendData clears and refills these same list objects rather than replacing them.
     */
    private List<Exercise> paidFriends = new ArrayList<>();
    private List<Exercise> unpaidFriends = new ArrayList<>();
    private ReferUserAdapter paidAdapter;
    private ReferUserAdapter unpaidAdapter;
    private GridLayoutManager layoutManager;
    private RecyclerView paidRecycler, unpaidRecycler;
    private CardView refereeCard, unpaidCard, paidCard;
    private RelativeLayout refereeParent;
    private TextView rewardPoints;
    private LinearLayout friendsCardLayout, noFriendsLayout, rewardLayout;
    private EditText refCodeInput;
    private AppCompatButton submitButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other host; this
        // fragment depends on ConsultReferralActivity for reward data, image loading and code
        // submission.
        activity = (ConsultReferralActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        prefs = activity.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);

        TextView noDataText = (TextView) view.findViewById(R.id.no_data_text_view);
        ScrollView friendsParent = (ScrollView) view.findViewById(R.id.friends_main_layout);

        // When isRewardLoaded() is false, none of the view fields below are assigned.
        // populateFriendData must only run from the else branch.
        if (!activity.isRewardLoaded()){
            noDataText.setVisibility(View.VISIBLE);
            friendsParent.setVisibility(View.GONE);
        } else{
            noDataText.setVisibility(View.GONE);
            friendsParent.setVisibility(View.VISIBLE);

            // Both grids use two spans; the unpaid grid gets its own GridLayoutManager because a
            // layout manager can be attached to only one RecyclerView at a time.
            layoutManager = new GridLayoutManager(activity, 2);
            paidRecycler = (RecyclerView) view.findViewById(R.id.paid_usr_rv);
            unpaidRecycler = (RecyclerView) view.findViewById(R.id.unpaid_usr_rv);

            refereeCard = (CardView) view.findViewById(R.id.referee_card_view);
            unpaidCard = (CardView) view.findViewById(R.id.unpaid_usr_cardview);
            paidCard = (CardView) view.findViewById(R.id.paid_usr_cardview);
            refereeParent = (RelativeLayout) view.findViewById(R.id.referee_parent_view);

            submitButton = (AppCompatButton) view.findViewById(R.id.submit_ref_code_btn);
            refCodeInput = (EditText) view.findViewById(R.id.input_ref_code);

            paidRecycler.setLayoutManager(layoutManager);
            unpaidRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
            paidAdapter = new ReferUserAdapter(activity, paidFriends);
            unpaidAdapter = new ReferUserAdapter(activity, unpaidFriends);

            rewardPoints = (TextView) view.findViewById(R.id.reward_pt_text);

            friendsCardLayout = (LinearLayout) view.findViewById(R.id.friends_card_view_layout);
            noFriendsLayout = (LinearLayout) view.findViewById(R.id.no_friends_layout);
            rewardLayout = (LinearLayout) view.findViewById(R.id.rp_layout);

            ((ConsultReferralActivity) getActivity()).changeButtonBackground(submitButton);

            // Runs before setAdapter below, so each RecyclerView reads the already filled lists
            // when its adapter is attached.
            populateFriendData();

            paidRecycler.setAdapter(paidAdapter);
            unpaidRecycler.setAdapter(unpaidAdapter);

            submitButton.setOnClickListener(this);
        }

        return view;
    }

    private void populateFriendData() {
        int i;
        JSONObject referrerJsonObject;
        rewardPoints.setText(activity.getRewardPoints());

        JSONArray paidFriendsArray = activity.getPaidUsers();

        JSONArray unpaidFriendsArray = activity.getUnpaidUsers();

        // Either array being non-empty shows the friends card layout; only when both are null or
        // empty is the no-friends layout shown and the reward points row hidden. Example: paid
        // null and unpaid of length 3 shows the friends cards.
        if ((paidFriendsArray != null && paidFriendsArray.length() > 0) ||
                unpaidFriendsArray != null && unpaidFriendsArray.length() > 0){
            friendsCardLayout.setVisibility(View.VISIBLE);
            noFriendsLayout.setVisibility(View.GONE);
        }
        else{
            friendsCardLayout.setVisibility(View.GONE);
            noFriendsLayout.setVisibility(View.VISIBLE);

            rewardLayout.setVisibility(View.GONE);
        }


        // Each paid entry becomes one Exercise: name to setName, img to setType, target_remaining
        // to setDuration, target_remaining_text to setIntensity (null when JSON null), gender to
        // setNotes (empty string when absent, via optString) and goal to setImageUrl.
        if (paidFriendsArray != null && paidFriendsArray.length() > 0){
            paidFriends.clear();

            try {
                for (i = 0; i < paidFriendsArray.length(); i++) {
                    Exercise exercise = new Exercise();
                    JSONObject object = paidFriendsArray.getJSONObject(i);

                    // isNull is true for a missing key as well as JSON null, and such entries are
                    // skipped, so the list can be shorter than the array: three entries with one
                    // null name give two rows.
                    String name = object.isNull("name") ? null : object.getString("name");

                    if (name != null){
                        exercise.setName(name);

                        // getString and getInt throw JSONException when img or target_remaining is
                        // missing; that leaves the loop for the catch, keeping the rows added so
                        // far but skipping the card visibility change and the adapter notification
                        // below.
                        exercise.setType(object.getString("img"));
                        exercise.setDuration(object.getInt("target_remaining"));

                        exercise.setIntensity(object.isNull("target_remaining_text")
                                ? null : object.getString("target_remaining_text"));

                        exercise.setNotes(object.optString("gender"));

                        exercise.setImageUrl(object.isNull("goal") ? null : object.getString("goal"));

                        paidFriends.add(exercise);
                    }

                }
                // This card is only ever made visible here; when the paid array is null or empty
                // it keeps the visibility given in the layout file.
                paidCard.setVisibility(View.VISIBLE);
                paidAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Unpaid entries map the same fields as paid ones but skip none, so an entry without a
        // name makes getString throw and ends the loop at that entry.
        if (unpaidFriendsArray != null && unpaidFriendsArray.length() > 0){
            unpaidFriends.clear();

            try {
                for (i = 0; i < unpaidFriendsArray.length(); i++) {
                    Exercise exerciseNotPaid = new Exercise();
                    JSONObject unpaidObject = unpaidFriendsArray.getJSONObject(i);
                    exerciseNotPaid.setName(unpaidObject.getString("name"));
                    exerciseNotPaid.setType(unpaidObject.getString("img"));
                    exerciseNotPaid.setDuration(unpaidObject.getInt("target_remaining"));
                    exerciseNotPaid.setIntensity((unpaidObject.isNull("target_remaining_text")
                            ? null : unpaidObject.getString("target_remaining_text")));
                    exerciseNotPaid.setNotes(unpaidObject.optString("gender"));
                    exerciseNotPaid.setImageUrl(unpaidObject.isNull("goal") ? null :
                            unpaidObject.getString("goal"));
                    unpaidFriends.add(exerciseNotPaid);
                }
                unpaidCard.setVisibility(View.VISIBLE);
                unpaidAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A null referrer shows refereeCard and hides refereeParent; otherwise the reverse, and a
        // referrer row is inflated into refereeParent.
        referrerJsonObject = activity.getReferrerDetails();

        if (referrerJsonObject == null){
            refereeCard.setVisibility(View.VISIBLE);
            refereeParent.setVisibility(View.GONE);
        }
        else{
            // optString returns an empty string for a missing key, so absent referrer fields show
            // as blank text instead of throwing.
            String name = referrerJsonObject.optString("name");
            String img = referrerJsonObject.optString("img");
            referrerJsonObject.optInt("target_remaining");
            String weightText = referrerJsonObject.optString("target_remaining_text");
            String gender = referrerJsonObject.optString("gender");
            String goal = referrerJsonObject.optString("goal");

            refereeCard.setVisibility(View.GONE);
            refereeParent.setVisibility(View.VISIBLE);

            // With attachToRoot true, inflate returns refereeParent itself, so the lookups below
            // search the parent, which now holds the new row.
            View childView = activity.getLayoutInflater().inflate(R.layout.refer_user_row, refereeParent, true);

            NetworkImageView refImg = (NetworkImageView) childView.findViewById(R.id.ref_img);
            TextView refHeading = (TextView) childView.findViewById(R.id.referee_heading);
            TextView refName = (TextView) childView.findViewById(R.id.ref_nm);
            TextView refWeight = (TextView) childView.findViewById(R.id.ref_wt);
            TextView refGoal = (TextView) childView.findViewById(R.id.ref_goal);

            refGoal.setText(goal);

            refHeading.setVisibility(View.VISIBLE);
            refHeading.setBackgroundColor(ContextCompat
                    .getColor(activity.getApplicationContext(), R.color.royal_blue));

            refHeading.setTextColor(ContextCompat
                    .getColor(activity.getApplicationContext(), R.color.yellow));

            // An empty string, as optString gives for a missing key, or the literal text "null"
            // counts as no image; a default drawable is then picked from gender, ignoring case:
            // "FEMALE" gives user_female, "male" gives user_male, and anything else, including
            // empty, gives friend.
            if (img != null && !img.isEmpty() && !img.equals("null")) {
                refImg.setImageUrl(img, activity.getImageLoader());
            }
            else{
                if ("female".equalsIgnoreCase(gender)) {
                    refImg.setDefaultImageResId(R.drawable.user_female);
                } else if ("male".equalsIgnoreCase(gender)) {
                    refImg.setDefaultImageResId(R.drawable.user_male);
                }
                else
                    refImg.setDefaultImageResId(R.drawable.friend);
            }

            refName.setText(name);
            refWeight.setText(weightText);

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.submit_ref_code_btn:

                // Surrounding spaces are trimmed, so input of only spaces counts as empty: "  "
                // shows the error and submits nothing, while " AB12 " submits "AB12".
                String referralCode = refCodeInput.getText().toString().trim();
                if (referralCode.length() > 0 ){
                    // Clears any error message left from an earlier empty attempt before the code
                    // is sent.
                    refCodeInput.setError(null);
                    activity.submitRefCode(referralCode);
                    hideKeyboard();
                }
                else
                    refCodeInput.setError("Please enter your buddy's referral code");

                break;
            default:
                break;
        }
    }

    private void hideKeyboard() {
        // The keyboard is dismissed through the window token of whichever view has focus; with no
        // focused view nothing is done.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
