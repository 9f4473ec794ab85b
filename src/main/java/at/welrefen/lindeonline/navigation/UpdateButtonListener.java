package at.welrefen.lindeonline.navigation;

import android.view.View;

import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.util.DialogButton;
import at.welrefen.lindeonline.util.DismissClickListener;

/**
 * Click handler for the update button of products with status -1.
 */
final class UpdateButtonListener implements View.OnClickListener
{
    final ProductItem productItem;
    final String productId;
    UpdateButtonListener(ProductItem productItem, String productId)
    {
        this.productItem = productItem;
        this.productId = productId;
    }

    @Override
    public void onClick(View view)
    {
        DialogButton txtCompleteUpdate = null;
        int btnDescription;
        final String message;
        // When all updates are allowed, a complete-update button is added and the product button
        // reads as a single update. Otherwise the first button slot stays null.
        if (XaverApplication.getConfig().options.updates.allowAll)
        {
            txtCompleteUpdate = new DialogButton(R.string.complete_update, new CompleteUpdateListener(productItem));
            message = productItem.activity.getString(R.string.update_all_or_this_product);
            btnDescription = R.string.single_update;
        }
        else
        {
            message = productItem.activity.getString(R.string.update_this_question);
            btnDescription = R.string.install;
        }
        DialogButton txtUpdateOnly = new DialogButton(btnDescription, new SingleUpdateListener(productItem, productId));
        DialogButton txtCancelUpdate = new DialogButton(R.string.cancel, new DismissClickListener());
        AlertDialogFragment dialog = new AlertDialogFragment(R.string.navigation_updates,
                message, txtCompleteUpdate, txtUpdateOnly, txtCancelUpdate, null, true);
        productItem.activity.showDialog(dialog);
    }
}
