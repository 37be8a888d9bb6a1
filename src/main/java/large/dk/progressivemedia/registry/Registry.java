/*
 * Static holder whose clear discards the entry array, ignoring its string argument.
 */
package large.dk.progressivemedia.registry;

public final class Registry
{

    private static ListItem[] entries;

    public static void clear(String s)
    {
        entries = null;
    }

    public static ListItem[] getEntries()
    {
        return null;
    }
}
