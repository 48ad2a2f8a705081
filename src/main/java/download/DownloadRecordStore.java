/*
 * Persists download records in a private SQLite table keyed by id and reads them back newest
 * first. saveRecord replaces any row with the same id and stamps updated_at with the current time,
 * which every read sorts by. Lookups by id and type, or by business type, return only the top row
 * of that order. SQLiteOpenHelper opens or creates the database on the first call that needs it.
 */
package download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 下载记录持久化：保存在应用私有 SQLite 数据库中，应用重启后仍可读取。
 */
public class DownloadRecordStore {
    private static final String DB_NAME = "download_records.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "download_records";
    /** Newest first; rowid breaks ties within one millisecond, as a replaced row gets a new rowid. */
    private static final String ORDER_NEWEST = "updated_at DESC, rowid DESC";

    private final DbHelper helper;

    public DownloadRecordStore(Context context) {
        helper = new DbHelper(context);
    }

    /**
     * 全部记录，id → 记录，按保存时间从新到旧
     */
    public Map<String, DownloadRecord> getAllRecords() {
        Map<String, DownloadRecord> records = new LinkedHashMap<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, ORDER_NEWEST)) {
            while (cursor.moveToNext()) {
                DownloadRecord record = fromCursor(cursor);
                // id is the primary key, so no id repeats; the LinkedHashMap keeps the cursor's
                // newest-first order.
                records.put(record.id, record);
            }
        }
        return records;
    }

    public DownloadRecord getRecordByIdAndType(String id, String resType) {
        // A null argument returns null without querying.
        if (id == null || resType == null) return null;
        return queryFirst("id = ? AND res_type = ?", new String[]{id, resType});
    }

    /**
     * 该业务类型最新保存的记录，无则返回 null
     */
    public DownloadRecord getRecordByBusinessType(String businessType) {
        if (businessType == null) return null;
        return queryFirst("business_type = ?", new String[]{businessType});
    }

    /**
     * 按 id 插入或替换
     */
    public void saveRecord(DownloadRecord record) {
        // Records without an id are skipped, since id is the table's primary key.
        if (record == null || record.id == null) return;
        ContentValues values = new ContentValues();
        values.put("id", record.id);
        values.put("url", record.url);
        values.put("last_modified_time", record.lastModifiedTime);
        values.put("business_type", record.businessType);
        values.put("res_type", record.resType);
        values.put("storage_path", record.storagePath);
        values.put("json", record.json);
        // This is the save time, not lastModifiedTime, so saving a record again moves it to the
        // top of every read.
        values.put("updated_at", System.currentTimeMillis());
        // A replaced row takes every column from record, so a null field overwrites a stored value
        // with NULL.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteRecord(String id) {
        if (id == null) return;
        // Removes only the row; the file at its storage path is not touched here.
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    private DownloadRecord queryFirst(String selection, String[] args) {
        // The limit "1" returns just the newest matching row, or null when none match.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, ORDER_NEWEST, "1")) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    private static DownloadRecord fromCursor(Cursor cursor) {
        DownloadRecord record = new DownloadRecord();
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
        // cursor.
        record.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        record.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        record.lastModifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_modified_time"));
        record.businessType = cursor.getString(cursor.getColumnIndexOrThrow("business_type"));
        record.resType = cursor.getString(cursor.getColumnIndexOrThrow("res_type"));
        record.storagePath = cursor.getString(cursor.getColumnIndexOrThrow("storage_path"));
        record.json = cursor.getString(cursor.getColumnIndexOrThrow("json"));
        return record;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "id TEXT PRIMARY KEY, "
                    + "url TEXT, "
                    + "last_modified_time INTEGER, "
                    + "business_type TEXT, "
                    + "res_type TEXT, "
                    + "storage_path TEXT, "
                    + "json TEXT, "
                    + "updated_at INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists; a later schema would rebuild the table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            // Dropping the table discards every saved record before the schema is recreated.
            onCreate(db);
        }
    }
}
