package at.welrefen.lindeonline;

/**
 * A list fragment that reloads its rows from the database when MainActivity asks it to.
 */
public interface RefreshableFragment {

	/** Reloads the rows shown. */
	void refresh();
}
