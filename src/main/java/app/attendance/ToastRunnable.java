/*
 * Shows a long toast as soon as it is constructed, by posting to a Handler bound to the
 * constructing thread's Looper. Its run method does nothing.
 */
package app.attendance;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastRunnable implements Runnable {

    public ToastRunnable(final Context context, final String message) {

        new Handler().post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    public void run() {
    }

}
