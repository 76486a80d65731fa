/*
 * Shows one day's exercise plan in a tab, with a list of exercises, an embedded YouTube player, a
 * date header with day arrows, a plan banner and mark-all compliance buttons. All data comes from
 * the attached MainFragmentActivity, so onAttach must run before onCreateView. onCreateView and
 * refresh both go through loadContent, which resets the lists, rebuilds the adapter and player
 * fragment, and then fills the header, the list and the banner. The day arrows move the
 * application's shared end time by one day and ask the activity to reload the plan. The player is
 * kept in the activity's youTubePlayer field and released in onDestroy and onDetach.
 */
package hk.torratix.consult.dashboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.logging.AnalyticsLogger;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ScreenKeys;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.adapter.ExerciseAdapter;
import hk.torratix.consult.payment.ChoosePackageIntermediateActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;
import hk.torratix.model.OrderDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseFragment extends Fragment implements OnClickListener, YouTubePlayer.OnInitializedListener {
    /**
     * Host activity, cast in onAttach; every flag, plan date, JSON array and video id read here
     * comes from it.
     */
    private MainFragmentActivity activity;
    private LinearLayout samplePlans, markAllOverlay;
    private RelativeLayout markComplyAll, markNotComplyAll;
    private FrameLayout youTubeView;
    private RecyclerView recyclerView;
    private Button premiumButton;
    private LinearLayoutManager layoutManager;
    /**
     * Same list instance handed to ExerciseAdapter, so it is filled and cleared in place and
     * followed by notifyDataSetChanged rather than being replaced.
     */
    private List<OrderDetails> exercises = new ArrayList<>();
    /**
     * Kept in step with exercises: an id is added only when its exercise is added, so the mark-all
     * calls cover exactly the rows shown.
     */
    private List<Long> exerciseIds = new ArrayList<>();
    private ExerciseAdapter exerciseAdapter;
    /**
     * Set in resizeHeader, so every click and player handler that reads "gid" depends on
     * resizeHeader having run inside loadContent first.
     */
    private SharedPreferences preferences;
    private boolean profileFilled, hasPackage, isPremium, hasActivePlan;
    private String planType;
    private YouTubePlayerSupportFragment youTubeFragment;
    /**
     * Limits the fallback to the external player to one try; onVideoStarted sets it back to 0.
     */
    private int retryCount = 0;
    private LinearLayout staticLayout;
    private RelativeLayout header, videoLayout;
    private TextView planNotAvbl;
    private CardView exerciseDetailLayout;
    public ExerciseFragment() {
    }

    private void initYouTubePlayer() {
        youTubeFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are looked up before loadContent, which needs all of them, including header
        // and planNotAvbl.
        View rootView = inflater.inflate(R.layout.fragment_exercise, container, false);
        youTubeView = (FrameLayout) rootView.findViewById(R.id.youtube_view);
        samplePlans = (LinearLayout) rootView.findViewById(R.id.sample_plans);


        if (activity.getServiceId() == 1){
            samplePlans.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.royal_blue));
        }


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        markAllOverlay = (LinearLayout) rootView.findViewById(R.id.mark_all_overlay);
        staticLayout = (LinearLayout) rootView.findViewById(R.id.static_layout);
        if (activity.getServiceId() == 2){
            staticLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.cta_clr_bb));
        }
        header = (RelativeLayout) rootView.findViewById(R.id.header);
        videoLayout = (RelativeLayout) rootView.findViewById(R.id.vid_layout);
        exerciseDetailLayout = (CardView) rootView.findViewById(R.id.ex_det_layout);
        planNotAvbl = (TextView) rootView.findViewById(R.id.pln_not_avl_msg);
        markComplyAll = (RelativeLayout) rootView.findViewById(R.id.mark_comply_all);
        markNotComplyAll = (RelativeLayout) rootView.findViewById(R.id.mark_not_comply_all);
        loadContent();
        return rootView;
    }

    private void loadContent() {
        exercises.clear();
        exerciseIds.clear();
        // The lists are cleared before the adapter is built, so a refresh starts empty and cannot
        // carry over or duplicate rows from the previous day.
        exerciseAdapter = new ExerciseAdapter(activity, exercises, activity.getServiceId());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(exerciseAdapter);

        profileFilled = activity.isProfileFilledFlag();
        hasPackage = activity.isServiceProvidedFlag();
        isPremium = activity.isPaymentComplete();
        // hasActivePlan holds the result of isPlanExpiredFlag; the mark-all buttons below and the
        // first banner case in updateSamplePlans branch on it.
        hasActivePlan = activity.isPlanExpiredFlag();
        planType = activity.getPlanType();
        // A new player fragment is made on every load and initialized before the transaction that
        // puts it into youtube_view, replacing any earlier one.
        youTubeFragment = YouTubePlayerSupportFragment.newInstance();
        initYouTubePlayer();
        // Must stay before any handler that reads preferences, since this is where preferences is
        // assigned.
        resizeHeader();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.youtube_view, youTubeFragment).commit();
        setupDateHeader();
        loadExercises();
        if (!hasActivePlan) {
            initMarkButtons();
        }else{
            markAllOverlay.setVisibility(View.GONE);
        }

        // getExerciseItems() is the same array loadExercises reads. Because this runs after
        // setupDateHeader, "No plans available" replaces any message set there.
        if (activity.getExerciseItems() != null && activity.getExerciseItems().length() > 0) {
            // updateSamplePlans runs only when exercises exist; otherwise the layout's own banner
            // state is left as it is.
            updateSamplePlans();
        } else {
            header.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            exerciseDetailLayout.setVisibility(View.GONE);
            planNotAvbl.setText("No plans available");
            planNotAvbl.setVisibility(View.VISIBLE);
            markAllOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the banner from the first matching case, so the order matters. For example, isPremium
     * and hasActivePlan both true gives the expired-plan banner whatever planType is. If no case
     * matches, samplePlans keeps the visibility it already had.
     */
    private void updateSamplePlans() {
        TextView samplePlansText = (TextView) samplePlans.findViewById(R.id.sample_plans_txt);
        if (isPremium && hasActivePlan) {
            samplePlans.setVisibility(View.VISIBLE);
            samplePlansText.setText(activity.getResources().getString(R.string.expired_plan));
            samplePlans.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ChoosePackageIntermediateActivity.class);
                    startActivity(intent);
                }
            });
        } else if (planType != null && planType.equalsIgnoreCase("Customized") && profileFilled && !isPremium) {
            samplePlans.setVisibility(View.VISIBLE);
            samplePlansText.setText(Html.fromHtml("<html><small>You are right now on a 7 day CUSTOMIZED plan.<br/>GO PREMIUM to get a PERSONALIZED plan.</small></html>"));
            samplePlans.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.sendAnalyticsEvent("CustomizedPlanClickExerciseTab", null, false);
                    activity.sendTrackingEvent("CustomizedPlanClickExerciseTab", "ExerciseTab", preferences.getString("gid", null), null);
                    Intent intent = new Intent(activity, ChoosePackageIntermediateActivity.class);
                    startActivity(intent);
                }
            });
        } else if (planType != null && planType.equalsIgnoreCase("Standard") && !profileFilled) {
            samplePlans.setVisibility(View.VISIBLE);
            samplePlansText.setText(Html.fromHtml("<html><small>This is a 7 day STANDARD plan.<br/>Fill your profile to get a CUSTOMIZED plan.</small></html>"));
            samplePlans.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.sendAnalyticsEvent("StandardPlanClickExerciseTab", null, false);
                    activity.sendTrackingEvent("StandardPlanClickExerciseTab", "ExerciseTab", preferences.getString("gid", null), null);
                    Intent intent = new Intent(activity, RegistrationActivityStep1.class);
                    startActivity(intent);
                }
            });
        } else if (planType != null && planType.equalsIgnoreCase("Standard") && profileFilled) {
            samplePlans.setVisibility(View.VISIBLE);
            samplePlansText.setText(Html.fromHtml("<html><small>Your customized plans will be updated shortly!</small></html>"));
        } else if (isPremium && planType != null && (planType.equalsIgnoreCase("Standard") || planType.equalsIgnoreCase("Customized"))) {
            samplePlans.setVisibility(View.VISIBLE);
            samplePlansText.setText(Html.fromHtml("<html><small>Your personalized plans will be updated after your first counselling session!</small></html>"));
        }
    }

    /**
     * Resize the YouTube player layout to a share of the stored screen height.
     */
    private void resizeHeader() {
        // The key is read from MyConsultPrefs; a stored 0 or a missing value falls back to
        // measuring the display through ConsultBaseActivity.saveDisplaySize.
        preferences = activity.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        int height = preferences.getInt(ScreenKeys.heightKey, 0);
        double heightInDouble;
        if (height == 0) {
            heightInDouble = ConsultBaseActivity.saveDisplaySize(activity).y;
        } else {
            heightInDouble = height;
        }
        // Worked example: a stored height of 2000 gives (int) (2000 * 0.28) = 560 pixels for the
        // player frame.
        int videoPlayerHeight = (int) (heightInDouble * 0.28);
        ViewGroup.LayoutParams layoutParams = youTubeView.getLayoutParams();
        // The params object from getLayoutParams is changed in place and not passed back through
        // setLayoutParams.
        layoutParams.height = videoPlayerHeight;
    }

    private void initMarkButtons() {
        // Both rows send their clicks to this fragment's onClick, which tells them apart by view
        // id.
        markComplyAll.setOnClickListener(this);
        markNotComplyAll.setOnClickListener(this);

        if (activity.getServiceId() == 2) {
            markComplyAll.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.cta_clr_bb));
        }

    }

    /**
     * Sets the header text, lines up the shared end time with the shown plan date, and shows each
     * arrow only when the activity reports a plan in that direction.
     */
    private void setupDateHeader() {
        TextView dateText = (TextView) header.findViewById(R.id.current_time);
        // Both the equality checks and parse() depend on getExercisePlanDate() returning dates in
        // this same dd-MM-yyyy form.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String planDate = activity.getExercisePlanDate();
        Date date = new Date(System.currentTimeMillis());
        String currentDate = sdf.format(date);
        // Having a package but no plan date hides all plan content and shows the counsellor
        // message instead of a date.
        if (hasPackage && (planDate == null || planDate.isEmpty())) {
            header.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            exerciseDetailLayout.setVisibility(View.GONE);
            planNotAvbl.setText("Currently you have not been assigned any plans. Be ready for your first discussion with the counsellor.");
            planNotAvbl.setVisibility(View.VISIBLE);
            markAllOverlay.setVisibility(View.GONE);
        } else if (planDate != null && planDate.equals(currentDate)) {
            dateText.setText("Today");
        } else if (planDate != null) {
            dateText.setText(planDate);
        }
        Long timestamp = ((ParseInit) activity.getApplication()).getEndTime();
        // getEndTime is in seconds; it is multiplied by 1000 because Date takes milliseconds.
        Date endDate = new Date(timestamp * 1000);
        String endDateStr = sdf.format(endDate);
        // When the shown plan date differs from the end-time date, the end time is reset to
        // midnight of the plan date in the default time zone, in seconds. If parsing fails, the
        // end time stays unchanged and only a stack trace is printed.
        if (planDate != null && !planDate.equals(endDateStr)) {
            try {
                Date planDay = sdf.parse(planDate);
                // Dividing by 1000 turns the parsed midnight, in milliseconds, back into the
                // seconds that setEndTime stores, so the day arrows step from the start of the
                // shown day.
                Long endTimestamp = planDay.getTime() / 1000;
                ((ParseInit) activity.getApplication()).setEndTime(endTimestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        ImageButton leftArrow = (ImageButton) header.findViewById(R.id.left_arrow);
        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousDay();
            }
        });
        if (activity.hasExercisePreviousPlan()) {
            leftArrow.setVisibility(View.VISIBLE);
        } else {
            leftArrow.setVisibility(View.GONE);
        }
        ImageButton rightArrow = (ImageButton) header.findViewById(R.id.right_arrow);
        rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextDay();
            }

        });
        if (activity.hasExerciseNextPlan()) {
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setVisibility(View.GONE);
        }

    }

    /**
     * Moves the shared end time back 24 * 3600 = 86400 seconds and asks the activity to reload;
     * the fragment itself is refreshed through that reload, not here.
     */
    public void showPreviousDay() {
        Long timestamp = ((ParseInit) activity.getApplication()).getEndTime() - 24 * 3600;
        ((ParseInit) activity.getApplication()).setEndTime(timestamp);
        activity.loadPlan(2);
    }

    /**
     * Mirror of showPreviousDay, moving the end time forward by 86400 seconds before the same
     * loadPlan(2) call.
     */
    public void showNextDay() {
        Long timestamp = ((ParseInit) activity.getApplication()).getEndTime() + 24 * 3600;
        ((ParseInit) activity.getApplication()).setEndTime(timestamp);
        activity.loadPlan(2);
    }

    /**
     * Builds one OrderDetails per usable JSON item and appends it to exercises and exerciseIds. A
     * null or empty array leaves both lists as they are and skips the adapter notification.
     */
    public void loadExercises() {
        JSONArray jArray = activity.getExerciseItems();
        if (jArray != null && jArray.length() > 0) {
            for (int i = 0; i < jArray.length(); i++) {
                // Each item has its own try, so a malformed entry is skipped while the others
                // still load.
                try {
                    OrderDetails exerciseDetails = new OrderDetails();
                    JSONObject resp = jArray.getJSONObject(i);
                    // id is read before the name test, so an item with no id is skipped at the
                    // catch even if it has a name.
                    exerciseDetails.setId(resp.getLong("id"));
                    String name = resp.isNull("name") ? null : resp.getString("name");
                    // The split test drops names with nothing before the first dash. For example,
                    // "-Squat" splits to "" and is skipped, while "Squat - 3 sets" gives "Squat"
                    // and is kept.
                    if (name != null && !name.trim().isEmpty() && !name.split("-")[0].trim().isEmpty()) {
                        exerciseDetails.setName(name);
                        // These getters throw JSONException when a key is missing, which skips
                        // only that exercise at the catch below. restTime uses optString, so a
                        // missing value there does not skip it.
                        exerciseDetails.setDescription(resp.getString("description"));
                        exerciseDetails.setDuration(resp.getString("duration"));
                        exerciseDetails.setReps(resp.getString("reps"));
                        // The mark-all handlers below write 1 or 0 into the same compliance field.
                        exerciseDetails.setCompliance(resp.getInt("compliance"));
                        String restTime = resp.optString("restTime");
                        exerciseDetails.setRestTime(restTime);
                        exerciseIds.add(exerciseDetails.getId());
                        exercises.add(exerciseDetails);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Notified once after the loop, not per item, so the list redraws a single time.
            exerciseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one given to the recoverable-error dialog in
        // onInitializationFailure, so coming back from that dialog tries initialization again.
        if (requestCode == 1) initYouTubePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player belongs to the activity field, so it is paused and released here and the
        // field is nulled even when release throws IllegalStateException, which keeps later code
        // from using a released player.
        if (activity.youTubePlayer != null) {
            try {
                if (activity.youTubePlayer.isPlaying()) {
                    activity.youTubePlayer.pause();
                }
                activity.youTubePlayer.release();
                activity.youTubePlayer = null;
            } catch (IllegalStateException e) {
                Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage());
                activity.youTubePlayer = null;
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MainFragmentActivity; everything
        // else in the class relies on this field.
        this.activity = (MainFragmentActivity) activity;
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors show the platform dialog, which reports back through
        // onActivityResult; other errors show a short toast built from the player_error format.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(activity, 1).show();
        } else {
            String errorMessage = String.format(getString(R.string.player_error), errorReason.toString());
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
        Log.e(this.getClass().getSimpleName(), errorReason.toString());
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Storing the player on the activity lets onDestroy, onDetach and the activity reach the
        // same instance.
        activity.youTubePlayer = player;
        activity.youTubePlayer.setShowFullscreenButton(true);
        activity.youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(String videoId) {
            }

            @Override
            public void onAdStarted() {
            }


            @Override
            public void onVideoStarted() {
                AnalyticsLogger.logEvent("ExerciseVideoStart");
                retryCount = 0;
                activity.sendTrackingEvent("ExerciseVideoStart", "ExerciseTab", preferences.getString("gid", null), null);
            }

            @Override
            public void onVideoEnded() {
                AnalyticsLogger.logEvent("ExerciseVideoEnd");
                activity.sendTrackingEvent("ExerciseVideoEnd", "ExerciseTab", preferences.getString("gid", null), null);
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                // On the first internal player error, open the video in the YouTube app or the browser instead
                if (errorReason.name().equalsIgnoreCase("INTERNAL_ERROR") && retryCount == 0) {
                    retryCount++;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("vnd.youtube:" + activity.getVideoId()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.youtube.com/watch?v=" + activity.getVideoId()));
                        startActivity(intent);
                    }
                }
                Log.i(this.getClass().getSimpleName(), errorReason.name());
            }
        });

        activity.youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
            @Override
            public void onFullscreen(boolean full) {
                // The field is written through the instance and read through the class, so it is
                // static and the check reads the value just set: full screen asks for landscape,
                // leaving it asks for portrait.
                activity.playerActive = full;
                if (MainFragmentActivity.playerActive) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        // A restored player keeps its state, so a video is cued only on a fresh start, and only
        // when the activity has a non-empty id. Cueing loads the video without playing it.
        if (!wasRestored) {
            String exerciseVideo = activity.getVideoId();
            if (exerciseVideo != null && exerciseVideo.length() > 0) {
                try {
                    activity.youTubePlayer.cueVideo(exerciseVideo);
                } catch (IllegalStateException e) {
                    // IllegalStateException from cueVideo leads to a fresh initialize with the
                    // same listener, which comes back through this method.
                    initYouTubePlayer();
                }
            }
        }
    }




    @Override
    public void onClick(View v) {
        // The profile check comes first, so a user missing both a profile and a package is sent to
        // registration; with both present, only the tracking events are sent.
        if (v == premiumButton) {
            AnalyticsLogger.logEvent("GetPremiumExercise");
            activity.sendTrackingEvent("GetPremiumExercise", "ExerciseTab", preferences.getString("gid", null), null);
            if (!profileFilled) {
                AnalyticsLogger.logEvent("GetPremiumExerciseProfile");
                activity.sendTrackingEvent("GetPremiumExerciseProfile", "ExerciseTab", preferences.getString("gid", null), null);
                Toast.makeText(activity, "Please fill your profile first", Toast.LENGTH_LONG).show();
                startActivity(new Intent(activity.getApplicationContext(), RegistrationActivityStep1.class));
            } else if (!hasPackage) {
                AnalyticsLogger.logEvent("GetPremiumExerciseChooseIntermediatePackage");
                activity.sendTrackingEvent("GetPremiumExerciseChooseIntermediatePackage", "ExerciseTab", preferences.getString("gid", null), null);
                startActivity(new Intent(activity.getApplicationContext(), ChoosePackageIntermediateActivity.class));
            }
        } else if (v.getId() == R.id.mark_comply_all) {
            AnalyticsLogger.logEvent("ComplyAllExercise");
            activity.sendTrackingEvent("ComplyAllExercise", "ExerciseTab", preferences.getString("gid", null), null);
            // The compliance request goes out for every loaded id first; the rows are then set to
            // 1 locally only when isFuturePlanDate(2) is false, so for a future date the list
            // keeps its old values.
            activity.markPlanCompliance(exerciseIds, 1, null, 0, 2);
            boolean isFutureDate = activity.isFuturePlanDate(2);
            if (!isFutureDate) {
                for (OrderDetails exercise : exercises) {
                    exercise.setCompliance(1);
                }
                exerciseAdapter.notifyDataSetChanged();
            }

        } else if (v.getId() == R.id.mark_not_comply_all) {
            AnalyticsLogger.logEvent("UnComplyAllExercise");
            activity.sendTrackingEvent("UnComplyAllExercise", "ExerciseTab", preferences.getString("gid", null), null);
            // Same flow as comply-all, with 0 both in the request and in the local rows.
            activity.markPlanCompliance(exerciseIds, 0, null, 0, 2);
            boolean isFutureDate = activity.isFuturePlanDate(2);
            if (!isFutureDate) {
                for (OrderDetails exercise : exercises) {
                    exercise.setCompliance(0);
                }
                exerciseAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onDestroy may already have released the player and cleared the field, so the null check
        // keeps this from releasing it twice.
        if (activity.youTubePlayer != null) {
            activity.youTubePlayer.release();
            activity.youTubePlayer = null;
        }
    }

    /**
     * Reloads everything through loadContent, so it needs the views from onCreateView and the
     * activity's current plan data.
     */
    public void refresh() {
        loadContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
