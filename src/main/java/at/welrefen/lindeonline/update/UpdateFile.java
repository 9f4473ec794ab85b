/*
 * Describes one file of a product update, as read from the server's file element.
 */
package at.welrefen.lindeonline.update;

@SuppressWarnings("WeakerAccess")
public final class UpdateFile
{
    public String name;
    public long transferSize;
    public long neededSize;
    /**
     * The downloader compares this with the upper-case hex MD5 of the compressed bytes it
     * received.
     */
    public String checksum;
    public long version;
    public String versionDisplay;
}
