/*
 * Lists installed products as titled sections and lets the user open one, or delete one when the
 * config allows it. The CATEGORY_SORT argument picks what loadList shows: -2 gives the feed
 * products in one section, -1 gives every category with one adapter each, and any other value
 * gives only products of that category. Each delete reloads the list through loadList. A list left
 * empty pops this screen off the navigation stack.
 */
package at.welrefen.lindeonline;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.Products.Product;
import at.welrefen.lindeonline.navigation.Entry;
import at.welrefen.lindeonline.navigation.EntryAdapter;
import at.welrefen.lindeonline.navigation.ProductItem;

import java.util.ArrayList;

public class CategoryListFragment extends BaseListFragment {
	private static final String TAG = CategoryListFragment.class.getSimpleName();

	private int categorySort;

	/**
	 * Returns null for a row that is no ProductItem, such as a section header.
	 */
	private Product getContextProduct(ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Object entry = getListAdapter().getItem(info.position);
		return (entry instanceof ProductItem) ? ((ProductItem) entry).product : null;
	}

	final void loadList() {
		// Read again on each call, since the delete callback calls loadList too.
		categorySort = getArguments().getInt("CATEGORY_SORT");

		SectionAdapter sectionAdapter = new SectionAdapter(getActivity());

		// The category the current adapter collects. For -1 it starts unset and takes the first
		// product's value.
		int currentCategorySort = categorySort;
		ArrayList<String> addedCategories = new ArrayList<String>();

		EntryAdapter currentAdapter = new EntryAdapter(getActivity());
		// -2: nur Feed-Produkte anzeigen
		if (categorySort == -2) {

			for (Product product : Products.getFeedProducts())
				currentAdapter.add(new ProductItem(product, (MainActivity) getActivity()));

			String feedString = getString(R.string.PublicationType0Display);
			sectionAdapter.addAdapter(feedString, currentAdapter);
			addedCategories.add(feedString);

		} else {

			for (Product product : Products.getInstalledProducts()) {
				// -1: alle Kategorien, jede mit eigenem Adapter
				if (currentCategorySort == -1)
					currentCategorySort = product.categorySort;

				// Only for -1 does a new categorySort open a new adapter. For example, sorts 1, 1,
				// 3 give one adapter with two products and one with a single product.
				if (product.categorySort != currentCategorySort && categorySort == -1) {
					currentCategorySort = product.categorySort;
					currentAdapter = new EntryAdapter(getActivity());
				}

				// For a fixed CATEGORY_SORT this drops products of every other category.
				if (product.categorySort == currentCategorySort) {
					currentAdapter.add(new ProductItem(product, (MainActivity) getActivity()));

					// A section is added once per category name. Later products of that category
					// go into the adapter it already holds.
					if (!addedCategories.contains(product.category)) {
						sectionAdapter.addAdapter(product.category, currentAdapter);
						addedCategories.add(product.category);
					}
				}
			}
		}

		setListAdapter(sectionAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadList();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_delete_product) {
			Product product = getContextProduct(item.getMenuInfo());
			((MainActivity) getActivity()).deleteProduct(product.id, new Runnable() {
				@Override
				public void run() {
					loadList();

					// Nothing is left in this category, so this screen is left.
					if (getListAdapter().getCount() == 0)
						((MainActivity) getActivity()).fragmentStack.popBackStack();
				}
			});
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Product product = getContextProduct(menuInfo);
		// No menu for a section header.
		if (product == null)
			return;
		menu.setHeaderTitle(
				getString(R.string.menu_title_delete_product, product.display)
		);
		getActivity().getMenuInflater().inflate(R.menu.delete_product_menu, menu);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Section headers can be clicked too; only Entry rows open something.
		Object item = l.getItemAtPosition(position);
		if (item instanceof Entry) {
			Entry entry = (Entry) item;
			entry.open(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The long-press delete menu exists only when the config enables product deletion.
		if (XaverApplication.getConfig().features.productMenu.deleteEnabled)
			registerForContextMenu(getListView());
	}
}
