/*
 * Checks the alternates panel. A host message listing numbered phrases opens the panel with one
 * row each, and each row's number and text come from the "N)" prefix. The row's two parts send
 * differently worded choices back.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

// Job 7: alternate phrases from the host
public class AlternatesTest extends HostTestBase {

	@Test
	public void rowsSendTheirOptionAndThePanelCloses() throws Exception {
		start();
		fromHost("va.alternates&&1)lights on&&2)lights off");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.showAlternates).getVisibility());
		View row = ((ListView) activity.findViewById(R.id.listViewTest)).getChildAt(1);
		assertEquals("2", ((TextView) row.findViewById(R.id.phraseID)).getText().toString());
		assertEquals("lights off", ((TextView) row.findViewById(R.id.btnSendAlt)).getText().toString());
		row.findViewById(R.id.btnSendAlt).performClick();
		// The text button sends lower-case "option 2" while the number sends "Option 2". Both
		// carry the row's number, not its phrase.
		assertEquals("VC.TellVox&&option 2", received());
		row.findViewById(R.id.phraseID).performClick();
		assertEquals("VC.TellVox&&Option 2", received());
		activity.findViewById(R.id.btnCloseAlternates).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.showAlternates).getVisibility());
	}
}
