/*
 * Builds the opponent-selection screen: a stack of bar rows, two portraits, name labels, a
 * five-row skill panel, and wager and game-name labels. The constructor computes a vertical layout
 * once and adds the widgets at the midpoint of each band. update() picks the starting opponent,
 * loads portraits and starts the staggered entry animations. paint() stays idle until update() has
 * run and hide() stops it again. handleKeys() steps through modeIds and the wager. commitChoice()
 * pushes the chosen opponent into PoolGame and launches play.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class LevelTable extends Row {

	public SpriteView slider;
	public SpriteView portraitLeft;
	public SpriteView portraitRight;
	public SpriteView[] rows;
	public TextLabel versusLabel;
	public TextLabel player1Label;
	public TextLabel player2Label;
	public TextLabel wagerLabel;
	public TextLabel gameNameLabel;
	public Widget statsPanel;
	public static boolean wagerEnabled = false;
	/**
	 * Titles for PoolGame.mode, shown on the top row when the screen is not a venue or knockout
	 * match.
	 */
	public static final String[] modeNames = 
	{
		"QUICK MATCH", 
		"PRACTICE", 
		"TIME CHALLENGE", 
		"TRICK SHOT", 
		"TALENT", 
		"REPLAY"
	};
	/**
	 * Order in which opponents are offered; each value indexes fullNames, shortNames and
	 * skillRatings, and handleKeys moves modeIndex through this list.
	 */
	public static final int[] modeIds = 
	{
		8, 9, 7, 17, 18, 
		19, 5, 6, 10, 11, 
		4, 14, 16, 3, 13, 
		2, 15, 12, 1
	};
	public static final String[] fullNames = 
	{
		"VINNY", "BOB BROWN", "STEVE DAVIS", "RONNIE O'SULLIVAN", "FAST FREDDIE", 
		"JEAN BAZOOKA", "ALASKA SLIM", "BART GORDON", "SARAH BREAKHARD", "JULIAN", 
		"ROGER TOSH", "LEANNE BLACK", "EARL STRICKLAND", "JOHNNY ARCHER", "RALPH SOUQUET", 
		"FRANCISCO BUSTAMANTE", "EFREN REYES", "TRICKY", "NED FARROW", "OSCAR BELLAMY"
	};
	/**
	 * Parallel to fullNames; indexOfPlayer matches against these.
	 */
	public static final String[] shortNames = 
	{
		"VINNY", "BOB", "STEVE", "RONNIE", "FREDDIE", 
		"JEAN", "SLIM", "GORDON", "SARAH", "JULIAN", 
		"TOSH", "LEANNE", "EARL", "JOHNNY", "RALPH", 
		"FRANCISCO", "EFREN", "TRICKY", "NED", "BELLAMY"
	};
	/**
	 * One row per opponent id; columns are read as potting, position, aggression, class and nerve
	 * by the getters below, each on a 0..100 scale.
	 */
	public static final int[][] skillRatings = 
	{
		{
			100, 100, 100, 100, 100
		}, {
			100, 100, 100, 100, 100
		}, {
			80, 90, 80, 80, 100
		}, {
			90, 70, 80, 90, 100
		}, {
			70, 60, 80, 70, 70
		}, {
			30, 40, 30, 20, 20
		}, {
			50, 55, 60, 40, 60
		}, {
			30, 40, 50, 50, 80
		}, {
			10, 20, 40, 10, 30
		}, {
			20, 20, 50, 30, 40
		}, {
			50, 60, 60, 50, 80
		}, {
			60, 80, 90, 60, 90
		}, {
			95, 95, 95, 90, 95
		}, {
			80, 80, 80, 80, 80
		}, {
			70, 70, 70, 70, 70
		}, {
			90, 90, 90, 90, 70
		}, {
			75, 75, 75, 70, 75
		}, {
			30, 40, 30, 20, 30
		}, {
			35, 40, 30, 25, 35
		}, {
			40, 40, 30, 30, 40
		}
	};
	public static Animation animFrames;
	public static Animation portraitImage;
	public static int modeIndex = 0;
	/**
	 * Opponent id currently shown; starts as modeIds[0], which is 8.
	 */
	public static int selectedMode = modeIds[modeIndex];
	public int yRow1;
	public int yLabel;
	public int yRow2;
	public int yPortrait;
	public int yRow3;
	public int yStats;
	public int yCenter;
	public int rowHeight;
	public int padding;
	public int portraitHeight;
	public int lineHeight;
	private static boolean active;
	public static AnimFile animLoader;
	public static Animation portraitComposite;
	/**
	 * Toggles between 0 and 1 every 200 ms to blink the arrow triangles.
	 */
	private int blinkPhase;
	private int blinkTimer;
	private int sliderIndex;
	private int sliderTimer;
	/**
	 * Hold-repeat accumulators: while a wager key stays held, the stake changes once per 200 ms.
	 */
	private int rightHoldTimer;
	private int leftHoldTimer;
	/**
	 * Wager increment per level, indexed by GameProgress.getLevel(); setWager also rounds stakes
	 * down to a multiple of this step.
	 */
	public static final int[] wagerSteps = 
	{
		5, 10, 25, 50, 100
	};
	
	/**
	 * Returns the position of an opponent id in modeIds, or 0 when it is absent, so a miss looks
	 * the same as the first entry.
	 */
	public static final int indexOfMode(int i)
	{
		for(int j = 0; j < modeIds.length; j++)
			if(i == modeIds[j])
				return j;

		return 0;
	}

	/**
	 * Converts the 0..100 rating to 16.16 fixed point: 100 gives 65536 (1.0), and 80 gives
	 * 5242880/100 = 52428.
	 */
	public final int getPotting()
	{
		return (skillRatings[selectedMode][0] < 0 ? -(-skillRatings[selectedMode][0] << 16) : skillRatings[selectedMode][0] << 16) / 100;
	}

	public final int getPosition()
	{
		return (skillRatings[selectedMode][1] < 0 ? -(-skillRatings[selectedMode][1] << 16) : skillRatings[selectedMode][1] << 16) / 100;
	}

	public final int getAggression()
	{
		return (skillRatings[selectedMode][2] < 0 ? -(-skillRatings[selectedMode][2] << 16) : skillRatings[selectedMode][2] << 16) / 100;
	}

	public final int getPlayerClass()
	{
		return (skillRatings[selectedMode][3] < 0 ? -(-skillRatings[selectedMode][3] << 16) : skillRatings[selectedMode][3] << 16) / 100;
	}

	public final int getNerve()
	{
		return (skillRatings[selectedMode][4] < 0 ? -(-skillRatings[selectedMode][4] << 16) : skillRatings[selectedMode][4] << 16) / 100;
	}

	/**
	 * Case-insensitive prefix match: returns the first i where s starts with shortNames[i], so
	 * "Ronnie O'Sullivan" gives 3; no match returns 0.
	 */
	public static final int indexOfPlayer(String s)
	{
		for(int i = 0; i < shortNames.length; i++)
			if(s.regionMatches(true, 0, shortNames[i], 0, shortNames[i].length()))
				return i;

		return 0;
	}

	public LevelTable()
	{
		super(2);
		rows = new SpriteView[3];
		blinkPhase = 0;
		blinkTimer = 200;
		sliderIndex = 99;
		sliderTimer = 50;
		rightHoldTimer = 0;
		leftHoldTimer = 0;
		animLoader = new AnimFile("/portraits.is.anim", false, false, false);
		portraitImage = animLoader.getAnim("portrait");
		if(portraitImage != null)
		{
			int i = 0;
			// The composite holds three frames side by side: the player portrait (0), the current
			// opponent and frame 4.
			portraitComposite = Animation.create(portraitImage.frameWidth(i) * 3, portraitImage.frameHeight(i), 3);
			portraitComposite.copyFrame(portraitImage, 0, 0);
			portraitComposite.copyFrame(portraitImage, selectedMode, 1);
			portraitComposite.copyFrame(portraitImage, 4, 2);
		}
		if(portraitImage != null)
		{
			portraitLeft = new SpriteView(portraitImage, 0);
			portraitRight = new SpriteView(portraitImage, selectedMode);
		}
		
		rows[0] = new SpriteView(PoolStarScreen.barImage, 3);
		rows[1] = new SpriteView(PoolStarScreen.barImage, 0);
		rows[2] = new SpriteView(PoolStarScreen.barImage, 0);
		BitmapFont font = BaseScreen.hintFont;
		versusLabel = new TextLabel(BaseScreen.gameFont, "VERSUS");
		player1Label = new TextLabel(BaseScreen.smallFont, fullNames[0]);
		player2Label = new TextLabel(font, fullNames[selectedMode]);
		wagerLabel = new TextLabel(BaseScreen.smallFont, "WAGER");
		gameNameLabel = new TextLabel(BaseScreen.smallFont, "GAME NAME");
		rowHeight = PoolStarScreen.barImage.frameHeight(0);
		padding = 4;
		// Band height is the portrait frame plus padding above and below, or 0 when no portraits
		// loaded.
		portraitHeight = portraitImage != null ? portraitImage.frameHeight(0) + padding * 2 : 0;
		lineHeight = BaseScreen.smallFont.getHeight();
		
		// Bands are stacked top to bottom: row 1, gap, row 2, portrait band, row 3, stats panel;
		// each y is the previous band's top plus its height.
		yRow1 = 2;
		yLabel = 4 + rowHeight;
		yRow2 = yLabel + GameScreen.toScreenY(2);
		yPortrait = yRow2 + rowHeight;
		yRow3 = yPortrait + portraitHeight;
		yStats = yRow3 + rowHeight;
		
		statsPanel = new Widget() {
			public int maxLabelWidth;
			private final LevelTable outer;

			{
				outer = LevelTable.this;
			}

			// Sizes the panel to five text lines and sets maxLabelWidth to the widest of the five
			// labels plus one pixel, which is where the divider sits.
			public final void updateBounds()
			{
				super.bounds.height = (short)(outer.lineHeight * 5);
				maxLabelWidth = 0;
				maxLabelWidth = maxLabelWidth > BaseScreen.smallFont.stringWidth("POTTING") ? maxLabelWidth : BaseScreen.smallFont.stringWidth("POTTING");
				maxLabelWidth = maxLabelWidth > BaseScreen.smallFont.stringWidth("POSITION") ? maxLabelWidth : BaseScreen.smallFont.stringWidth("POSITION");
				maxLabelWidth = maxLabelWidth > BaseScreen.smallFont.stringWidth("AGGRESSION") ? maxLabelWidth : BaseScreen.smallFont.stringWidth("AGGRESSION");
				maxLabelWidth = maxLabelWidth > BaseScreen.smallFont.stringWidth("CLASS") ? maxLabelWidth : BaseScreen.smallFont.stringWidth("CLASS");
				maxLabelWidth = maxLabelWidth > BaseScreen.smallFont.stringWidth("NERVE") ? maxLabelWidth : BaseScreen.smallFont.stringWidth("NERVE");
				maxLabelWidth++;
			}

			// Draws the panel fill and border, a vertical divider after the label column and four
			// rules separating the five rows, then the labels and one bar per stat.
			public final void paint(Graphics g)
			{
				// Resets the clip to cover the whole screen when another drawer has marked it
				// dirty.
				if(Animation.clipDirty)
				{
					g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
					Animation.clipDirty = false;
				}
				g.setColor(0x324173);
				g.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);
				g.setColor(0x1d2806);
				g.drawRect(bounds.left, bounds.top, bounds.width, bounds.height);
				g.drawLine(bounds.left + maxLabelWidth, bounds.top, bounds.left + maxLabelWidth, bounds.top + bounds.height);
				g.drawLine(bounds.left, bounds.top + outer.lineHeight, bounds.left + bounds.width, bounds.top + outer.lineHeight);
				g.drawLine(bounds.left, bounds.top + 2 * outer.lineHeight, bounds.left + bounds.width, bounds.top + 2 * outer.lineHeight);
				g.drawLine(bounds.left, bounds.top + 3 * outer.lineHeight, bounds.left + bounds.width, bounds.top + 3 * outer.lineHeight);
				g.drawLine(bounds.left, bounds.top + 4 * outer.lineHeight, bounds.left + bounds.width, bounds.top + 4 * outer.lineHeight);
				int labelY = bounds.top + GameScreen.toScreenY(2);
				BaseScreen.smallFont.drawString(g, "POTTING", 0, labelY, bounds);
				BaseScreen.smallFont.drawString(g, "POSITION", 0, labelY + outer.lineHeight, bounds);
				BaseScreen.smallFont.drawString(g, "AGGRESSION", 0, labelY + outer.lineHeight * 2, bounds);
				BaseScreen.smallFont.drawString(g, "CLASS", 0, labelY + outer.lineHeight * 3, bounds);
				BaseScreen.smallFont.drawString(g, "NERVE", 0, labelY + outer.lineHeight * 4, bounds);
				if(Animation.clipDirty)
				{
					g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
					Animation.clipDirty = false;
				}
				int barHeight = outer.lineHeight - GameScreen.toScreenY(8);
				
				int barY = bounds.top + GameScreen.toScreenY(4);
				
				drawBar(g, outer.getPotting(), barY, barHeight);
				drawBar(g, outer.getPosition(), barY + outer.lineHeight, barHeight);
				drawBar(g, outer.getAggression(), barY + outer.lineHeight * 2, barHeight);
				drawBar(g, outer.getPlayerClass(), barY + outer.lineHeight * 3, barHeight);
				drawBar(g, outer.getNerve(), barY + outer.lineHeight * 4, barHeight);
			}

			// Draws 14 segments across the space right of the label column: a black pass offset by
			// one pixel as a shadow, then the coloured pass on top.
			public final void drawBar(Graphics g, int value, int y, int barHeight)
			{
				int margin = GameScreen.toScreenY(4);
				
				int barWidth = bounds.width - maxLabelWidth - margin * 2;
				// Each segment takes barWidth/14 pixels, and segmentWidth leaves a 2-pixel gap
				// between segments.
				int step = barWidth / 14;
				int segmentWidth = step - 2;
				g.setColor(0);
				for(int i = 0; i < 14; i++)
					g.fillRect(maxLabelWidth + margin + 1 + i * step, y + 1, segmentWidth, barHeight);

				// value is 16.16 fixed point in 0..1, scaled to the 14 segments
				int scaled = ((value ^ 0xe0000) & 0x8000000) != 0 ? -(int)(-value * 917504L >> 16) : (int)(value * 917504L >> 16);
				// The filled count is the integer part of value×14 (917504 is 14<<16), clamped to
				// 0..14; 52428 (0.8) gives 733992>>16 = 11 segments.
				int segments = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
				int filled = segments < 0 ? 0 : segments > 14 ? 14 : segments;
				for(int i = 0; i < 14; i++)
				{
					// Fraction i/13 in 16.16 (851968 is 13<<16), so filled segments blend from one
					// end colour at i=0 to the other at i=13.
					int fraction = (int)(((long)(i < 0 ? -(-i << 16) : i << 16) << 16) / 851968L);
					int color;
					if(i < filled)
						color = GraphicsUtil.blendColor(fraction, 16776960, 16727808);
					else
						color = 4144959;
					g.setColor(color);
					g.fillRect(maxLabelWidth + margin + i * step, y, segmentWidth, barHeight);
				}

			}

		};
		statsPanel.updateBounds();
		// Midpoint between the bottom of the stats panel and PoolStarScreen.barY, used to place the
		// wager and game-name labels.
		yCenter = (PoolStarScreen.barY + yStats + statsPanel.bounds.height) / 2;
		int k = 0;
		// Each widget is added at the vertical midpoint of its band.
		add(versusLabel, yRow1 + (k + rowHeight / 2) - 1);
		add(player1Label, yRow2 + (k + rowHeight / 2) - 1);
		if(animFrames != null)
			add(slider, yPortrait + (k + portraitHeight / 2));
		add(player2Label, yRow3 + (k + rowHeight / 2) - 1);
		add(statsPanel, yStats + (k + statsPanel.bounds.height / 2));
		add(wagerLabel, yCenter + (k + BaseScreen.smallFont.getHeight() / 2));
		add(gameNameLabel, yCenter + (k + statsPanel.bounds.height + BaseScreen.smallFont.getHeight() / 2));
		show();
	}

	public final void loadPortraits()
	{
		try
		{
			animLoader.load();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public final void unloadPortraits()
	{
		try
		{
			animLoader.unload();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Enables the screen: chooses the opponent, loads assets, lays out, and starts the entry
	 * animations with staggered delays (ms) so rows slide in before labels and the panel.
	 */
	public final void update()
	{
		if(PoolStarScreen.gameMode != 1)
		{
			wagerEnabled = false;
			// Outside gameMode 1 the start opponent comes from bestScores[0], clamped to the last
			// index; for example 25 gives index 18, which is opponent id 1.
			modeIndex = PoolStarScreen.bestScores[0] < modeIds.length - 1 ? PoolStarScreen.bestScores[0] : modeIds.length - 1;
			selectedMode = modeIds[modeIndex];
		}
		if(PoolStarScreen.selectedMode == -1 && PoolStarScreen.gameMode == 0)
			PoolStarScreen.selectedMode = 2;
		Options.play(0, 1, true, 0);
		// Loads the portraits while this screen is shown; hide drops them.
		loadPortraits();
		show();
		super.update();
		setMode(selectedMode);
		BaseScreen.animateIn(rows[0], 16, 0, 250);
		BaseScreen.animateIn(versusLabel, 18, 700, 300);
		BaseScreen.animateIn(rows[1], 16, 200, 500);
		BaseScreen.animateIn(rows[2], 16, 400, 500);
		BaseScreen.animateIn(statsPanel, 19, 1200, 750);
		BaseScreen.animateIn(wagerLabel, 17, 2500, 500);
		BaseScreen.animateIn(gameNameLabel, 16, 2000, 500);
		BaseScreen.animateIn(player1Label, 16, 900, 350);
		if(portraitLeft != null)
			BaseScreen.animateIn(portraitLeft, 16, 900, 350);
		BaseScreen.animateIn(player2Label, 17, 1200, 350);
		if(portraitRight != null)
			BaseScreen.animateIn(portraitRight, 17, 1200, 350);
		if(animFrames != null)
		{
			// Starts the slider one past its last frame; the 1250 ms timer delays the countdown in
			// paint.
			sliderIndex = animFrames.frameCount;
			slider.frame = sliderIndex;
			sliderTimer = 1250;
		}
		active = true;
	}

	public final void hide()
	{
		active = false;
		unloadPortraits();
	}

	/**
	 * Sets the top-row title and positions the portraits and bar rows; setMode and update call it
	 * again so the layout follows the current opponent.
	 */
	public final void show()
	{
		super.show();
		if(PoolGame.mode == 0 && PoolStarScreen.gameMode == 1)
		{
			if(GameProgress.getLevel() < 7)
			{
				versusLabel.setText("VENUE MATCH");
			} else
			{
				// Rounds are named from the end: with 5 rounds, index 4 is FINAL, 3 SEMI FINAL, 2
				// QUARTER FINAL and 1 "ROUND 2".
				int i = KnockoutCompetition.getRoundCount();
				if(KnockoutCompetition.roundIndex == i - 1)
					versusLabel.setText("FINAL");
				else
				if(KnockoutCompetition.roundIndex == i - 2)
					versusLabel.setText("SEMI FINAL");
				else
				if(KnockoutCompetition.roundIndex == i - 3)
					versusLabel.setText("QUARTER FINAL");
				else
					versusLabel.setText((new StringBuffer()).append("ROUND ").append(KnockoutCompetition.roundIndex + 1).toString());
			}
		} else
		{
			versusLabel.setText(modeNames[PoolGame.mode]);
		}
		player2Label.setText(fullNames[selectedMode]);
		if(portraitImage != null)
		{
			// Portraits are centred at 1/5 and 4/5 of the screen width and vertically in the
			// portrait band.
			portraitLeft.bounds.left = (short)((GameScreen.screenWidth / 5) - portraitLeft.bounds.width / 2);
			portraitLeft.bounds.top = (short)(yPortrait + portraitHeight / 2 - portraitLeft.bounds.height / 2);
			portraitRight.bounds.left = (short)(((GameScreen.screenWidth * 4) / 5) - portraitLeft.bounds.width / 2);
			portraitRight.bounds.top = (short)(yPortrait + portraitHeight / 2 - portraitLeft.bounds.height / 2);
			// The frame is clamped so an opponent id beyond the sheet shows the last portrait.
			portraitRight.frame = selectedMode < portraitImage.frameCount - 1 ? selectedMode : portraitImage.frameCount - 1;
		}
		rows[0].bounds.left = 0;
		rows[0].bounds.top = (short)yRow1;
		rows[1].bounds.left = 0;
		rows[1].bounds.top = (short)yRow2;
		rows[2].bounds.left = 0;
		rows[2].bounds.top = (short)yRow3;
	}

	public final void paint(Graphics g)
	{
		// Nothing is drawn, and no timers advance, until update has run.
		if(!active)
			return;
		blinkTimer -= Application.frameTime;
		if(blinkTimer < 0)
		{
			blinkTimer += 200;
			blinkPhase = 1 - blinkPhase;
		}
		// Bit 1 of keyState raises the stake and bit 8 lowers it, repeating every 200 ms while
		// held; releasing a key resets its accumulator so the next press starts a fresh delay.
		if(wagerEnabled && (GameScreen.keyState & 1) != 0)
		{
			rightHoldTimer += Application.frameTime;
			if(rightHoldTimer > 200)
			{
				setWager(VenueScreen.winStake + wagerSteps[GameProgress.getLevel()]);
				rightHoldTimer = 0;
			}
		} else
		{
			rightHoldTimer = 0;
		}
		if(wagerEnabled && (GameScreen.keyState & 8) != 0)
		{
			leftHoldTimer += Application.frameTime;
			if(leftHoldTimer > 200)
			{
				setWager(VenueScreen.winStake - wagerSteps[GameProgress.getLevel()]);
				leftHoldTimer = 0;
			}
		} else
		{
			leftHoldTimer = 0;
		}
		rows[0].paint(g);
		rows[1].paint(g);
		rows[2].paint(g);
		super.paint(g);
		if(portraitImage != null)
		{
			portraitLeft.paint(g);
			portraitRight.paint(g);
		}
		if(animFrames != null)
		{
			sliderTimer -= Application.frameTime;
			if(sliderTimer < 0)
			{
				sliderTimer += 50;
				// Steps the slider back one frame every 50 ms, clamped to 0..frameCount-1, so it
				// stops on frame 0.
				sliderIndex = sliderIndex - 1 >= 0 ? sliderIndex - 1 <= animFrames.frameCount - 1 ? sliderIndex - 1 : animFrames.frameCount - 1 : 0;
				slider.frame = sliderIndex;
			}
		}
		if(wagerEnabled)
		{
			int size = GameScreen.toScreenX(10);
			int leftX = wagerLabel.bounds.left - 10;
			int leftY = wagerLabel.bounds.top + size;

			// The arrows on either side of the wager label blink between two yellows with
			// blinkPhase.
			GameFlow.drawTriangle(g, leftX - size / 2, leftY, leftX + size / 2, leftY, leftX, leftY - size, blinkPhase == 1 ? 0xffff00 : 0xbfbf00);
			int rightX = wagerLabel.bounds.left + wagerLabel.bounds.width + 10;
			int rightY = wagerLabel.bounds.top;

			GameFlow.drawTriangle(g, rightX - size / 2, rightY, rightX + size / 2, rightY, rightX, rightY + size, blinkPhase == 1 ? 0xffff00 : 0xbfbf00);
		}
		// Arrows beside the opponent name are drawn only in the modes where handleKeys lets the
		// opponent be changed.
		if(PoolStarScreen.gameMode == 0 ||  PoolStarScreen.gameMode == 3)
		{
			PoolStarScreen.leftTriangle.draw(g, blinkPhase, player2Label.bounds.left - PoolStarScreen.leftTriangle.frameWidth(0) - 2, player2Label.bounds.top + player2Label.bounds.height / 2 - PoolStarScreen.leftTriangle.frameHeight(0) / 2);
			PoolStarScreen.rightTriangle.draw(g, blinkPhase, player2Label.bounds.left + player2Label.bounds.width + 2, player2Label.bounds.top + player2Label.bounds.height / 2 - PoolStarScreen.rightTriangle.frameHeight(0) / 2);
		}
	}

	/**
	 * Rewrites the composite frames with the opponent from PoolGame.level; the writes are wrapped
	 * in beginEdit/endEdit on portraitImage.
	 */
	public static final void reloadPortrait()
	{
		if(portraitComposite != null)
			if(portraitImage != null)
			{
				portraitImage.beginEdit();
				portraitComposite.copyFrame(portraitImage, 0, 0);
				portraitComposite.copyFrame(portraitImage, PoolGame.level, 1);
				portraitComposite.copyFrame(portraitImage, 4, 2);
				portraitImage.endEdit();
			}
	}

	/**
	 * The level must be set before reloadPortrait, which reads PoolGame.level, and both before
	 * launchMode starts play.
	 */
	public static final void commitChoice()
	{
		PoolGame.setLevel(selectedMode);
		if(PoolStarScreen.gameMode != 1)
			GameFlow.setTurnCount(1);
		reloadPortrait();
		PoolStarScreen.instance.launchMode();
	}

	/**
	 * Refreshes the dependent labels: the opponent name, the wager text (by re-applying the
	 * current stake) and the game name, then the layout.
	 */
	public final void setMode(int i)
	{
		if(PoolStarScreen.gameMode == 1)
			selectedMode = i;
		else
			selectedMode = i;
		player2Label.setText(fullNames[selectedMode]);
		setWager(VenueScreen.winStake);
		gameNameLabel.setText(GameFlow.getTitle(GameFlow.currentPlayer));
		show();
	}

	/**
	 * Rounds the stake down to the level's step and clamps it to [winLow, winHigh]; with a step of
	 * 25, 130 becomes 125.
	 */
	public final void setWager(int i)
	{
		if(wagerEnabled)
		{
			i -= i % wagerSteps[GameProgress.getLevel()];
			
			if(i < VenueScreen.winLow)
				i = VenueScreen.winLow;
			else
			if(i > VenueScreen.winHigh)
				i = VenueScreen.winHigh;
			VenueScreen.winStake = i;
		}
		// The label shows the stored winStake, not i; in gameMode 1 it appears only when i is
		// positive.
		if(wagerEnabled || PoolStarScreen.gameMode == 1 && i > 0)
			wagerLabel.setText((new StringBuffer()).append("WAGER $").append(VenueScreen.winStake).toString());
		else
			wagerLabel.setText("");
	}

	/**
	 * Bit 2 moves to the previous opponent (not below index 0) and bit 4 to the next, capped at
	 * bestScores[0] and the last index. Bits 1 and 8 change the wager by one step, and either bit
	 * in 528 (16 or 512) commits. It always returns true.
	 */
	public final boolean handleKeys(int keys, int code)
	{
		if(PoolStarScreen.gameMode == 0 || PoolStarScreen.gameMode == 3)
		{
			if((keys & 2) != 0)
			{
				modeIndex = modeIndex - 1 > 0 ? modeIndex - 1 : 0;
				setMode(modeIds[modeIndex]);
			}
			if((keys & 4) != 0)
			{
				modeIndex = modeIndex + 1 >= PoolStarScreen.bestScores[0] ? PoolStarScreen.bestScores[0] : modeIndex + 1;
				modeIndex = modeIndex >= modeIds.length - 1 ? modeIds.length - 1 : modeIndex;
				setMode(modeIds[modeIndex]);
			}
		}
		if(wagerEnabled)
		{
			if((keys & 1) != 0)
				setWager(VenueScreen.winStake + wagerSteps[GameProgress.getLevel()]);
			if((keys & 8) != 0)
				setWager(VenueScreen.winStake - wagerSteps[GameProgress.getLevel()]);
		}
		if((keys & 528) != 0)
			commitChoice();
		return true;
	}

	static 
	{
		active = false;
	}
}
