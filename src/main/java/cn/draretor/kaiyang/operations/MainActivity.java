/*
 * This activity runs the whole app: it signs in against a JSON API, loads a dashboard snapshot for
 * a chosen date range, and rebuilds the screen for whichever page is selected. Every network call
 * goes through request() on one background thread, and results are posted back to the main thread,
 * which stores them in data and calls shell() or render(). The selected string decides the header,
 * the bottom navigation and the page; navigation changes it and then calls shell(), which rebuilds
 * the screen. The session cookie is kept in preferences, so a saved cookie leads to a welcome card
 * instead of the login form.
 */
package cn.draretor.kaiyang.operations;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.draretor.kaiyang.operations.ui.AlertPage;
import cn.draretor.kaiyang.operations.ui.DetailPage;
import cn.draretor.kaiyang.operations.ui.HomePage;
import cn.draretor.kaiyang.operations.ui.OrderPage;
import cn.draretor.kaiyang.operations.ui.PaymentAccountPage;
import cn.draretor.kaiyang.operations.ui.ProfilePage;
import cn.draretor.kaiyang.operations.ui.PullRefreshLayout;
import cn.draretor.kaiyang.operations.ui.SettingsPage;
import cn.draretor.kaiyang.operations.ui.ShopPage;
import cn.draretor.kaiyang.operations.ui.UiKit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Short aliases for the shared UiKit colours so the layout code below stays compact.
     */
    private static final int BLUE = UiKit.BLUE, BG = UiKit.BG, TEXT = UiKit.TEXT, MUTED = UiKit.MUTED, RED = UiKit.RED, ORANGE = UiKit.ORANGE;
    /**
     * The order sets the bottom navigation order and which tab a swipe moves to, and it must line
     * up index by index with the labels and icons arrays in bottomNavigation().
     */
    private static final String[] TAB_KEYS = {"home", "shops", "finance", "orders", "me"};
    /**
     * One thread runs requests one at a time in submit order; the extra operator and trend
     * requests of loadDashboard run inside the same task, so they finish before its UI update is
     * posted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Worker results are posted through this handler, because views may only be touched on the
     * main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // SimpleDateFormat is not thread-safe, so the UI thread uses day and the worker workerDay.
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private final SimpleDateFormat workerDay = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * cookie holds only the name=value part of the last Set-Cookie header; data is the last
     * successful dashboard payload and stays null until the first load, so render() draws nothing
     * before then.
     */
    private FrameLayout root; private FrameLayout body; private String cookie = ""; private JSONObject data;
    /**
     * selected is one of TAB_KEYS or "detail", "alerts" or "settings"; detailItem and detailType
     * say what the detail page shows and which tab back returns to.
     */
    private String selected = "home"; private JSONObject detailItem; private String detailType = "";
    /**
     * from and to are inclusive yyyy-MM-dd strings, both set to today in onCreate; loadingData
     * blocks a second dashboard load while one is running.
     */
    private String from, to; private String rangePreset = "今天"; private boolean loadingData;
    /**
     * activeRefresh is the pull-to-refresh wrapper of the page currently shown and is replaced on
     * every render(); swipeDownX and swipeDownY hold where the current touch started.
     */
    private UpdateManager updateManager; private PullRefreshLayout activeRefresh; private float swipeDownX, swipeDownY;
    /**
     * A saved cookie shows the welcome card without any network call; whether the session still
     * works is found out only when the dashboard loads, where a 401 falls back to the login form.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); updateManager = new UpdateManager(this); cookie = getSharedPreferences("kaiyang_v2", MODE_PRIVATE).getString("cookie", ""); from = to = day.format(new Date()); root = new FrameLayout(this); root.setBackgroundColor(BG); setContentView(root); if (cookie.isEmpty()) login(false); else login(true); }
    @Override public void onResume() { super.onResume(); if (updateManager != null) updateManager.onResume(); }
    /**
     * shutdownNow discards queued requests and interrupts the running one.
     */
    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
    /**
     * Back from detail returns to the tab of its type (shop to shops, fund_record to finance,
     * anything else to orders), alerts goes to home and settings to me; on a tab the default
     * behaviour applies.
     */
    @Override public void onBackPressed() { if ("detail".equals(selected)) { selected = "shop".equals(detailType) ? "shops" : "fund_record".equals(detailType) ? "finance" : "orders"; shell(); } else if ("alerts".equals(selected)) { selected = "home"; shell(); } else if ("settings".equals(selected)) { selected = "me"; shell(); } else super.onBackPressed(); }
    // Horizontal swipe below the header switches between neighbouring tabs.
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) { swipeDownX = ev.getX(); swipeDownY = ev.getY(); }
        // Only pages with a bottom tab take part, and a gesture that starts within the top 145dp
        // of the screen is ignored.
        if (ev.getAction() == MotionEvent.ACTION_UP && isTopLevel(selected) && swipeDownY > dp(145)) {
            float dx = ev.getX() - swipeDownX, dy = ev.getY() - swipeDownY;
            // The move must exceed 145dp sideways and stay under 85dp vertically; a left swipe (dx
            // < 0) goes to the next tab. From "shops" (index 1) a left swipe opens "finance"
            // (index 2), while from "me" (index 4) it would give 5, which is out of range, so the
            // event is dispatched normally.
            if (Math.abs(dx) > dp(145) && Math.abs(dy) < dp(85)) { int idx = tabIndex(selected) + (dx < 0 ? 1 : -1); if (idx >= 0 && idx < TAB_KEYS.length) { selected = TAB_KEYS[idx]; shell(); return true; } }
        }
        // Every touch that did not switch tabs, including the move events of a switching swipe,
        // gets the default dispatch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Replaces the whole screen with either the welcome card (active) or the account and password
     * form, both inside a scroll view.
     */
    private void login(boolean active) {
        root.removeAllViews(); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); LinearLayout panel = column(); panel.setGravity(Gravity.CENTER_HORIZONTAL); panel.setPadding(dp(24), dp(48), dp(24), dp(30)); scroll.addView(panel, fullWrap());
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_launcher); logo.setScaleType(ImageView.ScaleType.CENTER_CROP); panel.addView(logo, size(82, 82));
        panel.addView(label("云帆财务学员版", 27, TEXT, true), top(22)); panel.addView(label("学员跨境经营数据中心", 14, MUTED, false), top(8));
        LinearLayout card = card(); panel.addView(card, top(32));
        if (active) {
            card.addView(label("欢迎回来", 22, TEXT, true), fullWrap());
            card.addView(label("登录状态已安全保存，点击即可进入。", 13, MUTED, false), top(8));
            // Entering only loads the dashboard, which sends the stored cookie.
            TextView enter = button("进入经营驾驶舱", true); card.addView(enter, topHeight(22, 52)); enter.setOnClickListener(v -> loadDashboard(false));
            // Switching account wipes the cookie and the preferences before the empty form is
            // shown.
            TextView switchAccount = label("切换账号", 13, BLUE, true); switchAccount.setGravity(Gravity.CENTER); card.addView(switchAccount, top(17)); switchAccount.setOnClickListener(v -> { clear(); login(false); });
        } else {
            card.addView(label("登录云帆后台账号", 21, TEXT, true), fullWrap()); card.addView(label("使用现有账号和权限范围", 13, MUTED, false), top(7));
            EditText user = input("账号", false); EditText pass = input("密码", true); card.addView(user, topHeight(20, 52)); card.addView(pass, topHeight(12, 52));
            TextView login = button("登录", true); card.addView(login, topHeight(20, 52));
            // The trimmed account and the untrimmed password must both be non-empty. The button
            // stays disabled until the response is posted back, so repeated taps cannot queue
            // duplicate logins; on success request() has already stored the new cookie, which
            // loadDashboard then sends.
            login.setOnClickListener(v -> { if (user.getText().toString().trim().isEmpty() || pass.getText().toString().isEmpty()) { Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show(); return; } JSONObject body = new JSONObject(); try { body.put("action", "login"); body.put("username", user.getText().toString().trim()); body.put("password", pass.getText().toString()); } catch (Exception ignored) { } login.setEnabled(false); worker.execute(() -> { Result r = request(body); ui.post(() -> { login.setEnabled(true); if (!r.ok) Toast.makeText(this, r.message, Toast.LENGTH_LONG).show(); else loadDashboard(false); }); }); });
        }
        root.addView(scroll, match());
    }

    /**
     * With pull the current page stays on screen with its refresh spinner; without it a
     * full-screen loading text replaces everything.
     */
    private void loadDashboard(boolean pull) {
        // A call during a running load returns at once; if pull is set but no refresh wrapper
        // exists yet, the full loading screen is used instead.
        if (loadingData) return; loadingData = true; if (pull && activeRefresh != null) activeRefresh.setRefreshing(true); else loading();
        JSONObject q = new JSONObject(); try { q.put("action", "dashboard"); q.put("from", from); q.put("to", to); } catch (Exception ignored) { }
        // On the worker, summary.purchase_cost is replaced by finance.metrics.period_expense when
        // present and the old value is kept as order_purchase_cost. The operators arrays for today
        // and yesterday reuse the dashboard's operators when the range is exactly that day, and
        // otherwise need an extra request. trend_extended spans 30 days ending at to. An exception
        // skips the remaining extras but keeps r.ok. On failure a 401 returns to login, a pull
        // failure only shows a toast, and other failures show the error screen.
        worker.execute(() -> { Result r = request(q); if (r.ok) { try { JSONObject summary = r.data.optJSONObject("summary"); JSONObject finance = r.data.optJSONObject("finance"); JSONObject metrics = finance == null ? null : finance.optJSONObject("metrics"); JSONObject accountSummary = finance == null ? null : finance.optJSONObject("account_summary"); if (summary != null) { summary.put("account_balance_visible", accountSummary != null); if (accountSummary != null) summary.put("account_balance", accountSummary.optDouble("total_balance", 0)); summary.put("order_purchase_cost", summary.optDouble("purchase_cost", 0)); if (metrics != null) { summary.put("purchase_cost", metrics.optDouble("period_expense", 0)); summary.put("purchase_expense_source", "fund_center"); } } String today = workerDay.format(new Date()); String previous = shiftDate(today, -1); r.data.put("operators_today", from.equals(today) && to.equals(today) ? r.data.optJSONArray("operators") : requestOperators(today)); r.data.put("operators_yesterday", from.equals(previous) && to.equals(previous) ? r.data.optJSONArray("operators") : requestOperators(previous)); JSONObject trendQuery = new JSONObject(); trendQuery.put("action", "trend"); trendQuery.put("from", shiftDate(to, -29)); trendQuery.put("to", to); Result trend = request(trendQuery); if (trend.ok) r.data.put("trend_extended", trend.data.optJSONArray("trend")); } catch (Exception ignored) { } } ui.post(() -> { loadingData = false; if (!r.ok) { if (pull && activeRefresh != null) activeRefresh.finishRefresh(false); if (r.code == 401) { clear(); login(false); } else if (pull) Toast.makeText(this, r.message, Toast.LENGTH_LONG).show(); else error(r.message); return; } data = r.data; if (pull) { if (activeRefresh != null) activeRefresh.finishRefresh(true); body.removeAllViews(); render(); Toast.makeText(this, "经营数据已刷新", Toast.LENGTH_SHORT).show(); } else shell(); updateManager.check(false); }); });
    }

    private void shell() {
        // body gets weight 1 so it fills the height left between the header and the 66dp bottom
        // bar, which is added only for tab pages; body is recreated here before render() fills it.
        root.removeAllViews(); LinearLayout shell = column(); shell.setBackgroundColor(BG); shell.addView(header(), fullWrap()); body = new FrameLayout(this); shell.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); if (isTopLevel(selected)) shell.addView(bottomNavigation(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(66))); root.addView(shell, match()); render();
    }

    private View header() {
        LinearLayout wrap = column(); wrap.setPadding(dp(17), dp(11), dp(17), dp(11)); wrap.setBackgroundColor(Color.WHITE); LinearLayout bar = row(); bar.setGravity(Gravity.CENTER_VERTICAL);
        // The back arrow appears only off the tab pages and goes through onBackPressed, so it
        // follows the same return rules.
        if (!isTopLevel(selected)) { ImageView back = UiKit.icon(this, android.R.drawable.ic_media_previous, TEXT); back.setPadding(dp(7), dp(7), dp(7), dp(7)); back.setOnClickListener(v -> onBackPressed()); bar.addView(back, new LinearLayout.LayoutParams(dp(38), dp(38))); }
        // detail, alerts and settings have an empty subtitle, so no second line is added for them.
        LinearLayout titles = column(); titles.addView(label(title(), isTopLevel(selected) ? 22 : 20, TEXT, true), fullWrap()); String sub = subtitle(); if (!sub.isEmpty()) titles.addView(label(sub, 12, MUTED, false), top(4)); bar.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); if (!isTopLevel(selected)) ((LinearLayout.LayoutParams) titles.getLayoutParams()).leftMargin = dp(6);
        // Alerts and refresh appear on every tab except "me"; refresh uses pull mode, so the
        // current page stays visible while loading.
        if (isTopLevel(selected) && !"me".equals(selected)) { TextView alert = smallAction("提醒", ORANGE); alert.setOnClickListener(v -> { selected = "alerts"; shell(); }); bar.addView(alert, new LinearLayout.LayoutParams(dp(58), dp(38))); TextView refresh = smallAction("刷新", BLUE); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(dp(58), dp(38)); rp.leftMargin = dp(7); bar.addView(refresh, rp); refresh.setOnClickListener(v -> loadDashboard(true)); }
        else if ("me".equals(selected)) { ImageView settings = UiKit.icon(this, android.R.drawable.ic_menu_preferences, BLUE); settings.setPadding(dp(8), dp(8), dp(8), dp(8)); settings.setOnClickListener(v -> { selected = "settings"; shell(); }); bar.addView(settings, new LinearLayout.LayoutParams(dp(40), dp(40))); }
        wrap.addView(bar, fullWrap());
        // The chip equal to rangePreset is highlighted, and a tap passes the chip's own text to
        // choose(), so these labels must match the strings choose() compares against.
        if (showDates()) { HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); LinearLayout dr = row(); for (String preset : new String[]{"今天", "昨天", "近7天", "本月", "上月", "自定义"}) { boolean active = preset.equals(rangePreset); TextView p = label(preset, 12, active ? Color.WHITE : MUTED, active); p.setGravity(Gravity.CENTER); p.setBackground(bg(active ? BLUE : Color.rgb(248, 250, 252), 16, active ? BLUE : UiKit.LINE)); LinearLayout.LayoutParams params = size(64, 36); params.rightMargin = dp(7); dr.addView(p, params); p.setOnClickListener(v -> choose(((TextView) v).getText().toString())); } scroll.addView(dr); wrap.addView(scroll, top(11)); }
        return wrap;
    }

    private View bottomNavigation() {
        LinearLayout nav = row(); nav.setGravity(Gravity.CENTER); nav.setPadding(dp(4), dp(5), dp(4), dp(5)); nav.setBackgroundColor(Color.WHITE); String[] labels = {"首页", "店铺", "支付账户", "订单", "我的"}; int[] icons = {android.R.drawable.ic_menu_view, android.R.drawable.ic_menu_myplaces, android.R.drawable.ic_menu_save, android.R.drawable.ic_menu_agenda, android.R.drawable.ic_menu_manage};
        // Each tab gets weight 1 with zero width, so the five tabs share the bar equally.
        for (int i = 0; i < TAB_KEYS.length; i++) { String key = TAB_KEYS[i]; boolean active = key.equals(selected); LinearLayout tab = column(); tab.setGravity(Gravity.CENTER); tab.addView(UiKit.icon(this, icons[i], active ? BLUE : UiKit.SOFT), new LinearLayout.LayoutParams(dp(24), dp(24))); TextView text = label(labels[i], 11, active ? BLUE : UiKit.MUTED, active); text.setGravity(Gravity.CENTER); tab.addView(text, top(5)); tab.setOnClickListener(v -> { selected = key; shell(); }); nav.addView(tab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)); } return nav;
    }

    private void render() {
        // Before the first successful load there is nothing to draw.
        if (data == null) return; ScrollView view;
        // Any value not matched here, including "home", shows HomePage. List callbacks set
        // detailItem and detailType before switching to detail, which is what the title and back
        // navigation read.
        if ("detail".equals(selected)) view = new DetailPage(this, detailType, detailItem, data, this::openBackendOrder); else if ("shops".equals(selected)) view = new ShopPage(this, data, item -> { detailItem = item; detailType = "shop"; selected = "detail"; shell(); }); else if ("finance".equals(selected)) view = new PaymentAccountPage(this, data, item -> { detailItem = item; detailType = "fund_record"; selected = "detail"; shell(); }); else if ("orders".equals(selected)) view = new OrderPage(this, data, item -> { detailItem = item; detailType = "order"; selected = "detail"; shell(); }); else if ("me".equals(selected)) view = new ProfilePage(this, data, new ProfilePage.Listener() { @Override public void logout() { clear(); login(false); } @Override public void checkUpdate() { updateManager.check(true); } @Override public void openAlerts() { selected = "alerts"; shell(); } @Override public void openSettings() { selected = "settings"; shell(); } @Override public void openWeb(String page) { openWebPage(page); } }); else if ("settings".equals(selected)) view = new SettingsPage(this); else if ("alerts".equals(selected)) view = new AlertPage(this, data); else view = new HomePage(this, data, new HomePage.Listener() { @Override public void openShop(JSONObject shop) { detailItem = shop; detailType = "shop"; selected = "detail"; shell(); } @Override public void openAllShops() { selected = "shops"; shell(); } @Override public void openAlerts() { selected = "alerts"; shell(); } @Override public void openFinance() { selected = "finance"; shell(); } });
        // Every render makes a new wrapper whose pull gesture calls loadDashboard(true), and
        // activeRefresh now points to it.
        activeRefresh = new PullRefreshLayout(this, () -> loadDashboard(true)); activeRefresh.setContent(view); body.addView(activeRefresh, match());
    }

    private void openBackendOrder(JSONObject item) {
        // A null item or a missing or empty id leads to the toast below.
        String id = item == null ? "" : item.optString("id", "");
        if (id.isEmpty()) { Toast.makeText(this, "订单信息不完整", Toast.LENGTH_SHORT).show(); return; }
        // The id is encoded here, and the "&id=" part passes through openWebPage unchanged. An id
        // "A 1" becomes "orders/detail&id=A%201", which opens page=orders%2Fdetail&id=A%201.
        openWebPage("orders/detail&id=" + Uri.encode(id));
    }

    private void openWebPage(String route) {
        try {
            // Only the page part is encoded; any "&..." suffix is passed through as extra query parameters.
            String query = "";
            int split = route.indexOf('&');
            // For "orders/detail&id=7", route becomes "orders/detail" and query becomes "&id=7"; a
            // route without '&' keeps an empty query.
            if (split >= 0) { query = route.substring(split); route = route.substring(0, split); }
            // Starting the view intent fails when no app can handle it, and that case, like any
            // other exception, lands in the toast below.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(portal() + "/index.php?page=" + Uri.encode(route) + query)));
        } catch (Exception ex) {
            Toast.makeText(this, "暂时无法打开该功能", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Today and yesterday both fall through to the last branch; for yesterday, c was already moved
     * back one day. Last 7 days is today minus 6 through today, which is seven days inclusive.
     * Last month sets day 1 before asking for the actual maximum, so the month length is that of
     * the previous month. Custom only opens the pickers; the load happens after both dates are
     * chosen. A tap during a load is ignored, so the range and preset stay those of the data being
     * loaded.
     */
    private void choose(String preset) { if (loadingData) return; Calendar c = Calendar.getInstance(); rangePreset = preset; if ("昨天".equals(preset)) c.add(Calendar.DAY_OF_MONTH, -1); if ("近7天".equals(preset)) { Calendar a = Calendar.getInstance(); a.add(Calendar.DAY_OF_MONTH, -6); from = day.format(a.getTime()); to = day.format(c.getTime()); loadDashboard(false); } else if ("本月".equals(preset)) { c.set(Calendar.DAY_OF_MONTH, 1); from = day.format(c.getTime()); to = day.format(new Date()); loadDashboard(false); } else if ("上月".equals(preset)) { c.add(Calendar.MONTH, -1); c.set(Calendar.DAY_OF_MONTH, 1); from = day.format(c.getTime()); c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH)); to = day.format(c.getTime()); loadDashboard(false); } else if ("自定义".equals(preset)) pickCustomRange(c); else { from = to = day.format(c.getTime()); loadDashboard(false); } }
    /**
     * The end-date dialog opens only after a start date is set, and both start at the date in c.
     * If the end is earlier than the start the two are swapped; comparing the strings works
     * because yyyy-MM-dd is zero-padded and fixed-width.
     */
    private void pickCustomRange(Calendar c) { new DatePickerDialog(this, (p, y, m, d) -> { Calendar start = Calendar.getInstance(); start.set(y, m, d); from = day.format(start.getTime()); new DatePickerDialog(this, (p2, y2, m2, d2) -> { Calendar end = Calendar.getInstance(); end.set(y2, m2, d2); to = day.format(end.getTime()); if (to.compareTo(from) < 0) { String t = from; from = to; to = t; } loadDashboard(false); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show(); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show(); }
    /**
     * Runs on the worker for a single day; a failed request or any exception gives an empty array,
     * while a success without an operators key gives null.
     */
    private JSONArray requestOperators(String date) { JSONObject q = new JSONObject(); try { q.put("action", "operators"); q.put("from", date); q.put("to", date); Result r = request(q); return r.ok ? r.data.optJSONArray("operators") : new JSONArray(); } catch (Exception e) { return new JSONArray(); } }
    /**
     * Posts the JSON body with a 15 s connect and 30 s read timeout, sending the cookie only when
     * it is non-empty. A Set-Cookie of "sid=abc; Path=/" is cut to "sid=abc" and saved. For status
     * 400 and above the error body is read. The response's ok field decides success, with the
     * server message or a default text on failure. Any exception, including a body that is not
     * JSON, returns code 0 with a connection message.
     */
    private Result request(JSONObject body) { HttpURLConnection c = null; try { c = (HttpURLConnection) new URL(portal() + "/index.php?page=api%2Foperations-mobile").openConnection(); c.setRequestMethod("POST"); c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=UTF-8"); c.setRequestProperty("Accept", "application/json"); if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie); byte[] bytes = body.toString().getBytes(Charset.forName("UTF-8")); try (OutputStream os = c.getOutputStream()) { os.write(bytes); } int code = c.getResponseCode(); String set = c.getHeaderField("Set-Cookie"); if (set != null && !set.isEmpty()) { cookie = set.split(";", 2)[0]; getSharedPreferences("kaiyang_v2", MODE_PRIVATE).edit().putString("cookie", cookie).apply(); } InputStream stream = code >= 400 ? c.getErrorStream() : c.getInputStream(); StringBuilder text = new StringBuilder(); if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) { String line; while ((line = reader.readLine()) != null) text.append(line); } JSONObject json = new JSONObject(text.toString()); return json.optBoolean("ok") ? new Result(true, code, "", json.optJSONObject("data")) : new Result(false, code, json.optString("message", "请求失败"), null); } catch (Exception e) { return new Result(false, 0, "无法连接服务器，请检查网络后重试", null); } finally { if (c != null) c.disconnect(); } }
    /**
     * The portal's base address: the system property kaiyang.portal, read each time a URL is built.
     */
    static String portal() { return System.getProperty("kaiyang.portal", "https://portal.example"); }
    /**
     * Replaces the root, header included, until shell() rebuilds it.
     */
    private void loading() { root.removeAllViews(); TextView t = label("正在更新经营数据…", 16, MUTED, false); t.setGravity(Gravity.CENTER); root.addView(t, match()); }
    /**
     * The retry button repeats a full, non-pull load.
     */
    private void error(String message) { root.removeAllViews(); LinearLayout l = column(); l.setGravity(Gravity.CENTER); l.setPadding(dp(25), 0, dp(25), 0); l.addView(label("数据暂时无法加载", 21, TEXT, true), fullWrap()); TextView m = label(message, 14, MUTED, false); m.setGravity(Gravity.CENTER); l.addView(m, top(10)); TextView retry = button("重新加载", true); l.addView(retry, topHeight(20, 50)); retry.setOnClickListener(v -> loadDashboard(false)); root.addView(l, match()); }
    /**
     * Clears the whole preferences file, not only the cookie entry.
     */
    private void clear() { cookie = ""; getSharedPreferences("kaiyang_v2", MODE_PRIVATE).edit().clear().apply(); }
    /**
     * Calendar moves across month and year borders, so day 1 minus one day gives the last day of
     * the month before; text that cannot be parsed comes back unchanged.
     */
    private String shiftDate(String text, int days) { try { Calendar c = Calendar.getInstance(); c.setTime(workerDay.parse(text)); c.add(Calendar.DAY_OF_MONTH, days); return workerDay.format(c.getTime()); } catch (Exception ignored) { return text; } }
    private boolean showDates() { return isTopLevel(selected) && !"me".equals(selected); }
    private static boolean isTopLevel(String page) { for (String key : TAB_KEYS) if (key.equals(page)) return true; return false; }
    /**
     * An unknown page counts as the first tab.
     */
    private static int tabIndex(String page) { for (int i = 0; i < TAB_KEYS.length; i++) if (TAB_KEYS[i].equals(page)) return i; return 0; }
    /**
     * The detail title follows detailType the same way onBackPressed does, with orders as the
     * fallback.
     */
    private String title() { if ("shops".equals(selected)) return "店铺经营"; if ("finance".equals(selected)) return "支付账户"; if ("orders".equals(selected)) return "订单管理"; if ("me".equals(selected)) return "我的"; if ("settings".equals(selected)) return "系统设置"; if ("alerts".equals(selected)) return "异常提醒"; if ("detail".equals(selected)) return "shop".equals(detailType) ? "店铺详情" : "fund_record".equals(detailType) ? "流水详情" : "订单详情"; return "云帆财务学员版"; }
    private String subtitle() { return "home".equals(selected) || "shops".equals(selected) ? "学员跨境经营数据中心" : "finance".equals(selected) ? "采购资金与账户流水" : "orders".equals(selected) ? "订单管理与履约跟踪" : "me".equals(selected) ? "个人中心与系统管理" : ""; }
    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { return new LinearLayout(this); }
    private LinearLayout card() { LinearLayout v = column(); v.setPadding(dp(17), dp(16), dp(17), dp(16)); v.setBackground(bg(Color.WHITE, 18, UiKit.LINE)); return v; }
    /**
     * The single-argument setTextSize takes sp; font padding is turned off so margins set exactly
     * the space between lines.
     */
    private TextView label(String text, float size, int color, boolean bold) { TextView t = new TextView(this); t.setText(text); t.setTextSize(size); t.setTextColor(color); t.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL); t.setIncludeFontPadding(false); return t; }
    /**
     * A secondary button is white with red text and a light red border.
     */
    private TextView button(String text, boolean primary) { TextView b = label(text, 15, primary ? Color.WHITE : RED, true); b.setGravity(Gravity.CENTER); b.setBackground(bg(primary ? BLUE : Color.WHITE, 14, primary ? BLUE : Color.rgb(254, 202, 202))); return b; }
    /**
     * ORANGE gets a warm tint and any other colour gets the blue tint.
     */
    private TextView smallAction(String text, int color) { TextView b = label(text, 12, color, true); b.setGravity(Gravity.CENTER); b.setBackground(bg(color == ORANGE ? Color.rgb(255, 247, 237) : Color.rgb(239, 246, 255), 14, color == ORANGE ? Color.rgb(254, 215, 170) : Color.rgb(191, 219, 254))); return b; }
    private EditText input(String hint, boolean password) { EditText e = new EditText(this); e.setHint(hint); e.setTextSize(15); e.setPadding(dp(13), 0, dp(13), 0); e.setBackground(bg(Color.WHITE, 14, Color.rgb(203, 213, 225))); if (password) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); return e; }
    /**
     * radius and stroke width are given in dp and converted here.
     */
    private GradientDrawable bg(int fill, int radius, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); d.setStroke(dp(1), stroke); return d; }
    /**
     * Converts dp to pixels with rounding; 145dp at density 2.75 is 398.75, so 399 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout.LayoutParams fullWrap() { return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); }
    private LinearLayout.LayoutParams size(int w, int h) { return new LinearLayout.LayoutParams(dp(w), dp(h)); }
    private LinearLayout.LayoutParams top(int v) { LinearLayout.LayoutParams p = fullWrap(); p.topMargin = dp(v); return p; }
    private LinearLayout.LayoutParams topHeight(int v, int h) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(h)); p.topMargin = dp(v); return p; }
    private FrameLayout.LayoutParams match() { return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); }
    /**
     * data is never null: a failed result carries an empty object, so callers can use its opt
     * methods without a null check.
     */
    private static final class Result { final boolean ok; final int code; final String message; final JSONObject data; Result(boolean ok, int code, String message, JSONObject data) { this.ok = ok; this.code = code; this.message = message; this.data = data == null ? new JSONObject() : data; } }
}
