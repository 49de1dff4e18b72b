/*
 * Asks the portal for the newest version on a single background thread and posts the parsed answer
 * to the main thread. There it is compared with the installed versionCode and, if newer, shown in
 * an AlertDialog. The fields offered, forced and dialog are only touched from main-thread code:
 * the posted runnable in check, onResume and show. A forced update is kept in forced so that
 * onResume can raise it again after the user comes back from the download page.
 */
package cn.draretor.kaiyang.operations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Asks the portal for the newest app version and offers it in a dialog. Automatic checks stay
 * silent unless there is a version not yet offered since this manager was made; manual checks
 * always answer with a dialog or a toast.
 */
public final class UpdateManager {
    private final Activity activity;
    /**
     * A single thread, so overlapping calls to check fetch one after another in the order they
     * were made.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds the version codes already shown. A manual check adds to it too, so a later automatic
     * check for the same code stays silent.
     */
    private final Set<Integer> offered = new HashSet<>();
    private JSONObject forced;
    private AlertDialog dialog;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void check(boolean manual) {
        worker.execute(() -> {
            JSONObject data = fetch();
            ui.post(() -> {
                // The answer can arrive after the activity has started finishing; no dialog or
                // toast is shown on it then.
                if (activity.isFinishing()) return;
                if (data == null) {
                    if (manual) toast("检查更新失败，请稍后重试");
                    return;
                }
                // A missing version_code reads as 0 and so takes the up-to-date branch whenever
                // the installed code is 0 or more. Example: with 12 installed, an answer of 13
                // gives a dialog, and an answer of 12 gives the manual toast or nothing.
                int code = data.optInt("version_code", 0);
                if (code <= installedVersion()) {
                    if (manual) toast("当前已是最新版本");
                    return;
                }
                // add is evaluated before manual, so every check records the code. add returns
                // true only the first time a code is seen, so automatic checks show each new code
                // once.
                if (offered.add(code) || manual) show(data);
            });
        });
    }

    /**
     * A forced update that was left without installing is offered again when the user returns.
     */
    public void onResume() {
        // Skipped while the dialog is still up, so returning to the activity does not stack a
        // second copy.
        if (forced != null && (dialog == null || !dialog.isShowing())) show(forced);
    }

    private void show(JSONObject data) {
        boolean force = data.optBoolean("force", false);
        // Showing a non-forced update clears any remembered forced one, so onResume stops raising
        // it.
        forced = force ? data : null;
        // A forced dialog cannot be dismissed with back or an outside tap and gets no later
        // button, which leaves only the update button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 V" + data.optString("version_name", ""))
                .setMessage(data.optString("notes", ""))
                .setCancelable(!force)
                .setPositiveButton("立即更新", (d, which) -> open(data.optString("download_url", "")));
        if (!force) builder.setNegativeButton("稍后", null);
        dialog = builder.show();
    }

    private void open(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            toast("暂时无法打开该功能");
        }
    }

    private int installedVersion() {
        try {
            // If the package lookup fails, the installed version counts as 0, so any positive
            // version_code is treated as newer.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Runs on the worker thread. Any failure, an answer with ok false included, gives null.
     */
    private JSONObject fetch() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(MainActivity.portal() + "/index.php?page=api%2Foperations-mobile").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(new JSONObject().put("action", "app_version").toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            // An answer without ok true, or without a data object, gives null just like a network
            // or parse error.
            return json.optBoolean("ok") ? json.optJSONObject("data") : null;
        } catch (Exception ex) {
            return null;
        } finally {
            // Releases the connection on success and on failure; c stays null only if opening the
            // connection itself threw.
            if (c != null) c.disconnect();
        }
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
