/*
 * Draws a single-series line chart of the valueKey field across at most the last maxPoints rows of
 * a JSON array. Each onDraw recomputes the maximum over the plotted rows and draws four gridlines
 * labelled from that maximum down to zero. It then draws the polyline with a dot at each point,
 * and the first and last report dates under the baseline. The constructors only fix the rows, key,
 * point limit and colors; all measurement of the data happens at draw time.
 */
package cn.draretor.kaiyang.operations.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrendChartView extends View {
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final JSONArray rows;
    private final String valueKey;
    private final int maxPoints;

    public TrendChartView(Context context, JSONArray rows) {
        this(context, rows, "sales_amount", 30);
    }

    public TrendChartView(Context context, JSONArray rows, String valueKey, int maxPoints) {
        this(context, rows, valueKey, maxPoints, UiKit.BLUE);
    }

    public TrendChartView(Context context, JSONArray rows, String valueKey, int maxPoints, int color) {
        super(context);
        // A null array is replaced with an empty one, so onDraw can call rows.length() without
        // checks and simply draws nothing.
        this.rows = rows == null ? new JSONArray() : rows;
        this.valueKey = valueKey;
        // Clamped to at least 1, so count in onDraw is positive whenever any rows exist.
        this.maxPoints = Math.max(1, maxPoints);
        grid.setColor(UiKit.LINE);
        grid.setStrokeWidth(UiKit.dp(context, 1));
        line.setColor(color);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(UiKit.dp(context, 2));
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        dot.setColor(color);
        dot.setStyle(Paint.Style.FILL);
        label.setColor(UiKit.MUTED);
        label.setTextSize(UiKit.dp(context, 9));
        setMinimumHeight(UiKit.dp(context, 124));
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified or zero height spec falls back to 124dp, matching the minimum height set
        // in the constructor; the width is taken from the spec unchanged.
        if (height <= 0) height = UiKit.dp(getContext(), 124);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 48dp left inset leaves room for the right-aligned axis labels, and the 21dp bottom
        // inset leaves room for the date labels.
        float left = UiKit.dp(getContext(), 48), right = getWidth() - UiKit.dp(getContext(), 6);
        float top = UiKit.dp(getContext(), 24), bottom = getHeight() - UiKit.dp(getContext(), 21);
        int count = Math.min(maxPoints, rows.length()); if (count == 0) return;
        // Only the last maxPoints rows are plotted.
        int start = rows.length() - count; double max = 0;
        for (int i = start; i < rows.length(); i++) max = Math.max(max, UiKit.num(rows.optJSONObject(i), valueKey));
        // A series that is all zero or negative would divide by zero in the y mapping; using a max
        // of 1 instead places such points on or below the baseline.
        if (max <= 0) max = 1;
        label.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("单位：元", UiKit.dp(getContext(), 2), UiKit.dp(getContext(), 11), label);
        for (int i = 0; i < 4; i++) {
            // With i from 0 to 3, the lines sit at the top, one third, two thirds and the bottom,
            // labelled max, 2/3 max, 1/3 max and 0; a max of 9000 gives 9.0千, 6.0千, 3.0千 and 0.
            float y = top + (bottom - top) * i / 3f; canvas.drawLine(left, y, right, y, grid);
            label.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(reference(max * (3 - i) / 3), left - UiKit.dp(getContext(), 5), y + UiKit.dp(getContext(), 3), label);
        }
        Path path = new Path();
        for (int i = 0; i < count; i++) {
            JSONObject row = rows.optJSONObject(start + i);
            // A single point is centered, because count-1 would be zero; otherwise the first point
            // sits on the left edge, the last on the right, and the rest are spaced evenly between
            // them.
            float x = count == 1 ? (left + right)/2 : left + (right - left) * i / (count - 1f);
            // Values scale linearly from bottom (zero) to top (max); a value of half of max lands
            // midway.
            float y = bottom - (float)(UiKit.num(row, valueKey)/max) * (bottom - top);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            canvas.drawCircle(x, y, UiKit.dp(getContext(), 3), dot);
        }
        canvas.drawPath(path, line);
        JSONObject first = rows.optJSONObject(start), last = rows.optJSONObject(rows.length()-1);
        label.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(shortDate(UiKit.str(first,"report_date","")), left, bottom+UiKit.dp(getContext(),15), label);
        label.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(shortDate(UiKit.str(last,"report_date","")), right, bottom+UiKit.dp(getContext(),15), label);
    }

    private static String reference(double value) {
        // Values of 10000 or more are shown in units of 万 with one decimal, so 12345 becomes 1.2万.
        // Values of 1000 or more use 千, and smaller values are rounded to whole numbers.
        if (value >= 10000) return String.format(Locale.CHINA, "%.1f万", value / 10000d);
        if (value >= 1000) return String.format(Locale.CHINA, "%.1f千", value / 1000d);
        return String.valueOf(Math.round(value));
    }

    // Turns "yyyy-MM-dd..." into "MM-dd"; shorter strings are returned unchanged.
    private static String shortDate(String date) {
        return date.length() >= 10 ? date.substring(5, 10) : date;
    }
}
