/*
 * Part of the stand-in for the app's servers: the consult plans and payment paths (packages, orders, address, coupons, reward points, initiate and success) and the payment gateway page, a billing stand-in that answers unpaid.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PaymentRoutes {

    /** One order of a package: its price less the coupon discount and the reward points used. */
    public static class Order {
        public final long id, userId;
        public final JsonObject pkg;
        public String couponCode = "", couponMsg = "", address, txnid;
        public long discount, reward, enrolledAt, expiresAt;
        public boolean paid;

        public Order(long id, long userId, JsonObject pkg) {
            this.id = id;
            this.userId = userId;
            this.pkg = pkg;
        }

        public long price() {
            return pkg.get("price").getAsLong();
        }

        public long amount() {
            return price() - discount - reward;
        }
    }

    /** Orders per user id, oldest first. */
    public final Map<Long, List<Order>> orders = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private final StubServer server;
    private final JsonObject seed;
    private volatile boolean gatewayPays;

    PaymentRoutes(final StubServer server) {
        this.server = server;
        seed = server.seed.getAsJsonObject("payment");
        server.route("GET", "/api/consult/service/{sid}/user/{uid}/packages", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.signedIn(request, request.param("uid"));
                if (user == null) return StubServer.forbidden();
                JsonObject answer = new JsonObject();
                answer.addProperty("is_profile_filled", profileFilled(user));
                answer.add("packages", new JsonArray());
                for (JsonElement pkg : seed.getAsJsonArray("packages")) {
                    if (pkg.getAsJsonObject().get("service_id").getAsString().equals(request.param("sid"))) {
                        answer.getAsJsonArray("packages").add(pkg);
                    }
                }
                Order plan = null, other = null;
                for (Order order : orders(user)) {
                    if (!order.paid) continue;
                    if (!order.pkg.get("service_id").getAsString().equals(request.param("sid"))) other = order;
                    else if (plan == null || order.expiresAt > plan.expiresAt) plan = order;
                }
                long now = now();
                JsonObject dtl = null;
                if (plan != null) {
                    dtl = new JsonObject();
                    dtl.add("pkg_name", plan.pkg.get("pkg_name"));
                    dtl.add("image_url", plan.pkg.get("image_url"));
                    dtl.addProperty("orderAmt", plan.amount());
                    dtl.addProperty("enrollment_dt", plan.enrolledAt);
                }
                answer.add("order_dtl", dtl == null ? JsonNull.INSTANCE : dtl);
                answer.addProperty("plans_message", plan == null && other != null
                        ? "Your plan " + other.pkg.get("pkg_name").getAsString() + " is for another service" : null);
                answer.addProperty("is_service_provided", plan != null && plan.expiresAt > now);
                answer.addProperty("is_plan_expired", plan != null && plan.expiresAt <= now);
                answer.addProperty("payment_status", plan != null);
                answer.addProperty("expiry_date", plan == null ? 0 : plan.expiresAt);
                return answer;
            }
        });
        server.route("GET", "/api/consult/user/{uid}/package/{pid}/order", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject user = server.signedIn(request, request.param("uid"));
                if (user == null) return StubServer.forbidden();
                JsonObject pkg = null;
                for (JsonElement p : seed.getAsJsonArray("packages")) {
                    if (p.getAsJsonObject().get("id").getAsString().equals(request.param("pid"))) pkg = p.getAsJsonObject();
                }
                if (pkg == null) return new StubServer.Reply(406, "No such package");
                if (!profileFilled(user)) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("is_profile_filled", false);
                    return answer;
                }
                Order order = null;
                for (Order o : orders(user)) {
                    if (!o.paid && o.pkg == pkg) order = o;
                }
                if (order == null) {
                    order = new Order(lastId.incrementAndGet(), user.get("user_id").getAsLong(), pkg);
                    order.address = user.has("address") ? user.get("address").getAsString() : null;
                    orders(user).add(order);
                }
                JsonObject answer = order(order, user);
                answer.addProperty("is_profile_filled", true);
                answer.add("image_url", pkg.get("image_url"));
                answer.add("pkg_name", pkg.get("pkg_name"));
                answer.add("is_add_required", pkg.get("is_add_required"));
                answer.addProperty("address", order.address);
                answer.addProperty("msg", order.couponMsg);
                return answer;
            }
        });
        server.route("POST", "/api/consult/order/address", new OrderRoute(false) {
            @Override
            Object handle(StubServer.Request request, JsonObject user, Order order) {
                String address = request.string("address");
                if (address == null || address.trim().isEmpty()) return status(false, "Address cannot be empty", null);
                order.address = address.trim();
                user.addProperty("address", order.address);
                return status(true, "Address saved", null);
            }
        });
        server.route("POST", "/api/consult/order/coupon", new OrderRoute(false) {
            @Override
            Object handle(StubServer.Request request, JsonObject user, Order order) {
                if (request.body.has("remove_coupon") && request.body.get("remove_coupon").getAsBoolean()) {
                    if (order.couponCode.isEmpty()) return status(false, "No coupon is applied", order(order, user));
                    order.couponCode = order.couponMsg = "";
                    order.discount = 0;
                    return status(true, "Coupon removed", order(order, user));
                }
                String code = String.valueOf(request.string("coupon_code")).trim().toUpperCase();
                JsonObject coupon = seed.getAsJsonObject("coupons").getAsJsonObject(code);
                if (coupon == null) return status(false, "Invalid coupon code", order(order, user));
                order.discount = coupon.has("percent") ? order.price() * coupon.get("percent").getAsLong() / 100
                        : Math.min(order.price(), coupon.get("off").getAsLong());
                order.couponCode = code;
                order.couponMsg = coupon.get("msg").getAsString();
                long excess = order.reward - (order.price() - order.discount);
                if (excess > 0) {
                    order.reward -= excess;
                    addPoints(user, excess);
                }
                return status(true, order.couponMsg, order(order, user));
            }
        });
        server.route("POST", "/api/consult/order/reward", new OrderRoute(false) {
            @Override
            Object handle(StubServer.Request request, JsonObject user, Order order) {
                if (request.body.has("use_reward") && request.body.get("use_reward").getAsBoolean()) {
                    long used = Math.min(points(user), order.amount());
                    if (used <= 0) return status(false, "No reward points to redeem", order(order, user));
                    order.reward += used;
                    addPoints(user, -used);
                    return status(true, used + " reward points redeemed", order(order, user));
                }
                if (order.reward == 0) return status(false, "No reward points are used", order(order, user));
                addPoints(user, order.reward);
                order.reward = 0;
                return status(true, "Reward points removed", order(order, user));
            }
        });
        server.route("POST", "/api/consult/order/{oid}/user/{uid}/initiate", new OrderRoute(false) {
            @Override
            Object handle(StubServer.Request request, JsonObject user, Order order) throws Exception {
                if (order.pkg.get("is_add_required").getAsBoolean() && order.address == null) {
                    return new StubServer.Reply(406, "Please add your address");
                }
                JsonObject dtl = new JsonObject();
                dtl.addProperty("send_to_payu", order.amount() > 0);
                dtl.addProperty("amount", order.amount());
                if (order.amount() > 0) {
                    order.txnid = "TXN" + order.id + "-" + System.nanoTime();
                    String base = server.baseUrl();
                    dtl.addProperty("action", base + "gateway/" + order.txnid);
                    dtl.add("key", seed.get("gateway_key"));
                    dtl.addProperty("txnid", order.txnid);
                    dtl.add("productinfo", order.pkg.get("pkg_name"));
                    dtl.addProperty("firstname", text(user, "name", user.get("email").getAsString()));
                    dtl.add("email", user.get("email"));
                    dtl.addProperty("phone", text(user, "user_phone", ""));
                    dtl.addProperty("surl", base + "api/consult/payment/" + order.txnid + "/success");
                    dtl.addProperty("furl", base + "api/consult/payment/" + order.txnid + "/failure");
                    dtl.addProperty("udf1", order.userId);
                    StringBuilder fields = new StringBuilder();
                    for (String key : new String[]{"key", "txnid", "amount", "productinfo", "firstname", "email", "udf1"}) {
                        fields.append(dtl.get(key).getAsString()).append('|');
                    }
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                            fields.append(seed.get("gateway_salt").getAsString()).toString().getBytes(StandardCharsets.UTF_8));
                    dtl.addProperty("hash", String.format("%064x", new BigInteger(1, hash)));
                }
                JsonObject answer = new JsonObject();
                answer.add("order_dtl", dtl);
                return answer;
            }
        });
        server.route("POST", "/api/consult/order/{oid}/user/{uid}/success", new OrderRoute(true) {
            @Override
            Object handle(StubServer.Request request, JsonObject user, Order order) {
                if (!order.paid && order.amount() == 0) markPaid(order, user);
                return status(order.paid, order.paid ? "Your plan is active" : "This order is not paid", null);
            }
        });
        // The gateway's checkout page, POSTed the form by the app's WebView: it leads to the order's furl
        // (unpaid) unless a test made it pay, then to the surl.
        server.route("POST", "/gateway/{txnid}", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                Order order = transaction(request.param("txnid"));
                if (order == null) return new StubServer.Reply(404, "No such transaction");
                // Unlike the real PayU checkout, which checks the posted hash and takes the
                // payer's details before paying, this page in this stub reads only the txnid from
                // the path, ignores the posted form fields and hash, and settles paid or unpaid
                // from gatewayPays alone before auto-submitting to the order's surl or furl.
                boolean pays = gatewayPays && !order.paid;
                if (pays) markPaid(order, server.users.get(order.userId));
                return "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                        + server.baseUrl() + "api/consult/payment/" + order.txnid + (pays ? "/success" : "/failure")
                        + "\"><input type=\"hidden\" name=\"txnid\" value=\"" + order.txnid + "\"></form></body></html>";
            }
        });
        // The surl and furl pages: they call the app's JavaScript bridge, success only for a paid order.
        server.route("POST", "/api/consult/payment/{txnid}/{result}", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                Order order = transaction(request.param("txnid"));
                boolean paid = order != null && order.paid && "success".equals(request.param("result"));
                return "<html><body><script>PayUMoney." + (paid ? "success" : "failure") + "();</script></body></html>";
            }
        });
    }

    /** For tests only: makes the gateway page take payments (it answers unpaid by default). */
    public void setGatewayPays(boolean pays) {
        gatewayPays = pays;
    }

    /** An order path or body: the signed-in user's own order (403 for another user, 406 for no such or a paid order). */
    private abstract class OrderRoute implements StubServer.Handler {
        private final boolean paidToo;

        OrderRoute(boolean paidToo) {
            this.paidToo = paidToo;
        }

        @Override
        public Object handle(StubServer.Request request) throws Exception {
            boolean inPath = request.param("uid") != null;
            JsonObject user = server.signedIn(request, inPath ? request.param("uid") : request.string("user_id"));
            if (user == null) return StubServer.forbidden();
            String id = inPath ? request.param("oid") : request.string("order_id");
            for (Order order : orders(user)) {
                if (String.valueOf(order.id).equals(id)) {
                    if (order.paid && !paidToo) return new StubServer.Reply(406, "This order is already paid");
                    return handle(request, user, order);
                }
            }
            return new StubServer.Reply(406, "No such order");
        }

        abstract Object handle(StubServer.Request request, JsonObject user, Order order) throws Exception;
    }

    private List<Order> orders(JsonObject user) {
        List<Order> list = orders.get(user.get("user_id").getAsLong());
        if (list == null) {
            list = new ArrayList<>();
            orders.put(user.get("user_id").getAsLong(), list);
        }
        return list;
    }

    private Order transaction(String txnid) {
        for (List<Order> list : orders.values()) {
            for (Order order : list) {
                if (txnid.equals(order.txnid)) return order;
            }
        }
        return null;
    }

    /** Sets the user's plan: "paid_until" (epoch seconds, extended from a running plan) and "package_id". */
    private void markPaid(Order order, JsonObject user) {
        order.paid = true;
        order.enrolledAt = now();
        order.expiresAt = Math.max(order.enrolledAt, user.has("paid_until") ? user.get("paid_until").getAsLong() : 0)
                + order.pkg.get("duration_days").getAsLong() * 86400;
        user.addProperty("paid_until", order.expiresAt);
        user.add("package_id", order.pkg.get("id"));
    }

    private static JsonObject order(Order order, JsonObject user) {
        JsonObject json = new JsonObject();
        json.addProperty("order_id", order.id);
        json.addProperty("original_amount", order.price());
        json.addProperty("amount", order.amount());
        json.addProperty("coupon_code", order.couponCode);
        json.addProperty("reward", order.reward);
        json.addProperty("available_reward_points", points(user));
        return json;
    }

    private static JsonObject status(boolean status, String msg, JsonObject order) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("msg", msg);
        if (order != null) json.add("order", order);
        return json;
    }

    private static boolean profileFilled(JsonObject user) {
        return user.has("is_profile_filled") && user.get("is_profile_filled").getAsBoolean();
    }

    private static String text(JsonObject user, String key, String fallback) {
        return user.has(key) && !user.get(key).isJsonNull() ? user.get(key).getAsString() : fallback;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The user's available reward points ("reward_points"). */
    static long points(JsonObject user) {
        return user.has("reward_points") ? user.get("reward_points").getAsLong() : 0;
    }

    static void addPoints(JsonObject user, long points) {
        user.addProperty("reward_points", points(user) + points);
    }
}
