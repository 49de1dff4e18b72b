/*
 * Builds a scrollable home dashboard from one JSON payload: a hero banner with period sales and
 * change against the previous period, a metrics card, status icons, up to five top shops, a sales
 * trend chart, up to three alerts and a team leaderboard. The constructor reads the nested
 * summary, comparison, finance and account objects, then appends each section in order to one
 * vertical column. Taps are passed out through the Listener callbacks. The page keeps no fields
 * after construction, so fresh data needs a new page.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.draretor.kaiyang.operations.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomePage extends ScrollView {
    public HomePage(Context context, JSONObject data, Listener listener) {
        super(context);
        // Fill-viewport stretches the column to at least the screen height when the content is
        // shorter than the screen.
        setFillViewport(true);
        setBackgroundColor(UiKit.BG);
        LinearLayout root = UiKit.column(context);
        root.setPadding(UiKit.dp(context, 14), UiKit.dp(context, 8), UiKit.dp(context, 14), UiKit.dp(context, 24));
        addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Each missing object is swapped for an empty one, so every later lookup receives a
        // non-null object.
        JSONObject s = data.optJSONObject("summary");
        if (s == null) s = new JSONObject();
        JSONObject cmp = data.optJSONObject("comparison_summary");
        if (cmp == null) cmp = new JSONObject();
        JSONObject finance = data.optJSONObject("finance");
        if (finance == null) finance = new JSONObject();
        JSONObject m = finance.optJSONObject("metrics");
        if (m == null) m = new JSONObject();
        JSONObject acc = finance.optJSONObject("account_summary");
        if (acc == null) acc = new JSONObject();

        // The hero has a fixed height of 194dp; its text block is centred vertically inside it.
        root.addView(hero(context, data, s, cmp), new LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(context, 194)));
        LinearLayout metrics = UiKit.card(context); metrics.setPadding(UiKit.dp(context, 8), UiKit.dp(context, 13), UiKit.dp(context, 8), UiKit.dp(context, 13));
        LinearLayout mr = UiKit.row(context);
        // The count is cast to int, which drops any fraction. A null action leaves this tile
        // without a click handler, unlike the other three tiles.
        metric(context, mr, android.R.drawable.ic_menu_agenda, "订单数量", String.valueOf((int) UiKit.num(s, "order_count")), UiKit.BLUE, null);
        metric(context, mr, android.R.drawable.ic_menu_send, "采购支出", UiKit.money(UiKit.num(m, "period_expense")), UiKit.ORANGE, listener::openFinance);
        metric(context, mr, android.R.drawable.ic_menu_myplaces, "活跃店铺", String.valueOf((int) UiKit.num(s, "active_shop_count")), UiKit.GREEN, listener::openAllShops);
        metric(context, mr, android.R.drawable.ic_menu_save, "账户余额", UiKit.money(UiKit.num(acc, "total_balance")), UiKit.PURPLE, listener::openFinance);
        metrics.addView(mr, UiKit.full());
        root.addView(metrics, UiKit.top(context, -27));

        LinearLayout operHead = UiKit.row(context); operHead.setGravity(Gravity.CENTER_VERTICAL);
        View mark = new View(context); mark.setBackgroundColor(UiKit.BLUE); operHead.addView(mark, new LinearLayout.LayoutParams(UiKit.dp(context, 4), UiKit.dp(context, 22)));
        // A zero width with weight 1 lets the title take all the spare width, which pushes the
        // "实时" label to the right edge.
        TextView opTitle = UiKit.text(context, "经营状态", 17, UiKit.TEXT, true); LinearLayout.LayoutParams otp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); otp.leftMargin = UiKit.dp(context, 9); operHead.addView(opTitle, otp);
        operHead.addView(UiKit.text(context, "实时", 12, UiKit.BLUE, true), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        root.addView(operHead, UiKit.top(context, 18));
        LinearLayout status = UiKit.card(context); status.setPadding(UiKit.dp(context, 10), UiKit.dp(context, 12), UiKit.dp(context, 10), UiKit.dp(context, 12));
        LinearLayout sr = UiKit.row(context);
        // Sales and orders count as normal when positive and as needing attention at zero or
        // below.
        status(context, sr, android.R.drawable.ic_menu_sort_by_size, "销售", UiKit.num(s, "sales_amount") > 0 ? "正常" : "关注", UiKit.num(s, "sales_amount") > 0 ? UiKit.GREEN : UiKit.ORANGE);
        status(context, sr, android.R.drawable.ic_menu_agenda, "订单", UiKit.num(s, "order_count") > 0 ? "正常" : "关注", UiKit.num(s, "order_count") > 0 ? UiKit.GREEN : UiKit.ORANGE);
        // The purchase test is the reverse of the two above: any pending purchase, such as a count
        // of 1, turns the icon orange.
        status(context, sr, android.R.drawable.ic_menu_send, "采购", UiKit.num(s, "pending_purchase_count") > 0 ? "关注" : "正常", UiKit.num(s, "pending_purchase_count") > 0 ? UiKit.ORANGE : UiKit.GREEN);
        // The alert count is 0 when the array is absent. It is reused below to choose between the
        // all-clear message and the alert list.
        JSONArray alerts = data.optJSONArray("alerts"); int ac = alerts == null ? 0 : alerts.length();
        status(context, sr, android.R.drawable.ic_dialog_alert, "异常", String.valueOf(ac), ac > 0 ? UiKit.RED : UiKit.GREEN);
        status.addView(sr, UiKit.full());
        // The status card becomes clickable only when there is at least one alert.
        if (ac > 0) status.setOnClickListener(v -> listener.openAlerts());
        root.addView(status, UiKit.top(context, 8));

        LinearLayout shopHead = UiKit.row(context); shopHead.setGravity(Gravity.CENTER_VERTICAL); shopHead.addView(UiKit.text(context, "TOP 店铺", 17, UiKit.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView all = UiKit.text(context, "查看全部  ›", 12, UiKit.BLUE, true); all.setOnClickListener(v -> listener.openAllShops()); shopHead.addView(all, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        root.addView(shopHead, UiKit.top(context, 18));
        LinearLayout shops = UiKit.card(context); shops.setPadding(UiKit.dp(context, 12), UiKit.dp(context, 3), UiKit.dp(context, 12), UiKit.dp(context, 3));
        JSONArray arr = data.optJSONArray("shops");
        if (arr == null || arr.length() == 0) { TextView e = UiKit.text(context, "当前周期暂无店铺经营数据", 13, UiKit.MUTED, false); e.setPadding(0, UiKit.dp(context, 13), 0, UiKit.dp(context, 13)); shops.addView(e, UiKit.full()); }
        // The null check in the loop condition skips the loop when the shops array is absent. Only
        // the first five entries are drawn.
        for (int i = 0; arr != null && i < Math.min(5, arr.length()); i++) {
            JSONObject shop = arr.optJSONObject(i); LinearLayout row = UiKit.row(context); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, UiKit.dp(context, 10), 0, UiKit.dp(context, 10));
            // Gold, silver and bronze rank badges for the top three shops
            TextView rank = UiKit.text(context, String.valueOf(i + 1), 13, i < 3 ? Color.WHITE : UiKit.MUTED, true); rank.setGravity(Gravity.CENTER); rank.setBackground(UiKit.round(context, i == 0 ? Color.rgb(245, 158, 11) : i == 1 ? Color.rgb(148, 163, 184) : i == 2 ? Color.rgb(194, 65, 12) : Color.rgb(248, 250, 252), 15, i < 3 ? (i == 0 ? Color.rgb(245, 158, 11) : i == 1 ? Color.rgb(148, 163, 184) : Color.rgb(194, 65, 12)) : UiKit.LINE));
            row.addView(rank, new LinearLayout.LayoutParams(UiKit.dp(context, 29), UiKit.dp(context, 29))); LinearLayout c = UiKit.column(context);
            // The operator name is appended after a separator only when it is non-empty.
            String name = UiKit.str(shop, "shop_name", "未命名店铺"), op = UiKit.str(shop, "operator_name", ""); TextView n = UiKit.text(context, name + (op.isEmpty() ? "" : " · " + op), 14, UiKit.TEXT, true); n.setSingleLine(true); c.addView(n, UiKit.full());
            c.addView(UiKit.text(context, "销售 " + UiKit.money(UiKit.num(shop, "sales_amount")) + "  ·  " + (int) UiKit.num(shop, "order_count") + "单  ·  采购 " + UiKit.money(UiKit.num(shop, "purchase_cost")), 11, UiKit.MUTED, false), UiKit.top(context, 4));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); lp.leftMargin = UiKit.dp(context, 10); row.addView(c, lp);
            // The state from shopState picks the badge colour: red for 异常, orange for 关注, and
            // green otherwise.
            String st = shopState(shop); row.addView(UiKit.badge(context, st, "异常".equals(st) ? UiKit.RED : "关注".equals(st) ? UiKit.ORANGE : UiKit.GREEN), new LinearLayout.LayoutParams(WRAP_CONTENT, UiKit.dp(context, 25)));
            // The lambda captures this row's JSON object, so each row opens its own shop.
            row.setOnClickListener(v -> listener.openShop(shop)); shops.addView(row, UiKit.full());
            // Dividers go only between rows. With five shops, i runs 0 to 3 and adds four lines,
            // with none after the last row.
            if (i < Math.min(5, arr.length()) - 1) { View line = new View(context); line.setBackgroundColor(UiKit.LINE); shops.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(context, 1))); }
        }
        root.addView(shops, UiKit.top(context, 8));

        // The extended trend is preferred. The plain trend is used when the extended one is
        // missing or empty.
        UiKit.section(context, root, "销售趋势", "单位：元"); LinearLayout tc = UiKit.card(context); JSONArray trend = data.optJSONArray("trend_extended"); if (trend == null || trend.length() == 0) trend = data.optJSONArray("trend");
        // When both series are empty, a text placeholder is shown. Otherwise the chart gets only
        // the last 30 points.
        if (trend == null || trend.length() == 0) { tc.addView(UiKit.text(context, "当前周期暂无销售趋势", 13, UiKit.MUTED, false), UiKit.full()); }
        else tc.addView(new TrendChartView(context, tail(trend, 30), "sales_amount", 30, UiKit.BLUE), new LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(context, 142)));
        root.addView(tc, UiKit.top(context, 8));

        // The header's "查看全部" link opens alerts whatever the alert count.
        LinearLayout alertHead = UiKit.row(context); alertHead.addView(UiKit.text(context, "经营提醒", 17, UiKit.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); TextView va = UiKit.text(context, "查看全部", 12, UiKit.BLUE, true); va.setOnClickListener(v -> listener.openAlerts()); alertHead.addView(va, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); root.addView(alertHead, UiKit.top(context, 18));
        // The whole alert card is always clickable, even when it shows the all-clear message.
        LinearLayout alertBox = UiKit.card(context); alertBox.setPadding(UiKit.dp(context, 13), UiKit.dp(context, 5), UiKit.dp(context, 13), UiKit.dp(context, 5)); alertBox.setOnClickListener(v -> listener.openAlerts());
        if (ac == 0) { TextView ok = UiKit.text(context, "当前没有需要处理的经营异常", 13, UiKit.GREEN, true); ok.setPadding(0, UiKit.dp(context, 12), 0, UiKit.dp(context, 12)); alertBox.addView(ok, UiKit.full()); }
        // At most three alerts are listed. Level "danger" draws the title in red, and any other
        // level in orange.
        for (int i = 0; alerts != null && i < Math.min(3, alerts.length()); i++) { JSONObject a = alerts.optJSONObject(i); boolean danger = "danger".equals(UiKit.str(a, "level", "")); TextView t = UiKit.text(context, UiKit.str(a, "title", "经营提醒"), 13, danger ? UiKit.RED : UiKit.ORANGE, true); t.setPadding(0, UiKit.dp(context, 10), 0, 0); alertBox.addView(t, UiKit.full()); TextView msg = UiKit.text(context, UiKit.str(a, "message", ""), 11, UiKit.MUTED, false); msg.setPadding(0, UiKit.dp(context, 4), 0, UiKit.dp(context, 9)); alertBox.addView(msg, UiKit.full()); }
        root.addView(alertBox, UiKit.top(context, 8));
        UiKit.section(context, root, "团队业绩", "当前周期订单表现");
        // The leaderboard receives the whole payload rather than one of the extracted sub-objects.
        root.addView(new OperatorLeaderboardView(context, data), UiKit.top(context, 8));
    }
    /**
     * The change rate is a percentage of the previous sales. For example, sv 1200 and pv 1000 give
     * 20.0 and "↑ 20.0%", while sv 800 gives -20 and "↓ 20.0%" in the red tint. When pv is zero or
     * below, the rate stays 0, the text reads "暂无对比", and the line takes the green tint.
     */
    private static FrameLayout hero(Context c, JSONObject data, JSONObject now, JSONObject prev) { FrameLayout h = new FrameLayout(c); ImageView bg = new ImageView(c); bg.setImageResource(R.drawable.business_growth_hero); bg.setScaleType(ImageView.ScaleType.CENTER_CROP); h.addView(bg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); LinearLayout t = UiKit.column(c); double sv = UiKit.num(now, "sales_amount"), pv = UiKit.num(prev, "sales_amount"); t.addView(UiKit.text(c, periodSalesTitle(data), 14, Color.WHITE, true), UiKit.full()); t.addView(UiKit.text(c, UiKit.money(sv), 31, Color.WHITE, true), UiKit.top(c, 12)); t.addView(UiKit.text(c, "上一周期 " + UiKit.money(pv), 11, Color.rgb(219, 234, 254), false), UiKit.top(c, 15)); double rate = pv > 0 ? (sv - pv) / pv * 100 : 0; String trend = pv <= 0 ? "暂无对比" : (rate >= 0 ? "↑ " : "↓ ") + String.format(Locale.CHINA, "%.1f%%", Math.abs(rate)); t.addView(UiKit.text(c, "较上一周期 " + trend, 12, rate >= 0 ? Color.rgb(167, 243, 208) : Color.rgb(254, 202, 202), true), UiKit.top(c, 5)); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UiKit.dp(c, 210), WRAP_CONTENT); lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT; lp.leftMargin = UiKit.dp(c, 18); h.addView(t, lp); return h; }
    /**
     * Dates are compared as yyyy-MM-dd strings against the device clock. A range that starts and
     * ends today gives the "today" title. Any other single day gives the "that day" title. When
     * both dates are missing, "" equals "", so the single-day title is also chosen.
     */
    private static String periodSalesTitle(JSONObject data) { String from = data.optString("from", ""), to = data.optString("to", ""), today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()); if (today.equals(from) && today.equals(to)) return "今日销售额"; if (from.equals(to)) return "当日销售额"; return "周期销售额"; }
    /**
     * Each tile gets equal weight, so the four tiles share the row width evenly. A click handler
     * is set only for a non-null action.
     */
    private static void metric(Context c, LinearLayout row, int icon, String label, String value, int color, Runnable action) { LinearLayout x = UiKit.column(c); x.setGravity(Gravity.CENTER); x.addView(UiKit.icon(c, icon, color), new LinearLayout.LayoutParams(UiKit.dp(c, 23), UiKit.dp(c, 23))); TextView l = UiKit.text(c, label, 10, UiKit.MUTED, false); l.setGravity(Gravity.CENTER); x.addView(l, UiKit.top(c, 6)); TextView v = UiKit.text(c, value, 13, UiKit.TEXT, true); v.setGravity(Gravity.CENTER); v.setSingleLine(true); x.addView(v, UiKit.top(c, 5)); if (action != null) x.setOnClickListener(view -> action.run()); row.addView(x, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); }
    /**
     * The icon is drawn white on a round badge filled with the status colour. The value text
     * repeats that colour, so green, orange or red reads at a glance.
     */
    private static void status(Context c, LinearLayout row, int icon, String label, String value, int color) { LinearLayout x = UiKit.column(c); x.setGravity(Gravity.CENTER); ImageView i = UiKit.icon(c, icon, Color.WHITE); i.setBackground(UiKit.round(c, color, 22, color)); i.setPadding(UiKit.dp(c, 10), UiKit.dp(c, 10), UiKit.dp(c, 10), UiKit.dp(c, 10)); x.addView(i, new LinearLayout.LayoutParams(UiKit.dp(c, 44), UiKit.dp(c, 44))); TextView l = UiKit.text(c, label, 11, UiKit.MUTED, false); l.setGravity(Gravity.CENTER); x.addView(l, UiKit.top(c, 7)); TextView v = UiKit.text(c, value, 14, color, true); v.setGravity(Gravity.CENTER); x.addView(v, UiKit.top(c, 4)); row.addView(x, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); }
    /**
     * Copies the last size entries in their original order. For a length of 45 and a size of 30,
     * start is 15, so indices 15 to 44 are copied. Shorter arrays are copied whole.
     */
    private static JSONArray tail(JSONArray a, int size) { JSONArray out = new JSONArray(); int start = Math.max(0, a.length() - size); for (int i = start; i < a.length(); i++) out.put(a.optJSONObject(i)); return out; }
    /**
     * Refunds are checked first, so any refund marks the shop 异常 even when the attention
     * conditions also hold. Otherwise, no orders or any pending purchase or fee gives 关注.
     */
    private static String shopState(JSONObject s) { if (UiKit.num(s, "refund_count") > 0) return "异常"; if (UiKit.num(s, "order_count") <= 0 || UiKit.num(s, "pending_purchase_count") > 0 || UiKit.num(s, "pending_fee_count") > 0) return "关注"; return "正常"; }
    /**
     * The host screen implements these callbacks. openShop receives the raw JSON object of the
     * tapped shop row.
     */
    public interface Listener { void openAllShops(); void openFinance(); void openAlerts(); void openShop(JSONObject shop); }
}
