/**
 * The golfer, the aim and the scene settings that LevelMap reads.
 */
public class Game {
    /**
     * The golfer's position and ground height, in the units Ball uses.
     */
    public static int playerX;
    public static int playerY;
    public static int playerHeight;
    /**
     * In 256ths of a turn; aimDx and aimDy are its cos and sin in fixed map units.
     */
    public static int aimAngle;
    public static int aimDx;
    public static int aimDy;
    /**
     * 0 to 500.
     */
    public static int shotPower;
    public static boolean leftHanded;
    public static int golferType;
    /**
     * The map y of the top of the backdrop strip.
     */
    public static int skyY;
    /**
     * Where the drifting piece starts over, and how far down it may go.
     */
    public static int driftStartX;
    public static int driftMaxY;
}
