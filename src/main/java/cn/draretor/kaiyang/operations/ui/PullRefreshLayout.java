/*
 * Wraps one content view and lets the user drag it down, when it is already scrolled to the top,
 * to start a refresh. onInterceptTouchEvent takes the gesture only after a downward move past the
 * touch slop. onTouchEvent then moves the content and fades in a text indicator, and on release
 * either starts the refresh or springs back. The host must call setContent before any drag can
 * begin, and afterwards must call finishRefresh or setRefreshing(false) so the refreshing state is
 * cleared. Until then, every touch is swallowed.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class PullRefreshLayout extends FrameLayout {
    /**
     * content is null until setContent runs, and every touch path checks for that. dragging and
     * refreshing together decide whether finishRefresh has anything to undo.
     */
    private final Runnable refreshListener; private final TextView indicator; private View content;
    private final int triggerDistance; private final int maxDistance; private final int touchSlop;
    private float downY; private float pullDistance; private boolean dragging; private boolean refreshing;
    public PullRefreshLayout(Context context, Runnable refreshListener) {
        super(context); this.refreshListener = refreshListener;
        // A release counts as a refresh only once the damped offset reaches triggerDistance;
        // maxDistance caps how far the content can be pulled.
        triggerDistance = UiKit.dp(context, 64); maxDistance = UiKit.dp(context, 104);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop(); setClipChildren(false);
        indicator = UiKit.text(context, "下拉刷新", 12, UiKit.BLUE, true); indicator.setGravity(Gravity.CENTER);
        indicator.setBackgroundColor(Color.rgb(239, 246, 255)); indicator.setAlpha(0f);
    }
    public void setContent(View child) {
        // Any earlier content is removed. The indicator is added after the content, so it draws
        // above it.
        removeAllViews(); content = child; addView(child, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LayoutParams params = new LayoutParams(MATCH_PARENT, UiKit.dp(getContext(), 48), Gravity.TOP);
        params.topMargin = UiKit.dp(getContext(), 4); addView(indicator, params); indicator.bringToFront();
    }
    public void setRefreshing(boolean value) {
        // Starting a refresh clears dragging first, so moveTo animates to the 52 dp resting offset
        // over 180 ms instead of jumping there.
        if (value) {
            refreshing = true; dragging = false; indicator.setText("正在刷新经营数据…");
            indicator.setAlpha(1f); moveTo(UiKit.dp(getContext(), 52));
        } else finishRefresh(true);
    }
    public void finishRefresh(boolean success) {
        // Extra calls while idle do nothing, so a late or duplicate finish does not flash the
        // result text again.
        if (!refreshing && !dragging) return;
        refreshing = false; dragging = false;
        indicator.setText(success ? "刷新完成" : "刷新失败，请重试");
        indicator.setTextColor(success ? UiKit.GREEN : UiKit.RED); indicator.setAlpha(1f);
        // The result stays visible for 450 ms before the text resets, the indicator fades out and
        // the content slides back to 0.
        postDelayed(() -> {
            indicator.setTextColor(UiKit.BLUE); indicator.setText("下拉刷新");
            indicator.animate().alpha(0f).setDuration(180).start(); moveTo(0f);
        }, 450);
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, or before content is set, children receive all touches.
        if (refreshing || content == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY(); pullDistance = 0; dragging = false; return false;
            case MotionEvent.ACTION_MOVE:
                // The layout intercepts only a downward move beyond the slop while no descendant
                // can still scroll up. It then stops ancestors from stealing the rest of the
                // gesture.
                if (event.getY() - downY > touchSlop && !canChildScrollUp()) {
                    dragging = true; getParent().requestDisallowInterceptTouchEvent(true); return true;
                }
        }
        return false;
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed during a refresh, so the content cannot be dragged again until the
        // refresh finishes.
        if (refreshing) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Damped pull: the content follows the finger at about half speed, capped at maxDistance
                pullDistance = Math.min(maxDistance, Math.max(0, event.getY() - downY) * 0.48f);
                // For example, a drag of 150 px gives 150 × 0.48 = 72 px. The text then switches
                // to "release" only if 72 px reaches triggerDistance, and the alpha grows linearly
                // up to 1 at that threshold.
                indicator.setText(pullDistance >= triggerDistance ? "松开立即刷新" : "下拉刷新");
                indicator.setAlpha(Math.min(1f, pullDistance / triggerDistance)); moveTo(pullDistance); return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The refresh state is shown before the listener runs, so a listener that finishes
                // at once still finds refreshing set.
                if (dragging && pullDistance >= triggerDistance) { setRefreshing(true); refreshListener.run(); }
                else { dragging = false; indicator.animate().alpha(0f).setDuration(160).start(); moveTo(0f); }
                return true;
        }
        return true;
    }
    private void moveTo(float offset) {
        // While dragging, the duration is 0 so the content tracks the finger exactly. Otherwise it
        // eases over 180 ms.
        if (content != null) content.animate().translationY(offset).setDuration(dragging ? 0 : 180).start();
        // The indicator stays pinned at the top until the offset passes its 48 dp height, then
        // moves by the excess; at the 52 dp refresh offset it moves 4 dp.
        indicator.setTranslationY(Math.max(0, offset - UiKit.dp(getContext(), 48)));
    }
    private boolean canChildScrollUp() { return content != null && canScrollUp(content); }
    /**
     * Searches the whole subtree, so a nested scrolling view that is not yet at its top blocks the
     * pull even if the outer view cannot scroll.
     */
    private boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (canScrollUp(group.getChildAt(i))) return true;
        }
        return false;
    }
}
