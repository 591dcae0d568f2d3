/*
 * Reads the first camera record from a resource, builds view and projection matrices from it with
 * Matrix, sets a 176 by 220 viewport and projects Geometry's six pocket positions onto the screen.
 * It checks that every pocket lands inside that viewport, that each even pocket sits left of the
 * odd one after it, and that each pair lies below the pair before it.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class CameraTest {

	@Test
	public void topDownCameraShowsThePocketsInOrder() throws Exception {
		// record 0 of /cameras.bin, read and adjusted as the game's camera loader does
		DataInputStream data = new DataInputStream(CameraTest.class.getResourceAsStream("/cameras.bin"));
		assertTrue(data.readInt() >= 5);
		int[][] rows = new int[4][3];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 3; col++) {
				rows[row][col] = data.readInt();
			}
		}
		rows[3][2] -= 1867992;
		// The long product shifted right by 16 keeps the scaled value in 16.16.
		int scale = (int) ((long) data.readInt() * BitUtil.parse("1.32") >> 16);

		int[][] view = new int[4][4];
		int[][] projection = new int[4][4];
		Matrix.lookAt(view, rows[3], rows[0], rows[1], rows[2]);
		Matrix.perspective(projection, 15728640, 26214400, scale, 0xc000);
		Matrix.multiply(view, projection, rows[3]);
		Matrix.setViewport(0, 0, 176, 220);

		int[][] screen = new int[6][4];
		for (int pocket = 0; pocket < 6; pocket++) {
			int[] p = Geometry.pocketPositions[pocket];
			Matrix.project(screen[pocket], new int[] {p[0], p[1], 0});
			// Shifting right by 16 drops the fraction, leaving whole pixels.
			int x = screen[pocket][0] >> 16;
			int y = screen[pocket][1] >> 16;
			assertTrue("pocket " + pocket + " at " + x + "," + y, x >= 0 && x < 176 && y >= 0 && y < 220);
		}
		// 0 1 / 2 3 / 4 5 from the top of the screen, even pockets on the left
		for (int pocket = 0; pocket < 6; pocket += 2) {
			assertTrue(screen[pocket][0] < screen[pocket + 1][0]);
			if (pocket > 0) {
				// Screen y grows downward, so each later pair has a larger y.
				assertTrue(screen[pocket - 2][1] < screen[pocket][1]);
			}
		}
	}
}
