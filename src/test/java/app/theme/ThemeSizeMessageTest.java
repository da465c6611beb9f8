/*
 * A single Robolectric test, using the about activity as a host for its theme and window. It
 * checks that ThemeResources loads referenced resources and reads literal colours from attributes.
 * It checks Size2D's toString, equals and hashCode. And it checks that AppUtils.showMessage shows
 * its text in a snackbar.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quavalio.barcodescanningapp.R;
import com.quavalio.barcodescanningapp.activitys.AcercaDeActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.attendance.AppUtils;
import app.geometry.Size2D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ThemeResources, Size2D and AppUtils.showMessage. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSizeMessageTest {

    /**
     * This resolves textColor at index 0 and background at index 1 against the activity's theme.
     */
    private static TypedArray attributes(Activity a, String textColor, String background) {
        AttributeSet set = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, textColor).addAttribute(android.R.attr.background, background).build();
        return a.obtainStyledAttributes(set, new int[]{android.R.attr.textColor, android.R.attr.background});
    }

    @Test
    public void themeResourcesSize2DAndSnackbarMessages() {
        Activity a = Robolectric.buildActivity(AcercaDeActivity.class).setup().get();

        // a referenced resource is loaded; a literal value is the attribute's own
        TypedArray refs = attributes(a, "@color/barra_titulo", "@drawable/semaforo_verde");
        assertEquals(a.getColor(R.color.barra_titulo), ThemeResources.getColorStateList(a, refs, 0).getDefaultColor());
        // getCreatedFromResId confirms that the drawable was loaded from the referenced resource
        // and not built another way.
        assertEquals(R.drawable.semaforo_verde, shadowOf(ThemeResources.getDrawable(a, refs, 1)).getCreatedFromResId());
        TypedArray values = attributes(a, "#ff112233", "#ff00ff00");
        // A literal "#ff112233" comes back as the colour 0xff112233.
        assertEquals(0xff112233, ThemeResources.getColorStateList(a, values, 0).getDefaultColor());
        assertEquals(0xff00ff00, ((ColorDrawable) ThemeResources.getDrawable(a, values, 1)).getColor());
        TypedArray none = a.obtainStyledAttributes(new int[]{android.R.attr.textColor});
        // When an array is obtained without an attribute set, getDrawable on its only index gives
        // null.
        assertNull(ThemeResources.getDrawable(a, none, 0));

        Size2D size = new Size2D(640, 480);
        assertEquals("640x480", size.toString());
        assertEquals(size, new Size2D(640, 480));
        assertEquals(size.hashCode(), new Size2D(640, 480).hashCode());
        // Swapping width and height changes both equality and the hash, so the hash depends on
        // order.
        assertNotEquals(size, new Size2D(480, 640));
        assertNotEquals(size.hashCode(), new Size2D(480, 640).hashCode());
        // equals is false for null and for a String, even one equal to toString.
        assertFalse(size.equals(null) || size.equals("640x480"));

        String message = "Documentos caducados:\nReconocimiento médico\nTrabajos en altura\nCurso PRL";
        AppUtils.showMessage(a, message);
        // The snackbar is posted, so the looper has to run before its view exists.
        ShadowLooper.idleMainLooper();
        TextView shown = a.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(message, shown.getText().toString());
        // The message has four lines, but the text view allows at most three.
        assertEquals(3, shown.getMaxLines());
    }
}
