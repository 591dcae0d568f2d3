/*
 * Drives the front-end menus of a pool game: it builds every menu, text page and soft-key bar once
 * in loadAssets, then reacts to page changes, key input and menu selections, and paints the menu
 * chrome. All widgets and mode fields are static, so the menus, the launch code and the save and
 * replay paths share one set of state. attach writes gameMode, selectedMode, PoolGame.mode and
 * GameFlow.currentPlayer as the player walks the menus, and launchMode, updateDifficulty,
 * continueGame and onCommand read them later. The static initialiser creates the items and empty
 * arrays, and loadAssets must then fill the arrays, load the fonts and lay out the pages before
 * showMenuLabels or painting can work. Unlock progress and settings go through saveSettings and
 * loadSettings in a fixed field order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The only screen object for the menus; the constructor records itself in instance, while every
 * widget and flag is class-level and shared.
 */
public final class PoolStarScreen extends BaseScreen {

	/**
	 * Career progress object created in loadAssets; attach calls its goToNextScreen once an
	 * unlocked level is picked.
	 */
	public static GameProgress gameState = null;
	/**
	 * Set by the constructor, so it refers to the most recently constructed screen.
	 */
	public static PoolStarScreen instance;
	public static int spareValue = 0;
	//gameMode - 0=quick match/multiplayer, 1=career/pro tour, 2=survival, 4=replay
	public static int gameMode = 0;
	//mode selected from game mode menu - 0=pro tour, 1=career, 2=quick match, 3=multiplayer, 4=survival
	public static int selectedMode = -1;

	/**
	 * Not written by saveSettings; it is set by the start-up sound prompt (commands 17 and 18) and
	 * toggled from the options menu.
	 */
	public static boolean soundEnabled = false;
	/**
	 * autoSave and tutorialSeen are written by saveSettings and read back by loadSettings.
	 */
	public static boolean autoSave = true;
	public static boolean tutorialSeen = true;

	/**
	 * Opened from game selection when PoolGame.playerMode is 1, and shown directly by command 19;
	 * it offers BACK only outside career mode.
	 */
	public static LevelTable careerSelect;
	/**
	 * Created in loadAssets inside a try block, so it stays null if its constructor throws; the
	 * survival menu opens it, and update scrolls its dialog.
	 */
	public static KnockoutCompetition hustleScreen;

	public static Menu mainMenu = new Menu();
	public static Menu recordsMenu = new Menu();
	private static Menu optionsMenu = new Menu();
	public static Menu helpMenu = new Menu();
	public static Menu pauseMenu = new Menu();
	public static Menu gameModeMenu = new Menu();
	public static Menu gameTypeMenu = new Menu();
	public static Menu survivalModeMenu = new Menu();
	public static Menu replaySlotsMenu = new Menu();
	public static Menu savedReplaysMenu = new Menu();
	public static Menu bestRunsMenu = new Menu();

	/**
	 * Two rows: a title block four gameFont lines high, and the score table below it filling the
	 * rest of the menu band.
	 */
	public static Layout mainLayout = new Layout(2);
	/**
	 * Three columns holding rank, amount and name; their widths are reset from sample strings in
	 * buildBestRunsText.
	 */
	public static Layout scoreLayout = new Layout(1);
	public static Layout replayLayout = new Layout(1);
	private static TextBlock hiscoreText = new TextBlock();
	private static TextBlock rankText = new TextBlock();
	private static TextBlock nameText = new TextBlock();
	private static TextBlock scoreText = new TextBlock();

	private static Dialog controlsPanel = new Dialog();
	private static Dialog howToPlayPanel = new Dialog();
	private static Dialog rulesPanel = new Dialog();
	private static Dialog aboutPanel = new Dialog();
	/**
	 * Shows the current career level's title and intro; key bits 0x210 clear it and move the app
	 * to state 3.
	 */
	public static Dialog messagePanel = new Dialog();

	/**
	 * Credits page that update scrolls by itself until its scroll call reports the end.
	 */
	public static TextBlock creditsText = new TextBlock();

	public static Animation barImage, stickImage;
	public static Animation menuTitle, leftTriangle, rightTriangle;

	public static ClipPanel startItem;
	private static ClipPanel optionsItem, helpItem, quitItem;
	public static ClipPanel gameModeItem, quickMatchItem, careerItem, proTourItem, survivalItem, multiplayerItem;
	public static ClipPanel gameSelectItem, eightBallUkItem, eightBallUsaItem, nineBallItem, straightPoolItem, killerPoolItem;
	public static ClipPanel survivalModeItem, timeChallengeItem, trickShotItem;

	/**
	 * Career level list: a title row followed by seven level rows, unlocked according to
	 * bestScores[1].
	 */
	public static Menu survivalLevelsMenu;
	public static ClipPanel careerLevelsItem;
	public static ClipPanel[] survivalLevels;

	/**
	 * Pro tour level list: a title row followed by four rows for levels 7 to 10.
	 */
	public static Menu proTourLevelsMenu;
	public static ClipPanel proTourLevelsItem;
	public static ClipPanel[] proTourLevels;

	public static ClipPanel resumeItem, continueItem, restartItem;

	public static ClipPanel recordsItem, bestScoresItem, hiscoresItem;

	public static ClipPanel savedReplaysItem, bestRunsItem;

	public static ClipPanel replaysItem, replayBestRunsItem;

	/**
	 * Five rows for replays the player saved, which load replay indices 0 to 4.
	 */
	public static ClipPanel[] replaySlots;
	/**
	 * Five rows filled from hiScores table 2, which load replay indices 5 to 9.
	 */
	public static ClipPanel[] replayRecords;

	public static ClipPanel hiscoresModeItem;
	/**
	 * One row for each survival mode, labelled modeName(0) and modeName(1).
	 */
	public static ClipPanel[] bestRunItems;

	private static ClipPanel optionsMenuItem;
	private static ClipPanel volumeItem, soundItem;
	private static TextLabel soundLabel;
	private static SpriteView soundIcon;
	private static ClipPanel helpTitleItem;
	private static ClipPanel controlsItem, howToPlayItem, gameRulesItem, creditsItem, aboutItem;
	private static SpriteView leftTriIcon, rightTriIcon;

	public static AnimFile menuAnim, menubarsAnim;
	/**
	 * Computed in loadAssets: barY is the top of the soft-key bar, and menuAreaTop and
	 * menuAreaHeight describe the band that every page shares.
	 */
	public static short barY, menuAreaTop, menuAreaHeight;

	/**
	 * Seven career intros indexed by GameProgress.getLevel() in buildTipText; level n uses entry
	 * n, so only levels 0 to 6 have an intro.
	 */
	public static final String[] careerIntroTexts = {
		"\nWELCOME TO THE CAREER MODE.\n\nYOU ARE VINCENT DAURIA, A YOUNG POOL SHARK WITH LOTS OF PROMISE. YOU'VE OUTGROWN YOUR LOCAL POOL HALL AND HAVE DECIDED TO TRY YOUR LUCK HUSTLING IN ATLANTIC CITY. \n\n THIS IS DAY 1, GET TO KNOW YOUR WAY AROUND THE POOL HALL AND DO YOUR BEST TO IMPRESS RENOWNED TALENT SCOUT FAST FREDDIE\n",
		"\nTHINGS ARE GOING WELL. WITH FREDDIE'S GUIDANCE YOU ARE ON YOUR WAY TO STARDOM FOR SURE. \n\n IT'S DAY 2 AND TIME TO MAKE SOME MONEY. PLAY A CLEVER HUSTLE WITH FREDDIE AND WIN LOTS OF MONEY. BE CAREFUL TO FOLLOW HIS INSTRUCTIONS!",
		"\nWOW! YOU'VE NEVER BEEN SO RICH, NOR DID YOU THINK HUSTLING WAS SO EASY!\n\n IT'S DAY 3 AND THINGS ARE GOING WELL BUT IT'S TIME FOR A LITTLE INVESTMENT IN YOUR CAREER. YOU NEED TO PROVE TO FREDDIE THAT IT WAS A GOOD ONE. \n",
		"\nFREDDIE IS VERY IMPRESSED WITH YOUR PROGRESS. YOU MAKE A GOOD TEAM. \n\n IT'S DAY 4 AND ALASKA SLIM IS IN TOWN. PROVE TO ALL THAT YOU ARE THE BEST BY BEATING HIM. HAVE YOU THE STAMINA TO SLUG IT OUT IN A STRAIGHT POOL MARATHON?\n",
		"\nAFTER BEATING SLIM THERE CAN BE NO DOUBT ABOUT YOUR ABILITY, BUT DON'T GET TOO COCKY JUST YET! \n\n IT'S DAY 5 AND THERE'S A NEW GIRL IN TOWN SPLASHING ALOT OF CASH AROUND. COULD THIS BE YOUR LUCKY DAY?\n",
		"\nYOU ALMOST HAVE THE ENTRY FEE FOR THE COMPETITION, JUST ONE MORE SUCKER IS ALL YOU NEED \n\n IT'S DAY 6 AND THERE'S A RICH ENGLISHMAN IN THE POOL HALL. SEE IF YOU CAN MILK THE HIM FOR ALL HE'S WORTH.\n",
		"\nYOUR BUST UP WITH FREDDIE HAS LEFT YOU WITHOUT YOUR MENTOR BUT EVEN STILL THE BOOKIES ARE MAKING YOU FAVOURITE TO WIN THE TOURNAMENT. \n\n YOU'LL NEED ALL YOUR TALENT AND SKILL TO PROVE THEM RIGHT. \n",
	};

	/**
	 * Eleven level names: entries 0 to 6 label the career rows and entries 7 to 10 the pro tour
	 * rows, as refreshSurvivalLevels and refreshProTourLevels index them.
	 */
	public static final String[] gameModeNames = {
		"MEET YOUR MASTER", "IMPOSSIBLE DOUBLE", "CUE YOU", "24HR FACEOFF", "LADY OF THE CLOTH",
		"RICH ENGLISHMAN", "FINAL TOURNAMENT", "9 BALL MANILA", "8 BALL NEW YORK", "8 BALL LONDON", "STRAIGHT CUP"
	};

	/**
	 * Persisted progress. bestScores[1] is the highest unlocked career level and starts at 0, so
	 * only the first level is open; at 7 the pro tour opens. updateBestScore only ever raises an
	 * entry.
	 */
	public static int[] bestScores = {1, 0};

	/**
	 * Slot picked on the replay slots menu in save mode; saveReplay writes to it, directly or
	 * after the overwrite prompt.
	 */
	private static int replaySlotIndex = -1;
	/**
	 * Blink counter advanced by Application.frameTime and wrapped by subtracting 1000; paint shows
	 * the title prompt while it is above 500.
	 */
	private static int elapsedTime = 0;

	public PoolStarScreen() {
		instance = this;
	}

