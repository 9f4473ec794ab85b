/*
 * Dialog button handler for a complete update: when the user is logged in it launches the update
 * manager screen for a result, otherwise it shows a message asking to log in.
 */
package at.welrefen.lindeonline.navigation;

import android.content.DialogInterface;

import at.welrefen.lindeonline.Navigator;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.update.UpdateManagerController;

final class CompleteUpdateListener implements DialogInterface.OnClickListener
{

    final ProductItem productItem;

    CompleteUpdateListener(ProductItem productItem)
    {
        this.productItem = productItem;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        Navigator navigator = productItem.activity.navigator;
        if (XaverApplication.isLoggedIn(navigator.activity))
        {
            // The intent is built with an empty product id, 0 and false, and the result returns to
            // the activity under request code 100.
            navigator.activity.startActivityForResult(UpdateManagerController.createIntent(navigator.activity, "", 0, false), 100);
        }
        else
        {
            navigator.showMessage(navigator.activity.getString(R.string.login_to_get_updates),
                    navigator.activity.getString(R.string.navigation_home));
        }
    }
}
