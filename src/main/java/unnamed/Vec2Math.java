package unnamed;

/**
 * 16.16 vector helpers over int arrays of two or three components.
 */
public final class Vec2Math {

	/**
	 * Writes the unit vector of in into out (which may be in) over the components both hold,
	 * and returns the length; a zero vector gives 0 and is left as it is.
	 */
	public static final int normalize(int[] out, int[] in) {
		// Only the components both arrays hold are read or written, so a 3-component vector can be
		// normalized into a 2-component array.
		int n = out.length < in.length ? out.length : in.length;
		long sum = 0;
		for (int i = 0; i < n; i++) {
			// Squared in long, since the square of a 16.16 value over 1.0 overflows int.
			sum += (long) in[i] * in[i];
		}
		int length = (int) Math.sqrt(sum);
		if (length == 0) {
			for (int i = 0; i < n; i++) {
				out[i] = in[i];
			}
			return 0;
		}
		for (int i = 0; i < n; i++) {
			// Shifting up by 16 before dividing keeps the quotient in 16.16. For example, (3.0,
			// 4.0) has length 5.0 (327680), and out[0] is 39321, about 0.6.
			out[i] = (int) (((long) in[i] << 16) / length);
		}
		return length;
	}

	/**
	 * 16.16 length of a 2D vector.
	 */
	public static final int length(int[] v) {
		return (int) Math.sqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
	}

	/**
	 * 16.16 dot product over the first two components.
	 */
	public static final int dot(int[] a, int[] b) {
		// Each product carries 32 fraction bits, and the shift brings the sum back to 16.
		return (int) (((long) a[0] * b[0] + (long) a[1] * b[1]) >> 16);
	}
}
