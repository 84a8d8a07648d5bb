package com.solvilio.cmbsdk.convert;

/**
 * Downscales the received images.
 * 
 * 
 */
public class ImageDownscaler {

    /**
     * Downscales the passed byte array containing a grayscale image.
     * 
     * @param image
     *            grayscale image to downscale
     * @param width
     *            width of the original image
     * @param height
     *            height of the original image
     * @return the image at half width and half height, each pixel the average of a 2x2 block
     */
    public static byte[] downscale(byte[] image, int width, int height) {

        // Integer division drops an odd last row or column; a 5x3 image gives 2x1.
        int scaledWidth = width / 2;
        int scaledHeight = height / 2;
        byte[] out = new byte[scaledWidth * scaledHeight];

        for (int y = 0; y < scaledHeight; y++) {
            // Each output row reads two source rows, which start at y*2*width and one width
            // further on.
            int inPos = y * 2 * width;
            int inPos2 = inPos + width;
            int outPos = y * scaledWidth;
            for (int x = 0; x < scaledWidth; x++) {
                int i1 = image[inPos++] & 0xff;
                int i2 = image[inPos++] & 0xff;
                int i3 = image[inPos2++] & 0xff;
                int i4 = image[inPos2++] & 0xff;
                // Adding four bytes gives at most 1020, and shifting right by 2 keeps the average
                // within 0..255, so 10, 20, 30 and 40 give 25.
                out[outPos++] = (byte) ((i1 + i2 + i3 + i4) >> 2);
            }
        }

        return out;
    }
}
