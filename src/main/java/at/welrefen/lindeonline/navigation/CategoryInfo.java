package at.welrefen.lindeonline.navigation;

/**
 * Contains category name, sort order and count.
 */
public final class CategoryInfo
{
    /** Category sort order. */
    public int sortOrder;

    /** Category name/title. */
    public String title;

    /** Count of this category; zero opens the product list directly. */
    public int count;

    /**
     * Values are stored as given. A count of zero makes CategoryItem.open skip the sub-category
     * list.
     */
    public CategoryInfo(int sortOrder, String title, int count)
    {
        this.sortOrder = sortOrder;
        this.title = title;
        this.count = count;
    }
}
