package unnamed;

/**
 * One of the four players of the game.
 */
public class Player
{
	public int index;
	public int pieceId;
	public int cash;
	public int position;
	// a human player
	public boolean human;
	// a computer player's level, 0..2
	public int level;
	// out of the game
	public boolean skipped;
	// may still roll this turn
	public boolean mayRoll;
	public boolean jailed;

	public Player(int index)
	{
		this.index = index;
		pieceId = index;
		// Only player 0 starts as a human; the others start as computer players until setHuman
		// changes them.
		human = index == 0;
	}

	public final void setHuman(boolean b)
	{
		human = b;
	}

	public final boolean isHuman()
	{
		return human;
	}

	public final void setLevel(int n)
	{
		level = n;
	}

	public final boolean isInJail()
	{
		return jailed;
	}

	public final boolean isBroke()
	{
		return cash < 0;
	}

	// has a tile it can still mortgage
	public final boolean canMortgage()
	{
		// Scans all 40 tiles. The answer is true only if one of them is both mortgageable and
		// owned by this player.
		for (int i = 0; i < 40; ++i)
			if (GameModel.canMortgage(i) && GameModel.getOwner(i) == index)
				return true;
		return false;
	}

	// holds card type (0 or 1)
	public final boolean hasCard(int type)
	{
		return GameModel.cardOwner[type] == index;
	}

	/**
	 * A computer player's auction move: 15 pass, 13 its last bid, else a bid. It bids up to a
	 * share of the tile's price that grows with its level, and keeps some cash back.
	 */
	public final int getAuctionMove()
	{
		// The limit is price × (8 + 2·level) / 10, capped at cash − 50. For a price of 60 at level
		// 0 with 1500 cash, that is 48; at level 2 it is 72.
		int limit = Math.min(GameModel.getPrice(GameModel.getAuctionTile(), 0) * (8 + 2*level) / 10, cash - 50);
		int bid;
		if (GameModel.getAuctionMode() == 1)
			bid = limit - RandomUtil.next(GameModel.getPrice(GameModel.getAuctionTile(), 0) / 5 + 1);
		else
			bid = GameModel.getPriceToBeat() + 10;
		// The player passes when it cannot beat the price in play within its limit. Its bid of −1
		// records the pass.
		if (bid > limit || bid <= GameModel.getPriceToBeat())
		{
			GameModel.setBid(index, -1);
			return 15;
		}
		GameModel.setBid(index, bid);
		// Returns 13 in sealed mode, where one bid is all it gets, and when another raise of 10
		// would pass the limit. For example, a bid of 40 against a limit of 48 gives 13.
		return bid + 10 > limit || GameModel.getAuctionMode() == 1 ? 13 : 0;
	}
}
