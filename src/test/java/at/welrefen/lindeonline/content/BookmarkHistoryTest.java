/*
 * These tests exercise bookmarks with notes and the reading history through the app's own entry
 * points: the page menu, the bookmark and history fragments and their dialogs. Each test starts
 * from the state that ContentTestSupport builds, which is a logged-in user with the products it
 * names installed. Each step runs the action and then idles the main looper so that posted work
 * finishes. Results are checked in three places: toasts, list rows that are forced through measure
 * and layout, and rows read straight from NotesTable and HistoryTable. Pages are opened one
 * looper-second apart so that their history timestamps differ.
 */
package at.welrefen.lindeonline.content;

import static at.welrefen.lindeonline.content.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.welrefen.lindeonline.BookmarkListFragment;
import at.welrefen.lindeonline.HistoryFragment;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.TestEnv;
import at.welrefen.lindeonline.database.HistoryTable;
import at.welrefen.lindeonline.database.NotesTable;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks with notes, and the reading history. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkHistoryTest {

	/**
	 * Runs after every test, also when it fails, so the next test's application does not start
	 * while work from this one is still pending.
	 */
	@After
	public void settle() throws InterruptedException {
		TestEnv.settle();
	}

	/**
	 * Opens a page of product "7" with an empty anchor, as the table of contents would, then idles
	 * so that the page load and its history entry are done before the caller asserts.
	 */
	private static void open(MainActivity main, String page) {
		// a second passes between pages, so the history tells them apart by date
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.contentNavigator.openProductPage("7", page, "", null, false);
		idle();
	}

	/** Opens the page menu's bookmark dialog, types the note and presses the given button. */
	private static void bookmarkDialog(MainActivity main, String note, int button) {
		// select fails the test if the bookmark item is not offered, and latestDialog relies on
		// this selection having shown the bookmark dialog. A null note leaves the field as the
		// dialog filled it, which is how the Delete path reuses this helper.
		select(main, R.id.action_bookmark);
		AlertDialog dialog = latestDialog();
		if (note != null)
			((EditText) dialog.findViewById(R.id.bookmark)).setText(note);
		// The idle lets the save or delete and its toast run before the caller checks them.
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Returns a cursor over all notes with every NotesTable column. The tests read column 2 as the
	 * page name and column 4 as the note text.
	 */
	private static Cursor notes(MainActivity main) {
		return NotesTable.queryNotes(main, NotesTable.columns);
	}

	/**
	 * A ListView creates child rows only when it is laid out. Without measure and layout,
	 * getChildCount would be 0 and the result empty. With a 5000-pixel height the few rows in
	 * these tests all get views. Each row becomes "main text | sub text", for example "Fristen |
	 * Frist prüfen".
	 */
	private static List<String> rowTexts(ListView list) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 5000);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			texts.add(((TextView) row.findViewById(R.id.main_text)).getText() + " | " + ((TextView) row.findViewById(R.id.sub_text)).getText());
		}
		return texts;
	}

	/**
	 * Builds a menu item that carries the row view and the adapter position a long-press on the
	 * list would supply, so onContextItemSelected can be called without opening a real context
	 * menu.
	 */
	private static RoboMenuItem contextItem(int id, final View row, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, position, 0);
			}
		};
	}

	/** A bookmark with a note from the page menu shows in the bookmark list and opens its page. */
	@Test
	public void bookmarkWithNoteIsListedAndOpensItsPage() throws Exception {
		// Logs in, installs product "7" and opens the main screen.
		MainActivity main = mainWith("7");
		open(main, "fristen");

		bookmarkDialog(main, "Frist prüfen", DialogInterface.BUTTON_POSITIVE);

		// Once the page has a note, the bookmark item's title changes from "add" to "edit".
		assertEquals(main.getString(R.string.toast_bookmark_created), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.edit_bookmark), contentMenu(main).findItem(R.id.action_bookmark).getTitle().toString());
		main.navigator.showBookmarks();
		idle();
		BookmarkListFragment bookmarks = (BookmarkListFragment) main.fragmentStack.getTopFragment();
		// The main text is the page title and the sub text is the note.
		assertEquals(List.of("Fristen | Frist prüfen"), rowTexts(bookmarks.getListView()));

		// Tapping the only row replaces the bookmark list with the content view showing the
		// bookmarked page.
		shadowOf(bookmarks.getListView()).performItemClick(0);
		idle();
		assertTrue(main.fragmentStack.getTopFragment() instanceof ContentViewFragment);
		assertEquals("fristen", current(main).info.guid);
	}

	@Test
	public void bookmarkIsEditedAndDeletedFromPageMenu() throws Exception {
		MainActivity main = mainWith("7");
		open(main, "fristen");
		bookmarkDialog(main, "Frist prüfen", DialogInterface.BUTTON_POSITIVE);

		// A second selection on the same page opens the dialog prefilled with the stored note.
		select(main, R.id.action_bookmark);
		AlertDialog dialog = latestDialog();
		assertEquals("Frist prüfen", ((EditText) dialog.findViewById(R.id.bookmark)).getText().toString());
		((EditText) dialog.findViewById(R.id.bookmark)).setText("Frist bis Montag");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Saving an existing bookmark gives the "saved" toast rather than "created", and the count
		// stays at 1, so the note is updated and not added a second time.
		assertEquals(main.getString(R.string.toast_bookmark_saved), ShadowToast.getTextOfLatestToast());
		Cursor notes = notes(main);
		assertEquals(1, notes.getCount());
		notes.moveToFirst();
		assertEquals("Frist bis Montag", notes.getString(4));
		notes.close();

		bookmarkDialog(main, null, DialogInterface.BUTTON_NEGATIVE); // Delete
		assertEquals(main.getString(R.string.bookmark_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, notes(main).getCount());
		// With the note gone, the page menu offers "add" again.
		assertEquals(main.getString(R.string.add_bookmark), contentMenu(main).findItem(R.id.action_bookmark).getTitle().toString());
	}

	@Test
	public void bookmarkListContextMenuEditsAndDeletes() throws Exception {
		MainActivity main = mainWith("7");
		open(main, "fristen");
		bookmarkDialog(main, "Frist prüfen", DialogInterface.BUTTON_POSITIVE);
		main.navigator.showBookmarks();
		idle();
		BookmarkListFragment bookmarks = (BookmarkListFragment) main.fragmentStack.getTopFragment();
		ListView list = bookmarks.getListView();
		// Called only for its layout, so that getChildAt(0) below returns a row view.
		rowTexts(list);

		// Edits through the list's context menu instead of the page menu.
		bookmarks.onContextItemSelected(contextItem(R.id.edit_bookmark, list.getChildAt(0), 0));
		idle();
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.bookmark)).setText("Frist bis Montag");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The same ListView, laid out again, shows the new note, so the list refreshes after the
		// edit.
		assertEquals(List.of("Fristen | Frist bis Montag"), rowTexts(list));

		bookmarks.onContextItemSelected(contextItem(R.id.delete_bookmark, list.getChildAt(0), 0));
		idle();
		// Deleting the last bookmark drops the adapter, and the empty view shows the "no
		// bookmarks" text.
		assertNull(bookmarks.getListAdapter());
		assertEquals(main.getString(R.string.no_bookmarks_available),
				((TextView) bookmarks.getView().findViewById(android.R.id.empty)).getText().toString());
	}

	/** Pages opened are listed by date, newest first, and a row opens its page. */
	@Test
	public void historyListsOpenedPagesByDateAndRowOpensPage() throws Exception {
		MainActivity main = mainWith("7");
		open(main, "einleitung");
		open(main, "verfahren");

		main.navigator.showHistory();
		idle();
		HistoryFragment history = (HistoryFragment) main.fragmentStack.getTopFragment();
		// The expected rows come from the table itself: column 3 is the title and column 4 the
		// time in milliseconds, formatted with a full date and a short time. Finding "Verfahren"
		// first shows the query returns the newest page first. The list must match these rows in
		// the same order.
		Cursor rows = HistoryTable.queryHistory(main, HistoryTable.columns);
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
		List<String> expected = new ArrayList<>();
		while (rows.moveToNext())
			expected.add(rows.getString(3) + " | " + format.format(new Date(rows.getLong(4))));
		rows.close();
		assertEquals(2, expected.size());
		assertTrue(expected.get(0).startsWith("Verfahren | "));
		assertTrue(expected.get(1).startsWith("Einleitung | "));
		assertEquals(expected, rowTexts(history.getListView()));

		// Position 1 is the older page, "Einleitung".
		shadowOf(history.getListView()).performItemClick(1);
		idle();
		assertEquals("einleitung", current(main).info.guid);
	}

	/** A tapped row is highlighted also when the list is scrolled down. */
	@Test
	public void tappedRowIsHighlightedInScrolledList() throws Exception {
		// No product is installed; the 30 history rows are written directly, for pages "seite0" to
		// "seite29".
		MainActivity main = mainWith();
		for (int i = 0; i < 30; i++)
			HistoryTable.addHistory(main, "7", "seite" + i, "Seite " + i);
		main.navigator.showHistory();
		idle();
		ListView list = ((HistoryFragment) main.fragmentStack.getTopFragment()).getListView();
		// Selecting row 10 in a 500-pixel-high list scrolls it, so the first visible position is
		// above 0. Child index 2 then shows adapter position first + 2, and the check confirms the
		// highlight lands on the tapped row's view and not on child 2 of the unscrolled list.
		list.setSelection(10);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 500);
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);

		list.performItemClick(list.getChildAt(2), first + 2, first + 2);
		assertEquals(main.getResources().getColor(R.color.article_selected),
				((TextView) list.getChildAt(2).findViewById(R.id.main_text)).getCurrentTextColor());
	}

	/** Back and forward in the page menu walk through the history without reordering it. */
	@Test
	public void historyBackAndForwardMoveThroughHistory() throws Exception {
		// After three pages the newest is shown, so back is possible and forward is not.
		MainActivity main = mainWith("7");
		open(main, "einleitung");
		open(main, "fristen");
		open(main, "verfahren");
		Menu menu = contentMenu(main);
		assertNotNull(menu.findItem(R.id.history_back_possible));
		assertNotNull(menu.findItem(R.id.history_forward_impossible));

		// Each back step shows the next older page. At "einleitung", the oldest, the menu switches
		// to the "back impossible" item, and forward returns to "fristen".
		select(main, R.id.history_back_possible);
		assertEquals("fristen", current(main).info.guid);
		select(main, R.id.history_back_possible);
		assertEquals("einleitung", current(main).info.guid);
		assertNotNull(contentMenu(main).findItem(R.id.history_back_impossible));
		select(main, R.id.history_forward_possible);
		assertEquals("fristen", current(main).info.guid);

		// Column 2 is the page name. The history still lists "verfahren" first, so moving back and
		// forward adds no rows and does not reorder them.
		Cursor rows = HistoryTable.queryHistory(main, HistoryTable.columns);
		List<String> pages = new ArrayList<>();
		while (rows.moveToNext())
			pages.add(rows.getString(2));
		rows.close();
		assertEquals(List.of("verfahren", "fristen", "einleitung"), pages);
	}

	/** Building the page menu with its history items leaves no history cursor open. */
	@Test
	public void pageMenuClosesItsHistoryCursor() throws Exception {
		MainActivity main = mainWith("7");
		open(main, "einleitung");

		// Building the menu queries the history for its back and forward items.
		contentMenu(main);

		// Each recorded error carries the stack trace of where a CloseGuard-tracked resource was
		// opened. The test fails if any of those frames is
		// ContentViewFragment.onCreateOptionsMenu.
		for (Throwable openCursor : ShadowCloseGuard.getErrors())
			for (StackTraceElement frame : openCursor.getStackTrace())
				assertFalse(frame.toString(), frame.getClassName().equals(ContentViewFragment.class.getName()) && frame.getMethodName().equals("onCreateOptionsMenu"));
	}

	/** Clearing the history asks first: cancel keeps it, delete empties it. */
	@Test
	public void clearingHistoryAsksFirst() throws Exception {
		MainActivity main = mainWith("7");
		open(main, "fristen");
		main.navigator.showHistory();
		idle();
		HistoryFragment history = (HistoryFragment) main.fragmentStack.getTopFragment();
		// The history fragment's own options menu is built into a RoboMenu so that its delete item
		// can be picked.
		Menu menu = new RoboMenu(main);
		history.onCreateOptionsMenu(menu, main.getMenuInflater());

		history.onOptionsItemSelected(menu.findItem(R.id.action_delete_history));
		idle();
		AlertDialog dialog = latestDialog();
		// Cancel leaves the single history row in place.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Cancel
		idle();
		assertEquals(1, HistoryTable.queryHistory(main, HistoryTable.columns).getCount());

		history.onOptionsItemSelected(menu.findItem(R.id.action_delete_history));
		idle();
		// Confirming empties the table, drops the adapter, and the empty view shows the "no
		// history" text.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Delete
		idle();
		assertEquals(0, HistoryTable.queryHistory(main, HistoryTable.columns).getCount());
		assertNull(history.getListAdapter());
		assertEquals(main.getString(R.string.no_history_available),
				((TextView) history.getView().findViewById(android.R.id.empty)).getText().toString());
	}

	/** Notes and history of the newest article stay when a product update removes stale entries. */
	@Test
	public void newestArticleKeepsBookmarkAndHistoryThroughProductUpdate() throws Exception {
		// The feed article is opened without installing any product first, and openMain waits for
		// the feed sync to finish.
		TestEnv.logIn();
		MainActivity main = openMain();
		main.contentNavigator.openFeedPage("9", "news-fristenregelung", "");
		idle();
		assertEquals(0L, current(main).info.position); // the newest article
		bookmarkDialog(main, "lesen", DialogInterface.BUTTON_POSITIVE);

		TestEnv.install("7"); // the update removes notes and history whose page is gone

		Cursor notes = notes(main);
		assertEquals(1, notes.getCount());
		notes.moveToFirst();
		// Column 2 is the page name; the article's note survives the install.
		assertEquals("news-fristenregelung", notes.getString(2));
		notes.close();
		Cursor rows = HistoryTable.queryHistory(main, HistoryTable.columns);
		assertTrue(rows.moveToFirst());
		// The first history row is still the article's page.
		assertEquals("news-fristenregelung", rows.getString(2));
		rows.close();
	}
}
