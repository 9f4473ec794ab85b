/*
 * Binds table-of-contents cursor rows into toc_item rows. Column 1 becomes the title, which is
 * colored as selected when column 0 equals highlightedId.
 */
package at.welrefen.lindeonline.navigation;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import at.welrefen.lindeonline.R;

public final class TocAdapter extends ResourceCursorAdapter {

	/**
	 * A change takes effect only on rows bound afterwards, so callers follow it with
	 * notifyDataSetChanged.
	 */
	public int highlightedId = 0;

	public TocAdapter(Context context, Cursor cursor, int highlightedId) {
		super(context, R.layout.toc_item, cursor);
		this.highlightedId = highlightedId;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView title = (TextView) view.findViewById(R.id.item_title);

		if (cursor.getInt(0) == highlightedId) {
			title.setTextColor(context.getResources().getColor(
					R.color.article_selected));
		} else {
			title.setTextColor(context.getResources().getColor(
					R.color.primary_text));
		}

		title.setText(cursor.getString(1));
	}

}
