/*
 * Builds the row list for a wrapped adapter, putting a full-format date header before each run of
 * rows that share a date.
 */
package at.welrefen.lindeonline;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Zeigt, bei einem bestimmten Index innerhalb eines anderen Adapters, ein Datum Eintrag vor. */
public class DateSectionAdapter extends DividerListAdapter<Object> {
	private static final String TAG = DateSectionAdapter.class.getSimpleName();
	
	private int dateColumn = -1;
	public DateSectionAdapter(Activity activity, ListAdapter adapter) {
		super(activity, adapter);
		// Column 2 holds the date. It is set before rebuildItems so that populateItems does its
		// work.
		dateColumn = 2;
		rebuildItems(false);
	}

	@Override public final void bindItem(View v, Object item) {
		String text = (String) item;
		((TextView)v).setText(text);
	}
	
	@Override public final void populateItems(ListAdapter adapter, ArrayList<Object> items) {
		if(dateColumn != -1) {
			long currDate = -1;
			for(int i = 0; i < adapter.getCount(); i++) {
				Object object = adapter.getItem(i);
				if(object instanceof Cursor) {
					Cursor c = (Cursor) object;	
					long date = c.getLong(dateColumn);
					if(currDate != date) {
						// Dates are in seconds, hence the factor 1000.
						items.add(DateFormat.getDateInstance(DateFormat.FULL).format(new Date(date * 1000)));
						currDate = date;
					}
				}
				// Adds one null per wrapped row. For example, dates 100, 100, 200 yield header,
				// null, null, header, null.
				items.add(null);
			}
		}
	}
}
