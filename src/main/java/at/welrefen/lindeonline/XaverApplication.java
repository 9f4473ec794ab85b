/*
 * Application entry point. On creation, and again whenever the language changes, it picks the
 * external storage directory and derives the document folders. It also loads the player config
 * from assets and sets up preferences, fonts, the feed template and the search highlighter. All of
 * this is kept in static fields, which stay empty until initialize has run. Helpers built on that
 * state cover asset copying with schema upgrades keyed to saved version values, a comma-separated
 * list of deleted product ids in preferences, locale-specific file lookup and a reset of user
 * data.
 */
package at.welrefen.lindeonline;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import at.welrefen.lindeonline.database.DatabaseHolder;
import at.welrefen.lindeonline.database.DatabaseManager;
import at.welrefen.lindeonline.database.LexikonIndex;
import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.search.SearchHighlighter;
import at.welrefen.lindeonline.update.UpdateManagerService;
import at.welrefen.lindeonline.util.AppUtils;

import com.radaee.pdf.Global;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Startpunkt der Anwendung - legt relevante Objekte fest.
 */
public class XaverApplication extends Application {

	/**
	 * Storage root chosen in initialize. When no candidate directory is found it is null, and the
	 * directory fields below are not assigned.
	 */
	public static File storageDir = null;
	public static File documentsDir = null;
	public static File staticDir = null;
	public static File cacheDir = null;
	public static File tmpDir = null;
	public static File cssDir = null;
	public static File videosDir = null;
	public static File productIconsDir = null;
	public static Typeface robotoRegular = null;
	public static Typeface robotoBold = null;
	public static Typeface robotoItalic = null;
	public static Typeface robotoBoldItalic = null;
	public static SharedPreferences preferences;
	public static boolean isTablet = false;
	public static SecretKey secretKey = null;
	/** Konfiguration der Anwendung */
	private static AppConfig config = null;
	private static String preferencesName = "MobileXaverPreferences";
	/** Aktuelle internen Versionsnummer */
	public static int appVersionCode = 1;
	private static SearchHighlighter pageHighlighter;
	private Locale locale;
	public MainActivity mainActivity = null;
	public static String feedTemplate = null;
	/**
	 * ApplicationInitThread sets this back to null when its run ends.
	 */
	Thread initThread = null;
	public boolean loading = false;

	public static byte deviceType = 0;

	/**
	 * Throws a RuntimeException until loadPlayerConfig has stored a config.
	 */
	public static AppConfig getConfig() {
		if(config != null) {
			return config;
		}
		else {
			throw new RuntimeException("Konfiguration ist nicht geladen oder null");
		}
	}

	/**
	 * The resource name is built from the type: type 0 gives PublicationType0Display, which is
	 * returned as is when no string resource matches.
	 */
	public static String getPublicationTypeDisplay(Context context, int type) {
		return getStringResourceByName(context, "PublicationType" + type + "Display");
	}

	/**
	 * Sucht nach den String-Ressource mit einem bestimmten Namen
	 * 
	 * @param aString
	 *            den Namen der Ressource
	 * @return den zu aString passenden String, sofern einer existiert, sonst
	 *         wird aString unverändert zurückgegeben
	 */
	public static String getStringResourceByName(Context context, String aString) {
		String result = aString;
		if(aString == null) {
			result = null;
		}
		else {
			// getIdentifier returns 0 when this package has no string of that name, which keeps
			// the unchanged name as the result.
			int id = context.getResources().getIdentifier(aString, "string", context.getPackageName());
			if(id != 0) {
				result = context.getResources().getString(id);
			}
		}
		return result;
	}

