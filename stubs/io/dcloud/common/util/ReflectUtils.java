/*
 * Stand-in for the uni-app runtime's reflection helpers: only the running application is asked of it.
 */
package io.dcloud.common.util;

import android.content.Context;

public class ReflectUtils {
    /**
     * @return the running application, through the hidden ActivityThread.currentApplication()
     */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
