/*
 * A one-row list adapter whose only row offers an online search for the entered text. The row's
 * label is the configured button format with the search text substituted into it. The label is set
 * on every getView call, whether the row is new or recycled.
 */
package at.welrefen.lindeonline.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;

public final class OnlineSearchAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private String searchText;

	/**
	 * Adapter to show the online search button
	 *
	 * @param context    Current Activity
	 * @param searchText entered search text
	 */
	public OnlineSearchAdapter( final Context context, final String searchText )
	{
		inflater = LayoutInflater.from( context );
		this.searchText = searchText;
	}

	@Override
	//returns 1 because there is only one item the online search button
	public final int getCount()
	{
		return 1;
	}

	@Override
	public final Object getItem( final int position )
	{
		// Every position yields this same marker string rather than a data object.
		return "ONLINE_SEARCH_ITEM";
	}

	@Override
	public final long getItemId( final int position )
	{
		return position;
	}

	@Override
	public final View getView( final int position, final View convertView, final ViewGroup parent )
	{
		if( convertView == null )
		{
			final View rowView = inflater.inflate( R.layout.toc_item, null );
			final TextView nameView = (TextView) rowView.findViewById( R.id.item_title );
			// The configured format takes the search text as its argument. With text "pump" and a
			// format "Search online for %s", the label reads "Search online for pump".
			String title = String.format( XaverApplication.getConfig().texts.search
					                              .onlineSearchButton.format, searchText );
			nameView.setText( title );
			return rowView;
		}
		else
		{
			final TextView nameView = (TextView) convertView.findViewById( R.id.item_title );
			String title = String.format( XaverApplication.getConfig().texts.search.onlineSearchButton.format,
			                              searchText );
			nameView.setText( title );
			return convertView;
		}
	}
}
