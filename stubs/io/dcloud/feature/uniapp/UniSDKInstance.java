/*
 * Stand-in for the uni-app runtime's page instance: a module's global events go to the page
 * through it.
 */
package io.dcloud.feature.uniapp;

import java.util.Map;

public class UniSDKInstance {
    /** The page side, where the events arrive. */
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final GlobalEventListener mPage;

    public UniSDKInstance(GlobalEventListener page) {
        mPage = page;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        mPage.onGlobalEvent(eventName, params);
    }
}
