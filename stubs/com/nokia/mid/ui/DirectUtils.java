/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves, on MicroEmulator: its
 * images keep per-pixel alpha, where the emulator's own mutable images are opaque.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }

    /** A mutable image backed by an ARGB BufferedImage, drawn by the emulator like its own. */
    private static final class ArgbImage extends J2SEMutableImage {
        private final BufferedImage argbImage;

        ArgbImage(int width, int height, int argb) {
            super(width, height);
            argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    argbImage.setRGB(x, y, argb);
                }
            }
        }

        public Graphics getGraphics() {
            Graphics2D graphics = argbImage.createGraphics();
            graphics.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(graphics, this);
        }

        public java.awt.Image getImage() {
            return argbImage;
        }

        public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
            argbImage.getRGB(x, y, width, height, rgbData, offset, scanlength);
        }
    }
}
