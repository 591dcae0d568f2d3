package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The 3-D camera. Matrices are int[4][4] in 16.16, applied to column vectors (x, y, z, 1).
 * A camera is given by four rows: row 0 points screen-left, row 1 screen-up, row 2 along the view
 * and row 3 is the position. project maps a table point to the screen: x and y in 16.16 pixels,
 * the depth between the near and far distances of perspective as 0..1.0, and the distance along
 * the view.
 */
public final class Matrix {

	/** The active camera, made by multiply. */
	public static Matrix camera = new Matrix();
	/** Distance along the view below which points are not drawn. */
	public static int nearPlane = 0;

	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;

	private static int[][] product = new int[4][4];
	private static int[][] corners = new int[3][4];
	private static int[] clipStart = new int[3];
	private static int[] clipEnd = new int[3];
	private static int[] turned = new int[3];

	// projection times view
	private int[][] transform = new int[4][4];
	private int[] eye = new int[3];

	private static int mul(int a, int b) {
		// The product is taken in long so it cannot overflow before the shift: 1.5 (0x18000) times
		// 2.0 (0x20000) gives 3.0 (0x30000).
		return (int) ((long) a * b >> 16);
	}

	/**
	 * Distance of p from the camera along its view direction.
	 */
	public final int depthOf(int[] p) {
		int[] w = transform[3];
		// Row 3 of projection times view is the camera's forward row, since perspective's row 3 is
		// (0, 0, 1.0, 0).
		return mul(w[0], p[0] - eye[0]) + mul(w[1], p[1] - eye[1]) + mul(w[2], p[2] - eye[2]);
	}

	/**
	 * Screen rectangle the projection centres on, in pixels.
	 */
	public static final void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * View matrix of a camera at pos with the rows left, up and forward.
	 */
	public static final void lookAt(int[][] out, int[] pos, int[] left, int[] up, int[] forward) {
		int[][] rows = {left, up, forward};
		for (int i = 0; i < 3; i++) {
			out[i][0] = rows[i][0];
			out[i][1] = rows[i][1];
			out[i][2] = rows[i][2];
			// The translation is minus each row dotted with pos, so pos itself maps to the origin.
			out[i][3] = -(mul(rows[i][0], pos[0]) + mul(rows[i][1], pos[1]) + mul(rows[i][2], pos[2]));
		}
		out[3][0] = 0;
		out[3][1] = 0;
		out[3][2] = 0;
		out[3][3] = 0x10000;
	}

