package at.welrefen.lindeonline.navigation;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import at.welrefen.lindeonline.BaseListFragment;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.content.ContentLoader;
import at.welrefen.lindeonline.content.ContentViewFragment;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.TableOfContents;

import java.util.ArrayList;

/**
 * Lists the table-of-contents entries below one parent entry of a product. A click either opens
 * the next level as a new page or loads the entry's content.
 */
public class TocFragment extends BaseListFragment {
	private static final String TAG = TocFragment.class.getSimpleName();

	/**
	 * The cursors are read by index, so this order matters: 0 id (aliased to _id, which
	 * CursorAdapter requires), 1 display, 2 page_id, 3 parent, 4 anchor.
	 */
	public final static String[] COLUMNS = { "id as _id", "display", "page_id",
			"parent", "anchor" };

	// Fragment Initialisierungs-Parameter
	private String productId;

	/** Toc-Element-Id dessen Kinder angezeigt werden sollen */
	public int parentTocId;

	/** Toc-Element-Id des momentan angezeigten Inhalts */
	int currentTocId;

	public static String KEY_HIGHLIGHT_TOC_ID = "HIGHLIGHT_TOC_ID";
	public static String KEY_PARENT_TOC_ID = "PARENT_TOC_ID";
	public static String KEY_PARENT_LABEL_CHAIN = "PARENT_LABEL_CHAIN";

	private ArrayList<String> parentLabelChain;

	ArrayList<listitem> tocItems = new ArrayList<listitem>();

