package unnamed;

/**
 * The board, the players, the settings and the rules of the game.
 */
public class GameModel
{
	// tile types: 1..8 colour groups, 10 stations, 11 utilities, -1 taxes, -2 and -3 card tiles,
	// 0 the corners
	private static final int[] types = {0, 1, -3, 1, -1, 10, 2, -2, 2, 2, 0, 3, 11, 3, 3, 10, 4, -3, 4, 4,
		0, 5, -2, 5, 5, 10, 6, 6, 11, 6, 0, 7, 7, -3, 7, 10, -2, 8, -1, 8};
	// purchase prices, and what the tax tiles take
	private static final int[] prices = {0, 60, 0, 60, 200, 200, 100, 0, 100, 120, 0, 140, 150, 140, 160, 200, 180, 0, 180, 200,
		0, 220, 0, 220, 240, 200, 260, 260, 150, 280, 0, 300, 300, 0, 320, 200, 0, 350, 100, 400};
	// rent with 0..4 houses and with the hotel, in tenths of the price
	private static final int[] rents = {1, 5, 15, 40, 50, 60};
	/**
	 * the denominations, smallest first; denomination(d) takes d from 0 to 6
	 */
	private static final int[] coins = {1, 5, 10, 20, 50, 100, 500};

	public static final int[] groupColors = {0, 0x8b4513, 0x87ceeb, 0xd93a96, 0xf7941d, 0xed1b24, 0xfef200, 0x1fb25a, 0x0072bb};
	public static final int[] playerColors = {0xe00000, 0x0040ff, 0x00a000, 0xffa000};

	/**
	 * all four players always exist; the ones at playerCount and above are marked skipped by
	 * newGame
	 */
	private static Player[] players = {new Player(0), new Player(1), new Player(2), new Player(3)};
	private static int playerCount = 2;
	private static int current;

	/**
	 * -1 is the bank; newGame sets every tile to it
	 */
	private static int[] owner = new int[40];
	/**
	 * a count equal to maxHouses is the hotel
	 */
	private static int[] houses = new int[40];
	// the houses when the building was last settled
	private static int[] built = new int[40];
	private static boolean[] mortgaged = new boolean[40];
	// who holds each of the two cards, -1 nobody
	public static int[] cardOwner = {-1, -1};
	// what the taxes paid in, for the free corner
	private static int pot;

	// settings
	private static int auctionMode = 2;
	private static int maxHouses = 5;
	/**
	 * 0 pays nothing, -1 pays the pot, any other value pays that amount
	 */
	private static int bonus;
	private static int startingMoney = 1500;
	private static int salary = 200;
	private static boolean sound;
	private static int speed;
	private static boolean auto = true;

	private static int[] dice = {1, 1};
	public static boolean rolling;

	// auction
	private static int auctionTile = -1;
	private static int bestBid;
	private static int bestBidder;
	/**
	 * -1 is out of the auction; decided turns true once a player has bid or is out
	 */
	private static int[] bids = new int[4];
	private static boolean[] decided = new boolean[4];

	// trade
	private static int[] tradePlayers = {0, 1};
	private static boolean[] offer = new boolean[40];
	private static boolean[] offerCards = new boolean[2];
	private static int tradeCash;
	/**
	 * 0 after clearOffer, 2 after trade
	 */
	private static int status;

	// money moves (payer, payee, amount; -1 the bank) waiting to be shown
	private static int[] moves = new int[60];
	private static int moveCount;

	/**
	 * without this every owner would start at 0, which reads as player 0 owning the whole board
	 */
	static
	{
		newGame();
	}

	// ---- board ----

	public static int getTileType(int i)
	{
		return types[i];
	}

	public static int denomination(int d)
	{
		return coins[d];
	}

	public static int getOwner(int i)
	{
		return owner[i];
	}

	// the tile is mortgaged
	public static boolean isMortgaged(int i)
	{
		return mortgaged[i];
	}

	// the price of lifting the mortgage
	public static int getLiftCost(int i)
	{
		// value plus a tenth, rounded down: price 60 gives value 30 and cost 33
		return getTileValue(i) * 11 / 10;
	}

	public static int getTileValue(int i)
	{
		// half the price for anything that can be owned, stations and utilities too: 350 gives
		// 175; taxes, cards and corners give 0
		return types[i] > 0 ? prices[i] >> 1 : 0;
	}

