package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class TradeTest
{
	// puts the cursor on a place of the trade view and presses fire
	private static void choose(GameContext c, int pos) throws Exception
	{
		synchronized (c)
		{
			c.cursorPos = pos;
		}
		press(FIRE);
	}

	// the view painted with its tip differs from the view painted without it
	private static boolean tipDrawn(GameContext c) throws Exception
	{
		int w = c.getScreenWidth(), h = c.getScreenHeight();
		int[][] pixels = new int[2][w * h];
		synchronized (c)
		{
			// the loop's own painting ends, and waits for the lock
			Thread.sleep(100);
			// The current tip is kept so it can be put back after both paintings.
			String tip = c.tipText.text.toString();
			for (int i = 0; i < 2; ++i)
			{
				// Each painting goes to its own off-screen image of the screen's size, so the two
				// can be compared pixel for pixel.
				javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
				c.tipText.text.set(i == 0 ? tip : "");
				c.paint(image.getGraphics());
				image.getRGB(pixels[i], 0, w, 0, 0, w, h);
			}
			// Restored before releasing the lock, so the running game paints the tip it had.
			c.tipText.text.set(tip);
		}
		return !java.util.Arrays.equals(pixels[0], pixels[1]);
	}

	@Test
	public void aTileAndCashForATileBetweenTwoHumans() throws Exception
	{
		GameContext c = start();
		// two humans; the first owns tile 1 and a card, the second tile 6
		press(FIRE, DOWN, DOWN, DOWN, LEFT, UP, UP, UP, FIRE);
		waitFor(-1, 2500);
		press(FIRE);
		waitFor(13, 2000);
		Thread.sleep(500);
		int me = GameModel.getTurnPlayer(), other = 1 - me;
		synchronized (c)
		{
			GameModel.buy(1);
			// The turn is switched so tile 6 is bought for the other player, then handed back.
			GameModel.setTurnPlayer(other);
			GameModel.buy(6);
			GameModel.setTurnPlayer(me);
			GameModel.cardOwner[0] = me;
			// Counted as having rolled, so the after-move menu opens instead of a roll.
			GameModel.getPlayer(me).mayRoll = false;
		}
		int cash = GameModel.getPlayer(me).cash, otherCash = GameModel.getPlayer(other).cash;
		// the purchases' money is shown before a menu opens
		Thread.sleep(1500);
		// the menu after the move offers the trade
		press(DOWN, FIRE, FIRE);
		assertTrue(lines().contains("|" + TextFactory.getText(73) + "|"));
		press(DOWN, DOWN, FIRE);
		assertEquals(30, c.state);
		assertEquals(me, c.playerIds[0]);
		// the tips of choosing the partner and the cash
		assertTrue(tipDrawn(c));
		press(FIRE);
		assertTrue(tipDrawn(c));
		// nothing offered yet
		press(FIRE);
		choose(c, 0);
		assertEquals(TextFactory.getText(180).toString(), lines().split("\\|")[0]);
		press(FIRE);
		assertTrue(lines().contains(TextFactory.getText(195).toString()));
		press(FIRE, BACK);
		assertEquals(1, c.subState);
		// 50 and tile 1 and the card for tile 6
		press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(50, GameModel.getTradeCash());
		// Cursor places are positions in the view, not tile numbers: places 1, 46 and 7 put tile
		// 1, tile 6 and card 0 in the offer.
		choose(c, 1);
		choose(c, 46);
		choose(c, 7);
		assertTrue(GameModel.isInOffer(1) && GameModel.isInOffer(6) && GameModel.isCardInOffer(0));
		choose(c, 0);
		assertEquals(TextFactory.getText(182).toString(), lines().split("\\|")[0]);
		// the phone passes to the partner, who accepts
		press(FIRE);
		// Text id 272 plus the partner's index names who takes the phone.
		assertTrue(lines().contains(TextFactory.getText(272 + other).toString()));
		press(FIRE);
		assertEquals(1, c.side);
		choose(c, 40);
		assertEquals(TextFactory.getText(180).toString(), lines().split("\\|")[0]);
		press(FIRE);
		assertTrue(lines().contains(TextFactory.getText(55).toString()));
		assertEquals(other, GameModel.getOwner(1));
		assertEquals(me, GameModel.getOwner(6));
		assertEquals(other, GameModel.cardOwner[0]);
		// The 50 offered moves from me to the partner once the trade is accepted.
		assertEquals(cash - 50, GameModel.getPlayer(me).cash);
		assertEquals(otherCash + 50, GameModel.getPlayer(other).cash);
		press(FIRE);
		assertEquals(13, c.state);
	}
}
