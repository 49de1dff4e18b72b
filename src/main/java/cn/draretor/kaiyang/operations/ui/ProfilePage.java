/*
 * Builds a scrollable profile screen from a bootstrap JSON object and sends user actions back to a
 * host through the Listener callbacks. The constructor reads the user, the shops, operators and
 * alerts arrays and a role label, then stacks four blocks into one vertical column: a gradient
 * header with avatar and counts, a membership banner, a two-row grid of feature tiles, and a card
 * of service rows, followed by a logout button. Static helpers build the repeated tiles, counters
 * and rows, and map a role code to display text. Some taps only show a toast, while others call
 * the listener.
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
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfilePage extends ScrollView {
    /**
     * Callbacks into the hosting screen; the page does no navigation itself. openWeb receives a
     * relative path such as "system/users" that the host resolves.
     */
    public interface Listener {
        void openWeb(String path);
        void openSettings();
        void openAlerts();
        void logout();
        void checkUpdate();
    }

    /**
     * bootstrap must be non-null because optJSONObject is called on it directly. Any key missing
     * inside it falls back to a default or a zero count.
     */
    public ProfilePage(Context context, JSONObject bootstrap, Listener listener) {
        super(context);
        setFillViewport(true);
        setBackgroundColor(UiKit.BG);
        LinearLayout page = UiKit.column(context);
        page.setPadding(UiKit.dp(context, 14), UiKit.dp(context, 8), UiKit.dp(context, 14), UiKit.dp(context, 24));
        // A ScrollView holds a single child, so every section is added to this one column rather
        // than to the scroll view.
        addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        JSONObject user = bootstrap.optJSONObject("user");
        // With an empty object in place of a missing "user", the lookups below fall through to
        // their defaults instead of needing null checks.
        if (user == null) user = new JSONObject();
        String roleCode = UiKit.str(user, "role_code", "");
        // The display name tries real_name first, then username, then a fixed placeholder.
        String name = UiKit.str(user, "real_name", UiKit.str(user, "username", "当前用户"));
        LinearLayout info = UiKit.column(context);
        info.setPadding(UiKit.dp(context, 17), UiKit.dp(context, 17), UiKit.dp(context, 17), UiKit.dp(context, 16));
        info.setBackground(UiKit.gradient(context, UiKit.BLUE_DARK, Color.rgb(35, 112, 239), 18));
        LinearLayout top = UiKit.row(context); top.setGravity(Gravity.CENTER_VERTICAL);
        // The avatar shows only the first character of the display name, drawn inside a round
        // white background.
        TextView avatar = UiKit.text(context, name.substring(0, 1), 22, UiKit.BLUE, true);
        avatar.setGravity(Gravity.CENTER); avatar.setBackground(UiKit.round(context, Color.WHITE, 31, Color.WHITE));
        top.addView(avatar, new LinearLayout.LayoutParams(UiKit.dp(context, 62), UiKit.dp(context, 62)));
        LinearLayout textBox = UiKit.column(context);
        textBox.addView(UiKit.text(context, name, 20, Color.WHITE, true), UiKit.full());
        // The subtitle joins two independent sources: the local mapping of role_code and the
        // server-supplied role_label. For example, "team_leader" with no role_label gives "运营负责人 ·
        // 管理人员".
        textBox.addView(UiKit.text(context, roleLabel(roleCode) + " · " + UiKit.str(bootstrap, "role_label", "管理人员"), 12, Color.rgb(219, 234, 254), false), UiKit.top(context, 6));
        textBox.addView(UiKit.text(context, "数据权限：" + scopeLabel(roleCode), 11, Color.rgb(191, 219, 254), false), UiKit.top(context, 4));
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); weight.leftMargin = UiKit.dp(context, 12); top.addView(textBox, weight);
        top.addView(UiKit.badge(context, "学员版会员", UiKit.ORANGE), new LinearLayout.LayoutParams(WRAP_CONTENT, UiKit.dp(context, 26)));
        info.addView(top, UiKit.full());
        // Any of these three arrays may be absent; each count below then shows 0 instead of
        // failing.
        JSONArray shops = bootstrap.optJSONArray("shops");
        JSONArray operators = bootstrap.optJSONArray("operators");
        JSONArray alerts = bootstrap.optJSONArray("alerts");
        LinearLayout stats = UiKit.row(context); stats.setPadding(0, UiKit.dp(context, 18), 0, 0);
        stat(context, stats, shops == null ? 0 : shops.length(), "管理店铺");
        stat(context, stats, operators == null ? 0 : operators.length(), "团队成员");
        stat(context, stats, alerts == null ? 0 : alerts.length(), "经营提醒");
        // The system status cell is fixed text and is not derived from the bootstrap data.
        statText(context, stats, "正常", "系统状态");
        info.addView(stats, UiKit.full()); page.addView(info, UiKit.full());

        LinearLayout vip = UiKit.row(context); vip.setGravity(Gravity.CENTER_VERTICAL); vip.setPadding(UiKit.dp(context, 17), UiKit.dp(context, 15), UiKit.dp(context, 17), UiKit.dp(context, 15));
        vip.setBackground(UiKit.gradient(context, Color.rgb(36, 36, 40), Color.rgb(15, 23, 42), 16));
        LinearLayout vipText = UiKit.column(context);
        vipText.addView(UiKit.text(context, "云帆财务学员版会员", 16, Color.rgb(253, 230, 138), true), UiKit.full());
        vipText.addView(UiKit.text(context, "专属经营服务与持续版本升级", 11, Color.rgb(203, 213, 225), false), UiKit.top(context, 5));
        vip.addView(vipText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView rights = UiKit.text(context, "查看权益", 12, Color.rgb(120, 53, 15), true); rights.setGravity(Gravity.CENTER); rights.setBackground(UiKit.round(context, Color.rgb(253, 230, 138), 17, Color.rgb(253, 230, 138)));
        // The membership button only shows a toast and does not call the listener.
        vip.addView(rights, new LinearLayout.LayoutParams(UiKit.dp(context, 82), UiKit.dp(context, 34))); rights.setOnClickListener(v -> Toast.makeText(context, "已享受经营驾驶舱与在线更新权益", Toast.LENGTH_SHORT).show());
        page.addView(vip, UiKit.top(context, 10));

        UiKit.section(context, page, "常用功能", "企业工作台");
        LinearLayout features = UiKit.card(context); features.setPadding(UiKit.dp(context, 8), UiKit.dp(context, 12), UiKit.dp(context, 8), UiKit.dp(context, 12));
        LinearLayout line1 = UiKit.row(context);
        // The first row holds three tiles that open web paths and a settings tile that calls the
        // listener directly. Each tile takes a quarter of the row.
        feature(context, line1, android.R.drawable.ic_menu_myplaces, "员工管理", Color.rgb(245, 158, 11), () -> listener.openWeb("system/users"));
        feature(context, line1, android.R.drawable.ic_menu_manage, "角色权限", UiKit.RED, () -> listener.openWeb("system/roles"));
        feature(context, line1, android.R.drawable.ic_menu_agenda, "店铺管理", UiKit.BLUE, () -> listener.openWeb("system/shop-binding"));
        feature(context, line1, android.R.drawable.ic_menu_preferences, "系统设置", UiKit.CYAN, listener::openSettings); features.addView(line1, UiKit.full());
        LinearLayout line2 = UiKit.row(context); line2.setPadding(0, UiKit.dp(context, 13), 0, 0);
        feature(context, line2, android.R.drawable.ic_menu_save, "数据备份", UiKit.GREEN, () -> listener.openWeb("system/backup"));
        feature(context, line2, android.R.drawable.ic_menu_recent_history, "操作日志", UiKit.PURPLE, () -> listener.openWeb("system/audit-logs"));
        // The feedback and help tiles only show toasts and call nothing on the listener.
        feature(context, line2, android.R.drawable.ic_menu_send, "意见反馈", Color.rgb(14, 165, 233), () -> Toast.makeText(context, "意见反馈入口正在接入", Toast.LENGTH_SHORT).show());
        feature(context, line2, android.R.drawable.ic_menu_help, "帮助中心", Color.rgb(99, 102, 241), () -> Toast.makeText(context, "如需帮助请联系云帆AI服务团队", Toast.LENGTH_SHORT).show());
        features.addView(line2, UiKit.full()); page.addView(features, UiKit.top(context, 8));

        LinearLayout service = UiKit.card(context); service.setPadding(UiKit.dp(context, 14), UiKit.dp(context, 2), UiKit.dp(context, 14), UiKit.dp(context, 2));
        // The alert count repeats the header's counter: both read the same alerts array with the
        // same null guard.
        serviceRow(context, service, android.R.drawable.ic_dialog_alert, "异常提醒", (alerts == null ? 0 : alerts.length()) + " 条待关注", UiKit.ORANGE, listener::openAlerts);
        divider(context, service);
        serviceRow(context, service, android.R.drawable.ic_menu_manage, "设备管理", "当前设备已登录", UiKit.CYAN, () -> Toast.makeText(context, "当前账号登录状态正常", Toast.LENGTH_SHORT).show());
        divider(context, service);
        // The version text is a literal and is not read from the package or from the bootstrap
        // data.
        serviceRow(context, service, android.R.drawable.stat_sys_download_done, "检查更新", "当前版本 V1.0.0", UiKit.BLUE, listener::checkUpdate);
        divider(context, service);
        serviceRow(context, service, android.R.drawable.ic_menu_info_details, "关于我们", "云帆财务学员版", UiKit.MUTED, () -> Toast.makeText(context, "云帆财务学员版经营驾驶舱", Toast.LENGTH_SHORT).show());
        page.addView(service, UiKit.top(context, 12));

        TextView logout = UiKit.text(context, "退出登录", 15, UiKit.RED, true); logout.setGravity(Gravity.CENTER); logout.setBackground(UiKit.round(context, Color.WHITE, 16, UiKit.LINE));
        // Logout is delegated entirely to the listener; the page clears no state of its own.
        logout.setOnClickListener(v -> listener.logout()); LinearLayout.LayoutParams logoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(context, 50)); logoutParams.topMargin = UiKit.dp(context, 16); page.addView(logout, logoutParams);
    }

    /**
     * Adds one icon-over-label tile with weight 1, so tiles in a row share its width equally
     * whatever their count.
     */
    private static void feature(Context c, LinearLayout row, int icon, String title, int color, Runnable action) {
        LinearLayout item = UiKit.column(c); item.setGravity(Gravity.CENTER); ImageView image = UiKit.icon(c, icon, color); image.setPadding(UiKit.dp(c, 10), UiKit.dp(c, 10), UiKit.dp(c, 10), UiKit.dp(c, 10));
        // The tint comes from comparing against exact palette constants: RED gets a pale red,
        // GREEN a pale green, and every other colour, such as CYAN or PURPLE, gets the pale blue.
        int bg = color == UiKit.RED ? Color.rgb(254, 242, 242) : color == UiKit.GREEN ? Color.rgb(240, 253, 244) : Color.rgb(239, 246, 255); image.setBackground(UiKit.round(c, bg, 22, bg));
        item.addView(image, new LinearLayout.LayoutParams(UiKit.dp(c, 44), UiKit.dp(c, 44))); TextView label = UiKit.text(c, title, 10, UiKit.TEXT, true); label.setGravity(Gravity.CENTER); item.addView(label, UiKit.top(c, 7));
        item.setOnClickListener(v -> action.run()); row.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }
    /**
     * Integer counters reuse statText, so numbers and fixed words render the same way.
     */
    private static void stat(Context c, LinearLayout row, int number, String label) { statText(c, row, String.valueOf(number), label); }
    /**
     * Each counter takes weight 1, so the four header cells split the row into equal quarters.
     */
    private static void statText(Context c, LinearLayout row, String number, String label) {
        LinearLayout item = UiKit.column(c); TextView n = UiKit.text(c, number, 17, Color.WHITE, true); n.setGravity(Gravity.CENTER); item.addView(n, UiKit.full());
        TextView l = UiKit.text(c, label, 9, Color.rgb(191, 219, 254), false); l.setGravity(Gravity.CENTER); item.addView(l, UiKit.top(c, 5)); row.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }
    /**
     * Builds icon, title and subtitle, and a trailing chevron. The text column takes all remaining
     * width through weight 1, which keeps the chevron at the right edge. The whole row is the tap
     * target.
     */
    private static void serviceRow(Context c, LinearLayout parent, int icon, String title, String subtitle, int color, Runnable action) {
        LinearLayout row = UiKit.row(c); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, UiKit.dp(c, 12), 0, UiKit.dp(c, 12)); row.addView(UiKit.icon(c, icon, color), new LinearLayout.LayoutParams(UiKit.dp(c, 22), UiKit.dp(c, 22)));
        LinearLayout texts = UiKit.column(c); texts.addView(UiKit.text(c, title, 14, UiKit.TEXT, true), UiKit.full()); texts.addView(UiKit.text(c, subtitle, 11, UiKit.MUTED, false), UiKit.top(c, 4));
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); weight.leftMargin = UiKit.dp(c, 10); row.addView(texts, weight);
        row.addView(UiKit.text(c, "›", 20, UiKit.SOFT, false), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); row.setOnClickListener(v -> action.run()); parent.addView(row, UiKit.full());
    }
    /**
     * A one-dp line in the LINE colour, placed between service rows.
     */
    private static void divider(Context c, LinearLayout parent) { View line = new View(c); line.setBackgroundColor(UiKit.LINE); parent.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, UiKit.dp(c, 1))); }
    /**
     * Unknown, empty or missing role codes all fall to "管理人员". operations_director and team_leader
     * share one label here but differ in scopeLabel.
     */
    private static String roleLabel(String role) { if ("platform_super_admin".equals(role)) return "老板"; if ("company_admin".equals(role)) return "平台管理员"; if ("operations_director".equals(role) || "team_leader".equals(role)) return "运营负责人"; if ("operation_specialist".equals(role)) return "运营人员"; return "管理人员"; }
    /**
     * Unlike roleLabel, the fallback for unlisted roles, operation_specialist included, is the
     * narrowest scope text.
     */
    private static String scopeLabel(String role) { if ("platform_super_admin".equals(role)) return "全部店铺 · 全部运营"; if ("company_admin".equals(role)) return "本公司店铺 · 全部运营"; if ("operations_director".equals(role)) return "本公司店铺 · 所属运营"; if ("team_leader".equals(role)) return "本组店铺 · 本组运营"; return "本人负责店铺"; }
}
