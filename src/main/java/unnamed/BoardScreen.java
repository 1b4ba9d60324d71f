/*
 * Draws and drives the screens of a property-trading board game. It covers coin and fleck
 * animations, the square board and the two-half trade layout, formatting money with a
 * power-of-a-thousand suffix, and the setup, rules, settings, trade, building and auction screens.
 * It also handles a "more games" product menu read from application properties and an icon picker.
 * Most state lives in the shared GameContext (menuItems, menuState, subState, turnState,
 * cursorPos, slots, panel text) and in static GameModel queries. Panel rows are added through the
 * small helpers at the end. layoutBoard must run before drawTiles, and drawBoardBorder fills the
 * slots that drawBoard then paints. readAppProperties must run before paintMenu or isEnabled,
 * because it allocates productOrder.
 */
package unnamed;

import java.io.IOException;

/**
 * Instance state holds the context, model and menu selections; the static fields keep the
 * icon-picker selection and its entry flags across instances.
 */
public class BoardScreen
{
	private GameContext context;
	private TextFactory app;
	private GameModel gameModel;

	private int screenWidth;
	private int screenHeight; 
	/**
	 * Scratch rectangle shared by drawBoard, moveCursor, drawTile and paintMenu; its contents are
	 * overwritten by each of them, so no value in it survives a call to another of these methods.
	 */
	private Rect tmpRect = new Rect();
	/**
	 * The same array object as context.slots, one rectangle per board position 0..39;
	 * drawBoardBorder and layoutBoard rewrite the entries in place.
	 */
	private Rect[] slots;
	
	// state vars
	public Panel panel; // main menu panel
	/**
	 * Used by formatMoney as the power suffix for amounts under 10000, so the template still
	 * receives three arguments.
	 */
	public Text emptyText = new Text("");
	/**
	 * Set to 1 just before the icon picker (screen 47) is opened from the rules menu;
	 * iconFromSettings plays the same role for the settings screen.
	 */
	public static int iconFromSetup = 0; 
	public static int iconFromSettings = 0;

	//***************        MultiGame   ****************//
	public int       phase;
	/**
	 * Index into productOrder, not into productIds; it wraps between 0 and productCount-1.
	 */
	public int       productIndex;
	/**
	 * Selected more-games button, 0 or 1, or -1 after updateSelection finds neither enabled.
	 */
	public int         choice;
	/**
	 * Codes matched exactly against the MG_PRODUCTS entries, and appended to "MG_BUYURI_" and
	 * "MG_CATURI_" to form the property names read for each product.
	 */
	private final static String[] productIds = {"28182","28902","39", "LOG"};
	/**
	 * Set by readAppProperties: 0 when the feature is off or has no valid products, 1 for
	 * "static", 2 for "wap" and 3 for "wapstatic".
	 */
	public int implMode;
	private int   productCount;
	/**
	 * Holds indices into productIds in the order they appear in MG_PRODUCTS; only the first
	 * productCount entries are valid.
	 */
	private int[] productOrder;
	public boolean staticMode;
	public boolean buyMode;
	/**
	 * Set while painting a button for the product at productIds index 3; the next left or right
	 * key then lowers choice once and clears the flag.
	 */
	public static boolean logoShown = false;
	public int imageWidth = 0;
	// states
	public static int selectedIndex = 0;
	/**
	 * Copied from selectedIndex when the icon picker is confirmed with fire.
	 */
	public static int chosenIcon = 0;

	static
	{
		new Text();
	}
		
	/**
	 * Screen size is read once here, so later size changes are not seen by the layout maths below.
	 */
	public BoardScreen(GameContext context, TextFactory app, GameModel gameModel) 
	{
		this.context = context;
		this.app = app;
		this.gameModel = gameModel;
		
		screenWidth = context.getScreenWidth();
		screenHeight = context.getScreenHeight();
		slots = this.context.slots;
	}
	
	// draw the coins going from <fromCol> to <toCol>
	// based on the calculated amount of money/coins
	// col == -1 if its the bank
	public final void drawCoinStack(int fromCol, int toCol, int coinHeight, int fromY, int totalAmt)
	{
		// Counts coins already queued, so each coin gets its own offset in both sprite calls.
		int coinIndex = 0;
		// The first pass only counts coins: it takes the largest of the seven denominations (6
		// down to 0) that still fits and subtracts it. The second pass repeats exactly this
		// choice.
		int coinCount = 0, money = totalAmt; 
		int denom;
		
		// figure out how many coins we need
		for (; money > 0; money -= GameModel.denomination(denom))
		{
			// find the largest denom that fits
			for (denom = 6; denom >= 0 && money < GameModel.denomination(denom); --denom) {}
			// A remainder smaller than every denomination stops the count; that leftover amount is
			// never shown as a coin.
			if (denom < 0)
				break;
			++coinCount;
		}
		
		// Forces at least one coin so the two divisions below never divide by zero when totalAmt
		// is zero, negative or below the smallest coin.
		if (coinCount == 0) coinCount = 1;  
		
		// Example with 3 coins: aniDelay is 40, so endX below is startX - 20 + 10, +20 and +30.
		// That places the coins at -10, 0 and +10 around the source.
		int aniDelay = 10*(coinCount+1);
		
		// Spreads fromY evenly over the coins; each coin uses (coinCount - coinIndex) shares, so
		// earlier coins get larger values than later ones.
		int xInc = fromY/coinCount;
		int yInc = (coinHeight>>1)/coinCount;
		
		// Walks the amount again with the same greedy rule, so coinIndex runs from 0 to
		// coinCount-1 in step with the first pass.
		for (money = totalAmt; money > 0; money -= GameModel.denomination(denom))
		{ 	
			// find the largest denom that fits
			for (denom = 6; denom >= 0 && money < GameModel.denomination(denom); --denom) {}
					
			if (denom < 0)
				return;
			
			int startX, startY, endY;
			
			// A column source starts half a tile below the top and moves down by two tile widths;
			// each later coin stops 4 pixels further, so the coins form a stack.
			if (fromCol >= 0)
			{
				// make the coins rise slowly
				startX = context.columnX[fromCol];
				startY = context.tileWidth>>1;
				endY = startY + (context.tileWidth<<1) + 4*coinIndex;
			}
			else
			{
				// from bank
				startX = screenWidth>>1;
				// The bank sits at the bottom centre, so its coins move up by two tile heights
				// instead, again 4 pixels apart per coin.
				startY = screenHeight-(context.tileHeight>>1);
				endY = startY - (context.tileHeight<<1) - 4*coinIndex;
			} 
			int endX = startX - (aniDelay>>1) + 10*(coinIndex+1);
			
			// First leg, from the source to the stack point. The value 30+denom gives each
			// denomination 0..6 its own entry in the sprite layer.
			context.spriteLayer.append(1, startX, startY, 
									endX, 
									endY, 
									0, 0, (coinHeight>>1), 1, 30+denom, 0+(coinIndex*yInc), (coinHeight>>1)-(coinIndex*yInc)+(coinCount-coinIndex)*xInc);
			
			// move coin on to the destination
			startX = endX;
			startY = endY;
			
			// Second leg starts where the first one ended and goes to the top of the target
			// column, or back to the bottom-centre bank when toCol is negative.
			if (toCol >= 0)
			{
				endX = context.columnX[toCol];
				endY = context.tileWidth>>1;
			}
			else
			{
				// to the bank
				endX = screenWidth>>1;
				endY = screenHeight - (context.tileHeight>>1);
			}
			
			// The last argument here is a fixed 1, where the first leg passed the computed stack
			// offset.
			context.spriteLayer.append(1, startX, startY, 
									   endX, 
									   endY, 
									   0, 0, xInc, 1, 30+denom, coinHeight+(coinCount-coinIndex)*xInc, 1);
								
			++coinIndex;
		}
	}
	
	public final void drawRandomFlecks(int bottom, int top, int banner)
	{
		// Bottom flecks start below the screen, up to half a screen height lower, and rise
		// straight up to y 0.
		for (int i = 0; i < bottom; ++i)
		{
			int startX = RandomUtil.next(screenWidth);
			int startY = screenHeight + RandomUtil.next(screenHeight>>1);
				
			context.spriteLayer.append(1, startX, startY, startX, 0, 0, 0, 2000, 4, 8+RandomUtil.next(5));			
		}
		
		for (int i = 0; i < top; ++i)
		{
			int startX = RandomUtil.next(screenWidth);
			int startY = RandomUtil.next(screenHeight);
			// The random offset of up to a quarter screen width, minus an eighth, centres the
			// sideways drift of falling flecks around zero.
			int endX = startX + RandomUtil.next(screenWidth>>2) - screenWidth/8;
			int endY = screenHeight*2 - startY;
			
			// A negative start y puts these flecks above the screen; endY mirrors the start below
			// the bottom edge, so the fall covers the whole height.
			context.spriteLayer.append(1, startX, -startY, endX, endY, 0, 0, 3000, 1, 24+RandomUtil.next(5));
		}

		for (int i = 0; i < banner; ++i)
		{
			int startX = RandomUtil.next(screenWidth);
			int startY = RandomUtil.next(screenHeight);
			// Banner flecks keep the same start and end point, so they appear in place; the last
			// random value differs for each one.
			context.spriteLayer.append(1, startX, startY, startX, startY, 0, 0, 1000, 0, 29, RandomUtil.next(1000));	
		}
	}
	
	// lay out the tiles around the edge of the clip rect, then draw the board
	public final void drawBoardBorder(int xpos, int ypos, int clipWidth, int clipHeight, int tileHeight)
	{
		// The four corners 0, 10, 20 and 30 are squares of side tileHeight, inset one pixel:
		// bottom-right, bottom-left, top-left and top-right. Positions 1..9 run along the bottom
		// edge right to left, and the numbering continues clockwise.
		context.clipRect.set(xpos, ypos, clipWidth, clipHeight);
		
		slots[0].set(xpos + clipWidth-1-tileHeight, ypos + clipHeight-1-tileHeight, tileHeight, tileHeight);
		slots[10].set(xpos + 1, ypos + clipHeight-1-tileHeight, tileHeight, tileHeight);
		slots[20].set(xpos + 1, ypos + 1, tileHeight, tileHeight);
		slots[30].set(xpos + clipWidth-1-tileHeight, ypos + 1, tileHeight, tileHeight);

		// The space between two corners is split into 9 tiles in 16.16 fixed point, so rounding
		// never builds up. Example: 160 pixels give steps of 17.78, and tile widths come out as 18
		// or 19 including the +1 shared edge pixel.
		int xInc = ((clipWidth-tileHeight-tileHeight)<<16)/9;
		int xFix = (xpos+tileHeight)<<16;
  	
		for (int i = 1; i <= 9; ++i)
		{
			// Bottom-row slots count down (10-i), so slot 9 sits next to corner 10 on the left,
			// while the top row counts up from 21 beside corner 20.
			slots[10-i].set(xFix>>16, ypos + clipHeight-1-tileHeight, ((xFix+xInc)>>16) - (xFix>>16)+1, tileHeight);
			slots[20+i].set(xFix>>16, ypos + 1, ((xFix+xInc)>>16) - (xFix>>16)+1, tileHeight);
			xFix += xInc;
		}	 

		int yInc = ((clipHeight-tileHeight-tileHeight)<<16)/9;
		int yFix = (ypos+tileHeight)<<16;
  	
		for (int i = 1; i <= 9; ++i)
		{
			// The left column fills 19 down to 11 from top to bottom, so 11 sits next to corner
			// 10. The right column fills 31..39 from the top.
			slots[20-i].set(xpos + 1, yFix>>16, tileHeight, ((yFix+yInc)>>16) - (yFix>>16) + 1);
			slots[30+i].set(xpos + clipWidth-1-tileHeight, yFix>>16, tileHeight, ((yFix+yInc)>>16) - (yFix>>16) + 1);
			yFix += yInc;
		}

		// drawBoard reads the slots set above, so it must come after them.
		drawBoard();
	}

