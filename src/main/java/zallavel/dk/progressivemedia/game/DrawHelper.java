package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.rflib.texture.TextRenderer;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.render.GraphicsCalls;

/** Render-state setup helper. Owns a persistent brightness setting, so a single call to
    {@link #setColor(int)} sets up the colour that subsequent {@code drawWorldLine}/{@code drawGlow}/
    {@code drawRing} calls reuse.
*/
public final class DrawHelper {

    /** Brightness in percent; 100 leaves colours unchanged. */
    private static int brightness = 100;
    /** Set when the last colour was black; shapes are then padded by 4. */
    private static boolean padded = false;
    /** Horizontal visibility margin around the camera, in world units. */
    private static int marginX = 27983872;
    /** Vertical visibility margin around the camera, in world units. */
    private static int marginY = 0xF00000;

    /** Set the rendered colour from a packed {@code 0xRRGGBB} int. */
    public static void setColor(int rgb)
    {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8)  & 0xFF;
        int b = (rgb >> 0)  & 0xFF;
        setColorRgb(r, g, b);
    }

    /** Core colour setup. Behaviour is split by brightness:
        <pre>
          brightness == 100 → raw 0..255 RGB.
          brightness above 100 → darkened.
          brightness below 100 → blended toward white (negative counts as 0).
        </pre>
    */
    public static void setColorRgb(int r, int g, int b)
    {
        // Only exact black sets padded, which pads later glows, rings and frames by 4.
        padded = r + g + b == 0;                       // all-zero → "shadow" mode.

        if (brightness == 100)
        {
            GraphicsCalls.setColorComponents(r, g, b);
        }
        else
        {
            // Toward white, for example: brightness 50 and r 100 give 155 * 50 / 100 + 100 = 177.
            int a = brightness;
            // Negative brightness counts as 0, which gives full white.
            if (a < 0)   a = 0;
            // Darkening, for example: brightness 150 subtracts 50 % of r, so r 200 becomes 100.
            if (a > 100) GraphicsCalls.setColorComponents(r - (200 - a) * r / 100,                  // above 100 → darken.
                    g - (200 - a) * g / 100,
                    b - (200 - a) * b / 100);
            else        GraphicsCalls.setColorComponents((255 - r) * (100 - a) / 100 + r,         // below 100 → toward white.
                    (255 - g) * (100 - a) / 100 + g,
                    (100 - a) * (255 - b) / 100 + b);
        }
    }

    /** Pass two world points, projected via {@link Camera}, to {@code GraphicsCalls.drawLine}. */
    public static void drawWorldLine(int x1, int y1, int x2, int y2)
    {
        GraphicsCalls.drawLine(
                Camera.worldToScreenX(x1, y1),
                Camera.worldToScreenY(x1, y1),
                Camera.worldToScreenX(x2, y2),
                Camera.worldToScreenY(x2, y2)
        );
    }

    /** Render a glow / shadow at body {@code (x,y)} with half-extent {@code r}.
        Skipped when below the threshold or off-screen. */
    public static void drawGlow(int x, int y, int r)
    {
        // Radii below 0x8000, half a unit in 16.16, are not drawn.
        if (r < 0x8000) return;

        float sx     = Camera.worldToScreenX(x, y);
        float sy     = Camera.worldToScreenY(x, y);
        // Converts the radius from 16.16 world units to pixels using camera scale and zoom.
        float radius = (r / 65536f) * (Camera.scale * Camera.zoomFactor);

        if (padded) radius += 4f;

        // Culls against the 854x480 screen with the radius as margin, so a partly visible glow is
        // still drawn.
        if (sx > -radius && sx < ((854f))  + radius &&
                sy > -radius && sy < ((480f)) + radius)
        {
            // The third argument is the diameter.
            GraphicsCalls.fillCircle(sx, sy, radius + radius);
        }
    }

    /** Fill the quad centred on {@code (x,y)} with the given half extents as two triangles,
        when it lies near the camera and reaches the screen. */
    public static void drawFrame(int x, int y, int hHalf, int vHalf)
    {
        // The margins are 27983872 = 427 * 65536 and 0xF00000 = 240 * 65536, half the screen in
        // 16.16, plus twice the half extents; minX and maxX bound x, minY and maxY bound y.
        int minX = Camera.getFixedX() - (hHalf * 2 + marginX);
        int maxX = Camera.getFixedX() + (hHalf * 2 + marginX);
        int minY = Camera.getFixedY() - (vHalf * 2 + marginY);
        int maxY = Camera.getFixedY() + (vHalf * 2 + marginY);

        if (x >= minX && x <= maxX && y >= minY && y <= maxY)
        {
            // Padding comes after the near-camera test, so it never changes whether the quad is
            // drawn.
            if (padded) { hHalf += 4; vHalf += 4; }
            int iw = 854;                                                  // screen size for the off-screen test
            int ih = 480;
            int x0 = Camera.worldToScreenX(x - hHalf, y - vHalf);
            int y0 = Camera.worldToScreenY(x - hHalf, y - vHalf);
            int x1 = Camera.worldToScreenX(x + hHalf, y - vHalf);
            int y1 = Camera.worldToScreenY(x + hHalf, y - vHalf);
            int x2 = Camera.worldToScreenX(x - hHalf, y + vHalf);
            int y2 = Camera.worldToScreenY(x - hHalf, y + vHalf);
            int x3 = Camera.worldToScreenX(x + hHalf, y + vHalf);
            int y3 = Camera.worldToScreenY(x + hHalf, y + vHalf);
            // The quad is skipped only when both corners on one side lie past the same edge.
            if ((x0 > iw && x2 > iw) || (y0 > ih && y1 > ih) || (x3 < 0 && x1 < 0) || (y3 < 0 && y2 < 0))
                ;                // fully off-screen
            else
            {
                // The two triangles share the edge from corner 1 to corner 2.
                GraphicsCalls.fillTriangle(x2, y2, x0, y0, x1, y1);
                GraphicsCalls.fillTriangle(x1, y1, x3, y3, x2, y2);
            }
        }
    }


    /** Render a circle at body {@code (x,y)} with half-extent {@code r}. */
    public static void drawRing(int x, int y, int r)
    {
        if (r < 0x8000) return;
        float sx  = Camera.worldToScreenX(x, y);
        float sy  = Camera.worldToScreenY(x, y);
        float pr = (r / 65536f) * (Camera.scale * Camera.zoomFactor);

        // Same +4 padding as {@link #drawGlow} in padded mode.
        if (padded) pr += 4f;

        if (sx > -pr && sx < ((854f))  + pr &&
                sy > -pr && sy < ((480f)) + pr)
        {
            // Centre and diameter are truncated to whole pixels.
            TextRenderer.drawCircle((int) sx, (int) sy, (int)(pr + pr));
        }
    }
}
