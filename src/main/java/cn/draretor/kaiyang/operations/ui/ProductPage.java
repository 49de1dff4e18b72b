/*
 * Builds a scrolling, ranked list of products from the data's "products" array, with one card per
 * entry showing an image, a rank badge, the name and sales figures. Tapping the card or its image
 * passes that product's object to the Listener. A missing or empty array produces a single
 * placeholder card instead.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductPage extends ScrollView {
    public interface Listener { void open(JSONObject item); }

    public ProductPage(Context context, JSONObject data, Listener listener) {
        super(context);
        setBackgroundColor(UiKit.BG);
        LinearLayout root = UiKit.column(context);
        root.setPadding(UiKit.dp(context, 14), UiKit.dp(context, 4), UiKit.dp(context, 14), UiKit.dp(context, 24));
        addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        JSONArray products = data.optJSONArray("products");
        // The early return skips the loop, so the placeholder is the only child of root.
        if (products == null || products.length() == 0) { empty(context, root); return; }
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            LinearLayout card = UiKit.card(context);
            card.setPadding(UiKit.dp(context, 12), UiKit.dp(context, 11), UiKit.dp(context, 12), UiKit.dp(context, 11));
            LinearLayout row = UiKit.row(context); row.setGravity(Gravity.CENTER_VERTICAL);
            RemoteImageView image = new RemoteImageView(context); image.setImageUrl(UiKit.str(product, "image_path", ""));
            // The image has its own click handler with the same action, so tapping the picture
            // also opens the product.
            image.setOnClickListener(v -> listener.open(product));
            row.addView(image, new LinearLayout.LayoutParams(UiKit.dp(context, 76), UiKit.dp(context, 76)));
            LinearLayout info = UiKit.column(context);
            LinearLayout topLine = UiKit.row(context); topLine.setGravity(Gravity.CENTER_VERTICAL);
            // Rank is the array position plus one, with no sorting done here. The first three
            // entries get a blue badge and the rest a muted one.
            topLine.addView(UiKit.badge(context, "TOP " + (i + 1), i < 3 ? UiKit.BLUE : UiKit.MUTED), new LinearLayout.LayoutParams(WRAP_CONTENT, UiKit.dp(context, 25)));
            info.addView(topLine, UiKit.full());
            TextView name = UiKit.text(context, UiKit.str(product, "product_name", "未命名商品"), 14, UiKit.TEXT, true);
            // Long names are capped at two lines and end with an ellipsis.
            name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); info.addView(name, UiKit.top(context, 7));
            // order_count is cast to int, dropping any fraction; the sales amount is formatted by
            // money.
            info.addView(UiKit.text(context, "销售额 " + UiKit.money(UiKit.num(product, "sales_amount")) + "   ·   订单 " + (int)UiKit.num(product, "order_count"), 12, UiKit.BLUE, true), UiKit.top(context, 8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); params.leftMargin = UiKit.dp(context, 12);
            row.addView(info, params);
            card.addView(row, UiKit.full()); card.setOnClickListener(v -> listener.open(product));
            root.addView(card, UiKit.top(context, 8));
        }
    }

    /**
     * Placeholder card shown in place of the list when there are no products to rank.
     */
    private static void empty(Context context, LinearLayout root) {
        LinearLayout card = UiKit.card(context); card.addView(UiKit.text(context, "当前范围暂无商品数据", 16, UiKit.TEXT, true), UiKit.full());
        card.addView(UiKit.text(context, "订单同步后会自动生成商品排行。", 13, UiKit.MUTED, false), UiKit.top(context, 7)); root.addView(card, UiKit.full());
    }
}
