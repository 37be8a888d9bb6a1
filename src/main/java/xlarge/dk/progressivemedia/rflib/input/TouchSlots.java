/*
 * Double-buffers up to five pointers. press, move and release fill pendingSlots from
 * dispatchTouch, and update copies them into slots for TouchController.update to read. Slot i in
 * both arrays is the same pointer, and a pending slot is free while its state is 0.
 */
package xlarge.dk.progressivemedia.rflib.input;

public final class TouchSlots
{
    private static TouchSlot[] pendingSlots = new TouchSlot[5];
    public static TouchSlot[] slots = new TouchSlot[5];

    /**
     * Free slots are skipped, so a released id still matches until update frees its slot.
     */
    private static TouchSlot findSlot(int id)
    {
        for(int i = 0; i < 5; i++)
        {
            if((pendingSlots[i].state != 0) && (pendingSlots[i].id == id))
                return pendingSlots[i];
        }

        return null;
    }

    public static void init()
    {
        for(int i = 0; i < pendingSlots.length; i++)
            pendingSlots[i] = new TouchSlot();

        for(int i = 0; i < slots.length; i++)
            slots[i] = new TouchSlot();
    }

    public static void press(int id, int x, int y)
    {
        TouchSlot slot = findSlot(id);
        if(slot == null)
        {
            // If all five slots are busy, the press is dropped.
            for(int i = 0; i < 5; i++)
            {
                if(pendingSlots[i].state == 0)
                {
                    slot = pendingSlots[i];
                    break;
                }
            }

            if(slot != null)
            {
                slot.id = id;
                slot.x = x;
                slot.y = y;
                slot.dx = 0;
                slot.dy = 0;
                slot.state = 1;
            }
        }
    }

    public static void move(int id, int x, int y)
    {
        TouchSlot slot = findSlot(id);
        if(slot != null)
        {
            // dx and dy accumulate all movement since the last snapshot.
            slot.dx += x - slot.x;
            slot.dy += y - slot.y;
            slot.x = x;
            slot.y = y;
        }
    }

    public static void release(int id, int x, int y)
    {
        TouchSlot slot = findSlot(id);
        if(slot != null)
        {
            slot.dx += x - slot.x;
            slot.dy += y - slot.y;
            slot.x = x;
            slot.y = y;
            // State 4 marks a release that came before any snapshot saw the down, so the down can
            // still be delivered first.
            if(slot.state == 1)
                slot.state = 4;
            else
                slot.state = 3;
        }
    }

    public static void update()
    {
        for(int i = 0; i < 5; i++)
        {
            // A down that the last snapshot reported becomes held (2), and a reported up frees the
            // pending slot. Neither change happens until a snapshot has shown the earlier state.
            switch(slots[i].state)
            {
                case 1:
                    if(pendingSlots[i].state == 1)
                        pendingSlots[i].state = 2;
                    break;

                case 3:
                case 4:
                    if((pendingSlots[i].state == 3) || (pendingSlots[i].state == 4))
                        pendingSlots[i].state = 0;
                    break;
            }

            slots[i].id = pendingSlots[i].id;
            slots[i].x = pendingSlots[i].x;
            slots[i].y = pendingSlots[i].y;
            slots[i].dx = pendingSlots[i].dx;
            slots[i].dy = pendingSlots[i].dy;
            slots[i].state = pendingSlots[i].state;

            // Movement is reset so that the next snapshot holds only the motion since this one.
            if(pendingSlots[i].state != 0)
            {
                pendingSlots[i].dx = 0;
                pendingSlots[i].dy = 0;
            }
        }
    }
}
