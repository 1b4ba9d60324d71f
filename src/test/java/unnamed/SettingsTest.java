package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void settingsRowsTakeEffectAndOpenTheirScreens() throws Exception
	{
		GameContext c = start();
		press(DOWN, FIRE);
		assertEquals(3, c.state);
		// sound on, vibrate long then short
		press(DOWN, RIGHT);
		assertTrue(TextFactory.hasSound() && GameModel.hasSound());
		// Each RIGHT steps the focused row's value; on vibrate, two steps set flags 5 and 6, and
		// LEFT clears 6 again.
		press(DOWN, RIGHT, RIGHT);
		assertTrue(TextFactory.menuFlags[5] && TextFactory.menuFlags[6]);
		press(LEFT);
		assertTrue(TextFactory.menuFlags[5] && !TextFactory.menuFlags[6]);
		// the reset prompt
		press(DOWN, FIRE);
		assertTrue(lines().contains(TextFactory.getText(157).toString()));
		press(FIRE);
		assertFalse(TextFactory.menuFlags[3] || TextFactory.menuFlags[5] || TextFactory.hasSound());
		assertEquals(0, c.menuItems[2][3]);
		// help, then the icon choice, back with the third icon
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(44, c.state);
		press(SELECT);
		assertEquals(3, c.state);
		press(UP, FIRE);
		assertEquals(47, c.state);
		press(RIGHT, RIGHT, FIRE);
		assertEquals(3, c.state);
		assertEquals(2, BoardScreen.chosenIcon);
		// back from the icon choice returns to the settings too
		press(UP, FIRE, BACK);
		assertEquals(3, c.state);
		assertEquals(0, BoardScreen.iconFromSettings);
		// replay dice opens the setup
		press(RIGHT);
		assertTrue(TextFactory.menuFlags[0]);
		assertEquals(7, c.state);
		// the icon choice from the setup options returns to them
		press(UP, FIRE);
		assertEquals(1, c.menuState);
		press(UP, FIRE);
		assertEquals(47, c.state);
		press(LEFT, FIRE);
		assertEquals(1, BoardScreen.chosenIcon);
		assertEquals(7, c.state);
		assertEquals(1, c.menuState);
		assertEquals(10, c.menuItem);
		// with replay on a new setup rolls the same turn-order dice
		press(BACK, FIRE);
		assertEquals(2, c.menuState);
		// Copies, not references: if a new roll rewrote these rows in place, comparing with the
		// same arrays would always pass.
		int[][] first = {c.menuItems[10].clone(), c.menuItems[11].clone()};
		synchronized (c)
		{
			// Screen changes are made under c's lock, which the game loop also takes; from screen
			// 2 the next FIRE, FIRE starts a fresh setup and rolls.
			c.setScreen(2);
		}
		press(FIRE, FIRE);
		assertEquals(2, c.menuState);
		for (int i = 0; i < 2; ++i)
			assertArrayEquals(first[i], c.menuItems[10 + i]);
		// during a game: sound on, then help closed with fire keeps it on
		waitFor(-1, 2500);
		press(FIRE);
		waitFor(13, 2000);
		synchronized (c)
		{
			c.setScreen(2);
		}
		press(DOWN, DOWN, FIRE, DOWN, RIGHT, DOWN, DOWN, DOWN, FIRE);
		assertEquals(45, c.state);
		press(FIRE);
		assertEquals(3, c.state);
		assertTrue(TextFactory.hasSound());
	}
}
