/*
 * Gives read access to the four values of one entry through getters only. The class has no
 * setters, so callers can't change an entry.
 */
package normal.dk.progressivemedia.data;

/**
 * One promotion card: an icon sprite, a title, a description and the link a tap opens.
 */
public final class ResourceEntry
{
    private int icon;
    private String title;
    private String description;
    private String url;
    
    public int getIcon()
    {
        return icon;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public String getUrl()
    {
        return url;
    }
}
