/*
 * Exercises consult messaging against the stub server: starting a thread from an empty inbox,
 * reading a counsellor's reply, replying from the thread, and the refusals for a missing thread id
 * or blank text. Each screen is rebuilt from the intent its predecessor started. Results are
 * checked both in the views and in the server's threads for the signed-in user.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import hk.torratix.consult.message.ComposeMessageActivity;
import hk.torratix.consult.message.MessageThreadActivity;
import hk.torratix.consult.message.MyMessagesActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends AppTest {

    /**
     * Key of the signed-in user's entry in the server's thread map.
     */
    private long uid;

    /**
     * Each test starts signed in, with cId set to 101 before any screen is built.
     */
    @Before
    public void signIn() {
        JsonObject user = signInConsultUser("ann.lee@example.com");
        uid = user.get("user_id").getAsLong();
        consultPrefs().edit().putLong("cId", 101).apply();
    }

    /**
     * Fills both fields and submits through onSubmitPressed with a null view. A threadId extra in
     * the intent makes the submission a reply.
     */
    private ComposeMessageActivity compose(Intent intent, String subject, String body) {
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        ((EditText) compose.findViewById(R.id.editSubject)).setText(subject);
        ((EditText) compose.findViewById(R.id.editBody)).setText(body);
        compose.onSubmitPressed(null);
        return compose;
    }

    /**
     * Reads a child by position, so only rows the RecyclerView has already laid out can be read.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void aNewMessageStartsAThreadTheCounsellorAnswersAndTheUserReplies() throws Exception {
        MyMessagesActivity inbox = Robolectric.setupActivity(MyMessagesActivity.class);
        waitFor(() -> inbox.findViewById(R.id.msg_not_avlbl).getVisibility() == View.VISIBLE);
        inbox.onFabPressed(null);
        compose(nextStarted(), "Meal timing", "Can I eat after 9 pm?");
        MyMessagesActivity threads = Robolectric.buildActivity(MyMessagesActivity.class, nextStarted()).setup().get();
        JsonObject thread = server.messages.threads.get(uid).get(0);
        assertEquals("Meal timing", thread.get("subject").getAsString());
        RecyclerView rows = threads.findViewById(R.id.messagesRv);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Meal timing", row(rows, 0, R.id.msg_subject));

        // The reply contains HTML. The thread must show it with the tags removed.
        server.messages.counsellorReply(thread.get("id").getAsLong(), "Yes, <b>a light meal</b>.");
        rows.getChildAt(0).performClick();
        MessageThreadActivity open = Robolectric.buildActivity(MessageThreadActivity.class, nextStarted()).setup().get();
        RecyclerView messages = open.findViewById(R.id.msg_thread_rv);
        waitFor(() -> messages.getChildCount() == 2);
        assertEquals("Can I eat after 9 pm?", row(messages, 0, R.id.msg_body));
        assertEquals("Yes, a light meal.", row(messages, 1, R.id.msg_body));

        open.onReplyFabPressed(null);
        // A reply may have an empty subject. It returns to the thread screen with the thread's id
        // and the updated message list.
        compose(nextStarted(), "", "Thanks!");
        Intent back = nextStarted();
        assertEquals(MessageThreadActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(thread.get("id").getAsString(), back.getStringExtra("mId"));
        // Index 2 is the reply, after the question at 0 and the counsellor's answer at 1.
        assertEquals("Thanks!", thread.getAsJsonArray("messages").get(2).getAsJsonObject().get("body").getAsString());
        assertTrue(back.getStringExtra("msgList").contains("Thanks!"));
    }

    @Test
    public void aThreadOpenedWithoutItsIdGoesBackToTheMessageList() throws Exception {
        MessageThreadActivity open = Robolectric.setupActivity(MessageThreadActivity.class);
        assertEquals(MyMessagesActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(open.isFinishing());
    }

    @Test
    public void anEmptyMessageOrReplyIsRefused() throws Exception {
        // A body of one space counts as blank for a new message.
        compose(new Intent(app, ComposeMessageActivity.class), "Meal timing", " ");
        assertEquals("Subject or Body cannot be blank", ShadowToast.getTextOfLatestToast());
        compose(new Intent(app, ComposeMessageActivity.class).putExtra("threadId", "1"), "", "");
        assertEquals("Body cannot be blank", ShadowToast.getTextOfLatestToast());
        // The refusals appear only as toasts; no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
