/*
 * Robolectric tests for the shop, payment account, order, alert, Me and settings pages. Each test
 * logs in against the PortalStub, sets the home date range when the page depends on it, and opens
 * the tab. It then checks counts and lists against a dashboard fetched for the same range, or
 * against fixed values from the stub's data. Lists are read through the texts they show, such as
 * those starting with #RU- for orders or with +¥ and -¥ for account records.
 */
package cn.draretor.kaiyang.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import cn.draretor.kaiyang.operations.ui.TrendChartView;
import cn.draretor.kaiyang.operations.ui.UiKit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 13: shops, payment accounts, orders, alerts, me and settings. */
public class TabsTest extends AppTestCase {
    private List<String> starting(String prefix) {
        List<String> texts = new ArrayList<>();
        // Collects every TextView whose text starts with prefix, in tree order.
        for (TextView view : all(root(), TextView.class)) if (view.getText().toString().startsWith(prefix)) texts.add(view.getText().toString());
        return texts;
    }

    /** Clicks a status tab of the order list, in the last strip of chips. */
    private void statusTab(String label) {
        List<HorizontalScrollView> strips = all(root(), HorizontalScrollView.class);
        // The summary row uses some of the same words, such as 待采购, so the search stays inside the
        // last strip of chips.
        tap(find(strips.get(strips.size() - 1), label));
    }

    private void search(String keyword) {
        all(root(), EditText.class).get(0).setText(keyword);
        // Sets the first EditText, the search box, and lets queued main-thread work run before the
        // list is read.
        idle();
    }

    private void expectShopCounts(String normal, String watch, String abnormal) {
        // The counts are shown just before their labels, hence offset -1.
        assertEquals(normal, sibling("正常经营", -1));
        assertEquals(watch, sibling("关注店铺", -1));
        assertEquals(abnormal, sibling("异常店铺", -1));
    }

    @Test
    public void shopsAreCountedByStateSortedAndOpenWithTheirOrders() throws Exception {
        logIn("demo");
        // Picks the 30 days ending today.
        pickRange(TODAY.minusDays(29), TODAY);
        awaitText("周期销售额");
        tab("店铺");
        // Refunds in S1 and S4, a pending purchase and fee in S2, S3 clean.
        assertEquals("4", sibling("店铺总数", -1));
        expectShopCounts("1", "1", "2");
        JSONArray shops = dashboard("demo", TODAY.minusDays(29), TODAY).getJSONArray("shops");
        String[] keys = {"sales_amount", "profit", "order_count"};
        Spinner sort = all(root(), Spinner.class).get(0);
        // Spinner positions 0, 1 and 2 sort by the key at the same index in keys.
        for (int mode = 0; mode < 3; mode++) {
            sort.setSelection(mode);
            idle();
            String best = null;
            // Finds the shop with the highest value for this key. The check then requires that
            // shop to show no later than any other shop.
            double top = -1;
            for (int i = 0; i < shops.length(); i++) {
                if (shops.getJSONObject(i).getDouble(keys[mode]) > top) { top = shops.getJSONObject(i).getDouble(keys[mode]); best = shops.getJSONObject(i).getString("shop_name"); }
            }
            for (int i = 0; i < shops.length(); i++) assertTrue(keys[mode], position(best) <= position(shops.getJSONObject(i).getString("shop_name")));
        }
        click("莫斯科旗舰店");
        assertEquals("店铺详情", title());
        // The detail page lists this shop's six orders over the 30 days, starting with #RU-1001.
        assertEquals(6, starting("#RU-").size());
        assertEquals("#RU-1001", starting("#RU-").get(0));
        assertEquals(1, all(root(), TrendChartView.class).size());

        activity.onBackPressed();
        tab("首页");
        click("昨天");
        awaitText("当日销售额");
        tab("店铺");
        // Yesterday S3 only had a cancelled order, S4 none, and S2 still owes a fee.
        expectShopCounts("1", "3", "0");
    }

