/*
 * Draws one fixed frame of an animation as a widget sized to that frame, clipped to the game
 * viewport. The clip rectangle array is static, shared by all instances and refilled before each
 * draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteView extends Widget {
    public int frame = 0;
    public Animation animation;
    public static int[] clipRect = new int[4];

    public SpriteView(Animation anim, int frame) {
        this.animation = anim;
        this.frame = frame;
        super.bounds.width = this.animation.frameWidth(this.frame);
        super.bounds.height = this.animation.frameHeight(this.frame);
    }

    public void paint(Graphics g) {
        clipRect[0] = GameScreen.viewport.left;
        clipRect[1] = GameScreen.viewport.top;
        clipRect[2] = GameScreen.viewport.width;
        clipRect[3] = GameScreen.viewport.height;
        this.animation.draw(g, this.frame, super.bounds.left, super.bounds.top, clipRect);
    }
}
