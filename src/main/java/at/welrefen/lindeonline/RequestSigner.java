/*
 * Builds a request signature as the uppercase MD5 hex of the stored login, the stored secret, the
 * device's Android ID, the current day and a configured server key. Everything is computed once in
 * the constructor, and the inputs and result are left in public fields for callers to read.
 */
package at.welrefen.lindeonline;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import at.welrefen.lindeonline.database.UserDataStore;
import at.welrefen.lindeonline.util.Md5Hasher;

import java.util.Calendar;
import java.util.TimeZone;

public final class RequestSigner {
    public String login = null;
    public String androidId = null;
    public String secret = null;
    public String signature = null;

    public RequestSigner(Context context) {
        final String signatureFormat = "dd.MM.yyyy";

        login = UserDataStore.getValue("login");
        secret = UserDataStore.getValue("sec");

        // When login is switched off in the config and no login is stored, a fixed "empty" login
        // and the hash of "empty" stand in, so a signature can still be built.
        if (!XaverApplication.getConfig().isLoginEnabled() && login == null) {
            login = "empty";
            secret = UserDataStore.hashPassword("empty");
        }

        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The day is taken at a fixed GMT+02:00 offset, not the device zone, so every device gets
        // the same day string and the signature changes at that zone's midnight.
        final CharSequence day = DateFormat.format(signatureFormat, Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00")));
        // The parts are joined with no separators, so the order of the parts decides the hashed
        // string.
        String base = login + secret + androidId + day + XaverApplication.getConfig().server.credentials.key;

        Md5Hasher hasher = new Md5Hasher();
        signature = hasher.md5(base).toUpperCase();
    }
}
