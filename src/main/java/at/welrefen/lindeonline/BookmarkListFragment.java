/*
 * Shows the saved bookmarks as a two-line cursor list of page title and note, and lets the user
 * open, edit or delete an entry. loadBookmarks is the one place here that queries NotesTable and
 * swaps the adapter. Activity creation, refresh and both context-menu actions call it after the
 * data changes. Each reload closes the previous adapter's cursor, so the list holds at most one
 * open cursor.
 */
package at.welrefen.lindeonline;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.database.NotesTable;
import at.welrefen.lindeonline.util.DialogButton;

/**
 * Liste mit allen Bookmarks.
 */
public class BookmarkListFragment extends BaseListFragment implements RefreshableFragment {
	private static final String TAG = BookmarkListFragment.class.getSimpleName();
	/**
	 * These column names map in order onto the two text views of two_line_list_item.
	 */
	private static final String[] FROM_COLUMNS = { "pagetitle", "note" };
	private static final int[] TO_VIEW_IDS = { R.id.main_text, R.id.sub_text };

	public final void loadBookmarks() {
		setListTitle(getString(R.string.bookmarks));
		// Muss vor dem Laden der Liste gesetzt werden.
		setEmptyText(getString(R.string.no_bookmarks_available));
		String[] columns = NotesTable.columns;
		// A new cursor is queried on every call, even when nothing has changed.
		Cursor cursor = NotesTable.queryNotes(getActivity(), columns);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.two_line_list_item, cursor, FROM_COLUMNS, TO_VIEW_IDS);
		// Der Cursor der bisherigen Liste wird nicht mehr gebraucht.
		if(getListAdapter() != null) {
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		}
		// On an empty result no adapter is set, so the list shows the empty text set above. The
		// cursor is closed here because no adapter will own it.
		if(adapter.getCount() == 0) {
			cursor.close();
			setListAdapter(null);
		}
		else {
			setListAdapter(adapter);
		}
	}

	@Override
	public final void refresh() {
		loadBookmarks();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadBookmarks();
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = info.position;
		if(item.getItemId() == R.id.edit_bookmark) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.add_bookmark, null);
			final EditText text = (EditText) view.findViewById(R.id.bookmark);
			// The row is read at the long-pressed adapter position, which both context actions
			// use.
			final Cursor selectedBookmark = (Cursor) getListAdapter().getItem(position);
			// Column 4 is read as the current note, so this depends on the column order of
			// NotesTable.columns. The selection then puts the caret after the last character.
			String note = selectedBookmark.getString(4);
			text.setText(note);
			text.setSelection(note.length());
			text.setSingleLine(false);
			text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
			DialogButton saveButton = new DialogButton(R.string.bookmark_button_save, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// The row is looked up again by the captured position when save is pressed.
					// Column 0 holds the row id that updateNote writes to.
					Cursor selected = (Cursor) getListAdapter().getItem(position);
					NotesTable.updateNote(getActivity(), selected.getLong(0), text.getText().toString());
					// Reloading swaps in a fresh cursor, so the list shows the edited note.
					loadBookmarks();
				}
			});
			DialogButton cancelButton = new DialogButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialogFragment dialogFragment = new AlertDialogFragment(R.string.edit_bookmark, null, saveButton, cancelButton, null, view, true);
			((MainActivity) getActivity()).showDialog(dialogFragment);
		}
		else if(item.getItemId() == R.id.delete_bookmark) {
			final Cursor selected = (Cursor) getListAdapter().getItem(position);
			long rowId = selected.getLong(0);
			NotesTable.deleteNote(getActivity(), rowId);
			Toast.makeText(getActivity(), R.string.bookmark_deleted, Toast.LENGTH_LONG).show();
			// The reload drops the cursor that still contains the deleted row and shows the empty
			// text if it was the last bookmark.
			loadBookmarks();
			getActivity().invalidateOptionsMenu();
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.edit_bookmark_menu, menu);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		final Object object = getListView().getItemAtPosition(position);
		if(object instanceof Cursor) {
			Cursor cursor = (Cursor) object;
			// Columns 1 and 2 are read as product id and page name and handed to the activity's
			// contentNavigator.
			final String productId = cursor.getString(1);
			final String pageName = cursor.getString(2);
			((MainActivity) getActivity()).contentNavigator.openPage(productId, pageName);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The context menu is registered in onStart, once the list view exists, so a long press
		// offers edit and delete.
		registerForContextMenu(getListView());
	}
}
