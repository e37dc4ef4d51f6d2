package com.belraria.nova.installer.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Shows a picture on the screen of a device running the ramdisk. The picture is laid on a black
 * frame of the screen's size, in the framebuffer's own pixel format, and the frame is written to
 * the framebuffer device.
 */
public class ScreenPainter {
    private static final String FRAMEBUFFER = "/dev/fb0";
    private static final String FB_SIZE = "/sys/class/graphics/fb0/virtual_size";
    private static final String FB_BPP = "/sys/class/graphics/fb0/bits_per_pixel";

    private final INovacomDevice device;
    private int width;
    private int height;
    private int bytesPerPixel;

    public ScreenPainter(INovacomDevice device) {
        this.device = device;
    }

    private String readDeviceLine(String path) throws IOException, NovacomException {
        INovacomStream stream = device.getFile(path);
        String line = StringUtilities.trim(stream.readLine());
        stream.close();
        return line;
    }

    /**
     * Draws the picture (e.g. a PNG) in the middle of the screen.
     */
    public void drawImageCentered(InputStream picture) throws IOException, NovacomException {
        BufferedImage image = readPicture(picture);
        readScreenGeometry();
        draw((width - image.getWidth()) / 2, (height - image.getHeight()) / 2, image);
    }

    /**
     * Draws the picture with its top left corner at x, y of the screen.
     */
    public void drawImage(int x, int y, InputStream picture) throws IOException, NovacomException {
        BufferedImage image = readPicture(picture);
        readScreenGeometry();
        draw(x, y, image);
    }

    /**
     * Reads the picture; a missing one (null stream) or one that is no picture is an IOException.
     */
    private BufferedImage readPicture(InputStream picture) throws IOException {
        if (picture == null) {
            throw new FileNotFoundException("screen picture not found");
        }
        BufferedImage image = ImageIO.read(picture);
        if (image == null) {
            throw new IOException("screen picture can't be read");
        }
        return image;
    }

    private void readScreenGeometry() throws IOException, NovacomException {
        // virtual_size reads "width,height"
        String[] size = readDeviceLine(FB_SIZE).split(",");
        width = Integer.parseInt(size[0]);
        height = Integer.parseInt(size[1]);
        bytesPerPixel = Integer.parseInt(readDeviceLine(FB_BPP)) / Byte.SIZE;
    }

    private void draw(int x, int y, BufferedImage image) throws IOException, NovacomException {

        byte[] frame = new byte[width * height * bytesPerPixel];
        for (int row = Math.max(0, y); row < Math.min(height, y + image.getHeight()); row++) {
            for (int col = Math.max(0, x); col < Math.min(width, x + image.getWidth()); col++) {
                int argb = image.getRGB(col - x, row - y);
                int offset = (row * width + col) * bytesPerPixel;
                if (bytesPerPixel == 2) {
                    // RGB565, low byte first
                    int rgb565 = ((argb >> 8) & 0xf800) | ((argb >> 5) & 0x07e0) | ((argb >> 3) & 0x001f);
                    frame[offset] = (byte) rgb565;
                    frame[offset + 1] = (byte) (rgb565 >> 8);
                } else {
                    // 32 bits: blue, green, red, alpha
                    frame[offset] = (byte) argb;
                    frame[offset + 1] = (byte) (argb >> 8);
                    frame[offset + 2] = (byte) (argb >> 16);
                    frame[offset + 3] = (byte) (argb >> 24);
                }
            }
        }

        INovacomStream stream = device.putFile(FRAMEBUFFER);
        stream.write(frame);
        stream.closeOutput();
        stream.waitForReturnCode();
        stream.close();
    }
}
