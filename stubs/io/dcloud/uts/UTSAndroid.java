/*
 * Stand-in for the uni-app x runtime's Android entry: the activity the runtime is showing.
 */
package io.dcloud.uts;

import android.app.Activity;

public class UTSAndroid {
    private static Activity sUniActivity;

    /**
     * @return the activity the runtime is showing, or null when it shows none
     */
    public static Activity getUniActivity() {
        return sUniActivity;
    }

    /** The runtime (here, the host) sets the activity it shows. */
    public static void setUniActivity(Activity activity) {
        sUniActivity = activity;
    }
}
