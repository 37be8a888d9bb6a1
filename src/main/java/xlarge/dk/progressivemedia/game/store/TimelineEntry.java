/*
 * Read-only holder for one feed entry. The four getters return the private fields unchanged, and
 * the class has no other behaviour.
 */
package xlarge.dk.progressivemedia.game.store;

/**
 * TimelineEntry — one feed entry: a sprite, a title, a body text and a link.
 */
public final class TimelineEntry {

    private int spriteId;
    private String title;
    private String body;
    private String url;

    public int getSpriteId() {
        return spriteId;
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
