/*
 * Navigation list row for either a product or a feed. bind decides by product.feedUrl and resets
 * every view it touches, then sets the title colour, icon, subtitle and validity line; products
 * get update controls from the update table status, while feeds show a spinner or their unread
 * count. open decides by product.hasFeedUrl: feeds open their entry at position 0 or their table
 * of contents, and products first check the update status and then open their first page or their
 * table of contents. The row buttons hand off to the small listener classes in this package, which
 * reach back through activity and product.
 */
package at.welrefen.lindeonline.navigation;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.AlertDialogFragment;
import at.welrefen.lindeonline.database.FeedContentTable;
import at.welrefen.lindeonline.database.PageOrders;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.Products.Product;
import at.welrefen.lindeonline.database.UpdateDao;
import at.welrefen.lindeonline.util.DialogButton;
import at.welrefen.lindeonline.util.DismissClickListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Navigation list item for a product or feed.
 */
public final class ProductItem extends Entry
{
    MainActivity activity;
    public Product product;
    ColorStateList titleColors = null;

    public ProductItem(Product product, MainActivity activity)
    {
        super("");
        this.activity = activity;
        layoutResId = R.layout.product_item;
        this.product = product;
    }

    /**
     * Expiry is judged by validTo, but the date shown is eraseOn, in full date format; a product
     * still valid hides the line.
     */
    private void setValidUntil(View view, long validTo, long eraseOn)
    {
        boolean isProductExpired = !Product.isValidAt(validTo);
        TextView validUntil = (TextView) view.findViewById(R.id.validUntilLabel);
        if (isProductExpired)
        {
            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
            String validToText = df.format(new Date(eraseOn));
            validUntil.setText(activity.getString(R.string.product_valid_to, validToText));
            validUntil.setVisibility(View.VISIBLE);
        }
        else
        {
            validUntil.setVisibility(View.GONE);
        }
    }

    private static void setProductIcon(View view, Product product)
    {
        final ImageView productIcon = (ImageView) view.findViewById(R.id.productIcon);
        // When iconUrl is non-empty, the bitmap is decoded synchronously from the local file that
        // getIconFile returns.
        if (!TextUtils.isEmpty(product.iconUrl))
        {
            productIcon.setImageBitmap(BitmapFactory.decodeFile(product.getIconFile().getAbsolutePath()));
            productIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            productIcon.setVisibility(View.GONE);
        }
    }

    private static void setSubtitle(View view, String subdisplay)
    {
        TextView subtitle = (TextView) view.findViewById(R.id.subDisplay);
        // A null or empty subtitle hides the view.
        if (TextUtils.isEmpty(subdisplay))
        {
            subtitle.setVisibility(View.GONE);
        }
        else
        {
            subtitle.setText(subdisplay);
            subtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, and used both from open and from InstallClickListener; confirming starts the update
     * with the second argument 100.
     */
    public static void showInstallDialog(final MainActivity activity, final String productId)
    {
        DialogButton startInstall = new DialogButton(R.string.install, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activity.navigator.startUpdate(productId, 100);
            }
        });
        DialogButton cancelInstall = new DialogButton(R.string.cancel, new DismissClickListener());
        AlertDialogFragment dialog = new AlertDialogFragment(R.string.update_process_ready,
                activity.getString(R.string.update_process_ready_question),
                startInstall, cancelInstall, null, null, true);
        activity.showDialog(dialog);
    }

