package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The canvas: the shared state of the screens, the loop that runs them, the keys and the
 * painting.
 */
public class GameContext extends Canvas implements Runnable
{
	public static Text[] textBuffers = {new Text(), new Text(), new Text(), new Text()};

	// the screen and its menus
	public int state, lastState, menuState, menuItem;
	// rows of a menu: id, text, max, cur, numeric
	public int[][] menuItems = new int[16][5];
	public int subState, side, cursorPos, position;
	public int[] playerIds = new int[2];
	public int playerIndex = -1, currentPlayer, turnState, lastPlayer, lastOwner;
	public boolean dirty, offerChanged, actionPending, cursorShown, autoMove, offerSent, gameStarted, hasExtra;
	// ms, counts down
	public int timer;
	// 0..749, loops
	public int animTick;
	public Text msg = new Text(), tmpText = new Text();
	public Text[] msgArgs = new Text[3];

	// the board
	public Rect[] slots = new Rect[40];
	public int[] columnX = new int[4];
	public int tileWidth, tileHeight;
	public Rect clip = new Rect(), clipRect = new Rect();

	// drawing
	public Graphics graphics;
	private Image buffer;
	private Graphics screenGraphics;
	public Font font, bigFont;
	public Label itemText, menuText, iconText, tipText;
	public SpriteLayer spriteLayer = new SpriteLayer();
	public Animation animation;
	public Panel helpPanel;
	public Image logoImage, arrowLeft, arrowRight, icon0, icon1, icon2, icon3, icon4, icon5;

	private TextFactory app;
	private BoardScreen screen;
	private Panel panel;
	private Thread thread;
	private int width, height;
	private int[] keys = new int[16];
	private int keyCount;
	private int leftKey = -1, rightKey = -1;
	private int tipY;
	// the command whose view is open
	private int action;
	// the board's place on the screen
	private int boardX, boardY, boardW, boardH;
	/**
	 * The turn on screen 13: 0 its start, 1 the menu open, 2 the dice rolling, 3 the piece
	 * moving, 4 landed, 5 asked to buy, 6 after the move, 7 its end, 8 a computer thinking,
	 * 9 a message or what happened on the board shown before the menu opens (again), 10 a
	 * computer's turn shown until a key.
	 */
	private int turnStep, steps;
	private int nextScreen = -1;
	private int tipTimer, moneyTimer, moneyX, moneyY;
	private Text moneyText = new Text();
	// a money move: payer, payee, amount
	private int[] move = new int[3];

