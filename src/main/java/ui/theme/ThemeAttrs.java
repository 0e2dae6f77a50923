/*
 * Static helpers that turn theme attributes into color ints or ColorStateLists and do alpha
 * arithmetic on colors. Lookups get a TypedValue through b_2, and then a resource id is preferred
 * over inline data. The composite and overlay helpers chain the resolved colors through K.a_2.
 */
package ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import l2.b_2;

public abstract class ThemeAttrs {
    /**
     * Scales the color's own alpha by alpha/255 with integer division; a color with alpha 128 and
     * an alpha argument of 128 gives 128*128/255 = 64.
     */
    public static int withAlpha(int color, int alpha) {
        return K.a_2.k(color, (Color.alpha(color) * alpha) / 255);
    }

    /**
     * When resolveColorOrNull returns null, defaultColor is used.
     */
    public static int resolveColorOr(Context context, int attr, int defaultColor) {
        Integer resolved = resolveColorOrNull(context, attr);
        return resolved != null ? resolved.intValue() : defaultColor;
    }

    public static int resolveColorByName(Context context, int attr, String name) {
        return resolveTypedValue(context, b_2.e(context, attr, name));
    }

    public static int resolveViewColor(View view, int attr) {
        return resolveTypedValue(view.getContext(), b_2.f(view, attr));
    }

    /**
     * Looks up through the view's context, not through b_2.f as resolveViewColor does.
     */
    public static int resolveViewColorOr(View view, int attr, int defaultColor) {
        return resolveColorOr(view.getContext(), attr, defaultColor);
    }

    public static Integer resolveColorOrNull(Context context, int attr) {
        TypedValue typedValue = b_2.a(context, attr);
        if (typedValue != null) {
            return Integer.valueOf(resolveTypedValue(context, typedValue));
        }
        return null;
    }

    public static ColorStateList resolveColorStateList(Context context, int attr) {
        TypedValue typedValue = b_2.a(context, attr);
        if (typedValue == null) {
            return null;
        }
        // A resource id is tried first, and inline data of 0 counts as absent, so a literal color
        // value of 0 returns null.
        int resourceId = typedValue.resourceId;
        if (resourceId != 0) {
            return I.b_2.d(context, resourceId);
        }
        int data = typedValue.data;
        if (data != 0) {
            return ColorStateList.valueOf(data);
        }
        return null;
    }

    public static boolean isLightColor(int color) {
        // A color of 0 returns false before the K.a_2.d value is compared with 0.5.
        return color != 0 && K.a_2.d(color) > 0.5d;
    }

    public static int compositeColors(int background, int overlay) {
        return K.a_2.g(overlay, background);
    }

    public static int overlayColor(int background, int overlay, float alphaFraction) {
        // The overlay's alpha is multiplied by alphaFraction and rounded, so alpha 255 with 0.5
        // gives round(127.5) = 128, and the result is then composited over the background.
        return compositeColors(background, K.a_2.k(overlay, Math.round(Color.alpha(overlay) * alphaFraction)));
    }

    public static int blendViewColors(View view, int backgroundAttr, int overlayAttr, float alphaFraction) {
        return overlayColor(resolveViewColor(view, backgroundAttr), resolveViewColor(view, overlayAttr), alphaFraction);
    }

    public static int resolveTypedValue(Context context, TypedValue typedValue) {
        int resourceId = typedValue.resourceId;
        // A nonzero resource id wins over typedValue.data.
        if (resourceId != 0) {
            return I.b_2.c(context, resourceId);
        }
        return typedValue.data;
    }
}
