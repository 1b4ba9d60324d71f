/*
 * Starts with the properties of static.jad and checks that static mode leaves only the second
 * button of the state 12 screen enabled. Phone uses the JAD only on a JVM's first start, so this
 * test needs its own JVM.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class MoreGamesModesTest
{
	// static mode: no buy button, and fire shows the help page
	@Test
	public void staticModeShowsTheHelpPage() throws Exception
	{
		GameContext c = start("src/test/resources/static.jad");
		BoardScreen screen = TextFactory.midlet.screen;
		assertEquals(1, screen.implMode);
		assertTrue(screen.staticMode);
		press(DOWN, DOWN, FIRE);
		assertEquals(12, c.state);
		assertFalse(screen.isEnabled(0));
		assertTrue(screen.isEnabled(1));
		// FIRE on that button shows phase 3, and each BACK steps out one level: phase 0, then
		// state 2.
		press(FIRE);
		assertEquals(3, screen.phase);
		press(BACK);
		assertEquals(0, screen.phase);
		press(BACK);
		assertEquals(2, c.state);
	}
}
