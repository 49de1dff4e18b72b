/*
 * Shows a product image fetched over HTTP, with a shared memory cache and an on-disk cache behind
 * it. setImageUrl normalises the address, shows the launcher icon placeholder or a memory-cache
 * hit at once, and requests a redraw. The first onDraw after that hands loading to a shared
 * three-thread pool. The task shows any disk copy and then always downloads again, writing the new
 * bytes to disk and to the memory cache. Results return to the UI thread through post and apply
 * only if the view still holds the same URL; the pool, memory cache and cache directory are static
 * and shared by every instance.
 */
package cn.draretor.kaiyang.operations.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.LruCache;
import android.widget.ImageView;

import cn.draretor.kaiyang.operations.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 远程商品图片控件：
 *   1. 先显示应用内置启动图标占位；
 *   2. 内存 LruCache 命中时同步显示；
 *   3. 磁盘缓存命中时先行显示；
 *   4. 随后下载图片并写入磁盘缓存。
 */
public final class RemoteImageView extends ImageView {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * With the default sizeOf every bitmap counts as one unit, so at most 24 bitmaps are held
     * whatever their pixel size.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<>(24);
    private String currentUrl = "";
    /**
     * onDraw runs many times, so this flag limits scheduling to once per setImageUrl call.
     */
    private boolean scheduled;

    public RemoteImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundColor(Color.rgb(241, 245, 249));
        setImageResource(R.drawable.ic_launcher);
    }

    public void setImageUrl(String url) {
        currentUrl = normalise(url);
        // Cleared even on a memory hit, so the next draw still schedules a disk read and a fresh
        // download for this URL.
        scheduled = false;
        setImageResource(R.drawable.ic_launcher);
        Bitmap cached = MEMORY.get(currentUrl);
        if (cached != null) {
            setImageBitmap(cached);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ensureVisibleImage();
        super.onDraw(canvas);
    }

    // 首次绘制时才调度加载；磁盘命中先显示，之后仍会重新下载。
    private void ensureVisibleImage() {
        // An empty URL means normalise rejected the input, so only the placeholder or background
        // is shown.
        if (currentUrl.isEmpty() || scheduled) {
            return;
        }
        scheduled = true;
        // Captured now so the task, the cache file and show all use the URL as it was when loading
        // was scheduled, even if setImageUrl runs again.
        final String targetUrl = currentUrl;
        final Context context = getContext().getApplicationContext();
        POOL.execute(() -> {
            File file = cacheFile(context, targetUrl);
            if (file.isFile()) {
                Bitmap disk = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (disk != null) {
                    MEMORY.put(targetUrl, disk);
                    show(targetUrl, disk);
                }
            }
            // Runs after a disk hit as well, so the cached file is refreshed each time a load is
            // scheduled.
            downloadAndStore(context, targetUrl, file);
        });
    }

    private void downloadAndStore(Context context, String targetUrl, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(targetUrl).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", "Kaiyang-Operations-Android/2.9");
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                int downloaded = 0;
                while ((read = stream.read(buffer)) != -1) {
                    downloaded += read;
                    // The check runs before the write: once the total passes 10,485,760 bytes the
                    // method returns, and nothing is decoded, stored or shown.
                    if (downloaded > 10 * 1024 * 1024) {
                        return;
                    }
                    output.write(buffer, 0, read);
                }
                byte[] data = output.toByteArray();
                // Decoding before writing means bytes BitmapFactory cannot read never reach the
                // disk cache.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    return;
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                try (FileOutputStream fileOutput = new FileOutputStream(file)) {
                    fileOutput.write(data);
                }
                MEMORY.put(targetUrl, bitmap);
                show(targetUrl, bitmap);
                // Trimming follows every successful store, so the directory's size is checked each
                // time it grows.
                trimDisk(parent);
            }
        } catch (Exception ignored) {
            // 下载失败时忽略，保留当前显示的图片。
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void show(String targetUrl, Bitmap bitmap) {
        post(() -> {
            // The comparison runs on the UI thread, where currentUrl is set, so a view that has
            // moved to another URL keeps its newer image.
            if (targetUrl.equals(currentUrl)) {
                setImageBitmap(bitmap);
            }
        });
    }

    private static File cacheFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), "kaiyang_product_images");
        // SHA-256 gives 32 bytes, so the name is 64 hex characters plus ".img", one file per
        // normalised URL.
        return new File(dir, digest(url) + ".img");
    }

    private static String digest(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(value.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) {
                builder.append(String.format("%02x", item));
            }
            return builder.toString();
        } catch (Exception e) {
            // If hashing fails, the shorter hex of String.hashCode is used instead, and different
            // URLs may then share a file.
            return Integer.toHexString(value.hashCode());
        }
    }

    private static void trimDisk(File parent) {
        if (parent == null) {
            return;
        }
        File[] files = parent.listFiles();
        // With 201 files the list is sorted oldest first and the first 51 are deleted, leaving
        // 150; trimming starts only above 200, so the count moves between 150 and 200.
        if (files == null || files.length <= 200) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long left = a.lastModified();
                long right = b.lastModified();
                // Comparing instead of subtracting the two long values keeps the result from
                // overflowing an int.
                return left < right ? -1 : (left == right ? 0 : 1);
            }
        });
        for (int i = 0; i < files.length - 150; i++) {
            //noinspection ResultOfMethodCallIgnored
            files[i].delete();
        }
    }

    private static String normalise(String value) {
        if (value == null) {
            return "";
        }
        String raw = value.trim();
        if (raw.startsWith("//")) {
            return "https:" + raw;
        }
        if (raw.startsWith("/")) {
            // A root-relative path gets a fixed https host as its prefix.
            return "https://shop.example" + raw;
        }
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            return raw;
        }
        // Anything else, such as "img/a.png" or another scheme, gives "", and ensureVisibleImage
        // then loads nothing.
        return "";
    }
}
