package at.welrefen.lindeonline;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public abstract class BaseListFragment extends ListFragment {
	
	/**
	 * Needs the fragment view, so this may only be called after onCreateView.
	 */
	public final void setListTitle(String text) {
		((TextView) getView().findViewById(R.id.list_title)).setText(text);
		getView().findViewById(R.id.list_title).setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.default_list_layout, container, false);
	}

	/**
	 * Writes into the layout's own android.R.id.empty view, which must already exist.
	 */
	@Override
	public void setEmptyText(CharSequence text) {
		((TextView)getView().findViewById(android.R.id.empty)).setText(text);
	}
	
	/**
	 * Colors the clicked row and resets the rest. Child views start at the first visible row.
	 * getChildAt returns null for indexes with no child view, and those are skipped.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int item = 0;
		// Liste durchlaufen und den gewählten Text hervorheben
		while (item < getListAdapter().getCount()) {
			if( !(getListView().getChildAt(item) == null) && !(getListView().getChildAt(item).findViewById(R.id.main_text) == null)) {
				TextView listItemTextView = (TextView) getListView().getChildAt(item).findViewById(R.id.main_text);
				if (listItemTextView != null) {
					if (!(item + getListView().getFirstVisiblePosition() == position))
						listItemTextView.setTextColor(getResources().getColor(R.color.primary_text));
					else
						listItemTextView.setTextColor(getResources().getColor(R.color.article_selected));
					}
			}
			item++;
		}
	}
}
