/*
 * Keeps one isometric map level and its animated pieces as shared static state and draws it.
 * loadSpriteData fills the sprite and frame tables, and it has to run before levels are built,
 * because addEntity and every draw call read them. loadLevel reads a base block and then a
 * per-level block from the holes resource, and readLevel decodes each block's packed cells; after
 * the second block, buildLevel turns tile codes into entities, markers and wall flags. On each
 * frame, update advances the timers and entity animations, setViewport sets the scroll, drawWorld
 * paints the ground cells, and paint draws the entities with the player, ball and aiming dots
 * placed among them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelMap {
    /**
     * Inverse column step for drawWorld. A cell is 20 pixels wide and 10 high, so a map pixel x, y
     * lies at column (x - originOffset)/20 + y/10 and row y/10 - (x - originOffset)/20.
     */
    public static final int tileStepX = Util.toFixed(1) / 20;
    public static final int tileStepY = Util.toFixed(1) / 10;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Equal to mapHeight * 10, which puts the left corner of the diamond-shaped map (column 0, row
     * mapHeight) at map pixel x 0.
     */
    public static int originOffset;
    public static int cellCount;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Tile code for each cell, indexed col + row * mapWidth. buildLevel rewrites the special codes
     * 14, 60 to 62, 80 to 96 and others into plain tiles once it has read them.
     */
    public static byte[] tileTypes;
    /**
     * Height level per cell, 0 to 7 from three packed bits. One level is 5 pixels on screen and
     * half a fixed-point unit in groundHeight.
     */
    public static byte[] tileHeights;
    /**
     * A value of 0 or more indexes pieceDefs for a static piece drawn with the tile, and -1 means
     * none. A value of -10 or less encodes a border code as -value - 10, where -10 gives border 0.
     */
    public static byte[] overlayIds;
    /**
     * Starts at -1 for each cell read. buildLevel stores 10 to 15 for link tiles, 49 for the goal,
     * -10/-11/-12 for toggle markers and -27 for the alarm pad.
     */
    public static byte[] objectTypes;
    /**
     * Per-cell wall choice from buildLevel. 0 means no wall, 1 the lower-left side, 2 the right
     * side, 3 both, 4 a sprite tile raised above setting cell 1, and 5 a barrier tile.
     */
    public static byte[] edgeFlags;
    /**
     * The tile and pixel height of cells 0, 1 and 2, which hold the map's settings.
     */
    private static int[] settingCells = new int[6];
    public static int startX;
    public static int startY;
    public static int startDir;
    public static int cursorX;
    public static int cursorY;
    /**
     * Slot 0 is the phase (0 off the pad, 1 draining, 2 used up), slot 1 is the level from 30 down
     * to 0, and slot 2 is the millisecond accumulator that advances the level once it passes 200.
     */
    public static int[] alarmState = {0, 30, 0};
    /**
     * Slot 0 is a phase of 0 or 1 that flips about every 1500 ms, and slot 1 is its millisecond
     * accumulator.
     */
    public static int[] toggleState = {0, 0};
    /**
     * animTick collects milliseconds, and animFrame counts 0 to 4, moving one step each time
     * animTick passes 200. drawEntity uses it to slide the line entities.
     */
    private static int animTick;
    private static int animFrame;
    /**
     * Column and row pairs: slots 0-1 hold the start tile, 2-3 tile 95, 4-5 tile 96 and 6-7 the
     * goal tile 14.
     */
    public static int[] markerPos = new int[8];
    public static String holesResourcePath = "/holes.dat";
    public static int levelIndex;
    /**
     * One int array per sprite, with slot 1 holding its step count. Step s fills a 64-int block
     * from 2 + s*64: x offset, y offset, duration at +2, part count at +4, then parts of 8 ints
     * from +8 (dx, dy, a flag byte, frame sheet, frame). That leaves room for seven parts per
     * step.
     */
    private static int[][] spriteTable;
    private static int frameCount;
    /**
     * One byte array per frame sheet, with four bytes per frame: width, height, source x and
     * source y in image 25 + sheet.
     */
    private static byte[][] frameData;
    /**
     * Each row is {delay, n, sprite...}. A delay of 0 leaves the piece static in overlayIds. -1
     * loops its animation without pause, -2 leaves it to the special cases in updateEntities, and
     * a positive value is the idle time in ms before one of the n sprites is picked at random.
     * Slot 2 is also the idle sprite.
     */
    private static final short[][] pieceDefs = {new short[]{0, 1, 44}, new short[]{0, 1, 45}, new short[]{0, 1, 46}, new short[]{0, 1, 50}, new short[]{4000, 2, 28, 29}, new short[]{-1, 1, 31}, new short[]{-1, 1, 32}, new short[]{-1, 1, 30}, new short[]{0, 1, 49}, new short[]{4000, 2, 35, 36}, new short[]{4000, 1, 18}, new short[]{2000, 3, 19, 20}, new short[]{4000, 2, 33, 34}, new short[]{4000, 4, 21, 22, 23, 24}, new short[]{0, 1, 48}, new short[]{4000, 2, 37, 38}, new short[]{-1, 1, 39}, new short[]{4000, 1, 27}, new short[]{0, 1, 47}, new short[]{-1, 1, 41}, new short[]{-1, 1, 42}, new short[]{-1, 1, 43}, new short[]{0, 1, 51}, new short[]{0, 1, 52}, new short[]{4000, 2, 25, 26}, new short[]{10000, 1, 58}, new short[]{10000, 1, 56}, new short[]{-2, 1, 54}, new short[]{10000, 1, 53}, new short[]{-1, 1, 40}, new short[]{-1, 1, 60}, new short[]{-1, 1, 61}, new short[]{-1, 1, 62}};
    /**
     * Each entry is int[8]: type, animation state (0 idle, 1 playing), map x, map y, sprite index,
     * current step, millisecond timer, and an extra value (slope or drift timer). buildLevel
     * allocates room for 100 entries.
     */
    public static int[][] entities;
    public static int entityCount;
    /**
     * Distance of the player figure's drawn point from Game.playerX/playerY along the rotated aim
     * angle in drawOverlay.
     */
    private static final int pivot = Util.fixedRatio(0, 94, 100);

    /**
     * Reads a byte sheet count, a short sprite count, the step and part records of every sprite,
     * and then the frame rectangles of every sheet, all in one pass and in stream order.
     */
    public static final void loadSpriteData(String path) {
        try {
            // String's class is used here only to reach getResourceAsStream, and the leading slash
            // of path makes the lookup absolute.
            DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            frameCount = dataInputStream.readUnsignedByte();
            spriteTable = new int[dataInputStream.readUnsignedShort()][];
            frameData = new byte[frameCount][];
            for (int sprite = 0; sprite < spriteTable.length; sprite++) {
                int stepCount = dataInputStream.readUnsignedShort();
                // Two header ints plus a 64-int block per step. A sprite with zero steps gets a
                // two-int array and counts as empty in addEntity and drawSpriteFrame.
                spriteTable[sprite] = new int[(stepCount * 64) + 2];
                spriteTable[sprite][1] = stepCount;
                int step = 0;
                int stepBase = 2;
                while (step < stepCount) {
                    spriteTable[sprite][stepBase] = dataInputStream.readByte();
                    spriteTable[sprite][stepBase + 1] = dataInputStream.readByte();
                    // The step duration in ms is stored at +2. updateEntities reads it as
                    // spriteTable[sprite][step * 64 + 4], which is the same slot.
                    spriteTable[sprite][stepBase + 2] = dataInputStream.readUnsignedShort();
                    // The part count goes to +4, and the loop below is bounded by it.
                    spriteTable[sprite][stepBase + 4] = dataInputStream.readUnsignedShort();
                    int part = 0;
                    int partBase = stepBase + 8;
                    while (part < spriteTable[sprite][stepBase + 4]) {
                        spriteTable[sprite][partBase] = dataInputStream.readByte();
                        spriteTable[sprite][partBase + 1] = dataInputStream.readByte();
                        spriteTable[sprite][partBase + 2] = dataInputStream.readUnsignedByte();
                        int packed = dataInputStream.readUnsignedShort();
                        // upper six bits select the frame sheet, lower ten bits the frame
                        spriteTable[sprite][partBase + 3] = (64512 & packed) >> 10;
                        spriteTable[sprite][partBase + 4] = packed & 1023;
                        part++;
                        partBase += 8;
                    }
                    step++;
                    stepBase += 64;
                }
            }
            // The frame sheets follow all sprites. Their count, frameCount, also limits which
            // sheet images loadImage will load.
            for (int sheet = 0; sheet < frameCount; sheet++) {
                short frames = dataInputStream.readShort();
                frameData[sheet] = new byte[frames * 4];
                int offset = 0;
                int frame = 0;
                while (frame < frames) {
                    frameData[sheet][offset] = dataInputStream.readByte();
                    frameData[sheet][offset + 1] = dataInputStream.readByte();
                    frameData[sheet][offset + 2] = dataInputStream.readByte();
                    frameData[sheet][offset + 3] = dataInputStream.readByte();
                    frame++;
                    offset += 4;
                }
            }
            dataInputStream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Appends an entity at entityCount, so buildLevel must have allocated entities first.
     * Non-negative types whose idle sprite has no steps are dropped. The position is shifted by
     * +10 in x and -5 in y for type -12 and above, which centres pieces and the toggle markers,
     * while the line, alarm-bar and pad types (-20 to -27) keep the tile's corner.
     */
    public static final void addEntity(int type, int position, int y, int extra) {
        if (type >= 0 && spriteTable[pieceDefs[type][2]][1] == 0) {
            return;
        }
        // a y of -1 means position is a cell index to be converted to map coordinates
        if (y == -1) {
            // Example with mapWidth 4, mapHeight 3 (originOffset 30) and cell 5 at height 2:
            // column 1 and row 1 give isoX 30 and isoY 10, so y becomes 10 + 10 - 10 = 10 and
            // position becomes 20. A type of -12 or above then ends at 30, 5.
            int fixedX = Util.toFixed(position % mapWidth);
            int fixedY = Util.toFixed(position / mapWidth);
            y = (isoY(fixedX, fixedY) + 10) - (tileHeights[position] * 5);
            position = isoX(fixedX, fixedY) - 10;
        }
        entities[entityCount] = new int[8];
        entities[entityCount][0] = type;
        entities[entityCount][1] = 0;
        entities[entityCount][2] = (type >= -12 ? 10 : 0) + position;
        entities[entityCount][3] = (type >= -12 ? -5 : 0) + y;
        entities[entityCount][4] = type >= 0 ? pieceDefs[type][2] : 0;
        entities[entityCount][5] = 0;
        entities[entityCount][6] = 0;
        entities[entityCount][7] = extra;
        entityCount++;
    }

    /**
     * Draws one step of a sprite with every part centred on its point: step offset + part offset +
     * x, minus half the frame width (and likewise for y). The step block is found at 2 + step *
     * 64. An empty sprite (slot 1 zero) draws nothing.
     */
    private static void drawSpriteFrame(int x, int y, int sprite, int step, Graphics graphics) {
        int[] steps = spriteTable[sprite];
        int stepBase = 2 + (step << 6);
        if (steps[1] != 0) {
            int partBase = stepBase + 8;
            int partCount = steps[stepBase + 4];
            for (int part = 0; part < partCount; part++) {
                byte[] frames = frameData[steps[partBase + 3]];
                int frame = steps[partBase + 4] << 2;
                Util.drawRegion(steps[stepBase] + steps[partBase] + x - (frames[frame] >> 1), steps[stepBase + 1] + steps[partBase + 1] + y - (frames[frame + 1] >> 1), frames[frame + 2], frames[frame + 3], frames[frame], frames[frame + 1], 0, 25 + steps[partBase + 3], graphics);
                partBase += 8;
            }
        }
    }

    /**
     * Draws in two passes. Negative types come first, beneath everything. Non-negative types
     * follow in list order, which buildLevel sorts by y, and the player (overlay 0) and ball
     * (overlay 1) are slipped in before the first entity at or below their own y so nearer pieces
     * cover them. The aiming dots (overlay 2) always go last.
     */
    public static final void paint(Graphics graphics) {
        int ballY = isoY(Ball.x, Ball.y);
        // The player's sort y is shifted 10 pixels down to match the anchor of its figure, while
        // the ball uses its plain iso y.
        int playerY = isoY(Game.playerX, Game.playerY) + 10;
        boolean playerDrawn = false;
        boolean ballDrawn = false;
        for (int index = 0; index < entityCount; index++) {
            if (entities[index][0] < 0) {
                if (entities[index][0] == -10) {
                    // Type -10 shows the step that updateEntities sets from the toggle phase, so
                    // it switches between two frames. Types -11 and -12 always show step 0.
                    drawSpriteFrame(entities[index][2] - scrollX, entities[index][3] - scrollY, 59, entities[index][5], graphics);
                } else if (entities[index][0] == -11) {
                    drawSpriteFrame(entities[index][2] - scrollX, entities[index][3] - scrollY, 57, 0, graphics);
                } else if (entities[index][0] == -12) {
                    drawSpriteFrame(entities[index][2] - scrollX, entities[index][3] - scrollY, 55, 0, graphics);
                } else {
                    drawEntity(index, graphics);
                }
            }
        }
        for (int index = 0; index < entityCount; index++) {
            try {
                if (entities[index][0] >= 0) {
                    int entityY = entities[index][3];
                    if (entities[index][0] == 32) {
                        // cursorX/cursorY are the ball's screen point as stored by the latest
                        // drawOverlay(1). With dx 20 and dy 20 the sum is 800 and the piece is
                        // skipped, while dx 30 and dy 10 gives 1000 and it is drawn.
                        int dx = (entities[index][2] - scrollX) - cursorX;
                        int dy = (entityY - scrollY) - cursorY;
                        // the flag is hidden while the ball is close to it
                        if ((dx * dx) + (dy * dy) < 1000) {
                            continue;
                        }
                    }
                    // Type 29 moves across the scene on its own, so it never triggers the
                    // insertion of the player or ball.
                    if (entities[index][0] != 29) {
                        if (!ballDrawn && entityY >= ballY) {
                            drawOverlay(1, graphics);
                            ballDrawn = true;
                        }
                        if (!playerDrawn && entityY >= playerY) {
                            drawOverlay(0, graphics);
                            playerDrawn = true;
                        }
                    }
                    drawSpriteFrame(entities[index][2] - scrollX, entityY - scrollY, entities[index][4], entities[index][5], graphics);
                }
            } catch (Exception e) {
            }
        }
        // If no entity lay at or below them, the player and ball are drawn after all entities, in
        // front of everything.
        if (!playerDrawn) {
            drawOverlay(0, graphics);
        }
        if (!ballDrawn) {
            drawOverlay(1, graphics);
        }
        drawOverlay(2, graphics);
    }

    /**
     * Runs the special cases by type first and then the shared timed animation from pieceDefs. The
     * shared step stays idle for the delay, then plays a randomly chosen sprite step by step, each
     * step lasting its stored duration, and then returns to the idle sprite unless the delay is
     * -1. Any exception ends the pass for this frame.
     */
    private static void updateEntities(int delta) {
        try {
            for (int index = 0; index < entityCount; index++) {
                int[] entity = entities[index];
                switch (entity[0]) {
                    case -10:
                        // Type -10 and type 27 show step 1 when the toggle phase is 0 and step 0
                        // when it is 1.
                        entity[5] = 1 - toggleState[0];
                        break;
                    case 27:
                        entity[5] = 1 - toggleState[0];
                        break;
                    case 29:
                        // drifts across the scene and starts over once it leaves it
                        entity[7] = entity[7] + delta;
                        // Every 60 ms or more the entity moves 2 pixels left and 1 down. It is
                        // reset to Game.driftStartX and y 0 once x goes negative or y passes
                        // Game.driftMaxY.
                        if (entity[7] > 60) {
                            entity[7] = 0;
                            entity[2] = entity[2] - 2;
                            if (entity[2] >= 0 && ++entity[3] <= Game.driftMaxY) {
                                break;
                            }
                            entity[2] = Game.driftStartX;
                            entity[3] = 0;
                        }
                        break;
                    case 30:
                    case 31:
                        // one-shot animations are removed after their last step
                        if (entity[5] == spriteTable[entity[4]][1] - 1) {
                            // Removes the entry by moving the last one into its slot, so the moved
                            // entity is handled in this same pass because index is stepped back.
                            // It also no longer sits in the y order that buildLevel made.
                            entities[index] = entities[entityCount - 1];
                            entities[entityCount - 1] = null;
                            entityCount--;
                            index--;
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                // The delay -2 excludes type 27 here, since its step comes only from the toggle
                // phase.
                if (entities[index][0] >= 0 && pieceDefs[entity[0]][0] != -2) {
                    short[] def = pieceDefs[entity[0]];
                    // A delay of 0 or -1 starts playback on the first update, because the timer is
                    // already at least the delay.
                    if (entity[1] == 0) {
                        entity[6] = entity[6] + delta;
                        if (entity[6] >= def[0]) {
                            entity[4] = def[Util.random(def[1]) + 2];
                            entity[1] = 1;
                            entity[5] = 0;
                            entity[6] = 0;
                        }
                    } else if (entity[1] == 1 && (entity[6] += delta) >= spriteTable[entity[4]][(entity[5] * 64) + 4]) {
                        entity[6] = 0;
                        entity[5] = entity[5] + 1;
                        if (entity[5] >= spriteTable[entity[4]][1]) {
                            entity[5] = 0;
                            // Delay -1 keeps state 1, so the sprite plays again from step 0. Other
                            // delays go back to idle with the first sprite in the row.
                            if (def[0] != -1) {
                                entity[1] = 0;
                                entity[4] = def[2];
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the entity types that are not sprites: sliding lines for -20 to -23, alarm bars for
     * -25/-26, and a pad icon for -27. The clip is reset to the view first because drawIcon
     * narrows it.
     */
    private static void drawEntity(int index, Graphics graphics) {
        int x = entities[index][2] - scrollX;
        int y = entities[index][3] - scrollY;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        if (entities[index][0] >= -23 && entities[index][0] <= -20) {
            int offset = animFrame << 1;
            int slope = entities[index][7];
            int fromX;
            int toX;
            int fromY;
            int toY;
            switch (entities[index][0]) {
                case -22:
                    fromX = 10 - offset;
                    toX = 20 - offset;
                    if (slope == 3) {
                        fromY = -10;
                        toY = -5;
                    } else {
                        fromY = -10 + animFrame;
                        toY = -5 + animFrame;
                    }
                    break;
                case -21:
                    fromX = 10 - offset;
                    toX = 20 - offset;
                    if (slope == 2) {
                        fromY = -offset;
                        toY = -5 - offset;
                    } else {
                        fromY = -animFrame;
                        toY = -animFrame - 5;
                    }
                    break;
                case -20:
                    fromX = offset;
                    toX = offset + 10;
                    if (slope == 1) {
                        fromY = -5 - offset;
                        toY = -offset;
                    } else {
                        fromY = -5 - animFrame;
                        toY = -animFrame;
                    }
                    break;
                default:
                    fromX = offset;
                    toX = offset + 10;
                    if (slope == 4) {
                        fromY = -5;
                        toY = -10;
                    } else {
                        fromY = -5 + animFrame;
                        toY = -10 + animFrame;
                    }
                    break;
            }
            // A white line is drawn one pixel above a grey one, making a two-pixel edge.
            graphics.setColor(255, 255, 255);
            graphics.drawLine(x + fromX, (y + fromY) - 1, x + toX, (y + toY) - 1);
            graphics.setColor(128, 128, 128);
            graphics.drawLine(x + fromX, y + fromY, x + toX, y + toY);
        }
        // Draws five 2-pixel-wide bars, each alarmState[1] pixels tall, so they shrink while the
        // ball drains the pad. Source x comes from 40 + 2 * (bar mod 4): bar 4 reuses x 40. For
        // -25 the bars step one pixel down to the right, and for -26 one pixel up.
        if (entities[index][0] == -25 || entities[index][0] == -26) {
            int level = alarmState[1];
            if (level > 0) {
                for (int bar = 0; bar < 5; bar++) {
                    int sourceX = 40 + ((bar > 3 ? bar - 4 : bar) << 1);
                    if (entities[index][0] == -25) {
                        Util.drawRegion(x + (bar << 1), (y - 5) - level + bar, sourceX, 0, 2, level, 0, 16, graphics);
                    } else {
                        Util.drawRegion(x + 10 + (bar << 1), y - level - bar, sourceX, 0, 2, level, 0, 16, graphics);
                    }
                }
            }
            return;
        }
        // The pad icon is tile frame 50 while the alarm is off the pad, and frame 51 while
        // draining or used up.
        if (entities[index][0] == -27) {
            drawIcon(graphics, x, y, alarmState[0] == 0 ? 50 : 51);
        }
    }

    /**
     * Selector 0 draws the player figure, 1 the ball with its shadow, and 2 the five aiming dots
     * while Ball.state is 0.
     */
    private static void drawOverlay(int which, Graphics graphics) {
        if (which == 0) {
            // Player height in pixels: playerHeight * 10 in fixed point, which is 5 pixels per
            // level as in groundOffset.
            int lift = Util.fromFixed(Game.playerHeight * 5 * 2);
            // Aim angles below 160 get 64 added, and others get 64 taken off. For example,
            // aimAngle 100 gives 164 (pose 1) and aimAngle 200 gives 136 (pose 0).
            int angle = Game.aimAngle < 160 ? Game.aimAngle + 64 : Game.aimAngle - 64;
            int px = Util.mulFixed(Util.cos(angle), pivot) + Game.playerX;
            int py = Util.mulFixed(Util.sin(angle), pivot) + Game.playerY;
            int aimY = isoY(Game.aimDx, Game.aimDy);
            // Pose is 0 below 148, 1 from 148 to 167 and 2 above. Facing is chosen from the sign
            // of the aim's screen y or x, and leftHanded mirrors it. Six sprites per golferType
            // follow as pose * 2 + facing, so golferType 1, pose 2, facing 1 gives sprite 11.
            int pose = angle < 148 ? 0 : angle < 168 ? 1 : 2;
            int facing;
            if (pose == 0) {
                facing = aimY < 0 ? 1 : 0;
            } else if (pose == 1) {
                facing = Game.aimDx > 0 ? 1 : 0;
            } else {
                facing = aimY < 0 ? 0 : 1;
            }
            if (Game.leftHanded) {
                facing = 1 - facing;
            }
            drawSpriteFrame(screenX(px, py), screenY(px, py) - lift, (Game.golferType * 6) + (pose * 2) + facing, 0, graphics);
        } else if (which == 1) {
            // States 2 and 3 hide the ball, and they also leave cursorX/cursorY at their last
            // values.
            if (Ball.state == 2 || Ball.state == 3) {
                return;
            }
            int ballScreenX = screenX(Ball.x, Ball.y);
            int ballScreenY = screenY(Ball.x, Ball.y);
            cursorX = ballScreenX;
            cursorY = ballScreenY;
            int ballLift = Util.fromFixed(Ball.height * 5 << 1);
            int shadowLift = Util.fromFixed(Ball.shadowHeight * 5 << 1);
            // The shadow is drawn only while airborne and below the ball. A gap of more than 20
            // pixels selects the 5x3 shadow at source x 24 instead of x 19.
            if (Ball.airborne && shadowLift < ballLift) {
                Util.drawRegion(ballScreenX - 2, (ballScreenY - 3) - shadowLift, ballLift - shadowLift > 20 ? 24 : 19, 0, 5, 3, 0, 5, graphics);
            }
            Util.drawRegion(ballScreenX - 3, (ballScreenY - 6) - ballLift, 12, 0, 7, 7, 0, 5, graphics);
        } else if (which == 2 && Ball.state == 0) {
            // aiming dots along the shot direction
            Util.resetClip(graphics);
            // The first dot sits reach cells along the aim. A shotPower of 1000 gives a reach of
            // two cells, and each later dot adds one more aim vector.
            int reach = Util.toFixed(Game.shotPower) / 500;
            int dotX = Ball.x + Util.mulFixed(Game.aimDx, reach);
            int dotY = Ball.y + Util.mulFixed(Game.aimDy, reach);
            int topOffset = groundOffset(Ball.x, Ball.y);
            for (int dot = 0; dot < 5; dot++) {
                int col = Util.fromFixed(dotX);
                int row = Util.fromFixed(dotY);
                // The shade grows with dot number and power. With a reach of two cells, dot 0 has
                // shade 0.4 and dot 3 has 1.0, which gives green 256, capped to 255, so the dots
                // turn from red to yellow.
                int shade = (Util.toFixed(dot) + reach) / 5;
                // Dots off the map or over blocked cells (types 19 to 41) are skipped but still
                // advance.
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && !isBlocked(col + (row * mapWidth))) {
                    int dotOffset = groundOffset(dotX, dotY);
                    int green = Util.fromFixed(shade << 8);
                    // topOffset only grows, so the coloured dot keeps the highest ground seen so
                    // far along the line. The black dot marks the true ground below it.
                    int raised = dotOffset > topOffset ? (topOffset = dotOffset) : topOffset;
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(screenX(dotX, dotY) - 1, screenY(dotX, dotY) - dotOffset, 2, 2);
                    graphics.setColor(255, green > 255 ? 255 : green, 0);
                    graphics.fillRect(screenX(dotX, dotY) - 1, (screenY(dotX, dotY) - raised) - 2, 2, 2);
                }
                dotX += Game.aimDx;
                dotY += Game.aimDy;
            }
        }
    }

    /**
     * Map pixel x of a fixed-point position. Each column moves 10 pixels right and each row 10
     * pixels left.
     */
    public static int isoX(int x, int y) {
        return originOffset + Util.fromFixed((x - y) * 10);
    }

    /**
     * Map pixel y of a fixed-point position. Each column and each row moves 5 pixels down.
     */
    public static int isoY(int x, int y) {
        return Util.fromFixed((x + y) * 5);
    }

    /**
     * Same as isoX minus the horizontal scroll.
     */
    public static int screenX(int x, int y) {
        return (originOffset + Util.fromFixed((x - y) * 10)) - scrollX;
    }

    public static int screenY(int x, int y) {
        return Util.fromFixed((x + y) * 5) - scrollY;
    }

    /**
     * Fixed-point ground height at a fixed-point map position. Outside the map it is 0. Otherwise
     * it is half a unit per height level, plus half a unit scaled across the cell for slopes:
     * slope 1 is high at the cell's low-y edge, 2 at its low-x edge, 3 at its high-y edge and 4 at
     * its high-x edge. For example, slope 3 at mid-cell adds a quarter unit.
     */
    public static int groundHeight(int x, int y) {
        int col = Util.fromFixed(x);
        int row = Util.fromFixed(y);
        int cell = col + (row * mapWidth);
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return 0;
        }
        int base = tileHeights[cell] * Util.FIXED_HALF;
        int fracX = x - Util.toFixed(col);
        int fracY = y - Util.toFixed(row);
        switch (slopeOf(cell)) {
            case 0:
                return base;
            case 1:
                return Util.mulFixed(Util.FIXED_HALF, Util.FIXED_ONE - fracY) + base;
            case 2:
                return Util.mulFixed(Util.FIXED_HALF, Util.FIXED_ONE - fracX) + base;
            case 3:
                return Util.mulFixed(Util.FIXED_HALF, fracY) + base;
            case 4:
                return Util.mulFixed(Util.FIXED_HALF, fracX) + base;
            default:
                return 0;
        }
    }

    /**
     * Ground height in screen pixels (fixed height * 10). One level gives 5 pixels, matching
     * tileHeights * 5 elsewhere.
     */
    public static int groundOffset(int x, int y) {
        return Util.fromFixed(groundHeight(x, y) * 5 << 1);
    }

    /**
     * True for objectTypes 10 and 11, which buildLevel stores for tiles 84 and 85.
     */
    public static boolean isLinkTile(int cell) {
        byte type = objectTypes[cell];
        return type >= 10 && type < 12;
    }

    private static boolean isSpriteTile(int tile) {
        return tile >= 64 && tile <= 71;
    }

    /**
     * Tile types 19 and 20. drawWorld skips their ground drawing, and drawCellContents skips or
     * shifts pieces that sit over them.
     */
    public static boolean isWaterTile(int tile) {
        return tile == 19 || tile == 20;
    }

    /**
     * Tile types 2, 3 and 10 to 13. These get edge flag 5 and draw setting cell 2 beneath them.
     */
    private static boolean isBarrierType(int tile) {
        return tile == 2 || tile == 3 || (tile >= 10 && tile <= 13);
    }

    /**
     * Only cells that held tile 14 get objectType 49 in buildLevel.
     */
    public static boolean isGoalTile(int cell) {
        return objectTypes[cell] == 49;
    }

    /**
     * The range 19 to 41 includes the two water types.
     */
    public static boolean isBlocked(int cell) {
        return tileTypes[cell] >= 19 && tileTypes[cell] <= 41;
    }

    /**
     * Maps three tile ranges to slopes 1 to 4: 6 to 9 (minus 5), 10 to 13 (minus 9) and 76 to 79
     * (minus 75). Every other tile gives 0, which is flat.
     */
    public static byte slopeOf(int cell) {
        byte tile = tileTypes[cell];
        if (tile > 5 && tile < 10) {
            return (byte) (tile - 5);
        }
        if (tile > 9 && tile < 14) {
            return (byte) (tile - 9);
        }
        if (tile <= 75 || tile >= 80) {
            return 0;
        }
        return (byte) (tile - 75);
    }

    /**
     * Returns the cell a marker or link leads to, or -1 if none is found. -12 leads four rows up
     * and -11 two rows up. -10 leads to the first cell holding 13. Any other value v leads to the
     * first cell holding v + 3, so link 10 pairs with 13, 11 with 14 and 12 with 15, scanning in
     * cell order.
     */
    public static int findTargetIndex(int cell) {
        switch (objectTypes[cell]) {
            case -12:
                return cell - (mapWidth * 4);
            case -11:
                return cell - (mapWidth * 2);
            case -10:
                for (int other = 0; other < cellCount; other++) {
                    if (objectTypes[other] == 13) {
                        return other;
                    }
                }
                return -1;
            default:
                int target = objectTypes[cell] + 3;
                for (int other = 0; other < cellCount; other++) {
                    if (objectTypes[other] == target) {
                        return other;
                    }
                }
                return -1;
        }
    }

    /**
     * Frees the tile, wall, fill and border images and sheet images 25 to 34, then drops the
     * per-cell arrays and the entity list. Anything that reads them afterwards needs a fresh
     * loadLevel.
     */
    public static void unload() {
        Util.freeImage(0);
        Util.freeImage(14);
        Util.freeImage(15);
        Util.freeImage(13);
        Util.freeImage(16);
        for (int sheet = 0; sheet < 10; sheet++) {
            Util.freeImage(25 + sheet);
        }
        tileTypes = null;
        tileHeights = null;
        overlayIds = null;
        objectTypes = null;
        edgeFlags = null;
        entities = null;
        System.gc();
    }

    /**
     * Returns the toggle and alarm to their starting values. Without this, a used-up alarm (phase
     * 2) stays used up, because update no longer changes it.
     */
    public static void resetState() {
        toggleState[1] = 0;
        toggleState[0] = 0;
        alarmState[2] = 0;
        alarmState[0] = 0;
        alarmState[1] = 30;
        animFrame = 0;
        animTick = 0;
    }

    /**
     * Resource layout: a byte base count, a byte level count, then two bytes per level whose
     * second byte names that level's base block, then the base blocks, then the level blocks.
     * Every block starts with a short length used for skipping. IO errors are swallowed and leave
     * whatever was read so far.
     */
    public static void loadLevel(int level) {
        levelIndex = level;
        try {
            DataInputStream dataInputStream = new DataInputStream(holesResourcePath.getClass().getResourceAsStream(holesResourcePath));
            int baseCount = dataInputStream.readUnsignedByte();
            int levelCount = dataInputStream.readUnsignedByte();
            // After the two count bytes, skipping level * 2 + 1 lands on the second byte of this
            // level's entry. For level 2 that is offset 7.
            dataInputStream.skip((level * 2) + 1);
            int baseIndex = dataInputStream.readUnsignedByte();
            dataInputStream.skip((levelCount - level - 1) * 2);
            for (int base = 0; base < baseCount; base++) {
                if (base == baseIndex) {
                    readLevel(dataInputStream, true);
                } else {
                    dataInputStream.skip(dataInputStream.readShort());
                }
            }
            // The base was read first and allocated the arrays. The level block is then written
            // over it, inside its own rectangle.
            for (int other = 0; other <= level; other++) {
                if (other == level) {
                    readLevel(dataInputStream, false);
                } else {
                    dataInputStream.skip(dataInputStream.readShort());
                }
            }
            dataInputStream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Decodes one block: a length short (ignored here), then width, height, left and top bytes,
     * and a packed short for each cell of that rectangle. A base block frees the old level and
     * sets the map size from its rectangle, and the level block that follows only overwrites
     * cells. The trailing data belongs to Ball.readData, and buildLevel runs only after the
     * non-base block.
     */
    private static boolean readLevel(DataInputStream dataInputStream, boolean base) throws IOException {
        if (base) {
            unload();
        }
        dataInputStream.readShort();
        int width = dataInputStream.readUnsignedByte();
        int height = dataInputStream.readUnsignedByte();
        int left = dataInputStream.readUnsignedByte();
        int top = dataInputStream.readUnsignedByte();
        if (base) {
            mapWidth = (byte) width;
            mapHeight = (byte) height;
            originOffset = mapHeight * 10;
            cellCount = mapWidth * mapHeight;
        }
        if (base) {
            tileTypes = new byte[cellCount];
            tileHeights = new byte[cellCount];
            overlayIds = new byte[cellCount];
            edgeFlags = new byte[cellCount];
            objectTypes = new byte[cellCount];
            entityCount = 0;
        }
        for (int row = top; row < top + height; row++) {
            for (int col = left; col < left + width; col++) {
                int cell = col + (row * mapWidth);
                short packed = dataInputStream.readShort();
                // Packed bits: 0 to 6 hold the tile plus 2, 7 to 9 the height, and 10 to 15 the
                // overlay. For example, 13446 (overlay 13, height 1, raw tile 6) decodes to tile
                // 4, height 1 and piece 1.
                int overlay = (packed >> 10) & 63;
                tileTypes[cell] = (byte) ((packed & 127) - 2);
                tileHeights[cell] = (byte) ((packed >> 7) & 7);
                // Raw overlays below 11 become border codes -10 to -20. Raw 11 becomes -1 (no
                // piece), and 12 and above become piece indexes starting at 0.
                overlayIds[cell] = (byte) (overlay < 11 ? -overlay - 10 : overlay - 11 - 1);
                objectTypes[cell] = -1;
                // Raw tile values 0 and 1 decode below zero, and those cells take cell 0's tile
                // instead.
                if (tileTypes[cell] < 0) {
                    tileTypes[cell] = tileTypes[0];
                }
            }
        }
        Ball.readData(dataInputStream);
        if (!base) {
            buildLevel();
            System.gc();
        }
        return true;
    }

    /**
     * Steps through image loading one call at a time. Steps 3, 6, 9, 12 and 15 load the tile, two
     * wall, fill and border images. Steps 17 to 21 load sheets /00.png to /04.png into images 25
     * to 29, but only as many as loadSpriteData read. For example, step 19 loads /02.png as image
     * 27. Other steps do nothing.
     */
    public static void loadImage(int step) {
        if (step == 0) {
            return;
        }
        if (step == 3) {
            Util.loadImage(0, "/tiles.png");
        } else if (step == 6) {
            Util.loadImage(14, "/walls.png");
        } else if (step == 9) {
            Util.loadImage(15, "/walls2.png");
        } else if (step == 12) {
            Util.loadImage(13, "/fill.png");
        } else if (step == 15) {
            Util.loadImage(16, "/brd.png");
        } else if (step > 16 && step < 26 && (step - 17) < frameCount && (step - 17) < 5) {
            Util.loadImage(25 + (step - 17), "/0" + (step - 17) + ".png");
        }
    }

    /**
     * Runs after the level block is read. The first pass turns special tile and overlay codes into
     * entities, markers and object types and rewrites those tiles into plain ones. The second pass
     * picks the walls for each cell. Finally the entities are sorted by y for paint.
     */
    private static void buildLevel() {
        settingCells[0] = tileTypes[0];
        settingCells[1] = tileHeights[0] * 5;
        settingCells[2] = tileTypes[1];
        settingCells[3] = tileHeights[1] * 5;
        settingCells[4] = tileTypes[2];
        settingCells[5] = tileHeights[2] * 5;
        scrollY = 0;
        scrollX = 0;
        entities = new int[100][];
        entityCount = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int cell = col + (row * mapWidth);
                byte tile = tileTypes[cell];
                byte overlay = overlayIds[cell];
                if (overlay >= 0) {
                    // Overlays 25 and 26 put their marker on the cell to the left, while overlay
                    // 27 marks its own cell. All three also have a non-zero delay, so the check
                    // below adds them again as piece entities.
                    if (overlay == 25) {
                        objectTypes[cell - 1] = -10;
                        addEntity(-10, cell, -1, 0);
                    } else if (overlay == 26) {
                        objectTypes[cell - 1] = -11;
                        addEntity(-11, cell, -1, 0);
                    } else if (overlay == 27) {
                        objectTypes[cell] = -12;
                        addEntity(-12, cell, -1, 0);
                    }
                    // Pieces with a non-zero delay become entities and are removed from
                    // overlayIds, so drawWorld draws only the static ones.
                    if (pieceDefs[overlay][0] != 0) {
                        addEntity(overlay, cell, -1, 0);
                        overlayIds[cell] = -1;
                    }
                }
                // Tiles 80 to 83 give the start point at the cell's centre, with the direction as
                // tile - 80. The cell becomes plain tile 4.
                if (tile >= 80 && tile < 84) {
                    startX = Util.toFixed(col) + Util.FIXED_HALF;
                    startY = Util.toFixed(row) + Util.FIXED_HALF;
                    startDir = tile - 80;
                    markerPos[0] = col;
                    markerPos[1] = row;
                    tileTypes[cell] = 4;
                } else if (tile >= 84 && tile <= 89) {
                    if (tile > 86) {
                        tileTypes[cell] = 17;
                    } else {
                        tileTypes[cell] = 14;
                    }
                    objectTypes[cell] = (byte) ((tile - 84) + 10);
                } else if (tile == 91 || tile == 92) {
                    tileTypes[cell] = 0;
                    addEntity(tile == 91 ? -25 : -26, cell, -1, slopeOf(cell));
                } else if (tile >= 60 && tile < 63) {
                    tileTypes[cell] = 0;
                    objectTypes[cell] = -27;
                    addEntity(-27, cell, -1, 0);
                } else if (tile == 95 || tile == 96) {
                    tileTypes[cell] = tileTypes[0];
                    if (tile == 95) {
                        markerPos[2] = col;
                        markerPos[3] = row;
                    } else {
                        markerPos[4] = col;
                        markerPos[5] = row;
                    }
                } else if (tile == 14) {
                    objectTypes[cell] = 49;
                    markerPos[6] = col;
                    markerPos[7] = row;
                    addEntity(32, cell, -1, 0);
                } else if (tile >= 72 && tile <= 79) {
                    int type = -23;
                    if (tile == 72 || tile == 76) {
                        type = -20;
                    } else if (tile == 73 || tile == 77) {
                        type = -21;
                    } else if (tile == 74 || tile == 78) {
                        type = -22;
                    }
                    addEntity(type, cell, -1, slopeOf(cell));
                }
            }
        }
        // decide which side walls each raised cell shows
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int cell = col + (row * mapWidth);
                byte tile = tileTypes[cell];
                byte height = tileHeights[cell];
                int flags = 0;
                // Sprite tiles 65 and 69 get flag 4 only when they stand higher than setting cell
                // 1. Other sprite tiles get no wall.
                if (isSpriteTile(tile)) {
                    if ((tile == 65 || tile == 69) && height * 5 > settingCells[3]) {
                        flags = 4;
                    }
                } else if (isBarrierType(tile)) {
                    flags = 5;
                } else if (height > 0) {
                    try {
                        byte right = cell + 1 < cellCount ? tileTypes[cell + 1] : -1;
                        byte below = cell + mapWidth < cellCount ? tileTypes[cell + mapWidth] : -1;
                        // A right wall shows when the right neighbour is missing, a barrier, or a
                        // sprite tile other than 65/69, or when it is at least two levels lower. A
                        // neighbour exactly one level lower also shows it, unless that neighbour
                        // has slope 2, which rises to meet this cell's edge.
                        if (right == -1 || isBarrierType(right) || (isSpriteTile(right) && right != 65 && right != 69) || height > tileHeights[cell + 1] + 1 || (height == tileHeights[cell + 1] + 1 && slopeOf(cell + 1) != 2)) {
                            flags = 2;
                        }
                        // The same test is made against the cell one row down, where slope 1 is
                        // the incline that meets this edge. A right wall already found turns the
                        // result into 3, meaning both sides.
                        if (below == -1 || isBarrierType(below) || (isSpriteTile(below) && below != 65 && below != 69) || edgeFlags[cell + mapWidth] == 5 || height > tileHeights[cell + mapWidth] + 1 || (height == tileHeights[cell + mapWidth] + 1 && slopeOf(cell + mapWidth) != 1)) {
                            flags = flags == 2 ? 3 : 1;
                        }
                    } catch (Exception e) {
                    }
                }
                edgeFlags[cell] = (byte) flags;
            }
        }
        // Cell 0 is a settings cell and is never given walls.
        edgeFlags[0] = 0;
        // sort entities by their y so they are drawn back to front
        for (int first = 0; first < entityCount - 1; first++) {
            for (int second = first + 1; second < entityCount; second++) {
                if (entities[first][3] > entities[second][3]) {
                    int[] swap = entities[first];
                    entities[first] = entities[second];
                    entities[second] = swap;
                }
            }
        }
    }

    /**
     * Must run after a level is loaded, since it reads objectTypes at Ball.cell. It advances the
     * line animation, the toggle and the alarm, then updates the entities with the same delta.
     */
    public static void update(int delta) {
        animTick += delta;
        if (animTick > 200) {
            animFrame++;
            if (animFrame >= 5) {
                animFrame = 0;
            }
            animTick = 0;
        }
        // While Ball.state is 3 the phase is held at 0, and its timer keeps its count. Otherwise,
        // each flip sets Ball flags 108, 110 and 112 to true exactly when the phase is 0.
        if (Ball.state == 3) {
            toggleState[0] = 0;
        } else {
            toggleState[1] = toggleState[1] + delta;
            if (toggleState[1] > 1500) {
                toggleState[1] = 0;
                toggleState[0] = toggleState[0] == 0 ? 1 : 0;
                Ball.setFlag(108, toggleState[0] == 0);
                Ball.setFlag(110, toggleState[0] == 0);
                Ball.setFlag(112, toggleState[0] == 0);
            }
        }
        // On the pad, the level drops by one for each 200 ms step. Going from 30 to -1 takes 31
        // steps, after which the phase locks at 2 and Ball flag 100 is cleared. Off the pad, the
        // level climbs back to 30 at the same rate.
        if (alarmState[0] != 2) {
            if (objectTypes[Ball.cell] == -27) {
                alarmState[0] = 1;
                alarmState[2] = alarmState[2] + delta;
                if (alarmState[2] > 200) {
                    alarmState[2] = 0;
                    alarmState[1] = alarmState[1] - 1;
                    if (alarmState[1] < 0) {
                        alarmState[1] = 0;
                        alarmState[0] = 2;
                        Ball.setFlag(100, false);
                    }
                }
            } else {
                alarmState[0] = 0;
                if (alarmState[1] < 30) {
                    alarmState[2] = alarmState[2] + delta;
                    if (alarmState[2] > 200) {
                        alarmState[2] = 0;
                        alarmState[1] = alarmState[1] + 1;
                        if (alarmState[1] > 30) {
                            alarmState[1] = 30;
                        }
                    }
                }
            }
        }
        updateEntities(delta);
    }

    /**
     * Sets the scroll and view size that the drawing methods use for clipping and for how many
     * cells and lines they cover.
     */
    public static void setViewport(int x, int y, int width, int height) {
        scrollX = x;
        scrollY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Finds the cell under the view's top-left corner by inverting the iso projection, then draws
     * horizontal lines of cells 5 pixels apart. Each line walks right 20 pixels per cell (column +
     * 1, row - 1). The starting cell alternates between column + 1 and row + 1 so each line begins
     * within 10 pixels of the left edge. Lines continue 40 pixels past the view's bottom so raised
     * cells below it still show.
     */
    public static void drawWorld(Graphics graphics, int offsetX, int offsetY) {
        int skewX = tileStepX * (scrollX - originOffset);
        int skewY = tileStepY * scrollY;
        int firstCol = Util.fromFixed(skewY + skewX);
        int firstRow = Util.fromFixed(skewY - skewX);
        int cornerX = isoX(Util.toFixed(firstCol), Util.toFixed(firstRow));
        int cornerY = isoY(Util.toFixed(firstCol), Util.toFixed(firstRow)) + 5;
        int rowX = cornerX - 10 - scrollX;
        int rowY = cornerY - 5 - scrollY;
        int stepSide;
        // The corner may fall in a neighbouring cell's half of the diamond. In that case the start
        // is moved back one row or one column, and stepSide sets which kind of step the zig-zag
        // takes first.
        if (scrollY >= cornerY) {
            stepSide = scrollX >= cornerX ? 1 : -1;
        } else if (scrollX >= cornerX) {
            stepSide = -1;
            rowX += 10;
            rowY -= 5;
            firstRow--;
        } else {
            stepSide = 1;
            rowX -= 10;
            rowY -= 5;
            firstCol--;
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // If the fill image is loaded, it is tiled every 5 pixels across the width at Game.skyY.
        // Otherwise the view is filled with a flat blue.
        if (Util.getImage(13) != null) {
            for (int fillX = 0; fillX < viewWidth + 6; fillX += 5) {
                Util.drawRegion(fillX, Game.skyY - scrollY, 0, 0, -1, -1, 0, 13, graphics);
            }
        } else {
            graphics.setColor(110, 185, 234);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
        }
        int lineY = rowY;
        int parity = 1;
        int endY = rowY + viewHeight + 40;
        while (lineY < endY) {
            int cellX = rowX;
            int col = firstCol;
            int row = firstRow;
            int cell = firstCol + (firstRow * mapWidth);
            while (cellX < viewWidth) {
                boolean outside = !(col >= 0 && row >= 0 && col < mapWidth && row < mapHeight);
                // Cells beyond one map edge repeat the nearest edge cell. Beyond both edges, cell
                // 0 is used.
                int drawCell = outside ? 0 : cell;
                try {
                    if (outside) {
                        // cells beyond the map repeat the nearest border cell
                        if (col >= 0 && col < mapWidth) {
                            drawCell = row < 0 ? col : col + ((mapHeight - 1) * mapWidth);
                        } else if (row >= 0 && row < mapHeight) {
                            drawCell = col < 0 ? row * mapWidth : (row * mapWidth) + (mapWidth - 1);
                        }
                    }
                    int height = tileHeights[drawCell] * 5;
                    // Water tiles skip the ground and wall drawing, but their static piece is
                    // still drawn.
                    if (tileTypes[drawCell] != 19 && tileTypes[drawCell] != 20) {
                        drawCellContents(graphics, cellX + offsetX, (lineY + 10) - height + offsetY, height, drawCell);
                    }
                    if (overlayIds[drawCell] >= 0) {
                        drawSpriteFrame(cellX + offsetX + 10, ((lineY + 10) - height + offsetY) - 5, pieceDefs[overlayIds[drawCell]][2], 0, graphics);
                    }
                } catch (Exception e) {
                }
                cellX += 20;
                row--;
                col++;
                // Moving one column right and one row up changes the cell index by 1 - mapWidth.
                cell -= mapWidth - 1;
            }
            // parity flips every line, so with stepSide 1 the start alternates between column + 1
            // (10 pixels right) and row + 1 (10 pixels left).
            if (parity == stepSide) {
                firstCol++;
                rowX += 10;
            } else {
                firstRow++;
                rowX -= 10;
            }
            lineY += 5;
            parity = -parity;
        }
    }

    /**
     * Draws tile frame tile from image 0, which holds 20x14 frames six to a row, with y as the
     * frame's bottom. For example, tile 13 is row 2, column 1, so the image is drawn at x - 20, y
     * - 28 and clipped to one frame. The clip is left narrowed afterwards.
     */
    public static void drawIcon(Graphics graphics, int x, int y, int tile) {
        int frame = tile;
        y -= 14;
        if (tile >= 72 && tile <= 79) {
            frame = 42 + (tile - 72);
        }
        int frameRow = frame / 6;
        int frameCol = frame - (frameRow * 6);
        if (!isSpriteTile(tile)) {
            graphics.setClip(x, y, 20, 14);
            graphics.drawImage(Util.getImage(0), x - (frameCol * 20), y - (frameRow * 14), 0);
            return;
        }
        // Sprite tiles 64 to 67 use the first frame and 68 to 71 the second. Their last two bits
        // choose which part is shown: the bottom 5 rows, the top 10 rows, the right half or the
        // left half.
        int part = tile > 67 ? tile - 68 : tile - 64;
        if (part == 0) {
            graphics.setClip(x, y + 9, 20, 5);
        } else if (part == 1) {
            graphics.setClip(x, y, 20, 10);
        } else if (part == 2) {
            graphics.setClip(x + 10, y, 10, 14);
        } else if (part == 3) {
            graphics.setClip(x, y, 10, 14);
        }
        graphics.drawImage(Util.getImage(0), x - (tile > 67 ? 20 : 0), y, 0);
    }

    /**
     * Draws one cell at the screen point x, y, where y is already raised by height. First comes
     * what lies under a sprite or barrier tile, then the side walls, then the tile itself, then
     * the border edges.
     */
    private static void drawCellContents(Graphics graphics, int x, int y, int height, int cell) {
        byte tile = tileTypes[cell];
        byte flags = edgeFlags[cell];
        // Border 0 means none. Codes 1 to 4 are single edges (upper-left, upper-right,
        // lower-right, lower-left), and 7 to 10 are pairs of adjacent edges. For example, 8 draws
        // edges 2 and 1 and 10 draws 3 and 4. Codes 5 and 6 draw their own small pieces.
        int border = overlayIds[cell] <= -10 ? -overlayIds[cell] - 10 : 0;
        // Flag 4 draws setting cell 1 at its height beneath the tile, and flag 5 draws setting
        // cell 2. Barrier tiles then add frame 18, moved 5 pixels down over water.
        if (flags == 4 || flags == 5) {
            int sideTile = settingCells[flags == 4 ? 2 : 4];
            int sideHeight = settingCells[flags == 4 ? 3 : 5];
            if (!isWaterTile(sideTile)) {
                drawIcon(graphics, x, (y + height) - sideHeight, sideTile);
            }
            if (isBarrierType(tile)) {
                drawIcon(graphics, x, ((y + height) - sideHeight) + (isWaterTile(sideTile) ? 5 : 0), 18);
            }
        }
        if (flags > 0 && flags < 5) {
            // Tiles 21 to 39 take walls from the column 40 pixels further into the wall image.
            // walls2 replaces walls for tile 32 in that range and for ordinary tiles on even
            // levels.
            int wallOffset = (tile < 21 || tile > 39) ? 0 : 40;
            int wallY = (y - 5) + 1;
            int wallHeight = height + 5;
            int wallImage = 14;
            if (Util.getImage(15) != null && ((wallOffset != 0 && tile == 32) || (wallOffset == 0 && (levelIndex & 1) == 0))) {
                wallImage = 15;
            }
            // With the wall image loaded, each side is one strip of height + 5 pixels with a
            // 4-pixel cap when height exceeds 1, plus a base piece from image 16. Without it,
            // 7-pixel pieces from image 16 are stacked every 5 pixels down to the setting cell's
            // height.
            if (Util.getImage(14) != null) {
                if (flags == 2 || flags == 3) {
                    Util.drawRegion(x + 10, wallY, wallOffset + 10, 0, 10, wallHeight, 0, wallImage, graphics);
                    if (height > 1) {
                        Util.drawRegion(x + 10, wallY + wallHeight, wallOffset + 10, 54, 10, 4, 0, wallImage, graphics);
                    }
                    Util.drawRegion(x + 10, wallY + wallHeight, 10, 23, 10, 18, 0, 16, graphics);
                }
                if (flags == 1 || flags == 3) {
                    Util.drawRegion(x, wallY, wallOffset, 0, 10, wallHeight, 0, wallImage, graphics);
                    if (height > 1) {
                        Util.drawRegion(x, wallY + wallHeight, wallOffset, 54, 10, 4, 0, wallImage, graphics);
                    }
                    Util.drawRegion(x, wallY + wallHeight, 0, 23, 10, 18, 0, 16, graphics);
                }
                if (flags == 4) {
                    Util.drawRegion(x, wallY, 20 + wallOffset, 0, 20, wallHeight - (isWaterTile(settingCells[2]) ? 0 : settingCells[3] + 5), 0, wallImage, graphics);
                    if (isWaterTile(settingCells[2])) {
                        Util.drawRegion(x, wallY + wallHeight, 20, 23, 20, 12, 0, 16, graphics);
                    }
                }
            } else {
                if (flags == 2 || flags == 3) {
                    for (int step = 0; step < (height - settingCells[1]) - 1; step += 5) {
                        Util.drawRegion(x + 10, wallY + step, 28, 23, 10, 7, 0, 16, graphics);
                    }
                    Util.drawRegion(x, (wallY + height + 5) - 1, 6, 23, 10, 14, 0, 16, graphics);
                }
                if (flags == 1 || flags == 3) {
                    for (int step = 0; step < (height - settingCells[1]) - 1; step += 5) {
                        Util.drawRegion(x, wallY + step, 22, 23, 10, 7, 0, 16, graphics);
                    }
                    Util.drawRegion(x, (wallY + height) - 1, 0, 23, 10, 14, 0, 16, graphics);
                }
                if (flags == 4) {
                    for (int step = 0; step < (height - settingCells[3]) - 1; step += 5) {
                        Util.drawRegion(x, wallY + step, 22, 30, 20, 5, 0, 16, graphics);
                    }
                    if (isWaterTile(settingCells[2])) {
                        Util.drawRegion(x, (wallY + height) - 1, 10, 23, 20, 10, 0, 16, graphics);
                    }
                }
            }
        }
        // The tile frame is drawn after the walls so it covers their top edge.
        drawIcon(graphics, x, y, tile);
        if (border != 0) {
            byte slope = slopeOf(cell);
            // Each edge is moved by the cell's slope so the border follows the tilted surface. The
            // slopes that lift an edge shift it up by 5 pixels.
            if (border == 2 || border == 8 || border == 9) {
                if (slope == 1) {
                    Util.drawRegion(x + 10, ((y - 5) - 5) + 1, 0, 9, 12, 10, Graphics.BOTTOM, 16, graphics);
                } else if (slope == 2) {
                    Util.drawRegion(x + 10, y - 5, 28, 5, 12, 13, Graphics.BOTTOM, 16, graphics);
                } else if (slope == 4) {
                    Util.drawRegion(x + 10, y - 10, 0, 19, 12, 4, Graphics.BOTTOM, 16, graphics);
                } else {
                    Util.drawRegion(x + 10, (y - 5) + 1, 0, 9, 12, 10, Graphics.BOTTOM, 16, graphics);
                }
            }
            if (border == 1 || border == 7 || border == 8) {
                if (slope == 1) {
                    Util.drawRegion(x, y - 5, 16, 5, 12, 13, Graphics.BOTTOM, 16, graphics);
                } else if (slope == 2) {
                    Util.drawRegion(x, (y - 5) - 5, 0, 0, 11, 9, Graphics.BOTTOM, 16, graphics);
                } else if (slope == 3) {
                    Util.drawRegion(x, (y - 5) - 5, 0, 19, 12, 4, Graphics.BOTTOM, 16, graphics);
                } else {
                    Util.drawRegion(x, y - 5, 0, 0, 11, 9, Graphics.BOTTOM, 16, graphics);
                }
            }
            if (border == 3 || border == 9 || border == 10) {
                if (slope == 1) {
                    Util.drawRegion(x + 10, y, 16, 5, 12, 13, Graphics.BOTTOM, 16, graphics);
                } else if (slope == 4) {
                    Util.drawRegion(x + 10, y - 5, 0, 0, 11, 9, Graphics.BOTTOM, 16, graphics);
                } else if (slope == 3) {
                    Util.drawRegion(x + 10, y - 5, 0, 19, 12, 4, Graphics.BOTTOM, 16, graphics);
                } else {
                    Util.drawRegion(x + 10, y, 0, 0, 11, 9, Graphics.BOTTOM, 16, graphics);
                }
            }
            if (border == 4 || border == 7 || border == 10) {
                if (slope == 2) {
                    Util.drawRegion(x, y + 1, 28, 5, 12, 13, Graphics.BOTTOM, 16, graphics);
                } else if (slope == 4) {
                    Util.drawRegion(x, y - 5, 0, 19, 12, 4, Graphics.BOTTOM, 16, graphics);
                } else if (slope == 3) {
                    Util.drawRegion(x, (y + 1) - 5, 0, 9, 12, 10, Graphics.BOTTOM, 16, graphics);
                } else {
                    Util.drawRegion(x, y + 1, 0, 9, 12, 10, Graphics.BOTTOM, 16, graphics);
                }
            }
            if (border == 5) {
                Util.drawRegion(x + 10, y, 12, 0, 4, 13, Graphics.BOTTOM, 16, graphics);
            }
            if (border == 6) {
                Util.drawRegion(x, (y - 5) + 1, 16, 0, 20, 5, Graphics.BOTTOM, 16, graphics);
            }
        }
    }
}
