/*
 * Holds a static entry array; clear drops it whatever exceptId is, and getEntries always returns
 * null.
 */
package normal.dk.progressivemedia.data;

public final class ResourceCache
{
    private static ResourceEntry[] entries;
    
    public static void clear(String exceptId)
    {
        entries = (ResourceEntry[]) null;
    }
    
    public static ResourceEntry[] getEntries()
    {
        return null;
    }
}
