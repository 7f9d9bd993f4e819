import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that loads hole 1, runs the frame loop and paints the course. Its static fields are
 * the golfer, the aim and the scene settings that LevelMap reads.
 */
public class Game extends Canvas implements Runnable {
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
    private volatile boolean running;

    /**
     * Loads hole 1 and its images, and puts the ball and the golfer on its start.
     */
    public void loadHole() {
        LevelMap.loadSpriteData("/sprites.dat");
        LevelMap.loadLevel(0);
        for (int step = 0; step <= 25; step++) {
            LevelMap.loadImage(step);
        }
        LevelMap.resetState();
        Util.loadImage(5, "/ball.png");
        Ball.x = LevelMap.startX;
        Ball.y = LevelMap.startY;
        Ball.cell = Util.fromFixed(Ball.x) + (Util.fromFixed(Ball.y) * LevelMap.mapWidth);
        Ball.height = LevelMap.groundHeight(Ball.x, Ball.y);
        Ball.shadowHeight = Ball.height;
        Ball.state = 0;
        playerX = Ball.x;
        playerY = Ball.y;
        playerHeight = Ball.height;
        aimAngle = LevelMap.startDir * 64;
        aimDx = Util.cos(aimAngle);
        aimDy = Util.sin(aimAngle);
        shotPower = 250;
        golferType = 0;
        driftStartX = (LevelMap.mapWidth + LevelMap.mapHeight) * 10;
        driftMaxY = (LevelMap.mapWidth + LevelMap.mapHeight) * 5;
        LevelMap.setViewport(LevelMap.isoX(Ball.x, Ball.y) - (getWidth() / 2), LevelMap.isoY(Ball.x, Ball.y) - (getHeight() / 2), getWidth(), getHeight());
        skyY = LevelMap.scrollY;
    }

    public void start() {
        loadHole();
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            LevelMap.update((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics graphics) {
        LevelMap.drawWorld(graphics, 0, 0);
        LevelMap.paint(graphics);
    }
}
