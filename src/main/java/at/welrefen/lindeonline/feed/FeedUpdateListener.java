package at.welrefen.lindeonline.feed;

import at.welrefen.lindeonline.database.Products;

/**
 * Dieses Interface listet alle moeglichen Events waehrend der Aktualisierung von FeedContent auf.
 */
public interface FeedUpdateListener
{
    /**
     * Methode ruft das Ereignis auf, wenn die Aktualisierung abgeschlossen oder abgebrochen ist.
     */
    void onUpdateFinished();
    
    /**
     * Called for each product just before its feed is fetched.
     */
    void onFeedProgress(Products.Product product);
}
