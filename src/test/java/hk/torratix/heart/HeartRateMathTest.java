/*
 * Tests the two calculations the heart-rate code builds on. One is FftProcessor's in-place
 * transform, checked by where its magnitude peaks and by its zero-frequency term. The other is
 * FrameColorAnalyzer.averageGreen, run over a frame of width × height luma bytes followed by half
 * as many chroma bytes, interleaved V then U.
 */
package hk.torratix.heart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The heart-rate job rests on these: the spectrum peak of the green signal and the frame's average green. */
public class HeartRateMathTest {

    @Test
    public void fftPeaksAtTheSignalsFrequency() {
        // 256 samples of a 100 offset plus a sine of amplitude 10 that completes 12 cycles over
        // the window.
        int n = 256;
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            re[i] = 100 + 10 * Math.sin(2 * Math.PI * 12 * i / n);
        }
        // The transform overwrites re and im with the spectrum.
        new FftProcessor(n).transform(re, im);
        // The search starts at bin 1 to skip the DC term and stops below n/2, so the mirrored
        // upper half is not searched.
        int peak = 1;
        for (int i = 2; i < n / 2; i++) {
            if (Math.hypot(re[i], im[i]) > Math.hypot(re[peak], im[peak])) peak = i;
        }
        assertEquals(12, peak);
        // Whole sine cycles sum to zero, so bin 0 is the sum of the offsets: 100 × 256 = 25600.
        assertEquals(100.0 * n, re[0], 1e-6);
    }

    @Test
    public void averageGreenOfAnEvenFrame() {
        int width = 8, height = 4;
        // 8 × 4 gives 32 luma bytes plus 16 chroma bytes, 48 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) frame[i] = (byte) 116;
        // 128 in every chroma byte is neutral, so green depends on luma alone; 119200 / 1024
        // truncates to 116.
        for (int i = width * height; i < frame.length; i++) frame[i] = (byte) 128;
        // Grey chroma: green = 1192 * (116 - 16) / 1024
        assertEquals(116, FrameColorAnalyzer.averageGreen(frame, width, height));
    }

    @Test
    public void averageGreenFallsWithRedChroma() {
        int width = 4, height = 2;
        // 4 × 2 gives 8 luma bytes and 4 chroma bytes, which form two V/U pairs, so the loop steps
        // by two.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) frame[i] = (byte) 116;
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) 168;      // V: red difference
            frame[i + 1] = (byte) 128;  // U
        }
        // green = (119200 - 833 * 40) / 1024
        assertEquals(83, FrameColorAnalyzer.averageGreen(frame, width, height));
        // A null frame gives 0 rather than an exception; in the case above, 85880 / 1024 truncates
        // 83.9 to 83.
        assertEquals(0, FrameColorAnalyzer.averageGreen(null, width, height));
    }
}
