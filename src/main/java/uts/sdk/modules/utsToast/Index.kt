/*
 * Shows a long toast of the given message on the uni activity's UI thread, and does nothing when
 * no activity exists.
 */
package uts.sdk.modules.utsToast

import android.widget.Toast
import io.dcloud.uts.UTSAndroid

fun showToast (option: ToastOptions) {
    val activity = UTSAndroid.getUniActivity()
    if(activity !=null){
        class MainThreadRunnable(private val option: ToastOptions) : Runnable {
            override fun run() {
                // The activity checked above, even if the runtime shows another by now.
                Toast.makeText(activity, option.message, Toast.LENGTH_LONG).show()
            }
        }
        // Posts the work to the UI thread, where a Toast can be made.
        activity.runOnUiThread(MainThreadRunnable(option))
    }
}

/**
 * Reading the message throws here if the lateinit field was never set.
 */
fun showToastByJs(option: ToastOptionsJSONObject) {
    showToast(ToastOptions(message = option.message))
}
