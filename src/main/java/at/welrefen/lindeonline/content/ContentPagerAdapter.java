/*
 * Feeds a ViewPager with one inflated page view per position and keeps, for each attached
 * position, both the view and the ContentLoader that the PageLoaderFactory built for it. The pager
 * calls instantiateItem and destroyItem as pages come and go, so views and contents hold only the
 * positions currently attached. setPrimaryItem records currentPosition and hands it to the
 * factory's releaseLoader unless notifyOnSelect is off. The getters then reach the current page's
 * web view or loader through those maps, and runScript sends one JavaScript snippet to every
 * attached page.
 */
package at.welrefen.lindeonline.content;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import at.welrefen.lindeonline.R;

import java.util.HashMap;

public class ContentPagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    /**
     * Stays -1 until setPrimaryItem first accepts a page, so hasCurrentView is false and no
     * current web view exists before that.
     */
    public int currentPosition = -1;
    /**
     * Page total reported by getCount; the owner sets it before handing the adapter to the pager.
     */
    public int count;
    public HashMap<Integer, ContentLoader> contents = new HashMap<>();
    public HashMap<Integer, View> views = new HashMap<>();
    public PageLoaderFactory loaderFactory;
    /**
     * When false, setPrimaryItem neither moves currentPosition nor calls releaseLoader.
     */
    public boolean notifyOnSelect = true;

    public ContentPagerAdapter(LayoutInflater inflater, PageLoaderFactory loaderFactory) {
        this.inflater = inflater;
        this.loaderFactory = loaderFactory;
    }

    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated with attachToRoot false and added by hand below, so the returned view is the
        // same object that isViewFromObject compares against.
        View view = inflater.inflate(R.layout.content_view_pager_item, collection, false);
        views.put(position, view);

        collection.addView(view);

        // The view is registered and attached before the factory is asked to fill it, and the
        // loader it returns is kept under the same position.
        ContentLoader content = loaderFactory.createLoader(position, view);
        contents.put(position, content);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the root of the item layout is a LinearLayout.
        container.removeView((LinearLayout) object);
        views.remove(position);
        contents.remove(position);
    }

    public final void runScript(String script) {
        // Only pages attached right now receive the script; a page created later does not get it
        // from here.
        for (View view : views.values()) {
            ((WebView) view.findViewById(R.id.xaverWebView)).loadUrl("javascript:" + script);
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public final XaverWebView getCurrentWebView() {
        return getWebView(currentPosition);
    }

    public final XaverWebView getWebView(int position) {
        return (XaverWebView) views.get(position).findViewById(R.id.xaverWebView);
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Only a change of page counts: the pager calls setPrimaryItem again for the same
        // position, and releaseLoader runs once per newly selected position.
        if (notifyOnSelect && currentPosition != position) {
            currentPosition = position;
            loaderFactory.releaseLoader(currentPosition);
        }
    }

    public final ContentLoader getContent(int position) {
        return contents.get(position);
    }

    public final boolean hasCurrentView() {
        return (views.get(currentPosition) != null);
    }
}
