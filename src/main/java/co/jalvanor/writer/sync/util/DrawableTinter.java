package co.jalvanor.writer.sync.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;

import co.jalvanor.writer.sync.R;

/**
 * Tints drawables with the theme's colorControlNormal. Enabled ones get the plain color, and
 * disabled ones get its disabled variant.
 */
public final class DrawableTinter {

    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<TypedValue>();
    /**
     * A negated attribute matches "not enabled", which is the disabled state.
     */
    static final int[] disabledStateSet = new int[]{-android.R.attr.state_enabled};
    /**
     * A one-slot attribute array that both resolvers overwrite before each lookup.
     */
    private static final int[] attrBuffer = new int[1];

    private static int resolveControlColor(Context context) {
        attrBuffer[0] = R.attr.colorControlNormal;
        TypedArray ca = context.obtainStyledAttributes(null, attrBuffer);
        // Recycled in finally so the TypedArray is returned even if reading it throws. The default
        // of 0 is used when the attribute is unset.
        try {
            return ca.getColor(0, 0);
        } finally {
            ca.recycle();
        }
    }

    private static ColorStateList resolveControlColorStateList(Context context) {
        attrBuffer[0] = R.attr.colorControlNormal;
        TypedArray ca = context.obtainStyledAttributes(null, attrBuffer);
        try {
            return ca.getColorStateList(0);
        } finally {
            ca.recycle();
        }
    }

    private static Pair<Integer, PorterDuffColorFilter> cachedFilter = null;

    public static void tintDrawable(final Context context, final Drawable drawable, boolean enabled) {
        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        int fillColor;

        if (enabled) {
            fillColor = resolveControlColor(context);
        } else {
            ColorStateList controlColorList = resolveControlColorStateList(context);
            // A missing or non-stateful list falls through to deriving the disabled color from
            // theme alpha.
            if (controlColorList != null && controlColorList.isStateful()) {
                // If we have a stateful ColorStateList for the control color,
                // use its disabled state color
                fillColor = controlColorList.getColorForState(disabledStateSet, controlColorList.getDefaultColor());
            } else {
                // Otherwise we calculate one based on the current control
                // normal color
                TypedValue disabledValue = typedValueCache.get();
                // Each thread keeps one TypedValue and reuses it across calls.
                if (disabledValue == null) {
                    disabledValue = new TypedValue();
                    typedValueCache.set(disabledValue);
                }

                final Resources.Theme currentTheme = context.getTheme();
                // Now retrieve the disabledAlpha value from the theme
                currentTheme.resolveAttribute(android.R.attr.disabledAlpha, disabledValue, true);
                final float disabledAlpha = disabledValue.getFloat();

                // Now get the control normal color, and modify its alpha using
                // the retrieved alpha value
                final int controlNormal = resolveControlColor(context);
                // The alpha passed is the control color's alpha scaled by disabledAlpha; for
                // example, 255 × 0.5 rounds to 128.
                fillColor = android.support.v4.graphics.ColorUtils.setAlphaComponent(controlNormal,
                        Math.round(Color.alpha(controlNormal) * disabledAlpha));
            }
        }

        // first unboxes to int, so colors compare by value. The filter is rebuilt only when the
        // fill color changes.
        if (cachedFilter == null || cachedFilter.first != fillColor) {
            cachedFilter = new Pair<Integer, PorterDuffColorFilter>(fillColor, new PorterDuffColorFilter(fillColor, mode));
        }

        // One filter instance can end up shared by many drawables.
        drawable.setColorFilter(cachedFilter.second);
    }
}