	public final void drawBoard()
	{
		Graphics g;
		
		g = context.graphics;
		// Shifting by minus the clip origin draws the board with its top-left at the origin of the
		// graphics context.
		g.translate(-context.clipRect.x, -context.clipRect.y);
		
		// The colour bar is 28% of the corner width and at least 4 pixels. Example: a 25-pixel
		// corner gives a 7-pixel bar, and appTop 18 is the offset for bars on the far edge.
		int aptop = (slots[20].w*28) / 100;
		if (aptop < 4) aptop = 4;

		int appTop = slots[20].w - aptop;
		
		g.drawRect(context.clipRect, 0); 
		
		for (int i = 0; i < 40; ++i)
		{
			Rect out = slots[i]; 
			
			// Types -2 and -3 get their own fills; every other tile is light green, or grey while
			// mortgaged.
			if (GameModel.getTileType(i) == -2)
				g.fillRect(out, 0, 0xc1e2f8);
			else if (GameModel.getTileType(i) == -3)
				g.fillRect(out, 0, 0xf0e7f1);
			else if (!GameModel.isMortgaged(i))
				g.fillRect(out, 0, 0xdaf0e0); 
			else
				g.fillRect(out, 0, 0xa0a0a0);
					
			// Types 1 to 8 are colour groups and index groupColors; only these get a bar and house
			// marks.
			if (GameModel.getTileType(i) > 0 && GameModel.getTileType(i) < 9)
			{ 	
				// draw the color bar of the group
				if (i > 0 && i < 10) 
				{
					// The bar is drawn on the edge facing the board centre: the top of bottom-row
					// tiles, the right side of the left column, the bottom of the top row and the
					// left side of the right column.
					tmpRect.set(out.x, out.y, out.w, aptop);
				}
				else if (i > 10 && i < 20)
				{
					tmpRect.set(out.x + appTop, out.y, aptop, out.h);
				}
				else if (i >  20 && i < 30)
				{
					tmpRect.set(out.x, out.y + appTop, out.w, aptop);
				}
				else if (i >  30 && i < 40)
				{
					tmpRect.set(out.x, out.y, aptop, out.h);
				}
				
				g.fillRect(tmpRect, 0, GameModel.groupColors[GameModel.getTileType(i)]);
				
				// draw full set ind 
				if (GameModel.getHouses(i) == GameModel.getMaxHouses()) 
				{
					// Positions 10..20 and 30..39 are the left and right columns, whose bars stand
					// upright, so the red full-set mark is halved in height there and in width
					// elsewhere. Either way it stays centred.
					if (i >= 10 && (i <= 20 || i >= 30))
					{
						tmpRect.y += (tmpRect.h>>2);
						tmpRect.h = (tmpRect.h>>1);
					}
					else
					{
						tmpRect.x += (tmpRect.w>>2);
						tmpRect.w = (tmpRect.w>>1);
					}
					g.fillRect(tmpRect, GameContext.color(0xf90000, 0),  0xf90000); 					
				}
				else
				{
					// Partial building is drawn as a green bar whose length is
					// houses/(maxHouses-1) of the colour bar. Example: with maxHouses 5 and 2
					// houses, it fills half the bar.
					if (GameModel.getHouses(i) > 0) 
					{
						tmpRect.set(tmpRect, 1, 1);
						if (i >= 10 && (i <= 20 || i >= 30))
						{
							tmpRect.h = (tmpRect.h*GameModel.getHouses(i))/(GameModel.getMaxHouses()-1);
							tmpRect.w -= 1;
							if (i < 20)
								tmpRect.x += 1; 
								
							g.fill(tmpRect, 0x39fe19);
							
							if (i < 20)
								g.drawLine(tmpRect.x+tmpRect.w-1, tmpRect.y, tmpRect.x+tmpRect.w-1, tmpRect.y+tmpRect.h-1, GameContext.color(0x39fe19, 0x808080));
							else
								g.drawLine(tmpRect.x, tmpRect.y, tmpRect.x, tmpRect.y+tmpRect.h-1, GameContext.color(0x39fe19, 0x808080)); 
							
							// One dark divider per house, at every houses-th fraction of the green
							// bar, marks off the individual houses.
							for (int b = 0; b < GameModel.getHouses(i); ++b)
								g.drawLine(tmpRect.x, tmpRect.y + ((tmpRect.h*(b+1))/GameModel.getHouses(i)), tmpRect.x+tmpRect.w-1, tmpRect.y + ((tmpRect.h*(b+1))/GameModel.getHouses(i)), GameContext.color(0x39fe19, 0)); 
						}
						else
						{
							tmpRect.w = (tmpRect.w*GameModel.getHouses(i))/(GameModel.getMaxHouses()-1);
							tmpRect.h -= 1; 
							if (i > 10)
								tmpRect.y += 1; 
					 			
							g.fill(tmpRect, 0x39fe19);
							
							if (i > 10)
								g.drawLine(tmpRect.x, tmpRect.y+tmpRect.h-1, tmpRect.x+tmpRect.w-1, tmpRect.y+tmpRect.h-1, GameContext.color(0x39fe19, 0x808080));
							else
								g.drawLine(tmpRect.x, tmpRect.y, tmpRect.x+tmpRect.w-1, tmpRect.y, GameContext.color(0x39fe19, 0x808080)); 
							
							for (int b = 0; b < GameModel.getHouses(i); ++b)
								g.drawLine(tmpRect.x + ((tmpRect.w*(b+1))/GameModel.getHouses(i)), tmpRect.y,  tmpRect.x + ((tmpRect.w*(b+1))/GameModel.getHouses(i)), tmpRect.y+tmpRect.h-1, GameContext.color(0x39fe19, 0)); 
						} 
					}
				}
				// The decorative lines are only drawn when appTop is at least 15, which leaves
				// room for them below the bar.
				if (appTop >= 15)
				{ 
					int dark = GameModel.isMortgaged(i) ? 8553090 : 0xb4b4b4;
					
					if (i > 0 && i < 10) 
					{ 
						g.drawLine(out.x + 3,     out.y + aptop+1, out.x + out.w - 4, out.y + aptop+1, dark); 
						g.drawLine(out.x + 4,     out.y + aptop+3, out.x + out.w - 5, out.y + aptop+3, dark); 
						g.drawLine(out.x + 3,     out.y + out.h-3, out.x + out.w - 4, out.y + out.h-3, dark);
					} 
					else if (i > 10 && i < 20)
					{
						g.drawLine(out.x + out.w-aptop-2, out.y + 3,     out.x + out.w-aptop-2, out.y + out.h - 4, dark);
						g.drawLine(out.x + out.w-aptop-4, out.y + 4,     out.x + out.w-aptop-4, out.y + out.h - 5, dark);
						g.drawLine(out.x + 2,     out.y + 3,     out.x + 2,     out.y + out.h - 4, dark);
						
					}
					else if (i >  20 && i < 30) 
					{
						g.drawLine(out.x + 3,     out.y + out.h-aptop-2, out.x + out.w - 4, out.y + out.h-aptop-2, dark);
						g.drawLine(out.x + 4,     out.y + out.h-aptop-4, out.x + out.w - 5, out.y + out.h-aptop-4, dark);
						g.drawLine(out.x + 3,     out.y + 2,             out.x + out.w - 4, out.y + 2, dark);
						
					}
					else if (i >  30 && i < 40)
					{
						g.drawLine(out.x + aptop+1, out.y + 3,     out.x + aptop+1, out.y + out.h - 4, dark);
						g.drawLine(out.x + aptop+3, out.y + 4,     out.x + aptop+3, out.y + out.h - 5, dark);
						g.drawLine(out.x + out.w-3, out.y + 3,     out.x + out.w-3, out.y + out.h - 4, dark);
					}
				}
			}
			
			// draw the name text
			if (GameModel.getTileType(i) < 1 || GameModel.getTileType(i) > 8)
			{
				// Tiles outside groups 1..8 get their name text, with the text style chosen by
				// board position.
				context.itemText.setStyle(i);
				
				// Text that fits is centred, except at position 10, where it is pushed to the
				// right edge and to the top; text that does not fit is centred anyway and clipped
				// to the tile.
				if (context.itemText.width() <= out.w && context.itemText.height() <= out.h)
				{
					if (i == 10)
						context.itemText.draw(g, out.x + ((out.w - context.itemText.width())-1),
												 out.y + 1);
					else	
						context.itemText.draw(g, out.x + ((out.w - context.itemText.width()) >> 1),
												 out.y + ((out.h - context.itemText.height()) >> 1));
				}
				else
				{
					// clip text that doesn't fit the tile
					g.save();
					// Clipping is saved and restored around the draw so later tiles are not
					// clipped to this one.
					g.clipTo(out);
					context.itemText.draw(g, out.x + ((out.w - context.itemText.width()) >> 1),
												 out.y + ((out.h - context.itemText.height()) >> 1));
					g.restore();
				}
			}
			
			// In state 24, tiles with a negative type that the current player does not own get a
			// badge.
			if (context.state == 24 && 
			    (GameModel.getOwner(i) != context.currentPlayer) &&   
				GameModel.getTileType(i) < 0)
			{
				GameContext.drawBadge(g, out);
			}
		}
		
		g.translate(0, 0);		
	}
	
	// format to JP version of $ amount
	public final Text formatMoney(int moneyAmt, boolean fixed)
	{	
		// Two single characters are taken from texts 420 and 421: the separator used from 10000
		// upward and the one used below that.
		Text amt = TextFactory.get(417, GameContext.textBuffers[0]); // amount currency
		String decamt = "";
		char decChar = TextFactory.get(420, GameContext.textBuffers[3]).toString().charAt(0); 
		char npChar = TextFactory.get(421, GameContext.textBuffers[3]).toString().charAt(0);
	
		// Finds the power of a thousand by dividing down from 10^9 until the amount reaches the
		// divisor. Example: 1234567 stops at 10^6 with power 1, so the suffix is text 425.
		int divisor = 1000000000;
		int power = 0;
		boolean negCheck = false;
		
		// Zero returns the currency-formatted number directly and skips the digit building, whose
		// trailing-zero trimming would otherwise remove every character.
		if (moneyAmt == 0) return amt.formatNumber(moneyAmt);
		if (moneyAmt < 0)
		{
			// The minus sign goes first in decamt and counts toward len2, so a negative amount
			// leaves one fewer slot for the 8-character limit.
			negCheck = true;
			moneyAmt *= -1;
		}
		
		// find the power of a thousand
		while (divisor > 1 && moneyAmt / divisor <= 0)
		{
			divisor /= 1000;
			power++;
		}
		
		Text poweramt;
		// The power suffix is only used from 10000 upward; smaller amounts show their plain
		// digits.
		if (moneyAmt >= 10000)
			poweramt = TextFactory.get(424 + power, GameContext.textBuffers[1]); // power text
		else
			poweramt = emptyText;
		
		// Moves back up one group of three, so the digits shown are the leading group plus what
		// follows; 1234567 now has 10^9 as its divisor.
		divisor *= 1000;
		
		int len2 = 0;
		if (negCheck)
		{
			decamt = new StringBuffer().append(decamt).append("-").toString();
			++len2; 
		}

		// trim, assume 4 chars
		int digitSep = 4;
		// Drops leading zero positions, counting down how many digits come before the separator.
		// Example: 1234567 ends at divisor 10^6 with one leading digit.
		while ((moneyAmt / divisor == 0) && divisor > 0)
		{
			divisor /= 10;
			--digitSep;
		}  
		
		// build the string
		int digitCount = 4;
		int rest = moneyAmt;
		// Emits four digits, adding the separator after the leading group and stopping early when
		// 8 characters are reached. For 1234567 this builds "1" + separator + "234"; a divisor
		// that reaches 0 adds zeros.
		do
		{
			int digit;
			if (divisor != 0)
			{
				digit = rest / divisor;
				rest %= divisor;
			}
			else
			{
				digit = 0;
			}
			decamt = new StringBuffer().append(decamt).append(digit).toString();
			divisor /= 10; ++len2; --digitSep; --digitCount;
							
			if (digitSep == 0)
			{
				if (moneyAmt >= 10000) 
				{
					decamt = new StringBuffer().append(decamt).append(decChar).toString(); 
				}
				else
				{
					decamt = new StringBuffer().append(decamt).append(npChar).toString();
				}
				++len2;
			}	
		}
		while (digitCount > 0 && len2 < 8);
		
		// Trims trailing zeros and a dangling separator for every amount under 1000, and for fixed
		// amounts from 10000 up; 1000..9999 keep all their digits. Example: 500 builds "500", a
		// separator and "0", and trims back to "500".
		if ((fixed || moneyAmt < 1000) && (moneyAmt < 1000 || moneyAmt >= 10000))
		{
			while ((len2 > 0) && decamt.charAt(len2-1) == '0')
			{
				--len2;
			}
			
			// if there is a trailing decimal, chop that off too
			if (decamt.charAt(len2-1) == decChar || decamt.charAt(len2-1) == npChar) --len2;
			decamt = decamt.substring(0, len2);
		}

		// The result comes from template 434 with currency, digits and suffix; msgArgs is shared
		// context state, overwritten on every call.
		Text amtFormat = TextFactory.get(434, GameContext.textBuffers[2]);
		context.msgArgs[0] = amt;
		context.msgArgs[1] = new Text(decamt);
		context.msgArgs[2] = poweramt;
		
		return amtFormat.format(context.msgArgs);
	}
	
	public final Text formatMoneyField(int moneyAmt, int len)
	{
		// Always uses fixed mode, so trailing zeros are trimmed as described in formatMoney.
		return formatMoney(moneyAmt, true);		
	}

	public final void buildMenu()
	{
		// Text 270 heads the menu; each addButton pairs a text id with the command the panel
		// reports back.
		addCommand(270);
		panel.setSelection(0);
		// A finished game offers only its three end-game buttons, plus the common ones added at
		// the end.
		if (GameModel.isGameOver())
		{
			addButton(80, 8);
			addButton(90, 19);
			addButton(91, 21);
		}
		else if (GameModel.getCurrentPlayer().mayRoll && (!GameModel.getCurrentPlayer().isHuman() || !GameModel.getCurrentPlayer().isInJail()))
		{
			// A broke player who may roll gets buttons 69 and 70, with the selection moved to
			// index 1; otherwise just 72.
			if (GameModel.getCurrentPlayer().isBroke())
			{
				addButton(69, 1);
				addButton(70, 27);
				panel.setSelection(1);
			}
			else
				addButton(72, 1);
		}
		else
		{
			// A jailed human who may roll, and who can still pay 50 or mortgage, matches the outer
			// test but not the inner one. That player gets neither these buttons nor button 71.
			if ((GameModel.getCurrentPlayer().isHuman() && GameModel.getCurrentPlayer().isInJail() && GameModel.getCurrentPlayer().mayRoll) ||
				GameModel.getCurrentPlayer().isBroke())
			{
				if (GameModel.getCurrentPlayer().isBroke() ||
					(GameModel.getCurrentPlayer().isHuman() && GameModel.getCurrentPlayer().isInJail() 
					&& GameModel.getCurrentPlayer().mayRoll
					&& !GameModel.getCurrentPlayer().canMortgage()
					&& GameModel.getCurrentPlayer().cash < 50))
				{
					addButton(69, 1);
					addButton(70, 27);
					panel.setSelection(1);
				}
			}
			else addButton(71, 0);
		
			// Only humans get the mortgage button (74), and only when canMortgage allows it;
			// button 73 is added for every human.
			if (GameModel.getCurrentPlayer().isHuman() && GameModel.getCurrentPlayer().canMortgage())
				addButton(74, 3);
			
			if (GameModel.getCurrentPlayer().isHuman())
				addButton(73, 2);
		}

		addButton(75, 4);
		addButton(76, 5); // map
		
		// Buttons 75 and 76 always appear; 441 needs context.hasExtra.
		if (context.hasExtra)
			addButton(441, 256);
		
		panel.setColors(0x6D256D, 0x4EBD75);
		panel.selectedColor = 0xff00ff;
		panel.setMode(1);
		panel.show(0);
	}
	
