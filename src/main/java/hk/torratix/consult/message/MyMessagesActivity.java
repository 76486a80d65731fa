/*
 * Lists the user's message threads and is the starting point for writing a new message. onCreate
 * records a notification-tap event when the "nClicked" extra is set and checks login data in the
 * shared preferences. It then shows either a list passed in the "msgList" extra or the result of
 * loadMessages, a Volley GET whose response MessageParser turns into Reading objects. After a
 * fetch, an empty list reveals the empty-state text. onFabPressed opens the compose screen in
 * new-message mode, which comes back here with the posted result.
 */
package hk.torratix.consult.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.model.Reading;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.consult.adapter.CounsellorThreadAdapter;
import hk.torratix.consult.user.ConsultLoginActivity;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class MyMessagesActivity extends ConsultBaseActivity {

    private String authToken;

    /**
     * Kept as a field so onFabPressed can read the gid value for tracking later.
     */
    private SharedPreferences prefs;

    /**
     * Replaced by the intent extra or by each fetch result, and handed to a new adapter each time.
     */
    private LinkedList<Reading> messages = new LinkedList<>();

    private CounsellorThreadAdapter adapter;

    private RecyclerView messagesRecycler;

    /**
     * Toggled only after a fetch; the msgList path leaves it as the layout sets it.
     */
    private TextView emptyView;

    /**
     * Read with a default of 0, which the login check treats as not logged in; it also fills the
     * messagesUrl template.
     */
    private Long userId;

    private String sessionId;
    private String sessionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_messages);

        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);

        // These events fire before the login check, so they are sent even when the user is then
        // redirected to login.
        if (getIntent().getBooleanExtra("nClicked", false)) {
            sendAnalyticsEvent("NotifClicked2", null, false);
            sendTrackingEvent("NotifClicked", "MyMessages", prefs.getString("gid", null), null);
        }

        authToken = prefs.getString("token", null);
        sessionId = prefs.getString("sessId", null);
        sessionName = prefs.getString("sessNm", null);

        userId = prefs.getLong("uid", 0);

        // The user id is checked here as well as the token and session, because the fetch URL
        // needs it.
        if (userId == 0 || authToken == null || sessionId == null || sessionName == null) {
            Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), ConsultLoginActivity.class));
            finish();
        } else {

            emptyView = (TextView) findViewById(R.id.msg_not_avlbl);

            setupNavigationDrawer();
            setupToolbarTitle("Messages");

            messagesRecycler = (RecyclerView) findViewById(R.id.messagesRv);
            messagesRecycler.setLayoutManager(new LinearLayoutManager(this));
            messagesRecycler.setHasFixedSize(true);

            // A list handed over by the compose screen is shown directly instead of fetching.
            String messageListJson = getIntent().getStringExtra("msgList");
            if (messageListJson == null || messageListJson.isEmpty()) {
                loadMessages();
            } else {
                Gson gson = new Gson();
                // The TypeToken keeps the element type as Reading when Gson rebuilds the list.
                messages = gson.fromJson(messageListJson, new TypeToken<LinkedList<Reading>>() {
                }.getType());

                // The activity itself is the context here, while the fetch path passes
                // getBaseContext().
                adapter = new CounsellorThreadAdapter(MyMessagesActivity.this, messages);
                messagesRecycler.setAdapter(adapter);
            }
        }
    }

    // Fetches the user's messages from the server.
    private void loadMessages() {
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        // userId fills the messagesUrl format template.
        String url = String.format(ApiUrls.messagesUrl, userId);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // A null response skips the list update and the empty-state toggle, but
                        // the dialog below is still hidden.
                        if (response != null) {

                            messages = MessageParser.parseMessages(getApplicationContext(), response);

                            adapter = new CounsellorThreadAdapter(getBaseContext(), messages);
                            messagesRecycler.setAdapter(adapter);

                            // For example, a response flagged as an exception parses to zero
                            // messages, so the empty text is shown even though the server replied.
                            if (messages.size() < 1) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                        // Hidden after the list is set, whereas the error path hides it first.
                        hideProgressDialog();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressDialog();

                        // 401 and 406 replace this text with the server body. 403 calls
                        // handleTokenExpired and keeps it, as do other codes and failures with no
                        // response.
                        String message = "Could not retrieve messages";
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            int responseCode = response.statusCode;
                            String responseBody = new String(response.data);

                            if (responseCode == 401) {
                                message = responseBody;
                            } else if (responseCode == 403) {
                                handleTokenExpired();
                            } else if (responseCode == 406) {
                                message = responseBody;
                            }

                            Log.i(getClass().getName(), "Get all Messages error : " + responseBody);
                        }
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // add headers <key,value>
                return getRequestHeaders();
            }
        };

        // A single attempt with a 30-second timeout; with no retries the multiplier does not
        // apply.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        queue.add(jsObjRequest);
        showProgressDialog("Getting messages...");
    }

    /**
     * No threadId extra is passed, so compose runs in new-message mode. On success it starts a new
     * instance of this screen with the posted list and finishes itself, leaving this instance
     * below it.
     */
    public void onFabPressed(View view) {
        sendAnalyticsEvent("NewMessageInit", null, false);
        sendTrackingEvent("NewMessageInit", "MyMessages", prefs.getString("gid", null), null);
        startActivity(new Intent(this, ComposeMessageActivity.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps the progress dialog from outliving the visible screen.
        hideProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_consult, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true every time, so the menu is shown unchanged.
        return true;
    }
}
