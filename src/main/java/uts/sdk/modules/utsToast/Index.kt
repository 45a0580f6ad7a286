package uts.sdk.modules.utsToast

import android.widget.Toast
import io.dcloud.uts.UTSAndroid

fun showToast (option: ToastOptions) {
    val activity = UTSAndroid.getUniActivity()
    if(activity !=null){
        class MainThreadRunnable(private val option: ToastOptions) : Runnable {
            override fun run() {
                // Activity is fetched again when the runnable runs, not taken from the captured
                // one; the !! throws if it is null by then.
                Toast.makeText(UTSAndroid.getUniActivity()!!, option.message, Toast.LENGTH_LONG).show()
            }
        }
        // Toast must be shown on the UI thread, so the call is posted there; with no activity
        // nothing is shown.
        activity.runOnUiThread(MainThreadRunnable(option))
    }
}

fun showToastByJs(option: ToastOptionsJSONObject) {
    showToast(ToastOptions(message = option.message))
}
