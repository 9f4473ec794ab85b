/*
 * Click handler for the row button that ProductItem shows for update status -1. It builds an
 * update dialog whose buttons and message depend on the allowAll update option.
 */
package at.welrefen.lindeonline.navigation;

import android.view.View;

import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.util.DialogButton;
import at.welrefen.lindeonline.util.DismissClickListener;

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
        DialogButton completeUpdateButton = null;
        int updateOnlyCaption;
        final String message;
        // With allowAll the dialog offers complete update, single update and cancel; without it
        // the complete button stays null, the single button is captioned install, and the message
        // asks about this product alone.
        if (XaverApplication.getConfig().options.updates.allowAll)
        {
            completeUpdateButton = new DialogButton(R.string.complete_update, new CompleteUpdateListener(productItem));
            message = productItem.activity.getString(R.string.update_all_or_this_product);
            updateOnlyCaption = R.string.single_update;
        }
        else
        {
            message = productItem.activity.getString(R.string.update_this_question);
            updateOnlyCaption = R.string.install;
        }
        DialogButton updateOnlyButton = new DialogButton(updateOnlyCaption, new SingleUpdateListener(productItem, productId));
        DialogButton cancelButton = new DialogButton(R.string.cancel, new DismissClickListener());
        AlertDialogFragment dialog = new AlertDialogFragment(R.string.navigation_updates,
                message, completeUpdateButton, updateOnlyButton, cancelButton, null, true);
        productItem.activity.showDialog(dialog);
    }
}