	public final void showTileInfo(int pos, boolean full)
	{  
		// show location info here
		addLabel(292 + pos, -1, 64);
		
		// Group tiles colour the panel text with their group colour; other tiles with a positive
		// type use white.
		if (GameModel.getTileType(pos) >= 1 && GameModel.getTileType(pos) <= 8)
			panel.textColor = GameModel.groupColors[GameModel.getTileType(pos)];
		else if (GameModel.getTileType(pos) > 0)
			panel.textColor = 0xffffff;
		
		// Type 10 shows a base price and three rent levels. In full mode a level is shown only
		// when it equals the current rent level and its rent matches the tile's rent value.
		if (GameModel.getTileType(pos) == 10)
		{
			addLabel(435, -1, 32);
			
			context.msg = TextFactory.getText(399);
			context.msg = context.msg.append(TextFactory.get(277, GameContext.textBuffers[0]));
			context.msg = context.msg.append(formatMoney(GameModel.getPrice(pos, 0), true));
			
			addTextAt(context.msg, -1, 288);
			
			// show upcoming rents
			for (int i = 0; i < 3; ++i)
			{
				// Example: at rent level 2, only i = 1 passes, showing text 405 with price index
				// 2.
				if (!full || (i + 1 == GameModel.getRentLevel(pos) && GameModel.getRentValue(pos) == GameModel.getPrice(pos, i+1)))
				{
					context.msg = TextFactory.getText(404 + i);
					context.msg = context.msg.append(TextFactory.get(277, GameContext.textBuffers[0]));
					context.msg = context.msg.append(formatMoney(GameModel.getPrice(pos, i + 1), true));
					addTextAt(context.msg, -1, 288);
				}
			}
		}
		else if (GameModel.getTileType(pos) == 11)
		{
			// Type 11 shows both labels normally; in full mode it shows 414 when all type-11 tiles
			// have one owner and 413 otherwise.
			if (!full || !GameModel.isOwnedAll(11))
				addLabel(413, -1, 32);
			
			if (!full || GameModel.isOwnedAll(11))
				addLabel(414, -1, 32);
		} 
		else
		{
			// show buy price
			context.msg = TextFactory.concat(TextFactory.getText(399), formatMoney(GameModel.getPrice(pos, 0), true));
			addTextAt(context.msg, -1, 32);
			
			// show upcoming rents
			for (int i = 0; i < 4; ++i)
			{
				// In full mode only the row for the current house count is shown. Example: 3
				// houses shows i = 2, text 402 and getPrice(pos, 3).
				if (!full || i == GameModel.getHouses(pos)-1)
				{
					context.msg = TextFactory.getText(400 + i);
					context.msg = context.msg.append(TextFactory.getText(277));
					context.msg = context.msg.append(formatMoney(GameModel.getPrice(pos, i + 1), true));
					addTextAt(context.msg, -1, 288);
				}
			}
			
			// show hotel price
			if (!full || GameModel.getMaxHouses() == GameModel.getHouses(pos))
			{
				// The price at index 5 is labelled with text 407 and shown in full mode only once
				// the house count reaches maxHouses.
				context.msg = TextFactory.concat(TextFactory.getText(407), formatMoney(GameModel.getPrice(pos, 5), true));
				addTextAt(context.msg, -1, 32);
			}
		}
		
		// Full mode ends with the owner's piece label and returns before setMode and show, so
		// showing the panel is left to the caller.
		if (full)
		{
			// show owner
			addLabel(415, -1, 32);	
			// getOwner(pos) is used directly as a player index here.
			addLabel(256 + GameModel.getPlayer(GameModel.getOwner(pos)).pieceId, -1, 128);
			return;
		}
		
		// show rent
		context.msg = TextFactory.concat(TextFactory.getText(408), formatMoney(GameModel.getRentValue(pos), true));
		// The non-full view continues with the current rent, house costs for groups, and tile
		// value, then shows the panel.
		addTextAt(context.msg, -1, 32);

		if (GameModel.getTileType(pos) >= 1 && GameModel.getTileType(pos) <= 8)
		{
			context.msg = TextFactory.concat(TextFactory.getText(409), formatMoney(GameModel.getHousePrice(pos), true));
			addTextAt(context.msg, -1, 32);
			
			context.msg = TextFactory.concat(TextFactory.getText(410), formatMoney(GameModel.getHousePrice(pos), true));
			context.msg = TextFactory.concat(context.msg,  TextFactory.getText(411));
			addTextAt(context.msg, -1, 32);
		}

		// show tile value
		context.msg = TextFactory.concat(TextFactory.getText(412), formatMoney(GameModel.getTileValue(pos), true));
		addTextAt(context.msg, -1, 128);
		
		panel.setMode(1);
		panel.show(0);
	}
	
	public final void showTipMessage(int player)
	{
		// The player's name is text 272 + player; text 8 closes the message.
		addLabel(172, -1, 2);
		addCommand(173);
		
		// player name
		addCommand(272 + player);
		addCommand(8);		
	}
	
	public final void moveCursor(int dir)
	{
		// Cursor positions 0..39 are the left half of the trade screen and 40..79 the right half,
		// with the same slots moved over by half the screen width.
		int anchor = context.cursorPos % 40;
		
		// compute center of current pos rect, we measure dist to this
		int startX = slots[anchor].x + (slots[anchor].w>>1);
		int startY = slots[anchor].y + (slots[anchor].h>>1);

		// compute clipping rect
		switch (dir)
		{
		case 0:
			// Direction 0 searches the full-width band above the anchor tile, 1 the band below, 2
			// the area to its left within its row height, and 3 the area to its right.
			context.clip.set(0,0,screenWidth,slots[anchor].y);
			break;
		case 1:
			context.clip.set(0,slots[anchor].y+slots[anchor].h,screenWidth,screenHeight-slots[anchor].y-slots[anchor].h);
			break;
		case 2:
			context.clip.set(0,slots[anchor].y,slots[anchor].x,slots[anchor].h);
			break;
		case 3:
			context.clip.set(slots[anchor].x+slots[anchor].w,slots[anchor].y,screenWidth-slots[anchor].x-slots[anchor].w,slots[anchor].h);
			break;
		default:
			break;
		}
		
		// On the right half, left (2) widens the area by half a screen to take in the left half.
		// Right (3) shifts the area over, so its right edge is again the screen edge.
		if (context.cursorPos >= 40)
		{
			startX += (screenWidth>>1); // work on right half
			if (dir != 0 && dir != 1)
			{
				if (dir == 2)
				{
					context.clip.w += (screenWidth>>1);
				}
				else
				{
					context.clip.x += (screenWidth>>1);
					context.clip.w -= (screenWidth>>1);
				}
			}
			else
			{
				context.clip.x += 0; 
			}
		}
		
		// Width and height are kept at least 1 so the containment test always gets a non-empty
		// area.
		context.clip.w = Math.max(context.clip.w, 1);
		context.clip.h = Math.max(context.clip.h, 1);
		
		// Only candidates whose squared centre distance is below the screen area can win. If none
		// qualifies, the cursor stays where it is.
		int bestDist = screenWidth * screenHeight;
		int bestPos = context.cursorPos;
		
		// scan for new position
		for (int pos = 0; pos < 80; ++pos)
		{
			// The scan covers both halves, 0..79, and each one reuses slot pos % 40.
			if (pos == context.cursorPos) continue;
			
			int loc = pos;
			
			// get location, looping around
			Rect out = slots[loc%40];
			
			// Each side skips the other half's copies of positions 0 and 10, so the cursor only
			// reaches its own side's two buttons.
			if (context.side == 0 && (loc == 40 || loc == 50)) continue;
			if (context.side == 1 && (loc == 0 || loc == 10)) continue;
			
			tmpRect.set(out);
			// layoutBoard parks unused tiles at (-1,-1) with size 0; widening them to 1x1 still
			// leaves them at x -1, to the left of the screen.
			tmpRect.w = Math.max(tmpRect.w, 1);
			tmpRect.h = Math.max(tmpRect.h, 1);
				
			if (loc >= 40) tmpRect.x += (screenWidth>>1);
			
			// only search tiles in the direction's clip rect
			if (context.clip.contains(tmpRect))
			{
				int centx = out.x + (out.w>>1); 
				if (loc >= 40) centx += (screenWidth>>1); 
				int centy = out.y + (out.h>>1);
				int dist;
		
				// Squared Euclidean distance between centres; the nearest tile in the search area
				// wins, and on a tie the first found is kept.
				if ((dist = (centx-startX)*(centx-startX) + (centy-startY)*(centy-startY)) < bestDist)
				{ 
					bestDist = dist;
					bestPos = loc;
				}
			}
		}	
		// With autoMove set, landing on position 10 is refused and the cursor keeps its old
		// position.
		if (context.autoMove && bestPos == 10) 
		{
			bestPos = context.cursorPos;
		}
		
		context.cursorPos = bestPos;
	}
	
	// fix the rectangles for the current screen size
	public final void layoutBoard()
	{ 
		// The top reserve is two tile widths plus padding and a text line; the bottom reserve
		// holds the tile row and the two text lines for slots 0 and 10.
		int outTop = ((context.tileWidth + 2)<<1) + context.font.lineHeight;
		int slotHeight = context.tileHeight + 6 + (context.font.lineHeight<<1) + 2;
		
		int clipHeight = screenHeight - outTop - slotHeight - 3 - 3;
		int clipWidth = (screenWidth>>1) - 3 - 3;

	  	// Rows take 5.5 box heights, plus 5 pixels. Boxes are 12:17 wide to high. Example:
	  	// clipHeight 170 gives boxHeight 30 and boxWidth 21.
	  	int boxHeight = ((clipHeight - 5)*10) / 55;
	  	int boxWidth = (boxHeight*12)/17;
	  	
	  	// If six boxes and their gaps exceed the half-screen width, the width limits the size.
	  	// Example: clipWidth 114 gives boxWidth 17 and boxHeight 24.
	  	if (boxWidth > ((clipWidth - 4 - 5)/6))
		{
			boxWidth = ((clipWidth - 4 - 5)/6);
			boxHeight = (boxWidth*17)/12;
		}
	 
	  	// Leftover height is shared between the rows as vgap. Continuing the example, 170 - 5 -
	  	// 132 = 33 gives a gap of 6.
	  	int maxGap = clipHeight - 5 - (boxHeight*55)/10;
	  	int vgap = Math.max(maxGap / 5, 0);

	  	// A row holds six boxes plus 9 pixels of gaps. px1 and px2 split that width around the
	  	// quarter-screen line, which is the centre of each half.
	  	int rowWidth = (boxWidth<<2) + (boxWidth<<1) + 4 + 5;
		int x1 = 1;
		int x2 = 0;
		
		int px1 = 2 + rowWidth - (rowWidth>>1);
	 	int px2 = 3 + (rowWidth>>1);
	 
		// layout the colored
		for (int i = 0; i < 40; ++i)
		{
			Rect out = slots[i];
			
			if (GameModel.getTileType(i) >= 1 && GameModel.getTileType(i) <= 8)
			{
				// Group members are placed in board order; the column counter resets each time the
				// group type changes, so a group's tiles take columns 0, 1, 2.
				if (GameModel.getTileType(i) != x1)
				{
					x1 = GameModel.getTileType(i);
					x2 = 0;
				}
				
				// Odd groups start at the left of the row; even groups are placed from the right
				// end of the row. Groups 1 and 2 share row 0, 3 and 4 row 1, and so on.
				if ((x1 % 2) != 0)
				{
					out.set((screenWidth>>2) - px1 + x2*(boxWidth+1), outTop + ((x1-1)>>1)*(boxHeight+1+vgap) + 3, boxWidth, boxHeight);
				}
				else
				{
					out.set((screenWidth>>2) + px2 - (3 - x2)*(boxWidth+1), outTop + ((x1-1)>>1)*(boxHeight+1+vgap) + 3, boxWidth, boxHeight);
				}
				
				++x2;
			}
			else
			{
				// Non-group tiles are hidden at (-1,-1,0,0), and the loops below bring back only
				// types 10 and 11 and slots 7, 22, 0 and 10.
				out.set(-1, -1, 0, 0);
			}
		}
		
		// Row 4 holds type-10 tiles from the left and type-11 tiles from the right.
		x2 = 0;
		for (int i = 0; i < 40; ++i)
		{
			if (GameModel.getTileType(i) == 10)
			{
				slots[i].set((screenWidth>>2) - px1 + x2*(boxWidth+1), outTop + 4*(boxHeight+1+vgap) + 3, boxWidth, boxHeight);
				++x2;
			}
		}
		x2 = 0;
		for (int i = 0; i < 40; ++i)
		{
			if (GameModel.getTileType(i) == 11)
			{
				slots[i].set((screenWidth>>2) + px2 - (2 - x2)*(boxWidth+1), outTop + 4*(boxHeight+1+vgap) + 3, boxWidth, boxHeight);
				++x2;
			}
		}
		
		// Slots 7 and 22 become half-height boxes either side of the centre; tryToggleOwnership
		// uses exactly these positions for its two toggles.
		x2 = (boxWidth*3)>>1;
		int rowY = outTop + 5*(boxHeight+1+vgap) + 3;
		slots[7].set((screenWidth>>2) - 5 - x2, rowY, x2, boxHeight>>1);
		slots[22].set((screenWidth>>2) + 5, rowY, x2, boxHeight>>1);
		
		x2 = (screenWidth>>1) - 6;
		int x3 = context.font.lineHeight;
		
		// Slots 0 and 10 become two full-width text rows near the bottom; handleBoardKey uses them
		// as the offer button (0) and the clear or cancel button (10).
		slots[0].set(3, screenHeight - context.tileHeight - ((context.font.lineHeight + 2)<<1) - 2, x2, x3);
		slots[10].set(3, screenHeight - context.tileHeight - (context.font.lineHeight + 2) - 2, x2, x3);
				
		drawTiles();
	}
	
