package hk.torratix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.torratix.calorie.CalorieConsumedActivity;
import hk.torratix.heart.HeartRateRetrieval;
import hk.torratix.profile.ProfileActivity;
import hk.torratix.steps.StepCountActivity;
import hk.torratix.water.WaterTrackerActivity;
import hk.torratix.water.reminder.NotificationSettingActivity;
import hk.torratix.weight.WeightTrackerActivity;

/**
 * Puts every tracker screen inside a navigation drawer whose items open the tracker screens.
 */
public class BaseActivity2 extends AppCompatActivity {

    /** The screens of R.array.nav_drawer_items, in its order. */
    private static final Class<?>[] DRAWER_SCREENS = {DashboardActivity.class, StepCountActivity.class,
        WaterTrackerActivity.class, WeightTrackerActivity.class, HeartRateRetrieval.class,
        CalorieConsumedActivity.class, NotificationSettingActivity.class, ProfileActivity.class};

    private DrawerLayout drawerLayout;
    private ListView drawerList;

    @Override
    public void setContentView(int layoutResID) {
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.base_drawer, null);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) drawerLayout.findViewById(R.id.content_frame), true);
        super.setContentView(drawerLayout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
    }

    /**
     * Fills the drawer with the items and their icons. Before the screen has its layout there is
     * no drawer yet, and nothing is done.
     */
    public void setupDrawer(String[] items, final TypedArray icons) {
        if (drawerList == null) {
            return;
        }
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setCompoundDrawablesWithIntrinsicBounds(icons.getResourceId(position, 0), 0, 0, 0);
                row.setCompoundDrawablePadding(24);
                return row;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(BaseActivity2.this, DRAWER_SCREENS[position]));
            }
        });
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    /** Opens this app's page in the store. */
    public void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
