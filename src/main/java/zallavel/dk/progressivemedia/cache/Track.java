/*
 * Read-only holder for one news-feed card. Its getters return the icon sprite number, the title,
 * the body text and the link, and nothing in it changes them.
 */
package zallavel.dk.progressivemedia.cache;

/**
 * One news-feed card: an icon sprite (negative for none), a title, a body and the link a tap opens.
 */
public final class Track
{
  private int icon;
  private String title;
  private String body;
  private String url;

  public int getIcon() {
    return icon;
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }

  public String getUrl() {
    return url;
  }
}
