package qhd.dk.progressivemedia.script;

import qhd.dk.progressivemedia.tween.Easing;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.game.FrameTimeClamp;
import qhd.game.MathUtil;

/**
 * Scrolling physics with dragging, inertia and snapping to items.
 */
public final class ScrollPhysics {
	private static float frictionInterval = 5.0f;
	private static float dragThreshold = 0.05f, durationScale = 700.0f, minDuration = 200.0f, stopVelocity = 0.005f, friction = 0.05f;
	/** Item count. */
	private int itemCount;
	private boolean wraps;
	private boolean dragging, snapping;
	private float position, startPos, lastPos;

	private float animFrom, animTo, animT, animDuration, velocity, timer;

	public ScrollPhysics(int count, boolean wrap) {
		itemCount = count;
		wraps = wrap;
		snapping = false;
		dragging = false;
		// Starts at position 1, whereas reset goes to 0.
		position = 1.0f;
		animFrom = 0.0f;
		animTo = 0.0f;
		animT = 1.0f;
		animDuration = 1.0f;
	}

	/**
	 * Resets the instance to its original state.
	 */
	public final void reset()
	{
		snapping = false;
		dragging = false;
		position = 0.0f;
		animFrom = 0.0f;
		animTo = 0.0f;
		animT = 1.0f;
		animDuration = 1.0f;
	}
	/**
	 * Sets a precise position along the scrolling area. Note: velocity & timer are not affected by setting the position.
	 * @param   x position
	 */
	public final void setPosition(float x)
	{
		position = x;
		// The valid range is -0.5 to itemCount - 0.5, so getIndex rounds into 0..itemCount - 1.
		// Wrapping shifts by itemCount once; clamping stays 0.0001 inside the range.
		if(position <= -0.5f || position >= ((float)itemCount - 0.5f))
		{
			if(wraps)
			{
				if(position <= -0.5f)
				{
					position += itemCount;
				}
				else
				{
					position -= itemCount;
				}
			}
			else
			{
				position = MathUtil.max(-0.4999f, MathUtil.min((float)itemCount - 0.5001f, position));
			}
		}
	}
	/** Physics tied to time (fps independent). */
	public final void update() {

		// Without wrapping, snap targets are clamped to 0..itemCount - 1.
		if (snapping && !wraps && (animTo < 0 || animTo >= itemCount)) {
			animTo = MathUtil.max(0, MathUtil.min(itemCount - 1, animTo));
		}

		boolean keyDown = false;

		// Keys act on release: key 8 sets velocity to -0.02 and key 16 to +0.02 (4 *
		// stopVelocity).
		if (KeyState.isReleased(8)) {
			velocity = -stopVelocity * 4.0f;
			keyDown = true;
		}

		if (KeyState.isReleased(16)) {
			velocity = stopVelocity * 4.0f;
			keyDown = true;
		}

		if (keyDown) {
			//keyboard smooth scrolling
			setPosition(position + velocity);

			animT = 0.0f;
			animFrom = position;
			animTo = getIndex();

			// Above stopVelocity, the snap goes to the next item in the direction of motion rather
			// than the nearest one.
			if (MathUtil.abs(velocity) > stopVelocity) {

				if (velocity < 0.0f) {
					if (animTo - animFrom > 0.0f) {
						animTo -= 1.0f;
					}
				}

				if (velocity > 0.0f) {
					if (animTo - animFrom < 0.0f) {
						animTo += 1.0f;
					}
				}

			}

			// Duration is 700 per item of distance, at least 200; for example, 0.4 items gives
			// 280.
			animDuration = MathUtil.max(minDuration, MathUtil.abs(animTo - animFrom) * durationScale);
			snapping = true;
		}

		timer += FrameTimeClamp.get();
		// Friction is applied in fixed 5-unit steps (velocity * 0.95 each), so decay does not
		// depend on frame rate.
		while (timer >= frictionInterval) {
			velocity *= 1.0f - friction;
			timer -= frictionInterval;
		}

		if (snapping) {
			animT += FrameTimeClamp.get();
			setPosition(Easing.interpolate(2, animFrom, animTo, animT, animDuration));
		}
	}
	/**
	 * Begins a drag operation.
	 * @param   x touch start coordinate
	 */
	public final void beginDrag(float x) {
		startPos = x;
		dragging = false;
		snapping = false;
	}
	/**
	 * Returns the delta to scrolling target position.
	 * @return  fraction
	 */
	public final float getOffsetFromTarget() {
		return MathUtil.abs(animTo - position);
	}
	/**
	 * Continues a drag operation.
	 * @param   x touch coordinate
	 */
	public final void drag(float x) {
		lastPos = x;
		//Check dragging started.
		if (!dragging && MathUtil.abs(startPos - x) > dragThreshold) {
			startPos = x;
			dragging = true;
		}

		if (dragging) {
			float delta = startPos - x;
			setPosition(position + delta);
			startPos = x;
			//Update velocity.
			velocity += delta;
		}
	}
	/**
	 * Gets the index on the currently scrolled or scrolling target.
	 * @return  index
	 */
	public final int getIndex() {
		// Rounds to the nearest index for positions above -0.5; the cast truncates toward zero.
		return (int)(position + 0.5f);
	}
	/**
	 * Releases a drag operation.
	 * @param   x touch coordinate
	 * @return  true if nothing was dragged and the position already rests on an item
	 */
	public final boolean release(float x) {
		// Applies the final touch position if the last drag call did not see it.
		if (lastPos != x) {
			drag(x);
		}
		// A tap resting exactly on an item returns true without starting a snap.
		if (!dragging && MathUtil.abs(getFraction()) == 0.0f) {
			return true;
		}

		animT = 0.0f;
		animFrom = position;
		animTo = getIndex();

		if (MathUtil.abs(velocity) > stopVelocity) {

			if (velocity < 0.0f) {
				if (animTo - animFrom > 0.0f) {
					animTo -= 1.0f;
				}
			}

			if (velocity > 0.0f) {
				if (animTo - animFrom < 0.0f) {
					animTo += 1.0f;
				}
			}

		}

		animDuration = MathUtil.max(minDuration, MathUtil.abs(animTo - animFrom) * durationScale);
		snapping = true;

		return false;
	}
	/**
	 * Returns scrolling physics item count.
	 * @return  count
	 */
	public final int getItemCount() {
		return itemCount;
	}

	public final float getFraction() {
		// For example, position 0.3 gives index 0 and fraction -0.3.
		return -(position - getIndex());
	}
}
