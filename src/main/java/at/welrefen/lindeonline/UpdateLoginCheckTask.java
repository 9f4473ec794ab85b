/*
 * Runs a login check (mode 0) before a product update and acts on its result. onPostExecute first
 * removes the progress dialog. If the login state is not 1, it offers a dialog whose button leads
 * to handleLoginState. If the product is missing or no longer valid, it shows a notice whose
 * button refreshes the kiosk state and pops the back stack. Otherwise, while the activity is not
 * stopped, it starts the update through Navigator.
 */
package at.welrefen.lindeonline;

import android.content.Context;
import android.content.DialogInterface;

import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.login.LoginTask;
import at.welrefen.lindeonline.util.DialogButton;
import at.welrefen.lindeonline.util.DismissClickListener;

public final class UpdateLoginCheckTask extends LoginTask {
    final Navigator navigator;
    final String productId;
    public UpdateLoginCheckTask(Navigator navigator, Context context, String productId)
    {
        super(context, 0);
        this.navigator = navigator;
        this.productId = productId;
    }
    protected final void onPostExecute(Object obj) {
        ProgressDialogFragment.dismissProgress(this.navigator.activity.getFragmentManager());

        // result is inherited from LoginTask; any state other than 1 leads to the login prompt.
        if (result.state != 1) {
            final Navigator navigator = this.navigator;
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    navigator.activity.handleLoginState();
                }
            };
            DialogInterface.OnClickListener cancelListener = new DismissClickListener();
            AlertDialogFragment loginDialog = new AlertDialogFragment(
                    R.string.login_to_get_updates, null,
                    new DialogButton(R.string.login_button, positiveListener),
                    new DialogButton(R.string.cancel, cancelListener),
                    null, null,
                    false
            );
            this.navigator.activity.showDialog(loginDialog);
            return;
        }
        Products.Product product = Products.getProductById(this.productId);
        // A missing product and an expired validTo are handled the same way.
        if (product == null || !Products.Product.isValidAt(product.validTo)) {
            final Navigator navigator = this.navigator;
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    navigator.activity.refreshKioskState();
                    navigator.activity.fragmentStack.popBackStack();
                }
            };
            DialogButton gotItButton = new DialogButton(R.string.got_it, positiveListener);
            AlertDialogFragment expiredDialog = new AlertDialogFragment(
                    R.string.product_or_login_expired, this.navigator.activity.getString(R.string.check_choice_and_connection),
                    gotItButton, null,
                    null, null,
                    false
            );
            this.navigator.activity.showDialog(expiredDialog);
        } else if (!this.navigator.activity.stopped) {
            // Request code 100 is not 75, so startUpdate checks the stored update info and the
            // free space before deciding whether to skip the info dialog.
            this.navigator.startUpdate(this.productId, 100);
        }
    }
}
