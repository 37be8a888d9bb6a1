/*
 * Plays a keyframed animation read from AssetArchive. Its timeline of commands sets or tweens
 * fields of SpritePart objects, restacks the parts, or drives AudioManager. create parses the file
 * and preloads sounds. update adds time (ten units per tick), starts the commands whose tick has
 * come, and re-evaluates running tweens held in activeEvents. The draw methods then render the
 * parts in drawOrder. reset rewinds and fast-forwards by calling update, and update calls reset
 * when a looping animation passes its end.
 */
package normal.dk.progressivemedia.animation;

import normal.dk.progressivemedia.rflib.sound.AudioManager;
import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;

public final class SpriteAnimation
{
    /**
     * A flat stream of shorts: 3 per instant command (header, tick, value) and 5 per tween
     * (header, start tick, start value, end tick, end value).
     */
    private short[] frameCommands;
    /**
     * Slots holding indexes into frameCommands of tweens still running; -1 marks a free slot.
     */
    private short[] activeEvents;
    /**
     * Index of the next command not yet started. Commands are reached in stream order, so a
     * command with an earlier tick waits for the ones before it.
     */
    private int cursor;
    private int time;
    private int tick;
    /**
     * Length in ticks; loopLength is the same length in time units.
     */
    private int duration;
    private int loopLength;
    private SpritePart[] parts;
    /**
     * Current stacking of part ids, changed by param-7 commands; drawOrder is copied from it at
     * the end of each update.
     */
    private short[] order;
    private int[] drawOrder;
    private boolean looping;
    /**
     * Time to restart from when looping, in time units.
     */
    private int loopOffset;
    
    public static SpriteAnimation create(short animId)
    {
        SpriteAnimation anim;
        
        // Id -1 yields an empty animation without reading the archive or calling reset.
        if (animId == -1)
        {
            anim = new SpriteAnimation();
            anim.frameCommands = new short[0];
            anim.parts = new SpritePart[0];
            anim.drawOrder = new int[0];
            return anim;
        }
        
        AssetArchive.openFile(animId);
        anim = new SpriteAnimation();
        anim.duration = AssetArchive.readShort();
        // Ten time units per tick, e.g. duration 200 gives loopLength 2000.
        anim.loopLength = anim.duration * 10;
        // Bit 0 of the flag byte turns looping on; the loop offset is only read from the file when
        // it is set.
        anim.looping = (AssetArchive.readUnsignedByte() & 0x01) > 0;
        
        int partCount = AssetArchive.readUnsignedByte();
        anim.order = new short[partCount];
        anim.drawOrder = new int[partCount];
        anim.parts = new SpritePart[partCount];
        
        for (int i = 0; i < partCount; i++)
        {
            anim.parts[i] = new SpritePart();
            anim.order[i] = (short) i;
        }
        
        if (anim.looping)
        {
            // Read in ticks and scaled by 10 into time units.
            anim.loopOffset = (short) AssetArchive.readUnsignedShort4() * 10;
        }
        
        // The first count sizes the tween slot table; the second is the number of shorts in the
        // command stream.
        anim.activeEvents = new short[AssetArchive.readShort()];
        anim.frameCommands = new short[AssetArchive.readShort()];
        
        for (int i = 0; i < anim.frameCommands.length; i++)
        {
            anim.frameCommands[i] = AssetArchive.readShort();
        }
        
        anim.time = 0;
        anim.tick = 0;
        anim.cursor = 0;
        
        for (int i = 0; i < anim.activeEvents.length; i++)
        {
            anim.activeEvents[i] = -1;
        }
        
        int i = 0;
        
        // Preload pass using the same 3/5 stride as update: it loads each sound that an audio
        // command (part 255, param 0) will later play.
        while (i < anim.frameCommands.length)
        {
            if (((anim.frameCommands[i + 0] & 0xF0) >> 4) == 0x0F)
            {
                if (((anim.frameCommands[i + 0] & 0xFF00) >> 8) == 255 && (((anim.frameCommands[i + 0] & 0x0F) >> 0) == 0))
                {
                    AudioManager.load(anim.frameCommands[i + 2]);
                }
                
                i += 3;
            }
            else
            {
                i += 5;
            }
        }
        
        // Runs update(0), which applies every tick-0 command, so parts hold their opening state
        // right after create.
        anim.reset(0);
        return anim;
    }
    
    /**
     * Audio commands: param 0 plays sound value, param 1 stops group value, and other params do
     * nothing.
     */
    private static void applyCommand(int cmdType, int value)
    {
        if (cmdType == 0)
        {
            AudioManager.playDefault(value);
        }
        else if (cmdType == 1)
        {
            AudioManager.stopGroup(value);
        }
    }
    
