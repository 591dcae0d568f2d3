/*
 * Checks HighScores on a fresh table: where a score of 3000 ranks, how entries shift down once it
 * is inserted, that the last score no longer qualifies, and that save then load through byte
 * streams keeps all five scores and names of table 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class HighScoresTest {

	@Test
	public void scoreEntersAtItsRankAndTableSurvivesSaveAndLoad() throws Exception {
		HighScores scores = new HighScores();
		// 3000 takes index 2, so the entry there moves to index 3 and the old index 3 moves to
		// index 4.
		assertEquals(2, scores.rankOf(0, 3000));
		scores.insertScore(0, 3000, "ACE");
		assertEquals(3840, scores.getScore(0, 1));
		assertEquals("ACE", scores.getName(0, 2));
		assertEquals(2160, scores.getScore(0, 3));
		assertEquals(960, scores.getScore(0, 4));
		assertFalse(scores.qualifies(0, 960));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		scores.save(new DataOutputStream(bytes));
		HighScores loaded = new HighScores();
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		for (int i = 0; i < 5; i++) {
			assertEquals(scores.getScore(0, i), loaded.getScore(0, i));
			assertEquals(scores.getName(0, i), loaded.getName(0, i));
		}
		// The changed flag ends false after the save and load.
		assertFalse(HighScores.changed);
	}
}
