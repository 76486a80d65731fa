/*
 * Receives Firebase push messages and token refreshes for the signed-in user. onMessageReceived
 * reads the payload and loads the user's saved notification list from shared preferences. It drops
 * the message when the payload uid does not match the stored uid. Otherwise it shows a system
 * notification if the user's toggle allows, appends a timeline entry and saves the list through
 * saveNotifications. The preference handles, user id and analytics tracker are fields filled at
 * the start of each onMessageReceived call; showNotification, saveNotifications and trackEvent
 * read them, so they depend on that call having run first. onNewToken logs and starts the
 * registration service.
 */
package hk.torratix.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.analytics.logging.AnalyticsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.model.TimelineEntry;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;
import hk.torratix.consult.engagement.FitBitActivity;
import hk.torratix.consult.engagement.GoogleFitActivity;
import hk.torratix.consult.engagement.MyDeviceActivity;
import hk.torratix.consult.message.MyMessagesActivity;
import hk.torratix.consult.notification.ConsultNotification;
import hk.torratix.consult.notification.gcm.NotificationIcon;
import hk.torratix.consult.referral.ConsultReferralActivity;
import hk.torratix.consult.user.ChooseServiceActivity;
import hk.torratix.consult.user.RegistrationReceiverStarter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GCM Notification
 */
