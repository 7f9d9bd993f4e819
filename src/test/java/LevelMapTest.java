/*
 * Exercises LevelMap on hole 1 by reading its static arrays, driving update with chosen
 * millisecond steps and sampling pixels of painted frames against known colours. Ball, Game and
 * LevelMap keep their state in static fields, so the @Before reload through TestDevice is what
 * keeps one test's changes out of the next. Entity rows are read by column, and the helpers turn
 * map points into frame pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * LevelMap's jobs on the shipped hole 1 (a 12 by 12 map) as Game loads it.
 */
public class LevelMapTest {
    /**
     * Colours compared with TestDevice.rgb results after alpha is masked off; TILE and SPRITE are
     * used both for the course and for the golfer and flag pieces.
     */
    private static final int TILE = 0x3caa3c;
    private static final int WALL = 0x785028;
    private static final int FILL = 0x1e5ac8;
    private static final int BORDER = 0xe6e6c8;
    private static final int SPRITE = 0xc82828;
    private Game game;

    @Before
    public void loadHoleOne() throws Exception {
        game = TestDevice.game();
    }

    /**
     * Row-major index for this 12-wide map, so (8, 3) is 8 + 36 = 44.
     */
    private static int cell(int col, int row) {
        return col + (row * 12);
    }

    /**
     * Returns the first row whose column 0 matches, as the live array itself, so a test holding it
     * sees what later updates write; null when no row has that type.
     */
    private static int[] entityOfType(int type) {
        for (int index = 0; index < LevelMap.entityCount; index++) {
            if (LevelMap.entities[index][0] == type) {
                return LevelMap.entities[index];
            }
        }
        return null;
    }

    /**
     * The screen colour at the centre of a map point, after drawWorld alone.
     */
    private static int worldAt(int col, int row, int dx, int dy) {
        // Uses a fresh viewport-sized image and only drawWorld, so golfer, ball and aim dots from
        // paint never reach the sampled pixel.
        Image image = Image.createImage(LevelMap.viewWidth, LevelMap.viewHeight);
        LevelMap.drawWorld(image.getGraphics(), 0, 0);
        // Half a cell is added so the sample lands on the cell centre; dx and dy then move in
        // screen pixels from there.
        int x = Util.toFixed(col) + Util.FIXED_HALF;
        int y = Util.toFixed(row) + Util.FIXED_HALF;
        return TestDevice.rgb(image, LevelMap.screenX(x, y) + dx, LevelMap.screenY(x, y) + dy);
    }

    @Test
    public void loadLevelReadsHoleTwoOnItsBaseAndBuildsHoleOne() {
        // Hole 2 is read first so the later checks show that loadLevel(0) replaces the map fields
        // rather than keeping hole 2's values.
        LevelMap.loadLevel(1);
        assertEquals(10, LevelMap.mapWidth);
        assertEquals(8, LevelMap.mapHeight);
        assertEquals(Util.toFixed(2) + Util.FIXED_HALF, LevelMap.startX);
        assertEquals(1, LevelMap.startDir);
        LevelMap.loadLevel(0);
        assertEquals(0, LevelMap.startDir);
        // The list begins with the start cell (4, 7) and ends with the goal cell (8, 3).
        assertArrayEquals(new int[]{4, 7, 1, 10, 10, 1, 8, 3}, LevelMap.markerPos);
        assertEquals(49, LevelMap.objectTypes[cell(8, 3)]);
        assertEquals(10, LevelMap.objectTypes[cell(2, 2)]);
        assertEquals(13, LevelMap.objectTypes[cell(10, 10)]);
        // Negative object types sit on the cells findTargetIndex links from, and -27 on (2, 9),
        // the cell the alarm test drains.
        assertEquals(-27, LevelMap.objectTypes[cell(2, 9)]);
        assertEquals(-10, LevelMap.objectTypes[cell(3, 10)]);
        assertEquals(-11, LevelMap.objectTypes[cell(7, 11)]);
        assertEquals(-12, LevelMap.objectTypes[cell(5, 6)]);
        // Rows must come out in non-decreasing order of column 3.
        for (int index = 1; index < LevelMap.entityCount; index++) {
            assertTrue(LevelMap.entities[index - 1][3] <= LevelMap.entities[index][3]);
        }
        assertEquals(0, LevelMap.edgeFlags[cell(7, 7)]);
        assertEquals(1, LevelMap.edgeFlags[cell(7, 9)]);
        assertEquals(2, LevelMap.edgeFlags[cell(9, 7)]);
        assertEquals(3, LevelMap.edgeFlags[cell(9, 9)]);
        assertEquals(4, LevelMap.edgeFlags[cell(10, 5)]);
        assertEquals(5, LevelMap.edgeFlags[cell(5, 2)]);
        // Flags 100 and 108 come set from the ball block of the hole data, while flag 5 stays
        // clear.
        assertTrue(Ball.flags[100] && Ball.flags[108]);
        assertFalse(Ball.flags[5]);
    }