	public static int getHouses(int i)
	{
		return houses[i];
	}

	// the houses at which a tile holds the hotel
	public static int getMaxHouses()
	{
		return maxHouses;
	}

	/**
	 * k 0 is the purchase price; else the rent with k houses (5 the hotel), or for a station the
	 * rent when its owner holds k+1 stations.
	 */
	public static int getPrice(int i, int k)
	{
		if (k == 0)
			return prices[i];
		// 50, 100 and 200 for k 1 to 3; a single station's 25 is handled in getRentValue
		if (types[i] == 10)
			return 25 << k;
		if (types[i] >= 1 && types[i] <= 8)
			return prices[i] * rents[k] / 10;
		return 0;
	}

	// the houses, or for a station the stations its owner holds less one
	public static int getRentLevel(int i)
	{
		if (types[i] == 10)
			return Math.max(0, countOwned(10, owner[i]) - 1);
		return houses[i];
	}

	private static int countOwned(int type, int player)
	{
		int n = 0;
		for (int i = 0; i < 40; ++i)
			if (types[i] == type && owner[i] == player && player >= 0)
				++n;
		return n;
	}

	// the rent that landing on the tile costs now
	public static int getRentValue(int i)
	{
		if (mortgaged[i])
			return 0;
		if (types[i] == 10)
			return getRentLevel(i) == 0 ? 25 : getPrice(i, getRentLevel(i));
		if (types[i] == 11)
			return (dice[0] + dice[1]) * (isOwnedAll(11) ? 10 : 4);
		if (types[i] < 1 || types[i] > 8)
			return 0;
		// with maxHouses below 5, the top count already pays the hotel rent
		if (houses[i] == maxHouses)
			return getPrice(i, 5);
		if (houses[i] > 0)
			return getPrice(i, houses[i]);
		// divides before doubling: price 350 gives 35, and 70 for a whole group
		return prices[i] * rents[0] / 10 * (isOwnedAll(types[i]) ? 2 : 1);
	}

	// the price of one house
	public static int getHousePrice(int i)
	{
		// 50 for groups 1 and 2, 100 for 3 and 4, 150 for 5 and 6, 200 for 7 and 8
		return 50 * ((types[i] + 1) >> 1);
	}

	// one player owns every tile of the type
	public static boolean isOwnedAll(int type)
	{
		// -2 means no tile of the type seen yet, so a type with no tiles gives false
		int who = -2;
		for (int i = 0; i < 40; ++i)
			if (types[i] == type)
			{
				if (owner[i] < 0 || (who != -2 && owner[i] != who))
					return false;
				who = owner[i];
			}
		return who >= 0;
	}

	// ---- players ----

	public static Player getPlayer(int i)
	{
		return players[i];
	}

	public static Player getCurrentPlayer()
	{
		return players[current];
	}

	public static int getTurnPlayer()
	{
		return current;
	}

	public static int getPlayerCount()
	{
		return playerCount;
	}

	public static void setPlayerCount(int n)
	{
		// the skipped flags follow this only at the next newGame; nextTurn uses it at once
		playerCount = n;
	}

	public static void setTurnPlayer(int i)
	{
		current = i;
	}

	public static boolean isGameOver()
	{
		int left = 0;
		for (int i = 0; i < playerCount; ++i)
			if (!players[i].skipped)
				++left;
		return left <= 1;
	}

	// ---- settings ----

	// the auction mode: 0 none, 1 sealed bids, 2 open bidding
	public static void setAuctionMode(int v)
	{
		auctionMode = v;
	}

	public static int getAuctionMode()
	{
		return auctionMode;
	}

	public static void setMaxHouses(int n)
	{
		maxHouses = n;
	}

	// what the free corner pays: 0 nothing, -1 the taxes paid in, else that amount
	public static void setBonus(int v)
	{
		bonus = v;
	}

	public static int getBonus()
	{
		return bonus;
	}

	// the amount the free corner pays now
	public static int getBonusAmount()
	{
		return bonus == -1 ? pot : bonus;
	}

	public static void setStartingMoney(int v)
	{
		startingMoney = v;
	}

	public static int getStartingMoney()
	{
		return startingMoney;
	}

	// the salary for passing the start tile
	public static void setSalary(int v)
	{
		salary = v;
	}

