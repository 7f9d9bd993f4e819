/*
 * Builds a windowless MicroEmulator device, registers it with DeviceFactory and gives each test a
 * Game with hole 1 loaded. frame paints that canvas into an offscreen image and rgb reads single
 * pixels from it. The EmulatorContext methods supply the display, input method, fonts and
 * classpath resources the device asks for.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A MicroEmulator device with no window, set up as org.microemu.app.Headless does, and a Game with
 * hole 1 loaded on it.
 */
final class TestDevice implements EmulatorContext {
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    static Game game() throws Exception {
        // The device lives in a static field of DeviceFactory, so only the first call builds it;
        // later calls reuse it and just make a new Game.
        if (DeviceFactory.getDevice() == null) {
            TestDevice context = new TestDevice();
            DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        Game game = new Game();
        game.loadHole();
        return game;
    }

    /**
     * A frame painted as the canvas paints it.
     */
    static Image frame(Game game) {
        // Painting straight into a viewport-sized image draws on the calling thread, without
        // starting Game's frame loop.
        Image image = Image.createImage(LevelMap.viewWidth, LevelMap.viewHeight);
        game.paint(image.getGraphics());
        return image;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte so results compare with plain 0xRRGGBB constants.
        return pixel[0] & 0xffffff;
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        return false;
    }
}
