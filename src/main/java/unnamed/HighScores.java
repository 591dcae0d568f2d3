/*
 * Keeps three high score tables of five ScoreEntry objects each, held in descending score order by
 * a Shell sort, and writes or reads all fifteen entries as score then name. Every mutator sets the
 * static changed flag. A successful load clears it, and a failed load falls back to the default
 * tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Highscore manager.
 */
public final class HighScores {

	/**
	 * Whether the highscores have been modified.
	 */
	public static boolean changed = false;
	
	/**
	 * User rankings.
	 */
	private Vector[] rankings = new Vector[3];

	private static final String[] LEVEL_NAMES = new String[] {"CHAMPION", "HUSTLER", "COMPETENT", "AMATEUR", "BEGINNER" };

	/**
	 * @param v the vector to sort.
	 */
	public static final void sort(Vector v) {
		// Gaps halve from size / 2 down to 1, and the final gap-1 pass is a plain insertion sort,
		// so the order ends up complete.
		for (int gap = v.size()/2; gap > 0; gap = gap/2) {
			for (int j = 0; j < gap; j++) {
				insertionPass(v, gap, j);
			}
		}
	}

	/**
	 * @param v a vector of score entries.
	 */
	private static void insertionPass(Vector v, int gap, int start) {
		for (int y = start + gap; y < v.size(); y += gap) {
			int x = y;
			while (x >= gap) {
				// compare returns the earlier entry's score minus this one's, so an entry moves
				// toward the front while its score is at least the earlier one's, which gives
				// descending order; equal scores are swapped too.
				if (!(((ScoreEntry) v.elementAt(x)).compare((ScoreEntry) v.elementAt(x - gap)) > 0)) {
					swapElements(v, x, x-gap);
					x = x-gap;
				} else {
					break;					
				}
			}
		}
	}
	
	private static void swapElements(Vector v, int x, int y) {
		final Object z = v.elementAt(x);
		v.setElementAt(v.elementAt(y), x);
		v.setElementAt(z, y);		
	}
	
	public HighScores() {
		resetRankings();
	}
	
	public final void resetRankings() {		
		for (int i = 0; i < 3; i++) {
			rankings[i] = new Vector();
			for (int j = 0; j < 5; j++) {
				// Table 0 defaults run (5 - j)^2 * 240, from 6000 at slot 0 down to 240 at slot 4;
				// table 1 uses 160, from 4000 down to 160; table 2 is all zero.
				int score = 0;
				if (i == 2) score = 0;
				else if (i == 0) score = (5-j)*(5-j)*240;
				else if (i == 1) score = ((5-j))*(5-j)*160;
				final ScoreEntry x = new ScoreEntry(score);
				if (j < LEVEL_NAMES.length) x.name = LEVEL_NAMES[j];
				rankings[i].addElement(x);
			}
		}
		changed = true;
	}
	
	/**
	 * Get the nth (zero based) highest score for the given level.
	 * @param level
	 * @param n
	 * @return score
	 */
	public final int getScore(int level, int n) {
		return ((ScoreEntry)rankings[level].elementAt(n)).score;
	}
	
	public final void setScore(int level, int n, int score) {
		((ScoreEntry)rankings[level].elementAt(n)).score = score;
		HighScores.changed = true;
	}
	
	public final String getName(int level, int n) {
		return ((ScoreEntry)rankings[level].elementAt(n)).name;
	}
	
	public final void setName(int level, int n, String name) {
		((ScoreEntry)rankings[level].elementAt(n)).name = name;
		changed = true;
	}
	
	public final boolean qualifies(int level, int score) {
		// Slot 4 holds the lowest entry once the table is sorted, and a tie does not qualify.
		if (score > getScore(level, 4)) return true;
		else return false;
	}
	
	public final int rankOf(int level, int score) {
		for (int i = 0; i < 5; i++) {
			if (score > getScore(level, i)) return i;
		}
		return -1;
	}
	
	/**
	 * @param level the level to query.
	 * @return the lowest score on the given level's high score table.
	 */
	public final int lowestScore(int level) {
		// The sentinel is returned, and lowestScoreIndex gives -1, only if every score is at least
		// 999999999.
		int s = 999999999;
		for (int i = 0; i < 5; i++) {
			if (s > getScore(level, i)) s = getScore(level, i);
		}
		return s;
	}
	
	public final int lowestScoreIndex(int level) {
		int i = -1;
		int s = 999999999;
		for (int j = 0; j < 5; j++) {
			if (s > getScore(level, j)) {
				i = j;
				s = getScore(level, j);
			}
		}
		return i;
	}
	
	public final void insertScore(int level, int score, String name) {
		// Overwrites slot 4 without checking qualifies, which drops that entry, then re-sorts so
		// the new score moves to its rank.
		final ScoreEntry x = (ScoreEntry) rankings[level].elementAt(4);
		x.score = score;
		x.name = name;
		sort(rankings[level]);
		changed = true;
	}
	
	public final void save(DataOutputStream o) {
		try {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					final ScoreEntry x = (ScoreEntry) rankings[i].elementAt(j);
					o.writeInt(x.score);
					o.writeUTF(x.name);
				}
			}			
		} catch (Exception e) {
			// Write errors are printed and swallowed, and changed is left as it was.
			e.printStackTrace();
		}
		return;
	}
	
	public final void load(DataInputStream i) throws IOException {
		try {
			for (int l = 0; l < 3; l++) {
				for (int j = 0; j < 5; j++) {
					final ScoreEntry x = (ScoreEntry) rankings[l].elementAt(j);
					x.score = i.readInt();
					x.name = i.readUTF();
				}
			}
			changed = false;
		} catch (Exception e) {			
			// Any read error, including a short stream, replaces every table with defaults,
			// including tables already read, and leaves changed true.
			resetRankings();//Reset rankings on a load error!
			e.printStackTrace();
		}
		return;
	}
	
}
