/*
 * Plays one randomly chosen SpriteAnimation track as a transition. load builds the tracks and must
 * run before start. start resets a track and records a screen position, and update advances it by
 * Gauge speed each frame. At 500 elapsed units update calls SceneManager.setScene with that
 * position and returns true for the last time; it then returns false while the track plays on to
 * 1000. After that the track is dropped and draw stops drawing.
 */
package normal.dk.progressivemedia.effects;

import normal.util.Gauge;
import normal.util.Random;
import normal.dk.progressivemedia.animation.SpriteAnimation;
import normal.dk.progressivemedia.rflib.timing.SceneManager;

public final class Timeline
{
    private static SpriteAnimation[] tracks;
    private static SpriteAnimation currentTrack;
    private static boolean active;
    private static int elapsed;
    private static int screenX;
    private static int screenY;

    public static void start(int x, int y)
    {
        int trackIndex = Random.nextInt(tracks.length);
        screenX = x;
        screenY = y;
        elapsed = 0;
        active = true;
        currentTrack = tracks[trackIndex % tracks.length];
        currentTrack.reset(0);
    }

    // Switches the scene at the halfway mark and finishes the track at 1000
    public static boolean update()
    {
        boolean result;

        if (currentTrack == null)
        {
            result = false;
        }
        else
        {
            int dt = (int)Gauge.getSpeed();

            // With elapsed at 480 and dt at 40, the track advances only 20 so it stops exactly at
            // the halfway mark, and setScene runs once because active then turns false.
            if (active && elapsed + dt >= 500)
            {
                currentTrack.update(500 - elapsed);
                active = false;
                elapsed = 500;
                SceneManager.setScene(screenX, screenY);
                result = true;
            }
            else
            {
                currentTrack.update(dt);

                if ((elapsed += dt) >= 1000)
                {
                    currentTrack = null;
                }

                result = active;
            }
        }

        return result;
    }

    public static void draw()
    {
        if (currentTrack != null)
        {
            currentTrack.drawAll();
        }
    }

    public static void load()
    {
        short[] ids = {-5340};
        tracks = new SpriteAnimation[ids.length];

        for (int i = 0; i < tracks.length; ++i)
        {
            tracks[i] = SpriteAnimation.create(ids[i]);
            tracks[i].applyBackward();
        }
    }
}
