/*
 * Builds a scrolling page with a purchase-account summary card taken from the data's "finance"
 * object, followed by a searchable and filterable list of fund records. The constructor reads the
 * finance data once and keeps the records array. It then builds the header, the search box, three
 * filter tabs and an empty list container. render() rebuilds that list from records every time the
 * search text or the filter changes, reading the shared filter and keyword fields. Tapping a
 * record card passes that record's object to the Listener.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentAccountPage extends ScrollView {
    /**
     * Called with the JSONObject taken from records for the card that was tapped.
     */
    public interface Listener { void open(JSONObject item); }

    private final Context context;
    private final Listener listener;
    /**
     * The finance "records" array, or an empty array when it is absent; render() walks it on every
     * rebuild.
     */
    private final JSONArray records;
    private final TextView allTab;
    private final TextView incomeTab;
    private final TextView expenseTab;
    private final LinearLayout list;
    /**
     * One of "all", "income" or "expense", matched exactly against each record's direction in
     * render().
     */
    private String filter = "all";
    /**
     * Search text, trimmed and lowercased with the Chinese locale; an empty keyword disables text
     * matching.
     */
    private String keyword = "";

    public PaymentAccountPage(Context context, JSONObject data, Listener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        setFillViewport(true);
        setBackgroundColor(UiKit.BG);

        LinearLayout root = UiKit.column(context);
        root.setPadding(UiKit.dp(context, 14), UiKit.dp(context, 8), UiKit.dp(context, 14), UiKit.dp(context, 24));
        addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Each missing nested object is replaced by an empty one so the lookups below still run; a
        // missing finance object leaves metrics, summary and records all empty.
        JSONObject finance = data.optJSONObject("finance"); if (finance == null) finance = new JSONObject();
        JSONObject metrics = finance.optJSONObject("metrics"); if (metrics == null) metrics = new JSONObject();
        JSONObject summary = finance.optJSONObject("account_summary"); if (summary == null) summary = new JSONObject();
        JSONArray flow = finance.optJSONArray("records"); records = flow == null ? new JSONArray() : flow;

        LinearLayout overview = UiKit.column(context);
        overview.setPadding(UiKit.dp(context, 18), UiKit.dp(context, 17), UiKit.dp(context, 18), UiKit.dp(context, 17));
        overview.setBackground(UiKit.gradient(context, UiKit.BLUE_DARK, Color.rgb(53, 132, 255), 18));
        LinearLayout top = UiKit.row(context); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(UiKit.text(context, "采购账户余额", 13, Color.rgb(219, 234, 254), true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The cast truncates any fractional part of active_count before it is shown as a count of
        // enabled accounts.
        top.addView(UiKit.badge(context, (int)UiKit.num(summary, "active_count") + "个启用账户", UiKit.GREEN), new LinearLayout.LayoutParams(WRAP_CONTENT, UiKit.dp(context, 25)));
        overview.addView(top, UiKit.full());
        TextView balance = UiKit.text(context, UiKit.money(UiKit.num(summary, "total_balance")), 31, Color.WHITE, true);
        overview.addView(balance, UiKit.top(context, 10));
        LinearLayout amounts = UiKit.row(context); amounts.setPadding(0, UiKit.dp(context, 16), 0, 0);
        // The prefix comes from periodLabel: "今日" when the range is exactly today, otherwise
        // "本周期".
        amount(context, amounts, periodLabel(data) + "收入", UiKit.money(UiKit.num(metrics, "period_income")), Color.rgb(187, 247, 208));
        amount(context, amounts, periodLabel(data) + "支出", UiKit.money(UiKit.num(metrics, "period_expense")), Color.rgb(254, 202, 202));
        overview.addView(amounts, UiKit.full());
        root.addView(overview, UiKit.full());

        EditText search = new EditText(context);
        search.setHint("搜索订单号、采购单号或备注");
        search.setTextSize(13); search.setSingleLine(true);
        search.setPadding(UiKit.dp(context, 13), 0, UiKit.dp(context, 13), 0);
        search.setCompoundDrawablePadding(UiKit.dp(context, 8));
        search.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
        search.setBackground(UiKit.round(context, Color.WHITE, 15, UiKit.LINE));
        root.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(context, 48)));
        ((LinearLayout.LayoutParams)search.getLayoutParams()).topMargin = UiKit.dp(context, 14);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every keystroke rebuilds the whole list. The keyword is normalised in the same way
            // as the record text in render(), so matching ignores letter case.
            public void onTextChanged(CharSequence s, int start, int before, int count) { keyword = s.toString().trim().toLowerCase(Locale.CHINA); render(); }
            public void afterTextChanged(Editable s) {}
        });

        LinearLayout toolbar = UiKit.row(context); toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.addView(UiKit.text(context, "支付账户流水", 17, UiKit.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout tabs = UiKit.row(context);
        allTab = tab(context, "全部", true); incomeTab = tab(context, "收入", false); expenseTab = tab(context, "支出", false);
        tabs.addView(allTab, new LinearLayout.LayoutParams(UiKit.dp(context, 48), UiKit.dp(context, 32)));
        LinearLayout.LayoutParams incomeParams = new LinearLayout.LayoutParams(UiKit.dp(context, 48), UiKit.dp(context, 32));
        incomeParams.leftMargin = UiKit.dp(context, 5); tabs.addView(incomeTab, incomeParams);
        LinearLayout.LayoutParams expenseParams = new LinearLayout.LayoutParams(UiKit.dp(context, 48), UiKit.dp(context, 32));
        expenseParams.leftMargin = UiKit.dp(context, 5); tabs.addView(expenseTab, expenseParams);
        toolbar.addView(tabs, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        root.addView(toolbar, UiKit.top(context, 18));
        // Each tab only changes the filter; setFilter handles restyling and redrawing.
        allTab.setOnClickListener(v -> setFilter("all"));
        incomeTab.setOnClickListener(v -> setFilter("income"));
        expenseTab.setOnClickListener(v -> setFilter("expense"));
        // The list container must exist before the first render(), which shows every record
        // because filter starts as "all".
        list = UiKit.column(context); root.addView(list, UiKit.full());
        render();
    }

    /**
     * All three tabs are restyled on every call, so the tab that was active before is reset before
     * the list is redrawn.
     */
    private void setFilter(String value) {
        filter = value;
        styleTab(allTab, "all".equals(value));
        styleTab(incomeTab, "income".equals(value));
        styleTab(expenseTab, "expense".equals(value));
        render();
    }

    private void render() {
        // The list is rebuilt from scratch, with day headers and cards added again in record
        // order.
        list.removeAllViews();
        int visible = 0; String lastDay = "";
        for (int i = 0; i < records.length(); i++) {
            JSONObject row = records.optJSONObject(i);
            String direction = UiKit.str(row, "direction", "");
            // With "all", every record passes. Otherwise the record's direction must equal the
            // filter, so a record with a missing direction only appears under "all".
            if (!"all".equals(filter) && !filter.equals(direction)) continue;
            // The text searched is the four fields joined by spaces. For example, the keyword
            // "po12" matches a purchase_order_no of "PO123" after both are lowercased.
            String text = (UiKit.str(row, "posting_no", "") + " " + UiKit.str(row, "purchase_order_no", "") + " " + UiKit.str(row, "remark", "") + " " + UiKit.str(row, "account_name", "")).toLowerCase(Locale.CHINA);
            if (!keyword.isEmpty() && !text.contains(keyword)) continue;
            // For a timestamp shaped like yyyy-MM-dd HH:mm, the first ten characters are its date
            // part. Shorter values are used whole.
            String day = UiKit.str(row, "created_at", ""); if (day.length() >= 10) day = day.substring(0, 10);
            // A header is added only when the day differs from the previous visible record's day.
            // Records are grouped only as far as the array is already ordered, so one day split by
            // another gets a second header.
            if (!day.equals(lastDay)) { list.addView(UiKit.text(context, day.isEmpty() ? "时间未知" : day, 13, UiKit.MUTED, true), UiKit.top(context, 14)); lastDay = day; }
            list.addView(recordCard(row), UiKit.top(context, 7)); visible++;
        }
        // Shows the empty-state card when no record passes both the direction filter and the
        // keyword, including when records is empty.
        if (visible == 0) {
            LinearLayout empty = UiKit.card(context); empty.addView(UiKit.text(context, "没有符合条件的资金流水", 15, UiKit.TEXT, true), UiKit.full());
            empty.addView(UiKit.text(context, "可以切换收入、支出或调整搜索条件。", 12, UiKit.MUTED, false), UiKit.top(context, 6)); list.addView(empty, UiKit.top(context, 10));
        }
    }

    private View recordCard(JSONObject row) {
        // Any direction other than "income" is drawn as an expense, in red and with a minus sign.
        boolean income = "income".equals(UiKit.str(row, "direction", ""));
        int accent = income ? UiKit.GREEN : UiKit.RED;
        LinearLayout card = UiKit.card(context); card.setPadding(UiKit.dp(context, 13), UiKit.dp(context, 11), UiKit.dp(context, 13), UiKit.dp(context, 11));
        LinearLayout outer = UiKit.row(context); outer.setGravity(Gravity.CENTER_VERTICAL);
        // For a value like yyyy-MM-dd HH:mm:ss, characters 11 to 16 give HH:mm. Values shorter
        // than 16 characters are shown unchanged.
        String created = UiKit.str(row, "created_at", ""); String time = created.length() >= 16 ? created.substring(11, 16) : created;
        outer.addView(UiKit.text(context, time, 12, UiKit.MUTED, true), new LinearLayout.LayoutParams(UiKit.dp(context, 48), WRAP_CONTENT));
        LinearLayout info = UiKit.column(context);
        info.addView(UiKit.text(context, typeLabel(row), 14, UiKit.TEXT, true), UiKit.full());
        String sub = secondary(row); if (!sub.isEmpty()) info.addView(UiKit.text(context, sub, 11, UiKit.MUTED, false), UiKit.top(context, 4));
        outer.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The sign comes from the direction, not from the amount itself.
        outer.addView(UiKit.text(context, (income ? "+" : "-") + UiKit.money(UiKit.num(row, "amount")), 15, accent, true), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        card.addView(outer, UiKit.full());
        card.setOnClickListener(v -> listener.open(row));
        return card;
    }

    /**
     * Maps the three known record_type codes to labels; any other or missing type falls back to
     * "资金流水".
     */
    private static String typeLabel(JSONObject row) {
        String type = UiKit.str(row, "record_type", "");
        if ("purchase_deduct".equals(type)) return "采购付款";
        if ("order_restore".equals(type)) return "订单回款";
        if ("manual_adjust".equals(type)) return "人工调整";
        return "资金流水";
    }

    /**
     * posting_no takes precedence over remark, so with account "A" and posting "P1" the result is
     * "A · 订单 P1". With neither field set, only the account name is returned, and recordCard skips
     * the line when that is empty too.
     */
    private static String secondary(JSONObject row) {
        String post = UiKit.str(row, "posting_no", ""); String remark = UiKit.str(row, "remark", ""); String account = UiKit.str(row, "account_name", "");
        if (!post.isEmpty()) return account + " · 订单 " + post;
        if (!remark.isEmpty()) return account + " · " + remark;
        return account;
    }

    /**
     * Each box gets layout weight 1, so the income and expense figures split the row width
     * equally.
     */
    private static void amount(Context context, LinearLayout parent, String label, String value, int color) {
        LinearLayout box = UiKit.column(context);
        box.addView(UiKit.text(context, label, 11, Color.rgb(219, 234, 254), false), UiKit.full());
        box.addView(UiKit.text(context, value, 17, color, true), UiKit.top(context, 5));
        parent.addView(box, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }
    /**
     * Sets the initial tab look. styleTab applies the same colours for the active and idle states,
     * so the two must be changed together.
     */
    private static TextView tab(Context context, String text, boolean active) { TextView view = UiKit.text(context, text, 11, active ? Color.WHITE : UiKit.BLUE, true); view.setGravity(Gravity.CENTER); view.setBackground(UiKit.round(context, active ? UiKit.BLUE : Color.WHITE, 14, active ? UiKit.BLUE : UiKit.LINE)); return view; }
    private void styleTab(TextView view, boolean active) { view.setTextColor(active ? Color.WHITE : UiKit.BLUE); view.setBackground(UiKit.round(context, active ? UiKit.BLUE : Color.WHITE, 14, active ? UiKit.BLUE : UiKit.LINE)); }
    /**
     * Today is formatted as yyyy-MM-dd from the device clock and compared to the data's from and
     * to strings. If either is missing or different, the label is "本周期".
     */
    private static String periodLabel(JSONObject data) { String from=data.optString("from",""); String to=data.optString("to",""); String today=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()); return today.equals(from)&&today.equals(to)?"今日":"本周期"; }
}
