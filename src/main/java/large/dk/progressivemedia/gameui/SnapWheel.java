/*
 * Models a selector over count whole positions: position is fractional, drag moves it and builds
 * velocity, and settle or a released key plans an eased move to a whole target that update plays
 * out. Wrapping wheels loop from last to first; others clamp. Velocity decays in update and picks
 * which neighbor to snap to, so a flick lands one step its way. Callers use setAnchor on touch,
 * drag while moving, settle on release, and update each frame.
 */
package large.dk.progressivemedia.gameui;

import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.dk.progressivemedia.rflib.input.KeyState;

public final class SnapWheel {
    /**
     * Velocity loses 5 percent per 5 units of accumulated tick.
     */
    private static float spinPeriod = 5.0f;
    private static float dragThreshold = 0.05f;
    /**
     * A snap takes 700 per position travelled, never less than 200.
     */
    private static float maxSpeed = 700.0f;
    private static float moveSpeed = 200.0f;
    private static float minVelocity = 0.005f;
    private static float decay = 0.05f;
    private float anchor;
    private float lastInput;
    private float velocity;
    private float timer;
    private int count;
    private boolean wraps;
    private boolean moving;
    private boolean dragging;
    private float position;
    private float startPosition;
    private float target;
    private float elapsed;
    private float duration;

    public SnapWheel(int count, boolean wraps) {
        this.count = count;
        this.wraps = wraps;
        this.moving = false;
        this.dragging = false;
        this.position = 1.0f;
        this.startPosition = 0.0f;
        this.target = 0.0f;
        this.elapsed = 1.0f;
        this.duration = 1.0f;
    }

    public final void reset() {
        this.moving = false;
        this.dragging = false;
        this.startPosition = (this.target = (this.position = 0.0f));
        this.elapsed = 1.0f;
        this.duration = 1.0f;
    }

    public final void setPosition(float position) {
        this.position = position;
        // Keeping position in [-0.5, count - 0.5) keeps getRounded in 0..count-1; with count 5,
        // 4.6 wraps to -0.4, or clamps to 4.4999 without wrapping.
        if (this.position <= -0.5f || this.position >= this.count - 0.5f) {
            if (!this.wraps) {
                this.position = MathUtil.max(-0.4999f, MathUtil.min(this.count - 0.5001f, this.position));
            } else if (this.position <= -0.5f) {
                this.position += this.count;
            } else {
                this.position -= this.count;
            }
        }
    }

    public final void update() {
        boolean check = false;
        // Non-wrapping wheels keep the target on a real position.
        if (this.moving && !this.wraps && (this.target < 0.0f || this.target >= this.count)) {
            this.target = MathUtil.max(0.0f, MathUtil.min(this.count - 1.0f, this.target));
        }
        if (KeyState.isReleased(8)) {
            // A released key acts as a 0.02 flick: from 2.0 with key 16 the position becomes 2.02,
            // the rounded target 2 lies behind the flick so it becomes 3, and duration is max(200,
            // 0.98 * 700) = 686.
            this.velocity = -minVelocity * 4.0f;
            check = true;
        }
        if (KeyState.isReleased(16)) {
            this.velocity = minVelocity * 4.0f;
            check = true;
        }
        if (check) {
            this.setPosition(this.position + this.velocity);
            this.elapsed = 0.0f;
            this.startPosition = this.position;
            this.target = (float) this.getRounded();
            if (MathUtil.abs(this.velocity) > minVelocity) {
                if (this.velocity < 0.0f && this.target - this.startPosition > 0.0f) {
                    --this.target;
                }
                if (this.velocity > 0.0f && this.target - this.startPosition < 0.0f) {
                    ++this.target;
                }
            }
            this.duration = MathUtil.max(moveSpeed, MathUtil.abs(this.target - this.startPosition) * maxSpeed);
            this.moving = true;
        }
        // Decay runs in fixed slices of tick so its rate does not depend on frame length.
        for (this.timer += FrameTimer.tick(); this.timer >= spinPeriod; this.timer -= spinPeriod) {
            this.velocity *= 1.0f - decay;
        }
        if (this.moving) {
            this.elapsed += FrameTimer.tick();
            // setPosition keeps each eased value wrapped or clamped.
            this.setPosition(ScriptRunner.easeInterpolate(2, this.startPosition, this.target, this.elapsed, this.duration));
        }
    }

    /**
     * A touch stops any move; dragging begins only once drag passes the threshold.
     */
    public final void setAnchor(float anchor) {
        this.anchor = anchor;
        this.dragging = false;
        this.moving = false;
    }

    public final float getDelta() {
        return MathUtil.abs(this.target - this.position);
    }

    public final void drag(float position) {
        this.lastInput = position;
        // Resetting the anchor as dragging starts keeps the 0.05 dead zone from causing a jump.
        if (!this.dragging && MathUtil.abs(this.anchor - position) > dragThreshold) {
            this.anchor = position;
            this.dragging = true;
        }
        if (this.dragging) {
            // Position moves opposite to the input delta, and that delta feeds velocity for the
            // snap choice.
            final float n = this.anchor - position;
            this.setPosition(this.position + n);
            this.anchor = position;
            this.velocity += n;
        }
    }

    public final int getRounded() {
        // Truncation toward zero is why setPosition keeps values above -0.5: -0.4 + 0.5 casts to
        // 0.
        return (int) (this.position + 0.5f);
    }

    public final boolean settle(final float lastInput) {
        // Feeds a last input that drag has not seen yet.
        if (this.lastInput != lastInput) {
            this.drag(lastInput);
        }
        boolean settled = false;
        // Returns true only when not dragging and already whole; otherwise plans a snap as the key
        // path does and returns false.
        if (this.dragging || MathUtil.abs(this.getRemainder()) != 0.0f) {
            this.elapsed = 0.0f;
            this.startPosition = this.position;
            this.target = (float) this.getRounded();
            if (MathUtil.abs(this.velocity) > minVelocity) {
                if (this.velocity < 0.0f && this.target - this.startPosition > 0.0f) {
                    --this.target;
                }
                if (this.velocity > 0.0f && this.target - this.startPosition < 0.0f) {
                    ++this.target;
                }
            }
            this.duration = MathUtil.max(moveSpeed, MathUtil.abs(this.target - this.startPosition) * maxSpeed);
            this.moving = true;
        } else {
            settled = true;
        }
        return settled;
    }

    public final int getCount() {
        return this.count;
    }

    public final float getRemainder() {
        // The gap from position to its rounded whole: 2.3 gives -0.3.
        return -(this.position - (float) this.getRounded());
    }
}
