/*
 * Dismisses the dialog on any button click, whichever button was pressed.
 */
package at.welrefen.lindeonline.util;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener
{

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