    /**
     * Visits each instant command that sets a real part's sprite id (param 0, part not 255 or
     * 254). It releases that texture when isForward is true and makes sure it is loaded otherwise.
     */
    private void applyEvents(boolean isForward)
    {
        int i = 0;
        
        while (i < frameCommands.length)
        {
            if (((frameCommands[i + 0] & 0xF0) >> 4) == 0x0F)
            {
                if (((frameCommands[i + 0] & 0x0F) >> 0) == 0)
                {
                    int action = (frameCommands[i + 0] & 0xFF00) >> 8;
                    
                    if (action != 255 && action != 254)
                    {
                        if (isForward)
                        {
                            SpriteStore.releaseTexture(frameCommands[i + 2]);
                        }
                        else
                        {
                            SpriteStore.ensureLoaded(frameCommands[i + 2]);
                        }
                    }
                }
                
                i += 3;
            }
            else
            {
                i += 5;
            }
        }
    }
    
    // Command header: high byte is the part id (255 = audio, 254 = skipped),
    // bits 4-7 the easing type (15 = instant, 3 shorts), bits 0-3 the parameter.
    private boolean executeCommand(int cmdIndex)
    {
        int partId = (frameCommands[cmdIndex + 0] & 0xFF00) >> 8;
        int interpolation = (frameCommands[cmdIndex + 0] & 0xF0) >> 4;
        int param = (frameCommands[cmdIndex + 0] & 0x0F) >> 0;
        
        // Returns false for instant commands and true for tweens. update uses this both to step
        // the cursor by 3 or 5 and to decide whether to keep a tween in a slot.
        if (interpolation == 0x0F)
        {
            if (partId == 255)
            {
                applyCommand(param, frameCommands[cmdIndex + 2]);
            }
            else if (partId != 254)
            {
                // Moves the part by a relative number of places in order, shifting the parts in
                // between; e.g. order [0,1,2,3], part 1 and offset 2 give [0,2,3,1]. A part
                // missing from order is taken as sitting at position 0.
                if (param == 7)
                {
                    int newPos = frameCommands[cmdIndex + 2];
                    int oldPos = 0;
                    
                    for (int i = 0; i < order.length; i++)
                    {
                        if (order[i] == partId)
                        {
                            oldPos = i;
                            break;
                        }
                    }
                    
                    int target = oldPos + newPos;
                    
                    if (newPos < 0)
                    {
                        for (int i = oldPos; i > target; i--)
                        {
                            order[i] = order[i - 1];
                        }
                    }
                    
                    if (newPos > 0)
                    {
                        for (int i = oldPos; i < target; i++)
                        {
                            order[i] = order[i + 1];
                        }
                    }
                    
                    order[target] = (short) partId;
                }
                else if (param == 4)
                {
                    // Multiplied by 40 so that SpritePart's division by 14400 turns a stored 360
                    // into rotation 1.0.
                    parts[partId].setParam(param, (short) (frameCommands[cmdIndex + 2] * 40));
                }
                else
                {
                    parts[partId].setParam(param, frameCommands[cmdIndex + 2]);
                }
            }
            
            return false;
        }
        else
        {
            // All four values are in ticks; the tween ends at the tick stored at index 3.
            int elapsed = tick - frameCommands[cmdIndex + 1];
            int duration = frameCommands[cmdIndex + 3] - frameCommands[cmdIndex + 1];
            int start = frameCommands[cmdIndex + 2];
            int end = frameCommands[cmdIndex + 4];
            
            if (param == 4)
            {
                start *= 40;
                end *= 40;
            }
            
            // Scale params are unsigned 16-bit, so a stored -1 is read as 65535.
            if (param == 3 || param == 9 || param == 10)
            {
                start &= 0xFFFF;
                end &= 0xFFFF;
            }
            
            // Easing clamps elapsed, so once tick reaches the end tick the result is exactly end.
            int value = (int) Easing.ease(interpolation, (float) start, (float) end, (float) elapsed, (float) duration);
            
            if (partId == 255)
            {
                applyCommand(param, value);
            }
            else if (partId != 254)
            {
                // The value is truncated to int and then to short; setParam masks the scale params
                // back to unsigned.
                parts[partId].setParam(param, (short) value);
            }
            
            return true;
        }
    }
    
    /**
     * Draws at 240,160 with no flip, no rotation, full opacity and unit scale.
     */
    public final void drawAll()
    {
        for (int i = 0; i < drawOrder.length; i++)
        {
            parts[drawOrder[i]].draw(240.0F, 160.0F, false, 0.0F, 1.0F, 1.0F, 1.0F);
        }
    }
    
