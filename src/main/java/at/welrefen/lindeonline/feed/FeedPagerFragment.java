/*
 * Hosts the ViewPager for one product's feed. The pager is inflated in onCreateView, and the
 * product ID is read from the "PRODUCT_ID" argument there. Once the activity exists, reloadPages
 * installs a fresh FeedPagerAdapter. reloadPages replaces the adapter and then restores the page
 * index held before, so the user stays on the same filter. onStop restores the action bar
 * elevation that the adapter set to zero.
 */
package at.welrefen.lindeonline.feed;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;

/**
 * Fragment, das unter der Aktionsleiste angezeigt wird. Enthält die Seiten der { @link FeedPagerAdapter }.
 * 
 */
public class FeedPagerFragment extends Fragment
{

    private static final String TAG = FeedPagerFragment.class.getSimpleName();

    /**
     * Der Container für die Seiten.
     */
    public ViewPager pager;
    
    /**
     * Die gegenwärtige Produkt-ID des Feeds.
     */
    public String productId;
    
    /**
     * Erneuert die Inhalte des Containers { @link pager }.
     */
    public final void reloadPages()
    {
        // Requires pager to be set, so this can only run after onCreateView.
        int currentPage = pager.getCurrentItem();
        pager.setAdapter(new FeedPagerAdapter((MainActivity) this.getActivity(), productId));
        pager.setCurrentItem(currentPage);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Deferred to here because the adapter needs the MainActivity and its action bar.
        reloadPages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        pager = (ViewPager) inflater.inflate(R.layout.feed_view_pager, container, false);
        // The fragment must be created with an arguments bundle. productId stays null if the key
        // is absent.
        productId = getArguments().getString("PRODUCT_ID");
        return pager;
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        ((MainActivity) getActivity()).getSupportActionBar().setElevation(24.0F);
    }

}