    @Test
    public void addEntityKeepsOnlyPiecesWhoseSpriteHasSteps() {
        int count = LevelMap.entityCount;
        LevelMap.addEntity(4, cell(5, 5), -1, 0);
        assertEquals(count + 1, LevelMap.entityCount);
        LevelMap.addEntity(16, cell(5, 5), -1, 0);
        assertEquals(count + 1, LevelMap.entityCount);
    }

    @Test
    public void updateFlipsTheToggleAndHoldsItWhileTheBallIsHidden() {
        // Each 1501 ms step flips toggleState[0]; at 1 flags 108, 110 and 112 are clear, at 0 they
        // are set.
        LevelMap.update(1501);
        assertEquals(1, LevelMap.toggleState[0]);
        assertFalse(Ball.flags[108] || Ball.flags[110] || Ball.flags[112]);
        LevelMap.update(1501);
        assertEquals(0, LevelMap.toggleState[0]);
        assertTrue(Ball.flags[108] && Ball.flags[110] && Ball.flags[112]);
        LevelMap.update(1501);
        // With Ball.state at 3 the toggle ends at 0 yet flag 108 stays clear, unlike a normal flip
        // to 0.
        Ball.state = 3;
        LevelMap.update(1501);
        assertEquals(0, LevelMap.toggleState[0]);
        assertFalse(Ball.flags[108]);
    }

    @Test
    public void updateDrainsTheAlarmOnItsCellAndRefillsItOff() {
        // Three 201 ms steps on (2, 9) leave the alarm at {1, 27, 0}.
        Ball.cell = cell(2, 9);
        for (int drop = 0; drop < 3; drop++) {
            LevelMap.update(201);
        }
        assertArrayEquals(new int[]{1, 27, 0}, LevelMap.alarmState);
        // One step off the cell puts it back to state 0 with the count refilled to 28.
        Ball.cell = cell(4, 7);
        LevelMap.update(201);
        assertArrayEquals(new int[]{0, 28, 0}, LevelMap.alarmState);
        Ball.cell = cell(2, 9);
        // After 28 steps back on the cell flag 100 is still set; the next step moves the alarm to
        // state 2 and clears the flag.
        for (int drop = 0; drop < 28; drop++) {
            LevelMap.update(201);
        }
        assertTrue(Ball.flags[100]);
        LevelMap.update(201);
        assertEquals(2, LevelMap.alarmState[0]);
        assertFalse(Ball.flags[100]);
    }

    @Test
    public void updatePlaysPiecesAndRemovesOneShotsAndRestartsTheDrift() {
        int[] idle = entityOfType(4);
        // The piece starts only once 4000 ms have built up: 3999 leaves column 1 at 0 and one more
        // millisecond sets it to 1.
        LevelMap.update(3999);
        assertEquals(0, idle[1]);
        LevelMap.update(1);
        assertEquals(1, idle[1]);
        assertTrue(idle[4] == 28 || idle[4] == 29);
        // Column 4 can come out as 28 or 29, so it is pinned to 29 to make the following steps
        // repeatable.
        idle[4] = 29;
        LevelMap.update(250);
        assertEquals(1, idle[5]);
        // Two 250 ms steps bring the piece back to idle with column 4 at 28.
        LevelMap.update(250);
        assertArrayEquals(new int[]{0, 0, 28}, new int[]{idle[1], idle[5], idle[4]});

        int count = LevelMap.entityCount;
        // Type 30 plays once: its row survives three 250 ms steps, is gone after the fourth, and
        // the count returns to what it was.
        LevelMap.addEntity(30, cell(5, 5), -1, 0);
        for (int frame = 0; frame < 3; frame++) {
            LevelMap.update(250);
        }
        assertNotNull(entityOfType(30));
        LevelMap.update(250);
        assertNull(entityOfType(30));
        assertEquals(count, LevelMap.entityCount);

        int[] drift = entityOfType(29);
        drift[2] = 100;
        drift[3] = 10;
        // A 61 ms step moves the piece from (100, 10) to (98, 11): x down 2, y up 1.
        LevelMap.update(61);
        assertArrayEquals(new int[]{98, 11}, new int[]{drift[2], drift[3]});
        drift[2] = 1;
        // From x 1 the step would go below 0, so x restarts at Game.driftStartX and y at 0.
        LevelMap.update(61);
        assertArrayEquals(new int[]{Game.driftStartX, 0}, new int[]{drift[2], drift[3]});
    }

