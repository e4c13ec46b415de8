import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import java.io.IOException;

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
    private static int[] frameRect;
    private long lastTick = 0L;
    public static long nextFrameTime = -1L;
    private int phase = 0;
    // Per-difficulty odds, indexed by gameVars[1]
    private static final int[] rowCounts = new int[] { 3, 3, 6 };
    /**
     * This is used as a bit mask rather than a threshold, so each entry tests a single bit of the
     * roll.
     */
    private static final int[] animSpeeds = new int[] { 4, 4, 1 };
    /**
     * This is a threshold against a 0..15 roll. 0 never passes, 1 passes only on 0, and 2 passes
     * on 0 or 1.
     */
    private static final int[] animFrameOdds = new int[] { 0, 1, 2 };
    // HUD element positions, in percent of the screen size measured from the right/bottom edge
    private static final int[] hudXPercents = new int[] { 98, 91, 86, 78, 64, 32, 21, 13, 98, 82 };
    private static final int[] hudYPercents = new int[] { 92, 84, 90, 86, 92, 58, 64, 54, 48, -12 };
    public static final String[] digitLabels = new String[] { 
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" 
    };
    public static int charWidth;
    public static TileScroller levelMap = null;
    public static Image[][] frames = new Image[9][2];
    public static int[] slots = new int[9];
    public static Image hudDigitsImage;
    public static Image faceImage;
    public static Image titleImage;
    public static Image backdrop;
    public static Image spriteSheet;
    public static Image cursorImage;
    public static int cameraX;
    public static int cameraOffset;
    public static int mapColumns;
    public static int mapRows;
    public static int viewWidth;
    public static int viewHeight;
    public static int tileSize;
    public static int cameraSegment;
    public static int eventIndex;
    public static int killsLeft;
    public static int killGoalFlags;
    public static int killGoalTimeBonus;
    public static int flags;
    public static int framePeriod;
    public static int score;
    public static int lastScore;
    /**
     * Round time in sixteenths of a displayed unit. The HUD shows roundTime >> 4, so the cap of
     * 1440 shows as 90.
     */
    public static int roundTime;
    public static int shownTime;
    public static int stage;
    public static byte livesLeft;
    public static byte shownLives;
    public static byte continues;
    public static byte playerCharacter;
    public static byte difficultyLevel;
    public static int comboHits;
    public static int comboTimer;
    public static int mode;
    public static int musicTrack;
    public static boolean soundEnabled;
    public static KeyedEntryTable actionQueue;
    public static KeyedEntryTable stateTable;
    public static CacheEntry playerSprite;
    public static CacheEntry controller;
    public static CacheEntry bossActor;
    public static CacheEntry gameState;
    private static int[] actorCounts;
    private static CacheEntry[][] actorGrid;
    public static int targetCount;
    private static CacheEntry[] targetList;
    public static int attackerCount;
    private static CacheEntry[] attackerList;
    private static int[][] scriptOffsets;
    private static int[][] scriptData;
    private static int[][][] frameData;
    /**
     * Indexed [kind][grip][animIndex]. When stepHeld releases an actor, entry [0] is subtracted from
     * posZ, [1] is added along the holder's facing to posX, and [2] is added to posY.
     */
    public static int[][][][] animData;
    private static int[][][] layerData;
    private static int[][] cameraBounds;
    private static int[][] eventTable;
    public static int activeCount;
    public static CacheEntry[] actors;
    public static int[] actorTypes;
    public static int[] actorStates;
    public static int[] gameVars;
    /**
     * Key bits: digits 0 to 9 use bits 0 to 9, '*' uses bit 10, and key codes -1 to -7 use bits 13
     * to 19. The key handlers never set bits 11 and 12.
     */
    public static int keysHeld;
    public static int heldBits;
    public static int extraBits;
    public static int[] inputHistory;
    public static int historyIndex;
    public static int inputCode;
    private static boolean crcReady;
    private static int[] crcTable;
    public static final String[] imagePaths;
    public static final boolean[] imageLoaded;
    private static boolean drawing;
    private static int animTick;
    private static int bannerY;
    private static byte[] dataBytes;
    private static int dataLength;
    private static Player[] players;
    private static int[] playerIds;
    private static int[] playerStates;
    private static int[] pendingTracks;
    private static boolean[] pendingLoops;
    private static boolean[] pendingRestarts;
    private static int[] playerOrder;
    private static long playerStopTime;
    private static final int[] playerSlots;
    private static final int[] playerSlotsAlt;
    private static int appliedMode;
    private static boolean hasMessage;
    private static volatile boolean running;
    public static int groundY;
    public static int baseY;
    public static int bonusTimer;
    private static int baseOffset;
    public static int hudHeight;
    public static int lineHeight;
    public static int difficulty;
    private static int lastTrack;
    public static Font font;
    public static Font largeFont;
    private static InputStream[] resourceStreams;
    /**
     * resourcePaths must hold at least this many entries.
     */
    private static final int RES_COUNT = 6;
    private static boolean frameLimited;
    private static boolean paused;
    private static int pauseTicks;
    private static boolean busy;
    private static int frameCounter;
    public static Random random;
    public static GameScreen instance;
    private static String currentText;
    private static String optionLabel;
    private static final String separator;
    private static final int[] mainMenuKeys;
    private static final int[] infoMenuKeys;
    private static long loadStartTime;
    private static final int[] optionLabelIds;
    public static final int[] cornerRegion;
    public static final int[] logoRegion;
    public static final String[] resourcePaths;
    public static final String[] mimeTypes;
    public static final int[] trackMimeIndexes;
    public static final int[][] stageSizes;
    public static final int[][] bossLayout;
    public static final int[][] cursorRegion;
    public static final int[][] faceRegions;
    public static int[][] digitFrames;
    public static final int[][] comboPatterns;
    public static final int[] framePeriods;
    public static int[][] replacementColors;
    public static int[][] originalColors;
    public static final int[] jumpSpeeds;
    public static final int[] characterMaxHealth;
    public static int[][][] animationFrames;
    public static final int[][] approachStates;
    public static final int[] stageBonuses;
    public static final byte[] baseDifficultyLevels;
    public static int[][] damageFactors;
    public static int[][] checkpoints;
    public static int[][] spawnTable;
    public static int[][] spawnCommands;
    /**
     * Indexed by grip 0 or 1 when stepHeld releases an actor.
     */
    public static final int[] yOffsets;
    // Per-type movement values in 16.16 fixed point: x speed, y speed, jump x, jump y, jump gravity
    /**
     * Indexed by kind. Column 0 is the walk speed and column 1 the value passed to setVelocityZOnly.
     * Columns 2 to 4 feed setMotion for the 0x80 action, so kinds 0 and 1 need at least five
     * columns.
     */
    public static int[][] moveSpeeds;
    public static int[][] blockMap;
    public static int[][] attackStats;
    public static int[][] hitBoxes;
    public static int[] groupMasks;
    public static final int[] bodyBox;
    public static int[][] collisionBoxes;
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
        hudDigitsImage = null;
        faceImage = null;
        titleImage = null;
        backdrop = null;
        spriteSheet = null;
        cursorImage = null;
        flags = 8;
        mode = 1;
        musicTrack = 6;
        soundEnabled = false;
        actionQueue = null;
        stateTable = null;
        playerSprite = null;
        controller = null;
        bossActor = null;
        gameState = null;
        actorCounts = new int[16];
        actorGrid = new CacheEntry[4][16];
        targetList = new CacheEntry[16];
        attackerList = new CacheEntry[16];
        scriptOffsets = new int[9][];
        scriptData = new int[9][];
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
        playerStates = new int[6];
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
            playerStates[i] = 0;
            // Starts as the identity order 0 to 5.
            playerOrder[i] = i;
        }
        playerStopTime = -1L;
        playerSlots = new int[] { 0, 1, 2, 3, 4, 5 };
        playerSlotsAlt = new int[] { 6, 7, 8, 9, 10, 11 };
        appliedMode = -1;
        running = true;
        bonusTimer = -1;
        pauseTicks = 0;
        frameCounter = 0;
        random = new Random();
        difficulty = 0;
        instance = null;
        currentText = new String();
        optionLabel = new String();
        separator = new String(" : ");
        mainMenuKeys = new int[] { 106, 85, 89, 94, 95, 107 };
        infoMenuKeys = new int[] { 99, 88, 92 };
        optionLabelIds = new int[] { 0, 4, 5, 1, 2, 3 };
        cornerRegion = new int[] { 0, 59, 49, 22, 0, 0 };
        logoRegion = new int[] { 0, 0, 125, 58, 0, 0 };
        resourcePaths = new String[] {
            "/hit_p.wav", "/hit_k.wav", "/special.wav", "/drumcan.wav",
            "/muti.amr", "/toge.wav", "/title.mid", "/st1.mid",
            "/st2.mid", "/st3.mid", "/boss.mid", "/clear.mid"
        };
        mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr" };
        trackMimeIndexes = new int[] { 1, 1, 1, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0 };
        stageSizes = new int[][] { 
            { 0, 0, 176, 127, 0, 0 }, 
            { 0, 0, 80, 112, 40, 56 }, 
            { 0, 0, 80, 112, 40, 0 }, 
            { 0, 0, 64, 32, 0, 0 } 
        };
        bossLayout = new int[][] { { 0, 0, 108, 15, 54, 7 } };
        cursorRegion = new int[][] { { 0, 0, 18, 19, 0, 0 } };
        faceRegions = new int[][] { 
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
        framePeriods = new int[] { 120, 100, 60 };
        jumpSpeeds = new int[] { 95, 65 };
        characterMaxHealth = new int[] { 50, 35 };
        approachStates = new int[][] { { 7, 5, 2 }, { 8, 6, 4 } };
        stageBonuses = new int[] { 3000, 5000, 10000 };
        baseDifficultyLevels = new byte[] { 0, 3, 4 };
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
        // resetLayout must run first, because it sets viewHeight, which is passed to
        // TileScroller.
        resetLayout();
        // Level 1 maps to image index 0, so levels 1 to 3 use the first three stage images.
        titleImage = getImage(level - 1, true);
        levelMap = new TileScroller(level, 176, viewHeight, titleImage);
        layerData = levelMap.levelTiles;
        cameraBounds = levelMap.levelBounds;
        eventTable = levelMap.levelOffsets;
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
        int crcValue;
        for (int i = 0; i < 256; ++i) {
            crcValue = i;
            for (int j = 0; j < 8; ++j) {
                // Masking with MAX_VALUE clears the sign bit that >> copies in, so this behaves as
                // an unsigned shift. That is what the reflected CRC-32 polynomial 0xedb88320
                // needs.
                int shifted = crcValue >> 1 & Integer.MAX_VALUE;
                if ((crcValue & 1) != 0) {
                    crcValue = 0xedb88320 ^ shifted;
                } else {
                    crcValue = shifted;
                }
            }
            crcTable[i] = crcValue;
        }
        crcReady = true;
    }

    private static int updateCrc(int crc, byte[] data, int offset, int len) {
        int crcValue = crc;
        // The table is built lazily on first use and then reused.
        if (!crcReady) {
            initCrcTable();
        }
        int end = offset + len;
        for (int i = offset; i < end; ++i) {
            int dataByte = data[i];
            if (dataByte < 0) {
                dataByte |= 128;
            }
            // Masking with 16777215 makes the shift by 8 unsigned. Callers start from -1 and
            // complement the result, following the CRC-32 convention used by PNG.
            crcValue = crcTable[(crcValue ^ dataByte) & 255] ^ crcValue >> 8 & 16777215;
        }
        return crcValue;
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
                int bytesRead = is.read(imageBuffer, totalRead, imageBuffer.length - totalRead);
                if (bytesRead <= 0) {
                    more = false;
                } else {
                    totalRead += bytesRead;
                }
            }
            is.close();
            boolean done = false;
            // Skips the 8-byte PNG signature. Each chunk is then a 4-byte length, a 4-byte type,
            // the data and a 4-byte CRC.
            int pos = 8;
            int chunkLength = 0;
            while (!done) {
                chunkLength = readIntAt(imageBuffer, pos);
                pos += 4;
                int type = readIntAt(imageBuffer, pos);
                pos += 4;
                int crc = ~updateCrc(-1, imageBuffer, pos - 4, chunkLength + 4);
                switch (type) {
                    case 1229278788: // IEND
                        done = true;
                        pos += chunkLength;
                        break;
                    case 1347179589: // PLTE
                        // Each palette entry is 3 bytes of red, green and blue.
                        int colorCount = chunkLength / 3;
                        for (int p = 0; p < colorCount; ++p) {
                            int rgb = ((imageBuffer[pos + 0] & 255) << 16) |
                                    ((imageBuffer[pos + 1] & 255) << 8) |
                                    ((imageBuffer[pos + 2] & 255) << 0);
                            for (int i = 0; i < fromColors.length; ++i) {
                                if (rgb == fromColors[i]) {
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
                        // type and data (chunkLength + 4 bytes starting 4 before the data) and written
                        // over the stored one at pos. Decoders check this CRC, so the edited image
                        // would not load without it.
                        crc = updateCrc(-1, imageBuffer, pos - chunkLength - 4, chunkLength + 4);
                        crc = ~crc;
                        writeIntAt(imageBuffer, pos, crc);
                        break;
                    default:
                        pos += chunkLength;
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
            // replacementColors[index] is passed as the replacement colours and originalColors[index]
            // as the colours to match. Both rows must exist, and the replacement row must be at
            // least as long as the match row.
            return loadRemappedImage(path, replacementColors[index], originalColors[index]);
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
            Image original = frames[slot][0];
            Image mirrored = frames[slot][1];
            // A slot is reused only while it keeps the same resourceOffset. Any other offset drops
            // both cached images.
            if (slots[slot] != resourceOffset) {
                frames[slot][1] = null;
                frames[slot][0] = null;
                mirrored = null;
                original = null;
                slots[slot] = resourceOffset;
            }
            // If either cached image is missing, the source is reloaded so the pair comes from the
            // same resource. A failed load leaves original null, and getWidth then throws, so the call
            // returns null.
            if (original == null || mirrored == null) {
                original = loadImage(imagePaths[imageIndex], resourceOffset);
            }
            System.out.println(new StringBuffer().append("iS=").append(original).toString());
            if (mirrored == null) {
                // mirrored is a horizontally mirrored copy of original.
                // Only the mirrored image is returned.
                mirrored = Image.createImage(
                    original, 0, 0, original.getWidth(), original.getHeight(), Sprite.TRANS_MIRROR
                );
            }
            frames[slot][0] = original;
            frames[slot][1] = mirrored;
            return mirrored;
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
                    hudDigitsImage = img;
                    break;
                case 7:
                    imageLoaded[7] = true;
                    faceImage = img;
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
                    cursorImage = img;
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
                    img = hudDigitsImage;
                    break;
                case 7:
                    img = faceImage;
                    break;
                case 11:
                    img = cursorImage;
            }
        }
        return img;
    }

    public static void resetLayout() {
        cameraX = 0;
        cameraOffset = 0;
        viewHeight = baseY;
        viewWidth = 176;
        mapColumns = 17;
        // Integer division, so a baseY of 208 gives 20.
        mapRows = baseY / 10;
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
                    drawTextAnchored(88, 178, labels[0], Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    public static boolean loadSave() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("ddsav", false);
            if (save == null) {
                return false;
            }
            if (save.getNumRecords() == 0) {
                save.closeRecordStore();
                return false;
            }
            // The record must be exactly 68 bytes, which is 17 ints of 4 bytes. A larger record
            // overflows buffer and throws, and the catch turns that into false.
            if (save.getRecord(1, buffer, 0) != 68) {
                save.closeRecordStore();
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
            try {
                save.closeRecordStore();
            } catch (Exception e2) {
            }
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
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("ddsav", true);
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
            try {
                save.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }
        drawing = false;
        return true;
    }

    public static void prepareSave() {
        int v = stage;
        // The value grows by 3 only when the stored value already equals stage and cameraX
        // exceeds the first checkpoints entry. With stage = 1 it becomes 4. The next call then
        // finds 4 ≠ 1 and writes 1 again.
        if (gameVars[6] == stage) {
            if (cameraX > checkpoints[stage][0]) {
                v += 3;
            }
        }
        gameVars[6] = v;
        gameVars[7] = playerCharacter;
        gameVars[8] = continues;
        gameVars[9] = livesLeft;
    }

    /**
     * Screen that runs one frame of play: camera, sprite layers, HUD and score bookkeeping. Nearly all
     * state is static, so only one game exists at a time.
     */

    private static void checkStageLimit() {
        // Runs on every renderFrame, so the save repeats on each frame the camera stays past the
        // stored entry.
        if (gameVars[6] == stage && cameraX > checkpoints[stage][0]) {
            prepareSave();
            saveData();
        }
    }

    public static void loadStage() {
        // Reduced to 0..2 so it can index checkpoints. The values from gameVars[7..9] are narrowed
        // to byte and keep only their low 8 bits.
        stage = gameVars[6];
        if (stage >= 3) {
            stage %= 3;
        }
        clamp(stage, 0, 2);
        playerCharacter = (byte) gameVars[7];
        continues = (byte) gameVars[8];
        livesLeft = (byte) gameVars[9];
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
        if (actorCounts[slot] < 16 && (actor.flags & 0x2) == 0) {
            GameScreen.actorGrid[slot][GameScreen.actorCounts[slot]] = actor;
            ++GameScreen.actorCounts[slot];
        }
        if (actor.held != null) {
            // A negative frame means no animation row, so the attached part is hidden through its
            // bit 0x2.
            if (actor.animIndex < 0) {
                actor.held.flags |= 2;
            }
            else {
                final int[] animRow = GameScreen.animData[actor.kind][actor.holdType][actor.animIndex];
                // Row layout: [0] is a height offset in 16.16 (it is subtracted from zFixed),
                // [1] and [2] are pixel x and y offsets, and [3] is the part frame, or negative to
                // hide the part.
                final int zOffset = animRow[0];
                final int xOffset = animRow[1];
                final int yOffset = animRow[2];
                final int partFrame = animRow[3];
                if (partFrame >= 0 && (actor.flags & 0x2) == 0x0) {
                    actor.held.facing = actor.facing;
                    actor.held.frame = partFrame;
                    actor.held.partMid = -1;
                    actor.held.partBottom = -1;
                    int signedXOffset = xOffset;
                    if (actor.facing != 0) {
                        // Facing mirrors only the horizontal offset, so an offset of 8 puts the
                        // part at posX - 8.
                        signedXOffset = -signedXOffset;
                    }
                    setX(actor.held, actor.posX + signedXOffset);
                    setY(actor.held, actor.posY + yOffset);
                    setZFixed(actor.held, actor.zFixed - zOffset);
                }
                else {
                    actor.held.flags |= 2;
                }
            }
        }
        // Move flag 0x20 makes the actor flicker by flipping its hide bit on each call. Without
        // that flag the bit is cleared, so the actor is shown.
        if ((actor.events & 0x20) != 0x0) {
            actor.flags ^= 2;
        }
        else {
            actor.flags &= 0xFFFFFFFD;
        }
    }

    public static void drawSprites(final int originX) {
        // Any exception ends this call silently, and the sprites not yet drawn are skipped.
        try {
            // sort the third layer by depth, farthest first
            for (int i = 0; i < actorCounts[2] - 1; ++i) {
                // Selection sort of layer 2 by zFixed, largest first, so actors with a smaller
                // zFixed are painted last and end up on top. A layer holds at most 16 entries.
                int farthest = i;
                for (int j = i + 1; j < actorCounts[2]; ++j) {
                    if (actorGrid[2][farthest].zFixed < actorGrid[2][j].zFixed) {
                        farthest = j;
                    }
                }
                if (i != farthest) {
                    final CacheEntry swap = actorGrid[2][i];
                    actorGrid[2][i] = actorGrid[2][farthest];
                    actorGrid[2][farthest] = swap;
                }
            }
            int imageWidth = 0;
            // Mirroring uses frames[kind][1] and a mirrored source x instead of a transform.
            final int anchor = Graphics.TOP | Graphics.LEFT;
            for (int k = 0; k < 4; ++k) {
                for (int l = 0; l < actorCounts[k]; ++l) {
                    final CacheEntry entry = actorGrid[k][l];
                    int screenX = originX + (entry.posX - cameraX);
                    int screenY = entry.posY - entry.posZ + cameraOffset;
                    // Layer 0 is drawn in screen coordinates and ignores the camera.
                    if (k == 0) {
                        screenX = originX + entry.posX;
                        screenY = entry.posY - entry.posZ;
                    }
                    final boolean mirrored = entry.facing != 0;
                    int transform = Sprite.TRANS_NONE;
                    Image image = null;
                    if (GameScreen.frames[entry.kind] != null) {
                        image = GameScreen.frames[entry.kind][mirrored ? 1 : 0];
                    }
                    if (image != null) {
                        imageWidth = image.getWidth();
                    }
                    if (image != null) {
                        for (int part = 0; part < 3; ++part) {
                            int frameIndex = -1;
                            switch (part) {
                                case 0: {
                                    frameIndex = entry.frame;
                                    break;
                                }
                                case 1: {
                                    frameIndex = entry.partMid;
                                    break;
                                }
                                case 2: {
                                    frameIndex = entry.partBottom;
                                    break;
                                }
                            }
                            if (frameIndex >= 0) {
                                GameScreen.frameRect = GameScreen.frameData[entry.kind][frameIndex];
                                // frameRect is [srcX, srcY, w, h, anchorX, anchorY]. When mirrored,
                                // the source x is measured from the image's right edge: width 100,
                                // srcX 10 and w 20 give 70. At screenX = 100 with w 20 and anchorX 5, x
                                // is 95 unmirrored and 85 mirrored.
                                int srcX = mirrored ? (imageWidth - (frameRect[0] + frameRect[2])) : frameRect[0];
                                int drawX = mirrored ? (screenX - frameRect[2] + frameRect[4]) : (screenX - frameRect[4]);
                                int drawY = screenY - frameRect[5];
                                graphics.drawRegion(image, srcX, frameRect[1], frameRect[2], frameRect[3], transform, drawX, drawY, anchor);
                            }
                        }
                        // Health bar: a red 22x4 frame with a yellow fill up to 20 px wide.
                        // hitPoints 5 of maxBars 10 gives a 10 px fill.
                        if ((entry.stateFlags & 0x10) != 0x0 && k != 0) {
                            setColor(16711680);
                            fillRectangle(screenX - 11, screenY - 55, 22, 4);
                            if (entry.health > 0) {
                                setColor(16776960);
                                fillRectangle(screenX - 10, screenY - 54, entry.health * 20 / maxBars[entry.kind], 2);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    public static void renderFrame() {
        // Clips to the band that ends at groundY and is viewHeight - baseOffset high. For
        // example, groundY 200, viewHeight 150 and baseOffset 10 give y 60 and height 140. The
        // clip is set again after updateCamera so the sprites get the same band.
        setClipRect(0, 0 + (groundY - (viewHeight - baseOffset)), viewWidth, viewHeight - baseOffset);
        updateCamera();
        setClipRect(0, 0 + (groundY - (viewHeight - baseOffset)), viewWidth, viewHeight - baseOffset);
        drawSprites(0);
        resetClip();
        drawOverlayBorders(0, 0, 176, 208);
        updateScore();
        drawHud(characterMaxHealth[playerCharacter], 176, hudHeight);
        checkStageLimit();
        // Button mask: states 70 and 84 show the labels for bits 0x1 and 0x2, and every other
        // state shows only bit 0x8.
        int buttonMask = 8;
        switch (gameState.key) {
            case 70:
            case 84: {
                buttonMask = 3;
                break;
            }
            default: {
                buttonMask = 8;
                break;
            }
        }
        drawMenuButtons(buttonMask);
    }

    public static int insertScore(final int newScore) {
        int rank = -1;
        // gameVars[10..14] hold the five best scores in descending order. A new score goes before
        // the first strictly lower entry, so it ranks below equal scores, and the last entry falls
        // off. Returns the rank 0..4, or -1 when the score does not place.
        for (int i = 0; i < 5; ++i) {
            if (GameScreen.gameVars[i + 10] < newScore) {
                for (int j = 4; j > i; --j) {
                    GameScreen.gameVars[j + 10] = GameScreen.gameVars[j + 10 - 1];
                }
                GameScreen.gameVars[i + 10] = newScore;
                rank = i;
                break;
            }
        }
        return rank;
    }

    public static void updateRoundTimer() {
        final CacheEntry player = playerSprite;
        if ((flags & 0x2) != 0x0) {
            return;
        }
        --roundTime;
        if (roundTime == 0) {
            // Time is up. The player's hit points move to timerDisplay for the HUD bar to drain,
            // and any attached part and held object are released. Flag 0x2 stops any further
            // countdown.
            flags |= 0x2;
            player.action = 34;
            actionQueue.setEntryKey(32, playerSprite);
            player.lastHealth = player.health;
            player.health = 0;
            if (player.held != null) {
                switch (player.holdType) {
                    case 2: {
                        // 6 px per tick, negative when facing is set. The vertical start is -7 px
                        // per tick, with 3.625 px per tick² added (237568 / 65536).
                        if (player.facing != 0) {
                            setVelocityX(player.held, -6);
                        }
                        else {
                            setVelocityX(player.held, 6);
                        }
                        setAccel(player.held, -458752, 237568);
                        player.held.state = 0;
                        player.held.param = 0;
                        actionQueue.setEntryKey(44, player.held);
                        player.held.action = 0;
                        break;
                    }
                    default: {
                        player.held.events = 0;
                        player.held.state = ((player.holdType == 3) ? 6 : 0);
                        if (player.facing != 0) {
                            // 131072 is 2 px per tick in 16.16. The vertical start is -4 px per
                            // tick, with 4 px per tick² added back.
                            setVelocityXOnly(player.held, -131072);
                        }
                        else {
                            setVelocityXOnly(player.held, 131072);
                        }
                        setAccel(player.held, -262144, 262144);
                        actionQueue.setEntryKey(43, player.held);
                        break;
                    }
                }
                player.held = null;
                player.holdType = -1;
            }
            if (player.attached != null) {
                if ((player.attached.flags & 0x400) != 0x0) {
                    player.attached.action = 9;
                    actionQueue.setEntryKey(6, player.attached);
                    advanceScript(true, player.attached);
                }
                // Clears state bits 0x400, 0x10, 0x8 and 0x4 (mask 0xFFFFFBE3) before dropping the
                // reference.
                player.attached.flags &= 0xFFFFFBE3;
                player.attached = null;
            }
        }
    }

    // blacks out everything outside the given rectangle on the 176x208 screen
    public static void drawOverlayBorders(final int x, final int y, final int width, final int height) {
        // For (0, 0, 176, 208) nothing is filled. For (8, 0, 160, 208) two 8 px side columns are
        // blacked out.
        setColor(0);
        if (x > 0) {
            fillRectangle(0, 0, x, 208);
        }
        if (x + width < 176) {
            fillRectangle(x + width, 0, 176 - (x + width), 208);
        }
        if (y > 0) {
            fillRectangle(0, 0, 176, y);
        }
        if (y + height < 208) {
            fillRectangle(0, y + height, 176, 208 - (y + height));
        }
    }

    public static void updateScore() {
        // Capped at eight digits, which is the most the HUD score row draws.
        if (score > 99999999) {
            score = 99999999;
        }
        // lastScore holds the score from the previous call. One is added on first passing 20000 and
        // one for each later multiple of 50000, at most one per call and up to 9. A jump from
        // 19000 to 50000 counts only once.
        if (lastScore < 20000 && score >= 20000) {
            ++livesLeft;
            if (livesLeft > 9) {
                livesLeft = 9;
            }
        }
        else if (score / 50000 > lastScore / 50000) {
            ++livesLeft;
            if (livesLeft > 9) {
                livesLeft = 9;
            }
        }
        lastScore = score;
    }

    public static void updateDifficulty() {
        // Goes up one step per 30000 points, capped at 7: a table value of 2 with a score of 65000
        // gives 4.
        difficultyLevel = GameScreen.baseDifficultyLevels[GameScreen.gameVars[1]];
        difficultyLevel += (byte) (score / 30000);
        if (difficultyLevel > 7) {
            difficultyLevel = 7;
        }
    }

    public static void updateCamera() {
        int viewColumns = viewWidth / tileSize;
        int viewRows = viewHeight / tileSize;
        if (viewWidth % tileSize != 0) {
            ++viewColumns;
        }
        if (viewHeight % tileSize != 0) {
            ++viewRows;
        }
        // This local keeps the camera value from before the follow step, and the segment check and
        // default left limit below use it.
        final int oldCameraX = GameScreen.cameraX;
        final int followRightEdge = viewWidth - 0 - 60;
        // Pushes the camera so the player stays at least 60 px inside each view edge.
        if (GameScreen.cameraX + followRightEdge < playerSprite.posX) {
            GameScreen.cameraX += playerSprite.posX - (GameScreen.cameraX + followRightEdge);
        }
        if (GameScreen.cameraX + 60 - 0 > playerSprite.posX) {
            GameScreen.cameraX -= GameScreen.cameraX + 60 - 0 - playerSprite.posX;
        }
        int leftLimit = oldCameraX;
        int rightLimit = mapColumns * tileSize;
        // A negative cameraSegment skips this block. Each cameraBounds row is [trigger x, left limit,
        // right limit], where a negative limit means the map edge. Flag 0x1 is consumed once: the
        // time gains killGoalTimeBonus * 16, capped at 1440, the row index advances unless that row's trigger
        // is negative, and an item is spawned.
        if (cameraSegment >= 0) {
            if ((flags & 0x1) != 0x0) {
                flags &= ~1;
                roundTime += killGoalTimeBonus << 4;
                roundTime = ((roundTime > 1440) ? 1440 : roundTime);
                if (cameraBounds[cameraSegment][0] >= 0) {
                    ++cameraSegment;
                }
                final CacheEntry item = actionQueue.insert(39, 5);
                if (item != null) {
                    item.delay = 0;
                    item.action = 1;
                    setPosition(item, 116, 69, 0);
                    item.linkIndex = -1;
                    item.group = 3;
                    item.kind = 7;
                    controller.controlFlags |= 0x8;
                }
                updateDifficulty();
            }
            if (oldCameraX >= cameraBounds[cameraSegment][0] || GameScreen.cameraX + (viewWidth - 0) >= cameraBounds[cameraSegment][2]) {
                leftLimit = cameraBounds[cameraSegment][1];
                if (leftLimit < 0) {
                    leftLimit = oldCameraX;
                }
                rightLimit = cameraBounds[cameraSegment][2];
                if (rightLimit < 0) {
                    rightLimit = mapColumns * tileSize;
                }
            }
        }
        if (leftLimit > GameScreen.cameraX) {
            GameScreen.cameraX = leftLimit;
        }
        if (rightLimit < GameScreen.cameraX + (viewWidth - 0)) {
            GameScreen.cameraX = rightLimit - (viewWidth - 0);
        }
        // Clamps to the map, which is mapColumns * tileSize pixels wide. The upper clamp runs last,
        // so on a map narrower than the view the camera ends up negative.
        if (GameScreen.cameraX < 0) {
            GameScreen.cameraX = 0;
        }
        if (GameScreen.cameraX >= mapColumns * tileSize - (viewWidth - 0)) {
            GameScreen.cameraX = mapColumns * tileSize - (viewWidth - 0);
        }
        levelMap.paint(GameScreen.cameraX, GameScreen.graphics, groundY - viewHeight, baseOffset);
    }

    public static void showTitle() {
        showMenu(3);
    }

    public static void showMenu(final int buttonMask) {
        clearScreen(0);
        setClipRect(0, 0, 176, 208);
        // Centred horizontally at (176 - width) / 2, because >> binds looser than -.
        drawSprite(GameScreen.backdrop, 176 - GameScreen.logoRegion[2] >> 1, 4, GameScreen.logoRegion);
        drawMenuButtons(buttonMask);
    }

    public static void drawMenuButtons(final int buttonMask) {
        // Bit 0x4 draws a backdrop region in the bottom-right corner with a 4 px margin.
        if ((buttonMask & 0x4) != 0x0) {
            drawSprite(GameScreen.backdrop, 176 - GameScreen.cornerRegion[2] - 4, 208 - GameScreen.cornerRegion[3] - 4, GameScreen.cornerRegion);
        }
        final int textY = 208 - GameScreen.lineHeight;
        final int margin = 12;
        setColor(14910753);
        // For the right label, bit 0x10 overrides 0x2. For the left label below, later bits
        // override earlier ones and 0x40 wins. Both read labels starting at index 3.
        int rightLabel = -1;
        if ((buttonMask & 0x2) != 0x0) {
            rightLabel = 1;
        }
        if ((buttonMask & 0x10) != 0x0) {
            rightLabel = 3;
        }
        if (rightLabel != -1) {
            drawTextAnchored(176 - margin, textY, labels[3 + rightLabel], Graphics.TOP | Graphics.RIGHT);
        }
        int leftLabel = -1;
        if ((buttonMask & 0x1) != 0x0) {
            leftLabel = 0;
        }
        if ((buttonMask & 0x8) != 0x0) {
            leftLabel = 2;
        }
        if ((buttonMask & 0x20) != 0x0) {
            leftLabel = 4;
        }
        if ((buttonMask & 0x40) != 0x0) {
            leftLabel = 5;
        }
        if (leftLabel != -1) {
            drawTextAnchored(margin, textY, labels[3 + leftLabel], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * With hasOverlay the whole HUD is redrawn. Otherwise only the values that changed since the
     * last draw are repainted over a black patch; the last drawn values are kept in shownLives and
     * shownTime.
     */
    private static void drawHud(final int barMax, final int width, final int height) {
        // i walks hudXPercents, k walks hudYPercents
        int i = 0;
        int k = 0;
        int divisor = 1;
        if (gameState.redraw) {
            setColor(0);
            fillRectangle(0, 0, width, height);
        }
        if (gameState.redraw) {
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[32]);
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i + 1], width), scaleY(GameScreen.hudYPercents[k + 1], height), GameScreen.digitFrames[33]);
            // livesLeft is at most 9, so this stays within digitFrames[20..29].
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i + 2], width), scaleY(GameScreen.hudYPercents[k + 2], height), GameScreen.digitFrames[20 + GameScreen.livesLeft]);
        }
        else if (GameScreen.livesLeft != GameScreen.shownLives) {
            setColor(0);
            fillRectangle(scaleX(GameScreen.hudXPercents[i + 2], width), scaleY(GameScreen.hudYPercents[k + 2], height), 5, 9);
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i + 2], width), scaleY(GameScreen.hudYPercents[k + 2], height), GameScreen.digitFrames[20 + GameScreen.livesLeft]);
        }
        if (GameScreen.livesLeft != GameScreen.shownLives) {
            GameScreen.shownLives = GameScreen.livesLeft;
        }
        i += 3;
        k += 3;
        if (gameState.redraw) {
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[31]);
        }
        ++i;
        ++k;
        setColor(0);
        fillRectangle(scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k], height), 64, 12);
        // Draws the ones digit first, then higher digits until the quotient is zero, so there are
        // no leading zeros: 305 draws 5, 0 and 3, then stops at 1000. The seven further digits fit
        // the eight-digit cap.
        drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i + 1], width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[10 + GameScreen.score % 10]);
        for (int l = 6; l >= 0; --l) {
            divisor *= 10;
            final int quotient = GameScreen.score / divisor;
            if (quotient == 0) {
                break;
            }
            drawSprite(GameScreen.hudDigitsImage, scaleX(60 - 4 * l, width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[10 + quotient % 10]);
        }
        i += 2;
        ++k;
        // The time in whole units from sixteenths: 1440 gives 90, so the tens digit is 9.
        final int time = GameScreen.roundTime >> 4;
        final int timeTens = time / 10;
        if (gameState.redraw) {
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k - 1], height), GameScreen.digitFrames[30]);
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[0 + timeTens]);
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i + 1], width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[0 + time % 10]);
        }
        else if (time == GameScreen.shownTime && (time >= 10 || (GameScreen.difficulty & 0x1) == 0x0)) {
            if (time < 10 && (GameScreen.difficulty & 0x1) == 0x0) {
                setColor(16711935);
                fillRectangle(scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k], height), 15, 25);
                drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[0 + timeTens]);
                fillRectangle(scaleX(GameScreen.hudXPercents[i + 1], width) - GameScreen.digitFrames[0 + time % 10][4], scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[0 + time % 10][2], 25);
                drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i + 1], width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[0 + time % 10]);
            }
        }
        else {
            setColor(0);
            fillRectangle(scaleX(GameScreen.hudXPercents[i] + 1, width), scaleY(GameScreen.hudYPercents[k], height), 36, 25);
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[0 + timeTens]);
            drawSprite(GameScreen.hudDigitsImage, scaleX(GameScreen.hudXPercents[i + 1], width), scaleY(GameScreen.hudYPercents[k], height), GameScreen.digitFrames[0 + time % 10]);
            GameScreen.shownTime = time;
        }
        i += 2;
        ++k;
        if (gameState.redraw) {
            setColor(16777215);
            drawRectOutline(scaleX(GameScreen.hudXPercents[i], width) - 1, scaleY(GameScreen.hudYPercents[k], height), 25, 25);
            drawSprite(GameScreen.faceImage, scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k], height) + 1, GameScreen.faceRegions[GameScreen.playerCharacter]);
        }
        ++i;
        ++k;
        // The bar shows hitPoints in yellow and timerDisplay in red after it, both measured
        // against barMax as the maximum.
        drawTimerBar(scaleX(GameScreen.hudXPercents[i], width), scaleY(GameScreen.hudYPercents[k], height), 100, 12, playerSprite.health, playerSprite.lastHealth, barMax);
        // timerDisplay drops by one per frame, so the red part shrinks to nothing.
        if (GameScreen.playerSprite.lastHealth > 0) {
            --playerSprite.lastHealth;
        }
        ++k;
        // Shows label 204 followed by comboHits - 1, only when comboHits is 2..4.
        if (GameScreen.comboHits > 1 && GameScreen.comboHits < 5) {
            setColor(16776960);
            drawText(12, GameScreen.groundY - GameScreen.bonusTimer + (12 + GameScreen.baseOffset), GameScreen.labels[204] + GameScreen.digitLabels[GameScreen.comboHits - 1]);
        }
    }

    public static int scaleX(final int percent, final int width) {
        // Percent measured from the right edge, plus a shift of (width - 176) / 14. At width 176,
        // a percent of 98 gives 176 - 172 = 4.
        return width - width * percent / 100 + (width - 176) / 14;
    }

    public static int scaleY(final int percent, final int height) {
        // Percent measured from the bottom edge, with hudHeight as the reference height. renderFrame
        // passes hudHeight itself, so the shift is 0 there: 92 percent of 200 gives 16.
        return height - height * percent / 100 + (height - GameScreen.hudHeight) / 4;
    }

    public static void drawTimerBar(final int x, final int y, final int width, final int height, final int value, final int trailValue, final int maxValue) {
        setColor(8355711);
        drawRectOutline(x - 1, y, width + 1, height + 5);
        setColor(16777215);
        drawRectOutline(x, y + 1, width + 1, height + 3);
        setColor(0);
        fillRectangle(x, y + 3, width, height);
        int valueWidth = 0;
        // The yellow width is width * value / maxValue, for example 100 * 30 / 120 = 25, so maxValue must not be
        // zero. With 1 or 2 left and an even difficulty, the yellow part is not drawn.
        if (value > 0 && (value > 2 || (GameScreen.difficulty & 0x1) != 0x0)) {
            valueWidth = width * value / maxValue;
            setColor(16776960);
            fillRectangle(x, y + 3, valueWidth, height);
        }
        if (trailValue > 0 && (value > 2 || (GameScreen.difficulty & 0x1) != 0x0 || value <= 0)) {
            final int trailWidth = width * trailValue / maxValue;
            setColor(16711680);
            fillRectangle(x + valueWidth, y + 3, trailWidth, height);
        }
    }

    // positions are kept both in pixels and in 16.16 fixed point
    public static void addX(final CacheEntry entry, final int dx) {
        // The pixel value changes first and the fixed value is rebuilt from it, so any fraction is
        // dropped. snapToTileX receives the previous pixel X.
        final int oldX = entry.posX;
        entry.posX += dx;
        entry.xFixed = entry.posX << 16;
        snapToTileX(entry, oldX);
    }

    public static void addZ(final CacheEntry entry, final int delta) {
        final int oldZ = entry.posZ;
        entry.posZ += delta;
        entry.zFixed = entry.posZ << 16;
        snapToTileZ(entry, oldZ);
    }

    public static void addY(final CacheEntry entry, final int delta) {
        entry.posY += delta;
        entry.yFixed = entry.posY << 16;
    }

    public static void stepX(final CacheEntry entry) {
        final int oldX = entry.posX;
        // Position advances with the old velocity, then acceleration is added. A velX of 0x18000
        // moves 1.5 px per call, with the fraction carried in xFixed.
        entry.xFixed += entry.velX;
        entry.posX = entry.xFixed >> 16;
        snapToTileX(entry, oldX);
        entry.velX += entry.accX;
    }

    public static void stepY(final CacheEntry entry) {
        entry.yFixed += entry.velY;
        entry.posY = entry.yFixed >> 16;
        entry.velY += entry.accY;
    }

    public static void stepXY(final CacheEntry entry) {
        stepX(entry);
        stepY(entry);
    }

    public static void stepZ(final CacheEntry entry) {
        final int oldZ = entry.posZ;
        entry.zFixed += entry.velZ;
        entry.posZ = entry.zFixed >> 16;
        snapToTileZ(entry, oldZ);
        entry.velZ += entry.accZ;
    }

    public static void setPosition(final CacheEntry entry, final int x, final int y, final int z) {
        setX(entry, x);
        setY(entry, y);
        setZ(entry, z);
    }

    public static void setX(final CacheEntry entry, final int x) {
        entry.posX = x;
        entry.xFixed = x << 16;
    }

    public static void setY(final CacheEntry entry, final int y) {
        entry.posY = y;
        entry.yFixed = y << 16;
    }

    public static void setZ(final CacheEntry entry, final int z) {
        entry.posZ = z;
        entry.zFixed = z << 16;
    }

    public static void setPositionFixed(final CacheEntry entry, final int fixedX, final int fixedY, final int fixedZ) {
        setXFixed(entry, fixedX);
        setYFixed(entry, fixedY);
        setZFixed(entry, fixedZ);
    }

    /**
     * The fixed-point setters take raw 16.16 and derive pixels by shifting, which drops the
     * fraction toward negative infinity: -1 gives pixel -1.
     */
    public static void setXFixed(final CacheEntry entry, final int fixedX) {
        entry.xFixed = fixedX;
        entry.posX = fixedX >> 16;
    }

    public static void setYFixed(final CacheEntry entry, final int fixedY) {
        entry.yFixed = fixedY;
        entry.posY = fixedY >> 16;
    }

    public static void setZFixed(final CacheEntry entry, final int fixedZ) {
        entry.zFixed = fixedZ;
        entry.posZ = fixedZ >> 16;
    }

    public static void snapToGround(final CacheEntry entry) {
        // Java division truncates toward zero, so posX from -1 to -(tileSize - 1) still maps to
        // column 0 and passes the check. Only rows 0..5 exist.
        final int col = entry.posX / GameScreen.tileSize;
        final int row = entry.posZ / GameScreen.tileSize;
        if (col < 0 || row < 0) {
            return;
        }
        if (col >= GameScreen.mapColumns || row >= 6) {
            return;
        }
        setY(entry, GameScreen.groundY - GameScreen.layerData[col][row][1]);
    }

    public static void setVelocityX(final CacheEntry entry, final int speed) {
        // Takes whole pixels per tick and clears acceleration. setVelocityXOnly takes raw 16.16
        // instead.
        entry.velX = speed << 16;
        entry.accX = 0;
    }

    public static void setVelocityY(final CacheEntry entry, final int speed) {
        entry.velY = speed << 16;
        entry.accY = 0;
    }

    public static void setMotion(final CacheEntry entry, final int velX, final int velY, final int velZ, final int accX, final int accY, final int accZ) {
        entry.velX = velX;
        entry.accX = accX;
        entry.velY = velY;
        entry.accY = accY;
        entry.velZ = velZ;
        entry.accZ = accZ;
    }

    public static void setMotionDefault(final CacheEntry entry, final int velX, final int velY, final int velZ, final int accX, final int accY) {
        setMotion(entry, velX, velY, velZ, accX, accY, 0);
    }

    public static void setVelocity(final CacheEntry entry, final int velX, final int accX) {
        entry.velX = velX;
        entry.accX = accX;
    }

    public static void setVelocityXOnly(final CacheEntry entry, final int velX) {
        entry.velX = velX;
        entry.accX = 0;
    }

    public static void setAccel(final CacheEntry entry, final int velY, final int accY) {
        entry.velY = velY;
        entry.accY = accY;
    }

    public static void setVelocityYOnly(final CacheEntry entry, final int velY) {
        entry.velY = velY;
        entry.accY = 0;
    }

    public static void setVelocityZOnly(final CacheEntry entry, final int velZ) {
        entry.velZ = velZ;
        entry.accZ = 0;
    }


    /**
     * Runs an entry's per-state script up to its next frame. Opcodes are tried in the fixed order
     * -2, -3, -4, -7, -5, then a frame or -1, each at most once per call. A script must list them
     * in that order before each frame. Any other negative value leaves scriptPos where it is.
     */
    public static void advanceScript(boolean resetWait, CacheEntry entry) {
        // The owner link is dropped once the owner's state no longer equals the recorded
        // ownerIndex.
        if (entry.lastHitBy != null && entry.lastHitBy.action != entry.ownerIndex) {
            entry.lastHitBy = null;
            entry.ownerIndex = -1;
        }
        // Bit 0x40 is the blocked mark set by the tile snapping methods, and it is cleared on
        // every call.
        entry.flags &= ~0x40;
        if (entry.action == entry.linkIndex) {
            // Bit 1 marks a finished script, and it stays finished until the state changes.
            if ((entry.events & 1) != 0) {
                return;
            }
            // Without resetWait the timer never counts down, so the current frame holds. A frame
            // with wait 2 advances on the third call after it was set: 2 to 1, 1 to 0, 0 to -1.
            if (resetWait) {
                entry.waitTimer--;
            }
            if (entry.waitTimer >= 0) {
                return;
            }
        } else {
            // A new state restarts its script at offset 0 with cleared flags, even in the middle
            // of a frame.
            entry.linkIndex = entry.action;
            entry.scriptPos = 0;
            entry.events = 0;
        }
        int scriptIndex = entry.kind;
        int stateIndex = entry.action;
        int pos = entry.scriptPos;
        int op = scriptData[scriptIndex][scriptOffsets[scriptIndex][entry.action] + entry.scriptPos];
        // -2: jump to another position in the script
        if (op == -2) {
            // The jump target is relative to the state's own start offset, and only one jump is
            // followed per call.
            pos = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            op = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos];
        }
        if (op == -3) {
            // -3 carries six motion values, so its record is 7 ints long.
            entry.bodyX = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            entry.bodyWidth = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 2];
            entry.bodyY = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 3];
            entry.bodyHeight = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 4];
            entry.bodyZ = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 5];
            entry.bodyDepth = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 6];
            pos += 7;
            op = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos];
        }
        if (op == -4) {
            // -4 carries seven motion values, so its record is 8 ints long.
            entry.hitX = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            entry.hitWidth = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 2];
            entry.hitY = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 3];
            entry.hitHeight = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 4];
            entry.hitZ = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 5];
            entry.hitDepth = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 6];
            entry.actionIndex = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 7];
            pos += 8;
            op = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos];
        }
        if (op == -7) {
            // -7 is a 2-int record holding the pause length.
            entry.attack = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            pos += 2;
            op = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos];
        }
        // -5: move the entry, mirrored horizontally when facing left
        if (op == -5) {
            // -5 is a 4-int record: an x step, a fixed-point y step, then a y step.
            int amount = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            if (entry.facing != 0) {
                amount = -amount;
            }
            addX(entry, amount);
            addY(entry, scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 2]);
            addZ(entry, scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 3]);
            pos += 4;
            op = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos];
        }
        // non-negative: a frame with its wait time and parameters
        if (op >= 0) {
            entry.waitTimer = op;
            entry.events = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            entry.frame = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 2];
            entry.partMid = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 3];
            entry.partBottom = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 4];
            entry.animIndex = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 5];
            pos += 6;
            entry.scriptPos = pos;
            return;
        }
        // -1: end of script
        if (op == -1) {
            // pos moves past the -1 marker, but the finished bit keeps later calls from reading
            // there.
            entry.events |= 1;
            pos++;
        }
        entry.scriptPos = pos;
    }

    /**
     * Bit 0x80 keeps an entry out of targetList until recoverTimer runs out, and then 0x80 and
     * 0x800 are cleared. The list holds at most 16, and later entries are dropped.
     */
    public static void tickActor(CacheEntry entry) {
        if ((entry.flags & 0x80) != 0) {
            if (entry.recoverTimer > 0) {
                entry.recoverTimer--;
            } else {
                entry.flags &= ~0x880;
            }
        } else if (targetCount < 16 && (entry.events & 8) != 0) {
            targetList[targetCount] = entry;
            targetCount++;
        }
    }

    public static void queueAttacker(CacheEntry entry) {
        if (attackerCount < 16 && (entry.events & 4) != 0) {
            attackerList[attackerCount] = entry;
            attackerCount++;
        }
    }

    /**
     * The three arrays are parallel and filled at the same index. Past 16 the call is ignored.
     */
    public static void addPending(int actorState, int actorType, CacheEntry entry) {
        if (activeCount < 16) {
            actors[activeCount] = entry;
            actorTypes[activeCount] = actorType;
            actorStates[activeCount] = actorState;
            activeCount++;
        }
    }

    /**
     * The arrays keep their old references, and only the counters mark what is live.
     */
    public static void clearPending() {
        for (int i = 0; i < 16; i++) {
            actorCounts[i] = 0;
        }
        attackerCount = 0;
        targetCount = 0;
        activeCount = 0;
    }

    /**
     * Only buckets 0 and 2 are searched, for entries flagged 0x10 within 40 px on the facing side;
     * facing non-zero looks toward lower x. Nothing is found unless controller or bossActor has
     * status bit 1.
     */
    public static boolean hasActorAhead(CacheEntry entry) {
        if ((controller.controlFlags & 1) == 0 && (bossActor.controlFlags & 1) == 0) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (i != 1 && i != 3 && i != 4 && i != 5) {
                for (CacheEntry other = actionQueue.getBucket(i); other != null; other = other.next) {
                    if ((other.flags & 0x10) != 0) {
                        if (entry.facing != 0) {
                            // The ±4 boxes overlap when posY differs by at most 8. For example,
                            // 100 and 108 match but 100 and 109 do not.
                            if (other.posX >= entry.posX - 40 && other.posX <= entry.posX && other.posZ - 4 <= entry.posZ + 4 && other.posZ + 4 >= entry.posZ - 4) {
                                return true;
                            }
                        } else if (other.posX <= entry.posX + 40 && other.posX >= entry.posX && other.posZ - 4 <= entry.posZ + 4 && other.posZ + 4 >= entry.posZ - 4) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like hasActorAhead, but the other must be within 20 px, face the opposite way and share the
     * depth. It is moved 15 px in front and snapped against tiles, and the entry is then set 15 px
     * back from its final x, so a wall shifts both. The other inherits depth, lane and y, and its
     * hits become the entry's plus one. An entry that holds something moves nothing and gets null.
     */
    public static CacheEntry swapWithActor(CacheEntry entry) {
        if (entry.held != null || (controller.controlFlags & 1) == 0 && (bossActor.controlFlags & 1) == 0) {
            return null;
        }
        for (int i = 0; i < 6; i++) {
            if (i != 1 && i != 3 && i != 4 && i != 5) {
                for (CacheEntry other = actionQueue.getBucket(i); other != null; other = other.next) {
                    if ((other.flags & 0x10) != 0) {
                        if (entry.facing != 0) {
                            if (other.facing == 0 && other.posX >= entry.posX - 20 && other.posX <= entry.posX && other.posZ - 4 <= entry.posZ + 4 && other.posZ + 4 >= entry.posZ - 4 && other.posY == entry.posY) {
                                int oldX = other.posX;
                                setX(other, entry.posX - 15);
                                snapToTileX(other, oldX);
                                setX(entry, other.posX + 15);
                                other.posY = entry.posY;
                                other.yFixed = entry.yFixed;
                                other.posZ = entry.posZ;
                                other.zFixed = entry.zFixed + 1;
                                return other;
                            }
                        } else if (other.facing == 1 && other.posX <= entry.posX + 20 && other.posX >= entry.posX && other.posZ - 4 <= entry.posZ + 4 && other.posZ + 4 >= entry.posZ - 4 && other.posY == entry.posY) {
                            int oldX = other.posX;
                            setX(other, entry.posX + 15);
                            snapToTileX(other, oldX);
                            setX(entry, other.posX - 15);
                            other.posY = entry.posY;
                            other.yFixed = entry.yFixed;
                            other.posZ = entry.posZ;
                            other.zFixed = entry.zFixed + 1;
                            return other;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first bucket-4 entry whose box strictly contains the entry's point; edges miss.
     * With a box of -8, -16, 16, 16 at x 100, the box spans 92 to 108, so x 92 misses. The other's
     * kind bit must be set in hitMasks, so kinds above 31 never match.
     */
    public static CacheEntry findActorAt(CacheEntry entry) {
        if (entry.held != null) {
            return null;
        }
        int x = entry.posX;
        int y = entry.posZ;
        for (CacheEntry other = actionQueue.getBucket(4); other != null; other = other.next) {
            if ((other.flags & 0x100) == 0 && (1 << other.holdType & groupMasks[entry.kind]) != 0) {
                int left = other.posX + hitBoxes[other.holdType][0];
                int top = other.posZ + hitBoxes[other.holdType][1];
                int right = left + hitBoxes[other.holdType][2];
                int bottom = top + hitBoxes[other.holdType][3];
                if (x > left && x < right && y > top && y < bottom) {
                    return other;
                }
            }
        }
        return null;
    }

    public static boolean isPlayerAhead(CacheEntry entry) {
        if (playerSprite == null) {
            return false;
        }
        if ((controller.controlFlags & 2) != 0) {
            return false;
        }
        if ((playerSprite.flags & 0x880) != 0) {
            return false;
        }
        if (playerSprite.held != null) {
            return false;
        }
        if (playerSprite.attached != null) {
            return false;
        }
        // Facing 1 looks toward lower x, and a dx of 0 counts on either side.
        int dx = playerSprite.posX - entry.posX;
        int dy = absoluteValue(playerSprite.posZ - entry.posZ);
        if ((dx > -24 && dx < 0 && entry.facing == 1 || dx < 24 && dx > 0 && entry.facing == 0 || dx == 0) && dy < 6 && entry.posY == playerSprite.posY) {
            return true;
        }
        return false;
    }

    /**
     * Only scriptId 0 is steered. Direction bits are checked in the order 2, 1, 4, 8, so one
     * direction acts per call and 2 wins when 1 and 2 are both set. Kind 2 moves in state 32 and
     * never swaps. Other kinds try swapWithActor first and walk in state 1 only when no swap is
     * made.
     */
    public static void steerActor(CacheEntry entry) {
        if (entry.kind != 0) {
            return;
        }
        if ((entry.input & 2) != 0) {
            if (entry.holdType == 2) {
                // With 0x8000 set while facing the other way, this call only turns, and the step
                // comes on a later call.
                if ((entry.input & 0x8000) == 0 || entry.facing == 0) {
                    setVelocityXOnly(entry, moveSpeeds[entry.kind][0]);
                    entry.action = 32;
                    actionQueue.setEntryKey(2, entry);
                    advanceScript(true, entry);
                    stepX(entry);
                }
                entry.facing = 0;
            } else {
                CacheEntry other = swapWithActor(entry);
                if (other != null && entry.held == null) {
                    // A swap queues actions for both entries and clears their 0x1c flags and hold
                    // timers. It also marks the other with 0x400 and links it as partner.
                    addPending(46, 24, entry);
                    addPending(20, 16, other);
                    entry.flags &= ~0x1c;
                    entry.stateTimer = 0;
                    other.flags &= ~0x1c;
                    other.flags |= 0x400;
                    other.stateTimer = 0;
                    entry.attached = other;
                } else {
                    if ((entry.input & 0x8000) == 0 || entry.facing == 0) {
                        setVelocityXOnly(entry, moveSpeeds[entry.kind][0]);
                        entry.action = 1;
                        actionQueue.setEntryKey(2, entry);
                        advanceScript(true, entry);
                        stepX(entry);
                    }
                    entry.facing = 0;
                }
            }
        } else if ((entry.input & 1) != 0) {
            if (entry.holdType == 2) {
                if ((entry.input & 0x4000) == 0 || entry.facing == 1) {
                    setVelocityXOnly(entry, -moveSpeeds[entry.kind][0]);
                    entry.action = 32;
                    actionQueue.setEntryKey(2, entry);
                    advanceScript(true, entry);
                    stepX(entry);
                }
                entry.facing = 1;
            } else {
                CacheEntry other = swapWithActor(entry);
                if (other != null && entry.held == null) {
                    addPending(46, 24, entry);
                    addPending(20, 16, other);
                    entry.flags &= ~0x1c;
                    entry.stateTimer = 0;
                    other.flags &= ~0x1c;
                    other.flags |= 0x400;
                    other.stateTimer = 0;
                    entry.attached = other;
                } else {
                    if ((entry.input & 0x4000) == 0 || entry.facing == 1) {
                        setVelocityXOnly(entry, -moveSpeeds[entry.kind][0]);
                        entry.action = 1;
                        actionQueue.setEntryKey(2, entry);
                        advanceScript(true, entry);
                        stepX(entry);
                    }
                    entry.facing = 1;
                }
            }
        } else if ((entry.input & 4) != 0) {
            if (entry.holdType == 2) {
                setVelocityZOnly(entry, moveSpeeds[entry.kind][1]);
                entry.action = 32;
                actionQueue.setEntryKey(2, entry);
                advanceScript(true, entry);
                stepZ(entry);
            } else {
                CacheEntry other = swapWithActor(entry);
                if (other != null && entry.held == null) {
                    addPending(46, 24, entry);
                    addPending(20, 16, other);
                    entry.flags &= ~0x1c;
                    entry.stateTimer = 0;
                    other.flags &= ~0x1c;
                    other.flags |= 0x400;
                    other.stateTimer = 0;
                    entry.attached = other;
                } else {
                    setVelocityZOnly(entry, moveSpeeds[entry.kind][1]);
                    entry.action = 1;
                    actionQueue.setEntryKey(2, entry);
                    advanceScript(true, entry);
                    stepZ(entry);
                }
            }
        } else if ((entry.input & 8) != 0) {
            if (entry.holdType == 2) {
                setVelocityZOnly(entry, -moveSpeeds[entry.kind][1]);
                entry.action = 32;
                actionQueue.setEntryKey(2, entry);
                advanceScript(true, entry);
                stepZ(entry);
            } else {
                CacheEntry other = swapWithActor(entry);
                if (other != null && entry.held == null) {
                    addPending(46, 24, entry);
                    addPending(20, 16, other);
                    entry.flags &= ~0x1c;
                    entry.stateTimer = 0;
                    other.flags &= ~0x1c;
                    other.flags |= 0x400;
                    other.stateTimer = 0;
                    entry.attached = other;
                } else {
                    setVelocityZOnly(entry, -moveSpeeds[entry.kind][1]);
                    entry.action = 1;
                    actionQueue.setEntryKey(2, entry);
                    advanceScript(true, entry);
                    stepZ(entry);
                }
            }
        }
    }

    /**
     * historyIndex always points at the newest slot of the 16-slot ring. matchComboPattern reads a code
     * of 0 as an empty slot.
     */
    public static void recordInput(int code) {
        historyIndex++;
        historyIndex &= 0xf;
        inputHistory[historyIndex] = 0;
        inputHistory[historyIndex] = code;
    }

    public static void clearInputHistory() {
        for (int i = 0; i < 16; i++) {
            inputHistory[i] = 0;
        }
    }

    /**
     * Builds the player's input bits from gearB and heldBits: 1/2 are horizontal and 4/8 vertical.
     * 0x4000/0x8000 are added when input_heldBits has the key. Two key sets feed the same bits, so
     * 1 and 2 can both end up set. Only the first action bit in the listed order is kept, and
     * combo bits are then ORed on top.
     */
    public static void updateInputCode() {
        inputCode = 0;
        if ((keysHeld & 0x8000 | heldBits & 0x8000) != 0) {
            inputCode |= 1;
            if ((extraBits & 0x8000) != 0) {
                inputCode |= 0x4000;
            }
        } else if ((keysHeld & 0x10000 | heldBits & 0x10000) != 0) {
            inputCode |= 2;
            if ((extraBits & 0x10000) != 0) {
                inputCode |= 0x8000;
            }
        }
        if ((keysHeld & 0x2000 | heldBits & 0x2000) != 0) {
            inputCode |= 4;
        } else if ((keysHeld & 0x4000 | heldBits & 0x4000) != 0) {
            inputCode |= 8;
        }
        if ((keysHeld & 0x10 | heldBits & 0x10) != 0) {
            inputCode |= 1;
            if ((extraBits & 0x10) != 0) {
                inputCode |= 0x4000;
            }
        } else if ((keysHeld & 0x20 | heldBits & 0x20) != 0) {
            inputCode |= 2;
            if ((extraBits & 0x20) != 0) {
                inputCode |= 0x8000;
            }
        }
        if ((keysHeld & 2 | heldBits & 2) != 0) {
            inputCode |= 4;
        } else if ((keysHeld & 0x80 | heldBits & 0x80) != 0) {
            inputCode |= 8;
        }
        if ((heldBits & 8) != 0) {
            inputCode |= 0x10;
        } else if ((heldBits & 0x40) != 0) {
            inputCode |= 0x20;
        } else if ((heldBits & 0x400) != 0) {
            inputCode |= 0x400;
        } else if ((heldBits & 0x100) != 0) {
            inputCode |= 0x800;
        } else if ((heldBits & 1) != 0) {
            inputCode |= 0x40;
        } else if ((heldBits & 0x200) != 0) {
            inputCode |= 0x1000;
        } else if ((heldBits & 4) != 0) {
            inputCode |= 0x80;
        }
        matchComboPattern();
        if (playerSprite != null) {
            playerSprite.input = inputCode;
        }
    }

    /**
     * Checks the 16-slot input history against each pattern, newest entry first. A pattern holds
     * the bits to add at [0] and how many slots to scan at [1]. It then lists up to five codes
     * from newest to oldest, ended by Integer.MIN_VALUE. Zero slots are skipped but still use up
     * scan steps.
     */
    public static void matchComboPattern() {
        int matchedCode = 0;
        for (int patternIndex = 0; patternIndex < 3; patternIndex++) {
            // Starting 16 above historyIndex keeps index & 0xf in range through all 16 decrements. For
            // example, historyIndex 2 reads slots 2, 1, 0, 15 and so on.
            int index = historyIndex + 16;
            int matched = 0;
            for (int j = 0; j < comboPatterns[patternIndex][1]; j++) {
                int code = inputHistory[index & 0xf];
                matchedCode = comboPatterns[patternIndex][2 + matched];
                // Reaching the terminator means every listed code matched, and the sentinel left
                // in matchedCode reports that success.
                if (matchedCode == Integer.MIN_VALUE) {
                    break;
                }
                if (code == 0) {
                    index--;
                } else {
                    if (code != matchedCode) {
                        break;
                    }
                    // Five matched codes count as a full match without a terminator.
                    if (++matched == 5) {
                        matchedCode = Integer.MIN_VALUE;
                        break;
                    }
                    index--;
                }
            }
            // If the scan count runs out first, matchedCode holds the last code compared and the
            // pattern fails.
            if (matchedCode == Integer.MIN_VALUE) {
                inputCode |= comboPatterns[patternIndex][0];
                // The first matching pattern wins. Clearing the history keeps it from firing again
                // on the next call.
                clearInputHistory();
                return;
            }
        }
    }

    /**
     * Starts state 6 only when the entry is below the surface and not already airborne (key 9, as
     * right after a jump), with a vertical speed from column 4 of moveSpeeds.
     */
    public static void beginFall(CacheEntry entry) {
        if (!isOnGround(entry) && entry.key != 9) {
            setAccel(entry, 0, moveSpeeds[entry.kind][4]);
            entry.action = 6;
            actionQueue.setEntryKey(9, entry);
            advanceScript(true, entry);
        }
    }

    /**
     * The surface height is groundY minus the tile height, and off the map it is groundY.
     */
    public static int groundHeightAt(CacheEntry entry) {
        int col = entry.posX / tileSize;
        int row = entry.posZ / tileSize;
        if (col >= 0 && row >= 0) {
            if (col < mapColumns && row < 6) {
                return groundY - layerData[col][row][1];
            }
            return groundY;
        }
        return groundY;
    }

    /**
     * Pushes an entry back after a horizontal move into a blocking tile: type 1, or a tile whose
     * surface lies above its depth. Moving right it stops on the last pixel of the previous
     * column, and moving left on the first pixel of the next. With tileSize 16 and a move into column
     * 5, x becomes 79 or 96.
     */
    public static void snapToTileX(CacheEntry entry, int oldX) {
        int col = entry.posX / tileSize;
        int row = entry.posZ / tileSize;
        if (col >= 0 && row >= 0) {
            if (col < mapColumns && row < 6) {
                if (layerData[col][row][0] == 1 || groundY - layerData[col][row][1] < entry.posY) {
                    int diff = entry.posX - oldX;
                    if (diff > 0) {
                        setX(entry, col * tileSize - 1);
                    } else if (diff < 0) {
                        setX(entry, (col + 1) * tileSize);
                    }
                    // The 0x40 mark is set even when diff is 0 and x stays where it is.
                    entry.flags |= 0x40;
                }
                return;
            }
            // Past the right edge, or below row 5, x is pinned to the map's last pixel.
            setX(entry, mapColumns * tileSize - 1);
            entry.flags |= 0x40;
            return;
        }
        // Integer division truncates toward zero, so positions from 1 - tileSize to -1 still count as
        // column or row 0. Only lower values reach here.
        setX(entry, 0);
        entry.flags |= 0x40;
    }

    /**
     * Keeps y within rows 0 to 5 and out of blocking tiles, using the same rules as snapToTileX.
     * Past the map's left or right edge, nothing changes after the range clamps.
     */
    public static void snapToTileZ(CacheEntry entry, int oldY) {
        int col = entry.posX / tileSize;
        int row = entry.posZ / tileSize;
        if (entry.posZ < 0) {
            setZ(entry, 0);
            entry.flags |= 0x40;
            return;
        }
        // These two clamps make 0 <= row < 6 hold for the layerData lookup below.
        if (entry.posZ >= 6 * tileSize) {
            setZ(entry, 6 * tileSize - 1);
            entry.flags |= 0x40;
            return;
        }
        if (col >= 0 && col < mapColumns) {
            if (layerData[col][row][0] == 1 || groundY - layerData[col][row][1] < entry.posY) {
                int diff = entry.posZ - oldY;
                if (diff > 0) {
                    setZ(entry, row * tileSize - 1);
                } else if (diff < 0) {
                    setZ(entry, (row + 1) * tileSize);
                }
                entry.flags |= 0x40;
            }
            return;
        }
    }

    /**
     * Types 4 and 5 replace savedScore with pendingScore when the entry is at or above the
     * surface. Type 5 also starts track 5 in mode 0 outside stage 93. Off the map this returns 0.
     */
    public static int tileTypeAt(CacheEntry entry) {
        int col = entry.posX / tileSize;
        int row = entry.posZ / tileSize;
        if (col >= 0 && row >= 0) {
            if (col < mapColumns && row < 6) {
                if (layerData[col][row][0] == 4 && entry.posY >= groundHeightAt(entry)) {
                    entry.lastHealth = entry.health;
                    entry.health = 0;
                } else if (layerData[col][row][0] == 5 && entry.posY >= groundHeightAt(entry)) {
                    entry.lastHealth = entry.health;
                    entry.health = 0;
                    if (mode == 0 && gameState.key != 93) {
                        playTrack(5, false);
                    }
                }
                return layerData[col][row][0];
            }
            return 0;
        }
        return 0;
    }

    public static int tileAt(int x, int y) {
        return tileCodeAt(x, y, false);
    }

    /**
     * Layer 0 holds the tile type and layer 1 the tile height. Off the map the type reads as 1,
     * the blocking type, and the height as 0.
     */
    public static int tileCodeAt(int x, int y, boolean useCeiling) {
        int col = x / tileSize;
        int row = y / tileSize;
        int fallback = useCeiling ? 0 : 1;
        if (col >= 0 && row >= 0) {
            if (col < mapColumns && row < 6) {
                return layerData[col][row][useCeiling ? 1 : 0];
            }
            return fallback;
        }
        return fallback;
    }

    /**
     * Moves the body's left edge to cameraX, or its right edge to exactly viewWidth. With
     * viewWidth 176 and a right edge at screen x 180, the entry moves 4 left.
     */
    public static void clampHorizontal(CacheEntry entry) {
        int left = entry.posX + bodyBox[0] - cameraX;
        int right = entry.posX + bodyBox[0] + bodyBox[2] - cameraX;
        if (left < 0) {
            setX(entry, entry.posX - (left + 0));
        }
        if (right >= viewWidth - 0) {
            setX(entry, entry.posX - (right - (viewWidth - 0)));
        }
    }

    /**
     * Off the map, groundY serves as the surface. Any exception in the lookup yields false.
     */
    public static boolean isOnGround(CacheEntry entry) {
        boolean result = false;
        int col = entry.posX / tileSize;
        int row = entry.posZ / tileSize;
        try {
            if (col < 0 || row < 0 || col >= mapColumns || row >= 6) {
                return entry.posY >= groundY;
            }
            result = entry.posY >= groundY - layerData[col][row][1];
        } catch (Exception e) {}
        return result;
    }
    /**
     * Owns the level state as statics, shared by the steering, collision and event passes below.
     */

    // Enemy AI: chooses the actor's move bits relative to the player.
    public static void steerSprite(CacheEntry actor) {
        CacheEntry player = playerSprite;
        int deltaX;
        int deltaZ;
        // With flag 0x20 set, steering is skipped and the previous moveBits are kept unchanged.
        if ((actor.stateFlags & 0x20) != 0) {
            return;
        }
        deltaX = player.posX - actor.posX;
        deltaZ = player.posZ - actor.posZ;

        // Flag 4 is a countdown wait. Flag 0x200 makes the first waiting tick clear moveBits. When
        // the timer runs out, both flags are dropped and a new move is chosen on the same tick.
        if ((actor.stateFlags & 4) != 0) {
            if ((actor.stateFlags & 0x200) != 0) {
                actor.input = 0;
                actor.stateFlags &= ~0x200;
            }
            actor.state--;
            if (actor.state > 0) {
                return;
            }
            actor.stateFlags &= ~0x204;
        }
        // While objectFlags 0x10 stays set, the wait is re-armed every 2 ticks, so the actor stays
        // still.
        if ((actor.flags & 0x10) != 0) {
            actor.stateFlags |= 4;
            actor.state = 2;
            actor.input = 0;
            return;
        }
        // Every branch below starts from no move, and the "moveBits == 0" checks rely on this
        // reset.
        actor.input = 0;
        // 0x32 is 50. The bands are: more than 50 pixels apart on x is far, 31..50 is mid range,
        // and 30 or less is close, where sidestepping and melee choices apply.
        if (absoluteValue(deltaX) > 0x32) {
            // Leaving close range cancels any sidestep in progress (0x80 right, 0x40 left).
            actor.stateFlags &= ~0xC0;
            // Far away: ranged attack when in line with the player
            if (actor.held != null || actor.kind == 5) {
                if (deltaZ < 5 && deltaZ > -5) {
                    if ((rand() & 0xF) < rowCounts[gameVars[1]]) {
                        if (actor.held != null) {
                            if (actor.holdType == 0) {
                                actor.input = 16;
                            } else if (actor.holdType == 1) {
                                actor.input = 4096;
                            }
                        } else if (actor.kind == 5) {
                            actor.input = 4096;
                        }
                    }
                }
            }
            // Otherwise walk towards the player
            if (actor.input == 0) {
                if (deltaX > 0) {
                    // A kind-1 actor whose tile code just ahead exceeds its height above groundY
                    // takes move 128 instead of probing for a free tile.
                    if (tileCodeAt(actor.posX + 5, actor.posZ, true) > (groundY - actor.posY)
                            && actor.kind == 1) {
                        actor.input = 128;
                    } else {
                        // The probes run in a fixed order: 10 pixels ahead on x first, then +6 on
                        // z, then -6 on z. The first free tile wins. If all three are blocked,
                        // moveBits stays 0 for this tick.
                        if (tileAt(actor.posX + 10, actor.posZ) == 0) {
                            actor.input = 2;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                            actor.input = 4;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                            actor.input = 8;
                            return;
                        }
                    }
                } else {
                    if (tileCodeAt(actor.posX - 5, actor.posZ, true) > (groundY - actor.posY)
                            && actor.kind == 1) {
                        actor.input = 128;
                    } else {
                        if (tileAt(actor.posX - 10, actor.posZ) == 0) {
                            actor.input = 1;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                            actor.input = 4;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                            actor.input = 8;
                            return;
                        }
                    }
                }
            }
        } else if (absoluteValue(deltaX) > 30) {
            actor.stateFlags &= ~0xC0;
            // Mid range: ranged attack when in line with the player
            if (deltaZ < 5 && deltaZ > -5) {
                if ((rand() & animSpeeds[gameVars[1]]) != 0) {
                    if (actor.held != null) {
                        if (actor.holdType == 1) {
                            actor.input = 4096;
                        } else {
                            actor.input = 16;
                        }
                    } else if (actor.kind == 5
                            || actor.kind == 4) {
                        actor.input = 4096;
                    }
                }
            }
            // Otherwise walk towards the player
            if (actor.input == 0) {
                if (deltaX > 0) {
                    if (tileCodeAt(actor.posX + 5, actor.posZ, true) > (groundY - actor.posY)
                            && actor.kind == 1) {
                        actor.input = 128;
                    } else {
                        if (tileAt(actor.posX + 10, actor.posZ) == 0) {
                            actor.input = 2;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                            actor.input = 4;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                            actor.input = 8;
                            return;
                        }
                    }
                } else {
                    if (tileCodeAt(actor.posX - 5, actor.posZ, true) > (groundY - actor.posY)
                            && actor.kind == 1) {
                        actor.input = 128;
                    } else {
                        if (tileAt(actor.posX - 10, actor.posZ) == 0) {
                            actor.input = 1;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                            actor.input = 4;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                            actor.input = 8;
                            return;
                        }
                    }
                }
            }
        } else if ((actor.stateFlags & 0x80) != 0) {
            actor.state--;
            if (actor.state == 0) {
                actor.stateFlags &= ~0xC0;
                actor.stateFlags |= 0x100;
                actor.state = 10;
                return;
            }
            // The x step only happens once timer < 8. A sidestep started with timer 10 therefore
            // spends its first two ticks (9 and 8) only probing z, while one started with 8 moves
            // on x from its first tick.
            if (tileAt(actor.posX + 10, actor.posZ) == 0 && actor.state < 8) {
                actor.input = 2;
                return;
            }
            if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.input = 4;
                return;
            }
            if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.input = 8;
                return;
            }
        } else if ((actor.stateFlags & 0x40) != 0) {
            actor.state--;
            if (actor.state == 0) {
                actor.stateFlags &= ~0xC0;
                actor.stateFlags |= 0x100;
                actor.state = 10;
                return;
            }
            if (tileAt(actor.posX - 10, actor.posZ) == 0 && actor.state < 8) {
                actor.input = 1;
                return;
            }
            if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.input = 4;
                return;
            }
            if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.input = 8;
                return;
            }
        } else {
            // When the player is more than 5 away on z, the actor may start a sidestep, and
            // otherwise closes the z gap first, preferring x only if that z tile is blocked.
            if (deltaZ > 5) {
                if ((actor.stateFlags & 0x100) != 0) {
                    actor.state--;
                    if (actor.state == 0) {
                        actor.stateFlags &= ~0x100;
                    }
                } else if (((rand() & 0xF) < animFrameOdds[gameVars[1]])) {
                    if (deltaX > 0) {
                        actor.stateFlags |= 0x80;
                    } else {
                        actor.stateFlags |= 0x40;
                    }
                    actor.state = 8;
                    return;
                }
                if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                    actor.input = 4;
                    return;
                } else if (tileAt(actor.posX + 10, actor.posZ) == 0 && deltaX > 0) {
                    actor.input = 2;
                    return;
                } else if (tileAt(actor.posX - 10, actor.posZ) == 0 && deltaX < 0) {
                    actor.input = 1;
                    return;
                }
            } else if (deltaZ < -5) {
                if ((actor.stateFlags & 0x100) != 0) {
                    actor.state--;
                    if (actor.state == 0) {
                        actor.stateFlags &= ~0x100;
                    }
                } else if (((rand() & 0xF) < animFrameOdds[gameVars[1]])) {
                    if (deltaX > 0) {
                        actor.stateFlags |= 0x80;
                    } else {
                        actor.stateFlags |= 0x40;
                    }
                    actor.state = 8;
                    return;
                }
                if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                    actor.input = 8;
                    return;
                } else if (tileAt(actor.posX + 10, actor.posZ) == 0 && deltaX > 0) {
                    actor.input = 2;
                    return;
                } else if (tileAt(actor.posX - 10, actor.posZ) == 0 && deltaX < 0) {
                    actor.input = 1;
                    return;
                }
            } else {
                // In line with the player: face and attack
                if (deltaX < 0) {
                    actor.facing = 1;
                } else {
                    actor.facing = 0;
                }
                // While the player shows frames 14-18 or 34, a close actor only considers
                // sidestepping and never picks an attack.
                if ((player.action >= 14 && player.action <= 18)
                        || player.action == 34) {
                    if ((actor.stateFlags & 0x100) != 0) {
                        actor.state--;
                        if (actor.state <= 0) {
                            actor.stateFlags &= ~0x100;
                        }
                    } else if (((rand() & 0xF) < animFrameOdds[gameVars[1]])) {
                        if (deltaX > 0) {
                            actor.stateFlags |= 0x80;
                        } else {
                            actor.stateFlags |= 0x40;
                        }
                        actor.state = 10;
                    }
                } else {
                    // The roll is 0..15. Values 0-2 give 48, 5-6 give 32, 8-9 and 10-11 depend on
                    // kind, 12 gives 2048, and 14-15 roll for a sidestep. Values 3, 4, 7 and 13
                    // leave the actor idle.
                    int roll = rand() & 0xF;
                    switch (roll) {
                        case 0:
                        case 1:
                        case 2:
                            actor.input = 48;
                            break;
                        case 5:
                        case 6:
                            actor.input = 32;
                            break;
                        case 8:
                        case 9:
                            if (actor.kind == 2 || actor.kind == 4
                                    || actor.kind == 5) {
                                actor.input = 4096;
                            } else if (actor.kind == 3 || gameVars[1] == 0) {
                                // Kind 3, or any kind at difficulty 0, gets 16 here. Other kinds
                                // get 128.
                                actor.input = 16;
                            } else {
                                actor.input = 128;
                            }
                            break;
                        case 10:
                        case 11:
                            if (actor.kind == 2 || actor.kind == 4) {
                                actor.input = 64;
                            } else if (actor.kind == 5) {
                                actor.input = 4096;
                            }
                            break;
                        case 12:
                            actor.input = 2048;
                            break;
                        case 14:
                        case 15:
                            if ((actor.stateFlags & 0x100) != 0) {
                                actor.state--;
                                if (actor.state == 0) {
                                    actor.stateFlags &= ~0x100;
                                }
                            } else if (((rand() & 0xF) < animFrameOdds[gameVars[1]])) {
                                if (deltaX > 0) {
                                    actor.stateFlags |= 0x80;
                                } else {
                                    actor.stateFlags |= 0x40;
                                }
                                actor.state = 10;
                            }
                            break;
                    }
                }
            }
        }
    }

    // Puts every stored actor back into its saved frame and entry.
    public static void refreshActors() {
        // actors, actorTypes and actorStates are parallel arrays read up to activeCount. The frame
        // is set before the entry is re-keyed and the script advanced, in the same order
        // resolveCollisions uses.
        for (int record = 0; record < activeCount; record++) {
            actors[record].action = actorStates[record];
            actionQueue.setEntryKey((actorTypes[record]), actors[record]);
            advanceScript(true, actors[record]);
        }
    }

    // Tests every attack box against every actor and applies hits.
    public static void resolveCollisions() {
        int attackMinX;
        int attackMaxX;
        int targetMinX;
        int targetMaxX;
        int attackMinY;
        int attackMaxY;
        int targetMinY;
        int targetMaxY;
        int attackMinZ;
        int attackMaxZ;
        int targetMinZ;
        int targetMaxZ;
        int hitType;
        int reactionAction;
        CacheEntry attacker = null;
        CacheEntry target = null;
        for (int i = 0; i < attackerCount; i++) {
            attacker = attackerList[i];
            for (int j = 0; j < targetCount; j++) {
                target = targetList[j];
                // A hit needs different groups, or attacker collisionFlags bit 2 to allow hits
                // within the same group. An actor never hits itself. A target with collisionFlags
                // 0x80 can only be hit by an attacker with 0x40. The lastHitBy check keeps one
                // attacker from landing again on the same target while their boxes keep
                // overlapping.
                if ((attacker.group != target.group || (attacker.events & 2) != 0)
                        && attacker != target && target.lastHitBy != attacker
                        && ((target.events & 0x80) == 0
                        || (attacker.events & 0x40) != 0)) {
                    // Hit boxes, mirrored when facing left
                    if (attacker.facing != 0) {
                        attackMinX = attacker.posX - attacker.hitX - attacker.hitWidth;
                    } else {
                        attackMinX = attacker.posX + attacker.hitX;
                    }
                    attackMaxX = attackMinX + attacker.hitWidth;
                    if (target.facing != 0) {
                        targetMinX = target.posX - target.bodyX - target.bodyWidth;
                    } else {
                        targetMinX = target.posX + target.bodyX;
                    }
                    targetMaxX = targetMinX + target.bodyWidth;
                    attackMinY = attacker.posY + attacker.hitY;
                    attackMaxY = attackMinY + attacker.hitHeight;
                    targetMinY = target.posY + target.bodyY;
                    targetMaxY = targetMinY + target.bodyHeight;
                    attackMinZ = attacker.posZ + attacker.hitZ;
                    attackMaxZ = attackMinZ + attacker.hitDepth;
                    targetMinZ = target.posZ + target.bodyZ;
                    targetMaxZ = targetMinZ + target.bodyDepth;
                    // Overlap is tested with inclusive bounds on all three axes, so boxes whose
                    // edges touch still count as a hit.
                    if ((attackMinX <= targetMaxX) && (targetMinX <= attackMaxX)) {
                        if ((attackMinZ <= targetMaxZ) && (targetMinZ <= attackMaxZ)) {
                            if ((attackMinY <= targetMaxY) && (targetMinY <= attackMaxY)) {
                                // These two cases change the attacker's actionIndex itself, so the
                                // promotion to 5 lasts beyond this hit. bossFlags bit 2 is cleared
                                // after every hit, so the first case applies to one hit only.
                                if (playerSprite == target
                                        && (bossActor.controlFlags & 2) != 0) {
                                    attacker.actionIndex = 5;
                                } else if (target.action == 12
                                        && (attacker.actionIndex == 1 || attacker.actionIndex == 2
                                        || attacker.actionIndex == 3)) {
                                    attacker.actionIndex = 5;
                                }
                                bossActor.controlFlags &= ~2;
                                int hitMoveType;
                                // The target drops what it holds
                                if (target.held != null) {
                                    if (target.holdType == 2) {
                                        if (target.facing != 0) {
                                            setVelocityX(target.held, -8);
                                        } else {
                                            setVelocityX(target.held, 8);
                                        }
                                        setAccel(target.held, -0x80000, 0x50000);
                                        target.held.state = 0;
                                        target.held.param = 0;
                                        actionQueue.setEntryKey(44, target.held);
                                        target.held.action = 0;
                                    } else {
                                        target.held.events = 0;
                                        if (target.holdType == 3) {
                                            target.held.state = 6;
                                        } else {
                                            target.held.state = 0;
                                        }
                                        if (target.facing != 0) {
                                            setVelocityXOnly(target.held, -0x40000);
                                        } else {
                                            setVelocityXOnly(target.held, 0x40000);
                                        }
                                        setAccel(target.held, -0x60000, 0x80000);
                                        actionQueue.setEntryKey((43), target.held);
                                    }
                                    // Clearing linked and setting subKind to -1 means later
                                    // steering and collision passes treat the target as holding
                                    // nothing.
                                    target.held = null;
                                    target.holdType = -1;
                                }
                                // Hit type and frame, airborne or grounded
                                if (target.posY < groundHeightAt(target)) {
                                    hitType = blockMap[attacker.actionIndex][2];
                                    reactionAction = blockMap[attacker.actionIndex][3];
                                } else {
                                    hitType = blockMap[attacker.actionIndex][0];
                                    reactionAction = blockMap[attacker.actionIndex][1];
                                }
                                hitMoveType = blockMap[attacker.actionIndex][4];
                                // Blocking frames turn light hits into a block
                                if (target.kind == 0 && target.facing != attacker.facing) {
                                    switch (target.action) {
                                        case 35:
                                            if (hitType == 1) {
                                                hitType = 9;
                                                reactionAction = 36;
                                            } else if (hitType == 2) {
                                                hitType = 9;
                                                reactionAction = 37;
                                            }
                                            break;
                                        case 36:
                                        case 37:
                                            if (hitType == 1 || hitType == 2) {
                                                hitType = 9;
                                                reactionAction = 35;
                                            }
                                            break;
                                    }
                                }
                                if (target.attached != null) {
                                    if ((target.attached.flags & 0x400) != 0) {
                                        target.attached.action = 9;
                                        actionQueue.setEntryKey(6, target.attached);
                                        advanceScript(true, target.attached);
                                    }
                                    target.attached.flags &= ~0x41C;
                                    target.attached = null;
                                }
                                // Bits 4 and 8 and the cooldown survive only a run of type-1 hits.
                                // Any other type clears them before its reaction is applied.
                                target.flags &= ~0x10;
                                if (hitType != 1) {
                                    target.flags &= ~0xC;
                                    target.stateTimer = 0;
                                }
                                // Reaction and knockback by hit type
                                switch (hitType) {
                                    case 1:
                                        if (attacker.action == 3) {
                                            target.flags |= 4;
                                        } else if (attacker.action == 4) {
                                            target.flags |= 8;
                                        }
                                        target.stateTimer = 10;
                                        target.action = reactionAction;
                                        actionQueue.setEntryKey(12, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setVelocity(target, -0x10000, 0x4000);
                                        } else {
                                            setVelocity(target, 0x10000, -0x4000);
                                        }
                                        break;
                                    case 2:
                                        target.action = reactionAction;
                                        actionQueue.setEntryKey(13, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setVelocity(target, -0x20000, 0x10000);
                                        } else {
                                            setVelocity(target, 0x20000, -0x10000);
                                        }
                                        break;
                                    case 3:
                                        target.action = reactionAction;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0x30000, -0x240000, 0, 0, 0x100000);
                                        } else {
                                            setMotionDefault(target, 0x30000, -0x240000, 0, 0, 0x100000);
                                        }
                                        break;
                                    case 4:
                                        target.action = reactionAction;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0xA0000, -0x180000, 0, 0, 0xF0000);
                                        } else {
                                            setMotionDefault(target, 0xA0000, -0x180000, 0, 0, 0xF0000);
                                        }
                                        break;
                                    case 5:
                                        target.action = reactionAction;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0xA0000, -0x160000, 0, 0, 0xF0000);
                                        } else {
                                            setMotionDefault(target, 0xA0000, -0x160000, 0, 0, 0xF0000);
                                        }
                                        break;
                                    case 6:
                                        target.action = reactionAction;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0x80000, -0x280000, 0, 0, 0x100000);
                                        } else {
                                            setMotionDefault(target, 0x80000, -0x280000, 0, 0, 0x100000);
                                        }
                                        break;
                                    case 7:
                                        target.action = reactionAction;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0x30000, -0x280000, 0, 0, 0x100000);
                                        } else {
                                            setMotionDefault(target, 0x30000, -0x280000, 0, 0, 0x100000);
                                        }
                                        break;
                                    case 8:
                                        target.action = reactionAction;
                                        actionQueue.setEntryKey(15, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0x40000, -0x60000, 0, 0, 0xA0000);
                                        } else {
                                            setMotionDefault(target, 0x40000, -0x60000, 0, 0, 0xA0000);
                                        }
                                        break;
                                    case 9:
                                        target.action = reactionAction;
                                        actionQueue.setEntryKey(5, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setVelocity(target, -0x10000, 0x8000);
                                        } else {
                                            setVelocity(target, 0x10000, -0x8000);
                                        }
                                        break;
                                }
                                // Damage, unless the hit was blocked
                                if (hitType != 9) {
                                    target.lastHealth = target.health;
                                    if ((attacker == playerSprite) || (attacker.flags & 0x200) != 0) {
                                        score += attackStats[attacker.attack][1];
                                        // The base damage is scaled by the damageFactors factor
                                        // and then divided by 16, since * binds tighter than >>.
                                        // For example, 20 * 24 >> 4 = 30. Player-side attackers
                                        // read the odd row 1 + 2*playerCharacter, and all other attackers
                                        // read the even row 2*playerCharacter.
                                        target.health -= attackStats[attacker.attack][0]
                                                * damageFactors[1 + (playerCharacter << 1)][difficultyLevel] >> 4;
                                        comboHits++;
                                        comboTimer = 10;
                                    } else {
                                        target.health -= attackStats[attacker.attack][0]
                                                * damageFactors[playerCharacter << 1][difficultyLevel] >> 4;
                                        comboTimer = 0;
                                    }
                                    // Health is clamped at 0, so healthBefore ends up as the
                                    // damage actually taken. For example, health 25 against 30
                                    // damage leaves health 0 and healthBefore 25.
                                    if (target.health < 0) {
                                        target.health = 0;
                                    }
                                    target.lastHealth -= target.health;
                                }
                                if (mode == 0 && gameState.key != 0x5D) {
                                    playTrack(attackStats[attacker.attack][2], false);
                                }
                                // Recording the attacker here is what makes the lastHitBy test
                                // above reject repeat hits from it.
                                target.lastHitBy = attacker;
                                target.ownerIndex = attacker.action;
                                // Hit effect in the middle of the target's box
                                CacheEntry hitEffect = actionQueue.insert(38, 5);
                                // insert can return null here, and in that case the hit is applied
                                // without an effect.
                                if (hitEffect != null) {
                                    hitEffect.delay = 0;
                                    hitEffect.action = 0;
                                    // The effect is centred on the target box: targetMinX plus half its
                                    // width, targetMinY plus half its height. fixedX and fixedY are the
                                    // integer position shifted left by 16, so both forms start out
                                    // equal.
                                    hitEffect.posX = targetMinX + (target.bodyWidth >> 1);
                                    hitEffect.posY = targetMinY + (target.bodyHeight >> 1);
                                    hitEffect.posZ = target.posZ;
                                    hitEffect.xFixed = (hitEffect.posX) << 16;
                                    hitEffect.yFixed = (hitEffect.posY) << 16;
                                    hitEffect.zFixed = target.zFixed;
                                    hitEffect.linkIndex = -1;
                                    hitEffect.group = 3;
                                    hitEffect.health = 10;
                                    hitEffect.kind = 7;
                                }
                                if (attacker.group == 2 && attacker.holdType == 0) {
                                    actionQueue.retain(attacker);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void runAnimation(CacheEntry entry) {
        // Only the low 16 bits of argument select the spawnCommands row. The row's five columns
        // become vel, posX, posZ, flags and arg.
        int index = entry.param & 0xFFFF;
        spawnFromTable(spawnCommands[index][0],
                spawnCommands[index][1], spawnCommands[index][2],
                spawnCommands[index][3], spawnCommands[index][4]);
    }

    // Runs one spawn command: non-negative values index spawnTable, negative ones are special commands.
    private static void spawnFromTable(int command,
                                       int posX, int posZ,
                                       int spawnFlags, int arg) {
        // Flag 8 is handled before and independently of command, so it also takes effect for commands
        // that spawn nothing.
        if ((spawnFlags & 8) != 0) {
            musicTrack = arg;
            if (mode == 1) {
                playTrack(arg, true);
            }
        }
        if (command >= 0) {
            // spawnTable columns are the kind, the starting health, and the held item's subKind,
            // where a negative value means no item.
            int spawnKind = spawnTable[command][0];
            int startHealth = spawnTable[command][1];
            int heldType = spawnTable[command][2];
            if (spawnKind == 8) {
                CacheEntry spawned = actionQueue.insert(41, 4);
                spawned.delay = 0;
                setX(spawned, posX);
                setZ(spawned, posZ);
                snapToGround(spawned);
                spawned.action = -1;
                spawned.linkIndex = -1;
                spawned.holdType = heldType;
                spawned.group = 2;
                spawned.kind = 8;
            } else {
                CacheEntry spawned = actionQueue.insert(1, 2);
                spawned.delay = 0;
                if (heldType == 2) {
                    spawned.action = 31;
                } else {
                    spawned.action = 0;
                }
                setX(spawned, posX);
                setZ(spawned, posZ);
                // Flag 16 places the enemy at groundY - 200 instead of snapping it to the grid.
                if ((spawnFlags & 16) != 0) {
                    setY(spawned, groundY - 200);
                } else {
                    snapToGround(spawned);
                }
                spawned.linkIndex = -1;
                // Flag 2 takes precedence over flag 4. Only flag 4 creates a marker that carries
                // the new enemy, and if that insert fails the enemy is spawned without one.
                if ((spawnFlags & 2) != 0) {
                    spawned.stateFlags = 8;
                    spawned.param = arg;
                } else if ((spawnFlags & 4) != 0) {
                    spawned.stateFlags = 16;
                    CacheEntry marker = actionQueue.insert(40, 5);
                    if (marker != null) {
                        marker.delay = 0;
                        marker.action = 2;
                        setPositionFixed(marker, spawned.xFixed, spawned.yFixed, spawned.zFixed);
                        marker.linkIndex = -1;
                        marker.group = 3;
                        marker.attached = spawned;
                        marker.kind = 7;
                    }
                } else {
                    spawned.stateFlags = 0;
                }
                spawned.facing = 0;
                spawned.group = 1;
                spawned.input = 0;
                spawned.lastHitBy = null;
                spawned.health = startHealth;
                spawned.lastHealth = 0;
                spawned.kind = spawnKind;
                // Item held by the spawned enemy
                if (heldType >= 0) {
                    CacheEntry weapon = actionQueue.insert(41, 4);
                    weapon.delay = 0;
                    weapon.action = -1;
                    weapon.linkIndex = -1;
                    weapon.flags = 256;
                    weapon.holdType = heldType;
                    weapon.group = 2;
                    weapon.kind = 8;
                    spawned.held = weapon;
                    spawned.holdType = heldType;
                }
            }
        } else if (command == -1) {
            killsLeft = posX;
            killGoalFlags = spawnFlags;
            killGoalTimeBonus = arg;
        } else if (command == -3) {
            CacheEntry item = actionQueue.insert(46, 2);
            item.delay = 0;
            item.action = 1;
            setX(item, posX);
            setZ(item, posZ);
            setY(item, groundY);
            item.linkIndex = -1;
            item.group = 3;
            item.kind = 6;
        } else if (command == -4) {
            CacheEntry item = actionQueue.insert(47, 2);
            item.delay = 0;
            item.action = 3;
            setX(item, posX);
            setZ(item, posZ);
            setY(item, groundY);
            item.linkIndex = -1;
            item.group = 3;
            item.kind = 6;
        } else if (command == -5) {
            CacheEntry item = actionQueue.insert(48, 2);
            item.delay = 0;
            item.action = -1;
            setX(item, posX);
            setZ(item, posZ);
            setY(item, groundY);
            item.linkIndex = -1;
            item.group = 3;
            item.param = (rand() & 7) + 1; // 1..8
            item.kind = 6;
        } else if (command == -6) {
            CacheEntry item = actionQueue.insert(48, 2);
            item.delay = 0;
            item.action = -1;
            setX(item, posX);
            setZ(item, posZ);
            setY(item, groundY);
            item.linkIndex = -1;
            item.group = 3;
            // This differs from the -5 command only in starting with timer 1.
            item.state = 1;
            item.param = (rand() & 7) + 1; // 1..8
            item.kind = 6;
        }
    }

    // Runs all level events whose x position has scrolled into view; a negative x ends the table.
    public static void processEvents() {
        // Events fire once their x is at or left of the right edge of the view. The table must be
        // sorted by ascending x, because scanning stops at the first event still beyond the edge.
        // It must also end with a row whose x is negative, or eventIndex runs past the end.
        int viewRight = cameraX + (viewWidth - 0);
        int eventX;
        while (true) {
            eventX = eventTable[eventIndex][0];
            if (eventX < 0) {
                return;
            }
            if (viewRight < eventX) {
                return;
            }
            int spawnX = eventTable[eventIndex][2];
            if (spawnX <= cameraX && spawnX > cameraX - 0) {
                spawnX = cameraX - 0;
            }
            spawnFromTable(eventTable[eventIndex][1],
                    spawnX,
                    eventTable[eventIndex][3],
                    eventTable[eventIndex][4],
                    eventTable[eventIndex][5]);
            // eventIndex only moves forward, so each event runs at most once. A large camera jump
            // runs every skipped event in a single call.
            eventIndex++;
        }
    }


  private static void decodeSums(int[] words, int[] counts) {
    int index = 0;
    for(int i = 0; i < counts.length; i++) {
      int count = counts[i];
      int[] sums = new int[count];
      int sum = 0;
      for(int j = 0; j < count; j++) {
        sum += words[index++];
        sums[j] = sum;
      }
      scriptOffsets[i] = sums;
    }
  }

  private static void decodeGrids(int[] words, int[] counts) {
    int index = 0;
    int groups = counts.length / 4;
    for(int g = 0; g < groups; g++) {
      for(int k = 0; k < 4; k++) {
        int rowCount = counts[g * 4 + k];
        if(rowCount == 0) {
          animData[g][k] = null;
        } 
        else {
          int[][] grid = new int[rowCount][4];
          for(int m = 0; m < rowCount; m++) {
            int word = words[index++];
            if(grid[m] == null) {
              grid[m] = new int[4];
            }
            grid[m][0] = ((word >> 24) & 0xff) - 128;
            grid[m][1] = ((word >> 16) & 0xff) - 128;
            grid[m][2] = ((word >> 8) & 0xff) - 128;
            grid[m][3] = ((word >> 0) & 0xff) - 128;
          }
          animData[g][k] = grid;
        }
      }
    }
  }

  // Each shape has six values packed into one and a half ints.
  private static void decodeShapes(int[] words, int[] counts) {
    int index = 0;
    for(int i = 0; i < 9; i++) {
      int shapeCount = counts[i] * 4 / 6;
      int[][] shapes = new int[shapeCount][6];
      int k = 0;
      while(k < shapeCount) {
        int word = words[index++];
        shapes[k] = new int[6];
        shapes[k][0] = (word >> 24) & 0xff;
        shapes[k][1] = (word >> 16) & 0xff;
        shapes[k][2] = (word >> 8) & 0xff;
        shapes[k][3] = (word >> 0) & 0xff;
        int word2 = words[index++];
        shapes[k][4] = ((word2 >> 24) & 0xff) - 64;
        shapes[k][5] = ((word2 >> 16) & 0xff) - 64;
        if(++k < shapeCount) {
          shapes[k] = new int[6];
          shapes[k][0] = (word2 >> 8) & 0xff;
          shapes[k][1] = (word2 >> 0) & 0xff;
          int word3 = words[index++];
          shapes[k][2] = (word3 >> 24) & 0xff;
          shapes[k][3] = (word3 >> 16) & 0xff;
          shapes[k][4] = ((word3 >> 8) & 0xff) - 64;
          shapes[k][5] = ((word3 >> 0) & 0xff) - 64;
          k++;
        }
      }
      frameData[i] = shapes;
    }
  }

  private static void decodeOffsets(int[] words, int[] counts) {
    int index = 0;
    for(int i = 0; i < counts.length; i++) {
      int wordCount = counts[i];
      int[] offsets = new int[wordCount * 4];
      int k = 0;
      for(int j = 0; j < wordCount; j++) {
        int word = words[index++];
        offsets[k++] = ((word >> 24) & 0xff) - 100;
        offsets[k++] = ((word >> 16) & 0xff) - 100;
        offsets[k++] = ((word >> 8) & 0xff) - 100;
        offsets[k++] = ((word >> 0) & 0xff) - 100;
      }
      scriptData[i] = offsets;
    }
  }

  private static int[] readIntArray(int tag, int byteCount, byte[] buf, int offset) {
    int count = byteCount / 4;
    if(byteCount % 4 != 0) {
      count++;
    }
    int[] values = new int[count];
    int start = offset;
    for(int i = 0; i < count; i++) {
      values[i] = readIntAt(buf, offset);
      offset += 4;
    }
    return values;
  }

  private static int[] readCountedIntArray(int tag, int byteCount, byte[] buf, int offset) {
    int skipped = 0;
    int size = readIntAt(buf, offset);
    offset += 4;
    int[] values = new int[size];
    for(int i = 0; i < size; i++) {
      values[i] = readIntAt(buf, offset);
      offset += 4;
    }
    return values;
  }

  private static int[] readFixedIntArray(int tag, int byteCount, byte[] buf, int offset) {
    int count = byteCount / 4;
    int[] values = new int[count];
    int start = offset;
    for(int i = 0; i < count; i++) {
      values[i] = readIntAt(buf, offset);
      offset += 4;
    }
    return values;
  }

  public static void selectChunk(int language) {
    if(language < 0) {
      language = 0;
    }
    if(language > languageNames.length) {
      language = languageNames.length;
    }
    int tag = -30106927;
    switch(language) {
      case 0:
        tag = -30106927;
        break;
      case 1:
        tag = -30106926;
        break;
      case 2:
        tag = -30106924;
        break;
      case 3:
        tag = -30106920;
        break;
      case 4:
        tag = -30106913;
    }
    parseChunks(tag);
  }

  private static final void loadDataFile() {
    dataBytes = new byte[20480];
    try {
      InputStream in = instance.getClass().getResourceAsStream("dd.dat");
      dataLength = 0;
      while(true) {
        int read = in.read(dataBytes, dataLength, dataBytes.length - dataLength);
        if(read <= 0) {
          in.close();
          return;
        }
        dataLength += read;
      }
    } 
    catch(Exception ex) {}
  }

  // Walks the chunks of dd.dat (tag, length, payload); a non-zero filter loads only that tag.
  private static void parseChunks(int filter) {
    if(dataBytes == null) {
      loadDataFile();
    }
    byte[] data = dataBytes;
    int end = dataLength;
    try {
      int step = 1;
      int more = 1;
      int pos = 0;
      Object spare1 = null;
      Object spare2 = null;
      while(more != 0) {
        int id = readIntAt(data, pos);
        pos += 4;
        int length = readIntAt(data, pos);
        pos += 4;
        if(filter == 0 || filter == id) 
        ;
        else 
          id = 0;
      switch(id) {
        case -30106927:
        case -30106926:
        case -30106924:
        case -30106920:
        case -30106913:
          if(filter == id) {
          labels = unpackStrings(readIntArray(id, length, data, pos));
          }
          break;
        case 878698705: 
        {
          int[] values = readCountedIntArray(id, length, data, pos);
          int headerSize = 4 * (values.length + 1);
          decodeOffsets(readFixedIntArray(id, length - headerSize, data, pos + headerSize), values);
          break;
        }
        case 887091153: 
        {
          int[] values = readCountedIntArray(id, length, data, pos);
          int headerSize = 4 * (values.length + 1);
          decodeShapes(readFixedIntArray(id, length - headerSize, data, pos + headerSize), values);
          break;
        }
        case 911470546: 
        {
          int[] values = readCountedIntArray(id, length, data, pos);
          int headerSize = 4 * (values.length + 1);
          decodeSums(readFixedIntArray(id, length - headerSize, data, pos + headerSize), values);
          break;
        }
        case 966262737: 
        {
          int[] values = readCountedIntArray(id, length, data, pos);
          int headerSize = 4 * (values.length + 1);
          decodeGrids(readFixedIntArray(id, length - headerSize, data, pos + headerSize), values);
          break;
        }
        }
      pos += length;
      if(pos >= end) {
        more = 0;
      }
      }
    }
    catch(Exception ex) {}
  }

  // Characters are packed four per int; each string ends with the byte 1.
  public static String[] unpackStrings(int[] words) {
    int capacity = words.length * 4;
    StringBuffer text = new StringBuffer(capacity);
    int separator = 1;
    int count = 0;
    for(int w = 0; w < words.length; w++) {
      int word = words[w];
      for(int shift = 0; shift < 4; shift++) {
        char ch = (char) ((word >> 8 * (3 - shift)) & 0xff);
        text.append(ch);
        if(ch == '\u0001') {
          count++;
        }
      }
    }
    String[] result = new String[count];
    String joined = text.toString();
    int start = 0;
    int found = 0;
    for(int separatorPos = joined.indexOf(1, start); separatorPos >= 0; separatorPos = joined.indexOf(1, start)) {
      String piece = joined.substring(start, separatorPos);
      result[found++] = piece;
      start = separatorPos + 1;
    }
    return result;
  }

  public static void updateAudio() {
    applyMode();
    if(mode != 1 && (musicTrack != 6 || gameState.key == 68)) {
      stopAllPlayers();
    } else {
      playTrack(musicTrack, false);
    }
  }

  public static void playTrack(int trackId, boolean loop) {
    if(gameState.key != 64 && gameState.key != 68 && gameState.key != 70) {
      loop = false;
    }
    if(soundEnabled) {
      if(trackId < 6) {
        requestPlay(trackId, loop);
      } else {
        playIfIdle(trackId, loop);
      }
    }
  }

  public static void ensureSetting(int setting) {
    if(gameVars[4] == 0) {
      return;
    }
  }

  public static void showMessage(CacheEntry entry, String message) {
    if(entry.state >= 0) {
      entry.state = -1;
      clearScreen(0);
      setColor(16777215);
      if(message.length() > 0) {
        drawText(0, 16, message);
      }
    }
    if((heldBits & 131072) != 0) {
      exitGame();
    }
    flags |= 16;
  }

  // Moves the given entry (or the least recently used one for -1) to the front of the order.
  private static int moveToFront(int slot) {
    if(slot == -1) {
      slot = playerOrder[5];
    }
    int index = 0;
    while(index < 6) {
      if(playerOrder[index] != slot) {
        index++;
        continue;
      }
      for(int shift = index; shift > 0; shift--) {
        playerOrder[shift] = playerOrder[shift - 1];
      }
      playerOrder[0] = slot;
      break;
    }
    return slot;
  }

  public static void stopAllPlayers() {
    for(int i = 0; i < 6; i++) {
      Player player = players[i];
      if(player != null && player.getState() == Player.STARTED && playerStates[i] != 3) {
        playerStates[i] = 2;
        pendingTracks[i] = -1;
        try {
          player.stop();
        } 
        catch(MediaException ex) {}
      }
    }
  }

  public static void closeAllPlayers() {
    for(int i = 0; i < 6; i++) {
      Player player = players[i];
      if(player != null) {
        playerStates[i] = 3;
        pendingTracks[i] = -1;
        playerIds[i] = -1;
        player.close();
      }
    }
  }

  private static void preloadTracks(int[] tracks) {
    int count = (tracks.length < 6) ? tracks.length : 6;
    for(int i = 0; i < count; i++) {
      openPlayer(tracks[i], false, false);
    }
  }

  private static void playIfIdle(int trackId, boolean loop) {
    if(running) {
      return;
    }
    if(playerStopTime != -1L && playerStopTime > System.currentTimeMillis()) {
      return;
    }
    for(int i = 0; i < 6; i++) {
      if(playerIds[i] == trackId) {
        Player player = players[i];
        if(player != null && (player.getState() == Player.STARTED || playerStates[i] == 1)) {
          return;
        }
      }
    }
    requestPlay(trackId, loop);
  }

  public static void requestPlay(int trackId, boolean loop) {
    if(!busy && trackId < 6) {
      return;
    }
    busy = false;
    startTrack(trackId, loop);
  }

  private static void startTrack(int trackId, boolean loop) {
    if(trackId >= 6) {
      stopAllPlayers();
      closeAllPlayers();
      playerStopTime = System.currentTimeMillis() + 500L;
    }
    for(int pass = 0; pass < 2; pass++) {
      for(int index = 0; index < 6; index++) {
        if(playerIds[index] == trackId) {
          moveToFront(index);
          switch(playerStates[index]) {
            case 0:
              switch(players[index].getState()) {
                case Player.UNREALIZED:
                case Player.REALIZED:
                case Player.PREFETCHED:
                  try {
                    players[index].realize();
                    players[index].setLoopCount(loop ? -1 : 1);
                    try {
                      players[index].setMediaTime(0L);
                    } 
                    catch(MediaException ex) {
                    }
                    busy = false;
                    stopAllPlayers();
                    players[index].start();
                  } 
                  catch(MediaException ex) {
                  }
                  break;
                case Player.STARTED:
                {
                  pendingTracks[index] = trackId;
                  pendingLoops[index] = loop;
                  int previousState = playerStates[index];
                  playerStates[index] = 2;
                  try {
                    players[index].stop();
                  } 
                  catch(MediaException ex) {
                    playerStates[index] = previousState;
                  }
                }
              }
              break;
            case 1:
            case 2:
              pendingTracks[index] = trackId;
              pendingLoops[index] = loop;
              break;
            default:
              return;
          }
          return;
        }
      }
      if(pass == 0 && !openPlayer(trackId, loop, true)) {
        break;
      }
    }
  }

  private static boolean openPlayer(int trackId, boolean loop, boolean restart) {
    int slot = moveToFront(-1);
    Player player = players[slot];
    if(player != null) {
      if(player.getState() != Player.CLOSED) {
        playerStates[slot] = 3;
        pendingTracks[slot] = trackId;
        pendingLoops[slot] = loop;
        pendingRestarts[slot] = restart;
        playerIds[slot] = -1;
        player.close();
        return false;
      }
      players[slot] = null;
      System.gc();
    }
    int attempt = 0;
    try {
      players[slot] = Manager.createPlayer(display.getClass()
          .getResourceAsStream(resourcePaths[trackId]), mimeTypes[trackMimeIndexes[trackId]]);
      players[slot].addPlayerListener(instance);
      players[slot].realize();
      playerStates[slot] = 0;
      pendingTracks[slot] = -1;
      playerIds[slot] = trackId;
      attempt = 1;
    } 
    catch(Exception ex) {
    }
    return true;
  }

  public synchronized void playerUpdate(Player player, String event, Object info) {
    try {
      if(event == PlayerListener.ERROR) {
      }
      else if(event == PlayerListener.DEVICE_UNAVAILABLE) {
        instance.hideNotify();
        return;
      }
      else if(event == PlayerListener.DEVICE_AVAILABLE) {
        instance.showNotify();
        return;
      }
      int index = -1;
      int i = 0;
      while(true) {
        if(i < 6) {
          if(player != players[i]) {
            i++;
            continue;
          }
          index = i;
        }
        if(index != -1) {
          if(event == PlayerListener.STARTED) {
            playerStates[index] = 0;
            if(pendingTracks[index] != -1) {
              playerStates[index] = 2;
              try {
                player.stop();
              } 
              catch(MediaException ex) {
              }
            }
          }
          else if(event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
            if(playerStates[index] == 3) {
              return;
            }
            playerStates[index] = 0;
            if(pendingTracks[index] != -1 && pendingTracks[index] == playerIds[index]) {
              if(event == PlayerListener.END_OF_MEDIA && players[index].getState() == Player.STARTED) {
                playerStates[index] = 2;
                try {
                  player.stop();
                } 
                catch(MediaException ex) {
                }
                return;
              }
              playerStates[index] = 1;
              pendingTracks[index] = -1;
              try {
                try {
                  players[index].setLoopCount(pendingLoops[index] ? -1 : 1);
                } 
                catch(Exception ex) {
                }
                try {
                  player.setMediaTime(0L);
                } 
                catch(MediaException ex) {
                }
                player.start();
              } 
              catch(Exception ex) {
                playerStates[index] = 0;
              }
            }
          }
          else if(event == PlayerListener.CLOSED) {
            playerStates[index] = 0;
            playerIds[index] = -1;
            if(pendingTracks[index] != -1) {
              int trackId = pendingTracks[index];
              pendingTracks[index] = -1;
              int j;
              for(j = 0; j < 6 && playerOrder[j] != index; j++) {
              }
              for(; j < 5; j++) {
                playerOrder[j] = playerOrder[j + 1];
              }
              playerOrder[5] = index;
              if(openPlayer(trackId, pendingLoops[index], true) && pendingRestarts[index]) {
                requestPlay(trackId, pendingLoops[index]);
              }
            }
          }
          return;
        }
        return;
      }
    } 
    catch(Exception ex) {
    }
  }

  public static void applyMode() {
    if(mode != appliedMode) {
      stopAllPlayers();
      closeAllPlayers();
      if(mode == 0) {
        preloadTracks(playerSlots);
      } 
      else {
        preloadTracks(playerSlotsAlt);
      }
    }
    appliedMode = mode;
  }

  public static void pause() {
    instance.hideNotify();
  }

  public synchronized void showNotify() {
    try {
      if(!running) {
        return;
      }
      running = false;
      extraBits = 0;
      keysHeld = 0;
      heldBits = 0;
      if((flags & 8) == 0) {
        return;
      }
      if(gameState.key == 68) {
        gameState.state = 0;
        stateTable.setEntryKey(70, gameState);
      }
      gameState.redraw = true;
      flags &= -9;
      framePeriod = framePeriods[gameVars[5]];
      nextFrameTime = -1L;
      display.callSerially(this);
    } 
    catch(Exception ex) {
    }
  }

  public synchronized void hideNotify() {
    try {
      if(!running) {
        running = true;
        flags |= 8;
        saveData();
        stopAllPlayers();
        System.gc();
      }
    } 
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public GameScreen(Display screenDisplay, MIDlet app) {
    super(false);
    display = screenDisplay;
    midlet = app;
    setFullScreenMode(true);
    graphics = getGraphics();
    if(graphics != null) {
      graphics.setClip(0, 0, 176, 208);
    }
    largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    lineHeight = font.getHeight();
    if(graphics != null) {
      graphics.setFont(font);
    }
    lineHeight = font.getHeight();
    groundY = 208 - (lineHeight + 2);
    hudHeight = 45;
    baseY = groundY - hudHeight;
    if(baseY < 140) {
      baseOffset = 140 - baseY;
      baseY = 140;
    } else {
      baseOffset = 0;
    }
    if(baseY > 140) {
      baseY = 140;
    }
    int remainder = baseY % 20;
    baseY -= remainder;
    int half = remainder / 2;
    int rest = remainder - half;
    groundY -= half;
    hudHeight += rest;
    if(baseY == 140) {
      int gap = 208 - (lineHeight + 2 + baseY + hudHeight);
      int gapHalf = gap / 2;
      int gapRest = gap - gapHalf;
      groundY -= gapHalf;
      hudHeight += gapRest;
    }
    if(bonusTimer == -1) {
      bonusTimer = baseY;
    }
    try {
      instance = this;
      stateTable = new KeyedEntryTable(this, 1, 1);
      actionQueue = new KeyedEntryTable(this);
      parseChunks(0);
      charWidth = textWidth(digitLabels[0]);
      gameState = stateTable.insert(62, 0);
      keysHeld = 0;
      heldBits = 0;
      extraBits = 0;
      framePeriod = 10;
      historyIndex = 0;
      applyMode();
      phase = 0;
      lastTick = System.currentTimeMillis();
    } 
    catch(Exception ex) {
    }
  }


/**
 * Reads each of the RES_COUNT resources into memory and keeps a ByteArrayInputStream over it. A
 * null path leaves its slot null, and a failure is printed without stopping the remaining
 * resources.
 */
private static void loadResources() {
        resourceStreams = new InputStream[RES_COUNT];

        for (int i = 0; i < RES_COUNT; i++)
        {
            String name = resourcePaths[i];
            if (name == null) continue;

            for (int j = 0; j < i; j++)
            {
                if (name.equals(resourcePaths[j]))
                {
                    resourceStreams[i] = resourceStreams[j];
                }
            }

            // Each resource is read into a fixed 6000-byte buffer, so it must fit within that
            // size.
            byte[] buf = new byte[6000];
            InputStream in = null;
            try
            {
                in = instance.getClass().getResourceAsStream(name);
                int total = 0;
                int read;
                while ((read = in.read(buf, total, buf.length - total)) != -1)
                {
                    total += read;
                }
                resourceStreams[i] = new ByteArrayInputStream(buf);
                // ByteArrayInputStream ignores the mark limit. This marks position 0, so reset()
                // rewinds the stream to the start of the data.
                resourceStreams[i].mark(total);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // This also swallows the NullPointerException raised when the resource was not
                // found and in is still null.
                try { in.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Clears the key in keysHeld and latches it in keysReleased. These handlers never clear
     * keysReleased, so releases accumulate. Being synchronized with run, key state cannot change
     * in the middle of a frame.
     */
    public synchronized void KEYRELEASED(int keyCode)
    {
        switch (keyCode)
        {
        default:
            break;

        case KEY_NUM0: // '0'
        case KEY_NUM1: // '1'
        case KEY_NUM2: // '2'
        case KEY_NUM3: // '3'
        case KEY_NUM4: // '4'
        case KEY_NUM5: // '5'
        case KEY_NUM6: // '6'
        case KEY_NUM7: // '7'
        case KEY_NUM8: // '8'
        case KEY_NUM9: // '9'
            // Subtraction binds before the shift, so '5' (53) gives 1 << 5 = 32.
            int flag = 1 << keyCode - KEY_NUM0;
            keysHeld &= ~flag;
            extraBits |= flag;
            break;

        case -1:
            // -8193 is ~0x2000. Each mask here clears only the bit its key sets on press.
            keysHeld &= -8193;
            extraBits |= 0x2000;
            break;

        case -2:
            keysHeld &= -16385;
            extraBits |= 0x4000;
            break;

        case -3:
            keysHeld &= 0xffff7fff;
            extraBits |= 0x8000;
            break;

        case -4:
            keysHeld &= 0xfffeffff;
            extraBits |= 0x10000;
            break;

        case -5:
            keysHeld &= 0xfffdffff;
            extraBits |= 0x20000;
            break;

        case -6:
            keysHeld &= 0xfffbffff;
            extraBits |= 0x40000;
            break;

        case -7:
            keysHeld &= 0xfff7ffff;
            extraBits |= 0x80000;
            break;

        case KEY_STAR: // '*'
            keysHeld &= -1025;
            extraBits |= 1024;
            break;
        }
    }

    /**
     * Sets the key in keysHeld and latches it in keysPressed, which these handlers never clear.
     * Unlisted key codes are ignored.
     */
    public synchronized void KEYPRESSED(int keyCode)
    {
        switch (keyCode)
        {
        default:
            break;

        case KEY_NUM0: // '0'
        case KEY_NUM1: // '1'
        case KEY_NUM2: // '2'
        case KEY_NUM3: // '3'
        case KEY_NUM4: // '4'
        case KEY_NUM5: // '5'
        case KEY_NUM6: // '6'
        case KEY_NUM7: // '7'
        case KEY_NUM8: // '8'
        case KEY_NUM9: // '9'
            int flag = 1 << keyCode - KEY_NUM0;
            keysHeld |= flag;
            heldBits |= flag;
            break;

        case -1:
            keysHeld |= 0x2000;
            heldBits |= 0x2000;
            break;

        case -2:
            keysHeld |= 0x4000;
            heldBits |= 0x4000;
            break;

        case -3:
            keysHeld |= 0x8000;
            heldBits |= 0x8000;
            break;

        case -4:
            keysHeld |= 0x10000;
            heldBits |= 0x10000;
            break;

        case -5:
            keysHeld |= 0x20000;
            heldBits |= 0x20000;
            break;

        case -6:
            keysHeld |= 0x40000;
            heldBits |= 0x40000;
            break;

        case -7:
            keysHeld |= 0x80000;
            heldBits |= 0x80000;
            break;

        case KEY_STAR: // '*'
            keysHeld |= 1024;
            heldBits |= 1024;
            break;
        }
    }

    public static void sleepMillis(int ms)
    {
        try {
            // An interrupt just ends the sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException interruptedexception) { }
    }

    private static void maybeRepaint()
    {
        // Restarts currentTrack only when bit 8 is clear, soundMode is 1, the current actor's kind
        // is 64 or 68, and sound is enabled. currentActor must be non-null once the first two
        // checks pass.
        if((flags & 8) != 0)
            return;
        if(mode != 1)
            return;
        if(gameState.key != 64 && gameState.key != 68)
            return;
        if(soundEnabled)
            playIfIdle(musicTrack, true);
    }

    public synchronized void run()
    {
        frameCounter++;
        try
        {
            long now = System.currentTimeMillis();
            // Until the canvas is shown and graphics is set, keep rescheduling without touching
            // the frame clock.
            if(!isShown() || graphics == null)
            {
                display.callSerially(this);
                return;
            }
            if(!paused)
            {
                paused = true;
                sleepMillis(1);
                display.callSerially(this);
                return;
            }
            if(nextFrameTime != -1L)
            {
                // nextFrameTime holds the time the next frame is due, and framePeriod is the frame
                // period in ms. Example: with framePeriod 50, due 1000 and now 1030, diff is 20, so the
                // loop waits. A later call at 1055 moves the due time to 1050, which keeps a
                // steady cadence instead of drifting.
                long expected = nextFrameTime + framePeriod;
                // If the previous call already ran a frame without waiting and this one is late,
                // resync to now rather than running back-to-back frames to catch up.
                if(frameLimited && System.currentTimeMillis() > expected)
                {
                    nextFrameTime = now;
                } else
                {
                    int diff = (int)(expected - System.currentTimeMillis());
                    if(diff > 0)
                    {
                        // Waiting leaves paused set, so the retry skips the 1 ms yield and goes
                        // straight back to this timing check.
                        sleepMillis(10);
                        display.callSerially(this);
                        frameLimited = false;
                        return;
                    }
                    nextFrameTime += framePeriod;
                }
            } else
            {
                nextFrameTime = now;
            }
            frameLimited = true;
            paused = false;
            // Returning here, or at the 0x18 check, skips the callSerially at the end, so the loop
            // stays stopped until callSerially is called again.
            if(running)
            {
                Thread.sleep(100L);
                return;
            }
            drawing = true;
            busy = true;
            stateTable.removeUnused();
            busy = true;
            // maybeRepaint runs only when more than a second has passed since lastCheckTime.
            if(now - lastTick > 1000L)
                maybeRepaint();
            // Bits 8 and 0x10 end the loop after this frame. exitGame sets 0x10.
            if((flags & 0x18) != 0)
            {
                flushGraphics();
                return;
            }

        }
        catch(Exception ex)
        {
            // The exception is shown in magenta at the top-left, and the loop carries on with the
            // next call.
            System.out.println("Whoopsie: " + ex.getClass().getName() + " \"" + ex.getMessage() + "\"");
            graphics.setColor(0xff00ff);
            graphics.drawString(ex.getClass().getName(), 0, 0, Graphics.TOP | Graphics.LEFT);
            flushGraphics();
            ex.printStackTrace();
        }
        display.callSerially(this);
        flushGraphics();
    }

    public static void exitGame()
    {
        // The flag is set first so run stops rescheduling. Data is saved before the players are
        // stopped and closed, and notifyDestroyed comes last.
        flags |= 0x10;
        saveData();
        stopAllPlayers();
        closeAllPlayers();
        midlet.notifyDestroyed();
    }

    public static String getAppVersion()
    {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public static int rand()
    {
        int val = random.nextInt();
        return val >= 0 ? val : -val;
    }

    public static int textWidth(String str)
    {
        return font.stringWidth(str);
    }

    /**
     * Right-aligns value in seven cells, each the width of "0", with the ones digit at x + 6w.
     * Example: 305 puts '5' at x+6w, '0' at x+5w and '3' at x+4w. Negative values draw nothing,
     * and more than seven digits spill left of x.
     */
    public static void drawNumber(int x, int y, int value)
    {
        int w = textWidth(digitLabels[0]);
        int remaining = value;
        int digits = 0;
        if(remaining == 0)
        {
            drawTextAnchored(x + w * 6, y, digitLabels[0], Graphics.TOP | Graphics.LEFT);
            return;
        }
        for(; remaining > 0; digits++)
        {
            int digit = remaining % 10;
            remaining /= 10;
            drawTextAnchored(x + w * (6 - digits), y, digitLabels[digit], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * selected and total index digitLabels, so both must be 0 to 9.
     */
    public static void drawLevelSelector(int selected, int total)
    {
        int w = textWidth(digitLabels[0]);
        // Centres seven cells on the 176-pixel-wide screen. Subtraction binds before the shift, so
        // w = 8 gives (176 - 56) >> 1 = 60.
        int startX = 176 - 7 * w >> 1;
        int fontHeight = graphics.getFont().getHeight();
        // Places the text so its bottom touches the bottom of the 208-pixel screen.
        int y = 208 - fontHeight;
        setColor(0xffff00);
        drawText(startX + w * 0, y, "< ");
        drawText(startX + w * 2, y, digitLabels[selected]);
        drawText(startX + w * 3 + 1, y, String.valueOf('/'));
        drawText(startX + w * 4, y, digitLabels[total]);
        drawText(startX + w * 5, y, " >");
    }

    public static void drawText(int x, int y, String text)
    {
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTextAnchored(int x, int y, String text, int anchor)
    {
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawPanel(int y, int panelW)
    {
        int tileW = cursorRegion[0][2];
        // The edge tile sits just left of the centred panel, but never further in than x = 8.
        // Example: panelW 100 and tileW 16 give 38 - 16 = 22, which is capped to 8.
        int left = ((176 - panelW) / 2 - tileW);
        int clamp = 8;
        if(left > clamp)
            left = clamp;
        // Mirrors the left position, so the right tile ends the same distance from the right edge.
        // With left 8 and tileW 16 this is 152.
        int right = 176 - (left + tileW);
        drawSprite(cursorImage, left, y + 8, cursorRegion[0]);
        drawMirroredSprite(cursorImage, right, y + 8, cursorRegion[0]);
    }

    public static void setColor(int c)
    {
        graphics.setColor(c);
    }

    public static void clearScreen(int c)
    {
        graphics.setColor(c);
        graphics.fillRect(0, 0, 176, 208);
    }

    public static void setClipRect(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    public static void resetClip()
    {
        graphics.setClip(0, 0, 176, 208);
    }

    public static void drawRectOutline(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    public static void fillRectangle(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    public static void drawSprite(Image img, int x, int y, int desc[])
    {
        if(img == null)
            return;
        // desc is {srcX, srcY, width, height, anchorX, anchorY}, and the region's top-left lands
        // at (x - anchorX, y - anchorY). Null images are skipped.
        graphics.drawRegion(img, desc[0], desc[1], desc[2], desc[3], Sprite.TRANS_NONE, x - desc[4], y - desc[5], Graphics.TOP | Graphics.LEFT);
    }

    // Draws the sprite mirrored horizontally, one pixel column at a time
    public static void drawMirroredSprite(Image img, int x, int y, int desc[])
    {
        int srcX = desc[0];
        int srcY = desc[1];
        int w = desc[2];
        int h = desc[3];
        int offX = desc[4];
        int offY = desc[5];
        int drawX = x - offX;
        int drawY = y - offY;
        for(int i = 0; i < w; i++)
        {
            graphics.setClip(x + i, y, 1, h);
            graphics.drawImage(img, drawX + i - (w - i - 1), drawY, Graphics.TOP | Graphics.LEFT);
        }
        // Leaves the clip at full screen, discarding any clip the caller had set.
        graphics.setClip(0, 0, 176, 208);
    }

    // Dispatches a script command to its handler
    public static int computeFlags(int command, CacheEntry actor)
    {
        // Command 8 reuses stepIdle, 33 does nothing, 77 to 79 share loadLevelStep with levels
        // 1 to 3, and 107 exits the game. Any other code, including the gaps 21, 22 and 50 to 61,
        // zeroes actor.action and sets its key in actionQueue to 1.
        switch(command)
        {
        case 1:
            return updatePlayerState(actor);
        case 2:
            return stepMovement(actor);
        case 3:
            return stepFlagged(actor);
        case 4:
            return stepIdle(actor);
        case 5:
            return stepStatic(actor);
        case 6:
            return handleSteer(actor);
        case 7:
            return handleLanding(actor);
        case 8:
            return stepIdle(actor);
        case 9:
            return handleSkid(actor);
        case 10:
            return handleBounce(actor);
        case 11:
            return handleStop(actor);
        case 12:
            return handleSpin(actor);
        case 13:
            return handleCrash(actor);
        case 14:
            return handleCollision(actor);
        case 15:
            return handleHit(actor);
        case 16:
            return handleIdle(actor);
        case 17:
            return handleRecover(actor);
        case 18:
            return handleJump(actor);
        case 19:
            return handleFinish(actor);
        case 20:
            return handleReset(actor);
        case 23:
            return handleRoll(actor);
        case 24:
            return handleDrop(actor);
        case 25:
            return handleHold(actor);
        case 26:
            return handlePunch(actor);
        case 27:
            return handleThrow(actor);
        case 28:
            return handleRebound(actor);
        case 29:
            return handleSlide(actor);
        case 30:
            return handleDive(actor);
        case 31:
            return handleKick(actor);
        case 32:
            return handlePlayerDeath(actor);
        case 33:
            return 0;
        case 34:
            return handleRestart(actor);
        case 35:
            return stepHeld(actor);
        case 36:
            return tickController(actor);
        case 37:
            return resetFlags(actor);
        case 38:
            return tickHitEffect(actor);
        case 39:
            return tickScriptedActor(actor);
        case 40:
            return tickAttachedActor(actor);
        case 41:
            return tickStaticActor(actor);
        case 42:
            return tickProjectile(actor);
        case 43:
            return tickFallingActor(actor);
        case 44:
            return tickBouncingActor(actor);
        case 45:
            return tickRollingActor(actor);
        case 46:
            return tickRightWalker(actor);
        case 47:
            return tickLeftWalker(actor);
        case 48:
            return tickPopUpActor(actor);
        case 49:
            return tickSceneActor(actor);
        case 62:
            return startBoot(actor);
        case 63:
            return initSettings(actor);
        case 64:
            return updateLevelIntro(actor);
        case 65:
            return updateStageClear(actor);
        case 66:
            return enterStage(actor);
        case 67:
            return startGame(actor);
        case 68:
            return tickGame(actor);
        case 69:
            return tickContinueScreen(actor);
        case 70:
            return updateConfirmDialog(actor);
        case 71:
            return loadSplashStep(actor);
        case 72:
            return enterTitle(actor);
        case 73:
            return updateSplash(actor);
        case 74:
            return loadMenuStep(actor);
        case 75:
            return enterMainMenu(actor);
        case 76:
            return updateMainMenu(actor);
        case 77:
            return loadLevelStep(actor, 1);
        case 78:
            return loadLevelStep(actor, 2);
        case 79:
            return loadLevelStep(actor, 3);
        case 80:
            return updateLoadScreen(actor);
        case 81:
            return updateRoundEnd(actor);
        case 82:
            return openOptionsMenu(actor);
        case 83:
            return updateOptionsMenu(actor);
        case 84:
            return tickPauseMenu(actor);
        case 85:
            return openSettingsMenu(actor);
        case 86:
            return updateSettingsMenu(actor);
        case 87:
            return updateSelectionMenu(actor);
        case 88:
            return handleHelpScreen(actor);
        case 89:
            return openHighScores(actor);
        case 90:
            return updateHighScores(actor);
        case 91:
            return startNewGame(actor);
        case 92:
            return loadNextAsset(actor);
        case 93:
            return handleLevelIntro(actor);
        case 94:
            return handleAboutScreen(actor);
        case 95:
            return enterMenuScreen(actor);
        case 96:
            return handleMainMenu(actor);
        case 97:
            return enterTitleScreen(actor);
        case 98:
            return handleCharacterSelect(actor);
        case 99:
            return enterOptionsMenu(actor);
        case 100:
            return handleOptionsMenu(actor);
        case 101:
            return startLevelSetup(actor);
        case 102:
            return loadLevelStep(actor);
        case 103:
            return handleStoryScroll(actor);
        case 104:
            return enterInfoScreen(actor);
        case 105:
            return handleInfoScreen(actor);
        case 106:
            return handleContinue(actor);
        case 107:
            exitGame();
            return 0;
        default:
            actor.action = 0;
            actionQueue.setEntryKey(1, actor);
            return 0;
        }
    }

    private static int tickSceneActor(CacheEntry actor)
    {
        advanceScript(true, actor);
        updateActorSprite(0, actor);
        return 0;
    }
    /**
     * Game canvas that is also a Runnable and a media PlayerListener. Nearly all state is static and
     * shared across instances.
     */

    /**
     * Handles one call of input for actor, branching on actor.kind. Direction bits are checked in
     * the order 0x02 (+x, facing 0), 0x01 (-x, facing 1), 0x04 (+y), 0x08 (-y), and only the first
     * one set acts. Each branch sets actor.action and an actionQueue key, then runs advanceScript
     * again.
     */
    private static int updatePlayerState(CacheEntry actor)
	{
        // advanceScript runs once here and again after each new action and key, so a call that
        // changes action runs it at least twice.
        advanceScript(true, actor);

        // Steering runs before input handling, and only for control value 2.
        if (actor.bucket == 2)
        {
            steerSprite(actor);
        }

        switch (actor.kind)
        {
            case 0:
            {
            	if ((actor.input & 0x02) != 0)
				{
					if (actor.holdType == 2)
					{
						// With bit 0x8000 set, a right press while facing left (facing 1) only
						// turns the actor. It moves on the next call, once facing is 0. Without
						// that bit it turns and moves at once.
						if ((actor.input & 0x8000) == 0 || actor.facing == 0)
						{
                            setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
                            actor.action = 32;

                            actionQueue.setEntryKey(2, actor);
                            advanceScript(true, actor);
                            stepX(actor);
						}
						actor.facing = 0;
					}
					else
					{
						// swapWithActor is called even when actor holds something. The press moves actor
						// only when no actor is found or actor is already holding one.
						CacheEntry other = swapWithActor(actor);
						if (other != null && actor.held == null)
						{
                            addPending(46, 24, actor);
                            addPending(20, 16, other);

                            // A swap clears flag bits 0x1C and the timers on both actors. It marks
                            // the other with 0x400 and links it as actor's partner. actor does not move on
                            // that call.
                            actor.flags &= ~0x1C;
                            actor.stateTimer = 0;
                            other.flags &= ~0x1C;
                            other.flags |= 0x400;
                            other.stateTimer = 0;
                            actor.attached = other;
						}
						else
						{
							if ((actor.input & 0x8000) == 0 || actor.facing == 0)
							{
                                setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
                                actor.action = 1;

                                actionQueue.setEntryKey(2, actor);
                                advanceScript(true, actor);
                                stepX(actor);
							}
							actor.facing = 0;
						}
					}
				}
            	else if ((actor.input & 0x01) != 0)
            	{
            		if (actor.holdType == 2)
            		{
						// Mirror of the right-press gate: with bit 0x4000 set, a left press while
						// facing right only turns the actor.
						if ((actor.input & 0x4000) == 0 || actor.facing == 1)
						{
                            setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
                            actor.action = 32;

                            actionQueue.setEntryKey(2, actor);
                            advanceScript(true, actor);
                            stepX(actor);
						}
						actor.facing = 1;
            		}
					else
					{
						CacheEntry other = swapWithActor(actor);
						if (other != null && actor.held == null)
						{
                            addPending(46, 24, actor);
                            addPending(20, 16, other);

                            actor.flags &= ~0x1C;
                            actor.stateTimer = 0;
                            other.flags &= ~0x1C;
                            other.flags |= 0x400;
                            other.stateTimer = 0;
                            actor.attached = other;
						}
						else
						{
							if ((actor.input & 0x4000) == 0 || actor.facing == 1)
							{
                                setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
                                actor.action = 1;

                                actionQueue.setEntryKey(2, actor);
                                advanceScript(true, actor);
                                stepX(actor);
							}
							actor.facing = 1;
						}
					}
            	}
            	else if ((actor.input & 0x04) != 0)
            	{
            		if (actor.holdType == 2)
            		{
                        // Vertical presses set acceleration and step with stepZ. Horizontal
                        // presses set velocity and step with stepX.
                        setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
                        actor.action = 32;

                        actionQueue.setEntryKey(2, actor);
                        advanceScript(true, actor);
                        stepZ(actor);
            		}
					else
					{
						CacheEntry other = swapWithActor(actor);
						if (other != null && actor.held == null)
						{
                            addPending(46, 24, actor);
                            addPending(20, 16, other);

                            actor.flags &= ~0x1C;
                            actor.stateTimer = 0;
                            other.flags &= ~0x1C;
                            other.flags |= 0x400;
                            other.stateTimer = 0;
                            actor.attached = other;
						}
						else
						{
                            setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
                            actor.action = 1;

                            actionQueue.setEntryKey(2, actor);
                            advanceScript(true, actor);
                            stepZ(actor);
						}
					}
            	}
            	else if ((actor.input & 0x08) != 0)
            	{
            		if (actor.holdType == 2)
            		{
                        setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
                        actor.action = 32;

                        actionQueue.setEntryKey(2, actor);
                        advanceScript(true, actor);
                        stepZ(actor);
            		}
					else
					{
						CacheEntry other = swapWithActor(actor);
						if (other != null && actor.held == null)
						{
                            addPending(46, 24, actor);
                            addPending(20, 16, other);

                            actor.flags &= ~0x1C;
                            actor.stateTimer = 0;
                            other.flags &= ~0x1C;
                            other.flags |= 0x400;
                            other.stateTimer = 0;
                            actor.attached = other;
						}
						else
						{
                            setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
                            actor.action = 1;

                            actionQueue.setEntryKey(2, actor);
                            advanceScript(true, actor);
                            stepZ(actor);
						}
					}
            	}

            	// For type 0 this chain is separate from the direction chain above. One call can
            	// both move and start an action, and most action branches then zero the motion
            	// just set. Types 1 to 5 use a single chain, where a direction bit wins over every
            	// action bit.
            	if ((actor.input & 0x10) != 0)
            	{
            		setVelocityXOnly(actor, 0);
                    setVelocityZOnly(actor, 0);

                    if (actor.held != null)
                    {
                        switch (actor.holdType)
                        {
                            case 0:
                            	actor.action = 25;
                                actionQueue.setEntryKey(35, actor);
                                advanceScript(true, actor);
                                break;
                            case 1:
                            	actor.action = 26;
                                actionQueue.setEntryKey(35, actor);
                                advanceScript(true, actor);
                                break;
                            case 2:
                            	actor.action = 29;
                                actionQueue.setEntryKey(35, actor);
                                advanceScript(true, actor);
                                break;
                            case 3:
                            	actor.action = 33;
                                actionQueue.setEntryKey(35, actor);
                                advanceScript(true, actor);
                                // mode is tested first, so gameState is read only in mode 0 and
                                // must be non-null there. Track 4 is skipped while gameState.id is
                                // 93.
                                if (mode == 0 && gameState.key != 93)
                                { playTrack(4, false); }
                                break;
                            default:
                                break;
                        }
                    }
                    else
    				{
                        // Picking up copies the carried actor's holdType onto actor, so later calls
                        // branch on what is carried. It also marks the carried actor with flag
                        // 0x100. A holdType 2 actor gets action 28, the rest get 24.
                        CacheEntry other = findActorAt(actor);
            	        if (other != null)
            	        {
            	            actor.held = other;

            	            if (actor.held.holdType == 2)
            	            { actor.action  = 28; }
            	            else
            	            { actor.action = 24; }
                            actionQueue.setEntryKey(34, actor);
                            actor.holdType  = actor.held.holdType;
                            actor.held.flags |= 0x100;
                            advanceScript(true, actor);
            	        }
            	        else if (hasActorAhead(actor))
						{
            	            // In the 16.16 scale of moveSpeeds, 655360 is 10.0 and 163840 is 2.5.
            	            // Both signs flip with facing: facing 1 gives (-10.0, +2.5) and facing
            	            // 0 gives (+10.0, -2.5).
            	            if (actor.facing != 0)
            	            { setVelocity(actor, -655360, 163840); }
            	            else
            	            { setVelocity(actor, 655360,-163840); }
                            actor.action = 38;
                            actionQueue.setEntryKey(7, actor);
                            advanceScript(true, actor);
						}
            	        else if ((actor.flags & 1) != 0)
            	        {
            	        	actor.action = 4;
                            actionQueue.setEntryKey(3, actor);
                            advanceScript(true, actor);
            	        }
            	        else
            	        {
            	        	actor.action = 3;
                            actionQueue.setEntryKey(3, actor);
                            advanceScript(true, actor);
            	        }
    				}
            	}
            	else if ((actor.input & 0x20) != 0)
            	{
                    setVelocityXOnly(actor, 0);
                    setVelocityZOnly(actor, 0);
                    // Empty-handed with an actor ahead gives action 41. Otherwise action 5 is used
                    // unless a holdType 2 actor is carried; then the press only stops actor.
                    if (actor.held == null && hasActorAhead(actor))
                    {
                        actor.action = 41;
                        actionQueue.setEntryKey(4, actor);
                        advanceScript(true, actor);
                    }
					else if (actor.holdType != 2)
					{
                        actor.action = 5;
                        actionQueue.setEntryKey(4, actor);
                        advanceScript(true, actor);
					}
            	}
				else if ((actor.input & 0x400) != 0 && actor.holdType != 2 )
				{
					setVelocityXOnly(actor, 0);
                    setVelocityZOnly(actor, 0);

                    // Throw the held object away
                    if (actor.held != null)
                    {
                        actor.held.events = 0;

                        if (actor.holdType == 3)
                        {  actor.held.state = 6; }
                        else
                        { actor.held.state = 0; }

                        if (actor.facing != 0)
                        { setVelocityXOnly(actor.held, -262144); }
                        else
                        { setVelocityXOnly(actor.held, 262144); }
                        setAccel(actor.held, -393216, 524288);
                        actionQueue.setEntryKey(43, actor.held);
                        actor.held = null;
                        actor.holdType = -1;
                    }
					actor.action = 35;
                    actionQueue.setEntryKey(5, actor);
                    advanceScript(true, actor);
				}
            	else if ((actor.input & 0x800) != 0 && actor.holdType != 2)
            	{
                    setVelocityXOnly(actor, 0);
                    setVelocityZOnly(actor, 0);
                    actor.action = 9;
                    actionQueue.setEntryKey(6, actor);
                    advanceScript(true, actor);
            	}
            	else if ((actor.input & 0x40) != 0 && actor.held == null)
            	{
                    setVelocityXOnly(actor, 0);
                    setVelocityZOnly(actor, 0);
                    actor.action = 40;
                    actionQueue.setEntryKey(8, actor);
                    advanceScript(true, actor);
            	}
            	else if ((actor.input & 0x1000) != 0)
            	{
                    setVelocityXOnly(actor, 0);
                    setVelocityZOnly(actor, 0);

	                // holdType 1 gives action 27. Otherwise only an empty-handed actor gets 42,
	                // and carrying any other type just stops actor.
	                if (actor.holdType == 1)
	                {
	                    actor.action = 27;
                        actionQueue.setEntryKey(35, actor);
                        advanceScript(true, actor);
	                }
					else if (actor.held == null)
					{
						actor.action = 42;
                        actionQueue.setEntryKey(8, actor);
                        advanceScript(true, actor);
					}
            	}
            	else if ((actor.input & 0x80) != 0 && actor.holdType != 2)
                {
            		if (actor.facing != 0)
            		{
                        setMotion(actor, -moveSpeeds[actor.kind][3], moveSpeeds[actor.kind][2], 0, 0, moveSpeeds[actor.kind][4], 0);
                    }
            		else
            		{
                        setMotion(actor, moveSpeeds[actor.kind][3], moveSpeeds[actor.kind][2], 0, 0, moveSpeeds[actor.kind][4], 0);
                    }
                    actor.action = 6;
                    actionQueue.setEntryKey(9, actor);
                    advanceScript(true, actor);
                    stepX(actor);
                    stepY(actor);
                }
            	break;
            }
            // Type 1 moves like type 0 but has no turn gate, no swap and no actor-ahead check.
            // Facing is set on every press, and the action branches leave motion as it is.
            case 1:
            {
            	if ((actor.input & 0x02) != 0)
            	{
            		if (actor.holdType == 2)
            		{
					    actor.facing  = 0;
                        setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
                        actor.action = 32;

                        actionQueue.setEntryKey(2, actor);
                        advanceScript(true, actor);
                        stepX(actor);
            		}
					else
					{
				        actor.facing  = 0;
                        setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
                        actor.action = 1;

                        actionQueue.setEntryKey(2, actor);
                        advanceScript(true, actor);
                        stepX(actor);
					}
            	}
				else if ((actor.input & 0x01) != 0)
				{
            		if (actor.holdType == 2)
            		{
					    actor.facing  = 1;
                        setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
                        actor.action = 32;

                        actionQueue.setEntryKey(2, actor);
                        advanceScript(true, actor);
                        stepX(actor);
            		}
					else
					{
					    actor.facing  = 1;
                        setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
                        actor.action = 1;

                        actionQueue.setEntryKey(2, actor);
                        advanceScript(true, actor);
                        stepX(actor);
					}
				}
            	else if ((actor.input & 0x04) != 0)
            	{
            		if (actor.holdType == 2)
            		{
                        setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
                        actor.action = 32;

                        actionQueue.setEntryKey(2, actor);
                        advanceScript(true, actor);
                        stepZ(actor);
            		}
					else
					{
                        setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
                        actor.action = 1;

                        actionQueue.setEntryKey(2, actor);
                        advanceScript(true, actor);
                        stepZ(actor);
					}
            	}
            	else if ((actor.input & 0x08) != 0)
            	{
                    setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
                    actor.action = actor.holdType == 2 ? 32 : 1;

                    actionQueue.setEntryKey(2, actor);
                    advanceScript(true, actor);
                    stepZ(actor);
            	}
            	else if ((actor.input & 0x10) != 0)
            	{
	                if (actor.held != null)
	                {
	                	switch (actor.holdType)
	                    {
                            case 0:
                            	actor.action = 25;
                                actionQueue.setEntryKey(35, actor);
                                advanceScript(true, actor);
                                break;
                            case 1:
                            	actor.action = 26;
                                actionQueue.setEntryKey(35, actor);
                                advanceScript(true, actor);
                                break;
                            case 2:
                            	actor.action = 29;
                                actionQueue.setEntryKey(35, actor);
                                advanceScript(true, actor);
                                break;
                            case 3:
                            	actor.action = 33;
                                actionQueue.setEntryKey(35, actor);
                                advanceScript(true, actor);
                                if (mode == 0 && gameState.key != 93)
                                { playTrack(4, false); }
                                break;
                            default:
                                break;
	                    }
	                }
	                else
    				{
                        CacheEntry other = findActorAt(actor);
            	        if (other != null)
            	        {
            	            actor.held = other;

            	            if (actor.held.holdType == 2)
            	            { actor.action  = 28; }
            	            else
            	            { actor.action = 24; }
                            actionQueue.setEntryKey(34, actor);
                            actor.holdType  = actor.held.holdType;
                            actor.held.flags |= 0x100;
                            advanceScript(true, actor);
            	        }
            	        else if ((actor.flags & 1) != 0)
            	        {
            	        	actor.action = 4;
                            actionQueue.setEntryKey(3, actor);
                            advanceScript(true, actor);
            	        }
            	        else
            	        {
            	        	actor.action = 3;
                            actionQueue.setEntryKey(3, actor);
                            advanceScript(true, actor);
            	        }
    				}
            	}
            	else if ((actor.input & 0x20) != 0 && actor.holdType != 2)
            	{
                    actor.action = 5;
                    actionQueue.setEntryKey(4, actor);
                    advanceScript(true, actor);
            	}
            	else if ((actor.input & 0x800) != 0 && actor.holdType != 2)
            	{
                    actor.action = 9;
                    actionQueue.setEntryKey(6, actor);
                    advanceScript(true, actor);
            	}
            	else if ((actor.input & 0x1000) != 0 && actor.holdType == 1)
            	{
                    actor.action = 27;
                    actionQueue.setEntryKey(35, actor);
                    advanceScript(true, actor);
            	}
            	else if ((actor.input & 0x80) != 0 && actor.holdType != 2)
            	{
            		if (actor.facing != 0)
            		{
                        setMotion(actor, -moveSpeeds[actor.kind][3], moveSpeeds[actor.kind][2], 0, 0, moveSpeeds[actor.kind][4], 0);
                    }
            		else
            		{
                        setMotion(actor, moveSpeeds[actor.kind][3], moveSpeeds[actor.kind][2], 0, 0, moveSpeeds[actor.kind][4], 0);
                    }
                    actor.action = 6;
                    actionQueue.setEntryKey(9, actor);
                    advanceScript(true, actor);
                    stepX(actor);
                    stepY(actor);
            	}
            	break;
            }
            // Types 2, 4 and 5 share one handler. Carrying anything makes a 0x10 press use action
            // 29, and every pickup uses 28, whatever holdType the carried actor has.
            case 2:case 4:case 5:
            {
            	if ((actor.input & 0x02) != 0)
            	{
            		actor.facing  = 0;
                    setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
                    if (actor.holdType == 2)
                    { actor.action = 32; }
                    else
                    { actor.action = 1; }

                    actionQueue.setEntryKey(2, actor);
                    advanceScript(true, actor);
                    stepX(actor);
            	}
            	else if ((actor.input & 0x01) != 0)
            	{
            		actor.facing  = 1;
                    setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
                    if (actor.holdType == 2)
                    { actor.action = 32; }
                    else
                    { actor.action = 1; }

                    actionQueue.setEntryKey(2, actor);
                    advanceScript(true, actor);
                    stepX(actor);
            	}
            	else if ((actor.input & 0x04) != 0)
            	{
                    setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
                    if (actor.holdType == 2)
                    { actor.action = 32; }
                    else
                    { actor.action = 1; }

                    actionQueue.setEntryKey(2, actor);
                    advanceScript(true, actor);
                    stepZ(actor);
            	}
            	else if ((actor.input & 0x08) != 0)
            	{
                    setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
                    if (actor.holdType == 2)
                    { actor.action = 32; }
                    else
                    { actor.action = 1; }

                    actionQueue.setEntryKey(2, actor);
                    advanceScript(true, actor);
                    stepZ(actor);
            	}
            	else if ((actor.input & 0x10) != 0)
            	{
	                if (actor.held != null)
	                {
                        actor.action = 29;
                        actionQueue.setEntryKey(35, actor);
                        advanceScript(true, actor);
	                }
	                else
    				{
                        CacheEntry other = findActorAt(actor);
            	        if (other != null)
            	        {
            	            actor.held = other;
            	            actor.action = 28;
                            actionQueue.setEntryKey(34, actor);
                            actor.holdType  = actor.held.holdType;
                            actor.held.flags |= 0x100;
                            advanceScript(true, actor);
            	        }
            	        else if ((actor.flags & 1) != 0)
            	        {
            	        	actor.action = 4;
                            actionQueue.setEntryKey(3, actor);
                            advanceScript(true, actor);
            	        }
            	        else
            	        {
            	        	actor.action = 3;
                            actionQueue.setEntryKey(3, actor);
                            advanceScript(true, actor);
            	        }
    				}
            	}
            	else if ((actor.input & 0x20) != 0 && actor.held == null)
            	{
                    actor.action = 5;
                    actionQueue.setEntryKey(4, actor);
                    advanceScript(true, actor);
            	}
            	else if ((actor.input & 0x800) != 0 && actor.held == null)
            	{
                    actor.action = 9;
                    actionQueue.setEntryKey(6, actor);
                    advanceScript(true, actor);
            	}
            	else if ((actor.input & 0x1000) != 0 && actor.held == null)
            	{
            		// Both paths set action 34. Only type 4 also gets the 10.0 / 2.5 push, and it
            		// uses key 29 instead of 8.
            		if (actor.kind == 4)
            		{
                        actor.action = 34;
            	        if (actor.facing != 0)
            	        { setVelocity(actor, -655360, 163840); }
            	        else
            	        { setVelocity(actor, 655360, -163840); }
                        actionQueue.setEntryKey(29, actor);
                        advanceScript(true, actor);
            		}
            		else
            		{
                        actor.action = 34;
                        actionQueue.setEntryKey(8, actor);
                        advanceScript(true, actor);
            		}
            	}
            	else if ((actor.input & 0x40) != 0 && actor.held == null && isPlayerAhead(actor))
            	{
            		// Pair up with the player sprite and place it beside this actor
            		if (actor.kind == 2)
            		{
                        addPending(35, 30, actor);
                        addPending(21, 17, playerSprite);

                        actor.flags &= ~0x1C;
                        actor.stateTimer = 0;
                        playerSprite.flags &= ~0x1C;
                        playerSprite.flags |= 0x400;
                        playerSprite.stateTimer = 0;
                        actor.attached = playerSprite;

                        // The partner goes 14 units to the side actor faces, at depth + 1, and is
                        // turned toward actor. It gets an x impulse of 10.0 toward actor and -22.0 on the
                        // second value (1441792 / 65536), with 8.0 as the last value.
                        if (actor.facing != 0)
                        {
                            setX(actor.attached, actor.posX - 14);
                            setY(actor.attached, actor.posY);
                            setZFixed(actor.attached, actor.zFixed + 1);
                            playerSprite.facing = 0;
                            setMotionDefault(actor.attached, 655360, -1441792, 0, 0, 524288);
                        }
                        else
                        {
                            setX(actor.attached, actor.posX + 14);
                            setY(actor.attached, actor.posY);
                            setZFixed(actor.attached, actor.zFixed + 1);
                            playerSprite.facing = 1;
                            setMotionDefault(actor.attached, -655360, -1441792, 0, 0, 524288);
                        }
                        // Status bit 8 is cleared after pairing in both branches.
                        actor.events &= ~8;
            		}
            		else if (actor.kind == 4)
            		{
                        addPending(35, 31, actor);
                        addPending(22, 18, playerSprite);

                        actor.flags &= ~0x1C;
                        actor.stateTimer = 0;
                        playerSprite.flags &= ~0x1C;
                        playerSprite.flags |= 0x400;
                        playerSprite.stateTimer = 0;
                        actor.attached = playerSprite;

                        // Type 4 places the partner 18 units to the facing side and 15 less in y,
                        // turned toward actor, with no impulse.
                        if (actor.facing != 0)
                        {
                            setX(actor.attached, actor.posX - 18);
                            setY(actor.attached, actor.posY - 15);
                            setZFixed(actor.attached, actor.zFixed + 1);
                            playerSprite.facing = 0;
                        }
                        else
                        {
                            setX(actor.attached, actor.posX + 18);
                            setY(actor.attached, actor.posY - 15);
                            setZFixed(actor.attached, actor.zFixed + 1);
                            playerSprite.facing = 1;
                        }
                        actor.events &= ~8;
            		}
            	}
            	break;
            }
            // Type 3 has no holdType 2 cases. Movement always uses action 1, and a 0x10 press
            // while holding always uses 33, with the same track rule.
            case 3:
            {
            	if ((actor.input & 0x02) != 0)
            	{
            		actor.facing  = 0;
                    setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
                    actor.action = 1;

                    actionQueue.setEntryKey(2, actor);
                    advanceScript(true, actor);
                    stepX(actor);
            	}
            	else if ((actor.input & 0x01) != 0)
            	{
            		actor.facing  = 1;
                    setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
                    actor.action = 1;

                    actionQueue.setEntryKey(2, actor);
                    advanceScript(true, actor);
                    stepX(actor);
            	}
            	else if ((actor.input & 0x04) != 0)
            	{
                    setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
                    actor.action = 1;

                    actionQueue.setEntryKey(2, actor);
                    advanceScript(true, actor);
                    stepZ(actor);
            	}
            	else if ((actor.input & 0x08) != 0)
            	{
                    setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
                    actor.action = 1;

                    actionQueue.setEntryKey(2, actor);
                    advanceScript(true, actor);
                    stepZ(actor);
            	}
            	else if ((actor.input & 0x10) != 0)
            	{
	                if (actor.held != null)
	                {
                        actor.action = 33;
                        actionQueue.setEntryKey(35, actor);
                        advanceScript(true, actor);
                        if (mode == 0 && gameState.key != 93)
                        { playTrack(4, false); }
	                }
	                else
    				{
                        CacheEntry other = findActorAt(actor);
            	        if (other != null)
            	        {
            	            actor.held = other;
            	            actor.action = 24;
                            actionQueue.setEntryKey(34, actor);
                            actor.holdType  = actor.held.holdType;
                            actor.held.flags |= 0x100;
                            advanceScript(true, actor);
            	        }
            	        else if ((actor.flags & 1) != 0)
            	        {
            	        	actor.action = 4;
                            actionQueue.setEntryKey(3, actor);
                            advanceScript(true, actor);
            	        }
            	        else
            	        {
            	        	actor.action = 3;
                            actionQueue.setEntryKey(3, actor);
                            advanceScript(true, actor);
            	        }
    				}
            	}
            	else if ((actor.input & 0x20) != 0)
            	{
                    actor.action = 5;
                    actionQueue.setEntryKey(4, actor);
                    advanceScript(true, actor);
            	}
            	else if ((actor.input & 0x800) != 0)
            	{
                    actor.action = 9;
                    actionQueue.setEntryKey(6, actor);
                    advanceScript(true, actor);
            	}
            	break;
            }
            default:
            {
            	break;
            }
        }
        // These run for every type, including unknown ones that fall through the switch.
        beginFall(actor);
        updateActorSprite(2, actor);
        tickActor(actor);

        // The timer only counts down while no action is set. Any action, or a timer already at 0,
        // clears flag bits 0x1C at once. A timer of 3 with action 0 lasts three calls (3 to 2, 2
        // to 1, 1 to 0), and the bits drop on the fourth call.
        if (actor.stateTimer != 0 && actor.action == 0)
        {
            actor.stateTimer--;
        }
        else
        {
            actor.flags &= ~0x1C;
            actor.stateTimer = 0;
        }
        // Always returns 0.
        return 0;
    }
    /**
     * Holds shared game state as static fields; each shown step routine advances one actor through one
     * tick and returns 0.
     */

  /* Handles an actor that can walk, pick up, throw and attack, depending on its kind. */
  private static int stepMovement(CacheEntry actor)
  {
    advanceScript(true, actor);
    if (actor.bucket == 2) {
      steerSprite(actor);
    }
    CacheEntry other;
    // For kind 0 the direction bits are tested first and the action bits in a second chain, so a
    // walk and an action can both run in one tick. Kinds 1 to 5 test action bits ahead of
    // direction bits in one chain, so any action blocks walking that tick. A kind outside 0 to 5
    // matches no case but is still steered, drawn and ticked below.
    switch (actor.kind)
    {
    case 0: 
      if ((actor.input & 0x2) != 0)
      {
        // A swap partner is taken only while nothing is held. Otherwise the press falls through to
        // a plain walk.
        other = swapWithActor(actor);
        if ((other != null) && (actor.held == null))
        {
          addPending(46, 24, actor);
          addPending(20, 16, other);
          // 0xFFFFFFE3 clears bits 0x4, 0x8 and 0x10 and keeps the rest. Only the partner gets bit
          // 1024 and a spin reset; the walker's own flags are untouched.
          other.flags &= 0xFFFFFFE3;
          other.flags |= 1024;
          other.stateTimer = 0;
          actor.attached = other;
        }
        else
        {
          // While bit 0x8000 is set, a 0x2 press moves the actor only if it already has facing 0.
          // From facing 1, the first tick only turns it. Facing 0 goes with positive X velocity.
          if (((actor.input & 0x8000) == 0) || (actor.facing == 0))
          {
            setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
            stepX(actor);
          }
          actor.facing = 0;
        }
      }
      else if ((actor.input & 0x1) != 0)
      {
        other = swapWithActor(actor);
        if ((other != null) && (actor.held == null))
        {
          addPending(46, 24, actor);
          addPending(20, 16, other);
          other.flags &= 0xFFFFFFE3;
          other.flags |= 1024;
          other.stateTimer = 0;
          actor.attached = other;
        }
        else
        {
          // Mirror of the 0x8000 rule: with 0x4000 set, the first 0x1 press from facing 0 only
          // turns the actor.
          if (((actor.input & 0x4000) == 0) || (actor.facing == 1))
          {
            setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
            stepX(actor);
          }
          actor.facing = 1;
        }
      }
      else if ((actor.input & 0x4) != 0)
      {
        other = swapWithActor(actor);
        if ((other != null) && (actor.held == null))
        {
          addPending(46, 24, actor);
          addPending(20, 16, other);
          other.flags &= 0xFFFFFFE3;
          other.flags |= 1024;
          other.stateTimer = 0;
          actor.attached = other;
        }
        else
        {
          setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
          stepZ(actor);
        }
      }
      else if ((actor.input & 0x8) != 0)
      {
        other = swapWithActor(actor);
        if ((other != null) && (actor.held == null))
        {
          addPending(46, 24, actor);
          addPending(20, 16, other);
          other.flags &= 0xFFFFFFE3;
          other.flags |= 1024;
          other.stateTimer = 0;
          actor.attached = other;
        }
        else
        {
          setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
          stepZ(actor);
        }
      }
      else
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        // Grip 2 takes precedence, giving anim 31. Any other held actor gives 30, and empty hands
        // give 0.
        if (actor.holdType == 2) {
          actor.action = 31;
        } else if (actor.held != null) {
          actor.action = 30;
        } else {
          actor.action = 0;
        }
        actionQueue.setEntryKey(1, actor);
        advanceScript(true, actor);
      }
      if ((actor.input & 0x10) != 0)
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        if (actor.held != null)
        {
          // A grip outside 0 to 3 matches no case, so the press only stops the actor.
          switch (actor.holdType)
          {
          case 0: 
            actor.action = 25;
            actionQueue.setEntryKey(35, actor);
            advanceScript(true, actor);
            break;
          case 1: 
            actor.action = 26;
            actionQueue.setEntryKey(35, actor);
            advanceScript(true, actor);
            break;
          case 2: 
            actor.action = 29;
            actionQueue.setEntryKey(35, actor);
            advanceScript(true, actor);
            break;
          case 3: 
            actor.action = 33;
            actionQueue.setEntryKey(35, actor);
            advanceScript(true, actor);
            // Track 4 plays only when mode is 0 and the level is not 93.
            if ((mode == 0) && (gameState.key != 93)) {
              playTrack(4, false);
            }
            break;
          }
        }
        else
        {
          other = findActorAt(actor);
          if (other != null)
          {
            // Held is set before the anim is chosen. Grip is copied from the picked actor after
            // key 34 is queued. Bit 256 marks the picked actor as held.
            actor.held = other;
            if (other.holdType == 2) {
              actor.action = 28;
            } else {
              actor.action = 24;
            }
            actionQueue.setEntryKey(34, actor);
            actor.holdType = actor.held.holdType;
            actor.held.flags |= 256;
            advanceScript(true, actor);
          }
          else if (hasActorAhead(actor))
          {
            if (actor.facing != 0) {
              // 655360 is 10 << 16 and 163840 is 2.5 << 16. The second component always has the
              // opposite sign to the first.
              setVelocity(actor, -655360, 163840);
            } else {
              setVelocity(actor, 655360, -163840);
            }
            actor.action = 38;
            actionQueue.setEntryKey(7, actor);
            advanceScript(true, actor);
          }
          else if ((actor.flags & 0x1) != 0)
          {
            // Flags bit 0 selects anim 4 or 3 under the same key 3. stepFlagged flips this bit
            // when an action ends, so repeated attacks alternate.
            actor.action = 4;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
          else
          {
            actor.action = 3;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
        }
      }
      else if ((actor.input & 0x20) != 0)
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        // Nothing is held and an actor is ahead, so anim 41 is used. While gripping with grip 2,
        // bit 0x20 only stops the actor.
        if ((actor.held == null) && (hasActorAhead(actor)))
        {
          actor.action = 41;
          actionQueue.setEntryKey(4, actor);
          advanceScript(true, actor);
        }
        else if (actor.holdType != 2)
        {
          actor.action = 5;
          actionQueue.setEntryKey(4, actor);
          advanceScript(true, actor);
        }
      }
      else if (((actor.input & 0x400) != 0) && (actor.holdType != 2))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        if (actor.held != null)
        {
          // The held actor gets its throw state before held is cleared: holdFrames 6 for grip 3,
          // else 0. Its X speed of 262144 (4 << 16) takes the thrower's facing sign. The
          // acceleration is -6 << 16, 8 << 16. Grip -1 marks empty hands.
          actor.held.events = 0;
          if (actor.holdType == 3) {
            actor.held.state = 6;
          } else {
            actor.held.state = 0;
          }
          if (actor.facing != 0) {
            setVelocityXOnly(actor.held, -262144);
          } else {
            setVelocityXOnly(actor.held, 262144);
          }
          setAccel(actor.held, -393216, 524288);
          actionQueue.setEntryKey(43, actor.held);
          actor.held = null;
          actor.holdType = -1;
        }
        // Anim 35 and key 5 run even when nothing was held.
        actor.action = 35;
        actionQueue.setEntryKey(5, actor);
        advanceScript(true, actor);
      }
      else if (((actor.input & 0x800) != 0) && (actor.holdType != 2))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        actor.action = 9;
        actionQueue.setEntryKey(6, actor);
        advanceScript(true, actor);
      }
      else if (((actor.input & 0x40) != 0) && (actor.held == null))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        actor.action = 40;
        actionQueue.setEntryKey(8, actor);
        advanceScript(true, actor);
      }
      else if ((actor.input & 0x1000) != 0)
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        if (actor.holdType == 1)
        {
          actor.action = 27;
          actionQueue.setEntryKey(35, actor);
          advanceScript(true, actor);
        }
        else if (actor.held == null)
        {
          actor.action = 42;
          actionQueue.setEntryKey(8, actor);
          advanceScript(true, actor);
        }
      }
      else if (((actor.input & 0x80) != 0) && (actor.holdType != 2))
      {
        // Only column 3 takes the facing sign; columns 2 and 4 do not. stepX and stepY run at
        // once, so the jump moves on its first tick.
        if (actor.facing != 0) {
          setMotion(actor, -moveSpeeds[actor.kind][3], moveSpeeds[actor.kind][2], 0, 0, moveSpeeds[actor.kind][4], 0);
        } else {
          setMotion(actor, moveSpeeds[actor.kind][3], moveSpeeds[actor.kind][2], 0, 0, moveSpeeds[actor.kind][4], 0);
        }
        actor.action = 6;
        actionQueue.setEntryKey(9, actor);
        advanceScript(true, actor);
        stepX(actor);
        stepY(actor);
      }
      break;
    // Kind 1 has no swap and no actor-ahead dash. Actions 0x20, 0x800 and 0x80 are refused while
    // grip is 2, and 0x1000 runs only with grip 1.
    case 1: 
      if ((actor.input & 0x10) != 0)
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        if (actor.held != null)
        {
          switch (actor.holdType)
          {
          case 0: 
            actor.action = 25;
            actionQueue.setEntryKey(35, actor);
            advanceScript(true, actor);
            break;
          case 1: 
            actor.action = 26;
            actionQueue.setEntryKey(35, actor);
            advanceScript(true, actor);
            break;
          case 2: 
            actor.action = 29;
            actionQueue.setEntryKey(35, actor);
            advanceScript(true, actor);
            break;
          case 3: 
            actor.action = 33;
            actionQueue.setEntryKey(35, actor);
            advanceScript(true, actor);
            if ((mode == 0) && (gameState.key != 93)) {
              playTrack(4, false);
            }
            break;
          }
        }
        else
        {
          other = findActorAt(actor);
          if (other != null)
          {
            actor.held = other;
            if (other.holdType == 2) {
              actor.action = 28;
            } else {
              actor.action = 24;
            }
            actionQueue.setEntryKey(34, actor);
            actor.holdType = actor.held.holdType;
            actor.held.flags |= 256;
            advanceScript(true, actor);
          }
          else if ((actor.flags & 0x1) != 0)
          {
            actor.action = 4;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
          else
          {
            actor.action = 3;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
        }
      }
      else if (((actor.input & 0x20) != 0) && (actor.holdType != 2))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        actor.action = 5;
        actionQueue.setEntryKey(4, actor);
        advanceScript(true, actor);
      }
      else if (((actor.input & 0x800) != 0) && (actor.holdType != 2))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        actor.action = 9;
        actionQueue.setEntryKey(6, actor);
        advanceScript(true, actor);
      }
      else if (((actor.input & 0x1000) != 0) && (actor.holdType == 1))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        actor.action = 27;
        actionQueue.setEntryKey(35, actor);
        advanceScript(true, actor);
      }
      else if (((actor.input & 0x80) != 0) && (actor.holdType != 2))
      {
        if (actor.facing != 0) {
          setMotion(actor, -moveSpeeds[actor.kind][3], moveSpeeds[actor.kind][2], 0, 0, moveSpeeds[actor.kind][4], 0);
        } else {
          setMotion(actor, moveSpeeds[actor.kind][3], moveSpeeds[actor.kind][2], 0, 0, moveSpeeds[actor.kind][4], 0);
        }
        actor.action = 6;
        actionQueue.setEntryKey(9, actor);
        advanceScript(true, actor);
        stepX(actor);
        stepY(actor);
      }
      else if ((actor.input & 0x2) != 0)
      {
        actor.facing = 0;
        setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
        stepX(actor);
      }
      else if ((actor.input & 0x1) != 0)
      {
        actor.facing = 1;
        setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
        stepX(actor);
      }
      else if ((actor.input & 0x4) != 0)
      {
        setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
        stepZ(actor);
      }
      else if ((actor.input & 0x8) != 0)
      {
        setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
        stepZ(actor);
      }
      else
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        if (actor.holdType == 2) {
          actor.action = 31;
        } else if (actor.held != null) {
          actor.action = 30;
        } else {
          actor.action = 0;
        }
        actionQueue.setEntryKey(1, actor);
        advanceScript(true, actor);
      }
      break;
    // Kinds 2, 4 and 5 pick up with anim 28 and throw with 29 whatever the grip. Their 0x20, 0x800
    // and 0x1000 actions need empty hands.
    case 2: 
    case 4: 
    case 5: 
      if ((actor.input & 0x10) != 0)
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        if (actor.held != null)
        {
          actor.action = 29;
          actionQueue.setEntryKey(35, actor);
          advanceScript(true, actor);
        }
        else
        {
          other = findActorAt(actor);
          if (other != null)
          {
            actor.held = other;
            actor.action = 28;
            actionQueue.setEntryKey(34, actor);
            actor.holdType = actor.held.holdType;
            actor.held.flags |= 256;
            advanceScript(true, actor);
          }
          else if ((actor.flags & 0x1) != 0)
          {
            actor.action = 4;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
          else
          {
            actor.action = 3;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
        }
      }
      else if (((actor.input & 0x20) != 0) && (actor.held == null))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        actor.action = 5;
        actionQueue.setEntryKey(4, actor);
        advanceScript(true, actor);
      }
      else if (((actor.input & 0x800) != 0) && (actor.held == null))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        actor.action = 9;
        actionQueue.setEntryKey(6, actor);
        advanceScript(true, actor);
      }
      else if (((actor.input & 0x1000) != 0) && (actor.held == null))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        // Only kind 4 adds the 10 << 16 dash and key 29 to anim 34. Kinds 2 and 5 queue key 8.
        if (actor.kind == 4)
        {
          actor.action = 34;
          if (actor.facing != 0) {
            setVelocity(actor, -655360, 163840);
          } else {
            setVelocity(actor, 655360, -163840);
          }
          actionQueue.setEntryKey(29, actor);
          advanceScript(true, actor);
        }
        else
        {
          actor.action = 34;
          actionQueue.setEntryKey(8, actor);
          advanceScript(true, actor);
        }
      }
      else if (((actor.input & 0x40) != 0) && (actor.held == null) && (isPlayerAhead(actor)))
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        if (actor.kind == 2)
        {
          addPending(35, 30, actor);
          addPending(21, 17, playerSprite);
          actor.flags &= 0xFFFFFFE3;
          actor.stateTimer = 0;
          playerSprite.flags &= 0xFFFFFFE3;
          playerSprite.flags |= 1024;
          playerSprite.stateTimer = 0;
          actor.attached = playerSprite;
          // Kind 2 places the player 14 units to its facing side with posZ one above its own. It
          // then launches the player back across it. For example, facing 1 puts the player at posX
          // - 14 with facing 0 and +10 << 16 X speed. -1441792 is -22 << 16 and 524288 is 8 << 16.
          if (actor.facing != 0)
          {
            setX(actor.attached, actor.posX - 14);
            setY(actor.attached, actor.posY);
            setZFixed(actor.attached, actor.zFixed + 1);
            playerSprite.facing = 0;
            setMotionDefault(actor.attached, 655360, -1441792, 0, 0, 524288);
          }
          else
          {
            setX(actor.attached, actor.posX + 14);
            setY(actor.attached, actor.posY);
            setZFixed(actor.attached, actor.zFixed + 1);
            playerSprite.facing = 1;
            setMotionDefault(actor.attached, -655360, -1441792, 0, 0, 524288);
          }
          // Clears event bit 0x8 on the grabbing actor.
          actor.events &= 0xFFFFFFF7;
        }
        else if (actor.kind == 4)
        {
          addPending(35, 31, actor);
          addPending(22, 18, playerSprite);
          actor.flags &= 0xFFFFFFE3;
          actor.stateTimer = 0;
          playerSprite.flags &= 0xFFFFFFE3;
          playerSprite.flags |= 1024;
          playerSprite.stateTimer = 0;
          actor.attached = playerSprite;
          // Kind 4 holds the player 18 units to the side and 15 lower in posY, with no launch.
          if (actor.facing != 0)
          {
            setX(actor.attached, actor.posX - 18);
            setY(actor.attached, actor.posY - 15);
            setZFixed(actor.attached, actor.zFixed + 1);
            playerSprite.facing = 0;
          }
          else
          {
            setX(actor.attached, actor.posX + 18);
            setY(actor.attached, actor.posY - 15);
            setZFixed(actor.attached, actor.zFixed + 1);
            playerSprite.facing = 1;
          }
          actor.events &= 0xFFFFFFF7;
        }
      }
      else if ((actor.input & 0x2) != 0)
      {
        actor.facing = 0;
        setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
        stepX(actor);
      }
      else if ((actor.input & 0x1) != 0)
      {
        actor.facing = 1;
        setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
        stepX(actor);
      }
      else if ((actor.input & 0x4) != 0)
      {
        setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
        stepZ(actor);
      }
      else if ((actor.input & 0x8) != 0)
      {
        setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
        stepZ(actor);
      }
      else
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        // Kinds 2, 4 and 5 show anim 31 whenever holding, never 30.
        if (actor.held == null) {
          actor.action = 0;
        } else {
          actor.action = 31;
        }
        actionQueue.setEntryKey(1, actor);
        advanceScript(true, actor);
      }
      break;
    // Kind 3 throws with anim 33 and track 4 for any grip. Its other actions check neither grip
    // nor hands.
    case 3: 
      if ((actor.input & 0x10) != 0)
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        if (actor.held != null)
        {
          actor.action = 33;
          actionQueue.setEntryKey(35, actor);
          advanceScript(true, actor);
          if ((mode == 0) && (gameState.key != 93)) {
            playTrack(4, false);
          }
        }
        else
        {
          other = findActorAt(actor);
          if (other != null)
          {
            actor.held = other;
            actor.action = 24;
            actionQueue.setEntryKey(34, actor);
            actor.holdType = actor.held.holdType;
            actor.held.flags |= 256;
            advanceScript(true, actor);
          }
          else if ((actor.flags & 0x1) != 0)
          {
            actor.action = 4;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
          else
          {
            actor.action = 3;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
        }
      }
      else if ((actor.input & 0x20) != 0)
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        actor.action = 5;
        actionQueue.setEntryKey(4, actor);
        advanceScript(true, actor);
      }
      else if ((actor.input & 0x800) != 0)
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        actor.action = 9;
        actionQueue.setEntryKey(6, actor);
        advanceScript(true, actor);
      }
      else if ((actor.input & 0x2) != 0)
      {
        actor.facing = 0;
        setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
        stepX(actor);
      }
      else if ((actor.input & 0x1) != 0)
      {
        actor.facing = 1;
        setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
        stepX(actor);
      }
      else if ((actor.input & 0x4) != 0)
      {
        setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
        stepZ(actor);
      }
      else if ((actor.input & 0x8) != 0)
      {
        setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
        stepZ(actor);
      }
      else
      {
        setVelocityXOnly(actor, 0);
        setVelocityZOnly(actor, 0);
        if (actor.held != null) {
          actor.action = 30;
        } else {
          actor.action = 0;
        }
        actionQueue.setEntryKey(1, actor);
        advanceScript(true, actor);
      }
      break;
    }
    steerActor(actor);
    updateActorSprite(2, actor);
    tickActor(actor);
    // Always 0, whatever branch ran.
    return 0;
  }

  /* Waits for the current action to end, then chains into an attack if one was requested meanwhile. */
  private static int stepFlagged(CacheEntry actor)
  {
    advanceScript(true, actor);
    if (actor.bucket == 2) {
      steerSprite(actor);
    }
    if ((actor.events & 0x1) != 0)
    {
      // Flipping bit 0 here means a chained attack uses the other of anims 3 and 4.
      actor.flags ^= 0x1;
      // PrevInput bit 0 records an attack pressed while the previous action ran. It is acted on
      // only at the end event and is cleared there on every path.
      if ((actor.prevInput & 0x1) != 0)
      {
        // Only kind 0 can turn the chained attack into a dash. It uses 8 << 16 and 2 << 16, slower
        // than the 10 << 16 dash in stepMovement.
        switch (actor.kind)
        {
        case 0: 
          if (hasActorAhead(actor))
          {
            if (actor.facing != 0) {
              setVelocity(actor, -524288, 131072);
            } else {
              setVelocity(actor, 524288, -131072);
            }
            actor.action = 38;
            actionQueue.setEntryKey(7, actor);
            advanceScript(true, actor);
          }
          else if ((actor.flags & 0x1) != 0)
          {
            actor.action = 4;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
          else
          {
            actor.action = 3;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
          break;
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
          if ((actor.flags & 0x1) != 0)
          {
            actor.action = 4;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
          else
          {
            actor.action = 3;
            actionQueue.setEntryKey(3, actor);
            advanceScript(true, actor);
          }
          break;
        }
      }
      else
      {
        actor.action = 0;
        actionQueue.setEntryKey(1, actor);
        advanceScript(true, actor);
        // FinishAction is called only when no attack is chained.
        beginFall(actor);
      }
      actor.prevInput &= 0xFFFFFFFE;
    }
    // The press is recorded after the end check. A press on the same tick the action ends is not
    // chained by this call and stays in prevInput.
    if ((actor.input & 0x10) != 0) {
      actor.prevInput |= 0x1;
    }
    updateActorSprite(2, actor);
    tickActor(actor);
    queueAttacker(actor);
    return 0;
  }

  /**
   * Waits for end event 0x1, then returns to idle with the same anim choice as stepMovement: 31
   * for grip 2, 30 when holding, else 0.
   */
  private static int stepIdle(CacheEntry actor)
  {
    advanceScript(true, actor);
    if (actor.bucket == 2) {
      steerSprite(actor);
    }
    if ((actor.events & 0x1) != 0)
    {
      if (actor.holdType == 2) {
        actor.action = 31;
      } else if (actor.held != null) {
        actor.action = 30;
      } else {
        actor.action = 0;
      }
      actionQueue.setEntryKey(1, actor);
      advanceScript(true, actor);
      beginFall(actor);
    }
    updateActorSprite(2, actor);
    tickActor(actor);
    queueAttacker(actor);
    return 0;
  }

  /* Releases the held actor when the release event fires, placing it relative to the holder. */
  private static int stepHeld(CacheEntry actor)
  {
    CacheEntry released = actor.held;
    advanceScript(true, actor);
    stepX(actor);
    if (actor.bucket == 2) {
      steerSprite(actor);
    }
    int heightOffset;
    int offsetX;
    int offsetY;
    if ((actor.events & 0x10) != 0)
    {
      // Event 0x10 expects held to be non-null and grip to be at least 0, because grip indexes
      // yOffsets and animData. Grip 3 matches no case but still gets the placement below.
      switch (actor.holdType)
      {
      case 0: 
      case 1: 
        if (actor.facing != 0) {
          setVelocityX(actor.held, -12);
        } else {
          setVelocityX(actor.held, 12);
        }
        // For example, restY 40 with yOffsets[grip] 10 gives holdFrames 30.
        released.state = (released.restY - yOffsets[actor.holdType]);
        actionQueue.setEntryKey(42, actor.held);
        break;
      case 2: 
        if (actor.facing != 0) {
          setVelocityX(actor.held, -8);
        } else {
          setVelocityX(actor.held, 8);
        }
        // Grip 2 is pushed at -8 << 16, 5 << 16 and stepped on the same tick.
        setAccel(actor.held, -524288, 327680);
        stepX(actor.held);
        stepY(actor.held);
        released.state = 0;
        released.param = 0;
        actionQueue.setEntryKey(44, actor.held);
      }
      // Bit 512 marks an actor released by the player.
      if (actor == playerSprite) {
        released.flags |= 512;
      }
      released.action = 0;
      // With animIndex at least 0, the released actor takes the holder's facing and a position
      // from animData. With a negative animIndex, its position stands.
      if (actor.animIndex >= 0)
      {
        heightOffset = animData[actor.kind][actor.holdType][actor.animIndex][0];
        offsetX = animData[actor.kind][actor.holdType][actor.animIndex][1];
        offsetY = animData[actor.kind][actor.holdType][actor.animIndex][2];
        actor.held.facing = actor.facing;
        if (actor.facing != 0) {
          setX(actor.held, actor.posX - offsetX);
        } else {
          setX(actor.held, actor.posX + offsetX);
        }
        setY(actor.held, actor.posY + offsetY);
        setZFixed(actor.held, actor.zFixed - heightOffset);
      }
      // Held is cleared before the end check, so a release and an end on the same tick give anim
      // 0.
      actor.held = null;
      actor.holdType = -1;
    }
    if ((actor.events & 0x1) != 0)
    {
      setVelocityXOnly(actor, 0);
      if (actor.held != null) {
        actor.action = 30;
      } else {
        actor.action = 0;
      }
      actionQueue.setEntryKey(1, actor);
      advanceScript(true, actor);
      beginFall(actor);
    }
    updateActorSprite(2, actor);
    tickActor(actor);
    queueAttacker(actor);
    return 0;
  }

  /**
   * Unlike the other step routines, this one never calls finishAction or steerSprite. A timer of 0
   * resets waitStep. Input 0x10 starts an attack and 0x400 returns to idle; input 0 skips both.
   */
  private static int stepStatic(CacheEntry actor)
  {
    advanceScript(true, actor);
    stepX(actor);
    if (actor.timer == 0) {
      actor.waitStep = 0;
    }
    if ((actor.events & 0x1) != 0)
    {
      actor.action = 0;
      actionQueue.setEntryKey(1, actor);
      advanceScript(true, actor);
    }
    if (actor.input != 0) {
      if ((actor.input & 0x10) != 0)
      {
        // Flags bit 0 picks anim 4 or 3 as in stepMovement, but it is never flipped here.
        if ((actor.flags & 0x1) != 0)
        {
          actor.action = 4;
          actionQueue.setEntryKey(3, actor);
          advanceScript(true, actor);
        }
        else
        {
          actor.action = 3;
          actionQueue.setEntryKey(3, actor);
          advanceScript(true, actor);
        }
      }
      else if ((actor.input & 0x400) != 0)
      {
        actor.action = 0;
        actionQueue.setEntryKey(1, actor);
        advanceScript(true, actor);
      }
    }
    steerActor(actor);
    updateActorSprite(2, actor);
    tickActor(actor);
    return 0;
  }
    /**
     * Per-state actor handlers. Each advances the actor's script first; on a state change it sets a
     * new entry key and advances again, so the new entry is already stepped within the same tick.
     * Handlers return 0, except handleFinish and tickHitEffect, which return 2 once their script ends.
     */

    // Reacts to directional input and attack buttons while standing or walking.
    private static int handleSteer(CacheEntry actor) {
        advanceScript(true, actor);
        if (actor.bucket == 2) {
            steerSprite(actor);
        }
        // The finished-script check comes before input, so a direction pressed in the same tick
        // overrides the state 0 or 30 chosen here.
        if ((actor.events & 1) != 0) {
            if (actor.held == null) {
                actor.action = 0;
            } else {
                actor.action = 30;
            }
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
        }
        // Inputs are tested in fixed priority: 2, 1, 4, 8, 2048, then the two attacks, which need
        // variant 0 and nothing held.
        if ((actor.input & 2) != 0) {
            // Pressing 2 while facing 1 with 0x8000 set only turns around: the actor returns to
            // state 0 or 30 and does not move this tick. Facing is set below, so the same input
            // walks on the next tick. The branch for input 1 mirrors this.
            if ((actor.input & 0x8000) != 0 && actor.facing != 0) {
                if (actor.held == null) {
                    actor.action = 0;
                } else {
                    actor.action = 30;
                }
                actionQueue.setEntryKey(1, actor);
                advanceScript(true, actor);
            } else {
                // Input 2 moves at +speed and sets facing 0; input 1 uses -speed and sets facing
                // 1.
                setVelocityXOnly(actor, moveSpeeds[actor.kind][0]);
                actor.action = 1;
                actionQueue.setEntryKey(2, actor);
                advanceScript(true, actor);
                stepX(actor);
            }
            actor.facing = 0;
        } else if ((actor.input & 1) != 0) {
            if ((actor.input & 0x4000) != 0 && actor.facing != 1) {
                if (actor.held == null) {
                    actor.action = 0;
                } else {
                    actor.action = 30;
                }
                actionQueue.setEntryKey(1, actor);
                advanceScript(true, actor);
            } else {
                setVelocityXOnly(actor, -moveSpeeds[actor.kind][0]);
                actor.action = 1;
                actionQueue.setEntryKey(2, actor);
                advanceScript(true, actor);
                stepX(actor);
            }
            actor.facing = 1;
        } else if ((actor.input & 4) != 0) {
            setVelocityZOnly(actor, moveSpeeds[actor.kind][1]);
            actor.action = 1;
            actionQueue.setEntryKey(2, actor);
            advanceScript(true, actor);
            stepZ(actor);
        } else if ((actor.input & 8) != 0) {
            setVelocityZOnly(actor, -moveSpeeds[actor.kind][1]);
            actor.action = 1;
            actionQueue.setEntryKey(2, actor);
            advanceScript(true, actor);
            stepZ(actor);
        } else if ((actor.input & 2048) != 0) {
            if (actor.held == null) {
                actor.action = 0;
            } else {
                actor.action = 30;
            }
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
        } else if (actor.kind == 0 && actor.held == null) {
            if ((actor.input & 16) != 0) {
                if (actor.facing != 0) {
                    // 163840 is 2.5 << 16 and -10 << 16 is -655360; both signs follow facing so
                    // the attack mirrors.
                    setVelocity(actor, -10 << 16, 163840);
                } else {
                    setVelocity(actor, 10 << 16, -163840);
                }
                // Sound plays only in mode 0 and while gameState's animId is not 93.
                if (mode == 0 && gameState.key != 93) {
                    playTrack(2, false);
                }
                actor.action = 39;
                actionQueue.setEntryKey(7, actor);
                advanceScript(true, actor);
            } else if ((actor.input & 32) != 0) {
                if (actor.facing != 0) {
                    setMotionDefault(actor, -10 << 16, -32 << 16, 0, 163840, 1703936);
                } else {
                    setMotionDefault(actor, 10 << 16, -32 << 16, 0, -163840, 1703936);
                }
                if (mode == 0 && gameState.key != 93) {
                    playTrack(2, false);
                }
                actor.action = 43;
                actionQueue.setEntryKey(23, actor);
                advanceScript(true, actor);
            }
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        return 0;
    }

    private static int handleSkid(CacheEntry actor) {
        int moved = 0;
        advanceScript(true, actor);
        if (actor.bucket == 2) {
            steerSprite(actor);
        }
        if ((actor.input & 32) != 0) {
            actor.action = 8;
            actionQueue.setEntryKey(10, actor);
            advanceScript(true, actor);
            moved = 1;
        } else if ((actor.input & 8192) != 0 && actor.kind == 0 && actor.held == null) {
            actor.action = 50;
            actionQueue.setEntryKey(28, actor);
            advanceScript(true, actor);
            moved = 1;
            setAccel(actor, actor.posX - (16 << 16), 393216);
        }
        stepX(actor);
        stepY(actor);
        if (isOnGround(actor)) {
            snapToGround(actor);
            if (actor.facing != 0) {
                // 524288 is 8 << 16, signed by facing.
                actor.accX = 524288;
            } else {
                actor.accX = -524288;
            }
            setVelocityYOnly(actor, 0);
            actor.action = 7;
            actionQueue.setEntryKey(11, actor);
            advanceScript(true, actor);
            moved = 0;
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        // moved is cleared on landing, so queueAttacker runs only when this tick left through state
        // 8 or 50 without touching ground.
        if (moved != 0) {
            queueAttacker(actor);
        }
        return 0;
    }

    private static int handleSpin(CacheEntry actor) {
        advanceScript(true, actor);
        stepX(actor);
        if (actor.velX == 0) {
            actor.accX = 0;
        }
        // Bits 4 and 8 must both be set; then bit 16 is raised and the boss or the ball, chosen by
        // kind, gets request bit 1.
        if ((actor.flags & 4) != 0 && (actor.flags & 8) != 0) {
            actor.flags |= 16;
            if (actor.bucket == 0) {
                bossActor.controlFlags |= 1;
            } else {
                controller.controlFlags |= 1;
            }
        }
        // A variant 0 actor at zero health goes to state 34 before the finished-script check can
        // return it to play.
        if (actor.kind == 0 && actor.health == 0) {
            actor.action = 34;
            actionQueue.setEntryKey(32, actor);
            advanceScript(true, actor);
        } else if ((actor.events & 1) != 0) {
            if ((actor.flags & 4) != 0 && (actor.flags & 8) != 0) {
                actor.action = 12;
                actionQueue.setEntryKey(13, actor);
                advanceScript(true, actor);
                // 0xc clears bits 4 and 8, which the check above needs together.
                actor.flags &= ~0xc;
                actor.stateTimer = 0;
            } else {
                actor.action = 0;
                actionQueue.setEntryKey(1, actor);
                advanceScript(true, actor);
            }
        }
        clampHorizontal(actor);
        updateActorSprite(2, actor);
        tickActor(actor);
        // timer falls by one every tick, including the tick it is reset, so it leaves the switch
        // to state 12 at -1.
        actor.stateTimer--;
        return 0;
    }

    private static int handleCrash(CacheEntry actor) {
        advanceScript(true, actor);
        // Bit 16 is raised on every tick of this state and cleared only when the script finishes
        // with health left.
        actor.flags |= 16;
        if (actor.bucket == 0) {
            bossActor.controlFlags |= 1;
        } else {
            controller.controlFlags |= 1;
        }
        stepX(actor);
        if (actor.velX == 0) {
            actor.accX = 0;
        }
        if (actor.kind == 0 && actor.health == 0) {
            actor.action = 34;
            actionQueue.setEntryKey(32, actor);
            advanceScript(true, actor);
        } else if ((actor.events & 1) != 0) {
            actor.flags &= ~0x10;
            actor.action = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
        }
        clampHorizontal(actor);
        updateActorSprite(2, actor);
        tickActor(actor);
        return 0;
    }

    private static int handleCollision(CacheEntry actor) {
        advanceScript(true, actor);
        actor.flags |= 2048;
        stepXY(actor);
        if ((actor.flags & 64) != 0) {
            // A wall hit reverses a quarter of horizontal speed: velX of 8 << 16 becomes -(2 <<
            // 16). On negative speeds >> 2 rounds toward negative infinity.
            setVelocityXOnly(actor, -(actor.velX >> 2));
            setAccel(actor, -393216, 1048576);
            actor.action = 16;
            actionQueue.setEntryKey(15, actor);
            advanceScript(true, actor);
            // && binds tighter than ||: this fires for the player at any health, and for others
            // only with ability bit 16 and zero health.
            if (actor == playerSprite || (actor.stateFlags & 16) != 0 && actor.health == 0) {
                ensureSetting(500);
            }
        }
        // This check runs even after the wall branch in the same tick, so a ground contact then
        // quarters velX a second time and leaves the state unchanged.
        if (isOnGround(actor)) {
            tileTypeAt(actor);
            snapToGround(actor);
            setVelocityXOnly(actor, actor.velX >> 2);
            setAccel(actor, -131072, 131072);
            actionQueue.setEntryKey(15, actor);
            advanceScript(true, actor);
            if (actor == playerSprite || (actor.stateFlags & 16) != 0 && actor.health == 0) {
                ensureSetting(500);
            }
        }
        queueAttacker(actor);
        tickActor(actor);
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleHit(CacheEntry actor) {
        advanceScript(true, actor);
        actor.flags |= 2048;
        stepX(actor);
        stepY(actor);
        if ((actor.flags & 64) != 0) {
            setVelocityXOnly(actor, -(actor.velX >> 2));
            setAccel(actor, -393216, 1048576);
            actor.action = 16;
            actionQueue.setEntryKey(15, actor);
            advanceScript(true, actor);
            if (actor == playerSprite || (actor.stateFlags & 16) != 0 && actor.health == 0) {
                ensureSetting(500);
            }
        }
        if (isOnGround(actor)) {
            tileTypeAt(actor);
            snapToGround(actor);
            setVelocityXOnly(actor, 0);
            setVelocityYOnly(actor, 0);
            // An actor that hit the wall on the way (state 16) lands in 17; any other landing goes
            // to 14.
            if (actor.action == 16) {
                actor.action = 17;
            } else {
                actor.action = 14;
            }
            actionQueue.setEntryKey(19, actor);
            advanceScript(true, actor);
            if (actor == playerSprite || (actor.stateFlags & 16) != 0 && actor.health == 0) {
                ensureSetting(500);
            }
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleIdle(CacheEntry actor) {
        advanceScript(true, actor);
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleRecover(CacheEntry actor) {
        advanceScript(true, actor);
        actor.flags |= 2048;
        // Movement and wall or ground handling happen only while the script reports event bit 16.
        if ((actor.events & 16) != 0) {
            stepXY(actor);
            if ((actor.flags & 64) != 0) {
                setVelocityXOnly(actor, -(actor.velX >> 2));
                setAccel(actor, -393216, 1048576);
                actor.action = 16;
                actionQueue.setEntryKey(15, actor);
                advanceScript(true, actor);
            }
            if (isOnGround(actor)) {
                tileTypeAt(actor);
                snapToGround(actor);
                setVelocityXOnly(actor, actor.velX >> 2);
                setAccel(actor, -131072, 131072);
                actor.action = 14;
                actionQueue.setEntryKey(15, actor);
                advanceScript(true, actor);
            }
        }
        queueAttacker(actor);
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleJump(CacheEntry actor) {
        actor.flags |= 2048;
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            actor.action = 13;
            actionQueue.setEntryKey(14, actor);
            advanceScript(true, actor);
            if (actor.facing != 0) {
                // 655360 is 10 << 16, 1572864 is 24 << 16 and 983040 is 15 << 16.
                setMotionDefault(actor, 655360, -1572864, 0, 0, 983040);
            } else {
                setMotionDefault(actor, -655360, -1572864, 0, 0, 983040);
            }
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleLanding(CacheEntry actor) {
        advanceScript(true, actor);
        stepX(actor);
        // Velocity against the walking direction of the current facing, as set in handleSteer, is
        // zeroed; velocity along it is kept.
        if (actor.facing != 0) {
            if (actor.velX > 0) {
                setVelocityXOnly(actor, 0);
            }
        } else if (actor.velX < 0) {
            setVelocityXOnly(actor, 0);
        }
        if ((actor.events & 1) != 0) {
            actor.action = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            beginFall(actor);
        }
        clampHorizontal(actor);
        updateActorSprite(2, actor);
        tickActor(actor);
        queueAttacker(actor);
        return 0;
    }

    private static int handleSlide(CacheEntry actor) {
        advanceScript(true, actor);
        if ((actor.events & 16) != 0) {
            stepX(actor);
            if (actor.facing != 0) {
                if (actor.velX > 0) {
                    setVelocityXOnly(actor, 0);
                }
            } else if (actor.velX < 0) {
                setVelocityXOnly(actor, 0);
            }
        }
        if ((actor.events & 1) != 0) {
            actor.action = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
        }
        clampHorizontal(actor);
        updateActorSprite(2, actor);
        tickActor(actor);
        queueAttacker(actor);
        return 0;
    }

    private static int handleBounce(CacheEntry actor) {
        advanceScript(true, actor);
        stepXY(actor);
        if (isOnGround(actor)) {
            snapToGround(actor);
            if (actor.facing != 0) {
                actor.accX = 524288;
            } else {
                actor.accX = -524288;
            }
            setVelocityYOnly(actor, 0);
            actor.action = 7;
            actionQueue.setEntryKey(11, actor);
            advanceScript(true, actor);
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        queueAttacker(actor);
        return 0;
    }

    private static int handleStop(CacheEntry actor) {
        advanceScript(true, actor);
        stepX(actor);
        if (actor.facing != 0) {
            if (actor.velX > 0) {
                setVelocityXOnly(actor, 0);
            }
        } else if (actor.velX < 0) {
            setVelocityXOnly(actor, 0);
        }
        if ((actor.events & 1) != 0) {
            setVelocityXOnly(actor, 0);
            if (actor.held == null) {
                actor.action = 0;
            } else {
                actor.action = 30;
            }
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            beginFall(actor);
        }
        tileTypeAt(actor);
        // Health is checked after the finished-script branch, so zero health overrides the return
        // to state 0 or 30 in the same tick; a held actor is passed to retain first.
        if (actor.health == 0) {
            if (actor.held != null) {
                actionQueue.retain(actor.held);
            }
            if (actor.kind == 0) {
                setVelocityXOnly(actor, 0);
                setVelocityYOnly(actor, 0);
                actor.action = 34;
                actionQueue.setEntryKey(32, actor);
                advanceScript(true, actor);
            } else {
                setVelocityXOnly(actor, 0);
                setVelocityYOnly(actor, 0);
                actor.action = 14;
                actionQueue.setEntryKey(19, actor);
                advanceScript(true, actor);
            }
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        return 0;
    }

    // Releases any held actor; returns 2 once a defeated non-player actor has finished its animation.
    private static int handleFinish(CacheEntry actor) {
        advanceScript(true, actor);
        if (actor.held != null) {
            setPosition(actor.held, actor.posX, actor.posY, actor.posZ);
            // grabType 2 throws the held actor with state 0 and key 44; other types drop it with
            // key 43 and a grab timer of 6 for type 3, 0 otherwise.
            if (actor.holdType == 2) {
                if (actor.facing != 0) {
                    setVelocityX(actor.held, -6);
                } else {
                    setVelocityX(actor.held, 6);
                }
                setAccel(actor.held, -458752, 237568);
                actor.held.state = 0;
                actor.held.param = 0;
                actionQueue.setEntryKey(44, actor.held);
                actor.held.action = 0;
            } else {
                actor.held.events = 0;
                if (actor.holdType == 3) {
                    actor.held.state = 6;
                } else {
                    actor.held.state = 0;
                }
                if (actor.facing != 0) {
                    setVelocityXOnly(actor.held, -131072);
                } else {
                    setVelocityXOnly(actor.held, 131072);
                }
                setAccel(actor.held, -262144, 262144);
                actionQueue.setEntryKey(43, actor.held);
            }
            // grabType -1 marks that nothing is held.
            actor.held = null;
            actor.holdType = -1;
        }
        if (actor.health > 0) {
            if ((actor.events & 1) != 0) {
                if (actor.action == 14) {
                    actor.action = 15;
                } else {
                    actor.action = 18;
                }
                actionQueue.setEntryKey(20, actor);
                advanceScript(true, actor);
            }
        } else if (actor.kind != 0) {
            // Event bit 32 is set on every tick a defeated non-player actor spends here.
            actor.events |= 32;
            if ((actor.events & 1) != 0) {
                if ((killGoalFlags & 1) != 0) {
                    // killsLeft counts down per defeat while killGoalFlags bit 1 is on. At zero or below,
                    // flags bit 1 is set, prepareSave runs only if killGoalFlags bit 32 was on, and both
                    // values reset, so killsLeft never stays negative.
                    killsLeft--;
                    if (killsLeft <= 0) {
                        flags |= 1;
                        if ((killGoalFlags & 32) != 0) {
                            prepareSave();
                        }
                        killsLeft = 0;
                        killGoalFlags = 0;
                    }
                }
                if ((actor.stateFlags & 8) != 0) {
                    runAnimation(actor);
                } else if ((actor.stateFlags & 16) != 0) {
                    playTrack(11, false);
                    gameState.state = 0;
                    stateTable.setEntryKey(65, gameState);
                }
                // The sprite is not updated on the tick this returns 2.
                return 2;
            }
        } else if ((actor.events & 1) != 0) {
            actor.action = 34;
            actionQueue.setEntryKey(32, actor);
            advanceScript(true, actor);
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleReset(CacheEntry actor) {
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            // Reactivation also sets status bit 128 before returning to state 0.
            actor.recoverTimer = 1;
            actor.flags |= 128;
            actor.action = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            beginFall(actor);
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleRoll(CacheEntry actor) {
        advanceScript(true, actor);
        stepXY(actor);
        // Only positive velX is zeroed here, regardless of facing.
        if (actor.velX > 0) {
            setVelocityXOnly(actor, 0);
        }
        if (isOnGround(actor)) {
            snapToGround(actor);
            setVelocityYOnly(actor, 0);
            actor.action = 7;
            actionQueue.setEntryKey(11, actor);
            advanceScript(true, actor);
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        queueAttacker(actor);
        return 0;
    }

    private static int handleDrop(CacheEntry actor) {
        // attached is read before advanceScript and used without a null check, so this state needs
        // an attached partner.
        CacheEntry partner = actor.attached;
        advanceScript(true, actor);
        if ((actor.events & 16) != 0) {
            if (actor.facing != 0) {
                setX(actor.attached, actor.posX - 20);
            } else {
                setX(actor.attached, actor.posX + 20);
            }
        }
        if ((actor.events & 1) != 0) {
            addPending(49, 25, actor);
            addPending(23, 16, actor.attached);
            // 0x1c clears the partner's bits 4, 8 and 16.
            partner.flags &= ~0x1c;
        }
        tickActor(actor);
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleHold(CacheEntry actor) {
        CacheEntry partner = actor.attached;
        advanceScript(true, actor);
        if ((actor.input & 16) != 0) {
            partner.flags &= ~0x1c;
            addPending(47, 26, actor);
            addPending(21, 17, actor.attached);
            if (actor.facing != 0) {
                setX(actor.attached, actor.posX - 20);
            } else {
                setX(actor.attached, actor.posX + 20);
            }
            // The partner is placed using the actor's facing but launched using its own; 1 << 19
            // is 8 << 16.
            if (partner.facing != 0) {
                setMotionDefault(actor.attached, -(10 << 16), -22 << 16, 0, 0, 1 << 19);
            } else {
                setMotionDefault(actor.attached, 10 << 16, -22 << 16, 0, 0, 1 << 19);
            }
        } else if ((actor.input & 32) != 0) {
            // With bits 4 and 8 both set, the partner is launched upward at -32 << 16 and gets bit
            // 16 with 0x400 cleared; otherwise bit 4 is set.
            if ((partner.flags & 4) != 0 && (partner.flags & 8) != 0) {
                addPending(48, 27, actor);
                addPending(13, 14, actor.attached);
                if (actor.facing != 0) {
                    setMotionDefault(actor.attached, -4 << 16, -32 << 16, 0, 0, 3 << 18);
                } else {
                    setMotionDefault(actor.attached, 4 << 16, -32 << 16, 0, 0, 3 << 18);
                }
                partner.flags |= 16;
                partner.flags &= ~0x400;
            } else {
                addPending(48, 27, actor);
                addPending(22, 16, actor.attached);
                partner.flags |= partner.flags + 4 & -5;
                partner.flags |= 4;
            }
            tickActor(actor);
        } else {
            tickActor(actor);
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handlePunch(CacheEntry actor) {
        CacheEntry partner = actor.attached;
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            // lastHealth first holds health before the hit and, after the clamp below, becomes the
            // damage actually taken: health 5 hit for 12 ends at 0 with lastHealth 5.
            partner.lastHealth = partner.health;
            if (actor == playerSprite) {
                score += attackStats[actor.attack][1];
                // Damage is base * multiplier >> 4, because * binds tighter than >>, so a
                // multiplier of 16 leaves the base unchanged: base 20 with 16 gives 20, with 8
                // gives 10. The player reads the odd row 1 + 2*playerCharacter; other attackers read the
                // even row 2*playerCharacter, both at column difficultyLevel.
                partner.health -= attackStats[actor.attack][0] * damageFactors[1 + (playerCharacter << 1)][difficultyLevel] >> 4;
                // Only the player's hit adds score and extends the combo; any other attacker's hit
                // zeroes comboTimer.
                comboHits++;
                comboTimer = 10;
            } else {
                partner.health -= attackStats[actor.attack][0] * damageFactors[playerCharacter << 1][difficultyLevel] >> 4;
                comboTimer = 0;
            }
            if (partner.health < 0) {
                partner.health = 0;
            }
            partner.lastHealth -= partner.health;
            setVelocityXOnly(actor, 0);
            actor.action = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            // Facing flips after each completed punch.
            actor.facing ^= 1;
            // Clearing 0x400 and attached ends the pairing.
            partner.flags &= ~0x400;
            actor.attached = null;
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleThrow(CacheEntry actor) {
        CacheEntry partner = actor.attached;
        // advanceScript runs only after this check, so event bit 16 here is the one left by the
        // previous tick's advance, unlike the other handlers.
        if ((actor.events & 16) != 0) {
            // insert can return null; the spawn is then skipped but the damage below still
            // applies.
            CacheEntry spawned = actionQueue.insert(38, 5);
            if (spawned != null) {
                spawned.delay = 0;
                spawned.action = 0;
                if (actor.facing != 0) {
                    spawned.posX = actor.posX - 12;
                } else {
                    spawned.posX = actor.posX + 12;
                }
                spawned.posY = actor.posY - 18;
                spawned.posZ = actor.posZ;
                // The fixed-point position is rebuilt from the pixel position with the same << 16,
                // so both agree from the first tick.
                spawned.xFixed = spawned.posX << 16;
                spawned.yFixed = spawned.posY << 16;
                spawned.zFixed = actor.zFixed - 1;
                spawned.linkIndex = -1;
                spawned.group = 3;
                spawned.health = 10;
                spawned.kind = 7;
            }
            partner.lastHealth = partner.health;
            if (actor == playerSprite) {
                score += attackStats[actor.attack][1];
                partner.health -= attackStats[actor.attack][0] * damageFactors[1 + (playerCharacter << 1)][difficultyLevel] >> 4;
                comboHits++;
                comboTimer = 10;
            } else {
                partner.health -= attackStats[actor.attack][0] * damageFactors[playerCharacter << 1][difficultyLevel] >> 4;
                comboTimer = 0;
            }
            if (partner.health < 0) {
                partner.health = 0;
            }
            partner.lastHealth -= partner.health;
            if (mode == 0 && gameState.key != 93) {
                // The sound comes from the struck partner's attack row, column 2, not the
                // attacker's.
                playTrack(attackStats[partner.attack][2], false);
            }
        }
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            if ((partner.flags & 16) != 0) {
                partner.flags &= ~0x1c;
                actor.action = 0;
                actionQueue.setEntryKey(1, actor);
                advanceScript(true, actor);
                actor.attached = null;
            } else {
                addPending(49, 25, actor);
                addPending(23, 16, actor.attached);
            }
        }
        tickActor(actor);
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleRebound(CacheEntry actor) {
        advanceScript(true, actor);
        stepXY(actor);
        if (isOnGround(actor)) {
            snapToGround(actor);
            if (actor.facing != 0) {
                actor.accX = 524288;
            } else {
                actor.accX = -524288;
            }
            setVelocityYOnly(actor, 0);
            actor.action = 7;
            actionQueue.setEntryKey(11, actor);
            advanceScript(true, actor);
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        queueAttacker(actor);
        return 0;
    }

    private static int handleDive(CacheEntry actor) {
        CacheEntry partner = actor.attached;
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            partner.lastHealth = partner.health;
            // Dive always uses the non-player row and awards no score, whoever attacks.
            partner.health -= attackStats[actor.attack][0] * damageFactors[playerCharacter << 1][difficultyLevel] >> 4;
            if (partner.health < 0) {
                partner.health = 0;
            }
            partner.lastHealth -= partner.health;
            comboTimer = 0;
            setVelocityXOnly(actor, 0);
            actor.action = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            partner.flags &= ~0x400;
            actor.attached = null;
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleKick(CacheEntry actor) {
        CacheEntry partner = actor.attached;
        advanceScript(true, actor);
        // At event bit 4 the partner is set 29 px ahead and 21 up and takes the hit. Until event
        // bit 16 appears it is held 18 ahead and 15 up.
        if ((actor.events & 4) != 0) {
            if (actor.facing != 0) {
                setX(actor.attached, actor.posX - 29);
            } else {
                setX(actor.attached, actor.posX + 29);
            }
            setY(actor.attached, actor.posY - 21);
            partner.lastHealth = partner.health;
            partner.health -= attackStats[actor.attack][0] * damageFactors[playerCharacter << 1][difficultyLevel] >> 4;
            if (partner.health < 0) {
                partner.health = 0;
            }
            partner.lastHealth -= partner.health;
            comboTimer = 0;
            if (mode == 0 && gameState.key != 93) {
                playTrack(attackStats[partner.attack][2], false);
            }
        } else if ((actor.events & 16) == 0) {
            if (actor.facing != 0) {
                setX(actor.attached, actor.posX - 18);
            } else {
                setX(actor.attached, actor.posX + 18);
            }
            setY(actor.attached, actor.posY - 15);
        }
        if ((actor.events & 1) != 0) {
            setVelocityXOnly(actor, 0);
            actor.action = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            partner.flags &= ~0x400;
            actor.attached = null;
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handlePlayerDeath(CacheEntry actor) {
        advanceScript(true, actor);
        // flags bit 2 is set on every tick spent here.
        flags |= 2;
        if ((actor.events & 1) != 0) {
            controller.controlFlags |= 2;
            controller.phaseTicks = 0;
            // The entry key changes but the state does not, and the sprite is not updated on this
            // tick.
            actionQueue.setEntryKey(33, actor);
            return 0;
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleRestart(CacheEntry actor) {
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            // grabType 2 resumes in state 31, other types in 30.
            if (actor.holdType == 2) {
                actor.action = 31;
            } else {
                actor.action = 30;
            }
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
        }
        tickActor(actor);
        updateActorSprite(2, actor);
        return 0;
    }

    // Moves request bit 1 into bit 2, then clears bit 1.
    private static int resetFlags(CacheEntry actor) {
        // Bit 2 ends as an exact copy of bit 1, and is cleared when bit 1 is clear; -3 is ~2 and
        // -2 is ~1.
        if ((actor.controlFlags & 1) != 0) {
            actor.controlFlags |= 2;
        } else {
            actor.controlFlags &= -3;
        }
        actor.controlFlags &= -2;
        return 0;
    }

    private static int tickHitEffect(CacheEntry actor) {
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            return 2;
        }
        updateActorSprite(2, actor);
        return 0;
    }
    /**
     * State and per-tick handlers of the game, drawn for a fixed 176 x 208 screen. The actor ticks
     * return 0 to keep going and 2 once their script ends or the actor leaves range.
     */

	private static int tickScriptedActor(CacheEntry entry) {
		advanceScript(true, entry);
		if ((entry.events & 1) != 0) {
			if (entry.action == 1) {
				// Clearing controller bit 8 when an action-1 script ends lets tickController spawn
				// its idle item again.
				controller.controlFlags &= -9;
			}
			return 2;
		}
		updateActorSprite(0, entry);
		return 0;
	}

	private static int tickAttachedActor(CacheEntry entry) {
		advanceScript(true, entry);
		setPositionFixed(entry, entry.attached.xFixed, entry.attached.yFixed, entry.attached.zFixed);
		if ((entry.events & 1) != 0) {
			return 2;
		}
		updateActorSprite(1, entry);
		return 0;
	}

	private static int tickStaticActor(CacheEntry entry) {
		if ((entry.flags & 256) == 0) {
			entry.frame = (yOffsets[entry.holdType] + entry.state);
		}
		entry.partMid = -1;
		entry.partBottom = -1;
		updateActorSprite(2, entry);
		return 0;
	}

	private static int tickProjectile(CacheEntry entry) {
		entry.xFixed += entry.velX;
		// fixedX is 16.16 fixed point and x keeps only whole pixels. For example, 0x00328000 gives
		// 50.
		entry.posX = (entry.xFixed >> 16);
		entry.velX += entry.accX;
		entry.frame = (yOffsets[entry.holdType] + entry.state);
		// step counts down and wraps from 0 to 7, cycling eight frames after frameBases[kind].
		entry.state--;
		entry.state &= 7;
		entry.hitX = collisionBoxes[entry.holdType][0];
		entry.hitY = collisionBoxes[entry.holdType][1];
		entry.hitWidth = collisionBoxes[entry.holdType][2];
		entry.hitHeight = collisionBoxes[entry.holdType][3];
		entry.hitZ = collisionBoxes[entry.holdType][4];
		entry.hitDepth = collisionBoxes[entry.holdType][5];
		entry.actionIndex = collisionBoxes[entry.holdType][6];
		entry.attack = collisionBoxes[entry.holdType][7];
		entry.events |= 4;
		queueAttacker(entry);
		updateActorSprite(2, entry);
		// stays alive only while inside the visible range
		if (cameraX <= entry.posX && cameraX + viewWidth >= entry.posX) {
			return 0;
		}
		return 2;
	}

	private static int tickFallingActor(final CacheEntry entry) {
		stepXY(entry);
		entry.frame = (yOffsets[entry.holdType] + entry.state);
		// Kind 3 keeps one frame while falling and lands on step 6. Other kinds cycle eight frames
		// and land on step 0.
		if (entry.holdType != 3) {
			--entry.state;
			entry.state &= 0x7;
		}
		if (isOnGround(entry)) {
			snapToGround(entry);
			setVelocityY(entry, 0);
			entry.events = 0;
			entry.flags = 0;
			actionQueue.setEntryKey(41, entry);
			entry.action = -1;
			if (entry.holdType == 3) {
				entry.state = 6;
			} else {
				entry.state = 0;
			}
		}
		updateActorSprite(2, entry);
		return 0;
	}

	private static int tickBouncingActor(CacheEntry entry) {
		stepXY(entry);
		if ((entry.flags & 64) != 0) {
			setVelocityXOnly(entry, -entry.velX);
			entry.facing ^= 1;
			entry.flags &= -65;
			if (mode == 0 && gameState.key != 93) {
				playTrack(3, false);
			}
		}
		// velocityY is 16.16 fixed point, so 262144 is 4.0. Frame 21 shows above 4.0, frame 24
		// shows for smaller positive speeds, and frame 23 shows otherwise.
		if (entry.velY > 262144) {
			entry.frame = 21;
		} else if (entry.velY > 0) {
			entry.frame = 24;
		} else {
			entry.frame = 23;
		}
		entry.hitX = collisionBoxes[entry.holdType][0];
		entry.hitY = collisionBoxes[entry.holdType][1];
		entry.hitWidth = collisionBoxes[entry.holdType][2];
		entry.hitHeight = collisionBoxes[entry.holdType][3];
		entry.hitZ = collisionBoxes[entry.holdType][4];
		entry.hitDepth = collisionBoxes[entry.holdType][5];
		entry.actionIndex = collisionBoxes[entry.holdType][6];
		entry.attack = collisionBoxes[entry.holdType][7];
		entry.events |= 4;
		if (isOnGround(entry)) {
			snapToGround(entry);
			// param counts landings. The first landing passes -655360 (10.0 in 16.16) to setAccel
			// and the second passes -327680. At 2 the bouncing ends and the actor is rekeyed to
			// 45, rolling on with accX of ±2.0.
			if (entry.param == 2) {
				setVelocityY(entry, 0);
				if (entry.facing != 0) {
					entry.accX = 131072;
				} else {
					entry.accX = -131072;
				}
				entry.param = 0;
				actionQueue.setEntryKey(45, entry);
			} else {
				// each bounce is half as high as the one before
				setAccel(entry, -(655360 >> entry.param), 327680);
				++entry.param;
			}
			if (mode == 0 && gameState.key != 93) {
				playTrack(3, false);
			}
			entry.frame = 22;
		}
		queueAttacker(entry);
		updateActorSprite(2, entry);
		return 0;
	}

	private static int tickRollingActor(CacheEntry entry) {
		stepX(entry);
		if ((entry.flags & 64) != 0) {
			setVelocity(entry, -entry.velX, -entry.accX);
			entry.facing ^= 1;
			entry.flags &= -65;
			if (mode == 0 && gameState.key != 93) {
				playTrack(3, false);
			}
		}
		// Once friction carries velocityX past zero in the facing direction, it is clamped to 0 so
		// the roller stops instead of reversing. The zero check below then rekeys it to 41 at
		// rest.
		if (entry.facing != 0) {
			if (entry.velX > 0) {
				setVelocityXOnly(entry, 0);
			}
		} else if (entry.velX < 0) {
			setVelocityXOnly(entry, 0);
		}
		entry.frame = (yOffsets[entry.holdType] + entry.state);
		if (entry.velX == 0) {
			entry.events = 0;
			entry.flags = 0;
			actionQueue.setEntryKey(41, entry);
			entry.action = -1;
		} else {
			if (entry.facing != 0) {
				--entry.state;
			} else {
				++entry.state;
			}
			entry.state &= 0x3;
		}
		entry.hitX = collisionBoxes[entry.holdType][0];
		entry.hitY = collisionBoxes[entry.holdType][1];
		entry.hitWidth = collisionBoxes[entry.holdType][2];
		entry.hitHeight = collisionBoxes[entry.holdType][3];
		entry.hitZ = collisionBoxes[entry.holdType][4];
		entry.hitDepth = collisionBoxes[entry.holdType][5];
		entry.actionIndex = collisionBoxes[entry.holdType][6];
		entry.attack = collisionBoxes[entry.holdType][7];
		entry.events |= 4;
		queueAttacker(entry);
		updateActorSprite(2, entry);
		return 0;
	}

	private static int tickRightWalker(CacheEntry entry) {
		// Walkers are dropped 300 px behind the camera's left edge; pop-ups are dropped at 200.
		if (entry.posX + 300 < cameraX) {
			return 2;
		}
		advanceScript(true, entry);
		// Approach starts only while the player is between 30 and 130 px to the right. The state
		// comes from approachStates row 0 at settings[1].
		if (entry.posX + 30 < playerSprite.posX && entry.posX + 130 > playerSprite.posX) {
			entry.action = approachStates[0][gameVars[1]];
		} else {
			entry.action = 1;
		}
		updateActorSprite(3, entry);
		queueAttacker(entry);
		return 0;
	}

	private static int tickLeftWalker(CacheEntry entry) {
		if (entry.posX + 300 < cameraX) {
			return 2;
		}
		advanceScript(true, entry);
		// This mirrors the right walker: the player must be between 30 and 130 px to the left.
		if (entry.posX - 130 < playerSprite.posX && entry.posX - 30 > playerSprite.posX) {
			entry.action = approachStates[1][gameVars[1]];
		} else {
			entry.action = 3;
		}
		updateActorSprite(3, entry);
		queueAttacker(entry);
		return 0;
	}

	private static int tickPopUpActor(CacheEntry entry) {
		if (entry.posX + 200 < cameraX) {
			return 2;
		}
		// action -1 is the hidden wait. counter runs up to param, then the actor appears at one of
		// nine points in spawnPoints[step], with y measured up from groundY.
		if (entry.action == -1) {
			++entry.aux;
			if (entry.aux == entry.param) {
				int index = rand() % 9;
				setPosition(entry, animationFrames[entry.state][index][0], groundY - animationFrames[entry.state][index][1], 30);
				entry.action = 0;
				entry.linkIndex = -1;
			}
		} else {
			advanceScript(true, entry);
			if ((entry.events & 1) != 0) {
				entry.action = -1;
				entry.aux = 0;
				// The next wait is 5 to 12 ticks.
				entry.param = (rand() & 7) + 5;
			} else {
				updateActorSprite(3, entry);
				queueAttacker(entry);
			}
		}
		return 0;
	}

	private static int tickController(CacheEntry entry) {
		// player is playerSprite itself, so writes through either name reach the player.
		CacheEntry player = playerSprite;
		entry.controlFlags &= -2;
		if (comboTimer > 0) {
			--comboTimer;
		} else {
			comboHits = 0;
		}
		// Idle ticks count only with no bucket-2 actors, no idle item shown, the player in action
		// 0 and game state 68. Anything else restarts the count.
		if (!actionQueue.hasBucket(2) && (entry.controlFlags & 8) == 0 && playerSprite != null && player.action == 0 && gameState.key == 68) {
			++entry.idleTicks;
		} else {
			entry.idleTicks = 0;
		}
		// Bit 8 is set only when the insert succeeds, so a full table retries on the next tick and
		// never yields a second item.
		if (entry.idleTicks >= 12 && (entry.controlFlags & 8) == 0) {
			CacheEntry item = actionQueue.insert(39, 5);
			if (item != null) {
				item.delay = 0;
				item.action = 1;
				setPosition(item, 116, 69, 0);
				item.linkIndex = -1;
				item.group = 3;
				item.kind = 7;
				entry.controlFlags |= 8;
			}
		}
		// This is the death sequence. On phaseTicks 9 a life is taken, or gameFlags bit 4 is set
		// when none remain, which tickGame turns into the continue screen. On tick 10 the player
		// respawns.
		if ((entry.controlFlags & 2) != 0) {
			++entry.phaseTicks;
			if (entry.phaseTicks == 9) {
				if (livesLeft == 0) {
					flags |= 0x4;
				} else {
					--livesLeft;
				}
			} else if (entry.phaseTicks == 10) {
				// respawn the player
				actionQueue.setEntryKey(1, playerSprite);
				playerSprite.delay = 0;
				player.action = 0;
				setX(playerSprite, cameraX + 50);
				switch (stage) {
					case 0: {
						setZ(playerSprite, 20);
						break;
					}
					case 1: {
						setZ(playerSprite, 40);
						break;
					}
					case 2: {
						setZ(playerSprite, 25);
						break;
					}
				}
				snapToGround(playerSprite);
				player.linkIndex = -1;
				player.events = 0;
				player.flags = 128;
				player.stateFlags = 0;
				player.facing = 0;
				player.group = 0;
				player.input = 0;
				player.health = characterMaxHealth[playerCharacter];
				player.lastHealth = 0;
				player.lastHitBy = null;
				player.kind = 0;
				player.recoverTimer = 20;
				entry.phaseTicks = 0;
				entry.controlFlags &= -3;
				// phaseTicks restarts at 0 so the blink below runs exactly 20 ticks.
				entry.controlFlags |= 0x4;
				flags &= -3;
				roundTime = 1440;
			}
		}
		if ((entry.controlFlags & 0x4) != 0) {
			// The player blinks because status bit 2 is set on odd ticks only.
			if ((entry.phaseTicks & 0x1) != 0) {
				player.flags |= 0x2;
			}
			++entry.phaseTicks;
			if (entry.phaseTicks == 20) {
				entry.controlFlags &= -5;
				// -2177 is ~0x880, so this clears status bits 0x80 and 0x800. The 128 set at
				// respawn therefore lasts exactly the 20-tick blink.
				player.flags &= -2177;
				entry.phaseTicks = 0;
			}
		}
		return 0;
	}

	/**
	 * Runs one load step per call so the progress bar updates between steps. level runs from 1 to
	 * 3; other values fail at steps 4 and 5. A failed step is not advanced, and the message
	 * carries its number.
	 */
	private static final int loadLevelStep(CacheEntry entry, int level) {
		boolean failed = false;
		switch (entry.state) {
			case 0: {
				closeAllPlayers();
				framePeriod = 10;
				break;
			}
			case 1: {
				failed = !loadLevel(level);
				break;
			}
			case 2: {
				failed = (null == loadDualImage(0, 14, (playerCharacter != 0) ? 0 : -1));
				break;
			}
			case 3: {
				failed = (null == loadDualImage(1, 19, (level == 1) ? -1 : ((level == 2) ? 1 : 2)));
				break;
			}
			case 4: {
				Image image = null;
				switch (level) {
					case 1: {
						image = loadDualImage(2, 16, 3);
						break;
					}
					case 2: {
						image = loadDualImage(4, 17, -1);
						break;
					}
					case 3: {
						image = loadDualImage(2, 16, 5);
						break;
					}
				}
				failed = (image == null);
				break;
			}
			case 5: {
				Image image = null;
				switch (level) {
					case 1: {
						image = loadDualImage(3, 18, -1);
						break;
					}
					case 2: {
						image = loadDualImage(3, 18, 4);
						break;
					}
					case 3: {
						image = loadDualImage(5, 15, -1);
						break;
					}
				}
				failed = (image == null);
				break;
			}
			case 6: {
				failed = (null == loadDualImage((level == 3) ? 6 : 8, (level == 3) ? 5 : 13, -1));
				break;
			}
			case 7: {
				failed = (null == loadDualImage(7, 12, -1));
				break;
			}
			case 8: {
				failed = (null == getImage(6, false));
				break;
			}
			case 9: {
				failed = (null == getImage(7, false));
				break;
			}
			case 10: {
				applyMode();
				break;
			}
			case 11: {
				stage = level - 1;
				musicTrack = (level == 1) ? 7 : ((level == 2) ? 8 : 9);
				stateTable.setEntryKey(67, entry);
				framePeriod = framePeriods[gameVars[5]];
				break;
			}
			default: {
				failed = true;
				break;
			}
		}
		if (failed) {
			showMessage(entry, "LOAD ERROR 1/" + entry.state);
		} else {
			drawProgressBar(entry.state, 11);
			++entry.state;
		}
		return 0;
	}

	private static int startBoot(CacheEntry entry) {
		clearScreen(0);
		entry.state = 0;
		entry.aux = 0;
		stateTable.setEntryKey(63, entry);
		return 0;
	}

	private static int initSettings(CacheEntry entry) {
		// no valid save: write the defaults
		if (!loadSave() || gameVars[0] != 103) {
			mode = 1;
			soundEnabled = true;
			gameVars[0] = 103;
			gameVars[1] = 1;
			gameVars[2] = 1;
			gameVars[3] = 1;
			gameVars[4] = 1;
			gameVars[5] = 1;
			gameVars[6] = 0;
			gameVars[7] = 0;
			gameVars[8] = 2;
			gameVars[9] = 2;
			gameVars[10] = 10000;
			gameVars[11] = 7000;
			gameVars[12] = 5000;
			gameVars[13] = 3000;
			gameVars[14] = 1000;
			gameVars[15] = 0;
			gameVars[16] = 0;
			saveData();
		}
		// Sound and vibration are re-read from settings either way, so a default takes effect only
		// through the array.
		mode = gameVars[2];
		soundEnabled = (gameVars[3] != 0);
		loadResources();
		selectChunk(gameVars[16]);
		entry.state = 0;
		entry.aux = 0;
		entry.param = 2;
		stateTable.setEntryKey(74, entry);
		return 0;
	}

	private static int loadSplashStep(CacheEntry entry) {
		boolean failed = false;
		switch (entry.state) {
			case 0:
			case 1:
			case 2: {
				if (entry.state == 0) {
					loadStartTime = System.currentTimeMillis();
				}
				framePeriod = 100;
				clearScreen(0);
				setClipRect(0, 0, 176, 208);
				setColor(16777215);
				graphics.setFont(largeFont);
				for (int line = 0; line < 6; ++line) {
					drawTextAnchored(88, 74 + line * 18, labels[111 + line], Graphics.HCENTER | Graphics.TOP);
				}
				graphics.setFont(font);
				switch (entry.state) {
					case 0: {
						closeAllPlayers();
						break;
					}
					case 1: {
						failed = (null == getImage(3, false));
						break;
					}
					case 2: {
						// keep the text shown for at least 400 ms
						if (System.currentTimeMillis() - loadStartTime < 400L) {
							// Stepping back cancels the increment below, so step 2 repeats,
							// redrawing the text, until 400 ms have passed since step 0.
							--entry.state;
						}
						sleepMillis(20);
						break;
					}
				}
				break;
			}
			case 3: {
				clearScreen(0);
				setClipRect(0, 0, 176, 208);
				graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
				// The backdrop reference is dropped and flags 3, 8 and 9 are cleared only after
				// the draw, so getImage fetches those images again.
				backdrop = null;
				imageLoaded[3] = (imageLoaded[8] = (imageLoaded[9] = false));
				failed = (null == getImage(8, false));
				break;
			}
			case 4: {
				// The shift applies after the subtraction, so (176 - width) / 2 centres the logo.
				// For example, width 100 gives 38.
				drawSprite(backdrop, 176 - logoRegion[2] >> 1, 4, logoRegion);
				break;
			}
			case 5: {
				failed = (null == getImage(10, false));
				sleepMillis(1700);
				break;
			}
			case 6: {
				musicTrack = 6;
				playTrack(6, false);
				entry.state = 0;
				entry.aux = 0;
				stateTable.setEntryKey(74, entry);
				framePeriod = framePeriods[gameVars[5]];
				break;
			}
			default: {
				failed = true;
				break;
			}
		}
		if (failed) {
			showMessage(entry, "LOAD ERROR 2");
		} else {
			++entry.state;
		}
		return 0;
	}

	private static int enterTitle(CacheEntry entry) {
		entry.state = 0;
		entry.aux = 0;
		entry.param = 0;
		stateTable.setEntryKey(73, entry);
		playTrack(6, false);
		updateSplash(entry);
		return 0;
	}

	private static int loadMenuStep(CacheEntry entry) {
		boolean failed = false;
		switch (entry.state) {
			case 0: {
				framePeriod = 10;
				break;
			}
			case 1: {
				failed = (null == getImage(8, false));
				break;
			}
			case 4: {
				failed = (null == getImage(7, false));
				break;
			}
			case 6: {
				failed = (null == getImage(11, false));
				break;
			}
		}
		if (failed) {
			showMessage(entry, "LOAD ERROR 3/" + entry.state);
			return 0;
		}
		// Steps 0 to 8 run one per call, and only 1, 4 and 6 load. After that, param picks the
		// next state: 0 goes to 75, 2 goes to 87 starting at settings[16], and anything else goes
		// to 89.
		if (entry.state < 8) {
			++entry.state;
		} else {
			entry.state = 0;
			entry.aux = 0;
			switch (entry.param) {
				case 0: {
					stateTable.setEntryKey(75, entry);
					break;
				}
				case 2: {
					entry.state = gameVars[16];
					stateTable.setEntryKey(87, entry);
					break;
				}
				default: {
					stateTable.setEntryKey(89, entry);
					break;
				}
			}
			framePeriod = framePeriods[gameVars[5]];
		}
		return 0;
	}

	private static int enterMainMenu(CacheEntry entry) {
		entry.state = 0;
		entry.aux = 0;
		entry.redraw = true;
		stateTable.setEntryKey(76, entry);
		updateMainMenu(entry);
		return 0;
	}

	private static int tickGame(CacheEntry entry) {
		processEvents();
		recordInput(heldBits);
		updateInputCode();
		// Bit 262144 pauses: audio is stopped and the entry is rekeyed to 70, while this tick
		// still finishes.
		if ((heldBits & 262144) != 0) {
			stopAllPlayers();
			entry.state = 0;
			entry.redraw = true;
			stopAllPlayers();
			stateTable.setEntryKey(70, entry);
		}
		clearPending();
		actionQueue.removeUnused();
		refreshActors();
		clampHorizontal(playerSprite);
		updateActorSprite(2, playerSprite);
		resolveCollisions();
		if (entry.redraw) {
			clearScreen(0);
		}
		renderFrame();
		entry.redraw = false;
		// gameFlags bit 4 means no lives remain. With no continues the game goes to 80; otherwise
		// it goes to the continue screen, with step 72 as its countdown.
		if ((flags & 0x4) != 0) {
			if (continues == 0) {
				stopAllPlayers();
				actionQueue.clearAll();
				entry.state = 0;
				entry.aux = 0;
				stateTable.setEntryKey(80, entry);
			} else {
				entry.state = 72;
				entry.aux = 0;
				stateTable.setEntryKey(69, entry);
			}
		} else {
			updateRoundTimer();
		}
		// Input bits are cleared after each tick so a press is acted on once.
		heldBits = 0;
		extraBits = 0;
		return 0;
	}

	private static int tickContinueScreen(CacheEntry entry) {
		if ((heldBits & 24576) != 0) {
			entry.aux ^= 1;
		}
		if (entry.redraw) {
			clearScreen(0);
		}
		renderFrame();
		int boxHeight = 90;
		// The box is centred vertically: (208 - 90) / 2 = 59.
		int boxTop = (208 - boxHeight) / 2;
		int labelWidth = textWidth(labels[182]);
		int labelX = 176 - labelWidth >> 1;
		setColor(0);
		fillRectangle(0, boxTop, 176, boxHeight);
		setColor(16777215);
		drawText(labelX - 2, boxTop + 18, labels[182]);
		// The countdown digit is step >> 3. For example, 72 shows 9, and 7 down to 1 show 0, for
		// 72 ticks in all.
		drawText(labelX + labelWidth, boxTop + 18, digitLabels[entry.state >> 3]);
		drawText(labelX - 2, boxTop + 36, labels[183]);
		drawNumber(labelX + textWidth(labels[183]), boxTop + 36, continues);
		setColor((entry.aux == 0) ? 8355711 : 16776960);
		drawTextAnchored(88, boxTop + 54, labels[99], Graphics.HCENTER | Graphics.TOP);
		setColor((entry.aux == 1) ? 8355711 : 16776960);
		drawTextAnchored(88, boxTop + 72, labels[100], Graphics.HCENTER | Graphics.TOP);
		entry.redraw = false;
		// Continuing saves the score, spends a continue and restarts with 2 lives and score 0.
		// lastFrameTime is reset to -1, as on resume from pause.
		if ((heldBits & 131072) != 0 && entry.aux == 1) {
			entry.redraw = true;
			insertScore(score);
			prepareSave();
			saveData();
			--continues;
			flags &= -5;
			livesLeft = 2;
			score = 0;
			lastScore = 0;
			difficultyLevel = baseDifficultyLevels[gameVars[1]];
			nextFrameTime = -1L;
			stateTable.setEntryKey(68, entry);
		}
		// Otherwise the screen ends when the decremented step reaches 0, or on confirm with counter
		// 0. Both go to state 80.
		else if (--entry.state == 0 || (heldBits & 131072) != 0 && entry.aux == 0) {
			entry.redraw = true;
			stopAllPlayers();
			actionQueue.clearAll();
			entry.state = 0;
			entry.aux = 0;
			entry.param = 0;
			stateTable.setEntryKey(80, entry);
		}
		heldBits = 0;
		extraBits = 0;
		return 0;
	}

	private static int tickPauseMenu(CacheEntry entry) {
		// Bits 8192 and 16384 both toggle between the two rows, so either direction switches.
		if ((heldBits & 8192) != 0) {
			entry.redraw = true;
			entry.state ^= 1;
		}
		if ((heldBits & 16384) != 0) {
			entry.redraw = true;
			entry.state ^= 1;
		}
		if (entry.redraw) {
			setClipRect(0, 0, 176, 208);
			clearScreen(0);
		}
		renderFrame();
		int rowHeight = lineHeight;
		int boxWidth = textWidth(labels[94]) + 40;
		setColor(16777215);
		setColor(0);
		// The box is centred: (176 - (w + 16)) >> 1 wide, and three rows plus 10 px high.
		fillRectangle(176 - (boxWidth + 16) >> 1, 208 - (rowHeight * 3 + 10) >> 1, boxWidth + 16, rowHeight * 3 + 10);
		int centerX = 88;
		int textTop = 208 - (rowHeight * 3 + 5) >> 1;
		setColor(16777215);
		drawTextAnchored(centerX, textTop, labels[98], Graphics.HCENTER | Graphics.TOP);
		setColor((entry.state == 0) ? 16776960 : 16777215);
		drawTextAnchored(centerX, textTop + rowHeight, labels[99], Graphics.HCENTER | Graphics.TOP);
		setColor((entry.state == 0) ? 16777215 : 16776960);
		drawTextAnchored(centerX, textTop + rowHeight * 2, labels[100], Graphics.HCENTER | Graphics.TOP);
		if (entry.state == 0) {
			// 393216 is 131072 | 262144, so either confirm bit works. Step 0 saves the score and
			// leaves to 71; step 1 resumes at 68.
			if ((heldBits & 393216) != 0) {
				actionQueue.clearAll();
				insertScore(score);
				saveData();
				entry.state = 0;
				entry.param = 0;
				stateTable.setEntryKey(71, entry);
			}
		} else if ((heldBits & 393216) != 0) {
			entry.redraw = true;
			nextFrameTime = -1L;
			stateTable.setEntryKey(68, entry);
			updateAudio();
		}
		// Bit 524288 returns to state 70 with the second row preselected.
		if ((heldBits & 524288) != 0) {
			entry.redraw = true;
			entry.state = 1;
			stateTable.setEntryKey(70, entry);
		}
		heldBits = 0;
		extraBits = 0;
		return 0;
	}
    // Game canvas: menus, dialogs and stage transitions, each driven by its own state handler.

	private static int updateConfirmDialog(CacheEntry entry) {
		
		
		// Both keys flip bit 0 of state, so state only ever alternates between rows 0 and 1.
		// Pressing both in one frame cancels out.
		if((( heldBits & 8192 ) != 0))
		{
			entry.state ^= 0x01;
		}
		if((( heldBits & 16384 ) != 0))
		{
			entry.state ^= 0x01;
		}
		stopAllPlayers();
		if(!soundEnabled)
		{
			mode = 2;
		}
		int oldMode = mode;
		if(entry.state == 0)
		{
           if(((heldBits & 32768) != 0))
           {
        	   mode--;
        	   if(mode < 0)
        	   {
        		   mode = 2;
        	   }
        	   entry.redraw = true;
           }
           if(((heldBits & 65536) != 0))
           {
        	   mode++;
        	   if(mode >= 3)
        	   {
        		   mode = 0;
        	   }
        	   entry.redraw = true;
           }
           soundEnabled = !(mode == 2);
           
           // 917504 is 131072, 262144 and 524288 together, so on the top row confirm, select and
           // back all leave through key 68.
           if(((heldBits & 917504) != 0))
           {
        	   entry.redraw = true;
        	   nextFrameTime = -1L;
        	   stateTable.setEntryKey(68, entry);
        	   updateAudio();
           }
		}
		else
		{
			// 393216 is 131072 plus 262144, the two confirm keys. On this row the back key alone
			// leaves through key 68.
			if(((heldBits & 393216) != 0))
			{
				entry.redraw = true;
	        	   stateTable.setEntryKey(84, entry);
			}
			if(((heldBits & 524288) != 0))
			{
				entry.redraw = true;
				nextFrameTime = -1L;
	        	   stateTable.setEntryKey(68, entry);
	        	   updateAudio();
			}
		}
		
		if(entry.redraw)
		{
			setClipRect(0, 0, 176, 208);
			clearScreen(0);
			drawMenuButtons(3);
		}
		renderFrame();
		
		int lineH = lineHeight;
		int boxWidth = textWidth(labels[94]);
		boxWidth = boxWidth + 40;
		
		setColor(16777215);
         setColor(0);
           
         // The shift binds after the subtraction, so x is (176 - (boxWidth + 16)) / 2. For example, boxWidth =
         // 100 gives x = 30, which centres the box on the 176 px screen.
         fillRectangle(
                   176 - (boxWidth + 16) >> 1,
                   208 - (lineH * 3 + 10) >> 1,
                   boxWidth + 16,
                   lineH * 3 + 10
         );
            
         int centerX = 88;
		
         // 상단 문자열 표시
         int textY = 208 - (lineH * 3 + 5) >> 1;
         setColor(16777215);
         drawTextAnchored(centerX, textY, labels[94], Graphics.HCENTER | Graphics.TOP);
         final int firstRowColor = (entry.state == 0) ? 16776960 : 16777215;
         setColor(firstRowColor);
         textY += lineH;
         drawTextAnchored(centerX, textY, labels[94 + mode + 1], Graphics.HCENTER | Graphics.TOP);
         int secondRowColor =  (entry.state == 1) ? 16776960 : 16777215;
         setColor(secondRowColor);
         textY += lineH;
         drawTextAnchored(centerX, textY, labels[98], Graphics.HCENTER | Graphics.TOP);
         
		
         // Every handler clears heldBits and extraBits before returning, so a key press acts in
         // one frame only.
         heldBits = 0;
 		 extraBits = 0;
        return 0;
		
		
	}

	private static int startGame(CacheEntry entry) {
		framePeriod = framePeriods[gameVars[5]];
		clearPending();
		actionQueue.clearAll();
		mapColumns = levelMap.mapWidth;
		mapRows = levelMap.mapHeight;
		viewHeight = baseY;
		viewWidth = 176;
		tileSize = 10;
		cameraX = 0;
		cameraOffset = 0;
		cameraSegment =  0;
		eventIndex  = 0;
		killsLeft = 0;
		killGoalFlags = 0;
		
		playerSprite = actionQueue.insert(1, 0);
		playerSprite.delay = 0;
		playerSprite.action = 0;
		
		playerSprite.posX = 20;
		playerSprite.posY   = groundY;
		playerSprite.posZ = 10;
		
		// From the third value of gameVars[6] on, position, timers and size are restored from the
		// five values in checkpoints[stage].
		if(gameVars[6]>= 3)
		{
			cameraX       = checkpoints[stage][0];
			cameraSegment   = checkpoints[stage][1];
			eventIndex     = checkpoints[stage][2];
			playerSprite.posX = checkpoints[stage][3];
			playerSprite.posZ = checkpoints[stage][4];
		}
		// These are 16.16 fixed-point copies, for example 20 << 16 = 1310720. They come after the
		// checkpoints restore so they match the restored width and height.
		playerSprite.xFixed  = playerSprite.posX << 16;
		playerSprite.yFixed = groundY << 16;
		playerSprite.zFixed = (playerSprite.posZ << 16);
		
		playerSprite.linkIndex = -1;
		playerSprite.group = 0;
		playerSprite.health =  characterMaxHealth[playerCharacter];
		playerSprite.kind = 0;
		
		// Ball and boss are created inactive in slots 1 and 2, with the player in slot 0.
		controller = actionQueue.insert( 36, 1);
		controller.delay = 1;
		
		controller.controlFlags = 0;
		bossActor = actionQueue.insert(37, 3);
		bossActor.delay = 2;
		bossActor.controlFlags   = 0;
		
		comboHits = 0;
		comboTimer = 0;
		roundTime  = 1440;
		flags   = 0;
		
		updateDifficulty();
		entry.state = 0;
		entry.aux   = 0;
		entry.redraw    = true;
		
		stateTable.setEntryKey(64, entry);
		// Runs the intro once right away so its first frame is drawn in the same tick as the
		// switch to key 64.
		updateLevelIntro(entry);
		
		return 0;
		
		
	}

	private static int updateLevelIntro(CacheEntry entry) {
		int labelIndex;
		actionQueue.removeUnused();

		if (entry.redraw)
		{
			clearScreen(0);
		}
		renderFrame();

		entry.redraw = false;
		int lineH = lineHeight;
		setColor(0);
		int y = groundY;
		// The banner rises 3 px for every 4 ticks of bonusTimer. For example, bonusTimer 8 lifts
		// it 6 px above groundY.
		y -= (bonusTimer >> 2) * 3;
		
		fillRectangle(0, y - (lineH + 5), 176, (lineH << 1) + 10);
		setColor(16750848);
		
		// Centres a seven-character-wide string made of labels[205] and the stage digit.
		// stage + 1 must stay within 0..9.
		drawText(176 - 7 * charWidth >> 1 ,
				y - lineH - 2 , labels[205] + digitLabels[(stage + 1)]);
		
		// States 0 to 14 reveal the scene: the black bars shrink by 26 px a frame on each side of
		// y. From state 15 on, the stage text box is drawn.
		if (entry.state < 15)
		{
			entry.redraw = true;
			setColor(0);
			fillRectangle(0, 0, 176, y - 26 * entry.state);
			fillRectangle(0, y + 26 * entry.state, 176, y - 19 * entry.state);
		}
		else
		{
			labelIndex = 195 + stage * 3;

			int firstLineWidth = textWidth(labels[labelIndex]);
			
			int secondLineWidth = textWidth(labels[labelIndex+1]);

			int maxLineWidth = (firstLineWidth > secondLineWidth? firstLineWidth : secondLineWidth);
			
			int boxHeight = (lineH << 1) + 10 + 10;

			int currentY = y - (boxHeight >> 1);
			setColor(0);
			fillRectangle(176 - maxLineWidth - 10 >> 1, currentY, maxLineWidth + 10, boxHeight);
			setColor(0xFFFFFF);
			currentY = currentY + 7;
			drawTextAnchored(88, currentY, labels[labelIndex], Graphics.HCENTER | Graphics.TOP);
			drawTextAnchored(88, currentY + (7 + lineH), labels[labelIndex + 1], Graphics.HCENTER | Graphics.TOP);
		}
		
		// Confirm after state 15 jumps to 29, so the increment below reaches 30 and ends the intro
		// at once.
		if (((heldBits & 131072) != 0) && entry.state > 15)
		{
			entry.state = 29;
		}
		entry.state++;
		if (entry.state == 30)
		{
			// Music restarts here only in mode 1.
			if (mode == 1)
			{
				playTrack(musicTrack, true);
			}
			entry.state = 0;
			entry.aux   = 0;
			entry.redraw    = true;
			
			nextFrameTime = -1L;
			stateTable.setEntryKey(68, entry);
		}
		heldBits = 0;
		extraBits = 0;
		return 0;
		
	}

	private static int updateStageClear(CacheEntry entry) {
		// The stage bonus is added only on the first frame, while state is still 0.
		if(entry.state == 0)
		{
			score += stageBonuses[stage];
		}
		if(entry.redraw)
		{
			clearScreen(0);
		}
		renderFrame();
		
		int lineH = lineHeight;
		if(stage == 2)
		{
			setColor(0);
	         fillRectangle(0, (208 - (lineH * 3 + 10)) >> 1, 176, lineH * 3 + 10);
	         setColor(16776960);
	         
	         drawTextAnchored(88, (208 - (lineH * 3)) >> 1 , labels[173], Graphics.HCENTER | Graphics.TOP);
	         setColor(16777215);
	         drawTextAnchored(88, ((208 - (lineH * 3)) >> 1) + lineH , labels[174], Graphics.HCENTER | Graphics.TOP);
	         currentText = labels[175] +" " + stageBonuses[stage];
	         drawTextAnchored(88, ((208 - (lineH * 3)) >> 1) + 2*lineH , currentText, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			setColor(0);
	         fillRectangle(0, 104 - (lineH + 5), 176, (lineH << 1) + 10);
	         currentText = labels[187 + stage] +labels[176];
	         setColor(16777215);
	         drawTextAnchored(88, 104 - lineH - 2, currentText, Graphics.HCENTER | Graphics.TOP);
	         currentText = labels[175] +" " + stageBonuses[stage];
	         drawTextAnchored(88, 106 , currentText, Graphics.HCENTER | Graphics.TOP);
		}
		entry.redraw = false;
		if (entry.aux != 0)
		{
			setColor(0);
			fillRectangle(0, 0, 176, 26 * (entry.state - 40));
			fillRectangle(0, 208 - 26 * (entry.state - 40), 176, 26 * (entry.state - 40));
		}
		entry.state++;
		// Confirm before 41, or reaching 41, starts the closing bars. Both bars grow 26 px a frame
		// from top and bottom until state 46 moves on.
		if ((((heldBits & 131072) != 0) && entry.state < 41) || (entry.state == 41))
		{
			entry.aux = 1;
			entry.state = 41;
		}

		if (entry.state == 46)
		{
			actionQueue.clearAll();
			stopAllPlayers();
			// stage is raised before the switch, so clearing stages 0 and 1 leads to keys 78
			// and 79, and clearing stage 2 leads to 102.
			stage++;
			cameraX = 0;
			entry.state = 0;
			entry.aux   = 0;
			entry.param = 0;
			switch (stage)
			{
				case 0:
					stateTable.setEntryKey(77, entry);
					break;
				case 1:
					stateTable.setEntryKey(78, entry);
					break;
				case 2:
					stateTable.setEntryKey(79, entry);
					break;
				case 3:
					stateTable.setEntryKey(102, entry);
					break;
			}
			if (stage < 3)
			{
				prepareSave();
			}
			else
			{
				// After the last stage, bit 0 of gameVars[15] is set and gameVars[6..9] are reset
				// instead of calling prepareSave. Both paths then save.
				gameVars[15] |= 1;
				gameVars[6]   = 0;
				gameVars[7]  = 0;
				gameVars[8]   = 2;
				gameVars[9]  = 2;
			}
			saveData();
		}
		heldBits = 0;
		extraBits = 0;
		return 0;
		
	}

	private static int enterStage(CacheEntry entry) {
		flags = 0;
		score = 0;
		lastScore    = 0;
		
		difficultyLevel = baseDifficultyLevels[gameVars[1]];
		entry.state    = 0;
		entry.aux      = 0;
		
		switch (stage) {
			case 1 : stateTable.setEntryKey(78, entry);
			break;
			case 2 : stateTable.setEntryKey(79, entry);
			break;
			// Any stage other than 1 or 2 starts at key 77.
			default : stateTable.setEntryKey(77, entry);
		}          
		
		return 0;
	}

	private static int updateSplash(CacheEntry entry) {
		clearScreen(0);
		setClipRect(0, 0, 176, 208);
		graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSprite(titleImage, 176 - logoRegion[2] >> 1, 4, logoRegion);
		drawMenuButtons(64);
		
		if (((heldBits & 131072) != 0) || (heldBits & 262144) != 0)
		{
			entry.state   = 0;
			entry.aux = 0;
			stateTable.setEntryKey(74, entry);
			framePeriod = 10;
		}
		heldBits = 0;
		extraBits = 0;
		return 0;
		
	}

	/**
	 * Generic vertical menu. items[i] is the stateTable key entered when row i is confirmed.
	 * Labels come from labels[labelBase + i]. Rows are 18 px apart from y = 74, and the highlight
	 * panel sits 9 px above the selected row.
	 */
	private static int runMenu(CacheEntry entry, int[] items, int labelBase, int backState, int backIndex, int menuId)
    {
        final int itemCount = items.length;
        // aux holds the previous row after a move, or -1 when the selection did not move this
        // frame.
        entry.aux = -1;

        if ((heldBits & 8192) != 0)
        {
            entry.aux = entry.state;
            entry.state = --entry.state < 0? itemCount - 1 : entry.state;
        }
        if ((heldBits & 16384) != 0)
        {
            entry.aux = entry.state;
            entry.state = ++entry.state >= itemCount? 0 : entry.state;
        }

        showMenu(menuId);

        for (int i = 0; i < itemCount; i++)
        {
            // 16776960 is 0xFFFF00, yellow, for the selected row. The other rows are white.
            setColor(i == entry.state? 16776960: 16777215);
            drawTextAnchored(88, 74 + i * 18, labels[labelBase + i], Graphics.HCENTER | Graphics.TOP);
        }
        drawOverlayBorders(0, 0, 176, 208);
        drawPanel(65 + entry.state * 18, font.stringWidth(labels[labelBase + entry.state]));

        if (((heldBits & 131072) != 0) || (heldBits & 262144) != 0)
        {
            if(entry.state < itemCount)
            {
            	stateTable.setEntryKey(items[entry.state], entry);
            	// The selection resets to 0 so the next menu opens on its first row.
            	entry.state = 0;
            }
        }

        // A positive backState is the state to return to on the back key
        if((backState > 0) && (heldBits & 524288) != 0 )
        {
            entry.redraw = true;
            // backIndex is clamped to 0, so a negative index reopens the previous menu on its
            // first row.
            entry.state = Math.max(0, backIndex);
            stateTable.setEntryKey(backState, entry);
        }
        
        heldBits = 0;
        extraBits = 0;
        return 0;
    }

    ///////////////////////////////////////////////////////////////////
    // BEGIN updateMainMenu
    ///////////////////////////////////////////////////////////////////
    private static int updateMainMenu(CacheEntry entry)
    {
        // backState -1 means the back key does nothing in the main menu.
        return runMenu(entry, mainMenuKeys, 10, -1, -1, 5);
    }

    ///////////////////////////////////////////////////////////////////
    // BEGIN updateSelectionMenu
    ///////////////////////////////////////////////////////////////////
    private static int updateSelectionMenu(CacheEntry entry)
    {
    	int stringCount = languageNames.length;
    	int i;
        boolean changed = false;
        int menuId = 5;
        
    	entry.aux              = -1;
    	if(((heldBits & 8192) != 0))
    	{
    		  entry.aux = entry.state;
    		  entry.state = --entry.state < 0? stringCount - 1 : entry.state;
    		  changed = true;
    	}
    	if(((heldBits & 16384) != 0))
    	{
    		 entry.aux = entry.state;
    		 entry.state = ++entry.state >= stringCount? 0 : entry.state;
    		 changed = true;
    	}
    	
    	// A language change is applied while scrolling, not on confirm, so the list is redrawn
    	// with labels from the chunk for that language.
    	if(changed)
        {
            gameVars[16] = entry.state;
            selectChunk(entry.state);
            entry.redraw = true;
        }

    	showMenu(menuId);
        for(i = 0; i < stringCount; i++)
        {
            setColor(i == entry.state ? 16776960 : 0xFFFFFF);
            drawTextAnchored(88, 74 + i * 18, languageNames[i], Graphics.HCENTER | Graphics.TOP);
        }
        drawOverlayBorders(0, 0, 176, 208);
       
        drawPanel(65 + entry.state * 18, font.stringWidth(languageNames[entry.state]));
        
        if(((heldBits & 131072) != 0) || (heldBits & 262144) != 0)
        {
        	 
        	if(entry.state < stringCount)
            {
        		entry.state = 0;
        		entry.param = 0; 
        		hasMessage = true;
        		stateTable.setEntryKey(71, entry);
            }
        }

        heldBits = 0;
        extraBits = 0;
        return 0;
    }

	private static int updateOptionsMenu(CacheEntry entry) {
		if((heldBits & 8192) != 0)
		{
			--entry.state;
			entry.state = entry.state < 0 ? 1:entry.state;
		}
		
		if((heldBits & 16384)!=0)
		{
			++entry.state;
			entry.state = entry.state >= 2? 0:entry.state;
		}
		
		
		showTitle();
		int rowOffset = 0;
		int labelBase = 0;
		// aux is 0 on the first page and 2 on the confirm page. The confirm page prints the save
		// message for the current language above its two rows, taken from labels[99..].
		if(entry.aux != 0)
		{
			setColor(16777215);
			// Temporarily swap labels[0] for the save message while it is drawn
			String backup = labels[0];
			labels[0] = saveMessages[gameVars[16]];
			rowOffset = 1 + drawWrappedText(74, 0, 1);
			labels[0] = backup;
			labelBase = 99;
		}else
		{
			rowOffset = 0;
			labelBase = 17;
		}
		
         for(int i = 0; i < 2; i++)
         {
             if(i == entry.state)
            	 setColor(16776960);
             else
            	 setColor(16777215);
             drawTextAnchored(88, 74 + (rowOffset + i) * 18, labels[labelBase + i], Graphics.HCENTER | Graphics.TOP);
         }
         
         drawPanel(65 + (rowOffset + entry.state) * 18, font.stringWidth(labels[labelBase+entry.state]));
         
         if((heldBits & 131072) != 0 || (heldBits & 262144)!=0)
         {
        		 // state + aux picks the action. 0 opens the confirm page, 1 loads the stage and
        		 // goes to key 66, 2 goes to key 97, and 3 returns to the first page.
        		 switch(entry.state + entry.aux)
                 {
                 
                 case 0:
                	 entry.aux = 2;
                	 entry.state = 0;
                	 entry.redraw = true;
                	 break;
                 case 1:
                	 entry.redraw = true;
                	 stopAllPlayers();
        			 loadStage();
                     stateTable.setEntryKey(66, entry);
                     break;
                 case 2:
                	 stateTable.setEntryKey(97, entry);
                     break;
                 case 3:
                    
                	 entry.aux   = 0;
                 	 entry.state     = 0;
                 	 entry.redraw    = true;
                 	break;   	
                 }
         } else if ((heldBits & 524288) != 0 )
         {
        	    stateTable.setEntryKey(75, entry);
         }
         heldBits = 0;
         extraBits = 0;
 		return 0;
		
	}

	 private static int updateRoundEnd(CacheEntry entry) {
		 int barOffset;

		// States 0 to 3 alternate black and white screens as a flash. From state 4 on, the
		// backdrop is shown and two bars slide apart 8 px a frame until state 20.
		if (entry.state == 0 || entry.state == 2)
		{
			clearScreen(0);
		}
		else if(entry.state == 1 || entry.state == 3)
		{
			
			clearScreen(0xFFFFFF);
		}
		else
		{
			clearScreen(0);
			drawSprite(backdrop, 88, 104, bossLayout[0]);

			if (entry.state < 20)
			{
				setColor(0);
				barOffset = 0 + (entry.state << 3);
				fillRectangle(0, 104, 160 - barOffset, 10);
				fillRectangle(barOffset, 94, 160, 10);
			}
		}
		entry.state++;
		// Ends at state 50, or on confirm once past state 5.
		if (entry.state == 50 || ((entry.state > 5) && ((heldBits & 131072) != 0)))
		{
			// A non-negative insertScore result is kept in aux and leads to key 96. A negative one
			// returns to key 71. The data is saved in both cases.
			entry.aux = insertScore(score);
			if (entry.aux >= 0)
			{
				
				entry.state = 1;
			}
			else
			{
				entry.state = 0;
				entry.aux   = 0;
			}
			entry.param = 0;
			if (entry.state != 0)
			{
				entry.redraw = true;
				stateTable.setEntryKey(96, entry);
			}
			else
			{
				entry.param = 0;
				stateTable.setEntryKey(71, entry);
				framePeriod = 10;
			}
			
			saveData();
		}
		heldBits = 0;
		extraBits = 0;
		return 0;
		

	}

	 private static int updateLoadScreen(CacheEntry entry) {
		 boolean hasError = false;
		 // Only state 0 tries to load image 9. Any other state shows the error with whatever
		 // currentText already holds.
		 if (entry.state == 0)
			{
				if (null == getImage( 9, false))
				{
					currentText = "LOAD ERROR";
					hasError = true;
				}
			}
			else
			{
				hasError = true;
			}

			if (hasError)
			{
				 showMessage(entry, currentText + " 6");
			}
			else
			{
				entry.state    = 0;
				entry.aux = 0;
				stateTable.setEntryKey(81, entry);
				framePeriod = framePeriods[gameVars[5]];
			}
			 return 0;
		 
	 }

	 private static int openOptionsMenu(CacheEntry entry)
	 {
	        entry.state     = 0;
	        entry.aux = 0;
	        entry.redraw    = true;
	        stateTable.setEntryKey(83, entry);
	        updateOptionsMenu(entry);
	        return 0;
	  }

	 private static int openSettingsMenu(CacheEntry entry) {
		 // count ends at 5, so this menu scrolls over rows 0 to 4.
		 entry.param = 6;
		 entry.param--;
	        entry.state     = 0;
	        entry.aux = 0;
	        entry.cursor = 0;
	        entry.redraw    = true;
	        stateTable.setEntryKey(86, entry);
	        showMenu(2);
	        updateSettingsMenu(entry);
	        return 0;
		 
	 }

	 private static int openHighScores(CacheEntry entry) {	 
		 entry.state     = 0;
		 entry.redraw    = true;
		 stateTable.setEntryKey(90, entry);
	     updateHighScores(entry);
		 return 0;
		 }

	 private static int updateSettingsMenu(CacheEntry entry) {
	        int adjustedRow;
	        int selectedRowWidth;
	        int row;
	        int languageIndex  = 0;

	        if((heldBits & 8192) != 0)
	        {
	            entry.aux = entry.state;
	            // Same wrap-around as runMenu, but bounded by entry.count instead of an array
	            // length.
	            entry.state = --entry.state < 0? entry.param - 1 : entry.state;
	        }
	        if ((heldBits & 16384) != 0)
	        {
	            entry.aux = entry.state;
	            entry.state = ++entry.state >= entry.param? 0 : entry.state;
	        }
	        showMenu(2);
	        if( entry.redraw)
	        {
	            selectedRowWidth = 0;
	            for(row = 0; row < entry.param; row++)
	            {
	                setColor(row == entry.state? 16776960: 16777215);
	                optionLabel = labels[20 + optionLabelIds[row]];

	                switch(row)
	                {
	                    case 0:
	                        currentText = labels[82 + gameVars[1]];
	                        break;

	                    case 1:
	                    	if(gameVars[5] == 0)
	                        	currentText = "1";
	                    	else if(gameVars[5] == 1)
	                        	currentText = "2";
	                    	else
	                        	currentText = "3";
	                        break;

	                    case 2:
	                    	currentText = languageNames[gameVars[16]]; 
	                    	break;

	                    case 3:
	                        currentText = mode != 1? labels[101] : labels[102];
	                        break;

	                    case 4:
	                        currentText = !soundEnabled? labels[88] : labels[87];	
	                        break;
	                        
	                    case 5:
	                        currentText = gameVars[4]==0? labels[88] : labels[87];
	                        break;
	                        
	                }

	                int labelWidth = textWidth(optionLabel);
	                int separatorWidth = textWidth(separator);
	                int valueWidth = textWidth(currentText);
	                // Each row is label, separator and value centred as one string. The total
	                // selectedRowWidth is kept for the highlight panel of the selected row.
	                int rowStartX = (176 - (labelWidth + separatorWidth + valueWidth)) / 2;
	                int rowY = 74 + row * 18;
	                drawText(rowStartX, rowY, optionLabel);
	                drawText(rowStartX + labelWidth, rowY, separator);
	                drawText(rowStartX + labelWidth + separatorWidth,
	                        rowY,
	                        currentText
	                );

	                if(row == entry.state)
	                    selectedRowWidth = labelWidth + separatorWidth + valueWidth;
	            }
	            
	            drawOverlayBorders(0, 0, 176, 208);
	            drawPanel(65 + entry.state * 18, selectedRowWidth);
	        }

	        // adjustedRow stays -1 unless left or right (32768 / 65536) is held. A value then changes
	        // only on the highlighted row, and -1 falls through to the back check.
	        adjustedRow = -1;
	        if(( heldBits & 32768) != 0 || (heldBits & 65536) != 0)
	            adjustedRow = entry.state;

	        switch(adjustedRow)
	        {
	            case 0:
	                entry.aux = entry.state;
	                if((heldBits & 32768) != 0)
	                {
	                    --gameVars[1];
	                    if(gameVars[1]  < 0)
	                    	gameVars[1] = 2;
	                } else
	                {
	                    ++gameVars[1];
	                    if(gameVars[1] > 2)
	                    	gameVars[1] = 0;
	                }
	                entry.state = adjustedRow;
	                entry.redraw = true;
	                
	                break;
	                
	          case 1:
	                entry.aux = entry.state;	
	                if((heldBits & 32768) != 0)
	                {
	                    --gameVars[5];
	                    if(gameVars[5]  < 0)
	                    	gameVars[5] = 2;
	                }
	                else
	                {
	                    ++gameVars[5];
	                    if(gameVars[5] > 2)
	                    	gameVars[5] = 0;
	                }
	                // The time limit follows the chosen setting right away, so it matches what
	                // startGame and the load screen later read.
	                framePeriod = framePeriods[gameVars[5]];
	                entry.state = adjustedRow;
	                entry.redraw = true;
	               
	                break;
	                
	                
	            case 2:
	                languageIndex  = gameVars[16];	               
	                entry.aux = entry.state;	
	                if((heldBits & 32768) != 0)
	                {
	                	 languageIndex--;
	                	 // The language index wraps over 0..4.
	                	 if(languageIndex < 0)
	                		 languageIndex = 4;
	                } else if(++languageIndex >= 5)
	                	 languageIndex = 0;
	                entry.state  = adjustedRow;
	                
	                gameVars[16] = languageIndex;
	                selectChunk(languageIndex);
	                
	                break;
	                
	            case 3:      
	            	entry.aux = entry.state;
	            	mode = mode == 0 ? 1 : 0;
	                entry.state = adjustedRow;
	                entry.redraw = true;
	                
	                break;
	           
	          
	            case 4:
	            	entry.aux = entry.state;
	            	// Toggling sound starts or stops the music at once instead of waiting for the
	            	// next track.
	            	soundEnabled = !soundEnabled;
	                if(soundEnabled)
	                    playTrack(musicTrack, true);
	                else
	                	stopAllPlayers();
	                entry.state   = adjustedRow;
	                entry.redraw   = true;
	                break;
	                
	            case 5:
	                 entry.aux = entry.state;
	                 gameVars[4] ^= 1;
	                 entry.state = adjustedRow;
	                 entry.redraw = true;
	                break;

	            
	            default:
	                if((heldBits & 524288) != 0)
	                {
	                    entry.state   = 1;
	                    entry.aux = 0;
	                    entry.redraw   = true;
	                    stateTable.setEntryKey(76, entry);
	                }
	                
	                
	        }
	        heldBits = 0;
	        extraBits = 0;
	        return 0;
		 
	 }

	 private static int updateHighScores(CacheEntry entry) {

		 // The back key returns to key 76 with row 2 selected.
		 return runMenu(entry, infoMenuKeys, 27, 76, 2, 3);
	 }
    /**
     * Holds the game's shared state as statics. Each screen handler takes the current entry, reads
     * heldBits and changes screens by passing a new key to stateTable.setEntryKey.
     */

    private static int handleAboutScreen(final CacheEntry entry)
    {
        // Both masks (0xA000 and 0x14000) just flip between page 0 and page 1, so either direction
        // works.
        if ((heldBits & 40960) != 0)
        {
            entry.state ^= 1;
            entry.redraw = true;
        }
        if ((heldBits & 81920) != 0)
        {
            entry.state ^= 1;
            entry.redraw = true;
        }
        GameScreen.graphics.setFont(GameScreen.largeFont);
        final int firstLabel = (entry.state == 0) ? 104 : 111;
        if (entry.redraw)
        {
            entry.redraw = false;
            showMenu(2);
            setColor(16777215);
            for (int i = 0; i < 6; ++i)
            {
                final String label = labels[firstLabel + i];
                // On page 0, row 1 shows the version and row 2 is left blank.
                if (firstLabel != 104 || i != 1)
                {
                    if (firstLabel == 104 && i == 2)
                    {
                        continue;
                    }
                    drawTextAnchored(88, 74 + i * 18, label, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    GameScreen.graphics.drawString("v " + getAppVersion(), 88, 74 + i * 18, Graphics.HCENTER | Graphics.TOP);
                }
            }
            drawLevelSelector(entry.state + 1, 2);
        }
        if ((heldBits & 524288) != 0x0)
        {
            entry.state = 3;
            entry.redraw = true;
            stateTable.setEntryKey(76, entry);
        }
        // Every handler clears heldBits and extraBits on exit, so a press is acted on in one frame
        // only.
        heldBits = 0;
        extraBits = 0;
        GameScreen.graphics.setFont(GameScreen.font);
        return 0;
    }

    /**
     * Greedy word wrap. The labelCount labels from labels[firstLabel] on flow into one paragraph, and a label
     * boundary does not break the line. Lines are at most 176 px wide in the current font, centred
     * at x 88, start at y and are 18 px apart. Returns the number of lines drawn.
     */
    private static final int drawWrappedText(final int y, final int firstLabel, final int labelCount)
    {
        final Font font = GameScreen.graphics.getFont();
        String line = "";
        int lineCount = 0;
        for (int i = 0; i < labelCount; ++i)
        {
            final String label = labels[firstLabel + i];
            final int length = label.length();
            int beginIndex = 0;
            do
            {
                final int spaceIndex = label.indexOf(' ', beginIndex);
                final String candidate = line + ("".equals(line) ? "" : " ") + ((spaceIndex > 0) ? label.substring(beginIndex, spaceIndex) : label.substring(beginIndex));
                final boolean overflows = font.stringWidth(candidate) > 176;
                // This is true only for the last word of the last label when it still fits. It
                // flushes the line with that word included.
                final boolean lastWordFits = spaceIndex < 0 && i + 1 == labelCount && !overflows;
                if (!overflows && !lastWordFits)
                {
                    line = candidate;
                    beginIndex = ((spaceIndex >= 0) ? (spaceIndex + 1) : length);
                }
                else
                {
                    // On overflow the pending line is drawn without the new word. beginIndex is
                    // not advanced, so that word starts the next line.
                    drawTextAnchored(88, y + lineCount * 18, lastWordFits ? candidate : line, Graphics.HCENTER | Graphics.TOP);
                    line = "";
                    ++lineCount;
                    if (lastWordFits)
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
        entry.aux = 0;
        entry.redraw = true;
        getImage(8, false);
        stateTable.setEntryKey(96, entry);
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
        // labelX is the fixed left x of the labels. The value column starts one character left of
        // centre, and rows run at y 92 to 164.
        for (int labelX = 88 - 5 * charWidth, row = 0; row < 5; ++row)
        {
            // Only when state is not 0 is the subState row highlighted red.
            if (entry.state == 0 || entry.aux != row)
            {
                setColor(16776960);
            }
            else
            {
                setColor(16711680);
            }
            final int rowY = 74 + (row + 1) * 18;
            drawText(labelX, rowY, labels[187 + row]);
            drawNumber(88 - charWidth, rowY, gameVars[10 + row]);
        }
        drawOverlayBorders(0, 0, 176, 208);
        if ((heldBits & 524288) != 0x0 && entry.state == 0)
        {
            entry.state = 4;
            entry.redraw = true;
            stateTable.setEntryKey(76, entry);
        }
        if (((heldBits & 262144) != 0x0 || (heldBits & 131072) != 0x0) && entry.state == 1)
        {
            entry.state = 0;
            entry.aux = 0;
            entry.param = 0;
            stateTable.setEntryKey(71, entry);
            framePeriod = 10;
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
        int labelOffset = 5 * entry.aux;
        if (entry.aux > 5)
        {
            --labelOffset;
        }
        setColor(16777215);
        for (int i = 0; i < 4; ++i)
        {
            drawText(18, 18 * (i + 2), labels[39 + labelOffset + i]);
        }
        drawSprites(0);
        drawMenuButtons(34);
        drawOverlayBorders(0, 0, 176, 208);
        updateScore();
        // Energy is reset every frame, so damage taken on this screen never accumulates.
        playerSprite.health = 30000;
        if ((heldBits & 524288) != 0x0)
        {
            actionQueue.clearAll();
            entry.state = 2;
            stateTable.setEntryKey(90, entry);
        }
        else if ((heldBits & 131072) != 0x0 || (heldBits & 262144) != 0x0)
        {
            // The pages cycle from 0 to 6 and back to 0.
            if (++entry.aux > 6)
            {
                entry.aux = 0;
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
        lastScore = 0;
        loadLevel(1);
        stage = 0;
        difficultyLevel = 0;
        framePeriod = framePeriods[gameVars[5]];
        clearPending();
        actionQueue.clearAll();
        resetLayout();
        tileSize = 10;
        cameraSegment = 0;
        cameraX = 0;
        eventIndex = 0;
        killsLeft = 0;
        killGoalFlags = 0;
        playerSprite = actionQueue.insert(1, 0);
        playerSprite.delay = 0;
        playerSprite.action = 0;
        // Positions are 16.16 fixed point: 1310720 = 20 << 16 matches x = 20, and 655360 = 10 <<
        // 16 matches z = 10. Keep the fixed and integer fields in step.
        playerSprite.xFixed = 1310720;
        playerSprite.yFixed = groundY << 16;
        playerSprite.zFixed = 655360;
        playerSprite.posX = 20;
        playerSprite.posY = groundY;
        playerSprite.posZ = 10;
        playerSprite.linkIndex = -1;
        playerSprite.group = 0;
        playerSprite.health = 30000;
        playerSprite.kind = 0;
        controller = actionQueue.insert(36, 1);
        controller.delay = 1;
        controller.controlFlags = 0;
        bossActor = actionQueue.insert(37, 3);
        bossActor.delay = 2;
        bossActor.controlFlags = 0;
        final CacheEntry opponent = actionQueue.insert(1, 2);
        opponent.delay = 0;
        opponent.action = 0;
        // 7864320 = 120 << 16, matching x = 120.
        opponent.xFixed = 7864320;
        opponent.yFixed = groundY << 16;
        opponent.zFixed = 655360;
        opponent.posX = 120;
        opponent.posY = groundY;
        opponent.posZ = 10;
        opponent.linkIndex = -1;
        opponent.stateFlags = 32;
        opponent.facing = 1;
        opponent.group = 1;
        opponent.health = 30000;
        opponent.lastHitBy = null;
        opponent.kind = 1;
        // The four type-41 entries follow the same pattern, for example 3276800 = 50 << 16 and
        // 1310720 = 20 << 16 here.
        final CacheEntry holdType2Item = actionQueue.insert(41, 4);
        holdType2Item.delay = 0;
        holdType2Item.action = -1;
        holdType2Item.xFixed = 3276800;
        holdType2Item.yFixed = groundY << 16;
        holdType2Item.zFixed = 1310720;
        holdType2Item.posX = 50;
        holdType2Item.posY = groundY;
        holdType2Item.posZ = 20;
        holdType2Item.linkIndex = -1;
        holdType2Item.group = 2;
        holdType2Item.kind = 8;
        holdType2Item.holdType = 2;
        final CacheEntry holdType3Item = actionQueue.insert(41, 4);
        holdType3Item.delay = 0;
        holdType3Item.action = -1;
        holdType3Item.xFixed = 5898240;
        holdType3Item.yFixed = groundY << 16;
        holdType3Item.zFixed = 1638400;
        holdType3Item.posX = 90;
        holdType3Item.posY = groundY;
        holdType3Item.posZ = 25;
        holdType3Item.linkIndex = -1;
        holdType3Item.state = 6;
        holdType3Item.group = 2;
        holdType3Item.kind = 8;
        holdType3Item.holdType = 3;
        final CacheEntry holdType0Item = actionQueue.insert(41, 4);
        holdType0Item.delay = 0;
        holdType0Item.action = -1;
        holdType0Item.xFixed = 4587520;
        holdType0Item.yFixed = groundY << 16;
        holdType0Item.zFixed = 327680;
        holdType0Item.posX = 70;
        holdType0Item.posY = groundY;
        holdType0Item.posZ = 5;
        holdType0Item.linkIndex = -1;
        holdType0Item.group = 2;
        holdType0Item.kind = 8;
        holdType0Item.holdType = 0;
        final CacheEntry holdType1Item = actionQueue.insert(41, 4);
        holdType1Item.delay = 0;
        holdType1Item.action = -1;
        holdType1Item.xFixed = 7208960;
        holdType1Item.yFixed = groundY << 16;
        holdType1Item.zFixed = 327680;
        holdType1Item.posX = 110;
        holdType1Item.posY = groundY;
        holdType1Item.posZ = 5;
        holdType1Item.linkIndex = -1;
        holdType1Item.group = 2;
        holdType1Item.kind = 8;
        holdType1Item.holdType = 1;
        flags = 0;
        entry.state = 0;
        entry.aux = 0;
        entry.param = 0;
        stateTable.setEntryKey(93, entry);
        // Running the intro handler now draws its first frame in this same call.
        handleLevelIntro(entry);
        return 0;
    }

    private static int loadNextAsset(final CacheEntry entry)
    {
        boolean failed = false;
        switch (entry.state)
        {
            // State 8 is reached only after steps 0 to 7 succeed. The increment below still runs
            // after this reset, so the handler under key 91 starts with state 1, not 0.
            case 8:
            {
                entry.state = 0;
                entry.aux = 0;
                stateTable.setEntryKey(91, entry);
                framePeriod = framePeriods[gameVars[5]];
                break;
            }
            case 0:
            {
                framePeriod = 10;
                break;
            }
            case 2:
            {
                failed = (null == loadDualImage(0, 14, -1));
                break;
            }
            case 3:
            {
                failed = (null == loadDualImage(1, 19, -1));
                break;
            }
            case 4:
            {
                failed = (null == loadDualImage(8, 13, -1));
                break;
            }
            case 5:
            {
                failed = (null == loadDualImage(7, 12, -1));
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
                failed = true;
                break;
            }
        }
        if (failed)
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
        stateTable.setEntryKey(98, entry);
        // Drawing the select screen immediately avoids a blank frame after the switch.
        handleCharacterSelect(entry);
        return 0;
    }

    private static int handleCharacterSelect(final CacheEntry entry)
    {
        if ((heldBits & 32768) != 0x0 || (heldBits & 65536) != 0x0)
        {
            entry.state ^= 1;
        }
        if (entry.redraw)
        {
            entry.redraw = false;
            showTitle();
            setColor(16777215);
            currentText = labels[91];
            drawTextAnchored(88, 74, currentText, Graphics.HCENTER | Graphics.TOP);
        }
        // The two square buttons of width buttonSize share 176 px with three equal gaps. For buttonSize = 40 the gap
        // is 32, and the buttons sit at x 32 and x 104.
        final int buttonSize = GameScreen.faceRegions[0][2];
        final int buttonGap = (176 - 2 * buttonSize) / 3;
        final int buttonY = 104;
        setColor((entry.state == 0) ? 16711680 : 8355711);
        // The selected button gets a red frame 1 px wider on each side; the other gets grey.
        fillRectangle(buttonGap - 1, buttonY - 1, buttonSize + 2, buttonSize + 2);
        drawSprite(GameScreen.faceImage, buttonGap, buttonY, GameScreen.faceRegions[0]);
        setColor((entry.state == 0) ? 8355711 : 16711680);
        fillRectangle(buttonGap + buttonSize + buttonGap - 1, buttonY - 1, buttonSize + 2, buttonSize + 2);
        drawSprite(GameScreen.faceImage, buttonGap + buttonSize + buttonGap, buttonY, GameScreen.faceRegions[1]);
        setColor((entry.state == 0) ? 16777215 : 8355711);
        currentText = "BILLY";
        drawTextAnchored(buttonGap + (buttonSize >> 1), buttonY + buttonSize + 18, currentText, Graphics.HCENTER | Graphics.TOP);
        setColor((entry.state == 0) ? 8355711 : 16777215);
        currentText = "JIMMY";
        drawTextAnchored(buttonGap + buttonSize + buttonGap + (buttonSize >> 1), buttonY + buttonSize + 18, currentText, Graphics.HCENTER | Graphics.TOP);
        drawOverlayBorders(0, 0, 176, 208);
        if ((heldBits & 131072) != 0x0 || (heldBits & 262144) != 0x0)
        {
            stopAllPlayers();
            livesLeft = 2;
            continues = 2;
            stage = 0;
            // Stores 0 for the left button and 1 for the right.
            playerCharacter = (byte)entry.state;
            prepareSave();
            stateTable.setEntryKey(66, entry);
        }
        else if ((heldBits & 524288) != 0x0)
        {
            if (gameVars[6] == 0)
            {
                stateTable.setEntryKey(75, entry);
            }
            else
            {
                stateTable.setEntryKey(82, entry);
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
                drawTextAnchored(88, 74 + i * 18, labels[31 + i], Graphics.HCENTER | Graphics.TOP);
            }
        }
        drawOverlayBorders(0, 0, 176, 208);
        if ((heldBits & 524288) != 0x0)
        {
            entry.state = 1;
            entry.redraw = true;
            stateTable.setEntryKey(90, entry);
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
            final int titleOffset = (entry.state < 7) ? 0 : 1;
            drawTextAnchored(88, 74, labels[137 + titleOffset], Graphics.HCENTER | Graphics.TOP);
            setColor(16777215);
            for (int i = 0; i < 5; ++i)
            {
                // Pages are spaced 6 labels apart but show 5, so page 4 reads labels[167] to
                // labels[171].
                drawTextAnchored(88, 74 + (i + 1) * 18, labels[143 + 6 * entry.state + i], Graphics.HCENTER | Graphics.TOP);
            }
            drawLevelSelector(entry.state + 1, 5);
        }
        drawOverlayBorders(0, 0, 176, 208);
        if ((heldBits & 524288) != 0x0)
        {
            entry.state = 0;
            entry.redraw = true;
            stateTable.setEntryKey(90, entry);
        }
        heldBits = 0;
        extraBits = 0;
        return 0;
    }

    private static int enterOptionsMenu(final CacheEntry entry)
    {
        entry.state = 0;
        entry.aux = 0;
        entry.redraw = true;
        stateTable.setEntryKey(100, entry);
        handleOptionsMenu(entry);
        return 0;
    }

    private static int startLevelSetup(final CacheEntry entry)
    {
        framePeriod = framePeriods[gameVars[5]];
        clearPending();
        actionQueue.clearAll();
        resetLayout();
        tileSize = 10;
        cameraSegment = 0;
        eventIndex = 0;
        killsLeft = 0;
        killGoalFlags = 0;
        playerSprite = actionQueue.insert(49, 0);
        final CacheEntry player = GameScreen.playerSprite;
        player.delay = 0;
        player.action = 51;
        player.posX = 68;
        player.posY = 166;
        player.xFixed = player.posX << 16;
        player.yFixed = player.posY << 16;
        player.linkIndex = -1;
        player.group = 0;
        player.health = 30000;
        player.kind = 0;
        final CacheEntry opponent = actionQueue.insert(49, 0);
        opponent.delay = 0;
        opponent.action = 51;
        opponent.posX = 108;
        opponent.posY = 166;
        opponent.xFixed = opponent.posX << 16;
        opponent.yFixed = opponent.posY << 16;
        opponent.linkIndex = -1;
        opponent.stateFlags = 32;
        opponent.facing = 1;
        opponent.group = 1;
        opponent.health = 30000;
        opponent.kind = 0;
        playTrack(6, false);
        entry.state = 0;
        entry.aux = 0;
        entry.param = 0;
        entry.redraw = true;
        stateTable.setEntryKey(103, entry);
        handleStoryScroll(entry);
        return 0;
    }

    private static int loadLevelStep(final CacheEntry entry)
    {
        boolean failed = false;
        switch (entry.state)
        {
            // Same as the loader above: after this reset the increment still runs, so handler 101
            // starts with state 1.
            case 3:
            {
                entry.state = 0;
                entry.aux = 0;
                stateTable.setEntryKey(101, entry);
                framePeriod = framePeriods[gameVars[5]];
                break;
            }
            case 0:
            {
                framePeriod = 10;
                break;
            }
            case 1:
            {
                failed = (null == getImage(8, false));
                break;
            }
            case 2:
            {
                failed = null == loadDualImage(0, 14, -1);
                break;
            }
            default:
            {
                failed = true;
                break;
            }
        }
        if (failed)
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
        if (entry.aux < 3)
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
                    drawTextAnchored(88, 74 + i * 18, labels[119 + entry.aux * 5 + i], Graphics.HCENTER | Graphics.TOP);
                }
            }
            else if (entry.state > 28)
            {
                entry.state = 0;
                ++entry.aux;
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
                drawTextAnchored(88, 20, labels[178], Graphics.HCENTER | Graphics.TOP);
                drawTextAnchored(88, 40, labels[179], Graphics.HCENTER | Graphics.TOP);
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
            if (entry.aux < 3)
            {
                entry.redraw = true;
                ++entry.aux;
                // A skipped page restarts at state 3, which is already full white, so the next
                // page has no fade-in.
                entry.state = 3;
            }
            else if (entry.aux >= 3 && entry.state > 15)
            {
                stopAllPlayers();
                closeAllPlayers();
                actionQueue.clearAll();
                entry.state = 0;
                entry.aux = 0;
                entry.param = 0;
                // Clearing gameVars[6] before saving makes handleContinue and the character select
                // take their gameVars[6] == 0 branches.
                gameVars[6] = 0;
                saveData();
                stateTable.setEntryKey(80, entry);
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
            stateTable.setEntryKey(90, entry);
        }
        heldBits = 0;
        extraBits = 0;
        return 0;
    }

    private static int enterInfoScreen(final CacheEntry entry)
    {
        entry.state = 0;
        entry.aux = 0;
        entry.redraw = true;
        stateTable.setEntryKey(105, entry);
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
     * Returns value limited to [low, high]. If low > high, the result is always high.
     */
    public static int clamp(final int value, final int low, final int high)
    {
        return Math.min(Math.max(low, value), high);
    }

    private static final void loadMapData(final int selector)
    {
        // Only the argument -1 loads anything; any other value returns at once.
        if(selector!=-1)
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
            GameScreen.replacementColors=(int[][])readMapResource(5);
            GameScreen.originalColors=(int[][])readMapResource(5);
            GameScreen.digitFrames=(int[][])readMapResource(7);
            GameScreen.animationFrames=new int[2][][];
            GameScreen.animationFrames[0]=(int[][])readMapResource(5);
            GameScreen.animationFrames[1]=(int[][])readMapResource(5);
            GameScreen.damageFactors=(int[][])readMapResource(6);
            GameScreen.checkpoints=(int[][])readMapResource(6);
            GameScreen.spawnTable=(int[][])readMapResource(7);
            GameScreen.spawnCommands=(int[][])readMapResource(6);
            GameScreen.moveSpeeds=(int[][])readMapResource(5);
            GameScreen.blockMap=(int[][])readMapResource(7);
            GameScreen.attackStats=(int[][])readMapResource(6);
            GameScreen.hitBoxes=(int[][])readMapResource(7);
            GameScreen.groupMasks=(int[])readMapResource(2);
            GameScreen.collisionBoxes=(int[][])readMapResource(7);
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
    private static final Object readMapResource(final int typeCode)
    {
        // The result is assigned only after a whole array is read. An IOException part-way through
        // therefore returns null, never a partial array.
        Object result = null;
        try
        {
            switch (typeCode)
            {
                case 0:
                {
                    // The length is a signed short, so at most 32767 elements.
                    final short shortCount = dataStream.readShort();
                    final short[] shorts = new short[shortCount];
                    for (int shortIndex = 0; shortIndex < shortCount; ++shortIndex)
                    {
                        shorts[shortIndex] = dataStream.readShort();
                    }
                    result = shorts;
                    break;
                }
                case 2:
                case 4:
                {
                    final short valueCount = dataStream.readShort();
                    final int[] values = new int[valueCount];
                    for (int valueIndex = 0; valueIndex < valueCount; ++valueIndex)
                    {
                        values[valueIndex] = ((typeCode == 4) ? dataStream.readInt() : dataStream.readByte());
                    }
                    result = values;
                    break;
                }
                case 5:
                case 6:
                case 7:
                {
                    // Outer and inner counts are signed bytes, so each is at most 127. A negative
                    // count throws NegativeArraySizeException, which this method's IOException
                    // catch does not handle.
                    final byte rowCount = dataStream.readByte();
                    final int[][] rows = new int[rowCount][];
                    for (int i = 0; i < rowCount; ++i)
                    {
                        final int[] row = new int[dataStream.readByte()];
                        for (int j = 0; j < row.length; ++j)
                        {
                            row[j] = ((typeCode == 5) ? dataStream.readInt() : ((typeCode == 7) ? ((int)dataStream.readByte()) : dataStream.readShort()));
                        }
                        rows[i] = row;
                    }
                    result = rows;
                    break;
                }
                case 8:
                {
                    // Each type-8 entry starts with one signed byte. A negative byte packedByte refers back
                    // to entry -packedByte-1, so -1 reuses entry 0. A non-negative byte starts a new 6×2
                    // table.
                    final int[][][] tables = new int[dataStream.readByte()][][];
                    for (int k = 0; k < tables.length; ++k)
                    {
                        byte packedByte = dataStream.readByte();
                        if (packedByte < 0)
                        {
                            // The earlier array is shared, not copied, so a change through either
                            // index shows in both. A back reference must point to an index already
                            // filled, or the entry is set to null.
                            tables[k] = tables[-packedByte - 1];
                        }
                        else
                        {
                            final int[][] table = new int[6][2];
                            tables[k] = table;
                            for (int l = 0; l < table.length; ++l)
                            {
                                // The byte read before this loop is pair 0, so each new table
                                // reads only five more bytes.
                                if (l != 0)
                                {
                                    packedByte = dataStream.readByte();
                                }
                                // The high bits (packedByte >> 3) index menuSequence and the low three
                                // bits index limits. For example, byte 0x1A gives menuSequence[3]
                                // and limits[2].
                                table[l][0] = GameScreen.menuSequence[packedByte >> 3];
                                table[l][1] = GameScreen.limits[packedByte & 0x7];
                            }
                        }
                    }
                    result = tables;
                    break;
                }
                default:
                    break;
            }
        }
        catch (IOException ex)
        {}
        return result;
    }
}
