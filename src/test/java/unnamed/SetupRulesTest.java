/*
 * tests the setup screen's rules by calling the board screen directly instead of pressing keys:
 * money formatting, refusing player line-ups that cannot be played, the width of every text, and
 * wrap-around of menu rows and values. Before each test the app is started and switched to screen
 * 7, and every call on the screen is made while holding the context's lock, which the game loop
 * also waits for.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SetupRulesTest
{
	private GameContext c;
	private BoardScreen screen;

	@Before
	public void startSetup() throws Exception
	{
		c = Phone.start();
		screen = TextFactory.midlet.screen;
		synchronized (c)
		{
			c.setScreen(7);
		}
	}

	@Test
	public void formatsMoney()
	{
		synchronized (c)
		{
			// 1,500 still gets a comma while 12,345 becomes thousands with two decimals; the true
			// flag drops a trailing .00, as 119 and 120 compare.
			assertEquals("$0", screen.formatMoney(0, true).toString());
			assertEquals("$500", screen.formatMoney(500, true).toString());
			assertEquals("$1,500", screen.formatMoney(1500, true).toString());
			assertEquals("$1,000", screen.formatMoney(1000, true).toString());
			assertEquals("$12.34K", screen.formatMoney(12345, true).toString());
			assertEquals("$12K", screen.formatMoney(12000, true).toString());
			assertEquals("$12.00K", screen.formatMoney(12000, false).toString());
			assertEquals("$1M", screen.formatMoney(1000000, true).toString());
			assertEquals("$-250", screen.formatMoney(-250, true).toString());
		}
	}

	// each check keeps the players screen and says why
	private void check(int type1, int piece1, int type2, int piece2, String expected) throws Exception
	{
		synchronized (c)
		{
			// emptying the panel first means lines() shows only the message this check produces.
			screen.panel.reset();
			// rows 1 and 2 hold the first player's type and piece, rows 3 and 4 the second
			// player's, all in column 3.
			c.menuItems[1][3] = type1;
			c.menuItems[2][3] = piece1;
			c.menuItems[3][3] = type2;
			c.menuItems[4][3] = piece2;
			// a refused start leaves menuState at 0, the players list, and the failure message
			// shows the panel's lines.
			screen.advanceScreen(2);
			assertEquals(0, c.menuState);
			assertTrue(Phone.lines(), Phone.lines().contains(expected));
		}
	}

	@Test
	public void refusesAGameThatCannotBePlayed() throws Exception
	{
		check(1, 0, 0, 1, TextFactory.getText(108).toString());
		check(2, 0, 3, 1, TextFactory.getText(107).toString());
		// both players here take piece 4.
		check(1, 4, 2, 4, TextFactory.getText(106).toString());
	}

	@Test
	public void everyTextFitsALineOfAPanel()
	{
		// texts 0 to 449 each must fit the screen width less 24 pixels.
		for (int id = 0; id < 450; ++id)
			assertTrue(id + " " + TextFactory.getText(id), c.font.width(TextFactory.getText(id)) <= c.getScreenWidth() - 24);
	}

	@Test
	public void menuRowsAndValuesWrapAround() throws Exception
	{
		synchronized (c)
		{
			c.menuItem = 0;
			// moving up from row 0 wraps to row 9 and moving down from 9 wraps back to 0, so the
			// setup list has ten rows; the value in row 1 wraps the same way between 0 and 4.
			screen.navigateMenu(2);
			assertEquals(9, c.menuItem);
			screen.navigateMenu(3);
			assertEquals(0, c.menuItem);
			c.menuItem = 1;
			c.menuItems[1][3] = 0;
			screen.navigateMenu(4);
			assertEquals(4, c.menuItems[1][3]);
			screen.navigateMenu(5);
			assertEquals(0, c.menuItems[1][3]);
		}
	}
}