	public static int getSalary()
	{
		return salary;
	}

	public static void setSound(boolean b)
	{
		sound = b;
	}

	public static boolean hasSound()
	{
		return sound;
	}

	public static void setSpeed(int v)
	{
		speed = v;
	}

	public static int getSpeed()
	{
		return speed;
	}

	// the computer players' turns go on without waiting for a key
	public static void setAuto(boolean b)
	{
		auto = b;
	}

	public static boolean isAuto()
	{
		return auto;
	}

	// ---- dice ----

	// throws the two dice; b shows them rolling
	public static void rollDice(boolean b)
	{
		dice[0] = 1 + RandomUtil.next(6);
		dice[1] = 1 + RandomUtil.next(6);
		rolling = b;
	}

	public static int getDie(int i)
	{
		return dice[i];
	}

	// ---- the game ----

	// starting cash and places for the chosen players, an empty board
	public static void newGame()
	{
		// the cash comes from startingMoney at the time of the call; changing it later does
		// nothing until the next new game
		for (int i = 0; i < 4; ++i)
		{
			Player p = players[i];
			p.cash = startingMoney;
			p.position = 0;
			p.jailed = false;
			p.mayRoll = false;
			p.skipped = i >= playerCount;
		}
		for (int i = 0; i < 40; ++i)
		{
			owner[i] = -1;
			houses[i] = built[i] = 0;
			mortgaged[i] = false;
		}
		cardOwner[0] = cardOwner[1] = -1;
		pot = 0;
		// any running auction ends and money moves not yet shown are dropped
		auctionTile = -1;
		moveCount = 0;
		clearOffer();
	}

	// moves money between two players (-1 the bank) and keeps the move to be shown
	public static void transfer(int from, int to, int amount)
	{
		// zero and negative amounts change nothing and are not kept; callers pick the direction
		// instead of passing a sign
		if (amount <= 0)
			return;
		if (from >= 0)
			players[from].cash -= amount;
		if (to >= 0)
			players[to].cash += amount;
		// once the list is full the cash still moves, but the move is not kept for showing
		if (moveCount < moves.length)
		{
			moves[moveCount++] = from;
			moves[moveCount++] = to;
			moves[moveCount++] = amount;
		}
	}

	// takes the oldest money move into out, false when there is none
	public static boolean takeMove(int[] out)
	{
		if (moveCount == 0)
			return false;
		// out needs room for three entries; the rest move down, so moves come out oldest first
		System.arraycopy(moves, 0, out, 0, 3);
		moveCount -= 3;
		System.arraycopy(moves, 3, moves, 0, moveCount);
		return true;
	}

	/**
	 * The start of a turn. A jailed player uses a held card or pays 50 to leave; returns the text
	 * of what happened (45 card, 44 paid), -1 while the player stays in jail, 0 otherwise.
	 */
	public static int startTurn()
	{
		Player p = players[current];
		// set even when the player stays in jail
		p.mayRoll = true;
		if (!p.jailed)
			return 0;
		// card 0 is used before card 1, and a card is used before any cash
		for (int t = 0; t < 2; ++t)
			if (cardOwner[t] == current)
			{
				cardOwner[t] = -1;
				p.jailed = false;
				return 45;
			}
		// exactly 50 is enough to leave
		if (p.cash < 50)
			return -1;
		transfer(current, -1, 50);
		p.jailed = false;
		return 44;
	}

	// one step of the current player; passing the start tile pays the salary
	public static void step()
	{
		Player p = players[current];
		// wraps from 39 to 0, so the salary is paid both for passing and for landing on the start
		// tile
		p.position = (p.position + 1) % 40;
		if (p.position == 0)
			transfer(-1, current, salary);
	}

