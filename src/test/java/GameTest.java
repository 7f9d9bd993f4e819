import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest {
    @Test
    public void startLoadsHoleOneWithTheBallAtItsStartAndPaintsTheCourse() throws Exception {
        Game game = TestDevice.game();
        assertEquals(0, LevelMap.levelIndex);
        assertEquals(Util.toFixed(4) + Util.FIXED_HALF, Ball.x);
        assertEquals(Util.toFixed(7) + Util.FIXED_HALF, Ball.y);
        assertEquals(4 + (7 * 12), Ball.cell);
        Image frame = TestDevice.frame(game);
        int x = LevelMap.screenX(Ball.x, Ball.y);
        int y = LevelMap.screenY(Ball.x, Ball.y);
        assertEquals(0xffffff, TestDevice.rgb(frame, x, y - 3));
        assertEquals(0x3caa3c, TestDevice.rgb(frame, x, y + 8));
    }
}
