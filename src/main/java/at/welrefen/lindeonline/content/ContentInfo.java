/*
 * Immutable value describing one loaded page: scroll position, note id, product id, guid, anchor,
 * title and product name. Instances come only from Builder.build(). toBuilder() copies every field
 * into a new Builder, so callers can change a few fields and build a fresh instance. equals and
 * hashCode use all seven fields with null-safe string checks, so two infos for the same page state
 * compare equal and hash alike.
 */
package at.welrefen.lindeonline.content;

/**
 * Standard-Informationen zu einem Inhalt.
 * 
 */
public final class ContentInfo {

	/** Position in der Seite, um wiederhergestellt zu werden. */
	public final long position;

	/** DB-id des Notizcontainers der Seite. */
	public final long noteId;

	/** ProductId des Produktes, dessen Seite geladen wurde. */
	public final String productId;

	/** PageName der Seite, die geladen wurde (Guid bei Artikeln). */
	public final String guid;

	/** Anker des Produktes, an dessen Position gescrollt werden soll (null falls nicht benötigt). */
	public final String anchor;

	/** Titel des Artikels. */
	public final String title;

	/** Produktname des Artikels. */
	public final String productName;

	
	/**
	 * The no-argument constructor is private and throws, so building through Builder is the only
	 * way to get an instance.
	 */
	private ContentInfo() {
		throw new AssertionError("ContentInfo needs to be initialized");
	}
	
	private ContentInfo(Builder builder) {
		this.position = builder.position;
		this.noteId = builder.noteId;
		this.productId = builder.productId;
		this.guid = builder.guid;
		this.anchor = builder.anchor;
		this.title = builder.title;
		this.productName = builder.productName;
	}
	
	public final Builder toBuilder() {
		return new Builder(this);
	}
	
	public static final class Builder {

		/**
		 * Builder fields are package-private, so only classes in this package set them directly;
		 * unset fields keep Java defaults, 0 for the longs and null for the strings.
		 */
		long position;

		long noteId;

		String productId;

		String guid;

		String anchor;

		String title;

		String productName;
		
		public Builder() {}
		
		/**
		 * Used by toBuilder(); copies every field, so build() on an unchanged copy yields an
		 * instance equal to the source.
		 */
		private Builder(ContentInfo info) {
			this.position = info.position;
			this.noteId = info.noteId;
			this.productId = info.productId;
			this.guid = info.guid;
			this.anchor = info.anchor;
			this.title = info.title;
			this.productName = info.productName;
		}
		
		public final ContentInfo build() {
			return new ContentInfo(this);
		}
		
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContentInfo other = (ContentInfo) obj;
		// Strings are compared null-safely: two nulls match, while a null and a non-null never do.
		if (anchor == null) {
			if (other.anchor != null)
				return false;
		} else if (!anchor.equals(other.anchor))
			return false;
		if (noteId != other.noteId)
			return false;
		if (productName == null) {
			if (other.productName != null)
				return false;
		} else if (!productName.equals(other.productName))
			return false;
		if (position != other.position)
			return false;
		if (guid == null) {
			if (other.guid != null)
				return false;
		} else if (!guid.equals(other.guid))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((anchor == null) ? 0 : anchor.hashCode());
		// Folds the 64-bit long into an int by XORing its high and low halves; noteId 1 gives 1,
		// while 0x100000001 gives 0.
		result = prime * result + (int) (noteId ^ (noteId >>> 32));
		result = prime * result + ((productName == null) ? 0 : productName.hashCode());
		result = prime * result + (int) (position ^ (position >>> 32));
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		return result;
	}

}