	/**
	 * The current player lands on its tile. Rent, tax, cards, jail and the free corner are
	 * settled here; returns the text of what happened: 51 the tile can be bought, 40 rent, 41 tax,
	 * 46 a card, 43 jail, 42 the bonus, 0 nothing.
	 */
	public static int land()
	{
		Player p = players[current];
		int pos = p.position;
		int type = types[pos];
		// stations and utilities take this branch too
		if (type > 0)
		{
			if (owner[pos] < 0)
				return 51;
			if (owner[pos] == current || mortgaged[pos])
				return 0;
			transfer(current, owner[pos], getRentValue(pos));
			return 40;
		}
		if (type == -1)
		{
			transfer(current, -1, prices[pos]);
			pot += prices[pos];
			return 41;
		}
		// type -2 is card 0 and -3 card 1; when the card is already held the tile does nothing
		if (type < -1 && cardOwner[-2 - type] == -1)
		{
			cardOwner[-2 - type] = current;
			return 46;
		}
		if (pos == 30)
		{
			// set directly rather than stepped, so no salary is paid
			p.position = 10;
			p.jailed = true;
			return 43;
		}
		if (pos == 20 && getBonusAmount() > 0)
		{
			transfer(-1, current, getBonusAmount());
			// only the pot empties; a fixed bonus is paid every time
			if (bonus == -1)
				pot = 0;
			return 42;
		}
		return 0;
	}

	public static void buy(int tile)
	{
		// takes the price even when cash goes below zero
		transfer(current, -1, prices[tile]);
		owner[tile] = current;
	}

	// a computer player buys when the cash left is above what its level keeps back
	public static boolean wantsToBuy(int tile)
	{
		Player p = players[current];
		// kept back: level 0 300, level 1 175, level 2 50; cash 500 and price 200 leaves 300, so
		// every level buys
		return p.cash - prices[tile] >= 300 - 125 * p.level;
	}

	// the next player still in the game
	public static void nextTurn()
	{
		players[current].mayRoll = false;
		do
		{
			// needs at least one player not skipped, or this never ends
			current = (current + 1) % playerCount;
		} while (players[current].skipped);
	}

	// the player leaves the game; the tiles and cards go back to the bank
	public static void giveUp(int player)
	{
		// the player's cash stays as it is; the houses vanish without payment
		players[player].skipped = true;
		players[player].mayRoll = false;
		for (int i = 0; i < 40; ++i)
			if (owner[i] == player)
			{
				owner[i] = -1;
				houses[i] = built[i] = 0;
				mortgaged[i] = false;
			}
		for (int t = 0; t < 2; ++t)
			if (cardOwner[t] == player)
				cardOwner[t] = -1;
	}

	/**
	 * A computer player raises money: sells houses evenly, then mortgages tiles, until its cash
	 * is not negative or nothing is left.
	 */
	public static void raiseMoney(int player)
	{
		// starts at tile 39 and goes down, the dearer groups first
		for (int i = 39; i >= 0 && players[player].cash < 0; --i)
			while (owner[i] == player && houses[i] > 0 && players[player].cash < 0)
			{
				// from the tile of the group with the most houses, as sellHouse allows
				int t = i;
				while (houses[t] < groupHouses(types[t], true))
					t = nextOfType(types[t], t);
				sellHouse(t);
				// the sale is paid here, so built follows houses and getBuildingBalance does not
				// count it again
				built[t] = houses[t];
				transfer(-1, player, getHousePrice(t) >> 1);
			}
		// stops as soon as cash is not negative; cash can stay negative when nothing is left
		for (int i = 0; i < 40 && players[player].cash < 0; ++i)
			if (owner[i] == player && canMortgage(i))
				setMortgage(i, true);
	}

	// an owned tile that is not mortgaged, with no houses in its group
	public static boolean canMortgage(int i)
	{
		// stations and utilities can be mortgaged; only colour groups are checked for houses
		if (owner[i] < 0 || mortgaged[i] || types[i] <= 0)
			return false;
		for (int t = 0; t < 40; ++t)
			if (types[t] == types[i] && houses[t] > 0 && types[i] <= 8)
				return false;
		return true;
	}

	// mortgages the tile (its owner gets the value) or lifts the mortgage (its owner pays the cost)
	public static void setMortgage(int i, boolean b)
	{
		if (b)
			transfer(-1, owner[i], getTileValue(i));
		else
			transfer(owner[i], -1, getLiftCost(i));
		mortgaged[i] = b;
	}

	// ---- building ----

	private static int groupHouses(int type, boolean most)
	{
		// the least count starts at maxHouses so that min can only go down
		int n = most ? 0 : maxHouses;
		for (int i = 0; i < 40; ++i)
			if (types[i] == type)
				n = most ? Math.max(n, houses[i]) : Math.min(n, houses[i]);
		return n;
	}

