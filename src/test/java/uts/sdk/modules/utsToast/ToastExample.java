package uts.sdk.modules.utsToast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.dcloud.uts.UTSAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Example, not a test: does the uni-app x host's part for the toast plugin. An activity is the
 * runtime's, JavaScript's call comes through showToastByJs, and the toast's text is printed.
 * Run: mvn -q test -Dtest=ToastExample [-Dmessage=Hello]
 */
@RunWith(RobolectricTestRunner.class)
public class ToastExample {
    @Test
    public void toast() {
        // The plugin shows toasts on the runtime's activity, which must be set before the call.
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity.class).setup().get());
        ToastOptionsJSONObject option = new ToastOptionsJSONObject();
        // -Dmessage overrides the text.
        option.setMessage(System.getProperty("message", "Hello from uni-app x"));
        IndexKt.showToastByJs(option);
        // The toast is shown only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
