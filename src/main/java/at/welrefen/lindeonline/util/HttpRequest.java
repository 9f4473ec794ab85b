/*
 * Sends one HTTP or HTTPS request with a parameter map and reports the outcome to a
 * ResponseListener. The parameters go into the query string. They are posted as a form body
 * instead when the configured request method is not GET and the URL is the configured server
 * endpoint. A 301 or 302 starts a new request to the Location address, without its query, with the
 * same parameters and listener. Connection failures reach onError as negative codes.
 */
package at.welrefen.lindeonline.util;

import android.net.Uri;
import android.util.Log;

import at.welrefen.lindeonline.XaverApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.xml.sax.SAXException;

public class HttpRequest {

	/**
	 * Subclasses override onSuccess to read the body and onError to react to failures; the base
	 * onError only records the code.
	 */
	public static class ResponseListener {
		public int responseCode = 0;
		/**
		 * Only 200 counts as success. Every other code, including other 2xx codes, goes to
		 * onError. responseCode keeps the last code, also the error code of a 200 response
		 * whose onSuccess failed.
		 */
		public final void onResponse(int responseCode, InputStream responseStream) throws IOException, SAXException {
			this.responseCode = responseCode;

			if (this.responseCode == 200)
				onSuccess(responseStream);
			else
				onError(this.responseCode);
		}
		public void onError(int responseCode) {
			this.responseCode = responseCode;
		}

		public void onSuccess(InputStream input) throws IOException, SAXException {}
	}

	public final static String TAG = HttpRequest.class.getSimpleName();
	/**
	 * Negative so they never clash with HTTP status codes. Malformed URLs and I/O failures both
	 * report -10.
	 */
	private final int errorConnect = -10;
	private final int errorUnknown = -5;
	private final int errorNoUrl = -53;

	private URL url;
	private Map<String,String> params;
	private ResponseListener listener;

	public HttpRequest(URL url, Map<String,String> params, ResponseListener listener){
		this.url = url;
		this.params = params;
		this.listener = listener;
	}

	/**
	 * Appends each parameter, encoded, to any existing query in map iteration order. For example,
	 * /x?b=2 with a=1 becomes /x?b=2&a=1.
	 */
	private String buildUrl(URL url) {
		Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
		if (this.params != null) {
			for (Map.Entry<String,String> p : this.params.entrySet()) {
				builder.appendQueryParameter(p.getKey(), p.getValue());
			}
		}
		return builder.build().toString();
	}

	/**
	 * Form-encodes with UTF-8, so a value of "1 2" gives a=1+2, and an & inside a value becomes
	 * %26 rather than a separator.
	 */
	private String encodeParams() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (this.params != null) {
			for (Map.Entry<String,String> p : this.params.entrySet()) {
				if (!sb.toString().isEmpty()) sb.append("&");
				sb.append(URLEncoder.encode(p.getKey(), "UTF-8"));
				sb.append("=");
				sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * Opens HttpsUrlConnection or HttpUrlConnection depending on the protocol
	 */
	private static HttpURLConnection openConnection(URL url) throws IOException {
		if (url.getProtocol().equals("https")) {
			return (HttpsURLConnection) url.openConnection();
		} else {
			return (HttpURLConnection) url.openConnection();
		}
	}

	/**
	 * init with nulls uses the default key managers, trust managers and random source. On any
	 * failure this returns null, and setting a null factory throws, which execute reports as
	 * errorUnknown.
	 */
	private static SSLSocketFactory createSocketFactory() {
		SSLContext sslContext = null;
	    try {
			sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
			sslContext.init(null, null, null);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	    if (sslContext != null) {
	    	return sslContext.getSocketFactory();
	    } else {
	    	return null;
	    }
	}

	public final void execute() {
		if (this.url != null) {
			HttpURLConnection connection = null;
			try {
				boolean forceUsePost = (
					!XaverApplication.getConfig().request.method.equals("GET") &&
					XaverApplication.getConfig().server.endpoint.url.equals(this.url)
				);
				if (forceUsePost) {
					connection = openConnection(url);
					connection.setRequestMethod("POST");

					connection.setDoOutput(true);
					connection.setDoInput(true);

					// getOutputStream connects implicitly, so the body is sent before the connect
					// call below, which then does nothing.
					PrintWriter writer = new PrintWriter(connection.getOutputStream());
					writer.print(encodeParams());
					writer.close();
				} else {
					// Replaces the stored URL so the log line below shows the full query.
					this.url = new URL(buildUrl(url));
					connection = openConnection(url);
				}

				if (connection instanceof HttpsURLConnection)
					((HttpsURLConnection) connection).setSSLSocketFactory(createSocketFactory());

				connection.connect();
				Log.d(TAG, "URL Request: " + this.url);

				int code = connection.getResponseCode();
				if (this.listener != null && code == 200) {
					// success
					listener.onResponse(code, connection.getInputStream());
				} else if (this.listener != null && (code == 301 || code == 302)) {
					// redirect
					String location = connection.getHeaderField("Location");
					// The query is dropped because the new request adds the parameters again. A
					// relative Location fails URL parsing and reports errorConnect.
					String rawUrl = location.split(Pattern.quote("?"))[0];
					new HttpRequest(new URL(rawUrl), params, listener).execute();
				} else {
					// could be another redirection or unknown error
					listener.onResponse(code, connection.getErrorStream());
				}
			} catch (MalformedURLException ex) {
				listener.onError(errorConnect);
			} catch (IOException ex) {
				Log.d(TAG, "Verbindung konnte nicht aufgebaut werden: "+ex.toString());
				listener.onError(errorConnect);
			} catch (Exception ex) {
				Log.d(TAG, "Unbekannter Fehler: "+ex.toString());
				listener.onError(errorUnknown);
			} finally {
				// The connection is closed only after the listener returns, so onSuccess must
				// consume the stream before returning.
				if (connection != null)
					connection.disconnect(); 
			}
		} else {
			listener.onError(errorNoUrl);
		}
	}
}
