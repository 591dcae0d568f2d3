/*
 * Serves as the full-screen canvas behind the screens. It publishes its size into GameScreen's
 * static fields and forwards painting to the current screen. It also appends key presses and
 * releases to GameScreen's ten-slot event queue, dropping events while the queue is full.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class ScreenCanvas extends GameCanvas {
   {
      // Runs after the GameCanvas constructor, so the size read here already reflects full-screen
      // mode.
      this.setFullScreenMode(true);
      GameScreen.screenWidth = getWidth();
      GameScreen.screenHeight = getHeight();
      GameScreen.viewport = new Rect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameScreen.hudTop = GameScreen.screenHeight - 24;
   }

   public ScreenCanvas() {
      super(false);
   }

   public final void paint(Graphics graphics) {
      // Requires GameScreen.current to be set before the first paint.
      GameScreen.current.paintFrame(graphics);
   }

   public final void keyPressed(int keyCode) {
      if (GameScreen.getQueuedCount() < 10) {
         GameScreen.getKeyCodes()[GameScreen.getQueuedCount()] = keyCode;
         GameScreen.getKeyActions()[GameScreen.getQueuedCount()] = 1;
         GameScreen.nextQueueSlot();
      }
   }

   public final void keyReleased(int keyCode) {
      if (GameScreen.getQueuedCount() < 10) {
         GameScreen.getKeyCodes()[GameScreen.getQueuedCount()] = keyCode;
         GameScreen.getKeyActions()[GameScreen.getQueuedCount()] = 2;
         GameScreen.nextQueueSlot();
      }
   }

   public final void hideNotify() {
      if (GameScreen.current != null) {
         GameScreen.current.onHideNotify();
      } else {
         // Keeps the visibility count in step even with no active screen.
         --GameScreen.visibilityCount;
      }

      super.hideNotify();
   }

   public final void showNotify() {
      super.showNotify();
      if (GameScreen.current != null) {
         GameScreen.current.onShowNotify();
      } else {
         ++GameScreen.visibilityCount;
      }
   }

   /**
    * Blocks until the requested paint has run.
    */
   public final void flushFrame() {
      this.repaint();
      this.serviceRepaints();
   }
}
