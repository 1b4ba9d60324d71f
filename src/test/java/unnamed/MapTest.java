/*
 * Drives a running game through the emulated phone's keys to check the in-game menu, the tile map,
 * tile details, building and the round trip through the main menu. Some checks instead change the
 * model directly while holding the context's monitor. Phone starts the MIDlet once per test JVM,
 * so every test shares one GameContext and one static GameModel. Tiles bought or cash set in one
 * test carry into the next. Private fields of Panel and GameContext are read by reflection to see
 * the selection and the timers.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

public class MapTest
{
	/**
	 * The shared context from Phone.start, the same object in every test of the JVM.
	 */
	private GameContext c;
	/**
	 * The panel the board screen held at setup; one test swaps screen.panel for a fresh one and
	 * puts this one back.
	 */
	private Panel panel;

	// a game of two humans, the first on the move with its menu open
	@Before
	public void game() throws Exception
	{
		c = start();
		panel = TextFactory.midlet.screen.panel;
		// A game is already running from an earlier test, so the new-game key sequence runs only
		// for the first test in the JVM.
		if (c.state == 13)
			return;
		// The waits below give up silently when their time runs out, so a slow start shows up as a
		// failed assertion later rather than here.
		press(FIRE, DOWN, DOWN, DOWN, LEFT, UP, UP, UP, FIRE);
		waitFor(-1, 2500);
		press(FIRE);
		waitFor(13, 2000);
		Thread.sleep(300);
	}

	// chooses the entry of the in-game menu
	private void choose(int textId) throws Exception
	{
		// Waits up to 20 × 200 ms = 4 s for the entry; lines() ends each line with |, so the bars
		// around the text match a whole line and not a part of a longer one.
		for (int i = 0; i < 20 && !lines().contains("|" + TextFactory.getText(textId) + "|"); ++i)
			Thread.sleep(200);
		// Each DOWN moves the panel's selection one line, until the selected line reads the wanted
		// entry.
		while (!panel.texts[selected()].toString().equals(TextFactory.getText(textId).toString()))
			press(DOWN);
		press(FIRE);
	}

	private void openMap() throws Exception
	{
		choose(76);
		assertEquals(24, c.state);
	}

	private int selected() throws Exception
	{
		// selection is private in Panel, so it is read by reflection on every call.
		java.lang.reflect.Field f = Panel.class.getDeclaredField("selection");
		f.setAccessible(true);
		return f.getInt(panel);
	}

	@Test
	public void theMapNamesTilesAndShowsTheirDetails() throws Exception
	{
		openMap();
		int from = c.position;
		// Five LEFT presses move the map cursor five tiles on, wrapping past 39: from 37 the
		// cursor goes to (37 + 5) % 40 = 2.
		press(LEFT, LEFT, LEFT, LEFT, LEFT);
		assertEquals((from + 5) % 40, c.position);
		// The tip starts with text 292 plus the tile's position, so for tile 2 it starts with text
		// 294.
		assertTrue(c.tipText.text.toString(), c.tipText.text.toString().startsWith(TextFactory.getText(292 + c.position).toString()));
		// Two FIREs open the tile's details, which must show text 408; FIRE and BACK then close
		// them and leave the map for state 13.
		press(FIRE, FIRE);
		assertTrue(lines(), lines().contains(TextFactory.getText(408).toString()));
		press(FIRE, BACK);
		assertEquals(13, c.state);
	}

	@Test
	public void fullTileInfoShowsTheRentForTheStationsHeld() throws Exception
	{
		BoardScreen screen = TextFactory.midlet.screen;
		// The model and the screen's panel are changed inside the context's monitor, so any code
		// synchronized on it waits until the panel is put back.
		synchronized (c)
		{
			// buy gives a tile to the turn player, so that player now holds tiles 25 and 35, on
			// top of what earlier tests left it.
			GameModel.buy(25);
			GameModel.buy(35);
			// lines() reads whatever screen.panel holds, so showTileInfo writes into a fresh Panel
			// that is read and then replaced by the game's own.
			screen.panel = new Panel(c);
			screen.showTileInfo(25, true);
			String shown = lines();
			screen.panel = panel;
			assertTrue(shown, shown.contains(TextFactory.getText(404).toString()));
			assertFalse(shown, shown.contains(TextFactory.getText(405).toString()));
		}
	}

	@Test
	public void theMainMenuGoesBackIntoTheGame() throws Exception
	{
		// Turn and cash are kept to show that leaving for the main menu and coming back changes
		// neither.
		int turn = GameModel.getTurnPlayer(), cash = GameModel.getCurrentPlayer().cash;
		String menu = lines();
		// Entry 441 opens the state 12 screen, and BACK goes from it to state 2, whose first line
		// is text 69.
		choose(441);
		press(BACK);
		assertEquals(2, c.state);
		assertEquals(TextFactory.getText(69).toString(), panel.texts[0].toString());
		// settings, help: the standings of this game
		press(DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(45, c.state);
		// After the standings FIRE, BACK and FIRE return to state 13, and the panel must show the
		// same lines as before it left.
		press(FIRE, BACK, FIRE);
		assertEquals(13, c.state);
		assertEquals(turn, GameModel.getTurnPlayer());
		assertEquals(cash, GameModel.getCurrentPlayer().cash);
		assertEquals(menu, lines());
	}

	/**
	 * Reads a private int field of the context by name, used for the tip and money timers.
	 */
	private int timer(String name) throws Exception
	{
		java.lang.reflect.Field f = GameContext.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(c);
	}

	@Test
	public void theLandingIsShownBeforeTheMenuOpens() throws Exception
	{
		Player p = GameModel.getCurrentPlayer();
		int from = p.position;
		synchronized (c)
		{
			// from tile 10 every roll lands on rent, a card or the bonus
			int me = GameModel.getTurnPlayer();
			// buy goes to the turn player, so the turn passes to the other player for the
			// purchases and back; the bonus of 100 makes the corner at 20 pay too.
			GameModel.setTurnPlayer(1 - me);
			for (int t = 11; t <= 21; ++t)
				if (GameModel.getTileType(t) > 0 && GameModel.getOwner(t) < 0)
					GameModel.buy(t);
			GameModel.setTurnPlayer(me);
			GameModel.setBonus(100);
			p.position = 10;
		}
		// Entry 72 starts the move; the loop then polls every 20 ms, for up to 8 s, until the
		// panel has content again.
		choose(72);
		boolean shown = false;
		for (int t = 0; t < 8000 && !panel.hasContent(); t += 20)
		{
			// The tip timer must have run while the panel was empty, and both timers must be at
			// zero once it fills, so the landing was shown before the menu.
			shown |= timer("tipTimer") > 0;
			Thread.sleep(20);
		}
		assertTrue(shown);
		assertEquals(0, timer("tipTimer") + timer("moneyTimer"));
		// Bonus and position go back for the later tests, which share this game; the bought tiles
		// stay.
		GameModel.setBonus(0);
		p.position = from;
	}

	@Test
	public void theSpinningDiceTakeNoRandomNumbers() throws Exception
	{
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(c.getScreenWidth(), c.getScreenHeight());
		synchronized (c)
		{
			// Seeding the same way twice gives the number the stream yields next; if painting with
			// rolling set drew from RandomUtil, the second draw would differ.
			RandomUtil.seed(7);
			int expected = RandomUtil.next(1000);
			RandomUtil.seed(7);
			GameModel.rolling = true;
			c.paint(image.getGraphics());
			GameModel.rolling = false;
			assertEquals(expected, RandomUtil.next(1000));
		}
	}

	@Test
	public void buildsEvenlyAndSettlesTheCost() throws Exception
	{
		int me = GameModel.getTurnPlayer();
		Player p = GameModel.getPlayer(me);
		synchronized (c)
		{
			// The turn player gets tiles 37 and 39 and exactly 1500 cash before the map opens.
			GameModel.buy(37);
			GameModel.buy(39);
			p.cash = 1500;
		}
		int cash = p.cash;
		openMap();
		// DOWN is pressed while the cursor is between 31 and 36, otherwise UP, until it rests on
		// 37.
		while (c.position != 37)
			press(c.position < 37 && c.position > 30 ? DOWN : UP);
		// Two FIREs open building, state 25, where each UP adds one house to the tile in view.
		press(FIRE, FIRE);
		assertEquals(25, c.state);
		press(UP, UP);
		assertEquals(1, GameModel.getHouses(37));
		// the other tile of the group takes two, a third is uneven
		press(RIGHT, UP, UP, UP);
		assertEquals(39, c.position);
		assertEquals(2, GameModel.getHouses(39));
		// LEFT returns to 37 and UP gives it a second house, so the group is even at 2 and 2.
		press(LEFT, UP);
		assertEquals(2, GameModel.getHouses(37));
		// Houses are not paid at once: four at 200 each stand at -800, and DOWN takes one back
		// before settling for its full 200, so -600.
		assertEquals(-800, GameModel.getBuildingBalance());
		press(DOWN);
		assertEquals(-600, GameModel.getBuildingBalance());
		// fire asks, OK settles
		press(FIRE);
		// FIRE asks with text 232; OK returns to the map in state 24, charges the 600 and clears
		// the balance.
		assertTrue(lines(), lines().contains(TextFactory.getText(232).toString()));
		press(FIRE);
		assertEquals(24, c.state);
		assertEquals(cash - 600, p.cash);
		assertEquals(0, GameModel.getBuildingBalance());
		assertTrue(panel.hasContent());
		assertFalse(c.actionPending);
		// no mortgage on a group with houses
		press(DOWN, FIRE);
		assertFalse(GameModel.isMortgaged(37));
		assertTrue(lines().contains(TextFactory.getText(57).toString()));
		press(FIRE, BACK);
	}
}
