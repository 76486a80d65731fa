/*
 * Part of the stand-in for the app's servers: the consult messages and referral paths.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MessageRoutes {

    /** Threads per user id, oldest first: {id, user_id, recipients, subject, messages[{id, uId, body, subject, time}]}. */
    public final Map<Long, List<JsonObject>> threads = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private final StubServer server;
    private final JsonObject seed;

    MessageRoutes(final StubServer server) {
        this.server = server;
        seed = server.seed.getAsJsonObject("messages");
        server.route("GET", "/api/consult/user/{uid}/messages", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.signedIn(request, request.param("uid"));
                return user == null ? StubServer.forbidden() : threadList(user);
            }
        });
        server.route("GET", "/api/consult/message/{mid}/thread", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.signedIn(request);
                if (user == null) return StubServer.forbidden();
                JsonObject thread = thread(user, request.param("mid"));
                return thread == null ? new StubServer.Reply(406, "No such message thread") : messages(thread.getAsJsonArray("messages"));
            }
        });
        server.route("POST", "/api/consult/message/new", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.signedIn(request, request.string("user_id"));
                if (user == null) return StubServer.forbidden();
                String subject = request.string("subject");
                if (subject == null || subject.trim().isEmpty() || blank(request)) {
                    return new StubServer.Reply(406, "Subject or Body cannot be blank");
                }
                JsonObject thread = new JsonObject();
                thread.addProperty("id", lastId.incrementAndGet());
                thread.add("user_id", user.get("user_id"));
                thread.addProperty("recipients", request.string("recipients"));
                thread.addProperty("subject", subject.trim());
                thread.add("messages", new JsonArray());
                add(thread, user.get("user_id").getAsString(), request.string("body"));
                List<JsonObject> list = threads.get(user.get("user_id").getAsLong());
                if (list == null) threads.put(user.get("user_id").getAsLong(), list = new ArrayList<>());
                list.add(thread);
                return threadList(user);
            }
        });
        server.route("POST", "/api/consult/message/reply", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.signedIn(request, request.string("user_id"));
                if (user == null) return StubServer.forbidden();
                JsonObject thread = thread(user, request.string("thread_id"));
                if (thread == null) return new StubServer.Reply(406, "No such message thread");
                if (blank(request)) return new StubServer.Reply(406, "Body cannot be blank");
                add(thread, user.get("user_id").getAsString(), request.string("body"));
                return messages(thread.getAsJsonArray("messages"));
            }
        });
        server.route("GET", "/api/consult/user/{uid}/reward", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.signedIn(request, request.param("uid"));
                if (user == null) return StubServer.forbidden();
                JsonObject answer = new JsonObject();
                answer.add("reward", reward(user));
                return answer;
            }
        });
        server.route("POST", "/api/consult/referral", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.signedIn(request, request.string("user_id"));
                if (user == null) return StubServer.forbidden();
                JsonObject referrer = null;
                for (JsonObject other : server.users.values()) {
                    if (refCode(other).equalsIgnoreCase(String.valueOf(request.string("ref_code")).trim())) referrer = other;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("status", false);
                if (referrer == null) {
                    answer.addProperty("msg", "Invalid referral code");
                } else if (referrer == user) {
                    answer.addProperty("msg", "You cannot use your own referral code");
                } else if (user.has("referrer_id")) {
                    answer.addProperty("msg", "You have already entered a referral code");
                } else {
                    user.add("referrer_id", referrer.get("user_id"));
                    PaymentRoutes.addPoints(user, seed.get("referee_points").getAsLong());
                    PaymentRoutes.addPoints(referrer, seed.get("referrer_points").getAsLong());
                    answer.addProperty("status", true);
                    answer.addProperty("msg", "Referral code applied: you got " + seed.get("referee_points").getAsLong() + " reward points");
                    answer.add("reward", reward(user));
                }
                return answer;
            }
        });
        // The FAQ and terms pages that the referral URLs point at.
        server.route("GET", "/api/consult/referral/page/{page}", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonElement page = seed.getAsJsonObject("pages").get(request.param("page"));
                return page == null ? new StubServer.Reply(404, "No such page") : page.getAsString();
            }
        });
    }

    /** For tests only: the counsellor's reply in a thread (null for no such thread). */
    public JsonObject counsellorReply(long threadId, String body) {
        for (List<JsonObject> list : threads.values()) {
            for (JsonObject thread : list) {
                if (thread.get("id").getAsLong() == threadId) return add(thread, thread.get("recipients").getAsString(), body);
            }
        }
        return null;
    }

    private JsonObject thread(JsonObject user, String id) {
        List<JsonObject> list = threads.get(user.get("user_id").getAsLong());
        if (list != null) {
            for (JsonObject thread : list) {
                if (thread.get("id").getAsString().equals(id)) return thread;
            }
        }
        return null;
    }

    private static boolean blank(StubServer.Request request) {
        return request.string("body") == null || request.string("body").trim().isEmpty();
    }

    private static JsonObject add(JsonObject thread, String sender, String body) {
        JsonArray messages = thread.getAsJsonArray("messages");
        JsonObject message = new JsonObject();
        message.addProperty("id", thread.get("id").getAsString() + "-" + (messages.size() + 1));
        message.addProperty("uId", sender);
        message.addProperty("body", body.trim());
        message.add("subject", thread.get("subject"));
        message.addProperty("time", new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date()));
        messages.add(message);
        return message;
    }

    /** The user's threads, newest first, each as its last message under the thread id. */
    private JsonObject threadList(JsonObject user) {
        JsonArray rows = new JsonArray();
        List<JsonObject> list = threads.get(user.get("user_id").getAsLong());
        for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
            JsonArray messages = list.get(i).getAsJsonArray("messages");
            JsonObject row = messages.get(messages.size() - 1).getAsJsonObject().deepCopy();
            row.add("id", list.get(i).get("id"));
            rows.add(row);
        }
        return messages(rows);
    }

    private static JsonObject messages(JsonArray list) {
        JsonObject dtl = new JsonObject();
        dtl.add("user_messages", list);
        JsonObject answer = new JsonObject();
        answer.add("messages_dtl", dtl);
        answer.addProperty("exception", false);
        return answer;
    }

    /** The user's referral code ("ref_code"), made on first use. */
    private static String refCode(JsonObject user) {
        if (!user.has("ref_code") || user.get("ref_code").isJsonNull()) user.addProperty("ref_code", "FIT" + user.get("user_id").getAsLong());
        return user.get("ref_code").getAsString();
    }

    private JsonObject reward(JsonObject user) {
        JsonObject reward = new JsonObject();
        reward.addProperty("ref_code", refCode(user));
        reward.addProperty("available_reward_points", PaymentRoutes.points(user));
        JsonObject referrer = user.has("referrer_id") ? server.users.get(user.get("referrer_id").getAsLong()) : null;
        reward.add("referrer", referrer == null ? JsonNull.INSTANCE : friend(referrer));
        JsonArray paid = new JsonArray(), unpaid = new JsonArray();
        for (JsonObject other : server.users.values()) {
            if (other.has("referrer_id") && other.get("referrer_id").equals(user.get("user_id"))) {
                (other.has("paid_until") ? paid : unpaid).add(friend(other));
            }
        }
        reward.addProperty("number_of_referrals", paid.size() + unpaid.size());
        reward.add("referred_unpaid_users", unpaid);
        reward.add("referred_paid_users", paid);
        reward.addProperty("share_message", String.format(seed.get("share_message").getAsString(), refCode(user)));
        for (String key : new String[]{"referral_faq_url", "referral_tnc_url", "referral_banner"}) {
            reward.addProperty(key, seed.get(key).getAsString().replace("{base}", server.baseUrl()));
        }
        return reward;
    }

    /** A referred friend or the referrer: name, picture, and from the profile gender, goal and the weight still to go. */
    private static JsonObject friend(JsonObject user) {
        JsonObject friend = new JsonObject(), p = user.has("profile") ? user.getAsJsonObject("profile") : new JsonObject();
        friend.add("name", user.has("name") && !user.get("name").isJsonNull() ? user.get("name") : user.get("email"));
        friend.add("img", user.get("user_image"));
        friend.add("gender", p.get("gender"));
        Double current = weight(p, "current_weight"), target = weight(p, "target_weight");
        long toGo = current == null || target == null ? 0 : Math.round(Math.abs(current - target));
        friend.addProperty("target_remaining", toGo);
        friend.addProperty("target_remaining_text", current == null || target == null ? null : toGo + " kg to go");
        friend.add("goal", p.has("goal_bb") ? p.get("goal_bb") : target == null ? JsonNull.INSTANCE : new JsonPrimitive("Target " + p.get("target_weight").getAsString() + " kg"));
        return friend;
    }

    private static Double weight(JsonObject profile, String key) {
        try {
            return profile.get(key).getAsDouble();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
