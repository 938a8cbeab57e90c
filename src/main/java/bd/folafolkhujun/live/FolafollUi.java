/*
 * Builds shared Android visuals in code: rounded and gradient ripple backgrounds, a three-item
 * bottom navigation bar with line icons, and a drawable that sweeps an animated outline once.
 * bottomNavigation composes touch() for each item's background and icon() for its top compound
 * drawable. Each icon is a Glyph path defined in a 24-unit box and scaled to 22dp bounds. Taps are
 * reported by key through the Destination callback, and the caller decides what happens next.
 * Sizes pass through dp(), so every radius, padding and size argument here is in
 * density-independent pixels.
 */
package bd.folafolkhujun.live;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FolafollUi {
    /**
     * Receives the key of the tapped navigation item, which is one of "home", "saved" or "alerts".
     */
    interface Destination { void select(String destination); }

    /**
     * These are packed ARGB ints. bottomNavigation passes them through AppAppearance.color with
     * the dark flag, while primary and freshOutline use them as written.
     */
    static final int BACKGROUND = 0xfffff8f3, ACCENT = 0xffa63d18,
            ORANGE = 0xffec612b, APRICOT = 0xfff09254, SOFT = 0xffffeadd,
            INK = 0xff2e211c, MUTED = 0xff68534a, BORDER = 0xffebd9cd,
            WHITE = 0xffffffff;

    /**
     * The stroke argument is a colour, not a width. Zero means no border, and any other value
     * draws a 1dp border in that colour, so a fully transparent border cannot be requested.
     */
    static GradientDrawable rounded(Context context, int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    /**
     * The mask layer is null, so the ripple is clipped to the rounded content layer rather than
     * spreading over the whole view.
     */
    static RippleDrawable touch(Context context, int fill, int radius, int stroke) {
        return new RippleDrawable(ColorStateList.valueOf(0x24aa451e),
                rounded(context, fill, radius, stroke), null);
    }

    /**
     * Uses a left-to-right ORANGE to APRICOT gradient under a light ripple. Unlike touch(), it
     * takes no border.
     */
    static RippleDrawable primary(Context context, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ORANGE, APRICOT});
        drawable.setCornerRadius(dp(context, radius));
        return new RippleDrawable(ColorStateList.valueOf(0x26ffffff), drawable, null);
    }

    /**
     * active chooses the highlighted item by key and must not be null, because equals is called on
     * it. Any other string leaves all three items unselected. The result is a vertical container
     * holding a 1dp divider above a padded horizontal bar.
     */
    static LinearLayout bottomNavigation(
            Context context, String active, Destination navigator) {
        boolean dark = AppAppearance.dark(context);
        boolean english = AppAppearance.english(context);
        LinearLayout nav = new LinearLayout(context);
        nav.setOrientation(LinearLayout.VERTICAL);
        nav.setBackgroundColor(AppAppearance.color(dark, WHITE));
        View border = new View(context);
        border.setBackgroundColor(AppAppearance.color(dark, BORDER));
        // -1 is MATCH_PARENT, so the divider spans the full width at 1dp high. The -2 used for the
        // bar below is WRAP_CONTENT.
        nav.addView(border, new LinearLayout.LayoutParams(
                -1, dp(context, 1)));

        LinearLayout bar = new LinearLayout(context);
        bar.setPadding(dp(context, 12), dp(context, 5), dp(context, 12), dp(context, 5));
        nav.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        // keys and labels are parallel arrays read by the same index. Each key also chooses the
        // Glyph shape and is the value passed to navigator.
        String[] keys = {"home", "saved", "alerts"};
        String[] labels = {"হোম", "সংরক্ষিত", "নোটিফিকেশন"};
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            TextView item = new TextView(context);
            item.setGravity(Gravity.CENTER);
            item.setText(AppAppearance.text(english, labels[index]));
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            item.setPadding(dp(context, 4), dp(context, 6),
                    dp(context, 4), dp(context, 5));
            item.setCompoundDrawablePadding(dp(context, 4));
            item.setMinHeight(dp(context, 53));
            boolean selected = active.equals(key);
            item.setSelected(selected);
            item.setFocusable(true);
            // Accessibility services are told the TextView is a Button, so the item is announced
            // as something that can be activated.
            item.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName("android.widget.Button");
                }
            });
            // A selected item gets ACCENT text and icon on a SOFT background, and the others get
            // MUTED on WHITE.
            int itemColor = selected ? ACCENT : MUTED;
            item.setTextColor(AppAppearance.color(dark, itemColor));
            item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            item.setBackground(touch(context, AppAppearance.color(dark,
                    selected ? SOFT : WHITE), 14, 0));
            item.setCompoundDrawables(null, icon(context, key,
                    AppAppearance.color(dark, itemColor)), null, null);
            // key is a fresh local on every pass through the loop, so each listener reports its
            // own item's key.
            item.setOnClickListener(view -> navigator.select(key));
            // Width 0 with weight 1 splits the bar's width equally among the three items.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, -2, 1);
            // Margins go only between items, which gives two 7dp gaps and none after the last
            // item.
            if (index < keys.length - 1) {
                params.setMarginEnd(dp(context, 7));
            }
            bar.addView(item, params);
        }
        return nav;
    }

    /** Outline highlight that sweeps once around the host view. */
    static Drawable freshOutline(View host) {
        // The anonymous drawable keeps its own start time. The 3600ms sweep is timed from the
        // first draw, not from creation.
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();
            private final Path segment = new Path();
            private final PathMeasure measure = new PathMeasure();
            private long started;

            @Override
            protected void onBoundsChange(Rect bounds) {
                float inset = dp(host.getContext(), 2),
                        corner = dp(host.getContext(), 16);
                path.rewind();
                path.addRoundRect(new RectF(bounds.left + inset, bounds.top + inset,
                        bounds.right - inset, bounds.bottom - inset), corner, corner,
                        Path.Direction.CW);
                measure.setPath(path, true);
            }

            @Override public void draw(Canvas canvas) {
                // On API 26 and later, when animators are disabled, nothing is drawn and no new
                // frame is requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !ValueAnimator.areAnimatorsEnabled()) return;
                long now = SystemClock.uptimeMillis();
                // A value of zero marks the clock as not yet started, so the first draw sets it.
                if (started == 0) started = now;
                // For example, 1800ms after the first draw progress is 0.5. From 3600ms on, draw
                // returns early and stops requesting frames, so the sweep runs only once.
                float progress = (now - started) / 3600f;
                if (progress >= 1f) return;
                float length = measure.getLength();
                float end = progress * length;
                // The visible tail is 23% of the perimeter behind the head. For example, with
                // length 1000 and progress 0.1, end is 100 and start is -130. The wrapped piece
                // from 870 to 1000 is added first, then 0 to 100, so the segment has full length
                // from the very start.
                float start = end - length * .23f;
                segment.rewind();
                // startWithMoveTo is true, so the wrapped piece and the main piece become separate
                // subpaths of segment.
                if (start < 0) measure.getSegment(length + start, length, segment, true);
                measure.getSegment(Math.max(0, start), end, segment, true);
                paint.setColor(APRICOT);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(host.getContext(), 3));
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(segment, paint);
                // Each drawn frame schedules the next one on host while progress stays below 1.
                // That is what drives the animation.
                host.postInvalidateOnAnimation();
            }

            // Alpha and colour filters are ignored, and the stroke is always APRICOT.
            @Override public void setAlpha(int alpha) {
            }

            @Override public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * The bounds are set to 22dp square here because setCompoundDrawables, which bottomNavigation
     * uses, draws with whatever bounds the drawable already has.
     */
    static Drawable icon(Context context, String name, int color) {
        Drawable drawable = new Glyph(name, color);
        drawable.setBounds(0, 0, dp(context, 22), dp(context, 22));
        return drawable;
    }

    /**
     * The result is rounded to the nearest pixel. For example, 12dp at density 2.625 gives 31.5,
     * which rounds to 32.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources()
                .getDisplayMetrics().density);
    }

    /**
     * A line icon whose path and 1.75-unit stroke are defined in a 24x24 space. The canvas is
     * scaled at draw time, so the stroke width scales with the bounds.
     */
    private static final class Glyph extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Glyph(String name, int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.75f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Names that match no case fall through to default and get three horizontal lines.
            switch (name) {
                case "home": path.moveTo(2.5f, 11); path.lineTo(12, 3);
                    path.lineTo(21.5f, 11); path.moveTo(5.5f, 9);
                    path.lineTo(5.5f, 20.5f); path.lineTo(10, 20.5f);
                    path.lineTo(10, 15); path.lineTo(14, 15);
                    path.lineTo(14, 20.5f); path.lineTo(18.5f, 20.5f);
                    path.lineTo(18.5f, 9); break;
                case "saved": path.moveTo(6, 4); path.lineTo(18, 4);
                    path.lineTo(18, 21); path.lineTo(12, 17);
                    path.lineTo(6, 21); path.close(); break;
                case "alerts": path.moveTo(4, 17.5f); path.lineTo(20, 17.5f);
                    path.lineTo(18, 14.5f); path.lineTo(18, 10);
                    path.cubicTo(18, 6, 15.6f, 4, 12, 4);
                    path.cubicTo(8.4f, 4, 6, 6, 6, 10); path.lineTo(6, 14.5f);
                    path.close(); path.moveTo(10, 21); path.lineTo(14, 21); break;
                case "search": path.addCircle(10.5f, 10.5f, 6.5f,
                        Path.Direction.CW); path.moveTo(15.25f, 15.25f);
                    path.lineTo(21, 21); break;
                default: path.moveTo(5, 7); path.lineTo(19, 7); path.moveTo(5, 12);
                    path.lineTo(19, 12); path.moveTo(5, 17); path.lineTo(19, 17);
            }
        }

        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Maps 24 units onto the bounds. For example, 22dp at density 3 is 66px, which gives a
            // factor of 2.75, so the 1.75 stroke draws about 4.8px wide.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private FolafollUi() {}
}
