/*
 * Stores user values under string keys in two backends. Keys in SECURE_KEYS go to the
 * application's shared preferences, and all other keys go to the "userdata" table of the account
 * database. getValue and setValue choose the backend by key, and the typed helpers build on them.
 * getLong turns a missing or unparsable value into 0, so an unset timestamp counts as long past.
 * Setting the password stores two uppercase MD5 digests: the plain one under "password" and the
 * one from hashPassword under "sec".
 */
package at.welrefen.lindeonline.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.util.Md5Hasher;
import at.welrefen.lindeonline.util.NetworkChecker;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class UserDataStore {

    public static final String TAG = UserDataStore.class.getSimpleName();
    public static final String NULL_VALUE = null;
    public static final String[] USERDATA_COLUMNS = new String[] { "key", "value" };

    /**
     * Keys routed to shared preferences instead of the database.
     */
    private static final Set<String> SECURE_KEYS = new HashSet<String>(
            Arrays.asList("password", "sec", "lastLogin", "feedDownloadTimestamp"));

    public static String getValue(String key) {
        String value = null;

        if (SECURE_KEYS.contains(key)) {
            value = XaverApplication.preferences.getString(key, null);
        } else {
            SQLiteDatabase database = DatabaseManager.getInstance().getAccountDatabase();
            Cursor cursor = database.query("userdata", USERDATA_COLUMNS, "key = ?", new String[] { key }, null, null, NULL_VALUE);

            if (cursor.moveToFirst()) {
                // Index 1 is "value" in USERDATA_COLUMNS.
                value = cursor.getString(1);
            }

            cursor.close();
        }

        return value;
    }

    public static void setValue(String key, String value) {
        if (SECURE_KEYS.contains(key)) {
            SharedPreferences.Editor prefEditor = XaverApplication.preferences.edit();

            if ("password".equals(key)) {
                // Both digests are written by the same editor and committed together, so "sec" is
                // only ever derived here.
                prefEditor.putString("password", new Md5Hasher().md5(value).toUpperCase());
                prefEditor.putString("sec", hashPassword(value));
            } else if ("sec".equals(key)) {
                // "sec" may only be produced from a password, never set directly.
                throw new IllegalArgumentException("sec kann nicht gesetzt werden.");
            } else {
                prefEditor.putString(key, value);
            }

            prefEditor.commit();

        } else {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            SQLiteDatabase database = DatabaseManager.getInstance().getAccountDatabase();
            // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint on the table is
            // replaced instead of rejected.
            database.insertWithOnConflict("userdata", NULL_VALUE, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static boolean isLoginSaved() {
        // Counts as enabled when the preference has never been set.
        boolean rememberLogin = XaverApplication.preferences.getBoolean("pref_save_logindata", true);
        boolean hasUsername = !TextUtils.isEmpty(getValue("login"));
        boolean hasPassword = !TextUtils.isEmpty(getValue("password"));

        return rememberLogin && hasUsername && hasPassword;
    }

    public static boolean isSyncAllowed(Context context) {
        long lastLogin = getLong("lastLogin");

        boolean loginEnabled = XaverApplication.getConfig().isLoginEnabled();
        // Compared with milliseconds from Date. For example, with lastLogin 1000 and a timeout of
        // 500, sync is allowed from time 1500 on. A lastLogin of 0 passes as soon as the clock
        // exceeds the timeout.
        boolean timeoutOk = new Date().getTime() >= lastLogin + XaverApplication.getConfig().login.timeout;
        boolean online = NetworkChecker.isNetworkAvailable(context);

        return loginEnabled && timeoutOk && online;
    }

    public static boolean isFeedDownloadDue() {
        long lastDownload = getLong("feedDownloadTimestamp");
        long interval = XaverApplication.getConfig().feed.download.interval.seconds;

        // The interval is in seconds and is scaled to milliseconds: with 3600, a feed downloaded
        // at time T becomes due strictly after T + 3,600,000.
        return new Date().getTime() > lastDownload + interval * 1000;
    }

    public static boolean getBoolean(String key) {
        // Boolean.valueOf gives true only for "true" in any case, so a missing key gives false.
        return Boolean.valueOf(getValue(key));
    }

    public static String hashPassword(String pw) {
        boolean enableSalt = XaverApplication.getConfig().login.saltEnabled;

        // When salting is enabled, the salt is appended after the password before hashing.
        String salted = enableSalt ? pw + XaverApplication.getConfig().security.salt.value : pw;
        return new Md5Hasher().md5(salted).toUpperCase();
    }

    public static void markFeedDownloaded() {
        setValue("feedDownloadTimestamp", String.valueOf(new Date().getTime()));
    }

    private static long getLong(String key) {
        long value = 0;

        try {
            // Long.parseLong(null) also throws NumberFormatException, so a missing key returns 0
            // as well.
            value = Long.parseLong(getValue(key));
        } catch (NumberFormatException e) {
        }

        return value;
    }

    public static void clearCredentials() {
        SharedPreferences.Editor prefEditor = XaverApplication.preferences.edit();
        // The login name stays stored, but isLoginSaved turns false because the password is gone.
        prefEditor.remove("password");
        prefEditor.remove("sec");
        prefEditor.commit();
    }

    public static void resetLastLogin() {
        // Stored as "0" so that getLong returns 0 and the timeout check in isSyncAllowed passes at
        // once.
        setValue("lastLogin", "0");
    }
}
