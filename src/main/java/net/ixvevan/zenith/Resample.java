/*
 * Converts a float sample stream from one rate to another and pushes each output to the Sink as
 * soon as its input is available. The constructor precomputes a Kaiser-windowed sinc low-pass
 * filter at PHASES+1 fractional offsets. For each output now covered, feed dots the latest
 * tapCount samples with the nearest phase row. Call end once after the last sample to flush
 * pending outputs. Equal rates forward samples unchanged.
 */
package net.ixvevan.zenith;

// Windowed-sinc (Kaiser) resampler with a polyphase filter table
final class Resample {
    interface Sink { void put(float s) throws Exception; }

    private static final int ZEROS = 12;
    private static final int PHASES = 128;
    private static final double KAISER_BETA = 6.5;

    private final boolean passThrough;
    private final double ratio;
    private final int halfWidth, tapCount;
    private final float[][] table;
    private final float[] ring;
    private int writePos;
    private long inCount, outCount;
    private final Sink sink;

    Resample(int fsIn, int fsOut, Sink sink) {
        this.sink = sink;
        passThrough = fsIn == fsOut;
        ratio = (double) fsIn / fsOut;

        // Cutoff is 92% of the lower Nyquist, in input-sample units, and halfWidth spans ZEROS
        // zero crossings; e.g. 48000→44100 gives ratio≈1.088, maxFreq≈0.4226,
        // halfWidth=ceil(14.2)=15, tapCount 30.
        double maxFreq = 0.5 * Math.min(1.0, 1.0 / ratio) * 0.92;
        halfWidth = passThrough ? 1 : (int) Math.ceil(ZEROS / (2.0 * maxFreq));
        tapCount = 2 * halfWidth;

        // double buffered so a dot product never wraps
        ring = new float[4 * halfWidth];

        table = new float[PHASES + 1][tapCount];
        if (passThrough) return;

        double[] impulse = new double[tapCount];
        for (int phase = 0; phase <= PHASES; phase++) {
            double frac = phase / (double) PHASES;
            double sum = 0;

            for (int tap = 0; tap < tapCount; tap++) {
                // t is this tap's distance in input samples from the output instant; in feed, tap
                // i meets input s0−halfWidth+1+i.
                double t     = tap - halfWidth + 1 - frac;
                double win   = t / halfWidth;
                double arg   = Math.PI * 2 * maxFreq * t;

                double w = Math.abs(win) >= 1 ? 0 :
                    bessel(KAISER_BETA * Math.sqrt(1 - win * win)) / bessel(KAISER_BETA);
                double lp = Math.abs(arg) < 1e-9 ? 1 : Math.sin(arg) / arg;

                sum += impulse[tap] = w * lp;
            }
            // unity DC gain
            for (int tap = 0; tap < tapCount; tap++) table[phase][tap] = (float) (impulse[tap] / sum);
        }
    }

    void feed(float s) throws Exception {
        if (passThrough) {
            sink.put(s);
            return;
        }
        // Writing each sample twice leaves slots writePos..writePos+tapCount−1, after the
        // increment, holding the last tapCount inputs oldest first.
        ring[writePos] = ring[writePos + tapCount] = s;
        writePos = (writePos + 1) % tapCount;
        inCount++;
        // tap i reads (pos + i) % tapCount, i.e. walks ring upward without
        // wrapping from writePos
        while (true) {
            double t = outCount * ratio;
            long s0  = (long) Math.floor(t);
            // Output n sits at input position n·ratio and waits until input s0+halfWidth exists;
            // the check runs after every sample, so that sample is the newest, and upsampling can
            // emit several outputs per input.
            if (s0 + halfWidth > inCount - 1) return;

            // Rounding can reach PHASES itself, e.g. frac 0.999 gives 128, so the table has
            // PHASES+1 rows.
            int phase = (int) Math.round((t - s0) * PHASES);
            float[] taps = table[phase];
            float ac = 0;
            for (int i = 0; i < tapCount; i++) {
                float v = ring[writePos + i];
                ac += v * taps[i];
            }
            outCount++;
            sink.put(ac);
        }
    }

    void end() throws Exception {
        if (passThrough) return;
        // These zeros stand in for the future samples that the final outputs are waiting on.
        for (int i = 0; i < halfWidth; i++) feed(0);
    }

    /**
     * Zeroth-order modified Bessel function from its power series: each term multiplies the
     * previous by (x/2k)², stopping at relative size 1e-12 or after 39 terms.
     */
    private static double bessel(double x) {
        double sum = 1, term = 1;
        for (int k = 1; k < 40; k++) {
            term *= x / (2.0 * k) * (x / (2.0 * k));
            sum += term;
            if (term < 1e-12 * sum) break;
        }
        return sum;
    }
}
