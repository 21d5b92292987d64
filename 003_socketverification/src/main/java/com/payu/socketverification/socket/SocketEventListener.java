/*
 * Forwards socket.io emitter callbacks for one session and event type to the activity's UI thread,
 * wrapping the raw arguments in a SocketEventTask; events that arrive after the activity is
 * finishing or destroyed are dropped.
 */
package com.payu.socketverification.socket;

import com.payu.socketverification.bean.SocketState;

import io.socket.emitter.Emitter;

public final class SocketEventListener implements Emitter.Listener {
    public final VerifyHandler session;

    public final int eventType;

    public SocketEventListener(VerifyHandler session, int eventType) {
        this.session = session;
        this.eventType = eventType;
    }

    @Override
    public final void call(final Object... inputParameters) {
        try {
            if (session.activity != null &&!session.activity.isFinishing() && !session.activity.isDestroyed()) {
                session.activity.runOnUiThread(new SocketEventTask(this, inputParameters));
            }
        } catch (Exception e) {
            // A failure while posting is reported as error 1003, again only while the activity is
            // alive.
            if (session.activity != null &&!session.activity.isFinishing() && !session.activity.isDestroyed())
            SocketState.SINGLETON.eventListener.
                    errorReceived(1003,
                            "Server Error while finishing");
        }
    }
}
