/*
 * Builds a scrollable list of business alert cards from the "alerts" array of a JSON object, using
 * UiKit helpers for every view. An absent or empty array gives one green all-clear card. Otherwise
 * each entry becomes a card with a colored category badge beside its title, and the message below.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlertPage extends ScrollView {
    public AlertPage(Context context, JSONObject data) {
        super(context);
        setBackgroundColor(UiKit.BG);
        LinearLayout root = UiKit.column(context);
        root.setPadding(UiKit.dp(context, 14), UiKit.dp(context, 8), UiKit.dp(context, 14), UiKit.dp(context, 24));
        // A ScrollView takes a single direct child, so every card goes into this column rather
        // than into the page itself.
        addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Null when the key is missing or not an array, which shows the empty state.
        JSONArray rows = data.optJSONArray("alerts");
        if (rows == null || rows.length() == 0) {
            LinearLayout empty = UiKit.card(context);
            empty.addView(UiKit.text(context, "当前经营状态正常", 16, UiKit.GREEN, true), UiKit.full());
            empty.addView(UiKit.text(context, "暂时没有需要处理的销售、订单或采购异常。", 13, UiKit.MUTED, false), UiKit.top(context, 7));
            root.addView(empty, UiKit.full());
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String title = UiKit.str(row, "title", "经营提醒");
            String category = category(title);
            String message = UiKit.str(row, "message", "");
            // Only the exact level "danger" turns the badge red; any other or missing level is
            // orange.
            boolean danger = "danger".equals(UiKit.str(row, "level", ""));
            LinearLayout card = UiKit.card(context);
            LinearLayout head = UiKit.row(context);
            head.addView(UiKit.badge(context, category, danger ? UiKit.RED : UiKit.ORANGE), new LinearLayout.LayoutParams(WRAP_CONTENT, UiKit.dp(context, 27)));
            // Zero width with weight 1 gives the title whatever width the badge leaves.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            titleParams.leftMargin = UiKit.dp(context, 9);
            head.addView(UiKit.text(context, title, 15, UiKit.TEXT, true), titleParams);
            card.addView(head, UiKit.full());
            card.addView(UiKit.text(context, message, 13, UiKit.MUTED, false), UiKit.top(context, 10));
            root.addView(card, UiKit.top(context, 8));
        }
    }

    /**
     * Checks run in order and the first match wins, so a title with both the purchase and order
     * keywords is labeled a purchase issue; no match falls back to the generic label.
     */
    private static String category(String title) {
        if (title.contains("采购")) return "采购异常";
        if (title.contains("订单") || title.contains("退款")) return "订单异常";
        if (title.contains("销售")) return "销售异常";
        return "经营异常";
    }
}
