/*
 * Feeds a list view from a list of entries that grows through add, where each entry names its own
 * row layout and fills the row itself in bind. getItemViewType maps an entry's layout to its index
 * in LAYOUTS, so the list reuses a row only for an entry with the same layout. getView inflates a
 * new row only when no recycled row is passed in. Item ids are simply list positions.
 */
package at.welrefen.lindeonline.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.welrefen.lindeonline.R;

import java.util.ArrayList;
import java.util.List;

public final class EntryAdapter extends BaseAdapter {

	/** Row layouts of the entries; a recycled view is only handed to an entry of the same layout. */
	private static final int[] LAYOUTS = { R.layout.toc_item, R.layout.product_item, R.layout.category_item };

	private LayoutInflater inflater;
	private List<Entry> entries = new ArrayList<Entry>();

	public EntryAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public final void add(Entry entry) {
		entries.add(entry);
	}

	@Override
	public final int getCount() {
		return entries.size();
	}

	@Override
	public final Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getViewTypeCount() {
		return LAYOUTS.length;
	}

	@Override
	public final int getItemViewType(int position) {
		int layoutResId = entries.get(position).layoutResId;
		for (int i = 0; i < LAYOUTS.length; i++) {
			if (LAYOUTS[i] == layoutResId) return i;
		}
		// A layout missing from LAYOUTS gets this type, so rows of that entry are not kept for
		// reuse by other entries.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final Entry entry = entries.get(position);

		View view = convertView;
		// A recycled row is reused as it is, and bind then writes over its content.
		if (view == null) {
			view = inflater.inflate(entry.layoutResId, null);
		}
		entry.bind(view);

		return view;
	}

}
