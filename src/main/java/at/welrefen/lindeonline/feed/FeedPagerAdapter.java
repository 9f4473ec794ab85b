/*
 * Supplies the three pages of a ViewPager that lists one product's feed items: all items, read
 * items and unread items. Each page is built on demand in instantiateItem. A ListView is inflated
 * and filled from a cursor chosen by the page position, and its TocAdapter is wrapped in a
 * DateSectionAdapter. The list view and adapter are then kept in two maps keyed by position, so
 * destroyItem can invalidate and detach them later. Clicking a row opens that item's feed page and
 * switches the activity to the product's home page.
 */
package at.welrefen.lindeonline.feed;

import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import at.welrefen.lindeonline.DateSectionAdapter;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.database.FeedContentTable;

import java.util.HashMap;

/**
 * Adapter für den { @link ViewPager } - diese werden für jede Ansicht (alles, gelesen und ungelesen) instanziiert.
 *
 */
public final class FeedPagerAdapter extends PagerAdapter
{

    /**
     * Entries live from instantiateItem to destroyItem for the same position. destroyItem expects
     * both maps to hold an entry for its position.
     */
    private HashMap<Integer, TocAdapter> adapters = new HashMap<Integer, TocAdapter>();

    private HashMap<Integer, ListView> listViews = new HashMap<Integer, ListView>();

    String productId;

    private LayoutInflater inflater;

    MainActivity activity;

    /**
     * Positions 0 to 2 choose both the title and the query. Any other position gets a null title
     * and a null cursor.
     */
    private final int PAGE_COUNT = 3,
                      PAGE_ALL = 0,
                      PAGE_READ = 1, 
                      PAGE_UNREAD = 2;
    
    public FeedPagerAdapter(final MainActivity activity, final String productId)
    {
        this.activity = activity;
        this.productId = productId;
        inflater = LayoutInflater.from(activity);
        // The action bar loses its elevation while these pages are shown. FeedPagerFragment.onStop
        // sets it back to 24.
        activity.getSupportActionBar().setElevation(0.0F);
    }

    @Override
    public final int getCount()
    {
        return PAGE_COUNT;
    }
    
    @Override
    public final CharSequence getPageTitle(final int position)
    {
        String title = null;
        switch (position)
        {
            case PAGE_ALL:
                title = activity.getString(R.string.feed_filter_all);
                break;
            case PAGE_READ:
                title = activity.getString(R.string.feed_filter_read);
                break;
            case PAGE_UNREAD:
                title = activity.getString(R.string.feed_filter_unread);
                break;
            default:
                break;
        }
        return title;
    }

    @Override
    public final Object instantiateItem(final ViewGroup container, final int position)
    {
        // The view is inflated without attaching it, because it is added to the container
        // explicitly before being returned.
        ListView listView = (ListView) inflater.inflate(R.layout.default_list_view, container, false);
        listViews.put(position, listView);
        
        Cursor cursor = null;
        
        if (position == PAGE_ALL)
        {
            cursor = FeedContentTable.queryFeed(productId, TocAdapter.PROJECTION);
        }
        else if (position == PAGE_READ)
        {
            cursor = FeedContentTable.queryByReadState(productId, TocAdapter.PROJECTION, true);
        }
        else if (position == PAGE_UNREAD)
        {
            cursor = FeedContentTable.queryByReadState(productId, TocAdapter.PROJECTION, false);
        }
        
        TocAdapter tocAdapter = new TocAdapter(activity, cursor);
        
        adapters.put(position, tocAdapter);
        
        listView.setAdapter(new DateSectionAdapter(activity, tocAdapter));
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id)
            {
                // Through DateSectionAdapter, the item at the clicked position is a Cursor moved
                // to that row of the TocAdapter.
                Cursor rowCursor = (Cursor) parent.getItemAtPosition(pos);
                // The row's first projected column is handed to openFeedPage together with the
                // product ID.
                activity.contentNavigator.openFeedPage(productId, rowCursor.getString(0), "", true);
                activity.showHomePage(productId);
            }
        });

        container.addView(listView);
        return listView;
    }

    @Override
    public final void destroyItem (final ViewGroup container, final int position, final Object object)
    {
        // The list is told its data is gone before the adapter is dropped. Clearing the list's
        // adapter then releases its reference to the TocAdapter.
        adapters.get(position).notifyDataSetInvalidated();
        adapters.remove(position);
        listViews.get(position).setAdapter(null);
        listViews.remove(position);
        container.removeView((View)object);
    }

    @Override
    public final boolean isViewFromObject(final View view, final Object object)
    {
        // This works because instantiateItem returns the ListView itself as the page key.
        return view == object;
    }

}
