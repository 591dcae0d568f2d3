package unnamed;

/**
 * Fixed-point (16.16) math and bit helpers. Angles are in units of a full turn = 0x1000000.
 */
public final class BitUtil {

	// Sine of a quarter turn in 1024 steps, 16.16; one extra entry for the interpolation
	private static int[] sineTable;

	/**
	 * Builds the sine table.
	 */
	public static final void init() {
		if (sineTable != null) {
			return;
		}
		int[] table = new int[1025];
		for (int i = 0; i <= 1024; i++) {
			// Entry i is sin(i / 1024 of a quarter turn), rounded; entry 1024 is 65536.
			table[i] = (int) (Math.sin(i * Math.PI / 2048) * 65536 + 0.5);
		}
		sineTable = table;
	}

	/**
	 * 16.16 sine of an angle; any int angle wraps to the full turn 0x1000000.
	 */
	public static final int wrapCoord(int angle) {
		if (sineTable == null) {
			init();
		}
		// The top 2 of the 24 bits give the quarter, and the low 22 bits the place in it.
		int a = angle & 0xFFFFFF;
		int quarter = a >> 22;
		a &= 0x3FFFFF;
		if ((quarter & 1) != 0) {
			// Odd quarters run backwards; a can reach 0x400000, which is index 1024, the extra
			// entry.
			a = 0x400000 - a;
		}
		int index = a >> 12;
		int value = sineTable[index];
		if (index < 1024) {
			// The low 12 bits interpolate between two entries: a = 0x200800 lies halfway from
			// entry 512 to 513.
			value += (int) ((long) (sineTable[index + 1] - value) * (a & 0xFFF) >> 12);
		}
		return quarter < 2 ? value : -value;
	}

	/**
	 * Arcsine: a 16.16 value in [-1, 1] to an angle in [-0x400000, 0x400000].
	 */
	public static final int asin(int s) {
		if (s < 0) {
			// Uses asin(-s) = -asin(s).
			return -asin(-s);
		}
		int lo = 0;
		int hi = 0x400000;
		// Finds the smallest angle in the first quarter whose sine reaches s; s above 65536 gives
		// 0x400000.
		while (lo < hi) {
			int mid = (lo + hi) >> 1;
			if (wrapCoord(mid) < s) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/**
	 * 16.16 square root of a 16.16 value; 0 for a negative one.
	 */
	public static final int sqrt(int x) {
		if (x <= 0) {
			return 0;
		}
		// Shifted so that the root comes out in 16.16: 4.0 (262144) gives v = 2^34 and r = 131072,
		// which is 2.0.
		long v = (long) x << 16;
		long r = (long) Math.sqrt(v);
		// Corrects any rounding of the double root to the exact floor.
		while (r * r > v) {
			r--;
		}
		while ((r + 1) * (r + 1) <= v) {
			r++;
		}
		return (int) r;
	}

	/**
	 * Index of the lowest set bit above from (from = -1 starts at bit 0), or -1.
	 */
	public static final int nextSetBit(int mask, int from) {
		for (int i = from + 1; i < 32; i++) {
			if ((mask & (1 << i)) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the highest set bit below from (from = -1 starts at the top), or -1.
	 */
	public static final int previousSetBit(int mask, int from) {
		for (int i = (from < 0 ? 32 : from) - 1; i >= 0; i--) {
			if ((mask & (1 << i)) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Number of set bits.
	 */
	public static final int countBits(int mask) {
		int n = 0;
		while (mask != 0) {
			// Clears the lowest set bit, so the loop runs once per set bit.
			mask &= mask - 1;
			n++;
		}
		return n;
	}

	/**
	 * A decimal string such as "1.32" to 16.16.
	 */
	public static final int parse(String s) {
		boolean negative = s.startsWith("-");
		if (negative) {
			// The sign is taken off first, so "-0.5" keeps its fraction; "-0" would parse as 0 and
			// lose the sign.
			s = s.substring(1);
		}
		int dot = s.indexOf('.');
		int whole = Integer.parseInt(dot < 0 ? s : s.substring(0, dot));
		int fraction = 0;
		if (dot >= 0) {
			long digits = 0;
			long scale = 1;
			for (int i = dot + 1; i < s.length(); i++) {
				digits = digits * 10 + (s.charAt(i) - '0');
				scale *= 10;
			}
			// "1.32" gives digits 32 and scale 100, so (32 << 16) / 100 = 20971, and the whole
			// value is 65536 + 20971 = 86507.
			fraction = (int) ((digits << 16) / scale);
		}
		int value = (whole << 16) + fraction;
		return negative ? -value : value;
	}
}
