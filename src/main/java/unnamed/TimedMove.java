/*
 * Moves a widget in a straight line by a delta over a set duration, starting after a delay; step
 * is called repeatedly and interpolates from the position captured at construction. When time runs
 * out it plays the optional sound, removes itself from BaseScreen and snaps to the end point.
 */
package unnamed;

public final class TimedMove {
    public long startTime;
    public int duration;
    public int delay;
    public Widget target;
    public int soundId;
    public int startX;
    public int startY;
    public int deltaX;
    public int deltaY;

    public TimedMove(int startDelay, int duration, Widget object, int soundEffect, int deltaX, int deltaY) {
        this.delay = startDelay;
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
        this.target = object;
        this.soundId = soundEffect;
        this.startX = this.target.bounds.left;
        this.startY = this.target.bounds.top;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public final void step() {
        int elapsed = (int)(System.currentTimeMillis() - this.startTime) - this.delay;
        if (elapsed > this.duration) {
            if (this.soundId > 0) {
                Options.playSound(this.soundId);
            }

            BaseScreen.removeMove(this);
            this.target.bounds.left = (short)(this.startX + this.deltaX);
            this.target.bounds.top = (short)(this.startY + this.deltaY);
        } else {
            if (elapsed <= 0) {
                return;
            }

            // Example: delay 100, duration 400, deltaX 80; 300 ms after creation elapsed is 200,
            // so left = startX + 200 * 80 / 400 = startX + 40, with integer division truncating.
            this.target.bounds.left = (short)(this.startX + elapsed * this.deltaX / this.duration);
            this.target.bounds.top = (short)(this.startY + elapsed * this.deltaY / this.duration);
        }

    }
}
