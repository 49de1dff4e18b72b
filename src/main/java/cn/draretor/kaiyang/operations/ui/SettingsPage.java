/*
 * Builds a scrolling settings screen of three titled cards made with UiKit helpers: account,
 * notifications and preferences. Rows inside each card are split by thin dividers. Only the two
 * notification switches keep state, reading and writing booleans in a private SharedPreferences
 * file. Every other row shows fixed text and has no click handling.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

public final class SettingsPage extends ScrollView {
    public SettingsPage(Context c) {
        super(c);
        // When the cards are shorter than the screen, the column is stretched to fill the visible
        // height.
        setFillViewport(true);
        setBackgroundColor(UiKit.BG);
        LinearLayout root = UiKit.column(c);
        root.setPadding(UiKit.dp(c, 14), UiKit.dp(c, 8), UiKit.dp(c, 14), UiKit.dp(c, 24));
        // The column fills the width and grows with its content.
        addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // One preferences file backs both switches, keyed "message_notice" and "sound_notice", and
        // both default to on.
        SharedPreferences prefs = c.getSharedPreferences("kaiyang_settings", Context.MODE_PRIVATE);

        UiKit.section(c, root, "账号与安全", "");
        LinearLayout accountCard = UiKit.card(c);
        accountCard.setPadding(UiKit.dp(c, 14), UiKit.dp(c, 2), UiKit.dp(c, 14), UiKit.dp(c, 2));
        row(c, accountCard, "账号信息", "已登录并通过身份验证");
        divider(c, accountCard);
        row(c, accountCard, "登录设备管理", "当前设备");
        divider(c, accountCard);
        row(c, accountCard, "安全中心", "登录状态正常");
        root.addView(accountCard, UiKit.top(c, 8));

        UiKit.section(c, root, "通知设置", "");
        LinearLayout notifyCard = UiKit.card(c);
        notifyCard.setPadding(UiKit.dp(c, 14), UiKit.dp(c, 2), UiKit.dp(c, 14), UiKit.dp(c, 2));
        toggle(c, notifyCard, prefs, "message_notice", "经营消息通知", true);
        divider(c, notifyCard);
        toggle(c, notifyCard, prefs, "sound_notice", "声音提醒", true);
        root.addView(notifyCard, UiKit.top(c, 8));

        UiKit.section(c, root, "偏好设置", "");
        LinearLayout prefCard = UiKit.card(c);
        prefCard.setPadding(UiKit.dp(c, 14), UiKit.dp(c, 2), UiKit.dp(c, 14), UiKit.dp(c, 2));
        row(c, prefCard, "语言设置", "简体中文");
        divider(c, prefCard);
        row(c, prefCard, "时区设置", "(UTC+08:00) 北京时间");
        divider(c, prefCard);
        row(c, prefCard, "数据刷新频率", "下拉刷新");
        root.addView(prefCard, UiKit.top(c, 8));
    }

    private static void row(Context c, LinearLayout parent, String title, String value) {
        LinearLayout row = UiKit.row(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, UiKit.dp(c, 14), 0, UiKit.dp(c, 14));
        // A width of 0 with weight 1 gives the title all the space left over, so the value text
        // sits at the right edge.
        row.addView(UiKit.text(c, title, 14, UiKit.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(UiKit.text(c, value, 12, UiKit.MUTED, false), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        parent.addView(row, UiKit.full());
    }

    private static void toggle(Context c, LinearLayout parent, SharedPreferences prefs, String key, String title, boolean def) {
        LinearLayout row = UiKit.row(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Switch rows use 10dp of vertical padding instead of 14dp, which suits the taller Switch
        // widget.
        row.setPadding(0, UiKit.dp(c, 10), 0, UiKit.dp(c, 10));
        row.addView(UiKit.text(c, title, 14, UiKit.TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch sw = new Switch(c);
        // Until a key has been written, the switch shows the given default; after that it shows
        // the stored choice.
        sw.setChecked(prefs.getBoolean(key, def));
        // The listener is attached after setChecked, so setting the initial state writes nothing;
        // each later change is saved with apply, which writes in the background.
        sw.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
        row.addView(sw, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        parent.addView(row, UiKit.full());
    }

    private static void divider(Context c, LinearLayout parent) {
        View line = new View(c);
        line.setBackgroundColor(UiKit.LINE);
        // The divider is 1dp tall and spans the card's full inner width.
        parent.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(c, 1)));
    }
}
