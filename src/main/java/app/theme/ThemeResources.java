/*
 * Reads a color state list or a drawable from a styled attribute array. When the attribute
 * references a resource, it is loaded through AppCompatResources. The TypedArray's own value is
 * used when there is no reference or that lookup returns null.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class ThemeResources {
    // Prefers the referenced resource; falls back to the attribute's own value.
    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            // An id of 0 means the attribute holds an inline value, such as a literal color,
            // rather than a reference.
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colors = AppCompatResources.getColorStateList(context, resourceId);
                if (colors != null) {
                    return colors;
                }
            }
        }
        return attributes.getColorStateList(index);
    }

    public static Drawable getDrawable(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        // If the attribute has no value, this is the TypedArray's result for an absent entry.
        return attributes.getDrawable(index);
    }
}
