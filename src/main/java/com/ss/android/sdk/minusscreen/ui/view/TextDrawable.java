/*
 * Drawable that renders a CharSequence with a TextPaint. It draws through a StaticLayout as wide
 * as the text or, when a path is set, along that path. The constructor seeds size, typeface, style
 * and color from the theme's default text appearance, falling back to 15 px black text. Each
 * setter that changes the paint or text rebuilds the layout, which also sets the intrinsic size.
 * State changes pick the text color from a ColorStateList.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

public class TextDrawable extends Drawable {

    private Resources resources;

    //Text attribute
    private CharSequence text = "";
    private TextPaint textPaint;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private Path textPath;
    /**
     * Used to read the theme's textAppearance resource id.
     */
    private static final int[] TEXT_APPEARANCE_ATTRS = {
            android.R.attr.textAppearance
    };
    /**
     * Order matters: the constructor's switch treats indexes 0 to 3 as size, typeface, style and
     * color.
     */
    private static final int[] TEXT_STYLE_ATTRS = {
            android.R.attr.textSize,
            android.R.attr.typeface,
            android.R.attr.textStyle,
            android.R.attr.textColor
    };
    private ColorStateList textColors;

    //Cache layout and bounds of the text
    private Rect bounds;
    private StaticLayout layout;

    public TextDrawable(Context context) {
        resources = context.getResources();
        bounds = new Rect();
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.density = resources.getDisplayMetrics().density;
        textPaint.setDither(true);
        TypedArray appearance = context.getTheme().obtainStyledAttributes(TEXT_APPEARANCE_ATTRS);
        // -1 means the theme defines no text appearance, so the defaults below apply.
        int textAppearanceId = appearance.getResourceId(0, -1);
        appearance.recycle();

        if (textAppearanceId != -1) {
            appearance = context.obtainStyledAttributes(textAppearanceId, TEXT_STYLE_ATTRS);
        } else {
            appearance = null;
        }

        ColorStateList textColor = null;
        // 15 is in pixels, since it is passed to setTextSizePx.
        int textSize = 15;
        int typeface = -1;
        int textStyle = -1;
        if (appearance != null) {
            final int N = appearance.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = appearance.getIndex(i);
                // getIndex returns the position in TEXT_STYLE_ATTRS, not the attribute id.
                switch (attr) {
                    case 0:
                        textSize = appearance.getDimensionPixelSize(attr, textSize);
                        break;
                    case 1:
                        typeface = appearance.getInt(attr, typeface);
                        break;
                    case 2:
                        textStyle = appearance.getInt(attr, textStyle);
                        break;
                    case 3:
                        textColor = appearance.getColorStateList(attr);
                        break;
                }

            }
            appearance.recycle();
        }
        if (textColor == null) {
            textColor = ColorStateList.valueOf(Color.BLACK);
        }
        setTextColors(textColor);
        setTextSizePx((float) textSize);

        Typeface tf = null;
        // Values 1 to 3 pick the built-in families. Any other value leaves tf null, which means
        // the default typeface.
        switch (typeface) {
            case 1:
                tf = Typeface.SANS_SERIF;
                break;
            case 2:
                tf = Typeface.SERIF;
                break;
            case 3:
                tf = Typeface.MONOSPACE;
                break;
        }
        setTypefaceStyle(tf, textStyle);
        updateLayout();
    }

    /**
     * Null becomes empty text.
     */
    public void setText(CharSequence t) {
        if (t == null) {
            t = "";
        }

        text = t;
        updateLayout();
    }

    /**
     * Converts the given unit to pixels using the display metrics before applying it.
     */
    public void setTextSize(int unit, float size) {
        setTextSizePx(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
    }

    /**
     * Rebuilds the layout only when the size actually changes.
     */
    private void setTextSizePx(float size) {
        if (size != textPaint.getTextSize()) {
            textPaint.setTextSize(size);
            updateLayout();
        }
    }

    public void setTypeface(Typeface tf) {
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);
            updateLayout();
        }
    }

    /**
     * Applies the style by requesting a styled typeface, then fakes whatever that typeface lacks.
     * With style BOLD|ITALIC and a typeface that reports only BOLD, need is ITALIC, so the text is
     * skewed by -0.25 but not fake-bolded. A style of 0 or less clears both effects.
     */
    public void setTypefaceStyle(Typeface tf, int style) {
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }

            setTypeface(tf);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = style & ~typefaceStyle;
            textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
            textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
            setTypeface(tf);
        }

    }

    public void setTextColor(int color) {

        setTextColors(ColorStateList.valueOf(color));
    }

    public void setTextColors(ColorStateList textColors) {

        this.textColors = textColors;
        updateColorForState(getState());
    }

    /**
     * Text drawn on a path has no layout and empty bounds. Otherwise the layout width is the
     * ceiling of the text's desired width, so the text wraps only at its own line breaks, and the
     * bounds become the layout size.
     */
    private void updateLayout() {
        if (textPath != null) {
            //Draw text on path
            layout = null;
            bounds.setEmpty();
        } else {
            //Layout text
            double textWidth = Math.ceil(Layout.getDesiredWidth(text, textPaint));

            layout = new StaticLayout(text,
                    textPaint,
                    (int) textWidth,
                    alignment, 1, 0,
                    true);
            bounds.set(0, 0, layout.getWidth(), layout.getHeight());
        }
        invalidateSelf();
    }

    /**
     * Returns true only when the paint color actually changes; onStateChange reports that as
     * needing a redraw. Falls back to -1 when no entry matches the state.
     */
    private boolean updateColorForState(int[] state) {
        int newColor;
        newColor = textColors.getColorForState(state, -1);

        if (textPaint.getColor() != newColor) {
            textPaint.setColor(newColor);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Overwrites the cached text bounds, so the intrinsic sizes then report the assigned bounds.
     */
    protected void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
    }

    public boolean isStateful() {
        return this.textColors.isStateful();
    }

    protected boolean onStateChange(int[] state) {
        return updateColorForState(state);
    }

    @Override
    public int getIntrinsicHeight() {
        return bounds.isEmpty() ? -1 : bounds.bottom - bounds.top;
    }

    @Override
    public int getIntrinsicWidth() {
        return bounds.isEmpty() ? -1 : bounds.right - bounds.left;
    }

    /**
     * Shifts the canvas to the bounds' top-left corner, draws, and restores the canvas state.
     */
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();
        int saveCount = canvas.save();
        canvas.translate(bounds.left, bounds.top);

        if (textPath == null) {
            layout.draw(canvas);
        } else {
            canvas.drawTextOnPath(text.toString(), textPath, 0, 0, textPaint);
        }

        canvas.restoreToCount(saveCount);

    }

    public void setAlpha(int i) {
        if (textPaint.getAlpha() != i) {
            textPaint.setAlpha(i);
        }
    }

    public int getOpacity() {
        return textPaint.getAlpha();
    }

    public void setColorFilter(ColorFilter cf) {
        if (textPaint.getColorFilter() != cf) {
            textPaint.setColorFilter(cf);
        }
    }

}
