/*
 * Part of the stand-in for the app's servers: the consult account paths: sign-up, login, password, picture (and Facebook Graph's profile pictures), service choice, registration and profile, push device, counsellor and calls, and the dashboards (summary, version, day tracker, tracker data).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stores on each account (server.users): "password", "provider" (third-party logins), "name",
 * "user_phone", "user_image", "ref_code", "service_id", "counsellor_id", "profile" (the registration
 * form as the app sent it) and "is_profile_filled". The plan comes from PaymentRoutes: the account's
 * "paid_until" (epoch seconds) and its paid orders.
 */
public class ConsultUserRoutes {

    /** Profile picture bytes by user id, served at the account's "user_image" address. */
    public final Map<Long, byte[]> pictures = new ConcurrentHashMap<>();
    /** The last push device record (gcm_id, device_id, platform...) by user id. */
    public final Map<Long, JsonObject> devices = new ConcurrentHashMap<>();
    /** Ratings by counsellor id, then by user id. */
    public final Map<Long, Map<Long, Double>> ratings = new ConcurrentHashMap<>();

    private static final long DAY = 86400;
    private static final String[][] ROWS = {{"Gender", "gender"}, {"Date of Birth", "dob"},
            {"Current Weight", "current_weight"}, {"Target Weight", "target_weight"}, {"Goal", "goal_bb"},
            {"Workout", "workout"}, {"Activeness", "activeness"}, {"Diet Preference", "diet_pref"}};
    private final StubServer server;

    /** A route for the signed-in user whose id is the {uid} path part (field null) or the body field; others get 403. */
    private abstract class Own implements StubServer.Handler {
        private final String field;

        Own(String field) {
            this.field = field;
        }

        @Override
        public Object handle(StubServer.Request request) throws Exception {
            JsonObject user = server.signedIn(request, field == null ? request.param("uid") : request.string(field));
            if (user == null) return StubServer.forbidden();
            return answer(user, user.get("user_id").getAsLong(), request);
        }

        abstract Object answer(JsonObject user, long id, StubServer.Request request) throws Exception;
    }

