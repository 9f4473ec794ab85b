/*
 * Shows and dismisses an indeterminate, non-cancelable spinner dialog that is found by TAG. The
 * message lives in a static field that the private constructor sets, so all instances share it.
 * The public no-argument constructor leaves the message as it is, so a dialog created that way
 * shows the most recently set text.
 */
package at.welrefen.lindeonline;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {
    public static String TAG = ProgressDialogFragment.class.getSimpleName();
    /**
     * Static, so showProgress overwrites it for every instance, including dialogs already created.
     */
    private static String message = "Bitte warten...";

    public static void dismissProgress(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);

        // Does nothing when no fragment is found under TAG; otherwise the fragment must be a
        // DialogFragment.
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    public static void showProgress(FragmentManager fragmentManager, String text) {
        // Each call adds a new dialog under the same TAG.
        new ProgressDialogFragment(text).show(fragmentManager, TAG);
    }

    private ProgressDialogFragment(String text) {
        message = text;
    }

    public ProgressDialogFragment() {
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

    public void onStart() {
        super.onStart();
        // Back presses and outside touches do not dismiss the dialog; only dismissProgress does.
        setCancelable(false);
    }
}
