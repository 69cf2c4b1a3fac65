/*
 * Gives tests an in-memory SQLite database behind a content provider, so code that reads the
 * phone's providers can be run against rows the test inserts. Each insert, query, update and
 * delete first calls table(), which creates the table and adds any missing columns. Only then does
 * the SQL run, so no call fails on an unknown table or column. When the URI ends in a row id,
 * where() and args() prepend an "_id=?" condition and its argument to the caller's selection.
 */
package net.ixvevan.zenith;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

// Test helper: a SQLite provider standing in for the phone's (calendar, call log, contacts, media).
// Table = the URI's path segments joined by "_"; a trailing number is the row id; columns appear as used
// (TEXT when first given a string, else NUMERIC).
public class Db extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Registers a new provider under the authority; the test can also call the returned instance
     * directly, as PhoneTest does for inserts.
     */
    static Db at(String authority) { return Robolectric.setupContentProvider(Db.class, authority); }

    /**
     * A null path gives a database held in memory, so each instance made by at() starts with no
     * tables.
     */
    @Override public boolean onCreate() { db = SQLiteDatabase.create(null); return true; }

    private static List<String> segs(Uri u) { return new ArrayList<>(u.getPathSegments()); }

    private static String id(Uri u) {
        List<String> p = segs(u);
        return !p.isEmpty() && p.get(p.size() - 1).matches("\\d+") ? p.get(p.size() - 1) : null;
    }

    private String table(Uri u, ContentValues v, String... sql) {
        List<String> p = segs(u);
        if (id(u) != null) p.remove(p.size() - 1);
        // Phone.CONTENT_URI, whose path is data/phones, maps to the table data_phones, and
        // events/12 maps to events.
        String t = String.join("_", p);
        // AUTOINCREMENT ids start at 1, which PhoneTest relies on when it expects the first media
        // row at au + "/1".
        db.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        List<String> want = new ArrayList<>(v.keySet());
        for (String s : sql) if (s != null) {
            // Every lowercase word in the selection and sort order is taken as a column name, so
            // filtering on a column no insert has used yet still runs and sees only NULLs.
            Matcher m = Pattern.compile("\\b[a-z_][a-z0-9_]*\\b").matcher(s);
            while (m.find()) want.add(m.group());
        }
        for (String c : want) {
            try (Cursor k = db.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name=?", new String[]{t, c})) {
                // The type comes from the value being written: a String gives TEXT, anything else
                // NUMERIC. Query and delete pass only nulls or no values, so a column first seen
                // there is NUMERIC.
                if (!k.moveToFirst()) db.execSQL("ALTER TABLE " + t + " ADD COLUMN " + c + (v.get(c) instanceof String ? " TEXT" : " NUMERIC"));
            }
        }
        return t;
    }

    private static String where(Uri u, String sel) {
        // With id 5 and selection "x=?", the result is "_id=? AND (x=?)" with arguments {"5",
        // ...}; the parentheses keep an OR in the caller's selection inside the id match.
        return id(u) == null ? sel : "_id=?" + (sel == null ? "" : " AND (" + sel + ")");
    }

    private static String[] args(Uri u, String[] a) {
        if (id(u) == null) return a;
        // The id goes first because "_id=?" is the first placeholder in the clause built by
        // where().
        List<String> l = new ArrayList<>(List.of(id(u)));
        if (a != null) l.addAll(Arrays.asList(a));
        return l.toArray(new String[0]);
    }

    @Override public Cursor query(Uri u, String[] proj, String sel, String[] a, String order) {
        ContentValues v = new ContentValues();
        // Projected columns are registered as nulls so a query naming a column that was never
        // inserted returns NULLs instead of failing.
        if (proj != null) for (String c : proj) v.putNull(c);
        String t = table(u, v, sel, order);
        return db.query(t, proj, where(u, sel), args(u, a), null, null, order);
    }

    @Override public Uri insert(Uri u, ContentValues v) {
        long id = db.insertOrThrow(table(u, v), null, v);
        // The new id is appended to the URI with its query parameters removed, e.g.
        // .../audio/media plus id 1 gives .../audio/media/1.
        return ContentUris.withAppendedId(u.buildUpon().clearQuery().build(), id);
    }

    @Override public int update(Uri u, ContentValues v, String sel, String[] a) {
        return db.update(table(u, v, sel), v, where(u, sel), args(u, a));
    }

    @Override public int delete(Uri u, String sel, String[] a) {
        return db.delete(table(u, new ContentValues(), sel), where(u, sel), args(u, a));
    }

    @Override public String getType(Uri u) { return null; }
}