    ConsultUserRoutes(final StubServer server) {
        this.server = server;
        server.route("POST", "/api/consult/signup", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                String email = request.string("email"), password = request.string("password");
                if (email == null || password == null) return new StubServer.Reply(406, "Email and password are required");
                if (server.userByEmail(email) != null) return new StubServer.Reply(406, "Account already exists");
                JsonObject user = newUser(email);
                user.addProperty("password", password);
                return account(user);
            }
        });
        server.route("POST", "/api/consult/login", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                String username = request.string("username"), provider = request.string("provider"), password = request.string("password");
                JsonObject user = username == null ? null : server.userByEmail(username);
                if ("true".equals(request.string("third_party"))) {
                    if (username == null || provider == null) return new StubServer.Reply(401, "Could not sign in with this account");
                    if (user == null) user = newUser(username);
                    user.addProperty("provider", provider);
                    if (str(user, "name") == null) user.addProperty("name", request.string("name"));
                } else if (user == null || password == null || !password.equals(str(user, "password"))) {
                    return new StubServer.Reply(401, "Invalid email or password");
                }
                server.newSession(user);
                return account(user);
            }
        });
        server.route("POST", "/api/consult/password/reset", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                String email = request.string("name");
                if (email == null || server.userByEmail(email) == null) return new StubServer.Reply(406, email + " is not registered with us");
                return obj("status", true);
            }
        });
        server.route("POST", "/api/consult/user/picture", new Own("user_id") {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                byte[] bytes = Base64.getMimeDecoder().decode(request.string("file"));
                if (bytes.length != request.body.get("filesize").getAsInt()) {
                    return new StubServer.Reply(406, "The picture did not arrive whole. Please try again");
                }
                pictures.put(id, bytes);
                user.addProperty("user_image", server.baseUrl() + "api/consult/user/" + id + request.string("target_uri"));
                return obj("user_image", user.get("user_image"));
            }
        });
        server.route("GET", "/api/consult/user/{uid}/pictures/{name}", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                byte[] bytes = pictures.get(Long.parseLong(request.param("uid")));
                return bytes != null ? bytes : new StubServer.Reply(404, StubServer.error("No picture"));
            }
        });
        // Facebook Graph's profile picture of a user: a small square in a colour made from the id.
        server.route("GET", "/graph/{id}/picture", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) throws Exception {
                // Facebook Graph's picture edge gives the person's real profile photo, normally by
                // redirecting to it, and sizes it by its type, width and height parameters. This
                // stub reads no query parameter: for any id it answers 200 with a 200x200 JPEG
                // whose colour comes from the id string's hashCode, so the same id always gets the
                // same picture.
                BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(new Color(request.param("id").hashCode()));
                graphics.fillRect(0, 0, 200, 200);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                return out.toByteArray();
            }
        });
        server.route("POST", "/api/consult/user/service", new Own("uid") {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                int service = request.body.get("service_id").getAsInt();
                JsonArray fit = new JsonArray();
                for (JsonElement c : seed("counsellors").getAsJsonArray()) {
                    if (c.getAsJsonObject().get("service_id").getAsInt() == service) fit.add(c);
                }
                if (fit.size() == 0) return new StubServer.Reply(406, "Unknown service");
                user.addProperty("service_id", service);
                user.add("counsellor_id", fit.get((int) (id % fit.size())).getAsJsonObject().get("uid"));
                user.addProperty("is_profile_filled", filled(user));
                return obj("service_id", service);
            }
        });
        server.route("GET", "/api/consult/profile/options/{form}", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.signedIn(request);
                if (user == null) return StubServer.forbidden();
                JsonElement options = seed("profile_options").getAsJsonObject().get(request.param("form"));
                if (options == null) return new StubServer.Reply(406, "No such form");
                options.getAsJsonObject().addProperty("is_target_wgt", num(user, "service_id") == 1);
                return obj("profile_dtl", options);
            }
        });
        server.route("GET", "/api/consult/user/{uid}/profile", new Own(null) {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                JsonObject reply = state(user), p = user.getAsJsonObject("profile"), rows = null, form = null;
                if (p != null) {
                    form = p.deepCopy();
                    form.add("user_phone", user.get("user_phone"));
                    form.add("current_weight_bb", p.get("current_weight"));
                    form.add("diet_preference", p.get("diet_pref"));
                    form.add("diet_preference_bb", p.get("diet_pref"));
                    String[] dob = String.valueOf(str(p, "dob")).split("-");
                    form.addProperty("dob", dob.length == 3 ? dob[2] + "/" + dob[1] + "/" + dob[0] : null);
                    rows = new JsonObject();
                    for (String[] row : ROWS) {
                        if (str(form, row[1]) != null && !str(form, row[1]).isEmpty()) rows.add(row[0], form.get(row[1]));
                    }
                    if (str(p, "height") != null) rows.addProperty("Height", str(p, "height") + "' " + str(p, "height_inch") + "\"");
                }
                reply.add("name", user.get("name"));
                reply.add("user_image", user.get("user_image"));
                reply.add("user_phone", user.get("user_phone"));
                reply.add("profile", rows);
                reply.add("user-profile", form);
                return reply;
            }
        });
        server.route("POST", "/api/consult/user/profile", new Own("user_id") {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                JsonObject p = request.body.deepCopy();
                p.remove("user_id");
                user.add("profile", p);
                user.add("name", p.get("name"));
                user.add("user_phone", p.get("phone"));
                user.addProperty("is_profile_filled", filled(user));
                return obj("is_profile_filled", user.get("is_profile_filled"));
            }
        });
        server.route("POST", "/api/consult/user/phone", new Own("user_id") {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                user.addProperty("user_phone", request.string("phone"));
                return obj("status", request.string("phone") != null);
            }
        });
        server.route("POST", "/api/consult/user/device", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.user(request.string("user_id"));
                if (user == null) return new StubServer.Reply(406, "Unknown user");
                devices.put(user.get("user_id").getAsLong(), request.body);
                return obj("status", true);
            }
        });
        server.route("GET", "/api/consult/user/{uid}/counsellor", new Own(null) {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                JsonObject reply = state(user);
                for (JsonElement c : seed("counsellors").getAsJsonArray()) {
                    if (c.getAsJsonObject().get("uid").getAsLong() != num(user, "counsellor_id")) continue;
                    for (Map.Entry<String, JsonElement> field : c.getAsJsonObject().entrySet()) reply.add(field.getKey(), field.getValue());
                    reply.addProperty("rating", ratings.getOrDefault(num(user, "counsellor_id"), Collections.<Long, Double>emptyMap()).values()
                            .stream().mapToDouble(Double::doubleValue).average().orElse(c.getAsJsonObject().get("rating").getAsDouble()));
                }
                return reply;
            }
        });
        server.route("POST", "/api/consult/counsellor/rating", new Own("user_id") {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                long counsellor = request.body.get("entity_id").getAsLong();
                if (num(user, "counsellor_id") != counsellor) return new StubServer.Reply(406, "You can rate only your own counsellor");
                ratings.putIfAbsent(counsellor, new ConcurrentHashMap<Long, Double>());
                ratings.get(counsellor).put(id, request.body.get("rating").getAsDouble());
                return obj("status", true);
            }
        });
        server.route("GET", "/api/consult/user/{uid}/calls", new Own(null) {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                JsonArray calls = new JsonArray();
                for (PaymentRoutes.Order order : paid(id)) {
                    for (long t = order.expiresAt - order.pkg.get("duration_days").getAsLong() * DAY; t < order.expiresAt; t += 7 * DAY) {
                        calls.add(obj("date_time", t, "has_passed", t < now() ? 1 : 0));
                    }
                }
                return obj("calls", calls);
            }
        });
        server.route("GET", "/api/consult/user/{uid}/summary", new Own(null) {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                JsonObject reply = state(user), p = profile(user), buddy = seed("buddy").getAsJsonObject();
                JsonObject weight = server.days.weightOn(id, DayRoutes.dayStart(now()));
                long left = num(user, "paid_until") - now();
                List<PaymentRoutes.Order> paid = paid(id);
                reply.add("profile", obj("image", user.get("user_image"), "gender", p.get("gender"),
                        "name", str(user, "name") == null ? "" : str(user, "name"),
                        "plan_name", paid.isEmpty() ? "No active plan" : paid.get(paid.size() - 1).pkg.get("pkg_name"),
                        "current_weight", weight.get("current"), "target_weight", weight.get("target"),
                        "goal", p.get("goal_bb"), "plan_days_left", left > 0 ? (left + DAY - 1) / DAY : null));
                reply.add("widgets", seed("widgets"));
                reply.add("content", seed("content"));
                buddy.addProperty("share_msg", String.format(str(buddy, "share_msg"), str(user, "ref_code")));
                reply.add("buddy", buddy);
                return reply;
            }
        });
        server.route("GET", "/api/consult/user/{uid}/day/{day}", new Own(null) {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                long day = DayRoutes.dayStart(Long.parseLong(request.param("day")));
                JsonObject reply = state(user);
                reply.add("diet", server.days.dietOn(id, day));
                reply.add("exercise", server.days.exerciseOn(id, day));
                reply.add("weight", server.days.weightOn(id, day));
                reply.add("water", server.days.waterOn(id, day));
                return reply;
            }
        });
        server.route("GET", "/api/consult/user/{uid}/trackers/{start}/{end}", new Own(null) {
            @Override
            Object answer(JsonObject user, long id, StubServer.Request request) {
                long today = DayRoutes.dayStart(now());
                JsonObject reply = state(user), weight = server.days.weightOn(id, today);
                JsonArray weights = new JsonArray(), water = new JsonArray(), diet = new JsonArray(), burnt = new JsonArray();
                long end = Long.parseLong(request.param("end"));
                for (long day = DayRoutes.dayStart(Long.parseLong(request.param("start"))); day <= end; day = DayRoutes.dayStart(day + DAY * 3 / 2)) {
                    String date = Instant.ofEpochSecond(day).atZone(ZoneId.systemDefault()).toLocalDate().toString();
                    List<DayRoutes.Log> logs = server.days.weightLogs.getOrDefault(id, Collections.<Long, List<DayRoutes.Log>>emptyMap()).get(day);
                    weights.add(obj("date", date, "weight", logs == null || logs.isEmpty() ? null : logs.get(logs.size() - 1).value));
                    water.add(obj("date", date, "quantity", server.days.waterOn(id, day).get("current")));
                    JsonObject cal = server.days.dietOn(id, day), exercise = server.days.exerciseOn(id, day);
                    diet.add(obj("date", date, "cal", cal.get("current"), "cal_target", cal.get("target")));
                    burnt.add(obj("date", date, "cal", exercise.get("current"), "cal_burnt_target", exercise.get("target")));
                }
                reply.add("field_goal_bb", seed("profile_options").getAsJsonObject().getAsJsonObject("1").get("field_goal_bb"));
                reply.add("user_details", obj("starting_weight", weight.get("starting_weight")));
                reply.add("current_goal_bb", profile(user).get("goal_bb"));
                reply.add("weight_target", weight.get("target"));
                reply.add("water_target", server.days.waterOn(id, today).get("target"));
                reply.add("weight_data", weights);
                reply.add("water_data", water);
                reply.add("cal_data", diet);
                reply.add("cal_burnt", burnt);
                reply.add("widgets", seed("widgets"));
                reply.add("banner_data", seed("banners"));
                return reply;
            }
        });
        server.route("GET", "/api/consult/app/{platform}/version", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                return obj("app_data", seed("versions").getAsJsonObject().get(request.param("platform")));
            }
        });
    }

    /** A new account with its referral code (the form MessageRoutes makes for older accounts). */
    private JsonObject newUser(String email) {
        JsonObject user = server.newUser(email);
        user.addProperty("ref_code", "FIT" + user.get("user_id").getAsLong());
        return user;
    }

    /** The sign-up and login reply: the session and the account fields the app keeps. */
    private JsonObject account(JsonObject user) {
        JsonObject reply = obj("username", user.get("email"), "user_mail", user.get("email"), "is_logged_in", filled(user));
        for (String key : new String[]{"token", "session_name", "session_id", "user_id", "service_id", "counsellor_id",
                "user_phone", "ref_code", "user_image", "name"}) {
            reply.add(key, user.get(key));
        }
        return reply;
    }

    /** is_profile_filled and the plan state: a plan is running until "paid_until", expired after it. */
    /** The user's profile and plan flags, as every consult screen reads them. */
    static JsonObject state(JsonObject user) {
        long until = num(user, "paid_until");
        return obj("is_profile_filled", filled(user), "is_service_provided", until > now(),
                "is_plan_expired", until > 0 && until <= now(), "payment_status", until > 0);
    }

    /** The user's paid orders by end: each pays for the duration_days before its expiresAt. */
    private List<PaymentRoutes.Order> paid(long id) {
        List<PaymentRoutes.Order> paid = new ArrayList<>();
        for (PaymentRoutes.Order order : server.payment.orders.getOrDefault(id, Collections.<PaymentRoutes.Order>emptyList())) {
            int at = paid.size();
            while (at > 0 && paid.get(at - 1).expiresAt > order.expiresAt) at--;
            if (order.paid) paid.add(at, order);
        }
        return paid;
    }

    /** True once the registration form holds every field the service needs. */
    private static boolean filled(JsonObject user) {
        JsonObject p = user.getAsJsonObject("profile");
        for (String key : new String[]{"name", "gender", "dob", "height", "current_weight", "phone",
                num(user, "service_id") == 1 ? "target_weight" : "goal_bb"}) {
            if (p == null || str(p, key) == null || str(p, key).trim().isEmpty()) return false;
        }
        return true;
    }

    private static JsonObject profile(JsonObject user) {
        return user.has("profile") ? user.getAsJsonObject("profile") : new JsonObject();
    }

    /** A fresh copy of a seed entry, with "{base}" in its addresses set to this server. */
    private JsonElement seed(String key) {
        return JsonParser.parseString(server.seed.getAsJsonObject("consult").get(key).toString().replace("{base}", server.baseUrl()));
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], StubServer.GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
