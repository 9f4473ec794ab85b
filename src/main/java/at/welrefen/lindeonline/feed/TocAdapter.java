/*
 * Binds table-of-contents rows, read through PROJECTION, to list items that show a title. The
 * title is set regular when the row is read and bold when it is unread. When MainActivity is
 * showing an article, each bound row triggers a FeedContentTable query for that article, and a row
 * whose guid matches is colored as selected. All other rows get the default text colors back.
 */
package at.welrefen.lindeonline.feed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.content.ArticleLoader;
import at.welrefen.lindeonline.content.ContentLoader;
import at.welrefen.lindeonline.database.FeedContentTable;

public final class TocAdapter extends ResourceCursorAdapter {

    public static final String[] PROJECTION = { "guid as _id", "title", "date", "read" };
    /**
     * Taken from the first view that gets a holder, and used to reset titles on recycled views.
     */
    private ColorStateList defaultTextColors;
    private MainActivity activity;

    public TocAdapter(MainActivity activity, Cursor cursor) {
        super(activity, R.layout.toc_item, cursor);
        this.activity = activity;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        if (view.getTag() == null) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.item_title);
            defaultTextColors = viewHolder.title.getTextColors();
            view.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Index 3 is "read" in PROJECTION, and a value of 1 means read.
        if (cursor.getLong(3) == 1) {
            viewHolder.title.setTypeface(XaverApplication.robotoRegular);
        } else {
            viewHolder.title.setTypeface(XaverApplication.robotoBold);
        }

        ContentLoader currentContent = activity.getCurrentContent();
        if (currentContent != null && currentContent instanceof ArticleLoader) {
            String currentPageGuid = cursor.getString(0);

            ArticleLoader articleLoader = (ArticleLoader) currentContent;
            String pageGuid = articleLoader.info.guid;
            // This query runs again for every bound row while an article is open.
            Cursor articleCursor = FeedContentTable.queryByGuid(articleLoader.info.productId, ArticleLoader.ARTICLE_COLUMNS, pageGuid);
            articleCursor.moveToFirst();

            // Compares this row's guid with the first column of the open article's row.
            if (currentPageGuid.equals(articleCursor.getString(0))) {
                viewHolder.title.setTextColor(activity.getResources().getColor(R.color.article_selected));
            } else {
                // Needed because a recycled view may still carry the selected color.
                viewHolder.title.setTextColor(defaultTextColors);
            }
            articleCursor.close();
        } else {
            viewHolder.title.setTextColor(defaultTextColors);
        }

        viewHolder.title.setText(cursor.getString(1));
    }

    static final class ViewHolder {

        TextView title;
    }
}
