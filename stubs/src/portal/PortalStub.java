/*
 * Stand-in for the web portal that the app reads, which can't be had here: JDK's HttpServer on
 * 127.0.0.1 serving the app's JSON API (POST index.php?page=api/operations-mobile) and the
 * product images. Every answer is computed from stubs/portal-data.json, whose dates are days
 * before today, and the images are the files in stubs/images. Tests start it in-process on a free
 * port; main starts it alone (port argument, default 8080).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalStub {
    private static final String COOKIE = "KYSESSION";
    /** The data file as loaded; tests may change it, for example the offered app version. */
    public final JSONObject data;
    /** Where the stand-in answers, such as http://127.0.0.1:8080. */
    public final String base;
    private final HttpServer server;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    private PortalStub(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "portal-data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/index.php", this::api);
        server.createContext("/images/", this::image);
        server.start();
    }

    /** Port 0 takes a free port. */
    public static PortalStub start(int port) throws IOException, JSONException {
        return new PortalStub(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException, JSONException {
        PortalStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Portal stand-in at " + stub.base + " (start the app with -Dkaiyang.portal=" + stub.base + ")");
    }

    private void image(HttpExchange ex) throws IOException {
        Path file = Paths.get("stubs", "images").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(file)) send(ex, 200, "image/png", Files.readAllBytes(file));
        else send(ex, 404, "text/plain", new byte[0]);
    }

    private void api(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            String query = ex.getRequestURI().getRawQuery();
            if (!"POST".equals(ex.getRequestMethod()) || query == null || !URLDecoder.decode(query, "UTF-8").equals("page=api/operations-mobile")) {
                code = 404;
                answer.put("ok", false).put("message", "接口不存在");
            } else {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String action = body.optString("action");
                JSONObject user = sessions.get(sessionId(ex.getRequestHeaders().getFirst("Cookie")));
                if ("login".equals(action)) {
                    user = login(body.optString("username"), body.optString("password"));
                    if (user == null) {
                        answer.put("ok", false).put("message", "账号或密码错误");
                    } else {
                        String id = UUID.randomUUID().toString();
                        sessions.put(id, user);
                        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; HttpOnly");
                        answer.put("ok", true).put("data", new JSONObject().put("user", publicUser(user)));
                    }
                } else if ("app_version".equals(action)) {
                    JSONObject version = new JSONObject(data.getJSONObject("app_version").toString());
                    version.put("download_url", base + version.remove("download_path"));
                    answer.put("ok", true).put("data", version);
                } else if (!"dashboard".equals(action) && !"operators".equals(action) && !"trend".equals(action)) {
                    code = 400;
                    answer.put("ok", false).put("message", "未知操作");
                } else if (user == null) {
                    code = 401;
                    answer.put("ok", false).put("message", "登录已过期，请重新登录");
                } else {
                    LocalDate from = LocalDate.parse(body.optString("from")), to = LocalDate.parse(body.optString("to"));
                    JSONObject dashboard = dashboard(user, from, to);
                    if ("dashboard".equals(action)) answer.put("ok", true).put("data", dashboard);
                    else answer.put("ok", true).put("data", new JSONObject().put(action, dashboard.get(action)));
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = null;
        }
        String text = answer == null ? "{\"ok\":false,\"message\":\"请求参数错误\"}" : answer.toString();
        send(ex, code, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sessionId(String cookie) {
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && COOKIE.equals(pair[0])) return pair[1];
        }
        return "";
    }

    private JSONObject login(String username, String password) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("password").equals(password)) return user;
        }
        return null;
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getString("id")).put("username", user.getString("username"))
                .put("real_name", user.getString("real_name")).put("role_code", user.getString("role_code"));
    }

    private JSONObject dashboard(JSONObject user, LocalDate from, LocalDate to) throws JSONException {
        // The shops the user may see: the user's own list, or every shop.
        JSONArray allowed = user.optJSONArray("shops");
        Map<String, JSONObject> shops = new LinkedHashMap<>();
        JSONArray shopData = data.getJSONArray("shops");
        for (int i = 0; i < shopData.length(); i++) {
            JSONObject shop = shopData.getJSONObject(i);
            if (allowed == null || allowed.toString().contains('"' + shop.getString("shop_id") + '"')) shops.put(shop.getString("shop_id"), shop);
        }
        long days = ChronoUnit.DAYS.between(from, to) + 1;
        List<JSONObject> orders = orders(shops, from, to);

        JSONObject summary = summary(orders);
        int activeShops = 0;
        JSONArray shopRows = new JSONArray();
        Map<String, JSONObject> operators = new LinkedHashMap<>();
        for (JSONObject shop : shops.values()) {
            List<JSONObject> own = new ArrayList<>();
            int refunds = 0;
            for (JSONObject o : orders) {
                if (!o.getString("shop_id").equals(shop.getString("shop_id"))) continue;
                own.add(o);
                if (o.optBoolean("refunded")) refunds++;
            }
            JSONObject row = summary(own);
            if (row.getInt("order_count") > 0) activeShops++;
            row.put("shop_id", shop.getString("shop_id")).put("shop_name", shop.getString("shop_name"))
                    .put("owner_user_id", shop.getString("owner_user_id")).put("operator_name", shop.getString("operator_name"))
                    .put("pending_fee_count", shop.getInt("pending_fee_count"))
                    .put("profit", round(row.getDouble("sales_amount") - row.getDouble("purchase_cost")))
                    .put("refund_count", refunds);
            shopRows.put(row);
            JSONObject operator = operators.get(shop.getString("owner_user_id"));
            if (operator == null) operators.put(shop.getString("owner_user_id"), operator = new JSONObject()
                    .put("owner_user_id", shop.getString("owner_user_id")).put("operator_name", shop.getString("operator_name")).put("order_count", 0));
            operator.put("order_count", operator.getInt("order_count") + row.getInt("order_count"));
        }
        summary.put("active_shop_count", activeShops);

        JSONArray trend = new JSONArray();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            List<JSONObject> day = orders(shops, d, d);
            JSONObject s = summary(day);
            trend.put(new JSONObject().put("report_date", d.toString()).put("sales_amount", s.get("sales_amount")).put("order_count", s.get("order_count")));
        }

        JSONArray alerts = new JSONArray();
        alert(alerts, summary.getInt("pending_purchase_count"), "warning", "采购待处理", "笔订单等待采购，请及时补全采购信息");
        alert(alerts, summary.getInt("abnormal_order_count"), "danger", "订单异常", "笔订单状态异常，请尽快处理");
        int refunds = 0;
        for (int i = 0; i < shopRows.length(); i++) refunds += shopRows.getJSONObject(i).getInt("refund_count");
        alert(alerts, refunds, "danger", "退款提醒", "笔订单发生退款，请核对售后");

        orders.sort((a, b) -> b.optString("order_date").compareTo(a.optString("order_date")));
        return new JSONObject().put("from", from.toString()).put("to", to.toString())
                .put("user", publicUser(user)).put("role_label", user.getString("role_label"))
                .put("summary", summary).put("comparison_summary", summary(orders(shops, from.minusDays(days), from.minusDays(1))))
                .put("shops", sorted(shopRows)).put("orders", new JSONArray(orders)).put("operators", sorted(new JSONArray(operators.values())))
                .put("alerts", alerts).put("trend", trend).put("finance", finance(from, to));
    }

    /** The orders of these shops dated from..to, with the fields that the app reads added. */
    private List<JSONObject> orders(Map<String, JSONObject> shops, LocalDate from, LocalDate to) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = data.getJSONArray("orders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            LocalDate date = LocalDate.now().minusDays(o.getInt("days_ago"));
            JSONObject shop = shops.get(o.getString("shop_id"));
            if (shop == null || date.isBefore(from) || date.isAfter(to)) continue;
            JSONObject row = new JSONObject(o.toString());
            String when = date + " " + o.getString("time");
            row.put("order_date", when).put("shop_name", shop.getString("shop_name"))
                    .put("display_image_path", base + "/images/" + o.getString("image"));
            if ("purchased".equals(o.getString("purchase_status"))) row.put("purchased_at", when);
            out.add(row);
        }
        return out;
    }

    private static boolean cancelled(JSONObject o) {
        return o.optString("ozon_status").startsWith("cancel");
    }

    /** Counts and amounts of these orders; cancelled ones count as completed but sell nothing. */
    private static JSONObject summary(List<JSONObject> orders) throws JSONException {
        int valid = 0, pendingPurchase = 0, pendingShipment = 0, abnormal = 0, completed = 0;
        double sales = 0, cost = 0;
        for (JSONObject o : orders) {
            boolean purchased = "purchased".equals(o.getString("purchase_status"));
            if (cancelled(o)) completed++;
            else if (o.getString("abnormal_status").startsWith("abnormal")) abnormal++;
            else if ("delivered".equals(o.getString("ozon_status"))) completed++;
            else if (purchased) pendingShipment++;
            else pendingPurchase++;
            if (cancelled(o)) continue;
            valid++;
            sales += o.getDouble("order_amount");
            if (purchased) cost += o.getDouble("purchase_cost");
        }
        return new JSONObject().put("order_count", valid).put("all_order_count", orders.size())
                .put("sales_amount", round(sales)).put("purchase_cost", round(cost))
                .put("pending_purchase_count", pendingPurchase).put("pending_shipment_count", pendingShipment)
                .put("abnormal_order_count", abnormal).put("completed_order_count", completed);
    }

    private JSONObject finance(LocalDate from, LocalDate to) throws JSONException {
        double income = 0, expense = 0, balance = 0;
        int active = 0;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (!accounts.getJSONObject(i).getBoolean("active")) continue;
            active++;
            balance += accounts.getJSONObject(i).getDouble("balance");
        }
        List<JSONObject> records = new ArrayList<>();
        JSONArray all = data.getJSONArray("records");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = new JSONObject(all.getJSONObject(i).toString());
            LocalDate date = LocalDate.now().minusDays(r.getInt("days_ago"));
            if (date.isBefore(from) || date.isAfter(to)) continue;
            boolean in = "income".equals(r.getString("direction"));
            double amount = r.getDouble("amount");
            if (in) income += amount; else expense += amount;
            r.put("created_at", date + " " + r.getString("time"))
                    .put("balance_after", round(r.getDouble("balance_before") + (in ? amount : -amount)));
            records.add(r);
        }
        records.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return new JSONObject().put("metrics", new JSONObject().put("period_income", round(income)).put("period_expense", round(expense)))
                .put("account_summary", new JSONObject().put("total_balance", round(balance)).put("active_count", active))
                .put("records", new JSONArray(records));
    }

    private static void alert(JSONArray alerts, int count, String level, String title, String message) throws JSONException {
        if (count > 0) alerts.put(new JSONObject().put("level", level).put("title", title).put("message", count + " " + message));
    }

    /** Rows by sales, or by order count where they have no sales, highest first. */
    private static JSONArray sorted(JSONArray rows) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) list.add(rows.optJSONObject(i));
        list.sort((a, b) -> Double.compare(b.optDouble("sales_amount", b.optInt("order_count")), a.optDouble("sales_amount", a.optInt("order_count"))));
        return new JSONArray(list);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
