import com.telrivia.fullscreen.game.GAMECANVAS;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the game's shared state as statics. Each screen handler takes the current entry, reads
 * heldBits and changes screens by passing a new key to effectLists.setEntryKey.
 */
public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener
{
    private static MIDlet midlet = null;
    private static byte[] buffer = new byte[0x44];
    public static Graphics graphics = null;
    private long lastTick = 0;
    public static long currentSoundHandle = -1;
    private static final int[] rowCounts={3,3,6};
    private static final int[] animSpeeds={4,4,1};
    public static int charWidth;
    public static int[] slots=new int[9];
    public static Image backgroundImage2;
    public static Image backdrop;
    public static Image hudImage;
    public static int cameraX;
    public static int lives;
    public static int tickCount;
    public static int cameraX2;
    public static int ammo;
    public static int bonusB;
    public static int flags;
    public static int bonusCounter;
    public static int score;
    public static int bonus2;
    public static int difficulty2;
    public static byte blinkCounter;
    public static byte continues;
    public static byte cardType;
    public static byte animFrame;
    public static int mode;
    public static boolean soundEnabled;
    public static KeyedEntryTable actionQueue;
    public static KeyedEntryTable effectLists;
    public static CacheEntry playerSprite;
    public static CacheEntry ballSprite;
    public static CacheEntry bossActor;
    private static CacheEntry[] actorList;
    public static int[][][][] animData;
    public static CacheEntry[] actors;
    public static int[] gameVars;
    public static int heldBits;
    public static int extraBits;
    public static int groundY;
    public static Font font;
    public static Font largeFont;
    private static int pauseTicks;
    private static String currentText;
    public static final int[][] buttonImageRegions;
    public static int[][] digitFrames;
    public static final int[] levelTimeLimits;
    public static int[][] paletteFrom;
    public static int[][] enemySpawnTable;
    public static int[][][] animationFrames;
    public static int[][] collisionTable;
    public static int[][] bestTimes;
    public static int[][] spawnTable;
    public static int[][] animTable2;
    public static int[][] speedTable2;
    public static int[][] blockMap;
    public static int[][] blockAttributes;
    public static int[][] gridTable;
    public static int[] groupMasks;
    public static int[][] cellFlags;
    public static String[] labels;
    private static final int[] menuSequence;
    private static final int[] limits;
    private static InputStream inputStream;
    private static DataInputStream dataStream;
    private static int handleAboutScreen(final CacheEntry entry)
    {
        // Both masks (0xA000 and 0x14000) just flip between page 0 and page 1, so either direction
        // works.
        if ((heldBits & 40960) != 0)
        {
            final CacheEntry cacheEntry = entry;
            cacheEntry.state ^= 1;
            entry.redraw = true;
        }
        if ((heldBits & 81920) != 0)
        {
            final CacheEntry cacheEntry2 = entry;
            cacheEntry2.state ^= 1;
            entry.redraw = true;
        }
        GameScreen.graphics.setFont(GameScreen.largeFont);
        final int n = (entry.state == 0) ? 104 : 111;
        if (entry.redraw)
        {
            entry.redraw = false;
            showMenu(2);
            setColor(16777215);
            for (int i = 0; i < 6; ++i)
            {
                final String s = labels[n + i];
                // On page 0, row 1 shows the version and row 2 is left blank.
                if (n != 104 || i != 1)
                {
                    if (n == 104 && i == 2)
                    {
                        continue;
                    }
                    drawTextAnchored(88, 74 + i * 18, s, 17);
                }
                else
                {
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, the same value passed to
                    // drawTextAnchored above.
                    GameScreen.graphics.drawString("v " + getAppVersion(), 88, 74 + i * 18, 17);
                }
            }
            drawLevelSelector(entry.state + 1, 2);
        }
        if ((heldBits & 524288) != 0x0)
        {
            entry.state = 3;
            entry.redraw = true;
            effectLists.setEntryKey(76, entry);
        }
        // Every handler clears heldBits and extraBits on exit, so a press is acted on in one frame
        // only.
        heldBits = 0;
        extraBits = 0;
        GameScreen.graphics.setFont(GameScreen.font);
        return 0;
    }
    /**
     * Greedy word wrap. The n3 labels from labels[n2] on flow into one paragraph, and a label
     * boundary does not break the line. Lines are at most 176 px wide in the current font, centred
     * at x 88, start at y n and are 18 px apart. Returns the number of lines drawn.
     */
    private static final int drawWrappedText(final int n, final int n2, final int n3)
    {
        final Font font = GameScreen.graphics.getFont();
        String s = "";
        int lineCount = 0;
        for (int i = 0; i < n3; ++i)
        {
            final String s5 = labels[n2 + i];
            final int length = s5.length();
            int beginIndex = 0;
            do
            {
                final int index = s5.indexOf(' ', beginIndex);
                final String s6 = s + ("".equals(s) ? "" : " ") + ((index > 0) ? s5.substring(beginIndex, index) : s5.substring(beginIndex));
                final boolean b = font.stringWidth(s6) > 176;
                // This is true only for the last word of the last label when it still fits. It
                // flushes the line with that word included.
                final boolean b2 = index < 0 && i + 1 == n3 && !b;
                if (!b && !b2)
                {
                    s = s6;
                    beginIndex = ((index >= 0) ? (index + 1) : length);
                }
                else
                {
                    // On overflow the pending line is drawn without the new word. beginIndex is
                    // not advanced, so that word starts the next line.
                    drawTextAnchored(88, n + lineCount * 18, b2 ? s6 : s, 17);
                    s = "";
                    ++lineCount;
                    if (b2)
                    {
                        break;
                    }
                }
            }
            while (beginIndex < length);
        }
        return lineCount;
    }
    private static int enterMenuScreen(final CacheEntry entry)
    {
        entry.state = 0;
        entry.subState = 0;
        entry.redraw = true;
        getImage(8, false);
        effectLists.setEntryKey(96, entry);
        return 0;
    }
    private static int handleMainMenu(final CacheEntry entry)
    {
        if (entry.redraw)
        {
            entry.redraw = false;
            clearScreen(0);
            getImage(8, false);
            showMenu(((entry.state == 0) ? 1 : 0) + 1);
        }
        // i is the fixed left x of the labels. The value column starts one character left of
        // centre, and rows run at y 92 to 164.
        for (int i = 88 - 5 * charWidth, j = 0; j < 5; ++j)
        {
            // Only when state is not 0 is the subState row highlighted red.
            if (entry.state == 0 || entry.subState != j)
            {
                setColor(16776960);
            }
            else
            {
                setColor(16711680);
            }
            final int n = 74 + (j + 1) * 18;
            drawText(i, n, labels[187 + j]);
            drawNumber(88 - charWidth, n, gameVars[10 + j]);
        }
        drawOverlayBorders(0, 0, 176, 208);
        if ((heldBits & 524288) != 0x0 && entry.state == 0)
        {
            entry.state = 4;
            entry.redraw = true;
            effectLists.setEntryKey(76, entry);
        }
        if (((heldBits & 262144) != 0x0 || (heldBits & 131072) != 0x0) && entry.state == 1)
        {
            entry.state = 0;
            entry.subState = 0;
            entry.phase = 0;
            effectLists.setEntryKey(71, entry);
            bonusCounter = 10;
        }
        heldBits = 0;
        extraBits = 0;
        return 0;
    }
    private static int handleLevelIntro(final CacheEntry entry)
    {
        clearPending();
        recordInput(heldBits);
        updateInputCode();
        actionQueue.removeUnused();
        refreshActors();
        clampHorizontal(playerSprite);
        updateActorSprite(2, playerSprite);
        resolveCollisions();
        clearScreen(0);
        // subState 0 to 5 start at labels[39 + 5·subState], for example 5 → 64. subState 6 starts
        // at 39 + 29 = 68 rather than 69.
        int n = 5 * entry.subState;
        if (entry.subState > 5)
        {
            --n;
        }
        setColor(16777215);
        for (int i = 0; i < 4; ++i)
        {
            drawText(18, 18 * (i + 2), labels[39 + n + i]);
        }
        drawSprites(0);
        drawMenuButtons(34);
        drawOverlayBorders(0, 0, 176, 208);
        updateScore();
        // Energy is reset every frame, so damage taken on this screen never accumulates.
        playerSprite.energy = 30000;
        if ((heldBits & 524288) != 0x0)
        {
            actionQueue.clearAll();
            entry.phase = 2;
            effectLists.setEntryKey(90, entry);
        }
        else if ((heldBits & 131072) != 0x0 || (heldBits & 262144) != 0x0)
        {
            // The pages cycle from 0 to 6 and back to 0.
            if (++entry.subState > 6)
            {
                entry.subState = 0;
            }
        }
        heldBits = 0;
        extraBits = 0;
        return 0;
    }
    private static int startNewGame(final CacheEntry entry)
    {
        flags = 0;
        score = 0;
        bonus2 = 0;
        loadLevel(1);
        difficulty2 = 0;
        animFrame = 0;
        bonusCounter = levelTimeLimits[gameVars[5]];
        clearPending();
        actionQueue.clearAll();
        resetLayout();
        lives = 10;
        tickCount = 0;
        cameraX = 0;
        cameraX2 = 0;
        ammo = 0;
        bonusB = 0;
        playerSprite = actionQueue.insert(1, 0);
        playerSprite.kind = 0;
        playerSprite.animation = 0;
        // Positions are 16.16 fixed point: 1310720 = 20 << 16 matches x = 20, and 655360 = 10 <<
        // 16 matches z = 10. Keep the fixed and integer fields in step.
        playerSprite.xFixed = 1310720;
        playerSprite.yFixed = groundY << 16;
        playerSprite.zFixed = 655360;
        playerSprite.x = 20;
        playerSprite.y = groundY;
        playerSprite.z = 10;
        playerSprite.target = -1;
        playerSprite.side = 0;
        playerSprite.energy = 30000;
        playerSprite.controlMode = 0;
        ballSprite = actionQueue.insert(36, 1);
        ballSprite.kind = 1;
        ballSprite.counter = 0;
        bossActor = actionQueue.insert(37, 3);
        bossActor.kind = 2;
        bossActor.counter = 0;
        final CacheEntry p = actionQueue.insert(1, 2);
        p.kind = 0;
        p.animation = 0;
        // 7864320 = 120 << 16, matching x = 120.
        p.xFixed = 7864320;
        p.yFixed = groundY << 16;
        p.zFixed = 655360;
        p.x = 120;
        p.y = groundY;
        p.z = 10;
        p.target = -1;
        p.attributes = 32;
        p.autoControl = 1;
        p.side = 1;
        p.energy = 30000;
        p.link = null;
        p.controlMode = 1;
        // The four type-41 entries follow the same pattern, for example 3276800 = 50 << 16 and
        // 1310720 = 20 << 16 here.
        final CacheEntry p2 = actionQueue.insert(41, 4);
        p2.kind = 0;
        p2.animation = -1;
        p2.xFixed = 3276800;
        p2.yFixed = groundY << 16;
        p2.zFixed = 1310720;
        p2.x = 50;
        p2.y = groundY;
        p2.z = 20;
        p2.target = -1;
        p2.side = 2;
        p2.controlMode = 8;
        p2.variant = 2;
        final CacheEntry p3 = actionQueue.insert(41, 4);
        p3.kind = 0;
        p3.animation = -1;
        p3.xFixed = 5898240;
        p3.yFixed = groundY << 16;
        p3.zFixed = 1638400;
        p3.x = 90;
        p3.y = groundY;
        p3.z = 25;
        p3.target = -1;
        p3.state = 6;
        p3.side = 2;
        p3.controlMode = 8;
        p3.variant = 3;
        final CacheEntry p4 = actionQueue.insert(41, 4);
        p4.kind = 0;
        p4.animation = -1;
        p4.xFixed = 4587520;
        p4.yFixed = groundY << 16;
        p4.zFixed = 327680;
        p4.x = 70;
        p4.y = groundY;
        p4.z = 5;
        p4.target = -1;
        p4.side = 2;
        p4.controlMode = 8;
        p4.variant = 0;
        final CacheEntry p5 = actionQueue.insert(41, 4);
        p5.kind = 0;
        p5.animation = -1;
        p5.xFixed = 7208960;
        p5.yFixed = groundY << 16;
        p5.zFixed = 327680;
        p5.x = 110;
        p5.y = groundY;
        p5.z = 5;
        p5.target = -1;
        p5.side = 2;
        p5.controlMode = 8;
        p5.variant = 1;
        flags = 0;
        entry.state = 0;
        entry.subState = 0;
        entry.phase = 0;
        effectLists.setEntryKey(93, entry);
        // Running the intro handler now draws its first frame in this same call.
        handleLevelIntro(entry);
        return 0;
    }
    private static int loadNextAsset(final CacheEntry entry)
    {
        boolean b = false;
        switch (entry.state)
        {
            // State 8 is reached only after steps 0 to 7 succeed. The increment below still runs
            // after this reset, so the handler under key 91 starts with state 1, not 0.
            case 8:
            {
                entry.state = 0;
                entry.subState = 0;
                effectLists.setEntryKey(91, entry);
                bonusCounter = levelTimeLimits[gameVars[5]];
                break;
            }
            case 0:
            {
                bonusCounter = 10;
                break;
            }
            case 2:
            {
                b = (null == loadDualImage(0, 14, -1));
                break;
            }
            case 3:
            {
                b = (null == loadDualImage(1, 19, -1));
                break;
            }
            case 4:
            {
                b = (null == loadDualImage(8, 13, -1));
                break;
            }
            case 5:
            {
                b = (null == loadDualImage(7, 12, -1));
                break;
            }
            // These steps load nothing but still advance the progress bar.
            case 1:
            case 6:
            case 7:
            {
                break;
            }
            default:
            {
                b = true;
                break;
            }
        }
        if (b)
        {
            // On failure state is not advanced.
            showMessage(entry, "LOAD ERROR 7");
        }
        else
        {
            // One step per call, with the bar drawn out of 8.
            drawProgressBar(entry.state, 8);
            ++entry.state;
        }
        return 0;
    }
    private static int enterTitleScreen(final CacheEntry entry)
    {
        entry.state = 0;
        entry.redraw = true;
        getImage(7, false);
        effectLists.setEntryKey(98, entry);
        // Drawing the select screen immediately avoids a blank frame after the switch.
        handleCharacterSelect(entry);
        return 0;
    }
    private static int handleCharacterSelect(final CacheEntry entry)
    {
        if ((heldBits & 32768) != 0x0 || (heldBits & 65536) != 0x0)
        {
            final CacheEntry cacheEntry = entry;
            cacheEntry.state ^= 1;
        }
        if (entry.redraw)
        {
            entry.redraw = false;
            showTitle();
            setColor(16777215);
            currentText = labels[91];
            drawTextAnchored(88, 74, currentText, 17);
        }
        // The two square buttons of width n share 176 px with three equal gaps. For n = 40 the gap
        // is 32, and the buttons sit at x 32 and x 104.
        final int n = GameScreen.buttonImageRegions[0][2];
        final int n2 = (176 - 2 * n) / 3;
        final int n3 = 104;
        setColor((entry.state == 0) ? 16711680 : 8355711);
        // The selected button gets a red frame 1 px wider on each side; the other gets grey.
        fillRectangle(n2 - 1, n3 - 1, n + 2, n + 2);
        drawSprite(GameScreen.backgroundImage2, n2, n3, GameScreen.buttonImageRegions[0]);
        setColor((entry.state == 0) ? 8355711 : 16711680);
        fillRectangle(n2 + n + n2 - 1, n3 - 1, n + 2, n + 2);
        drawSprite(GameScreen.backgroundImage2, n2 + n + n2, n3, GameScreen.buttonImageRegions[1]);
        setColor((entry.state == 0) ? 16777215 : 8355711);
        currentText = "BILLY";
        drawTextAnchored(n2 + (n >> 1), n3 + n + 18, currentText, 17);
        setColor((entry.state == 0) ? 8355711 : 16777215);
        currentText = "JIMMY";
        drawTextAnchored(n2 + n + n2 + (n >> 1), n3 + n + 18, currentText, 17);
        drawOverlayBorders(0, 0, 176, 208);
        if ((heldBits & 131072) != 0x0 || (heldBits & 262144) != 0x0)
        {
            stopAllPlayers();
            blinkCounter = 2;
            continues = 2;
            difficulty2 = 0;
            // Stores 0 for the left button and 1 for the right.
            cardType = (byte)entry.state;
            prepareSave();
            effectLists.setEntryKey(66, entry);
        }
        else if ((heldBits & 524288) != 0x0)
        {
            if (gameVars[6] == 0)
            {
                effectLists.setEntryKey(75, entry);
            }
            else
            {
                effectLists.setEntryKey(82, entry);
            }
        }
        heldBits = 0;
        extraBits = 0;
        return 0;
    }
    private static int handleHelpScreen(final CacheEntry entry)
    {
        if (entry.redraw)
        {
            showMenu(2);
            setColor(16777215);
            for (int i = 0; i < 6; ++i)
            {
                drawTextAnchored(88, 74 + i * 18, labels[31 + i], 17);
            }
        }
        drawOverlayBorders(0, 0, 176, 208);
        if ((heldBits & 524288) != 0x0)
        {
            entry.state = 1;
            entry.redraw = true;
            effectLists.setEntryKey(90, entry);
        }
        heldBits = 0;
        extraBits = 0;
        return 0;
    }
    private static int handleOptionsMenu(final CacheEntry entry)
    {
        if ((heldBits & 40960) != 0x0)
        {
            // state wraps within 0 to 4 in both directions.
            if (--entry.state < 0)
            {
                entry.state = 4;
            }
            entry.redraw = true;
        }
        if ((heldBits & 81920) != 0x0)
        {
            if (++entry.state >= 5)
            {
                entry.state = 0;
            }
            entry.redraw = true;
        }
        if (entry.redraw)
        {
            showMenu(2);
            setColor(16776960);
            final int n = (entry.state < 7) ? 0 : 1;
            drawTextAnchored(88, 74, labels[137 + n], 17);
            setColor(16777215);
            for (int i = 0; i < 5; ++i)
            {
                // Pages are spaced 6 labels apart but show 5, so page 4 reads labels[167] to
                // labels[171].
                drawTextAnchored(88, 74 + (i + 1) * 18, labels[143 + 6 * entry.state + i], 17);
            }
            drawLevelSelector(entry.state + 1, 5);
        }
        drawOverlayBorders(0, 0, 176, 208);
        if ((heldBits & 524288) != 0x0)
        {
            entry.state = 0;
            entry.redraw = true;
            effectLists.setEntryKey(90, entry);
        }
        heldBits = 0;
        extraBits = 0;
        return 0;
    }
    private static int enterOptionsMenu(final CacheEntry entry)
    {
        entry.state = 0;
        entry.subState = 0;
        entry.redraw = true;
        effectLists.setEntryKey(100, entry);
        handleOptionsMenu(entry);
        return 0;
    }
    private static int startLevelSetup(final CacheEntry entry)
    {
        bonusCounter = levelTimeLimits[gameVars[5]];
        clearPending();
        actionQueue.clearAll();
        resetLayout();
        lives = 10;
        tickCount = 0;
        cameraX2 = 0;
        ammo = 0;
        bonusB = 0;
        playerSprite = actionQueue.insert(49, 0);
        final CacheEntry player = GameScreen.playerSprite;
        player.kind = 0;
        player.animation = 51;
        player.x = 68;
        player.y = 166;
        player.xFixed = player.x << 16;
        player.yFixed = player.y << 16;
        player.target = -1;
        player.side = 0;
        player.energy = 30000;
        player.controlMode = 0;
        final CacheEntry p = actionQueue.insert(49, 0);
        p.kind = 0;
        p.animation = 51;
        p.x = 108;
        p.y = 166;
        p.xFixed = p.x << 16;
        p.yFixed = p.y << 16;
        p.target = -1;
        p.attributes = 32;
        p.autoControl = 1;
        p.side = 1;
        p.energy = 30000;
        p.controlMode = 0;
        playTrack(6, false);
        entry.state = 0;
        entry.subState = 0;
        entry.phase = 0;
        entry.redraw = true;
        effectLists.setEntryKey(103, entry);
        handleStoryScroll(entry);
        return 0;
    }
    private static int loadLevelStep(final CacheEntry entry)
    {
        boolean b = false;
        switch (entry.state)
        {
            // Same as the loader above: after this reset the increment still runs, so handler 101
            // starts with state 1.
            case 3:
            {
                entry.state = 0;
                entry.subState = 0;
                effectLists.setEntryKey(101, entry);
                bonusCounter = levelTimeLimits[gameVars[5]];
                break;
            }
            case 0:
            {
                bonusCounter = 10;
                break;
            }
            case 1:
            {
                b = (null == getImage(8, false));
                break;
            }
            case 2:
            {
                b = null == loadDualImage(0, 14, -1);
                break;
            }
            default:
            {
                b = true;
                break;
            }
        }
        if (b)
        {
            showMessage(entry, "LOAD ERROR 8");
        }
        else
        {
            // The bar is drawn out of 11 although only states 0 to 3 exist here.
            drawProgressBar(entry.state, 11);
            ++entry.state;
        }
        return 0;
    }
    private static int handleStoryScroll(final CacheEntry entry)
    {
        clearPending();
        if (entry.redraw)
        {
            entry.redraw = false;
            resetClip();
            clearScreen(0);
        }
        // subState 0 to 2 are text pages; subState 3 is the closing scene.
        if (entry.subState < 3)
        {
            // fade the text page in, hold it, then fade it out
            if (entry.state < 3)
            {
                // state 0, 1 and 2 give 0x3F3F3F, 0x7F7F7F and 0xBFBFBF.
                setColor(4144959 + entry.state * 4210752);
            }
            else if (entry.state < 21)
            {
                setColor(16777215);
            }
            else if (entry.state < 24)
            {
                // state 21, 22 and 23 give 0xBFBFBF, 0x7F7F7F and 0x3F3F3F.
                setColor(16777215 - (entry.state - 20) * 4210752);
                if (entry.state == 23)
                {
                    // The next frame starts with a clear, which wipes the faded text before the
                    // blank pause.
                    entry.redraw = true;
                }
            }
            // The test uses the value before the increment, so text is drawn for states 0 to 23.
            // States 24 to 28 stay blank, and after 28 the next page begins. A page runs about 30
            // frames.
            if (entry.state++ < 24)
            {
                for (int i = 0; i < 5; ++i)
                {
                    drawTextAnchored(88, 74 + i * 18, labels[119 + entry.subState * 5 + i], 17);
                }
            }
            else if (entry.state > 28)
            {
                entry.state = 0;
                ++entry.subState;
            }
        }
        else
        {
            entry.redraw = false;
            actionQueue.removeUnused();
            drawOverlayBorders(0, 50, 176, 143);
            clearScreen(0);
            drawSprites(0);
            if (entry.state >= 5 && entry.state >= 15)
            {
                setColor(16777215);
                drawTextAnchored(88, 20, labels[178], 17);
                drawTextAnchored(88, 40, labels[179], 17);
            }
            if (entry.state > 50)
            {
                // After 50 frames of the closing scene this fakes the same key bit as a press, so
                // the scene ends on its own.
                heldBits |= 0x20000;
            }
            ++entry.state;
        }
        // 0x20000 is the 131072 bit the other handlers treat as confirm.
        if ((heldBits & 0x20000) != 0x0)
        {
            if (entry.subState < 3)
            {
                entry.redraw = true;
                ++entry.subState;
                // A skipped page restarts at state 3, which is already full white, so the next
                // page has no fade-in.
                entry.state = 3;
            }
            else if (entry.subState >= 3 && entry.state > 15)
            {
                stopAllPlayers();
                closeAllPlayers();
                actionQueue.clearAll();
                entry.state = 0;
                entry.subState = 0;
                entry.phase = 0;
                // Clearing gameVars[6] before saving makes handleContinue and the character select
                // take their gameVars[6] == 0 branches.
                gameVars[6] = 0;
                saveData();
                effectLists.setEntryKey(80, entry);
            }
        }
        heldBits = 0;
        extraBits = 0;
        return 0;
    }
    private static int handleInfoScreen(final CacheEntry entry)
    {
        if (entry.redraw)
        {
            entry.redraw = false;
            showMenu(2);
        }
        drawOverlayBorders(0, 0, 176, 208);
        if ((heldBits & 524288) != 0x0)
        {
            entry.state = 3;
            entry.redraw = true;
            effectLists.setEntryKey(90, entry);
        }
        heldBits = 0;
        extraBits = 0;
        return 0;
    }
    private static int enterInfoScreen(final CacheEntry entry)
    {
        entry.state = 0;
        entry.subState = 0;
        entry.redraw = true;
        effectLists.setEntryKey(105, entry);
        handleInfoScreen(entry);
        return 0;
    }
    private static int handleContinue(final CacheEntry entry)
    {
        if (gameVars[6] == 0)
        {
            return enterTitleScreen(entry);
        }
        return openOptionsMenu(entry);
    }
    /**
     * Returns n limited to [n2, n3]. If n2 > n3, the result is always n3.
     */
    public static int clamp(final int n, final int n2, final int n3)
    {
        return Math.min(Math.max(n2, n), n3);
    }
    private static final void loadMapData(final int n)
    {
        // Only the argument -1 loads anything; any other value returns at once.
        if(n!=-1)
            return;
        // Any exception ends loading silently. Fields not yet reached keep their previous values.
        try{
            // The absolute path is looked up from the root of the application's resources.
            inputStream=Class.forName("java.lang.Object").getResourceAsStream("/stmaps");
            dataStream=new DataInputStream(inputStream);
            // Each call consumes the next record of the stream, so these reads must stay in
            // exactly this order, each with the type code its record was written with.
            TileScroller.level1TileMap=(short[])readMapResource(0);
            TileScroller.level2TileMap=(short[])readMapResource(0);
            TileScroller.level3TileMap=(short[])readMapResource(0);
            GameScreen.paletteFrom=(int[][])readMapResource(5);
            GameScreen.enemySpawnTable=(int[][])readMapResource(5);
            GameScreen.digitFrames=(int[][])readMapResource(7);
            GameScreen.animationFrames=new int[2][][];
            GameScreen.animationFrames[0]=(int[][])readMapResource(5);
            GameScreen.animationFrames[1]=(int[][])readMapResource(5);
            GameScreen.collisionTable=(int[][])readMapResource(6);
            GameScreen.bestTimes=(int[][])readMapResource(6);
            GameScreen.spawnTable=(int[][])readMapResource(7);
            GameScreen.animTable2=(int[][])readMapResource(6);
            GameScreen.speedTable2=(int[][])readMapResource(5);
            GameScreen.blockMap=(int[][])readMapResource(7);
            GameScreen.blockAttributes=(int[][])readMapResource(6);
            GameScreen.gridTable=(int[][])readMapResource(7);
            GameScreen.groupMasks=(int[])readMapResource(2);
            GameScreen.cellFlags=(int[][])readMapResource(7);
            TileScroller.level1Offsets=(int[][])readMapResource(6);
            TileScroller.level2Offsets=(int[][])readMapResource(6);
            TileScroller.level3Offsets=(int[][])readMapResource(6);
            TileScroller.level1Tiles=(int[][][])readMapResource(8);
            TileScroller.level2Tiles=(int[][][])readMapResource(8);
            TileScroller.level3Tiles=(int[][][])readMapResource(8);
            dataStream.close();
        }catch(Exception e){}
    }
    // Type codes: 0 short[]; 2/4 int[] of bytes/ints; 5/6/7 int[][] of ints/shorts/bytes;
    // 8 int[][][] of packed byte pairs, a negative count refers back to an earlier entry.
    private static final Object readMapResource(final int n)
    {
        // The result is assigned only after a whole array is read. An IOException part-way through
        // therefore returns null, never a partial array.
        Object o = null;
        try
        {
            switch (n)
            {
                case 0:
                {
                    // The length is a signed short, so at most 32767 elements.
                    final short n2 = dataStream.readShort();
                    final short[] array2 = new short[n2];
                    for (int n3 = 0; n3 < n2; ++n3)
                    {
                        array2[n3] = dataStream.readShort();
                    }
                    o = array2;
                    break;
                }
                case 2:
                case 4:
                {
                    final short n4 = dataStream.readShort();
                    final int[] array3 = new int[n4];
                    for (int n5 = 0; n5 < n4; ++n5)
                    {
                        array3[n5] = ((n == 4) ? dataStream.readInt() : dataStream.readByte());
                    }
                    o = array3;
                    break;
                }
                case 5:
                case 6:
                case 7:
                {
                    // Outer and inner counts are signed bytes, so each is at most 127. A negative
                    // count throws NegativeArraySizeException, which this method's IOException
                    // catch does not handle.
                    final byte b = dataStream.readByte();
                    final int[][] array4 = new int[b][];
                    for (int i = 0; i < b; ++i)
                    {
                        final int[] array5 = new int[dataStream.readByte()];
                        for (int j = 0; j < array5.length; ++j)
                        {
                            array5[j] = ((n == 5) ? dataStream.readInt() : ((n == 7) ? ((int)dataStream.readByte()) : dataStream.readShort()));
                        }
                        array4[i] = array5;
                    }
                    o = array4;
                    break;
                }
                case 8:
                {
                    // Each type-8 entry starts with one signed byte. A negative byte b refers back
                    // to entry -b-1, so -1 reuses entry 0. A non-negative byte starts a new 6×2
                    // table.
                    final int[][][] array6 = new int[dataStream.readByte()][][];
                    for (int k = 0; k < array6.length; ++k)
                    {
                        byte b2 = dataStream.readByte();
                        if (b2 < 0)
                        {
                            // The earlier array is shared, not copied, so a change through either
                            // index shows in both. A back reference must point to an index already
                            // filled, or the entry is set to null.
                            array6[k] = array6[-b2 - 1];
                        }
                        else
                        {
                            final int[][] array7 = new int[6][2];
                            array6[k] = array7;
                            for (int l = 0; l < array7.length; ++l)
                            {
                                // The byte read before this loop is pair 0, so each new table
                                // reads only five more bytes.
                                if (l != 0)
                                {
                                    b2 = dataStream.readByte();
                                }
                                // The high bits (b2 >> 3) index menuSequence and the low three
                                // bits index limits. For example, byte 0x1A gives menuSequence[3]
                                // and limits[2].
                                array7[l][0] = GameScreen.menuSequence[b2 >> 3];
                                array7[l][1] = GameScreen.limits[b2 & 0x7];
                            }
                        }
                    }
                    o = array6;
                    break;
                }
                default:
                    break;
            }
        }
        catch (IOException ex)
        {}
        return o;
    }
}