    @Test
    public void paymentAccountsShowBalancesAndFilterRecords() throws Exception {
        logIn("demo");
        click("近7天");
        awaitText("周期销售额");
        tab("支付账户");
        JSONObject finance = dashboard("demo", TODAY.minusDays(6), TODAY).getJSONObject("finance");
        JSONArray records = finance.getJSONArray("records");
        assertNotNull(find(UiKit.money(finance.getJSONObject("account_summary").getDouble("total_balance"))));
        assertNotNull(find(finance.getJSONObject("account_summary").getInt("active_count") + "个启用账户"));
        assertEquals(UiKit.money(finance.getJSONObject("metrics").getDouble("period_income")), sibling("本周期收入", 1));
        assertEquals(UiKit.money(finance.getJSONObject("metrics").getDouble("period_expense")), sibling("本周期支出", 1));
        // Every record in the range shows one signed amount, so the plus and minus texts together
        // equal the record count.
        assertEquals(records.length(), starting("+¥").size() + starting("-¥").size());
        assertNotNull(find(TODAY.toString()));
        assertNotNull(find(TODAY.minusDays(1).toString()));

        tab("收入");
        // The income filter leaves only + amounts, and the expense filter only - amounts, four of
        // them in this range.
        assertTrue(starting("-¥").isEmpty());
        assertFalse(starting("+¥").isEmpty());
        tab("支出");
        assertTrue(starting("+¥").isEmpty());
        assertEquals(4, starting("-¥").size());
        tab("全部");
        // The search ignores case, so rU-1001 finds the record for RU-1001.
        search("rU-1001");
        assertEquals(List.of("-¥210.00"), starting("-¥"));
        assertTrue(starting("+¥").isEmpty());
        search("充值");
        // 充值 finds the single 2000 credit; the same search under the expense filter finds nothing.
        assertEquals(List.of("+¥2,000.00"), starting("+¥"));
        tab("支出");
        assertNotNull(find("没有符合条件的资金流水"));

        tab("全部");
        click("+¥2,000.00");
        assertEquals("流水详情", title());
        assertEquals("人工调整", sibling("流水类型", 1));
        assertEquals("1688采购账户", sibling("支付账户", 1));
        // The balance after is the prior balance of 10707.50 plus the 2000 credit, which is
        // 12707.50.
        assertEquals(UiKit.money(10707.50 + 2000), sibling("变动后余额", 1));
    }

