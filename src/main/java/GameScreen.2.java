import com.telrivia.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Screen that runs one frame of play: camera, sprite layers, HUD and score bookkeeping. Nearly all
 * state is static, so only one game exists at a time.
 */
public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener {
    private static MIDlet midlet = null;
    private static Display display = null;
    private static byte[] buffer = new byte[68];
    public static Graphics graphics = null;
    private static int[] scratch;
    private long lastTick = 0L;
    public static long currentSoundHandle = -1L;
    private int frameCounter = 0;
    // HUD element positions, in percent of the screen size measured from the right/bottom edge
    private static final int[] xOffsets = {98, 91, 86, 78, 64, 32, 21, 13, 98, 82};
    private static final int[] offsetTable = {92, 84, 90, 86, 92, 58, 64, 54, 48, -12};
    public static final String[] digitLabels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    public static TileScroller heldItem = null;
    public static Image[][] frames = new Image[9][2];
    public static Image backgroundImage;
    public static Image backgroundImage2;
    public static Image backdrop;
    public static Image spriteSheet;
    public static Image hudImage;
    public static int cameraX;
    public static int cameraOffset;
    public static int mapColumns;
    public static int viewWidth;
    public static int frameCounter2;
    public static int lives;
    public static int tickCount;
    public static int cameraX2;
    public static int ammo;
    public static int bonusB;
    public static int bonus;
    public static int flags;
    public static int bonusCounter;
    public static int score;
    public static int bonus2;
    /**
     * Round time in sixteenths of a displayed unit. The HUD shows comboCount >> 4, so the cap of
     * 1440 shows as 90.
     */
    public static int comboCount;
    public static int bonusCount;
    public static int difficulty2;
    public static byte blinkCounter;
    public static byte bgmByte;
    public static byte continues;
    public static byte cardType;
    public static byte animFrame;
    public static int comboCount2;
    public static int mode;
    public static int cursor2;
    public static KeyedEntryTable actionQueue;
    public static CacheEntry playerSprite;
    public static CacheEntry ballSprite;
    public static CacheEntry gameState;
    private static int[] actorCounts;
    private static CacheEntry[][] actorGrid;
    public static int enemyCount;
    private static int[][][] frameData;
    public static int[][][][] animData;
    private static int[][][] layerData;
    private static int[][] collisionMap;
    public static int[] gameVars;
    private static int bannerY;
    private static int pendingFlags;
    private static int bannerHeight;
    public static int groundY;
    public static int bonusTimer;
    private static int baseOffset;
    public static int cursor;
    public static int lineHeight;
    private static int pauseTicks;
    private static int idleTicks;
    public static int difficulty;
    public static final int[] startX;
    public static final int[] imageSize;
    public static final int[][] buttonImageRegions;
    public static int[][] digitFrames;
    public static final int[] speedTable;
    public static final byte[] animTable;
    public static int[][] bestTimes;
    public static final int[] maxBars;
    public static String[] labels;

    private static void checkStageLimit() {
        // Runs on every renderFrame, so the save repeats on each frame the camera stays past the
        // stored entry.
        if (gameVars[6] == difficulty2 && cameraX > bestTimes[difficulty2][0]) {
            prepareSave();
            saveData();
        }
    }

    public static void loadStage() {
        // Reduced to 0..2 so it can index bestTimes. The values from gameVars[7..9] are narrowed
        // to byte and keep only their low 8 bits.
        difficulty2 = gameVars[6];
        if (difficulty2 >= 3) {
            difficulty2 %= 3;
        }
        clamp(difficulty2, 0, 2);
        cardType = (byte) gameVars[7];
        continues = (byte) gameVars[8];
        blinkCounter = (byte) gameVars[9];
    }

    public static final int absoluteValue(int value) {
        // Integer.MIN_VALUE comes back unchanged, because its negation overflows to itself.
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    public static void updateActorSprite(int slot, CacheEntry actor) {
        // A slot holds at most 16 actors, and actors whose state bit 0x2 is set are not added. The
        // bit is read before this call toggles it, so a change shows on the next call.
        if (actorCounts[slot] < 16 && (actor.state & 0x2) == 0) {
            GameScreen.actorGrid[slot][GameScreen.actorCounts[slot]] = actor;
            final int[] array = GameScreen.actorCounts;
            final int n = slot;
            ++array[n];
        }
        if (actor.attached != null) {
            // A negative frame means no animation row, so the attached part is hidden through its
            // bit 0x2.
            if (actor.frame < 0) {
                final CacheEntry attached = actor.attached;
                attached.state |= 2;
            }
            else {
                final int[] frameData = GameScreen.animData[actor.kind][actor.animIndex][actor.frame];
                // Row layout: [0] is a height offset in 16.16 (it is subtracted from posZFixed),
                // [1] and [2] are pixel x and y offsets, and [3] is the part frame, or negative to
                // hide the part.
                final int n2 = frameData[0];
                final int n3 = frameData[1];
                final int n4 = frameData[2];
                final int n5 = frameData[3];
                if (n5 >= 0 && (actor.state & 0x2) == 0x0) {
                    actor.attached.facing = actor.facing;
                    actor.attached.partTop = n5;
                    actor.attached.partMid = -1;
                    actor.attached.partBottom = -1;
                    int n6 = n3;
                    if (actor.facing != 0) {
                        // Facing mirrors only the horizontal offset, so an offset of 8 puts the
                        // part at posX - 8.
                        n6 = -n6;
                    }
                    setX(actor.attached, actor.posX + n6);
                    setY(actor.attached, actor.posY + n4);
                    setYFixedRaw(actor.attached, actor.posZFixed - n2);
                }
                else {
                    final CacheEntry attached2 = actor.attached;
                    attached2.state |= 2;
                }
            }
        }
        // Move flag 0x20 makes the actor flicker by flipping its hide bit on each call. Without
        // that flag the bit is cleared, so the actor is shown.
        if ((actor.moveFlags & 0x20) != 0x0) {
            actor.state ^= 2;
        }
        else {
            final CacheEntry entry = actor;
            entry.state &= 0xFFFFFFFD;
        }
    }

    public static void drawSprites(final int n) {
        // Any exception ends this call silently, and the sprites not yet drawn are skipped.
        try {
            // sort the third layer by depth, farthest first
            for (int i = 0; i < actorCounts[2] - 1; ++i) {
                // Selection sort of layer 2 by posZFixed, largest first, so actors with a smaller
                // posZFixed are painted last and end up on top. A layer holds at most 16 entries.
                int n2 = i;
                for (int j = i + 1; j < actorCounts[2]; ++j) {
                    if (actorGrid[2][n2].posZFixed < actorGrid[2][j].posZFixed) {
                        n2 = j;
                    }
                }
                if (i != n2) {
                    final CacheEntry cacheEntry2 = actorGrid[2][i];
                    actorGrid[2][i] = actorGrid[2][n2];
                    actorGrid[2][n2] = cacheEntry2;
                }
            }
            int n3 = 0;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, and transform 0 is Sprite.TRANS_NONE.
            // Mirroring uses frames[kind][1] and a mirrored source x instead of a transform.
            final int n4 = 36 - 16;
            for (int k = 0; k < 4; ++k) {
                for (int l = 0; l < actorCounts[k]; ++l) {
                    final CacheEntry entry = actorGrid[k][l];
                    int n5 = n + (entry.posX - cameraX);
                    int n6 = entry.posY - entry.posZ + cameraOffset;
                    // Layer 0 is drawn in screen coordinates and ignores the camera.
                    if (k == 0) {
                        n5 = n + entry.posX;
                        n6 = entry.posY - entry.posZ;
                    }
                    final boolean b = entry.facing != 0;
                    int n7 = 0;
                    Image image2 = null;
                    if (GameScreen.frames[entry.kind] != null) {
                        image2 = GameScreen.frames[entry.kind][b ? 1 : 0];
                    }
                    if (image2 != null) {
                        n3 = image2.getWidth();
                    }
                    if (image2 != null) {
                        for (int n8 = 0; n8 < 3; ++n8) {
                            int n9 = -1;
                            switch (n8) {
                                case 0: {
                                    n9 = entry.partTop;
                                    break;
                                }
                                case 1: {
                                    n9 = entry.partMid;
                                    break;
                                }
                                case 2: {
                                    n9 = entry.partBottom;
                                    break;
                                }
                            }
                            if (n9 >= 0) {
                                GameScreen.scratch = GameScreen.frameData[entry.kind][n9];
                                // scratch is [srcX, srcY, w, h, anchorX, anchorY]. When mirrored,
                                // the source x is measured from the image's right edge: width 100,
                                // srcX 10 and w 20 give 70. At n5 = 100 with w 20 and anchorX 5, x
                                // is 95 unmirrored and 85 mirrored.
                                int n10 = b ? (n3 - (scratch[0] + scratch[2])) : scratch[0];
                                int n11 = b ? (n5 - scratch[2] + scratch[4]) : (n5 - scratch[4]);
                                int n12 = n6 - scratch[5];
                                graphics.drawRegion(image2, n10, scratch[1], scratch[2], scratch[3], n7, n11, n12, n4);
                            }
                        }
                        // Health bar: a red 22x4 frame with a yellow fill up to 20 px wide.
                        // hitPoints 5 of maxBars 10 gives a 10 px fill.
                        if ((entry.hudFlags & 0x10) != 0x0 && k != 0) {
                            setColor(16711680);
                            fillRectangle(n5 - 11, n6 - 55, 22, 4);
                            if (entry.hitPoints > 0) {
                                setColor(16776960);
                                fillRectangle(n5 - 10, n6 - 54, entry.hitPoints * 20 / maxBars[entry.kind], 2);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    public static void renderFrame() {
        // Clips to the band that ends at groundY and is frameCounter2 - baseOffset high. For
        // example, groundY 200, frameCounter2 150 and baseOffset 10 give y 60 and height 140. The
        // clip is set again after updateCamera so the sprites get the same band.
        setClipRect(0, 0 + (groundY - (frameCounter2 - baseOffset)), viewWidth, frameCounter2 - baseOffset);
        updateCamera();
        setClipRect(0, 0 + (groundY - (frameCounter2 - baseOffset)), viewWidth, frameCounter2 - baseOffset);
        drawSprites(0);
        resetClip();
        drawOverlayBorders(0, 0, 176, 208);
        updateScore();
        drawHud(speedTable[cardType], 176, cursor);
        checkStageLimit();
        // Button mask: states 70 and 84 show the labels for bits 0x1 and 0x2, and every other
        // state shows only bit 0x8.
        int e = 8;
        switch (gameState.stateCode) {
            case 70:
            case 84: {
                e = 3;
                break;
            }
            default: {
                e = 8;
                break;
            }
        }
        drawMenuButtons(e);
    }

    public static int insertScore(final int n) {
        int n2 = -1;
        // gameVars[10..14] hold the five best scores in descending order. A new score goes before
        // the first strictly lower entry, so it ranks below equal scores, and the last entry falls
        // off. Returns the rank 0..4, or -1 when the score does not place.
        for (int i = 0; i < 5; ++i) {
            if (GameScreen.gameVars[i + 10] < n) {
                for (int j = 4; j > i; --j) {
                    GameScreen.gameVars[j + 10] = GameScreen.gameVars[j + 10 - 1];
                }
                GameScreen.gameVars[i + 10] = n;
                n2 = i;
                break;
            }
        }
        return n2;
    }

    public static void updateRoundTimer() {
        final CacheEntry player = playerSprite;
        if ((flags & 0x2) != 0x0) {
            return;
        }
        --comboCount;
        if (comboCount == 0) {
            // Time is up. The player's hit points move to timerDisplay for the HUD bar to drain,
            // and any attached part and held object are released. Flag 0x2 stops any further
            // countdown.
            flags |= 0x2;
            player.action = 34;
            actionQueue.setEntryKey(32, playerSprite);
            player.timerDisplay = player.hitPoints;
            player.hitPoints = 0;
            if (player.attached != null) {
                switch (player.animIndex) {
                    case 2: {
                        // 6 px per tick, negative when facing is set. The vertical start is -7 px
                        // per tick, with 3.625 px per tick² added (237568 / 65536).
                        if (player.facing != 0) {
                            setVelocityX(player.attached, -6);
                        }
                        else {
                            setVelocityX(player.attached, 6);
                        }
                        setAccel(player.attached, -458752, 237568);
                        player.attached.subState = 0;
                        player.attached.subStateTimer = 0;
                        actionQueue.setEntryKey(44, player.attached);
                        player.attached.action = 0;
                        break;
                    }
                    default: {
                        player.attached.moveFlags = 0;
                        player.attached.subState = ((player.animIndex == 3) ? 6 : 0);
                        if (player.facing != 0) {
                            // 131072 is 2 px per tick in 16.16. The vertical start is -4 px per
                            // tick, with 4 px per tick² added back.
                            setVelocityXOnly(player.attached, -131072);
                        }
                        else {
                            setVelocityXOnly(player.attached, 131072);
                        }
                        setAccel(player.attached, -262144, 262144);
                        actionQueue.setEntryKey(43, player.attached);
                        break;
                    }
                }
                player.attached = null;
                player.animIndex = -1;
            }
            if (player.heldObject != null) {
                if ((player.heldObject.state & 0x400) != 0x0) {
                    player.heldObject.action = 9;
                    actionQueue.setEntryKey(6, player.heldObject);
                    advanceScript(true, player.heldObject);
                }
                final CacheEntry heldObject = player.heldObject;
                // Clears state bits 0x400, 0x10, 0x8 and 0x4 (mask 0xFFFFFBE3) before dropping the
                // reference.
                heldObject.state &= 0xFFFFFBE3;
                player.heldObject = null;
            }
        }
    }

    // blacks out everything outside the given rectangle on the 176x208 screen
    public static void drawOverlayBorders(final int n, final int n2, final int n3, final int n4) {
        // For (0, 0, 176, 208) nothing is filled. For (8, 0, 160, 208) two 8 px side columns are
        // blacked out.
        setColor(0);
        if (n > 0) {
            fillRectangle(0, 0, n, 208);
        }
        if (n + n3 < 176) {
            fillRectangle(n + n3, 0, 176 - (n + n3), 208);
        }
        if (n2 > 0) {
            fillRectangle(0, 0, 176, n2);
        }
        if (n2 + n4 < 208) {
            fillRectangle(0, n2 + n4, 176, 208 - (n2 + n4));
        }
    }

    public static void updateScore() {
        // Capped at eight digits, which is the most the HUD score row draws.
        if (score > 99999999) {
            score = 99999999;
        }
        // bonus2 holds the score from the previous call. One is added on first passing 20000 and
        // one for each later multiple of 50000, at most one per call and up to 9. A jump from
        // 19000 to 50000 counts only once.
        if (bonus2 < 20000 && score >= 20000) {
            ++blinkCounter;
            if (blinkCounter > 9) {
                blinkCounter = 9;
            }
        }
        else if (score / 50000 > bonus2 / 50000) {
            ++blinkCounter;
            if (blinkCounter > 9) {
                blinkCounter = 9;
            }
        }
        bonus2 = score;
    }

    public static void updateDifficulty() {
        // Goes up one step per 30000 points, capped at 7: a table value of 2 with a score of 65000
        // gives 4.
        animFrame = GameScreen.animTable[GameScreen.gameVars[1]];
        animFrame += (byte) (score / 30000);
        if (animFrame > 7) {
            animFrame = 7;
        }
    }

    public static void updateCamera() {
        int n = viewWidth / lives;
        int n2 = frameCounter2 / lives;
        if (viewWidth % lives != 0) {
            ++n;
        }
        if (frameCounter2 % lives != 0) {
            ++n2;
        }
        // This local keeps the camera value from before the follow step, and the segment check and
        // default left limit below use it.
        final int cameraX = GameScreen.cameraX;
        final int n3 = viewWidth - 0 - 60;
        // Pushes the camera so the player stays at least 60 px inside each view edge.
        if (GameScreen.cameraX + n3 < playerSprite.posX) {
            GameScreen.cameraX += playerSprite.posX - (GameScreen.cameraX + n3);
        }
        if (GameScreen.cameraX + 60 - 0 > playerSprite.posX) {
            GameScreen.cameraX -= GameScreen.cameraX + 60 - 0 - playerSprite.posX;
        }
        int n4 = cameraX;
        int n5 = mapColumns * lives;
        // A negative tickCount skips this block. Each collisionMap row is [trigger x, left limit,
        // right limit], where a negative limit means the map edge. Flag 0x1 is consumed once: the
        // time gains bonus * 16, capped at 1440, the row index advances unless that row's trigger
        // is negative, and an item is spawned.
        if (tickCount >= 0) {
            if ((flags & 0x1) != 0x0) {
                flags &= ~1;
                comboCount += bonus << 4;
                comboCount = ((comboCount > 1440) ? 1440 : comboCount);
                if (collisionMap[tickCount][0] >= 0) {
                    ++tickCount;
                }
                final CacheEntry insert = actionQueue.insert(39, 5);
                if (insert != null) {
                    insert.flip = 0;
                    insert.action = 1;
                    setPosition(insert, 116, 69, 0);
                    insert.lastSlot = -1;
                    insert.lifeCount = 3;
                    insert.kind = 7;
                    ballSprite.controlFlags |= 0x8;
                }
                updateDifficulty();
            }
            if (cameraX >= collisionMap[tickCount][0] || GameScreen.cameraX + (viewWidth - 0) >= collisionMap[tickCount][2]) {
                n4 = collisionMap[tickCount][1];
                if (n4 < 0) {
                    n4 = cameraX;
                }
                n5 = collisionMap[tickCount][2];
                if (n5 < 0) {
                    n5 = mapColumns * lives;
                }
            }
        }
        if (n4 > GameScreen.cameraX) {
            GameScreen.cameraX = n4;
        }
        if (n5 < GameScreen.cameraX + (viewWidth - 0)) {
            GameScreen.cameraX = n5 - (viewWidth - 0);
        }
        // Clamps to the map, which is mapColumns * lives pixels wide. The upper clamp runs last,
        // so on a map narrower than the view the camera ends up negative.
        if (GameScreen.cameraX < 0) {
            GameScreen.cameraX = 0;
        }
        if (GameScreen.cameraX >= mapColumns * lives - (viewWidth - 0)) {
            GameScreen.cameraX = mapColumns * lives - (viewWidth - 0);
        }
        heldItem.paint(GameScreen.cameraX, GameScreen.graphics, groundY - frameCounter2, baseOffset);
    }

    public static void showTitle() {
        showMenu(3);
    }

    public static void showMenu(final int n) {
        clearScreen(0);
        setClipRect(0, 0, 176, 208);
        // Centred horizontally at (176 - width) / 2, because >> binds looser than -.
        drawSprite(GameScreen.backdrop, 176 - GameScreen.imageSize[2] >> 1, 4, GameScreen.imageSize);
        drawMenuButtons(n);
    }

    public static void drawMenuButtons(final int n) {
        // Bit 0x4 draws a backdrop region in the bottom-right corner with a 4 px margin.
        if ((n & 0x4) != 0x0) {
            drawSprite(GameScreen.backdrop, 176 - GameScreen.startX[2] - 4, 208 - GameScreen.startX[3] - 4, GameScreen.startX);
        }
        final int n2 = 208 - GameScreen.lineHeight;
        final int n3 = 12;
        setColor(14910753);
        // For the right label, bit 0x10 overrides 0x2. For the left label below, later bits
        // override earlier ones and 0x40 wins. Both read labels starting at index 3.
        int n4 = -1;
        if ((n & 0x2) != 0x0) {
            n4 = 1;
        }
        if ((n & 0x10) != 0x0) {
            n4 = 3;
        }
        if (n4 != -1) {
            drawTextAnchored(176 - n3, n2, labels[3 + n4], 24);
        }
        int n5 = -1;
        if ((n & 0x1) != 0x0) {
            n5 = 0;
        }
        if ((n & 0x8) != 0x0) {
            n5 = 2;
        }
        if ((n & 0x20) != 0x0) {
            n5 = 4;
        }
        if ((n & 0x40) != 0x0) {
            n5 = 5;
        }
        if (n5 != -1) {
            drawTextAnchored(n3, n2, labels[3 + n5], 20);
        }
    }

    /**
     * With hasOverlay the whole HUD is redrawn. Otherwise only the values that changed since the
     * last draw are repainted over a black patch; the last drawn values are kept in bgmByte and
     * bonusCount.
     */
    private static void drawHud(final int n, final int n2, final int n3) {
        // i walks xOffsets, k walks offsetTable
        int i = 0;
        int k = 0;
        int n4 = 1;
        if (gameState.hasOverlay) {
            setColor(0);
            fillRectangle(0, 0, n2, n3);
        }
        if (gameState.hasOverlay) {
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[32]);
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i + 1], n2), scaleY(GameScreen.offsetTable[k + 1], n3), GameScreen.digitFrames[33]);
            // blinkCounter is at most 9, so this stays within digitFrames[20..29].
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i + 2], n2), scaleY(GameScreen.offsetTable[k + 2], n3), GameScreen.digitFrames[20 + GameScreen.blinkCounter]);
        }
        else if (GameScreen.blinkCounter != GameScreen.bgmByte) {
            setColor(0);
            fillRectangle(scaleX(GameScreen.xOffsets[i + 2], n2), scaleY(GameScreen.offsetTable[k + 2], n3), 5, 9);
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i + 2], n2), scaleY(GameScreen.offsetTable[k + 2], n3), GameScreen.digitFrames[20 + GameScreen.blinkCounter]);
        }
        if (GameScreen.blinkCounter != GameScreen.bgmByte) {
            GameScreen.bgmByte = GameScreen.blinkCounter;
        }
        i += 3;
        k += 3;
        if (gameState.hasOverlay) {
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[31]);
        }
        ++i;
        ++k;
        setColor(0);
        fillRectangle(scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k], n3), 64, 12);
        // Draws the ones digit first, then higher digits until the quotient is zero, so there are
        // no leading zeros: 305 draws 5, 0 and 3, then stops at 1000. The seven further digits fit
        // the eight-digit cap.
        drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i + 1], n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[10 + GameScreen.score % 10]);
        for (int l = 6; l >= 0; --l) {
            n4 *= 10;
            final int n8 = GameScreen.score / n4;
            if (n8 == 0) {
                break;
            }
            drawSprite(GameScreen.backgroundImage, scaleX(60 - 4 * l, n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[10 + n8 % 10]);
        }
        i += 2;
        ++k;
        // The time in whole units from sixteenths: 1440 gives 90, so the tens digit is 9.
        final int n9 = GameScreen.comboCount >> 4;
        final int n10 = n9 / 10;
        if (gameState.hasOverlay) {
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k - 1], n3), GameScreen.digitFrames[30]);
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[0 + n10]);
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i + 1], n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[0 + n9 % 10]);
        }
        else if (n9 == GameScreen.bonusCount && (n9 >= 10 || (GameScreen.difficulty & 0x1) == 0x0)) {
            if (n9 < 10 && (GameScreen.difficulty & 0x1) == 0x0) {
                setColor(16711935);
                fillRectangle(scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k], n3), 15, 25);
                drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[0 + n10]);
                fillRectangle(scaleX(GameScreen.xOffsets[i + 1], n2) - GameScreen.digitFrames[0 + n9 % 10][4], scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[0 + n9 % 10][2], 25);
                drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i + 1], n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[0 + n9 % 10]);
            }
        }
        else {
            setColor(0);
            fillRectangle(scaleX(GameScreen.xOffsets[i] + 1, n2), scaleY(GameScreen.offsetTable[k], n3), 36, 25);
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[0 + n10]);
            drawSprite(GameScreen.backgroundImage, scaleX(GameScreen.xOffsets[i + 1], n2), scaleY(GameScreen.offsetTable[k], n3), GameScreen.digitFrames[0 + n9 % 10]);
            GameScreen.bonusCount = n9;
        }
        i += 2;
        ++k;
        if (gameState.hasOverlay) {
            setColor(16777215);
            drawRectOutline(scaleX(GameScreen.xOffsets[i], n2) - 1, scaleY(GameScreen.offsetTable[k], n3), 25, 25);
            drawSprite(GameScreen.backgroundImage2, scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k], n3) + 1, GameScreen.buttonImageRegions[GameScreen.cardType]);
        }
        ++i;
        ++k;
        // The bar shows hitPoints in yellow and timerDisplay in red after it, both measured
        // against n as the maximum.
        drawTimerBar(scaleX(GameScreen.xOffsets[i], n2), scaleY(GameScreen.offsetTable[k], n3), 100, 12, playerSprite.hitPoints, playerSprite.timerDisplay, n);
        // timerDisplay drops by one per frame, so the red part shrinks to nothing.
        if (GameScreen.playerSprite.timerDisplay > 0) {
            final CacheEntry playerSprite = GameScreen.playerSprite;
            --playerSprite.timerDisplay;
        }
        ++k;
        // Shows label 204 followed by comboCount2 - 1, only when comboCount2 is 2..4.
        if (GameScreen.comboCount2 > 1 && GameScreen.comboCount2 < 5) {
            setColor(16776960);
            drawText(12, GameScreen.groundY - GameScreen.bonusTimer + (12 + GameScreen.baseOffset), GameScreen.labels[204] + GameScreen.digitLabels[GameScreen.comboCount2 - 1]);
        }
    }

    public static int scaleX(final int n, final int n2) {
        // Percent measured from the right edge, plus a shift of (width - 176) / 14. At width 176,
        // a percent of 98 gives 176 - 172 = 4.
        return n2 - n2 * n / 100 + (n2 - 176) / 14;
    }

    public static int scaleY(final int n, final int n2) {
        // Percent measured from the bottom edge, with cursor as the reference height. renderFrame
        // passes cursor itself, so the shift is 0 there: 92 percent of 200 gives 16.
        return n2 - n2 * n / 100 + (n2 - GameScreen.cursor) / 4;
    }

    public static void drawTimerBar(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        setColor(8355711);
        drawRectOutline(n - 1, n2, n3 + 1, n4 + 5);
        setColor(16777215);
        drawRectOutline(n, n2 + 1, n3 + 1, n4 + 3);
        setColor(0);
        fillRectangle(n, n2 + 3, n3, n4);
        int n8 = 0;
        // The yellow width is n3 * n5 / n7, for example 100 * 30 / 120 = 25, so n7 must not be
        // zero. With 1 or 2 left and an even difficulty, the yellow part is not drawn.
        if (n5 > 0 && (n5 > 2 || (GameScreen.difficulty & 0x1) != 0x0)) {
            n8 = n3 * n5 / n7;
            setColor(16776960);
            fillRectangle(n, n2 + 3, n8, n4);
        }
        if (n6 > 0 && (n5 > 2 || (GameScreen.difficulty & 0x1) != 0x0 || n5 <= 0)) {
            final int n9 = n3 * n6 / n7;
            setColor(16711680);
            fillRectangle(n + n8, n2 + 3, n9, n4);
        }
    }

    // positions are kept both in pixels and in 16.16 fixed point
    public static void addX(final CacheEntry cacheEntry, final int n) {
        // The pixel value changes first and the fixed value is rebuilt from it, so any fraction is
        // dropped. snapToTileX receives the previous pixel X.
        final int posX = cacheEntry.posX;
        final CacheEntry cacheEntry2 = cacheEntry;
        cacheEntry2.posX += n;
        cacheEntry.posXFixed = cacheEntry.posX << 16;
        snapToTileX(cacheEntry, posX);
    }

    public static void addY(final CacheEntry cacheEntry, final int n) {
        final int posZ = cacheEntry.posZ;
        final CacheEntry cacheEntry2 = cacheEntry;
        cacheEntry2.posZ += n;
        cacheEntry.posZFixed = cacheEntry.posZ << 16;
        snapToTileY(cacheEntry, posZ);
    }

    public static void addYFixed(final CacheEntry cacheEntry, final int n) {
        final CacheEntry cacheEntry2 = cacheEntry;
        cacheEntry2.posY += n;
        cacheEntry.posYFixed = cacheEntry.posY << 16;
    }

    public static void stepX(final CacheEntry cacheEntry) {
        final int posX = cacheEntry.posX;
        final CacheEntry cacheEntry2 = cacheEntry;
        // Position advances with the old velocity, then acceleration is added. A velX of 0x18000
        // moves 1.5 px per call, with the fraction carried in posXFixed.
        cacheEntry2.posXFixed += cacheEntry.velX;
        cacheEntry.posX = cacheEntry.posXFixed >> 16;
        snapToTileX(cacheEntry, posX);
        final CacheEntry cacheEntry3 = cacheEntry;
        cacheEntry3.velX += cacheEntry.accX;
    }

    public static void stepY(final CacheEntry cacheEntry) {
        final CacheEntry cacheEntry2 = cacheEntry;
        cacheEntry2.posYFixed += cacheEntry.velY;
        cacheEntry.posY = cacheEntry.posYFixed >> 16;
        final CacheEntry cacheEntry3 = cacheEntry;
        cacheEntry3.velY += cacheEntry.accY;
    }

    public static void stepXY(final CacheEntry cacheEntry) {
        stepX(cacheEntry);
        stepY(cacheEntry);
    }

    public static void stepYFixed(final CacheEntry cacheEntry) {
        final int posZ = cacheEntry.posZ;
        final CacheEntry cacheEntry2 = cacheEntry;
        cacheEntry2.posZFixed += cacheEntry.velZ;
        cacheEntry.posZ = cacheEntry.posZFixed >> 16;
        snapToTileY(cacheEntry, posZ);
        final CacheEntry cacheEntry3 = cacheEntry;
        cacheEntry3.velZ += cacheEntry.accZ;
    }

    public static void setPosition(final CacheEntry cacheEntry, final int n, final int n2, final int n3) {
        setX(cacheEntry, n);
        setY(cacheEntry, n2);
        setYFixed(cacheEntry, n3);
    }

    public static void setX(final CacheEntry cacheEntry, final int n) {
        cacheEntry.posX = n;
        cacheEntry.posXFixed = n << 16;
    }

    public static void setY(final CacheEntry cacheEntry, final int n) {
        cacheEntry.posY = n;
        cacheEntry.posYFixed = n << 16;
    }

    public static void setYFixed(final CacheEntry cacheEntry, final int n) {
        cacheEntry.posZ = n;
        cacheEntry.posZFixed = n << 16;
    }

    public static void setPositionFixed(final CacheEntry cacheEntry, final int n, final int n2, final int n3) {
        setXFixed(cacheEntry, n);
        setYFixedFromPixels(cacheEntry, n2);
        setYFixedRaw(cacheEntry, n3);
    }

    /**
     * The fixed-point setters take raw 16.16 and derive pixels by shifting, which drops the
     * fraction toward negative infinity: -1 gives pixel -1.
     */
    public static void setXFixed(final CacheEntry cacheEntry, final int n) {
        cacheEntry.posXFixed = n;
        cacheEntry.posX = n >> 16;
    }

    public static void setYFixedFromPixels(final CacheEntry cacheEntry, final int n) {
        cacheEntry.posYFixed = n;
        cacheEntry.posY = n >> 16;
    }

    public static void setYFixedRaw(final CacheEntry cacheEntry, final int n) {
        cacheEntry.posZFixed = n;
        cacheEntry.posZ = n >> 16;
    }

    public static void snapToGrid(final CacheEntry cacheEntry) {
        // Java division truncates toward zero, so posX from -1 to -(lives - 1) still maps to
        // column 0 and passes the check. Only rows 0..5 exist.
        final int n = cacheEntry.posX / GameScreen.lives;
        final int n2 = cacheEntry.posZ / GameScreen.lives;
        if (n < 0 || n2 < 0) {
            return;
        }
        if (n >= GameScreen.mapColumns || n2 >= 6) {
            return;
        }
        setY(cacheEntry, GameScreen.groundY - GameScreen.layerData[n][n2][1]);
    }

    public static void setVelocityX(final CacheEntry cacheEntry, final int n) {
        // Takes whole pixels per tick and clears acceleration. setVelocityXOnly takes raw 16.16
        // instead.
        cacheEntry.velX = n << 16;
        cacheEntry.accX = 0;
    }

    public static void setVelocityY(final CacheEntry cacheEntry, final int n) {
        cacheEntry.velY = n << 16;
        cacheEntry.accY = 0;
    }

    public static void setMotion(final CacheEntry cacheEntry, final int velX, final int velY, final int velZ, final int accX, final int accY, final int accZ) {
        cacheEntry.velX = velX;
        cacheEntry.accX = accX;
        cacheEntry.velY = velY;
        cacheEntry.accY = accY;
        cacheEntry.velZ = velZ;
        cacheEntry.accZ = accZ;
    }

    public static void setMotionDefault(final CacheEntry cacheEntry, final int n, final int n2, final int n3, final int n4, final int n5) {
        setMotion(cacheEntry, n, n2, n3, n4, n5, 0);
    }

    public static void setVelocity(final CacheEntry cacheEntry, final int velX, final int accX) {
        cacheEntry.velX = velX;
        cacheEntry.accX = accX;
    }

    public static void setVelocityXOnly(final CacheEntry cacheEntry, final int velX) {
        cacheEntry.velX = velX;
        cacheEntry.accX = 0;
    }

    public static void setAccel(final CacheEntry cacheEntry, final int velY, final int accY) {
        cacheEntry.velY = velY;
        cacheEntry.accY = accY;
    }

    public static void setAccelY(final CacheEntry cacheEntry, final int velY) {
        cacheEntry.velY = velY;
        cacheEntry.accY = 0;
    }

    public static void setAccelYOnly(final CacheEntry cacheEntry, final int velZ) {
        cacheEntry.velZ = velZ;
        cacheEntry.accZ = 0;
    }
}
