/*
 * Dialog button handler that updates only this one product, by asking the navigator to start its
 * update with the second argument 100.
 */
package at.welrefen.lindeonline.navigation;

import android.content.DialogInterface;

final class SingleUpdateListener implements DialogInterface.OnClickListener
{
    final ProductItem productItem;
    final String productId;
    SingleUpdateListener(ProductItem productItem, String productId)
    {
        this.productItem = productItem;
        this.productId = productId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        productItem.activity.navigator.startUpdate(productId, 100);
    }
}
