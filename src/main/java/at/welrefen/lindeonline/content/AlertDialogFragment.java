package at.welrefen.lindeonline.content;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import at.welrefen.lindeonline.MainActivity;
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
		setRetainInstance(true);
	}
	
  	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.support.v7.a.e.a dialogBuilder = new android.support.v7.a.e.a(((MainActivity) getActivity()));
		dialogBuilder.a(titleResId);
		if (message != null) {
			dialogBuilder.b(message);
		}
		if (positiveButton != null) {
			dialogBuilder.a(positiveButton.value, positiveButton.listener);
		}
		if (negativeButton != null) {
			dialogBuilder.b(negativeButton.value, negativeButton.listener);
		}
		if (neutralButton != null) {
			dialogBuilder.a.m = dialogBuilder.a.a.getText(neutralButton.value);
			dialogBuilder.a.n = neutralButton.listener;
		}
		
		// use custom content view
		if (customView != null) {
			dialogBuilder.a.w = customView;
			dialogBuilder.a.v = 0;
			dialogBuilder.a.B = false;
			
			// make bookmark edit dialog higher
			final EditText et = (EditText) customView.findViewById(R.id.bookmark);
			if (et != null) {
				et.setMaxLines(7);
			}
		}
		
		return dialogBuilder.b();
	}
	
  	@Override
  	public void onDestroyView() {
  		if (getDialog() != null && getRetainInstance()) {
  			getDialog().setDismissMessage(null);
  		}
  	
  		super.onDestroyView();
  	}
  	
  	@Override
  	public void onStart() {
  		super.onStart();
		getDialog().setCanceledOnTouchOutside(cancelOnTouchOutside);
	}
	
}
