import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed point maths, random numbers and the image slots that LevelMap draws from.
 */
public final class Util {
    public static final int FIXED_ONE = 1 << 16;
    public static final int FIXED_HALF = FIXED_ONE >> 1;
    private static final Random random = new Random();
    /**
     * Slots 0 to 24 hold the course images and the ball, 25 up the sprite sheets.
     */
    private static final Image[] images = new Image[35];

    public static int toFixed(int value) {
        return value << 16;
    }

    public static int fromFixed(int value) {
        return value >> 16;
    }

    public static int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static int fixedRatio(int whole, int numerator, int denominator) {
        return toFixed(whole) + (int) (((long) numerator << 16) / denominator);
    }

    /**
     * The angle is in 256ths of a turn.
     */
    public static int cos(int angle) {
        return (int) (Math.cos(angle * Math.PI / 128) * FIXED_ONE);
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 128) * FIXED_ONE);
    }

    public static int random(int count) {
        return random.nextInt(count);
    }

    public static void loadImage(int slot, String path) {
        try {
            images[slot] = Image.createImage(path);
        } catch (IOException e) {
            images[slot] = null;
        }
    }

    public static Image getImage(int slot) {
        return images[slot];
    }

    public static void freeImage(int slot) {
        images[slot] = null;
    }

    /**
     * Draws the region of the slot's image with its top-left at x, y, or its bottom-left when the
     * anchor is Graphics.BOTTOM. A width and height of -1 take the whole image. The clip is left on
     * the region.
     */
    public static void drawRegion(int x, int y, int srcX, int srcY, int width, int height, int anchor, int slot, Graphics graphics) {
        Image image = images[slot];
        if (image == null) {
            return;
        }
        if (width == -1) {
            width = image.getWidth();
            height = image.getHeight();
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, LevelMap.viewWidth, LevelMap.viewHeight);
    }
}
