import java.io.DataInputStream;
import java.io.IOException;

/**
 * The ball: where it is, what state it is in, and the flags that the course sets.
 */
public final class Ball {
    /**
     * Position in fixed map units.
     */
    public static int x;
    public static int y;
    /**
     * The index of the cell under the ball.
     */
    public static int cell;
    /**
     * 0 waits for a shot; 2 and 3 hide the ball, and 3 also holds the toggle at 0.
     */
    public static int state;
    /**
     * Fixed height levels, as LevelMap.groundHeight returns them.
     */
    public static int height;
    public static int shadowHeight;
    public static boolean airborne;
    public static boolean[] flags = new boolean[256];

    public static void setFlag(int flag, boolean on) {
        flags[flag] = on;
    }

    /**
     * Reads the ball part that ends a holes.dat block: a count, then that many flag numbers that
     * start set. Every other flag starts clear.
     */
    public static void readData(DataInputStream dataInputStream) throws IOException {
        flags = new boolean[256];
        for (int count = dataInputStream.readUnsignedByte(); count > 0; count--) {
            flags[dataInputStream.readUnsignedByte()] = true;
        }
    }
}
