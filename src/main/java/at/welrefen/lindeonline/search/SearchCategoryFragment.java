/*
 * Shows the search result groups. When a product group is clicked, its hits open in a new list
 * through the main activity's navigator, titled with the product's display name.
 */
package at.welrefen.lindeonline.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import at.welrefen.lindeonline.BaseListFragment;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;

public final class SearchCategoryFragment extends BaseListFragment
{
	@Override
	public final void onActivityCreated( final Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		setEmptyText( getString( R.string.search_found_nothing ) );
	}

	@Override
	public final void onListItemClick( final ListView l, final View v, final int position,
	                                   final long id )
	{
		super.onListItemClick( l, v, position, id );

		final Object item = getListAdapter().getItem( position );

		// Rows whose item is not a ProductHits group do nothing here beyond the base click
		// handling.
		if( item instanceof SearchFragment.ProductHits )
		{
			final SearchHitAdapter searchHitAdapter =
					new SearchHitAdapter( getActivity(), (SearchFragment.ProductHits) item );
			( (MainActivity) getActivity() )
					.navigator.showSearchResults( searchHitAdapter, ( (SearchFragment.ProductHits) item ).product.display );
		}
	}
}
