/*
 * Intercepts every link the content web view would follow and returns true, so the web view never
 * loads a clicked link itself. Links on the app's own scheme are dispatched by URL prefix to
 * video, audio, static and PDF viewers, product pages, in-page anchors, kiosk detail pages or an
 * update login check. Any other scheme goes to AppUtils.openInBrowser. A branch that opens an
 * in-app page leaves backStackPending set, and the method then queues a BackStackRunnable so that
 * "back" can reopen a page. onPageFinished applies the stored font size after each load, and the
 * content field must be assigned before product or text links arrive, since those branches read
 * content.info.
 */
package at.welrefen.lindeonline.content;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.Navigator;
import at.welrefen.lindeonline.NavigationManager;
import at.welrefen.lindeonline.ProgressDialogFragment;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.UpdateLoginCheckTask;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.util.AppUtils;
import at.welrefen.lindeonline.util.DismissClickListener;

import java.io.File;
import java.util.List;

/**
 * Custom WebViewClient class for handling links or other app specific actions.
 */
class XaverWebViewClient extends WebViewClient
{
    public static final String TAG = XaverWebViewClient.class.getSimpleName();

    private final XaverWebView webView;
    final MainActivity activity;
    /**
     * Decoded form of the last intercepted link; every prefix test and every string replace that
     * cuts out a page name or id runs on this.
     */
    private String url;
    private List<String> pathSegments;
    /**
     * Parsed from the raw, still encoded URL; query parameters and the fragment are read from
     * here, and Uri decodes them on access.
     */
    private Uri uri;
    /**
     * Set for each link on the app's scheme and cleared by branches that show a viewer, dialog,
     * toast or update check instead of a page; read once at the end of shouldOverrideUrlLoading.
     */
    private boolean backStackPending;
    /**
     * Loader of the page currently shown, assigned from outside; read by the popup and text
     * branches and by BackStackRunnable.
     */
    ContentLoader content;

