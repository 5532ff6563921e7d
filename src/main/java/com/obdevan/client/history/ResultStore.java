package com.obdevan.client.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.zxing.BarcodeFormat;
import com.obdevan.client.result.ResultHandler;
import com.obdevan.core.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan history and the supplements found for links, kept in SQLite.
 */
public class ResultStore {

    private final Context context;

    private SQLiteDatabase database;

    public ResultStore(Context context) {
        this.context = context;
    }

    public void initialize() {
        database = context.openOrCreateDatabase("history.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS history (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " text TEXT, format TEXT, timestamp INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS supplement (link TEXT PRIMARY KEY, target TEXT)");
    }

    public void addItem(ScanResult result, ResultHandler resultHandler) {
        ContentValues values = new ContentValues();
        values.put("text", result.getText());
        values.put("format", result.getFormat().name());
        values.put("timestamp", result.getTimestamp());
        database.insert("history", null, values);
    }

    /**
     * Newest first.
     */
    public List<ScanResult> getItems() {
        List<ScanResult> items = new ArrayList<ScanResult>();
        Cursor cursor = database.query("history", new String[]{"text", "format", "timestamp"},
                null, null, null, null, "timestamp DESC, id DESC");
        try {
            while (cursor.moveToNext()) {
                ScanResult item = new ScanResult(cursor.getString(0), null,
                        BarcodeFormat.valueOf(cursor.getString(1)));
                item.setTimestamp(cursor.getLong(2));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Returns null when nothing is kept for the link.
     */
    public String getSupplement(String link) {
        Cursor cursor = database.rawQuery("SELECT target FROM supplement WHERE link = ?", new String[]{link});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void putSupplement(String link, String target) {
        ContentValues values = new ContentValues();
        values.put("link", link);
        values.put("target", target);
        database.insertWithOnConflict("supplement", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