	/**
	 * Highlights an table-of-contents item by it's element-id
	 * 
	 * @param tocId
	 */
	public void highlight(int tocId) {
		// The id is stored before the adapter check. This lets the list-loading callback in
		// onStart apply the highlight once the adapter exists.
		currentTocId = tocId;
		if (getListAdapter() == null)
			return;

		Cursor cursor;
		// Only the first row with a matching id is coloured and scrolled to. If no row matches,
		// the adapter keeps its previous highlight.
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			cursor = (Cursor) getListView().getItemAtPosition(i);
			if (cursor.getInt(0) == tocId) {
				TocAdapter adapter = (TocAdapter) getListView().getAdapter();
				adapter.highlightedId = tocId;
				adapter.notifyDataSetChanged();
				setSelection(i);
				break;
			}
		}
	}

	/**
	 * Setzt den Listentitel aus der Kette der übergeordneten Einträge, eine
	 * Zeile je Ebene, jede Ebene etwas weiter eingerückt.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String navigationTitleBar = "";
		String spacer = "";
		int level = 0;
		// parentLabelChain must be supplied in the arguments. Example: ["A","B","C","D","E"] gives
		// "A\n B\n  C\n   D\n   E". The indent grows by one space per level up to three, and there
		// is no trailing newline.
		for (String parentLabel : parentLabelChain) {
			navigationTitleBar += spacer + parentLabel;
			level++;
			if (level == parentLabelChain.size())
				break;
			navigationTitleBar += "\n";
			if (spacer.length() < 3)
				spacer += " ";
		}

		setListTitle(navigationTitleBar);
	}

	private long lastClickTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, productId stays null, both ids stay 0 and the label chain stays null.
		Bundle args = getArguments();
		if (args != null) {
			productId = args.getString("PRODUCT_ID");
			parentTocId = args.getInt(KEY_PARENT_TOC_ID);
			currentTocId = args.getInt(KEY_HIGHLIGHT_TOC_ID);
			parentLabelChain = args.getStringArrayList(KEY_PARENT_LABEL_CHAIN);
		}
		lastClickTime = 0;
	}

	/**
	 * Check if the entry has children: in that case they are shown as a new
	 * table-of-contents page. If it has none, or in a two-pane-layout, the
	 * content of the entry is loaded.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// prevent double click
		long timeNow = System.currentTimeMillis();
		// A click within 200 ms of the last accepted one is ignored. lastClickTime starts at 0, so
		// the first click always passes.
		if ((timeNow - lastClickTime) < 200) {
			return;
		}
		lastClickTime = timeNow;

		// The position indexes tocItems, which is filled from the same cursor, in the same row
		// order, as the adapter.
		listitem tocItem = tocItems.get(position);

		highlight(tocItem.id);

		// The child query only tests whether any children exist, so the cursor is closed straight
		// away.
		Cursor cursorChildren = TableOfContents.queryChildren(productId,
				tocItem.id, COLUMNS);
		final boolean hasChildren = cursorChildren.getCount() > 0;
		cursorChildren.close();

		if (hasChildren) {
			// The chain is copied so this page's title chain stays unchanged. The clicked title
			// becomes the next title line.
			ArrayList<String> newParentLabelChain = new ArrayList<String>(
					parentLabelChain);
			newParentLabelChain.add(tocItem.title);
			((MainActivity) getActivity()).navigator.showProductToc(productId, tocItem.id,
					-1, newParentLabelChain);
		}

		// In a two-pane layout, an entry with children also loads its own content beside the new
		// list.
		if (!hasChildren || ((MainActivity) getActivity()).twoPane) {

			((MainActivity) getActivity()).contentNavigator.openProductPage(productId,
					Pages.getPagenameById(productId, tocItem.pageId),
					tocItem.anchor, new Runnable() {
						// Finished
						@Override
						public void run() {
							// The loader is fetched before the fragment stack is trimmed and the
							// menu is updated.
							ContentLoader loader = ((MainActivity) getActivity())
									.getCurrentContent();

							/*
							 * Ladevorgang wurde beendet und Inhalt wird
							 * angezeigt, also auf nächste Frame gehen, d.h.:<br>
							 * <ul>
							 * <li>Frame von allen Fragments, die über
							 * contentviewer liegen, entfernen</li>
							 * <li>Menüeintrag des contentviewers wieder
							 * markieren</li>
							 * <li>Alle Menüeinträge links der Menüposition des
							 * contentviewers entfernen</li>
							 */
							((MainActivity) getActivity()).fragmentStack
									.removeFragmentsOf(ContentViewFragment.class);
							((MainActivity) getActivity())
									.selectNavigationItem(((MainActivity) getActivity()).fragmentStack.backStack
											.peek().title);
							((MainActivity) getActivity()).fragmentStack.drawerLayout
									.closeDrawers();

							// When there is no current loader, the stack and menu are still
							// updated but nothing is shown.
							if (loader != null)
								((MainActivity) getActivity()).showContent(loader);

						}

					}, hasChildren);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		final Cursor cursor;
		// Both -1 and 0 mean there is no parent, so the top-level entries are listed. 0 is also
		// the value when no argument was given.
		if (parentTocId != -1 && parentTocId != 0) {
			cursor = TableOfContents.queryChildren(productId, parentTocId,
					COLUMNS);
		} else {
			cursor = TableOfContents.queryRootEntries(productId, COLUMNS);
		}

		/*
		 * Load the list on a background thread. The activity is taken now: the fragment may be
		 * detached before the thread ends, and then its list is not shown.
		 */
		final MainActivity activity = (MainActivity) getActivity();
		new Thread("InitTOCListThread") {
			@Override
			public void run() {
				super.run();

				final ArrayList<listitem> items = new ArrayList<listitem>();
				while (cursor.moveToNext()) {
					items.add(new listitem(cursor.getInt(0), cursor.getInt(2), cursor.getInt(3), cursor.getString(4), cursor.getString(1)));
				}

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getView() == null) {
							cursor.close();
							return;
						}
						// The items and the adapter of an earlier start are replaced together,
						// and the earlier cursor is closed.
						tocItems = items;
						TocAdapter adapter = new TocAdapter(activity, cursor,
								currentTocId);
						TocAdapter oldAdapter = (TocAdapter) getListAdapter();

						setListAdapter(adapter);
						if (oldAdapter != null)
							oldAdapter.getCursor().close();
						// highlight returns early without an adapter, so it must follow
						// setListAdapter.
						highlight(currentTocId);
					}
				});

			}
		}.start();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getListAdapter() != null)
			((TocAdapter) getListAdapter()).getCursor().close();
	}
}// TocFragment
