/*
 * Validates skin bytes and renders the front view into an icon. Loading from bytes, from a file or
 * from the bundled default resource all pass through the same byte check. build copies each
 * FRONT_PARTS entry twice at one whole-number scale, base layer first and overlay second, so
 * transparent overlay pixels leave the base showing.
 */
package com.weldanix.launcher;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Reads 64 by 64 skin PNGs and draws the player seen from the front, with slim arms.
 */
final class SkinPreview {
    /**
     * Compared with the first bytes of the data, so anything that does not start with it is
     * refused before ImageIO is asked to read it.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /**
     * build picks the largest whole scale at which the 14 by 32 figure fits inside these bounds.
     */
    private static final int PREVIEW_WIDTH = 168;
    private static final int PREVIEW_HEIGHT = 224;
    /**
     * Each part of the front view: base layer x, y, overlay layer x, y in the skin, width, height,
     * then its place in the 14 by 32 figure. The player's right arm and leg are on the viewer's left.
     */
    private static final int[][] FRONT_PARTS = {
            {8, 8, 40, 8, 8, 8, 3, 0},      // head
            {20, 20, 20, 36, 8, 12, 3, 8},  // body
            {44, 20, 44, 36, 3, 12, 0, 8},  // right arm
            {36, 52, 52, 52, 3, 12, 11, 8}, // left arm
            {4, 20, 4, 36, 4, 12, 3, 20},   // right leg
            {20, 52, 4, 52, 4, 12, 7, 20},  // left leg
    };

    private SkinPreview() {
    }

    static BufferedImage load(byte[] data) throws IOException {
        // The length check runs first, so a shorter array is refused without comparing.
        if (data.length < PNG_SIGNATURE.length
                || !Arrays.equals(Arrays.copyOf(data, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            throw new IOException("The skin must be a PNG image.");
        }
        // ImageIO.read returns null rather than throwing when no reader accepts the data, hence
        // the null check.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            throw new IOException("The skin PNG could not be read.");
        }
        // A 64 by 32 image would have no rows at y 52, where FRONT_PARTS reads the left arm and
        // left leg.
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IOException("The skin must be 64 by 64 pixels.");
        }
        return image;
    }

    static BufferedImage load(Path file) throws IOException {
        return load(Files.readAllBytes(file));
    }

    static BufferedImage loadDefault() throws IOException {
        // try-with-resources closes the stream. A null stream means the resource is not on the
        // classpath.
        try (InputStream input = SkinPreview.class.getResourceAsStream("/assets/default-skin.png")) {
            if (input == null) {
                throw new IOException("The default skin is missing.");
            }
            return load(input.readAllBytes());
        }
    }

    static ImageIcon build(BufferedImage skin) {
        // With 3-pixel arms the figure is 3+8+3 = 14 wide and 8+12+12 = 32 tall. So 168/14 = 12
        // and 224/32 = 7, giving a scale of 7 and a 98 by 224 image.
        int scale = Math.min(PREVIEW_WIDTH / 14, PREVIEW_HEIGHT / 32);
        BufferedImage figure = new BufferedImage(14 * scale, 32 * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = figure.createGraphics();
        try {
            // Nearest-neighbour keeps each skin pixel a sharp square when scaled up.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            for (int[] part : FRONT_PARTS) {
                // The base layer is drawn before the overlay so that the overlay sits on top.
                drawPart(g, skin, part[0], part[1], part, scale);
                drawPart(g, skin, part[2], part[3], part, scale);
            }
        } finally {
            g.dispose();
        }
        return new ImageIcon(figure);
    }

    private static void drawPart(Graphics2D g, Image skin, int x, int y, int[] part, int scale) {
        int width = part[4];
        int height = part[5];
        int left = part[6] * scale;
        int top = part[7] * scale;
        // The source is the part's rectangle in skin pixels, and the destination is that rectangle
        // times scale at the part's figure position. For the head at scale 7, source 8,8 to 16,16
        // maps to destination 21,0 to 77,56.
        g.drawImage(skin, left, top, left + width * scale, top + height * scale,
                x, y, x + width, y + height, null);
    }
}
