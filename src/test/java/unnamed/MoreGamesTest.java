/*
 * Walks the state 12 screen with the default JAD. RIGHT slides to the next product, going through
 * phase 2 and back to 0 within half a second. The second product has only button 1 enabled, and
 * the selection moves onto it. FIRE opens phase 4, and a second FIRE sends its link, expected on
 * standard output, after which the game has exited.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class MoreGamesTest
{
	@Test
	public void slidesToAProductAndOpensItsLink() throws Exception
	{
		GameContext c = start();
		BoardScreen screen = TextFactory.midlet.screen;
		assertTrue(lines().contains(TextFactory.getText(441).toString()));
		press(DOWN, DOWN, FIRE);
		assertEquals(12, c.state);
		assertTrue(screen.isEnabled(0) && screen.isEnabled(1));
		press(RIGHT);
		assertEquals(2, screen.phase);
		Thread.sleep(500);
		assertEquals(0, screen.phase);
		// the second product has no buy link: only the other button
		assertEquals(1, screen.productIndex);
		assertFalse(screen.isEnabled(0));
		assertEquals(1, screen.choice);
		press(FIRE);
		assertEquals(4, screen.phase);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		// System.out is swapped to catch what the second FIRE prints, and is restored in finally
		// so a failing press leaves later output alone.
		System.setOut(new java.io.PrintStream(out, true));
		try
		{
			press(FIRE);
			Thread.sleep(500);
		}
		finally
		{
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().contains("http://localhost/catalog/28902"));
		// the game has exited: its loop has stopped
		java.lang.reflect.Field loop = GameContext.class.getDeclaredField("thread");
		loop.setAccessible(true);
		// thread is private in GameContext; a null there means exiting stopped the game's loop.
		assertNull(loop.get(c));
	}
}
