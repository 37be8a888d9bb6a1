/*
 * Plays a bonus sequence of tile animations laid out two per row, moving the view from one tile to
 * the next on a timer. enter reads a level's tile list and resets the shared static state. update
 * is then called once per frame to advance the shown tiles, ease the view between grid cells and
 * draw every cell on screen. dispose unloads the tile textures and restores Sprite.unitScale, so
 * enter must come before update and dispose.
 */
package zallavel.dk.progressivemedia.level;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.animation.Sprite;
import zallavel.dk.progressivemedia.animation.Timeline;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.rflib.core.FrameLimiter;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.script.MenuEntry;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.render.FrameSpeed;

/**
 * 奖励画面，按顺序逐格播放动画，可按键提前切到下一格。
 */
public final class BonusScreen {

    /**
     * cleared[i] becomes true once the view has settled on tile i; only cleared tiles have their
     * timelines advanced.
     */
    private static boolean[] cleared;
    private static Timeline[] tiles;
    /**
     * Overlay entries drawn on the tile whose id matches getId(). The array holds three per tile,
     * so one level's data may hold at most 3 * tileCount entries in all.
     */
    private static MenuEntry[] sprites;

    private static int level;
    private static float offsetX = 0.0F;
    private static float offsetY = 0.0F;
    /**
     * stepDuration is how long the view takes to ease into a tile; totalDuration is how long each
     * tile stays before the next, both in the units FrameSpeed.get() returns.
     */
    private static float stepDuration = 1000.0F;
    private static float totalDuration = 8000.0F;
    private static float timer;
    /**
     * tileIndex is the tile being shown and prevIndex the one before it; the view eases between
     * their two grid cells.
     */
    private static int tileIndex;
    private static int prevIndex;
    private static float tileScale;
    private static float savedScale;

    private static int tileCount;

    /**
     * 每帧推进各格动画与镜头移动，并绘制画面。
     */
    public static void update() {
        if (!EffectPlayer.update()) {
            float randomPhase = FrameSpeed.get();
            timer += randomPhase;
            for (int i = 0; i < tiles.length; ++i) {
                if (cleared[i]) {
                    tiles[i].advance((int) randomPhase);
                }
            }
            // Column is index & 1 and row is index / 2. With prevIndex 2 and tileIndex 3, the view
            // eases from column 0 to column 1 while staying on row 1.
            offsetX = Easing.ease(4, prevIndex & 1, tileIndex & 1, timer, stepDuration);
            offsetY = Easing.ease(4, prevIndex / 2, tileIndex / 2, timer, stepDuration);
            // The bounds check is needed because tileIndex runs past the last tile once the
            // sequence ends.
            if (timer > stepDuration && tileIndex < cleared.length) {
                cleared[tileIndex] = true;
            }
            // Past the last tile the closing effect starts: effect 1 when level is negative,
            // effect 3 with the level otherwise.
            if (timer > totalDuration) {
                timer = 0.0F;
                prevIndex = tileIndex;
                ++tileIndex;
                if (tileIndex >= tiles.length) {
                    if (level < 0) {
                        EffectPlayer.start(1, 0);
                    } else {
                        EffectPlayer.start(3, level);
                    }
                } else if (tileIndex == 6) {
                    ++tileIndex;
                }
            }
            // A key press after the view settles sets timer to totalDuration, so the next frame's
            // step pushes it over the limit and moves on.
            if (KeyState.isPressed(-2146435072) && timer > stepDuration) {
                timer = totalDuration;
                SoundPlayer.playClick();
            }
        }
        int tile = 0;
        for (int i = 0; i < (tiles.length + 1) / 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                if (tile < tiles.length) {
                    // Each cell is one 854 by 480 view, centred at (0.5 + column - offsetX) widths
                    // across. For example, column 1 with offsetX 1 gives x = 427.
                    float x = 854.0f * (0.5f + j - offsetX);
                    float y = 480.0f * (0.5f + i - offsetY);
                    float width = TextureBank.getWidth(448);
                    float height = TextureBank.getHeight(448);
                    // Texture 448 is stretched to fill a cell exactly, so the half extents checked
                    // below are 427 and 240.
                    float scaleX = 854.0f / width;
                    float scaleY = 480.0f / height;
                    // Cells that overlap the view, even ones only touching its edge, are drawn;
                    // the rest are skipped.
                    if (!(x - 0.5f * scaleX * width > 854.0f) && !(width * (0.5f * scaleX) + x < 0.0f) && !(y - 0.5f * scaleY * height > 480.0f) && !(0.5f * scaleY * height + y < 0.0f)) {
                        SpriteDraw.drawSpriteFull(448, x, y, false, 0.0F, 1.0F, scaleX, scaleY);
                        if (tile >= 0 && tile < tiles.length) {
                            tiles[tile].drawScaled(x, y, 0.0F, 1.0F, tileScale);
                            for (int k = 0; k < sprites.length; ++k) {
                                if (sprites[k] != null && sprites[k].getId() == tile) {
                                    sprites[k].draw(x, y);
                                }
                            }
                        }
                    }
                }
                ++tile;
            }
        }
        GameUtil.drawScaledSprite(403, 8, -2146435072, 810.8f, 45.600002F, 1.0F, 1.5F);
        FrameLimiter.tick();
    }

    /**
     * 读取对应的分格数据并重置状态。
     */
    public static void enter(int index) {
        GraphicsData.loadFrameSet(8);
        level = index;
        EntityFlags.setEnabled(index);
        tileScale = 1.5847422f;
        // tileScale ends as the smaller constant, 1.3292308, and is handed to every MenuEntry.
        tileScale = MathUtil.min(1.5847422f, 1.3292308f);
        // Indexed by index + 1, so index must be from -1 to 5.
        short[] dataIds = {-11209, -16033, -3780, -7907, -28166, -32293, -20040};
        int pos = 0;
        int[] data = BfcFile.readIntArray(dataIds[index + 1]);
        // The data is the tile count, then for each tile its timeline id, an entry count and five
        // ints per entry.
        tileCount = data[pos++];
        cleared = new boolean[tileCount];
        tiles = new Timeline[tileCount];
        sprites = new MenuEntry[tileCount * 3];
        int spriteIndex = 0;
        for (int i = 0; i < tiles.length; ++i) {
            int idIndex = pos++;
            tiles[i] = Timeline.load((short) data[idIndex]);
            tiles[i].loadTextures();
            int entryCount = data[pos++];
            for (int j = 0; j < entryCount; ++j) {
                sprites[spriteIndex++] = new MenuEntry(i, data[pos++], data[pos++], data[pos++], data[pos++], data[pos++], tileScale);
            }
        }
        // The current unitScale is kept so dispose can restore it after this screen uses 1/64.
        savedScale = Sprite.unitScale;
        Sprite.unitScale = 0.015625F;
        // Starting at stepDuration means any positive first step exceeds it, so tile 0 is cleared
        // on the first frame.
        timer = stepDuration;
        tileIndex = 0;
        prevIndex = 0;
        MusicPlayer.playTrack(7);
    }

    /**
     * Needs a prior enter because tiles is dereferenced. Afterwards tiles is null until enter runs
     * again.
     */
    public static void dispose() {
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i].unloadTextures();
        }
        tiles = null;
        Sprite.unitScale = savedScale;
    }

}
