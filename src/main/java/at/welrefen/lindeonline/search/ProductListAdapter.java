/*
 * Lists search results grouped by product, one row per group, showing the product's display name
 * and its hit count. Rows use the view holder pattern. A new row is inflated once, has three views
 * hidden and is tagged with its holder, while recycled rows reuse that holder.
 */
package at.welrefen.lindeonline.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.welrefen.lindeonline.R;

import java.util.List;

public final class ProductListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<SearchFragment.ProductHits> groups;

	public ProductListAdapter( final Context context,
	                           final List<SearchFragment.ProductHits> searchResults )
	{
		inflater = LayoutInflater.from( context );
		// The list is kept by reference, so changes to it must be followed by
		// notifyDataSetChanged.
		groups = searchResults;
	}

	//Return how many result groups there are
	@Override
	public final int getCount()
	{
		return groups.size();
	}

	//Return the result group at the given position
	@Override
	public final Object getItem( final int position )
	{
		return groups.get( position );
	}

	@Override
	public final long getItemId( final int position )
	{
		return position;
	}

	@Override
	public final View getView( final int position, final View convertView, final ViewGroup parent )
	{
		final ViewHolder vh;
		final View rowView;

		if( convertView == null )
		{
			rowView = inflater.inflate( R.layout.product_item, null );

			// These views are hidden only at inflation. Rebinding never shows them again, so
			// recycled rows keep them hidden.
			rowView.findViewById( R.id.validUntilLabel ).setVisibility( View.GONE );
			rowView.findViewById( R.id.subDisplay ).setVisibility( View.GONE );
			rowView.findViewById( R.id.productIcon ).setVisibility( View.GONE );

			vh = new ViewHolder();
			vh.title = (TextView) rowView.findViewById( R.id.title );
			vh.count = (TextView) rowView.findViewById( R.id.count );
			rowView.setTag( vh );
		}
		else
		{
			rowView = convertView;
			vh = (ViewHolder) rowView.getTag();
		}

		final SearchFragment.ProductHits group = groups.get( position );
		vh.title.setText( group.product.display );
		// The count is the number of hits in the group, e.g. a group with 3 hits shows "3".
		vh.count.setText( String.valueOf( group.hits.size() ) );

		return rowView;
	}

	static final class ViewHolder
	{
		TextView title;
		TextView count;
	}
}
