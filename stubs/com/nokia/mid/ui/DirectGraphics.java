// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws ARGB4444
// pixels (format 4444) through Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // Each 4-bit channel becomes 8 bits: 0xA becomes 0xAA.
                int argb = 0;
                for (int shift = 12; shift >= 0; shift -= 4) {
                    int c = (p >> shift) & 15;
                    argb = (argb << 8) | (c << 4) | c;
                }
                rgb[row * width + col] = transparency ? argb : argb | 0xFF000000;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
}
