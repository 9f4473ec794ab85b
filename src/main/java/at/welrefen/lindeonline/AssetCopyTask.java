/*
 * Copies the asset tree under "sd" into the app storage directory on a background thread. It walks
 * folders recursively and writes each file to the same relative path, with the "sd" part dropped.
 * Entries named in skipNames are left alone once their copy exists, so they are written on the
 * first run only. The result is true, or false after the first IOException.
 */
package at.welrefen.lindeonline;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import at.welrefen.lindeonline.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AssetCopyTask extends AsyncTask<Object, Object, Boolean> {
	private static final String TAG = AssetCopyTask.class.getSimpleName();
	private AssetManager assets;
	private String[] skipNames;

	public AssetCopyTask(Context context, String[] skipNames) {
		this.skipNames = skipNames;
		this.assets = context.getAssets();
	}

	private void copyAssetPath(String assetFilePath) throws IOException {
		String[] list = assets.list(assetFilePath);
		// An asset file lists no children, so an empty listing is treated as a file to copy.
		if (list.length == 0) {
			// FILE
			File sdFile = getStorageFile(assetFilePath);
			sdFile.getParentFile().mkdirs();
			AppUtils.copyStream(assets.open(assetFilePath), new FileOutputStream(sdFile), 10);
		} else {
			// FOLDER
			for (String filePath : list) {
				File file = new File(assetFilePath, filePath);
				boolean skip = false;
				for (String skipName : skipNames) {
					// Matches the entry name alone, at any depth. An entry is skipped only when
					// its target in storage already exists.
					if (filePath.equals(skipName) && getStorageFile(file.getPath()).exists()) {
						skip = true;
						break;
					}
				}
				if (!skip) copyAssetPath(file.getPath());
			}
		}
	}

	private static File getStorageFile(String file) {
		// Removes every "sd/" part of the path, so "sd/data/x.db" maps to "data/x.db" under the
		// storage directory.
		String storageRelativeFilePath = file.replace("sd" + System.getProperty("file.separator"), "");
		return new File(XaverApplication.storageDir.getAbsolutePath(), storageRelativeFilePath);
	}

	public boolean copyAssetsToSdCard() {
		XaverApplication.storageDir.mkdirs();
		try {
			copyAssetPath("sd");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected Boolean doInBackground(Object[] params) {
		return copyAssetsToSdCard();
	}
}