	/**
	 * Returns the localized variant of aString if the asset directory lists it, and aString
	 * otherwise. A listing error is printed and also yields aString.
	 */
	private String findLocalizedAsset(String dir, String aString) {
		try {
			final List<String> fileNames = Arrays.asList(getResources().getAssets().list(dir));
			final String localizedFile = localizedFileName(aString);
			if(fileNames.contains(localizedFile)) {
				aString = localizedFile;
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		return aString;
	}

	/**
	 * Entfernt eine ID aus der Liste der gelöschten Produkte
	 * 
	 * @param productId
	 *            id einer zu löschenden produktId
	 */
	public static void removeDeletedProductId(String productId) {
		ArrayList<String> list = getDeletedProductIds();
		// List.remove drops only the first matching entry. The list is saved again even if nothing
		// was removed.
		list.remove(productId);
		saveDeletedProductIds(list);
	}

	/**
	 * Aktualisiert Datenbank-Tabelle, indem ein neues Integer-Feld hinzugefügt
	 * wird
	 * 
	 * @param aTableName
	 *            der Name der Tabelle
	 * @param aFieldName
	 *            der Feld-Name
	 * @param anInitialValue
	 *            Default-Wert für das neue Feld
	 */
	private static void addIntegerColumn(String aTableName, String aFieldName, int anInitialValue) {
		// Nothing is altered while the account database file does not yet exist.
		if(DatabaseManager.getInstance().databaseFiles.get("account").exists()) {
			SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
			try {
				// Adding a column that already exists throws SQLiteException. That exception is
				// ignored, so the same upgrade can run again without failing.
				db.execSQL("ALTER TABLE " + aTableName + " ADD COLUMN " + aFieldName + " INTEGER NOT NULL DEFAULT '" + anInitialValue + "';");
			}
			catch(SQLiteException e) {
			}
			db.close();
		}
	}

	/**
	 * schreibt die Liste in die SharedPreferences
	 * 
	 * @param productIds
	 *            eine Liste von Produkt-IDs
	 */
	public static void saveDeletedProductIds(List<String> productIds) {
		// Joined with commas, so [a, b] is stored as a,b, which getDeletedProductIds splits on the
		// same separator.
		String value = TextUtils.join(",", productIds);
		preferences.edit().putString("deletedProductIds", value).commit();
	}

	public static boolean isLoggedIn(Context context) {
		return !getConfig().isLoginEnabled() || !UserDataStore.isSyncAllowed(context);
	}

	public static SearchHighlighter getPageHighlighter() {
		if(pageHighlighter == null) {
			throw new RuntimeException("PageHighLighter wurde nicht intialisiert");
		}
		return pageHighlighter;
	}

	/**
	 * Liefert ein Datei-Objekt für Assets. Je nach Local wird eine angepasste
	 * Variante des Assets genutzt, sofern es vorhanden ist.
	 * 
	 * @param aFileName
	 *            der Asset-Dateiname
	 * @return das Datei-Bbjekt
	 */
	public static File getStaticFile(final String aFileName) {
		// The locale variant is tried first. For css/main.css and language de, this checks
		// staticDir/css/main_de.css and falls back to staticDir/css/main.css if that does not
		// exist.
		File file = new File(staticDir, aFileName);
		file = new File(file.getParentFile(), localizedFileName(file.getName()));
		// Sofern für die Lokalisierung keine Dateien zur Verfügung stehen,
		// wird die Original-Datei aufgerufen
		if(!file.exists()) {
			file = new File(staticDir, aFileName);
		}
		return file;
	}

	public static void resetAppData(Context context) {
		// Account-Datenbank löschen
		DatabaseManager.getInstance().closeAll();
		// Databases are closed before preferences are cleared and before their files are deleted.
		preferences.edit().clear().commit();
		for(File file : DatabaseManager.getInstance().databaseFiles.values()) {
			file.delete();
		}
		DatabaseHolder.getHelper(context).close();
		// After user.sqlite, the documents tree is deleted, including the static, cache, tmp, css,
		// videos and product_icons folders that initialize creates.
		context.deleteDatabase("user.sqlite");
		// benutzerdaten löschen
		AppUtils.deleteRecursive(documentsDir);
	}

	public static void clearTmpDirectory() {
		// tmpDir must already have been set by initialize. Otherwise this call throws a
		// NullPointerException.
		if(tmpDir.exists()) {
			AppUtils.deleteRecursive(tmpDir);
		}
	}

	private void loadPlayerConfig(final String filename) {
		try {
			// A config may name a follow-up file in player.configFile, which is loaded recursively
			// and replaces config, so the last file in the chain wins. A failure keeps the last
			// config that loaded, or null.
			config = AppConfig.load(this, getAssets().open(filename));
			if(!TextUtils.isEmpty(config.player.configFile)) {
				loadPlayerConfig(config.player.configFile);
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Copy asset file and alter database based on version upgrades.
	 */
	public static boolean copyAssetsIfNeeded(Context context) {
		boolean result = false;
		// This is the version code the assets were last copied for, or 0 if they never were.
		int savedVersionCode = getSavedVersionCode();
		if(savedVersionCode != appVersionCode) {
			UserDataStore.resetLastLogin();
		}
		// The third file name comes from the loaded config, so getConfig must succeed before any
		// copying.
		String[] files = { "account.sqlite", "products.sqlite", getConfig().features.assetFiles.lexikonDatabase };
		// The upgrade steps run only when AssetCopyTask reports a copy. Otherwise false is
		// returned and nothing is stored.
		if(new AssetCopyTask(context, files).copyAssetsToSdCard()) {
			// Versions-Upgrades müssen nachgezogen werden
			final double upgradeFrom = getFrameworkVersion();
			// getFrameworkVersion yields 0.0 when no value or an unparsable value is stored, which
			// selects the earliest upgrade path.
			if(upgradeFrom == 0.0) {
				addTextColumn("iconurl");
				addTextColumn("type");
				addTextColumn("subdisplay");
				addIntegerColumn("products", "position", 1);
				UserDataStore.resetLastLogin();
			}
			// die Spalten von 2.8 fehlen in jeder früheren Version, auch in 0.0
			if(upgradeFrom <= 2.7) {
				// A stored 2.7 skips the block above but adds these four columns. A stored 2.8
				// skips both blocks.
				addTextColumn("descriptionlink");
				addTextColumn("category");
				addIntegerColumn("products", "categorysort", 0);
				addTextColumn("classification");
			}
			// This runs on every copy regardless of version. If the column already exists, the
			// exception is ignored.
			addIntegerColumn("updates", "updateStatus", -1);
			SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
			// IF NOT EXISTS makes this a no-op when the copied account database already has the
			// table.
			db.execSQL("CREATE TABLE IF NOT EXISTS updates (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, productid TEXT NOT NULL, newversion INTEGER, newversiondisplay TEXT, filesizetransfer INTEGER, filesizeneeded INTEGER, updateStatus INTEGER NOT NULL DEFAULT -1)");
			db = DatabaseManager.getInstance().getProductsDatabase();
			db.execSQL("CREATE TABLE IF NOT EXISTS ww_lexikon(word TEXT PRIMARY KEY)");
			// create tables if not exists
			DatabaseManager.getInstance().createSchema();
			// A saved version code of 0 means assets were never copied before, which is the only
			// case that rebuilds the lexicon index.
			if(savedVersionCode == 0) {
				// recreate lexicon index
				LexikonIndex.rebuild(false);
			}

			// Speichert die Version, für die gekopiert wurde
			SharedPreferences.Editor prefEditor = preferences.edit();
			// Recording appVersionCode here makes needsVersionUpgrade return false from then on.
			prefEditor.putInt("filesCopiedForVersion", appVersionCode);
			prefEditor.commit();
			saveFrameworkVersion();
			result = true;
		}
		return result;
	}

	public static void saveFrameworkVersion() {
		// die Framework-Version wird als String und als Double gespeichert
		SharedPreferences.Editor prefs = preferences.edit();
		// getFrameworkVersion parses the double string, so 2.8 marks both upgrade blocks in
		// copyAssetsIfNeeded as done.
		prefs.putString("frameworkVersionString", "2.8.0.0");
		prefs.putString("frameworkVersionDouble", "2.8");
		prefs.commit();
	}

	private static void addTextColumn(String aFieldName) {
		// Uses the same guard and ignore-if-present handling as addIntegerColumn, but always adds
		// a TEXT column to the products table.
		if(DatabaseManager.getInstance().databaseFiles.get("account").exists()) {
			SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
			try {
				db.execSQL("ALTER TABLE products ADD COLUMN " + aFieldName + " TEXT;");
			}
			catch(SQLException e) {
			}
			db.close();
		}
	}

	public static boolean isUpdateServiceRunning(Context aContext) {
		ActivityManager manager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE requests every running service, which is matched by the fully
		// qualified class name of UpdateManagerService.
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if(UpdateManagerService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param fileName
	 *            Dateiname in beliebiger Lokalisierung
	 * @return Dateiname, ggf./ angepasst an aktuelle Lokalisierung
	 */
	private static String localizedFileName(final String fileName) {
		String result = fileName;
		// Inserts an underscore and the current language before the last dot, so feedTemplate.html
		// with language en becomes feedTemplate_en.html. A name without a dot is returned
		// unchanged.
		final int extensionIndex = fileName.lastIndexOf(".");
		if(extensionIndex != -1) {
			result = fileName.substring(0, extensionIndex) + "_" + Locale.getDefault().getLanguage() + "." + fileName.substring(extensionIndex + 1, fileName.length());
		}
		return result;
	}

	public static ArrayList<String> getDeletedProductIds() {
		String result = preferences.getString("deletedProductIds", "");
		// TextUtils.split returns an empty array for an empty string, so when no ids are stored
		// the result is an empty list rather than a list holding one empty id.
		String[] items = TextUtils.split(result, ",");
		ArrayList<String> productIds = new ArrayList<String>();
		for(String item : items) {
			productIds.add(item);
		}
		return productIds;
	}

	/**
	 * Prüft, ob aufgrund einer Versionsveränderung der Anwendung
	 * Maßnahmen - etwa Durchläufe von Upgrade-Skripten notwendig sind.
	 * 
	 * @return <code>true</code>, sofern eine Änderung vorliegt
	 */
	public static boolean needsVersionUpgrade() {
		return getSavedVersionCode() != appVersionCode;
	}

	private void initialize() {
		final String companyEmail = "radaee_com@yahoo.cn";
		final String companyLicense = "YOUR-LICENSE-KEY";
		Global.a(this, "radaee", companyEmail, companyLicense);

		// The language at initialization is kept so onConfigurationChanged can detect a switch.
		locale = Locale.getDefault();
		isTablet = getResources().getBoolean(R.bool.isTablet);
		preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
		// welches Verzeichnis wird genutzt?
		Context applicationContext = getApplicationContext();
		// KITKAT and later can return several external files directories, while older releases
		// give a single candidate. Below FROYO the path Android/data/<package>/files/.xpa is
		// assembled by hand under external storage.
		File[] storageDirCandidates;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			storageDirCandidates = applicationContext.getExternalFilesDirs(".xpa/");
		}
		else {
			File storageCandidate;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				storageCandidate = applicationContext.getExternalFilesDir(".xpa/");
			}
			else {
				String[] directoryParts = { "Android", "data", applicationContext.getPackageName(), "files", ".xpa/" };
				File path = Environment.getExternalStorageDirectory();
				for(String dir : directoryParts) {
					// If external storage has no root, the path starts as a relative file from the
					// first part.
					if(path == null) {
						path = new File(dir);
					}
					else if(dir != null) {
						path = new File(path, dir);
					}
				}
				storageCandidate = path;
			}
			storageDirCandidates = new File[] { storageCandidate };
		}
		// Starts from the primary external files directory. A candidate replaces it only if it
		// already holds data or has more free space.
		File mostFreeStorage = getExternalFilesDir(".xpa/");
		boolean isLastDirectoryValid = false;
		// prüft, ob ein Verzeichnis bereits Daten enthält, sonst wird das mit
		// dem meisten freien Speicher gewählt
		for(File file : storageDirCandidates
		) {
			// listFiles returns null for a missing or unreadable directory, which excludes that
			// candidate.
			if(file != null && file.listFiles() != null) {
				// The first non-empty candidate wins at once, so existing data stays where it is
				// even if another location has more space.
				if(file.listFiles().length > 0) {
					mostFreeStorage = file;
					isLastDirectoryValid = true;
					break;
				}
				else if(mostFreeStorage == null || mostFreeStorage.getFreeSpace() < file.getFreeSpace()) {
					mostFreeStorage = file;
				}
			}
		}
		// Clearing also removes filesCopiedForVersion, so copyAssetsIfNeeded then reads a saved
		// version of 0.
		if(!isLastDirectoryValid) {
			// ein neuer Speicherort wurde erkannt...
			preferences.edit().clear().commit();
		}
		storageDir = mostFreeStorage;
		if(storageDir != null) {
			// Pfade für die folgenden Komponenten werden festgelegt
			documentsDir = new File(storageDir, "documents");
			staticDir = new File(documentsDir, "static");
			cacheDir = new File(documentsDir, "cache");
			tmpDir = new File(documentsDir, "tmp");
			cssDir = new File(documentsDir, "css");
			videosDir = new File(documentsDir, "videos");
			productIconsDir = new File(documentsDir, "product_icons");
			File[] fileDirectories = new File[] { documentsDir, cssDir, cacheDir, tmpDir, videosDir, productIconsDir, staticDir };
			for(File dir : fileDirectories) {
				// mkdir creates only one level. documentsDir comes first in the array so its child
				// folders can be created after it.
				if(!dir.exists()) {
					dir.mkdir();
				}
			}
			if(!isUpdateServiceRunning(this)) {
				// Es sollte keine tmp Dateien geben, da kein Update läuft
				clearTmpDirectory();
			}
		}
		// Interne Versionsnummer wird festgehalten
		try {
			appVersionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
		}
		catch(PackageManager.NameNotFoundException e) {
		}
		// Standard-Wert für Anmeldedaten speichern
		if(!preferences.contains("pref_save_logindata")) {
			// The default is written only when the key is missing, so a value the user changed
			// survives later runs.
			preferences.edit().putBoolean("pref_save_logindata", true).commit();
		}
		// Unlike the login default, showPDFView is forced to true on every initialize.
		preferences.edit().putBoolean("showPDFView", true).commit();
		deviceType = AppUtils.deviceIdChecksum(this);
		// If any font asset fails to load, all four fonts fall back to system defaults, including
		// those that had already loaded.
		try {
			robotoRegular = Typeface.createFromAsset(getAssets(), "font/Roboto-Regular.ttf");
			robotoBold = Typeface.createFromAsset(getAssets(), "font/Roboto-Bold.ttf");
			robotoItalic = Typeface.createFromAsset(getAssets(), "font/Roboto-Italic.ttf");
			robotoBoldItalic = Typeface.createFromAsset(getAssets(), "font/Roboto-BoldItalic.ttf");
		}
		catch(Exception e) {
			robotoRegular = Typeface.DEFAULT;
			robotoBold = Typeface.DEFAULT_BOLD;
			robotoItalic = Typeface.create(robotoRegular, Typeface.ITALIC);
			robotoBoldItalic = Typeface.create(robotoRegular, Typeface.BOLD_ITALIC);
		}
		try {
			// A localized feedTemplate in the asset root is preferred. On a read failure,
			// feedTemplate keeps its previous value, which is null on the first run.
			feedTemplate = AppUtils.readText(getAssets().open(findLocalizedAsset("", "feedTemplate.html"))).toString();
		}
		catch(IOException e) {
		}
		// This must come before the encryption check below, which reads the config through
		// getConfig.
		loadPlayerConfig("XaverPlayerConfig.xml");
		try {
			// secretKey stays null unless the config marks content as encrypted.
			if(getConfig().content.protection.encrypted) {
				secretKey = new SecretKeySpec("CHANGEME".getBytes("UTF-8"), "DES");
			}
		}
		catch(UnsupportedEncodingException e) {
		}
		pageHighlighter = new SearchHighlighter();
	}

	/**
	 * @return die zuletzt auf dem Gerät genutzte Versionsnummer oder 0
	 *         (Standard), wenn noch keine Daten kopiert wurden.
	 */
	private static int getSavedVersionCode() {
		return preferences.getInt("filesCopiedForVersion", 0);
	}

	private static double getFrameworkVersion() {
		double lastVersion;
		try {
			// A stored value that is not a number falls back to 0.0, the same as a missing one.
			lastVersion = Double.valueOf(preferences.getString("frameworkVersionDouble", "0.0"));
		}
		catch(NumberFormatException e) {
			lastVersion = 0.0;
		}
		return lastVersion;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing MultiDex here makes the secondary dex files available before onCreate runs.
		MultiDex.install(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a change of language triggers a full initialize, which re-evaluates storage,
		// preferences and localized assets.
		if(!newConfig.locale.getLanguage().equals(locale.getLanguage())) {
			initialize();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initialize();
	}

}
