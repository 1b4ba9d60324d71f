/*
 * plays a turn through the real game loop, and builds the turn menu directly for edge cases. The
 * first test rolls for the human, checks the move and any purchase, lets the computer move, then
 * makes the human broke and gives up, which ends the game with the computer as winner. The second
 * test forces a jailed or indebted human and checks which buttons the rebuilt menu offers.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class TurnTest
{
	// waits until the human player's menu is open
	private static void waitForMenu(GameContext c) throws Exception
	{
		// polls every 50 ms for up to 20 s until it is player 0's turn, no action is pending and
		// the panel has content; on timeout it returns without failing.
		for (int t = 0; t < 20000 && !(GameModel.getTurnPlayer() == 0 && c.actionPending == false && TextFactory.midlet.screen.panel.hasContent()); t += 50)
			Thread.sleep(50);
	}

	@Test
	public void aHumanTurnThenTheComputerPlaysAlone() throws Exception
	{
		GameContext c = start();
		GameModel.setSpeed(4);
		// no auction: a refused tile stays unowned
		GameModel.setAuctionMode(0);
		press(FIRE, FIRE);
		waitFor(-1, 2500);
		press(FIRE);
		waitFor(13, 2000);
		waitForMenu(c);
		Player human = GameModel.getPlayer(0), computer = GameModel.getPlayer(1);
		int from = human.position, cpuFrom = computer.position;
		press(FIRE);
		Thread.sleep(3000);
		int rolled = GameModel.getDie(0) + GameModel.getDie(1);
		// positions wrap at 40 and tile 30 moves the piece to 10, so from 25 a roll of 5 ends on
		// 10.
		int expected = (from + rolled) % 40;
		assertEquals(expected == 30 ? 10 : expected, human.position);
		int tile = human.position;
		// fire buys only a tile that is unowned (-1) and of a type above 0, paying its level-0
		// price.
		if (GameModel.getOwner(tile) == -1 && GameModel.getTileType(tile) > 0)
		{
			int cash = human.cash;
			press(FIRE);
			assertEquals(0, GameModel.getOwner(tile));
			assertEquals(cash - GameModel.getPrice(tile, 0), human.cash);
		}
		// end the turn
		waitForMenu(c);
		press(FIRE);
		Thread.sleep(500);
		waitForMenu(c);
		// the computer either left its tile or is in jail.
		assertTrue(computer.position != cpuFrom || computer.isInJail());
		// broke: the rebuilt menu offers giving up, which ends the game
		human.cash = -1000;
		press(DOWN, FIRE, FIRE, DOWN, FIRE);
		assertTrue(human.skipped);
		assertTrue(GameModel.isGameOver());
		// the winner is named and highlighted, then the game-over menu opens
		assertEquals(1, GameModel.getTurnPlayer());
		// the tip names the winner's piece, then text 49.
		assertEquals(TextFactory.getText(256 + computer.pieceId) + "\n" + TextFactory.getText(49) + "\n", c.tipText.text.toString());
		Panel panel = TextFactory.midlet.screen.panel;
		// the game-over menu opens only after a delay, so this waits up to 4 s for panel content.
		for (int t = 0; t < 4000 && !panel.hasContent(); t += 50)
			Thread.sleep(50);
		assertEquals(TextFactory.getText(90).toString(), panel.texts[2].toString());
	}

	@Test
	public void aJailedPlayerWithoutMoneyGetsTheRecoveryButtons() throws Exception
	{
		GameContext c = start();
		BoardScreen screen = TextFactory.midlet.screen;
		synchronized (c)
		{
			Player p = GameModel.getCurrentPlayer();
			p.setHuman(true);
			p.jailed = true;
			p.mayRoll = true;
			// a jailed player with 20 cash gets text 69 and text 70 as the first two buttons, and
			// a player in debt who is not jailed still gets 69.
			p.cash = 20;
			screen.panel.reset();
			screen.buildMenu();
			assertEquals(TextFactory.getText(69).toString(), screen.panel.texts[1].toString());
			assertEquals(TextFactory.getText(70).toString(), screen.panel.texts[2].toString());
			p.cash = -5;
			p.jailed = false;
			p.mayRoll = false;
			screen.panel.reset();
			screen.buildMenu();
			assertEquals(TextFactory.getText(69).toString(), screen.panel.texts[1].toString());
			// back to the main menu so the loop does not keep this forced state.
			c.setScreen(2);
		}
	}
}
