/*
 * Runs one shot body held in BodyState slot selectedSlot. launchShot spawns it beside a unit after
 * a 6600 cooldown, and updateCharge fires it 4290 after launch by pinning it in place and growing
 * its radius until clearCharge removes it. The draw methods show the aim sprite and the blinking
 * shot. Times are compared with GameScreen.elapsedTime, and tickCount, advanced by updateCharge,
 * drives the sprite frame animation.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.effect.ParticlePool;
import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.GameScreen;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.MathUtil;
import qhd.game.Renderer;
import qhd.game.FrameTimeClamp;

public final class Player
{
    /******************************************************
     * Private Members
     ******************************************************/
    private static int selectedSlot;  /* Body slot used by the charge */
    private static int lastX;           /* Locked world X while charging */
    private static int lastY;           /* Locked world Y while charging */
    private static int tickCount;   /* Animation tick counter */
    private static int nextCheckTime = -10000; /* Last shot timestamp */
    private static int nextShotTime = -1;      /* Next blink time */
    private static boolean aimFlag = false;     /* Blink toggle */
    private static int chargeTimer = 0;
    private static int[] spriteFramesA = {38, 39, 40, 39};
    private static int[] spriteFramesB = {35, 36, 37};

    /******************************************************
     * Public Methods
     ******************************************************/
    public static void resetSelectedSlot()
    {
        // Slot 9 is the default, and updateCharge, drawCharge and clearCharge all index BodyState
        // with it.
        selectedSlot = 9;
    }

    public static void launchShot(int unit, int dir)
    {
        // The starting value -10000 lets the first shot through once elapsedTime exceeds -3400.
        // After that, a new shot needs more than 6600 since the last one.
        if (nextCheckTime + 6600 < GameScreen.elapsedTime)
        {
            tickCount = 0;
            nextCheckTime = GameScreen.elapsedTime;
            // The first blink in drawCharge is due 1072 after launch.
            nextShotTime = GameScreen.elapsedTime + 1072;
            aimFlag = false;
            BodyState.spawn(selectedSlot, BodyState.posX[unit] + 20 * 65536 * dir,
				BodyState.posY[unit], 10 * 65536, 15, 71, 0,
				true, 0, -1);
			BodyState.posX[selectedSlot] += GameMath.scaleByTime(3*65536) * dir;
        }
    }

    public static void drawAim(int worldX, int worldY, boolean highlight)
    {
        float screenX, screenY, angle;

        screenX = Camera.worldToScreenXf(worldX, worldY);
        screenY = Camera.worldToScreenYf(worldX, worldY);
        angle = Camera.getAngle();
        if (highlight)
        {
            Renderer.drawSprite(34, screenX, screenY,
				false, angle, 1.0f, Camera.zoom);
        }
        else
        {
            Renderer.drawSprite(33, screenX, screenY,
				false, angle, 1.0f, Camera.zoom);
        }

        if (nextCheckTime + 6600 > GameScreen.elapsedTime)
        {
            int frame;

            // Within the cooldown, frames 35 to 37 play once at 100 ticks each and then hold on
            // 37, so tickCount 250 gives index 2. After it, frames 38, 39, 40, 39 loop, so 250
            // gives 40 and 350 gives 39.
            frame = MathUtil.min(spriteFramesB.length - 1,
							   tickCount / 100);
            Renderer.drawSprite(spriteFramesB[frame], screenX, screenY,
				false, angle, 1.0f, Camera.zoom);
        }
        else
        {
            int frame;

            frame = (tickCount / 100)
					% spriteFramesA.length;
            Renderer.drawSprite(spriteFramesA[frame], screenX, screenY,
				false, angle, 1.0f, Camera.zoom);
        }
    }

    public static boolean isSelected(int slot)
    {
        return selectedSlot == slot;
    }

    public static void clearCharge()
    {
        chargeTimer = 0;
        BodyState.active[selectedSlot] = false;
        BodyState.posX[selectedSlot] = -200 * 65536;
    }

    public static void updateCharge()
    {
        tickCount = (int) (tickCount + FrameTimeClamp.get());

        /* Trigger the shot after the charging window expires */
        if (BodyState.active[selectedSlot] && chargeTimer == 0 &&
			GameScreen.elapsedTime > nextCheckTime + 4290)
        {
            lastX = BodyState.posX[selectedSlot];
            lastY = BodyState.posY[selectedSlot];
            chargeTimer = 165;
            BodyState.scale[selectedSlot] = 30 * 400;
            SoundEffects.playMid(lastX, lastY);

            ParticlePool.spawn(15, lastX, lastY,
				1.2f);
            ParticlePool.spawn(14, lastX, lastY,
				1.2f);
            ParticlePool.spawn(10, lastX, lastY,
				1.2f);
        }

        if (chargeTimer > 0)
        {
            BodyState.posX[selectedSlot] = lastX;
            BodyState.posY[selectedSlot] = lastY;
            BodyState.prevX[selectedSlot] = lastX;
            BodyState.prevY[selectedSlot] = lastY;

            // The frame time is truncated before subtracting. At 16.7 per frame, 165 lasts 11
            // updates, growing the radius by 15.0 on the first 10 and clearing on the 11th.
            chargeTimer -= (int) FrameTimeClamp.get();

            if (chargeTimer > 0)
            {
				BodyState.radius[selectedSlot] +=  15 * 65536;
            }
            else
            {
                clearCharge();
            }
        }
    }

    public static void enableInput()
    {
        // The sprites this class draws use ids 32 to 40.
        TextureManager.loadRange(32, 9);
    }

    public static void disableInput()
    {
        TextureManager.unloadRange(32, 9);
    }

    public static boolean isCharging()
    {
        return BodyState.active[selectedSlot] && chargeTimer > 0;
    }

    public static void drawCharge()
    {
        // Drawn only while the body is active and the charge has not started, that is, during the
        // wait after launch.
        if (BodyState.active[selectedSlot] && chargeTimer <= 0)
        {
            float scale, angle;

            // angle is the screen diameter over 44 and is passed, times Camera.zoom, as the final
            // drawSprite argument.
            angle = Camera.toScreenScale(BodyState.radius[selectedSlot]
				* 2 ) / 44.0f;
            if (nextCheckTime == -1 || GameScreen.elapsedTime <= nextShotTime)
            {
                scale = 1.0f;
            }
            else
            {
                aimFlag = !aimFlag;
                if (aimFlag)
                    scale = 0.5f;
                else
                    scale = 1.0f;

                /* Blink interval shrinks as the trigger time approaches */
                nextShotTime = GameScreen.elapsedTime
							   + (nextCheckTime + 4290 -
								  GameScreen.elapsedTime) / 4;

                if (aimFlag)
                    angle *= 1.3f;
            }

            int x = BodyState.posX[selectedSlot];
            int y = BodyState.posY[selectedSlot];
            Renderer.drawSprite(32, Camera.worldToScreenXf(x, y),
				Camera.worldToScreenYf(x, y), false,
				BodyState.spin[selectedSlot], scale,
				angle * Camera.zoom);
        }
    }
}
