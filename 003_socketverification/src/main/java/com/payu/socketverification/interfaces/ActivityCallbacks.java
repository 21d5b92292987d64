/*
 * Lets the library follow the host activity. onActivityCreated comes first and also hands over the
 * listener for results; the other calls follow the activity's lifecycle.
 */
package com.payu.socketverification.interfaces;

import android.app.Activity;

/**
 * Lifecycle calls that the host activity forwards to SocketHandler.
 */
public interface ActivityCallbacks {

    void onActivityCreated(Activity reference, PayUSocketEventListener payUSocketEventListener);

    void onActivityResume(Activity reference);

    void onActivityPaused(Activity reference);

    void onActivityStopped(Activity reference);

    void onActivityDestroyed(Activity reference);
}
