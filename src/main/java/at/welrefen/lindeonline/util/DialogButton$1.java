package at.welrefen.lindeonline.util;

import android.content.DialogInterface;

/**
 * Click listener whose only action is to dismiss the dialog it belongs to.
 */
public final class DialogButton$1 implements DialogInterface.OnClickListener
{

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
