/*
 * Computes an in-place complex discrete Fourier transform of a fixed power-of-two length. The
 * constructor fixes the length and precomputes the sine and cosine of each twiddle angle.
 * transform puts the real and imaginary arrays into bit-reversed order, then combines them in
 * log2(n) butterfly stages that read those tables, so one instance serves any number of transforms
 * of that length.
 */
package hk.torratix.heart;

/**
 * This is a small class which performs the radix-2 FFT (Fast Fourier Transform) of an array of values
 */
public class FftProcessor {

    int logSize, fftSize;
    double cosTable[];
    double sinTable[];

    public FftProcessor(int n) {
        final double half = n / 2;

        fftSize = n;
        // For example, 256 gives 8 and passes, while 100 gives 6; since 1 << 6 is 64, not 100, it
        // is rejected.
        logSize = (int) (Math.log(n) / Math.log(2));

        if (n != (1 << logSize)) throw new RuntimeException("FFT length must be power of 2");

        // precompute tables
        cosTable = new double[(int) (n/2)];
        sinTable = new double[(int) (n/2)];

        for (int i = 0; i < half; i++) {
            double angle = -2 * Math.PI * i / n;
            cosTable[i] = Math.cos(angle);
            sinTable[i] = Math.sin(angle);
        }
    }


    /**
     * Overwrites x (real parts) and y (imaginary parts) with the transform. Both must hold at
     * least fftSize values, and a real signal is passed with y all zeros.
     */
    public void transform(double[] x, double[] y) {

        int i, j, k, n1, n2, a;
        double c, s, t1, t2;

        // Bit-reverse
        j = 0;
        n2 = fftSize/2;
        for (i=1; i < fftSize - 1; i++) {
            n1 = n2;
            while ( j >= n1 ) {
                j = j - n1;
                n1 = n1/2;
            }
            j = j + n1;

            if (i < j) {
                t1 = x[i];
                x[i] = x[j];
                x[j] = t1;
                t1 = y[i];
                y[i] = y[j];
                y[j] = t1;
            }
        }

        // FFT
        n1 = 0;
        n2 = 1;

        for (i=0; i < logSize; i++) {
            n1 = n2;
            n2 = n2 + n2;
            a = 0;

            for (j=0; j < n1; j++) {
                c = cosTable[a];
                s = sinTable[a];
                // At stage i the table index steps by n / 2^(i+1): with n = 8, stage 0 reads only
                // index 0 and the last stage reads indices 0 to 3.
                a +=  1 << (logSize - i - 1);

                for(k = j; k < fftSize; k = k + n2) {
                    t1 = c * x[k+n1] - s * y[k+n1];
                    t2 = s * x[k+n1] + c * y[k+n1];
                    x[k+n1] = x[k] - t1;
                    y[k+n1] = y[k] - t2;
                    x[k] = x[k] + t1;
                    y[k] = y[k] + t2;
                }
            }
        }
    }

}
