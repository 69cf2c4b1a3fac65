// Stand-in helper for sherpa-onnx (not served by any registry): model file check and the simple signal measures the stand-ins compute from.
package com.k2fsa.sherpa.onnx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class Sig {
    private Sig() {}

    /** Reads a model file; a missing one fails as the native loader's config check does. */
    static byte[] need(String path) {
        File f = new File(path == null ? "" : path);
        if (!f.isFile()) throw new IllegalArgumentException(path + " does not exist");
        try { return Files.readAllBytes(f.toPath()); }
        catch (IOException e) { throw new RuntimeException("cannot read " + path, e); }
    }

    static double rms(float[] x, int from, int to) {
        double s = 0;
        for (int i = from; i < to; i++) s += x[i] * (double) x[i];
        return to > from ? Math.sqrt(s / (to - from)) : 0;
    }

    /** Zero crossings per second over [from, to): a rough pitch of a stretch. */
    static double zcr(float[] x, int from, int to, int rate) {
        int n = 0;
        for (int i = from + 1; i < to; i++) if ((x[i - 1] < 0) != (x[i] < 0)) n++;
        return to - from > 1 ? n * (double) rate / (to - from) / 2 : 0;
    }

    /** Voiced stretches [from, to) in samples: 20 ms frames above a tenth of the loudest frame
     *  (and above 0.01), gaps under 60 ms bridged, stretches under 60 ms dropped. */
    static List<int[]> voiced(float[] x, int rate) {
        int w = Math.max(1, rate / 50), n = x.length / w;
        double[] e = new double[n];
        double peak = 0;
        for (int i = 0; i < n; i++) peak = Math.max(peak, e[i] = rms(x, i * w, i * w + w));
        double bar = Math.max(0.01, peak * 0.1);
        List<int[]> out = new ArrayList<>();
        int start = -1, last = -1;
        for (int i = 0; i <= n; i++) {
            boolean on = i < n && e[i] > bar;
            if (on) { if (start < 0) start = i; last = i; }
            else if (start >= 0 && (i == n || i - last > 3)) {
                if (last - start + 1 >= 3) out.add(new int[]{start * w, (last + 1) * w});
                start = -1;
            }
        }
        return out;
    }

    /** Log energies of n bands (100 Hz to rate/2, log spaced) by Goertzel over 25 ms frames. */
    static float[] bands(float[] x, int rate, int n) {
        float[] b = new float[n];
        int w = Math.max(2, rate / 40), frames = 0;
        for (int at = 0; at + w <= x.length; at += w, frames++) {
            for (int k = 0; k < n; k++) {
                double f = 100 * Math.pow(rate / 200.0, (k + 0.5) / n);
                double c = 2 * Math.cos(2 * Math.PI * f / rate), s1 = 0, s2 = 0;
                for (int i = at; i < at + w; i++) { double s0 = x[i] + c * s1 - s2; s2 = s1; s1 = s0; }
                b[k] += (float) (s1 * s1 + s2 * s2 - c * s1 * s2);
            }
        }
        for (int k = 0; k < n; k++) b[k] = (float) Math.log(1e-9 + b[k] / Math.max(1, frames));
        return b;
    }
}
