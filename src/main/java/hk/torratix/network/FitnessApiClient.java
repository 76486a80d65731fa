/*
 * Sends user data to the backend with Volley as JSON POST requests. Each method builds a JSON
 * body, creates its own request queue, queues one request and returns at once. The response or
 * error arrives later on a listener that only logs and stops that queue. uploadProfile sends a
 * UserProfile field by field, sendFeedback sends an email and a comment, and callers get no report
 * of the outcome.
 */
package hk.torratix.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import hk.torratix.api.ApiUrls;
import hk.torratix.profile2.UserProfile;

/**
 * Http API client.
 */
public class FitnessApiClient {

    /**
     * Save the user's profile on the backend.
     */
    public boolean uploadProfile(Context context, UserProfile userProfile, final String tag) {
        // A new queue is created per call and stopped in both callbacks, so its worker threads end
        // once this single request finishes.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json drops a key whose value is null, so unset text or Double fields are left
            // out of the body, while the int targets are always sent, as 0 when unset. If a put
            // throws, the exception is printed and the request still goes out with the keys added
            // so far.
            jsonObject.put("email", userProfile.getEmail());
            jsonObject.put("name", userProfile.getName());
            jsonObject.put("weightKg", userProfile.getWeightKg());
            jsonObject.put("heightCm", userProfile.getHeightCm());
            jsonObject.put("birthDate", userProfile.getBirthDate());
            jsonObject.put("goal", userProfile.getGoal());
            jsonObject.put("gender", userProfile.getGender());
            jsonObject.put("waterTargetDaily", userProfile.getWaterTargetDaily());
            jsonObject.put("stepTargetDaily", userProfile.getStepTargetDaily());
            jsonObject.put("gcmId", userProfile.getGcmId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                ApiUrls.baseUrl + "api/user/fitness/record",
                jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i(tag, "User profile created");
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener() {

                    /**
                     * Callback method that an error has been occurred with the
                     * provided error code and optional user-readable message.
                     */
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i(getClass().getName(), "Error in on response : " +volleyError.getLocalizedMessage());
                        requestQueue.stop();
                    }
                });

        requestQueue.add(request);

        // Returns true as soon as the request is queued; it does not reflect whether the server
        // accepted the profile.
        return true;
    }

    /**
     * Save the users feedback on the backend.
     */
    public void sendFeedback(Context context, String email, String comment) {
        // Uses the same one-request queue as uploadProfile, stopped by either callback.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("userFeedback", comment);

        } catch (JSONException e) {
            // On a JSON failure, the request is still posted with whatever keys were set.
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                ApiUrls.baseUrl + "api/user/fitness/feedback/save",
                jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i("FeedbackActivity", "Feedback recorded");
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener() {

                    /**
                     * Callback method that an error has been occurred with the
                     * provided error code and optional user-readable message.
                     */
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i("FeedbackActivity", "Feedback record error : " + volleyError.getLocalizedMessage());
                        requestQueue.stop();

                    }
                });

        requestQueue.add(request);
    }
}
