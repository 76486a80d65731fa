/*
 * Gets the Firebase instance token, records it under "gid" in "MyConsultPrefs" and posts it with
 * the device details to ApiUrls.userDeviceInfoUrl. onHandleIntent only asks for the token, and the
 * rest runs in the completion callback. That callback first fills the prefs and tracker fields
 * that sendTokenToServer and trackEvent read. The Volley response handler stores whether the
 * server accepted the token as "sentTknFlag" and then broadcasts REGISTRATION_COMPLETE locally;
 * the error handler only logs and tracks.
 */
package hk.torratix.consult.notification.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import hk.torratix.ParseInit;
import hk.torratix.api.ApiUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtains the Firebase instance token, stores it and sends it to the server
 * together with the device details.
 **/

public class RegistrationIntentService extends IntentService {

    /** Broadcast locally once the server has answered, with "sentTknFlag" stored. */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * The name given to super names the IntentService worker thread.
     */
    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Both stay null until the token callback sets them, so trackEvent and sendTokenToServer can
     * only run after that.
     */
    private Tracker tracker;
    private SharedPreferences prefs;
    /**
     * Returns as soon as the token request is started. The work happens in the listener, which the
     * Tasks API runs on the main thread when no executor is given.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
                                    // On failure nothing is stored or sent.
                                    if (!task.isSuccessful()) {
                                        Log.w("RegIntentService", "getInstanceId failed", task.getException());
                                        return;
                                    }
                                    // Get new Instance ID token
                                    String token = task.getResult().getToken();
                                    Log.i("RegIntentService", "GCM Registration Token received");
                                    try {
                                        // Set here, before markStep and trackEvent, because the
                                        // tracker and sendTokenToServer read these fields.
                                        prefs = getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
                                        tracker = ((ParseInit) getApplication()).getTracker();
                                        markStep("GCMRegistration");
                                        trackEvent("SendingGCMtoSvInit", "GCMRegistration", token, null);
                                        HashMap<String,String> eventParams = new HashMap<>();
                                        eventParams.put("user", token);
                                        com.analytics.logging.AnalyticsLogger.logEvent("GCMRegistrationInit", eventParams, false);

                                        // The token is stored as "gid" after the request is
                                        // queued, even when sendTokenToServer sent nothing for a
                                        // missing uid; a JSONException from building the body
                                        // skips the store.
                                        sendTokenToServer(token);
                                        prefs.edit().putString("gid", token).apply();

                                    } catch (Exception e) {
                                        // Any failure here is only logged; there is no retry.
                                        Log.d("RegIntentService", "Failed to complete token refresh", e);
                                    }catch (IllegalAccessError e) {
                                        e.printStackTrace();
                                    }}});
    }

    private void sendTokenToServer(String token) throws JSONException {

        JSONObject gcmIDJson = new JSONObject();
        // A missing uid reads as 0 and stops the send. "ap_vc" falls back to the installed version
        // code, which is computed on every call even when a value is stored.
        final long userId = prefs.getLong("uid", 0);
        final int serviceId = prefs.getInt("sv_id", 0);
        final int appVc = prefs.getInt("ap_vc", getAppVersionCode());

        if(userId == 0L) {
            return;
        }

        // The body keys are fixed; device id and OS version come back as "" rather than null
        // because org.json removes a key put with null.
        gcmIDJson.put("gcm_id", token);
        gcmIDJson.put("user_id", userId);
        gcmIDJson.put("device_id", getAndroidDeviceId());
        gcmIDJson.put("platform", "Android");
        gcmIDJson.put("platform_version", getOsVersion());
        gcmIDJson.put("app_version", appVc);

        final HashMap<String,String> eventParams = new HashMap<>();
        eventParams.put("user", token);

        final RequestQueue queue = ((ParseInit) getApplication()).getRequestQueue();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, ApiUrls.userDeviceInfoUrl, gcmIDJson, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A null response writes no flag and sends no broadcast.
                        if(response != null) {
                            try {
                                trackEvent("SendingGCMtoSvResponse", "GCMRegistration", prefs.getString("gid", null), userId);
                                com.analytics.logging.AnalyticsLogger.logEvent("GCMRegistrationResponse", eventParams, false);
                                // A missing or JSON-null "status" counts as a failure, as does
                                // false.
                                boolean rStatus = false;
                                if(!response.isNull("status")) {
                                    rStatus = response.getBoolean("status");
                                }
                                if(rStatus) {
                                    com.analytics.logging.AnalyticsLogger.logEvent("GCMRegistrationResponseSuccess", eventParams, false);
                                    trackEvent("SendingGCMtoSvResponseSuccess", "GCMRegistration", prefs.getString("gid", null), userId);
                                } else {
                                    com.analytics.logging.AnalyticsLogger.logEvent("GCMRegistrationResponseFail", eventParams, false);
                                    trackEvent("SendingGCMtoSvResponseFail", "GCMRegistration", prefs.getString("gid", null), userId);
                                }
                                // The flag is stored before the broadcast, so receivers of
                                // REGISTRATION_COMPLETE can read it; both happen for success and
                                // for a false status.
                                prefs.edit().putBoolean("sentTknFlag", rStatus).apply();
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(REGISTRATION_COMPLETE));
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }}, new Response.ErrorListener() {
                    // Timeouts and HTTP errors land here; no flag is written and nothing is
                    // broadcast.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        trackEvent("SendingGCMtoSvFailure", "GCMRegistration", prefs.getString("gid", null), userId);
                        com.analytics.logging.AnalyticsLogger.logEvent("GCMRegistrationFail", eventParams, false);
                        Log.i(getClass().getName(), "GCM info update error : " + error.getLocalizedMessage());
                    }
                }) {
            // The same version code as the body goes out as App-Version, and "sv_id" as
            // service-id, with 0 when unset.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Version", String.valueOf(appVc));
                headers.put("platform", "Android");
                headers.put("service-id", String.valueOf(serviceId));

                return headers;
            }
        };
        // The first timeout is 30 s with one retry, and a multiplier of 1.0 grows the timeout by
        // its own size, so the retry waits 60 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(jsObjRequest);
    }
    public String getAndroidDeviceId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if(androidId != null) {
            return androidId;
        } else {
            return "";
        }
    }

    public String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        if(release != null) {
            return release;
        } else {
            return "";
        }
    }

    /**
     * The value is set only when given; the token callback passes null and the response handlers
     * pass the user id.
     */
    public void trackEvent(String action, String category, String label, Long value) {
        if(value == null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        } else {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value.longValue())
                    .build());
        }
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public int getAppVersionCode() {
        int appVc = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVc = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVc;
    }

    /**
     * Does nothing, so calls to it have no effect.
     */
    public void markStep(String label) {
    }

}