	public final void drawTiles()
	{
		Graphics g = context.graphics;
		// Each half belongs to one trade partner, playerIds[0] on the left and playerIds[1] on the
		// right, and is tinted with that player's colour.
		for (int i = 0; i < 2; ++i)
		{
			// fill color half
			context.clipRect.set((screenWidth>>1)*i, 0, (screenWidth>>1)*(i+1), screenHeight);
			g.fill(context.clipRect, GameContext.color(GameModel.playerColors[context.playerIds[i]], 0x808080));
			g.drawLine((screenWidth>>1)*i, 0, (screenWidth>>1)*i, screenHeight, GameContext.color(GameModel.playerColors[context.playerIds[i]], 0));
			g.drawLine((screenWidth>>1)*(i+1)-1, 0, (screenWidth>>1)*(i+1)-1, screenHeight, GameContext.color(GameModel.playerColors[context.playerIds[i]], 0));
			
			// The translation moves each half into place horizontally and shifts the layout up by
			// slot 1's y position.
			g.translate((screenWidth>>1)*i, -slots[1].y);
		
			for (int x = 0; x < 40; ++x)
			{
				// Tiles are marked owned when the half's player owns them; the cursor tile is
				// flagged by comparing with cursorPos - i*40, so values 40..79 address the right
				// half.
				if (GameModel.getTileType(x) > 0)
					drawTile(g, slots[x], x, GameModel.getOwner(x) == context.playerIds[i], x == context.cursorPos - i*40);
			}
		}
	}
	
	public final void drawTile(Graphics g, Rect out, int pos, boolean owner, boolean dimmed)
	{
		// The colour bar is 28% of the tile height, limited to the range 4..out.h.
		int cut = (out.h*28) / 100;
		// A value is drawn from the random generator before seeding with 0. The stripes are then
		// identical every frame, and reseeding with that value at the end lets other code continue
		// with a varying sequence.
		int backup = RandomUtil.next(65536);
		
		// fixed seed so the stripes look the same every frame
		RandomUtil.seed(0);
		
		if (cut < 4) cut = 4;
		if (cut > out.h) cut = out.h;
			
		// Owned tiles are white, or grey when mortgaged; tiles the half's player does not own get
		// a blended dark fill.
		if (owner)
		{
			if (GameModel.isMortgaged(pos))
				g.fillRect(out, 0, 0xa0a0a0);
			else 
				g.fillRect(out, 0, 0xffffff);
		}
		else
		{
			g.fillRect(out, 0, GameContext.color(0, 0x808080));
		}
		
		// When dimmed is set (drawTiles passes it for the cursor tile), a 2-pixel yellow frame is
		// drawn around the tile.
		if (dimmed)
		{
			context.drawFrame(g, out, 2, 0xffea00, GameContext.color(0, 0xffea00)); 
		}
		
		if (GameModel.getTileType(pos) >= 1 && GameModel.getTileType(pos) <= 8)
		{ 	
			tmpRect.set(out.x, out.y, out.w, cut);

			if (owner)
			{
				// A mortgaged owned tile shows a thin black strip, 2 pixels high and inset 2,
				// instead of its group colour.
				if (GameModel.isMortgaged(pos))
				{
					tmpRect.y = out.y + 2;
					tmpRect.h = 2;
					tmpRect.x += 2;
					tmpRect.w -= 4;
					g.fill(tmpRect, 0);
				}
				else
				{
					g.fillRect(tmpRect, 0, GameModel.groupColors[GameModel.getTileType(pos)]);
				}
			}
			else
			{
				g.fillRect(tmpRect, 0, GameContext.color(0, GameModel.groupColors[GameModel.getTileType(pos)]));
			}
			
			// draw random stripes
			if (owner) for (int i = out.y+out.h-3; i > out.y + cut+1; i -= 2)
			{
				// The stripes run every 2 pixels below the bar, each with a random width centred
				// in the tile; they are drawn only for owned tiles.
				int w = RandomUtil.next(out.w-4);
				g.drawLine(out.x + ((out.w-w)>>1), i, 
						   out.x + out.w - ((out.w-w)>>1) - 1, i, 0x808080);
			}
		}
		else if (GameModel.getTileType(pos) == 10)
		{	
			// Type 10 uses icon styles 13 and 14; type 11 uses 15 and 16 at position 12 and 17 and
			// 18 elsewhere, with the owned variant first in each pair.
			if (owner) context.iconText.setStyle(13);
			else context.iconText.setStyle(14);
			context.iconText.draw(g, out.x + ((out.w - context.iconText.width()) >> 1), 
									 out.y + ((out.h- context.iconText.height()) >> 1));
		}
		else if (GameModel.getTileType(pos) == 11)
		{
			if (pos == 12)
			{
				if (owner)
					context.iconText.setStyle(15);
				else
					context.iconText.setStyle(16);
			}
			else
			{
				if (owner)
					context.iconText.setStyle(17);
				else
					context.iconText.setStyle(18);
			}
							
			context.iconText.draw(g, out.x + ((out.w - context.iconText.width()) >> 1), 
									 out.y + ((out.h - context.iconText.height()) >> 1));				
		}
		
		// Restores the random sequence from the value drawn before seeding with 0.
		RandomUtil.seed(backup);
	}
	
	public final void advanceScreen(int state) throws IOException
	{
		// Set only by the reset request (menu item 9), so the rules menu keeps the defaults from
		// setItem instead of reloading model values.
		boolean modeInit = false;
		
		TextFactory.currentImage = null;
		
		// The current menu's values are applied to the model before the state change; a negative
		// menuState skips this, which is how handleKey backs out without applying anything.
		if (context.menuState >= 0)
		{
			if (context.menuState == 0)
			{
				// Setting the count first lets the getPlayer calls below reach up to four slots.
				GameModel.setPlayerCount(2 + context.menuItems[0][3]);

				// make sure players have a piece
				int playerCount = 0, humans = 0;
				
				// Rows 1, 3, 5 and 7 hold a player type: 0 for none, 1 for human, 2 and up for a
				// computer at level type-2. Rows 2, 4, 6 and 8 hold piece ids. Active players are
				// packed into consecutive indices.
				for (int i = 0; i < 4; ++i)
				{
					if (context.menuItems[1 + i*2][3] != 0)
					{
						GameModel.getPlayer(playerCount).pieceId = context.menuItems[2 + i*2][3];
						GameModel.getPlayer(playerCount).setHuman(context.menuItems[1 + i*2][3] == 1);
						
						// Type 1 marks the player as human, at level 0. Higher types store type-2
						// through setLevel.
						GameModel.getPlayer(playerCount).setLevel((context.menuItems[1 + i*2][3] == 1) ? 0 : context.menuItems[1 + i*2][3] - 2);
						
						if (GameModel.getPlayer(playerCount).human)
							++humans;
							
						++playerCount;
					}
				}
				
				int failMsg = -1;
				
				// At least two players are needed, and at least one must be human.
				if (playerCount < 2) 
				{
					failMsg = 108;
				}
				else if (humans < 1) 
				{
					failMsg = 107;
				}
				// On failure the error message is shown and menuState is left unchanged.
				if (failMsg >= 0) {
					addCommand(105);
					addCommand(failMsg);
					addCommand(8);
					context.dirty = true;
					return;
				}
				
				GameModel.setPlayerCount(playerCount);
			}
			else if (context.menuState == 1)
			{
				// Item 9 rebuilds the rules menu with its defaults; the state passed in is
				// replaced by 1.
				if (context.menuItem == 9)
				{
					modeInit = true;
					state = 1;
				}
				else
				{
					// A forward move is ignored unless item 8 is selected; going back still
					// applies the values.
					if (context.menuItem != 8 && state > context.menuState)
						return;
					
					GameModel.setAuctionMode(context.menuItems[0][3]);
					// The houses that make a hotel are taken from both the current value and the text
					// field of row 1, plus 1.
					GameModel.setMaxHouses(context.menuItems[1][3] + context.menuItems[1][1] + 1);
					
					switch (context.menuItems[2][3])
					{
					// Bonus mapping: 0 gives 0, 1 gives -1, and n of 2 or more gives 250*(n-1). So
					// 2, 3 and 4 give 250, 500 and 750, which the code at 1164 reverses.
					case 0: GameModel.setBonus(0); break; 
					case 1: GameModel.setBonus(-1); break;
					default: GameModel.setBonus(250 * (context.menuItems[2][3] - 1)); break;
					}
									
					// Starting money is 500*(v+1): 500 for v = 0 up to 2000 for v = 3; 1179
					// reverses it.
					GameModel.setStartingMoney(500 * (context.menuItems[3][3] + 1));
					
					// Salary doubles per step: 0, 100, 200 and 400 for values 0 to 3.
					int rate = context.menuItems[4][3];
					if (rate == 0) GameModel.setSalary(0);
					else GameModel.setSalary(100<<(rate-1)); 
					
					GameModel.setSound(context.menuItems[5][3] != 0);
					// Speed is stored as twice the menu value and read back halved at 1189.
					GameModel.setSpeed(context.menuItems[6][3] * 2);
					GameModel.setAuto(context.menuItems[7][3] != 0);
				} 
			}
		}
		
		// Moving on to the dice roll requires distinct pieces; a clash shows message 106 and sets
		// state to 0, so the player menu is rebuilt.
		if (context.menuState == 0 && state == 2)
		{
			for (int i = 1; i < GameModel.getPlayerCount(); ++i)
				for (int y = 0; y < i; ++y)
				{
					if (context.menuItems[2+i*2][3] == context.menuItems[2+y*2][3]) 
					{
						// choose two different pieces
						this.panel.reset();
						addCommand(105);
						addCommand(106);
						addCommand(8);
						context.dirty = true;
						state = 0;
						break;
					}
				}
		}

		// update into the new state
		context.menuState = state;
		
		// A negative state leaves setup for screen 2.
		if (context.menuState < 0)
		{
			context.setScreen(2); 
			return;
		}
		
		// The player menu has a header row, four pairs of type row (5 values) and piece row (12
		// values), and row 9 with text 102. The type value shown is 1 for humans and level+2 for
		// computers.
		if (context.menuState == 0)
		{
			clearItems();

			addItem(-2, 101, 1, 0, false);
			for (int i = 0; i < 4; ++i)
			{
				if (i >= GameModel.getPlayerCount())
					addItem(-2, 119, 5, 0, false);
				else 
					addItem(-2, 119, 5, 1 + (GameModel.getPlayer(i).human ? 0 : GameModel.getPlayer(i).level + 1), false);

				addItem(-2, 256, 12, GameModel.getPlayer(i).pieceId, false);
			}
			addItem(-2, 102, 1, 0, false);
			
			// Soft keys are set after the items; setSoftKeys ends each branch before the return.
			context.setSoftKeys(283, 281);
			return;
		}
		if (context.menuState == 2)
		{
			// Re-rolls a player's dice while their sum matches any other player's stored sum,
			// leaving the dice in rows 10..13.
			for (int i = 0; i < GameModel.getPlayerCount(); ++i)
			{
				boolean unique = true;
				
				// keep rolling while the sum matches another player's
				while (unique)
				{ 
					unique = false;
					GameModel.rollDice(false);
					context.menuItems[10 + i][0] = GameModel.getDie(0);
					context.menuItems[10 + i][1] = GameModel.getDie(1); 
					
					for (int y = 0; y < GameModel.getPlayerCount(); ++y)
					{
						if (y != i && (context.menuItems[10 + i][0] + context.menuItems[10 + i][1]) == (context.menuItems[10 + y][0] + context.menuItems[10 + y][1]))
						{
							unique = true;
						}
					}
				}
			}
			
			// find the best player
			context.menuItems[14][0] = -1;
			
			// Row 14 holds the best sum and its player index, starting at -1 so any roll wins. The
			// sums differ, so one player leads.
			for (int i = 0; i < GameModel.getPlayerCount(); ++i)
			{
				if ((context.menuItems[10 + i][0] + context.menuItems[10 + i][1]) > context.menuItems[14][0])
				{
					context.menuItems[14][0] = (context.menuItems[10 + i][0] + context.menuItems[10 + i][1]);
					context.menuItems[14][1] = i;
				}
			}
			
			GameModel.setTurnPlayer(context.menuItems[14][1]);
			// Allows one second per player, in context timer units, on the dice result screen.
			context.timer = 1000 * GameModel.getPlayerCount();
			context.setSoftKeys(-1, 282);
			return;
		}
		if (context.menuState == 3)
		{
			context.setSoftKeys(-1, 282);
			return;
		}
		// Rows 0..7 are selectors with max values 3, 2, 5, 4, 4, 2, 3 and 2. Rows 8, 9 and 10 have
		// max 1 and act as buttons: continue, reset to defaults, and icon picker.
		if (context.menuState == 1)
		{
			clearItems();
	
			setItem(0, 92, 128, 3, 2, false);
			setItem(1, 93, 3, 2, 1, true);
			setItem(2, 94, 131, 5, 0, false);
			setItem(3, 95, 136, 4, 2, false);
			setItem(4, 96, 140, 4, 2, false);
			setItem(5, 98, 144, 2, 0, false);
			setItem(6, 97, 146, 3, 0, false);
			setItem(7, 99, 124, 2, 1, false); 
			setItem(8, -2, 88, 1, 0, false); 
			setItem(9, -2, 100, 1, 0, false); 
			setItem(10, -2, 446, 1, 0, false);

			context.setSoftKeys(287, -1);
			
			// initialize settings from the model
			if (!modeInit)
			{
				// Loads the menu from the current model so the menu reflects existing settings;
				// auction modes above 1 all show as 2.
				int mode;
				if (GameModel.getAuctionMode() == 0)
					mode = 0;
				else if (GameModel.getAuctionMode() == 1)
					mode = 1;
				else
					mode = 2;
				
				context.menuItems[0][3] = mode;
				
				int count;
				// setItem puts 3 in row 1's text field, so value 0 gives 0+3+1 = 4 houses at 1008
				// and value 1 gives 5, matching this inverse.
				if (GameModel.getMaxHouses() == 4)
					count = 0;
				else
					count = 1;
				context.menuItems[1][3] = count;
				
				int bonus;
				if (GameModel.getBonus() == -1)
					bonus = 1;
				else if (GameModel.getBonusAmount() == 250)
					bonus = 2;
				else if (GameModel.getBonusAmount() == 500)
					bonus = 3;
				else if (GameModel.getBonusAmount() == 750)
					bonus = 4;
				else
					bonus = 0;
				
				context.menuItems[2][3] = bonus;
					
				new StringBuffer().append("starting money is ").append(GameModel.getStartingMoney()).append(" and val is ").append((GameModel.getStartingMoney()/500)-1).toString();
				context.menuItems[3][3] = (GameModel.getStartingMoney()/500)-1;
				
				// Any salary other than 0, 100 and 400 maps to 2, the value for 200.
				int rate;
				if (GameModel.getSalary() == 0) rate = 0;
				else if (GameModel.getSalary() == 100) rate = 1;
				else if (GameModel.getSalary() == 400) rate = 3;
				else rate = 2;
				context.menuItems[4][3] = rate;

				context.menuItems[5][3] = GameModel.hasSound() ? 1 : 0;
				context.menuItems[6][3] = GameModel.getSpeed()/2;
				context.menuItems[7][3] = !GameModel.isAuto() ? 0 : 1;
				return;
			}
			
			// After a reset the selection moves to row 9, the reset button itself.
			context.menuItem = 9;
			context.setSoftKeys(287, 281);
			return;
		}
		
		// States 4 and above leave setup for screen 9.
		context.setScreen(9);
	}
	
