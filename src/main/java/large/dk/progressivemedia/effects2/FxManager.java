package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.scene.Camera;
import large.dk.progressivemedia.timeline.Timeline;

/**
 * FxManager — owns the two effect timelines and draws one of them at a
 * world position converted to screen coordinates.
 */
public final class FxManager
{
    // ── Constants ────────────────────────────────────────────────────

    /** Resource ids of the two effect timelines */
    private static short[] effectIds = { -24548, 16371 };

    // ── State ────────────────────────────────────────────────────────

    private static Timeline[] effects;

    // ── Public API ───────────────────────────────────────────────────

    public static void init()
    {
        // Slot 1 is the effect spawnAt uses for the last tile index, so effectIds needs at least
        // two entries.
        effects = new Timeline[effectIds.length];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = Timeline.load(effectIds[i]);
            effects[i].ensureTextures();
        }
    }

    /**
     * Advance all effect timelines.
     */
    public static void update(float dt)
    {
        for (int i = 0; i < effects.length; i++) {
            // dt is cut to a whole number, so a dt below 1 advances nothing and 2.9 advances 2.
            effects[i].advance((int) dt);
        }
    }

    /**
     * Draw an effect at the given world position.
     */
    public static void spawnAt(int index, int posX, int posY)
    {
        // Convert world coords to screen
        float screenX = Camera.worldToScreenXExact(posX, posY);
        float screenY = Camera.worldToScreenYExact(posX, posY);

        // Second effect for the last tile index, first effect otherwise
        int effectIndex = (Config.lastTileIndex == index) ? 1 : 0;

        // Draw at camera angle and scale in screen-space coords
        effects[effectIndex].draw(screenX, screenY,
            Camera.getAngle(), 1.0f, Camera.scale);
    }

    public static void release()
    {
        // The null check lets release run before init, or run a second time.
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                effects[i].releaseTextures();
                effects[i] = null;
            }
            effects = null;
        }
    }

    public static void reset()
    {
        // reset must run between init and release, because release leaves effects null.
        for (int i = 0; i < effects.length; i++) {
            effects[i].restart(0);
        }
    }
}
