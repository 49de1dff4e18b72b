/*
 * Static helpers that build Android views in code: a color palette, dp conversion, factories for
 * text views, linear layouts, rounded and gradient drawables, layout params, section header rows,
 * badges and tinted icons, plus money formatting and lenient JSON readers. Helpers compose each
 * other: card builds on column and round, section on row, text and top, and badge on text and
 * round. The only shared state is the single MONEY formatter.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONObject;

public final class UiKit {
    public static final int BLUE = Color.rgb(24, 105, 246);
    public static final int BLUE_DARK = Color.rgb(22, 78, 213);
    public static final int BG = Color.rgb(245, 247, 250);
    public static final int TEXT = Color.rgb(15, 23, 42);
    public static final int MUTED = Color.rgb(100, 116, 139);
    public static final int SOFT = Color.rgb(148, 163, 184);
    public static final int LINE = Color.rgb(229, 234, 242);
    public static final int GREEN = Color.rgb(30, 174, 102);
    public static final int ORANGE = Color.rgb(249, 127, 22);
    public static final int RED = Color.rgb(239, 68, 68);
    public static final int CYAN = Color.rgb(38, 190, 216);
    public static final int PURPLE = Color.rgb(124, 58, 237);
    /**
     * Groups thousands and always shows two decimals, so 1234.5 becomes "1,234.50"; the separator
     * symbols follow the default locale.
     */
    private static final DecimalFormat MONEY = new DecimalFormat("#,##0.00");

    /**
     * Private so the class is used only through its static members.
     */
    private UiKit() {
    }

    public static int dp(Context context, int value) {
        // Rounds dp times screen density to the nearest pixel; 16 at density 2.75 gives 44.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Drops the font's extra top and bottom padding so text sits tight against its neighbours.
        textView.setIncludeFontPadding(false);
        return textView;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout row(Context context) {
        // LinearLayout defaults to horizontal orientation, so nothing else is set.
        return new LinearLayout(context);
    }

    public static LinearLayout card(Context context) {
        LinearLayout card = column(context);
        // Padding is 16dp horizontal and 14dp vertical, inside a white 16dp-radius shape with a
        // pale 1dp border.
        card.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        card.setBackground(round(context, Color.WHITE, 16, Color.rgb(236, 240, 246)));
        // setElevation exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is set reflectively; failures are ignored.
            try {
                card.getClass().getMethod("setElevation", float.class).invoke(card, (float) dp(context, 2));
            } catch (Exception ignored) {
            }
        }
        return card;
    }

    public static GradientDrawable round(Context context, int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        // The border is always 1dp wide; stroke is its color only.
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    public static GradientDrawable gradient(Context context, int start, int end, int radius) {
        // Two-stop fill running from top-left to bottom-right, with no border.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    public static LinearLayout.LayoutParams full() {
        // Full width, content height.
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams top(Context context, int dp) {
        LinearLayout.LayoutParams params = full();
        params.topMargin = dp(context, dp);
        return params;
    }

    public static LinearLayout.LayoutParams weight() {
        // Zero width plus weight 1 lets the view share leftover row width with other weighted
        // siblings.
        return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    }

    public static void section(Context context, LinearLayout parent, String title, String action) {
        LinearLayout row = row(context);
        // The title takes all remaining width so the action text is pushed to the right edge.
        row.addView(text(context, title, 17, TEXT, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView actionText = text(context, action, 12, BLUE, true);
        actionText.setGravity(Gravity.RIGHT);
        row.addView(actionText, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        parent.addView(row, top(context, 18));
    }

    public static String money(double amount) {
        return "¥" + MONEY.format(amount);
    }

    public static double num(JSONObject object, String key) {
        double defaultValue = 0;
        if (object == null) {
            return defaultValue;
        }
        try {
            // The fallback is computed first by parsing the string form: a missing key yields "0"
            // and so 0, and a non-numeric value makes parseDouble throw, which the catch turns
            // into 0.
            return object.optDouble(key, Double.parseDouble(object.optString(key, "0")));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public static String str(JSONObject object, String key, String defaultValue) {
        String value = object == null ? defaultValue : object.optString(key, defaultValue);
        // Blank or whitespace-only values also fall back, so "  " returns defaultValue.
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    public static TextView badge(Context context, String value, int color) {
        TextView badge = text(context, value, 11, color, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(context, 9), 0, dp(context, 9), 0);
        // Matches the palette constants by exact int value; any other color, such as GREEN or
        // PURPLE, gets the pale green tint.
        int tint = color == RED ? Color.rgb(254, 242, 242)
                : color == ORANGE ? Color.rgb(255, 247, 237)
                : color == BLUE ? Color.rgb(239, 246, 255)
                : color == MUTED ? Color.rgb(248, 250, 252)
                : Color.rgb(240, 253, 244);
        // Fill and border use the same tint, so no visible outline appears.
        badge.setBackground(round(context, tint, 13, tint));
        return badge;
    }

    public static ImageView icon(Context context, int drawable, int color) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        // CENTER_INSIDE only scales the image down to fit, never up.
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Tints the drawable's pixels with the given color.
        icon.setColorFilter(color);
        return icon;
    }
}
