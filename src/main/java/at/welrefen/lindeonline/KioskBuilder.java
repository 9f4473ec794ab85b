/*
 * Builds the kiosk HTML page from a template file in the static directory and writes it to the
 * configured output file there. build cuts the template at comment markers into a head, a category
 * section part, a product part and a footer. It then fills one section per category, with one
 * product part per product. With no products the dynamic block is cut out instead. The static
 * download methods fetch the template and each free product's icon and description page.
 */
package at.welrefen.lindeonline;

import android.util.Log;

import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.database.Products.Product;
import at.welrefen.lindeonline.util.AppUtils;
import at.welrefen.lindeonline.util.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Erzeugt die Kiosk-Seite. Diese beinhaltet die vollständig dargestellte Seite mit allen Produkten. */
public final class KioskBuilder {
	private static final String TAG = KioskBuilder.class.getSimpleName();

	/**
	 * Template pieces and output buffers filled by build. buildInBackground makes a new builder
	 * for each build.
	 */
	private String dynamicTemplate, productTemplate, footer, template;
	private StringBuilder output, sectionBuffer;

	private final String noKioskStartMarker = "<!--DT_NO_KIOSKDATA_START-->";
	private final String noKioskEndMarker = "<!--DT_NO_KIOSKDATA_END-->";
	private final String dynamicStartMarker = "<!--DT_DYNAMIC_START-->";
	private final String dynamicEndMarker = "<!--DT_DYNAMIC_END-->";
	private final String dynamicProductsStartMarker = "<!--DT_DYNAMIC_PRODUCTS_START-->";
	private final String dynamicProductsEndMarker = "<!--DT_DYNAMIC_PRODUCTS_END-->";

	private final String categoryHiddenAttr = "class=\"kategorie\" style=\"display: none;\"";
	private final String divEnd = "</div>\n";

	private static String nullToEmpty(String value) {
		return (value != null) ? value : "";
	}

	private static String replacePlaceholder(String placeholder, String replacement, String haystack) {
		return haystack.replace(placeholder, nullToEmpty(replacement));
	}

	private void appendProducts(List<Product> products) {
		// Expects products grouped by categorySort. The value -1 means no section is open yet.
		int currentCategory = -1;
		for (Product product : products) {

			if (product.categorySort != currentCategory) {
				// Closes the previous category's section before a new one starts.
				if (currentCategory != -1) closeSection();
				currentCategory = product.categorySort;

				sectionBuffer = new StringBuilder();
				String section = dynamicTemplate.replace("$KATEGORIE_ID$", String.valueOf(product.categorySort)).replace("$KATEGORIE_TITEL$", nullToEmpty(product.category));
				// Only category 1 starts visible; every other category gets display: none.
				if (!Integer.valueOf(product.categorySort).equals(1)) section = section.replace("class=\"kategorie\"", categoryHiddenAttr);
				sectionBuffer.append(section);
			}

			String section = productTemplate;

			section = replacePlaceholder("$PRODUKT_ID$", product.id, section);
			section = replacePlaceholder("$PRODUKT_STATUS$", (product.isInstalled() ? "installed" : "available"), section);
			// There is a detail link only for products with a description page.
			section = replacePlaceholder("$PRODUKT_LINK$", (product.descriptionLink != null) ? "xaver://localhost/kioskDetailPage.xav?productid=" + product.id : "", section);
			// Rewrites a backslash icon path to a relative one, unless the template already holds
			// the relative form.
			if (!section.contains("../product_icons/")) {
				section = section.replace("product_icons\\", "../product_icons/");
			}
			section = replacePlaceholder("$PRODUKT_ICON$", product.getIconFileName(), section);
			section = replacePlaceholder("$PRODUKT_TITEL$", product.display, section);
			section = replacePlaceholder("$CLASSIFICATION$", nullToEmpty(product.classification), section);
			section = replacePlaceholder("$PRODUKT_UNTERTITEL$", product.subdisplay, section);
			sectionBuffer.append(section);
		}
		// Closes the last section. products is not empty here, since build checks that first.
		closeSection();
	}

	public static boolean isKioskEnabled() {
		return XaverApplication.getConfig().features.kiosk.enabled;
	}

	public static File getOutputFile() {
		return new File(XaverApplication.staticDir, XaverApplication.getConfig().features.kiosk.outputFileName);
	}