    @Test
    public void ordersAreCountedFilteredSearchedAndOpenTheirPortalPage() throws Exception {
        logIn("demo");
        tab("订单");
        JSONObject summary = dashboard("demo", TODAY, TODAY).getJSONObject("summary");
        // Each row gives the summary label, the chip label and the summary key whose value both
        // must match.
        String[][] tabs = {{"全部订单", "全部", "all_order_count"}, {"待采购", "待采购", "pending_purchase_count"}, {"待发货", "待发货", "pending_shipment_count"},
                {"异常订单", "异常", "abnormal_order_count"}, {"已完成", "已完成", "completed_order_count"}};
        for (String[] t : tabs) {
            // The count sits before its summary label, and choosing that chip must list the same
            // number of orders.
            assertEquals(String.valueOf(summary.getInt(t[2])), sibling(t[0], -1));
            statusTab(t[1]);
            assertEquals(t[1], summary.getInt(t[2]), starting("#RU-").size());
        }
        statusTab("异常");
        assertEquals(List.of("#RU-1003"), starting("#RU-"));
        statusTab("全部");
        search("耳机");
        assertEquals(List.of("#RU-1001", "#RU-1004"), starting("#RU-"));
        search("圣彼得堡");
        assertEquals(List.of("#RU-1002"), starting("#RU-"));
        // Search and status filter combine: ru-manual finds nothing among orders waiting for
        // shipment and only #RU-MANUAL among pending purchases.
        search("ru-manual");
        statusTab("待发货");
        assertNotNull(find("当前条件下没有订单"));
        statusTab("待采购");
        assertEquals(List.of("#RU-MANUAL"), starting("#RU-"));

        click("#RU-MANUAL");
        assertEquals("订单详情", title());
        click("取消订单");
        // For #RU-MANUAL the cancel button only shows the incomplete-information toast and starts
        // no activity.
        assertEquals("订单信息不完整", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // The search text is cleared first, since it would otherwise still filter the list.
        search("");
        statusTab("全部");
        click("#RU-1001");
        assertNotNull(find("采购完成"));
        assertEquals("CG-1001", sibling("采购单号", 1));
        assertEquals("delivering", sibling("物流状态", 1));
        for (String button : new String[]{"取消订单", "联系买家", "上传采购凭证"}) {
            click(button);
            // All three actions open the same portal order page, addressed by the order's id 1001.
            assertEquals(stub.base + "/index.php?page=orders%2Fdetail&id=1001", openedUrl());
        }
    }

    @Test
    public void alertsOpenFromEveryEntryWithTheirCategories() {
        logIn("demo");
        click("近7天");
        awaitText("周期销售额");
        click("提醒");
        assertEquals("异常提醒", title());
        // Each alert's category label sits just above its title.
        assertEquals("采购异常", sibling("采购待处理", -1));
        assertEquals("订单异常", sibling("退款提醒", -1));
        activity.onBackPressed();
        // The alert page also opens from the 异常 tile, from the 采购待处理 text and from the Me tab
        // entry.
        click("异常");
        assertEquals("异常提醒", title());
        activity.onBackPressed();
        click("采购待处理");
        assertEquals("异常提醒", title());
        activity.onBackPressed();
        tab("我的");
        click("异常提醒");
        assertEquals("异常提醒", title());
    }

    @Test
    public void withoutAlertsTheAllClearCardShows() {
        // The operator account has no alerts for yesterday, so both the home card and the alert
        // page show the all-clear text.
        logIn("operator");
        click("昨天");
        awaitText("当日销售额");
        assertNotNull(find("当前没有需要处理的经营异常"));
        click("提醒");
        assertNotNull(find("当前经营状态正常"));
    }

    @Test
    public void meTabShowsTheUserAndOpensItsTiles() throws Exception {
        logIn("demo");
        tab("我的");
        JSONObject d = dashboard("demo", TODAY, TODAY);
        assertNotNull(find("林总"));
        assertNotNull(find("老板 · 总经理"));
        assertNotNull(find("数据权限：全部店铺 · 全部运营"));
        // The demo account manages all four shops. Team members and reminders follow the
        // dashboard's operator and alert counts.
        assertEquals("4", sibling("管理店铺", -1));
        assertEquals(String.valueOf(d.getJSONArray("operators").length()), sibling("团队成员", -1));
        assertEquals(String.valueOf(d.getJSONArray("alerts").length()), sibling("经营提醒", -1));
        // Each tile opens, in the browser, the portal page named after page=.
        String[][] pages = {{"员工管理", "system%2Fusers"}, {"角色权限", "system%2Froles"}, {"店铺管理", "system%2Fshop-binding"},
                {"数据备份", "system%2Fbackup"}, {"操作日志", "system%2Faudit-logs"}};
        for (String[] page : pages) {
            click(page[0]);
            assertEquals(stub.base + "/index.php?page=" + page[1], openedUrl());
        }
        // These tiles only show a toast.
        String[][] toasts = {{"意见反馈", "意见反馈入口正在接入"}, {"帮助中心", "如需帮助请联系云帆AI服务团队"}, {"查看权益", "已享受经营驾驶舱与在线更新权益"},
                {"设备管理", "当前账号登录状态正常"}, {"关于我们", "云帆财务学员版经营驾驶舱"}};
        for (String[] toast : toasts) {
            click(toast[0]);
            assertEquals(toast[1], ShadowToast.getTextOfLatestToast());
        }
        click("系统设置");
        assertEquals("系统设置", title());
        activity.onBackPressed();
        click("退出登录");
        assertNotNull(find("登录云帆后台账号"));
        // Logging out clears every stored preference.
        assertTrue(prefs().getAll().isEmpty());

        logIn("leader");
        tab("我的");
        assertNotNull(find("运营负责人 · 运营组长"));
        assertNotNull(find("数据权限：本组店铺 · 本组运营"));
        // The leader account sees three shops, where the demo account sees four.
        assertEquals("3", sibling("管理店铺", -1));
        click("退出登录");
        logIn("operator");
        tab("我的");
        assertNotNull(find("运营人员 · 运营专员"));
        assertNotNull(find("数据权限：本人负责店铺"));
    }

    @Test
    public void notificationSwitchesKeepTheirStateAcrossRestarts() {
        logIn("demo");
        tab("我的");
        click("系统设置");
        List<Switch> switches = all(root(), Switch.class);
        // Both switches start on. Turning the first one off must survive a full destroy and
        // relaunch, while the second stays on.
        assertTrue(switches.get(0).isChecked());
        assertTrue(switches.get(1).isChecked());
        switches.get(0).setChecked(false);
        controller.pause().stop().destroy();
        launch();
        click("进入经营驾驶舱");
        awaitText("经营状态");
        tab("我的");
        click("系统设置");
        switches = all(root(), Switch.class);
        assertFalse(switches.get(0).isChecked());
        assertTrue(switches.get(1).isChecked());
    }
}
