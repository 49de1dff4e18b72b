package cn.draretor.kaiyang.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the update check, silent after each dashboard load and from 检查更新. */
public class UpdateTest extends AppTestCase {
    /**
     * The shown-dialog count is cumulative over a test, so a second offer is awaited as 2; the
     * latest alert dialog is the one just shown.
     */
    private AlertDialog awaitDialog(int shown) {
        await(shown + " update dialogs", () -> ShadowDialog.getShownDialogs().size() == shown);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerVersionIsOfferedOnceAfterLoadingAndOpensItsDownload() throws Exception {
        logIn("demo");
        AlertDialog dialog = awaitDialog(1);
        assertEquals("发现新版本 V1.1.0", shadowOf(dialog).getTitle().toString());
        assertEquals(stub.data.getJSONObject("app_version").getString("notes"), shadowOf(dialog).getMessage().toString());
        assertEquals("稍后", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Clears old toasts so that the wait below ends only on the toast from this refresh.
        ShadowToast.reset();
        click("刷新");
        await("refresh", () -> ShadowToast.getTextOfLatestToast() != null);
        // The wait below stops after one second whether or not a dialog appeared, so the assertion
        // after it proves the refresh made no second offer.
        long until = System.currentTimeMillis() + 1000;
        await("a second offer", () -> ShadowDialog.getShownDialogs().size() > 1 || System.currentTimeMillis() > until);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        tab("我的");
        click("检查更新");
        dialog = awaitDialog(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The stub builds download_url as its base plus the data file's download_path.
        assertEquals(stub.base + "/download/kaiyang-operations-1.1.0.apk", openedUrl());
    }

    @Test
    public void aManualCheckSaysUpToDateOrThatItFailed() throws Exception {
        // The test expects version_code 1 to count as no newer than the installed app.
        stub.data.getJSONObject("app_version").put("version_code", 1);
        logIn("demo");
        tab("我的");
        click("检查更新");
        await("up to date", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // Points the app at a portal address whose result the test expects to be a failed check.
        System.setProperty("kaiyang.portal", closedPortal());
        click("检查更新");
        await("failure", () -> "检查更新失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // Neither check above may have shown a dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aForcedUpdateCannotBeDismissedAndReturnsOnResume() throws Exception {
        stub.data.getJSONObject("app_version").put("force", true);
        logIn("demo");
        AlertDialog dialog = awaitDialog(1);
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(stub.base + "/download/kaiyang-operations-1.1.0.apk", openedUrl());
        assertFalse(dialog.isShowing());
        // Resuming has to show the forced dialog again even though its button already closed it.
        controller.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
