import com.telrivia.fullscreen.game.GAMECANVAS;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener {
    private static MIDlet midlet;
    private static byte[] byteBuffer = new byte[68];
    public static Graphics graphics;
    private static int[] intTable;
    private int phase;
    private static final int[] autoStepCounts = {3, 3, 6};
    public static int startCountdown;
    public static TileScroller heldItem;
    public static Image[][] frames = new Image[9][2];
    public static int[] counts = new int[9];
    public static Image titleImage;
    public static Image backdrop_img;
    public static Image hudImage;
    public static int cameraX;
    public static int mapColumns;
    public static int viewWidth;
    public static int frameCounter2;
    public static int lives;
    public static int tickCount;
    public static int cameraX2;
    public static int wrapX;
    public static int flags;
    public static int bonus;
    public static int bonusB;
    public static int bonusCounter;
    public static int score;
    public static byte bgmByte;
    public static int mode;
    public static KeyedEntryTable actionQueue;
    public static KeyedEntryTable effectLists;
    public static CacheEntry playerSprite;
    public static CacheEntry ballSprite;
    public static CacheEntry bossActor;
    public static CacheEntry gameState;
    private static int[] slotMarks;
    public static int enemyCount;
    private static CacheEntry[] actorList;
    public static int bulletCount;
    private static CacheEntry[] pausedActors;
    private static int[][] scriptOffsets;
    private static int[][] scriptData;
    private static int[][][] layerData;
    public static int activeCount;
    public static CacheEntry[] actors;
    public static int[] actorTypes;
    public static int[] actorStates;
    public static int gearB;
    public static int heldBits;
    public static int input_heldBits;
    public static int[] inputHistory;
    public static int countA;
    public static int animationPhase;
    private static int pendingFlags;
    public static int groundY;
    public static final int[][] comboPatterns;
    public static int[][] speedTable2;
    public static int[][] hitBoxes;
    public static int[] hitMasks;
    public static final int[] bodyBox;

    /**
     * Runs an entry's per-state script up to its next frame. Opcodes are tried in the fixed order
     * -2, -3, -4, -7, -5, then a frame or -1, each at most once per call. A script must list them
     * in that order before each frame. Any other negative value leaves scriptPos where it is.
     */
    public static void advanceScript(boolean resetWait, CacheEntry entry) {
        // The owner link is dropped once the owner's state no longer equals the recorded
        // ownerIndex.
        if (entry.owner != null && entry.owner.state != entry.ownerIndex) {
            entry.owner = null;
            entry.ownerIndex = -1;
        }
        // Bit 0x40 is the blocked mark set by the tile snapping methods, and it is cleared on
        // every call.
        entry.flags &= ~0x40;
        if (entry.state == entry.prevState) {
            // Bit 1 marks a finished script, and it stays finished until the state changes.
            if ((entry.scriptFlags & 1) != 0) {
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
            entry.prevState = entry.state;
            entry.scriptPos = 0;
            entry.scriptFlags = 0;
        }
        int scriptIndex = entry.scriptId;
        int stateIndex = entry.state;
        int pos = entry.scriptPos;
        int op = scriptData[scriptIndex][scriptOffsets[scriptIndex][entry.state] + entry.scriptPos];
        // -2: jump to another position in the script
        if (op == -2) {
            // The jump target is relative to the state's own start offset, and only one jump is
            // followed per call.
            pos = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            op = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos];
        }
        if (op == -3) {
            // -3 carries six motion values, so its record is 7 ints long.
            entry.motionA = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            entry.motionB = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 2];
            entry.motionC = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 3];
            entry.motionD = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 4];
            entry.motionE = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 5];
            entry.motionF = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 6];
            pos += 7;
            op = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos];
        }
        if (op == -4) {
            // -4 carries seven motion values, so its record is 8 ints long.
            entry.motionG = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            entry.motionH = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 2];
            entry.motionI = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 3];
            entry.motionJ = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 4];
            entry.motionK = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 5];
            entry.motionL = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 6];
            entry.motionM = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 7];
            pos += 8;
            op = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos];
        }
        if (op == -7) {
            // -7 is a 2-int record holding the pause length.
            entry.pauseLength = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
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
            addYFixed(entry, scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 2]);
            addY(entry, scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 3]);
            pos += 4;
            op = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos];
        }
        // non-negative: a frame with its wait time and parameters
        if (op >= 0) {
            entry.waitTimer = op;
            entry.scriptFlags = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 1];
            entry.param1 = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 2];
            entry.param2 = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 3];
            entry.param3 = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 4];
            entry.x = scriptData[scriptIndex][scriptOffsets[scriptIndex][stateIndex] + pos + 5];
            pos += 6;
            entry.scriptPos = pos;
            return;
        }
        // -1: end of script
        if (op == -1) {
            // pos moves past the -1 marker, but the finished bit keeps later calls from reading
            // there.
            entry.scriptFlags |= 1;
            pos++;
        }
        entry.scriptPos = pos;
    }

    /**
     * Bit 0x80 keeps an entry out of actorList until recoverTimer runs out, and then 0x80 and
     * 0x800 are cleared. The list holds at most 16, and later entries are dropped.
     */
    public static void tickActor(CacheEntry entry) {
        if ((entry.flags & 0x80) != 0) {
            if (entry.recoverTimer > 0) {
                entry.recoverTimer--;
            } else {
                entry.flags &= ~0x880;
            }
        } else if (enemyCount < 16 && (entry.scriptFlags & 8) != 0) {
            actorList[enemyCount] = entry;
            enemyCount++;
        }
    }

    public static void queuePaused(CacheEntry entry) {
        if (bulletCount < 16 && (entry.scriptFlags & 4) != 0) {
            pausedActors[bulletCount] = entry;
            bulletCount++;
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
            slotMarks[i] = 0;
        }
        bulletCount = 0;
        enemyCount = 0;
        activeCount = 0;
    }

    /**
     * Only buckets 0 and 2 are searched, for entries flagged 0x10 within 40 px on the facing side;
     * facing non-zero looks toward lower x. Nothing is found unless ballSprite or bossActor has
     * status bit 1.
     */
    public static boolean hasActorAhead(CacheEntry entry) {
        if ((ballSprite.statusFlags & 1) == 0 && (bossActor.statusFlags & 1) == 0) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (i != 1 && i != 3 && i != 4 && i != 5) {
                for (CacheEntry other = actionQueue.getBucket(i); other != null; other = other.next) {
                    if ((other.flags & 0x10) != 0) {
                        if (entry.facing != 0) {
                            // The ±4 boxes overlap when posY differs by at most 8. For example,
                            // 100 and 108 match but 100 and 109 do not.
                            if (other.posX >= entry.posX - 40 && other.posX <= entry.posX && other.posY - 4 <= entry.posY + 4 && other.posY + 4 >= entry.posY - 4) {
                                return true;
                            }
                        } else if (other.posX <= entry.posX + 40 && other.posX >= entry.posX && other.posY - 4 <= entry.posY + 4 && other.posY + 4 >= entry.posY - 4) {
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
     * hits become the entry's plus one.
     */
    public static CacheEntry swapWithActor(CacheEntry entry) {
        if ((ballSprite.statusFlags & 1) == 0 && (bossActor.statusFlags & 1) == 0) {
            return null;
        }
        for (int i = 0; i < 6; i++) {
            if (i != 1 && i != 3 && i != 4 && i != 5) {
                for (CacheEntry other = actionQueue.getBucket(i); other != null; other = other.next) {
                    if ((other.flags & 0x10) != 0) {
                        if (entry.facing != 0) {
                            if (other.facing == 0 && other.posX >= entry.posX - 20 && other.posX <= entry.posX && other.posY - 4 <= entry.posY + 4 && other.posY + 4 >= entry.posY - 4 && other.depth == entry.depth) {
                                int oldX = other.posX;
                                setX(other, entry.posX - 15);
                                snapToTileX(other, oldX);
                                setX(entry, other.posX + 15);
                                other.depth = entry.depth;
                                other.lane = entry.lane;
                                other.posY = entry.posY;
                                other.hits = entry.hits + 1;
                                return other;
                            }
                        } else if (other.facing == 1 && other.posX <= entry.posX + 20 && other.posX >= entry.posX && other.posY - 4 <= entry.posY + 4 && other.posY + 4 >= entry.posY - 4 && other.depth == entry.depth) {
                            int oldX = other.posX;
                            setX(other, entry.posX + 15);
                            snapToTileX(other, oldX);
                            setX(entry, other.posX - 15);
                            other.depth = entry.depth;
                            other.lane = entry.lane;
                            other.posY = entry.posY;
                            other.hits = entry.hits + 1;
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
        if (entry.grabbed != null) {
            return null;
        }
        int x = entry.posX;
        int y = entry.posY;
        for (CacheEntry other = actionQueue.getBucket(4); other != null; other = other.next) {
            if ((other.flags & 0x100) == 0 && (1 << other.kind & hitMasks[entry.scriptId]) != 0) {
                int left = other.posX + hitBoxes[other.kind][0];
                int top = other.posY + hitBoxes[other.kind][1];
                int right = left + hitBoxes[other.kind][2];
                int bottom = top + hitBoxes[other.kind][3];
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
        if ((ballSprite.statusFlags & 2) != 0) {
            return false;
        }
        if ((playerSprite.flags & 0x880) != 0) {
            return false;
        }
        if (playerSprite.grabbed != null) {
            return false;
        }
        if (playerSprite.partner != null) {
            return false;
        }
        // Facing 1 looks toward lower x, and a dx of 0 counts on either side.
        int dx = playerSprite.posX - entry.posX;
        int dy = absoluteValue(playerSprite.posY - entry.posY);
        if ((dx > -24 && dx < 0 && entry.facing == 1 || dx < 24 && dx > 0 && entry.facing == 0 || dx == 0) && dy < 6 && entry.depth == playerSprite.depth) {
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
        if (entry.scriptId != 0) {
            return;
        }
        if ((entry.input & 2) != 0) {
            if (entry.kind == 2) {
                // With 0x8000 set while facing the other way, this call only turns, and the step
                // comes on a later call.
                if ((entry.input & 0x8000) == 0 || entry.facing == 0) {
                    setVelocityXOnly(entry, speedTable2[entry.scriptId][0]);
                    entry.state = 32;
                    actionQueue.setEntryKey(2, entry);
                    advanceScript(true, entry);
                    stepX(entry);
                }
                entry.facing = 0;
            } else {
                CacheEntry other = swapWithActor(entry);
                if (other != null && entry.grabbed == null) {
                    // A swap queues actions for both entries and clears their 0x1c flags and hold
                    // timers. It also marks the other with 0x400 and links it as partner.
                    addPending(46, 24, entry);
                    addPending(20, 16, other);
                    entry.flags &= ~0x1c;
                    entry.holdTimer = 0;
                    other.flags &= ~0x1c;
                    other.flags |= 0x400;
                    other.holdTimer = 0;
                    entry.partner = other;
                } else {
                    if ((entry.input & 0x8000) == 0 || entry.facing == 0) {
                        setVelocityXOnly(entry, speedTable2[entry.scriptId][0]);
                        entry.state = 1;
                        actionQueue.setEntryKey(2, entry);
                        advanceScript(true, entry);
                        stepX(entry);
                    }
                    entry.facing = 0;
                }
            }
        } else if ((entry.input & 1) != 0) {
            if (entry.kind == 2) {
                if ((entry.input & 0x4000) == 0 || entry.facing == 1) {
                    setVelocityXOnly(entry, -speedTable2[entry.scriptId][0]);
                    entry.state = 32;
                    actionQueue.setEntryKey(2, entry);
                    advanceScript(true, entry);
                    stepX(entry);
                }
                entry.facing = 1;
            } else {
                CacheEntry other = swapWithActor(entry);
                if (other != null && entry.grabbed == null) {
                    addPending(46, 24, entry);
                    addPending(20, 16, other);
                    entry.flags &= ~0x1c;
                    entry.holdTimer = 0;
                    other.flags &= ~0x1c;
                    other.flags |= 0x400;
                    other.holdTimer = 0;
                    entry.partner = other;
                } else {
                    if ((entry.input & 0x4000) == 0 || entry.facing == 1) {
                        setVelocityXOnly(entry, -speedTable2[entry.scriptId][0]);
                        entry.state = 1;
                        actionQueue.setEntryKey(2, entry);
                        advanceScript(true, entry);
                        stepX(entry);
                    }
                    entry.facing = 1;
                }
            }
        } else if ((entry.input & 4) != 0) {
            if (entry.kind == 2) {
                setAccelYOnly(entry, speedTable2[entry.scriptId][1]);
                entry.state = 32;
                actionQueue.setEntryKey(2, entry);
                advanceScript(true, entry);
                stepYFixed(entry);
            } else {
                CacheEntry other = swapWithActor(entry);
                if (other != null && entry.grabbed == null) {
                    addPending(46, 24, entry);
                    addPending(20, 16, other);
                    entry.flags &= ~0x1c;
                    entry.holdTimer = 0;
                    other.flags &= ~0x1c;
                    other.flags |= 0x400;
                    other.holdTimer = 0;
                    entry.partner = other;
                } else {
                    setAccelYOnly(entry, speedTable2[entry.scriptId][1]);
                    entry.state = 1;
                    actionQueue.setEntryKey(2, entry);
                    advanceScript(true, entry);
                    stepYFixed(entry);
                }
            }
        } else if ((entry.input & 8) != 0) {
            if (entry.kind == 2) {
                setAccelYOnly(entry, -speedTable2[entry.scriptId][1]);
                entry.state = 32;
                actionQueue.setEntryKey(2, entry);
                advanceScript(true, entry);
                stepYFixed(entry);
            } else {
                CacheEntry other = swapWithActor(entry);
                if (other != null && entry.grabbed == null) {
                    addPending(46, 24, entry);
                    addPending(20, 16, other);
                    entry.flags &= ~0x1c;
                    entry.holdTimer = 0;
                    other.flags &= ~0x1c;
                    other.flags |= 0x400;
                    other.holdTimer = 0;
                    entry.partner = other;
                } else {
                    setAccelYOnly(entry, -speedTable2[entry.scriptId][1]);
                    entry.state = 1;
                    actionQueue.setEntryKey(2, entry);
                    advanceScript(true, entry);
                    stepYFixed(entry);
                }
            }
        }
    }

    /**
     * countA always points at the newest slot of the 16-slot ring. matchComboPattern reads a code
     * of 0 as an empty slot.
     */
    public static void recordInput(int code) {
        countA++;
        countA &= 0xf;
        inputHistory[countA] = 0;
        inputHistory[countA] = code;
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
        animationPhase = 0;
        if ((gearB & 0x8000 | heldBits & 0x8000) != 0) {
            animationPhase |= 1;
            if ((input_heldBits & 0x8000) != 0) {
                animationPhase |= 0x4000;
            }
        } else if ((gearB & 0x10000 | heldBits & 0x10000) != 0) {
            animationPhase |= 2;
            if ((input_heldBits & 0x10000) != 0) {
                animationPhase |= 0x8000;
            }
        }
        if ((gearB & 0x2000 | heldBits & 0x2000) != 0) {
            animationPhase |= 4;
        } else if ((gearB & 0x4000 | heldBits & 0x4000) != 0) {
            animationPhase |= 8;
        }
        if ((gearB & 0x10 | heldBits & 0x10) != 0) {
            animationPhase |= 1;
            if ((input_heldBits & 0x10) != 0) {
                animationPhase |= 0x4000;
            }
        } else if ((gearB & 0x20 | heldBits & 0x20) != 0) {
            animationPhase |= 2;
            if ((input_heldBits & 0x20) != 0) {
                animationPhase |= 0x8000;
            }
        }
        if ((gearB & 2 | heldBits & 2) != 0) {
            animationPhase |= 4;
        } else if ((gearB & 0x80 | heldBits & 0x80) != 0) {
            animationPhase |= 8;
        }
        if ((heldBits & 8) != 0) {
            animationPhase |= 0x10;
        } else if ((heldBits & 0x40) != 0) {
            animationPhase |= 0x20;
        } else if ((heldBits & 0x400) != 0) {
            animationPhase |= 0x400;
        } else if ((heldBits & 0x100) != 0) {
            animationPhase |= 0x800;
        } else if ((heldBits & 1) != 0) {
            animationPhase |= 0x40;
        } else if ((heldBits & 0x200) != 0) {
            animationPhase |= 0x1000;
        } else if ((heldBits & 4) != 0) {
            animationPhase |= 0x80;
        }
        matchComboPattern();
        if (playerSprite != null) {
            playerSprite.input = animationPhase;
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
            // Starting 16 above countA keeps index & 0xf in range through all 16 decrements. For
            // example, countA 2 reads slots 2, 1, 0, 15 and so on.
            int index = countA + 16;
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
                animationPhase |= comboPatterns[patternIndex][0];
                // The first matching pattern wins. Clearing the history keeps it from firing again
                // on the next call.
                clearInputHistory();
                return;
            }
        }
    }

    /**
     * Starts state 6 only when the entry is below the surface, with a vertical speed from column 4
     * of speedTable2.
     */
    public static void beginFall(CacheEntry entry) {
        if (!isAboveGround(entry)) {
            setVelocity(entry, 0, speedTable2[entry.scriptId][4]);
            entry.state = 6;
            actionQueue.setEntryKey(9, entry);
            advanceScript(true, entry);
        }
    }

    /**
     * The surface height is groundY minus the tile height, and off the map it is groundY.
     */
    public static int groundHeightAt(CacheEntry entry) {
        int col = entry.posX / lives;
        int row = entry.posY / lives;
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
     * column, and moving left on the first pixel of the next. With lives 16 and a move into column
     * 5, x becomes 79 or 96.
     */
    public static void snapToTileX(CacheEntry entry, int oldX) {
        int col = entry.posX / lives;
        int row = entry.posY / lives;
        if (col >= 0 && row >= 0) {
            if (col < mapColumns && row < 6) {
                if (layerData[col][row][0] == 1 || groundY - layerData[col][row][1] < entry.depth) {
                    int diff = entry.posX - oldX;
                    if (diff > 0) {
                        setX(entry, col * lives - 1);
                    } else if (diff < 0) {
                        setX(entry, (col + 1) * lives);
                    }
                    // The 0x40 mark is set even when diff is 0 and x stays where it is.
                    entry.flags |= 0x40;
                }
                return;
            }
            // Past the right edge, or below row 5, x is pinned to the map's last pixel.
            setX(entry, mapColumns * lives - 1);
            entry.flags |= 0x40;
            return;
        }
        // Integer division truncates toward zero, so positions from 1 - lives to -1 still count as
        // column or row 0. Only lower values reach here.
        setX(entry, 0);
        entry.flags |= 0x40;
    }

    /**
     * Keeps y within rows 0 to 5 and out of blocking tiles, using the same rules as snapToTileX.
     * Past the map's left or right edge, nothing changes after the range clamps.
     */
    public static void snapToTileY(CacheEntry entry, int oldY) {
        int col = entry.posX / lives;
        int row = entry.posY / lives;
        if (entry.posY < 0) {
            setYFixed(entry, 0);
            entry.flags |= 0x40;
            return;
        }
        // These two clamps make 0 <= row < 6 hold for the layerData lookup below.
        if (entry.posY >= 6 * lives) {
            setYFixed(entry, 6 * lives - 1);
            entry.flags |= 0x40;
            return;
        }
        if (col >= 0 && col < mapColumns) {
            if (layerData[col][row][0] == 1 || groundY - layerData[col][row][1] < entry.depth) {
                int diff = entry.posY - oldY;
                if (diff > 0) {
                    setYFixed(entry, row * lives - 1);
                } else if (diff < 0) {
                    setYFixed(entry, (row + 1) * lives);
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
        int col = entry.posX / lives;
        int row = entry.posY / lives;
        if (col >= 0 && row >= 0) {
            if (col < mapColumns && row < 6) {
                if (layerData[col][row][0] == 4 && entry.depth >= groundHeightAt(entry)) {
                    entry.savedScore = entry.pendingScore;
                    entry.pendingScore = 0;
                } else if (layerData[col][row][0] == 5 && entry.depth >= groundHeightAt(entry)) {
                    entry.savedScore = entry.pendingScore;
                    entry.pendingScore = 0;
                    if (mode == 0 && gameState.stage != 93) {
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
        int col = x / lives;
        int row = y / lives;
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
    public static boolean isAboveGround(CacheEntry entry) {
        boolean result = false;
        int col = entry.posX / lives;
        int row = entry.posY / lives;
        try {
            if (col < 0 || row < 0 || col >= mapColumns || row >= 6) {
                return entry.depth >= groundY;
            }
            result = entry.depth >= groundY - layerData[col][row][1];
        } catch (Exception e1) {}
        return result;
    }
}