public class FitnessFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = FitnessFirebaseMessagingService.class.getCanonicalName();

    /**
     * These fields are reassigned at the start of every onMessageReceived call and then read by
     * the helpers below, so they always hold the values of the message being handled.
     */
    private SharedPreferences notifPrefs;
    private SharedPreferences userPrefs;
    private Long userId;
    private Tracker analytics;
    private HashMap<String, String> analyticsParams;
    private String channelId;
    /**
     * Cleared and reloaded from notifPrefs for each message, so a new entry is appended to the
     * stored list rather than to an earlier message's copy.
     */
    private List<TimelineEntry> pendingNotifications;
    private Gson gson;

    /**
     * The channel id set here is used by both the notification builder and
     * createNotificationChannel, so notifications land in the channel that gets created.
     */
    public FitnessFirebaseMessagingService(){
        channelId = "WeightLoss_channel";
        pendingNotifications = new ArrayList<>();
        gson = new Gson();
    }
    /**
     * A new id has been generated for this app.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        // Get updated device token
        Log.d(TAG, "Refreshed token received");

        // The sent flag is read only for logging; registration starts whatever its value.
        SharedPreferences sharedPrefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
        boolean tokenSent = sharedPrefs.getBoolean("sentTknFlag", false);
        Log.i(getClass().getName(), String.valueOf(tokenSent));

        // start the registration receiver
        new RegistrationReceiverStarter(getApplicationContext()).startRegistrationService();
    }

    /**
     * Stores and shows an incoming notification meant for the signed-in user.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {

            remoteMessage.getFrom();


            // get data
            Map<String, String> data = remoteMessage.getData();

            // Preferences are fetched again on every message. uid defaults to 0 when none is
            // stored, and with 0 the check below rejects every message.
            notifPrefs = getSharedPreferences("CnsltNotifPrefs", MODE_PRIVATE);
            userPrefs = getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
            userId = userPrefs.getLong("uid", 0L);

            //fetch saved notifications and add it in array
            pendingNotifications.clear();
            // Notifications are stored as one JSON array per user, keyed by the user id as text;
            // for example, uid 42 reads key "42". With no key yet, the list stays empty.
            String json = notifPrefs.getString(userId.toString(), null);
            if (json != null) {
                pendingNotifications.addAll((List<TimelineEntry>) gson.fromJson(json, new TypeToken<List<TimelineEntry>>() {}.getType()));
            }

            // Get google analytics
            analytics = ((ParseInit) getApplication()).getTracker();
            analyticsParams = new HashMap<>();
            analyticsParams.put("userId",userId.toString());

            String title = data.get("title");
            String message = data.get("desc");
            // Numeric payload fields default to 0 when absent. A present but non-numeric value
            // makes parseInt throw NumberFormatException out of this method, before anything is
            // shown or saved.
            int appDestination = data.get("launch_type") != null ? Integer.parseInt(data.get("launch_type")) : 0;
            int iconType = data.get("icon_type") != null ? Integer.parseInt(data.get("icon_type")) : 0;
            Long notifUserId = 0L;
            if (data.get("uid") != null) {
                notifUserId = Long.parseLong(data.get("uid"));
            }
            int notifId = data.get("notify_id") != null ? Integer.parseInt(data.get("notify_id")) : 0;

            // check userId in the notification with the actual userId
            if (notifUserId.longValue() == 0L || !notifUserId.equals(userId)) {
                analyticsParams.put("notifUId",notifUserId.toString());
                AnalyticsLogger.logEvent("GCMListenerUIdMismatch",analyticsParams, false);
                trackEvent("UIdMismatch","GCMListener",notifUserId.toString(), userId);
                return;
            } else {
                // The default small icon is kept for icon type 0 or when the type has no icon map;
                // otherwise the map's "small" entry is used.
                Map<String, Integer> notifIcon = NotificationIcon.getIconsByTypeId(iconType);

                int smallIcon = R.drawable.lolipop_ic;

                if(iconType!=0 && notifIcon!=null) {
                    smallIcon = notifIcon.get("small");
                      notifIcon.get("large");
                }
                AnalyticsLogger.logEvent("GCMListenerReceivedNotification",analyticsParams, false);
                trackEvent("ReceivedNotification","GCMListener",null, userId);
                // The toggle is stored under the user id plus "togl", for example "42togl", and a
                // missing key counts as on. When it is off, nothing is shown, but the entry is
                // still saved below.
                Boolean notificationsOn = notifPrefs.getBoolean(userId.toString().concat("togl"), true);
                // check toggle status
                if(notificationsOn.booleanValue()) {
                    // show notification
                    showNotification(title,message,appDestination,smallIcon,notifId);
                    AnalyticsLogger.logEvent("GCMListenerReceivedNotificationToggleTrue",analyticsParams, false);
                    trackEvent("ReceivedNotificationToggleTrue","GCMListener",null, userId);
                }
                // save notification in preference
                TimelineEntry timelineEntry = new TimelineEntry();
                // The icon type serves as the entry id, and the timestamp is the receive time in
                // milliseconds, as text.
                timelineEntry.setId(iconType);
                timelineEntry.setTitle(title);
                timelineEntry.setSubtitle(message);
                timelineEntry.setTimestamp(String.valueOf(System.currentTimeMillis()));

                pendingNotifications.add(timelineEntry);
                // Every accepted message, shown or not, is appended and the whole list re-saved,
                // which also raises the alert count by one.
                saveNotifications(pendingNotifications);
            }
        }
    }

    // Show the notification to alert the user
    private void showNotification(String title, String message, int appDestination, int smallIcon, int notifId) {
        //create intent
        Intent intent = null;
        // launch_type picks the screen opened on tap. 0 and any unlisted value, such as 3 or 5,
        // open ConsultNotification. App screens get an nClicked extra, while 4 opens this
        // package's Play Store page without one.
        switch (appDestination) {
            case 0:
                intent = new Intent(this, ConsultNotification.class);
                intent.putExtra("nClicked", true);
                break;
            case 1:
                intent = new Intent(this, RevampedSummaryActivity.class);
                intent.putExtra("nClicked", true);
                break;
            case 2:
                intent = new Intent(this, MyMessagesActivity.class);
                intent.putExtra("nClicked", true);
                break;
            case 4:
                Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                // These events are sent while the notification is built, not when the user taps
                // it.
                AnalyticsLogger.logEvent("NotifClickedPlayStore",analyticsParams, false);
                trackEvent("NotifClickedPlayStore","GCMListener",null, userId);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                break;
            case 6:
                intent = new Intent(this, FitBitActivity.class);
                intent.putExtra("nClicked", true);
                break;
            case 7:
                intent = new Intent(this, ConsultReferralActivity.class);
                intent.putExtra("nClicked", true);
                break;
            case 8:
                intent = new Intent(this, ChooseServiceActivity.class);
                intent.putExtra("nClicked", true);
                break;
            case 9:
                intent = new Intent(this, GoogleFitActivity.class);
                intent.putExtra("nClicked", true);
                break;
            case 10:
                intent = new Intent(this, MyDeviceActivity.class);
                intent.putExtra("nClicked", true);
                break;
            default:
                intent = new Intent(this, ConsultNotification.class);
                intent.putExtra("nClicked", true);
                break;
        }
        // If the target activity is already in the task, everything above it is cleared before it
        // is shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //create pending intent
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notifId /* Request code */,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        //prepare notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));

        // Lollipop and later get the small icon chosen from the icon type and dark_blue; older
        // versions get ic_launcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(smallIcon);
            notificationBuilder.setColor(this.getResources().getColor(R.color.dark_blue));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        }
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        NotificationCompat.BigTextStyle bigtextStyle = new NotificationCompat.BigTextStyle();
        notificationBuilder.setStyle(bigtextStyle.bigText(message));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);
        // This colour replaces the dark_blue set above, so rev_primary is the one the built
        // notification carries.
        notificationBuilder.setColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.rev_primary));
        notificationBuilder.setContentIntent(pendingIntent);

        //show notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O, a notification posted to a missing channel is not displayed, so the
        // channel is created right before notify; re-creating an existing id adds no second
        // channel.
        createNotificationChannel(notificationManager);
        // Posting with an id replaces any notification already shown under it, so messages without
        // notify_id all use 0 and replace one another.
        notificationManager.notify(notifId /* ID of notification */, notificationBuilder.build());

    }

    /**
     * Saves the notifications of the current user and increments the alert count.
     */
    private void saveNotifications(List<TimelineEntry> notifTimeline) {
        // update notifications
        String json = gson.toJson(notifTimeline);

        SharedPreferences.Editor editor = notifPrefs.edit();
        editor.putString(userId.toString(), json);
        editor.apply();
        // update count in shared prefs
        int count = userPrefs.getInt("alrtCnt", 0);
        // The alert count is one counter in the user preferences, raised by one per call; for
        // example, 3 becomes 4. apply updates memory at once and writes to disk later.
        editor = userPrefs.edit();
        editor.putInt("alrtCnt", count + 1);
        editor.apply();

    }

    /**
     * Sends an analytics event on the tracker set in onMessageReceived. A null value leaves the
     * event value unset; otherwise the long is attached, and the calls here pass the user id.
     */
    public void trackEvent(String action, String category, String label, Long value) {

        if (value == null) {
            analytics.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        } else {
            analytics.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value.longValue())
                    .build());
        }
    }

    /**
     *  Create notification channel
     */
    private void createNotificationChannel(NotificationManager notificationManager) {
        // Channels exist only from Android O; earlier versions skip this, and the builder's
        // channel id has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
