/*
 * Keeps the user's labels in a label table, where each row is flagged for deletion and for sync
 * instead of being removed at once. Rows with sync_flag above zero are pending upload, and rows
 * with delete_flag 1 are hidden from the name and list lookups that filter on delete_flag 0. After
 * a sync, lablesSyncFinished purges the flagged rows and clears every sync flag. Write methods
 * return 1 or 0 and only log errors. Read methods return lists, empty when nothing matches.
 */
package cn.privodor.happibox.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.model.Label;

import java.util.ArrayList;
import java.util.List;

public class LabelDbAdapter extends DbAdapter {

    private static LabelDbAdapter sLabelDbAdapter;

    /**
     * Shares one instance built on the application context; a null context before the first
     * creation yields null.
     */
    public static synchronized LabelDbAdapter getInstance(Context context) {
        if (sLabelDbAdapter == null) {
            if (context == null) {
                return null;
            }
            sLabelDbAdapter = new LabelDbAdapter(context.getApplicationContext());
        }
        return sLabelDbAdapter;
    }

    private LabelDbAdapter(Context context) {
        super(context);
    }

    /**
     * label_name is the primary key, so each name appears at most once, and writes keyed on it
     * overwrite the existing row.
     */
    @Override
    protected void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS label(" +
                "label_name 		TEXT PRIMARY KEY, " +
                "label_type         INTEGER, " +
                "delete_flag		INTEGER, " +
                "sync_flag 			INTEGER " +
                ")";
        db.execSQL(sql);
    }

    /**
     * Writes all four columns at once, so the caller must set the type and both flags on the
     * Label. A null label or a null name returns 0, because the NullPointerException from a null
     * label is caught and logged.
     */
    public int replaceLabel(Label label) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            if (database == null) {
                Util.logE("can not getWritableDatabase");
                return 0;
            }
            String labelName = label.getLabelName();
            if (null == labelName) {
                Util.logE("can not replace a label without labelName");
                return 0;
            }
            database.execSQL(
                    "replace into label (label_name, label_type, sync_flag,delete_flag)values(?,?,?,?)",
                    new Object[]{label.getLabelName(), label.getLabelType(), label.getSyncFlag(), label.getDeleteFlag()}
            );
            return 1;
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return 0;
    }

    /**
     * Removes the row outright without setting delete_flag, so selectUpdatedLabelList never
     * reports the removal. Returns 1 even when no row had that name, because execSQL reports no
     * row count.
     */
    public int deleteOneLable(String oldLabelName) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            if (database == null) {
                Util.logE("can not getWritableDatabase");
                return 0;
            }
            database.execSQL(
                    "delete from  label where label_name = ?",
                    new Object[]{oldLabelName});
            return 1;
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return 0;
    }

    /**
     * Run after a successful sync: first drop the labels marked deleted, then reset the remaining
     * rows' sync_flag to 0 so they are no longer pending.
     */
    public void lablesSyncFinished() {
        cleanDeletedLabel();
        updateAllLabelSyncFlag(0);
    }

    /**
     * Permanently removes only the rows with delete_flag exactly 1.
     */
    public int cleanDeletedLabel() {
        try {
            SQLiteDatabase database = getWritableDatabase();
            if (database == null) {
                Util.logE("can not getWritableDatabase");
                return 0;
            }
            database.execSQL(
                    "delete from  label where delete_flag = ?",
                    new Object[]{1});
            return 1;
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return 0;
    }

    /**
     * Updates every row, with no WHERE clause. Passing 0 marks all labels as synced.
     */
    public int updateAllLabelSyncFlag(Integer sync_flag) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            if (database == null) {
                Util.logE("can not getWritableDatabase");
                return 0;
            }
            database.execSQL(
                    "update label set sync_flag = ?",
                    new Object[]{sync_flag});
            return 1;
        } catch (Exception e) {
            Util.logE(e.getMessage());
        }
        return 0;
    }

    /**
     * Rows with any positive sync_flag are pending, including those also marked deleted, so
     * deletions reach the sync step too.
     */
    public List<Label> selectUpdatedLabelList() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from label where sync_flag > 0";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        return readCursorToLabelList(cursor);

    }

    /**
     * The "0" argument is bound as text, and SQLite converts it for comparison with the INTEGER
     * column. Soft-deleted labels are therefore excluded.
     */
    public List<Label> selectUnDeletedLabelList() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from label where delete_flag = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(0)});
        return readCursorToLabelList(cursor);
    }

    /**
     * Returns null both when the name is absent and when it is marked deleted. Because label_name
     * is the key, at most one row can match.
     */
    public Label selectLabelByName(String LabelName) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from label where label_name = ? and delete_flag = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                LabelName, String.valueOf(0)
        });
        List<Label> labelList = readCursorToLabelList(cursor);
        if (labelList.size() > 0) {
            return labelList.get(0);
        }
        return null;
    }

    /**
     * Unlike the KV reader, this method closes the cursor itself, so its callers must not use the
     * cursor afterwards.
     */
    private List<Label> readCursorToLabelList(Cursor cursor) {
        List<Label> labelList = new ArrayList<Label>();
        while (cursor.moveToNext()) {
            Label label = new Label(
                    cursor.getString(cursor.getColumnIndexOrThrow("label_name")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("label_type")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("sync_flag")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("delete_flag"))
            );
            labelList.add(label);
        }
        cursor.close();
        return labelList;
    }


}
