/*
 * Immutable value object for one entry in a list of links. The constructor sets all four fields,
 * and the getters only return them.
 */
package large.dk.progressivemedia.registry;

/**
 * One link entry: an icon sprite (negative for none), a title, a description and the URL a tap
 * opens.
 */
public final class ListItem
{
    private final int iconId;
    private final String title;
    private final String description;
    private final String url;

    /**
     * All fields are final, so an entry can't be changed after it is made.
     */
    public ListItem(int iconId, String title, String description, String url)
    {
        this.iconId = iconId;
        this.title = title;
        this.description = description;
        this.url = url;
    }

    public int getIconId()
    {
        return iconId;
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