    @Test
    public void drawWorldDrawsTilesWallsBackdropAndRepeatsTheBorder() {
        // The centre of (5, 5) is plain course tile.
        assertEquals(TILE, worldAt(5, 5, 0, 0));
        // the right face of the raised corner (9, 9), between its top and the ground in front
        assertEquals(WALL, worldAt(9, 9, 5, -12));
        assertEquals(FILL, worldAt(2, 6, 0, 0));
        // (5, 13) lies beyond the bottom edge and repeats the water of cell (5, 11)
        assertEquals(FILL, worldAt(5, 13, 0, 0));
        // Freeing slots 13 and 14 changes the water and wall colours to 0x6eb9ea and BORDER, so
        // drawWorld draws those areas from these slots.
        Util.freeImage(13);
        assertEquals(0x6eb9ea, worldAt(2, 6, 0, 0));
        Util.freeImage(14);
        assertEquals(BORDER, worldAt(9, 9, 5, -12));
    }

    @Test
    public void paintDrawsGolferAndBallAndSkipsAHiddenBall() {
        Image frame = TestDevice.frame(game);
        int ballX = LevelMap.screenX(Ball.x, Ball.y);
        int ballY = LevelMap.screenY(Ball.x, Ball.y);
        // The pixel 3 above the ball's screen point is white while Ball.state is 0.
        assertEquals(0xffffff, TestDevice.rgb(frame, ballX, ballY - 3));
        // aiming along x, the golfer stands 0.94 of a cell further along y
        int golferY = Game.playerY + Util.fixedRatio(0, 94, 100);
        assertEquals(SPRITE, TestDevice.rgb(frame, LevelMap.screenX(Game.playerX, golferY), LevelMap.screenY(Game.playerX, golferY) - 7));
        // State 2 hides the ball, so the same pixel is no longer white.
        Ball.state = 2;
        assertNotEquals(0xffffff, TestDevice.rgb(TestDevice.frame(game), ballX, ballY - 3));
    }

    @Test
    public void aimDotsSkipBlockedAndOffMapCells() {
        // Aiming back along x from (4.5, 7.5) the dots fall at x 4, 3, 2, 1 and 0: 3 to 1 are water.
        Game.aimDx = -Util.FIXED_ONE;
        Game.aimDy = 0;
        Image frame = TestDevice.frame(game);
        // A drawn dot leaves black (0) one pixel left of its point; another colour means it was
        // skipped, as over the water at x 2.
        assertEquals(0, dotShadow(frame, 4));
        assertNotEquals(0, dotShadow(frame, 2));
        // Aiming along y from (4.5, 10.5) the dots fall at rows 11 to 15, past the 12-row map.
        Ball.y += Util.toFixed(3);
        Game.aimDx = 0;
        Game.aimDy = Util.FIXED_ONE;
        frame = TestDevice.frame(game);
        assertEquals(0, dotShadow(frame, Ball.x, Util.toFixed(11)));
        assertNotEquals(0, dotShadow(frame, Ball.x, Util.toFixed(12)));
    }

    private static int dotShadow(Image frame, int x) {
        // Samples at a whole map x on the ball's row.
        return dotShadow(frame, Util.toFixed(x), Ball.y);
    }

    private static int dotShadow(Image frame, int x, int y) {
        // Reads the pixel one left of the point's screen position.
        return TestDevice.rgb(frame, LevelMap.screenX(x, y) - 1, LevelMap.screenY(x, y));
    }