    XaverWebViewClient(MainActivity activity, XaverWebView webView)
    {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // A saved pref_font_size wins; the configured normal size is only the fallback when none
        // was stored.
        final int fontSize = XaverApplication.preferences
                .getInt("pref_font_size", XaverApplication.getConfig().settings.fontSizes.normal.value);
        // Apply the configured font size to the loaded page
        view.loadUrl("javascript:Zoom(" + fontSize + ")");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // A null or empty URL is neither handled nor loaded, yet true is still returned below.
        if (!TextUtils.isEmpty(url))
        {
            this.url = Uri.decode(url);
            Log.d(TAG, "decodierte url=" + this.url);
            uri = Uri.parse(url);
            pathSegments = uri.getPathSegments();
            String scheme = uri.getScheme();

            if (scheme.equals("xaver"))
            {

                backStackPending = true;
                // The popup sub-branches are tested by substring in the order video, audio,
                // static, PDF, so a name containing both &type=video and .pdf opens the video
                // viewer.
                if (this.url.startsWith("xaver://localhost/popup.xav?pagename=")) // Featureseite über Xaver (Video, PDF Viewer)
                {
                    if (this.url.contains("&type=video")) // Video wird angezeigt
                    {
                        backStackPending = false;
                        Intent videoIntent = new Intent(activity, VideoViewer.class);
                        // Example: pagename=Intro&type=video leaves videoId "Intro", which is
                        // passed on lower-cased as "intro".
                        String videoId = this.url.replace("xaver://localhost/popup.xav?pagename=", "").replace("&type=video", "");
                        videoIntent.putExtra("videoId", videoId.toLowerCase());
                        activity.startActivity(videoIntent);
                    }
                    else if (this.url.contains("&type=audio")) // Audio wird angezeigt
                    {
                        backStackPending = false;
                        String audioId = this.url.replace("xaver://localhost/popup.xav?pagename=", "").replace("&type=audio", "");
                        // The audio file is the lower-cased page name resolved inside the
                        // documents directory.
                        File audioFile = new File(XaverApplication.documentsDir, audioId.toLowerCase());
                        final Intent playAudioIntent = new Intent();
                        playAudioIntent.setAction(Intent.ACTION_VIEW);
                        playAudioIntent.setDataAndType(Uri.fromFile(audioFile), "audio/mp3");
                        // Without an audio player the link does nothing, as for PDF files.
                        try
                        {
                            activity.startActivity(playAudioIntent);
                        }
                        catch (ActivityNotFoundException noAudioPlayer)
                        {
                        }
                    }
                    else if (this.url.contains("&type=static")) // Statische Seite wird geöffnet
                    {
                        backStackPending = false;
                        String staticPageName = this.url
                                .replace("xaver://localhost/popup.xav?pagename=", "")
                                .replace("&type=static", "");
                        activity.contentNavigator.openStaticPage(staticPageName);
                    }
                    else if (this.url.contains(".pdf")) // PDF wird angezeigt
                    {
                        backStackPending = false;
                        File pdfPath = XaverApplication.staticDir;
                        // Unlike video and audio, the PDF name is used as cut from the decoded
                        // URL, without lower-casing.
                        String pdfFileName = this.url.replace("xaver://localhost/popup.xav?pagename=", "");

                        // Without a PDF viewer the link silently does nothing.
                        try
                        {
                            Uri uriPath = Uri.parse("file://" + pdfPath.getAbsolutePath() + "/" + pdfFileName);
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                            pdfIntent.setDataAndType(uriPath, "application/pdf");
                            activity.startActivity(pdfIntent);
                        }
                        catch (ActivityNotFoundException noPdfReader)
                        {
                        }
                    }
                    else // Produktseite wird angezeigt
                    {
                        // A popup with no known type opens the rest of the URL as a page name in
                        // the product currently shown, and the back step stays pending.
                        final String productId = this.content.info.productId;
                        String pagename = this.url.replace("xaver://localhost/popup.xav?pagename=", "");
                        activity.contentNavigator.openProductPage(productId, pagename, "", null, false);
                    }
                }
                else if (this.url.startsWith("xaver://localhost/text.xav?pagename=")) // Link auf eine Textseite
                {
                    String targetProductId;
                    // Without a productid parameter the link targets the product currently shown.
                    if (uri.getQueryParameter("productid") == null)
                    {
                        targetProductId = this.content.info.productId;
                    }
                    else
                    {
                        targetProductId = uri.getQueryParameter("productid");
                    }
                    String targetPageName = uri.getQueryParameter("pagename");
                    String linkTarget = uri.getFragment();

                    // The link counts as missing when the product is not installed locally or the
                    // page name maps to id -1 in it; then only a dialog appears and no back step
                    // is queued.
                    boolean isProductMissing = !Products.isLocalProductInstalled(targetProductId) || (Pages.getPageIdByPagename(targetProductId, targetPageName) == -1);
                    if (isProductMissing)
                    {
                        backStackPending = false;
                        AlertDialog dialog = new AlertDialog.Builder(webView.getContext())
                                .setMessage(R.string.PageNotFound)
                                .setPositiveButton(R.string.OK, new DismissClickListener())
                                .create();
                        dialog.show();
                    }
                    else if (targetProductId.equals(content.info.productId) && content.info.guid.equals(targetPageName))
                    {
                        // Link target within current page
                        Log.d(TAG, "Anker \"" + linkTarget + "\" wird in der aktuellen Seite \"" + targetPageName + "\" angesprungen");

                        // The anchor the page was opened at is replaced: "page.html" or
                        // "page.html#sec1" plus "sec2" gives "page.html#sec2"; a link without
                        // anchor gives "page.html#", the top of the page.
                        String fromUrl = content.getContentUrl().split("#", 2)[0] + "#";

                        webView.loadUrl(fromUrl + (linkTarget == null ? "" : linkTarget));
                    }
                    else
                    {
                        Log.d(TAG, "Produktartikel wird geladen, productId=" + targetProductId + ", pagename=" + targetPageName + ", anchor=" + linkTarget);
                        activity.contentNavigator.openProductPage(targetProductId, targetPageName, linkTarget, null, false);
                    }
                }
                else if (this.url.startsWith("xaver://localhost/kioskDetailPage")) // Kiosk-Detailseite wird angezeigt
                {
                    // Example: productid=abc needs staticDir/abc.html; without that file a toast
                    // says the detail page is not available yet and no back step is queued.
                    String productId = uri.getQueryParameter("productid");
                    final String filename = productId + ".html";
                    File staticFile = new File(XaverApplication.staticDir + "/" + filename);

                    if (!staticFile.exists())
                    {
                        String errMsg = activity.getString(R.string.kiosk_detail_not_yet_available);
                        backStackPending = false;
                        Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        activity.contentNavigator.openStaticPage(productId);
                    }
                }
                else if (this.url.startsWith("xaver://localhost/update"))
                {
                    // The login check task gets the navigator, its activity and the product id,
                    // and runs on the thread pool while a progress dialog is shown; no back step
                    // is queued.
                    backStackPending = false;
                    final String productId = uri.getQueryParameter("productid");
                    Navigator navigator = activity.navigator;
                    ProgressDialogFragment.showProgress(navigator.activity.getFragmentManager(),
                            navigator.activity.getString(R.string.check_user_data));
                    new UpdateLoginCheckTask(navigator, navigator.activity, productId)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }

                // Also reached for xaver links that match no branch. The runnable reads
                // content when it runs, not now, so it reopens whatever page is current at
                // that time.
                if (backStackPending)
                {
                    NavigationManager fragmentStack = activity.fragmentStack;
                    BackStackRunnable backStackRunnable = new BackStackRunnable(this);
                    // Each pending link appends one BackStackAction wrapping a new
                    // BackStackRunnable bound to this client.
                    fragmentStack.backStack.add(fragmentStack.new BackStackAction(backStackRunnable));
                    Log.d(TAG, "New Runnable BackStackAction, totalCount=" + fragmentStack.backStack.size());
                }
            }
            else
            {
                // Any scheme other than the app's own is handed to AppUtils.openInBrowser with the
                // parsed raw URI instead of being loaded here.
                AppUtils.openInBrowser(activity, uri);
            }

        }
        return true;
    }
}
