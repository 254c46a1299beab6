/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, on MicroEmulator:
 * pixels in format 4444 (a short a pixel, 0xARGB), the manipulations 0, 8192 (mirrored left to
 * right) and 90, 180, 270 (turned counter-clockwise), and a fill colour with alpha. Drawing goes
 * through the emulator's Java2D graphics, so it blends and keeps to the clip.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {
    private static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if (manipulation == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        // A manipulated image is drawn from its top left corner.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        draw(argb, width, height, x, y, manipulation);
    }

    /**
     * The format argument is ignored and every pixel is packed as 4444 ARGB, whereas Nokia's
     * getPixels also accepts other formats such as 444 RGB.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        Image target = ((J2SEDisplayGraphics) graphics).getImage();
        int[] argb = new int[width * height];
        target.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = argb[row * width + column];
                pixels[offset + row * scanlength + column] = (short) ((pixel >>> 16 & 0xf000) | (pixel >> 12 & 0xf00)
                        | (pixel >> 8 & 0xf0) | (pixel >> 4 & 0xf));
            }
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // The format argument is ignored here too, so every value is read as 4444 ARGB,
                // unlike Nokia's drawPixels, which also takes other formats.
                int pixel = pixels[offset + row * scanlength + column];
                int alpha = transparency ? (pixel >> 12 & 0xf) * 0x11 : 0xff;
                argb[row * width + column] = alpha << 24 | (pixel >> 8 & 0xf) * 0x110000 | (pixel >> 4 & 0xf) * 0x1100
                        | (pixel & 0xf) * 0x11;
            }
        }
        draw(argb, width, height, x, y, manipulation);
    }

    public void setARGBColor(int argbColor) {
        ((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argbColor, true));
    }

    private void draw(int[] argb, int width, int height, int x, int y, int manipulation) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Only the horizontal flip bit is stripped, so Nokia's vertical flip (16384) leaves a
        // rotation matching none of 90, 180 or 270, and the image is drawn unturned and unflipped.
        int rotation = manipulation & ~FLIP_HORIZONTAL;
        boolean turned = rotation == 90 || rotation == 270;
        int drawnWidth = turned ? height : width;
        int drawnHeight = turned ? width : height;
        BufferedImage image = new BufferedImage(drawnWidth, drawnHeight, BufferedImage.TYPE_INT_ARGB);
        for (int row = 0; row < drawnHeight; row++) {
            for (int column = 0; column < drawnWidth; column++) {
                int sourceX = column;
                int sourceY = row;
                if (rotation == 90) {
                    sourceX = width - 1 - row;
                    sourceY = column;
                } else if (rotation == 180) {
                    sourceX = width - 1 - column;
                    sourceY = height - 1 - row;
                } else if (rotation == 270) {
                    sourceX = row;
                    sourceY = height - 1 - column;
                }
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    sourceX = width - 1 - sourceX;
                }
                image.setRGB(column, row, argb[sourceY * width + sourceX]);
            }
        }
        Graphics2D target = ((J2SEDisplayGraphics) graphics).getGraphics();
        target.drawImage(image, x, y, null);
    }
}