	/**
	 * Projection with scale pixels per unit at distance 1.0. Distances near..far map to depth
	 * 0..1.0; clip becomes nearPlane.
	 */
	public static final void perspective(int[][] out, int near, int far, int scale, int clip) {
		// k is 1.0 / (far - near) in 16.16: a span of 10.0 (655360) gives 6553. far must differ
		// from near or the division throws.
		int k = (int) (0x100000000L / (far - near));
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				out[i][j] = 0;
			}
		}
		// Negative because row 0 points left and row 1 up, while screen x grows right and y down.
		out[0][0] = -scale;
		out[1][1] = -scale;
		out[2][2] = k;
		// With this offset a point at distance near gets depth 0 and one at far gets 1.0.
		out[2][3] = -mul(near, k);
		// Row 3 copies the distance along the view into w for the divide in project.
		out[3][2] = 0x10000;
		nearPlane = clip;
	}

	/**
	 * view = projection * view, which becomes the active camera, placed at eye.
	 */
	public static final void multiply(int[][] view, int[][] projection, int[] eye) {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				long sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += (long) projection[i][k] * view[k][j];
				}
				// The product goes to a scratch first because view is both an input and the
				// output.
				product[i][j] = (int) (sum >> 16);
			}
		}
		for (int i = 0; i < 4; i++) {
			System.arraycopy(product[i], 0, view[i], 0, 4);
			System.arraycopy(product[i], 0, camera.transform[i], 0, 4);
		}
		System.arraycopy(eye, 0, camera.eye, 0, 3);
	}

	/**
	 * Copies every row of src into dst.
	 */
	public static final void copyInto(int[][] dst, int[][] src) {
		for (int i = 0; i < src.length; i++) {
			System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
		}
	}

	/**
	 * out = screen x, screen y (16.16 pixels), depth (0..1.0 from near to far) and distance along
	 * the view of the point p.
	 */
	public static final void project(int[] out, int[] p) {
		int[][] m = camera.transform;
		// Terms are 32.32; the translation is shifted up to match, so x / distance comes out in
		// 16.16 pixels.
		long x = (long) m[0][0] * p[0] + (long) m[0][1] * p[1] + (long) m[0][2] * p[2] + ((long) m[0][3] << 16);
		long y = (long) m[1][0] * p[0] + (long) m[1][1] * p[1] + (long) m[1][2] * p[2] + ((long) m[1][3] << 16);
		long z = (long) m[2][0] * p[0] + (long) m[2][1] * p[1] + (long) m[2][2] * p[2] + ((long) m[2][3] << 16);
		long w = (long) m[3][0] * p[0] + (long) m[3][1] * p[1] + (long) m[3][2] * p[2] + ((long) m[3][3] << 16);
		int distance = (int) (w >> 16);
		// a point in the camera's own plane is kept off the division by zero
		if (distance == 0) {
			distance = 1;
		}
		// (2 * viewX + viewWidth) << 15 is the viewport centre in 16.16 without dropping the half
		// pixel: width 175 at 0 gives 87.5.
		out[0] = ((viewX << 1) + viewWidth << 15) + (int) (x / distance);
		out[1] = ((viewY << 1) + viewHeight << 15) + (int) (y / distance);
		// Depth is not divided by the distance, so it grows linearly from near to far.
		out[2] = (int) (z >> 16);
		out[3] = distance;
	}

	/**
	 * Projects the segment a-b into out[0] and out[1], cut at the near plane. Returns 2 when
	 * something of it lies beyond the near plane, 0 when it is all nearer.
	 */
	public static final int clipLine(int[][] out, int[] a, int[] b) {
		int da = camera.depthOf(a);
		int db = camera.depthOf(b);
		if (da <= nearPlane && db <= nearPlane) {
			return 0;
		}
		System.arraycopy(a, 0, clipStart, 0, 3);
		System.arraycopy(b, 0, clipEnd, 0, 3);
		// Here the other end lies beyond the near plane, so whole is never zero; only the nearer
		// end moves, by the fraction (nearPlane - da) / (db - da).
		if (da < nearPlane) {
			cutAt(clipStart, b, nearPlane - da, db - da);
		} else if (db < nearPlane) {
			cutAt(clipEnd, a, nearPlane - db, da - db);
		}
		project(out[0], clipStart);
		project(out[1], clipEnd);
		return 2;
	}

	// moves p toward q by the fraction part / whole
	private static void cutAt(int[] p, int[] q, int part, int whole) {
		for (int i = 0; i < 3; i++) {
			// The long keeps the difference times part from overflowing before the division.
			p[i] += (int) ((long) (q[i] - p[i]) * part / whole);
		}
	}

	/**
	 * Turns v about the z axis by angle (full turn 0x1000000).
	 */
	public static final void rotate(int[] v, int angle) {
		int sin = BitUtil.wrapCoord(angle);
		// The cosine is read a quarter turn (0x400000) further on.
		int cos = BitUtil.wrapCoord(angle + 0x400000);
		int x = v[0];
		v[0] = mul(x, cos) - mul(v[1], sin);
		v[1] = mul(x, sin) + mul(v[1], cos);
		Vec2Math.normalize(v, v);
	}

	/**
	 * Turns v about the unit vector axis by angle (full turn 0x1000000).
	 */
	public static final void rotateAround(int[] v, int[] axis, int angle) {
		int sin = BitUtil.wrapCoord(angle);
		int cos = BitUtil.wrapCoord(angle + 0x400000);
		// Rodrigues' formula: v cos + (axis x v) sin + axis (axis . v)(1 - cos); along is the last
		// scalar.
		int along = mul(mul(axis[0], v[0]) + mul(axis[1], v[1]) + mul(axis[2], v[2]), 0x10000 - cos);
		turned[0] = mul(v[0], cos) + mul(mul(axis[1], v[2]) - mul(axis[2], v[1]), sin) + mul(axis[0], along);
		turned[1] = mul(v[1], cos) + mul(mul(axis[2], v[0]) - mul(axis[0], v[2]), sin) + mul(axis[1], along);
		turned[2] = mul(v[2], cos) + mul(mul(axis[0], v[1]) - mul(axis[1], v[0]), sin) + mul(axis[2], along);
		Vec2Math.normalize(v, turned);
	}

	/**
	 * Fills the convex polygon through the vertices named by faces, in order, with the current
	 * colour. Nothing is drawn when a vertex lies nearer than the near plane.
	 */
	public static final void drawFaces(Graphics graphics, int[][] vertices, short[] faces) {
		// A polygon crossing the near plane is dropped whole, not clipped.
		if (!inView(vertices, faces)) {
			return;
		}
		project(corners[0], vertices[faces[0]]);
		project(corners[2], vertices[faces[1]]);
		// A fan around vertex 0: the two slot arrays are swapped so the last vertex becomes the
		// middle one without copying.
		for (int i = 2; i < faces.length; i++) {
			int[] last = corners[2];
			corners[2] = corners[1];
			corners[1] = last;
			project(corners[2], vertices[faces[i]]);
			graphics.fillTriangle(corners[0][0] >> 16, corners[0][1] >> 16, corners[1][0] >> 16, corners[1][1] >> 16,
					corners[2][0] >> 16, corners[2][1] >> 16);
		}
	}

	/**
	 * Outlines each triangle of the index list (three entries per triangle) with the current
	 * colour. Nothing is drawn when a vertex lies nearer than the near plane.
	 */
	public static final void drawEdges(Graphics graphics, int[][] vertices, short[] triangles) {
		if (!inView(vertices, triangles)) {
			return;
		}
		// Trailing indices that do not make a full triangle are skipped; edges shared by two
		// triangles are drawn twice.
		for (int i = 0; i + 2 < triangles.length; i += 3) {
			for (int j = 0; j < 3; j++) {
				project(corners[j], vertices[triangles[i + j]]);
			}
			for (int j = 0; j < 3; j++) {
				int[] from = corners[j];
				int[] to = corners[j == 2 ? 0 : j + 1];
				graphics.drawLine(from[0] >> 16, from[1] >> 16, to[0] >> 16, to[1] >> 16);
			}
		}
	}

	private static boolean inView(int[][] vertices, short[] indices) {
		for (int i = 0; i < indices.length; i++) {
			// A vertex exactly on the near plane also rejects the shape.
			if (camera.depthOf(vertices[indices[i]]) <= nearPlane) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A line in whole pixels.
	 */
	public static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}
}
