/*
 * Main screen activity that hosts a navigation drawer, a NavigationManager fragment stack and, in
 * two-pane layouts, a separate content pane. onCreate builds the five drawer entries and creates
 * the fragment stack and navigators. It may register for push messages, shows home and starts a
 * feed sync if one is due. It then either restores the page described by the intent extras
 * (written by onConfigurationChanged) or starts an update check and opens a first page. Background
 * work reports back through onFeedProgress, onUpdateFinished and onPostExecute overrides: the feed
 * sync, update check, product download and kiosk rebuild. Those callbacks refresh the drawer, the
 * top fragment and the kiosk page. The stopped flag, kept by onStart and onStop, suppresses
 * dialogs and the kiosk refresh after an update check while the activity is not started.
 */
package at.welrefen.lindeonline;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.content.ArticleLoader;
import at.welrefen.lindeonline.content.ContentLoader;
import at.welrefen.lindeonline.content.ContentNavigator;
import at.welrefen.lindeonline.content.ContentPagerAdapter;
import at.welrefen.lindeonline.content.ContentViewFragment;
import at.welrefen.lindeonline.content.EncryptedPageLoader;
import at.welrefen.lindeonline.content.StaticPageLoader;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.HistoryTable;
import at.welrefen.lindeonline.database.LexikonIndex;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.TableOfContents;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.feed.FeedPagerFragment;
import at.welrefen.lindeonline.feed.FeedUpdateListener;
import at.welrefen.lindeonline.feed.FeedUpdateTask;
import at.welrefen.lindeonline.gcm.RegistrationIntentService;
import at.welrefen.lindeonline.navigation.ProductItem;
import at.welrefen.lindeonline.navigation.TocFragment;
import at.welrefen.lindeonline.update.UpdateChecker;
import at.welrefen.lindeonline.update.UpdateThread;
import at.welrefen.lindeonline.util.AppUtils;
import at.welrefen.lindeonline.util.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ListView.OnItemClickListener, FeedUpdateListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Feed sync in progress. It is set by startSync and cleared only by onUpdateFinished, so while
     * it is non-null startSync will not start another one.
     */
    public FeedUpdateTask syncTask;
    /**
     * Product update download thread. startUpdateCheck starts a new one only while this is null;
     * createUpdateTask sets it and the request-100 result clears it.
     */
    public UpdateThread downloadTask;
    /**
     * Most recent update check, consulted by isUpdateRunning and cancelled on logout.
     */
    public UpdateChecker refreshTask;
    public ContentNavigator contentNavigator;
    public Navigator navigator;
    /**
     * Holds the navigation fragments, placed in the left pane in two-pane mode or in the single
     * fragment container otherwise.
     */
    public NavigationManager fragmentStack;
    private ListView drawerList;
    /**
     * Drawer entries in display order. The drawer list has a header at position 0, so list
     * position p corresponds to index p - 1 here.
     */
    private List<DrawerItem> navigationItems = new ArrayList<DrawerItem>();
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    // The product selected in the feed list, or null if none is selected
    private Products.Product selectedProduct;
    /**
     * Set when cancelRunningTasks had to cancel a running sync. onUpdateFinished then calls
     * cancelRunningTasks again so the databases get closed once the sync has ended.
     */
    private boolean cancelRequested;
    /**
     * True when the layout has no fragment_container; set in onCreate.
     */
    public boolean twoPane = false;
    /**
     * True between onStop and the next onStart.
     */
    public boolean stopped = false;

    /**
     * Builds up a clickable Product Toc structure given the productId, pageId and anchor of the item being displayed
     */
    private void buildProductToc(String productId, int pageId, String anchor) {
        Fragment fragment = fragmentStack.getTopFragment();
        if (fragment instanceof ContentViewFragment || !isHomeSelected()) {
            // Dont build up anything manually if content is shown in right pane, or home pane is not shown at all
            return;
        }
        // Parent of the TOC entry for this page and anchor. If the TocFragment on top already
        // lists that parent's children, the current entry is only highlighted and nothing is
        // rebuilt.
        int parentTocId = TableOfContents.getParentId(productId, TableOfContents.findTocEntryId(productId, pageId, anchor).intValue());
        if (fragment instanceof TocFragment && ((TocFragment) fragment).parentTocId == parentTocId) {
            ((TocFragment) fragment).highlight(TableOfContents.findTocEntryId(productId, pageId, anchor).intValue());
            return;
        }
        // The entries of links stay on top of the rebuilt table of contents, so Back reopens the
        // page a link was on.
        List<NavigationManager.BackStackAction> linkActions = fragmentStack.popFragmentsOf(TocFragment.class);
        // Get list TocIds to work from
        List<Integer> tocIdList = TableOfContents.getTocPath(productId, pageId, anchor);
        ArrayList<String> tocNameList = new ArrayList<String>();
        if (tocIdList.size() > 0) {
            // Names follow the order of tocIdList, one per id. The root (id 0) has no entry of its
            // own: the product title, which then goes in front, stands for it.
            for (Integer i : tocIdList) {
                String tocName = TableOfContents.getDisplayById(productId, i.intValue());
                if (i.intValue() != 0)
                    tocNameList.add(tocName);
            }
        }
        // Get Product Title as first node
        tocNameList.add(0, Products.getDisplayById(productId));
        // Build from the root node up to current node
        int cnt = -1;
        // One TOC level is pushed per id, each with the breadcrumb of names up to it. Example:
        // tocIdList [0, 5, 9] gives names [product, name5, name9]. The pass at cnt 0 shows id 0
        // with [product] and current 5. The pass at cnt 1 shows id 5 with [product, name5] and
        // current 9. The last pass shows id 9 with all three names and the page's own entry as
        // current.
        for (Integer tocId : tocIdList) {
            cnt++;
            ArrayList<String> tocPathList = new ArrayList<String>();
            for (int i = 0; i <= cnt; i++) {
                tocPathList.add(tocNameList.get(i));
            }
            // Get current Doc tocId
            int curTocId;
            // Every level marks the child that leads to the next level, except the last level,
            // which marks the entry found for the page itself.
            if (cnt == tocIdList.size() - 1)
                curTocId = TableOfContents.findTocEntryId(productId, pageId, anchor).intValue();
            else
                curTocId = tocIdList.get(cnt + 1).intValue();
            navigator.showProductToc(productId, tocId.intValue(), curTocId, tocPathList);
        }
        // The link entries popped earlier go back on top of the rebuilt levels.
        fragmentStack.backStack.addAll(linkActions);
    }

    /**
     * The checked list position is shifted by one because position 0 is the drawer header.
     */
    private DrawerItem getCheckedNavigationItem() { // account for header
        return navigationItems.get(drawerList.getCheckedItemPosition() - 1);
    }

    private boolean isHomeSelected() {
        // Home is recognised by comparing the checked entry's caption with the home string.
        return getCheckedNavigationItem().caption.equals(getString(R.string.navigation_home));
    }

    /**
     * The header shows the stored login name or the logged-out text. The adapter is recreated, so
     * this must run again after the login state changes.
     */
    private void updateDrawerAdapter() {
        boolean loggedIn = XaverApplication.isLoggedIn(this);
        String name = loggedIn ? UserDataStore.getValue("login") : getString(R.string.logged_out);
        drawerList.setAdapter(new NavigationDrawerAdapter(this, navigationItems, name, loggedIn));
    }

    /**
     * Opening the login screen also finishes this activity.
     */
    private void openLoginScreen() {
        Intent intent = new Intent(this, LoginSplashActivity.class);
        intent.putExtra("COMMAND", "LOGIN");
        startActivity(intent);
        finish();
    }

    /**
     * Called from onDestroy. A running sync is cancelled and closing the databases is left to
     * onUpdateFinished. Without a running sync, all databases are closed right away.
     */
    private void cancelRunningTasks() {
        // Cancel lexikon index building
        LexikonIndex.cancelBuild();
        if (isSyncRunning()) {
            syncTask.cancel(true);
            cancelRequested = true;
        }
        else {
            DatabaseManager.getInstance().closeAll();
        }

    }

    /**
     * Enqueues each configured static file for download, using only its file name. For base URL
     * "base" and a file a.css, the URL is "base/a.css" and the target is staticDir/a.css. Nothing
     * happens when no staticFiles section is configured.
     */
    private static void downloadPendingFiles() {
        if (XaverApplication.getConfig().downloads.staticFiles != null) {
            String baseUrl = XaverApplication.getConfig().downloads.staticFiles.baseUrl;
            for (File f : XaverApplication.getConfig().downloads.staticFiles.files) {
                String url = baseUrl + "/" + f.getName();
                File dest = new File(XaverApplication.staticDir, f.getName());
                DownloadManager.getInstance().enqueue(url, dest, true);
            }
            DownloadManager.getInstance().start();
        }
    }

    @Override
    public final void onFeedProgress(Products.Product product) {
        selectedProduct = product;
        refreshViews();
    }

    /**
     * The ContentLoader provides its load arguments and updates the TOC if reading a page
     */
    public final void showContent(ContentLoader loader) {
        // Render Toc
        buildProductToc(loader.info.productId, (int) loader.info.position, loader.info.anchor);
    }

    /**
     * Dialogs are dropped while the activity is stopped, because showing a fragment after its
     * state has been saved is not allowed.
     */
    public final void showDialog(AlertDialogFragment dialog) {
        if (stopped)
            return;
        dialog.show(getFragmentManager(), AlertDialogFragment.TAG);
    }

    /** Deletes a product and opens the home page if one of its pages is shown */
    public final void deleteProduct(String productId, final Runnable onDone) {
        final Products.Product product = Products.getProductById(productId);
        // Feed products and ordinary products get different progress titles.
        String title = getString(product.hasFeedUrl() ? R.string.delete_feed : R.string.delete_product, product.display);
        ProgressDialogFragment.showProgress(getFragmentManager(), title);

        DeleteProductsTask task = new DeleteProductsTask(this, product) {

            @Override
            protected final void onPostExecute(Object result) {
                // Runs on the UI thread after the deletion. If the shown content belongs to the
                // deleted product, the configured static home page replaces it. Then the product
                // list and kiosk are refreshed, onDone runs and the progress dialog is closed.
                ContentLoader currentContent = getCurrentContent();
                if (currentContent != null && currentContent.info.productId != null && currentContent.info.productId.equals(product.id)) {
                    contentNavigator.openStaticPage(XaverApplication.getConfig().startPages.getHome().target);
                }
                refreshKioskState();
                if (onDone != null)
                    onDone.run();
                ProgressDialogFragment.dismissProgress(getFragmentManager());
            }
        };
        task.eraseLocal = true;
        // The thread pool executor keeps this task from queuing behind other AsyncTasks on the
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /** Starts updating all subscribed feeds, unless a sync is already running or none is due */
    public final void startSync(boolean ignoreTime) {
        // A sync starts only when none is held, it is due or ignoreTime forces it, and at least
        // one feed product exists. refreshData passes true; onCreate passes false.
        if (syncTask == null && (UserDataStore.isFeedDownloadDue() || ignoreTime) && !Products.getFeedProducts().isEmpty()) {
            syncTask = new FeedUpdateTask(this, this);
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public final boolean isSelectedProduct(String productId) {
        // False whenever no product has been recorded, for example after onUpdateFinished.
        return selectedProduct != null && selectedProduct.id.equals(productId);
    }

    public final void setActionBarTitle(String title) {
        // Titles are shown only when the configuration enables them, and an empty title leaves the
        // previous one in place.
        if (XaverApplication.getConfig().actionBar.showTitle) {
            if (!"".equals(title)) {
                getSupportActionBar().setTitle(title);
            }
        }
    }

    public final UpdateThread createUpdateTask(final String productId) {
        // Replaces downloadTask and returns the thread without starting it, so the caller must
        // call start. The Runnable handed to the thread shows the install dialog for this product.
        downloadTask = new UpdateThread(this, productId, new Runnable() {
            @Override
            public final void run() {
                ProductItem.showInstallDialog(MainActivity.this, productId);
            }
        });
        return downloadTask;
    }

    /**
     * Manual refresh: an update check with a null product id, a forced feed sync and the pending
     * static downloads.
     */
    public final void refreshData() {
        startUpdateCheck(null);
        startSync(true);
        downloadPendingFiles();
    }

    /**
     * Checks the entry whose caption equals title and unchecks all others, using index + 1 for the
     * header. item.selected mirrors the check mark, and onConfigurationChanged reads it.
     */
    public final void selectNavigationItem(String title) {
        for (DrawerItem item : navigationItems) {
            boolean selected = item.caption.equals(title);
            drawerList.setItemChecked(navigationItems.indexOf(item) + 1, selected);
            item.selected = selected;

            // Now re-draw the view to update the checkmark
            ((NavigationDrawerAdapter) drawerList.getAdapter()).notifyDataSetChanged();
        }
        // Rebuilds the options menu, since onCreateOptionsMenu picks the menu by the selected
        // entry.
        invalidateOptionsMenu();
    }

    public final void refreshKioskState() {
        // fragmentStack may still be null here, for example before onCreate has created it.
        ProductListFragment2 homeFragment = fragmentStack != null ? fragmentStack.getHomeFragment() : null;
        if (homeFragment != null)
            homeFragment.loadProducts();
        // Rebuild the Kiosk HTML in the background
        if (KioskBuilder.isKioskEnabled()) {
            // The kiosk HTML is built off the UI thread. The reload then runs on the UI thread,
            // and reloadStaticPage only acts if the kiosk page is the one shown.
            Thread kioskThread = new Thread("BuildKioskThread") {

                @Override
                public final void run() {
                    new KioskBuilder().build();
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            reloadStaticPage();
                        }
                    });
                }
            };
            kioskThread.start();
        }
    }

    /** Shows the feed TOC of the given product in the home pane */
    public final void showHomePage(String productId) {
        Fragment fragment = fragmentStack.getTopFragment();
        if (fragment instanceof ContentViewFragment || !isHomeSelected()) {
            // Dont build up anything manually if content is shown in right pane, or home pane is not shown at all
            return;
        }
        // An existing feed pager is reused when it has no product or the same product; a pager for
        // another product is popped before the new feed TOC is shown.
        if (fragment instanceof FeedPagerFragment) {
            FeedPagerFragment f = (FeedPagerFragment) fragment;
            if (f.productId == null || f.productId.equals(productId)) {
                f.reloadPages();
                return;
            }
            fragmentStack.popBackStack();
        }
        navigator.showFeedToc(productId);
    }

    public final void startUpdateCheck(String productId) {
        // Runs only when an update server URL is configured, updates are not disabled and
        // the user is logged in.
        if (XaverApplication.getConfig().server.urls.baseUrl != null && !XaverApplication.getConfig().appConfig.updatePolicy.equals("never") && XaverApplication.isLoggedIn(this)) {
            // Once the check completes, the product list and kiosk are refreshed unless the
            // activity is stopped.
            refreshTask = new UpdateChecker(this, productId, false) {

                @Override
                protected final void onPostExecute(Object result) {
                    if (!stopped)
                        refreshKioskState();
                }
            };
            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            // Start the update thread for products with an update ready
            for (UpdateDao.UpdateInfo product : UpdateDao.getAll()) {
                // Since createUpdateTask sets downloadTask, at most one product with status 3 gets
                // a download thread per call, and none if a download already exists.
                if (product.updateStatus == 3 && downloadTask == null) {
                    createUpdateTask(product.productId).start();
                }
            }
        }
    }

    public final boolean isSyncRunning() {
        // Only the RUNNING status counts, so a pending or finished task reports false.
        return syncTask != null && syncTask.getStatus().equals(AsyncTask.Status.RUNNING);
    }

    public final boolean isUpdateRunning() {
        return refreshTask != null && refreshTask.getStatus().equals(AsyncTask.Status.RUNNING);
    }

    /** Refreshes the drawer and the fragment currently shown */
    public final void refreshViews() {
        // runOnUiThread lets this be called from background callbacks such as onFeedProgress.
        runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                drawerList.invalidateViews();
                Fragment fragment = fragmentStack.getTopFragment();
                // A fragment that is no longer attached to an activity is left alone.
                if (fragment == null || fragment.getActivity() == null) {
                    return;
                }
                if (fragment instanceof ProductListFragment2) {
                    ((ProductListFragment2) fragment).loadProducts();
                }
                else if (fragment instanceof TocFragment) {
                    // nothing to refresh
                }
                else if (fragment instanceof CategoryListFragment) {
                    ((SectionAdapter) ((CategoryListFragment) fragment).getListAdapter()).notifyDataSetChanged();
                }
                else if (fragment instanceof FeedPagerFragment) {
                    ((FeedPagerFragment) fragment).reloadPages();
                }
                else if (fragment instanceof HistoryFragment) {
                    ((HistoryFragment) fragment).refresh();
                }
                else if (fragment instanceof BookmarkListFragment) {
                    ((BookmarkListFragment) fragment).refresh();
                }
            }
        });
    }

    public final void refreshFirstMatchingFragment() {
        // Walks the fragment list from index 0 and refreshes only the first RefreshableFragment
        // found.
        for (int i = 0; i < fragmentStack.fragments.size(); i++) {
            Fragment f = fragmentStack.getFragment(i);
            if (f instanceof RefreshableFragment) {
                ((RefreshableFragment) f).refresh();
                break;
            }
        }
    }

    public final void handleLoginState() {
        // Works as a toggle. When logged in, the stored login and credentials are cleared and the
        // activity stays. When logged out, the update check, sync and download are stopped, the
        // download queue is cleared and the login screen replaces this activity.
        if (XaverApplication.isLoggedIn(this)) {
            // logout current
            UserDataStore.resetLastLogin();
            UserDataStore.clearCredentials();
        }
        else {
            if (isUpdateRunning()) {
                refreshTask.cancel(true);
            }
            cancelSync();
            if (downloadTask != null) {
                // The download thread is asked to stop through its running flag rather than
                // interrupted.
                downloadTask.running = false;
            }
            DownloadManager.getInstance().clearQueue();
            openLoginScreen();
        }
        updateDrawerAdapter();
        refreshViews();
    }

    @Override
    public final void onUpdateFinished() {
        // Clearing syncTask lets startSync run again. If cancelRunningTasks deferred its work,
        // calling it now finds no running sync and closes all databases.
        syncTask = null;
        selectedProduct = null;
        refreshViews();
        if (cancelRequested) {
            cancelRunningTasks();
        }
    }

    public final void cancelSync() {
        // Unlike cancelRunningTasks, this does not set cancelRequested, so the databases stay
        // open.
        if (isSyncRunning()) {
            syncTask.cancel(true);
        }
    }

    public final ContentLoader getCurrentContent() {
        ContentViewFragment fragment = getContentFragment();
        return fragment != null ? fragment.getCurrentContent() : null;
    }

    public final void reloadStaticPage() {
        ContentLoader content = getCurrentContent();
        // Only reloads when the shown content is a static page whose file name equals the kiosk
        // output file.
        if (!(content != null && content instanceof StaticPageLoader && ((StaticPageLoader) content).getStaticFileName().equals(KioskBuilder.getOutputFile().getName())))
            return;
        ContentPagerAdapter adapter = (ContentPagerAdapter) getContentFragment().getPagerAdapter();
        adapter.getCurrentWebView().reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 100 follows a product install. The download slot is freed, the kiosk
            // and update check are restarted and navigation returns to its root. The kiosk page is
            // opened when the kiosk is enabled.
            case 100:
                downloadTask = null;
                // Start update check and dialog if necessary after install:
                refreshKioskState();
                startUpdateCheck(null);
                fragmentStack.popToRoot();
                if (KioskBuilder.isKioskEnabled()) {
                    contentNavigator.openStaticPage(XaverApplication.getConfig().features.kiosk.outputFileName);
                }
                break;
            default:
                // For other request codes, the activity closes if the user has never logged in.
                if (!UserDataStore.getBoolean("userHasAlreadyLoggedIn")) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back pops navigation entries until one is left; from there, the default back behaviour
        // applies.
        if (fragmentStack.backStack.size() > 1) {
            fragmentStack.popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (XaverApplication.isTablet) {
            // restart the activity, passing on the selected navigation item and the shown page
            finish();
            // The original intent is reused. replaceExtras drops the extras it already carries, so
            // only the page shown now is restored.
            Intent refresh = getIntent();
            Bundle args = new Bundle();
            // Falls back to the first entry, Home, when no entry is marked selected.
            String navigationCaption = navigationItems.get(0).caption;
            for (DrawerItem item : navigationItems) {
                if (item.selected) {
                    navigationCaption = item.caption;
                    break;
                }
            }
            args.putString("SELECTED_NAVIGATION_CAPTION", navigationCaption);
            ContentLoader cl = getCurrentContent();
            String action = null;
            // Each loader type maps to an action and an extra key, all filled from info.guid.
            // Product id and anchor are added only when a type matched, and onCreate reads these
            // extras after the restart.
            if (cl instanceof EncryptedPageLoader) {
                action = "LOAD_PRODUCT_PAGE";
                args.putString("PAGE_NAME", cl.info.guid);
            }
            else if (cl instanceof ArticleLoader) {
                action = "LOAD_FEED_PAGE";
                args.putString("FEED_GUID", cl.info.guid);
            }
            else if (cl instanceof StaticPageLoader) {
                action = "LOAD_STATIC_PAGE";
                args.putString("STATIC_FILE_NAME", cl.info.guid);
            }
            if (action != null) {
                args.putString("ACTION_TYPE", action);
                args.putString("PRODUCT_ID", cl.info.productId);
                args.putString("ANCHOR", cl.info.anchor);
            }
            refresh.replaceExtras(args);
            startActivity(refresh);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_overview);
        XaverApplication app = (XaverApplication) getApplication();
        // Registers this activity on the application object.
        app.mainActivity = this;
        twoPane = findViewById(R.id.fragment_container) == null;

        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(0xfff7f7f7);
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The order of these entries defines the drawer order and the index mapping used by
        // onItemClick and getCheckedNavigationItem.
        navigationItems.add(new DrawerItem(getString(R.string.navigation_home), R.drawable.ic_tab_home, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // the fragment stack is already reset in onItemClick
            }
        }));
        navigationItems.add(new DrawerItem(getString(R.string.bookmarks), R.drawable.ic_tab_important, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                navigator.showBookmarks();
            }
        }));
        navigationItems.add(new DrawerItem(getString(R.string.navigation_history), R.drawable.ic_tab_history, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                navigator.showHistory();
            }
        }));
        navigationItems.add(new DrawerItem(getString(R.string.navigation_search), R.drawable.ic_tab_search, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                navigator.showSearch();
            }
        }));
        navigationItems.add(new DrawerItem(getString(R.string.navigation_settings), R.drawable.ic_settings, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                navigator.showSettings();
            }
        }));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        // ActionBarDrawerToggle ties together the the proper interactions between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public final void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AppUtils.hideKeyboard(MainActivity.this);
            }

            @Override
            public final void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);// Set the drawer toggle as the DrawerListener
        drawerList.setOnItemClickListener(this);

        updateDrawerAdapter();// Set the adapter for the list view

        // In two-pane mode the navigation fragments go into the left pane
        int fragPaneContainerId = twoPane ? R.id.left_pane_frameLayout : R.id.fragment_container;

        fragmentStack = new NavigationManager(this, fragPaneContainerId, drawerLayout, drawerToggle);
        contentNavigator = new ContentNavigator(this);
        navigator = new Navigator(this);
        // Register client
        if (XaverApplication.getConfig().features.push.enabled) {
            com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
            int playServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(this);
            // Only the value 0 from isGooglePlayServicesAvailable means available.
            boolean isReadyForGCM = playServicesAvailable == 0; // 0 = services available
            if (!isReadyForGCM) {
                if (googleApiAvailability.isUserResolvableError(playServicesAvailable)) {
                    googleApiAvailability.getErrorDialog(this, playServicesAvailable).show();
                }
                else {
                    finish(); // shutdown app, since the play services are not ready and can not be installed from device
                }
            }
            if (isReadyForGCM) {
                // The registration service is started only when Play services are available.
                startService(new Intent(this, RegistrationIntentService.class));
            }
        }

        // The initial screen is home, and a sync starts only if one is due.
        drawerToggle.syncState();
        navigator.showHome();
        startSync(false);

        // Look for arguments specifying navigation item and page
        Bundle extras = getIntent().getExtras();
        // Extras are expected to carry SELECTED_NAVIGATION_CAPTION, as onConfigurationChanged
        // always writes it. A home caption matches none of these branches and keeps the home
        // screen shown above.
        if (extras != null) {
            String selectedCaption = extras.getString("SELECTED_NAVIGATION_CAPTION");

            if (selectedCaption.equals(getString(R.string.bookmarks))) {
                navigator.showBookmarks();
            } else if (selectedCaption.equals(getString(R.string.navigation_history))) {
                navigator.showHistory();
            } else if (selectedCaption.equals(getString(R.string.navigation_search))) {
                navigator.showSearch();
            } else if (selectedCaption.equals(getString(R.string.navigation_settings))) {
                navigator.showSettings();
            }

            String selectedNavigationCaption = extras.getString("SELECTED_NAVIGATION_CAPTION");
            String actionType = extras.getString("ACTION_TYPE");
            String productId = extras.getString("PRODUCT_ID");
            String pageName = extras.getString("PAGE_NAME");
            String feedGuid = extras.getString("FEED_GUID");
            String anchor = extras.getString("ANCHOR");
            String staticFileName = extras.getString("STATIC_FILE_NAME");
            if (actionType != null) {
                if (actionType.equals("LOAD_PRODUCT_PAGE")) {
                    // The TOC is rebuilt only when Home was selected. The page index comes from
                    // column 2 of the first page record, so the page named in the extras must
                    // exist.
                    if (selectedNavigationCaption.equals(getString(R.string.navigation_home))) {
                        // Get the corresponding page record
                        Cursor cursor = Pages.queryByPagename(productId, Pages.getColumnsWithExtras(EncryptedPageLoader.PAGE_COLUMNS), pageName);
                        cursor.moveToFirst();
                        long pageIndex = cursor.getLong(2);
                        cursor.close();
                        // Build the product chapter hierarchy (if any)
                        buildProductToc(productId, (int) pageIndex, anchor);
                    }
                    // Resume loading the given resource
                    contentNavigator.openProductPageSimple(productId, pageName, anchor);
                } else if (actionType.equals("LOAD_FEED_PAGE")) {
                    // For feed pages in the home pane, the product's feed TOC is shown before the
                    // article is reopened.
                    if (selectedNavigationCaption.equals(getString(R.string.navigation_home))) {
                        showHomePage(productId);
                    }
                    // Resume loading the given resource
                    contentNavigator.openFeedPage(productId, feedGuid, anchor);
                } else if (actionType.equals("LOAD_STATIC_PAGE")) {
                    contentNavigator.openStaticPage(staticFileName);
                }
            }
        } else {
            // A fresh start runs an update check and the pending static downloads.
            startUpdateCheck(null);
            downloadPendingFiles();

            // Two-pane mode needs something in the content pane: the product id and page name from
            // columns 1 and 2 of the latest history entry, or else the configured static home
            // page.
            if (twoPane) {
                // opens the latest history entry, or the static home page
                Cursor cursor = HistoryTable.queryLatest(getApplicationContext(), HistoryTable.columns);
                if (cursor.moveToFirst()) {
                    String productId = cursor.getString(1);
                    String pageName = cursor.getString(2);
                    contentNavigator.openPage(productId, pageName);
                } else {
                    AppConfig.SessionConfig staticHome = XaverApplication.getConfig().startPages.getHome();
                    contentNavigator.openStaticPage(staticHome.target);
                }
                cursor.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated until the fragment stack holds a fragment. Home with only list
        // fragments on top gets the home actions, Search gets the search actions and everything
        // else gets the default actions.
        if (fragmentStack.fragments.size() != 0) {
            Fragment fragment = fragmentStack.getTopFragment();
            if (isHomeSelected() && !(fragment instanceof TocFragment) && !(fragment instanceof FeedPagerFragment) && !(fragment instanceof ContentViewFragment)) {
                getMenuInflater().inflate(R.menu.overview_home_actions, menu);
            }
            else if (getCheckedNavigationItem().caption.equals(getString(R.string.navigation_search))) {
                getMenuInflater().inflate(R.menu.overview_search_actions, menu);
            }
            else {
                getMenuInflater().inflate(R.menu.overview_actions, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the sync and closes the databases, or leaves the closing to onUpdateFinished if a
        // sync is still running.
        cancelRunningTasks();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Popping to root first means the Home entry's empty listener simply leaves the root
        // screen showing.
        fragmentStack.popToRoot();
        navigationItems.get(position - 1).clickListener.onClick(view); // 1st index (0) is the drawer header
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The drawer toggle handles the app icon while it is enabled
        if (item != null && item.getItemId() == android.R.id.home && drawerToggle.isDrawerIndicatorEnabled()) {
            drawerToggle.onOptionsItemSelected(item);
            handled = true;
        }
        if (!handled) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                // With the indicator disabled, the app icon acts as Up and pops one entry.
                fragmentStack.popBackStack();
            } else if (itemId == R.id.action_home) {
                this.fragmentStack.popToRoot();
            } else if (itemId == R.id.action_search) {
                this.fragmentStack.popToRoot();
                this.navigator.showSearch();
            } else if (itemId == R.id.action_refresh) {
                this.refreshData();
            }
            // Every item handled here also closes the drawer and redraws its list.
            this.drawerLayout.closeDrawers();
            drawerList.invalidateViews();
            return super.onOptionsItemSelected(item);
        }
        else {
            return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The login screen, which finishes this activity, opens when UserDataStore.isSyncAllowed
        // is true, the application is not loading and the update service is not running.
        stopped = false;
        // show the login screen again when resuming if required
        boolean loadingAlreadyInProgress = ((XaverApplication) getApplication()).loading;
        boolean deactivated = XaverApplication.isUpdateServiceRunning(this);
        if (UserDataStore.isSyncAllowed(this) && !loadingAlreadyInProgress && !deactivated) {
            openLoginScreen();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /** Returns the fragment showing content, or null if none is shown */
    public final ContentViewFragment getContentFragment() {
        ContentViewFragment fragment = null;
        // In two-pane mode the content fragment sits at a fixed id. Otherwise it counts only when
        // it is on top of the fragment stack, and the result is null if not.
        if (twoPane) {
            fragment = (ContentViewFragment) getFragmentManager().findFragmentById(R.id.content_view_fragment);
        } else {
            Fragment top = fragmentStack.getTopFragment();
            if (top instanceof ContentViewFragment) {
                fragment = (ContentViewFragment) top;
            }
        }
        return fragment;
    }
}
