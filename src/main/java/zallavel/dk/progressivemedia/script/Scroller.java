/*
 * Tracks a fractional position over count items that can be dragged, nudged by releasing key codes
 * 8 and 16, and eased to the nearest whole item. Touch input runs beginDrag, then drag on each
 * move, then isStopped, which starts a snap animation. update runs once per frame to apply key
 * nudges, decay velocity in fixed ticks and advance the animation with Easing mode 2. Positions
 * outside the range either wrap by count or are clamped just inside half an item from each end.
 */
package zallavel.dk.progressivemedia.script;

import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.render.MathUtil;

public final class Scroller {
    private static float tickSize = 5.0f;
    private static float moveThreshold = 0.05f;
    private static float maxSpeed = 700.0f;
    private static float minSpeed = 200.0f;
    private static float velocityEpsilon = 0.005f;
    private static float damping = 0.05f;
    private float dragOrigin;
    private float lastTouch;
    private float velocity;
    private float tickAccumulator;
    private int count;
    private boolean wrapping;
    private boolean moving;
    private boolean dragging;
    private float position;
    private float startPosition;
    private float targetPosition;
    private float elapsed;
    private float duration;

    public Scroller(final int count, final boolean wrapping) {
        this.count = count;
        this.wrapping = wrapping;
        this.moving = false;
        this.dragging = false;
        // The constructor starts at position 1, while reset returns to 0.
        this.position = 1.0f;
        this.startPosition = 0.0f;
        this.targetPosition = 0.0f;
        this.elapsed = 1.0f;
        this.duration = 1.0f;
    }

    public final void reset() {
        this.moving = false;
        this.dragging = false;
        this.position = 0.0f;
        this.startPosition = 0.0f;
        this.targetPosition = 0.0f;
        this.elapsed = 1.0f;
        this.duration = 1.0f;
    }

    public final void setPosition(final float position) {
        this.position = position;
        // Example with count 5: wrapping turns -0.6 into 4.4 and 4.6 into -0.4. Clamping limits
        // position to -0.4999 through 4.4999, so the rounded position stays 0 to 4. Wrapping adds
        // or subtracts count only once.
        if (this.position <= -0.5f || this.position >= this.count - 0.5f) {
            if (this.wrapping) {
                if (this.position <= -0.5f) {
                    this.position += this.count;
                }
                else {
                    this.position -= this.count;
                }
            }
            else {
                this.position = MathUtil.max(-0.4999f, MathUtil.min(this.count - 0.5001f, this.position));
            }
        }
    }

    public final void update() {
        boolean nudged = false;
        // Without wrapping, the animation target is kept within 0 to count - 1.
        if (this.moving && !this.wrapping && (this.targetPosition < 0.0f || this.targetPosition >= this.count)) {
            this.targetPosition = MathUtil.max(0.0f, MathUtil.min(this.count - 1, this.targetPosition));
        }
        if (KeyState.isReleased(8)) {
            // Code 8 pushes toward lower positions and code 16 toward higher ones, each by 0.02.
            // That exceeds velocityEpsilon, so the snap is always biased in the pushed direction.
            this.velocity = -Scroller.velocityEpsilon * 4.0f;
            nudged = true;
        }
        if (KeyState.isReleased(16)) {
            this.velocity = Scroller.velocityEpsilon * 4.0f;
            nudged = true;
        }
        if (nudged) {
            this.setPosition(this.position + this.velocity);
            this.elapsed = 0.0f;
            this.startPosition = this.position;
            this.targetPosition = this.getRoundedPosition();
            if (MathUtil.abs(this.velocity) > Scroller.velocityEpsilon) {
                // Example: at 2.0, releasing 16 moves to 2.02, which rounds to target 2, behind
                // the velocity. The target becomes 3 and duration is max(200, 0.98 * 700) = 686.
                if (this.velocity < 0.0f && this.targetPosition - this.startPosition > 0.0f) {
                    --this.targetPosition;
                }
                if (this.velocity > 0.0f && this.targetPosition - this.startPosition < 0.0f) {
                    ++this.targetPosition;
                }
            }
            this.duration = MathUtil.max(Scroller.minSpeed, MathUtil.abs(this.targetPosition - this.startPosition) * Scroller.maxSpeed);
            this.moving = true;
        }
        this.tickAccumulator += zallavel.render.FrameSpeed.get();
        // Damping is applied per 5-unit tick of frame time, so decay does not depend on frame
        // rate. A frame of 16.7 gives three ticks, multiplying velocity by 0.95 cubed (about
        // 0.857), with 1.7 carried over.
        while (this.tickAccumulator >= Scroller.tickSize) {
            this.velocity *= 1.0f - Scroller.damping;
            this.tickAccumulator -= Scroller.tickSize;
        }
        if (this.moving) {
            this.elapsed += zallavel.render.FrameSpeed.get();
            this.setPosition(Easing.ease(2, this.startPosition, this.targetPosition, this.elapsed, this.duration));
        }
    }

    public final void beginDrag(final float dragOrigin) {
        this.dragOrigin = dragOrigin;
        this.dragging = false;
        this.moving = false;
    }

    public final float getRemaining() {
        return MathUtil.abs(this.targetPosition - this.position);
    }

    public final void drag(final float lastTouch) {
        this.lastTouch = lastTouch;
        // Movement must exceed 0.05 before a drag starts. The origin then resets to that touch, so
        // the threshold distance is not applied as a jump.
        if (!this.dragging && MathUtil.abs(this.dragOrigin - lastTouch) > Scroller.moveThreshold) {
            this.dragOrigin = lastTouch;
            this.dragging = true;
        }
        if (this.dragging) {
            // Moving the touch toward lower values raises the position. The same delta is added to
            // velocity so that isStopped can bias the snap toward the fling.
            final float delta = this.dragOrigin - lastTouch;
            this.setPosition(this.position + delta);
            this.dragOrigin = lastTouch;
            this.velocity += delta;
        }
    }

    public final int getRoundedPosition() {
        // Rounds half up within the range setPosition keeps (above -0.5): 2.5 gives 3, 2.49 gives
        // 2 and -0.4 gives 0.
        return (int)(this.position + 0.5f);
    }

    public final boolean isStopped(final float touch) {
        // A final touch value not yet seen is applied as one more drag step.
        if (this.lastTouch != touch) {
            this.drag(touch);
        }
        // Returns true only when not dragging and the position sits exactly on an item; otherwise
        // it starts a snap from the current position.
        if (!this.dragging && MathUtil.abs(this.getSnapOffset()) == 0.0f) {
            return true;
        }
        this.elapsed = 0.0f;
        this.startPosition = this.position;
        this.targetPosition = this.getRoundedPosition();
        if (MathUtil.abs(this.velocity) > Scroller.velocityEpsilon) {
            if (this.velocity < 0.0f && this.targetPosition - this.startPosition > 0.0f) {
                --this.targetPosition;
            }
            if (this.velocity > 0.0f && this.targetPosition - this.startPosition < 0.0f) {
                ++this.targetPosition;
            }
        }
        this.duration = MathUtil.max(Scroller.minSpeed, MathUtil.abs(this.targetPosition - this.startPosition) * Scroller.maxSpeed);
        this.moving = true;
        return false;
    }

    public final int getCount() {
        return this.count;
    }

    public final float getSnapOffset() {
        // Signed distance from the position to its rounded item; for example, 2.3 gives -0.3.
        return -(this.position - this.getRoundedPosition());
    }
}
