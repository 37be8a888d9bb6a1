/*
 * Forwards each call to the SpriteModel it wraps, with render fixing the screen position at (400,
 * 240). The no-argument constructor leaves the model null, so calls on such an instance throw
 * NullPointerException.
 */
package large.dk.progressivemedia.scene;

public final class SpriteInstance {
	private SpriteModel model;

	public SpriteInstance() {
	}

	public SpriteInstance(SpriteModel board) {
		model = board;
	}

	public final int findPiece(int spriteId) {
		return model.findPiece(spriteId);
	}

	public final int render(int pieceGroup, float originX, float originY, float rotation, float scale, Bounds relative) {
		return model.render(pieceGroup, 400.0F, 240.0F, originX, originY, rotation, scale, relative);
	}

	public final void show() {
		model.show();
	}

	public final void advance(float delta) {
		model.advance(delta);
	}

	public final void setPiecePosition(int pieceLocation, int x, int y) {
		model.setPiecePosition(pieceLocation, x, y);
	}
}