	/**
	 * Returns the text between the first start marker and the first end marker. For example,
	 * "a<!--S-->b<!--E-->c" gives "b". A missing marker gives a negative index and throws.
	 */
	private static String extractBetween(String startMarker, String endMarker, String template) {
		int start = template.indexOf(startMarker);
		int end = template.indexOf(endMarker);
		return template.substring(start + startMarker.length(), end);
	}

	public static void buildInBackground() {
		new Thread("BuildKioskThread") {
			public void run() {
				new KioskBuilder().build();
			}
		}.start();
	}

	public final void build() {
		try {
			List<Product> products = Products.getAvailableFreeProducts();
			output = new StringBuilder();
			// Any exception, such as a missing template or marker, ends the build without writing
			// the output file, and is logged.
			template = AppUtils.readText(new FileInputStream(getSourceFile())).toString();

			// Wenn ein Produkt verfügbar
			if (!products.isEmpty()) {

				// Keeps the head up to the no-kiosk block and drops that block. The next line adds
				// the text up to the dynamic block.
				output.append(template.substring(0, template.indexOf(noKioskStartMarker)));
				output.append(extractBetween(noKioskEndMarker, dynamicStartMarker, template));
				dynamicTemplate = extractBetween(dynamicStartMarker, dynamicProductsStartMarker, template);
				productTemplate = extractBetween(dynamicProductsStartMarker, dynamicProductsEndMarker, template);
				productTemplate = productTemplate.replace("$SHOW_OS_SPINNER$", "show_android_spinner");

				// The footer is everything after the dynamic end marker.
				int endIndex = template.indexOf(dynamicEndMarker) + dynamicEndMarker.length();
				footer = template.substring(endIndex, template.length());

				appendProducts(products);

			} else {

				// Cuts out the dynamic block, markers included, and keeps the rest, including the
				// no-kiosk block.
				template = template.substring(0, template.indexOf(dynamicStartMarker)) + template.substring(template.indexOf(dynamicEndMarker) + dynamicEndMarker.length(), template.length());
				output.append(template);
			}
			// Stays null unless the products branch ran, because otherwise the template already
			// holds the tail.
			if (footer != null) output.append(footer);
			AppUtils.writeFile(output.toString(), getOutputFile());
		} catch (Exception e) {
			Log.w(TAG, "Kiosk-Seite konnte nicht erstellt werden", e);
		}
	}

	private void closeSection() {
		sectionBuffer.append(divEnd);
		output.append(sectionBuffer.toString());
	}

	public static void downloadProductFiles() {
		ArrayList<Product> productsCopy = new ArrayList<Product>();

		List<Product> freeProducts = Products.getFreeProducts();
		// Reversed first, and moving incomplete products to the front reverses those once more.
		// For example, [A, B, C] becomes [C, B, A], and with B missing its icon the order is [B,
		// C, A].
		Collections.reverse(freeProducts);
		for (Product product : freeProducts) {
			// Produkte mit fehlenden Dateien zuerst laden
			boolean complete = true;
			if (product.iconUrl != null)
				complete = product.getIconFile().exists();
			if (complete && product.descriptionLink != null)
				complete = product.getHtmlFile().exists();

			if (complete)
				productsCopy.add(product);
			else
				productsCopy.add(0, product);
		}

		// Every file is downloaded, complete ones too; the order only decides which come first.
		for (Product product : productsCopy) {
			if(product.iconUrl != null) new DownloadTask(product.iconUrl, product.getIconFile()).download();
			if(product.descriptionLink != null) new DownloadTask(product.descriptionLink, product.getHtmlFile()).download();
		}
	}

	public static void downloadCatalog() {
		AppConfig.DownloadTarget downloadTarget = XaverApplication.getConfig().downloads.staticFiles;
		if (downloadTarget != null && downloadTarget.baseUrl != null) {
			// Fetches the template by its own file name under baseUrl and saves it where build
			// reads it.
			String url = downloadTarget.baseUrl + "/" + getSourceFile().getName();
			DownloadTask task = new DownloadTask(url, getSourceFile());
			task.download();
		}
	}

	private static File getSourceFile() {
		return new File(XaverApplication.staticDir, XaverApplication.getConfig().features.kiosk.templateFileName);
	}
}
