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
     * The message is static, so text set by showProgress also applies when the system recreates
     * the dialog through the no-arg constructor.
     */
    private static String message = "Bitte warten...";

    /**
     * Does nothing when no dialog with this tag is showing.
     */
    public static void dismissProgress(FragmentManager fragmentManager) {
        Fragment findFragmentByTag = fragmentManager.findFragmentByTag(TAG);

        if (findFragmentByTag != null) {
            ((DialogFragment) findFragmentByTag).dismiss();
        }
    }

    public static void showProgress(FragmentManager fragmentManager, String message2) {
        new ProgressDialogFragment(message2).show(fragmentManager, TAG);
    }

    private ProgressDialogFragment(String message2) {
        message = message2;
    }

    public ProgressDialogFragment() {
    }

    public Dialog onCreateDialog(Bundle bundle) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

    public void onStart() {
        super.onStart();
        // Cannot be cancelled by the user; it must be closed with dismissProgress.
        setCancelable(false);
    }
}
