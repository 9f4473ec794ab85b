package at.welrefen.lindeonline.content;

import android.view.View;

/**
 * Interface, welches die Erzeugung von {@link ContentLoader} ermöglicht.
 * 
 */
public interface PageLoaderFactory {

	/**
	 * Erzeugt einen neuen {@link ContentLoader}, welches für eine gegebene Position in einem Pager zuständig ist.
	 * 
	 * @param position
	 *            Position in dem Pager, auf die sich der erzeugte ContentLoader beziehen soll
	 * @param view
	 *            View an der gegebenen Position
	 * @return ContentLoader, welcher für die gegebene Position erzeugt wurde
	 */
	ContentLoader createLoader(int position, View view);
	
	/**
	 * Entfernt ein {@link ContentLoader} für eine übergebene Position.
	 * 
	 * @param position
	 * 			Position eines {@link ContentLoader}, welcher in diesem Kontext zuständig ist
	 */
	void releaseLoader(int position);

}
