package at.welrefen.lindeonline.navigation;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import at.welrefen.lindeonline.R;

/**
 * Basale Klasse für das Erzeugen einer Listenansicht.<br>
 * Sie wird an die korrespondierende View gebunden.
 */
public abstract class Entry {

	/** Titel */
	public String title;
	/**
	 * bind fills item_title only for this default layout. Subclasses with another layout bind
	 * their own views, as ProductEntry does.
	 */
	public int layoutResId = R.layout.toc_item;

	public Entry(String title) {
		this.title = title;
	}

	/**
	 * Reaktion auf Mausklick auf diesen Eintrag.
	 * 
	 * @param parent
	 */
	public abstract void open(Fragment parent);

	/**
	 * Binds this entry to a view.
	 * 
	 * @param view
	 *            The view that is used for displaying this entry.
	 */
	public void bind(View view) {
		// Bind title:
		if (layoutResId == R.layout.toc_item) {
			TextView titleView = (TextView) (view.findViewById(R.id.item_title));
			titleView.setText(title);
		}
	}
}