	// act on the menu key
	public final void handleKey(int msgType, int key) throws IOException
	{
		// While the icon picker is active, key 13 returns to screen 7 and every other key goes to
		// handleSoftKey.
		if (context.state == 47)
		{
			if (key == 13) 
			{
				context.setScreen(7);
				return;
			}
			handleSoftKey(key);
			return;
		}
		
		switch (key)
		{
		case 1:
		case 14:
			// On the player menu, fire on row 0 continues to the dice roll (state 2), and fire on
			// row 9 opens the rules menu.
			if (context.menuState == 0)
			{
				if (context.menuItem == 0)
				{
					advanceScreen(2);
					return;
				}
				if (context.menuItem == 9)
				{
					advanceScreen(1);
					return;
				}
				break;
			}
			// Fire on the dice result moves to state 3 and clears the timer; fire in state 3 moves
			// on to state 4.
			if (context.menuState == 2)
			{
				advanceScreen(3);
				context.timer = 0;
				return;
			}
			if (context.menuState == 3)
			{
				advanceScreen(4);
				return;
			}
			if (context.menuState == 1)
			{
				if (context.menuItem == 8)
				{
					advanceScreen(0);
					return;
				}
				if (context.menuItem == 9)
				{
					advanceScreen(1);
					return;
				}
				if (context.menuItem == 10)
				{ 
					iconFromSetup = 1; 
					context.setScreen(47);
					return;
				}
			}
			break;
		case 13:
			// Setting menuState to -1 first makes advanceScreen skip applying the menu. Backing
			// from the rules menu then rebuilds the player menu, and backing from the player menu
			// leaves setup.
			if (context.menuState < 2)
			{
				int cur = context.menuState;
				context.menuState = -1;
				advanceScreen(cur-1);
			}
			
			if (context.menuState < 0)
			{
				context.setScreen(2);
				return;
			}
			// In states 2 and above, back does the same as fire.
			if (context.menuState >= 2)
			{
				handleKey(msgType, 14);
				return;
			}		
			break;
		default:
			if (context.menuState < 2)
			{
				// On the player menu, a piece row (even index) whose type row above holds 0 is
				// skipped by moving a second time in the same direction.
				navigateMenu(key);
				
				// skip disabled rows
				if (context.menuState == 0 && context.menuItem > 0 && (context.menuItem & 1) == 0 && context.menuItems[context.menuItem-1][3] == 0)
				{
					navigateMenu(key);
				}
			}
			break;
		}
	}

	// utility methods here
	public final void clearItems()
	{
		// Marks all 16 rows empty with id -1 and clears the selection, so the next addItem or
		// setItem chooses one.
		for (int i = 0; i < 16; ++i)
			context.menuItems[i][0] = -1;
	
		context.menuItem = -1; 
	}
	
	public final void addItem(int id, int text, int max, int cur, boolean s1)
	{
		// Fills the first free row; if all 16 are used, the item is dropped without notice.
		for (int i = 0; i < 16; ++i)
			if (context.menuItems[i][0] == -1) 
			{
				context.menuItems[i][0] = id;
				context.menuItems[i][1] = text;
				context.menuItems[i][2] = max;
				context.menuItems[i][3] = cur; 
				context.menuItems[i][4] = (s1 ? 1 : 0);
				break;
			}
			
		// The first add selects row 0, which is the first row filled after clearItems.
		if (context.menuItem == -1) context.menuItem = 0;
	}
	
	public final void setItem(int i, int id, int text, int max, int cur, boolean s1)
	{
		// Indices outside 0..15 are ignored; the first row set after clearItems becomes the
		// selection.
		if (i < 0 || i >= 16) return; 

		context.menuItems[i][0] = id;
		context.menuItems[i][1] = text;
		context.menuItems[i][2] = max;
		context.menuItems[i][3] = cur; 
		context.menuItems[i][4] = (s1 ? 1 : 0);
	
		if (context.menuItem == -1) context.menuItem = i;
	}
	
	public final void navigateMenu(int cmd) throws IOException
	{
		// The starting row is kept so the wrap-around search stops after a full cycle even when
		// every other row is empty.
		int menuItem = context.menuItem;
		int[] item;
		boolean apply = false;
	
		switch (cmd)
		{
		case 1:
		case 14:
			// In settings (state 3), fire on row 4 shows a confirmation, row 5 opens screen 45 or
			// 44 depending on whether a game has started, and row 7 opens the icon picker.
			if (context.state == 3)
			{
				if (context.menuItem == 4)
				{
					addCommand(157);
					addCommand(158);
					GameContext.playSound(panel, 64);
					panel.setSelection(2);
					context.dirty = true;
					context.setSoftKeys(283, 281);
					break;
				}
				if (context.menuItem == 5)
				{
					if (context.gameStarted)
					{
						context.setScreen(45);
						break;
					}
					context.setScreen(44);
					break;
				}
				if (context.menuItem == 7)
				{
					iconFromSettings = 1;
					context.setScreen(47);
				} 
			}
			break;
			
		case 2:
			// Up moves back, wrapping from 0 to 15 and skipping empty rows; down does the same
			// forward.
			do
			{
				context.menuItem--;
								
				if (context.menuItem < 0)
					context.menuItem = 15;

			} while ((context.menuItem != menuItem) &&
					 (context.menuItems[context.menuItem][0] == -1));
				
			// In settings, button rows (max 1) get both soft keys and selector rows only the left
			// one.
			if (context.state == 3)
			{
				if (context.menuItems[context.menuItem][2] == 1)
				{
					context.setSoftKeys(283, 281); 
					break;
				}
				context.setSoftKeys(283, -1);
			}
			break;
			
		case 3:
			do 
			{
				context.menuItem++;
				
				if (context.menuItem >= 16)
					context.menuItem = 0;
			} while ((context.menuItem != menuItem ) && 
					 (context.menuItems[context.menuItem][0] == -1));

			if (context.state == 3)
			{
				if (context.menuItems[context.menuItem][2] == 1)
				{
					context.setSoftKeys(283, 281); 
					break;
				}
				context.setSoftKeys(283, -1);
			}
			break;
		
		case 4:
			// Left cycles the selected value down through 0..max-1 and wraps. Example: max 3 and
			// value 0 gives 2.
			item = context.menuItems[context.menuItem];
			item[3]--;
			if (item[3] < 0) item[3] = item[2] - 1;
			apply = true;
			break;
		case 5:
			// Right cycles up and wraps to 0 at max.
			item = context.menuItems[context.menuItem];
			item[3]++;
			if (item[3] >= item[2]) item[3] = 0;
			apply = true;
			break;
		default:
			break;
		}
		
		// In settings each key press rewrites the shared flags: menuFlags[0] from row 0, sound
		// from row 2, and menuFlags 5 and 6 from row 3 (nonzero, and exactly 2).
		if (context.state == 3)
		{
			// Changing row 0 to 1 opens screen 7; any other change to row 0 resets the random
			// generator.
			if (apply && context.menuItem == 0 && context.menuItems[context.menuItem][3] == 1)
			{
				context.enterScreen(7);
			}
			else if (apply && context.menuItem == 0)
			{
				RandomUtil.reset();
			}
			
			TextFactory.menuFlags[0] = context.menuItems[0][3] != 0;
			TextFactory.menuFlags[3] = context.menuItems[2][3] != 0;
			
			TextFactory.setSound(TextFactory.menuFlags[3]);
			
			if (apply && context.menuItem == 2 && context.menuItems[context.menuItem][3] == 1)
			{
				TextFactory.beep(500);
			}
			
			TextFactory.menuFlags[5] = context.menuItems[3][3] != 0;
			TextFactory.menuFlags[6] = context.menuItems[3][3] == 2;
			
			if (apply) 
			{
				TextFactory.refresh();
			}
		}
		else if (context.state == 7 && context.menuState == 1)
		{
			// On the rules menu, a nonzero speed (row 6) requires row 3 to be at least 2. Raising
			// speed lifts row 3 to 2, and lowering row 3 below 2 sets speed back to 0.
			int[] mIndicator = context.menuItems[3];
			int[] mSpeedIndicator = context.menuItems[6];
			
			if (context.menuItem == 6 && apply && mSpeedIndicator[3] != 0 && mIndicator[3] <= 1)
			{
				mIndicator[3] = 2;
			}
				
			if (context.menuItem == 3 && apply && mIndicator[3] < 2 && mSpeedIndicator[3] != 0)
			{
				mSpeedIndicator[3] = 0;
			}
		}

		// Selector rows get (-2, -1) soft keys; screen 44 uses 2 as the second key, and other
		// button rows use 281.
		if (context.menuItems[context.menuItem][2] > 1)
		{
			context.setSoftKeys(-2, -1);
			return;
		}
		if (context.state == 44)
		{
			context.setSoftKeys(-2, 2);
			return;
		}
		context.setSoftKeys(-2, 281);
	}
	
	private boolean tryToggleOwnership(int side, int type)
	{
		// Position 7 holds item type 0 and 22 holds type 1; the right side adds 40. The toggle
		// needs the cursor there and that side's player to hold the card.
		int pos = 7;
		if (type != 0) pos = 22;
		if (side != 0) pos += 40;
		
		// Returning true tells handleBoardKey that the key was used, so its chain of calls stops
		// at the first match.
		if (context.cursorPos == pos && 
			GameModel.getPlayer(context.playerIds[side]).hasCard(type))
		{
			GameModel.setCardInOffer(type,  !GameModel.isCardInOffer(type));
			context.offerChanged = true;
			return true;
		}
		
		return false;
	}
	
