/*
 * Averages the green channel of a YUV frame in which the full luma plane comes first, followed by
 * one interleaved chroma row for every two luma rows, with the V byte before the U byte. sumGreen
 * converts every pixel to RGB using fixed-point integer arithmetic, clamps each channel to 18 bits
 * and adds up only the 8-bit green part. averageGreen divides that sum by the pixel count.
 */
package hk.torratix.heart;

public abstract class FrameColorAnalyzer
{

	private static int sumGreen(byte[] rgb,int width, int height) {

		if (rgb == null) {
			return 0;
		}

		int frameSize = width * height ;

    	int green = 0;
    	int lumaIndex = 0;
    	// YUV420 semi-planar frame: luma plane first, then interleaved chroma pairs shared by 2x2 pixels
        for (int j = 0; j < height; j++) {
            // Two luma rows share each chroma row: with width 4 and height 4, rows 2 and 3 both
            // start at 1*4+16 = 20. The array must hold at least width*height*3/2 bytes, or
            // indexing throws.
            int chromaIndex = (j >> 1) * width + frameSize;
            int v = 0;
            int u = 0;
            for (int col = 0; col < width; col++) {
                int y = 0xff & rgb[lumaIndex];
                y -= 16;
                if (y < 0) {
                    y = 0;
                }
                // Chroma is read only on even columns, so one V/U pair colours two neighbouring
                // pixels.
                if ((col & 1) == 0) {
                    v = 0xff & rgb[chromaIndex++];
                    v -= 128;
                    u = 0xff & rgb[chromaIndex++];
                    u -= 128;
                }
                int yScaled = 1192 * y;
                int rawRed = yScaled + 1634 * v;
                int rawGreen = (yScaled - 833 * v) - 400 * u;
                int rawBlue = yScaled + 2066 * u;
                int r = rawRed;
                int g = rawGreen;
                int b = rawBlue;
                if (rawRed < 0) {
                    r = 0;
                } 
                if (rawRed > 262143) {
                	r = 262143;
                }

                if (rawGreen < 0) {
                	g = 0;
                } 

                if (rawGreen > 262143) {
                	g = 262143;
                }

                if (rawBlue < 0) {
                	b = 0;
                }

                if (rawBlue > 262143) {
                	b = 262143;
                }

                // Clamping to 262143 (2^18−1) and then shifting keeps bits 10–17 of each channel,
                // so a green of 262143 becomes 0xff00, which is 255.
                int rgba = 0xff000000 | (0xff0000 & r << 6) | (0xff00 & g >> 2) | (0xff & b >> 10);

                green += (rgba >> 8) & 0xff;

                lumaIndex++;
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

		// Integer division truncates. A zero width or height throws ArithmeticException here,
		// because only a null array is caught earlier.
		return sum / size;

	}

}
