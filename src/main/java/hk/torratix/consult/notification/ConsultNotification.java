/*
 * Shows the signed-in user's saved notifications, newest first, lets the user dismiss them by
 * swipe or all at once, and turns notifications on or off. The list lives in the "CnsltNotifPrefs"
 * file as one Gson JSON array of TimelineEntry under the user id as key. The on/off flag sits
 * under the user id followed by "togl". onCreate loads that array into the notifications list
 * given to the adapter. Every removal then goes through saveNotifications, which rewrites the
 * whole stored array and switches between the list and the empty text.
 */
package hk.torratix.consult.notification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hk.torratix.R;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.adapter.ConsultNotificationAdapter;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.model.TimelineEntry;
import hk.torratix.widgets.SwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConsultNotification extends ConsultBaseActivity {

    private ConsultNotificationAdapter adapter;
    private List<TimelineEntry> notifications = new ArrayList<>();
    private RecyclerView notifList;
    private SharedPreferences notifPrefs;
    private SharedPreferences consultPrefs;
    /**
     * One Gson instance both parses the stored array in onCreate and writes it back in
     * saveNotifications.
     */
    private com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * Read from "uid" with a default of 0, and its string form is the storage key. So uid 42 reads
     * the list at "42" and the switch at "42togl", and a missing uid falls back to "0".
     */
    private Long userId;
    private TextView emptyText;
    private ImageButton clearAllButton;

    /**
     * Sets up the screen, checks login, shows the stored notifications and wires the switch and
     * swipe listeners. The adapter, the list view and the empty text must exist before any
     * listener can call saveNotifications.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendAnalyticsEvent("ConsultNotifications", null, false);
        trackScreenView("ConsultNotifications");
        setContentView(R.layout.activity_consult_notification);
        setupToolbar();
        setupNavigationDrawer();

        notifPrefs = getSharedPreferences("CnsltNotifPrefs", MODE_PRIVATE);
        consultPrefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
        // The "nClicked" extra marks an opening from a tapped notification; only then are the
        // click events sent, labelled with the stored "gid" token.
        boolean isNClicked = getIntent().getBooleanExtra("nClicked", false);
        if(isNClicked) {
            sendAnalyticsEvent("NotifClicked0", null, false);
            sendTrackingEvent("NotifClicked", "ConsultNotification", consultPrefs.getString("gid", null), null);
        }

        SharedPreferences pref = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
        String token = pref.getString("token", null);
        // Opening this screen clears the stored alert count; the write is skipped when it is
        // already 0.
        int alrtCnt = pref.getInt("alrtCnt", 0);
        if(alrtCnt != 0) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("alrtCnt",0);
            editor.apply();
        }
        String sessionName = pref.getString("sessNm", null);
        String sessionId = pref.getString("sessId", null);

        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        // Token, session id and session name must all be present; if any is missing the user is
        // sent to the login screen and this activity is finished.
        if (token == null || sessionId == null || sessionName == null) {
            Snackbar.make(coordinatorLayout, "Please login first to proceed" , Snackbar.LENGTH_LONG).show();
            startActivity(new Intent(this, ConsultLoginActivity.class));
            finish();
        }
        emptyText = (TextView) findViewById(R.id.noNotifText);
        clearAllButton = (ImageButton) findViewById(R.id.notif_clear_all);

        userId = pref.getLong("uid", 0);
        final SwitchCompat swComp = (SwitchCompat) findViewById(R.id.cnslt_notif_settings);

        String keytogl = userId.toString().concat("togl");
        // The switch starts on unless it was turned off before. It is set before the listener is
        // attached, so loading the screen sends no events and writes nothing.
        if(notifPrefs.getBoolean(keytogl, true)) {
            swComp.setChecked(true);
        } else {
            swComp.setChecked(false);
            Snackbar.make(coordinatorLayout, "Turn notifications on to receive real time information" , Snackbar.LENGTH_SHORT).show();
        }

        //Listener for Notification toggle switch
        swComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Runs only on user changes, since the starting state was set before it. Each change
            // sends its events and stores true or false under the same per-user key the check
            // above reads.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = notifPrefs.edit();
                if (isChecked) {
                    sendAnalyticsEvent("NotificationsOn", null, false);
                    sendTrackingEvent("NotifsOn", "Notifications", consultPrefs.getString("gid", null), null);
                    String keytogl = userId.toString().concat("togl");
                    editor.putBoolean(keytogl, true);
                    Snackbar.make(coordinatorLayout, "Notifications turned ON" , Snackbar.LENGTH_SHORT).show();
                }
                else {
                    sendAnalyticsEvent("NotificationsOff", null, false);
                    sendTrackingEvent("NotifsOff", "Notifications", consultPrefs.getString("gid", null), null);
                    String keytogl = userId.toString().concat("togl");
                    editor.putBoolean(keytogl, false);
                    Snackbar.make(coordinatorLayout, "Notifications turned OFF" , Snackbar.LENGTH_SHORT).show();
                }
                editor.apply();
            }
        });
        notifList = (RecyclerView) findViewById(R.id.notifRv);
        notifList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new ConsultNotificationAdapter(this, notifications);

        //Retrieve saved notifications from Shared Preferences


        String json = notifPrefs.getString(userId.toString(), null);
        // With nothing stored the list stays empty and the empty text is shown below.
        if (json != null) {
            notifications.addAll((List<TimelineEntry>) gson.fromJson(json, new TypeToken<List<TimelineEntry>>() {
            }.getType()));
            // Turns stored order into display order, e.g. stored [A, B, C] shows C, B, A.
            Collections.reverse(notifications);
        }
        notifList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Same visibility rule as saveNotifications, applied once for the loaded list; the swipe
        // hint shows only when there is something to swipe.
        if (notifications.size() < 1) {
            emptyText.setVisibility(View.VISIBLE);
            notifList.setVisibility(View.GONE);
            clearAllButton.setVisibility(View.GONE);
        }else {
            emptyText.setVisibility(View.GONE);
            notifList.setVisibility(View.VISIBLE);
            clearAllButton.setVisibility(View.VISIBLE);
            Snackbar.make(coordinatorLayout, "Swipe views left or right to clear", Snackbar.LENGTH_LONG).show();
        }

        //Touch Listener to capture actions performed on the Notification view
        SwipeTouchListener touchListener =
                new SwipeTouchListener(notifList,
                        new SwipeTouchListener.SwipeCallback() {
                            // The loop removes positions in the order given. When they arrive
                            // highest first, removing one never shifts a later one: for [5, 2],
                            // item 5 goes before item 2, while removing 2 first would move the old
                            // item 5 to index 4.
                            @Override
                            public void onDismissedBySwipeLeft(RecyclerView recyclerView, final int[] reverseSortedPositions) {
                                sendAnalyticsEvent("NotifDismissLeft", null, false);
                                sendTrackingEvent("NotifDismissLeft", "Notifications", consultPrefs.getString("gid", null), null);
                                //Delete views on dismiss
                                for (int position : reverseSortedPositions) {
                                    notifications.remove(position);
                                    adapter.notifyItemRemoved(position);
                                    // Saves after each single removal, so a multi-item dismiss
                                    // writes the full array once per item and the stored array
                                    // keeps matching the list.
                                    saveNotifications(notifications);
                                }
                                //Update adapter accordingly
                                adapter.notifyDataSetChanged();
                            }

                            // Same removal and save as a left swipe; only the event names differ.
                            @Override
                            public void onDismissedBySwipeRight(RecyclerView recyclerView, final int[] reverseSortedPositions) {
                                sendAnalyticsEvent("NotifDismissRight", null, false);
                                sendTrackingEvent("NotifDismissRight", "Notifications", consultPrefs.getString("gid", null), null);
                                //Delete views on dismiss
                                for (int position : reverseSortedPositions) {
                                    notifications.remove(position);
                                    adapter.notifyItemRemoved(position);
                                    saveNotifications(notifications);
                                }
                                //Update adapter accordingly
                                adapter.notifyDataSetChanged();
                            }

                            // Every row can be swiped in either direction.
                            @Override
                            public boolean canSwipe(int position) {
                                return true;
                            }
                        });
        //Adding the Touch Listener to the Notification view
        notifList.addOnItemTouchListener(touchListener);
    }

    //Method to clear all notifications
    public void clearAllNotifications(View view) {
        // Empties the list, refreshes the rows and stores an empty JSON array, which also hides
        // the list and the clear-all button.
        sendAnalyticsEvent("NotificationClearAll", null, false);
        sendTrackingEvent("NotifClearAll", "Notifications", consultPrefs.getString("gid", null), null);
        notifications.clear();
        adapter.notifyDataSetChanged();
        saveNotifications(notifications);
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void updateAlertCount() {

    }

    //Updating the Shared Preferences with an updated Notification list
    private void saveNotifications(List<TimelineEntry> notifications) {
        // Replaces the whole stored list for this uid with the given list. It then switches
        // between the list and the empty text, so the clear-all button shows only when there is
        // something to clear.
        // The list is shown newest first and stored oldest first, as the service appends.
        List<TimelineEntry> stored = new ArrayList<>(notifications);
        // Reverses a copy, so the list on screen keeps its newest-first order while the stored
        // array goes oldest first.
        Collections.reverse(stored);
        String json = gson.toJson(stored);
        SharedPreferences.Editor editor = notifPrefs.edit();
        editor.putString(userId.toString(), json);
        editor.apply();
        if (notifications.size() < 1) {
            notifList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            clearAllButton.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            notifList.setVisibility(View.VISIBLE);
            clearAllButton.setVisibility(View.VISIBLE);
        }
    }
}
