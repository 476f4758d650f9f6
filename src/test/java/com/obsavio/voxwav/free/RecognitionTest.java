/*
 * Checks how host results show. va.reco, va.reco.toolow and va.reco.fail each set the status text
 * and its colour, and tapping the status sends the shown phrase back. Bad or unknown messages land
 * in the error box, and a recreated screen still gets results.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;

// Job 5: results from the host, their colours, and tapping to send the phrase back
public class RecognitionTest extends HostTestBase {

	@Test
	public void resultsShowInTheirColoursAndTapSendsThePhrase() throws Exception {
		start();
		TextView status = (TextView) activity.findViewById(R.id.tvStatusBox);
		fromHost("va.reco&&lights on&&0.92&&lights on please");
		// Phrase and confidence go on the first line and the extra field in brackets on the next,
		// joined by CR LF.
		assertEquals("lights on (0.92)\r\n[lights on please]", text(R.id.tvStatusBox));
		assertEquals(Color.parseColor("#00AA00"), status.getCurrentTextColor());
		status.performClick();
		assertEquals("VC.TellVox&&lights on", received());

		fromHost("va.reco.toolow&&lights off&&0.4");
		// Without the extra field, the second line is left out.
		assertEquals("lights off (0.4)", text(R.id.tvStatusBox));
		assertEquals(Color.parseColor("#EE8800"), status.getCurrentTextColor());

		fromHost("va.reco.fail&&light of");
		assertEquals("light of", text(R.id.tvStatusBox));
		assertEquals(Color.parseColor("#EE1122"), status.getCurrentTextColor());
		status.performClick();
		assertEquals("VC.TellVox&&light of", received());

		fromHost("va.reco.fail");
		// A fail with no phrase goes to the error box instead.
		assertEquals("Not recognized", text(R.id.tvErrorBox));
		fromHost("va.weather&&sunny");
		assertEquals("UDP message unknown: va.weather&&sunny", text(R.id.tvErrorBox));
		fromHost("va.reco");
		assertTrue(text(R.id.tvErrorBox).startsWith("UDP message error"));

		// turning the phone makes the screen anew, and it gets the results
		controller.recreate();
		activity = controller.get();
		// The new activity's resume sends the Resuming event again.
		assertEquals("VC.TriggerEvent&&Resuming", received());
		fromHost("va.reco&&after turning");
		assertEquals("after turning", text(R.id.tvStatusBox));
	}
}
