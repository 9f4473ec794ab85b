/*
 * Lists the feed products that have a category under one section header. When the config enables
 * deletion, it also offers a context menu to delete a product. loadProducts rebuilds the whole
 * SectionAdapter from Products.getFeedProducts. The delete callback reloads the list and pops the
 * activity's fragmentStack once the list is empty. getSelectedProduct maps a context-menu position
 * to its product and returns null for rows that are not ProductItem objects.
 */
package at.welrefen.lindeonline;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.navigation.Entry;
import at.welrefen.lindeonline.navigation.EntryAdapter;
import at.welrefen.lindeonline.navigation.ProductItem;

/**
 * Liste mit allen Produkten, bei denen ein Kontextmenü aufgerufen werden kann,
 * über das die Produkte gelöscht werden werden können.
 */
public class ProductListFragment extends BaseListFragment {
	private static final String TAG = ProductListFragment.class.getSimpleName();

	private Products.Product getSelectedProduct(ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Object item = getListAdapter().getItem(info.position);
		return (item instanceof ProductItem) ? ((ProductItem) item).product : null;
	}

	final void loadProducts() {
		SectionAdapter sections = new SectionAdapter(getActivity());
		// Produkte, die in der Navigation nicht enthalten sind, wie
		// Produktobersichten, werden hier nicht angezeigt.
		EntryAdapter allProductsFeedAdapter = new EntryAdapter(getActivity());
		for(Products.Product product : Products.getFeedProducts()) {
			// A product with a null or empty category is skipped.
			if(!TextUtils.isEmpty(product.category)) {
				allProductsFeedAdapter.add(new ProductItem(product, (MainActivity) getActivity()));
			}
		}
		// The section title is the string resource PublicationType0Display, or that literal name
		// if no such resource exists.
		sections.addAdapter(XaverApplication.getPublicationTypeDisplay(getActivity(), 0), allProductsFeedAdapter);
		setListAdapter(sections);
	}

	public final void refreshList() {
		((SectionAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadProducts();
		// refresh will always be needed here...
		refreshList();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_item_delete_product) {
			final Products.Product product = getSelectedProduct(item.getMenuInfo());
			((MainActivity) getActivity()).deleteProduct(product.id, new Runnable() {
				@Override
				public final void run() {
					// This runs as the callback after deleteProduct, so the rebuilt list already
					// lacks the removed product before the count check.
					loadProducts();
					if(getListAdapter().getCount() == 0) {
						// no product is available anymore
						((MainActivity) getActivity()).fragmentStack.popBackStack();
					}
				}
			});
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No menu for the section header.
		if(getSelectedProduct(menuInfo) == null)
			return;
		// The product is looked up a second time with the same menuInfo. The null check above
		// ensures this lookup returns a product.
		menu.setHeaderTitle(getString(R.string.menu_title_delete_product, getSelectedProduct(menuInfo).display));
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.delete_product_menu, menu);
	}

	@Override
	public void onListItemClick(ListView list, View v, int position, long id) {
		super.onListItemClick(list, v, position, id);
		Object item = list.getItemAtPosition(position);
		// A clicked item that is not an Entry does nothing.
		if(item instanceof Entry) {
			Entry entry = (Entry) item;
			entry.open(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without this config flag no context menu is registered, so onCreateContextMenu and the
		// delete action never run.
		if(XaverApplication.getConfig().features.productMenu.deleteEnabled) {
			registerForContextMenu(getListView());
		}
	}
}
