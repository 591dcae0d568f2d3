/*
 * Holds the career state in static fields and writes it to or restores it from a data stream.
 * saveProgress and loadProgress share one order: level, money, score, bonus, difficulty, a flag
 * with practice-screen state after it when set, a competition flag, six ints of
 * GameFlow.levelScores[2], then competition data when that flag is set; changing one side means
 * changing the other.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameProgress {
	public static int level = 0;
	public static boolean isNewGame = true;
	private static int money = 0;
	public static int score = 0;
	public static int difficulty = 1;
	public static int bonus = 0;

	public final static int getMoney() {
		return money;
	}

	public final static void addMoney(int arg1) {
		money += arg1;
		// Every call, even with 0, passes this message to VenueScreen.markDialogueDirty.
		VenueScreen.markDialogueDirty("Money Has Changed");
	}

	public final static int getScore() {
		return score;
	}

	public final static void resetProgress() {
		KnockoutCompetition.inGame = false;
		isNewGame = false;
		// A reset career starts with 100 money and isNewGame false.
		money = 100;
		score = 0;
		difficulty = 1;
		level = 0;
		bonus = 0;
		GameApp.practiceScreen.resetLevel();
		GameFlow.clearStats(2);
	}

	public final static void resetScore() {
		score = 0;
	}

	public final static void startNewGame() {
		isNewGame = true;
		KnockoutCompetition.inGame = false;
		VenueScreen.levelLoaded = false;
	}

	public final static int getLevel() {
		return level;
	}

	public final void goToNextScreen() {
		// Acts only when the level is at most PoolStarScreen.bestScores[1]; levels below 7 load
		// that practice level and show the message panel, later ones the hustle screen.
		if (getLevel() <= PoolStarScreen.bestScores[1]) {
			if (getLevel() < 7) {
				KnockoutCompetition.beginCompetition();
				GameApp.practiceScreen.resetLevel();
				GameApp.practiceScreen.loadLevel(getLevel());
				PoolStarScreen.instance.attach(PoolStarScreen.messagePanel);
			} else {
				KnockoutCompetition.beginCompetition();
				PoolStarScreen.instance.attach(PoolStarScreen.hustleScreen);
			}
		}
	}

	public final static void loadProgress(DataInputStream arg1) {
		// Resetting first means a stream that fails partway leaves reset values in every field not
		// yet read; the exception is printed and not passed on.
		resetProgress();

		try {
			level = arg1.readInt();
			money = arg1.readInt();
			score = arg1.readInt();
			bonus = arg1.readInt();
			difficulty = arg1.readInt();
			VenueScreen.levelLoaded = arg1.readBoolean();
			if (VenueScreen.levelLoaded) {
				GameApp.practiceScreen.readState(arg1);
			}

			KnockoutCompetition.inGame = arg1.readBoolean();

			for (int loopIndex = 0; loopIndex < 6; ++loopIndex) {
				GameFlow.levelScores[2][loopIndex] = arg1.readInt();
			}

			if (KnockoutCompetition.inGame) {
				KnockoutCompetition.load(arg1);
			}
		} catch (Exception arg3) {
			arg3.printStackTrace();
		}
	}

	public final static void saveProgress(DataOutputStream arg1) {
		try {
			arg1.writeInt(level);
			arg1.writeInt(money);
			arg1.writeInt(score);
			arg1.writeInt(bonus);
			arg1.writeInt(difficulty);
			arg1.writeBoolean(VenueScreen.levelLoaded);
			if (VenueScreen.levelLoaded) {
				GameApp.practiceScreen.writeState(arg1);
			}

			arg1.writeBoolean(KnockoutCompetition.inGame);

			for (int loopIndex = 0; loopIndex < 6; ++loopIndex) {
				arg1.writeInt(GameFlow.levelScores[2][loopIndex]);
			}

			if (KnockoutCompetition.inGame) {
				KnockoutCompetition.save(arg1);
			}
		} catch (Exception arg3) {
			arg3.printStackTrace();
		}
	}
}
