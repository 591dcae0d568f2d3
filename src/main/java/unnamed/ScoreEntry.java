package unnamed;

/**
 * A single entry of a high score table.
 */
public final class ScoreEntry {

	public int score;
	public String name;
	
	public ScoreEntry(int score) {
		this.score = score;
	}
	
	/**
	 * @return the other entry's score minus this entry's score.
	 */
	public final int compare(Object o) {
		// A positive result means the other entry scores higher. A difference near the int limits
		// can overflow.
		return ((ScoreEntry)o).score - score;		
	}
}
