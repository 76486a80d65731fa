/*
 * Turns a server response into a list of Reading objects, one for each entry in
 * messages_dtl.user_messages. On a server-flagged exception or malformed JSON it shows a toast and
 * returns what it has gathered so far, possibly nothing.
 */
package hk.torratix.consult.message;

import android.content.Context;
import android.widget.Toast;

import hk.torratix.model.Reading;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {

    public static LinkedList<Reading> parseMessages(Context context, JSONObject response) {

        LinkedList<Reading> messages = new LinkedList<>();

        try {
            // messages_dtl is read before the exception flag is checked, so a response without it
            // always ends in the catch block.
            JSONObject rawMessages = response.getJSONObject("messages_dtl");
            if (response.optBoolean("exception")) {
                Toast.makeText(context, response.optString("msgs"), Toast.LENGTH_SHORT).show();
            } else {
                JSONArray rawMessageArray = rawMessages.getJSONArray("user_messages");
                for (int i = 0; i < rawMessageArray.length(); i++) {
                    JSONObject mJson = rawMessageArray.getJSONObject(i);

                    // Fields map as id to name, uId to source, body to note, subject to unit and
                    // time to timestamp. id, subject and time are required; a missing uId or body
                    // becomes an empty string.
                    Reading r = new Reading();
                    r.setName(mJson.getString("id"));
                    r.setSource(mJson.optString("uId"));
                    r.setNote(mJson.optString("body"));
                    r.setUnit(mJson.getString("subject"));
                    r.setTimestamp(mJson.getString("time"));

                    messages.add(r);
                }

            }
        } catch (JSONException e) {
            // Messages parsed before the failing element stay in the returned list.
            Toast.makeText(context, "Something unexpected occurred", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        return messages;
    }
}
