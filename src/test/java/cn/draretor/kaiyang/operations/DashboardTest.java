/*
 * Robolectric tests for the home page, date ranges, refreshing and page navigation. Each test logs
 * in against the PortalStub and drives the screen through AppTestCase's helpers. Where figures are
 * shown, it fetches the same range through dashboard to build the expected text. Expected money
 * strings come from UiKit.money, so they follow the app's own format.
 */
package cn.draretor.kaiyang.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.draretor.kaiyang.operations.ui.PullRefreshLayout;
import cn.draretor.kaiyang.operations.ui.TrendChartView;
import cn.draretor.kaiyang.operations.ui.UiKit;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

/** Jobs 4 to 7: home, date range, refresh and navigation. */
public class DashboardTest extends AppTestCase {
    @Test
    public void homeShowsThePeriodAgainstThePreviousOneWithTilesShopsTrendAlertsAndTeam() throws Exception {
        logIn("demo");
        click("近7天");
        awaitText("周期销售额");
        // d holds the whole 7-day dashboard and s its summary. The range matches the 近7天 preset,
        // which ends today and starts six days earlier.
        JSONObject d = dashboard("demo", TODAY.minusDays(6), TODAY), s = d.getJSONObject("summary");
        double now = s.getDouble("sales_amount"), before = d.getJSONObject("comparison_summary").getDouble("sales_amount");
        assertNotNull(find(UiKit.money(now)));
        assertNotNull(find("上一周期 " + UiKit.money(before)));
        // The change line has an arrow by sign, then the absolute change relative to the previous
        // period with one decimal. Example: now 1200 and before 1000 give ↑ 20.0%.
        assertNotNull(find("较上一周期 " + (now >= before ? "↑ " : "↓ ") + String.format(Locale.CHINA, "%.1f%%", Math.abs(now - before) / before * 100)));
        assertEquals(String.valueOf(s.getInt("order_count")), sibling("订单数量", 1));
        assertEquals(UiKit.money(d.getJSONObject("finance").getJSONObject("metrics").getDouble("period_expense")), sibling("采购支出", 1));
        assertEquals(String.valueOf(s.getInt("active_shop_count")), sibling("活跃店铺", 1));
        assertEquals(UiKit.money(d.getJSONObject("finance").getJSONObject("account_summary").getDouble("total_balance")), sibling("账户余额", 1));
        // The sales and purchase tiles show fixed words for this data, while the alert tile's
        // value equals the number of alerts.
        assertEquals("正常", sibling("销售", 1));
        assertEquals("关注", sibling("采购", 1));
        assertEquals(String.valueOf(d.getJSONArray("alerts").length()), sibling("异常", 1));

        JSONArray shops = d.getJSONArray("shops");
        // Each adjacent pair in the shops array must appear on screen in that same order.
        for (int i = 1; i < shops.length(); i++) {
            JSONObject a = shops.getJSONObject(i - 1), b = shops.getJSONObject(i);
            assertTrue(position(a.getString("shop_name") + " · " + a.getString("operator_name")) < position(b.getString("shop_name") + " · " + b.getString("operator_name")));
        }
        // The trend chart's data is read through reflection on its private rows field.
        Field rows = TrendChartView.class.getDeclaredField("rows");
        rows.setAccessible(true);
        JSONArray trend = (JSONArray) rows.get(all(root(), TrendChartView.class).get(0));
        // The chart covers the 30 days ending today even though the selected range is only 7 days.
        assertEquals(30, trend.length());
        assertEquals(TODAY.minusDays(29).toString(), trend.getJSONObject(0).getString("report_date"));
        assertEquals(TODAY.toString(), trend.getJSONObject(29).getString("report_date"));
        assertNotNull(find(d.getJSONArray("alerts").getJSONObject(0).getString("title")));

        JSONArray today = dashboard("demo", TODAY, TODAY).getJSONArray("operators"), yesterday = dashboard("demo", TODAY.minusDays(1), TODAY.minusDays(1)).getJSONArray("operators");
        JSONArray period = d.getJSONArray("operators");
        for (int i = 0; i < period.length(); i++) {
            ViewGroup row = (ViewGroup) find(period.getJSONObject(i).getString("operator_name")).getParent();
            // Today's operator list must follow the same order as the period list, which lets
            // index i serve for the today column.
            assertEquals(today.getJSONObject(i).getString("owner_user_id"), period.getJSONObject(i).getString("owner_user_id"));
            // Row children 2, 3 and 4 hold today's, yesterday's and the period's order counts.
            assertEquals(today.getJSONObject(i).getInt("order_count") + "单", ((TextView) row.getChildAt(2)).getText().toString());
            // Yesterday's count is matched by owner_user_id, because that list is not assumed to
            // share the period's order.
            assertEquals(count(yesterday, period.getJSONObject(i).getString("owner_user_id")) + "单", ((TextView) row.getChildAt(3)).getText().toString());
            assertEquals(period.getJSONObject(i).getInt("order_count") + "单", ((TextView) row.getChildAt(4)).getText().toString());
        }
    }

    private static int count(JSONArray operators, String id) {
        // An operator missing from the list counts as 0 orders.
        for (int i = 0; i < operators.length(); i++) if (operators.optJSONObject(i).optString("owner_user_id").equals(id)) return operators.optJSONObject(i).optInt("order_count");
        return 0;
    }

