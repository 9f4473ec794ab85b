/*
 * Builds the endpoint URLs and form parameters for calls to the update server. The constructor
 * takes the base URL from the app configuration and creates a RequestSigner. buildParams merges
 * the signer's credentials with app, product and optional push fields. Callers set productId and
 * productVersion before each buildParams call, because the map is rebuilt from these mutable
 * fields every time.
 */
package at.welrefen.lindeonline.update;

import android.content.Context;
import android.os.Build;

import at.welrefen.lindeonline.RequestSigner;
import at.welrefen.lindeonline.XaverApplication;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for building the URLs and parameters for update requests.
 * Contains the login credentials and the base url.
 */
public final class UpdateRequest {

    public final RequestSigner credentials;
    public final URL baseUrl;

    /**
     * The product id. If null, "empty" is sent as productid.
     */
    public String productId = null;

    /**
     * The product version. If null, "0" is sent as productversion.
     */
    public String productVersion = null;

    public UpdateRequest(final Context context) {
        // Fails early with IllegalArgumentException when no base URL is configured, so buildUrl
        // never works from a null base.
        if (XaverApplication.getConfig().server.urls.baseUrl == null) {
            throw new IllegalArgumentException("Konnte Update-URL nicht aufbauen, da baseURL in Konfiguration nicht gesetzt ist");
        }
        baseUrl = XaverApplication.getConfig().server.urls.baseUrl;

        credentials = new RequestSigner(context);
    }

    public final URL buildUrl(final String fileName) throws MalformedURLException, URISyntaxException {
        final URI url = baseUrl.toURI();
        // The name is joined to the base path as a plain string, so a base path "/api/" with
        // "getFile" resolves to "/api/getFile".
        return url.resolve(url.getPath() + fileName).toURL();
    }

    public final Map<String, String> buildParams() {
        final Map<String, String> map = new HashMap<String, String>();

        // The defaults are written back into the fields, so later calls on this instance send them
        // too.
        if (productId == null) {
            productId = "empty";
        }

        if (productVersion == null) {
            productVersion = "0";
        }

        map.put("login", credentials.login);
        map.put("pwd", credentials.secret);
        map.put("device", credentials.androidId);
        map.put("appname", XaverApplication.getConfig().app.info.name);
        map.put("productid", productId);
        map.put("productversion", productVersion);
        map.put("appversion", String.valueOf(XaverApplication.appVersionCode));
        map.put("ident", credentials.signature);
        // Push fields are sent only when push is enabled, and a missing registration id is sent as
        // an empty string.
        if (XaverApplication.getConfig().features.push.enabled) {
            map.put("push", XaverApplication.preferences.getString("registration_id", ""));
            map.put("os", "ANDROID");
            map.put("osversion", Build.VERSION.RELEASE);
        }
        return map;
    }

}
