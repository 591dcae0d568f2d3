/*
 * The MIDlet entry point for a pool game. It builds the canvas and menu screen, loads sounds,
 * settings, graphics and high scores during loading, then runs a state machine held in the static
 * state field: 0 animates menuScreen, 1 runs the menu, 2 runs a match on gameScreen and 3 runs
 * practiceScreen. switchState tears down the old state's screen before setting up the new one, and
 * tick dispatches on the same field each frame. Persistence uses RMS record stores that each keep
 * their data in record 1: "options", "hiscore" and one save store per entry of modeNames. Replays
 * live in "replay" and "replay_names". Writers delete a store and recreate it, so the single
 * record they add is record 1 in a fresh store.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BitUtil;
import unnamed.GameFlow;
import unnamed.GameProgress;
import unnamed.GameScreen;
import unnamed.HighScores;
import unnamed.KnockoutCompetition;
import unnamed.LevelTable;
import unnamed.Options;
import unnamed.PoolStarScreen;
import unnamed.Screen;
import unnamed.ScreenCanvas;
import unnamed.VenueScreen;

public class GameApp extends Application {
	
	/**
	 * Record store names for the per-mode save slots; hasSave, loadSave, writeSave and deleteSave
	 * take an index into this array, and saveProgress indexes it with PoolStarScreen.selectedMode.
	 */
	public static final String[] modeNames = new String[] {
		"pro", "career", "quick", "multi", "survival",
	};
	
	public static GameFlow gameScreen = null;
	public static VenueScreen practiceScreen = null;
	public static PoolStarScreen menuScreen = null;
	public static HighScores hiScores = null;
	/**
	 * Current game state, 0 to 3; switchState and tick only act on these values, so any other
	 * value makes tick do nothing but repaint.
	 */
	public static int state = 0;
	// Music track that was playing when the application was paused, or -1.
	public static int pausedMusic = -1;
	
	/**
	 * Opens the named store, creating it if missing; any RecordStoreException is swallowed and
	 * null is returned, so every caller must check for null.
	 */
	public static final synchronized RecordStore openStore(String aName) {
		RecordStore aStore = null;
		try {
			aStore = RecordStore.openRecordStore(aName, true);
		} catch (RecordStoreException e) {
		}
		
		return aStore;
	}
	
	/**
	 * Deletes the named store, ignoring both a missing store and any other store failure, so
	 * callers can delete unconditionally before recreating.
	 */
	public static final synchronized void deleteStore(String aStore) {
		try {
			RecordStore.deleteRecordStore(aStore);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}
	
	/**
	 * Opening with create set to false makes a missing store throw instead of being created; the
	 * close balances the open so the check leaves no store held open.
	 */
	public static final synchronized boolean storeExists(String aStoreName) {
		RecordStore aStore = null;
		try {
			aStore = RecordStore.openRecordStore(aStoreName, false);
			if (aStore != null) {
				aStore.closeRecordStore();
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * The canvas is made before menuScreen because the existing comment notes the menu widgets
	 * take the screen size from it when they are built.
	 */
	public GameApp() {
		// The canvas gives the phone's screen size, which the menus' widgets take when they are made.
		GameScreen.canvas = new ScreenCanvas();
		display.setCurrent(GameScreen.canvas);
		// First create the menu screen.
		menuScreen = new PoolStarScreen();
		menuScreen.backgroundColor = 0xffffff;
		GameScreen.setActive(menuScreen);
		
		// Load the logo.
		menuScreen.loadBackground("/plr1logo.png");
		startTime = System.currentTimeMillis();

		// Initialize the fixed-point math.
		BitUtil.init();
		GameScreen.updateScale(176, 220);
		startLoading();
	}
	
	/**
	 * Loads resources in a fixed order: high score table, music and sound banks, saved settings,
	 * graphics, then the match and practice screens, and finally stored high scores. Failures in
	 * most steps end the application with exitWithError codes 2, 2, 1, 3 and 3. A failure reading
	 * settings is ignored, so the menu keeps its default settings.
	 */
	public final void initResources() {
		// Create the high score table.
		try {
			hiScores = new HighScores();
			// Rankings are reset before loadHiScores runs, so a missing or unreadable "hiscore"
			// store still leaves a usable table.
			hiScores.resetRankings();
		} catch ( Exception ex ) {
			ex.printStackTrace();
			exitWithError(2);
		}
		
		try {
			Options.loadMusic(0, musicFiles);
			Options.loadMusic(1, soundFiles);
			advanceLoading();
		} catch ( Exception ex ) {
			ex.printStackTrace();
			exitWithError(2);
		}

		RecordStore aStore = null;
		
		// Load the menu settings.
		try {
			// Record 1 holds the settings written by saveSettings in saveProgress or saveOnExit;
			// the format read by loadSettings must match.
			aStore = openStore("options");
			if ( aStore != null )
			{
				DataInputStream inStream = null;
				ByteArrayInputStream aStream = null;
				try {
					byte[] buffer = aStore.getRecord(1);
					aStream = new ByteArrayInputStream(buffer);
					inStream = new DataInputStream(aStream);
					menuScreen.loadSettings(inStream);		
				} catch ( Exception ex3 ) {
					aStore.closeRecordStore();
				} finally {
					// If getRecord threw, both streams are still null, and the catch here swallows
					// the resulting exception from the close calls.
					try {
						aStream.close();
						inStream.close();
					} catch ( Exception ex3 ) {}
				}
				
				aStore.closeRecordStore();
			}
		} catch ( Exception ex3 ) {}

		// Now load all the graphics.
		try {
			menuScreen.loadAssets();
		} catch ( Exception ex2 ) {
			ex2.printStackTrace();
			exitWithError(1);
		}
		// Loading progress advances once after the sound banks and once after the graphics.
		advanceLoading();

		menuScreen.showTitle();

		// Create handlers for each game type.
		try {
			gameScreen = new GameFlow();
		} catch ( Exception ex3 ) {
			ex3.printStackTrace();
			exitWithError(3);
		}

		try {
			practiceScreen = new VenueScreen();
		} catch ( Exception ex5 ) {
			ex5.printStackTrace();
			exitWithError(3);
		}

		// Now load the high scores.
		loadHiScores();
	}
	
	// Returns to the main menu.
	public static final void showMenu()
	{
		// Switching to state 1 first leaves whatever state is active and resumes the menu; only
		// then is the main menu opened on top of it.
		switchState(1);		
		menuScreen.openMainMenu();
	}
	
	public static final void showDialog(Screen aScreen)
	// Causes a given dialog screen to be displayed.
	{
		// Enters the menu state first so the attached dialog is shown by the active menuScreen.
		switchState(1);
		menuScreen.attach(aScreen);
	}
	
	/**
	 * The exit step for the old state runs between beginStateChange and endStateChange, and state
	 * is only updated afterwards. Calling this with the current state still runs both steps; for
	 * example switchState(1) from state 1 calls leaveMenu and then resumeMenu. State 0 has no exit
	 * step.
	 */
	public static final void switchState(int state2)
	// Performs preparation required when switching the game state.
	{
		beginStateChange();
		// Prepare to exit the current state as needed.
		switch ( state )
		{
			case 1:
				
				menuScreen.leaveMenu();
				break;
				
			case 2:
				gameScreen.unload();
				break;
				
			case 3:
				practiceScreen.unloadGraphics();
				break;
		}
		endStateChange();
		
		state = state2;
		
		// Prepare to enter the new state as needed.
		switch ( state )
		{
			case 0:
				GameScreen.setActive(menuScreen);
				break;

			case 1:
				GameScreen.setActive(menuScreen);
				// Sound output follows the menu's soundEnabled setting each time the menu is
				// entered.
				Options.setEnabled(PoolStarScreen.soundEnabled);
				Options.setFlag(0, true);
				Options.setFlag(1, false);

				// Display the menu.
				menuScreen.resumeMenu();
				break;
				
			case 2:
				// A match is entered in a fixed order: load, reset of phase and frame count,
				// portraits, view, timeout, in-game and replay menus, then activation and music.
				gameScreen.load();

				// Phase and frame counter are reset after load and before initView so a new match
				// starts from its first phase.
				KnockoutCompetition.phase = 1;
				GameFlow.frameCount = 0;
				
				LevelTable.reloadPortrait();	// Rebuild the versus portraits for the opponent.
				gameScreen.initView();
				GameFlow.startTimeout();
				gameScreen.createGameMenu();
				gameScreen.createReplayMenu();
				GameScreen.setActive(gameScreen);
				gameScreen.updateMusic();
				break;
				
			case 3:
				practiceScreen.loadGraphics();
				practiceScreen.buildMenus();
				GameScreen.setActive(practiceScreen);
				practiceScreen.updateMusic();
				break;
		}
	}
	
	/** Called periodically to update the game state. */
	public final void tick()
	{
		// Dispatches one update to the screen that owns the current state; a repaint is requested
		// every tick whatever the state.
		switch ( state )
		{
			case 0:
				menuScreen.updateAnimation();
				break;
			case 1:
				menuScreen.update();
				break;
				
			case 2:
				gameScreen.updateFrame();
				break;
				
			case 3:
				practiceScreen.updateGame();
				break;
		}
		
		GameScreen.requestRepaint();	// Request graphics update.
	}

	/** Called when the application is started or resumed. */
	public final void startApp() throws MIDletStateChangeException {
		// Stored high scores are reloaded on restart only when the in-memory table has no unsaved
		// changes, so new scores are not overwritten by the older stored copy.
		if ( initialized && !HighScores.changed )
			loadHiScores();
		if ( paused )
			resumeGame();
	}

	/** Called when the application is paused or minimized. */
	public final void pauseApp() {
		pauseGame();
	}
	
	/**
	 * Records the current music selection before pausing audio so restoreScreen can restart it.
	 * The paused guard keeps a second pause from overwriting the recorded track with the already
	 * paused one.
	 */
	public final void pauseGame() {
		if ( !paused ) {
			try {
				pausedMusic = Options.selection[0];
				Options.pause();
			} catch ( Exception ex ) { ex.printStackTrace(); }
		}
		paused = true;
	}
	
	/**
	 * Both audio banks are reloaded on resume, using the same file lists that initResources loads.
	 */
	public final void resumeGame() {
		if ( paused ) {
			paused = false;

			GameScreen.enterModal();
			
			Options.loadMusic(0, musicFiles);
			Options.loadMusic(1, soundFiles);
		}
	}

	/**
	 * The match and practice screens pick their own music. Any other screen replays the track
	 * recorded by pauseGame, if there is one. pausedMusic is cleared afterwards so the recorded
	 * track is restored only once.
	 */
	public final void restoreScreen() {
		if ( GameScreen.current == gameScreen ) {
			gameScreen.updateMusic();
		} else if ( GameScreen.current == practiceScreen ) {
			practiceScreen.updateMusic();
		} else {
			if ( pausedMusic != -1 ) {
				Options.setEnabled(false);
				Options.setEnabled(true);
				Options.play(0, pausedMusic, true, 0);
			}
		}
		pausedMusic = -1;
	}
	
	/** Called when the application is exiting. */
	public final void destroyApp(boolean unconditional) {
		try {
			if ( initialized ) {
				Options.pause();
				saveOnExit();
			}
			super.destroyApp(unconditional);
		} catch ( Exception ex ) { ex.printStackTrace(); }
	}
	
	/**
	 * The stream starts with the game mode int. Mode 1 is followed by GameProgress data, mode 2 by
	 * KnockoutCompetition data, and any other mode by gameScreen state, mirroring writeProgress.
	 * Errors are printed and swallowed, so a bad record can leave state partly loaded.
	 */
	public static final void readProgress(DataInputStream inStream)
	{
		try {
			PoolStarScreen.gameMode = inStream.readInt();

			if ( PoolStarScreen.gameMode == 1 ) {
				GameProgress.loadProgress(inStream);
			} else if ( PoolStarScreen.gameMode == 2 ) {
				KnockoutCompetition.load(inStream);
			} else {
				gameScreen.loadState(inStream);
			}
		} catch ( Exception ex2 ) { ex2.printStackTrace(); }
	}
	
	public static final void writeProgress(DataOutputStream outStream)
	{
		try {
			outStream.writeInt(PoolStarScreen.gameMode);

			if ( PoolStarScreen.gameMode == 1 ) {
				GameProgress.saveProgress(outStream);
			} else if ( PoolStarScreen.gameMode == 2 ) {
				KnockoutCompetition.save(outStream);
			} else {
				gameScreen.saveState(outStream);
			}
		} catch ( Exception ex ) { ex.printStackTrace(); }
	}
	
	/**
	 * An index of -1 makes the array access throw inside the try, so the method returns false
	 * rather than failing.
	 */
	public static final boolean hasSave(int index) {
		RecordStore aStore = null;
		try {
			aStore = RecordStore.openRecordStore(modeNames[index], false);
			if ( aStore != null )
			{
				aStore.closeRecordStore();
				return true;
			}
		}
		catch ( Exception ex ) {}
		return false;		
	}
	
	public static final void deleteSave(int index) {
		// -1 means no slot is selected, so nothing is deleted.
		if (index != -1) deleteStore(modeNames[index]);
	}
	
	public static final void loadSave(int index) {
		if ( index != -1 )
		{
			RecordStore aStore = null;
			try {
				DataInputStream inStream = null;
				ByteArrayInputStream aStream = null;
				aStore = openStore(modeNames[index]);
				if ( aStore != null )
				{
					try {
						// Each save store holds one record, and writeSave recreates the store so
						// that record is ID 1.
						byte[] buffer = aStore.getRecord(1);
						aStream = new ByteArrayInputStream(buffer);
						inStream = new DataInputStream(aStream);
						readProgress(inStream);
					} catch ( Exception ex3 ) {
						aStore.closeRecordStore();
					}
					finally
					{
						try
						{
							aStream.close();
							inStream.close();
						}
						catch ( Exception ex3 )
						{
						}
					}
					
					aStore.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}
	
	public static final void writeSave(int index) {
		if (index == -1) {
			return ;
		}
		// The old store is deleted first so the record added below gets ID 1 in the recreated
		// store, which is the ID loadSave reads.
		deleteStore(modeNames[index]);
		try {
			RecordStore aStore = null;
			aStore = openStore(modeNames[index]);
			if ( aStore != null )
			{
				ByteArrayOutputStream aStream = null;
				DataOutputStream outStream = null;
				try 
				{
					aStream = new ByteArrayOutputStream();
					outStream = new DataOutputStream(aStream);
					
					writeProgress(outStream);
					
					aStore.addRecord(aStream.toByteArray(), 0, aStream.size());					
				} 
				finally 
				{
					try 
					{
						aStream.close();
						outStream.close();
					} 
					catch (Exception e) {}
				}
				aStore.closeRecordStore();
			}
		} 
		catch (Exception ee) {}
		return ;
	}
	
	/**
	 * Reads the stored table into hiScores, then makes sure both replay stores exist. If either
	 * one is missing, resetReplays rebuilds both so their record counts stay consistent.
	 */
	public static final void loadHiScores() {
		RecordStore aStore = null;
		try {
			aStore = openStore("hiscore");
			if ( aStore != null )
			{
				DataInputStream inStream = null;
				ByteArrayInputStream aStream = null;
				try {
					byte[] buffer = aStore.getRecord(1);
					aStream = new ByteArrayInputStream(buffer);
					inStream = new DataInputStream(aStream);
					hiScores.load(inStream);
				} catch ( Exception ex3 ) {
					aStore.closeRecordStore();
				} finally {
					try {
						aStream.close();
						inStream.close();
					} catch ( Exception ex3 ) {}
				}
				
				aStore.closeRecordStore();
			}
		} catch ( Exception ex ) {}
		
		if ( !storeExists("replay") || !storeExists("replay_names") )
			resetReplays();
	}
	
	/** Builds and saves an empty set of replay data. */
	public static final void resetReplays() {
		try {
			deleteStore("replay");
			deleteStore("replay_names");
		} catch ( Exception ex ) { /* ignore */ }
		
		try {
			RecordStore aStore2 = openStore("replay");
			RecordStore aStore3 = openStore("replay_names");
			
			String aName = "EMPTY";
			for ( int a = 0; a < 5; ++a )
				aStore3.addRecord(aName.getBytes(), 0, aName.length());
			for ( int a = 0; a < 12; ++a )
				aStore2.addRecord(aName.getBytes(), 0, aName.length());
			
			aStore2.closeRecordStore();
			aStore3.closeRecordStore();
		} catch ( Exception ex ) { /* ignore */ }
	}
	
	/**
	 * Returns 0 on success, 1 when the store is full, 2 when a store cannot be opened or writing
	 * fails, and 3 when there is no replay. Slot index maps to record index + 1. Only the first 5
	 * slots have names; for example index 6 writes replay record 7 and stores no name.
	 */
	public static final int saveReplay(String s, int index) {
		// Make sure there is a replay active.
		if ( GameFlow.latestReplay == null )
			return 3;	// No replay is present.
		
		RecordStore aStore2 = openStore("replay");
		RecordStore aStore3 = openStore("replay_names");

		if ( aStore2 == null || aStore3 == null )
			return 2;	// Replay stores could not be opened.
		
		try {
			// Get the replay data.
			byte[] data = GameFlow.serializeReplays();
			
			// Save the replay.
			aStore2.setRecord(index + 1, data, 0, data.length);
			if ( index < 5 )
				aStore3.setRecord(index + 1, s.getBytes(), 0, s.getBytes().length);

			aStore2.closeRecordStore();
			aStore3.closeRecordStore();
		} catch ( RecordStoreFullException ee ) {
			try { aStore2.closeRecordStore(); aStore3.closeRecordStore(); } catch ( Exception ex ) {}
			return 1;
		} catch ( Exception ee2 ) {
			try { aStore2.closeRecordStore(); aStore3.closeRecordStore(); } catch ( Exception ex ) {}
			return 2;
		}
		
		return 0;
	}
	
	/** Loads the replay with the specified index. */
	public static final boolean loadReplay(int index) {
		RecordStore aStore2 = openStore("replay");
		try {
			DataInputStream inStream = null;
			ByteArrayInputStream aStream = null;
			try {
				// The index is zero-based, but RMS record IDs start at 1.
				byte[] buffer = aStore2.getRecord(index + 1);

				aStream = new ByteArrayInputStream(buffer);
				inStream = new DataInputStream(aStream);
				GameFlow.readReplays(inStream);
			} catch ( Exception ex3 ) {
				aStore2.closeRecordStore();
			} finally {
				try {
					aStream.close();
					inStream.close();
				} catch ( Exception ex3 ) {}
			}
			
			// After a read failure the inner catch has already closed the store, so this second
			// close throws and the outer catch returns false.
			aStore2.closeRecordStore();
			return true;
		} catch ( Exception ex3 ) {
			return false;
		}
	}
	
	public static final boolean loadReplayFile(String file) {
		// Reads a replay bundled as a JAR resource rather than one from a record store; a missing
		// resource returns false.
		InputStream in = instance.getClass().getResourceAsStream(file);
		if ( in == null )
			return false;
		DataInputStream inStream = new DataInputStream(in);

		try {
			GameFlow.readReplays(inStream);
			return true;
		} catch ( Exception ex ) { ex.printStackTrace(); }
		finally { try { inStream.close(); } catch ( Exception ex ) {} }
		
		return false;
	}
	
	/**
	 * Returns the names in record order, with names[a - 1] taken from record a. This assumes the
	 * IDs run from 1 to the record count, as resetReplays creates them. The method returns null
	 * for an empty or unopenable store, or on any read error.
	 */
	public static final String[] loadReplayNames() {
		// Load the saved replay names from the store.
		RecordStore aStore = openStore("replay_names");
		if ( aStore != null )
		{
			try
			{
				if ( aStore.getNumRecords() <= 0 )
				{
					aStore.closeRecordStore();
					return null;
				}
				
				String[] names = new String[aStore.getNumRecords()];
				// Bytes are decoded with the platform default encoding, matching the getBytes
				// calls used when the names are written.
				for ( int a = 1; a <= aStore.getNumRecords(); ++a )
				{
					byte[] buffer = aStore.getRecord(a);
					names[a - 1] = new String(buffer);
				}
				aStore.closeRecordStore();
				return names;
			}
			catch (Exception ex)
			{
				try { aStore.closeRecordStore(); } catch (Exception ex2) {}
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Saves the game progress (if needed), the high scores (if changed) and the settings.
	 */
	public static final void saveProgress() {
		// Progress is written only when a mode slot is selected and either a match is in play or
		// the career is not a new game, so an untouched new game does not replace an existing
		// save.
		if ( PoolStarScreen.selectedMode != -1
				&& ( GameFlow.isInPlay()
					|| !GameProgress.isNewGame ) )
		{
			deleteStore(modeNames[PoolStarScreen.selectedMode]);
			try {
				// Now store the game state in this store slot.
				RecordStore aStore = null;
				aStore = openStore(modeNames[PoolStarScreen.selectedMode]);
	
				if ( aStore != null )
				{
					ByteArrayOutputStream aStream = null;
					DataOutputStream outStream = null;
					try
					{
						aStream = new ByteArrayOutputStream();
						outStream = new DataOutputStream(aStream);
	
						writeProgress(outStream);
	
						aStore.addRecord(aStream.toByteArray(), 0, aStream.size());
					}					
					// If an error occurs, ignore.
					finally
					{
						try
						{
							aStream.close();
							outStream.close();
						}
						catch ( Exception ex2 )
						{
						}
					}
					
					aStore.closeRecordStore();
				}
			}
			catch ( Exception ex )
			{
			}
		}
		// Now store the high scores in the record store.
		if ( HighScores.changed )
		{
			// High scores are rewritten only when the table has changed; each of the three saves
			// has its own try, so a failure in one does not skip the others.
			deleteStore("hiscore");
			try {
				RecordStore aStore = null;
				aStore = openStore("hiscore");
				if ( aStore != null )
				{
					ByteArrayOutputStream aStream = null;
					DataOutputStream outStream = null;
					
					try {
						aStream = new ByteArrayOutputStream();
						outStream = new DataOutputStream(aStream);
						
						hiScores.save(outStream);
						
						aStore.addRecord(aStream.toByteArray(), 0, aStream.size());
					} finally {
						try {
							aStream.close();
							outStream.close();
						} catch ( Exception ex2 ) {
							// Ignore errors when closing.
						}
					}
					
					aStore.closeRecordStore();
				}
			} catch ( Exception ex ) {}
		}
		
		// Settings are written every time, whatever happened to the progress and high score saves.
		deleteStore("options");
		try {
			RecordStore aStore = null;
			aStore = openStore("options");

			if ( aStore != null )
			{
				// Serialize the settings into the record store.
				ByteArrayOutputStream aStream = null;
				DataOutputStream outStream = null;
				
				try {
					aStream = new ByteArrayOutputStream();
					outStream = new DataOutputStream(aStream);
	
					menuScreen.saveSettings(outStream);
	
					aStore.addRecord(aStream.toByteArray(), 0, aStream.size());
				}
				finally
				{
					try
					{
						aStream.close();
						outStream.close();
					}
					catch ( Exception ex3 )
					{
					}
				}
	
				aStore.closeRecordStore();
			}
		}
		catch ( Exception ex )
		{
		}
	}
	
	/**
	 * Writes the same settings and changed high scores as saveProgress, in the opposite order, but
	 * never the game progress.
	 */
	public static final void saveOnExit() {
		deleteStore("options");
		try {
			RecordStore aStore = null;
			aStore = openStore("options");

			if ( aStore != null )
			{
				// Serialize the settings into the record store.
				ByteArrayOutputStream aStream = null;
				DataOutputStream outStream = null;

				try
				{
					aStream = new ByteArrayOutputStream();
					outStream = new DataOutputStream(aStream);

					menuScreen.saveSettings(outStream);
					aStore.addRecord(aStream.toByteArray(), 0, aStream.size());
				}
				finally
				{
					try
					{
						aStream.close();
						outStream.close();
					}
					catch ( Exception ex3 )
					{
					}
				}

				aStore.closeRecordStore();
			}
		}
		catch ( Exception ex )
		{
		}

		// Now store the high scores in the record store.
		if ( HighScores.changed )
		{
			deleteStore("hiscore");
			try {
				RecordStore aStore = null;
				aStore = openStore("hiscore");
				if ( aStore != null )
				{
					ByteArrayOutputStream aStream = null;
					DataOutputStream outStream = null;

					try {
						aStream = new ByteArrayOutputStream();
						outStream = new DataOutputStream(aStream);

						hiScores.save(outStream);

						aStore.addRecord(aStream.toByteArray(), 0, aStream.size());
					}
					finally	{
						try	{
							aStream.close();
							outStream.close();
						} catch ( Exception ex2 ) {
							// Ignore errors when closing.
						}
					}

					aStore.closeRecordStore();
				}
			} catch ( Exception ex ) {}
		}
	}
	
	/**
	 * Music bank 0, loaded by initResources and resumeGame; pausedMusic is read from and replayed
	 * on this bank.
	 */
	public static final String[] musicFiles = {
		"/menu.mid",
		"/versus.mid",
		"/bar.mid"
	};
	
	/**
	 * Sound effect bank 1, loaded alongside the music bank.
	 */
	public static final String[] soundFiles = {
		"/ball-hit.amr",
		"/cue-ball.amr",
		"/ball-pocket.amr",
		"/cue-ball-soft.amr",
		"/chalk.amr",
		"/break.amr",
		"/ball-pocket-loud.amr",
		"/ball-hit-hard.amr",
		"/rack.amr",
	};
}
