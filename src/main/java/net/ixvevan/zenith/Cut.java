package net.ixvevan.zenith;

import java.util.Arrays;

// 오디오를 조용한 지점에서 잘라 여러 조각으로 나눈다.
final class Cut {

    private Cut() {}

    // 조각 길이(초) — 값이 없으면 preset 기본값, 3~30초로 제한한다.
    static double cap(String preset, double recorded) {
        // Clamped to 3..30, e.g. 45 gives 30 and 1.5 gives 3. A value of 0 or less falls back to
        // the preset.
        if (recorded > 0) return Math.max(3, Math.min(30, recorded));
        return "moonshine".equals(preset) ? 8 : 12;
    }

    // [from, to] 안에서 width/10 창의 에너지가 가장 작은 지점(창 중심)을 width/50 간격으로 찾는다.
    static int quiet(float[] pcm, int from, int to, int width) {
        // For width 16000: win 1600 and step 320.
        int win = width / 10, step = width / 50;
        // Returned when no full window fits in [from, to].
        int best = (from + to) / 2;
        double bestE = Double.MAX_VALUE;
        for (int i = from; i + win <= to; i += step) {
            double e = 0;
            for (int j = i; j < i + win; j++) e += pcm[j] * pcm[j];
            // Ties keep the earliest window.
            if (e < bestE) { bestE = e; best = i + win / 2; }
        }
        return best;
    }

    // 각 조각의 끝 위치를 반환한다 — 마지막 값은 pcm.length.
    // target: 조각당 최대 길이(샘플 수).
    static int[] parts(float[] pcm, int target, int width) {
        // Each cut lands between 60% and 100% of target past the previous cut. The quiet point is
        // at least from + win/2, so each part is at least step long, which bounds the array size.
        // Empty pcm gives [0].
        int n = pcm.length, step = target * 6 / 10;
        int[] cut = new int[(n / Math.max(1, step)) + 2];
        int at = 0, k = 0;
        while (pcm.length - at > target) {
            at = quiet(pcm, at + step, at + target, width);
            cut[k++] = at;
        }
        cut[k++] = pcm.length;
        return Arrays.copyOf(cut, k);
    }
}
