package cz.selvinix.Ticketka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TitleTest extends TicketkaTestCase {

	@Test
	public void entriesLeadToTheirScreens() {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		title.findViewById(R.id.vyhledavacRestauraci).performClick();
		Intent next = shadowOf(title).getNextStartedActivity();
		assertEquals(RestauraceUnsignedActivity.class.getName(), next.getComponent().getClassName());
	}
}