    @Override
    public final void open(Fragment fragment)
    {
        if (product.hasFeedUrl())
        {
            // A feed that is the selected product is treated as still refreshing, so opening it
            // only shows a toast; bind shows its spinner on the same test.
            if (activity.isSelectedProduct(product.id))
            {
                Toast.makeText(activity, R.string.feed_refresh_not_finished_yet, Toast.LENGTH_LONG).show();
            }
            else if (activity.twoPane && XaverApplication.getConfig().options.navigation.inPane.feeds)
            {
                String guid = FeedContentTable.guidAtPosition(product.id, 0L);
                if (!TextUtils.isEmpty(guid))
                {
                    activity.contentNavigator.openFeedPage(product.id, guid, "");
                }
                else
                {
                    activity.navigator.showFeedToc(product.id);
                }
            }
            else
            {
                activity.navigator.showFeedToc(product.id);
            }
        }
        else
        {
            // Status 3 and status 2 end the open with a toast or the install dialog; any other
            // status, or no record, falls through to the installed check.
            UpdateDao.UpdateInfo updateInfo = UpdateDao.findByProductId(product.id);
            if (updateInfo != null)
            {
                if (updateInfo.updateStatus == 3) // download in progress
                {
                    Toast.makeText(activity, R.string.update_in_progress, Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (updateInfo.updateStatus == 2) // ready to install
                {
                    showInstallDialog(activity, product.id);
                    return;
                }
            }

            // A product that is not installed and has no blocking status does nothing when opened.
            if (product.isInstalled())
            {
                // The section list handed to the table of contents starts with the product's
                // display name.
                ArrayList<String> sections = new ArrayList<>();
                sections.add(product.display);
                if (activity.twoPane && XaverApplication.getConfig().options.navigation.inPane.products)
                {
                    // The first page id comes from the page order table and is mapped back to a
                    // page name before opening.
                    String firstPage = Pages.getPagenameById(product.id, PageOrders.findFirstPageId(product.id));
                    activity.contentNavigator.openProductPageSimple(product.id, firstPage, "");
                }
                else
                {
                    activity.navigator.showProductToc(product.id, -1, -1, sections);
                }
            }
        }
    }

    @Override
    public void bind(View view)
    {
        super.bind(view);

        // Set title
        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        Product.setDisplayText(titleTextView, product.display);

        if (product.feedUrl == null)
        {
            // Product
            // Taken once from the layout's default title colour, not from the row, so an installed
            // product gets it back after a reused row was grayed or tinted.
            if (titleColors == null)
                titleColors = activity.getResources().getColorStateList(R.color.primary_text);
            UpdateDao.UpdateInfo updateInfo = UpdateDao.findByProductId(product.id);

            setProductIcon(view, product);
            boolean isLocalProductInstalled = product.isInstalled();
            // Products that are not installed get a gray title; installed ones get the saved
            // default colours back.
            if (isLocalProductInstalled)
                titleTextView.setTextColor(titleColors);
            else
                titleTextView.setTextColor(Color.rgb(166, 166, 166));

            // Hide count display
            TextView countTextView = (TextView) view.findViewById(R.id.count);
            countTextView.setVisibility(View.GONE);

            setValidUntil(view, product.validTo, product.eraseOn);
            setSubtitle(view, product.subdisplay);

            // Both update controls are hidden and the button gets its own art back first, so a
            // reused row keeps nothing of another product; then the status decides.
            final ImageButton button = (ImageButton) view.findViewById(R.id.update_available);
            final ProgressBar progressSpinner = (ProgressBar) view.findViewById(R.id.progressSpinner);
            button.setVisibility(View.GONE);
            button.setBackgroundResource(R.drawable.ic_update_available);
            progressSpinner.setVisibility(View.GONE);
            // An installed product with no record keeps both controls hidden, and so does a
            // product that is not installed and has no record, since only the status branches
            // below make anything visible.
            if (updateInfo != null || !isLocalProductInstalled)
            {
                final String productId = product.id;

                if (updateInfo != null)
                {
                    if (updateInfo.updateStatus == 1) // update available
                    {
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(new ShowUpdateDialogListener(this, productId));
                    }
                    else if (updateInfo.updateStatus == 3) // download in progress
                    {
                        // Download in progress: red title and spinner without a button; open shows
                        // a toast for the same status.
                        titleTextView.setTextColor(Color.rgb(255, 0, 0));
                        progressSpinner.setVisibility(View.VISIBLE);
                    }
                    else if (updateInfo.updateStatus == 2) // ready to install
                    {
                        // Ready to install: green title, the check icon replaces the update art,
                        // and the button opens the install dialog.
                        titleTextView.setTextColor(Color.rgb(0, 255, 0));
                        button.setVisibility(View.VISIBLE);
                        button.setBackgroundResource(R.drawable.ic_check_circle_black_24dp);
                        button.setOnClickListener(new InstallClickListener(this, productId));
                    }
                    else if (updateInfo.updateStatus == -1)
                    {
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(new UpdateButtonListener(this, productId));
                    }
                }
            }
        }
        else
        {
            // Feed
            view.findViewById(R.id.update_available).setVisibility(View.GONE);
            // A feed row always gets the primary text colour, because a reused product row may
            // have been left gray, red or green.
            titleTextView.setTextColor(activity.getResources().getColor(R.color.primary_text));
            setValidUntil(view, product.validTo, product.eraseOn);
            setProductIcon(view, product);
            setSubtitle(view, product.subdisplay);

            final ProgressBar progressSpinner = (ProgressBar) view.findViewById(R.id.progressSpinner);
            final TextView countTextView = (TextView) view.findViewById(R.id.count);
            // The selected state stands for refreshing here: the spinner replaces the unread count
            // until the feed is no longer selected.
            boolean isRefreshingFeed = activity.isSelectedProduct(product.id);
            if (isRefreshingFeed)
            {
                progressSpinner.setVisibility(View.VISIBLE);
                countTextView.setVisibility(View.GONE);
            }
            else
            {
                progressSpinner.setVisibility(View.GONE);
                countTextView.setVisibility(View.VISIBLE);
                // The unread count is turned into text by concatenation, so zero shows as "0".
                countTextView.setText("" + FeedContentTable.countUnread(product.id));
            }
        }
    }
}
