/*
 * Stand-in for the uni-app runtime's base class of native modules. The runtime creates a module,
 * sets its instance and calls its @UniJSMethod methods from a page's JavaScript.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    /** The page instance the module serves; the runtime sets it. */
    public UniSDKInstance mUniSDKInstance;
}
