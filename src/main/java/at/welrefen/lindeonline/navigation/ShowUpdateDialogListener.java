/*
 * Click handler for a product row's button when an update is available: it shows a dialog with
 * start and cancel buttons, whose title and message both come from the same string resource. Start
 * runs StartDialogListener, which creates and starts the activity's update task for the row's
 * product.
 */
package at.welrefen.lindeonline.navigation;

import android.view.View;

import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.util.DialogButton;
import at.welrefen.lindeonline.util.DismissClickListener;

final class ShowUpdateDialogListener implements View.OnClickListener
{
    final ProductItem productItem;
    final String productId;

    ShowUpdateDialogListener(ProductItem productItem, String productId)
    {
        this.productItem = productItem;
        this.productId = productId;
    }

    @Override
    public void onClick(View view)
    {
        // StartDialogListener reads the id from productItem.product rather than from this
        // listener's productId.
        DialogButton start = new DialogButton(R.string.start, new StartDialogListener(productItem));
        DialogButton abort = new DialogButton(R.string.cancel, new DismissClickListener());
        String message = productItem.activity.getString(R.string.title_norbi_update_available);
        AlertDialogFragment dialog = new AlertDialogFragment(R.string.title_norbi_update_available,
                message, start, abort, null, null, true);
        productItem.activity.showDialog(dialog);
    }
}
