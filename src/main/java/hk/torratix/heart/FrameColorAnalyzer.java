package hk.torratix.heart;

public abstract class FrameColorAnalyzer
{

	private static int sumGreen(byte[] rgb,int width, int height) {

		if (rgb == null) {
			return 0;
		}

		// The luma plane takes width*height bytes, so the interleaved chroma pairs start at this
		// offset; e.g. 640x480 puts them at 307200.
		int i3 = width * height ;

    	int green = 0;
    	int i = 0;
    	// YUV420 semi-planar frame: luma plane first, then interleaved chroma pairs shared by 2x2 pixels
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two luma rows, so row j reads chroma row j/2; e.g. j=5 starts
            // at 2*width past the luma plane.
            int k = (j >> 1) * width + i3;
            int l = 0;
            int i1 = 0;
            for (int j1 = 0; j1 < width; j1++) {
                int k1 = 0xff & rgb[i];
                k1 -= 16;
                if (k1 < 0) {
                    k1 = 0;
                }
                // A pair is read on even columns only and reused by the odd column after it.
                if ((j1 & 1) == 0) {
                    l = 0xff & rgb[k++];
                    l -= 128;
                    i1 = 0xff & rgb[k++];
                    i1 -= 128;
                }
                // Fixed-point coefficients are scaled by 1024. Results are clamped to 0..262143
                // (18 bits) so that the shifts below keep 8 bits per channel.
                int l1 = 1192 * k1;
                int i2 = l1 + 1634 * l;
                int j2 = (l1 - 833 * l) - 400 * i1;
                int k2 = l1 + 2066 * i1;
                int r = i2;
                int g = j2;
                int b = k2;
                if (i2 < 0) {
                    r = 0;
                } 
                if (i2 > 262143) {
                	r = 262143;
                }

                if (j2 < 0) {
                	g = 0;
                } 

                if (j2 > 262143) {
                	g = 262143;
                }

                if (k2 < 0) {
                	b = 0;
                }

                if (k2 > 262143) {
                	b = 262143;
                }

                int rgba = 0xff000000 | (0xff0000 & r << 6) | (0xff00 & g >> 2) | (0xff & b >> 10);

                // This recovers g >> 10, so each pixel adds 0..255 to the sum.
                green += (rgba >> 8) & 0xff;

                i++;
            }
        }

        return green;

	}

	public static int averageGreen(byte[] rgb,int width, int height) {

		if (rgb == null) {
			return 0;
		}

		int sum = sumGreen(rgb, width, height);

		int size = width * height;

		// A zero width or height throws ArithmeticException here. Integer division drops the
		// remainder.
		int average = sum / size;

		return average;

	}

}