	/**
	 * Starts play for the mode chosen in the menus. Career resumes the level that GameProgress
	 * holds; every other mode starts a new game at level 0 and clears the venue flag. The game
	 * type stored in GameFlow.currentPlayer goes to GameFlow.selectLevel, and the app then
	 * switches to state 2.
	 */
	public final void launchMode() {
		int levelIndex = 0;
		if (gameMode == 1) {
			levelIndex = GameProgress.getLevel();
		} else {
			GameProgress.startNewGame();
			GameFlow.venueMatch = false;
		}
		// Career and survival leave GameFlow.pauseRequested as it was.
		if (gameMode != 1 && gameMode != 2) {
			GameFlow.pauseRequested = false;
		}
		// Sets bonus and maxScore for the chosen mode before the level is started.
		updateDifficulty();
		GameApp.gameScreen.startLevel(levelIndex);
		GameFlow.selectLevel(GameFlow.currentPlayer);
		GameApp.switchState(2);
	}

	/**
	 * Derives GameProgress.bonus from the mode. A quick match against the computer grades by the
	 * opponent's index in LevelTable: 0 to 2 give 0, 3 to 6 give 1, 7 to 10 give 2, and 11 or more
	 * give 3, so index 5 gives 1. Two-player matches get 2, and survival gets 3 for time challenge
	 * (PoolGame.mode 2) and 0 otherwise. Career leaves bonus as it is.
	 */
	public final void updateDifficulty() {
		if (gameMode == 0) {
			PoolGame.maxScore = 20;
			// playerMode 0 is what attach sets for multiplayer.
			if (PoolGame.playerMode == 0) {
				GameProgress.bonus = 2;
			} else {
				int index = LevelTable.indexOfMode(PoolGame.level);
				if (index < 3) {
					GameProgress.bonus = 0;
				} else if (index < 7) {
					GameProgress.bonus = 1;
				} else if (index < 11) {
					GameProgress.bonus = 2;
				} else {
					GameProgress.bonus = 3;
				}
			}
		}
		if (gameMode == 3) {
			GameFlow.currentPlayer = 1;
		}
		if (gameMode == 2) {
			if (PoolGame.mode == 2) {
				GameProgress.bonus = 3;
				return;
			}
			GameProgress.bonus = 0;
		}
	}

