/*
 * Models a snapping selector over slotCount slots, with position in slot units and optional
 * wrapping. Drags move the position directly and add to velocity, and key releases give a fixed
 * nudge. When input stops, isSettled or update starts an eased move to the nearest slot, pushed
 * one slot further in the direction of velocity. velocity decays by damping once every spinPeriod
 * frame-speed units.
 */
package xlarge.dk.progressivemedia.script;

import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.rflib.input.KeyState;

public final class ScrollWheel
{
	private static float spinPeriod = 5.0F;
	private static float settleThreshold = 0.05F;
	private static float maxSpeed = 700.0F;
	private static float minSpeed = 200.0F;
	private static float stopThreshold = 0.005F;
	private static float damping = 0.05F;
	private float anchor;
	private float lastInput;
	private float velocity;
	private float spinTimer;
	private int slotCount;
	private boolean wrapping;
	private boolean animating;
	private boolean dragging;
	private float position;
	private float startPosition;
	private float targetPosition;
	private float elapsed;
	private float duration;

	public ScrollWheel(int slotCount, boolean wrapping) {
		this.slotCount = slotCount;
		this.wrapping = wrapping;
		animating = false;
		dragging = false;
		position = 1.0F;
		startPosition = 0.0F;
		targetPosition = 0.0F;
		elapsed = 1.0F;
		duration = 1.0F;
	}

	public final void reset() {
		animating = false;
		dragging = false;
		position = 0.0F;
		startPosition = 0.0F;
		targetPosition = 0.0F;
		elapsed = 1.0F;
		duration = 1.0F;
	}

	public final void setPosition(float p) {
		position = p;
		// Non-wrapping keeps position inside (-0.5, slotCount-0.5) so getSlot stays in range;
		// wrapping shifts once by slotCount, e.g. with 5 slots -0.6 becomes 4.4.
		if ((position <= -0.5F) || (position >= slotCount - 0.5F)) {
			if (wrapping) {
				if (position <= -0.5F) {
					position += slotCount;
				} else {
					position -= slotCount;
				}
			} else {
				position = MathUtil.maxFloat(-0.4999F, MathUtil.minFloat(slotCount - 0.5001F, position));
			}
		}
	}

	public final void update() {
		boolean impulse = false;
		// Keeps a non-wrapping target on a real slot.
		if ((animating) && (!wrapping) && ((targetPosition < 0.0F) || (targetPosition >= slotCount))) {
			targetPosition = MathUtil.maxFloat(0.0F, MathUtil.minFloat(slotCount - 1.0F, targetPosition));
		}
		if (KeyState.isReleased(8)) {
			// A release of key 8 nudges back by 0.02 and key 16 nudges forward.
			velocity = (-stopThreshold * 4.0F);
			impulse = true;
		}
		if (KeyState.isReleased(16)) {
			velocity = (stopThreshold * 4.0F);
			impulse = true;
		}
		if (impulse) {
			setPosition(position + velocity);
			elapsed = 0.0F;
			startPosition = position;
			targetPosition = getSlot();
			if (MathUtil.absFloat(velocity) > stopThreshold) {
				// Example: at 2.0 a forward nudge gives 2.02; the nearest slot 2 is behind, so the
				// target becomes 3 with duration max(200, 0.98*700) = 686.
				if ((velocity < 0.0F) && (targetPosition - startPosition > 0.0F)) {
					targetPosition -= 1.0F;
				}
				if ((velocity > 0.0F) && (targetPosition - startPosition < 0.0F)) {
					targetPosition += 1.0F;
				}
			}
			duration = MathUtil.maxFloat(minSpeed, MathUtil.absFloat(targetPosition - startPosition) * maxSpeed);
			animating = true;
		}
		spinTimer += FrameSpeed.getFrameSpeed();
		// Loops so a long frame applies damping once per whole period.
		while (spinTimer >= spinPeriod) {
			velocity *= (1.0F - damping);
			spinTimer -= spinPeriod;
		}
		if (animating) {
			elapsed += FrameSpeed.getFrameSpeed();
			setPosition(Easing.ease(2, startPosition, targetPosition, elapsed, duration));
		}
	}

	public final void setAnchor(float t) {
		anchor = t;
		dragging = false;
		animating = false;
	}

	public final float getRemaining() {
		return MathUtil.absFloat(targetPosition - position);
	}

	public final void drag(float t) {
		lastInput = t;
		// Movement under 0.05 from the anchor does not start a drag.
		if ((!dragging) && (MathUtil.absFloat(anchor - t) > settleThreshold)) {
			anchor = t;
			dragging = true;
		}
		if (dragging) {
			// Moving the input forward moves the position backward.
			float delta = anchor - t;
			setPosition(position + delta);
			anchor = t;
			velocity += delta;
		}
	}

	public final int getSlot() {
		// Rounds half up for non-negative positions; truncation also maps -0.4999 to 0.
		return (int) (position + 0.5F);
	}

	public final boolean isSettled(float t) {
		if (lastInput != t) {
			drag(t);
		}
		// A wheel resting exactly on a slot with no drag returns true without touching the
		// animation.
		if ((dragging) || (MathUtil.absFloat(getSnapOffset()) != 0.0F)) {
			elapsed = 0.0F;
			startPosition = position;
			targetPosition = getSlot();
			if (MathUtil.absFloat(velocity) > stopThreshold) {
				if ((velocity < 0.0F) && (targetPosition - startPosition > 0.0F)) {
					targetPosition -= 1.0F;
				}
				if ((velocity > 0.0F) && (targetPosition - startPosition < 0.0F)) {
					targetPosition += 1.0F;
				}
			}
			duration = MathUtil.maxFloat(minSpeed, MathUtil.absFloat(targetPosition - startPosition) * maxSpeed);
			animating = true;
			return false;
		}
		return true;
	}

	public final int getSlotCount() {
		return slotCount;
	}

	public final float getSnapOffset() {
		// Signed distance to the nearest slot, e.g. 2.3 gives -0.3 and 2.7 gives 0.3.
		return -(position - getSlot());
	}
}
