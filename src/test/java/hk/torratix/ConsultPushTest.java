/*
 * Feeds data-only Firebase messages straight into FitnessFirebaseMessagingService and checks the
 * notification shown, the inbox stored in CnsltNotifPrefs under the user id, and the inbox screen.
 * Each test first signs in a consult user and keeps its id, because a push is acted on only when
 * its uid matches. The stored inbox is read back by Gson-decoding a JSON list of TimelineEntry
 * objects, oldest first.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hk.torratix.consult.message.MyMessagesActivity;
import hk.torratix.consult.notification.ConsultNotification;
import hk.torratix.consult.notification.gcm.RegistrationIntentService;
import hk.torratix.fcm.FitnessFirebaseMessagingService;
import hk.torratix.model.TimelineEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsultPushTest extends AppTest {

    private long uid;
    private FitnessFirebaseMessagingService service;

    @Before
    public void signIn() {
        // Runs before each test, so every test has a signed-in user id and a freshly created
        // service.
        uid = signInConsultUser("push@example.com").get("user_id").getAsLong();
        service = Robolectric.setupService(FitnessFirebaseMessagingService.class);
    }

    /** Delivers a push as Firebase does, for the user id "to". */
    private void push(long to, int launchType, String title, int notifyId) {
        // Every value is a string, as in FCM data payloads; launch_type chooses the screen the
        // notification opens, and notify_id becomes the notification's id.
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("desc", title + " today");
        data.put("launch_type", String.valueOf(launchType));
        data.put("icon_type", "5");
        data.put("uid", String.valueOf(to));
        data.put("notify_id", String.valueOf(notifyId));
        // Calling onMessageReceived directly skips FCM delivery entirely.
        service.onMessageReceived(new RemoteMessage.Builder("to").setData(data).build());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The inbox titles as stored. */
    private List<String> stored() {
        List<String> titles = new ArrayList<>();
        // With nothing stored the default is an empty JSON list, so an empty list of titles is
        // returned.
        List<TimelineEntry> entries = new Gson().fromJson(app.getSharedPreferences("CnsltNotifPrefs", 0)
            .getString(String.valueOf(uid), "[]"), new TypeToken<List<TimelineEntry>>() {}.getType());
        for (TimelineEntry entry : entries) {
            titles.add(entry.getTitle());
        }
        return titles;
    }

    @Test
    public void aPushForTheUserShowsOnItsChannelOpensItsScreenAndJoinsTheInbox() {
        push(uid, 2, "New message", 7);

        Notification shown = notifications().getNotification(7);
        // The notification and the first channel created both use WeightLoss_channel.
        assertEquals("WeightLoss_channel", shown.getChannelId());
        assertEquals("WeightLoss_channel", notifications().getNotificationChannels().get(0).getId());
        assertEquals("New message", shown.extras.getString(Notification.EXTRA_TITLE));
        // launch_type 2 opens the messages screen, with nClicked set to true.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MyMessagesActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("nClicked", false));
        assertEquals(Arrays.asList("New message"), stored());
        // alrtCnt goes to 1 after a single push.
        assertEquals(1, app.getSharedPreferences("MyConsultPrefs", 0).getInt("alrtCnt", 0));
    }

    @Test
    public void aPushForAnotherUserIsDropped() {
        // uid + 1 is always a user other than the signed-in one.
        push(uid + 1, 2, "Not yours", 7);
        assertEquals(0, notifications().size());
        assertEquals(Arrays.asList(), stored());
    }

    @Test
    public void aNewTokenStartsTheTokenRegistration() {
        service.onNewToken("new-token");
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void inboxListsNewestFirstDismissesOneAndItsSwitchTurnsPushesOff() throws Exception {
        push(uid, 0, "First", 1);
        push(uid, 0, "Second", 2);
        push(uid, 0, "Third", 3);
        ConsultNotification inbox = Robolectric.buildActivity(ConsultNotification.class,
            shadowOf(notifications().getNotification(3).contentIntent).getSavedIntent()).setup().get();
        RecyclerView list = (RecyclerView) inbox.findViewById(R.id.notifRv);
        waitFor(() -> list.getChildCount() == 3);
        // The list shows newest first, the reverse of the stored order.
        assertEquals("Third", ((TextView) list.getChildAt(0).findViewById(R.id.consult_notif_title)).getText().toString());
        assertEquals("First", ((TextView) list.getChildAt(2).findViewById(R.id.consult_notif_title)).getText().toString());

        // Swiping the top row removes Third; the store, oldest first, keeps First and Second.
        swipe(list, list.getChildAt(0).getBottom() / 2f);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("First", "Second"), stored());

        SwitchCompat toggle = (SwitchCompat) inbox.findViewById(R.id.cnslt_notif_settings);
        assertTrue(toggle.isChecked());
        // Turning the switch off stops notifications from showing, but a new push still joins the
        // stored inbox.
        toggle.performClick();
        push(uid, 0, "Fourth", 4);
        assertNull(notifications().getNotification(4));
        assertEquals(Arrays.asList("First", "Second", "Fourth"), stored());
    }

    /** Drags the row at y across most of the list's width. */
    private static void swipe(RecyclerView list, float y) {
        long time = SystemClock.uptimeMillis();
        // Three events: down at x 10, move at 40, and up 10 pixels from the right edge, all at the
        // same y and one millisecond apart.
        float[] xs = {10, 40, list.getWidth() - 10f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i, actions[i], xs[i], y, 0));
        }
    }
}
