/*
 * Binds history rows: the title goes in as text, and the date column, in milliseconds, goes in as
 * a formatted date.
 */
package at.welrefen.lindeonline;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class HistoryViewBinder implements SimpleCursorAdapter.ViewBinder {
	private static final String TAG = HistoryViewBinder.class.getSimpleName();
	
	private DateFormat dateFormat;
	
	public HistoryViewBinder(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Any other view id returns false, so SimpleCursorAdapter binds it its default way.
		if (view.getId() == R.id.main_text) {
			((TextView) view).setText(cursor.getString(columnIndex));
		} else if (view.getId() == R.id.sub_text) {
			TextView subText = (TextView) view;
			long date = cursor.getLong(columnIndex);
			// Made visible first because a reused row may have been hidden before. A negative date
			// hides it again.
			subText.setVisibility(View.VISIBLE);
			if(date >= 0)
				subText.setText(dateFormat.format(new Date(date)));
			else
				subText.setVisibility(View.GONE);
		} else
			return false;
		return true;
	}

}
