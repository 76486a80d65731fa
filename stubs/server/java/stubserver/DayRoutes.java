/*
 * Part of the stand-in for the app's servers: the consult day screens' paths (diet, exercise, water and weight plans, logs, targets and histories) and the Fitbit web API paths the app calls.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DayRoutes {

    /** A water (ml) or weight (kg) log at a time in epoch seconds. */
    public static class Log {
        public final long id;
        public final double value;
        public final long time;

        Log(long id, double value, long time) {
            this.id = id;
            this.value = value;
            this.time = time;
        }
    }

    /** Diet and exercise compliance (1 complied, 0 not) by user id, day start and plan item id. */
    public final Map<Long, Map<Long, Map<Long, Integer>>> compliance = new ConcurrentHashMap<>();
    /** Logs by user id and day start (epoch seconds of local midnight), in time order. */
    public final Map<Long, Map<Long, List<Log>>> waterLogs = new ConcurrentHashMap<>();
    public final Map<Long, Map<Long, List<Log>>> weightLogs = new ConcurrentHashMap<>();
    /** Water target (ml) and target weight (kg) by user id. */
    public final Map<Long, Integer> waterTargets = new ConcurrentHashMap<>();
    public final Map<Long, Double> weightTargets = new ConcurrentHashMap<>();
    /** Fitbit data by Fitbit user id, resource ("weight", "caloriesIn", "activityCalories", "water") and yyyy-MM-dd. */
    public final Map<String, Map<String, NavigableMap<String, Double>>> fitbit = new ConcurrentHashMap<>();

    private final StubServer server;
    private final JsonObject seed;
    private final AtomicLong lastLogId = new AtomicLong();

    /** A consult route for the signed-in user; 403 without a session or for another user's id (path uid or body user_id). */
    private abstract class UserHandler implements StubServer.Handler {
        @Override
        public Object handle(StubServer.Request request) {
            String id = request.params.containsKey("uid") ? request.param("uid") : request.string("user_id");
            JsonObject user = id == null ? server.signedIn(request) : server.signedIn(request, id);
            if (user == null) {
                return StubServer.forbidden();
            }
            return handle(user, user.get("user_id").getAsLong(), request);
        }

        abstract Object handle(JsonObject user, long userId, StubServer.Request request);
    }

    /** A Fitbit route: 401 without an "Authorization: Bearer <token>" header. */
    private abstract class FitbitHandler implements StubServer.Handler {
        @Override
        public Object handle(StubServer.Request request) {
            String auth = request.header("Authorization");
            // The Fitbit web API checks that the bearer token is valid, unexpired and allowed to
            // read the requested user. This stub accepts any non-empty token for any {user} path
            // value.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                return new StubServer.Reply(401, StubServer.error("Access token invalid or missing"));
            }
            return handle(request.param("user"), request);
        }

        abstract Object handle(String user, StubServer.Request request);
    }

    DayRoutes(StubServer server) {
        this.server = server;
        seed = server.seed.getAsJsonObject("days");
        for (final String kind : new String[]{"diet", "exercise"}) {
            server.route("GET", "/api/consult/user/{uid}/" + kind + "/plan/{day}", new UserHandler() {
                @Override
                Object handle(JsonObject user, long userId, StubServer.Request request) {
                    return dayPlan(kind, user, userId, dayStart(Long.parseLong(request.param("day"))));
                }
            });
            server.route("POST", "/api/consult/" + kind + "/comply", new UserHandler() {
                @Override
                Object handle(JsonObject user, long userId, StubServer.Request request) {
                    return comply(kind, userId, request);
                }
            });
        }
        server.route("GET", "/api/consult/user/{uid}/diet/history/{start}/{end}", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                return history("diet", user, userId, request, "diet_list", "cal", "cal_target", "cal_consumed", "cal_avg");
            }
        });
        server.route("GET", "/api/consult/user/{uid}/water/history/{start}/{end}", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                return history("water", user, userId, request, "water_list", "quantity", "water_target", "total_water_intake", "avg_water_intake");
            }
        });
        server.route("GET", "/api/consult/user/{uid}/water/logs/{day}", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                long day = dayStart(Long.parseLong(request.param("day")));
                JsonArray groups = new JsonArray();
                for (int i = 0; i < 7; i++) {
                    long shown = addDays(day, -i);
                    JsonObject group = waterDay(userId, shown);
                    group.addProperty("date", format(shown, "EEE dd, MMM"));
                    JsonArray list = new JsonArray();
                    List<Log> logs = get(waterLogs, userId, shown, Collections.<Log>emptyList());
                    for (int j = logs.size() - 1; j >= 0; j--) {
                        list.add(logRow(logs.get(j), "val"));
                    }
                    group.add("log_list", list);
                    groups.add(group);
                }
                JsonObject answer = flags(user, waterDay(userId, day));
                answer.add("water_log", groups);
                return answer;
            }
        });
        server.route("POST", "/api/consult/water/log", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                Double quantity = positive(request.string("quantity"));
                Double time = positive(request.string("timestamp"));
                if (quantity == null || time == null) {
                    return invalid("water quantity");
                }
                if (time > now()) {
                    return new StubServer.Reply(406, "Can't log water for a time in the future");
                }
                Log log = addLog(waterLogs, userId, Math.round(quantity), time.longValue());
                JsonObject answer = waterDay(userId, dayStart(log.time));
                for (Map.Entry<String, JsonElement> field : logRow(log, "val").entrySet()) {
                    answer.add(field.getKey(), field.getValue());
                }
                answer.addProperty("status", true);
                return answer;
            }
        });
        server.route("POST", "/api/consult/water/target", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                Double quantity = positive(request.string("quantity"));
                if (quantity == null) {
                    return invalid("water target");
                }
                waterTargets.put(userId, (int) Math.round(quantity));
                return ok();
            }
        });
        server.route("POST", "/api/consult/water/delete", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                String id = request.string("water_id");
                for (Map.Entry<Long, List<Log>> day : waterLogs.getOrDefault(userId, Collections.<Long, List<Log>>emptyMap()).entrySet()) {
                    for (Log log : day.getValue()) {
                        if (String.valueOf(log.id).equals(id)) {
                            day.getValue().remove(log);
                            JsonObject answer = waterDay(userId, day.getKey());
                            answer.addProperty("status", true);
                            return answer;
                        }
                    }
                }
                return new StubServer.Reply(406, "No such water log");
            }
        });
        server.route("GET", "/api/consult/user/{uid}/weight/logs", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                List<Log> logs = weightLogs(userId);
                JsonObject answer = flags(user, new JsonObject());
                JsonArray list = new JsonArray();
                for (int i = logs.size() - 1; i >= 0; i--) {
                    list.add(logRow(logs.get(i), "weight"));
                }
                answer.add("weight_logs", list);
                Double[] weights = weights(userId, dayStart(now()));
                Double current = weights[0], target = weights[1], start = weights[2];
                Double height = positive(text(profile(userId), "height"));
                Double inch = positive(text(profile(userId), "height_inch"));
                answer.add("starting_weight", num(start));
                answer.add("current_weight", num(current));
                answer.add("target_weight", num(target));
                if (current != null) {
                    answer.add("weight_lost_gained", num(Math.abs(current - start)));
                    answer.addProperty("weight_postfix", current > start ? "kg gained" : "kg lost");
                    answer.add("weight_to_go", num(target == null ? null : Math.abs(current - target)));
                }
                if (current != null && height != null) {
                    double metres = (height * 12 + (inch == null ? 0 : inch)) * 0.0254;
                    answer.add("bmi", num(current / (metres * metres)));
                }
                return answer;
            }
        });
        server.route("POST", "/api/consult/weight/log", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                Double weight = positive(request.string("weight"));
                Double time = positive(request.string("timestamp"));
                if (weight == null || time == null) {
                    return invalid("weight");
                }
                if (time > now()) {
                    return new StubServer.Reply(406, "Can't add a weight for a time in the future");
                }
                addLog(weightLogs, userId, weight, time.longValue());
                return ok();
            }
        });
        server.route("POST", "/api/consult/weight/target", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                Double weight = positive(request.string("weight"));
                if (weight == null) {
                    return invalid("target weight");
                }
                weightTargets.put(userId, weight);
                return ok();
            }
        });
        server.route("GET", "/api/consult/user/{uid}/weight/history/{start}/{end}", new UserHandler() {
            @Override
            Object handle(JsonObject user, long userId, StubServer.Request request) {
                List<Log> logs = weightLogs(userId);
                Double[] weights = weights(userId, dayStart(now()));
                JsonObject answer = flags(user, new JsonObject());
                answer.add("weight_target", num(weights[1]));
                JsonArray list = new JsonArray();
                for (LocalDate date : dates(date(Long.parseLong(request.param("start"))), date(Long.parseLong(request.param("end"))))) {
                    List<Log> day = get(weightLogs, userId, start(date), Collections.<Log>emptyList());
                    if (!day.isEmpty()) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("date", date.toString());
                        entry.add("weight", num(day.get(day.size() - 1).value));
                        list.add(entry);
                    }
                }
                answer.add("weight_list", list);
                if (weights[0] != null) {
                    answer.add("last_weight_log", num(weights[0]));
                    answer.add("weight_change", num(weights[0] - weights[2]));
                }
                if (!logs.isEmpty()) {
                    answer.addProperty("joining_date", format(logs.get(0).time, "dd MMM yyyy"));
                }
                return answer;
            }
        });

        server.route("GET", "/fitbit/1/user/{user}/body/log/weight/date/{start}/{end}.json", new FitbitHandler() {
            @Override
            Object handle(String user, StubServer.Request request) {
                JsonArray list = new JsonArray();
                // Fitbit's weight log entries also carry logId, time, bmi and source, and the real
                // endpoint limits the date range to 31 days. This stub gives only date and weight,
                // for any range, and only for dates that have a value stored.
                for (Map.Entry<String, Double> day : fitbit(user, "weight").subMap(request.param("start"), true, request.param("end"), true).entrySet()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("date", day.getKey());
                    entry.add("weight", num(day.getValue()));
                    list.add(entry);
                }
                JsonObject answer = new JsonObject();
                answer.add("weight", list);
                return answer;
            }
        });
        for (final String path : new String[]{"foods/log/caloriesIn", "activities/activityCalories", "foods/log/water"}) {
            server.route("GET", "/fitbit/1/user/{user}/" + path + "/date/{start}/{end}.json", new FitbitHandler() {
                @Override
                Object handle(String user, StubServer.Request request) {
                    NavigableMap<String, Double> data = fitbit(user, path.substring(path.lastIndexOf('/') + 1));
                    JsonArray list = new JsonArray();
                    for (LocalDate date : dates(LocalDate.parse(request.param("start")), LocalDate.parse(request.param("end")))) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("dateTime", date.toString());
                        entry.addProperty("value", num(data.getOrDefault(date.toString(), 0.0)).getAsString());
                        list.add(entry);
                    }
                    JsonObject answer = new JsonObject();
                    answer.add(path.replace('/', '-'), list);
                    return answer;
                }
            });
        }
        server.route("POST", "/fitbit/1/user/{user}/foods/log/water.json", new FitbitHandler() {
            @Override
            Object handle(String user, StubServer.Request request) {
                String date = request.param("date");
                Double amount = positive(request.param("amount"));
                if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}") || amount == null) {
                    return new StubServer.Reply(400, StubServer.error("date (yyyy-MM-dd) and a positive amount are required"));
                }
                NavigableMap<String, Double> water = fitbit(user, "water");
                // The Fitbit water log call also takes a unit parameter and converts the amount by
                // it. This stub never reads unit, so the amount is added to the day's total
                // exactly as sent.
                water.put(date, water.getOrDefault(date, 0.0) + amount);
                JsonObject log = new JsonObject();
                log.addProperty("logId", lastLogId.incrementAndGet());
                log.add("amount", num(amount));
                JsonObject answer = new JsonObject();
                answer.add("waterLog", log);
                return new StubServer.Reply(201, answer);
            }
        });
    }

    /** The water drunk (ml) on a day and the user's target: {current, target}. */
    public JsonObject waterOn(long userId, long dayStart) {
        double current = 0;
        for (Log log : get(waterLogs, userId, dayStart, Collections.<Log>emptyList())) {
            current += log.value;
        }
        Integer target = waterTargets.get(userId);
        return pair((int) current, target != null ? target : seed.get("water_target").getAsInt());
    }

    /** The kcal of the day's complied meals and of its whole diet plan: {current, target} (0, 0 on a day with no plan). */
    public JsonObject dietOn(long userId, long dayStart) {
        return totals("diet", userId, dayStart);
    }

    /** The kcal burnt by the day's complied exercises and by its whole plan: {current, target}. */
    public JsonObject exerciseOn(long userId, long dayStart) {
        return totals("exercise", userId, dayStart);
    }

    /**
     * {current, target, starting_weight}: the last weight logged up to the end of the day (else the registration
     * form's), the target saved here (else the form's) and the form's weight (else the first log); null when unknown.
     */
    public JsonObject weightOn(long userId, long dayStart) {
        Double[] weights = weights(userId, dayStart);
        JsonObject answer = new JsonObject();
        answer.add("current", num(weights[0]));
        answer.add("target", num(weights[1]));
        answer.add("starting_weight", num(weights[2]));
        return answer;
    }

    /** All of the user's weight logs in time order. */
    public List<Log> weightLogs(long userId) {
        List<Log> all = new ArrayList<>();
        for (List<Log> day : new TreeMap<>(weightLogs.getOrDefault(userId, Collections.<Long, List<Log>>emptyMap())).values()) {
            all.addAll(day);
        }
        return all;
    }

    /** Stores a log in waterLogs or weightLogs under its day. */
    public synchronized Log addLog(Map<Long, Map<Long, List<Log>>> logs, long userId, double value, long time) {
        Log log = new Log(lastLogId.incrementAndGet(), value, time);
        List<Log> day = at(logs, userId, dayStart(time), new CopyOnWriteArrayList<Log>());
        int i = 0;
        while (i < day.size() && day.get(i).time <= time) {
            i++;
        }
        day.add(i, log);
        return log;
    }

    /** A Fitbit user's data for one resource, by yyyy-MM-dd. */
    public NavigableMap<String, Double> fitbit(String user, String resource) {
        fitbit.putIfAbsent(user, new ConcurrentHashMap<String, NavigableMap<String, Double>>());
        fitbit.get(user).putIfAbsent(resource, new ConcurrentSkipListMap<String, Double>());
        return fitbit.get(user).get(resource);
    }

    /** Local midnight of the day holding a time, both in epoch seconds. */
    public static long dayStart(long seconds) {
        return start(date(seconds));
    }

    private Double[] weights(long userId, long dayStart) {
        List<Log> logs = weightLogs(userId);
        JsonObject profile = profile(userId);
        Double current = positive(text(profile, "current_weight"));
        Double start = current != null || logs.isEmpty() ? current : Double.valueOf(logs.get(0).value);
        for (Log log : logs) {
            if (log.time < addDays(dayStart, 1)) {
                current = log.value;
            }
        }
        Double target = weightTargets.get(userId);
        return new Double[]{current, target != null ? target : positive(text(profile, "target_weight")), start};
    }

    /** The registration form the account routes keep on the account. */
    private JsonObject profile(long userId) {
        JsonObject user = server.users.get(userId);
        return user != null && user.has("profile") ? user.getAsJsonObject("profile") : new JsonObject();
    }

    /** The diet or exercise plan the seed assigns to the day's weekday, or null. */
    private JsonObject plan(String kind, long day) {
        JsonObject part = seed.getAsJsonObject(kind);
        JsonElement index = part.getAsJsonArray("week").get(date(day).getDayOfWeek().getValue() - 1);
        return index.isJsonNull() ? null : part.getAsJsonArray("plans").get(index.getAsInt()).getAsJsonObject();
    }

    private int complied(long userId, long day, long itemId) {
        Integer status = get(compliance, userId, day, Collections.<Long, Integer>emptyMap()).get(itemId);
        return status == null ? -1 : status;
    }

    private JsonObject totals(String kind, long userId, long day) {
        if (kind.equals("water")) {
            return waterOn(userId, day);
        }
        int current = 0, target = 0;
        JsonObject plan = plan(kind, day);
        if (plan != null) {
            for (JsonElement element : plan.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                int kcal = item.get(kind.equals("diet") ? "kcal" : "cal_burnt").getAsInt();
                target += kcal;
                current += complied(userId, day, item.get("id").getAsLong()) == 1 ? kcal : 0;
            }
        }
        return pair(current, target);
    }

    /** The day's figures: consumed or burnt, left, the average of the logged days in the week to it, and the target. */
    private JsonObject summary(String kind, long userId, long day) {
        String[] names = kind.equals("water") ? new String[]{"water_consumed", "water_left", "water_avg", "water_target"}
                : new String[]{kind.equals("diet") ? "cal_consumed" : "cal_burnt", "cal_left", "cal_avg", "cal_total"};
        JsonObject totals = totals(kind, userId, day);
        int current = totals.get("current").getAsInt(), target = totals.get("target").getAsInt();
        int sum = 0, logged = 0;
        for (int i = 0; i < 7; i++) {
            int value = totals(kind, userId, addDays(day, -i)).get("current").getAsInt();
            sum += value;
            logged += value > 0 ? 1 : 0;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty(names[0], current);
        answer.addProperty(names[1], Math.max(0, target - current));
        answer.addProperty(names[2], logged == 0 ? 0 : sum / logged);
        answer.addProperty(names[3], target);
        return answer;
    }

    private JsonObject waterDay(long userId, long day) {
        JsonObject answer = summary("water", userId, day);
        int target = answer.get("water_target").getAsInt();
        answer.addProperty("consumed_percent", target == 0 ? 0 : answer.get("water_consumed").getAsInt() * 100 / target);
        return answer;
    }

    private JsonObject dayPlan(String kind, JsonObject user, long userId, long day) {
        JsonObject answer = flags(user, summary(kind, userId, day));
        answer.add("plan_type", seed.get("plan_type"));
        answer.addProperty("plan_date", String.valueOf(day));
        JsonObject plan = plan(kind, day);
        answer.add("next_plan_date", JsonNull.INSTANCE);
        if (plan == null) {
            for (int i = 1; i <= 7 && answer.get("next_plan_date").isJsonNull(); i++) {
                if (plan(kind, addDays(day, i)) != null) {
                    answer.addProperty("next_plan_date", addDays(day, i));
                }
            }
            return answer;
        }
        long today = dayStart(now());
        int protein = 0, carbs = 0;
        JsonArray rows = new JsonArray();
        for (JsonElement element : plan.getAsJsonArray("items")) {
            JsonObject row = element.getAsJsonObject().deepCopy();
            int status = complied(userId, day, row.get("id").getAsLong());
            if (kind.equals("diet")) {
                row.addProperty("cmpliance", status);
                row.addProperty("icon", day > today ? 3 : status == 1 ? 2 : 1);
                row.addProperty("mShowMiss", day < today && status != 1);
                protein += row.get("protein").getAsInt();
                carbs += row.get("carbs").getAsInt();
            } else {
                row.addProperty("compliance", status);
            }
            rows.add(row);
        }
        answer.add(kind + "_list", rows);
        if (kind.equals("diet")) {
            answer.addProperty("total_protein", protein);
            answer.addProperty("total_carbs", carbs);
        } else {
            answer.add("video_id", plan.get("video_id"));
        }
        return answer;
    }

    private Object comply(String kind, long userId, StubServer.Request request) {
        Double date = positive(request.string("plan_date"));
        String status = request.string("complied");
        JsonArray ids = request.body.has("plans") ? request.body.getAsJsonArray("plans") : null;
        if (date == null || ids == null || !"1".equals(status) && !"0".equals(status)) {
            return invalid("plan date, status and plans");
        }
        long day = dayStart(date.longValue());
        if (day > dayStart(now())) {
            return new StubServer.Reply(406, "You cannot mark complied/non-complied for future dates!");
        }
        JsonObject plan = plan(kind, day);
        Set<Long> items = new HashSet<>();
        for (JsonElement item : plan == null ? new JsonArray() : plan.getAsJsonArray("items")) {
            items.add(item.getAsJsonObject().get("id").getAsLong());
        }
        for (JsonElement id : ids) {
            if (!items.contains(id.getAsLong())) {
                return new StubServer.Reply(406, "No such plan on this day: " + id);
            }
        }
        Map<Long, Integer> marks = at(compliance, userId, day, new ConcurrentHashMap<Long, Integer>());
        for (JsonElement id : ids) {
            marks.put(id.getAsLong(), Integer.parseInt(status));
        }
        JsonObject answer = summary(kind, userId, day);
        answer.addProperty("status", true);
        return answer;
    }

    /** A diet or water history: one entry a day from start to end, the totals and the average of the logged days. */
    private JsonObject history(String kind, JsonObject user, long userId, StubServer.Request request, String... names) {
        JsonArray list = new JsonArray();
        int total = 0, logged = 0, targets = 0, planned = 0;
        for (LocalDate date : dates(date(Long.parseLong(request.param("start"))), date(Long.parseLong(request.param("end"))))) {
            JsonObject totals = totals(kind, userId, start(date));
            int current = totals.get("current").getAsInt(), target = totals.get("target").getAsInt();
            JsonObject entry = new JsonObject();
            entry.addProperty("date", date.toString());
            entry.addProperty(names[1], current);
            if (kind.equals("diet")) {
                entry.addProperty("cal_target", target);
            }
            list.add(entry);
            total += current;
            logged += current > 0 ? 1 : 0;
            targets += target;
            planned += target > 0 ? 1 : 0;
        }
        JsonObject answer = flags(user, new JsonObject());
        answer.add(names[0], list);
        answer.addProperty(names[2], planned == 0 ? 0 : targets / planned);
        answer.addProperty(names[3], total);
        answer.addProperty(names[4], logged == 0 ? 0 : total / logged);
        return answer;
    }

    /** Adds the account's state to an answer: its "is_profile_filled", and its plan by "paid_until" (as the dashboards give them). */
    private static JsonObject flags(JsonObject user, JsonObject answer) {
        for (Map.Entry<String, JsonElement> flag : ConsultUserRoutes.state(user).entrySet()) {
            answer.add(flag.getKey(), flag.getValue());
        }
        return answer;
    }

    private static JsonObject logRow(Log log, String valueName) {
        JsonObject row = new JsonObject();
        row.addProperty("id", log.id);
        row.addProperty("date", format(log.time, "EEE dd, MMM"));
        row.add(valueName, num(log.value));
        row.addProperty("time", format(log.time, "hh:mm a"));
        return row;
    }

    private static JsonObject pair(int current, int target) {
        JsonObject pair = new JsonObject();
        pair.addProperty("current", current);
        pair.addProperty("target", target);
        return pair;
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        return answer;
    }

    private static StubServer.Reply invalid(String what) {
        return new StubServer.Reply(406, "Please enter a valid " + what);
    }

    /** A whole number, or one with two decimals; JSON null for null. */
    private static JsonElement num(Double value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        double rounded = Math.round(value * 100) / 100.0;
        return new JsonPrimitive(rounded == Math.rint(rounded) ? (Number) (long) rounded : (Number) rounded);
    }

    /** A positive number from text, or null. */
    private static Double positive(String text) {
        try {
            double value = Double.parseDouble(text.trim());
            return value > 0 && !Double.isInfinite(value) ? value : null;
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static <V> V get(Map<Long, Map<Long, V>> map, long userId, long day, V none) {
        Map<Long, V> days = map.get(userId);
        V value = days == null ? null : days.get(day);
        return value == null ? none : value;
    }

    private static <V> V at(Map<Long, Map<Long, V>> map, long userId, long day, V fresh) {
        map.putIfAbsent(userId, new ConcurrentHashMap<Long, V>());
        map.get(userId).putIfAbsent(day, fresh);
        return map.get(userId).get(day);
    }

    private static List<LocalDate> dates(LocalDate from, LocalDate to) {
        List<LocalDate> dates = new ArrayList<>();
        for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
            dates.add(date);
        }
        return dates;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static LocalDate date(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static long start(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static long addDays(long dayStart, int days) {
        return start(date(dayStart).plusDays(days));
    }

    private static String format(long seconds, String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).format(Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()));
    }
}