	/**
	 * One house more on the tile: on a whole group of the current player with no mortgage, built
	 * evenly, up to the hotel, while the player can pay for it.
	 */
	public static void buyHouse(int i)
	{
		int type = types[i];
		// houses[i] above the group's least count means this tile is ahead; cash counts the
		// unsettled building changes: cash 100 with one unsettled 50 house leaves 50, enough for
		// another
		if (type < 1 || type > 8 || owner[i] != current || !isOwnedAll(type) || houses[i] >= maxHouses
			|| houses[i] > groupHouses(type, false) || players[current].cash + getBuildingBalance() < getHousePrice(i))
			return;
		for (int t = 0; t < 40; ++t)
			if (types[t] == type && mortgaged[t])
				return;
		++houses[i];
	}

	// one house less, evenly
	public static void sellHouse(int i)
	{
		// only a tile holding the group's most houses may lose one, so counts in a group never
		// differ by more than one
		if (houses[i] > 0 && houses[i] >= groupHouses(types[i], true))
			--houses[i];
	}

	// the tile of the type before i
	public static int prevOfType(int type, int i)
	{
		do
		{
			// +39 steps back one tile without going negative; the type must be on the board or
			// this never ends
			i = (i + 39) % 40;
		} while (types[i] != type);
		return i;
	}

	public static int nextOfType(int type, int i)
	{
		do
		{
			i = (i + 1) % 40;
		} while (types[i] != type);
		return i;
	}

	// what the building changes owe: houses built cost their price, houses sold pay half back
	public static int getBuildingBalance()
	{
		int sum = 0;
		for (int i = 0; i < 40; ++i)
		{
			// house price 100: two built gives -200, one sold gives +50
			int d = houses[i] - built[i];
			sum += d > 0 ? -d * getHousePrice(i) : -d * (getHousePrice(i) >> 1);
		}
		return sum;
	}

	// settles the building changes with the bank
	public static void settleBuilding()
	{
		int sum = getBuildingBalance();
		if (sum < 0)
			transfer(current, -1, -sum);
		else
			transfer(-1, current, sum);
		// after this the balance is 0 until the next change
		System.arraycopy(houses, 0, built, 0, 40);
	}

	// an auction is running: no mortgage is lifted meanwhile
	public static boolean isAuctionRunning()
	{
		return auctionTile >= 0;
	}

	// ---- auction ----

	public static void startAuction(int tile)
	{
		auctionTile = tile;
		bestBid = 0;
		bestBidder = -1;
		for (int i = 0; i < 4; ++i)
		{
			// players outside the game start at -1 and count as decided
			bids[i] = i < playerCount && !players[i].skipped ? 0 : -1;
			decided[i] = bids[i] < 0;
		}
	}

	// player i's bid, -1 out of the auction
	public static int getBid(int i)
	{
		return bids[i];
	}

	public static void setBid(int i, int v)
	{
		bids[i] = v;
		decided[i] = true;
		// strictly greater, so a tie keeps the earlier bidder
		if (auctionMode == 2 && v > bestBid)
		{
			bestBid = v;
			bestBidder = i;
		}
	}

	public static int getAuctionTile()
	{
		return auctionTile;
	}

	// the price to beat; in sealed mode the winning bid once all have bid
	public static int getPriceToBeat()
	{
		int p = getBestBidder();
		return auctionMode == 1 ? (p >= 0 ? bids[p] : 0) : bestBid;
	}

	/**
	 * The best bidder. In sealed mode -1 while someone has still to bid, then the winner, or -2
	 * when nobody bid.
	 */
	public static int getBestBidder()
	{
		if (auctionMode != 1)
			return bestBidder;
		int best = -2;
		for (int i = 0; i < 4; ++i)
		{
			if (!decided[i])
				return -1;
			// bids of 0 never win; on a tie the lower player index wins
			if (bids[i] > 0 && (best < 0 || bids[i] > bids[best]))
				best = i;
		}
		return best;
	}

	// the winning bid, -1 none
	public static int getWinningBid()
	{
		int p = getBestBidder();
		// in open mode nobody bid leaves bestBidder at -1, so this gives -1
		return p >= 0 && bids[p] > 0 ? bids[p] : -1;
	}

