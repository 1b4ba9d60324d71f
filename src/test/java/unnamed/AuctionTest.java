package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class AuctionTest
{
	/**
	 * These are the key codes of the characters '1', '0' and '9'.
	 */
	private static final int ONE = 49, ZERO = 48, NINE = 57;

	@Test
	public void anOpenAuctionBetweenTwoHumans() throws Exception
	{
		GameContext c = start();
		GameModel.setSpeed(4);
		// two humans
		press(FIRE, DOWN, DOWN, DOWN, LEFT, UP, UP, UP, FIRE);
		waitFor(-1, 2500);
		press(FIRE);
		waitFor(13, 2000);
		// roll until a human may buy a tile, and refuse it
		String buy = TextFactory.getText(51).toString();
		// State 13 is the turn menu. The loop ends when a refused tile moves the game to another
		// state, and gives up after 60 turns.
		for (int turns = 0; c.state == 13; ++turns)
		{
			assertTrue("no tile to refuse", turns < 60);
			Thread.sleep(1500);
			press(FIRE);
			Thread.sleep(2500);
			if (lines().contains(buy))
				press(DOWN, FIRE);
		}
		assertEquals(29, c.state);
		Thread.sleep(300);
		int tile = GameModel.getAuctionTile();
		// With two players, the bidder is the one not on turn.
		int bidder = 1 - GameModel.getTurnPlayer();
		int cash = GameModel.getPlayer(bidder).cash;
		// the phone passes to the other player, whose bid above its cash is refused
		assertTrue(lines().contains(TextFactory.getText(272 + bidder).toString()));
		// A bid of 9999 is above the bidder's cash and is refused with text 215.
		press(FIRE, FIRE, DOWN, NINE, NINE, NINE, NINE, FIRE);
		assertTrue(lines().contains(TextFactory.getText(215).toString()));
		press(FIRE, FIRE, DOWN, ONE, ZERO, FIRE);
		assertEquals(10, GameModel.getBid(bidder));
		// the first player passes
		press(FIRE, DOWN, FIRE);
		assertTrue(lines().contains(TextFactory.getText(208).toString()));
		assertEquals(bidder, GameModel.getOwner(tile));
		// The winner pays exactly its bid of 10.
		assertEquals(cash - 10, GameModel.getPlayer(bidder).cash);
		press(FIRE);
		waitFor(13, 1000);
		assertEquals(13, c.state);
	}
}
