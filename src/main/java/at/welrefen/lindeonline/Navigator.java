/*
 * Switches the screens of MainActivity. Most methods build a fragment, put its Bundle arguments in
 * place, and push it onto the activity's fragmentStack under a tag, setting the action-bar title
 * as needed. startUpdate differs: it clears the stack to root and launches the update screen for a
 * result, but only when the user is logged in. The only state held is the activity reference.
 */
package at.welrefen.lindeonline;

import android.app.Fragment;
import android.os.Bundle;

import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.feed.FeedPagerFragment;
import at.welrefen.lindeonline.navigation.TocFragment;
import at.welrefen.lindeonline.search.SearchFragment;
import at.welrefen.lindeonline.search.SearchHitAdapter;
import at.welrefen.lindeonline.search.SearchResultFragment;
import at.welrefen.lindeonline.update.UpdateManagerController;
import at.welrefen.lindeonline.util.AppUtils;

import java.util.ArrayList;

public class Navigator {
    public static final String TAG = Navigator.class.getSimpleName();
    public final MainActivity activity;

    public Navigator(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Uses one string as both the stack tag and the action-bar title.
     */
    private void showFragment(Fragment fragment, String sectionTitle) {
        activity.fragmentStack.showFragment(fragment, sectionTitle);
        activity.setActionBarTitle(sectionTitle);
    }

    public final void showHome() {
        // Uses the four-argument overload with false and null and sets no action-bar title here.
        activity.fragmentStack.showFragment(new ProductListFragment2(), activity.getString(R.string.navigation_home), false, null);
    }

    /**
     * Lets the tag and the title differ; the TOC screens use the home string as tag and the
     * product name as title.
     */
    public final void showFragmentWithTitle(Fragment fragment, String tag, String title) {
        activity.fragmentStack.showFragment(fragment, tag);
        activity.setActionBarTitle(title);
    }

    public final void showSearchResults(SearchHitAdapter searchHitAdapter, String query) {
        SearchResultFragment searchResultFragment = new SearchResultFragment();
        this.activity.fragmentStack.showFragment(searchResultFragment, this.activity.getString(R.string.navigation_search));
        // query and the adapter are set on the instance after it is handed to fragmentStack, not
        // passed through the Bundle.
        searchResultFragment.query = query;
        searchResultFragment.setListAdapter(searchHitAdapter);
    }

    public final void showFeedToc(final String productId) {
        Bundle bundle = new Bundle();
        bundle.putString("PRODUCT_ID", productId);
        FeedPagerFragment feedPagerFragment = new FeedPagerFragment();
        feedPagerFragment.setArguments(bundle);

        // The title is the product's display name, looked up by id.
        showFragmentWithTitle(feedPagerFragment, this.activity.getString(R.string.navigation_home), Products.getProductById(productId).display);
    }

    /**
     * The request code is both passed into the update intent and used for the result.
     * Nothing starts unless the user is logged in; otherwise a login hint is shown instead.
     */
    public final void startUpdate(String productId, int requestCode) {
        boolean skipInfoDialog = true;
        UpdateDao.UpdateInfo updateInfo;
        if (XaverApplication.isLoggedIn(this.activity)) {
            // skipInfoDialog stays true for 75. For any other value it is true only when the
            // product's update info exists, has status 2, and its total size is below the free
            // bytes.
            if (requestCode != 75) {
                updateInfo = UpdateDao.findByProductId(productId);
                // Example: with request code 100, status 2, a total update size of 50 MB and 40 MB
                // free, the size check fails and skipInfoDialog becomes false.
                if (updateInfo == null || updateInfo.updateStatus != 2 || UpdateManagerController.getTotalSize(false, productId) >= AppUtils.availableBytes()) {
                    skipInfoDialog = false;
                }
            }
            // The stack is cleared back to its root before the update screen is launched.
            this.activity.fragmentStack.popToRoot();
            // The result comes back to the activity with the same requestCode.
            this.activity.startActivityForResult(UpdateManagerController.createIntent(this.activity, productId, requestCode, skipInfoDialog), requestCode);
            return;
        }
        // When not logged in, only a message fragment is pushed under the home tag; no update
        // starts.
        showMessage(this.activity.getString(R.string.login_to_get_updates), this.activity.getString(R.string.navigation_home));
    }

    public final void showProductToc(final String productId, int parentTocId, int highlightTocId, ArrayList<String> parentLabelChain) {
        TocFragment tocFragment = new TocFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PRODUCT_ID", productId);
        bundle.putInt(TocFragment.KEY_PARENT_TOC_ID, parentTocId);
        bundle.putInt(TocFragment.KEY_HIGHLIGHT_TOC_ID, highlightTocId);
        // parentLabelChain travels in the Bundle together with the parent and highlight TOC ids.
        bundle.putStringArrayList(TocFragment.KEY_PARENT_LABEL_CHAIN, parentLabelChain);
        tocFragment.setArguments(bundle);
        showFragmentWithTitle(tocFragment, activity.getString(R.string.navigation_home), Products.getDisplayById(productId));
    }

    public final void showMessage(String message, String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        MessageFragment messageFragment = new MessageFragment();
        messageFragment.setArguments(bundle);
        // Pushes the message under the given tag without changing the action-bar title.
        activity.fragmentStack.showFragment(messageFragment, tag);
    }

    public final void showHistory() {
        showFragment(new HistoryFragment(), activity.getString(R.string.navigation_history));
    }

    public final void showBookmarks() {
        showFragment(new BookmarkListFragment(), activity.getString(R.string.bookmarks));
    }

    public final void showSearch() {
        showFragment(new SearchFragment(), activity.getString(R.string.navigation_search));
    }

    public final void showSettings() {
        showFragment(new SettingsFragment(), activity.getString(R.string.navigation_settings));
    }
}
