/*
 * Navigation list row for one category. bind sets the title, then queries the category's product
 * ids and looks each up in the update table; if any has an update record, an update button appears
 * whose dialog starts an update for each of those products. open shows the product list directly
 * when the category count is zero, otherwise a nested category list handed the category's sort
 * order.
 */
package at.welrefen.lindeonline.navigation;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import at.welrefen.lindeonline.CategoryListFragment;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.Navigator;
import at.welrefen.lindeonline.ProductListFragment;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.util.DialogButton;
import at.welrefen.lindeonline.util.DismissClickListener;

import java.util.ArrayList;

/**
 * Navigation list item for a category.
 */
public final class CategoryItem extends Entry
{
    MainActivity activity;
    /**
     * Captured from the first title view bound and reapplied on every later bind of this item.
     */
    private ColorStateList titleColors = null;
    public CategoryInfo category;

    public CategoryItem(CategoryInfo category, MainActivity activity)
    {
        super("");
        this.activity = activity;
        this.category = category;
        layoutResId = R.layout.category_item;
    }

    @Override
    public final void open(Fragment fragment)
    {
        // A count of zero goes straight to the product list; any other count, negative included,
        // opens a nested category list.
        if (category.count == 0)
        {
            Navigator navigator = activity.navigator;
            navigator.showFragmentWithTitle(new ProductListFragment(), navigator.activity.getString(R.string.navigation_home),
                    category.title);
        }
        else
        {
            Navigator navigator = activity.navigator;
            CategoryListFragment categoryListFragment = new CategoryListFragment();
            Bundle arguments = new Bundle();
            // The sort order is passed under the CATEGORY_SORT argument key; both branches use the
            // home label and the category title for the new fragment.
            arguments.putInt("CATEGORY_SORT", category.sortOrder);
            categoryListFragment.setArguments(arguments);
            navigator.showFragmentWithTitle(categoryListFragment, navigator.activity.getString(R.string.navigation_home), category.title);
        }
    }

    @Override public final void bind(View view)
    {
        super.bind(view);
        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setText(category.title);
        if (titleColors == null)
            titleColors = titleTextView.getTextColors();
        titleTextView.setTextColor(titleColors);

        final ImageButton button = (ImageButton) view.findViewById(R.id.update_available);
        // Hidden first, so a reused row never keeps a button left from another category.
        button.setVisibility(View.GONE);
        final ArrayList<String> updateIds = new ArrayList<>();
        // Column 0 of the cursor is read as the product id, and ids without an update record are
        // skipped; e.g. ids a, b, c with records for a and c give [a, c], and the button appears.
        Cursor cursor = Products.queryIdsByCategory(category.title);
        while (cursor.moveToNext())
        {
            String productId = cursor.getString(0);
            UpdateDao.UpdateInfo updateInfo = UpdateDao.findByProductId(productId);
            if (updateInfo != null)
            {
                updateIds.add(updateInfo.productId);
            }
        }
        cursor.close();

        if (!updateIds.isEmpty())
        {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    DialogButton completeUpdate = new DialogButton(R.string.do_update, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Starts one update per collected id with the second argument 75, then
                            // hides the button; the list captured at bind time is not refreshed
                            // until the next bind.
                            for (String productId : updateIds)
                            {
                                activity.navigator.startUpdate(productId, 75);
                            }
                            button.setVisibility(View.GONE);
                        }
                    });
                    DialogButton dismiss = new DialogButton(R.string.cancel, new DismissClickListener());

                    // The format receives the number of products with updates and the category
                    // title, e.g. 2 and the category's name.
                    String message = String.format(activity.getString(R.string.category_update_available),
                            updateIds.size(), category.title);
                    AlertDialogFragment dialog = new AlertDialogFragment(R.string.navigation_updates,
                            message, completeUpdate, dismiss, null, null, true);
                    activity.showDialog(dialog);
                }
            });
        }

    }
}