	public GameContext(TextFactory app)
	{
		this.app = app;
		// Full screen mode comes before getWidth and getHeight, so the sizes and the buffer cover
		// the whole screen.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		for (int i = 0; i < 40; ++i)
			slots[i] = new Rect();
		buffer = Image.createImage(width, height);
		graphics = new Graphics(buffer.getGraphics(), width, height);
		// No device graphics yet; paint() sets the one it is given each time.
		screenGraphics = new Graphics(null, width, height);
		font = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL, 0xffffff);
		bigFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL, 0x003366);
		itemText = new Label(Label.ITEM, new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL, 0));
		menuText = new Label(Label.PICTURE, font);
		iconText = new Label(Label.ICON, font);
		tipText = new Label(Label.TIP, bigFont);
		animation = new Animation(this);
		helpPanel = new Panel(this);
		// Header rows are a line plus 1 pixel and the soft key bar a line plus 4. A lineHeight of
		// 13 gives 14 and 17 and a board top of 30; on a 208 high screen the board is 160 high.
		tileWidth = font.lineHeight + 1;
		tileHeight = font.lineHeight + 4;
		boardY = (tileWidth << 1) + 2;
		boardH = height - boardY - tileHeight - 1;
		boardW = width;
		// the missing art: blank placeholders
		logoImage = blank(64, 48, 0xffffff);
		arrowLeft = blank(8, 12, 0xffffff);
		arrowRight = blank(8, 12, 0xffffff);
		icon0 = blank(48, 48, GameModel.groupColors[1]);
		icon1 = blank(48, 48, GameModel.groupColors[2]);
		icon2 = blank(48, 48, GameModel.groupColors[3]);
		icon3 = blank(48, 48, GameModel.groupColors[4]);
		icon4 = blank(48, 48, GameModel.groupColors[5]);
		icon5 = blank(48, 48, GameModel.groupColors[6]);
	}

	// a blank image of one colour in a grey frame
	private static Image blank(int w, int h, int color)
	{
		Image image = Image.createImage(w, h);
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(0xc0c0c0);
		g.drawRect(0, 0, w - 1, h - 1);
		return image;
	}

	public final void start(BoardScreen screen)
	{
		this.screen = screen;
		panel = screen.panel = new Panel(this);
		screen.readAppProperties();
		hasExtra = screen.implMode != 0;
		setScreen(2);
		thread = new Thread(this);
		thread.start();
	}

	public final void stop()
	{
		thread = null;
	}

	public final int getScreenWidth()
	{
		return width;
	}

	public final int getScreenHeight()
	{
		return height;
	}

	public final int softKeyHeight()
	{
		return tileHeight;
	}

	// ---- the loop ----

	public void run()
	{
		long last = System.currentTimeMillis();
		while (thread == Thread.currentThread())
		{
			long now = System.currentTimeMillis();
			// A stall of more than 200 ms counts as 200, so timers and moves do not jump to their
			// ends in one frame.
			int dt = (int) Math.min(now - last, 200);
			last = now;
			try
			{
				// keyPressed and keyRepeated lock the same object, so keys queued meanwhile wait
				// until this frame's handling and tick are done.
				synchronized (this)
				{
					while (keyCount > 0)
					{
						int key = keys[0];
						// Takes the oldest key and shifts the rest down, so keys are handled in
						// the order pressed.
						System.arraycopy(keys, 1, keys, 0, --keyCount);
						handle(key);
					}
					tick(dt);
				}
			}
			catch (java.io.IOException e)
			{
				e.printStackTrace();
			}
			repaint();
			// Waits for the paint to finish before sleeping, so the frame painted matches the
			// state just ticked.
			serviceRepaints();
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void tick(int dt) throws java.io.IOException
	{
		// A screen asked for by enterScreen() is entered before anything else runs this frame.
		if (nextScreen >= 0)
		{
			setScreen(nextScreen);
			nextScreen = -1;
		}
		timer = Math.max(0, timer - dt);
		animTick = (animTick + dt) % 750;
		spriteLayer.update(dt);
		animation.update(dt);
		tipTimer = Math.max(0, tipTimer - dt);
		moneyTimer = Math.max(0, moneyTimer - dt);
		// Every money move queued by the model is taken in turn. Only the last one's text stays
		// up, for 1500 ms from it.
		while (GameModel.takeMove(move))
		{
			screen.drawCoinStack(move[0], move[1], 600, 400, move[2]);
			moneyText.set(screen.formatMoney(move[2], true).toString());
			// A payee below 0 is no player, so the amount shows in the middle above the soft keys
			// instead of under a column.
			moneyX = move[1] >= 0 ? columnX[move[1]] : width >> 1;
			moneyY = move[1] >= 0 ? boardY + 2 : height - tileHeight - font.lineHeight - 2;
			moneyTimer = 1500;
			if (GameModel.hasSound())
				TextFactory.tone(84, 80);
			if (TextFactory.menuFlags[5])
				javax.microedition.lcdui.Display.getDisplay(app).vibrate(TextFactory.menuFlags[6] ? 400 : 100);
		}

		switch (state)
		{
		case 2:
			if (answered())
			{
				// The keys are the button ids from enter(2): 1 screen 7, 2 screen 3, 3 screen 12,
				// 5 screen 13. Button 4 and any other key quit.
				switch (panel.getKey())
				{
				case 1: setScreen(7); break;
				case 2: setScreen(3); break;
				case 3: setScreen(12); break;
				case 5: setScreen(13); break;
				default: app.exit(); break;
				}
			}
			break;
		case 3:
			// the answer to the reset prompt
			if (answered() && panel.getKey() == 1)
			{
				for (int i = 0; i < TextFactory.menuFlags.length; ++i)
					TextFactory.menuFlags[i] = false;
				TextFactory.refresh();
				RandomUtil.reset();
				// enter() rather than setScreen(), so the rows are rebuilt with the cleared flags
				// while lastState stays as it was.
				enter(3);
			}
			break;
		case 45:
			// the answer that closes the help is taken here, not by the reset prompt
			if (!panel.hasContent())
			{
				answered();
				setScreen(3);
			}
			break;
		case 12:
			// a slide ends with the timer
			if ((screen.phase == 1 || screen.phase == 2) && timer == 0)
				screen.phase = 0;
			break;
		case 7:
			// the turn-order roll shows one player a second, then waits
			if (menuState == 2 && timer == 0 && !panel.hasContent())
				screen.advanceScreen(3);
			break;
		case 9:
			startGame();
			break;
		case 13:
			tickTurn();
			break;
		case 10:
			// the tile's details over the auction
			if (!dirty)
				state = 29;
			screen.updateTurn();
			break;
		case 29:
			screen.updateTurn();
			break;
		case 30:
			tickTrade();
			break;
		case 37:
			// the auction is over and the player whose turn it was is out
			turnStep = 7;
			setScreen(13);
			break;
		case 24:
			if (answered())
				tileCommand(panel.getKey());
			break;
		case 25:
			// OK on the settle prompt settles the build as the back key does
			if (answered() && panel.getKey() == 1)
				screen.handleActionKey(13);
			break;
		default:
			break;
		}
		// These screens paint the board from the buffer, so the buffer is redrawn every frame.
		// translate(0, 0) undoes any offset left by another screen.
		if (state == 13 || state == 24 || state == 25 || state == 29 || state == 10)
		{
			graphics.translate(0, 0);
			graphics.fill(null, 0xd8ecd8);
			screen.drawBoardBorder(boardX, boardY, boardW, boardH, Math.min(boardW, boardH) >> 3);
		}
	}

	// ---- screens ----

	// the panel was answered: takes the answer once, getKey() holds it
	private boolean answered()
	{
		boolean pending = actionPending;
		actionPending = false;
		return pending;
	}

	// keeps the old state in lastState and enters screen n
	public final void setScreen(int n)
	{
		// leaving the icon choice: back where it was opened, the settings or the setup options
		if (state == 47)
		{
			// Leaving screen 47 ignores n when it was opened from the settings or the setup. Both
			// marks are cleared, so the next visit starts fresh.
			n = BoardScreen.iconFromSettings == 1 ? 3 : BoardScreen.iconFromSetup == 1 ? 7 : n;
			BoardScreen.iconFromSetup = BoardScreen.iconFromSettings = 0;
		}
		// Set even when n equals the current state.
		lastState = state;
		state = n;
		try
		{
			enter(n);
		}
		catch (java.io.IOException e)
		{
			e.printStackTrace();
		}
	}

	// enters screen n at the next frame, once the caller is done with this one
	public final void enterScreen(int n)
	{
		// Calling again before the next frame replaces the earlier request.
		nextScreen = n;
	}

	private void enter(int n) throws java.io.IOException
	{
		switch (n)
		{
		case 2:
			panel.reset();
			// a game in progress can be continued
			if (gameStarted && !GameModel.isGameOver())
				panel.addButton(69, 5, 1);
			panel.addButton(1, 1, 1);
			panel.addButton(2, 2, 1);
			if (hasExtra)
				panel.addButton(441, 3, 1);
			panel.addButton(3, 4, 1);
			panel.clear();
			// A flag left from the old panel would otherwise answer the new one at once.
			actionPending = false;
			setSoftKeys(-1, 281);
			break;
		case 13:
			setSoftKeys(-1, 281);
			// back from the map or the trade the menu opens again; a jailed player tries to pay
			if (turnStep == 1)
			{
				Player p = GameModel.getCurrentPlayer();
				if (p.isInJail() && p.mayRoll)
					say(GameModel.startTurn());
				openMenu();
			}
			break;
		case 3:
			// the settings: 0 replay dice, 2 sound, 3 vibrate, 4 reset, 5 help, 7 the icon
			screen.clearItems();
			screen.setItem(0, 58, 144, 2, TextFactory.menuFlags[0] ? 1 : 0, false);
			screen.setItem(2, 98, 144, 2, TextFactory.menuFlags[3] ? 1 : 0, false);
			// Three values: 0 off, 1 vibrate (flag 5), 2 long vibrate (flag 6), matching how
			// tick() reads them.
			screen.setItem(3, 4, 59, 3, TextFactory.menuFlags[6] ? 2 : TextFactory.menuFlags[5] ? 1 : 0, false);
			screen.setItem(4, -2, 157, 1, 0, false);
			screen.setItem(5, -2, 6, 1, 0, false);
			screen.setItem(7, -2, 446, 1, 0, false);
			setSoftKeys(283, -1);
			break;
		case 44:
			// the help, a line a row
			screen.clearItems();
			for (int i = 0; i < 5; ++i)
				screen.addItem(-2, 62 + i, 1, 0, false);
			setSoftKeys(283, 2);
			break;
		case 45:
			// with a game going on, its standings come before the help
			standings();
			for (int i = 0; i < 5; ++i)
				panel.addCommand(62 + i);
			panel.clear();
			setSoftKeys(-1, 281);
			break;
		case 47:
			setSoftKeys(283, 281);
			break;
		case 12:
			// the more-games pages, from the first product
			screen.phase = screen.productIndex = screen.choice = 0;
			screen.updateSelection();
			helpPanel.reset();
			helpPanel.addButton(12, -1, 2);
			helpPanel.addCommand(67);
			helpPanel.addCommand(68);
			break;
		case 24:
			// the cursor starts on the current player's tile, or stays where it built
			if (lastState != 25)
				position = GameModel.getPlayer(currentPlayer).position;
			// from becomes the tile as well, and with duration 0 the marker stands there at once.
			animation.to = position;
			animation.start(position, 0);
			cursorShown = true;
			tipText.setStyle(0);
			// 292 plus a tile index is that tile's name text, as in the buy prompt.
			showTileMessage(292 + position, 436);
			setTipY(boardY + (boardH >> 2));
			setSoftKeys(283, 281);
			break;
		case 25:
			setSoftKeys(283, 281);
			break;
		case 30:
			// the current player on the left, the next one still in the game on the right
			playerIds[0] = playerIds[1] = currentPlayer;
			GameModel.setTradePlayer(currentPlayer, 0);
			// The search starts after the current player and wraps round, passing players marked
			// skipped.
			do
			{
				playerIds[1] = (playerIds[1] + 1) % GameModel.getPlayerCount();
			} while (GameModel.getPlayer(playerIds[1]).skipped);
			GameModel.setTradePlayer(playerIds[1], 1);
			side = subState = 0;
			// The trade cursor runs 0..79: a tile index, plus 40 on the right half. Positions 0
			// and 10 are the offer and cancel buttons.
			cursorPos = 30;
			offerChanged = offerSent = false;
			graphics.translate(0, 0);
			screen.layoutBoard();
			showTradeTip();
			break;
		case 29:
			// back from the map the bidder's menu opens again
			if (lastState == 24)
				turnState = 4;
			break;
		case 7:
			// back from the icon choice the setup stays as it was; a new one replays the same dice
			if (lastState != 47)
			{
				if (TextFactory.menuFlags[0])
					RandomUtil.seed(1);
				menuState = -1;
				screen.advanceScreen(0);
			}
			break;
		default:
			break;
		}
	}

	// sets the sub state and hands the key to the screen entered
	public final void setScreenMode(int sub, int key) throws java.io.IOException
	{
		subState = sub;
		handle(key);
	}

	public final void selectAction(int cmd)
	{
		action = cmd;
	}

	// the game starts with the chosen players, pieces, money and settings
	private void startGame()
	{
		// The player picked by the turn-order roll is kept across newGame().
		int first = GameModel.getTurnPlayer();
		GameModel.newGame();
		GameModel.setTurnPlayer(first);
		gameStarted = true;
		int n = GameModel.getPlayerCount();
		for (int i = 0; i < 4; ++i)
			columnX[i] = (width * (2*i + 1)) / (2*n);
		playerIndex = -1;
		panel.reset();
		turnStep = 0;
		setScreen(13);
	}

	private void tickTurn() throws java.io.IOException
	{
		Player p = GameModel.getCurrentPlayer();
		// Follows the model's turn player every frame; p is read just before.
		currentPlayer = GameModel.getTurnPlayer();
		switch (turnStep)
		{
		case 0:
			say(GameModel.startTurn());
			if (p.isHuman())
				turnStep = 9;
			else
			{
				timer = delay();
				turnStep = 8;
			}
			break;
		case 1:
			if (answered())
				command(panel.getKey());
			break;
		case 2:
			if (timer == 0)
			{
				GameModel.rolling = false;
				// The dice total is walked one tile per step in case 3.
				steps = GameModel.getDie(0) + GameModel.getDie(1);
				turnStep = 3;
			}
			break;
		case 3:
			if (animation.isRunning())
				break;
			if (steps == 0)
			{
				turnStep = 4;
				break;
			}
			// The move starts from the piece's tile, not from the last target, which the map
			// cursor may have moved.
			animation.to = p.position;
			GameModel.step();
			--steps;
			// One tile per move at 200 - 30 × speed ms each: speed 2 gives 140 ms.
			animation.start(p.position, 200 - 30 * GameModel.getSpeed());
			break;
		case 4:
			// Gives a text id to show, or 51 for the buy prompt.
			int event = GameModel.land();
			turnStep = 6;
			if (event != 51)
				say(event);
			else if (!p.isHuman())
			{
				if (GameModel.wantsToBuy(p.position))
					GameModel.buy(p.position);
				else
					refuse();
			}
			else
			{
				// the tile's name and price, and the answer
				panel.reset();
				panel.addButton(292 + p.position, -1, 2);
				panel.addTextAt(TextFactory.concat(TextFactory.getText(399), screen.formatMoney(GameModel.getPrice(p.position, 0), true)), -1, 0);
				panel.addCommand(51);
				// The buy button is offered only when the cash covers the price.
				if (p.cash >= GameModel.getPrice(p.position, 0))
					screen.addButton(39, 39);
				screen.addButton(87, 87);
				panel.clear();
				actionPending = false;
				turnStep = 5;
			}
			break;
		case 5:
			if (answered())
			{
				turnStep = 6;
				if (panel.getKey() == 39)
					GameModel.buy(p.position);
				else
					refuse();
			}
			break;
		case 6:
			// A broke computer player first raises what it can and gives up only if it is still
			// broke.
			if (p.isBroke() && !p.isHuman())
			{
				GameModel.raiseMoney(currentPlayer);
				if (p.isBroke())
				{
					GameModel.giveUp(currentPlayer);
					say(50);
				}
			}
			if (p.isHuman())
				turnStep = 9;
			else if (!GameModel.isAuto())
			{
				// without auto play the computer's turn waits for a key
				panel.addCommand(256 + p.pieceId);
				panel.addCommand(8);
				dirty = true;
				turnStep = 10;
			}
			else
			{
				timer = delay();
				turnStep = 7;
			}
			break;
		case 10:
			if (!dirty)
				turnStep = 7;
			break;
		case 7:
			if (timer > 0)
				break;
			if (GameModel.isGameOver())
			{
				screen.drawRandomFlecks(20, 30, 10);
				// the turn goes to the winner, whom the message names
				GameModel.nextTurn();
				say(49);
				turnStep = 9;
				break;
			}
			GameModel.nextTurn();
			turnStep = 0;
			break;
		case 8:
			if (timer > 0)
				break;
			// a computer player that cannot leave the jail waits for its next turn
			if (p.isInJail())
				turnStep = 7;
			else
				roll();
			break;
		case 9:
			// The menu waits until the message is closed and the tip and the money shown have run
			// out.
			if (!dirty && tipTimer == 0 && moneyTimer == 0)
				openMenu();
			break;
		default:
			break;
		}
	}

	// the players' standings
	private void standings()
	{
		panel.addButton(75, -1, 2);
		for (int i = 0; i < GameModel.getPlayerCount(); ++i)
		{
			Player q = GameModel.getPlayer(i);
			msg = TextFactory.concat(TextFactory.getText(256 + q.pieceId), TextFactory.getText(439));
			panel.addTextAt(msg.append(q.skipped ? TextFactory.getText(50) : screen.formatMoney(q.cash, true)), -1, 32);
		}
		dirty = true;
	}

	// a command of the map's tile menu
	private void tileCommand(int cmd)
	{
		cursorShown = true;
		switch (cmd)
		{
		case 6:
			setScreen(25);
			break;
		case 7:
			// mortgage, or lift it
			if (GameModel.isMortgaged(position))
				GameModel.setMortgage(position, false);
			else if (GameModel.canMortgage(position))
				GameModel.setMortgage(position, true);
			else
			{
				panel.addCommand(57);
				dirty = true;
			}
			break;
		case 8:
			screen.showTileInfo(position, false);
			selectAction(8);
			dirty = true;
			break;
		case 4:
			standings();
			break;
		default:
			break;
		}
	}

	/**
	 * The trade: sub state 6 waits for the answer to the prompt, 5 for the message of the
	 * result, 4 leaves. An offer goes to a computer partner, which decides, or the phone passes
	 * to the other side.
	 */
	private void tickTrade()
	{
		if (subState == 6 && !dirty)
		{
			subState = 2;
			if (panel.getKey() != 1)
				return;
			// Position 10 is the cancel button, on either half.
			if (cursorPos % 40 == 10)
				subState = 4;
			else if (!offerChanged && !offerSent)
				// accepting before any offer was sent
				tradeMessage(195);
			else if (!offerChanged)
			{
				GameModel.trade();
				tradeMessage(55);
			}
			else if (!GameModel.getPlayer(playerIds[1 - side]).isHuman())
			{
				Player partner = GameModel.getPlayer(playerIds[1]);
				// A computer partner takes the offer when its gain beats 20 per level, plus 200 if
				// side 0 completes a group. At level 3 with a group completed, the gain must
				// exceed 260.
				if (GameModel.tradeGain(1) > (GameModel.completesGroup(0) ? 200 : 0) + 20 * partner.level)
				{
					GameModel.trade();
					tradeMessage(55);
				}
				else
					tradeMessage(56);
			}
			else
			{
				// the other side looks at the offer, may change it, and answers
				side = 1 - side;
				offerChanged = false;
				offerSent = true;
				cursorPos = 30;
				screen.showTipMessage(playerIds[side]);
				dirty = true;
			}
		}
		if (subState == 5 && !dirty)
			subState = GameModel.getTradeStatus() == 2 ? 4 : 2;
		if (subState == 4)
		{
			GameModel.clearOffer();
			setScreen(13);
			return;
		}
		graphics.translate(0, 0);
		screen.drawTiles();
	}

	private void tradeMessage(int textId)
	{
		panel.addCommand(183);
		panel.addCommand(textId);
		panel.addCommand(8);
		dirty = true;
		subState = 5;
	}

	// a computer player's pause, by the speed option
	private int delay()
	{
		// Speed 0 waits 1000 ms and speed 4 waits 200 ms.
		return 1000 - 200 * GameModel.getSpeed();
	}

	private void roll()
	{
		GameModel.rollDice(true);
		GameModel.getCurrentPlayer().mayRoll = false;
		animation.to = GameModel.getCurrentPlayer().position;
		// The dice spin for 600 ms before case 2 reads them.
		timer = 600;
		turnStep = 2;
		if (GameModel.hasSound())
			TextFactory.tone(60, 150);
	}

	// a refused tile goes to auction when the options hold one
	private void refuse()
	{
		// Mode 0 holds no auction, and nothing more happens to the tile.
		if (GameModel.getAuctionMode() == 0)
			return;
		GameModel.startAuction(GameModel.getCurrentPlayer().position);
		// The bidding starts with the player whose turn it is.
		playerIndex = lastOwner = GameModel.getTurnPlayer();
		lastPlayer = -1;
		turnState = 0;
		dirty = false;
		setScreen(29);
	}

	// the in-game menu
	private void openMenu()
	{
		panel.reset();
		screen.buildMenu();
		panel.clear();
		actionPending = false;
		turnStep = 1;
	}

	// shows on the board what happened to the current player
	private void say(int textId)
	{
		// An id of 0 or below means nothing to show.
		if (textId <= 0)
			return;
		tipText.setStyle(0);
		// The tip gets the player's name, then the message, each followed by text 436.
		showTileMessage(256 + GameModel.getCurrentPlayer().pieceId, 436);
		showTileMessage(textId, 436);
		tipTimer = 2500;
	}

	private void command(int cmd) throws java.io.IOException
	{
		Player p = GameModel.getCurrentPlayer();
		switch (cmd)
		{
		case 1:
			// roll, or try the jail again, or go on once the money is raised
			if (p.isInJail() && p.mayRoll)
			{
				say(GameModel.startTurn());
				openMenu();
			}
			else if (p.isBroke())
				openMenu();
			else if (p.mayRoll)
				roll();
			else
				turnStep = 6;
			break;
		case 0:
			turnStep = 7;
			break;
		case 2:
			setScreen(30);
			break;
		case 3:
		case 5:
			setScreen(24);
			break;
		case 4:
			standings();
			turnStep = 9;
			break;
		case 8:
			if (GameModel.getTileType(p.position) > 0)
				screen.showTileInfo(p.position, false);
			else
				panel.addCommand(292 + p.position);
			selectAction(8);
			dirty = true;
			turnStep = 9;
			break;
		case 19:
			setScreen(7);
			break;
		case 21:
			setScreen(2);
			break;
		case 27:
			GameModel.giveUp(currentPlayer);
			say(50);
			turnStep = 7;
			break;
		case 256:
			setScreen(12);
			break;
		default:
			openMenu();
			break;
		}
	}

	// ---- keys ----

	protected synchronized void keyPressed(int keyCode)
	{
		int key;
		// -6 and -7 are the usual left and right soft key codes; they become 13 and 14.
		if (keyCode == -6)
			key = 13;
		else if (keyCode == -7)
			key = 14;
		else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && panel.hasContent())
			key = 30 + keyCode - KEY_NUM0;
		else
		{
			switch (getGameAction(keyCode))
			{
			case UP: key = 2; break;
			case DOWN: key = 3; break;
			case LEFT: key = 4; break;
			case RIGHT: key = 5; break;
			case FIRE: key = 1; break;
			default: return;
			}
		}
		queue(key);
	}

	/**
	 * Only left and right repeat, as 19 and 20, apart from the single presses 4 and 5.
	 */
	protected synchronized void keyRepeated(int keyCode)
	{
		int action = getGameAction(keyCode);
		if (action == LEFT)
			queue(19);
		else if (action == RIGHT)
			queue(20);
	}

	private void queue(int key)
	{
		// Once the queue holds 16 keys, further keys are dropped.
		if (keyCount < keys.length)
			keys[keyCount++] = key;
	}

	// a key for the panel while it has content, else for the screen
	private void handle(int key) throws java.io.IOException
	{
		// the menu soft key shows a hidden panel again
		if (key == 14 && panel.count > 0 && !panel.visible)
		{
			panel.visible = true;
			return;
		}
		// While the panel has content it takes every key, and the screen below sees none.
		if (panel.hasContent())
		{
			panel.keyPressed(key);
			return;
		}
		switch (state)
		{
		case 7:
		case 47:
			screen.handleKey(0, key);
			break;
		case 3:
			// The left soft key (13) goes back to the main menu.
			if (key == 13)
				setScreen(2);
			else
				screen.navigateMenu(key);
			break;
		case 44:
			if (key == 13 || key == 14)
				setScreen(3);
			else
				screen.navigateMenu(key);
			break;
		case 12:
			screen.handleMoreGamesKey(key);
			break;
		case 13:
			if (key == 14 && turnStep == 1)
				openMenu();
			break;
		case 24:
			screen.handleTileKey(key);
			break;
		case 25:
			screen.handleActionKey(key);
			break;
		case 30:
			screen.handleBoardKey(key);
			break;
		default:
			break;
		}
	}

	// ---- painting helpers of the screens ----

	// -1 none, -2 keep
	public final void setSoftKeys(int left, int right)
	{
		if (left != -2)
			leftKey = left;
		if (right != -2)
			rightKey = right;
	}

	public final void showTileMessage(int textId, int sepTextId)
	{
		addTipText(TextFactory.getText(textId), sepTextId);
	}

	public final void addTipText(Text text, int sepTextId)
	{
		tipText.text.append(text).append(TextFactory.getText(sepTextId));
	}

	// the y of the tip lines
	public final void setTipY(int y)
	{
		tipY = y;
	}

	// the trade's sub state changed: the tip says what the keys do now, in 0 and 1 on the third
	// line of the players' names
	public final void showTradeTip()
	{
		tipText.setStyle(0);
		if (subState < 3)
			showTileMessage(184 + subState, 436);
		setTipY(subState < 2 ? tileWidth << 1 : 0);
		setSoftKeys(283, 281);
	}

	private Rect frame = new Rect();

	// a frame of width pixels in color, with a line of innerColor inside it
	public final void drawFrame(Graphics g, Rect r, int width, int color, int innerColor)
	{
		for (int i = 0; i < width; ++i)
		{
			frame.set(r, i, i);
			g.drawRect(frame, color);
		}
		frame.set(r, width, width);
		g.drawRect(frame, innerColor);
	}

	// from..to as timer runs down from duration to 0; mode 0 evenly, else slowing down
	public final int animate(int from, int to, int timer, int duration, int mode)
	{
		// p is progress in 1/1024ths. The timer is clamped, and a zero duration counts as 1.
		// Slowing uses 1 - (1 - p)²: halfway, p 512 becomes 768, so 0..100 gives 50 evenly and 75
		// slowing.
		int p = ((duration - Math.max(0, Math.min(timer, duration))) << 10) / Math.max(duration, 1);
		if (mode != 0)
			p = 1024 - (((1024 - p) * (1024 - p)) >> 10);
		return from + (((to - from) * p) >> 10);
	}

	// the two colours mixed half and half
	public static int color(int a, int b)
	{
		// Each channel's low bit is dropped before halving, so no carry crosses into the next
		// channel: 0xffffff and 0 give 0x7f7f7f.
		return ((a & 0xfefefe) >> 1) + ((b & 0xfefefe) >> 1);
	}

	// a mark in the top right corner of the tile
	public static void drawBadge(Graphics g, Rect r)
	{
		g.g.setColor(0xffd700);
		g.g.fillArc(r.x + r.w - 7, r.y + 1, 6, 6, 0, 360);
		g.g.setColor(0);
		g.g.drawArc(r.x + r.w - 7, r.y + 1, 5, 5, 0, 360);
	}

	// the tone that goes with a panel shown, when sound is on
	public static void playSound(Panel panel, int note)
	{
		if (panel != null && TextFactory.hasSound())
			TextFactory.tone(note, 120);
	}

	// ---- painting ----

	protected void paint(javax.microedition.lcdui.Graphics g)
	{
		Graphics sg = screenGraphics;
		sg.g = g;
		g.setClip(0, 0, width, height);
		switch (state)
		{
		case 7:
			if (menuState >= 2)
				paintRoll(sg);
			else
				paintRows(sg);
			break;
		case 3:
		case 44:
			paintRows(sg);
			break;
		case 47:
			paintBackground(sg);
			screen.paintHeader(sg);
			break;
		case 12:
			screen.paintMenu(sg);
			break;
		case 2:
			// the icon chosen, over the main menu
			paintBackground(sg);
			sg.drawImage(BoardScreen.chosenIcon == 0 ? icon0 : BoardScreen.chosenIcon == 1 ? icon1 : BoardScreen.chosenIcon == 2 ? icon2
				: BoardScreen.chosenIcon == 3 ? icon3 : BoardScreen.chosenIcon == 4 ? icon4 : icon5, (width - 48) >> 1, 8);
			break;
		case 10:
		case 13:
		case 24:
		case 25:
		case 29:
			paintBoard(sg);
			break;
		case 30:
			paintTrade(sg);
			break;
		default:
			paintBackground(sg);
			break;
		}
		spriteLayer.paint(sg);
		panel.paint(sg);
		paintSoftKeys(sg);
	}

	// the menu background, kept in TextFactory.currentImage
	private void paintBackground(Graphics g)
	{
		if (TextFactory.currentImage == null)
		{
			TextFactory.currentImage = Image.createImage(width, height);
			javax.microedition.lcdui.Graphics ig = TextFactory.currentImage.getGraphics();
			for (int y = 0; y < height; y += 4)
			{
				// The second colour is only 0..255, so it mixes into the blue channel and lower
				// bands get bluer.
				ig.setColor(color(0x1fb25a, y * 255 / height));
				ig.fillRect(0, y, width, 4);
			}
		}
		g.drawImage(TextFactory.currentImage, 0, 0);
	}

	// the rows of the setup and settings menus
	private void paintRows(Graphics g)
	{
		paintBackground(g);
		int lineHeight = font.lineHeight + 3;
		int y = 4;
		Text text = new Text();
		for (int i = 0; i < 16; ++i)
		{
			int[] item = menuItems[i];
			if (item[0] == -1)
				continue;
			if (i == menuItem)
			{
				g.g.setColor(0x4060c0);
				g.g.fillRect(2, y - 1, width - 4, lineHeight);
			}
			// the label: its text id, a player's name before the type row, nothing before a piece
			if (item[0] >= 0)
				font.drawText(g, TextFactory.get(item[0], text), 6, y);
			else if (state == 7 && menuState == 0 && i > 0 && i < 9 && (i & 1) != 0)
				font.drawText(g, TextFactory.get(272 + (i >> 1), text), 6, y);
			// Rows with max 1 show their text as is. Numeric rows show text + cur + 1, and others
			// show the text id at text + cur.
			if (item[2] == 1)
				TextFactory.get(item[1], text);
			else if (item[4] != 0)
				text.set(String.valueOf(item[1] + item[3] + 1));
			else
				TextFactory.get(item[1] + item[3], text);
			// In the first setup menu, an even row after a row whose current value is 0 is left
			// blank.
			boolean off = state == 7 && menuState == 0 && (i & 1) == 0 && i > 0 && menuItems[i - 1][3] == 0;
			// Rows with id -2 and one value are centred; others are right aligned.
			int x = item[0] == -2 && item[2] == 1 ? (width - font.width(text)) >> 1 : width - 6 - font.width(text);
			if (!off)
				font.drawText(g, text, x, y);
			// The arrow marks only the selected row, and only when it has more than one value.
			if (item[2] > 1 && i == menuItem)
			{
				g.drawLine(x - 6, y + (lineHeight >> 1), x - 3, y + 2, 0xffffff);
				g.drawLine(x - 6, y + (lineHeight >> 1), x - 3, y + lineHeight - 3, 0xffffff);
			}
			y += lineHeight;
		}
	}

	// each player's two dice; the highest starts
	private void paintRoll(Graphics g)
	{
		paintBackground(g);
		Text text = new Text();
		int n = GameModel.getPlayerCount();
		// One more player's dice show each second as timer runs down: with 3 players, 2500 left
		// shows 1 row and 900 shows 3.
		int shown = menuState == 2 ? (1000 * n - timer) / 1000 + 1 : n;
		int rowHeight = Math.max(font.lineHeight, 16) + 6;
		font.drawCentred(g, TextFactory.get(53, text), width >> 1, 4);
		for (int i = 0; i < n && i < shown; ++i)
		{
			int y = 8 + font.lineHeight + i * rowHeight;
			font.drawText(g, TextFactory.get(272 + i, text), 6, y + 2);
			// Here rows 10..13 of menuItems hold each player's two dice, and row 14 holds the
			// winner in its second field.
			drawDie(g, width - 44, y, menuItems[10 + i][0]);
			drawDie(g, width - 24, y, menuItems[10 + i][1]);
		}
		if (menuState == 3)
		{
			TextFactory.get(272 + menuItems[14][1], text).append(new Text(" ")).append(TextFactory.getText(54));
			font.drawCentred(g, text, width >> 1, 12 + font.lineHeight + n * rowHeight);
		}
	}

	private static void drawDie(Graphics g, int x, int y, int value)
	{
		g.g.setColor(0xffffff);
		g.g.fillRoundRect(x, y, 16, 16, 4, 4);
		g.g.setColor(0);
		g.g.drawRoundRect(x, y, 15, 15, 4, 4);
		// value must be 1..6. Bit i of its entry lights the dot in column i % 3, row i / 3.
		for (int i = 0; i < 9; ++i)
			// which of the nine dots each value shows
			if ((DOTS[value - 1] & (1 << i)) != 0)
				g.g.fillRect(x + 3 + (i % 3) * 4, y + 3 + (i / 3) * 4, 2, 2);
	}

	private static final int[] DOTS = {0x10, 0x44, 0x54, 0x145, 0x155, 0x16d};

	// the board, the players' columns with their cash, the pieces and the dice
	private void paintBoard(Graphics g)
	{
		g.g.setColor(0x205020);
		g.g.fillRect(0, 0, width, height);
		// Only the board's part of the buffer is copied, to its place below the header.
		g.g.drawRegion(buffer, 0, 0, boardW, boardH, 0, boardX, boardY, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		Text text = new Text();
		for (int i = 0; i < GameModel.getPlayerCount(); ++i)
		{
			Player p = GameModel.getPlayer(i);
			int x = columnX[i];
			if (i == GameModel.getTurnPlayer())
			{
				g.g.setColor(color(GameModel.playerColors[i], 0));
				// The turn player's column gets a darker band of its colour, width / n wide less 2
				// pixels.
				g.g.fillRect(x - (width / GameModel.getPlayerCount() >> 1) + 1, 0, width / GameModel.getPlayerCount() - 2, boardY - 1);
			}
			TextFactory.get(256 + p.pieceId, text);
			font.drawText(g, text, x - (font.width(text) >> 1) + 5, 0);
			drawPiece(g, i, x - (font.width(text) >> 1) - 5, 2);
			text.set(p.skipped ? "-" : screen.formatMoney(p.cash, false).toString());
			font.drawCentred(g, text, x, tileWidth);
			if (p.skipped)
				continue;
			// the moving piece follows the animation, the others stand on their tiles
			if (state == 13 && turnStep == 3 && i == currentPlayer)
				drawPiece(g, i, animation.x() - 3, animation.y() - 3);
			else
				drawPiece(g, i, slots[p.position].x + 2 + (i & 1) * (slots[p.position].w >> 1), slots[p.position].y + 2 + (i >> 1) * (slots[p.position].h >> 1));
		}
		// the dice, what happened and the money moved
		int cx = boardX + (boardW >> 1), cy = boardY + (boardH >> 1);
		if (state == 13)
		{
			// the tile whose details are shown
			if (action == 8 && panel.hasContent())
				drawFrame(g, slots[GameModel.getCurrentPlayer().position], 2, 0xffea00, 0);
			boolean spin = GameModel.rolling;
			// the spinning faces follow the clock, not the game's random numbers
			drawDie(g, cx - 18, cy - 24, spin ? 1 + animTick / 50 % 6 : GameModel.getDie(0));
			drawDie(g, cx + 2, cy - 24, spin ? 1 + (animTick / 30 + 3) % 6 : GameModel.getDie(1));
			if (tipTimer > 0)
				tipText.draw(g, cx - (tipText.width() >> 1), cy);
		}
		else if ((state == 29 || state == 10) && GameModel.getAuctionTile() >= 0)
		{
			// the tile auctioned, and in open bidding the price and the best bidder
			drawFrame(g, slots[GameModel.getAuctionTile()], 2, 0xffea00, 0);
			text = TextFactory.concat(TextFactory.getText(199), TextFactory.getText(439)).append(TextFactory.getText(292 + GameModel.getAuctionTile()));
			int y = slots[20].y + slots[20].h + 2;
			bigFont.drawCentred(g, text, cx, y);
			if (GameModel.getAuctionMode() == 2 && GameModel.getBestBidder() >= 0)
			{
				text = TextFactory.concat(TextFactory.getText(256 + GameModel.getPlayer(GameModel.getBestBidder()).pieceId), TextFactory.getText(439));
				text.append(screen.formatMoney(GameModel.getPriceToBeat(), true));
				bigFont.drawCentred(g, text, cx, y + bigFont.lineHeight);
			}
		}
		else if (state == 25)
		{
			// the tile built on, its houses and what the changes cost
			drawFrame(g, slots[position], 2, 0xffea00, 0);
			TextFactory.get(292 + position, text);
			bigFont.drawCentred(g, text, cx, cy - 20);
			text = TextFactory.concat(TextFactory.getText(52), TextFactory.getText(439)).formatNumber(GameModel.getHouses(position));
			bigFont.drawCentred(g, text, cx, cy);
			text = screen.formatMoney(GameModel.getBuildingBalance(), true);
			bigFont.drawCentred(g, text, cx, cy + 20);
		}
		else
		{
			if (state == 24 && cursorShown)
				drawFrame(g, slots[position], 2, 0xffea00, 0);
			if (state == 24)
				drawPiece(g, currentPlayer, animation.x() - 3, animation.y() - 3);
			tipText.draw(g, cx - (tipText.width() >> 1), tipY);
		}
		if (moneyTimer > 0)
			bigFont.drawCentred(g, moneyText, moneyX, moneyY);
		TextFactory.get(11, text);
		font.drawCentred(g, text, width >> 1, height - tileHeight + 2);
	}

	/**
	 * The trade: the two halves of tiles under the players' names and cash (or the tip), the
	 * tiles and cards in the offer marked, the cards held and the offer and cancel buttons of
	 * the side on the move.
	 */
	private void paintTrade(Graphics g)
	{
		// The buffer's tiles are drawn below the header, whose height is the top of tile 1.
		g.g.drawImage(buffer, 0, slots[1].y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		g.g.setColor(0xe0e0e0);
		g.g.fillRect(0, 0, width, slots[1].y);
		Text text = new Text();
		int half = width >> 1;
		for (int s = 0; s < 2; ++s)
		{
			Player p = GameModel.getPlayer(playerIds[s]);
			int x = s * half;
			// In sub state 2, the names and cash give way to the tip while the tip has text.
			if (subState != 2 || tipText.text.toString().length() == 0)
			{
				drawPiece(g, playerIds[s], x + 3, 3);
				bigFont.drawText(g, TextFactory.get(256 + p.pieceId, text), x + 13, 0);
				bigFont.drawText(g, screen.formatMoney(p.cash, false), x + 3, tileWidth);
				// the cash moved: what this side pays or gets
				int cash = s == 0 ? -GameModel.getTradeCash() : GameModel.getTradeCash();
				if (cash != 0)
				{
					text.set(cash > 0 ? "+" : "");
					bigFont.drawText(g, text.append(screen.formatMoney(cash, true)), x + 3, (tileWidth << 1));
				}
			}
			for (int type = 0; type < 2; ++type)
			{
				Rect r = slots[type == 0 ? 7 : 22];
				tmp.set(r.x + x, r.y, r.w, r.h);
				if (p.hasCard(type))
				{
					g.fillRect(tmp, 0, GameModel.isCardInOffer(type) ? 0x40c040 : 0xffffff);
					bigFont.drawText(g, TextFactory.get(9 + type, text), tmp.x + 2, tmp.y);
				}
				// The card fields sit on tiles 7 and 22 of each half, with 40 added to the cursor
				// position on the right.
				if (cursorPos == (type == 0 ? 7 : 22) + 40 * s)
					drawFrame(g, tmp, 2, 0xffea00, 0);
			}
			for (int i = 0; i < 40; ++i)
				if (GameModel.isInOffer(i) && GameModel.getOwner(i) == playerIds[s] && GameModel.getTileType(i) > 0)
				{
					tmp.set(slots[i].x + x, slots[i].y, slots[i].w, slots[i].h);
					drawFrame(g, tmp, 2, 0x40c040, 0x40c040);
				}
		}
		// the tip, in 0 and 1 where the cash moved shows once there is some
		if (subState == 2 || subState < 2 && GameModel.getTradeCash() == 0)
			tipText.draw(g, 3, tipY);
		// the offer and cancel buttons on the moving side's half
		for (int b = 0; b < 2; ++b)
		{
			Rect r = slots[b * 10];
			tmp.set(r.x + side * half, r.y, r.w, r.h + 2);
			g.fillRect(tmp, 0xffffff, cursorPos == b * 10 + side * 40 ? 0x4060c0 : 0x202040);
			TextFactory.get(b == 0 ? 187 : 81, text);
			font.drawText(g, text, tmp.x + ((tmp.w - font.width(text)) >> 1), tmp.y + 1);
		}
	}

	private Rect tmp = new Rect();

	// a player's piece: a disc of the player's colour
	private void drawPiece(Graphics g, int player, int x, int y)
	{
		g.g.setColor(GameModel.playerColors[player]);
		g.g.fillArc(x, y, 7, 7, 0, 360);
		g.g.setColor(0);
		g.g.drawArc(x, y, 7, 7, 0, 360);
	}

	private void paintSoftKeys(Graphics g)
	{
		Text text = new Text();
		g.g.setColor(0x202020);
		g.g.fillRect(0, height - tileHeight, width, tileHeight);
		if (leftKey >= 0)
			font.drawText(g, TextFactory.get(leftKey, text), 3, height - tileHeight + 2);
		// A hidden panel that still has items turns the right soft key into text 284; key 14 shows
		// the panel again.
		int right = panel.count > 0 && !panel.visible ? 284 : rightKey;
		if (right >= 0)
			font.drawText(g, TextFactory.get(right, text), width - 3 - font.width(text), height - tileHeight + 2);
	}
}
