/*
 * Reads the device's call log, phone contacts and audio files, and copies shared files into the
 * app cache, returning results as JSON for the caller. Each method issues one content-resolver
 * query or stream copy and turns the rows into JSON objects. log, find and recs return a JSON
 * array string, and any exception leaves the array as built so far, which may be empty. keep
 * returns one JSONObject shaped like a recs entry, or null on failure. str turns null column
 * values into empty strings so the JSON never carries nulls.
 */
package net.ixvevan.zenith;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

// 통화 기록·연락처·녹음 파일 접근부.
final class Calls {

    private Calls() {}

    // 통화 기록 메타데이터.
    static String log(Context ctx, int days, int limit) {
        JSONArray a = new JSONArray();
        // The window is clamped to 1–90 days: days=0 becomes one day (86,400,000 ms back) and
        // days=365 becomes 90 days.
        long start = System.currentTimeMillis() - Math.max(1, Math.min(days, 90)) * 86400000L;
        String[] cols = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI, cols,
                CallLog.Calls.DATE + ">?", new String[]{String.valueOf(start)},
                CallLog.Calls.DATE + " DESC")) {
            // Newest first because of the DESC sort; a limit of 0 or less yields an empty array.
            while (c != null && c.moveToNext() && a.length() < limit) {
                int t = c.getInt(4);
                // Every call type other than incoming, outgoing and missed, such as rejected or
                // blocked, is reported as "no".
                String kind = t == CallLog.Calls.INCOMING_TYPE ? "in"
                        : t == CallLog.Calls.OUTGOING_TYPE ? "out"
                        : t == CallLog.Calls.MISSED_TYPE ? "miss" : "no";
                a.put(new JSONObject()
                        .put("n", str(c.getString(0)))
                        .put("name", str(c.getString(1)))
                        .put("t", c.getLong(2))
                        .put("d", c.getLong(3))
                        .put("k", kind));
            }
        } catch (Exception ignored) {}
        return a.toString();
    }

    // 연락처 이름 부분 일치 검색. q는 LIKE 인자로만 넘긴다.
    static String find(Context ctx, String q) {
        JSONArray a = new JSONArray();
        String term = q == null ? "" : q.trim();
        // A null or blank query returns an empty array without touching the provider.
        if (term.isEmpty()) return a.toString();
        String nameCol = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        String[] cols = {nameCol, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.STARRED,
                ContactsContract.CommonDataKinds.Phone.TYPE};
        // Wildcard characters are stripped from the term before it is wrapped in %…%, so "a_b%"
        // searches for names containing "ab".
        String safe = term.replace("%", "").replace("_", "");
        // 번호 중복을 걸러 최대 12건 — 정확 일치가 먼저, 나머지는 별표순.
        String sel = nameCol + " LIKE ?";
        String[] args = {"%" + safe + "%"};
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        try (Cursor c = ctx.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cols, sel, args,
                ContactsContract.CommonDataKinds.Phone.STARRED + " DESC, " + nameCol + " ASC")) {
            // 번호 dedup은 커서 순서대로 — 별표순 정렬은 provider가 한다.
            JSONArray partial = new JSONArray();
            // The limit of 12 counts exact and partial matches together, so once 12 rows are
            // collected, later exact matches are not reached.
            while (c != null && c.moveToNext() && a.length() + partial.length() < 12) {
                String name = str(c.getString(0));
                String num = str(c.getString(1));
                // The dedup key keeps only digits and plus signs: "+1 (555) 010-0199" becomes
                // "+15550100199". Numbers with no digits are skipped, and the same number under
                // two contacts appears once.
                String key = num.replaceAll("[^0-9+]", "");
                if (key.isEmpty() || !seen.add(key)) continue;
                // A name that equals the term, ignoring spaces and case, goes into the first
                // array. Other matches wait in partial and are appended afterwards, so both groups
                // keep the provider's starred-then-name order.
                JSONObject row = new JSONObject()
                        .put("name", name).put("n", num)
                        .put("star", c.getInt(2) == 1)
                        .put("mobile", c.getInt(3) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                // 정확 일치(공백 무시 동일)는 먼저, 포함 일치는 그 뒤(별표순 유지).
                if (name.replace(" ", "").equalsIgnoreCase(term.replace(" ", ""))) a.put(row);
                else partial.put(row);
            }
            for (int i = 0; i < partial.length(); i++) a.put(partial.get(i));
        } catch (Exception ignored) {}
        return a.toString();
    }

    // 최근 오디오 중 경로나 이름으로 통화·녹음 파일 후보를 찾는다.
    static String recs(Context ctx, int days) {
        JSONArray out = new JSONArray();
        // Media DATE_ADDED is stored in seconds, so the cutoff is computed in seconds, with days
        // clamped to 1–90 as in log.
        long since = System.currentTimeMillis() / 1000L - Math.max(1, Math.min(days, 90)) * 86400L;
        android.net.Uri vol = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Column 5 is the relative folder on API 29 and later and the full file path before that;
        // either way it feeds the keyword probe and the "path" field.
        String[] cols = {android.provider.MediaStore.Audio.Media._ID,
                android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
                android.provider.MediaStore.Audio.Media.DATE_ADDED,
                android.provider.MediaStore.Audio.Media.DURATION,
                android.provider.MediaStore.Audio.Media.SIZE,
                Build.VERSION.SDK_INT >= 29 ? android.provider.MediaStore.Audio.Media.RELATIVE_PATH
                        : android.provider.MediaStore.Audio.Media.DATA};
        try (Cursor c = ctx.getContentResolver().query(vol, cols,
                android.provider.MediaStore.Audio.Media.DATE_ADDED + ">?",
                new String[]{String.valueOf(since)},
                android.provider.MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            // At most 60 matching files are returned; non-matching rows do not count toward that
            // limit.
            while (c != null && c.moveToNext() && out.length() < 60) {
                String name = str(c.getString(1)), path = str(c.getString(5));
                // Keywords are matched against folder and file name together, lower-cased with the
                // root locale so matching does not depend on the device language.
                String probe = (path + "/" + name).toLowerCase(java.util.Locale.ROOT);
                boolean likely = probe.contains("call") || probe.contains("통화")
                        || probe.contains("通话") || probe.contains("通話");
                // likely is a subset of phoneish: "call" keywords mark a file as a call recording,
                // while "record" or "voice" keywords only make it a candidate, reported with
                // call=false.
                boolean phoneish = likely || probe.contains("record") || probe.contains("녹음")
                        || probe.contains("录音") || probe.contains("voice");
                if (phoneish)
                    out.put(new JSONObject()
                            .put("uri", android.content.ContentUris.withAppendedId(vol, c.getLong(0)).toString())
                            .put("name", name)
                            .put("path", path)
                            .put("t", c.getLong(2) * 1000L)
                            .put("d", c.getLong(3))
                            .put("size", c.getLong(4))
                            .put("call", likely));
            }
        } catch (Exception ignored) {}
        return out.toString();
    }

    // 받은 파일을 앱 cache의 in 폴더로 복사하고 그 항목을 돌려준다. 하루 넘은 사본은 지운다.
    static JSONObject keep(Context ctx, android.net.Uri source) {
        try {
            String name = "";
            try (Cursor c = ctx.getContentResolver().query(source,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) name = str(c.getString(0));
            } catch (Exception ignored) {}
            // When the provider gives no display name, the last URI path segment is used, and an
            // empty string if that is null too.
            if (name.isEmpty()) name = str(source.getLastPathSegment());
            // 복사가 512MiB를 넘으면 부분 파일을 지우고 포기한다.
            File dir = new File(ctx.getCacheDir(), "in");
            dir.mkdirs();
            File[] old = dir.listFiles();
            // Copies kept in this folder for more than 24 hours are removed on each call before
            // the new copy is written.
            if (old != null) for (File o : old)
                if (System.currentTimeMillis() - o.lastModified() > 86400000L) o.delete();
            // Only the extension of the original name is kept, with unusual characters removed:
            // "memo v2.m4a" keeps ".m4a", and a name without a dot gives a file with no extension.
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
            // The file name is the current time in milliseconds plus the extension, so the
            // original name never becomes a path.
            File dest = new File(dir, System.currentTimeMillis() + ext);
            long copied = 0L;
            long maxCopy = 512L * 1024L * 1024L;
            try (java.io.InputStream in = ctx.getContentResolver().openInputStream(source);
                 java.io.OutputStream out = new java.io.FileOutputStream(dest)) {
                // A null stream means the provider could not open the source; null is returned
                // after the just-created empty file is closed.
                if (in == null) return null;
                byte[] buf = new byte[65536];
                int n; while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    copied += n;
                    // The check runs after each 64 KiB write, so up to one buffer beyond 512 MiB
                    // can be written before the partial file is removed.
                    if (copied > maxCopy) {
                        dest.delete();
                        return null; // 초과분 부분 파일을 남기지 않는다.
                    }
                }
            }
            // d is 0 because no duration is read for a copied file; t is the copy time, not the
            // source's date.
            return new JSONObject()
                    .put("uri", Uri.fromFile(dest).toString())
                    .put("name", name)
                    .put("t", System.currentTimeMillis())
                    .put("size", dest.length())
                    .put("d", 0)
                    .put("call", true) // 항상 true
                    .put("path", "");
        } catch (Exception e) {
            // Any failure, including a denied read of the source, makes the caller see null.
            return null;
        }
    }

    private static String str(String s) { return s == null ? "" : s; }
}
