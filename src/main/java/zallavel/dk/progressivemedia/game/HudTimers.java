package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.render.FrameSpeed;

/** HUD button timers. {@link #start()} loads the five sprites from id 129 that
    {@link #draw()} uses for the pulsing buttons and the orbiting sprites.
*/
public final class HudTimers {

    /** Value stored by {@link #setPulse}. */
    private static float pulseA = 0;
    /** Time since the pulse of button 131 was restarted. */
    private static float pulseTime   = 0;
    /** Time since key 8 was last pressed. */
    private static float leftPressTime = 0;
    /** Time since key 16 was last pressed. */
    private static float rightPressTime = 0;
    /** Total time; drives the orbit. */
    private static float totalTime   = 0;
    /** Start scale of the button 131 pulse. */
    private static float pulseScale = 1.1f;
    /** Duration of the button 131 pulse. */
    private static float pulseLimit = 400f;
    /** Orbiting sprites shown. */
    private static boolean visible = false;
    /** HUD buttons drawn at all. */
    private static boolean enabled = true;


    /** Restart the pulse of button 131. */
    public static void restartPulse() {
        pulseTime = 0;
    }

    public static void setVisible(boolean v) { visible = v; }

    public static void setPulse(float p) { pulseA = p; }

    /** Per-frame tick: advance all timers; a press of key 8 or 16 restarts its timer. */
    public static void tick()
    {
        // All four timers advance by the same step.
        float dt = FrameSpeed.get();
        pulseTime   += dt;
        leftPressTime += dt;
        rightPressTime   += dt;
        totalTime   += dt;
        // Reset after the increment, so a key pressed this frame reads 0.
        if (KeyState.isPressed(8)) leftPressTime = 0;
        if (KeyState.isPressed(16)) rightPressTime   = 0;
    }

    /** Render the three buttons and, while {@link #visible} is set, the two orbiting sprites. */
    public static void draw()
    {
        final float SPRITE_Y_BOT = 419.5f;
        final float LEFT_CAP   = 93.45f;
        final float RIGHT_CAP = 102.35f;

        if (enabled)
        {
            // Button sprite 131.
            float s = Easing.ease(2, pulseScale, 1f, pulseTime, pulseLimit);
            // The pulse eases the scale from 1.1 to 1 over 400 ms; after pulseTime passes that, the
            // button stays at scale 1.
            GameUtil.drawScaledSprite(131, 0, 1, 793.5f, SPRITE_Y_BOT, s, 3f);

            // Once EntityFlags.ready is set, the hold buttons and the left orbiting sprite are
            // hidden.
            if (!EntityFlags.ready)
            {
                // Hold buttons (sprites 132 and 133).
                float clipL = 1f;
                // A held key grows its button from 1 to 1.3 over the 200 ms after the last press.
                if (KeyState.isHeld(8)) clipL = Easing.ease(2, 1f, 1.3f, leftPressTime, 200f);
                float clipR = 1f;
                if (KeyState.isHeld(16)) clipR = Easing.ease(2, 1f, 1.3f, rightPressTime, 200f);

                GameUtil.drawScaledSprite(132, 0, 8, LEFT_CAP,  SPRITE_Y_BOT, clipL, 2f);
                GameUtil.drawScaledSprite(133, 0, 16, RIGHT_CAP, SPRITE_Y_BOT, clipR, 2f);
            }

            if (visible && !TextScroller.isFinished())
            {
                // The orbit distance is 104 plus 20.4 times cosFraction of the time in seconds;
                // both sprites move diagonally up from their button.
                float orbit = 104f + 20.400002f * MathUtil.cosFraction(totalTime / 1000f);

                if (!EntityFlags.ready)
                {
                    // Orbiting sprite at the left button.
                    SpriteDraw.drawSpriteRotated(195, LEFT_CAP + orbit, SPRITE_Y_BOT - orbit,  0.125f);
                }

                // Orbiting sprite at the right button (opposite direction).
                SpriteDraw.drawSpriteRotated(195, 793.5f - orbit, SPRITE_Y_BOT - orbit, -0.125f);
            }
        }
    }

    /** Load the 5 sprites from id 129 and show the orbit (drives {@link #draw()}). */
    public static void start() {
        TextureBank.ensureLoadedRange(129, 5);
        // Starting pulseTime at pulseLimit skips the pulse, so the button shows at scale 1 until
        // restartPulse.
        pulseTime = pulseLimit;
        visible   = true;
    }

    /** Value stored by {@link #setPulse}. */
    public static float getPulse() { return pulseA; }
}
