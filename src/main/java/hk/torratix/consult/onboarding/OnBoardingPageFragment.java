/*
 * Renders one onboarding page from two arguments put in a Bundle by newInstance: a drawable
 * resource id and a page position. On creation it shows the image and, for positions 1 to 3, logs
 * a page-view event through the host activity's trackEvent and preferences. Only position 3 shows
 * the signup and login buttons, which slide in from opposite sides. The fragment relies on its
 * host being OnBoardingFragmentActivity: onAttach casts the context, and both the tracking calls
 * and the click handlers use that reference.
 */
package hk.torratix.consult.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import hk.torratix.R;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.consult.user.SignUpActivity;

public class OnBoardingPageFragment extends Fragment {

    /**
     * Assigned in onAttach. A host of any other type makes the cast throw ClassCastException
     * there.
     */
    private OnBoardingFragmentActivity activity;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        activity = (OnBoardingFragmentActivity)context;
    }

    // Creates a new page fragment with the drawable and position as arguments
    public Fragment newInstance(int drawable, int pos) {
        OnBoardingPageFragment fragment = new OnBoardingPageFragment();
        Bundle args = new Bundle();
        args.putInt("dId", drawable);
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_on_boarding, container, false);
        // A missing dId reads as 0, which the check below treats as "no image" and leaves the
        // layout's own image source.
        int drawable = getArguments().getInt("dId", 0);
        int position = getArguments().getInt("pos", 0);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewFragment);
        final AppCompatButton signupBtn = (AppCompatButton) view.findViewById(R.id.signupBtnOB);
        final AppCompatButton loginBtn = (AppCompatButton) view.findViewById(R.id.loginBtnOB);

        if (drawable != 0) {
            imageView.setImageResource(drawable);
        }

            // Position 0 takes the default branch with no logging, since the adapter logs the
            // first page. Any unknown position also hides both buttons.
            switch (position){
                case 1:
                    com.analytics.logging.AnalyticsLogger.logEvent("OnBoardingPage2");
                    activity.trackEvent("OnBoardingPage2", "OnBoarding", activity.preferences.getString("gid",null), null);
                    signupBtn.setVisibility(View.GONE);
                    loginBtn.setVisibility(View.GONE);
                    break;
                case 2:
                    com.analytics.logging.AnalyticsLogger.logEvent("OnBoardingPage3");
                    activity.trackEvent("OnBoardingPage3", "OnBoarding", activity.preferences.getString("gid",null), null);
                    signupBtn.setVisibility(View.GONE);
                    loginBtn.setVisibility(View.GONE);
                    break;
                // The last page makes both buttons visible and starts their slide-in animations
                // each time this view is created, including when the pager recreates it.
                case 3:
                    com.analytics.logging.AnalyticsLogger.logEvent("OnBoardingPage4");
                    activity.trackEvent("OnBoardingPage4", "OnBoarding", activity.preferences.getString("gid",null), null);
                    signupBtn.setVisibility(View.VISIBLE);
                    signupBtn.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_from_left));
                    loginBtn.setVisibility(View.VISIBLE);
                    loginBtn.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_from_right));
                    break;
                default:
                    signupBtn.setVisibility(View.GONE);
                    loginBtn.setVisibility(View.GONE);
                    break;
            }


        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each button logs to both analytics channels before opening its screen.
                com.analytics.logging.AnalyticsLogger.logEvent("GetStartedSignup");
                activity.trackEvent("GetStartedSignup", "OnBoarding", activity.preferences.getString("gid",null), null);

                Intent intent = new Intent(getActivity(), SignUpActivity.class);
                startActivity(intent);
                // Passing 0 for both animations shows the new activity without a transition. The
                // onboarding activity is not finished and remains beneath it.
                activity.overridePendingTransition(0, 0);
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.analytics.logging.AnalyticsLogger.logEvent("GetStartedLogin");
                activity.trackEvent("GetStartedLogin", "OnBoarding", activity.preferences.getString("gid",null), null);

                Intent intent = new Intent(getActivity(), ConsultLoginActivity.class);
                startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
        });

        return view;
    }

}