	// receive a command from the tile board
	public final void handleBoardKey(int cmd) throws IOException
	{
		// update drawing if cursor moves
		int cursorPos = context.cursorPos;
		// The cursor and subState are saved so the tooltip and trade tip can be refreshed only
		// when they change.
		int subState = context.subState;
		
		// subState 5 ignores board keys completely.
		if (context.subState == 5)
		{
			return;
		}
		 
		// Trade sub-states: 0 picks the partner, 1 sets cash, 2 moves the cursor over tiles and
		// buttons, 4 leaves, and 6 waits on a confirmation panel.
		switch (cmd)
		{
		case 1:
		case 14: 
			// Fire in states 0 and 1 moves to the next step; reaching state 2 puts the cursor on
			// position 1.
			if (context.subState < 2)
			{
				context.subState++;
				if (context.subState == 2) 
					context.cursorPos = 1;
				break;
			}
			// In state 2, card toggles come first, then the tiles each side owns, then the two
			// buttons.
			if (context.subState == 2 && !tryToggleOwnership(0, 0) && !tryToggleOwnership(0, 1) 
				&& !tryToggleOwnership(1, 0) && !tryToggleOwnership(1, 1))
			{  
				// Only a side's own tiles can be toggled, each on its own half: the left half for
				// playerIds[0] and the right half for playerIds[1].
				if (context.cursorPos < 40 && GameModel.getOwner(context.cursorPos) == context.playerIds[0])
				{
					GameModel.setInOffer(context.cursorPos, !GameModel.isInOffer(context.cursorPos));
					context.offerChanged = true;
					break;
				}
				if (context.cursorPos >= 40 && GameModel.getOwner(context.cursorPos%40) == context.playerIds[1])
				{
					GameModel.setInOffer(context.cursorPos%40,  !GameModel.isInOffer(context.cursorPos%40));
					context.offerChanged = true;
					break;
				}
				// Corner 0 is the offer button. It shows "nothing offered" unless a tile or a card is
				// in the offer or cash is moved.
				if (context.cursorPos%40 == 0 && context.offerChanged)
				{
					// The offer counts as non-empty if any tile or card is in it or trade cash is
					// nonzero.
					int dirt = 0;
					for (int i = 0; i < 40; ++i)
						if (GameModel.isInOffer(i)) dirt = 1;
						
					if (GameModel.getTradeCash() != 0) dirt = 1;
						
					if (GameModel.isCardInOffer(0) || GameModel.isCardInOffer(1)) dirt = 1;
						
					if (dirt == 0)
					{
						addCommand(105);
						addCommand(195);
						addCommand(435);
						addCommand(8);
					}
					else
					{
						// count grows with each optional row (193, 194 and a spacer), so
						// setSelection(count-1) moves with the rows that were added.
						int count = 4;
						addLabel(182, -1, 2);
						addCommand(189);
						addCommand(435);
						// completesGroup is asked about the other side, and sellsHouses about this
						// side.
						if (GameModel.completesGroup(context.side == 0 ? 1 : 0)) 
						{
							addCommand(193);
							++count;
						}
						if (GameModel.sellsHouses(context.side))
						{
							addCommand(194);
							++count;
						}
						if (count != 4)
						{
							addCommand(435);
							++count;
						}
						
						GameContext.playSound(panel, 30);
						
						panel.setSelection(count-1);
						
						context.subState = 6;
					}
					context.dirty = true;
					break;
				}
				// Pressing the offer button without changes shows text 180 and the same optional
				// warnings.
				if (context.cursorPos%40 == 0 && !context.offerChanged)
				{
					int count = 4;
					addLabel(180, -1, 2);
					addCommand(190);
					addCommand(435);
					if (GameModel.completesGroup(context.side == 0 ? 1 : 0))
					{
						addCommand(193);
						++count;
					}
					if (GameModel.sellsHouses(context.side))
					{
						addCommand(194);
						++count;
					}
					if (count != 4)
					{
						addCommand(435);
						++count;
					}
					GameContext.playSound(panel, 31);
					
					panel.setSelection(count-1);

					context.dirty = true;
					context.subState = 6;
					break;
				}
				// The clear button at position 10 empties a changed offer; an unchanged offer gets
				// the text 181 confirmation instead.
				if (context.cursorPos%40 == 10)
				{
					if (context.offerChanged)
					{
						GameModel.clearOffer();
						context.offerChanged = false;
						break;
					}
					addLabel(181, -1, 2);
					addCommand(191);
					addCommand(435);

					GameContext.playSound(panel, 32);
					
					panel.setSelection(3);
					
					context.dirty = true;
					context.subState = 6;
				}
			}
			break;
			
		case 2:
			// If moving up finds no tile, the cursor leaves the tiles and returns to cash entry
			// (state 1) with position 30.
			if (context.subState == 2)
			{
				int pos = context.cursorPos;
				moveCursor(0);
				if (context.cursorPos == pos)
				{
					--context.subState;
					context.cursorPos = 30;					
				}
			}
			break;
			
		case 3:
			if (context.subState == 2)
			{
				moveCursor(1);
				break;
			}
			if (context.subState == 1)
			{
				++context.subState;
				context.cursorPos = 1;
			}
			break;

		case 4:
		case 19:
			// Left in state 0 steps backwards to the previous partner, skipping this player and
			// skipped players. It needs at least one other player who is not skipped, or it never
			// stops.
			if (context.subState == 0 && cmd == 4)
			{
				// choose player two
				do
				{
					context.playerIds[1]--;
					if (context.playerIds[1] < 0) context.playerIds[1] = GameModel.getPlayerCount() - 1;
				} while (context.playerIds[1] == context.playerIds[0] || GameModel.getPlayer(context.playerIds[1]).skipped);
				
				GameModel.setTradePlayer(context.playerIds[1], 1);
				drawTiles();
				break;
			}
			// In state 1 cash goes down by 5, and a result off the 5-step grid is moved onto it,
			// unless it equals the partner's full cash as a negative. offerChanged is set only
			// when the value really changed.
			if (context.subState == 1)
			{
				int cash;
				GameModel.setTradeCash((cash = GameModel.getTradeCash()) - 5);

				if (GameModel.getTradeCash() % 5 != 0 && GameModel.getTradeCash() != -GameModel.getPlayer(context.playerIds[1]).cash)
					GameModel.setTradeCash(GameModel.getTradeCash() + (5 - cash % 5));
				if (GameModel.getTradeCash() != cash)
					context.offerChanged = true;
				break;
			}
			if (context.subState == 2 && cmd == 4)
			{
				moveCursor(2);
			}
			break;
			
		case 5:
		case 20:
			if (context.subState == 0 && cmd == 5)
			{
				// choose player two
				do
				{
					context.playerIds[1] = (context.playerIds[1] + 1) % GameModel.getPlayerCount();
				} while (context.playerIds[1] == context.playerIds[0] || GameModel.getPlayer(context.playerIds[1]).skipped);
				
				GameModel.setTradePlayer(context.playerIds[1], 1);
				drawTiles();
				break;
			}
			// Right raises cash by 5 with the same grid correction, where the exact limit is
			// playerIds[0]'s full cash.
			if (context.subState == 1)
			{
				int cash;
				GameModel.setTradeCash((cash = GameModel.getTradeCash()) + 5);

				if (GameModel.getTradeCash() % 5 != 0 && GameModel.getTradeCash() != GameModel.getPlayer(context.playerIds[0]).cash)
					GameModel.setTradeCash(GameModel.getTradeCash() - (5 + cash % 5));
				if (GameModel.getTradeCash() != cash)
					context.offerChanged = true;
				break;
			}
			if (context.subState == 2 && cmd == 5)
			{
				moveCursor(3);
			}
			break;
			
		case 13:
			// Back steps down one sub-state; side 1 can only go back to state 1. A side-0 player
			// reaching state 0 gets the building message and a cleared panel.
			if (context.side == 0 && context.subState > 0 || context.side == 1 && context.subState > 1)
			{
				--context.subState;
				context.cursorPos = 30;
				
				// return to building mode
				if (context.subState == 0)
				{
					addLabel(435, -1, 2);
					addCommand(188);
					addCommand(8);
					panel.clear();
				}
				
				// With trade status 2 or an offer already sent, returning to state 0 goes straight
				// to state 4 instead.
				if (context.subState == 0 && (GameModel.getTradeStatus() == 2 || context.offerSent))
					context.subState = 4;
				break;
			}
			context.subState = 4;
			break;
		default:
			break;
		}
		
		// A moved cursor gets a tooltip: the tile name, then its owner's piece or the unowned text
		// for typed tiles, then its formatted value.
		if (context.cursorPos != cursorPos && context.cursorPos >= 0 && context.cursorPos < 80)
		{
			int pos = context.cursorPos % 40;

			context.tipText.setStyle(0);
			context.showTileMessage(292 + pos, 436);
			if (GameModel.getTileType(pos) > 0 && GameModel.getOwner(pos) >= 0)
			{
				context.showTileMessage(415, 439);
				context.showTileMessage(256 + GameModel.getPlayer(GameModel.getOwner(pos)).pieceId, 436);
			}	
			else if (GameModel.getTileType(pos) > 0)
			{
				context.showTileMessage(416, 436);
			}
				
			// display tile value
			context.tmpText = formatMoney(GameModel.getTileValue(pos), true);
			context.showTileMessage(229, 439); 
			context.addTipText(context.tmpText, 436);
			context.setTipY(0);
		}
		
		// The trade tip is refreshed only when the sub-state changed during this key.
		if (context.subState != subState)
			context.showTradeTip();
	}
		
	public final void moveBoardPosition(int dir)
	{
		// Directions 0 and 1 step forward and back. Any other value jumps across the board: 3 goes
		// to 27, 12 to 38, 25 to 5 and 35 to 15.
		if (dir == 0)
			context.position++;
		else if (dir == 1)
			context.position--;
		else if (context.position < 10)
			context.position = 30 - context.position - 0;
		else if (context.position < 20)
			context.position = 50 - context.position;
		else if (context.position < 30)
			context.position = 30 - context.position + 0;  
		else if (context.position < 40)
			context.position = 20 - context.position + 30;
	
		// wrap around the board
		if (context.position < 0) context.position += 40;
		// The two lines wrap to 0..39, so -1 becomes 39 and 40 becomes 0.
		context.position = context.position % 40;
	}

	public final void handleTileKey(int msgType) throws IOException
	{
		// The previous position is kept so the animation and tooltip only run on an actual move.
		int pos = context.position;
		int dir = -1;
		
		switch (msgType)
		{
		case 1:
		case 14: 
			// Fire on a typed tile opens its action panel. The owner gets build (groups only) and
			// mortgage, or unmortgage when cash covers the lift cost and no auction is running;
			// others see who owns it.
			if (pos >= 0 && pos < 40 && GameModel.getTileType(pos) > 0)
			{
				addCommand(76);
				panel.setSelection(0);
				
				if (GameModel.getOwner(pos) == context.currentPlayer)
				{
					if (GameModel.getTileType(pos) >= 1 && GameModel.getTileType(pos) <= 8)
						addButton(77, 6);
					if (!GameModel.isMortgaged(pos))
						addButton(78, 7);
					else if (GameModel.getPlayer(context.currentPlayer).cash >= GameModel.getLiftCost(pos) && !GameModel.isAuctionRunning()) addButton(79, 7);
				}
				else
				{
					if (GameModel.getOwner(pos) >= 0) {
						addCommand(415);
						addCommand(272 + GameModel.getOwner(pos));
					}
					else {
						addCommand(416);
					}
					panel.setSelection(2);
				}
				addButton(80, 8);
				if (!GameModel.isAuctionRunning())
					addButton(75, 4);
				addButton(81, -2); // cancel

				context.cursorShown = false;
				context.dirty = true;
			}
			break;	
		case 2:
			// Arrow keys map to board steps according to the edge the tile is on. Example: up on
			// the left column (10..19) gives +1, up on the right column gives -1, and up on the
			// bottom row jumps across.
			if (pos >= 10 && pos < 20)
			{
				dir = 0;
				break;
			}
			if (pos <= 30 && pos != 0)
			{
				if (pos > 0 && pos < 10) dir = 2;
				break;
			}
			dir = 1;
			break;
				
		case 3: 
			if (pos > 10 && pos <= 20) dir = 1;
			else if (pos >= 30) dir = 0;
			else if (pos > 20 && pos < 30) dir = 2;
			break;
			
		case 4:
			if (pos >= 0 && pos < 10) dir = 0;
			else if (pos > 20 && pos <= 30) dir = 1;
			else if (pos > 30 && pos < 40) dir = 2;
			break;
			
		case 5: 
			if (pos > 0 && pos <= 10) dir = 1;
			else if (pos >= 20 && pos < 30) dir = 0;
			else if (pos > 10 && pos < 20) dir = 2;
			break;
			
		case 13:
			// Back goes to screen 29 when an auction player index is set, otherwise to screen 13.
			context.setScreen(context.playerIndex == -1 ? 13 : 29);
			return;
		default:
			break;
		}
		
		if (dir != -1) moveBoardPosition(dir);
		
		int newPos = context.position;
		
		// animate player icon
		if (pos != newPos)
		{
			// Positions outside 0..39 animate the current player's own square instead.
			if (newPos >= 0 && newPos < 40)
			{
				context.animation.start(newPos, 250); 
			}
			else
			{ 
				context.animation.start(GameModel.getPlayer(context.currentPlayer).position, 250);
			}
			
			if (newPos >= 0 && newPos < 40)
			{
				context.tipText.setStyle(0);		 
				context.showTileMessage(292 + newPos, 436);
				
				if (GameModel.getTileType(newPos) > 0 && GameModel.getOwner(newPos) >= 0)
				{
					context.showTileMessage(415, 439);
					context.showTileMessage(256 + GameModel.getPlayer(GameModel.getOwner(newPos)).pieceId, 436);
				}
				else if (GameModel.getTileType(newPos) > 0)
					context.showTileMessage(416, 436);
				
				context.iconText.setStyle(0);
				// Puts the tip just under the top corner row, with the big font centred in the
				// icon height.
				context.setTipY(context.clipRect.y + slots[0].h + 1 + (context.iconText.height() - context.bigFont.lineHeight >> 1));
				
				// Tiles with type 0 or above get both soft keys; negative types get only the left
				// one.
				if (GameModel.getTileType(context.position) >= 0)
				{
					context.setSoftKeys(283, 281);
					return;
				}
				context.setSoftKeys(283, -1);
			}
		}
	}
	
	public final void handleActionKey(int msgType) throws IOException
	{
		// Building mode: fire with an open balance asks for confirmation; with nothing open it
		// falls through and settles like back.
		switch (msgType)
		{
		case 1:
		case 14:
			// ask to settle the building
			if (GameModel.getBuildingBalance() != 0)
			{	
				// The absolute balance is shown; the sign only picks between texts 232 and 231.
				context.tmpText = formatMoneyField(GameModel.getBuildingBalance() < 0 ? -GameModel.getBuildingBalance() : GameModel.getBuildingBalance(), 256);
				context.msg = TextFactory.concat(TextFactory.getText(233), context.tmpText);
				context.msg = context.msg.append(TextFactory.getText(418));
				
				addCommand(230);
				if (GameModel.getBuildingBalance() < 0) addCommand(232);
				else addCommand(231);
				addText(context.msg);
				addCommand(435); 
				GameContext.playSound(this.panel, 64);
				this.panel.setSelection(3);
				
				context.dirty = true;
				return;
			}
		// Falls through from fire when there is nothing to settle, so both keys settle and leave.
		case 13:
			GameModel.settleBuilding();
			context.setScreen(24);
			context.setScreenMode(0, 14);
			break;
		case 2:
			GameModel.buyHouse(context.position);
			return;
		case 3:
			GameModel.sellHouse(context.position);
			return;
		case 4:
			// Left and right step through tiles of the same type until one owned by the current
			// player is found, which may be the start tile again.
			do
			{
				context.position = GameModel.prevOfType(GameModel.getTileType(context.position), context.position);
			} while (GameModel.getOwner(context.position) != context.currentPlayer);
			return;
		case 5:
			do
			{
				context.position = GameModel.nextOfType(GameModel.getTileType(context.position), context.position);
			} while (GameModel.getOwner(context.position) != context.currentPlayer);
			return;
		default:
			break;
		}
	}
	
