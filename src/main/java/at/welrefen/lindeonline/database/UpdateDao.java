/*
 * Keeps one update record per product in the "updates" table of the account database that
 * DatabaseManager supplies, converting between rows and UpdateInfo objects. Writes go through
 * toContentValues. Reads go through a query builder on the same table, with UPDATE_COLUMNS as the
 * projection and fromCursor to map each row. Rows are looked up by product id, never by row id.
 * allPresent checks the stored records against the free products listed by Products.
 */
package at.welrefen.lindeonline.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

public final class UpdateDao {

    /**
     * fromCursor reads these columns by position, so reordering or inserting entries here shifts
     * every field it fills. The id is aliased to _id, the column name that cursor adapters
     * require.
     */
    public static final String[] UPDATE_COLUMNS = new String[] {
            "id as _id",
            "productid",
            "newversion",
            "newversiondisplay",
            "filesizetransfer",
            "filesizeneeded",
            "updateStatus" };
    public static final String NULL_VALUE = null;

    public static long insert(UpdateInfo updateInfo) {
        SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return db.insert("updates", NULL_VALUE, toContentValues(updateInfo));
    }

    public static void update(UpdateInfo updateInfo) {
        SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
        // Matches on productid and ignores rowId, so every row with that product id receives the
        // same values. If no row exists, nothing is written.
        db.update("updates", toContentValues(updateInfo), "productid=?", new String[] { updateInfo.productId });
    }

    public static void deleteByProductId(String productId) {
        SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
        db.delete("updates", "productid=?", new String[] { productId });
    }

    public static UpdateInfo findByProductId(String productId) {
        SQLiteQueryBuilder qb = newQueryBuilder();
        qb.appendWhere("productid=");
        // The id is added as a quoted SQL literal, so an id such as a'b becomes 'a''b' in the
        // WHERE clause.
        qb.appendWhereEscapeString(productId);
        // The empty selection adds nothing beyond the WHERE clause built above.
        Cursor cursor = qb.query(DatabaseManager.getInstance().getAccountDatabase(), UPDATE_COLUMNS, "", null, null, null, null);

        UpdateInfo updateInfo = null;

        // Only the first matching row is used, and the method returns null when no row matches.
        if (cursor.moveToFirst()) {
            updateInfo = fromCursor(cursor);
        }

        cursor.close();
        return updateInfo;
    }

    public static boolean exists(String productId) {
        SQLiteDatabase db = DatabaseManager.getInstance().getAccountDatabase();
        Cursor c = db.query("updates", new String[] { "productid" }, "productid=?", new String[] { productId }, null, null, null);
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    public static List<UpdateInfo> getAll() {
        SQLiteQueryBuilder qb = newQueryBuilder();
        Cursor cursor = qb.query(DatabaseManager.getInstance().getAccountDatabase(), UPDATE_COLUMNS, null, null, null, null, null);

        List<UpdateInfo> updates = new ArrayList<UpdateDao.UpdateInfo>();

        // Starting before the first row, this loop visits each row once; an empty table gives an
        // empty list.
        while (cursor.moveToNext()) {
            updates.add(fromCursor(cursor));
        }

        cursor.close();
        return updates;
    }

    /**
     * Stops at the first free product that has no record, and returns true when the free-product
     * list is empty.
     */
    public static boolean allPresent() {
        List<Products.Product> products = Products.getFreeProducts();
        for (Products.Product product : products) {
            if (findByProductId(product.id) == null) {
                return false;
            }
        }

        return true;
    }

    private static UpdateInfo fromCursor(Cursor cursor) {
        UpdateInfo updateInfo = new UpdateInfo();
        // Pre-incrementing from -1 reads indices 0 to 6 in the same order as UPDATE_COLUMNS.
        int column = -1;
        updateInfo.rowId = cursor.getInt(++column);
        updateInfo.productId = cursor.getString(++column);
        updateInfo.newVersion = cursor.getInt(++column);
        updateInfo.newVersionDisplay = cursor.getString(++column);
        updateInfo.fileSizeTransfer = cursor.getLong(++column);
        updateInfo.fileSizeNeeded = cursor.getLong(++column);
        updateInfo.updateStatus = cursor.getInt(++column);
        return updateInfo;
    }

    private static ContentValues toContentValues(UpdateInfo updateInfo) {
        ContentValues values = new ContentValues();
        // rowId is not written, so on insert the table assigns the id.
        values.put("productid", updateInfo.productId);
        values.put("newversion", updateInfo.newVersion);
        values.put("newversiondisplay", updateInfo.newVersionDisplay);
        values.put("filesizetransfer", updateInfo.fileSizeTransfer);
        values.put("filesizeneeded", updateInfo.fileSizeNeeded);
        values.put("updateStatus", updateInfo.updateStatus);
        return values;
    }

    private static SQLiteQueryBuilder newQueryBuilder() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("updates");
        return qb;
    }

    public static class UpdateInfo {

        public int rowId = 0;
        public String productId;
        public int newVersion = 0;
        public String newVersionDisplay;
        public long fileSizeTransfer = 0;
        public long fileSizeNeeded = 0;
        public int updateStatus = -1;

    }
}
