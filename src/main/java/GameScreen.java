import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener {
    private static MIDlet midlet = null;
    private static Display display = null;
    /**
     * Holds one save record: 17 gameVars of 4 bytes each.
     */
    private static byte[] buffer = new byte[68];
    /**
     * Shared by every remapped load, so only one such load may run at a time.
     */
    private static byte[] imageBuffer = new byte[20480];
    public static Graphics graphics = null;
    private static int[] scratch;
    private long lastTick = 0L;
    public static long currentSoundHandle = -1L;
    private int phase = 0;
    private static final int[] rowCounts = new int[] { 3, 3, 6 };
    private static final int[] animSpeeds = new int[] { 4, 4, 1 };
    private static final int[] animIndexes = new int[] { 0, 1, 2 };
    private static final int[] xOffsets = new int[] { 98, 91, 86, 78, 64, 32, 21, 13, 98, 82 };
    private static final int[] offsetTable = new int[] { 92, 84, 90, 86, 92, 58, 64, 54, 48, -12 };
    public static final String[] digitLabels = new String[] { 
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" 
    };
    public static int charWidth;
    public static TileScroller heldItem = null;
    public static Image[][] frames = new Image[9][2];
    public static int[] slots = new int[9];
    public static Image backgroundImage;
    public static Image backgroundImage2;
    public static Image titleImage;
    public static Image backdrop;
    public static Image spriteSheet;
    public static Image hudImage;
    public static int cameraX;
    public static int cameraOffset;
    public static int mapColumns;
    public static int layoutHeightUnit;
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
    public static int comboCount;
    public static int bonusCount;
    public static int difficulty2;
    public static byte blinkCounter;
    public static byte bgmByte;
    public static byte continues;
    public static byte cardType;
    public static byte animFrame;
    public static int comboCount2;
    public static int comboTimer;
    public static int mode;
    public static int lastKey;
    public static boolean soundEnabled;
    public static KeyedEntryTable actionQueue;
    public static KeyedEntryTable effectLists;
    public static CacheEntry playerSprite;
    public static CacheEntry ballSprite;
    public static CacheEntry bossActor;
    public static CacheEntry gameState;
    private static int[] actorCounts;
    private static CacheEntry[][] actorGrid;
    public static int actorListCount;
    private static CacheEntry[] actorList;
    public static int effectListCount;
    private static CacheEntry[] effectList;
    private static int[][] scriptOffsets;
    private static int[][] deltaTables;
    private static int[][][] frameData;
    public static int[][][][] animData;
    private static int[][][] layerData;
    private static int[][] collisionMap;
    private static int[][] eventTable;
    public static int activeCount;
    public static CacheEntry[] actors;
    public static int[] actorTypes;
    public static int[] actorStates;
    public static int[] gameVars;
    public static int gearB;
    public static int heldBits;
    public static int extraBits;
    public static int[] inputHistory;
    public static int countA;
    public static int animationPhase;
    private static boolean crcReady;
    private static int[] crcTable;
    public static final String[] imagePaths;
    public static final boolean[] imageLoaded;
    private static boolean drawing;
    private static int animTick;
    private static int bannerY;
    private static byte[] dataBytes;
    private static int pendingFlags;
    private static Player[] players;
    private static int[] playerIds;
    private static int[] playerLoops;
    private static int[] pendingTracks;
    private static boolean[] pendingLoops;
    private static boolean[] pendingRestarts;
    private static int[] playerOrder;
    private static long playerStopTime;
    private static final int[] playerSlots;
    private static final int[] playerSlotsAlt;
    private static int currentTrack;
    private static boolean hasMessage;
    private static volatile boolean running;
    public static int groundY;
    public static int baseY;
    public static int bonusTimer;
    public static int cursor;
    public static int lineHeight;
    public static int difficulty;
    private static int lastTrack;
    public static Font font;
    public static Font largeFont;
    private static InputStream[] resourceStreams;
    private static boolean frameLimited;
    private static boolean paused;
    private static int pauseTicks;
    private static boolean busy;
    private static int frameCounter;
    public static Random random;
    public static GameScreen instance;
    private static String currentText;
    private static String emptyString2;
    private static final String separator;
    private static final int[] itemSizes;
    private static final int[] enemySizes;
    private static long lastFrameMillis;
    private static final int[] optionLabelIds;
    public static final int[] startX;
    public static final int[] imageSize;
    public static final String[] resourcePaths;
    public static final String[] mimeTypes;
    public static final int[] tileTypes;
    public static final int[][] stageSizes;
    public static final int[][] bossLayout;
    public static final int[][] bossLayout2;
    public static final int[][] buttonImageRegions;
    public static int[][] digitFrames;
    public static final int[][] comboPatterns;
    public static final int[] levelTimeLimits;
    public static int[][] paletteFrom;
    public static int[][] enemySpawnTable;
    public static final int[] jumpSpeeds;
    public static final int[] speedTable;
    public static int[][][] animationFrames;
    public static final int[][] attackFrames;
    public static final int[] bumpTable;
    public static final byte[] animTable;
    public static int[][] collisionTable;
    public static int[][] bestTimes;
    public static int[][] spawnTable;
    public static int[][] animTable2;
    public static final int[] yOffsets;
    public static int[][] speedTable2;
    public static int[][] blockMap;
    public static int[][] blockAttributes;
    public static int[][] gridTable;
    public static int[] groupMasks;
    public static final int[] bodyBox;
    public static int[][] cellFlags;
    public static final int[] maxBars;
    public static final String[] languageNames;
    public static final String[] saveMessages;
    public static String[] labels;
    private static final int[] menuSequence;
    private static final int[] limits;
    private static InputStream inputStream;
    private static DataInputStream dataStream;

    static {
        int i;
        for (i = 0; i < 9; ++i) {
            // -2 matches no resourceOffset, not even -1 (plain load), so the first loadDualImage
            // call for a slot always loads.
            slots[i] = -2;
        }
        backgroundImage = null;
        backgroundImage2 = null;
        titleImage = null;
        backdrop = null;
        spriteSheet = null;
        hudImage = null;
        flags = 8;
        mode = 1;
        lastKey = 6;
        soundEnabled = false;
        actionQueue = null;
        effectLists = null;
        playerSprite = null;
        ballSprite = null;
        bossActor = null;
        gameState = null;
        actorCounts = new int[16];
        actorGrid = new CacheEntry[4][16];
        actorList = new CacheEntry[16];
        effectList = new CacheEntry[16];
        scriptOffsets = new int[9][];
        deltaTables = new int[9][];
        frameData = new int[9][][];
        animData = new int[9][4][][];
        actors = new CacheEntry[16];
        actorTypes = new int[16];
        actorStates = new int[16];
        gameVars = new int[17];
        inputHistory = new int[16];
        crcReady = false;
        crcTable = new int[256];
        imagePaths = new String[] {
            "/st1.png", "/st2.png", "/st3.png", "/spl.png",
            "/", "/wl3.png", "/scr.png", "/fce.png",
            "/lgo.png", "/ovr.png", "/lgo.png", "/csr.png",
            "/efx.png", "/itm.png", "/bil.png", "/wil.png",
            "/abo.png", "/bur.png", "/lin.png", "/zak.png", 
            ""
        };
        // Sized from imagePaths, so every path index has a flag.
        imageLoaded = new boolean[imagePaths.length];
        drawing = false;
        animTick = 0;
        bannerY = 0;
        players = new Player[6];
        playerIds = new int[6];
        playerLoops = new int[6];
        pendingTracks = new int[6];
        pendingLoops = new boolean[6];
        pendingRestarts = new boolean[6];
        playerOrder = new int[6];
        for (i = 0; i < 6; ++i) {
            players[i] = null;
            playerIds[i] = -1;
            pendingTracks[i] = -1;
            pendingLoops[i] = false;
            pendingRestarts[i] = false;
            playerLoops[i] = 0;
            // Starts as the identity order 0 to 5.
            playerOrder[i] = i;
        }
        playerStopTime = -1L;
        playerSlots = new int[] { 0, 1, 2, 3, 4, 5 };
        playerSlotsAlt = new int[] { 6, 7, 8, 9, 10, 11 };
        currentTrack = -1;
        running = true;
        bonusTimer = -1;
        pauseTicks = 0;
        frameCounter = 0;
        random = new Random();
        difficulty = 0;
        instance = null;
        currentText = new String();
        emptyString2 = new String();
        separator = new String(" : ");
        itemSizes = new int[] { 106, 85, 89, 94, 95, 107 };
        enemySizes = new int[] { 99, 88, 92 };
        optionLabelIds = new int[] { 0, 4, 5, 1, 2, 3 };
        startX = new int[] { 0, 59, 49, 22, 0, 0 };
        imageSize = new int[] { 0, 0, 125, 58, 0, 0 };
        resourcePaths = new String[] {
            "/hit_p.wav", "/hit_k.wav", "/special.wav", "/drumcan.wav",
            "/muti.amr", "/toge.wav", "/title.mid", "/st1.mid",
            "/st2.mid", "/st3.mid", "/boss.mid", "/clear.mid"
        };
        mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr" };
        tileTypes = new int[] { 1, 1, 1, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0 };
        stageSizes = new int[][] { 
            { 0, 0, 176, 127, 0, 0 }, 
            { 0, 0, 80, 112, 40, 56 }, 
            { 0, 0, 80, 112, 40, 0 }, 
            { 0, 0, 64, 32, 0, 0 } 
        };
        bossLayout = new int[][] { { 0, 0, 108, 15, 54, 7 } };
        bossLayout2 = new int[][] { { 0, 0, 18, 19, 0, 0 } };
        buttonImageRegions = new int[][] { 
            { 0, 0, 23, 23, 0, 0 }, 
            { 23, 0, 23, 23, 0, 0 }, 
            { 0, 23, 23, 23, 0, 0 }, 
            { 23, 23, 23, 23, 0, 0 } 
        };
        comboPatterns = new int[][] { 
            { 8192, 8, 4, 1, 4, Integer.MIN_VALUE, 0 }, 
            { 512, 4, 32768, 32768, Integer.MIN_VALUE, 0, 0 }, 
            { 256, 4, 65536, 65536, Integer.MIN_VALUE, 0, 0 } 
        };
        levelTimeLimits = new int[] { 120, 100, 60 };
        jumpSpeeds = new int[] { 95, 65 };
        speedTable = new int[] { 50, 35 };
        attackFrames = new int[][] { { 7, 5, 2 }, { 8, 6, 4 } };
        bumpTable = new int[] { 3000, 5000, 10000 };
        animTable = new byte[] { 0, 3, 4 };
        yOffsets = new int[] { 0, 8, 17, 26 };
        bodyBox = new int[] { -12, -4, 24, 8 };
        maxBars = new int[] { 50, 15, 50, 15, 70, 100 };
        languageNames = new String[] { "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol" };
        saveMessages = new String[] { 
            "Saved data will be lost.", 
            "Pas de sauvegarde.", 
            "Nessun dato sar\u00e0 salvato.", 
            "Daten werden nicht gespeichert.", 
            "No podr\u00e1s guardar datos." 
        };
        menuSequence = new int[] { 0, 1, 4, 5 };
        limits = new int[] { 0, 70, 9999, -100, 15, 35, -10 };
        inputStream = null;
        dataStream = null;
        loadMapData(-1);
    }

    public static boolean loadLevel(int level) {
        // resetLayout must run first, because it sets frameCounter2, which is passed to
        // TileScroller.
        resetLayout();
        // Level 1 maps to image index 0, so levels 1 to 3 use the first three stage images.
        titleImage = getImage(level - 1, true);
        heldItem = new TileScroller(level, 176, frameCounter2, titleImage);
        layerData = heldItem.levelTiles;
        collisionMap = heldItem.levelBounds;
        eventTable = heldItem.levelOffsets;
        return true;
    }

    /**
     * Needs start + 3 to be within the array.
     */
    private static int readIntAt(byte[] array, int start) {
        return bytesToInt(
            array[start + 0], array[start + 1], 
            array[start + 2], array[start + 3]
        );
    }

    // Big-endian: b0 is the most significant byte.
    private static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        int result = 0;
        int value = b3;
        if (value < 0) {
            value |= 128;
        }
        // & 255 undoes sign extension, so byte -128 contributes 128.
        result |= (value & 255) << 0;
        value = b2;
        if (value < 0) {
            value |= 128;
        }
        result |= (value & 255) << 8;
        value = b1;
        if (value < 0) {
            value |= 128;
        }
        result |= (value & 255) << 16;
        value = b0;
        if (value < 0) {
            value |= 128;
        }
        result |= (value & 255) << 24;
        return result;
    }

    /**
     * Big-endian, the inverse of readIntAt.
     */
    private static void writeIntAt(byte[] array, int pos, int value) {
        array[pos + 3] = (byte) (value >> 0 & 255);
        array[pos + 2] = (byte) (value >> 8 & 255);
        array[pos + 1] = (byte) (value >> 16 & 255);
        array[pos + 0] = (byte) (value >> 24 & 255);
    }

    // CRC-32 lookup table, used for PNG chunk checksums.
    private static void initCrcTable() {
        int n;
        for (int i = 0; i < 256; ++i) {
            n = i;
            for (int j = 0; j < 8; ++j) {
                // Masking with MAX_VALUE clears the sign bit that >> copies in, so this behaves as
                // an unsigned shift. That is what the reflected CRC-32 polynomial 0xedb88320
                // needs.
                int k = n >> 1 & Integer.MAX_VALUE;
                if ((n & 1) != 0) {
                    n = 0xedb88320 ^ k;
                } else {
                    n = k;
                }
            }
            crcTable[i] = n;
        }
        crcReady = true;
    }

    private static int updateCrc(int crc, byte[] data, int offset, int len) {
        int n = crc;
        // The table is built lazily on first use and then reused.
        if (!crcReady) {
            initCrcTable();
        }
        int end = offset + len;
        for (int i = offset; i < end; ++i) {
            int val = data[i];
            if (val < 0) {
                val |= 128;
            }
            // Masking with 16777215 makes the shift by 8 unsigned. Callers start from -1 and
            // complement the result, following the CRC-32 convention used by PNG.
            n = crcTable[(n ^ val) & 255] ^ n >> 8 & 16777215;
        }
        return n;
    }

    // Loads a PNG resource, swaps matching palette entries and rewrites the PLTE chunk CRC.
    private static Image loadRemappedImage(
        String path, int[] toColors, int[] fromColors
    ) {
        try {
            // path.getClass() is String.class, so paths need a leading '/' to resolve from the
            // resource root.
            InputStream is = path.getClass().getResourceAsStream(path);
            int totalRead = 0;
            boolean more = true;
            while (more) {
                // Resources must fit in the shared 20480-byte buffer. Once the buffer is full, the
                // remaining length is 0, the read returns 0 and the loop stops, so anything past
                // that point is never read.
                int n = is.read(imageBuffer, totalRead, imageBuffer.length - totalRead);
                if (n <= 0) {
                    more = false;
                } else {
                    totalRead += n;
                }
            }
            boolean done = false;
            // Skips the 8-byte PNG signature. Each chunk is then a 4-byte length, a 4-byte type,
            // the data and a 4-byte CRC.
            int pos = 8;
            int crclen = 0;
            while (!done) {
                crclen = readIntAt(imageBuffer, pos);
                pos += 4;
                int type = readIntAt(imageBuffer, pos);
                pos += 4;
                int crc = ~updateCrc(-1, imageBuffer, pos - 4, crclen + 4);
                switch (type) {
                    case 1229278788: // IEND
                        done = true;
                        pos += crclen;
                        break;
                    case 1347179589: // PLTE
                        // Each palette entry is 3 bytes of red, green and blue.
                        int colors = crclen / 3;
                        for (int p = 0; p < colors; ++p) {
                            int c = ((imageBuffer[pos + 0] & 255) << 16) |
                                    ((imageBuffer[pos + 1] & 255) << 8) |
                                    ((imageBuffer[pos + 2] & 255) << 0);
                            for (int i = 0; i < fromColors.length; ++i) {
                                if (c == fromColors[i]) {
                                    // fromColors are matched as 0xRRGGBB, but toColors are written
                                    // low byte first into red. A toColors entry of 0x0000FF
                                    // therefore writes pure red (255, 0, 0).
                                    imageBuffer[pos + 0] = 
                                        (byte) (toColors[i] >> 0 & 255);
                                    imageBuffer[pos + 1] = 
                                        (byte) (toColors[i] >> 8 & 255);
                                    imageBuffer[pos + 2] = 
                                        (byte) (toColors[i] >> 16 & 255);
                                    // Only the first matching fromColors entry is applied to each
                                    // palette colour.
                                    break;
                                }
                            }
                            pos += 3;
                        }
                        // The palette bytes were just changed, so the chunk CRC is recomputed over
                        // type and data (crclen + 4 bytes starting 4 before the data) and written
                        // over the stored one at pos. Decoders check this CRC, so the edited image
                        // would not load without it.
                        crc = updateCrc(-1, imageBuffer, pos - crclen - 4, crclen + 4);
                        crc = ~crc;
                        writeIntAt(imageBuffer, pos, crc);
                        break;
                    default:
                        pos += crclen;
                }
                // For IEND the trailing CRC is not consumed, because parsing stops there.
                if (!done) {
                    crc = readIntAt(imageBuffer, pos);
                    pos += 4;
                }
            }
            // The whole 20480-byte buffer is passed, including any bytes left after IEND.
            return Image.createImage(
                new ByteArrayInputStream(imageBuffer)
            );
        } catch (Exception e) {
            // A missing resource or a malformed chunk ends here with null.
            return null;
        }
    }

    public static Image loadImage(String path, int index) {
        try {
            if (index == -1) {
                return Image.createImage(path);
            }
            // paletteFrom[index] is passed as the replacement colours and enemySpawnTable[index]
            // as the colours to match. Both rows must exist, and the replacement row must be at
            // least as long as the match row.
            return loadRemappedImage(path, paletteFrom[index], enemySpawnTable[index]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image loadDualImage(int slot, int imageIndex, int resourceOffset) {
        System.out.println(">>>>ImgLoadDual");
        try {
            if (frames[slot] == null) {
                frames[slot] = new Image[2];
            }
            Image iS = frames[slot][0];
            Image iF = frames[slot][1];
            // A slot is reused only while it keeps the same resourceOffset. Any other offset drops
            // both cached images.
            if (slots[slot] != resourceOffset) {
                frames[slot][1] = null;
                frames[slot][0] = null;
                iF = null;
                iS = null;
                slots[slot] = resourceOffset;
            }
            // If either cached image is missing, the source is reloaded so the pair comes from the
            // same resource. A failed load leaves iS null, and getWidth then throws, so the call
            // returns null.
            if (iS == null || iF == null) {
                iS = loadImage(imagePaths[imageIndex], resourceOffset);
            }
            System.out.println(new StringBuffer().append("iS=").append(iS).toString());
            if (iF == null) {
                // Transform 2 is Sprite.TRANS_MIRROR, so iF is a horizontally mirrored copy of iS.
                // Only the mirrored image is returned.
                iF = Image.createImage(
                    iS, 0, 0, iS.getWidth(), iS.getHeight(), 2
                );
            }
            frames[slot][0] = iS;
            frames[slot][1] = iF;
            return iF;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Ex: ").append(e.getClass().getName()).toString());
            e.printStackTrace();
            return null;
        }
    }

    public static Image getImage(int index, boolean load) {
        Image img = null;
        if (!imageLoaded[index]) {
            img = loadImage(imagePaths[index], -1);
            // Indices 0, 1, 2 and 10 share titleImage, and 3, 8 and 9 share backdrop. Loading one
            // member clears the flags of the rest of its group, so a later request for them
            // reloads instead of returning the wrong picture.
            switch (index) {
                case 0:
                    imageLoaded[0] = true;
                    imageLoaded[1] = imageLoaded[2] = imageLoaded[10] = false;
                    titleImage = img;
                    break;
                case 1:
                    imageLoaded[1] = true;
                    imageLoaded[0] = imageLoaded[2] = imageLoaded[10] = false;
                    titleImage = img;
                    break;
                case 2:
                    imageLoaded[2] = true;
                    imageLoaded[1] = imageLoaded[0] = imageLoaded[10] = false;
                    titleImage = img;
                    break;
                case 3:
                    imageLoaded[3] = true;
                    imageLoaded[8] = imageLoaded[9] = false;
                    backdrop = img;
                    break;
                case 6:
                    imageLoaded[6] = true;
                    backgroundImage = img;
                    break;
                case 7:
                    imageLoaded[7] = true;
                    backgroundImage2 = img;
                    break;
                case 8:
                    imageLoaded[8] = true;
                    imageLoaded[3] = imageLoaded[9] = false;
                    backdrop = img;
                    break;
                case 9:
                    imageLoaded[9] = true;
                    imageLoaded[8] = imageLoaded[3] = false;
                    backdrop = img;
                    break;
                case 10:
                    imageLoaded[10] = true;
                    imageLoaded[1] = imageLoaded[0] = imageLoaded[2] = false;
                    titleImage = img;
                    break;
                case 11:
                    imageLoaded[11] = true;
                    hudImage = img;
                    break;
                // An index without a case is still loaded, but the call returns null and no loaded
                // flag is set, so every call loads it again.
                default:
                    img = null;
            }
        } else {
            switch (index) {
                case 0:
                case 1:
                case 2:
                case 10:
                    img = titleImage;
                    break;
                case 3:
                case 8:
                case 9:
                    img = backdrop;
                    break;
                case 6:
                    img = backgroundImage;
                    break;
                case 7:
                    img = backgroundImage2;
                    break;
                case 11:
                    img = hudImage;
            }
        }
        return img;
    }

    public static void resetLayout() {
        cameraX = 0;
        cameraOffset = 0;
        frameCounter2 = baseY;
        viewWidth = 176;
        mapColumns = 17;
        // Integer division, so a baseY of 208 gives 20.
        layoutHeightUnit = baseY / 10;
    }

    public static void drawProgressBar(int progress, int total) {
        clearScreen(0);
        setColor(16777215);
        drawRectOutline(37, 97, 102, 15);
        setColor(16711680);
        // The outline is 102 wide at x 37, which leaves 100 inner pixels, so the fill width is a
        // percentage. For example, 3 of 4 gives 75 px. total must not be 0, and progress above
        // total draws past the outline.
        fillRectangle(38, 98, progress * 100 / total, 13);
        if (hasMessage) {
            if (labels != null) {
                if (labels[0] != null) {
                    setColor(16777215);
                    drawText(88, 178, labels[0], 17);
                }
            }
        }
    }

    public static boolean loadSave() {
        try {
            RecordStore save = RecordStore.openRecordStore("ddsav", false);
            if (save == null) {
                return false;
            }
            if (save.getNumRecords() == 0) {
                return false;
            }
            // The record must be exactly 68 bytes, which is 17 ints of 4 bytes. A larger record
            // overflows buffer and throws, and the catch turns that into false.
            if (save.getRecord(1, buffer, 0) != 68) {
                return false;
            }
            int i;
            for (i = 0; i < 17; ++i) {
                int sum = 0;
                // Saves are little-endian, unlike readIntAt, which reads big-endian.
                int value = buffer[i * 4 + 0];
                if (value < 0) {
                    value |= 128;
                }
                sum |= (value & 255) << 0;
                value = buffer[i * 4 + 1];
                if (value < 0) {
                    value |= 128;
                }
                sum |= (value & 255) << 8;
                value = buffer[i * 4 + 2];
                if (value < 0) {
                    value |= 128;
                }
                sum |= (value & 255) << 16;
                value = buffer[i * 4 + 3];
                if (value < 0) {
                    value |= 128;
                }
                sum |= (value & 255) << 24;
                gameVars[i] = sum;
            }
            save.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean saveData() {
        // drawing acts as a pending-save flag. Without it nothing is written, and a successful
        // write clears it, so a repeated call writes only once.
        if (!drawing) {
            return false;
        }
        gameVars[3] = soundEnabled ? 1 : 0;
        gameVars[2] = mode;
        try {
            RecordStore save = RecordStore.openRecordStore("ddsav", true);
            if (save == null) {
                return false;
            }
            for (int i = 0; i < 17; ++i) {
                // Written little-endian, matching the byte order loadSave reads back.
                int value = gameVars[i];
                buffer[i * 4 + 0] = (byte) (value >> 0 & 255);
                buffer[i * 4 + 1] = (byte) (value >> 8 & 255);
                buffer[i * 4 + 2] = (byte) (value >> 16 & 255);
                buffer[i * 4 + 3] = (byte) (value >> 24 & 255);
            }
            // An empty store first gets record 1 from addRecord, so the setRecord that follows
            // always has a record to overwrite.
            if (save.getNumRecords() == 0) {
                save.addRecord(buffer, 0, 68);
            }
            save.setRecord(1, buffer, 0, 68);
            save.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        drawing = false;
        return true;
    }

    public static void prepareSave() {
        int v = difficulty2;
        // The value grows by 3 only when the stored value already equals difficulty2 and cameraX
        // exceeds the first bestTimes entry. With difficulty2 = 1 it becomes 4. The next call then
        // finds 4 ≠ 1 and writes 1 again.
        if (gameVars[6] == difficulty2) {
            if (cameraX > bestTimes[difficulty2][0]) {
                v += 3;
            }
        }
        gameVars[6] = v;
        gameVars[7] = cardType;
        gameVars[8] = continues;
        gameVars[9] = blinkCounter;
    }

}