	// let a player decide on what to bid
	public final void updateTurn() throws IOException
	{
		// The auction runs as a turn state machine. States 0, 2, 3, 7 and 8 wait for a message to
		// be dismissed (dirty false), 1 picks the next bidder, 4 builds the bid panel, 5 handles
		// its keys and 6 checks typed bids.
		switch (context.turnState)
		{
		case 0:
			if (!context.dirty)
			{
				context.turnState = 1;
				return;
			}
			break;
			
		case 1:
		{
			// advance to the next player still bidding
			for (int i = 0; i < GameModel.getPlayerCount(); ++i)
			{
				// Moves to the next player still bidding (bid 0 or more), stopping after one full
				// cycle.
				context.playerIndex++;
				if (context.playerIndex >= GameModel.getPlayerCount()) context.playerIndex = 0;
				if (GameModel.getBid(context.playerIndex) >= 0) break;
			}
			
			// find a count of players
			int playerCount = 0;
			
			// Mode 2 counts the players who have not dropped out; other modes count every player
			// and clear lastPlayer.
			if (GameModel.getAuctionMode() == 2)
			{
				for (int i = 0; i < GameModel.getPlayerCount(); ++i)
				{
					if (GameModel.getBid(i) != -1)
						++playerCount; 
				}
			}  
			else
			{
				context.lastPlayer = -1;
				playerCount = GameModel.getPlayerCount();
			}
			
			// In mode 1 the auction ends as soon as a best bidder exists, other than -1 or -3.
			if (GameModel.getAuctionMode() == 1 && GameModel.getBestBidder() != -1 && GameModel.getBestBidder() != -3) playerCount = 0;
					
			// Bidding continues while someone is in and the next bidder is not the one who bid
			// last. Example: in mode 2 with one player left, who made the last bid, the auction
			// ends.
			if (playerCount >= 1 && (context.lastPlayer != context.playerIndex))
			{
				if (!GameModel.getPlayer(context.playerIndex).human)
				{
					addCommand(199);
					addCommand(272 + context.playerIndex);
					int auctionMove;
					// Move 15 is a pass (text 213); any other move counts as a bid, and move 13
					// adds text 214.
					if ((auctionMove = GameModel.getPlayer(context.playerIndex).getAuctionMove()) != 15)
					{
						if (GameModel.getAuctionMode() == 1)
						{
							addCommand(212); 
						}
						else
						{
							context.tmpText = formatMoney(GameModel.getBid(context.playerIndex), true);
							context.msg = TextFactory.concat(TextFactory.getText(212), context.tmpText); 
							addText(context.msg);
						}
						
						if (auctionMove == 13)
							addCommand(214);
						
						context.lastPlayer = context.playerIndex;
					}
					else
					{
						addCommand(213);
					}					
					addCommand(8);
					panel.clear();
					context.dirty = true;
					context.turnState = 2;
					break;
				}
				// A human first gets the tip message once per new player (state 3), then the bid
				// panel (state 4).
				if (context.playerIndex != context.lastOwner)
				{
					showTipMessage(context.playerIndex);
					panel.clear();
					context.dirty = true;
					context.lastOwner = context.playerIndex;
					context.turnState = 3;
					break;
				}
				context.turnState = 4;				
				return;
			}

			addCommand(199);

			// A winning bid names the bidder, the tile and the price; otherwise the no-sale
			// message names the tile. endAuction runs before state 8 waits for dismissal.
			if (GameModel.getWinningBid() >= 0) 
			{
				addCommand(272 + GameModel.getBestBidder());
				addCommand(208);
				addCommand(292 + GameModel.getAuctionTile());
				context.tmpText = formatMoney(GameModel.getPriceToBeat(), true);
				context.msg = TextFactory.concat(TextFactory.getText(209), context.tmpText);
				addText(context.msg);
			}
			else
			{
				addCommand(211);
				addCommand(435);
				
				context.msg = TextFactory.concat(TextFactory.getText(264), TextFactory.getText(210));
				addText(context.msg);
				addCommand(292 + GameModel.getAuctionTile());
			}
				
			addCommand(435);
			addCommand(8);
			
			panel.clear();
			context.dirty = true;
			GameModel.endAuction();

			context.turnState = 8;
			break;
		}
	
		case 2:
			if (!context.dirty)
			{
				context.turnState = 1;
				return;
			}
			break;
			
		case 3:
			if (!context.dirty)
			{
				context.turnState = 4;
				return;
			}
			break;
			
		case 4:
			addLabel(199, -1, 2);
			// Raising is offered only when the player's cash is above the price to beat.
			if (GameModel.getPlayer(context.playerIndex).cash > GameModel.getPriceToBeat())
				addButton(200, 10);
			
			addButton(202, 12); // pass
			addButton(203, 8);
			addButton(76, 5); // map
			
			panel.clear();
			panel.setSelection(0);
			
			// actionPending is cleared here and set outside this class when the panel reports a
			// key.
			context.actionPending = false;
			context.setSoftKeys(285, 281);
			
			context.turnState = 5;
			return;
		
		case 5: // handle bid event
			if (context.actionPending)
			{
				context.actionPending = false;

				// Keys 11 and 12 return to state 1, with 12 also dropping out by setting the bid
				// to -1; 8 shows tile info (state 7 on return); 5 opens the map screen.
				if (panel.getKey() == 11)
				{
					context.turnState = 1;
					return;
				}
				if (panel.getKey() == 12)
				{
					GameModel.setBid(context.playerIndex, -1);
					context.turnState = 1;
					return;
				}
				if (panel.getKey() == 8)
				{ 
					addCommand(80);
					showTileInfo(GameModel.getAuctionTile(), false);
					context.selectAction(8);
					panel.clear();
					panel.update();
					
					context.dirty = true;
					context.enterScreen(10);
					context.setSoftKeys(283, -1);

					context.turnState = 7;
					return;
				}
				if (panel.getKey() == 5)
				{
					context.setScreen(24);
					return;
				}
				
				// Any other key opens bid entry: mode 1 shows text 206 only, while other modes add
				// button 207, which reports -1.
				addLabel(435, -1, 2);
				if (GameModel.getAuctionMode() == 1)
				{
					addCommand(206);
				}
				else
				{
					addCommand(205);
					addButton(207, -1);
				}
				
				addLabel(435, 0, 513);
				
				addButton(81, -2); // cancel
			
				panel.clear();
				panel.setSelection(1);
				
				context.setSoftKeys(283, 282);
				context.turnState = 6;
				return;
			}
			break;
			
		case 6: // show bid input
			if (context.actionPending)
			{
				context.actionPending = false;

				// Key -1 bids one above the price to beat if affordable; otherwise it falls
				// through and is rejected below.
				if (panel.getKey() == -1)
				{
					if (GameModel.getPriceToBeat() + 1 <= GameModel.getPlayer(context.playerIndex).cash)
					{
						GameModel.setBid(context.playerIndex, GameModel.getPriceToBeat() + 1);
						context.lastPlayer = context.playerIndex;
						context.turnState = 1;
						return;
					}
				}
				else if (panel.getKey() == -2)
				{
					context.turnState = 4;
					return;
				}
				
				// A typed amount must beat the price and not exceed the player's cash.
				if (panel.getKey() > GameModel.getPriceToBeat() && panel.getKey() <= GameModel.getPlayer(context.playerIndex).cash)
				{
					GameModel.setBid(context.playerIndex, panel.getKey());
					context.lastPlayer = context.playerIndex;
					context.turnState = 1; 
					return;
				}
				
				// not a valid bid
				addCommand(215);
				addCommand(216);
				addCommand(435);
				addCommand(8);

				panel.clear();
				context.dirty = true;
				context.turnState = 7;
				return;
			}
			break;	
		// State 7 returns to the bid panel after the message is dismissed.
		case 7:
			if (!context.dirty)
			{
				context.turnState = 4;
				return;
			}
			break;
			
		case 8:
			if (!context.dirty)
			{
				// Clearing playerIndex makes handleTileKey's back key return to screen 13
				// afterwards.
				context.playerIndex = -1;
				
				if (GameModel.getCurrentPlayer().skipped)
				{
					context.setScreen(37);
					return;
				}
				context.setScreen(13);
			}
			break;
		default:
			break;
		}
	}
	
	// read the multi game settings from the application properties
	public final void readAppProperties()
	{
		String dispMode;
		// A missing value or the exact string "off" turns the feature off. The other values are
		// compared in lower case: "static" gives 1, "wap" 2, "wapstatic" 3, and anything else 0.
		if ((dispMode = TextFactory.midlet.getAppProperty("MG_Impl")) != null && !dispMode.equals("off"))
		{
			if (!dispMode.toLowerCase().equals("static"))
			{
				if (dispMode.toLowerCase().equals("wapstatic")) {}
				if (dispMode.toLowerCase().equals("wap")) implMode = 2;
				else if (dispMode.toLowerCase().equals("wapstatic")) implMode = 3;
				else implMode = 0;
			}
			else
			{
				implMode = 1;
			}
		}
		else
		{
			implMode = 0;
		}
		
		if (implMode == 1) staticMode = true;
		else staticMode = false;
			
		productCount = 0;
		// productOrder is allocated before the early return, so it exists even when the feature is
		// off.
		productOrder = new int[4];

		String prodText;
		// An absent or empty MG_PRODUCTS also turns the feature off.
		if ((prodText = TextFactory.midlet.getAppProperty("MG_PRODUCTS")) == null || prodText.equals("")) implMode = 0;
					
		if (implMode == 0) return;
		
		// parse the comma separated product list
		do
		{
			String product;
			// Splits at each comma; the last entry sets prodText to null to end the loop.
			if (prodText.indexOf(',') != -1)
			{
				product = prodText.substring(0, prodText.indexOf(','));
				prodText = prodText.substring(prodText.indexOf(',')+1);
			}
			else
			{
				product = prodText;
				prodText = null;
			}
			
			int index = -1;
			// Entries must equal a product code exactly, so surrounding spaces prevent a match;
			// unmatched entries are skipped, and at most four entries are kept.
			for (int i = 0; i < 4; ++i)
			{
				if (product.equals(productIds[i]))
					index = i;
			}
			
			if (index != -1)
			{
				productOrder[productCount] = index;
				productCount++;
			}
			
		} while (prodText != null && productCount < 4);

		// A list with no known codes turns the feature off.
		if (productCount == 0) implMode = 0;
	}
	
	private static void drawArrow(Graphics g, int x, int y, int w, int color, boolean left)
	{ 
		// Rounds w down to even. The arrow is a triangle with its point w/8 from x toward the
		// pointing side and its base w/8 on the other side, w/2 tall. Example: w 40 gives the
		// point at x-5 and the base at x+5 from y-10 to y+10 when pointing left.
		w &= ~1;
		int p = left ? -1 : 1;
		g.drawLine(x + p*(w>>3), y, x - p*(w>>3), y-(w>>2), color);
		g.drawLine(x + p*(w>>3), y, x - p*(w>>3), y+(w>>2), color);
		g.drawLine(x - p*(w>>3), y-(w>>2), x - p*(w>>3), y+(w>>2), color);
	}
	
	private void drawScrollArrow(Graphics g, int x, int y, int w, boolean left)
	{ 
		// Draws one of the context's two arrow images with its corner shifted by w/16 horizontally
		// (to the right when left is set) and w/4 upward.
		w &= ~1;
		int p = left ? -1 : 1;
		
		if (left)
		{
			g.drawImage(context.arrowRight, x - ((p*(w>>3)) / 2), y - (w>>2));
			return;
		}
		g.drawImage(context.arrowLeft, x - ((p*(w>>3)) / 2), y - (w>>2));
	}
	
	public final void paintMenu(Graphics g)
	{
		new StringBuffer().append("trying to paint more games state ").append(this.phase).toString();
		// If the description text (17 + product) is wider than the screen, the titles take three
		// lines instead of two.
		boolean multiLine = context.font.width(TextFactory.getText(17 + productOrder[productIndex])) > screenWidth;
		
		context.menuText.setStyle(productOrder[productIndex]);
		int longest = context.menuText.width();
		
		// Height left after the tile row, four text lines and the product text; a fifth of it is
		// used as the spacer between blocks.
		int height = screenHeight - context.tileHeight - 16 - context.font.lineHeight*4 - context.menuText.height();
		if (multiLine) height -= context.font.lineHeight;
		
		int spacer = (height / 5);
	
		g.fill(null, 0xffffff);
		
		Rect tl = tmpRect; 
		
		// Show title
		tl.set(0, 0, screenWidth, (context.font.lineHeight + 2 + 2));
		g.fill(tl, 0x005588);
		
		context.font.drawText(g, TextFactory.getText(12), (screenWidth-context.font.width(TextFactory.getText(12)))>>1, 2);
		 
		int items = 0 + (tl.h + spacer);
		
		// Phase 3 draws the help panel under the title and nothing else.
		if (this.phase == 3)
		{
			context.helpPanel.paint(g);
			return;
		}

		// Phases 1 and 2 draw the selected product and its neighbour, shifted by context.animate
		// over the 350 timer units set by handleMoreGamesKey. Both use the width measured for the
		// selected product.
		if (this.phase == 1)
		{
			// slide right to left
			context.menuText.draw(g, (((screenWidth)-longest)>>1) + context.animate(0, -screenWidth, context.timer, 350, 0), items);
			// The neighbour wraps, so index productCount-1 is followed by 0.
			context.menuText.setStyle(productOrder[(productIndex+1)%productCount]);
			context.menuText.draw(g, (((screenWidth)-longest)>>1) + context.animate(screenWidth, 0, context.timer, 350, 0), items);
		}
		else if (this.phase == 2)
		{
			// slide left to right
			context.menuText.draw(g, (((screenWidth)-longest)>>1) + context.animate(0, screenWidth, context.timer, 350, 0), items);
			// Phase 2 uses the previous product, wrapping from 0 to productCount-1.
			context.menuText.setStyle(productOrder[productIndex == 0 ? productCount-1: productIndex-1]);
			context.menuText.draw(g, (((screenWidth)-longest)>>1) + context.animate(-screenWidth, 0, context.timer, 350, 0), items);
		}
		else if (this.phase == 0)
		{
			context.menuText.draw(g, (screenWidth-longest)>>1, items);
			
			if (productCount > 1)
			{
				// tick rises with animTick up to 375 and then falls, so the arrows bounce back and
				// forth.
				int tick = context.animTick < 375 ? context.animTick : 750-context.animTick;
				// Example with 160 pixels of margin: the quarter margin is 40, ofs goes from 0 to
				// 20 and bias from -10 to +10, so the arrows sway around a fixed point.
				int ofs = ((screenWidth-longest)>>2)*tick / 750;
				int bias = ofs - ((screenWidth-longest)>>4);
				drawArrow(g, ((screenWidth-longest)>>2) - bias, items + (context.menuText.height()>>1),  (screenWidth-longest)>>2, 0x005588, true);
				drawArrow(g, screenWidth - ((screenWidth-longest)>>2) + bias, items + (context.menuText.height()>>1),  (screenWidth-longest)>>2, 0x005588, false);
			}
		}
		else if (this.phase == 4)
		{ 
			// Phase 4 shows the two confirmation lines, texts 35 and 36, in place of the product
			// text.
			TextFactory.get(35, GameContext.textBuffers[0]);
			context.bigFont.drawText(g, GameContext.textBuffers[0], (screenWidth-context.font.width(GameContext.textBuffers[0]))>>1, items + context.menuText.height()/2 - context.font.lineHeight);
			
			TextFactory.get(36, GameContext.textBuffers[0]);
			context.bigFont.drawText(g, GameContext.textBuffers[0], (screenWidth-context.font.width(GameContext.textBuffers[0]))>>1, items + context.menuText.height()/2);
		}

		// Show titles
		items += context.menuText.height() + spacer;
		
		if (this.phase != 4)
		{
			// Title lines use 13, 21 and 25 plus the product index when multiLine is set, and 13
			// and 17 otherwise.
			if (multiLine)
			{
				TextFactory.get(13 + productOrder[productIndex], GameContext.textBuffers[0]);
				context.bigFont.drawText(g, GameContext.textBuffers[0], (screenWidth-context.font.width(GameContext.textBuffers[0]))>>1, items + 2 - 20);
				
				TextFactory.get(21 + productOrder[productIndex], GameContext.textBuffers[0]);
				context.bigFont.drawText(g, GameContext.textBuffers[0], (screenWidth-context.font.width(GameContext.textBuffers[0]))>>1, items + 2);
				
				items += context.font.lineHeight + 2;

				TextFactory.get(25 + productOrder[productIndex], GameContext.textBuffers[0]);
				context.bigFont.drawText(g, GameContext.textBuffers[0], (screenWidth-context.font.width(GameContext.textBuffers[0]))>>1, items + 2);
				items += context.font.lineHeight + 2 + spacer;
			}
			else
			{
				TextFactory.get(13 + productOrder[productIndex], GameContext.textBuffers[0]);
				context.bigFont.drawText(g, GameContext.textBuffers[0], (screenWidth-context.font.width(GameContext.textBuffers[0]))>>1, items + 2 - 10);
				
				TextFactory.get(17 + productOrder[productIndex], GameContext.textBuffers[0]);
				context.bigFont.drawText(g, GameContext.textBuffers[0], (screenWidth-context.font.width(GameContext.textBuffers[0]))>>1, items + 2 + 10);
				
				items += context.font.lineHeight + 2 + 2 + spacer;
			}
		}
		else
		{
			items += context.font.lineHeight + 2 + 2 + spacer;
		}
		
		// show the buttons
		int width = context.menuText.width(); 
	
		context.iconText.setStyle(8);
		
		for (int i = 0; i <= 4; ++i)
		{
			int len;
			
			if (i == 4)
				len = context.font.width(TextFactory.get(29, GameContext.textBuffers[0])) + context.iconText.width() * 4 + 4; 
			else
				len = context.font.width(TextFactory.get(30 + i, GameContext.textBuffers[0])) + context.iconText.width() * 4 + 4;
			
			if (len > width) width = len;
		}

		for (int i = 0; i < 2; ++i)
		{
			tl.set((screenWidth-width)>>1, items, width, context.font.lineHeight + 2 + 2); 
			
			// Disabled buttons are neither drawn nor given space, so an enabled second button
			// moves up into the first slot.
			if (isEnabled(i))
			{	
				if (this.phase == 4)
				{
					if (i == 0)
						context.msg = TextFactory.getText(86);
					else
						context.msg = TextFactory.getText(87);
				}
				else
				{
					if (i == 0)
						context.msg = TextFactory.getText(29);
					else
					{
						// Showing the second button for the product at index 3 sets logoShown,
						// which the next left or right key reacts to.
						if (productOrder[productIndex] == 3)
							logoShown = true;
						context.msg = TextFactory.getText(30 + productOrder[productIndex]);
					}
				}
	
				// The selected button gets a filled, bevelled look with the icon; others are
				// outlined only.
				if (i == choice)
				{
					g.fill(tl, 0x005588);
					g.drawLine(tl.x + 1, tl.y + 1, tl.x + tl.w - 1, tl.y + 1, GameContext.color(0x005588, 0xffffff));
					g.drawLine(tl.x + 1, tl.y + 1, tl.x + 1, tl.y + tl.h - 1, GameContext.color(0x005588, 0xffffff));
					g.drawLine(tl.x, tl.y + tl.h - 1, tl.x + tl.w - 1, tl.y + tl.h - 1, 0);
					g.drawLine(tl.x + tl.w - 1, tl.y, tl.x + tl.w - 1, tl.y + tl.h - 1, 0);
					
					context.font.drawText(g, context.msg, (screenWidth-context.bigFont.width(context.msg))>>1, items + 2);
					
					context.iconText.setStyle(8);
					context.iconText.draw(g, tl.x + ((context.iconText.width()>>1)+2), tl.y + ((tl.h - context.iconText.height())>>1));
				}
				else
				{
					g.drawRect(tl, 0x005588);
					context.bigFont.drawText(g, context.msg, (screenWidth-context.bigFont.width(context.msg))>>1, items + 2);
				}

				items += tl.h + spacer;
			}
		}
	}
	
