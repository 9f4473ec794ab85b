/*
 * Shows the hits of a search and opens the clicked hit's page or document through the main
 * activity's content navigator, passing the search query along.
 */
package at.welrefen.lindeonline.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import at.welrefen.lindeonline.BaseListFragment;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;

public final class SearchResultFragment extends BaseListFragment
{
	/**
	 * Set by whoever shows this fragment and handed to openSearchHit as it is, null included.
	 */
	public String query;

	@Override
	public final void onActivityCreated( final Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		setListTitle( getString( R.string.hitlist ) );
		setEmptyText( getString( R.string.search_found_nothing ) );
	}

	@Override
	public final void onListItemClick( final ListView l, final View v, final int position,
	                                   final long id )
	{
		super.onListItemClick( l, v, position, id );

		// The cast assumes every list item is a ScoredHit. Hits of neither subtype below are
		// ignored.
		final SearchFragment.ScoredHit hit = (SearchFragment.ScoredHit) getListView().getItemAtPosition( position );

		if( hit instanceof SearchFragment.PageHit )
		{
			// The anchor name passed along is the one SearchHighlighter wraps around hits found
			// outside links.
			final SearchFragment.PageHit pageHit = (SearchFragment.PageHit) hit;
			( (MainActivity) getActivity() ).contentNavigator.openSearchHit( query, pageHit,
			                                                  "dtXaverPlayer4iPhoneSearchHitLink", null, false );
		}
		else if( hit instanceof SearchFragment.DocumentHit )
		{
			final SearchFragment.DocumentHit docHit = (SearchFragment.DocumentHit) hit;
			( (MainActivity) getActivity() ).contentNavigator.openSearchHit( query, docHit,
			                                                  "dtXaverPlayer4iPhoneSearchHitLink" );
		}
	}
}