	/**
	 * Loads fonts and menu graphics, sizes every page to the shared menu band, creates the
	 * progress objects, fills the item arrays and builds each menu. The order matters: the fonts
	 * and triangle icons must exist before showMenuLabels, and the array slots must be filled
	 * before labels are attached to them.
	 */
	public final void loadAssets() {
		AnimFile fontAnim = new AnimFile("/display-small.is.anim", false, true, true);
		smallFont = new BitmapFont(fontAnim, "display-small");
		AnimFile gameFontAnim = new AnimFile("/gamefont.is.anim", false, true, true);
		smallFont.spacing = -1;
		smallFont.shadow = 1;
		// If the game font animation has no gamefont set, gameFont becomes the same object as
		// smallFont, and the two offset assignments below then both hit that one font.
		if (gameFontAnim.getAnim("gamefont") != null) {
			gameFont = new BitmapFont(gameFontAnim, "gamefont");
			gameFont.spacing = 0;
			gameFont.shadow = 0;
		} else {
			gameFont = smallFont;
		}
		gameFont.offset = 0;
		smallFont.offset = 0;
		// A new font built from smallFont, so its offset of -1 can differ from smallFont's.
		hintFont = new BitmapFont(smallFont);
		hintFont.offset = -1;

		menubarsAnim = new AnimFile("/menubars.is.anim", false, true, false);
		barImage = menubarsAnim.getAnim("bar");

		menuAnim = new AnimFile("/menu.is.anim", false, true, false);
		menuTitle = menuAnim.getAnim("menu-title");
		buttonAnim = menuAnim.getAnim("button");
		buttonIconAnim = menuAnim.getAnim("button-icon");
		stickImage = menuAnim.getAnim("stick");
		leftTriangle = menuAnim.getAnim("left-tri");
		rightTriangle = menuAnim.getAnim("right-tri");
		leftTriIcon = new SpriteView(leftTriangle, 0);
		rightTriIcon = new SpriteView(rightTriangle, 0);

		Application.releaseCaches();
		loadBackground("/slglogo.png");
		// Must be set before the bounds below, which subtract it from the screen height.
		super.buttonHeight = buttonAnim.frameHeight(0);
		// The menu area starts 2 pixels below the title frame and ends 4 pixels into the soft-key
		// bar. menuAreaTop and menuAreaHeight hold that top and height, and every panel
		// below copies them.
		mainMenu.bounds.top = (short) (menuTitle.frameHeight(0) + 2);
		// Example: with a 50-pixel title frame, a 320-pixel screen and 40-pixel buttons, the top
		// is 52 and the height is 320 - 52 - 40 + 4 = 232.
		mainMenu.bounds.height = (short) (GameScreen.screenHeight - mainMenu.bounds.top - super.buttonHeight + 4);
		menuAreaTop = mainMenu.bounds.top;
		menuAreaHeight = mainMenu.bounds.height;

		// Every page below takes the same band, so a layout change only needs to change the two
		// values above.
		helpMenu.bounds.top = optionsMenu.bounds.top = aboutPanel.bounds.top = controlsPanel.bounds.top = howToPlayPanel.bounds.top = rulesPanel.bounds.top = menuAreaTop;
		helpMenu.bounds.height = optionsMenu.bounds.height = aboutPanel.bounds.height = controlsPanel.bounds.height = howToPlayPanel.bounds.height = rulesPanel.bounds.height = menuAreaHeight;
		pauseMenu.bounds.top = gameModeMenu.bounds.top = gameTypeMenu.bounds.top = menuAreaTop;
		pauseMenu.bounds.height = gameModeMenu.bounds.height = gameTypeMenu.bounds.height = menuAreaHeight;
		savedReplaysMenu.bounds.top = replaySlotsMenu.bounds.top = recordsMenu.bounds.top = menuAreaTop;
		savedReplaysMenu.bounds.height = replaySlotsMenu.bounds.height = recordsMenu.bounds.height = menuAreaHeight;
		messagePanel.bounds.top = menuAreaTop;
		messagePanel.bounds.height = menuAreaHeight;
		mainLayout.bounds.top = bestRunsMenu.bounds.top = menuAreaTop;
		mainLayout.bounds.height = bestRunsMenu.bounds.height = menuAreaHeight;
		survivalModeMenu.bounds.top = menuAreaTop;
		survivalModeMenu.bounds.height = menuAreaHeight;
		survivalLevelsMenu.bounds.top = menuAreaTop;
		survivalLevelsMenu.bounds.height = menuAreaHeight;
		proTourLevelsMenu.bounds.top = menuAreaTop;
		proTourLevelsMenu.bounds.height = menuAreaHeight;
		creditsText.bounds.top = menuAreaTop;
		creditsText.bounds.height = menuAreaHeight;
		// Centres the bar frame inside the button strip at the bottom of the screen: a 320-pixel
		// screen, 40-pixel buttons and a 30-pixel bar give 320 - 40 + (40 - 30) / 2 = 285.
		barY = (short) (GameScreen.screenHeight - buttonAnim.frameHeight(0) + (buttonAnim.frameHeight(0) - barImage.frameHeight(0)) / 2);

		gameState = new GameProgress();
		careerSelect = new LevelTable();
		// A failing constructor only prints its stack trace, and hustleScreen then stays null.
		try {
			hustleScreen = new KnockoutCompetition();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The static initialiser allocated these arrays empty; the slots are filled here before
		// showMenuLabels reads their child fields.
		for (int i = 0; i < 5; i++) {
			replaySlots[i] = new ClipPanel(true);
			replayRecords[i] = new ClipPanel(true);
		}
		for (int i = 0; i < 2; i++) {
			bestRunItems[i] = new ClipPanel(true);
		}
		for (int i = 0; i < 7; i++) {
			survivalLevels[i] = new ClipPanel(true);
		}
		for (int i = 0; i < 4; i++) {
			proTourLevels[i] = new ClipPanel(true);
		}
		// The placeholder text is replaced by buildBestRunsText before the page is shown; the
		// score columns below use the same align value.
		hiscoreText.align = 3;
		hiscoreText.lineHeight = gameFont.lineHeight();
		hiscoreText.append(gameFont, "HISCORES\nDUMMY");
		hiscoreText.show();

		// The title gets four gameFont lines and the score table gets the rest of the menu band.
		mainLayout.add(hiscoreText, gameFont.lineHeight() * 4);
		mainLayout.add(scoreLayout, menuAreaHeight - gameFont.lineHeight() * 4);
		scoreText.align = nameText.align = rankText.align = hiscoreText.align = 3;
		// The starting widths are half, a quarter and a quarter of the screen width;
		// buildBestRunsText later sets them from sample strings.
		scoreLayout.add(rankText, GameScreen.screenWidth / 2);
		scoreLayout.add(scoreText, GameScreen.screenWidth / 4);
		scoreLayout.add(nameText, GameScreen.screenWidth / 4);

		// Labels need the fonts, icons and filled arrays created above.
		showMenuLabels();

		//main menu
		mainMenu.add(startItem);
		mainMenu.add(recordsItem);
		mainMenu.add(optionsItem);
		mainMenu.add(helpItem);
		mainMenu.add(aboutItem);
		mainMenu.add(quitItem);
		//game mode menu
		gameModeMenu.add(gameModeItem);
		// Apart from the main menu, each menu starts with a title row built with ClipPanel(false).
		// Add order is the on-screen order and also the index that layoutMenu uses for its
		// stagger.
		gameModeMenu.add(quickMatchItem);
		gameModeMenu.add(careerItem);
		gameModeMenu.add(proTourItem);
		gameModeMenu.add(survivalItem);
		gameModeMenu.add(multiplayerItem);
		//pause menu
		pauseMenu.add(resumeItem);
		pauseMenu.add(continueItem);
		pauseMenu.add(restartItem);
		//game select menu
		gameTypeMenu.add(gameSelectItem);
		// The on-screen order is USA, 9 ball, UK, straight, killer; attach maps each item to its
		// own game type number, not to its position.
		gameTypeMenu.add(eightBallUsaItem);
		gameTypeMenu.add(nineBallItem);
		gameTypeMenu.add(eightBallUkItem);
		gameTypeMenu.add(straightPoolItem);
		gameTypeMenu.add(killerPoolItem);
		//survival mode menu
		survivalModeMenu.add(survivalModeItem);
		survivalModeMenu.add(timeChallengeItem);
		survivalModeMenu.add(trickShotItem);
		//career levels
		survivalLevelsMenu.add(careerLevelsItem);
		// The career level rows take positions 1 to 7, after the title row.
		for (int i = 0; i < 7; i++) {
			survivalLevelsMenu.add(survivalLevels[i]);
		}

		proTourLevelsMenu.add(proTourLevelsItem);
		for (int i = 0; i < 4; i++) {
			proTourLevelsMenu.add(proTourLevels[i]);
		}

		//records menu
		recordsMenu.add(bestScoresItem);
		recordsMenu.add(hiscoresItem);
		recordsMenu.add(bestRunsItem);
		recordsMenu.add(savedReplaysItem);
		//replays menus
		replaySlotsMenu.add(replaysItem);
		savedReplaysMenu.add(replayBestRunsItem);
		// Slots and records are added in index order, so position i + 1 in each menu holds entry
		// i.
		for (int i = 0; i < 5; i++) {
			replaySlotsMenu.add(replaySlots[i]);
			savedReplaysMenu.add(replayRecords[i]);
		}
		//hiscores menu
		bestRunsMenu.add(hiscoresModeItem);
		for (int i = 0; i < 2; i++) {
			bestRunsMenu.add(bestRunItems[i]);
		}
		//options menu
		optionsMenu.add(optionsMenuItem);
		optionsMenu.add(soundItem);
		optionsMenu.add(volumeItem);
		//help menu
		helpMenu.add(helpTitleItem);
		helpMenu.add(controlsItem);
		helpMenu.add(howToPlayItem);
		helpMenu.add(gameRulesItem);
		helpMenu.add(creditsItem);
	}

	/**
	 * Attaches a text or row widget to every item, and is called once from loadAssets. The options
	 * rows are laid out by hand here because their sizes come from the measured icons and labels.
	 */
	public final void showMenuLabels() {
		resumeItem.child = new TextLabel(smallFont, "CONTINUE");
		continueItem.child = new TextLabel(smallFont, "CONTINUE");
		restartItem.child = new TextLabel(smallFont, "RESTART");
		startItem.child = new TextLabel(smallFont, "START");
		recordsItem.child = new TextLabel(smallFont, "RECORDS");
		optionsItem.child = new TextLabel(smallFont, "OPTIONS");
		helpItem.child = new TextLabel(smallFont, "HELP");
		quitItem.child = new TextLabel(smallFont, "QUIT");

		gameModeItem.child = new TextLabel(gameFont, "GAME MODE");
		quickMatchItem.child = new TextLabel(smallFont, "QUICK MATCH");
		careerItem.child = new TextLabel(smallFont, "CAREER");
		proTourItem.child = new TextLabel(smallFont, "PRO TOUR");
		survivalItem.child = new TextLabel(smallFont, "SURVIVAL");
		multiplayerItem.child = new TextLabel(smallFont, "MULTIPLAYER");

		gameSelectItem.child = new TextLabel(gameFont, "GAME SELECT");
		eightBallUkItem.child = new TextLabel(smallFont, "8 BALL (UK)");
		eightBallUsaItem.child = new TextLabel(smallFont, "8 BALL (USA)");
		nineBallItem.child = new TextLabel(smallFont, "9 BALL");
		straightPoolItem.child = new TextLabel(smallFont, "STRAIGHT POOL");
		killerPoolItem.child = new TextLabel(smallFont, "KILLER POOL");

		survivalModeItem.child = new TextLabel(smallFont, "SURVIVAL");
		timeChallengeItem.child = new TextLabel(smallFont, "TIME CHALLENGE");
		trickShotItem.child = new TextLabel(smallFont, "TRICK SHOT");

		careerLevelsItem.child = new TextLabel(gameFont, "CAREER");
		proTourLevelsItem.child = new TextLabel(gameFont, "PRO TOUR");

		BitmapFont font = hintFont;
		hiscoresItem.child = new TextLabel(font, "HISCORES");
		bestScoresItem.child = new TextLabel(gameFont, "RECORDS");
		savedReplaysItem.child = new TextLabel(font, "SAVED REPLAYS");
		bestRunsItem.child = new TextLabel(font, "BEST RUNS");
		replaysItem.child = new TextLabel(font, "REPLAYS");
		replayBestRunsItem.child = new TextLabel(font, "BEST RUNS");
		// Slots read EMPTY until refreshReplayList fills them; records read 0.REPLAY to 4.REPLAY
		// until refreshRecordsList replaces them.
		for (int i = 0; i < 5; i++) {
			replaySlots[i].child = new TextLabel(font, "EMPTY");
			replayRecords[i].child = new TextLabel(font, "" + i + ".REPLAY");
		}
		hiscoresModeItem.child = new TextLabel(gameFont, "HISCORES");
		for (int i = 0; i < 2; i++) {
			bestRunItems[i].child = new TextLabel(smallFont, modeName(i));
		}

		optionsMenuItem.child = new TextLabel(gameFont, "OPTIONS");
		// volume row: left arrow, label, right arrow
		TextLabel volumeLabel = new TextLabel(smallFont, " VOLUME ");
		Row volumeRow = new Row(1);
		// Row positions are centre offsets: each widget is placed at the running
		// width plus half its own width.
		volumeRow.add(leftTriIcon, leftTriIcon.bounds.width / 2);
		// For a 10-pixel triangle and a 60-pixel label, the centres are 5, 40 and 75, and the row
		// is 80 wide.
		volumeRow.add(volumeLabel, leftTriIcon.bounds.width + volumeLabel.bounds.width / 2);
		volumeRow.add(rightTriIcon, leftTriIcon.bounds.width + volumeLabel.bounds.width + rightTriIcon.bounds.width / 2);
		volumeRow.bounds.width = (short) (leftTriIcon.bounds.width + volumeLabel.bounds.width + rightTriIcon.bounds.width);
		volumeRow.bounds.height = volumeLabel.bounds.height;
		volumeRow.show();
		volumeItem.child = volumeRow;

		// sound row: label and on/off icon
		soundLabel = new TextLabel(smallFont, "SOUND ");
		// Frame 0 means sound on and frame 1 sound off; attach, onCommand and loadSettings keep
		// the frame in step with soundEnabled.
		soundIcon = new SpriteView(buttonIconAnim, soundEnabled ? 0 : 1);
		Row soundRow = new Row(1);
		soundRow.add(soundLabel, soundLabel.bounds.width / 2);
		soundRow.add(soundIcon, soundLabel.bounds.width + soundIcon.bounds.width / 2);
		soundRow.bounds.width = (short) (soundLabel.bounds.width + soundIcon.bounds.width);
		// The row is as tall as the taller of its label and icon.
		soundRow.bounds.height = soundLabel.bounds.height > soundIcon.bounds.height ? soundLabel.bounds.height : soundIcon.bounds.height;
		soundRow.show();
		soundItem.child = soundRow;

		helpTitleItem.child = new TextLabel(gameFont, "HELP");
		controlsItem.child = new TextLabel(smallFont, "CONTROLS");
		aboutItem.child = new TextLabel(smallFont, "ABOUT");
		controlsPanel.text.align = 1;
		messagePanel.text.align = 1;
		howToPlayPanel.text.align = 1;
		rulesPanel.text.align = 1;
		howToPlayItem.child = new TextLabel(smallFont, "HOW TO PLAY");
		gameRulesItem.child = new TextLabel(smallFont, "GAME RULES");
		creditsItem.child = new TextLabel(smallFont, "CREDITS");
		creditsText.align = 1;
		aboutPanel.text.align = 1;
	}

	/**
	 * While a replay is being saved, backing out of the slot list acts as command 20, which leaves
	 * save mode and returns to play; on every other page the base class handles back.
	 */
	public final boolean onBack() {
		if (saveMode && currentScreen == replaySlotsMenu) {
			onCommand(20);
			return true;
		}
		return super.onBack();
	}

	public final void buildAboutText() {
		// Clearing first stops repeated visits from stacking copies of the text; each build method
		// below does the same.
		aboutPanel.text.clear();
		aboutPanel.text.append(gameFont, "\nABOUT\n");
		// The version shown is the MIDlet-Version application property.
		aboutPanel.text.append(smallFont, "\nPOOL STAR\nV" + ((MIDlet) Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
		aboutPanel.text.append(smallFont, "PUBLISHED BY NORTHWIND PUBLISHING.\n\n" +
			"COPYRIGHT (C) 2007 NORTHWIND PUBLISHING.\n\n" +
			"DEVELOPED BY BRIGHTFIELD STUDIOS.\n\n\n");
		aboutPanel.text.append(smallFont, "WWW.BRIGHTFIELD.EXAMPLE\n\nWWW.NORTHWIND.EXAMPLE\n\n");
	}

	public final void buildControlsText() {
		controlsPanel.text.clear();
		controlsPanel.text.append(gameFont, "\nCONTROLS\n");
		controlsPanel.text.append(smallFont, "\n\nSIDE VIEW MODE\n=========\n\nNEXT CAMERA LEFT:\nLEFT OR 4" +
				"\n\nNEXT CAMERA RIGHT:\nRIGHT OR 6\n\nTOP DOWN CAMERA:\nUP OR 2\n\nBEST CAMERA:\nDOWN OR 8\n\nSWITCH TO SHOOT MODE:" +
				"\nFIRE, 5 OR LEFT SOFT KEY" +
				"\n\nGAME MENU:\nRIGHT SOFT KEY\n" +
				"\n\nTOP DOWN VIEW MODE\n===============\n\nSCROLL TABLE UP:" +
				"\nLEFT OR 4\n\nSCROLL TABLE DOWN:" +
				"\nRIGHT OR 6\n\nSWITCH TO SHOOT MODE:" +
				"\nFIRE, 5 OR LEFT SOFT KEY" +
				"\n\nSWITCH TO SIDE VIEW:\nDOWN OR 8" +
				"\n\nGAME MENU:\nRIGHT SOFT KEY\n \n\n"
		);
		controlsPanel.text.append(smallFont, "\n\nAIM/SPIN/POWER MODES\n================\n\nSWITCH TO VIEW MODE:\n" +
				"LEFT SOFT KEY" +
				"\n\nNEXT MODE:\nFIRE OR 5\n\nPREVIOUS MODE:\nRIGHT SOFT KEY\n\n" +
				"AIM MODE\n======\n\nAIM CUE RIGHT:\nRIGHT OR 6\n\nAIM CUE LEFT:\nLEFT OR 4\n\n" +
				"INCREASE AIMING SPEED:\nUP OR 2\n\nDECREASE AIMING SPEED:\n" +
				"DOWN OR 8\n\n" +
				"SPIN MODE\n=======\n\nCHANGE SPIN:\nNAVIGATION KEYS OR 2, 4, 6, AND 8\n\n" +
				"POWER MODE\n=========\n\nINCREASE POWER:\nUP OR 2\n\nDECREASE POWER:\n" +
				"DOWN OR 8\n\nTAKE SHOT:\nFIRE OR 5\n \n\n"
		);
		controlsPanel.text.append(smallFont, "\n\nVENUE CONTROLS\n==============\n\n" +
				"MOVE VINNY:\nJOYSTICK OR 2, 4, 6, 8\n\n" +
				"INTERACT WITH OBJECT OR PERSON:\nWALK UP TO OBJECT AND PRESS 5 OR FIRE\n\n" +
				"GAME MENU:\nRIGHT SOFT KEY\n\n \n\n"
		);
	}

	public final void buildHowToPlayText() {
		howToPlayPanel.text.clear();
		howToPlayPanel.text.append(gameFont, "\nHOW TO PLAY\n\n");
		howToPlayPanel.text.append(smallFont, "QUICK MATCH\n===========\n\n" +
			"JUST GOT TIME FOR ONE QUICK GAME? PLAY A QUICK MATCH AGAINST ANY PLAYER YOU'VE UNLOCKED. BEATING PLAYERS HERE OR IN THE CAREER MODE UNLOCKS NEW OPPONENTS.\n\n");
		howToPlayPanel.text.append(smallFont, "CAREER MODE\n===========\n\n" +
			"TAKE THE ROLE OF VINNY AND RELIVE HIS METEORIC RISE TO FAME. WORK YOUR WAY THROUGH A SERIES OF TESTS, TAKING ON THE LOCALS AND GAINING RESPECT UNTIL YOU ARE READY TO BECOME THE NEXT POOL STAR.\n\n");
		howToPlayPanel.text.append(smallFont, "SURVIVAL\n========\n\n" +
			"SURVIVAL MODE WILL PUSH YOUR TIME CHALLENGE AND TRICK SHOT SKILLS TO THEIR LIMITS. YOU MUST COMPLETE ALL THE CHALLENGES IN ORDER AND FAILURE AT ANY POINT IS GAME OVER.\n\n");
		howToPlayPanel.text.append(smallFont, "MULTIPLAYER\n===========\n\n" +
			"TAKE ON YOUR FRIENDS (OR ENEMIES) IN A HEAD TO HEAD POOL MATCH. SIMPLY PASS THE PHONE BETWEEN TURNS.\n\n");
	}

	public final void buildRulesText() {
		rulesPanel.text.clear();
		rulesPanel.text.append(gameFont, "\nGAME RULES\n\n");
		rulesPanel.text.append(smallFont, "COMMON RULES\n========\n\n" +
			"IN ALL GAMES, EXCEPT UK 8 BALL AND KILLER, " +
			"WITH EACH SHOT YOU MUST EITHER POT A BALL OR " +
			"CAUSE A BALL TO HIT A CUSHION/RAIL AFTER THE CUE " +
			"STRIKES AN OBJECT BALL. \n\n");
		rulesPanel.text.append(smallFont, "9 BALL POOL\n========\n\n" +
			"IN 9 BALL YOU MAY ONLY STRIKE THE LOWEST NUMBERED BALL ON THE TABLE, " +
			"BUT YOU CAN POT ANY BALL YOU LIKE. IF YOU POT A BALL, YOUR GO " +
			"CONTINUES. IF YOU POT THE 9 BALL, BE IT DIRECTLY OR THROUGH A PLANT, YOU WIN " +
			"THE GAME!\nFOULS INCLUDE POTTING THE CUE BALL, STRIKING A BALL OUT OF SEQUENCE. " +
			"FOULING AND POTTING THE 9 BALL RESULTS IN LOSS OF GAME.\n" +
			"IF YOU FOUL YOUR OPPONENT RECEIVES BALL IN HAND\n\n");
		rulesPanel.text.append(smallFont, "8 BALL POOL - US STYLE\n========\n\n" +
			"8 BALL BEGINS WITH THE TABLE OPEN. WHOEVER POTS A BALL FIRST " +
			"DECIDES WHICH PLAYER NEEDS TO POT ALL THE STRIPES OR SPOTS. ONCE " +
			"ALL YOUR REGULAR BALLS HAVE BEEN POTTED YOU MAY POT THE 8 BALL (BLACK). \n" +
			"FOULS INCLUDE STRIKING YOUR OPPONENTS BALLS AND POTTING THE CUE BALL. " +
			"POTTING THE 8 BALL OUT OF SEQUENCE OR FOULING WHILST POTTING THE " +
			"8 BALL RESULT IN LOSS OF GAME.\n" +
			"IF YOU FOUL YOUR OPPONENT RECEIVES BALL IN HAND\n\n");
		rulesPanel.text.append(smallFont, "8 BALL POOL - UK STYLE\n========\n\n" +
			"8 BALL BEGINS WITH THE TABLE OPEN. WHOEVER POTS A BALL FIRST " +
			"DECIDES WHICH PLAYER NEEDS TO POT ALL THE REDS OR YELLOWS. ONCE " +
			"ALL YOUR REGULAR BALLS HAVE BEEN POTTED YOU MAY POT THE 8 BALL (BLACK). \n" +
			"FOULS INCLUDE STRIKING YOUR OPPONENTS BALLS AND POTTING THE CUE BALL " +
			"OR POTTING YOUR OPPONENTS BALLS. " +
			"POTTING THE 8 BALL OUT OF SEQUENCE OR FOULING WHILST POTTING THE " +
			"8 BALL RESULT IN LOSS OF GAME.\n" +
			"IF YOU FOUL YOUR OPPONENT RECEIVES 2 SHOTS WHICH DO NOT CARRY\n\n");
		rulesPanel.text.append(smallFont, "STRAIGHT POOL\n========\n\n" +
			"IN STRAIGHT POOL THE OBJECTIVE IS SIMPLE, POT A CERTAIN NUMBER OF BALLS " +
			"BEFORE YOUR OPPONENT. WITH EACH POT YOU MUST NOMINATE WHICH " +
			"BALL WILL ENTER WHICH POCKET AND YOU SCORE A POINT FOR DOING " +
			"IT CORRECTLY. IF YOU NOMINATE INCORRECTLY IT'S YOUR OPPONENT'S TURN." +
			"\nWHEN BREAKING YOU MUST NOMINATE A BALL AND POCKET OR ENSURE THAT " +
			"AT LEAST 2 BALLS AND THE CUE BALL TOUCH A CUSHION/RAIL. IF SOMEONE " +
			"MAKES A FOUL BREAK THEIR OPPONENT MAY CHOOSE TO ACCEPT THE BALLS AS THEY" +
			" ARE OR ASK THEM TO RERACK. " +
			"\n\n");
		rulesPanel.text.append(smallFont, "KILLER POOL\n========\n\n" +
			"IN KILLER POOL THE OBJECTIVE IS TO STAY " +
			"ALIVE AND NOT LOSE ALL YOUR LIVES. " +
			"EACH PLAYER STARTS WITH 3 LIVES AND " +
			"ONLY LOSES ONE IF THEY DON'T SUCCEED " +
			"IN POTTING A BALL. ONCE YOU POT A " +
			"BALL THE PLAY PASSES TO THE NEXT PLAYER." +
			"\n\n\n \n\n");
	}

	/**
	 * Rebuilt each time the credits open. The runs of blank lines at both ends pad the text that
	 * update scrolls until TextBlock.scroll reports no further movement.
	 */
	public final void buildCreditsText() {
		creditsText.clear();
		creditsText.append(gameFont, "\n\n\n\n\n\n\n\n\n\n\n");
		creditsText.append(smallFont, "***\n\n");
		creditsText.append(gameFont, "POOL STAR");
		creditsText.append(smallFont, "\n\n***\n\n\n");

		creditsText.append(smallFont, "DEVELOPED BY\nBRIGHTFIELD STUDIOS");
		creditsText.append(smallFont, "\n\n\n***\n\n\n\n");
		// In save mode the credits serve as a completion screen, so an extra line is added, and
		// onScreenChanged removes the soft keys.
		if (saveMode) {
			creditsText.append(smallFont, "NICE WORK: YOU HAVE COMPLETED POOL STAR!\n\n\n\n\n");
		}
		creditsText.append(gameFont, "CREDITS\n\n\n\n");
		creditsText.append(smallFont, "CODING\n\n");
		creditsText.append(gameFont, "ALAN MERCER\nDAVID FORD\n\n\n\n");
		creditsText.append(smallFont, "ART\n\n");
		creditsText.append(gameFont, "SIMON PRICE\n\n\n\n");
		creditsText.append(smallFont, "PRODUCER\n\n");
		creditsText.append(gameFont, "OMAR KHALID\n\n\n\n");
		creditsText.append(smallFont, "SCRIPT\n\n");
		creditsText.append(gameFont, "DAVID FORD\n\n\n\n");
		creditsText.append(smallFont, "QUALITY ASSURANCE\n\n");
		creditsText.append(gameFont, "HASSAN NOOR\nTOM 'TOMMO' BRADLEY\n");
		creditsText.append(smallFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
	}

	/**
	 * Shows the title and intro for the current career level. GameProgress.getLevel() must be 0 to
	 * 6 here, because careerIntroTexts has seven entries while gameModeNames has eleven.
	 */
	public final void buildTipText() {
		messagePanel.text.clear();
		messagePanel.text.append(gameFont, "\n" + gameModeNames[GameProgress.getLevel()] + "\n");
		messagePanel.text.append(smallFont, "\n" + careerIntroTexts[GameProgress.getLevel()] + "\n");
		messagePanel.text.show();
	}

	/**
	 * Fills the five slot labels from GameApp.loadReplayNames: slots beyond the returned list
	 * become EMPTY, and a null list leaves the labels as they were. The title row reads SAVE
	 * REPLAY in save mode.
	 */
	public final void refreshReplayList() {
		String[] list = GameApp.loadReplayNames();
		if (list != null) {
			for (int i = 0; i < 5; i++) {
				TextLabel label = (TextLabel) replaySlots[i].child;
				if (i < list.length) {
					label.setText(list[i]);
				} else {
					label.setText("EMPTY");
				}
			}
		}
		TextLabel replaysLabel = (TextLabel) replaysItem.child;
		if (saveMode) {
			replaysLabel.setText("SAVE REPLAY");
			return;
		}
		replaysLabel.setText("REPLAYS");
	}

	/**
	 * Record i shows entry i of hiScores table 2 as VS name : score when its score is positive and
	 * EMPTY otherwise; loadReplay later parses that text back.
	 */
	public final void refreshRecordsList() {
		for (int i = 0; i < 5; i++) {
			TextLabel label = (TextLabel) replayRecords[i].child;
			int record;
			if ((record = GameApp.hiScores.getScore(2, i)) > 0) {
				label.setText("VS " + GameApp.hiScores.getName(2, i) + " : " + record);
			} else {
				label.setText("EMPTY");
			}
		}
	}

	/**
	 * Returns the survival mode title: 0 gives TIME CHALLENGE, and any other value gives TRICK
	 * SHOT.
	 */
	public static final String modeName(int mode) {
		if (mode == 0) {
			return "TIME CHALLENGE";
		}
		return "TRICK SHOT";
	}

	/**
	 * Groups a number by thousands with commas, zero-padding the inner groups. For 1234567, k =
	 * 567, m2 = 234 and m3 = 1, which build 567, then 234,567, then 1,234,567. For 5007 the
	 * millions part is 0 and the result is 5,007; 42 stays 42.
	 */
	public static final String formatNumber(int m) {
		int k = m % 1000;
		int m2 = m / 1000 % 1000;
		int m3 = m / 1000000;
		// The lowest group is padded only when a higher group exists, so 7 prints as 7 while 5007
		// keeps 007.
		String str = "" + ((m2 + m3 > 0) ? Application.padNumber(k, 3, '0') : "" + k);
		if (m2 + m3 > 0) {
			str = "" + ((m3 > 0) ? Application.padNumber(m2, 3, '0') : "" + m2) + "," + str;
		}
		if (m3 > 0) {
			str = "" + m3 + "," + str;
		}
		return str;
	}

	/**
	 * Shortens large amounts. 2,345,678 gives 2.3M, with the decimal taken from the hundreds of
	 * thousands; 1,050,000 gives 1M because 50 is not above 99; 150,000 gives 150K. 100,000 falls
	 * through to formatNumber as 100,000, since the K branch needs more than 100 thousands. Both
	 * short forms end with a space.
	 */
	public static final String formatScoreShort(int m) {
		String str;
		int m2 = m / 1000 % 1000;
		int m3 = m / 1000000;
		if (m3 > 0) {
			str = "" + m3 + ((m2 > 99) ? ("." + (m2 / 100)) : "") + "M ";
		} else if (m2 > 100) {
			str = "" + m2 + "K ";
		} else {
			str = formatNumber(m);
		}
		return str;
	}

	/**
	 * Fills the best-runs page for survival mode 0 or 1: the title comes from modeName, then five
	 * rows of rank, dollar amount and name come from hiScores table mode. The columns are sized to
	 * the widths of "88", "888888" and an eleven-letter string.
	 */
	public final void buildBestRunsText(int mode) {
		// Rows are one and a half small-font lines apart, in integer math, so a 10-pixel line
		// gives 15.
		scoreText.lineHeight = nameText.lineHeight = rankText.lineHeight = smallFont.lineHeight() * 3 / 2;
		scoreLayout.setColumnWidth(0, smallFont.stringWidth("88"));
		scoreLayout.setColumnWidth(1, smallFont.stringWidth("888888"));
		scoreLayout.setColumnWidth(2, smallFont.stringWidth("ABCDEFGHIJK"));
		rankText.clear();
		nameText.clear();
		scoreText.clear();
		hiscoreText.clear();
		hiscoreText.append(gameFont, modeName(mode));
		hiscoreText.show();
		replayLayout.show();
		String names = "";
		String scores = "";
		// Names and amounts are joined with newlines so the three blocks line up row by row with
		// the fixed ranks 1 to 5.
		for (int i = 0; i < 5; i++) {
			names += GameApp.hiScores.getName(mode, i) + "\n";
			scores += "$" + formatScoreShort(GameApp.hiScores.getScore(mode, i)) + "\n";
		}
		rankText.append(smallFont, "1\n2\n3\n4\n5");
		scoreText.append(smallFont, scores);
		nameText.append(smallFont, names);
		rankText.show();
		nameText.show();
		scoreText.show();
		mainLayout.show();
	}

	/**
	 * Frees the menu resources and shows the title image with a solid fallback colour; setting
	 * loaded lets paint and input run.
	 */
	public final void showTitle() {
		Application.releaseCaches();
		Application.resetAudio();
		backgroundImage = null;
		Application.clearImages();
		loadBackground("/title.png");
		backgroundColor = -1;
		super.softKeys = 4;
		loaded = true;
	}

	/**
	 * Drops the menu graphics when leaving the menus. The loaded flag makes a repeated call do
	 * nothing and pairs this method with resumeMenu.
	 */
	public final void leaveMenu() {
		if (loaded) {
			loaded = false;
			Application.collectGarbage();
			if (currentScreen != null) {
				currentScreen.hide();
			}
			menuTitle.release();
			backgroundImage = null;
			Application.collectGarbage();
		}
	}

	/**
	 * Reloads what leaveMenu dropped: the background only when it is null, plus the menu and bar
	 * animations, with garbage collection before and after the loads.
	 */
	public final void resumeMenu() {
		if (!loaded) {
			Application.collectGarbage();
			if (backgroundImage == null) {
				loadBackground("/menu_bg.png");
			}
			menuAnim.load();
			if (barImage != null) {
				barImage.load();
			}
			Application.collectGarbage();
			loaded = true;
		}
	}

	/**
	 * Leaves save mode, shows the main menu on a solid colour, and calls the music player when
	 * sound is on and Options.playing[0] is non-zero.
	 */
	public final void openMainMenu() {
		BaseScreen.saveMode = false;
		super.enterScreen(mainMenu);
		backgroundColor = -14211007;
		if (soundEnabled && Options.playing[0] != 0) {
			Options.play(0, 0, true, 0);
		}
	}

	/**
	 * Keeps the higher score. With bestScores[1] = 3, passing 5 stores 5 and returns true, while
	 * passing 2 changes nothing and returns false. mode must be 0 or 1.
	 */
	public static final boolean updateBestScore(int mode, int newScore) {
		boolean highScore = false;
		if (bestScores[mode] < newScore) {
			bestScores[mode] = newScore;
			highScore = true;
		}
		return highScore;
	}

	/**
	 * Runs each time a page becomes current. It sets the soft-key bits (1 shows BACK, 2 shows
	 * SELECT or OK) and rebuilds the page's content. The checks run in order and later ones
	 * override earlier ones: the about page is a Dialog, so it first gets 1 or 2 from the Dialog
	 * rule and is then forced to 1.
	 */
	public final void onScreenChanged(Screen screen) {
		// The pause menu's first row names the mode whose saved game can be continued.
		if (screen == pauseMenu) {
			((TextLabel) resumeItem.child).setText(
				(selectedMode == 0) ? "PRO TOUR" :
				(selectedMode == 1) ? "CAREER" :
				(selectedMode == 2) ? "QUICK MATCH" :
				(selectedMode == 3) ? "MULTIPLAYER" :
				(selectedMode == 4) ? "SURVIVAL" :
				"UNKNOWN"
			);
		}
		if (screen instanceof Menu) {
			Menu menu = (Menu) screen;
			// The selection is cleared to -1 before update. After this, paintMenuItems depends on
			// update choosing a valid item.
			menu.selected = -1;
			menu.update();
			if (menu == mainMenu) {
				// The main menu shows SELECT but no BACK.
				super.softKeys = 2;
			} else {
				super.softKeys = 3;
			}
		}
		if (screen instanceof Dialog || screen instanceof TextBlock) {
			// Text pages show only OK in save mode, and only BACK otherwise.
			super.softKeys = saveMode ? 2 : 1;
		}
		if ((screen == aboutPanel) || (screen == controlsPanel) || (screen == rulesPanel) || (screen == howToPlayPanel)) {
			super.softKeys = 1;
		}
		if (screen == creditsText) {
			// The save-mode credits have no soft keys; update leaves them when the scroll ends.
			super.softKeys = saveMode ? 0 : 1;
			buildCreditsText();
		}
		if (screen == aboutPanel) {
			buildAboutText();
		}
		if (screen == controlsPanel) {
			buildControlsText();
		}
		if (screen == howToPlayPanel) {
			buildHowToPlayText();
		}
		if (screen == rulesPanel) {
			buildRulesText();
		}
		if (screen == mainLayout) {
			super.softKeys = 1;
		}
		if (screen == messageScreen) {
			// Prompts with a second choice (dialogChoice not -1) also get bit 1, which
			// paintButtons draws as YES and NO; plain messages show OK only.
			super.softKeys = 2 | (dialogChoice == -1 ? 0 : 1);
		}
		if (screen == hustleScreen) {
			super.softKeys = 3;
		}
		if (screen == careerSelect) {
			// Career mode offers no BACK from the opponent table.
			super.softKeys = 2 | ((gameMode != 1) ? 1 : 0);
		}
		if (screen == replaySlotsMenu) {
			refreshReplayList();
		}
		if (screen == savedReplaysMenu) {
			refreshRecordsList();
		}
		if (screen == messagePanel) {
			buildTipText();
			super.softKeys = 2;
		}
		if (screen == survivalLevelsMenu) {
			refreshSurvivalLevels();
		}
		if (screen == proTourLevelsMenu) {
			refreshProTourLevels();
		}
		if (screen == gameTypeMenu) {
			// Killer pool's focused flag is false only in multiplayer (selectedMode 3);
			// paintMenuItems draws no bar or separator for focused rows.
			killerPoolItem.focused = (selectedMode != 3);
		}
		if (screen == mainMenu) {
			// Going back to the main menu forgets the chosen mode.
			selectedMode = -1;
		}
		if (soundEnabled && Options.playing[0] != 0) {
			Options.play(0, 0, true, 0);
		}
	}

	/**
	 * Ignores keys until the app has started, the menus are loaded and the app is not paused, then
	 * lets the base class handle navigation. In state 0 (the title), the first key loads the menu
	 * background, shows the menu, moves to state 1 and asks about sound, and commands 17 and 18
	 * handle the answer. Exceptions are printed and swallowed.
	 */
	public final void handleInput(int keys) {
		try {
			if (!Application.started || !loaded || Application.paused) {
				return;
			}
			super.handleInput(keys);
			if (GameApp.state == 0) {
				backgroundImage = null;
				loadBackground("/menu_bg.png");
				GameApp.showMenu();
				GameApp.state = 1;
				showPrompt("ENABLE MUSIC AND SOUNDS?", 17, 18, true);
			} else if (GameApp.state == 1) {
				// When softKeys has bit 4, any key goes back, except on the competition screen,
				// where that value marks its YES/NO choice.
				if ((super.softKeys & 4) != 0 && currentScreen != hustleScreen && GameScreen.keyState != 0) {
					goBack();
				}
				// Key bits 0x210 dismiss the career intro and switch to state 3.
				if ((currentScreen == messagePanel) && (GameScreen.keyState & 0x210) != 0) {
					messagePanel.text.clear();
					GameApp.switchState(3);
				}
				if (currentScreen == optionsMenu) {
					if (optionsMenu.getSelected() == volumeItem) {
						// Bit 2 lowers and bit 4 raises the volume by 10, clamped to 0..100: from
						// 95 a raise gives 100, and from 5 a lower gives 0.
						if ((GameScreen.keyState & 2) != 0) {
							Options.setVolume(0, (Options.volumes[0] - 10 < 0) ? 0 :
								((Options.volumes[0] - 10 > 100) ? 100 : Options.volumes[0] - 10));
						}
						if ((GameScreen.keyState & 4) != 0) {
							Options.setVolume(0, (Options.volumes[0] + 10 < 0) ? 0 :
								((Options.volumes[0] + 10 > 100) ? 100 : Options.volumes[0] + 10));
						}
					}
					// Either of those key bits on the sound row toggles sound through attach.
					if (optionsMenu.getSelected() == soundItem && (GameScreen.keyState & 6) != 0) {
						attach(optionsMenu, soundItem);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the turn count back to 1 and starts a new game in GameProgress; restart from the pause
	 * menu uses it.
	 */
	public static final void resetGameState() {
		GameFlow.setTurnCount(1);
		GameProgress.startNewGame();
	}

	/**
	 * Plays a stored replay: it sets gameMode 4, starts level 0, loads the replay index (0 to 4
	 * for saved slots, 5 to 9 for records) and takes the opponent's name from the label. Text from
	 * the first colon on is dropped and a leading VS with its space is skipped, so VS ABC : 12
	 * gives ABC with a trailing space. Play starts only if the load succeeded.
	 */
	public final void loadReplay(int index, String slot) {
		gameMode = 4;
		PoolGame.mode = 0;
		GameApp.gameScreen.startLevel(0);
		GameFlow.selectLevel(0);
		boolean success = GameApp.loadReplay(index);
		int end;
		if ((end = slot.indexOf(":")) == -1) {
			end = slot.length();
		}
		int start = 0;
		if (slot.startsWith("VS")) {
			start = 3;
		}
		GameFlow.setOpponentName(slot.substring(start, end));
		if (success) {
			GameApp.switchState(2);
			GameFlow.restartReplay();
		}
	}

	/**
	 * Saves the current play into replaySlotIndex under a mode-dependent name. PoolGame.mode 0
	 * uses the level's short name and turnScore, prefixed with VS for player 0 once scene.state
	 * reaches 4; mode 3 gives TRICK plus GameFlow.currentPlayer, and other modes give TIME plus
	 * it. A result of 1 means failure, and both prompts use command 20 to go back to play.
	 */
	public final void saveReplay() {
		int index = replaySlotIndex;
		String nameStr;
		if (PoolGame.mode == 0) {
			nameStr = LevelTable.shortNames[PoolGame.level] + " : " + PoolGame.turnScore;
			if (PoolGame.player == 0 && GameFlow.scene.state >= 4) {
				nameStr = "VS " + nameStr;
			}
		} else if (PoolGame.mode == 3) {
			nameStr = "TRICK " + GameFlow.currentPlayer;
		} else {
			nameStr = "TIME " + GameFlow.currentPlayer;
		}
		int result = GameApp.saveReplay(nameStr, index);
		if (result == 1) {
			showPrompt("SAVE REPLAY\n\n" + "FAILED TO SAVE REPLAY!", 20, -1, true);
			return;
		}
		showPrompt("SAVE REPLAY\n\n" + "REPLAY '" + nameStr + "' SAVED SUCCESSFULLY.", 20, -1, true);
	}

	/**
	 * Career level i is unlocked when bestScores[1] is at least i, so with bestScores[1] = 3
	 * levels 0 to 3 show their names and levels 4 to 6 read LOCKED. dirty marks a locked row, and
	 * attach ignores dirty rows. New labels are built on every visit.
	 */
	public final void refreshSurvivalLevels() {
		for (int i = 0; i < 7; i++) {
			if (bestScores[1] < i) {
				survivalLevels[i].dirty = true;
				survivalLevels[i].child = new TextLabel(smallFont, "LOCKED");
			} else {
				survivalLevels[i].dirty = false;
				survivalLevels[i].child = new TextLabel(smallFont, gameModeNames[i]);
			}
		}
	}

	/**
	 * Pro tour level i needs bestScores[1] of at least i + 7, so 7 opens only the first tour level
	 * and 10 opens all four.
	 */
	public final void refreshProTourLevels() {
		for (int i = 0; i < 4; i++) {
			if (bestScores[1] < i + 7) {
				proTourLevels[i].dirty = true;
				proTourLevels[i].child = new TextLabel(smallFont, "LOCKED");
			} else {
				proTourLevels[i].dirty = false;
				proTourLevels[i].child = new TextLabel(smallFont, gameModeNames[i + 7]);
			}
		}
	}

	/**
	 * Handles the selection of item on page menu: it sets the mode fields and opens the next page,
	 * often through attach(Screen). Only the branch whose menu matches does anything. While
	 * GameApp.state is 1, nothing happens unless inputMode is 1.
	 */
	public final void attach(Screen menu, ClipPanel item) {
		if (inputMode != 1 && GameApp.state == 1) {
			return;
		}
		if (menu == mainMenu) {
			if (item == startItem) {
				attach(gameModeMenu);
			}
			if (item == quitItem) {
				showPrompt("ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
			}
		}
		if (menu == gameModeMenu) {
			if (item == quickMatchItem) {
				PoolGame.playerMode = 1;
				gameMode = 0;
				selectedMode = 2;
				// If a save exists for this mode, the pause menu opens to continue or restart;
				// otherwise a new game starts from game selection.
				if (GameApp.hasSave(selectedMode)) {
					attach(pauseMenu);
				} else {
					attach(gameTypeMenu);
				}
			}
			if (item == multiplayerItem) {
				PoolGame.playerMode = 0;
				gameMode = 0;
				selectedMode = 3;
				// Multiplayer also resets PoolGame.level to 0.
				PoolGame.level = 0;
				if (GameApp.hasSave(selectedMode)) {
					attach(pauseMenu);
				} else {
					attach(gameTypeMenu);
				}
			}
			if (item == careerItem) {
				gameMode = 1;
				selectedMode = 1;
				if (GameApp.hasSave(selectedMode)) {
					attach(pauseMenu);
				} else {
					// Without a save, career progress is reset before a level is chosen.
					GameProgress.resetProgress();
					attach(survivalLevelsMenu);
				}
			}
			if (item == proTourItem) {
				// The pro tour needs career level 7 recorded in bestScores[1].
				if (bestScores[1] >= 7) {
					gameMode = 1;
					selectedMode = 0;
					if (GameApp.hasSave(selectedMode)) {
						attach(pauseMenu);
					} else {
						GameProgress.resetProgress();
						attach(proTourLevelsMenu);
					}
				} else {
					showPrompt("YOU MUST COMPLETE CAREER MODE TO UNLOCK THE PRO TOUR", -1, -1, false);
				}
			}
			if (item == survivalItem) {
				gameMode = 2;
				selectedMode = 4;
				if (GameApp.hasSave(selectedMode)) {
					attach(pauseMenu);
				} else {
					attach(survivalModeMenu);
				}
			}
		}
		if (menu == gameTypeMenu) {
			// Each game type sets PoolGame.mode 0 and stores its type number in
			// GameFlow.currentPlayer: UK 0, USA 1, nine ball 2, straight 3, killer 4. launchMode
			// later passes that number to GameFlow.selectLevel.
			if (item == eightBallUkItem) {
				PoolGame.mode = 0;
				GameFlow.currentPlayer = 0;
			} else if (item == eightBallUsaItem) {
				PoolGame.mode = 0;
				GameFlow.currentPlayer = 1;
			} else if (item == nineBallItem) {
				PoolGame.mode = 0;
				GameFlow.currentPlayer = 2;
			} else if (item == straightPoolItem) {
				PoolGame.mode = 0;
				GameFlow.currentPlayer = 3;
			} else if (item == killerPoolItem) {
				PoolGame.mode = 0;
				GameFlow.currentPlayer = 4;
			}
			// Quick match (playerMode 1) chooses an opponent first, while multiplayer launches at
			// once with one frame.
			if (PoolGame.playerMode == 1) {
				attach(careerSelect);
			} else {
				// One frame, no frames won yet (the versus screen does this for single player).
				GameFlow.setTurnCount(1);
				launchMode();
			}
		}
		if (menu == survivalModeMenu) {
			// Both survival choices use player mode 1 and currentPlayer 1; PoolGame.mode 2 is time
			// challenge and 3 is trick shot.
			if (item == timeChallengeItem) {
				PoolGame.playerMode = 1;
				gameMode = 2;
				PoolGame.mode = 2;
				GameFlow.currentPlayer = 1;
			}
			if (item == trickShotItem) {
				PoolGame.playerMode = 1;
				gameMode = 2;
				PoolGame.mode = 3;
				GameFlow.currentPlayer = 1;
			}
			KnockoutCompetition.beginCompetition();
			attach(hustleScreen);
		}
		if (menu == pauseMenu) {
			// Continue loads the saved game; restart asks first, and on YES command 4 deletes the
			// save.
			if (item == continueItem) {
				continueGame();
			} else if (item == restartItem) {
				showPrompt("STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?", 4, 3, true);
			}
		}
		if (menu == survivalLevelsMenu) {
			// Only unlocked rows (dirty false) set the level and advance; a locked row does
			// nothing.
			for (int i = 0; i < 7; i++) {
				if ((item == survivalLevels[i]) && (!survivalLevels[i].dirty)) {
					GameProgress.level = i;
					gameState.goToNextScreen();
				}
			}
		}
		if (menu == proTourLevelsMenu) {
			for (int i = 0; i < 4; i++) {
				if ((item == proTourLevels[i]) && (!proTourLevels[i].dirty)) {
					GameProgress.level = 7 + i;
					gameState.goToNextScreen();
				}
			}
		}
		if (menu == replaySlotsMenu) { // replay slots menu
			for (int i = 0; i < 5; i++) {
				if (item == replaySlots[i]) {
					TextLabel label = (TextLabel) replaySlots[i].child;
					String emptyString = "EMPTY";
					// A slot counts as empty when its label starts with EMPTY in any letter case.
					boolean empty = label.text.regionMatches(true, 0, emptyString, 0, emptyString.length());
					// In save mode an empty slot is written at once, and a used one asks first,
					// with command 21 saving on YES. Outside save mode a used slot is played and
					// an empty one is ignored.
					if (saveMode) {
						replaySlotIndex = i;
						if (empty) {
							saveReplay();
						} else {
							showPrompt("SAVE REPLAY\n\n" + "ARE YOU SURE YOU WANT TO REPLACE THE EXISTING REPLAY '" + label.text + "' ?", 21, 22, true);
						}
					} else if (!empty) {
						loadReplay(i, label.text);
					}
				}
			}
		}
		if (menu == savedReplaysMenu) { // replay records menu
			for (int i = 0; i < 5; i++) {
				if (item == replayRecords[i]) {
					TextLabel label = (TextLabel) replayRecords[i].child;
					String emptyString = "EMPTY";
					if (!label.text.regionMatches(true, 0, emptyString, 0, emptyString.length())) {
						// Record rows map to replay indices 5 to 9.
						loadReplay(i + 5, label.text);
					}
				}
			}
		}
		if (menu == bestRunsMenu) {
			for (int i = 0; i < 2; i++) {
				if (item == bestRunItems[i]) {
					buildBestRunsText(i);
					attach(mainLayout);
				}
			}
		}
		if (menu == optionsMenu && item == soundItem) {
			// Toggles sound, updates the icon frame and passes the new state to Options before the
			// play call.
			soundEnabled = !soundEnabled;
			soundIcon.frame = soundEnabled ? 0 : 1;
			Options.setEnabled(soundEnabled);
			Options.play(0, 0, true, 0);
		}
	}

	/**
	 * Loads the save for selectedMode and resumes where it left off. In career and pro tour,
	 * progress is reset before loading. A loaded venue then resumes in state 2 when
	 * characterStates[0] is 4 and in state 3 otherwise; a running competition reopens its screen
	 * while PoolGame.waiting and resumes play otherwise. Anything else returns to the mode's level
	 * list.
	 */
	private void continueGame() {
		if (gameMode == 1) {
			GameProgress.resetProgress();
		}
		GameApp.loadSave(selectedMode);
		if (gameMode == 1) { //career or pro tour
			if (VenueScreen.levelLoaded) {
				if (VenueScreen.characterStates[0] == 4) {
					GameApp.switchState(2);
				} else {
					GameApp.switchState(3);
				}
			} else if (KnockoutCompetition.inGame) {
				if (PoolGame.waiting) {
					attach(hustleScreen);
				} else {
					GameApp.switchState(2);
				}
			} else {
				if (selectedMode == 0) {
					attach(proTourLevelsMenu);
				} else {
					attach(survivalLevelsMenu);
				}
			}
		} else {
			// Other modes resume only when the loaded game is in play. Trick shot also
			// resets its level first.
			if (GameFlow.isInPlay()) {
				if (PoolGame.mode == 3) {
					GameFlow.restoreReplay();
				}
				updateDifficulty();
				GameApp.switchState(2);
			}
		}
	}

	/**
	 * Scrolls a text dialog only when its text is taller than the dialog, using keyState bits 1
	 * and 8 for the two directions, and then moves the scroll bar to match the text offset.
	 */
	private void scrollPanel(Dialog panel) {
		if (panel.text.viewRect.height > panel.bounds.height) {
			// fixed-point scroll step, scaled by screen scale and frame time
			int step = ((0x800000 ^ GameScreen.scaleY) & 0x8000000) != 0 ? -(int) (-8388608L * GameScreen.scaleY >> 16) : (int) (8388608L * GameScreen.scaleY >> 16);
			// The step is then scaled by frameDelta in the same way, so the scroll distance
			// follows frame time.
			int scrollY = ((Application.frameDelta ^ step) & 0x8000000) != 0 ? -(int) ((long) -Application.frameDelta * step >> 16) : (int) ((long) Application.frameDelta * step >> 16);
			if ((GameScreen.keyState & 1) != 0) {
				panel.text.scroll(scrollY);
			} else if ((GameScreen.keyState & 8) != 0) {
				panel.text.scroll(-scrollY);
			}
			panel.scrollBar.setValue(-panel.text.scrollOffset);
		}
	}

	/**
	 * Runs every frame: it advances the blink counter, scrolls the current dialog or the
	 * competition dialog, and scrolls the credits by itself.
	 */
	public final void update() {
		super.update();
		elapsedTime += Application.frameTime;
		// Subtracting 1000 keeps the counter at or below 1000 for frame times up to 1000, so the >
		// 500 test in paint is true for roughly half of each cycle.
		if (elapsedTime > 1000) {
			elapsedTime -= 1000;
		}
		if (currentScreen instanceof Dialog) {
			scrollPanel((Dialog) currentScreen);
		}
		if (currentScreen == hustleScreen) {
			scrollPanel(KnockoutCompetition.dialog);
		}
		if (currentScreen == creditsText) {
			TextBlock textBlock = (TextBlock) currentScreen;
			// The credits use 0x200000, a quarter of the dialog constant, so they scroll at a
			// quarter of the dialog speed.
			int step = ((0x200000 ^ GameScreen.scaleY) & 0x8000000) != 0 ? -(int) (-2097152L * GameScreen.scaleY >> 16) : (int) (2097152L * GameScreen.scaleY >> 16);
			int scrollY = ((Application.frameDelta ^ step) & 0x8000000) != 0 ? -(int) ((long) -Application.frameDelta * step >> 16) : (int) ((long) Application.frameDelta * step >> 16);
			// leave the credits once they have scrolled to the end
			if (!textBlock.scroll(-scrollY)) {
				goBack();
				// Save mode ends together with the completion credits.
				BaseScreen.saveMode = false;
			}
		}
	}

	/**
	 * Runs prompt and soft-key command codes after the base class has seen them: 2 quits, 3
	 * cancels, 4 restarts the chosen mode, 5 opens the main menu, 10 goes back, 11 launches play,
	 * 12 shows the menu, 17 and 18 answer the sound prompt, 19 shows the opponent table, 20 leaves
	 * save mode for play, and 21 saves the replay.
	 */
	public final void onCommand(int action) {
		super.onCommand(action);
		switch (action) {
			case 2:
				Application.exit();
				return;
			case 3:
				return;
			case 4: {
				Menu returnMenu = null;
				// After a restart, control returns to the page where a new game of that mode
				// begins; any other selectedMode leaves it null.
				switch (selectedMode) {
					case 0:
						returnMenu = proTourLevelsMenu;
						break;
					case 1:
						returnMenu = survivalLevelsMenu;
						break;
					case 2:
						returnMenu = gameTypeMenu;
						break;
					case 3:
						returnMenu = gameTypeMenu;
						break;
					case 4:
						returnMenu = survivalModeMenu;
						break;
					default:
						break;
				}
				resetGameState();
				GameProgress.resetProgress();
				// The save is deleted before leaving, so the mode no longer offers continue.
				GameApp.deleteSave(selectedMode);
				onBack();
				// returnScreen is assigned after onBack and read by openReturnScreen.
				BaseScreen.returnScreen = returnMenu;
				openReturnScreen();
				return;
			}
			case 5:
				openMainMenu();
				return;
			case 10:
				goBack();
				return;
			case 11:
				launchMode();
				return;
			case 12:
				GameApp.showMenu();
				return;
			case 17:
				soundEnabled = true;
				// Audio is reset before sound is enabled, and the stored volume is applied again
				// after play starts.
				Application.resetAudio();
				soundIcon.frame = soundEnabled ? 0 : 1;
				Options.setEnabled(soundEnabled);
				Options.play(0, 0, true, 0);
				Options.setVolume(0, Options.volumes[0]);
				openMainMenu();
				return;
			case 18:
				soundEnabled = false;
				soundIcon.frame = soundEnabled ? 0 : 1;
				Options.setEnabled(soundEnabled);
				openMainMenu();
				return;
			case 19:
				GameApp.showDialog(careerSelect);
				return;
			case 20:
				BaseScreen.saveMode = false;
				GameApp.switchState(2);
				return;
			case 21:
				saveReplay();
				break;
			default:
				break;
		}
	}

	/**
	 * Starts the entry animation of the current menu for a transition code, after the base class.
	 * Code 0 staggers rows from the top, code 2 from the far ends toward the selection, and code 3
	 * from the bottom; code 1 and non-menu pages add none. setScrollHeight receives the time until
	 * the last row finishes.
	 */
	public final void layoutMenu(int action) {
		super.layoutMenu(action);
		switch (action) {
			case 0: {
				if (currentScreen instanceof Menu) {
					Menu menu = (Menu) currentScreen;
					menu.show();
					int i;
					for (i = 0; i < menu.items.size(); i++) {
						ClipPanel item = (ClipPanel) menu.items.elementAt(i);
						if (menu == mainMenu) {
							// Rows start 75 apart and each runs for 250; the main menu uses
							// animation type 17 and the other menus type 16.
							animateIn(item, 17, 75 * i, 250);
						} else {
							animateIn(item, 16, 75 * i, 250);
						}
					}
					// For six rows the last starts at 375 and ends at 625, which is 75 * (6 - 1) +
					// 250.
					setScrollHeight(1, 75 * (i - 1) + 250);
				} else if (currentScreen == mainLayout) {
					setScrollHeight(1, 0);
				} else {
					setScrollHeight(1, 0);
				}
			}
				break;
			case 1:
				break;
			case 2: {
				if (currentScreen instanceof Menu) {
					Menu menu = (Menu) currentScreen;
					menu.show();
					// half is the larger distance from the selection to either end: with five rows
					// and selection 1, it is max(1, 4) = 4.
					int half = (menu.selected > menu.items.size() - menu.selected) ? menu.selected : menu.items.size() - menu.selected;
					for (int i = 0; i < menu.items.size(); i++) {
						ClipPanel item = (ClipPanel) menu.items.elementAt(i);
						if (menu.selected != i) {
							// The delay is 75 * (half - distance), so farther rows start earlier:
							// row 4 (distance 3) starts at 75 and row 0 (distance 1) at 225. The
							// selected row is not animated.
							animateIn(item, 33, 75 * (half - ((menu.selected - i < 0) ? -(menu.selected - i) : menu.selected - i)), 250);
						}
					}
					setScrollHeight(1, 75 * half + 250);
				} else {
					setScrollHeight(1, 0);
				}
			}
				break;
			case 3: {
				if (currentScreen instanceof Menu) {
					Menu menu = (Menu) currentScreen;
					menu.show();
					int i;
					for (i = 0; i < menu.items.size(); i++) {
						ClipPanel item = (ClipPanel) menu.items.elementAt(i);
						// Reverse stagger: the last row starts at 0 and the first at 75 * (count -
						// 1).
						animateIn(item, 32, 75 * (menu.items.size() - i - 1), 250);
					}
					setScrollHeight(1, 75 * (i - 1) + 250);
				} else if (currentScreen == mainLayout) {
					setScrollHeight(1, 0);
				} else {
					setScrollHeight(1, 0);
				}
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Advances the blink counter while a background is loaded; without one it asks GameApp to show
	 * the menu.
	 */
	public final void updateAnimation() {
		if (backgroundImage != null) {
			elapsedTime += Application.frameTime;
			if (elapsedTime > 1000) {
				elapsedTime -= 1000;
			}
		} else {
			GameApp.showMenu();
		}
	}

	/**
	 * Paints nothing until loaded, or while paused. In state 1 it draws the background image or a
	 * colour fill, the title strip and row bars for menus and text pages, the base screen and the
	 * soft-key bar. In state 0 it draws the base screen and the PRESS ANY KEY hint while the blink
	 * counter is above 500.
	 */
	public final void paint(Graphics g) {
		if (!loaded) {
			return;
		}
		if (Application.paused) {
			return;
		}
		if (GameApp.state == 1 && barImage != null) {
			if (backgroundImage != null) {
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(backgroundColor);
				g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
			if ((currentScreen != null && currentScreen instanceof Menu) ||
				(currentScreen == aboutPanel) ||
				(currentScreen == controlsPanel) ||
				(currentScreen == mainLayout) ||
				(currentScreen == messagePanel) ||
				(currentScreen == howToPlayPanel) ||
				(currentScreen == rulesPanel) ||
				(currentScreen == creditsText)
			) {
				menuTitle.draw(g, 0, 0, 2);
				if (currentScreen instanceof Menu) {
					paintMenuItems(g, (Menu) currentScreen);
				}
			}
			super.paint(g);
			paintButtons(g);
			return;
		}
		if (GameApp.state == 0) {
			super.paint(g);
			if (elapsedTime > 500) {
				short pressWidth = hintFont.stringWidth("PRESS ANY KEY");
				// The hint is centred horizontally at toScreenY(200).
				hintFont.drawString(g, "PRESS ANY KEY", (GameScreen.screenWidth - pressWidth) / 2, GameScreen.toScreenY(200), GameScreen.viewport);
			}
		}
	}

	/**
	 * Draws the bars behind menu rows before the base class paints the labels; focused rows get no
	 * bar and no separator.
	 */
	public final void paintMenuItems(Graphics g, Menu menu) {
		Vector items = menu.items;
		int lineWidth = GameScreen.toScreenX(16);
		for (int i = 0; i < items.size(); i++) {
			ClipPanel item = (ClipPanel) items.elementAt(i);
			if (!item.focused) {
				// oy centres the bar on the row: a 30-pixel bar on a 20-pixel row with top 100
				// starts at 95.
				int oy = item.bounds.top - (barImage.frameHeight(0) - item.bounds.height) / 2;
				// An inactive first row, the title row, uses bar frame 3; other rows get frame 0
				// only in GameFlow's game and options menus and in the venue game menu.
				if ((i == 0) && !item.active) {
					barImage.draw(g, 3, 0, oy);
				} else if ((menu != GameFlow.gameMenu) && (menu != GameFlow.optionsMenu)) {
					if (menu == VenueScreen.gameMenu) {
						barImage.draw(g, 0, 0, oy);
					}
				} else {
					barImage.draw(g, 0, 0, oy);
				}
				ClipPanel nextItem;
				if (item.active && (i < items.size() - 1) && (nextItem = (ClipPanel) items.elementAt(i + 1)).active && !nextItem.focused) {
					// separator line between two active items
					int y = item.bounds.top + item.bounds.height + nextItem.bounds.top >> 1;
					if (Animation.clipDirty) {
						// Animation.clipDirty means an earlier draw left a clip; resetting it to
						// twice the screen size removes that clip.
						g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
						Animation.clipDirty = false;
					}
					int start = item.bounds.left + (item.bounds.width >> 1) - lineWidth;
					int end = item.bounds.left + (item.bounds.width >> 1) + lineWidth;
					g.setColor(0xffffff);
					g.drawLine(start, y + 1, end, y + 1);
					g.setColor(0);
					g.drawLine(start, y + 2, end, y + 2);
				}
			}
		}
		for (int i = 0; i < items.size(); i++) {
			// Bar frame 1 marks the selected row, so menu.selected must be a valid index here (see
			// onScreenChanged).
			ClipPanel selectedItem = (ClipPanel) items.elementAt(menu.selected);
			barImage.draw(g, 1, 0, selectedItem.bounds.top - (barImage.frameHeight(0) - selectedItem.bounds.height) / 2);
		}
	}

	/**
	 * Draws the soft-key bar with labels chosen from the current page and softKeys, plus a stick
	 * frame in its centre picked from the page.
	 */
	public final void paintButtons(Graphics g) {
		// The bar is drawn unclipped, so a clip left by the text drawn before it goes.
		if (Animation.clipDirty) {
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			Animation.clipDirty = false;
		}
		int scrollIcon = -1;
		int buttonY = GameScreen.screenHeight - buttonAnim.frameHeight(0);
		// Stick frame 0 marks the volume row, frame 2 other menu rows, and frame 3 (set below) a
		// dialog whose text needs scrolling.
		if (currentScreen != null && currentScreen instanceof Menu) {
			Menu menu = (Menu) currentScreen;
			if (menu == optionsMenu) {
				if (menu.getSelected() == volumeItem) {
					scrollIcon = 0;
				}
				if (menu.getSelected() == soundItem) {
					scrollIcon = 2;
				}
			} else {
				scrollIcon = 2;
			}
		}
		if (currentScreen != null && ((currentScreen instanceof Dialog) || (currentScreen == hustleScreen))) {
			Dialog dialog = (currentScreen == hustleScreen) ? KnockoutCompetition.dialog : (Dialog) currentScreen;
			if (dialog.text.viewRect.height > dialog.bounds.height) {
				scrollIcon = 3;
			}
		}
		if (currentScreen == messageScreen) {
			barImage.draw(g, 3, 0, barY);
			if (dialogChoice == -1) {
				drawButton(g, 0, "OK", buttonY, 0, 0);
			} else {
				drawButton(g, 0, "YES", buttonY, 0, 0);
				drawButton(g, 1, "NO", buttonY, 0, 1);
			}
		} else if (currentScreen == hustleScreen) {
			barImage.draw(g, 3, 0, barY);
			// softKeys equal to 4 shows YES and NO; otherwise bit 2 shows OK and bit 1 shows BACK.
			if (super.softKeys == 4) {
				drawButton(g, 0, "YES", buttonY, 0, 0);
				drawButton(g, 1, "NO", buttonY, 0, 1);
			} else {
				if ((super.softKeys & 2) != 0) {
					drawButton(g, 0, "OK", buttonY, 0, 0);
				}
				if ((super.softKeys & 1) != 0) {
					drawButton(g, 1, "BACK", buttonY, 0, 2);
				}
			}
		} else if (currentScreen == messagePanel) {
			barImage.draw(g, 3, 0, barY);
			drawButton(g, 0, "OK", buttonY, 0, 0);
		} else if (saveMode && (currentScreen == replaySlotsMenu)) {
			barImage.draw(g, 3, 0, barY);
			drawButton(g, 0, "OK", buttonY, 0, 0);
			drawButton(g, 1, "CANCEL", buttonY, 0, 2);
		} else {
			if ((super.softKeys & 3) != 0) {
				barImage.draw(g, 3, 0, barY);
			}
			if ((super.softKeys & 1) != 0) {
				drawButton(g, 1, "BACK", buttonY, 0, 2);
			}
			// SELECT or OK is hidden when the stick frame is 0 or 3, that is, on the volume row
			// and on dialogs that need scrolling.
			if ((super.softKeys & 2) != 0 && ((scrollIcon == -1) || (scrollIcon == 2))) {
				if (saveMode) {
					drawButton(g, 0, "OK", buttonY, 0, 0);
				} else {
					drawButton(g, 0, "SELECT", buttonY, 0, 0);
				}
			}
		}
		// The stick frame is centred across the screen and vertically within the bar.
		if (scrollIcon != -1 && stickImage != null) {
			stickImage.draw(g, scrollIcon,
				(GameScreen.screenWidth - stickImage.frameWidth(scrollIcon)) / 2,
				barY + (barImage.frameHeight(0) - stickImage.frameHeight(scrollIcon)) / 2);
		}
	}

	/**
	 * Writes, in this order, both bestScores ints, tutorialSeen, the first volume and autoSave;
	 * loadSettings reads the same order, so the two must change together. soundEnabled is not
	 * stored. A write error is printed and the remaining fields are skipped.
	 */
	public final void saveSettings(DataOutputStream stream) {
		try {
			for (int i = 0; i < bestScores.length; i++) {
				stream.writeInt(bestScores[i]);
			}
			stream.writeBoolean(tutorialSeen);
			stream.writeInt(Options.volumes[0]);
			stream.writeBoolean(autoSave);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the fields in the order saveSettings writes them. A failure part way through leaves
	 * the fields read so far updated and the rest unchanged. The volume is applied only after
	 * every read succeeds, and an existing sound icon is refreshed from the current soundEnabled.
	 */
	public final void loadSettings(DataInputStream stream) throws IOException {
		try {
			for (int i = 0; i < bestScores.length; i++) {
				bestScores[i] = stream.readInt();
			}
			tutorialSeen = stream.readBoolean();
			int volume = stream.readInt();
			autoSave = stream.readBoolean();
			if (soundIcon != null) {
				soundIcon.frame = soundEnabled ? 0 : 1;
			}
			Options.setVolume(0, volume);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static {
		// Runs after every field initialiser above, in textual order, so the menus and dialogs
		// handed to ClipPanel already exist. The arrays created here are empty until loadAssets
		// fills them.
		new ClipPanel(false);
		startItem = new ClipPanel(true);
		optionsItem = new ClipPanel(optionsMenu);
		helpItem = new ClipPanel(helpMenu);
		quitItem = new ClipPanel(true);
		gameModeItem = new ClipPanel(false);
		quickMatchItem = new ClipPanel(true);
		careerItem = new ClipPanel(true);
		proTourItem = new ClipPanel(true);
		survivalItem = new ClipPanel(true);
		multiplayerItem = new ClipPanel(true);
		gameSelectItem = new ClipPanel(false);
		eightBallUkItem = new ClipPanel(true);
		eightBallUsaItem = new ClipPanel(true);
		nineBallItem = new ClipPanel(true);
		straightPoolItem = new ClipPanel(true);
		killerPoolItem = new ClipPanel(true);
		new ClipPanel(true);
		new ClipPanel(true);
		survivalModeItem = new ClipPanel(false);
		timeChallengeItem = new ClipPanel(true);
		trickShotItem = new ClipPanel(true);
		survivalLevelsMenu = new Menu();
		careerLevelsItem = new ClipPanel(false);
		survivalLevels = new ClipPanel[7];
		proTourLevelsMenu = new Menu();
		proTourLevelsItem = new ClipPanel(false);
		proTourLevels = new ClipPanel[4];
		resumeItem = new ClipPanel(false);
		continueItem = new ClipPanel(true);
		restartItem = new ClipPanel(true);
		// The records entries each receive the page they are built with: recordsItem gets
		// recordsMenu, hiscoresItem gets bestRunsMenu, savedReplaysItem gets replaySlotsMenu and
		// bestRunsItem gets savedReplaysMenu.
		recordsItem = new ClipPanel(recordsMenu);
		bestScoresItem = new ClipPanel(false);
		hiscoresItem = new ClipPanel(bestRunsMenu);
		savedReplaysItem = new ClipPanel(replaySlotsMenu);
		bestRunsItem = new ClipPanel(savedReplaysMenu);
		replaysItem = new ClipPanel(false);
		replayBestRunsItem = new ClipPanel(false);
		replaySlots = new ClipPanel[5];
		replayRecords = new ClipPanel[5];
		new ClipPanel(true);
		hiscoresModeItem = new ClipPanel(false);
		bestRunItems = new ClipPanel[2];
		optionsMenuItem = new ClipPanel(false);
		volumeItem = new ClipPanel(true);
		soundItem = new ClipPanel(true);
		helpTitleItem = new ClipPanel(false);
		controlsItem = new ClipPanel(controlsPanel);
		howToPlayItem = new ClipPanel(howToPlayPanel);
		gameRulesItem = new ClipPanel(rulesPanel);
		creditsItem = new ClipPanel(creditsText);
		aboutItem = new ClipPanel(aboutPanel);
	}
}
