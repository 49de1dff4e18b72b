/*
 * Shows a scrollable order dashboard: a row of summary counts, a search box, status tabs and a
 * list of order cards built from the dashboard's "orders" array. The `filter` and `keyword` fields
 * hold the current tab and search text, and every tab click or text change calls `render`, which
 * clears and rebuilds the list from all orders. `status` derives one of four display states per
 * order and drives both the tab filtering and each card's badge colour. Tapping a card hands that
 * order's JSON to the Listener.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static cn.draretor.kaiyang.operations.ui.UiKit.*;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderPage extends ScrollView {
    public interface Listener { void open(JSONObject order); }

    private final Context context;
    private final Listener listener;
    /**
     * Never null: a missing "orders" array is replaced by an empty one, which makes render show
     * the empty-state card.
     */
    private final JSONArray orders;
    private final LinearLayout list;
    /**
     * Must match one of the tab labels, because render compares it with the label text that
     * `status` returns.
     */
    private String filter = "全部";
    /**
     * Stored trimmed and lower-cased; the empty string means no text filtering.
     */
    private String keyword = "";

    public OrderPage(Context context, JSONObject dashboard, Listener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        setFillViewport(true);
        setBackgroundColor(BG);
        LinearLayout body = column(context);
        body.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 24));
        addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        orders = dashboard.optJSONArray("orders") == null ? new JSONArray() : dashboard.optJSONArray("orders");
        JSONObject s = dashboard.optJSONObject("summary") == null ? new JSONObject() : dashboard.optJSONObject("summary");
        LinearLayout summary = card(context);
        summary.setPadding(dp(context, 7), dp(context, 13), dp(context, 7), dp(context, 13));
        LinearLayout stats = row(context);
        stat(context, stats, "全部订单", (int) num(s, "all_order_count"), BLUE);
        stat(context, stats, "待采购", (int) num(s, "pending_purchase_count"), ORANGE);
        stat(context, stats, "待发货", (int) num(s, "pending_shipment_count"), Color.rgb(245, 158, 11));
        stat(context, stats, "异常订单", (int) num(s, "abnormal_order_count"), RED);
        stat(context, stats, "已完成", (int) num(s, "completed_order_count"), GREEN);
        summary.addView(stats, full());
        body.addView(summary, full());

        EditText search = new EditText(context);
        search.setHint("搜索订单号、店铺或商品");
        search.setTextSize(13);
        search.setSingleLine(true);
        search.setPadding(dp(context, 13), 0, dp(context, 13), 0);
        search.setCompoundDrawablePadding(dp(context, 8));
        search.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
        search.setBackground(round(context, Color.WHITE, 15, LINE));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 48));
        searchParams.topMargin = dp(context, 13);
        body.addView(search, searchParams);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every edit re-filters the whole list immediately; no delay or batching is applied.
            public void onTextChanged(CharSequence s, int start, int before, int count) { keyword = s.toString().trim().toLowerCase(Locale.CHINA); render(); }
            public void afterTextChanged(Editable s) {}
        });

        LinearLayout head = row(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(context, "订单列表", 17, TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        head.addView(text(context, "按时间排序", 12, BLUE, true), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        body.addView(head, top(context, 17));

        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = row(context);
        String[] values = {"全部", "待采购", "待发货", "异常", "已完成"};
        for (String item : values) {
            TextView tab = tab(context, item, "全部".equals(item));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 68), dp(context, 34));
            params.rightMargin = dp(context, 6);
            tabs.addView(tab, params);
            // The clicked tab's own label becomes the filter, and all tabs are restyled so that
            // exactly the one whose text equals it is shown as active.
            tab.setOnClickListener(v -> {
                filter = ((TextView) v).getText().toString();
                for (int i = 0; i < tabs.getChildCount(); i++) styleTab((TextView) tabs.getChildAt(i), filter.contentEquals(((TextView) tabs.getChildAt(i)).getText()));
                render();
            });
        }
        scroller.addView(tabs);
        body.addView(scroller, top(context, 8));

        // Listeners registered above only call render once the user acts, and by then this list
        // exists; render is called here only after it is assigned.
        list = column(context);
        body.addView(list, full());
        render();
    }

    /**
     * Rebuilds the list from scratch on each call, applying the status tab first and then the
     * keyword, and counts the cards it adds so it can show an empty-state card when none pass.
     */
    private void render() {
        list.removeAllViews();
        int visible = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            String status = status(order);
            if (!"全部".equals(filter) && !filter.equals(status)
                    && !("异常".equals(filter) && "异常订单".equals(status))) continue;
            // The keyword is matched as a substring of posting number, shop name and product name
            // joined with spaces, all lower-cased with the same locale as the keyword.
            String joined = (str(order, "posting_no", "") + " " + str(order, "shop_name", "")
                    + " " + str(order, "display_product_name", "")).toLowerCase(Locale.CHINA);
            if (!keyword.isEmpty() && !joined.contains(keyword)) continue;
            list.addView(orderCard(order), top(context, 8));
            visible++;
        }
        if (visible == 0) {
            LinearLayout empty = card(context);
            empty.addView(text(context, "当前条件下没有订单", 15, TEXT, true), full());
            empty.addView(text(context, "切换状态、时间或搜索条件后重试。", 12, MUTED, false), top(context, 6));
            list.addView(empty, top(context, 9));
        }
    }

    private View orderCard(JSONObject order) {
        LinearLayout card = card(context);
        card.setPadding(dp(context, 12), dp(context, 11), dp(context, 12), dp(context, 11));
        LinearLayout top = row(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(context, "#" + str(order, "posting_no", "-"), 14, TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        String status = status(order);
        // Only "异常" is red and only "已完成" is green; both pending states share orange.
        int color = "异常".equals(status) ? RED : ("已完成".equals(status) ? GREEN : ORANGE);
        top.addView(UiKit.badge(context, status, color), new LinearLayout.LayoutParams(WRAP_CONTENT, dp(context, 27)));
        card.addView(top, full());
        LinearLayout body = row(context);
        body.setGravity(Gravity.CENTER_VERTICAL);
        RemoteImageView image = new RemoteImageView(context);
        image.setImageUrl(image(order));
        body.addView(image, new LinearLayout.LayoutParams(dp(context, 72), dp(context, 72)));
        LinearLayout info = column(context);
        info.addView(text(context, "店铺：" + str(order, "shop_name", "未命名店铺"), 12, BLUE, true), full());
        TextView product = text(context, str(order, "display_product_name", "商品"), 13, MUTED, false);
        product.setMaxLines(2); product.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(product, top(context, 5));
        LinearLayout price = row(context);
        price.setGravity(Gravity.CENTER_VERTICAL);
        price.addView(text(context, money(num(order, "order_amount")), 14, TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        price.addView(text(context, shortTime(str(order, "order_date", "")), 11, MUTED, false), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        info.addView(price, top(context, 7));
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); infoParams.leftMargin = dp(context, 11);
        body.addView(info, infoParams); card.addView(body, top(context, 9));
        // The card captures the same JSONObject it was built from, so the listener receives the
        // order from the loaded array.
        card.setOnClickListener(v -> listener.open(order));
        return card;
    }

    private static void stat(Context context, LinearLayout row, String title, int value, int color) {
        LinearLayout cell = column(context);
        TextView number = text(context, String.valueOf(value), 19, color, true); number.setGravity(Gravity.CENTER); cell.addView(number, full());
        TextView label = text(context, title, 9, MUTED, false); label.setGravity(Gravity.CENTER); cell.addView(label, top(context, 5));
        row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    private static TextView tab(Context context, String title, boolean active) {
        TextView view = text(context, title, 11, active ? Color.WHITE : BLUE, true); view.setGravity(Gravity.CENTER);
        view.setBackground(round(context, active ? BLUE : Color.WHITE, 14, active ? BLUE : LINE)); return view;
    }

    private void styleTab(TextView view, boolean active) { view.setTextColor(active ? Color.WHITE : BLUE); view.setBackground(round(context, active ? BLUE : Color.WHITE, 14, active ? BLUE : LINE)); }

    /**
     * Order of checks matters: a cancelled order is reported as "已完成" even when its
     * abnormal_status contains "abnormal"; for example, ozon_status "CANCELLED" with
     * abnormal_status "abnormal" yields "已完成". Without cancellation, an abnormal flag beats any
     * delivery state. Only when neither applies does purchase_status pick between "待发货" (exactly
     * "purchased") and "待采购" (anything else, including missing).
     */
    public static String status(JSONObject order) {
        String abnormal = str(order, "abnormal_status", "");
        // Lower-cased so that "cancel" and the terminal states match regardless of the case the
        // API sends.
        String ozon = str(order, "ozon_status", "").toLowerCase(Locale.US);
        String purchase = str(order, "purchase_status", "");
        boolean cancelled = ozon.contains("cancel") || ozon.contains("取消");
        if (!cancelled && abnormal.contains("abnormal")) return "异常";
        if (cancelled || "delivered".equals(ozon) || "received".equals(ozon) || "done".equals(ozon) || "completed".equals(ozon)) return "已完成";
        return "purchased".equals(purchase) ? "待发货" : "待采购";
    }

    /**
     * Prefers display_image_path and falls back to main_image_path when it is empty; the result
     * can still be empty if both are absent.
     */
    public static String image(JSONObject order) {
        String display = str(order, "display_image_path", "");
        return display.isEmpty() ? str(order, "main_image_path", "") : display;
    }

    /**
     * Keeps the first 16 characters; for a value shaped like "yyyy-MM-dd HH:mm:ss" this drops the
     * seconds, and shorter values are returned unchanged.
     */
    private static String shortTime(String value) { return value.length() >= 16 ? value.substring(0, 16) : value; }
}