    /**
     * Same as drawWith with no flip and one scale for both axes.
     */
    public final void drawScaled(float x, float y, float rotation, float alpha, float scale)
    {
        for (int i = 0; i < drawOrder.length; i++)
        {
            parts[drawOrder[i]].draw(x, y, false, rotation, alpha, scale, scale);
        }
    }
    
    public final void drawWith(float x, float y, boolean flipX, float rotation, float alpha, float scaleX, float scaleY)
    {
        for (int i = 0; i < drawOrder.length; i++)
        {
            parts[drawOrder[i]].draw(x, y, flipX, rotation, alpha, scaleX, scaleY);
        }
    }
    
    /**
     * Once tick has reached duration this returns true without advancing, so a finished
     * non-looping animation holds its last frame.
     */
    public final boolean update(int deltaTime)
    {
        if (tick >= duration)
        {
            return true;
        }
        
        time += deltaTime;
        tick = time / 10;
        
        // Time past the end carries over: loopLength 1000, loopOffset 200 and time 1030 give
        // reset(230), which replays to tick 23. Returns false because the animation has restarted.
        if (looping && tick >= duration)
        {
            reset(loopOffset + time - loopLength);
            return false;
        }
        
        // Tweens started in earlier updates are re-evaluated at the new tick. Each is freed once
        // tick reaches its end tick, after its final value is applied.
        for (int i = 0; i < activeEvents.length; i++)
        {
            if (activeEvents[i] >= 0)
            {
                executeCommand(activeEvents[i]);
                
                if (tick >= frameCommands[activeEvents[i] + 3])
                {
                    activeEvents[i] = -1;
                }
            }
        }
        
        // Starts every command whose tick has come, even when several fall inside one large
        // deltaTime. A tween that hasn't ended takes the first free slot; if no slot is free, it
        // is applied only this once.
        while (cursor < frameCommands.length && tick >= frameCommands[cursor + 1])
        {
            if (executeCommand(cursor))
            {
                if (tick < frameCommands[cursor + 3])
                {
                    for (int i = 0; i < activeEvents.length; i++)
                    {
                        if (activeEvents[i] == -1)
                        {
                            activeEvents[i] = (short) cursor;
                            break;
                        }
                    }
                }
                
                cursor += 5;
            }
            else
            {
                cursor += 3;
            }
        }
        
        // Fills drawOrder with the part ids in order.
        for (int i = 0; i < drawOrder.length; i++)
        {
            drawOrder[i] = order[i];
        }
        
        // True on the update that reaches the end; later calls return true at the entry check.
        return tick >= duration;
    }
    
    public final int getTime()
    {
        return time;
    }
    
    /**
     * Rewinds to tick 0, with every part at its defaults and order back to identity. It then
     * fast-forwards by calling update with initialTime wrapped by loopLength, so any start time
     * maps into one loop.
     */
    public final void reset(int initialTime)
    {
        time = 0;
        tick = 0;
        cursor = 0;
        
        for (int i = 0; i < parts.length; i++)
        {
            parts[i].reset();
            order[i] = (short) i;
        }
        
        for (int i = 0; i < activeEvents.length; i++)
        {
            activeEvents[i] = -1;
        }
        
        update(initialTime % loopLength);
    }
    
    public final void applyForward()
    {
        applyEvents(true);
    }
    
    public final void applyBackward()
    {
        applyEvents(false);
    }
    
    /**
     * Union of the parts' x, y, width, height rectangles; with no parts the result is all zeros.
     */
    public final int[] getBounds()
    {
        int[] bounds = new int[4];
        
        for (int i = 0; i < 4; i++)
        {
            bounds[i] = 0;
        }
        
        for (int i = 0; i < parts.length; i++)
        {
            int[] partBounds = parts[i].getBounds();
            
            if (i == 0)
            {
                bounds = partBounds;
            }
            else
            {
                // Extending left or up moves the origin and widens the box by the same amount, so
                // its far edge stays put.
                if (partBounds[0] < bounds[0])
                {
                    bounds[2] += bounds[0] - partBounds[0];
                    bounds[0] = partBounds[0];
                }
                
                if (partBounds[1] < bounds[1])
                {
                    bounds[3] += bounds[1] - partBounds[1];
                    bounds[1] = partBounds[1];
                }
                
                // E.g. box {0,0,10,10} and part {5,5,10,10}: right is 15 - 10 = 5, so the width
                // becomes 15.
                int right = partBounds[0] + partBounds[2] - (bounds[0] + bounds[2]);
                
                if (right > 0)
                {
                    bounds[2] = right + bounds[2];
                }
                
                int bottom = partBounds[1] + partBounds[3] - (bounds[1] + bounds[3]);
                
                if (bottom > 0)
                {
                    bounds[3] = bottom + bounds[3];
                }
            }
        }
        
        return bounds;
    }
}
