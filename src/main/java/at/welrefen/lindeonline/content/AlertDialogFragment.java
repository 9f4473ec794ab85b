/*
 * Builds an AlertDialog from values fixed in the constructor: a title resource, an optional
 * message, up to three optional buttons and an optional custom view. The fragment retains its
 * instance, so the same field values are reused when onCreateDialog runs again for a recreated
 * activity. When a custom view is set, a field with id bookmark inside it gets up to seven lines,
 * and the soft keyboard is requested once the activity exists. onStart then applies the
 * outside-touch cancel flag to the built dialog.
 */
package at.welrefen.lindeonline.content;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.util.DialogButton;

/**
 * Einfacher Wrapper, um DialogFragments bereitzustellen.
 * 
 */
public class AlertDialogFragment extends DialogFragment {

	public static final String TAG = AlertDialogFragment.class.getSimpleName();

	private final int titleResId;
	private final String message;
	private final DialogButton positiveButton;
	private final DialogButton negativeButton;
	private final DialogButton neutralButton;
	private final View customView;
	private final boolean cancelOnTouchOutside;
	
	public AlertDialogFragment(int titleResId, String message, DialogButton positiveButton,
			DialogButton negativeButton, DialogButton neutralButton,
			View customView, boolean cancelOnTouchOutside) {
		this.titleResId = titleResId;
		this.message = message;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.neutralButton = neutralButton;
		this.customView = customView;
		this.cancelOnTouchOutside = cancelOnTouchOutside;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the constructor-set fields, customView included, when the
		// activity is recreated; onDestroyView checks getRetainInstance() before clearing the
		// dismiss message.
		setRetainInstance(true);
	}
	
  	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(titleResId);
		if (message != null) {
			dialogBuilder.setMessage(message);
		}
		// Each button is added only when its DialogButton is non-null, so any mix of zero to three
		// buttons can be shown.
		if (positiveButton != null) {
			dialogBuilder.setPositiveButton(positiveButton.captionId, positiveButton.listener);
		}
		if (negativeButton != null) {
			dialogBuilder.setNegativeButton(negativeButton.captionId, negativeButton.listener);
		}
		if (neutralButton != null) {
			dialogBuilder.setNeutralButton(neutralButton.captionId, neutralButton.listener);
		}
		
		// use custom content view
		if (customView != null) {
			dialogBuilder.setView(customView);
			
			// make bookmark edit dialog higher
			final EditText bookmarkField = (EditText) customView.findViewById(R.id.bookmark);
			if (bookmarkField != null) {
				bookmarkField.setMaxLines(7);
			}
		}
		
		return dialogBuilder.create();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The keyboard request depends only on customView being set, so every dialog with a custom
		// view opens with the keyboard visible.
		if (customView != null) {
			// the bookmark dialogs show the keyboard at once
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	
  	@Override
  	public void onDestroyView() {
  		if (getDialog() != null && getRetainInstance()) {
  			// For a retained fragment, clearing the dismiss message keeps the teardown of the view
  			// from sending the dismiss that would close the dialog during recreation.
  			getDialog().setDismissMessage(null);
  		}
  	
  		super.onDestroyView();
  	}
  	
  	@Override
  	public void onStart() {
  		super.onStart();
		// Set in onStart because getDialog() only exists after onCreateDialog has run; the flag is
		// applied again on each start.
		getDialog().setCanceledOnTouchOutside(cancelOnTouchOutside);
	}
	
}