	// ends the auction: the winner pays and gets the tile
	public static void endAuction()
	{
		if (getWinningBid() >= 0)
		{
			int p = getBestBidder();
			// the bid is taken even when cash goes below zero
			transfer(p, -1, bids[p]);
			owner[auctionTile] = p;
		}
		auctionTile = -1;
	}

	// ---- trade ----

	// the player of a side of the trade; the offer starts empty
	public static void setTradePlayer(int player, int side)
	{
		tradePlayers[side] = player;
		clearOffer();
	}

	// cash moved, positive from side 0 to side 1
	public static int getTradeCash()
	{
		return tradeCash;
	}

	public static void setTradeCash(int v)
	{
		// side 0 with 300 and side 1 with 100: 500 gives 300, -200 gives -100
		tradeCash = Math.max(-players[tradePlayers[1]].cash, Math.min(v, players[tradePlayers[0]].cash));
	}

	// tile i is in the offer
	public static boolean isInOffer(int i)
	{
		return offer[i];
	}

	public static void setInOffer(int i, boolean b)
	{
		offer[i] = b;
	}

	// card type is in the offer
	public static boolean isCardInOffer(int type)
	{
		return offerCards[type];
	}

	public static void setCardInOffer(int type, boolean b)
	{
		offerCards[type] = b;
	}

	public static void clearOffer()
	{
		for (int i = 0; i < 40; ++i)
			offer[i] = false;
		offerCards[0] = offerCards[1] = false;
		tradeCash = 0;
		status = 0;
	}

	// the trade gives the side a whole group that it does not have yet
	public static boolean completesGroup(int side)
	{
		int p = tradePlayers[side];
		for (int type = 1; type <= 8; ++type)
		{
			boolean all = true, gains = false;
			for (int i = 0; i < 40; ++i)
				if (types[i] == type)
				{
					// an offered tile leaves p when p owns it and comes to p when the other side
					// owns it
					int after = offer[i] ? (owner[i] == p ? -1 : owner[i] == tradePlayers[1 - side] ? p : owner[i]) : owner[i];
					all &= after == p;
					gains |= after == p && owner[i] != p;
				}
			if (all && gains)
				return true;
		}
		return false;
	}

	// the side gives away a tile of a group with houses, which are sold
	public static boolean sellsHouses(int side)
	{
		for (int i = 0; i < 40; ++i)
			if (offer[i] && owner[i] == tradePlayers[side] && types[i] <= 8 && groupHouses(types[i], true) > 0)
				return true;
		return false;
	}

	// 2 once the trade is done
	public static int getTradeStatus()
	{
		return status;
	}

	// the value of the offer for side, what it gets less what it gives
	public static int tradeGain(int side)
	{
		int p = tradePlayers[side];
		// mortgaged tiles count half their price and each card 50: giving a 200 tile, getting a
		// mortgaged 60 tile and 100 cash gives -200 + 30 + 100 = -70
		int gain = side == 0 ? -tradeCash : tradeCash;
		for (int i = 0; i < 40; ++i)
			if (offer[i])
				gain += (owner[i] == p ? -1 : 1) * (mortgaged[i] ? getTileValue(i) : prices[i]);
		for (int t = 0; t < 2; ++t)
			if (offerCards[t])
				gain += cardOwner[t] == p ? -50 : 50;
		return gain;
	}

	// carries the offer out: the marked tiles, cards and cash change hands
	public static void trade()
	{
		int p0 = tradePlayers[0], p1 = tradePlayers[1];
		for (int i = 0; i < 40; ++i)
			if (offer[i])
			{
				// every house in an offered tile's group is sold before it moves, half its price
				// to that tile's owner; built follows, so the sale is not counted again
				for (int t = 0; t < 40; ++t)
					while (types[t] == types[i] && types[i] <= 8 && houses[t] > 0)
					{
						--houses[t];
						built[t] = houses[t];
						transfer(-1, owner[t], getHousePrice(t) >> 1);
					}
				// an offered tile always goes to the other side
				owner[i] = owner[i] == p0 ? p1 : p0;
			}
		for (int t = 0; t < 2; ++t)
			if (offerCards[t])
				cardOwner[t] = cardOwner[t] == p0 ? p1 : p0;
		// transfer ignores 0, so no cash leaves no move
		if (tradeCash > 0)
			transfer(p0, p1, tradeCash);
		else
			transfer(p1, p0, -tradeCash);
		clearOffer();
		status = 2;
	}
}
