/*
 * Checks two progress dialogs: one shown by SocketHandler's startSocketEvents with a host view,
 * and one shown by a ProgressDialogBase subclass. In both, only the back key opens the cancel
 * prompt. The positive button cancels and the negative one keeps the dialog. The handler path
 * reports the cancel to the listener and nulls the shared static dialog field.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import com.payu.socketverification.socket.ProgressDialogBase;
import com.payu.socketverification.socket.SocketDialogBase;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.widgets.PayUProgressDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The progress dialog and cancel prompt: 003's SocketDialogBase and 001's ProgressDialogBase. */
public class DialogsTest extends SocketTestBase {

    /**
     * Counts onTranscationCancelled calls so the test can tell confirming from dismissing.
     */
    private static final class OlderOwner extends ProgressDialogBase {
        int cancelled;

        @Override
        public void onTranscationCancelled() {
            cancelled++;
        }
    }

    private static void back(PayUProgressDialog dialog) {
        // dispatchKeyEvent must return true, meaning the dialog handled the back key itself.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    private void click(int button) {
        // Clicks a button on the most recent prompt, then settles briefly so its effects show
        // before the caller checks them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle(30);
    }

    @Test
    public void anAppViewReplacesTheLoaderAndOnlyTheBackKeyOpensThePrompt() {
        TextView appView = new TextView(activity);
        SocketHandler handler = SocketHandler.getInstance();
        // Timings of 600 seconds each keep scheduled polling out of the way of the dialog checks.
        handler.createSocket(response(newPayuId("app-view"), "600", "600", "600"), activity, listener);
        handler.startSocketEvents("merchant-key", "txn-1", listener, appView);
        PayUProgressDialog dialog = SocketDialogBase.progressDialog;
        assertTrue(dialog.isShowing());
        assertNotNull(appView.getParent());
        // The host view has a parent and the image view is absent, which shows the host view took
        // the loader's place.
        assertNull(dialog.findViewById(R.id.imageView));

        // A volume key is also reported as handled, yet it opens no prompt and leaves the dialog
        // up.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(dialog.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        back(dialog);
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming gives exactly two listener events, created then cancelled, with no result or
        // error between them.
        assertEquals(List.of("created", "cancelled"), listener.events);
        // The static field is null after the cancel, so later code finds no dialog.
        assertNull(SocketDialogBase.progressDialog);
    }

    @Test
    public void theOlderDialogBaseAsksTheSameWay() {
        OlderOwner owner = new OlderOwner();
        owner.showProgressDialog(activity);
        PayUProgressDialog dialog = ProgressDialogBase.progressDialog;
        assertNotNull(dialog.findViewById(R.id.imageView));

        back(dialog);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt text is compared exactly, including the space before the question mark.
        assertEquals("Do you really want to cancel the transaction ?", shadowOf(prompt).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialog.isShowing());
        // The negative button leaves the dialog showing and the owner uncalled. Only a second back
        // press followed by the positive button cancels.
        assertEquals(0, owner.cancelled);

        back(dialog);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, owner.cancelled);
        assertFalse(dialog.isShowing());
    }
}
