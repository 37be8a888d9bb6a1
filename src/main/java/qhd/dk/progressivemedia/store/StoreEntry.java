/*
 * Holds one entry as four final fields set by the constructor and returned unchanged by the
 * getters; nothing checks them, so null strings or any image id pass straight through.
 */
package qhd.dk.progressivemedia.store;

/**
 * One news entry: an image sprite (negative for none), a title, a body and the link a tap opens.
 */
public final class StoreEntry {

	private final int imageId;
	private final String title;
	private final String body;
	private final String url;

	public StoreEntry(int imageId, String title, String body, String url) {
		this.imageId = imageId;
		this.title = title;
		this.body = body;
		this.url = url;
	}

	public int getImageId() {
		return imageId;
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
