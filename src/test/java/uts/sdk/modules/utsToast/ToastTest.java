/*
 * Checks the toast plugin's Kotlin entry points under Robolectric. showToastByJs and showToast
 * should show the message as a long toast through the runtime's activity. A call made on another
 * thread should still show after the activity is cleared, and nothing should show when no activity
 * was set. noActivity clears the activity after each test, so the next one starts without it.
 */
package uts.sdk.modules.utsToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import io.dcloud.uts.UTSAndroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastTest {

    @After
    public void noActivity() {
        UTSAndroid.setUniActivity(null);
    }

    @Test
    public void messageShowsAsALongToastOnTheRuntimesActivity() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity.class).setup().get());
        ToastOptionsJSONObject option = new ToastOptionsJSONObject();
        option.setMessage("Saved");
        IndexKt.showToastByJs(option);
        // The toast is only counted once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void toastFromAnotherThreadShowsAfterTheActivityIsGone() throws InterruptedException {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Runs the call on a separate thread and waits at most 5 s for it to finish.
        Thread caller = new Thread(() -> IndexKt.showToast(new ToastOptions("Saved")));
        caller.start();
        caller.join(5000);
        // The activity is cleared before the main looper runs, yet the toast shown then must still
        // carry the message.
        UTSAndroid.setUniActivity(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutActivityNothingIsShown() {
        // No activity is set here, because noActivity cleared any set by earlier tests.
        IndexKt.showToast(new ToastOptions("Saved"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
