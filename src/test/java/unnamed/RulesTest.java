/*
 * Checks the rules of GameModel directly, without the phone. Every test starts from a fresh
 * two-player game: 1500 each, a salary of 200 and up to 5 houses, with player 0 to move. GameModel
 * is static, so the setup's newGame is what parts one test from the next, and tests that set the
 * bonus put it back. Most checks call buy, buyHouse, land and the auction and trade calls, then
 * read cash, owners and the codes that land and startTurn return.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RulesTest
{
	private Player p0, p1;

	@Before
	public void twoPlayers()
	{
		GameModel.setPlayerCount(2);
		GameModel.setStartingMoney(1500);
		GameModel.setSalary(200);
		GameModel.setMaxHouses(5);
		GameModel.newGame();
		GameModel.setTurnPlayer(0);
		p0 = GameModel.getPlayer(0);
		p1 = GameModel.getPlayer(1);
	}

	// player 1 buys the tiles, player 0 lands on tile pos
	private int land(int pos, int... tiles)
	{
		// buy goes to the turn player, so the turn passes to 1 for the purchases and back to 0
		// before player 0 is placed; the return is land's code.
		GameModel.setTurnPlayer(1);
		for (int t : tiles)
			GameModel.buy(t);
		GameModel.setTurnPlayer(0);
		p0.position = pos;
		return GameModel.land();
	}

	@Test
	public void rentGrowsWithTheGroupHousesAndStations()
	{
		// A free tile 1 returns 51. Once player 1 holds tile 1 landing returns 40 and takes 6;
		// once it also holds 3, tile 3 takes 12.
		assertEquals(51, land(1));
		assertEquals(40, land(1, 1));
		assertEquals(1500 - 6, p0.cash);
		assertEquals(40, land(1, 3));
		assertEquals(1500 - 6 - 12, p0.cash);
		// houses on the whole group
		GameModel.setTurnPlayer(1);
		GameModel.buyHouse(1);
		GameModel.buyHouse(1);
		assertEquals(1, GameModel.getHouses(1));
		GameModel.buyHouse(3);
		GameModel.buyHouse(1);
		assertEquals(2, GameModel.getHouses(1));
		assertEquals(90, GameModel.getRentValue(1));
		// stations by how many the owner holds
		land(5, 5, 15, 25);
		assertEquals(100, GameModel.getRentValue(5));
		// a mortgaged tile takes no rent
		GameModel.setMortgage(15, true);
		int cash = p0.cash;
		assertEquals(0, land(15));
		assertEquals(cash, p0.cash);
		assertEquals(0, GameModel.getRentValue(15));
	}

	@Test
	public void utilitiesTakeTheDiceTimesFourOrTen()
	{
		// With one utility held the rent is 4 times the last roll's dice; once 28 is bought too,
		// tile 12 takes 10 times the same roll.
		land(12, 12);
		GameModel.rollDice(false);
		int dice = GameModel.getDie(0) + GameModel.getDie(1);
		assertEquals(4 * dice, GameModel.getRentValue(12));
		land(28, 28);
		assertEquals(10 * dice, GameModel.getRentValue(12));
	}

	@Test
	public void jailHoldsUntilACardOrFifty()
	{
		// Landing on 30 returns 43, moves the player to 10 and jails it. With 40 cash startTurn
		// returns -1 and it stays in; with 60 it returns 44 and takes 50: 60 - 50 = 10.
		p0.position = 30;
		assertEquals(43, GameModel.land());
		assertEquals(10, p0.position);
		assertTrue(p0.isInJail());
		p0.cash = 40;
		assertEquals(-1, GameModel.startTurn());
		assertTrue(p0.isInJail());
		p0.cash = 60;
		assertEquals(44, GameModel.startTurn());
		assertEquals(10, p0.cash);
		assertFalse(p0.isInJail());
		// a held card frees without paying, and goes back
		p0.position = 7;
		assertEquals(46, GameModel.land());
		assertTrue(p0.hasCard(0));
		p0.position = 30;
		GameModel.land();
		assertEquals(45, GameModel.startTurn());
		assertEquals(10, p0.cash);
		assertFalse(p0.hasCard(0));
	}

	@Test
	public void aHeldCardIsNotGivenAgain()
	{
		// Tile 2 gives player 0 card 1; while it is held, landing on 17 returns 0 and gives player
		// 1 nothing.
		p0.position = 2;
		assertEquals(46, GameModel.land());
		assertTrue(p0.hasCard(1));
		GameModel.setTurnPlayer(1);
		p1.position = 17;
		assertEquals(0, GameModel.land());
		assertFalse(p1.hasCard(1));
	}

	@Test
	public void passingTheStartPaysTheSalary()
	{
		// step moves one tile: 38 to 39 pays nothing, and 39 to 0 pays the salary of 200.
		p0.position = 38;
		GameModel.step();
		assertEquals(1500, p0.cash);
		GameModel.step();
		assertEquals(0, p0.position);
		assertEquals(1700, p0.cash);
	}

	@Test
	public void taxesFillTheFreeCorner()
	{
		// The tax taken at 4 goes into the pot, and landing on 20 hands it all back: cash is 1500
		// again and the pot is 0.
		GameModel.setBonus(-1);
		p0.position = 4;
		assertEquals(41, GameModel.land());
		p0.position = 20;
		assertEquals(42, GameModel.land());
		assertEquals(1500, p0.cash);
		assertEquals(0, GameModel.getBonusAmount());
		// The bonus goes back to 0 so the later tests do not see it.
		GameModel.setBonus(0);
	}

	@Test
	public void aBrokePlayerRaisesMoneyOrLeaves()
	{
		// Player 1 owns 1 and 3. At -20 raiseMoney mortgages tile 1 and clears the debt. At -500
		// nothing is left to mortgage, and giveUp returns the tiles to the bank unmortgaged,
		// ending the game.
		land(1, 1, 3);
		GameModel.setTurnPlayer(1);
		p1.cash = -20;
		assertTrue(p1.isBroke());
		assertTrue(p1.canMortgage());
		GameModel.raiseMoney(1);
		assertFalse(p1.isBroke());
		assertTrue(GameModel.isMortgaged(1));
		p1.cash = -500;
		GameModel.raiseMoney(1);
		assertTrue(p1.isBroke());
		assertFalse(p1.canMortgage());
		GameModel.giveUp(1);
		assertEquals(-1, GameModel.getOwner(1));
		assertFalse(GameModel.isMortgaged(1));
		assertTrue(GameModel.isGameOver());
	}

	@Test
	public void aComputerSellsItsHousesEvenly()
	{
		// Two houses on 1 and one on 3, settled; at -20 raiseMoney sells a house from tile 1, the
		// tile with more, for 25: -20 + 25 = 5.
		land(1, 1, 3);
		GameModel.setTurnPlayer(1);
		GameModel.buyHouse(1);
		GameModel.buyHouse(3);
		GameModel.buyHouse(1);
		GameModel.settleBuilding();
		p1.cash = -20;
		GameModel.raiseMoney(1);
		assertEquals(1, GameModel.getHouses(1));
		assertEquals(1, GameModel.getHouses(3));
		assertEquals(5, p1.cash);
	}

	@Test
	public void housesNeedTheWholeGroupWithoutMortgage()
	{
		// With only tile 1 owned, or with tile 3 mortgaged, buyHouse does nothing; once 3 is
		// lifted the house goes on, and then 3 cannot be mortgaged.
		GameModel.buy(1);
		GameModel.buyHouse(1);
		assertEquals(0, GameModel.getHouses(1));
		GameModel.buy(3);
		GameModel.setMortgage(3, true);
		GameModel.buyHouse(1);
		assertEquals(0, GameModel.getHouses(1));
		GameModel.setMortgage(3, false);
		GameModel.buyHouse(1);
		assertEquals(1, GameModel.getHouses(1));
		assertFalse(GameModel.canMortgage(3));
	}

	@Test
	public void buildingUpToTheHotelAndSellingHalfBack()
	{
		// With a limit of 4, six rounds on each tile stop at 4, where the rent is price column 5.
		// Eight houses at 200 make -1600, and settling takes it: 5000 - 1600 = 3400.
		GameModel.setMaxHouses(4);
		GameModel.buy(37);
		GameModel.buy(39);
		p0.cash = 5000;
		for (int i = 0; i < 6; ++i)
		{
			GameModel.buyHouse(37);
			GameModel.buyHouse(39);
		}
		assertEquals(4, GameModel.getHouses(37));
		assertEquals(GameModel.getPrice(37, 5), GameModel.getRentValue(37));
		assertEquals(-1600, GameModel.getBuildingBalance());
		GameModel.settleBuilding();
		assertEquals(3400, p0.cash);
		// uneven selling is refused
		GameModel.sellHouse(37);
		GameModel.sellHouse(37);
		assertEquals(3, GameModel.getHouses(37));
		assertEquals(100, GameModel.getBuildingBalance());
		GameModel.settleBuilding();
		assertEquals(3500, p0.cash);
	}

	@Test
	public void mortgagePaysTheValueAndLiftingCostsMore()
	{
		// After paying 400 for tile 39, cash is 1100; mortgaging pays 200, and lifting costs 220.
		GameModel.buy(39);
		GameModel.setMortgage(39, true);
		assertTrue(GameModel.isMortgaged(39));
		assertEquals(1100 + 200, p0.cash);
		GameModel.setMortgage(39, false);
		assertEquals(1300 - 220, p0.cash);
		assertFalse(GameModel.isMortgaged(39));
	}

	@Test
	public void sealedBidsAreDecidedOnceAllHaveBid()
	{
		// Sealed bids: while only player 1 has bid, neither a bidder nor a price shows; once both
		// have bid, the higher bid wins. 39 goes to player 0 for 150: 1500 - 150 = 1350.
		GameModel.setAuctionMode(1);
		GameModel.startAuction(39);
		GameModel.setBid(1, 120);
		assertEquals(-1, GameModel.getBestBidder());
		assertEquals(0, GameModel.getPriceToBeat());
		GameModel.setBid(0, 150);
		assertEquals(0, GameModel.getBestBidder());
		assertEquals(150, GameModel.getWinningBid());
		GameModel.endAuction();
		assertEquals(0, GameModel.getOwner(39));
		assertEquals(1350, p0.cash);
		// nobody bid
		GameModel.startAuction(37);
		GameModel.setBid(0, -1);
		GameModel.setBid(1, -1);
		assertEquals(-2, GameModel.getBestBidder());
		assertEquals(-1, GameModel.getWinningBid());
		GameModel.endAuction();
		assertEquals(-1, GameModel.getOwner(37));
	}

	@Test
	public void openBidsRaiseThePriceAndAComputerStopsAtItsLimit()
	{
		// Open bids: each bid becomes the price to beat. For player 1 at level 0 on tile 1 priced
		// 60, limit = min(60 × 8 / 10, 1500 - 50) = 48. The bid of 30 + 10 = 40 fits, and since 40
		// + 10 = 50 > 48 it returns 13.
		GameModel.setAuctionMode(2);
		GameModel.startAuction(1);
		GameModel.setBid(0, 30);
		assertEquals(30, GameModel.getPriceToBeat());
		assertEquals(0, GameModel.getBestBidder());
		// a level 0 computer bids up to 80% of the price of 60
		p1.setLevel(0);
		assertEquals(13, p1.getAuctionMove());
		assertEquals(40, GameModel.getPriceToBeat());
		assertEquals(1, GameModel.getBestBidder());
		// After 45 the next bid of 55 is over 48, so player 1 passes with 15, its bid becomes -1,
		// and player 0 leads again.
		GameModel.setBid(0, 45);
		assertEquals(15, p1.getAuctionMove());
		assertEquals(-1, GameModel.getBid(1));
		assertEquals(0, GameModel.getBestBidder());
	}

	@Test
	public void tradeCashStaysWithinBothSidesCash()
	{
		// Trade cash is held within both sides' cash: -45 stops at player 1's 30 and 2000 at
		// player 0's 1500.
		GameModel.setTradePlayer(0, 0);
		GameModel.setTradePlayer(1, 1);
		p1.cash = 30;
		GameModel.setTradeCash(-45);
		assertEquals(-30, GameModel.getTradeCash());
		GameModel.setTradeCash(2000);
		assertEquals(1500, GameModel.getTradeCash());
	}

	@Test
	public void anOfferThatCompletesAGroupSellsTheHousesOfTradedGroups()
	{
		// Player 0 holds 37 and 39 with a house on 37, plus tile 3; player 1 holds 1. Offering 3
		// completes player 1's group, and adding 39 makes sellsHouses true.
		GameModel.buy(37);
		GameModel.buy(39);
		GameModel.buyHouse(37);
		GameModel.settleBuilding();
		GameModel.setTurnPlayer(1);
		GameModel.buy(1);
		GameModel.setTurnPlayer(0);
		GameModel.buy(3);
		GameModel.setTradePlayer(0, 0);
		GameModel.setTradePlayer(1, 1);
		GameModel.setInOffer(3, true);
		assertTrue(GameModel.completesGroup(1));
		assertFalse(GameModel.completesGroup(0));
		assertFalse(GameModel.sellsHouses(0));
		GameModel.setInOffer(39, true);
		assertTrue(GameModel.sellsHouses(0));
		// the computer weighs what it gets: two tiles for nothing
		assertEquals(60 + 400, GameModel.tradeGain(1));
		int cash = p0.cash;
		// trade returns status 2, hands both tiles over and sells the house on 37 for 100 to
		// player 0, then clears the offer marks.
		GameModel.trade();
		assertEquals(2, GameModel.getTradeStatus());
		assertEquals(1, GameModel.getOwner(3));
		assertEquals(1, GameModel.getOwner(39));
		assertEquals(0, GameModel.getHouses(37));
		assertEquals(cash + 100, p0.cash);
		assertFalse(GameModel.isInOffer(3));
	}
}
