/*
 * Reopens the page that the web view client's content shows at the moment the runnable runs, as
 * one step of the back stack. The navigator call is chosen by the simple class name of that
 * content. While the activity is stopped the run does nothing.
 */
package at.welrefen.lindeonline.content;

/**
 * Runnable to execute "back" command.
 */
final class BackStackRunnable implements Runnable
{
    final XaverWebViewClient webViewClient;

    BackStackRunnable(XaverWebViewClient webViewClient)
    {
        this.webViewClient = webViewClient;
    }

    @Override
    public final void run()
    {
        if (webViewClient.activity.stopped)
        {
            // No navigation while the activity is stopped
            return;
        }
        final String productId = webViewClient.content.info.productId;
        final String guid = webViewClient.content.info.guid;
        // Matching by simple class name means a subclass of one of these loaders, or any other
        // loader, fits no branch, and the run does nothing.
        final String itemType = webViewClient.content.getClass().getSimpleName();

        if (itemType.equals(EncryptedPageLoader.class.getSimpleName()))
        {
            webViewClient.activity.contentNavigator.openProductPage(productId, guid, "", null, false);
        }
        else if (itemType.equals(ArticleLoader.class.getSimpleName()))
        {
            webViewClient.activity.contentNavigator.openFeedPage(productId, guid, "");
        }
        else if (itemType.equals(StaticPageLoader.class.getSimpleName()))
        {
            webViewClient.activity.contentNavigator.openStaticPage(guid);
        }
    }
}
