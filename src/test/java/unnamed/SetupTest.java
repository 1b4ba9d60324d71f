/*
 * drives a whole setup with key presses, from the main menu (state 2) through the setup screen
 * (state 7) into a game (state 13). It then checks that the chosen types, pieces and starting
 * money reached the game model: three players, each with 2000 cash, the second human and the third
 * using piece 7.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class SetupTest
{
	@Test
	public void setsUpAGameFromTheMainMenu() throws Exception
	{
		GameContext c = start();
		assertEquals(2, c.state);
		press(FIRE);
		assertEquals(7, c.state);
		// player 2 human, player 3 computer with another piece
		press(DOWN, DOWN, DOWN, LEFT, DOWN, RIGHT, RIGHT);
		press(DOWN, RIGHT, RIGHT, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		// rows 3 to 6 hold the second and third players' type and piece.
		assertEquals(1, c.menuItems[3][3]);
		assertEquals(3, c.menuItems[4][3]);
		assertEquals(2, c.menuItems[5][3]);
		assertEquals(7, c.menuItems[6][3]);
		// options: starting money 2000
		press(DOWN, DOWN, FIRE);
		assertEquals(1, c.menuState);
		press(DOWN, DOWN, DOWN, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(0, c.menuState);
		press(FIRE);
		assertEquals(2, c.menuState);
		// the turn-order dice are stored in rows 10 to 12, one row per player.
		for (int i = 0; i < 3; ++i)
			assertTrue(c.menuItems[10 + i][0] >= 1 && c.menuItems[10 + i][1] <= 6);
		waitFor(-1, 3500);
		assertEquals(3, c.menuState);
		press(FIRE);
		waitFor(13, 2000);
		assertEquals(13, c.state);
		assertEquals(3, GameModel.getPlayerCount());
		for (int i = 0; i < 3; ++i)
			assertEquals(2000, GameModel.getPlayer(i).cash);
		assertTrue(GameModel.getPlayer(1).isHuman());
		assertEquals(7, GameModel.getPlayer(2).pieceId);
	}
}
