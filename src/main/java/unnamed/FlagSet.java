package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A set of bit flags kept in 32-bit words. Stored as int wordCount, then the words.
 */
public final class FlagSet {

	/**
	 * Number of bits held.
	 */
	public int capacity;
	public int[] bits;

	public FlagSet(int capacity) {
		resize(capacity);
	}

	/**
	 * Keeps the flags that still fit.
	 */
	public final void resize(int capacity) {
		// Rounds up to whole words: a capacity of 33 takes 2 words, and capacity becomes 64.
		int[] words = new int[(capacity + 31) >> 5];
		if (bits != null) {
			// Shrinking drops the trailing words; words added by growing start clear.
			System.arraycopy(bits, 0, words, 0, bits.length < words.length ? bits.length : words.length);
		}
		bits = words;
		this.capacity = words.length << 5;
	}

	public final void clear() {
		for (int i = 0; i < bits.length; i++) {
			bits[i] = 0;
		}
	}

	public final boolean get(int index) {
		// Bit index & 31 of word index >> 5. A negative index or one at or past capacity throws.
		return (bits[index >> 5] & (1 << (index & 31))) != 0;
	}

	public final void set(int index) {
		bits[index >> 5] |= 1 << (index & 31);
	}

	public final void unset(int index) {
		bits[index >> 5] &= ~(1 << (index & 31));
	}

	public final boolean any() {
		for (int i = 0; i < bits.length; i++) {
			if (bits[i] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears every flag that is set in other.
	 */
	public final void subtract(FlagSet other) {
		// Words beyond other's length stay as they are.
		for (int i = 0; i < bits.length && i < other.bits.length; i++) {
			bits[i] &= ~other.bits[i];
		}
	}

	/**
	 * Keeps only the flags that are also set in other.
	 */
	public final void retain(FlagSet other) {
		for (int i = 0; i < bits.length; i++) {
			// Words beyond other's length are cleared, as if other held zeros there.
			bits[i] &= i < other.bits.length ? other.bits[i] : 0;
		}
	}

	/**
	 * Takes the flags of words; flags beyond its length are cleared.
	 */
	public final void copyFrom(int[] words) {
		for (int i = 0; i < bits.length; i++) {
			bits[i] = i < words.length ? words[i] : 0;
		}
	}

	/**
	 * The first set flag at or after from, or -1.
	 */
	public final int nextSetBit(int from) {
		// from must not be negative.
		for (int i = from; i < capacity; i++) {
			if (get(i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Takes its size from the stream.
	 */
	public final void read(DataInputStream in) throws IOException {
		// Reads the layout write() produces; the size becomes the stored word count times 32.
		bits = new int[in.readInt()];
		capacity = bits.length << 5;
		for (int i = 0; i < bits.length; i++) {
			bits[i] = in.readInt();
		}
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeInt(bits.length);
		for (int i = 0; i < bits.length; i++) {
			out.writeInt(bits[i]);
		}
	}
}
