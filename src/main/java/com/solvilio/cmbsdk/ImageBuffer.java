/*
 * Wraps a width-by-height pixel array of one byte per pixel, allocated zero-filled at construction
 * and returned by reference from its getter.
 */
package com.solvilio.cmbsdk;

class ImageBuffer {
    private byte[] pixels;
    private int width;
    private int height;

    ImageBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new byte[width * height];
    }

    public byte[] getPixels() {
        return  pixels;
    }

    public int getWidth() {
        return  width;
    }

    public int getHeight() {
        return height;
    }
}
