/*
 * Checks SkinPreview: load must refuse bytes that are not a PNG, and PNGs that are not 64 by 64,
 * each with its own IOException message; build must give the skin's front with three-pixel arms,
 * enlarged seven times.
 */
package com.weldanix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SkinPreviewTest {
    @Test
    void dataThatIsNotA64By64PngIsRefusedWithAMessage() throws Exception {
        IOException notPng = assertThrows(IOException.class,
                () -> SkinPreview.load("GIF89a not a skin".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("The skin must be a PNG image.", notPng.getMessage());
        // A valid 64 by 32 PNG passes the format check, so only the size rule can refuse it.
        IOException wrongSize = assertThrows(IOException.class, () -> SkinPreview.load(png(64, 32)));
        assertEquals("The skin must be 64 by 64 pixels.", wrongSize.getMessage());
    }

    @Test
    void thePreviewShowsTheFrontOfTheSkinWithSlimArmsScaledWithoutSmoothing() throws Exception {
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        skin.setRGB(8, 8, 0xffff0000);   // head front, top left
        skin.setRGB(46, 20, 0xff00ff00); // right arm front, last of its three columns
        skin.setRGB(36, 52, 0xff0000ff); // left arm front, first column
        BufferedImage preview = (BufferedImage) SkinPreview.build(skin).getImage();
        // 98 is 14 columns times 7 (arm 3, body 8, arm 3); 224 is 32 rows times 7 (head 8, body
        // 12, legs 12).
        assertEquals(98, preview.getWidth());
        assertEquals(224, preview.getHeight());
        assertEquals(0xffff0000, preview.getRGB(3 * 7, 0));
        // The far corner of the same 7 by 7 block keeps the exact colour, so no smoothing blends
        // it.
        assertEquals(0xffff0000, preview.getRGB(3 * 7 + 6, 6));
        assertEquals(0xff00ff00, preview.getRGB(2 * 7, 8 * 7));
        assertEquals(0xff0000ff, preview.getRGB(11 * 7, 8 * 7));
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }
}
