package at.welrefen.lindeonline.navigation;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.ContentLoader;
import at.welrefen.lindeonline.content.ContentViewFragment;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.TableOfContents;

import java.io.File;
import java.util.ArrayList;

/**
 * Ein Eintrag in der angezeigten NavigationList.
 * 
 * 
 */
public final class ProductEntry extends Entry {
	/**
	 * This value is used as a page id. It names the product's start page and locates the product's
	 * table-of-contents entry.
	 */
	private int pageId;
	private String productId;

	MainActivity activity;

	public ProductEntry(String title, MainActivity activity, String productId,
			int pageId) {
		super(title);
		this.activity = activity;

		this.productId = productId;
		this.pageId = pageId;
		layoutResId = R.layout.product_item;
	}

	@Override
	public final void open(Fragment fragment) {
		ArrayList<String> parentLabelChain = new ArrayList<String>();
		parentLabelChain.add(title);

		boolean hasChildren = TableOfContents.hasChildren(productId,
				pageId);

		if (hasChildren) {
			// The product title becomes the first title line of the table-of-contents page.
			ArrayList<String> newParentLabelChain = new ArrayList<String>();
			newParentLabelChain.add(title);
			activity.navigator.showProductToc(productId,
					(int) TableOfContents.getTocIdByPage(productId,
							pageId), pageId, newParentLabelChain);
		}

		// The start page is loaded when there are no children, and also beside the list in a
		// two-pane layout.
		if (!hasChildren || activity.twoPane) {

			// Open with contentNavigator
			activity.contentNavigator.openProductPage(productId,
					Pages.getPagenameById(productId, pageId),
					"", new Runnable() {
						@Override
						public void run() {
							ContentLoader loader = activity.getCurrentContent();

							/*
							 * Ladevorgang wurde beendet und Inhalt wird
							 * angezeigt, also auf nächste Frame gehen, d.h.:<br>
							 * <ul>
							 * <li>Frame von allen Fragments, die über
							 * contentviewer liegen, entfernen</li>
							 * <li>Menüeintrag des contentviewers wieder
							 * markieren</li>
							 * <li>Alle Menüeinträge links der Menüposition des
							 * contentviewers entfernen</li>
							 */
							activity.fragmentStack
									.removeFragmentsOf(ContentViewFragment.class);
							// This must come after removeFragmentsOf, so that peek sees the trimmed
							// stack and selects the content viewer's menu item.
							activity.selectNavigationItem(activity.fragmentStack.backStack
									.peek().title);
							activity.fragmentStack.drawerLayout.closeDrawers();

							// When there is no current loader, the stack and menu are still
							// updated but nothing is shown.
							if (loader != null)
								activity.showContent(loader);

						}
					}, hasChildren);
		}
	}

	@Override
	public final void bind(View view) {
		super.bind(view);

		TextView titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText(title);
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);

		final ImageView icon = (ImageView) view.findViewById(R.id.productIcon);

		// Icon-Dateiname ist der Produktcode vor dem ersten Leerzeichen
		int spacepos = title.indexOf(" ");
		// The icon name is the title text before the first space. For example, "ABC Handbuch"
		// gives "ABC.png". A title without a space uses "1.png".
		String code = spacepos == -1 ? "1" : title.substring(0, spacepos);
		String iconfilename = code + ".png";

		File iconfile = new File(XaverApplication.productIconsDir, iconfilename);
		// decodeFile returns null for a missing or unreadable file, which leaves the icon without
		// an image.
		Bitmap iconBitmap = BitmapFactory.decodeFile(iconfile.getAbsolutePath());
		icon.setImageBitmap(iconBitmap);
		icon.setVisibility(View.VISIBLE);

		// Product rows never show a count, subtitle or validity label, so these are hidden on
		// every bind.
		TextView count = (TextView) view.findViewById(R.id.count);
		count.setVisibility(View.GONE);

		TextView subDisplay = (TextView) view.findViewById(R.id.subDisplay);
		subDisplay.setVisibility(View.GONE);
		TextView validUntilLabel = (TextView) view
				.findViewById(R.id.validUntilLabel);
		validUntilLabel.setVisibility(View.GONE);
	}
}
