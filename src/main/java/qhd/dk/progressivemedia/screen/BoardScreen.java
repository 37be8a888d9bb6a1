package qhd.dk.progressivemedia.screen;

import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.game.SpriteTable;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;
import qhd.dk.progressivemedia.rflib.engine.FrameTicker;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.script.TextLabel;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.dk.progressivemedia.tween.SpriteLayer;
import qhd.dk.progressivemedia.tween.Timeline;
import qhd.game.FrameTimeClamp;
import qhd.game.MathUtil;
import qhd.game.Renderer;

/**
 * Static board of screen-sized tiles in a 2-column grid. The view pans to each tile in turn and
 * plays its timeline.
 */
public final class BoardScreen {
    private static float offsetX = 0.0f;
    private static float offsetY = 0.0f;
    private static float revealDelay = 1000.0f;
    private static float revealLimit = 8000.0f;
    private static float savedScale;
    private static int levelId;
    private static Timeline[] tiles;
    private static TextLabel[] sprites;
    private static int revealIndex;
    private static int lastRevealed;
    private static float timer;
    private static float tileScale;
    private static int tileCount;
    private static boolean[] revealed;

    public static void update() {
        if (!EffectPlayer.update()) {
            float delta = FrameTimeClamp.get();
            timer += delta;

            for (int i = 0; i < tiles.length; i++) {
                if (revealed[i]) {
                    tiles[i].update((int) delta);
                }
            }

            // Column is index & 1 and row is index / 2, so tile 3 is at (1, 1). The pan eases
            // between the last and current tile over revealDelay.
            offsetX = Easing.interpolate(4, lastRevealed & 1, revealIndex & 1, timer, revealDelay);
            offsetY = Easing.interpolate(4, lastRevealed / 2, revealIndex / 2, timer, revealDelay);

            if (timer > revealDelay && revealIndex < revealed.length) {
                revealed[revealIndex] = true;
            }

            // A tile stays for revealLimit (8000 units) before the next one. Index 6 is always
            // skipped.
            if (timer > revealLimit) {
                timer = 0.0f;
                lastRevealed = revealIndex;
                revealIndex++;
                if (revealIndex >= tiles.length) {
                    if (levelId < 0) {
                        EffectPlayer.start(1, 0);
                    } else {
                        EffectPlayer.start(3, levelId);
                    }
                } else if (revealIndex == 6) {
                    revealIndex++;
                }
            }

            // Skipping is allowed only after the pan ends. It jumps to revealLimit so the next
            // frame advances.
            if (KeyState.isPressed(-2146435072) && timer > revealDelay) {
                timer = revealLimit;
                SoundEffects.playSlotFourteen();
            }
        }

        int index = 0;
        for (int row = 0; row < (tiles.length + 1) / 2; row++) {
            for (int col = 0; col < 2; col++) {
                if (index < tiles.length) {
                    float tileX = 960.0f * (0.5f + col - offsetX);
                    float tileY = 540.0f * (0.5f + row - offsetY);
                    float texW = TextureManager.getWidth(448);
                    float texH = TextureManager.getHeight(448);
                    float scaleX = 960.0f / texW;
                    float scaleY = 540.0f / texH;

                    // Tiles are drawn only when their 960x540 rectangle overlaps the screen.
                    // Texture 448 is stretched to fill one screen.
                    if (!(tileX - 0.5f * scaleX * texW > 960.0f) && !(tileX + 0.5f * scaleX * texW < 0.0f) && !(tileY - 0.5f * scaleY * texH > 540.0f) && !(tileY + 0.5f * scaleY * texH < 0.0f)) {
                        Renderer.drawSprite(448, tileX, tileY, false, 0.0f, 1.0f, scaleX, scaleY);

                        if (index >= 0 && index < tiles.length) {
                            tiles[index].drawAt(tileX, tileY, 0.0f, 1.0f, tileScale);

                            for (int s = 0; s < sprites.length; s++) {
                                if (sprites[s] != null && sprites[s].getId() == index) {
                                    sprites[s].draw(tileX, tileY);
                                }
                            }
                        }
                    }
                }
                index++;
            }
        }

        GameMath.drawScaledSprite(403, 8, -2146435072, 916.8f, 45.600002f, 1.0f, 1.5f);
        FrameTicker.tick();
    }

    public static void enter(int level) {
        SpriteTable.loadSprite(8);
        levelId = level;
        ObjectFlags.lock(level);
        
        tileScale = 1.7814434f;
        tileScale = MathUtil.min(1.7814434f, 1.4953846f);

        // Indexed by level + 1, so level must lie between -1 and 5.
        int bundleId = new int[] {-11209, -16033, -3780, -7907, -28166, -32293, -20040}[level + 1];
        // Layout: tile count, then per tile a timeline id, a label count and five values per label
        int[] data = BundleFile.loadIntArray((short) bundleId);
        int idx = 0;

        tileCount = data[idx++];
        revealed = new boolean[tileCount];
        tiles = new Timeline[tileCount];
        // All labels together must fit in three slots per tile.
        sprites = new TextLabel[tileCount * 3];

        int dataPos = 1;
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = Timeline.load((short) data[dataPos++]);
            tiles[i].applyBackward();
            int count = data[dataPos++];
            for (int j = 0; j < count; j++) {
                // idx was already advanced past the tile count, so idx - 1 is the next free label
                // slot, starting at 0.
                sprites[idx - 1] = new TextLabel(i, data[dataPos + 0], data[dataPos + 1], data[dataPos + 2], data[dataPos + 3], data[dataPos + 4], tileScale);
                idx++;
                dataPos += 5;
            }
        }

        // SpriteLayer.SCALE is global. exit() must run to restore it.
        savedScale = SpriteLayer.SCALE;
        SpriteLayer.SCALE = 0.015625f;
        // Starting at revealDelay with both indices 0 skips the first pan, so tile 0 is revealed
        // on the first update that adds delta.
        timer = revealDelay;
        revealIndex = 0;
        lastRevealed = 0;
        MusicPlayer.play(7);
    }

    public static void exit() {
        for (int i = 0; i < tiles.length; i++) {
            // Undoes the applyBackward() done on load.
            tiles[i].applyForward();
        }
        tiles = null;
        SpriteLayer.SCALE = savedScale;
    }
}
