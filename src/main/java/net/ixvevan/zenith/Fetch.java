package net.ixvevan.zenith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 내려받기부 — HttpURLConnection으로 이어받기와 재시도를 한다.
final class Fetch {

    private Fetch() {}

    // 진행본(.part)의 자리 — 받기가 끝나야만 최종 이름으로 승격된다.
    static File part(File dest) {
        // The final name never holds a partial file.
        return new File(dest.getPath() + ".part");
    }

    // 파일을 .part로 이어받아 받는다. 연결이 끊기면 .part 크기를 Range:bytes=N-으로 넘겨 이어받는다.
    // 진전 없는 회차가 IDLE_MAX번 이어지거나 TRY_MAX번을 다 쓰면 마지막 연결 오류를 올린다.
    // 끝까지 받아야만 dest로 교체한다. checksum이 없어 길이가 유일한 무결성 검증이다.
    static void to(String url, File dest, String userAgent) throws Exception {
        File part = part(dest);
        IOException lastErr = null;
        int idle = 0, attempt = 0;
        while (attempt < TRY_MAX && idle < IDLE_MAX) {
            long before = part.length();
            try {
                // Each completed round counts as an attempt whether it returns true or false.
                if (once(url, part, userAgent)) {
                    // The existing dest is deleted first because renameTo may fail onto an
                    // existing file.
                    if (dest.exists() && !dest.delete())
                        throw new IOException("cannot replace " + dest.getName());
                    if (!part.renameTo(dest))
                        throw new IOException("cannot rename " + part.getName());
                    return;
                }
            } catch (IOException e) { lastErr = e; }
            // Any growth of .part resets idle. The wait is waitMs*(idle+1): 2 s after progress,
            // then 4, 6 and 8 s.
            idle = part.length() > before ? 0 : idle + 1;
            try { Thread.sleep((long) waitMs * (idle + 1)); }     // 진전 없는 회차가 이어질수록 길게 쉰다
            catch (InterruptedException x) {                      // 인터럽트 상태를 되살리고 중단한다
                Thread.currentThread().interrupt(); throw x;
            }
            attempt++;
        }
        // lastErr is null when every round returned false without throwing.
        throw lastErr != null ? lastErr : new IOException("incomplete " + dest.getName());
    }

    // 한 회차. 받기가 끝나고 길이가 맞으면 true, 아직 덜 받았거나 처음부터 다시 받아야 하면 false,
    // HTTP 오류면 예외.
    private static boolean once(String url, File part, String userAgent) throws IOException {
        long resume = part.length();
        HttpURLConnection httpc = (HttpURLConnection) new URL(url).openConnection();
        try {
            httpc.setConnectTimeout(connectMs);
            httpc.setReadTimeout(readMs);
            httpc.setRequestProperty("User-Agent", userAgent);
            // 압축 전송이면 Range 오프셋이 어긋나므로 identity를 요청한다.
            httpc.setRequestProperty("Accept-Encoding", "identity");
            if (resume > 0) httpc.setRequestProperty("Range", "bytes=" + resume + "-");
            int code = httpc.getResponseCode();
            long expect;
            boolean append;
            if (code == 206) {                                    // 이어받기: 시작 위치 확인 후 append
                long[] cr = range(httpc.getHeaderField("Content-Range"));
                // A 206 that starts at another offset cannot be appended, so the download restarts
                // from zero.
                if (cr == null || cr[0] != resume) { part.delete(); return false; }  // 불량 206 → 처음부터
                // expect is the full file size, e.g. resume 1000 with "bytes 1000-4999/5000" gives
                // 5000.
                expect = cr[1]; append = true;
            } else if (code == 200) {
                // The server ignored Range. -1 means unknown length.
                expect = httpc.getContentLengthLong(); append = false;       // 전체 응답: .part를 덮어쓴다
            } else if (code == 416) {                             // bytes=N- >= 총길이
                long total = whole(httpc.getHeaderField("Content-Range"));
                if (resume > 0 && resume == total) return true;   // 이미 전부 받음
                part.delete(); return false;                      // .part가 총길이와 어긋나면 처음부터
            } else throw new IOException("http " + code);
            try (InputStream in = httpc.getInputStream();
                 OutputStream out = new FileOutputStream(part, append)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // 받은 길이를 선언된 총길이와 비교한다. 길이를 모르면(-1) 끝까지 받은 것으로 본다.
            return expect < 0 || part.length() >= expect;
        } finally { httpc.disconnect(); }
    }

    // "bytes 100-500/2000" → 총길이 2000. '*'나 malformed면 -1("길이 불명"). 416의 총길이 확정용.
    static long whole(String cr) {
        if (cr == null) return -1;
        try { return Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim()); }
        catch (RuntimeException ex) { return -1; }                // '*'·malformed → 불명
    }

    // Content-Range "bytes A-B/T"를 파싱한다 → [A, T(총길이, '*'면 -1)].
    static long[] range(String cr) {
        try {
            if (cr == null || !cr.startsWith("bytes ")) return null;
            int dash = cr.indexOf('-'), slash = cr.indexOf('/');
            long start = Long.parseLong(cr.substring(6, dash).trim());
            String total = cr.substring(slash + 1).trim();
            return new long[]{start, "*".equals(total) ? -1 : Long.parseLong(total)};
        } catch (RuntimeException ex) { return null; }
    }

    // 회차당 연결·읽기 제한과 회차 사이 기본 대기(ms).
    static int           connectMs = 10000, readMs = 30000, waitMs = 2000;
    static final int     TRY_MAX = 40;     // 최대 회차 수
    static final int     IDLE_MAX = 3;     // 받은 게 없는 회차가 이만큼 이어지면 포기한다
}
