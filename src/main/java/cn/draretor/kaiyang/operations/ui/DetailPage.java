/*
 * Builds a scrollable detail screen from JSON data, choosing one of four layouts by an exact type
 * string: shop, order or fund record, with the product layout used for every other value. The
 * constructor puts a single padded column inside the scroll view and hands it to the chosen
 * builder, which appends cards, section headers and rows made with UiKit helpers. The shop and
 * product layouts filter the bootstrap "orders" array down to matching orders, then fold those
 * orders into per-day sales totals for a trend chart. The order layout wires its action buttons to
 * the caller's Listener.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DetailPage extends ScrollView {
    /**
     * The whole view is built once, here; nothing is rebuilt later, so showing new data needs a
     * new DetailPage. bootstrap is read only by the shop and product branches, and listener only
     * by the order branch. In the order branch, listener must be non-null for the action buttons
     * to work, because each button calls it when clicked.
     */
    public DetailPage(Context context, String type, JSONObject item, JSONObject bootstrap, Listener listener) {
        super(context);
        // Fill-viewport stretches the column to at least the screen height, so the background
        // color also covers pages with little content.
        setFillViewport(true);
        setBackgroundColor(UiKit.BG);
        LinearLayout page = UiKit.column(context);
        page.setPadding(UiKit.dp(context, 14), UiKit.dp(context, 8), UiKit.dp(context, 14), UiKit.dp(context, 24));
        // A ScrollView takes exactly one child, so every builder appends to page rather than to
        // this view; the params are FrameLayout ones because ScrollView extends FrameLayout.
        addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if ("shop".equals(type)) {
            shop(context, page, item, bootstrap);
        } else if ("order".equals(type)) {
            order(context, page, item, listener);
        } else if ("fund_record".equals(type)) {
            fundRecord(context, page, item);
        } else {
            product(context, page, item, bootstrap);
        }
    }

    /**
     * Shows a gradient hero with the shop name, the optional operator, total sales and three
     * metrics. Orders matched to the shop then feed both the trend chart and a list of at most six
     * order lines.
     */
    private void shop(Context context, LinearLayout page, JSONObject shop, JSONObject bootstrap) {
        LinearLayout hero = UiKit.column(context);
        hero.setPadding(UiKit.dp(context, 17), UiKit.dp(context, 16), UiKit.dp(context, 17), UiKit.dp(context, 16));
        hero.setBackground(UiKit.gradient(context, UiKit.BLUE_DARK, Color.rgb(54, 133, 255), 18));
        hero.addView(UiKit.text(context, UiKit.str(shop, "shop_name", "店铺详情"), 21, Color.WHITE, true), UiKit.full());
        String ownerName = UiKit.str(shop, "operator_name", "");
        // The operator line is added only when a name is present, so no bare "负责人：" label is
        // shown.
        if (!ownerName.isEmpty()) hero.addView(UiKit.text(context, "负责人：" + ownerName, 12, Color.rgb(219, 234, 254), false), UiKit.top(context, 6));
        hero.addView(UiKit.text(context, "销售额 " + UiKit.money(UiKit.num(shop, "sales_amount")), 23, Color.WHITE, true), UiKit.top(context, 15));
        LinearLayout metrics = UiKit.row(context);
        metrics.setPadding(0, UiKit.dp(context, 12), 0, 0);
        // The count is cast to int before display, so a JSON value of 3.0 shows as "3 单".
        shopMetric(context, metrics, "订单", (int) UiKit.num(shop, "order_count") + " 单");
        shopMetric(context, metrics, "采购", UiKit.money(UiKit.num(shop, "purchase_cost")));
        shopMetric(context, metrics, "已核算利润", UiKit.money(UiKit.num(shop, "profit")));
        hero.addView(metrics, UiKit.full());
        page.addView(hero, UiKit.full());
        // An order belongs to this shop when either its shop_id or its shop_name equals the shop's
        // value. The match is an OR, so an order that matches by name alone is still included.
        JSONArray shopOrders = matchingShopOrders(bootstrap.optJSONArray("orders"), UiKit.str(shop, "shop_id", ""), UiKit.str(shop, "shop_name", ""));
        UiKit.section(context, page, "销售趋势", "单位：元");
        chart(context, page, trendFromOrders(shopOrders));
        UiKit.section(context, page, "最近订单", "当前周期");
        // When no orders match, a single placeholder card replaces the list. Otherwise the first
        // six matches are listed in the order they appear in bootstrap, with no sorting done here.
        if (shopOrders.length() == 0) empty(context, page, "暂无最近订单");
        for (int i = 0; i < Math.min(6, shopOrders.length()); i++) {
            JSONObject item = shopOrders.optJSONObject(i);
            line(context, page, "#" + UiKit.str(item, "posting_no", "-"), UiKit.money(UiKit.num(item, "order_amount")) + " · " + OrderPage.status(item));
        }
    }

    /**
     * Uses the product's own image_path when it has one, and otherwise the image of the first
     * matching order. If neither exists, the image view gets an empty URL.
     */
    private void product(Context context, LinearLayout page, JSONObject product, JSONObject bootstrap) {
        String productName = UiKit.str(product, "product_name", "商品详情");
        // Matching is exact equality with display_product_name. When the product has no
        // product_name, the fallback title "商品详情" is also the string used for matching.
        JSONArray productOrders = matchingProductOrders(bootstrap.optJSONArray("orders"), productName);
        String image = UiKit.str(product, "image_path", "");
        if (image.isEmpty() && productOrders.length() > 0) image = OrderPage.image(productOrders.optJSONObject(0));
        RemoteImageView imageView = new RemoteImageView(context);
        imageView.setImageUrl(image);
        page.addView(imageView, new LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(context, 220)));
        LinearLayout info = UiKit.card(context);
        TextView title = UiKit.text(context, productName, 19, UiKit.TEXT, true);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title, UiKit.full());
        info.addView(UiKit.text(context, "销售额 " + UiKit.money(UiKit.num(product, "sales_amount")), 19, UiKit.BLUE, true), UiKit.top(context, 14));
        info.addView(UiKit.text(context, "订单数量 " + (int) UiKit.num(product, "order_count"), 14, UiKit.MUTED, true), UiKit.top(context, 8));
        page.addView(info, UiKit.top(context, 10));
        UiKit.section(context, page, "销售趋势", "当前周期");
        chart(context, page, trendFromOrders(productOrders));
    }

    /**
     * Stacks four parts in a fixed order: a status card with a step indicator, a product card,
     * three info sections (order, logistics, log), and a row of action buttons.
     */
    private void order(Context context, LinearLayout page, JSONObject order, Listener listener) {
        String status = OrderPage.status(order);
        // "异常" is shown in red, "已完成" in green, and any other status from OrderPage.status in
        // orange.
        int statusColor = "异常".equals(status) ? UiKit.RED : "已完成".equals(status) ? UiKit.GREEN : UiKit.ORANGE;
        LinearLayout statusCard = UiKit.card(context);
        LinearLayout statusRow = UiKit.row(context); statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.addView(UiKit.badge(context, status, statusColor), new LinearLayout.LayoutParams(WRAP_CONTENT, UiKit.dp(context, 29)));
        TextView statusText = UiKit.text(context, statusPrompt(status), 12, UiKit.MUTED, false);
        // Zero width with weight 1 lets the prompt take all the width the badge leaves, so long
        // prompts wrap instead of pushing the badge off screen.
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); statusParams.leftMargin = UiKit.dp(context, 10);
        statusRow.addView(statusText, statusParams); statusCard.addView(statusRow, UiKit.full());
        statusCard.addView(progress(context, status), UiKit.top(context, 16)); page.addView(statusCard, UiKit.full());

        LinearLayout product = UiKit.card(context);
        LinearLayout top = UiKit.row(context); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(UiKit.text(context, "#" + UiKit.str(order, "posting_no", "-"), 15, UiKit.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(UiKit.text(context, shortTime(UiKit.str(order, "order_date", "")), 11, UiKit.MUTED, false), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        product.addView(top, UiKit.full());
        LinearLayout productRow = UiKit.row(context); productRow.setGravity(Gravity.CENTER_VERTICAL);
        RemoteImageView imageView = new RemoteImageView(context); imageView.setImageUrl(OrderPage.image(order));
        productRow.addView(imageView, new LinearLayout.LayoutParams(UiKit.dp(context, 76), UiKit.dp(context, 76)));
        LinearLayout texts = UiKit.column(context);
        texts.addView(UiKit.text(context, "店铺：" + UiKit.str(order, "shop_name", "未命名店铺"), 12, UiKit.BLUE, true), UiKit.full());
        TextView productTitle = UiKit.text(context, UiKit.str(order, "display_product_name", "商品"), 13, UiKit.MUTED, false);
        productTitle.setMaxLines(2); productTitle.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(productTitle, UiKit.top(context, 5));
        // The quantity is clamped to at least 1, so a missing or zero quantity shows as "数量 1 件".
        texts.addView(UiKit.text(context, "数量 " + Math.max(1, (int) UiKit.num(order, "quantity")) + " 件    " + UiKit.money(UiKit.num(order, "order_amount")), 14, UiKit.TEXT, true), UiKit.top(context, 8));
        LinearLayout.LayoutParams productTextParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); productTextParams.leftMargin = UiKit.dp(context, 11);
        productRow.addView(texts, productTextParams); product.addView(productRow, UiKit.top(context, 11)); page.addView(product, UiKit.top(context, 9));

        UiKit.section(context, page, "订单信息", "");
        LinearLayout info = UiKit.card(context);
        info(context, info, "订单金额", UiKit.money(UiKit.num(order, "order_amount")));
        info(context, info, "采购状态", purchaseLabel(order));
        info(context, info, "采购金额", UiKit.money(UiKit.num(order, "purchase_cost")));
        info(context, info, "采购平台", UiKit.str(order, "purchase_platform", "-"));
        info(context, info, "采购单号", UiKit.str(order, "purchase_order_no", "-"));
        info(context, info, "备注信息", UiKit.str(order, "remark", "无"));
        page.addView(info, UiKit.top(context, 8));

        UiKit.section(context, page, "物流与收货", "");
        LinearLayout service = UiKit.card(context);
        info(context, service, "物流状态", fulfillmentLabel(order));
        info(context, service, "收货信息", "平台隐私保护，请在后台订单详情查看");
        page.addView(service, UiKit.top(context, 8));

        UiKit.section(context, page, "订单日志", "");
        LinearLayout logs = UiKit.card(context);
        log(context, logs, "下单成功", UiKit.str(order, "order_date", "-"), "订单已同步至开阳AI");
        // The purchase entry appears only when purchase_status is exactly "purchased".
        // purchaseLabel uses the same test, so the info row and the log never disagree.
        if ("purchased".equals(UiKit.str(order, "purchase_status", ""))) log(context, logs, "采购完成", UiKit.str(order, "purchased_at", "-"), "采购信息已登记");
        // The final entry uses the status as its title and the literal "当前状态" in the date slot,
        // since there is no timestamp for the current state.
        log(context, logs, status, "当前状态", statusPrompt(status));
        page.addView(logs, UiKit.top(context, 8));

        LinearLayout actions = UiKit.row(context);
        // All three buttons do the same thing: they pass the displayed order to
        // listener.openBackendOrder. None of them changes the order locally.
        action(context, actions, "取消订单", false, () -> listener.openBackendOrder(order));
        action(context, actions, "联系买家", false, () -> listener.openBackendOrder(order));
        action(context, actions, "上传采购凭证", true, () -> listener.openBackendOrder(order));
        page.addView(actions, UiKit.top(context, 14));
    }

    private void fundRecord(Context context, LinearLayout page, JSONObject record) {
        // Any direction other than "income", including a missing one, is treated as an outflow: it
        // gets a red gradient and a "-" prefix.
        boolean income = "income".equals(UiKit.str(record, "direction", ""));
        int accent = income ? UiKit.GREEN : UiKit.RED;
        LinearLayout hero = UiKit.column(context);
        hero.setGravity(Gravity.CENTER);
        hero.setPadding(UiKit.dp(context, 18), UiKit.dp(context, 22), UiKit.dp(context, 18), UiKit.dp(context, 22));
        hero.setBackground(UiKit.gradient(context, income ? Color.rgb(16, 185, 129) : Color.rgb(239, 68, 68), income ? Color.rgb(52, 211, 153) : Color.rgb(248, 113, 113), 18));
        hero.addView(UiKit.text(context, recordType(record), 14, Color.WHITE, true), UiKit.full());
        TextView amount = UiKit.text(context, (income ? "+" : "-") + UiKit.money(UiKit.num(record, "amount")), 30, Color.WHITE, true);
        amount.setGravity(Gravity.CENTER); hero.addView(amount, UiKit.top(context, 10)); page.addView(hero, UiKit.full());

        UiKit.section(context, page, "流水详情", "");
        LinearLayout details = UiKit.card(context);
        info(context, details, "支付账户", UiKit.str(record, "account_name", "-"));
        info(context, details, "流水类型", recordType(record));
        info(context, details, "发生时间", UiKit.str(record, "created_at", "-"));
        info(context, details, "关联订单", UiKit.str(record, "posting_no", "-"));
        info(context, details, "采购单号", UiKit.str(record, "purchase_order_no", "-"));
        info(context, details, "操作人", UiKit.str(record, "operator_name", "系统"));
        info(context, details, "变动前余额", UiKit.money(UiKit.num(record, "balance_before")));
        info(context, details, "变动后余额", UiKit.money(UiKit.num(record, "balance_after")));
        info(context, details, "备注", UiKit.str(record, "remark", "无"));
        page.addView(details, UiKit.top(context, 8));
    }

    /**
     * Draws five numbered steps in equal-width columns. Every step up to the active index has a
     * filled orange dot, and only the active step's label is orange and bold. For example, "待发货"
     * gives active = 1, so dots 1 and 2 are filled and the label "待发货" is highlighted.
     */
    private static LinearLayout progress(Context context, String status) {
        LinearLayout row = UiKit.row(context);
        String[] labels = {"待采购", "待发货", "运输中", "已完成", "已取消"};
        // Highlighted step; statuses without a step of their own fall back to the first one.
        int active = "待采购".equals(status) ? 0 : "待发货".equals(status) ? 1 : "已完成".equals(status) ? 3 : 0;
        for (int i = 0; i < labels.length; i++) {
            LinearLayout column = UiKit.column(context);
            TextView dot = UiKit.text(context, String.valueOf(i + 1), 10, i <= active ? Color.WHITE : UiKit.SOFT, true);
            dot.setGravity(Gravity.CENTER);
            dot.setBackground(UiKit.round(context, i <= active ? UiKit.ORANGE : Color.rgb(241, 245, 249), 15, i <= active ? UiKit.ORANGE : Color.rgb(241, 245, 249)));
            column.addView(dot, new LinearLayout.LayoutParams(UiKit.dp(context, 30), UiKit.dp(context, 30)));
            TextView label = UiKit.text(context, labels[i], 9, i == active ? UiKit.ORANGE : UiKit.MUTED, i == active);
            label.setGravity(Gravity.CENTER); column.addView(label, UiKit.top(context, 5));
            row.addView(column, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        return row;
    }

    /**
     * The label column has a fixed width of 92dp. The value takes the rest of the row and is
     * right-aligned, so values line up on the card's right edge.
     */
    private static void info(Context context, LinearLayout parent, String label, String value) {
        LinearLayout row = UiKit.row(context);
        row.setPadding(0, UiKit.dp(context, 7), 0, UiKit.dp(context, 7));
        row.addView(UiKit.text(context, label, 12, UiKit.MUTED, false), new LinearLayout.LayoutParams(UiKit.dp(context, 92), WRAP_CONTENT));
        TextView text = UiKit.text(context, value, 12, UiKit.TEXT, true); text.setGravity(Gravity.RIGHT);
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        parent.addView(row, UiKit.full());
    }

    /**
     * Puts the title and date on one row, with the title weighted to push the date to the right
     * edge, and the description on a line below.
     */
    private static void log(Context context, LinearLayout parent, String title, String date, String description) {
        LinearLayout item = UiKit.column(context); item.setPadding(0, UiKit.dp(context, 7), 0, UiKit.dp(context, 7));
        LinearLayout top = UiKit.row(context); top.addView(UiKit.text(context, title, 13, UiKit.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(UiKit.text(context, date, 10, UiKit.MUTED, false), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        item.addView(top, UiKit.full()); item.addView(UiKit.text(context, description, 11, UiKit.MUTED, false), UiKit.top(context, 4)); parent.addView(item, UiKit.full());
    }

    /**
     * Buttons in one row share its width equally. A primary button is filled blue with white text;
     * the others are white with a LINE-colored border and blue text.
     */
    private static void action(Context context, LinearLayout parent, String text, boolean primary, Runnable runnable) {
        TextView button = UiKit.text(context, text, 12, primary ? Color.WHITE : UiKit.BLUE, true); button.setGravity(Gravity.CENTER);
        button.setBackground(UiKit.round(context, primary ? UiKit.BLUE : Color.WHITE, 15, primary ? UiKit.BLUE : UiKit.LINE));
        button.setOnClickListener(v -> runnable.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(context, 48), 1); params.leftMargin = UiKit.dp(context, 4); params.rightMargin = UiKit.dp(context, 4);
        parent.addView(button, params);
    }

    /**
     * Each metric gets weight 1, so the three metrics split the hero's width evenly.
     */
    private static void shopMetric(Context context, LinearLayout parent, String label, String value) {
        LinearLayout item = UiKit.column(context);
        item.addView(UiKit.text(context, label, 10, Color.rgb(191, 219, 254), false), UiKit.full());
        item.addView(UiKit.text(context, value, 14, Color.WHITE, true), UiKit.top(context, 5));
        parent.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    /**
     * Any status without its own prompt, including "已完成", falls back to the generic "normal"
     * message.
     */
    private static String statusPrompt(String status) {
        if ("待采购".equals(status)) return "请及时采购并补全采购信息";
        if ("待发货".equals(status)) return "采购完成，等待平台发货";
        if ("异常".equals(status)) return "订单存在异常，请及时处理";
        return "订单履约状态正常";
    }
    private static String purchaseLabel(JSONObject order) { return "purchased".equals(UiKit.str(order, "purchase_status", "")) ? "已采购" : "待采购"; }
    /**
     * The ozon_status value is shown as is, with "-" when it is empty.
     */
    private static String fulfillmentLabel(JSONObject order) { String status = UiKit.str(order, "ozon_status", ""); return status.isEmpty() ? "-" : status; }
    /**
     * Maps the three known record_type codes to labels; any other or missing code shows the
     * generic "资金流水".
     */
    private static String recordType(JSONObject record) {
        String type = UiKit.str(record, "record_type", "");
        if ("purchase_deduct".equals(type)) return "采购付款";
        if ("order_restore".equals(type)) return "订单回款";
        if ("manual_adjust".equals(type)) return "人工调整";
        return "资金流水";
    }
    /**
     * Keeps the first 16 characters, so a "yyyy-MM-dd HH:mm:ss" string loses its seconds. Shorter
     * strings are returned unchanged.
     */
    private static String shortTime(String value) { return value.length() >= 16 ? value.substring(0, 16) : value; }

    /**
     * A null source yields an empty array, because the null check sits in the loop condition. The
     * result keeps the source order.
     */
    private static JSONArray matchingShopOrders(JSONArray source, String shopId, String shopName) {
        JSONArray result = new JSONArray();
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject order = source.optJSONObject(i);
            if (shopId.equals(UiKit.str(order, "shop_id", "")) || shopName.equals(UiKit.str(order, "shop_name", ""))) result.put(order);
        }
        return result;
    }

    /**
     * Same loop shape as matchingShopOrders: a null source gives an empty result, and matches keep
     * their source order.
     */
    private static JSONArray matchingProductOrders(JSONArray source, String productName) {
        JSONArray result = new JSONArray();
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject order = source.optJSONObject(i);
            if (productName.equals(UiKit.str(order, "display_product_name", ""))) result.put(order);
        }
        return result;
    }

    /**
     * Groups orders by the first 10 characters of order_date and sums order_amount per day.
     * Iterating from the end means the map's insertion order follows each day's last appearance in
     * the input, so a newest-first list comes out oldest-first. Example: [A day2 100, B day1 50, C
     * day2 30] is read as C, B, A, which inserts day2 (30), then day1 (50), then adds A to give
     * day2 130. The result is [{day2,130},{day1,50}].
     */
    private static JSONArray trendFromOrders(JSONArray orders) {
        Map<String, Double> totals = new LinkedHashMap<>();
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject order = orders.optJSONObject(i);
            String day = UiKit.str(order, "order_date", "");
            if (day.length() > 10) day = day.substring(0, 10);
            // The containsKey check avoids unboxing a null when a day is seen for the first time.
            double current = totals.containsKey(day) ? totals.get(day) : 0;
            totals.put(day, current + UiKit.num(order, "order_amount"));
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Double> entry : totals.entrySet()) {
            JSONObject row = new JSONObject();
            // JSONObject.put rejects non-finite doubles with a checked exception. A day whose
            // total is NaN or infinite is therefore dropped from the chart rather than failing the
            // page.
            try { row.put("report_date", entry.getKey()); row.put("sales_amount", entry.getValue()); result.put(row); } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * With no trend rows the card shows a text placeholder. Otherwise it holds a TrendChartView
     * with a fixed height of 132dp.
     */
    private static void chart(Context context, LinearLayout parent, JSONArray trends) {
        LinearLayout chart = UiKit.card(context);
        if (trends.length() == 0) chart.addView(UiKit.text(context, "暂无可展示的趋势数据", 13, UiKit.MUTED, false), UiKit.full());
        else chart.addView(new TrendChartView(context, trends), new LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(context, 132)));
        parent.addView(chart, UiKit.top(context, 8));
    }

    /**
     * A compact card for list entries, with tighter padding than the default card, a bold title
     * and a blue subtitle.
     */
    private static void line(Context context, LinearLayout parent, String title, String subtitle) {
        LinearLayout card = UiKit.card(context);
        card.setPadding(UiKit.dp(context, 14), UiKit.dp(context, 11), UiKit.dp(context, 14), UiKit.dp(context, 11));
        card.addView(UiKit.text(context, title, 14, UiKit.TEXT, true), UiKit.full());
        card.addView(UiKit.text(context, subtitle, 12, UiKit.BLUE, true), UiKit.top(context, 6));
        parent.addView(card, UiKit.top(context, 8));
    }

    private static void empty(Context context, LinearLayout parent, String text) {
        LinearLayout card = UiKit.card(context);
        card.addView(UiKit.text(context, text, 13, UiKit.MUTED, false), UiKit.full());
        parent.addView(card, UiKit.top(context, 8));
    }

    /**
     * The only callback out of this view. It is called on click by each order action button,
     * always with the order being displayed.
     */
    public interface Listener { void openBackendOrder(JSONObject order); }
}
