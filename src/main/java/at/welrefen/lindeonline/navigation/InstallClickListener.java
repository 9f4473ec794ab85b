/*
 * Click handler for the ready-to-install row button, forwarding its stored product id to
 * ProductItem.showInstallDialog.
 */
package at.welrefen.lindeonline.navigation;

import android.view.View;

final class InstallClickListener implements View.OnClickListener
{
    final ProductItem productItem;
    final String productId;

    InstallClickListener(ProductItem productItem, String productId)
    {
        this.productItem = productItem;
        this.productId = productId;
    }

    @Override
    public void onClick(View view)
    {
        ProductItem.showInstallDialog(productItem.activity, productId);
    }
}
