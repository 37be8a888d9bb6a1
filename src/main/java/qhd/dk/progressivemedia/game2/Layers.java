/*
 * Owns two Timeline animations loaded from the ids in layerKinds. createLayers loads them and
 * applies each backward, drawLayer draws one at a world point projected through the camera, and
 * destroyLayers applies each forward before dropping them. createLayers must run before
 * setLayerOpacity, drawLayer or resetLayers, which use the array without a null check;
 * destroyLayers does nothing when no layers exist.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.tween.Timeline;

public final class Layers
{
    /******************************************************
     * Private Members
     ******************************************************/
    private static Timeline[] layers;
    private static short[] layerKinds = {(short)-24548, (short)16371};

    /******************************************************
     * Public Methods
     ******************************************************/
    public static void createLayers()
    {
        layers = new Timeline[layerKinds.length];

        for (int i = 0; i < layers.length; i++)
        {
            layers[i] = Timeline.load(layerKinds[i]);
            layers[i].applyBackward();
        }
    }

    public static void setLayerOpacity(float opacity)
    {
        for (int i = 0; i < layers.length; i++)
        {
            // The opacity is truncated to an int before it reaches each timeline, so 0.9 becomes 0
            // and 2.7 becomes 2.
            layers[i].update((int)opacity);
        }
    }

    public static void drawLayer(int y, int worldX, int worldY)
    {
        float screenX, screenY;

        screenX = Camera.worldToScreenXf(worldX, worldY);
        screenY = Camera.worldToScreenYf(worldX, worldY);
        // Timeline 1 is used when y equals LevelLoader.trackedIndex. Every other y uses timeline 0.
        layers[LevelLoader.trackedIndex == y ? 1 : 0].drawAt(screenX, screenY,
			Camera.getAngle(), 1.0f, Camera.zoom);
    }

    public static void destroyLayers()
    {
        if (layers != null)
        {
            for (int i = 0; i < layers.length; i++)
            {
                layers[i].applyForward();
                layers[i] = null;
            }
            layers = null;
        }
    }

    public static void resetLayers()
    {
        for (int i = 0; i < layers.length; i++)
        {
            layers[i].reset(0);
        }
    }
}