    @Test
    public void paintHidesTheFlagWhileTheBallIsNearIt() {
        int[] flag = entityOfType(32);
        // Columns 2 and 3 hold scene coordinates, so subtracting the scroll gives a frame pixel,
        // here 7 above the piece's base.
        int x = flag[2] - LevelMap.scrollX;
        int y = flag[3] - LevelMap.scrollY - 7;
        assertEquals(SPRITE, TestDevice.rgb(TestDevice.frame(game), x, y));
        // Moves the ball to the centre of the goal cell (8, 3).
        Ball.x = Util.toFixed(8) + Util.FIXED_HALF;
        Ball.y = Util.toFixed(3) + Util.FIXED_HALF;
        // the flag reads where the ball was drawn in the frame before
        TestDevice.frame(game);
        // With the ball on the flag's cell the second frame shows course tile where the flag pixel
        // was.
        assertEquals(TILE, TestDevice.rgb(TestDevice.frame(game), x, y));
    }

    @Test
    public void mapQueriesAnswerForTheBall() {
        int slopeCell = cell(6, 6);
        int x = Util.toFixed(6) + (Util.FIXED_ONE / 4);
        int y = Util.toFixed(6) + (Util.FIXED_ONE * 3 / 4);
        int[] expected = {Util.FIXED_HALF / 4, Util.FIXED_HALF * 3 / 4, Util.FIXED_HALF * 3 / 4, Util.FIXED_HALF / 4};
        for (int slope = 1; slope <= 4; slope++) {
            // Tile types 6 to 9 give slopes 1 to 4; at (6.25, 6.75) slopes 1 and 4 rise FIXED_HALF
            // / 4 = 8192, slopes 2 and 3 FIXED_HALF * 3 / 4 = 24576.
            LevelMap.tileTypes[slopeCell] = (byte) (5 + slope);
            assertEquals(slope, LevelMap.slopeOf(slopeCell));
            assertEquals(expected[slope - 1], LevelMap.groundHeight(x, y));
        }
        // (8, 8) stands four half levels up, 131072; a negative x and column 12 are off the map
        // and read 0.
        assertEquals(4 * Util.FIXED_HALF, LevelMap.groundHeight(Util.toFixed(8), Util.toFixed(8)));
        assertEquals(0, LevelMap.groundHeight(-1, Util.toFixed(8)));
        assertEquals(0, LevelMap.groundHeight(Util.toFixed(12), Util.toFixed(8)));
        assertEquals(2, LevelMap.slopeOf(cell(4, 5)));
        assertEquals(1, LevelMap.slopeOf(cell(7, 2)));
        assertEquals(0, LevelMap.slopeOf(cell(4, 4)));
        assertTrue(LevelMap.isBlocked(cell(2, 6)));
        assertFalse(LevelMap.isBlocked(cell(4, 7)));
        assertTrue(LevelMap.isWaterTile(LevelMap.tileTypes[cell(3, 7)]));
        assertTrue(LevelMap.isGoalTile(cell(8, 3)));
        assertTrue(LevelMap.isLinkTile(cell(2, 2)));
        assertFalse(LevelMap.isLinkTile(cell(10, 10)));
        // (2, 2) and (3, 10) both lead to (10, 10), and (4, 7) with no link gives -1.
        assertEquals(cell(5, 2), LevelMap.findTargetIndex(cell(5, 6)));
        assertEquals(cell(7, 9), LevelMap.findTargetIndex(cell(7, 11)));
        assertEquals(cell(10, 10), LevelMap.findTargetIndex(cell(3, 10)));
        assertEquals(cell(10, 10), LevelMap.findTargetIndex(cell(2, 2)));
        assertEquals(-1, LevelMap.findTargetIndex(cell(4, 7)));
        // Overwriting the object type at (10, 10) makes the lookup from (3, 10) fail, so the
        // target's own type is checked too.
        LevelMap.objectTypes[cell(10, 10)] = -1;
        assertEquals(-1, LevelMap.findTargetIndex(cell(3, 10)));
    }

    @Test
    public void loadImageAndUnloadFillAndFreeTheSlots() {
        // After loadHole slots 0, 13 to 16 and 25 hold images and slot 26 is empty.
        int[] slots = {0, 14, 15, 13, 16, 25};
        for (int slot : slots) {
            assertNotNull(Util.getImage(slot));
        }
        assertNull(Util.getImage(26));
        // unload empties those slots but leaves slot 5, the ball image Game loads itself.
        LevelMap.unload();
        for (int slot : slots) {
            assertNull(Util.getImage(slot));
        }
        assertNotNull(Util.getImage(5));
        // loadImage(3) refills slot 0, while loadImage(18) leaves slot 26 empty.
        LevelMap.loadImage(3);
        assertNotNull(Util.getImage(0));
        LevelMap.loadImage(18);
        assertNull(Util.getImage(26));
    }
}
