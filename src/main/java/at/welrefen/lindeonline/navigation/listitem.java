package at.welrefen.lindeonline.navigation;

/**
 * One table-of-contents row as read by TocFragment: entry id, page id, parent entry id, anchor
 * and title.
 */
final class listitem {
	final int id;
	final int pageId;
	final int parent;
	final String anchor;
	final String title;

	listitem(int id, int pageId, int parent, String anchor, String title) {
		this.id = id;
		this.pageId = pageId;
		this.parent = parent;
		this.anchor = anchor;
		this.title = title;
	}
}
