package com.shockwave.pdfium.util;

/**
 * Stand-in for pdfium-android's Size, as the PDF viewer uses it: a size in whole pixels.
 */
public class Size {
    /**
     * Lacks the library's value-based equals and hashCode.
     */
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
