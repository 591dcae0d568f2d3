/*
 * Generates pseudorandom ints by mixing a 256-word state with shifts, xors and additions,
 * producing 256 results per refill. mixState builds the state, mixing in the results array when
 * full is true. seed fills results from a seed before a full mix. nextInt hands results out from
 * the top index down and calls refill whenever the buffer runs out. All of these share results,
 * state, accumulator, sum and step, so seed restarts the whole sequence.
 */
package unnamed;

/**
 * Pseudorandom number generator.
 */
public final class RandomGenerator {
	/**
	 * Pseudorandom result buffer.
	 */
	public int[] results;
	
	private int[] state = new int[256];
	
	/**
	 * results index, count
	 */
	public int index;
	
	private int accumulator, sum;
	private int step;

	public RandomGenerator() {
		results = new int[256];
		mixState(false);
	}
	
	/**
	 * Resets the state, then seeds and initializes it again.
	 * @param seed
	 */
	public final void seed(final int seed) {		
		// Clearing the registers makes the sequence depend only on seed.
		accumulator = sum = step = 0;
		for(int i = 0; i < 256; ++i) {
			// Parses as (seed * i) ^ seed; seed 3 gives 0 ^ 3 = 3 at i = 0 and 6 ^ 3 = 5 at i = 2.
			results[i] = seed*i^seed;
		}	
		mixState(true);
	}
	
	/**
	 * Refill the results array. Called automatically after 256 iterations.
	 */
	public final void refill() {
		int x, y;
		
		// step grows by one each refill and is folded into sum, so successive refills start
		// differently.
		sum += ++step;
		// The first loop pairs i in 0..127 with j in 128..255, and the second pairs i in 128..255
		// with j in 0..127, so each refill rewrites every state word once and fills every result
		// slot.
		int i = 0, j = 128; //<- 256/2
		while (i < 128) { 
			x = state[i];
			accumulator = (accumulator << 13) ^ accumulator;
			accumulator += state[j++];
			// (x >> 2) & 255 picks a state word from bits 2 to 9 of x, and the sum step below uses
			// bits 10 to 17 of y.
			y = state[(x>>2)&255] + accumulator + sum;
			state[i] = y;
			sum = state[((y>>8)>>2)&255] + x;
			results[i++] = sum;

			x = state[i];
			accumulator = (accumulator >>> 6) ^ accumulator;
			accumulator += state[j++];
			y = state[(x>>2)&255] + accumulator + sum;
			state[i] = y;
			sum = state[((y>>8)>>2)&255] + x;
			results[i++] = sum;

			x = state[i];
			accumulator = (accumulator << 2) ^ accumulator;
			accumulator += state[j++];
			y = state[(x>>2)&255] + accumulator + sum;
			state[i] = y;
			sum = state[((y>>8)>>2)&255] + x;
			results[i++] = sum;

			x = state[i];
			accumulator = (accumulator >>> 16) ^ accumulator;
			accumulator += state[j++];
			y = state[(x>>2)&255] + accumulator + sum;
			state[i] = y;
			sum = state[((y>>8)>>2)&255] + x;
			results[i++] = sum;
		}
		j = 0;
		while (j < 128) { 
			x = state[i];
			accumulator = (accumulator << 13) ^ accumulator;
			accumulator += state[j++];
			y = state[(x>>2)&255] + accumulator + sum;
			state[i] = y;
			sum = state[((y>>8)>>2)&255] + x;
			results[i++] = sum;

			x = state[i];
			accumulator = (accumulator >>> 6) ^ accumulator;
			accumulator += state[j++];
			y = state[(x>>2)&255] + accumulator + sum;
			state[i] = y;
			sum = state[((y>>8)>>2)&255] + x;
			results[i++] = sum;

			x = state[i];
			accumulator = (accumulator << 2) ^ accumulator;
			accumulator += state[j++];
			y = state[(x>>2)&255] + accumulator + sum;
			state[i] = y;
			sum = state[((y>>8)>>2)&255] + x;
			results[i++] = sum;

			x = state[i];
			accumulator = (accumulator >>> 16) ^ accumulator;
			accumulator += state[j++];
			y = state[(x>>2)&255] + accumulator + sum;
			state[i] = y;
			sum = state[((y>>8)>>2)&255] + x;
			results[i++] = sum;
		}		
	}
	
	/**
	 * Initializes the internal state.
	 * @param full whether to mix the current results array into the state.
	 */
	public final void mixState(boolean full) {
		int i;
		final int goldenRatio = 0x9e3779b9;
		int a, b, c, d, e, f, g, h;
		a = b = c = d = e = f = g = h = goldenRatio;  /* the golden ratio */
		for (i=0; i<4; ++i)			
		{
			a ^= b << 11; d += a; b += c;
			b ^= c >>> 2; e += b; c += d;
			c ^= d << 8; f += c; d += e;
			d ^= e >>> 16; g += d; e += f;
			e ^= f << 10; h += e; f += g;
			f ^= g >>> 4; a += f; g += h;
			g ^= h << 8; b += g; h += a;
			h ^= a >>> 9; c += h; a += b;
		}
		for (i=0; i<256; i+=8)  /* fill state[] */
		{
			if (full)  /* use all the information in the seed */
			{
				a += results[i+0]; b += results[i+1]; c += results[i+2]; d += results[i+3];
				e += results[i+4]; f += results[i+5]; g += results[i+6]; h += results[i+7];
			}
			a ^= b << 11; d += a; b += c;
			b ^= c >>> 2; e += b; c += d;
			c ^= d << 8; f += c; d += e;
			d ^= e >>> 16; g += d; e += f;
			e ^= f << 10; h += e; f += g;
			f ^= g >>> 4; a += f; g += h;
			g ^= h << 8; b += g; h += a;
			h ^= a >>> 9; c += h; a += b;
			state[i+0]=a; state[i+1]=b; state[i+2]=c; state[i+3]=d;
			state[i+4]=e; state[i+5]=f; state[i+6]=g; state[i+7]=h;
		}
		if (full) for (i=0; i<256; i+=8)  /* second pass makes all of state[] affect all of state[] */
		{
			a += state[i+0]; b += state[i+1]; c += state[i+2]; d += state[i+3];
			e += state[i+4]; f += state[i+5]; g += state[i+6]; h += state[i+7];
			a ^= b << 11; d += a; b += c;
			b ^= c >>> 2; e += b; c += d;
			c ^= d << 8; f += c; d += e;
			d ^= e >>> 16; g += d; e += f;
			e ^= f << 10; h += e; f += g;
			f ^= g >>> 4; a += f; g += h;
			g ^= h << 8; b += g; h += a;
			h ^= a >>> 9; c += h; a += b;
			state[i+0]=a; state[i+1]=b; state[i+2]=c; state[i+3]=d;
			state[i+4]=e; state[i+5]=f; state[i+6]=g; state[i+7]=h;
		}
		// The state is refilled at once and index is set to 256, so the first nextInt call returns
		// results[255].
		refill();
		index = 256;
	} 
	
	public final int nextInt() {
        // Post-decrement means index 256 reads slot 255 after a mix, and slots are read from 255
        // down to 0. When index reaches 0, the next call refills and reads slot 255 again.
        if (0 == index--) {
        	refill();
        	index = 255;
        }
        return results[index];      
	}
		
}
