/*
 * Robolectric tests for the first screens: the login form, its input checks, and the welcome
 * screen shown when a session cookie is stored in the kaiyang_v2 preferences.
 */
package cn.draretor.kaiyang.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.draretor.kaiyang.operations.ui.UiKit;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: start, login and welcome back. */
public class SessionTest extends AppTestCase {
    @Test
    public void startsOnLoginFormAndLogsInToTodaysSales() throws Exception {
        launch();
        assertNotNull(find("登录云帆后台账号"));
        // Fetched before logging in, to know the figure the home page should show.
        JSONObject today = dashboard("demo", TODAY, TODAY);
        logIn("demo");
        assertNotNull(find("今日销售额"));
        assertNotNull(find(UiKit.money(today.getJSONObject("summary").getDouble("sales_amount"))));
        // A successful login stores the KYSESSION cookie.
        assertTrue(prefs().getString("cookie", "").startsWith("KYSESSION="));
    }

    @Test
    public void loginNeedsBothFieldsAndTheRightPassword() {
        launch();
        List<EditText> fields = all(root(), EditText.class);
        // A blank username counts as empty. The toast is checked right away, without waiting for
        // the network.
        fields.get(0).setText("  ");
        fields.get(1).setText("demo123");
        click("登录");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        fields.get(0).setText("demo");
        fields.get(1).setText("");
        click("登录");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        fields.get(1).setText("wrong");
        click("登录");
        // A wrong password is only known after the portal replies, hence the wait.
        await("the portal's answer", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(find("登录云帆后台账号"));
        assertEquals("", prefs().getString("cookie", ""));
    }

    @Test
    public void storedSessionWelcomesBackOrSwitchesAccount() {
        logIn("demo");
        controller.pause().stop().destroy();
        launch();
        assertNotNull(find("欢迎回来"));
        click("进入经营驾驶舱");
        awaitText("经营状态");
        controller.pause().stop().destroy();
        launch();
        click("切换账号");
        assertNotNull(find("登录云帆后台账号"));
        // Switching account clears every stored preference, not only the cookie.
        assertTrue(prefs().getAll().isEmpty());
        assertNull(find("欢迎回来"));
    }
}
