/*
 * Dialog button handler that creates the activity's update task for the row's product id and
 * starts it at once.
 */
package at.welrefen.lindeonline.navigation;

import android.content.DialogInterface;

final class StartDialogListener implements DialogInterface.OnClickListener
{
    final ProductItem productItem;

    StartDialogListener(ProductItem productItem)
    {
        this.productItem = productItem;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        productItem.activity.createUpdateTask(productItem.product.id).start();
    }
}
