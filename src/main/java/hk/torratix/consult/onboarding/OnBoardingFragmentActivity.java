/*
 * Runs a four-page swipeable onboarding walkthrough. A ViewPager gets its pages from an adapter
 * that builds one OnBoardingPageFragment per position, each with its own drawable. A circle
 * indicator is bound to the pager, and a page transformer fades pages by their offset. The
 * activity exposes its shared preferences field and trackEvent so attached page fragments can log
 * events. Both are assigned at the top of onCreate, before the adapter is set. A back press is
 * logged, and a second press within two seconds sends the user to the home screen.
 */
package hk.torratix.consult.onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.widgets.CirclePageIndicator;

public class OnBoardingFragmentActivity extends AppCompatActivity {

    private ViewPager viewPager;
    /**
     * Set by the first back press and cleared two seconds later by a posted runnable. A press
     * while it is true leaves for the home screen instead.
     */
    private boolean backPressedOnce = false;
    /**
     * Public so page fragments can read the "gid" value they pass as the label of their tracking
     * events.
     */
    public SharedPreferences preferences;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the adapter is set so pages created by the pager can read it through
        // their host.
        preferences = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        tracker = ((ParseInit) getApplication()).getTracker();
        setContentView(R.layout.activity_on_boarding_fragment);
        viewPager = (ViewPager) findViewById(R.id.onBoardingViewPager);
        OnBoardingPagerAdapter adapter = new OnBoardingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);

        indicator.setRadius(10f);
        indicator.setViewPager(viewPager);
        // A true ldOnbor extra makes the pager jump, animated, to position 3, the last page and
        // the only one that shows the signup and login buttons.
        boolean ldOnbor = getIntent().getBooleanExtra("ldOnbor", false);
        if(ldOnbor){
            viewPager.setCurrentItem(3, true);
        }

        // Fades pages out as they move away from the centre
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // Each page layout must contain fragmentRelativeLayout, or the cast target is null
                // and setAlpha fails.
                RelativeLayout myView = (RelativeLayout) view.findViewById(R.id.fragmentRelativeLayout);
                // Position is the page's offset from the centre in page widths. At -1 or beyond,
                // or 1 or beyond, the page is fully off screen and hidden. In between, alpha falls
                // linearly, so 0.25 or -0.25 gives 0.75.
                if (position <= -1.0F || position >= 1.0F) {
                    myView.setAlpha(0);
                } else if (position == 0) {
                    myView.setAlpha(1);
                } else {
                    myView.setAlpha(1.0F - Math.abs(position));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_on_boarding, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class OnBoardingPagerAdapter extends FragmentStatePagerAdapter {

        public OnBoardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            // Positions 1 to 3 map to their drawables, and position 0 falls to default. Only the
            // default logs OnBoardingPage1, because the fragment logs nothing for position 0. The
            // event fires each time the adapter rebuilds that page.
            switch (position) {
                case 1:
                    frag = new OnBoardingPageFragment().newInstance(R.drawable.onboarding2, position);
                    break;
                case 2:
                    frag = new OnBoardingPageFragment().newInstance(R.drawable.onbaording3, position);
                    break;
                case 3:
                    frag = new OnBoardingPageFragment().newInstance(R.drawable.onboarding4, position);
                    break;
                default:
                    com.analytics.logging.AnalyticsLogger.logEvent("OnBoardingPage1");
                    frag = new OnBoardingPageFragment().newInstance(R.drawable.onboarding1, position);
                    break;
            }
            return frag;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem(int); the highest position is 3.
            return 4;
        }
    }

    /**
     * Sends one Analytics event hit. The value is attached only when non-null, so null sends a hit
     * with no value rather than zero.
     */
    public void trackEvent(String actionName, String category, String label, Long value){
        if(value == null){
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(actionName).setLabel(label).build());
        } else{
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(actionName).setLabel(label).setValue(value).build());
        }
    }

    @Override
    public void onBackPressed() {
        // Logs to both analytics channels and then delegates. The superclass is never called, so
        // back never finishes this activity directly.
        com.analytics.logging.AnalyticsLogger.logEvent("OnBoardingBackPress", null, false);
        trackEvent("OnBoardingBackPress", "OnBoarding", preferences.getString("gid",null), null);
        handleDoubleBackExit();
    }

    private void handleDoubleBackExit(){
        if (backPressedOnce) {
            // A second press inside the window opens the home screen in a new task. This activity
            // is not finished and stays in its task.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        this.backPressedOnce = true;
        Toast.makeText(this, "Tap BACK again to exit", Toast.LENGTH_SHORT).show();

        // The Handler binds to the looper of the thread running onBackPressed, the main thread.
        // After 2000 ms it resets the flag, so the next press only shows the toast again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

}
