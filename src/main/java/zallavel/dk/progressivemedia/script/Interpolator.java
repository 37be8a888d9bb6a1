/*
 * Holds a start and end point and eases between them with Easing mode 0, passing speed as
 * Easing.ease's last argument. The three-argument constructor always aims y at 432 with speed 1.
 */
package zallavel.dk.progressivemedia.script;

import zallavel.dk.progressivemedia.animation.Easing;

public final class Interpolator {
    private float fromX;
    private float fromY;
    private float toX;
    private float toY;
    private float speed;

    public Interpolator() {
    }

    public Interpolator(final float fromX, final float fromY, final float toX) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = 432.0f;
        this.speed = 1.0f;
    }

    public final float getX(final float time) {
        return Easing.ease(0, this.fromX, this.toX, time, this.speed);
    }

    public final float getY(final float time) {
        return Easing.ease(0, this.fromY, this.toY, time, this.speed);
    }
}
