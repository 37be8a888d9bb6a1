/*
 * Interpolates from start to end by the fraction elapsed/total, with type choosing the curve: 0 is
 * linear and 1 to 4 are built from MathUtil.sin and cos. Progress is clamped before the curve is
 * applied.
 */
package normal.dk.progressivemedia.animation;

import normal.util.MathUtil;

public final class Easing
{
    public static float ease(int type, float start, float end, float elapsed, float total)
    {
        float value = end - start;
        
        // This check comes before the start check, so a total of 0 or less always yields end.
        if (elapsed >= total)
        {
            return end;
        }
        
        if (elapsed <= 0.0F)
        {
            return start;
        }
        
        switch (type)
        {
            case 0:
                // With start 0, end 100, elapsed 25 and total 100 this gives 25.
                return (value * elapsed / total) + start;
                
            case 1:
                return (value * (1.0F - MathUtil.cos(0.25F * elapsed / total))) + start;
                
            case 2:
                return (value * MathUtil.sin(0.25F * elapsed / total)) + start;
                
            case 3:
            {
                float x = 0.5F * elapsed / total;
                
                if (x < 0.25F)
                {
                    return (value * (MathUtil.sin(x) / 2.0F)) + start;
                }
                
                return (value * (1.0F - (MathUtil.sin(x) / 2.0F))) + start;
            }
            
            case 4:
                return (value * (0.5F - (MathUtil.sin((0.5F * elapsed / total) + 0.25F) / 2.0F))) + start;
        }
        
        // An unknown type returns -1 rather than a value between start and end.
        return -1.0F;
    }
}
