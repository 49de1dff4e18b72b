/*
 * Builds a per-operator order-count table from a dashboard JSON object by merging three arrays
 * (selected period, today, yesterday) into one row per operator, then rendering them ranked.
 * `merge` fills a shared insertion-ordered map, and each call sets only one of the three counts on
 * a row. The constructor sorts the merged rows and lays them out as a header plus numbered lines
 * with dividers. When no array yields any entry, a single message replaces the table.
 */
package cn.draretor.kaiyang.operations.ui;

import static cn.draretor.kaiyang.operations.ui.UiKit.*;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OperatorLeaderboardView extends LinearLayout {
    public OperatorLeaderboardView(Context context, JSONObject dashboard) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(context, 12), dp(context, 5), dp(context, 12), dp(context, 5));
        setBackground(round(context, Color.WHITE, 16, LINE));
        // Insertion order is kept so that rows with equal period and today counts stay in
        // first-seen order, because Collections.sort is stable; period entries are merged first
        // and so come first among ties.
        Map<String, Row> rows = new LinkedHashMap<>();
        merge(rows, dashboard.optJSONArray("operators"), "period");
        merge(rows, dashboard.optJSONArray("operators_today"), "today");
        merge(rows, dashboard.optJSONArray("operators_yesterday"), "yesterday");
        List<Row> sorted = new ArrayList<>(rows.values());
        // Sorts by period count descending, then today count descending; for example, A(period 5,
        // today 2) and B(period 5, today 3) rank B first.
        Collections.sort(sorted, new Comparator<Row>() {
            @Override
            public int compare(Row left, Row right) {
                int cmp = Integer.compare(right.period, left.period);
                return cmp == 0 ? Integer.compare(right.today, left.today) : cmp;
            }
        });
        // An empty map means none of the three arrays contributed an entry, so only the message is
        // shown and no header is added.
        if (sorted.isEmpty()) {
            TextView empty = text(context, "当前权限范围暂无运营订单数据", 13, MUTED, false);
            empty.setPadding(0, dp(context, 12), 0, dp(context, 12));
            addView(empty, full());
            return;
        }
        LinearLayout header = row(context);
        header.setPadding(0, dp(context, 8), 0, dp(context, 8));
        header.addView(text(context, "运营人员", 11, MUTED, true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f));
        header.addView(center(context, "今日", MUTED), new LayoutParams(0, LayoutParams.WRAP_CONTENT, .7f));
        header.addView(center(context, "昨日", MUTED), new LayoutParams(0, LayoutParams.WRAP_CONTENT, .7f));
        header.addView(center(context, "所选周期", MUTED), new LayoutParams(0, LayoutParams.WRAP_CONTENT, .9f));
        addView(header, full());
        for (int i = 0; i < sorted.size(); i++) {
            Row item = sorted.get(i);
            LinearLayout line = row(context);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(context, 10), 0, dp(context, 10));
            TextView rank = text(context, String.valueOf(i + 1), 11, Color.WHITE, true);
            rank.setGravity(Gravity.CENTER);
            // The first three ranks get a blue badge and the rest a muted one, so the highlight
            // follows sorted position, not the raw counts.
            rank.setBackground(round(context, i < 3 ? BLUE : MUTED, 13, i < 3 ? BLUE : MUTED));
            line.addView(rank, new LayoutParams(dp(context, 25), dp(context, 25)));
            TextView name = text(context, item.name, 13, TEXT, true);
            LayoutParams nameParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f);
            nameParams.leftMargin = dp(context, 8);
            line.addView(name, nameParams);
            line.addView(center(context, item.today + "单", item.today > 0 ? GREEN : MUTED), new LayoutParams(0, LayoutParams.WRAP_CONTENT, .7f));
            line.addView(center(context, item.yesterday + "单", item.yesterday > 0 ? BLUE : MUTED), new LayoutParams(0, LayoutParams.WRAP_CONTENT, .7f));
            line.addView(center(context, item.period + "单", item.period > 0 ? ORANGE : MUTED), new LayoutParams(0, LayoutParams.WRAP_CONTENT, .9f));
            addView(line, full());
            // A divider goes between lines only, so the last row has none beneath it.
            if (i < sorted.size() - 1) {
                View divider = new View(context);
                divider.setBackgroundColor(LINE);
                addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 1)));
            }
        }
    }

    private static TextView center(Context context, String value, int color) {
        TextView view = text(context, value, 11, color, true);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Each call writes only the count selected by key, so a row seen in just one array keeps 0 for
     * the other two; a repeated id in the same array overwrites that count with the later entry's
     * value.
     */
    private static void merge(Map<String, Row> rows, JSONArray items, String key) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String id = str(item, "owner_user_id", "");
            String name = str(item, "operator_name", "运营人员");
            // Operators without a user id are grouped by their display name.
            if (id.isEmpty()) id = name;
            Row row = rows.get(id);
            if (row == null) {
                row = new Row();
                // The name is taken from whichever array first introduces the operator, and later
                // arrays never change it.
                row.name = name;
                rows.put(id, row);
            }
            // Any key other than "today" or "yesterday" is treated as the selected-period count.
            int count = (int) num(item, "order_count");
            if ("today".equals(key)) row.today = count;
            else if ("yesterday".equals(key)) row.yesterday = count;
            else row.period = count;
        }
    }

    private static final class Row {
        String name;
        int period;
        int today;
        int yesterday;
    }
}
