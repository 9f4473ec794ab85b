/*
 * Holds the caption, icon resource, click listener and a selected flag for one navigation drawer
 * row.
 */
package at.welrefen.lindeonline;

import android.view.View;

public final class DrawerItem {
    String caption;
    boolean selected;
    int iconRes;
    View.OnClickListener clickListener;
    public DrawerItem(String caption, int iconRes, View.OnClickListener onClickListener)
    {
        this.caption = caption;
        this.iconRes = iconRes;
        this.clickListener = onClickListener;
    }
}
