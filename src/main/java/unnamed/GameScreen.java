/*
 * Provides the shared base for the game's screens: one static canvas, the active screen, the
 * screen size, a stack of clip viewports and a bitmask of held keys. The canvas queues raw input
 * events into keyCodes and keyActions. dispatchQueuedKeys later drains that queue into the active
 * screen's handlers, which fold key codes into keyState bits that game code can compare with
 * prevKeyState. Painting runs through paintFrame, which resets the viewport stack, lets the
 * subclass render, then draws the pause or loading overlay. Nearly all state is static, so every
 * screen instance shares it.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {
   /**
    * The screen that receives dispatched input and whose paintFrame the canvas calls; setActive
    * swaps it.
    */
   public static GameScreen current;
   /**
    * Current clip rectangle passed to font drawing; pushViewport saves the previous one on a
    * five-slot stack.
    */
   public static Rect viewport;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Lies 24 pixels above the bottom edge; a pointer press above it arms the tap bit 2048.
    */
   public static int hudTop;
   private static int viewportStackSize;
   private static Rect[] viewportStack;
   private static int stackTop;
   /**
    * Scale factors in 16.16 fixed point, where 65536 means 1.0; set by updateScale and read by
    * toScreenX and toScreenY.
    */
   public static int scaleX;
   public static int scaleY;
   public static int visibilityCount;
   /**
    * Gates painting and key handling: until it is true, paintFrame and the key handlers return at
    * once and waitUntilReady keeps waiting.
    */
   public boolean ready;
   public static int frameCount;
   /**
    * Bitmask of held inputs. Bits 1, 2, 4, 8 and 16 follow the game actions UP, LEFT, RIGHT, DOWN
    * and FIRE and keys 2, 4, 6, 8 and 5. Bits 32 to 256 are keys 1, 3, 7 and 9, and 4096, 8192 and
    * 16384 are keys 0, # and *. 32768 is key code -6, 65536 is codes -7 and -11, 131072 is any
    * digit and 2048 is a pending pointer tap.
    */
   public static int keyState;
   public static int prevKeyState;
   /**
    * Digit 0 to 9 of the latest key press, or -1 when that press was not a digit or input was
    * reset.
    */
   public static int lastDigit;
   /**
    * Parallel ten-slot queue: keyCodes holds a key code or a packed pointer position, and
    * keyActions holds the event type (1 press, 2 release, 3 pointer press, 4 pointer release, 5
    * drag).
    */
   private static int[] keyCodes;
   private static int[] keyActions;
   private static int queuedKeys;
   public static ScreenCanvas canvas;
   public static int pressX;
   public static int pressY;
   public static int dragX;
   public static int dragY;
   /**
    * While true, dispatchQueuedKeys discards input except a select-key release, and paintFrame
    * draws the pause overlay.
    */
   public static boolean modal;

   /**
    * Only the first screen constructed creates the canvas and makes it the displayed item; later
    * screens reuse it.
    */
   public GameScreen(boolean flag) {
      this.ready = false;
      if (canvas == null) {
         canvas = new ScreenCanvas();
         Application.display.setCurrent(canvas);
      }

   }

   public abstract void render(Graphics graphics);

   /**
    * There is no bounds check: at most five pushes may be outstanding, and a sixth throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final void pushViewport(Rect rect) {
      viewportStack[stackTop++] = viewport;
      viewport = rect;
   }

   /**
    * Restores the saved viewport and clears its slot; with an empty stack the current viewport
    * stays as it is.
    */
   public static final void popViewport() {
      if (stackTop > 0) {
         viewport = viewportStack[stackTop - 1];
         viewportStack[--stackTop] = null;
      }

   }

   /**
    * Leaves viewport set to the one that was current before the first outstanding push.
    */
   public static final void popAllViewports() {
      while(stackTop > 0) {
         popViewport();
      }

   }

   // Scale factors (16.16 fixed point) from the virtual size to the screen size
   public static final void updateScale(int virtualWidth, int virtualHeight) {
      // Both sizes become 16.16 values, and shifting the numerator a further 16 bits keeps the
      // quotient in 16.16. Example: a 240-pixel screen over a virtual width of 128 gives 1.875,
      // stored as 122880. A zero virtual size throws ArithmeticException.
      scaleX = (int)(((long)(screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / (long)(virtualWidth < 0 ? -(-virtualWidth << 16) : virtualWidth << 16));
      scaleY = (int)(((long)(screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16) / (long)(virtualHeight < 0 ? -(-virtualHeight << 16) : virtualHeight << 16));
   }

   /**
    * Multiplies x by scaleX in fixed point and drops the fraction, rounding toward zero for
    * negative results. With scaleX 122880, x = 64 becomes 64 * 1.875 = 120.
    */
   public static final int toScreenX(int x) {
      int fixedX = x < 0 ? -(-x << 16) : x << 16;
      int scaled;
      if ((scaled = ((scaleX ^ fixedX) & 134217728) != 0 ? -((int)((long)(-scaleX) * (long)fixedX >> 16)) : (int)((long)scaleX * (long)fixedX >> 16)) < 0) {
         return -(-scaled >> 16);
      } else {
         return scaled >> 16;
      }
   }

   public static final int toScreenY(int y) {
      int fixedY = y < 0 ? -(-y << 16) : y << 16;
      int scaled;
      if ((scaled = ((scaleY ^ fixedY) & 134217728) != 0 ? -((int)((long)(-scaleY) * (long)fixedY >> 16)) : (int)((long)scaleY * (long)fixedY >> 16)) < 0) {
         return -(-scaled >> 16);
      } else {
         return scaled >> 16;
      }
   }

   public static final void dispatchQueuedKeys() {
      // Snapshot taken before the batch, so comparing keyState with prevKeyState afterwards shows
      // which bits this batch changed.
      prevKeyState = keyState;

      for(int i = 0; i < queuedKeys; ++i) {
         // While paused, events other than a select-key release are discarded, yet they still
         // count as consumed.
         if (modal) {
            if (keyActions[i] == 2 && isSelectKey(keyCodes[i])) {
               exitModal();
            }
         } else {
            // Pointer events pack x in the high half and y in the low half
            switch(keyActions[i]) {
            case 1:
               current.onKeyPressed(keyCodes[i]);
               break;
            case 2:
               current.onKeyReleased(keyCodes[i]);
               break;
            case 3:
               // x comes from the upper 16 bits by arithmetic shift, and y from the lower 16 bits,
               // unsigned.
               current.pressAt(keyCodes[i] >> 16, keyCodes[i] & '\uffff');
               break;
            case 4:
               current.releaseAt(keyCodes[i] >> 16, keyCodes[i] & '\uffff');
               break;
            case 5:
               current.dragTo(keyCodes[i] >> 16, keyCodes[i] & '\uffff');
            }
         }
      }

      // Empties the queue even when events were discarded; the canvas then refills it from slot
      // zero.
      queuedKeys = 0;
   }

   public final void paintFrame(Graphics graphics) {
      // An unready screen paints nothing, and frameCount does not advance.
      if (!this.ready) {
         return;
      }

      // Each frame starts from the base viewport, so pushes left over from an earlier frame do not
      // leak into this one.
      popAllViewports();

      // A failing render is printed and swallowed, so the overlays still draw and frameCount still
      // advances.
      try {
         this.render(graphics);
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (modal) {
         this.drawPauseOverlay(graphics);
      }

      // loadingShown records whether this frame was painted with the loading flag set.
      if (Application.loading) {
         this.drawLoadingOverlay(graphics);
         Application.loadingShown = true;
      } else {
         Application.loadingShown = false;
      }

      ++frameCount;
   }

   public void onKeyPressed(int keyCode) {
      if (!this.ready) {
         return;
      }

      Application.inputIdle = false;
      // Every press clears lastDigit first, so only a digit press leaves it set. For example, key
      // code 55 gives 7 and sets bits 128 and 131072.
      lastDigit = -1;
      if (keyCode >= 48 && keyCode <= 57) {
         lastDigit = keyCode - 48;
         keyState |= 131072;
      }

      if (keyCode == -6) {
         keyState |= 32768;
      }

      if (keyCode == -7 || keyCode == -11) {
         keyState |= 65536;
      }

      try {
         // The device's game-action mapping is applied first and the raw key code second, so one
         // key may set the same bit twice. getGameAction2 yields 0 for unmapped codes, which
         // matches no case.
         switch(getGameAction2(keyCode)) {
         case 1:
            keyState |= 1;
            break;
         case 2:
            keyState |= 2;
            break;
         case 5:
            keyState |= 4;
            break;
         case 6:
            keyState |= 8;
            break;
         case 8:
            keyState |= 16;
         }

         switch(keyCode) {
         case 35:
            keyState |= 8192;
            break;
         case 42:
            keyState |= 16384;
            break;
         case 48:
            keyState |= 4096;
            break;
         case 49:
            keyState |= 32;
            break;
         case 50:
            keyState |= 1;
            break;
         case 51:
            keyState |= 64;
            break;
         case 52:
            keyState |= 2;
            break;
         case 53:
            keyState |= 16;
            break;
         case 54:
            keyState |= 4;
            break;
         case 55:
            keyState |= 128;
            break;
         case 56:
            keyState |= 8;
            break;
         case 57:
            keyState |= 256;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Clears the bits onKeyPressed sets for the same code. Releasing any digit clears the shared
    * digit bit 131072 even while another digit is held, and lastDigit is left unchanged.
    */
   public void onKeyReleased(int keyCode) {
      if (!this.ready) {
         return;
      }

      if (keyCode == -6) {
         // This mask clears bit 512 along with 32768.
         keyState &= -33281;
      }

      // This mask also clears bit 1024 along with 65536.
      if (keyCode == -7 || keyCode == -11) {
         keyState &= -66561;
      }

      if (keyCode >= 48 && keyCode <= 57) {
         keyState &= -131073;
      }

      try {
         switch(getGameAction2(keyCode)) {
         case 1:
            keyState &= -2;
            break;
         case 2:
            keyState &= -3;
            break;
         case 5:
            keyState &= -5;
            break;
         case 6:
            keyState &= -9;
            break;
         case 8:
            keyState &= -17;
         }

         switch(keyCode) {
         case 35:
            keyState &= -8193;
            break;
         case 42:
            keyState &= -16385;
            break;
         case 48:
            keyState &= -4097;
            break;
         case 49:
            keyState &= -33;
            break;
         case 50:
            keyState &= -2;
            break;
         case 51:
            keyState &= -65;
            break;
         case 52:
            keyState &= -3;
            break;
         case 53:
            keyState &= -17;
            break;
         case 54:
            keyState &= -5;
            break;
         case 55:
            keyState &= -129;
            break;
         case 56:
            keyState &= -9;
            break;
         case 57:
            keyState &= -257;
         }
      } catch (Exception e) {
      }

   }

   public final void pressAt(int x, int y) {
      pressX = x;
      dragX = x;
      pressY = y;
      dragY = y;
      // Only presses above the HUD strip arm a tap.
      if (y < hudTop) {
         keyState |= 2048;
      }

   }

   public final void dragTo(int x, int y) {
      dragX = x;
      dragY = y;
   }

   public final void releaseAt(int x, int y) {
      // A release close to the press point counts as a tap on the select key
      if ((pressX - x < 0 ? -(pressX - x) : pressX - x) < 3 && (pressY - y < 0 ? -(pressY - y) : pressY - y) < 3 && (keyState & 2048) != 0) {
         // Both calls go through the overridable handlers. The keyState bits they set are cleared
         // again at once, so the lasting effects are lastDigit 5 and whatever a subclass does.
         this.onKeyPressed(53);
         this.onKeyReleased(53);
      }

      // The tap bit is dropped on every release, whether or not a tap fired.
      keyState &= -2049;
      dragX = x;
      dragY = y;
   }

   public final void onHideNotify() {
      // visibilityCount goes down on each hide and up on each show, so it tracks the net
      // notifications.
      --visibilityCount;
      if (Application.instance != null) {
         Application.instance.pauseGame();
      }

      this.resetInput();
   }

   public final void onShowNotify() {
      // Options.reset(0) runs only when the screen returns to view while paused.
      if (modal) {
         Options.reset(0);
      }

      ++visibilityCount;
      this.resetInput();
   }

   /**
    * Touches only static fields, so it resets input for all screens at once.
    */
   public final void resetInput() {
      keyState = 0;
      lastDigit = -1;
      prevKeyState = 0;
   }

   /**
    * The old and new screens both reset the shared input, so a key held across the switch does not
    * read as held on the new screen.
    */
   public static final void setActive(GameScreen screen) {
      if (screen != null) {
         screen.resetInput();
      }

      if (current != null) {
         current.resetInput();
      }

      current = screen;
   }

   /**
    * Falls back to 0, which the key handlers treat as no game action, when the canvas is null or
    * rejects the code.
    */
   public static final int getGameAction2(int keyCode) {
      try {
         return canvas.getGameAction(keyCode);
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Only queues a repaint, whereas requestRepaint also waits until the paint has been serviced.
    */
   public final void repaintCanvas() {
      if (canvas != null) {
         canvas.repaint();
      }

   }

   public static final void requestRepaint() {
      if (canvas != null) {
         canvas.flushFrame();
      }

   }

   public static final void enterModal() {
      modal = true;
   }

   /**
    * Called from dispatchQueuedKeys on a select-key release; it unpauses and tells the application
    * to resume.
    */
   public static final void exitModal() {
      modal = false;
      Application.instance.resumeGame();
   }

   public static final boolean isSelectKey(int keyCode) {
      return keyCode == 53;
   }

   /**
    * Polls every 50 ms, blocking the caller until another thread sets ready; interruptions are
    * ignored.
    */
   public final void waitUntilReady() {
      while(!this.ready) {
         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }
      }

   }

   public final void drawPauseOverlay(Graphics graphics) {
      // When Animation.clipDirty is set, widens the clip to twice the screen size and clears the
      // flag.
      if (Animation.clipDirty) {
         graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
         Animation.clipDirty = false;
      }

      graphics.setColor(0);

      // Black lines on every other row darken the frame while half its rows stay visible.
      for(int y = 0; y < screenHeight; y += 2) {
         graphics.drawLine(0, y, screenWidth, y);
      }

      if (BaseScreen.smallFont != null) {
         short pausedWidth = BaseScreen.smallFont.stringWidth("PAUSED: PRESS 5");
         short continueWidth = BaseScreen.smallFont.stringWidth("TO CONTINUE");
         // The box is 16 pixels wider than the longer string and two font lines tall, extended 4
         // pixels above and below. A second rectangle one pixel outside gives a double border.
         int boxWidth = (pausedWidth > continueWidth ? pausedWidth : continueWidth) + 16;
         int boxHeight = BaseScreen.smallFont.getHeight() * 2;
         int boxX = (screenWidth - boxWidth) / 2;
         int textY = screenHeight / 2 - BaseScreen.smallFont.getHeight();
         graphics.setColor(13004800);
         graphics.fillRect(boxX, textY - 4, boxWidth, boxHeight + 8);
         graphics.setColor(16711680);
         graphics.drawRect(boxX, textY - 4, boxWidth, boxHeight + 8);
         graphics.drawRect(boxX - 1, textY - 5, boxWidth + 2, boxHeight + 10);
         BaseScreen.smallFont.drawString(graphics, "PAUSED: PRESS 5", (screenWidth - pausedWidth) / 2, textY, viewport);
         BaseScreen.smallFont.drawString(graphics, "TO CONTINUE", (screenWidth - continueWidth) / 2, screenHeight / 2, viewport);
      }

   }

   public final void drawLoadingOverlay(Graphics graphics) {
      if (Animation.clipDirty) {
         graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
         Animation.clipDirty = false;
      }

      if (BaseScreen.smallFont != null) {
         short textWidth = BaseScreen.smallFont.stringWidth("LOADING...");
         int barHeight = BaseScreen.smallFont.getHeight() + 2;
         // The band runs from 4 pixels above the bar to 4 pixels past the bottom edge, topped by a
         // 2-pixel black line. With a 10-pixel font the bar is 12 high and the text sits 1 pixel
         // below its top.
         int barY = screenHeight - barHeight;
         graphics.setColor(16777215);
         graphics.fillRect(0, barY - 4, screenWidth, barHeight + 8);
         graphics.setColor(0);
         graphics.fillRect(0, barY - 4, screenWidth, 2);
         BaseScreen.smallFont.drawString(graphics, "LOADING...", (screenWidth - textWidth) / 2, barY + (barHeight - BaseScreen.smallFont.getHeight()) / 2, viewport);
      }
   }

   public static final int getQueuedCount() {
      return queuedKeys;
   }

   public static final int[] getKeyCodes() {
      return keyCodes;
   }

   public static final int[] getKeyActions() {
      return keyActions;
   }

   /**
    * Returns the new count. ScreenCanvas writes the slot first, then calls this, and refuses
    * events once ten are queued.
    */
   public static final int nextQueueSlot() {
      return ++queuedKeys;
   }

   static {
      // Defaults to a 128 by 160 screen until ScreenCanvas replaces it with the real canvas size
      // and recomputes hudTop.
      viewport = new Rect(0, 0, 128, 160);
      screenWidth = 128;
      screenHeight = 160;
      hudTop = screenHeight - 24;
      viewportStackSize = 5;
      viewportStack = new Rect[viewportStackSize];
      stackTop = 0;
      // 65536 is 1.0 in 16.16, so coordinates pass through unscaled until updateScale runs.
      scaleX = 65536;
      scaleY = 65536;
      visibilityCount = 0;
      frameCount = 0;
      keyState = 0;
      prevKeyState = 0;
      lastDigit = -1;
      keyCodes = new int[10];
      keyActions = new int[10];
      queuedKeys = 0;
      canvas = null;
      modal = false;
   }
}
