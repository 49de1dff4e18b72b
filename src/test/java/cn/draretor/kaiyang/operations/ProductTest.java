/*
 * Robolectric tests for remote product images and for the product ranking and detail pages. An
 * image is judged by the width of the bitmap the view shows, which tells the fetched picture from
 * the placeholder. Pages built directly with ProductPage or DetailPage get hand-made JSON or
 * dashboard data fetched from the PortalStub.
 */
package cn.draretor.kaiyang.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cn.draretor.kaiyang.operations.ui.DetailPage;
import cn.draretor.kaiyang.operations.ui.ProductPage;
import cn.draretor.kaiyang.operations.ui.RemoteImageView;
import cn.draretor.kaiyang.operations.ui.TrendChartView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 15 and 16: product images and the product ranking view. */
public class ProductTest extends AppTestCase {
    private static int shownWidth(ImageView view) {
        // Assumes the view currently shows a BitmapDrawable, whether the placeholder or the
        // fetched image.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private void awaitFetched(RemoteImageView view) {
        // Draws the view once onto an offscreen 80 by 80 bitmap before waiting for the image to
        // change.
        view.draw(new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        // The stand-in's product images are 40 pixels wide, the placeholder 48.
        await("the fetched image", () -> shownWidth(view) == 40);
    }

    @Test
    public void ordersShowTheirFetchedImagesAndBadAddressesKeepThePlaceholder() {
        logIn("demo");
        tab("订单");
        awaitFetched(all(root(), RemoteImageView.class).get(0));
        // Fetched images are also written under this cache directory.
        File[] cached = new File(activity.getCacheDir(), "kaiyang_product_images").listFiles();
        assertTrue(cached != null && cached.length > 0);
        click("#RU-1001");
        RemoteImageView detail = all(root(), RemoteImageView.class).get(0);
        awaitFetched(detail);

        // An empty address, a non-HTTP scheme and a relative path each leave the 48-pixel
        // placeholder in place.
        for (String url : new String[]{"", "ftp://127.0.0.1/p1.png", "images/p1.png"}) {
            detail.setImageUrl(url);
            detail.draw(new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
            idle();
            assertEquals(url, 48, shownWidth(detail));
        }
    }

    @Test
    public void productRankingListsInOrderAndHandsOnTheTappedProduct() throws Exception {
        launch();
        JSONArray products = new JSONArray();
        String[] names = {"户外折叠露营椅", "无线蓝牙降噪耳机", "北欧陶瓷马克杯", "智能体脂秤"};
        for (int i = 0; i < names.length; i++) {
            // Sales fall by 100 per step, from 1000 to 700, and order counts fall from 5 to 2, so
            // the given order is also the ranking order.
            products.put(new JSONObject().put("product_name", names[i]).put("sales_amount", 1000 - i * 100).put("order_count", 5 - i)
                    .put("image_path", stub.base + "/images/p" + (i + 1) + ".png"));
        }
        List<JSONObject> opened = new ArrayList<>();
        ProductPage page = new ProductPage(activity, new JSONObject().put("products", products), opened::add);
        activity.setContentView(page);
        idle();
        for (int i = 0; i < names.length; i++) {
            // Each TOP label comes before its product name and after the previous product's name.
            assertTrue(position("TOP " + (i + 1)) < position(names[i]));
            if (i > 0) assertTrue(position(names[i - 1]) < position("TOP " + (i + 1)));
        }
        click(names[2]);
        all(root(), RemoteImageView.class).get(3).performClick();
        // The name tap and the image tap each pass on the very JSONObject from the input, in tap
        // order.
        assertSame(products.getJSONObject(2), opened.get(0));
        assertSame(products.getJSONObject(3), opened.get(1));

        // Without a products key, the empty-state text shows.
        activity.setContentView(new ProductPage(activity, new JSONObject(), opened::add));
        assertNotNull(find("当前范围暂无商品数据"));
    }

    @Test
    public void productDetailBorrowsItsFirstOrdersImageAndChartsItsOrders() throws Exception {
        launch();
        JSONObject week = dashboard("demo", TODAY.minusDays(6), TODAY);
        JSONObject product = new JSONObject().put("product_name", "无线蓝牙降噪耳机").put("sales_amount", 918).put("order_count", 3);
        // The product has no image_path, yet a 40-pixel image must load, so the page takes it from
        // the week's orders.
        activity.setContentView(new DetailPage(activity, "product", product, week, order -> { }));
        idle();
        assertNotNull(find("销售额 ¥918.00"));
        assertNotNull(find("订单数量 3"));
        awaitFetched(all(root(), RemoteImageView.class).get(0));
        assertEquals(1, all(root(), TrendChartView.class).size());

        // A product name with no matching orders gets the empty-trend text instead of a chart.
        activity.setContentView(new DetailPage(activity, "other", new JSONObject().put("product_name", "没有订单的商品"), week, order -> { }));
        assertNotNull(find("暂无可展示的趋势数据"));
    }
}