	public final void handleMoreGamesKey(int key) throws IOException
	{
		switch (key)
		{
		case 1:
		case 14:
			// Fire does nothing when choice is -1.
			if (this.choice >= 0 && this.choice <= 1)
			{
				if (phase == 0)
				{
					// Outside static mode, a confirmation (phase 4) follows when implMode is not 3
					// or the chosen action's URI property has at least 4 characters. Otherwise the
					// help phase 3 opens.
					if (!staticMode && (implMode != 3 || (this.choice != 0 || TextFactory.midlet
							.getAppProperty("MG_BUYURI_" + productIds[productOrder[productIndex]]) != null
							&& TextFactory.midlet.getAppProperty("MG_BUYURI_" + productIds[productOrder[productIndex]]).length() >= 4)
							&& (this.choice != 1 || TextFactory.midlet.getAppProperty("MG_CATURI_" + productIds[productOrder[productIndex]])
							!= null
							&& TextFactory.midlet.getAppProperty("MG_CATURI_" + productIds[productOrder[productIndex]]).length() >= 4)))
					{
						if (this.choice == 0)
							buyMode = true;
						else
							buyMode = false;
						phase = 4;
						this.choice = 0;
						break;
					}
					phase = 3;
					context.setSoftKeys(283, -1);
					break;
				}
				// In phase 4, choice 0 confirms and choice 1 goes back to phase 0.
				if (phase == 4)
				{
					if (this.choice == 0)
					{
						String property;
						if (buyMode)
							property = "MG_BUYURI_" + productIds[productOrder[productIndex]];
						else
							property = "MG_CATURI_" + productIds[productOrder[productIndex]];
						
						// The buy or catalogue property chosen earlier supplies the request;
						// nothing happens if it has fewer than 4 characters.
						if (TextFactory.midlet.getAppProperty(property) != null
								&& TextFactory.midlet.getAppProperty(property).length() >= 4)
						{
							try
							{
								if (TextFactory.midlet.platformRequest(TextFactory.midlet.getAppProperty(property)))
								{
									RandomUtil.reset();
									app.exit();
								}
							}
							catch (SecurityException ex) {}
							// After a request, the app exits whether platformRequest returned true
							// or false or threw a SecurityException.
							phase = 0;
							RandomUtil.reset();
							app.exit();
						}
						break;
					}
					// Going back restores the selection to the button that opened the
					// confirmation: 0 for buy, 1 for catalogue.
					if (this.choice == 1)
					{
						phase = 0;
						context.setSoftKeys(283, 281);
						if (buyMode)
						{
							this.choice = 0;
							break;
						}
						this.choice = 1;
					}
				}
			}
			break;
		case 2:
		case 3:
			// Up and down change choice only outside static mode; down stops at 1, while up may go
			// below 0 and is clamped by updateSelection.
			if (!staticMode)
			{
				if (key == 2)
				{
					this.choice--;
					break;
				}
				if (this.choice < 1)
					this.choice++;
			}
			break;
		case 4:
			// Left and right switch products only with at least two products and only in phase 0,
			// wrapping the index and starting a 350-unit slide.
			if (productCount < 2)
				break;
			if (phase == 0)
			{
				productIndex--;
				if (productIndex < 0)
					productIndex = productCount - 1;
				context.timer = 350;
				phase = 1;
			}
			if (logoShown)
			{
				this.choice--;
				logoShown = false;
			}
			break;
		case 5:
			if (productCount < 2)
				break;
			if (phase == 0)
			{
				productIndex++;
				if (productIndex >= productCount)
					productIndex = 0;
				context.timer = 350;
				phase = 2;
			}
			if (logoShown)
			{
				this.choice--;
				logoShown = false;
			}
			break;
		case 13:
			// Back leaves the help or confirmation phase for phase 0; from phase 0 it leaves to
			// screen 2.
			if (phase != 3 && phase != 4)
			{
				context.setScreen(2);
				return;
			}
			phase = 0;
			context.setSoftKeys(283, 281);
			break;
		default:
			break;
		}
		// Every key ends by making choice point at an enabled button again.
		updateSelection();
	}
	
	public final void paintHeader(Graphics graphs)
	{
		imageWidth = context.logoImage.getWidth();
		
		// Uses the same bounce as paintMenu, measured on the logo width and placed at a fixed
		// height of 140 plus half the logo height.
		int ofs = context.animTick < 375 ? context.animTick : 750-context.animTick;
		ofs = ((screenWidth-imageWidth)>>2)*ofs / 750;
		int bias = ofs - ((screenWidth-imageWidth)>>4);
		
		drawScrollArrow(graphs, ((screenWidth-imageWidth)>>2) - bias - 40, 140 + (context.logoImage.getHeight()>>1),  (screenWidth-imageWidth)>>2, true);
		drawScrollArrow(graphs, screenWidth -((screenWidth-imageWidth)>>2) + bias + 35, 140 + (context.logoImage.getHeight()>>1),  (screenWidth-imageWidth)>>2, false);
		
		// Icons 0..5 are drawn at x = imageWidth + 10, which is what screenWidth + 10 -
		// (screenWidth - imageWidth) reduces to, at y 50. A missing icon draws nothing.
		switch (selectedIndex) {
		case 0:
			if (context.icon0 != null) {
				graphs.drawImage(context.icon0, screenWidth + 10 - (screenWidth - imageWidth), 50);
				return;
			}
			break;
		case 1:
			if (context.icon1 != null) {
				graphs.drawImage(context.icon1, screenWidth + 10 - (screenWidth - imageWidth), 50);
				return;
			}
			break;
		case 2:
			if (context.icon2 != null) {
				graphs.drawImage(context.icon2, screenWidth + 10 - (screenWidth - imageWidth), 50);
				return;
			}
			break;
		case 3:
			if (context.icon3 != null) {
				graphs.drawImage(context.icon3, screenWidth + 10 - (screenWidth - imageWidth), 50);
				return;
			}
			break;
		case 4:
			if (context.icon4 != null) {
				graphs.drawImage(context.icon4, screenWidth + 10 - (screenWidth - imageWidth), 50);
				return;
			}
			break;
		case 5:
			if (context.icon5 != null) {
				graphs.drawImage(context.icon5, screenWidth + 10 - (screenWidth - imageWidth), 50);
			}
			break;
		default:
			break;
		}
	}

	public final void handleSoftKey(int softKey) throws IOException
	{
		System.out.println("m_pWindow.m_eLastState        " + context.lastState);
		switch (softKey) 
		{
		case 1: // fire
		case 14:
			System.out.println("fire     " + selectedIndex);
			// Fire stores the choice and returns to settings (screen 3) when the picker was opened
			// from state 3, otherwise to screen 7.
			chosenIcon = selectedIndex;
			if (context.lastState == 3) {
				context.setScreen(3);
				return;
			}
			context.setScreen(7);
			break;
		case 2:
			return; 
		case 3:
			return;
		case 4:
			// Left and right cycle the selection through 0..5 and wrap at both ends.
			selectedIndex--;
			if (selectedIndex < 0)
			{
				selectedIndex = 5;
				return;
			}
			break;
		case 5:
			selectedIndex++;
			if (selectedIndex == 6)
			{
				selectedIndex = 0;
				return;
			}
			break;
		default:
			break;
		}
	}
	
	// util funcs for a panel
	public final boolean isEnabled(int index)
	{
		// With the feature off nothing is enabled; index -1 always counts as enabled.
		if (implMode == 0)
			return false;
		if (index == -1)
			return true;
		if (index >= 0 && index <= 1)
		{
			// In the confirmation phase both buttons are enabled.
			if (phase == 4)
				return true;
			// Static mode enables only button 1, and wapstatic always enables button 1.
			if (implMode == 1 && index == 0)
				return false;
			if ((implMode == 1 || implMode == 3) && index == 1)
				return true;
			// In wap mode each button needs its URI property longer than 4 characters; wapstatic
			// needs the same only for button 0.
			if (implMode == 2)
			{
				if (index == 0 && TextFactory.midlet.getAppProperty("MG_BUYURI_" + productIds[productOrder[productIndex]]) != null && TextFactory.midlet.getAppProperty("MG_BUYURI_" + productIds[productOrder[productIndex]]).length() > 4)
					return true;
				if (index == 1 && TextFactory.midlet.getAppProperty("MG_CATURI_" + productIds[productOrder[productIndex]]) != null && TextFactory.midlet.getAppProperty("MG_CATURI_" + productIds[productOrder[productIndex]]).length() > 4)
					return true;
				return false;
			}
			// check for buy
			if (implMode == 3 && index == 0 && TextFactory.midlet.getAppProperty("MG_BUYURI_" + productIds[productOrder[productIndex]]) != null && TextFactory.midlet.getAppProperty("MG_BUYURI_" + productIds[productOrder[productIndex]]).length() > 4)
				return true;
			return false;
		}
		return false; 
	}
	
	public final void updateSelection()
	{
		// clamp the selection to an enabled part
		choice = Math.max(0, choice);
		// A disabled choice flips to the other button (0 becomes 1 and 1 becomes 0), and -1 means
		// neither is enabled. Example: in static mode choice 0 becomes 1.
		if (!isEnabled(choice))
			choice = -(choice-1);
		if (!isEnabled(choice))
			choice = -1;
		
		// The right soft key is hidden when nothing can be chosen; the help phase sets its own
		// keys.
		if (phase != 3)
			context.setSoftKeys(283, choice == -1 ? -1 : 281); 
	}
	
	public final void addButton(int textId, int command)
	{
		// Buttons use flag 1; addLabel is the same panel call with flags chosen by the caller.
		panel.addButton(textId, command, 1);
	}
	
	private void addCommand(int textId)
	{
		panel.addCommand(textId);
	}
	
	private void addText(Text text)
	{
		panel.addText(text);
	}
	
	private void addLabel(int textId, int command, int flags)
	{
		panel.addButton(textId, command, flags);
	}
	
	private void addTextAt(Text text, int command, int flags)
	{
		panel.addTextAt(text, command, flags);
	}
}
