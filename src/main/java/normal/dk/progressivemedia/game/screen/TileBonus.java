/*
 * Shows a paged slideshow of animated tiles laid out two per row: every cycleTime the view pans
 * from one tile to the next, and once the pan ends the tile is marked done and starts animating.
 * After the last tile a timeline transition starts. start reads the tile and label data chosen by
 * stage and swaps SpritePart.UNIT_SCALE, which finish restores, so the two calls must pair.
 */
package normal.dk.progressivemedia.game.screen;

import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.animation.SpriteAnimation;
import normal.dk.progressivemedia.animation.SpritePart;
import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.timing.FrameUpdater;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.dk.progressivemedia.script.TextLabel;
import normal.util.Gauge;
import normal.util.MathUtil;
import normal.util.Sprite;

public final class TileBonus {
	private static boolean[] tileDone;

	private static SpriteAnimation[] tiles;

	/**
	 * Length of each pan; a tile is revealed once the timer passes it.
	 */
	private static float revealTime = 1000.0F;

	private static float cycleTime = 8000.0F;

	private static int stageId;

	private static int tileCursor;

	/**
	 * Tile the pan starts from; tileCursor is the tile it moves to.
	 */
	private static int tileStep;

	private static float timer;

	private static float panX = 0.0F;

	private static float panY = 0.0F;

	private static int tileCount;

	private static float tileSpeed;

	private static TextLabel[] tileItems;

	private static float savedScale;

	public static void update() {
		if (!Timeline.update()) {
			float speed = Gauge.getSpeed();
			timer += speed;

			for (int tile = 0; tile < tiles.length; tile++) {
				if (tileDone[tile]) tiles[tile].update((int)speed);
			}

			// A tile's column is its index & 1 and its row is index / 2, so tile 3 sits at column
			// 1, row 1.
			panX = Easing.ease(4, tileStep & 1, tileCursor & 1, timer, revealTime);
			panY = Easing.ease(4, tileStep / 2, tileCursor / 2, timer, revealTime);

			if (timer > revealTime && tileCursor < tileDone.length) {
				tileDone[tileCursor] = true;
			}

			if (timer > cycleTime) {
				timer = 0.0F;
				tileStep = tileCursor;
				tileCursor++;

				if (tileCursor >= tiles.length) {
					if (stageId < 0) Timeline.start(1, 0);
					else
						Timeline.start(3, stageId);
				} else if (tileCursor == 6) {
					tileCursor++;
				}
			}

			// Skipping sets the timer to cycleTime, so the next frame's time step moves to the
			// next tile.
			if (KeyInput.isPressed(-2146435072) && timer > revealTime) {
				timer = cycleTime;
				SoundEffects.playClick();
			}
		}

		int tileIndex = 0;

		// Rows are rounded up, so an odd tile count leaves the last row half empty.
		for (int row = 0; row < (tiles.length + 1) / 2; row++) {
			for (int col = 0; col < 2; col++) {
				if (tileIndex < tiles.length) {
					float x = 480.0F * (0.5F + col - panX);
					float y = 320.0F * (0.5F + row - panY);

					float w = SpriteStore.getWidth(448);
					float h = SpriteStore.getHeight(448);
					float scaleX = 480.0F / w;
					float scaleY = 320.0F / h;

					// Tiles wholly off the 480 by 320 screen are skipped; sprite 448 is stretched
					// to exactly fill one screen.
					if (!(x - 0.5F * scaleX * w > 480.0F) && !(w * (0.5F * scaleX) + x < 0.0F)) 
					{
						if (!(y - 0.5F * scaleY * h > 320.0F)
							&& !(0.5F * scaleY * h + y < 0.0F)) 
						{
							Sprite.drawSpriteFull(448, x, y, false, 0.0F, 1.0F, scaleX, scaleY);

							if (tileIndex >= 0 && tileIndex < tiles.length) 
							{
								tiles[tileIndex].drawScaled(x, y, 0.0F, 1.0F, tileSpeed);
								
								for (int item = 0; item < tileItems.length; item++) 
								{
									// Labels belong to the tile whose index they were created
									// with.
									if (tileItems[item] != null && tileItems[item].getId() == tileIndex)
									{
										tileItems[item].draw(x, y);
									}
								}
							}
						}
					}
				}

				tileIndex++;
			}
		}

		SceneDraw.drawScaledSprite(403, 8, -2146435072,
				451.2F, 30.6F, 1.0F, 1.5F);

		FrameUpdater.runFrame();
	}

	public static void start(int stage) {
		SpriteTable.loadLayout(8);

		stageId = stage;

		FlagTable.lock(stage);

		tileSpeed = 0.8907217F;
		tileSpeed = MathUtil.min(0.8907217F, 0.8861538F);

		int[] bonusRes = { -11209, -16033, -3780, -7907, -28166, -32293, -20040 };
		// Shifting by one lets stage -1 pick the first entry, so stage runs from -1 to 5.
		int[] data = AssetArchive.readIntArray((short)bonusRes[(stage + 1)]);

		int index = 0;

		// Data holds the tile count, then for each tile an animation id, a label count and five
		// ints per label.
		tileDone = new boolean[tileCount = data[(index++)]];
		tiles = new SpriteAnimation[tileCount];
		// Room for three labels per tile in total; more would overflow the array.
		tileItems = new TextLabel[tileCount * 3];

		int itemIndex = 0;

		for (int t = 0; t < tiles.length; t++) {
			tiles[t] = SpriteAnimation.create((short)data[(index++)]);
			tiles[t].applyBackward();

			int count = data[(index++)];

			for (int label = 0; label < count; label++) {
				TextLabel textLabel = new TextLabel(t, data[(index++)], data[(index++)],
						data[(index++)], data[(index++)], data[(index++)], tileSpeed);

				tileItems[itemIndex] = textLabel;

				itemIndex++;
			}
		}

		savedScale = SpritePart.UNIT_SCALE;
		SpritePart.UNIT_SCALE = 0.015625F;
		// Starting at revealTime with no pan shows tile 0 at once and reveals it on the first
		// frame.
		timer = revealTime;
		tileCursor = 0;
		tileStep = tileCursor;

		MusicPlayer.play(7);
	}

	public static void finish() {
		for (int index = 0; index < tiles.length; index++) {
			tiles[index].applyForward();
		}

		tiles = null;
		// Restores the unit scale that start saved.
		SpritePart.UNIT_SCALE = savedScale;
	}
}
