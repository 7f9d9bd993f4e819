/*
 * Creates and starts one Game canvas, shows it on every startApp, and stops its frame loop on
 * destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that MicroEmulator starts: it shows the Game canvas.
 */
public class GolfMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // The null check keeps a resumed MIDlet from loading the hole and starting a second loop.
        if (game == null) {
            game = new Game();
            game.start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
