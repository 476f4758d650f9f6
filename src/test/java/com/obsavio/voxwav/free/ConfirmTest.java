/*
 * Checks confirmation requests. The host's question shows in a dialog, the yes and no buttons send
 * confirmyes and confirmno, and an unanswered dialog closes by itself.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// Job 6: the host asks for a confirmation
public class ConfirmTest extends HostTestBase {

	@Test
	public void answersGoBackAndTheDialogClosesItself() throws Exception {
		start();
		fromHost("va.ReqConfirm&&Turn off?");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirmation Required: Turn off?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// settle(0) does not sleep; it only advances the main looper by 100 ms so work posted by
		// the click can run.
		settle(0);
		assertEquals("VC.confirmyes", received());

		fromHost("va.ReqConfirm&&Again?");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(0);
		assertEquals("VC.confirmno", received());

		fromHost("va.ReqConfirm&&Unanswered");
		// Waits five seconds of real time, then advances the looper, before checking that the
		// dialog is gone.
		settle(5000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
