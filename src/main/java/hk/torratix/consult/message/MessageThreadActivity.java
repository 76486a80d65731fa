/*
 * Shows the messages of one thread and lets the user reply to it. onCreate needs login data in the
 * shared preferences and a thread id in the "mId" extra. It then rebuilds the list from a
 * "msgList" extra serialized by the compose screen, or else calls loadThread, which fetches the
 * thread with a Volley GET and parses it with MessageParser. onReplyFabPressed opens the compose
 * screen in reply mode, which comes back here with the updated list after a successful post.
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
import hk.torratix.consult.adapter.MessageThreadAdapter;
import hk.torratix.consult.user.ConsultLoginActivity;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class MessageThreadActivity extends ConsultBaseActivity {

    private String authToken;

    /**
     * The list shown in the recycler; it is replaced as a whole by either the intent extra or the
     * fetch result.
     */
    private LinkedList<Reading> threads = new LinkedList<>();

    private MessageThreadAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * Thread id from the mId extra; it fills the threadUrl template and is handed to the compose
     * screen as threadId.
     */
    private String messageId;

    private String sessionId;
    private String sessionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_thread);

        SharedPreferences prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);

        authToken = prefs.getString("token", null);
        sessionName = prefs.getString("sessNm", null);
        sessionId = prefs.getString("sessId", null);

        messageId = getIntent().getStringExtra("mId");

        // Only the token and session values are checked here; no user id is read on this screen.
        if (authToken == null || sessionId == null || sessionName == null) {
            Toast.makeText(getApplicationContext(), "Please login first to proceed", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, ConsultLoginActivity.class));
            finish();
        } else if (messageId == null || messageId.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Something unexpected occurred", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, MyMessagesActivity.class));
            finish();
        } else {

            // Events are sent only after both checks pass.
            sendAnalyticsEvent("MsgThreadLoaded", null, false);
            sendTrackingEvent("MsgThreadLoaded", "MyMessages", prefs.getString("gid", null), null);

            setupNavigationDrawer();
            setupToolbarTitle("Messages");

            recyclerView = (RecyclerView) findViewById(R.id.msg_thread_rv);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Tells the recycler that its own size does not depend on the adapter contents.
            recyclerView.setHasFixedSize(true);

            String messageListJson = getIntent().getStringExtra("msgList");
            // A non-empty msgList extra is shown as the current thread and the network call is
            // skipped.
            if (messageListJson == null || messageListJson.isEmpty()) {
                loadThread();
            } else {
                Gson gson = new Gson();
                // The TypeToken keeps the generic element type, so Gson builds Reading objects
                // rather than generic maps.
                threads = gson.fromJson(messageListJson, new TypeToken<LinkedList<Reading>>() {
                }.getType());

                adapter = new MessageThreadAdapter(this, threads);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    // Fetches the messages of this thread from the server.
    private void loadThread() {
        RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        // messageId fills the threadUrl format template.
        String url = String.format(ApiUrls.threadUrl, messageId);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        hideProgressDialog();
                        if (response != null) {

                            // A parse failure yields an empty or partial list, and that list is
                            // still displayed.
                            threads = MessageParser.parseMessages(getApplicationContext(), response);

                            // Each successful fetch sets a new adapter rather than updating the
                            // old one.
                            adapter = new MessageThreadAdapter(getBaseContext(), threads);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressDialog();

                        // Status handling matches the compose screen: 401 and 406 show the server
                        // body, and 403 calls handleTokenExpired while keeping this default text.
                        String message = "Could not retrieve threads for this message";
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

                            Log.i(getClass().getName(), "Get threads for a message error: " + responseBody);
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

        // A single attempt with a 30-second timeout; with zero retries the backoff multiplier has
        // no effect.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        queue.add(jsObjRequest);
        showProgressDialog("Getting messages...");
    }


    /**
     * Passing threadId puts the compose screen in reply mode. This screen stays on the stack, and
     * a successful reply returns to it through FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void onReplyFabPressed(View view) {
        sendAnalyticsEvent("MsgReplyFab", null, false);
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("threadId", messageId);
        startActivity(intent);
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
        return true;
    }
}
