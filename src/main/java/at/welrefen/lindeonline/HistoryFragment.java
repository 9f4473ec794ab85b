/*
 * Shows the visited pages from the history table with their title and formatted date, and opens a
 * page on click. loadHistory swaps in a fresh cursor adapter on creation, on refresh, and after
 * the history is cleared from the options menu. Opening a page sets skipReload, so the next
 * loadHistory call is skipped; the flag then resets.
 */
package at.welrefen.lindeonline;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import at.welrefen.lindeonline.database.HistoryTable;
import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.util.DialogButton;
import at.welrefen.lindeonline.util.DismissClickListener;

import java.text.DateFormat;

public class HistoryFragment extends BaseListFragment implements RefreshableFragment {
	private static final String TAG = HistoryFragment.class.getSimpleName();

	/**
	 * Bound by position to viewIds: pagetitle goes to main_text and date goes to sub_text.
	 */
	private static final String[] columns = new String[] {"pagetitle", "date"};
	private static final int[] viewIds = new int[] {R.id.main_text, R.id.sub_text};

	private boolean skipReload = false;

	public final void loadHistory() {
		if (!skipReload) {
			setListTitle(getString(R.string.navigation_history));
			setEmptyText(getString(R.string.no_history_available));
			// The adapter holds the new cursor. That cursor is closed here when it is empty, or
			// later when a newer list replaces it.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.two_line_list_item, HistoryTable.queryHistory(getActivity(),HistoryTable.columns), columns, viewIds);

			// The cursor of the list shown so far is no longer needed.
			if (getListAdapter() != null)
				((SimpleCursorAdapter) getListAdapter()).getCursor().close();
			// With no rows the cursor is closed at once and the list gets no adapter, so
			// onCreateOptionsMenu offers no delete entry.
			if (adapter.getCount() == 0) {
				adapter.getCursor().close();
				setListAdapter(null);
			} else {
				// Full date with short time, used by HistoryViewBinder for the date column.
				DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
				adapter.setViewBinder(new HistoryViewBinder(dateFormat));
				setListAdapter(adapter);
			}
		}
		// Reset on every call, so one skip covers only one call.
		skipReload = false;
	}

	@Override
	public final void refresh() {
		loadHistory();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadHistory();
		setHasOptionsMenu(true);

	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The delete-all entry appears only while the list has rows.
		if (getListAdapter() != null && getListAdapter().getCount() > 0)
			inflater.inflate(R.menu.delete_history_complete, menu);
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        Object object = getListView().getItemAtPosition(position);
        
        if(object instanceof Cursor) {
        	Cursor cursor = (Cursor) object;
        	// Reads column 1 as the product id and column 2 as the page name of the clicked row.
        	String productId = cursor.getString(1);
        	String pageName = cursor.getString(2);

        	// Keeps the next loadHistory call from rebuilding the list while the page is opened.
        	skipReload = true;
        	((MainActivity) getActivity()).contentNavigator.openPage(productId, pageName);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_delete_history) {
			AlertDialogFragment dialog = new AlertDialogFragment(
					R.string.clear_history_complete,
					null,
					
					new DialogButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							HistoryTable.clearHistory(getActivity());
							loadHistory();
							// Rebuilds the menu so the delete entry goes away once the list is
							// empty.
							getActivity().invalidateOptionsMenu();
						}
					}),
					new DialogButton(R.string.cancel, new DismissClickListener()),
					null, null, true
			);
			((MainActivity) getActivity()).showDialog(dialog);
		}
		return super.onOptionsItemSelected(item);
	}

}
