/*
 * Holds one product's update information as parsed from the server response, with its files, any
 * reported error and download progress.
 */
package at.welrefen.lindeonline.update;

import at.welrefen.lindeonline.database.UpdateDao;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class ProductUpdate extends UpdateDao.UpdateInfo
{
    public String productName = null;
    /**
     * Stays "diff" unless the update element carries a type attribute, which is stored in lower
     * case.
     */
    public String updateType = "diff";
    public List<UpdateFile> files = new ArrayList<>();
    /**
     * Set only when the response contains an error element.
     */
    public UpdateError error = null;
    /**
     * UpdateResult.getTotalDownloadedSize sums this field over all updates.
     */
    public long downloadedSize = 0;

}
