/*
 * Lists the hits of one product group as two-line rows, with the hit's title on top and its
 * content below.
 */
package at.welrefen.lindeonline.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.welrefen.lindeonline.R;

public final class SearchHitAdapter extends BaseAdapter
{
	private LayoutInflater inflater;

	private SearchFragment.ProductHits group;

	private int layoutId = R.layout.two_line_list_item;

	public SearchHitAdapter( final Context context, final SearchFragment.ProductHits group )
	{
		inflater = LayoutInflater.from( context );
		this.group = group;
	}

	//returns number count of search results in this group
	@Override
	public final int getCount()
	{
		return group.hits.size();
	}

	//returns search result in specific row
	@Override
	public final Object getItem( final int position )
	{
		return group.hits.get( position );
	}

	@Override
	public final long getItemId( final int position )
	{
		return position;
	}

	@Override
	public final View getView( final int position, final View convertView, final ViewGroup parent )
	{
		final View rowView;
		if( convertView == null )
		{
			// Recycled rows are rebound fully below, and the ids are looked up each time because
			// no holder is kept.
			rowView = inflater.inflate( layoutId, null );
		}
		else
		{
			rowView = convertView;
		}

		final TextView mainText = (TextView) rowView.findViewById( R.id.main_text );
		final TextView subText = (TextView) rowView.findViewById( R.id.sub_text );

		final SearchFragment.ScoredHit hit = group.hits.get( position );
		mainText.setText( hit.title );

		// Visibility is set in both branches because a recycled row may have had its second line
		// hidden for an earlier hit. A hit with empty or null content shows the title alone.
		if( !TextUtils.isEmpty( hit.content ) )
		{
			subText.setText( hit.content );
			subText.setVisibility( View.VISIBLE );
		}
		else
		{
			subText.setVisibility( View.GONE );
		}

		return rowView;
	}
}
