/*
 * Uploads one file, given as a URI, to an HTTP endpoint and reports the outcome as a JSON object
 * instead of throwing. Only a file directly inside the cache "in" folder or an item from the media
 * content provider is accepted. The size is checked against the limit up front when known, and
 * again while streaming. Name, extension, label and credentials travel as custom headers, the raw
 * bytes as the POST body, and a JSON reply is added to the result.
 */
package net.ixvevan.zenith;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

final class VoiceUp {
    /**
     * 30 MiB, that is 31,457,280 bytes.
     */
    static final long MAX = 30L * 1024L * 1024L;
    // The system property zenith.up points uploads elsewhere (e.g. the stand-in stubs/stand/Server.java).
    private static final String API = "https://zenith.example/api/voice/up";

    private VoiceUp() {}

    /**
     * The result carries "ok", plus "error" (where, read, big or net) on failure, "code" once a
     * response arrives, and "j" when the reply body parses as JSON.
     */
    static JSONObject send(Context c, String uri, String name, String user, String pass, String label) {
        JSONObject r = new JSONObject();
        HttpURLConnection conn = null;
        try {
            Uri u = Uri.parse(uri == null ? "" : uri);
            long size = -1;
            InputStream in;
            if ("file".equals(u.getScheme())) {
                // only files placed directly in the cache "in" folder may be sent
                File f = new File(u.getPath() == null ? "" : u.getPath()).getCanonicalFile();
                // Canonical paths resolve ".." and symlinks before the parent is compared, so a
                // file such as cache/in/sub/a.ogg is refused because its parent is sub.
                if (!new File(c.getCacheDir(), "in").getCanonicalFile().equals(f.getParentFile())
                        || !f.isFile()) return r.put("ok", false).put("error", "where");
                size = f.length();
                in = new FileInputStream(f);
            } else if ("content".equals(u.getScheme()) && "media".equals(u.getAuthority())) {
                try (Cursor k = c.getContentResolver().query(u, new String[]{OpenableColumns.SIZE},
                        null, null, null)) {
                    // The size stays -1 when the provider reports none or the query fails; that
                    // later selects chunked streaming.
                    if (k != null && k.moveToFirst() && !k.isNull(0)) size = k.getLong(0);
                } catch (Exception ignored) {}
                in = c.getContentResolver().openInputStream(u);
                if (in == null) return r.put("ok", false).put("error", "read");
            } else {
                return r.put("ok", false).put("error", "where");
            }

            // The input stream is closed on every path from here, including the early returns.
            try (in) {
                // An unknown size of -1 passes this check and is caught only by the byte count
                // below.
                if (size > MAX) return r.put("ok", false).put("error", "big");
                String nm = name == null ? "" : name;
                // For example, "Clip.M4A" gives "m4a", "a.o-g" gives "og", and a name without a
                // dot gives "".
                String ext = nm.contains(".")
                        ? nm.substring(nm.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") : "";
                conn = (HttpURLConnection) new URL(System.getProperty("zenith.up", API)).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (size >= 0) conn.setFixedLengthStreamingMode(size);
                else conn.setChunkedStreamingMode(65536);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("User-Agent", "ZenithApp/1.6.9");
                conn.setRequestProperty("x-zn-u", user == null ? "" : user);
                conn.setRequestProperty("x-zn-k", pass == null ? "" : pass);
                conn.setRequestProperty("x-zn-x", ext);
                String h = nm.length() > 80 ? nm.substring(0, 80) : nm;
                // The name is cut to 80 chars before encoding. URLEncoder writes spaces as "+", so
                // they become "%20"; for example, "my note.ogg" is sent as "my%20note.ogg".
                conn.setRequestProperty("x-zn-n", URLEncoder.encode(h, "UTF-8").replace("+", "%20"));
                conn.setRequestProperty("x-zn-l", label == null ? "" : label);

                long copied = 0;
                try (OutputStream out = conn.getOutputStream()) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        copied += n;
                        // This counts the bytes actually read, so the limit holds even when the
                        // size is unknown or misreported. The connection is dropped first, so
                        // closing the stream cannot end the body as if it were complete.
                        if (copied > MAX) { conn.disconnect(); return r.put("ok", false).put("error", "big"); }
                        out.write(buf, 0, n);
                    }
                }

                int code = conn.getResponseCode();
                r.put("code", code);
                // Status codes of 400 or more expose their body only through the error stream.
                InputStream answer = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (answer != null) {
                    try (InputStream body = answer) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = body.read(buf)) > 0 && bo.size() < 65536) bo.write(buf, 0, n);
                        try { r.put("j", new JSONObject(bo.toString("UTF-8"))); } catch (Exception ignored) {}
                    }
                }
                // Only an exact 200 counts as success; a 201 still records its code but yields
                // false.
                return r.put("ok", code == 200);
            }
        } catch (Exception e) {
            // An error already set (big) stays when the dropped connection then fails the close.
            try { return r.put("ok", false).put("error", r.optString("error", "net")); } catch (Exception ignored) { return r; }
        } finally {
            // Runs after early returns too, so the connection is released whichever way the method
            // ends.
            if (conn != null) conn.disconnect();
        }
    }
}
