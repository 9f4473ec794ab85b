/*
 * Builds the home list as one SectionAdapter. Its sections are the current session product's
 * publication entries, then one section per product type in first-seen order, then the entries of
 * the other session products. A click calls Entry.open. A long press offers deletion of
 * ProductItem rows when the config allows it. A swipe refreshes the data through BusyWaitTask,
 * which waits off the UI thread and then stops the spinner. adaptersByType links a product type to
 * its section during a single loadProducts run and is cleared at the start of each run.
 */
package at.welrefen.lindeonline;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.TableOfContents;
import at.welrefen.lindeonline.navigation.CategoryInfo;
import at.welrefen.lindeonline.navigation.CategoryItem;
import at.welrefen.lindeonline.navigation.Entry;
import at.welrefen.lindeonline.navigation.EntryAdapter;
import at.welrefen.lindeonline.navigation.ProductEntry;
import at.welrefen.lindeonline.navigation.ProductItem;
import at.welrefen.lindeonline.navigation.StaticEntry;
import at.welrefen.lindeonline.navigation.TocFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListFragment2 extends BaseListFragment {
    private static final String TAG = ProductListFragment2.class.getSimpleName();
    SwipeRefreshLayout swipeRefresh;
    /**
     * Maps each product type to the EntryAdapter of its section; it is cleared and refilled by
     * every loadProducts.
     */
    private Map<Integer, EntryAdapter> adaptersByType = new HashMap<Integer, EntryAdapter>();

    private Products.Product getProductFromMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Object item = getListAdapter().getItem(adapterContextMenuInfo.position);
        // Returns null for every row that is not a ProductItem, such as categories and static
        // entries.
        return (item instanceof ProductItem) ? ((ProductItem) item).product : null;
    }

    private void addPublicationSection(SectionAdapter sectionAdapter, String productId) {
        ArrayList<AppConfig.SessionConfig> sessionEntries = XaverApplication.getConfig().session.sessionState.entries;
        EntryAdapter adapter = new EntryAdapter(getActivity());

        for (AppConfig.SessionConfig sessionConfig : sessionEntries) {
            // Collects the session entries that belong to productId; the section uses productId as
            // its title and is left out when nothing matches.
            if (sessionConfig.productId.equals(productId)) {
                adapter.add(new StaticEntry(sessionConfig));
            }
        }

        if (adapter.getCount() > 0) {
            sectionAdapter.addAdapter(productId, adapter);
        }
    }

    public final void loadProducts() {
        SectionAdapter sectionAdapter = new SectionAdapter(getActivity());
        String productId = XaverApplication.getConfig().session.sessionState.current().productId;
        // The current session product's section is added first, above all type sections.
        addPublicationSection(sectionAdapter, productId);
        this.adaptersByType.clear();
        List<Products.Product> visibleProducts = Products.getVisibleProducts();
        // Feed products come after the visible products, so their types get sections only after
        // the types first seen among visible products.
        visibleProducts.addAll(Products.getFeedProducts());
        // This first adapter is never used, because every iteration reassigns entryAdapter from
        // the map.
        EntryAdapter entryAdapter = new EntryAdapter(getActivity());
        // Shared across all type sections, so a category label already added under one type is
        // skipped under later types.
        ArrayList<String> addedLabels = new ArrayList<String>();

        if (visibleProducts.size() > 0) {
            for (Products.Product product : visibleProducts) {
                // The first product of a type creates that type's section. For example, types [3,
                // 1, 3] give the sections 3 and then 1.
                if (this.adaptersByType.get(product.type) == null) {
                    entryAdapter = new EntryAdapter(getActivity());
                    sectionAdapter.addAdapter(XaverApplication.getPublicationTypeDisplay(getActivity(), product.type), entryAdapter);
                    this.adaptersByType.put(product.type, entryAdapter);
                }
                entryAdapter = this.adaptersByType.get(product.type);

                if (TextUtils.isEmpty(product.category)) {
                    // With showPages set, an uncategorised product lists its top-level TOC
                    // children (parent 0) directly. Column 1 is the label and column 2 the page id.
                    if (XaverApplication.getConfig().ui.showPages) {
                        Cursor query = TableOfContents.queryChildren(product.id, 0, TocFragment.COLUMNS);

                        if (query.moveToFirst()) {
                            do {
                                entryAdapter.add(new ProductEntry(query.getString(1), (MainActivity) getActivity(), product.id, query.getInt(2)));
                            } while (query.moveToNext());
                        }
                        query.close();
                    } else if (!product.hasFeedUrl()) {
                        entryAdapter.add(new ProductItem(product, (MainActivity) getActivity()));
                    } else if (!addedLabels.contains(getString(R.string.PublicationType0Display))) {
                        entryAdapter.add(new CategoryItem(new CategoryInfo(-2, getString(R.string.PublicationType0Display), -2), (MainActivity) getActivity()));
                        addedLabels.add(getString(R.string.PublicationType0Display));
                    }
                } else if (!addedLabels.contains(product.category)) {
                    // When a non-feed product brings the first new category, an "all" row with the
                    // ids -1 is added once, ahead of it. For example, non-feed products in
                    // categories X, Y, X give the rows All, X, Y.
                    if (TextUtils.isEmpty(product.feedUrl) && !addedLabels.contains(getString(R.string.category_display_all))) {
                        entryAdapter.add(new CategoryItem(new CategoryInfo(-1, getString(R.string.category_display_all), -1), (MainActivity) getActivity()));
                        addedLabels.add(getString(R.string.category_display_all));
                    }

                    entryAdapter.add(new CategoryItem(new CategoryInfo(product.categorySort, product.category, product.type), (MainActivity) getActivity()));
                    addedLabels.add(product.category);
                }
            }
        }

        List<String> productIds = XaverApplication.getConfig().session.sessionState.productIds();
        // Removes the current product id so that its section, already added at the top, is not
        // repeated.
        productIds.remove(XaverApplication.getConfig().session.sessionState.current().productId);

        for (String otherProductId : productIds) {
            addPublicationSection(sectionAdapter, otherProductId);
        }

        setListAdapter(sectionAdapter);
        // Triggers notifyDataSetChanged on the new SectionAdapter.
        refreshAdapter();
    }

    public final void refreshAdapter() {
        ((SectionAdapter) getListAdapter()).notifyDataSetChanged();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadProducts();
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_item_delete_product) {
            // The delete item is inflated only for ProductItem rows, so product is a product here.
            Products.Product product = getProductFromMenuInfo(menuItem.getMenuInfo());
            ((MainActivity) getActivity()).deleteProduct(product.id, null);
        }

        // Returns true for every context item, so no selection is passed on.
        return true;
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        Products.Product product = getProductFromMenuInfo(contextMenuInfo);
        if (product != null) {
            // The product's display name is filled into the header format string.
            contextMenu.setHeaderTitle(getString(R.string.menu_title_delete_product, new Object[]{product.display}));
            getActivity().getMenuInflater().inflate(R.menu.delete_product_menu, contextMenu);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.swipe_to_refresh, container, false);
    }

    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Object item = listView.getItemAtPosition(position);

        // Only Entry rows open anything; all other rows are ignored.
        if (item instanceof Entry) {
            ((Entry) item).open(this);
        }
    }

    public void onStart() {
        super.onStart();

        // Long-press deletion is offered only when the config enables product deletion.
        if (XaverApplication.getConfig().features.productMenu.deleteEnabled) {
            registerForContextMenu(getListView());
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        this.swipeRefresh.setColorSchemeResources(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3, R.color.refresh_color4);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Runs on THREAD_POOL_EXECUTOR so the task is not queued behind other AsyncTasks;
                // onPostExecute stops the spinner on the UI thread.
                new BusyWaitTask() {
                    protected final void onPostExecute(Object result) {
                        swipeRefresh.setRefreshing(false);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
    }


    // Triggers a data refresh and waits in the background until sync and update are no longer both running.
    public class BusyWaitTask extends AsyncTask {
        private Void waitUntilIdle() {
            ((MainActivity) getActivity()).refreshData();

            // Polls once per second while the fragment is attached and both sync and update report
            // running; the loop stops as soon as either one stops or the activity detaches.
            while (getActivity() != null && ((MainActivity) getActivity()).isSyncRunning() && ((MainActivity) getActivity()).isUpdateRunning()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            }

            return null;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return waitUntilIdle();
        }
    }

}
