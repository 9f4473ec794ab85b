/*
 * A multi-token autocomplete field that keeps its own reference to the tokenizer. replaceText uses
 * it to swap the token being typed for the chosen suggestion.
 */
package at.welrefen.lindeonline.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class MultiAutoCompleteTextViewCustom extends MultiAutoCompleteTextView
{
	/**
	 * Null until setTokenizer is called, which must happen before any suggestion is picked.
	 */
	private MultiAutoCompleteTextView.Tokenizer tokenizer;

	public MultiAutoCompleteTextViewCustom( final Context context )
	{
		super( context );
	}

	public MultiAutoCompleteTextViewCustom( final Context context,
	                                        final AttributeSet attrs )
	{
		super( context, attrs );
	}

	public MultiAutoCompleteTextViewCustom( final Context context,
	                                        final AttributeSet attrs,
	                                        final int defStyle )
	{
		super( context, attrs, defStyle );
	}

	@Override
	protected void replaceText( final CharSequence text )
	{
		clearComposingText();

		final int end = getSelectionEnd();
		final int start = tokenizer.findTokenStart( getText(), end );
		// Example with a comma tokenizer: for text "a, b" with the cursor at the end, start is 3,
		// so "b" becomes the suggestion followed by the tokenizer's terminator.
		getText().replace( start, end, tokenizer.terminateToken( text ) );
	}

	@Override
	public void setTokenizer( final MultiAutoCompleteTextView.Tokenizer t )
	{
		super.setTokenizer( t );
		tokenizer = t;
	}
}
