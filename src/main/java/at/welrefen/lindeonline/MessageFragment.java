/*
 * Shows one text message passed in the fragment arguments under the key "MESSAGE": onCreateView
 * inflates the layout and keeps its TextView, and onStart, which runs after it, fills that view
 * with the message.
 */
package at.welrefen.lindeonline;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class MessageFragment extends Fragment
{
	private TextView contentView;
	
	@Override public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceData)
	{
		final View view = inflater.inflate(R.layout.text_view, container, false);
		
		contentView = (TextView) view.findViewById(R.id.text_view_content);
		return view;
	}
	
	@Override public final void onStart()
	{
		super.onStart();
		
		final Bundle args = getArguments();
		// Without arguments the text view keeps whatever text the layout gives it.
		if (args != null)
		{
			final String msg = args.getString("MESSAGE");
			contentView.setText(msg);
		}
	}
}
