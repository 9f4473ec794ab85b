/*
 * Supplies word suggestions for an autocomplete field from a prefix search in LexikonIndex. The
 * adapter starts without a cursor. The widget's filter calls runQueryOnBackgroundThread with the
 * typed text. The returned cursor's single column, the word aliased as _id, feeds both the
 * dropdown rows and the text put into the field.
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

public final class AutoCompleteCursorAdapter extends CursorAdapter
{
	/**
	 * CursorAdapter needs an _id column, so the word doubles as it and is the only column, read at
	 * index 0 everywhere below.
	 */
	private static final String[] PROJECTION = { "word as _id" };
	private final int layoutId;
	private final LayoutInflater inflater;
	private Cursor cursor;

	private final String limit;

	public AutoCompleteCursorAdapter( final Context context, final AppConfig.SearchRequest request )
	{
		super( context, null );
		this.layoutId = R.layout.autocomplete_dropdown;
		inflater = LayoutInflater.from( context );
		// The request's suggestion limit, read once here, so request.scope must be set at
		// construction and later changes to it are not seen.
		limit = String.valueOf( request.scope.limit );
	}

	@Override
	public final void bindView( final View view, final Context context, final Cursor cursor )
	{
		final TextView textView = (TextView) view;
		final String text = cursor.getString( 0 );

		textView.setText( text );
	}

	/**
	 * The row's word is what the field receives when this suggestion is picked.
	 */
	@Override
	public final CharSequence convertToString( final Cursor cursor )
	{
		return cursor.getString( 0 );
	}

	@Override
	public final View newView( final Context context, final Cursor cursor,
	                           final ViewGroup parent )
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
		// A null constraint is searched as an empty prefix.
		if( constraint == null )
		{
			filter = "";
		}
		else
		{
			filter = constraint.toString();
		}

		cursor = LexikonIndex.prefixSearch( PROJECTION, filter, limit );

		return cursor;
	}
}
