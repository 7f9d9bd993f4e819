/*
 * Checks that loading hole 1 leaves the ball on its start cell and that a painted frame shows the
 * course tile just below the ball.
 */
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
        // The cell index is column plus row times the 12-cell map width: 4 + 7 * 12 = 88.
        assertEquals(4 + (7 * 12), Ball.cell);
        Image frame = TestDevice.frame(game);
        // the tile colour of the course, a cell in front of the ball
        assertEquals(0x3caa3c, TestDevice.rgb(frame, LevelMap.screenX(Ball.x, Ball.y), LevelMap.screenY(Ball.x, Ball.y) + 8));
    }
}
