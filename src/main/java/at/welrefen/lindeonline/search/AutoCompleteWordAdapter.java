/*
 * Feeds an autocomplete dropdown with words from LexikonIndex.searchLexikon, which receives the
 * whole search request rather than only a limit. Each filter pass calls runQueryOnBackgroundThread
 * with the typed text. The resulting cursor's first column, the word aliased as _id for
 * CursorAdapter, is shown in each row and inserted on selection.
 */
package at.welrefen.lindeonline.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.database.LexikonIndex;

public final class AutoCompleteWordAdapter extends CursorAdapter
{
	private final int layoutId;
	private final LayoutInflater inflater;
	private Cursor cursor;

	/**
	 * Held by reference and passed to every query, so changes made to this request object after
	 * construction take effect at the next filter pass.
	 */
	private AppConfig.SearchRequest request;

	public AutoCompleteWordAdapter( final Context context, final AppConfig.SearchRequest request )
	{
		super( context, null );
		this.layoutId = R.layout.autocomplete_dropdown;
		this.request = request;
		inflater = LayoutInflater.from( context );
	}

	@Override
	public final void bindView( final View view, final Context context, final Cursor cursor )
	{
		final TextView textView = (TextView) view;
		final String text = cursor.getString( 0 );

		textView.setText( text );
	}

	@Override
	public final CharSequence convertToString( final Cursor cursor )
	{
		return cursor.getString( 0 );
	}

	@Override
	public final View newView( final Context context, final Cursor cursor, final ViewGroup parent )
	{
		final TextView dropdownElement =
				(TextView) inflater.inflate( layoutId, parent, false );

		final String text = cursor.getString( 0 );

		dropdownElement.setText( text );

		return dropdownElement;
	}

	@Override
	public final Cursor runQueryOnBackgroundThread( final CharSequence constraint )
	{
		String filter = "";
		// Null text is searched as an empty string.
		if( constraint == null )
		{
			filter = "";
		}
		else
		{
			filter = constraint.toString();
		}
		cursor = LexikonIndex
				.searchLexikon( request, "word as _id", filter );
		return cursor;
	}
}
