/*
 * Thin wrapper that forwards to one Sprite, fixing the draw position at the screen centre.
 */
package xlarge.dk.progressivemedia.effects.motion;

public final class SpriteHandle
{
	private Sprite sprite;

	public SpriteHandle() {
	}

	public SpriteHandle(Sprite s) {
		sprite = s;
	}

	public final int findFrame(int frameId) {
		return sprite.findFrame(frameId);
	}

	public final int draw(int f, float originX, float originY, float angle, float scale, Bounds clip) {
		return sprite.draw(f, 640.0F, 376.0F, originX, originY, angle, scale, clip);
	}

	public final void show() {
		sprite.show();
	}

	public final void update(float frameSpeed) {
		sprite.update(frameSpeed);
	}

	/**
	 * frameIndex must be the packed handle from findFrame, not a plain frame index.
	 */
	public final void setFrameOffset(int frameIndex, int x, int y) {
		sprite.setFrameOffset(frameIndex, x, y);
	}
}
