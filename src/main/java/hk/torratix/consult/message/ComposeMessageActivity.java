/*
 * Lets a logged-in user write either a new message to their consultant or a reply in an existing
 * thread, then posts it and hands the server's returned message list to the next screen. onCreate
 * picks the mode from the optional "threadId" extra and hides the subject field for replies.
 * onSubmitPressed checks the fields for that mode and calls sendMessage, which builds the JSON
 * body and queues a Volley POST. When the response parses into at least one message, the listener
 * opens the list or thread screen with that list serialized in the "msgList" extra, so the target
 * can skip its own fetch.
 */
package hk.torratix.consult.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.model.Reading;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.user.ConsultLoginActivity;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ComposeMessageActivity extends ConsultBaseActivity {

    private String authToken;

    private SharedPreferences prefs;

    /**
     * Holds the last list parsed from a post response; it is replaced when a response arrives and
     * serialized into the next screen's intent.
     */
    private LinkedList<Reading> messages = new LinkedList<>();

    private EditText subjectField, bodyField;

    private String sessionId;
    private String sessionName;

    /**
     * Boxed ids read with getLong's default of 0, so 0 stands for a missing value in the login
     * check; the consultant id is sent as its string form in recipients.
     */
    private Long userId, consultId;

    /**
     * Set from the optional "threadId" extra. Submission and sendMessage treat only null as
     * new-message mode; a non-null value is sent as thread_id and passed back to the thread screen
     * as mId.
     */
    private String threadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_message);

        // On a null token, session id or session name, or a zero user or consultant id, the screen
        // starts the login screen and finishes. On that path the fields are never looked up and
        // stay null.
        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);

        authToken = prefs.getString("token", null);
        sessionId = prefs.getString("sessId", null);
        sessionName = prefs.getString("sessNm", null);

        consultId = prefs.getLong("cId", 0);
        userId = prefs.getLong("uid", 0);

        if (userId == 0 || consultId == 0 || authToken == null || sessionId == null || sessionName == null) {
            Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), ConsultLoginActivity.class));
            finish();
        } else {
            setupToolbarTitle("Compose Message");

            subjectField = (EditText) findViewById(R.id.editSubject);
            bodyField = (EditText) findViewById(R.id.editBody);

            threadId = getIntent().getStringExtra("threadId");
            // Reply mode hides the subject because sendMessage sends no subject for replies.
            if (threadId != null && !threadId.isEmpty()) {
                subjectField.setVisibility(View.GONE);
            }
        }
    }

    public void onSubmitPressed(View view) {
        // Both events fire on every tap, before the checks, so a rejected submit is still recorded
        // as an attempt.
        sendAnalyticsEvent("NewMessage", null, false);
        sendTrackingEvent("SubmitNewMessageInit", "ComposeNewMessage", prefs.getString("gid", null), null);
        String subject = subjectField.getText().toString().trim();
        String body = bodyField.getText().toString().trim();

        // A new message needs both subject and body; a reply needs only body. Both values are
        // trimmed, so input made only of spaces counts as blank.
        if (threadId == null) {
            if (subject.isEmpty() || body.isEmpty()) {
                Toast.makeText(this, "Subject or Body cannot be blank", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (body.isEmpty()) {
                Toast.makeText(this, "Body cannot be blank", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // In reply mode the hidden subject field's text is still passed, but sendMessage does not
        // use it.
        sendMessage(subject, body);

    }

    private void sendMessage(String subject, String body) {

        // New messages go to messageListUrl with recipients and subject; replies go to threadsUrl
        // with thread_id. body and user_id are added in both cases.
        JSONObject params = new JSONObject();
        String url = null;
        try {

            if (threadId == null) {
                params.put("recipients", String.valueOf(consultId));
                params.put("subject", subject);
                url = ApiUrls.messageListUrl;
            } else {
                params.put("thread_id", threadId);
                url = ApiUrls.threadsUrl;
            }

            params.put("body", body);
            params.put("user_id", userId);

        } catch (JSONException e) {
            // The exception is only logged; the request is still built with whatever params and
            // url were set before it was thrown.
            e.printStackTrace();
        }

        // The shared Volley queue comes from the application object, which must be a ParseInit for
        // this cast to succeed.
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        hideProgressDialog();

                        // A null response only hides the progress dialog; no toast or navigation
                        // follows.
                        if (response != null) {

                            messages = MessageParser.parseMessages(getApplicationContext(), response);
                            // An empty parse result counts as a failed post even though the HTTP
                            // call succeeded. This includes a body flagged with a server exception
                            // or malformed JSON.
                            if (messages.size() > 0) {

                                Toast.makeText(getApplicationContext(), "Message Posted Successfully", Toast.LENGTH_SHORT).show();
                                Intent intent;
                                // New messages return to the message list; replies return to the
                                // thread with its id. FLAG_ACTIVITY_CLEAR_TOP finishes the screens
                                // above an existing thread screen in the task. Without a
                                // single-top flag that instance is itself recreated, so its
                                // onCreate reads the fresh msgList.
                                if (threadId == null) {
                                    intent = new Intent(getApplicationContext(), MyMessagesActivity.class);
                                } else {
                                    intent = new Intent(getApplicationContext(), MessageThreadActivity.class);
                                    intent.putExtra("mId", threadId);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }
                                sendAnalyticsEvent("SubmitNewMessageSuccess", null, false);
                                sendTrackingEvent("SubmitNewMessageSuccess", "ComposeNewMessage", prefs.getString("gid", null), null);
                                // Gson serializes the parsed list so the target screen can rebuild
                                // it with a TypeToken instead of fetching again.
                                intent.putExtra("msgList", new Gson().toJson(messages));
                                startActivity(intent);
                                // Finishing removes this screen, so going back from the target
                                // does not return to the filled-in form.
                                finish();

                            } else {
                                Toast.makeText(getApplicationContext(), "Message could not be posted", Toast.LENGTH_SHORT).show();
                                sendAnalyticsEvent("SubmitNewMessageFail", null, false);
                                sendTrackingEvent("SubmitNewMessageFail", "ComposeNewMessage", prefs.getString("gid", null), null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressDialog();

                        sendAnalyticsEvent("SubmitNewMessageFail", null, false);
                        sendTrackingEvent("SubmitNewMessageFail", "ComposeNewMessage", prefs.getString("gid", null), null);

                        // 401 and 406 replace this default text with the raw response body. 403
                        // calls handleTokenExpired and keeps the default text. Other codes, and
                        // failures with no network response such as timeouts, also show the
                        // default.
                        String message = "Message could not be posted";
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            int responseCode = response.statusCode;
                            // The body bytes are decoded with the platform default charset.
                            String responseBody = new String(response.data);

                            if (responseCode == 401) {
                                message = responseBody;
                            } else if (responseCode == 403) {
                                handleTokenExpired();
                            } else if (responseCode == 406) {
                                message = responseBody;
                            }

                            Log.i(getClass().getName(), "Message post error: " + responseBody);
                        }
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Every request carries the headers supplied by the base activity's getRequestHeaders.
            @Override
            public Map<String, String> getHeaders() {
                // add headers <key,value>
                return getRequestHeaders();
            }
        };

        // The first timeout is 30 seconds, with Volley's default retry count. A backoff multiplier
        // of 1 doubles the timeout on each retry, for example 30 s then 60 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1));

        queue.add(jsObjRequest);
        // The dialog is shown after the request is queued; both listeners hide it, and so does
        // onStop.
        showProgressDialog("Sending message...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the dialog when the screen leaves view so it does not stay attached to a stopped
        // activity.
        hideProgressDialog();
    }

    /**
     * Cancel behaves exactly like the back button: the screen closes without sending anything.
     */
    public void onCancelPressed(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_consult, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true every time, so the menu is shown unchanged whenever it is prepared.
        return true;
    }

}
