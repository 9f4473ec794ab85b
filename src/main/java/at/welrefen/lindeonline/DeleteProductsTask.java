/*
 * Deletes one or more products off the UI thread and then leaves the lexicon index and the login
 * state consistent. When the product list is not empty, doInBackground cancels any running index
 * build, deletes each product in turn, rebuilds the index once, and may start an automatic login.
 * currentProduct and progress are public fields that callers can poll while the task runs.
 * eraseLocal must be set before the task executes, because doInBackground reads it for every
 * deletion.
 */
package at.welrefen.lindeonline;

import android.content.Context;
import android.os.AsyncTask;

import at.welrefen.lindeonline.database.LexikonIndex;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.login.LoginTask;

import java.util.ArrayList;
import java.util.List;

public class DeleteProductsTask extends AsyncTask {
    private static final String TAG = DeleteProductsTask.class.getSimpleName();
    /**
     * Holds the product being deleted; after the loop it is the last one, and it stays null for an
     * empty list.
     */
    public Products.Product currentProduct = null;
    /**
     * Stays -1 until the first progress update arrives.
     */
    public int progress = -1;
    public boolean eraseLocal = false;
    private Context context;
    private List<Products.Product> products;
    public DeleteProductsTask(Context context, Products.Product product)
    {
        this.context = context;
        this.products = new ArrayList<Products.Product>();
        this.products.add(product);
    }
    /**
     * Keeps the caller's list reference as given and iterates it later in doInBackground.
     */
    public DeleteProductsTask(Context context, List<Products.Product> products)
    {
        this.context = context;
        this.products = products;
    }

    protected Object doInBackground(Object[] params) {
        // With an empty list nothing happens: the index build is neither cancelled nor rebuilt.
        if (this.products.size() != 0) {
            LexikonIndex.cancelBuild();
            boolean includeFeedContent = false;
            boolean loginNeeded = false;
            for (Products.Product product : this.products) {
                // A feed product never sets loginNeeded, because of the else-if; only installed
                // non-feed products do.
                if (product.hasFeedUrl()) {
                    includeFeedContent = true;
                } else if (product.isInstalled()) {
                    loginNeeded = true;
                }

                this.currentProduct = product;
                Products.deleteCompleteProduct(this.context, product, this.eraseLocal);
            }

            // Feed content is indexed only when at least one deleted product had a feed URL.
            LexikonIndex.rebuild(includeFeedContent);
            if (loginNeeded && XaverApplication.getConfig().account.autoLogin) {
                new LoginTask(this.context, 2).requestLogin();
            }
        }

        return null;
    }

    protected void onProgressUpdate(Object[] values) {
        // This cast succeeds only when the published values array is really an Integer[], and
        // progress takes its first element.
        Integer[] integers = (Integer[]) values;
        super.onProgressUpdate(integers);
        this.progress = integers[0];
    }
}