    private void expectRange(String preset, LocalDate from, LocalDate to) throws Exception {
        click(preset);
        // A single day that is today expects 今日销售额, any other single day 当日销售额, and a multi-day
        // range 周期销售额.
        String heading = from.equals(to) ? (from.equals(TODAY) ? "今日销售额" : "当日销售额") : "周期销售额";
        awaitText(heading);
        assertNotNull(preset, find(UiKit.money(dashboard("demo", from, to).getJSONObject("summary").getDouble("sales_amount"))));
    }

    @Test
    public void eachPresetAndACustomRangeReloadTheirPeriod() throws Exception {
        logIn("demo");
        expectRange("昨天", TODAY.minusDays(1), TODAY.minusDays(1));
        expectRange("近7天", TODAY.minusDays(6), TODAY);
        expectRange("本月", TODAY.withDayOfMonth(1), TODAY);
        LocalDate lastMonth = TODAY.minusMonths(1);
        expectRange("上月", lastMonth.withDayOfMonth(1), lastMonth.withDayOfMonth(lastMonth.lengthOfMonth()));
        expectRange("今天", TODAY, TODAY);

        // The later date is picked first. The expected figure uses the ordered range from six to
        // three days ago, so the app has to put the dates in order.
        pickRange(TODAY.minusDays(3), TODAY.minusDays(6));
        awaitText("周期销售额");
        assertNotNull(find(UiKit.money(dashboard("demo", TODAY.minusDays(6), TODAY.minusDays(3)).getJSONObject("summary").getDouble("sales_amount"))));
    }

    @Test
    public void refreshAndPullReloadAndAnExpiredSessionReturnsToLogin() throws Exception {
        logIn("demo");
        ShadowToast.reset();
        click("刷新");
        await("refresh toast", () -> "经营数据已刷新".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        PullRefreshLayout pull = all(root(), PullRefreshLayout.class).get(0);
        long t = SystemClock.uptimeMillis();
        // A press at y 10 followed by moves to 200 and 400 and a release there drags the layout
        // down; the test then waits for the refresh toast.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 50, step[1], 0));
        }
        await("pull refresh toast", () -> "经营数据已刷新".equals(ShadowToast.getTextOfLatestToast()));

        // A fresh PortalStub replaces the first one. The test then expects the stored cookie to be
        // refused and the app to return to the login form.
        stub.stop();
        stub = PortalStub.start(0);
        System.setProperty("kaiyang.portal", stub.base);
        click("刷新");
        awaitText("登录云帆后台账号");
    }

    @Test
    public void aFailedFirstLoadShowsTheErrorScreenUntilReloadSucceeds() throws Exception {
        logIn("demo");
        // The first activity is closed and a new one is launched against a port with no listener.
        // The stored session shows the welcome screen, whose button starts the failing load.
        controller.pause().stop().destroy();
        System.setProperty("kaiyang.portal", closedPortal());
        launch();
        click("进入经营驾驶舱");
        awaitText("数据暂时无法加载");
        assertNotNull(find("无法连接服务器，请检查网络后重试"));
        // Pointing the app back at the live stub lets the reload succeed.
        System.setProperty("kaiyang.portal", stub.base);
        click("重新加载");
        awaitText("经营状态");
    }

    private void swipe(float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp, with no move events between them.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    @Test
    public void tabsSwipesAndBackFindTheirPages() {
        logIn("demo");
        String[][] tabs = {{"店铺", "店铺经营"}, {"支付账户", "支付账户"}, {"订单", "订单管理"}, {"我的", "我的"}, {"首页", "云帆财务学员版"}};
        for (String[] t : tabs) {
            tab(t[0]);
            assertEquals(t[1], title());
        }
        // A right swipe on the first tab stays there. A left swipe at y 100 leaves the page
        // unchanged, while the same swipe at y 300 moves to the next tab.
        swipe(50, 300, 300);
        assertEquals("云帆财务学员版", title());
        swipe(300, 50, 100);
        assertEquals("云帆财务学员版", title());
        swipe(300, 50, 300);
        assertEquals("店铺经营", title());
        swipe(50, 300, 300);
        assertEquals("云帆财务学员版", title());

        String[][] details = {{"店铺", "查看详情  ›", "店铺详情", "店铺经营"}, {"订单", "#RU-1001", "订单详情", "订单管理"}, {"支付账户", "采购付款", "流水详情", "支付账户"}};
        for (String[] d : details) {
            tab(d[0]);
            click(d[1]);
            assertEquals(d[2], title());
            activity.onBackPressed();
            assertEquals(d[3], title());
        }
        click("提醒");
        assertEquals("异常提醒", title());
        activity.onBackPressed();
        assertEquals("云帆财务学员版", title());
        tab("我的");
        // A left swipe on the last tab stays on it.
        swipe(300, 50, 300);
        assertEquals("我的", title());
        // The first ImageView on the Me page opens the settings page.
        tap(all(root(), ImageView.class).get(0));
        assertEquals("系统设置", title());
        activity.onBackPressed();
        assertEquals("我的", title());
        // Back from the Me tab, with no detail page open, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
