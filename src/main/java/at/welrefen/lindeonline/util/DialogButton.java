/*
 * Pairs a caption id with the click listener to run when that dialog button is pressed.
 */
package at.welrefen.lindeonline.util;

import android.content.DialogInterface;

public final class DialogButton {
	public DialogButton(int captionId, DialogInterface.OnClickListener listener) {
		this.captionId = captionId;
		this.listener = listener;
	}
	public int captionId;
	public DialogInterface.OnClickListener listener;
}
