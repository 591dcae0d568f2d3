/*
 * Holds a rectangle as four shorts; the constructor casts its int arguments, so out-of-range
 * values wrap.
 */
package unnamed;

public final class Rect {
   public short left;
   public short top;
   public short width;
   public short height;

   public Rect(int left, int top, int width, int height) {
      this.left = (short)left;
      this.top = (short)top;
      this.width = (short)width;
      this.height = (short)height;
   }
}
