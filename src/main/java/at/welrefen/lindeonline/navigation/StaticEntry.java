/*
 * Opens a configured static menu item according to its type. "html" targets open through the
 * activity's content navigator, "external_link" targets open in a browser, and any other type does
 * nothing. An html target whose name is among the configured static downloads opens only if its
 * local copy in the static directory exists. Otherwise a toast is shown and nothing opens.
 */
package at.welrefen.lindeonline.navigation;

import android.app.Fragment;
import android.net.Uri;
import android.widget.Toast;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.util.AppUtils;

import java.io.File;

public class StaticEntry extends Entry {

	private static String TAG = StaticEntry.class.getSimpleName();

	public AppConfig.SessionConfig info = null;

	public StaticEntry(AppConfig.SessionConfig info) {
		super(info.title);
		this.info = info;
	}

	@Override
	public final void open(Fragment fragment) {
		if (info.type.equals("html")) {

			// Herunterzuladende statische Dateien müssen lokal vorhanden sein
			AppConfig.DownloadTarget staticDownloads = XaverApplication.getConfig().downloads.staticFiles;

			if (staticDownloads != null) {
				String targetName = info.target;
				boolean isDownloadable = false;
				// Only the name part of each configured file is compared. For example, a
				// configured file ".../help.html" matches the target "help.html".
				for (File f : staticDownloads.files) {
					if (f.getName().equals(targetName)) {
						isDownloadable = true;
						break;
					}

				}

				// Targets not on the download list open directly, without checking for a local
				// file.
				if (isDownloadable) {
					File localFile = new File(XaverApplication.staticDir,
							info.target);

					if (!localFile.exists()) {
						Toast.makeText(fragment.getActivity(),
								R.string.static_file_not_downloaded_yet,
								Toast.LENGTH_LONG).show();
						return;
					}
				}

			}

			((MainActivity) fragment.getActivity()).contentNavigator.openStaticPage(info.target);
		} else if (info.type.equals("external_link")) {
			AppUtils.openInBrowser(fragment.getActivity(), Uri.parse(info.target));
		}

	}

}
