import com.telrivia.fullscreen.game.GAMECANVAS;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the level state as statics, shared by the steering, collision and event passes below.
 */
public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener {

    private static MIDlet midlet = null;
    private static byte[] buffer = new byte[68];
    private long lastTick = 0L;
    public static Graphics graphics = null;
    private static int scratch[];
    private int phase = 0;
    // Per-difficulty odds, indexed by gameVars[1]
    private static final int ammoCurve[] = {3, 3, 6};
    /**
     * This is used as a bit mask rather than a threshold, so each entry tests a single bit of the
     * roll.
     */
    private static final int animTimeOdds[] = {4, 4, 1};
    /**
     * This is a threshold against a 0..15 roll. 0 never passes, 1 passes only on 0, and 2 passes
     * on 0 or 1.
     */
    private static final int animFrameOdds[] = {0, 1, 2};
    public static Image frames[][] = new Image[9][2];
    public static int slots[] = new int[9];
    public static Image titleImage;
    public static Image backdrop, spriteSheet;
    public static Image hudImage;
    public static int cameraX;
    public static int mapColumns;
    public static int viewWidth;
    public static int frameCounter2;
    public static int tickCount;
    public static int eventIndex;
    public static int ammo, bonusB, bonus, flags;
    public static int bonusCounter;
    public static int score;
    public static byte cardType;
    public static byte animFrame;
    public static int comboCount2;
    public static int comboTimer;
    public static int mode;
    public static int lastKey;
    public static KeyedEntryTable actionQueue;

    public static CacheEntry playerSprite;
    public static CacheEntry bossActor;
    public static CacheEntry gameState;
    public static int enemyCount;
    private static CacheEntry[] actorList;
    public static int bulletCount;
    private static CacheEntry[] effectList;
    private static int[][] eventTable;

    public static int activeCount;
    public static CacheEntry[] actors;
    public static int[] actorTypes;
    public static int[] actorStates;
    public static int[] gameVars;
    private static int animTick;
    private static int pendingFlags;
    private static int bannerHeight;
    public static int groundY;
    private static int pauseTicks;
    private static int frameCounter;
    public static int[][] collisionTable;
    public static int[][] spawnTable;
    public static int[][] animTable2;
    public static int[][] blockMap;
    public static int[][] blockAttributes;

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
                actor.moveBits = 0;
                actor.stateFlags &= ~0x200;
            }
            actor.timer--;
            if (actor.timer > 0) {
                return;
            }
            actor.stateFlags &= ~0x204;
        }
        // While objectFlags 0x10 stays set, the wait is re-armed every 2 ticks, so the actor stays
        // still.
        if ((actor.objectFlags & 0x10) != 0) {
            actor.stateFlags |= 4;
            actor.timer = 2;
            actor.moveBits = 0;
            return;
        }
        // Every branch below starts from no move, and the "moveBits == 0" checks rely on this
        // reset.
        actor.moveBits = 0;
        // 0x32 is 50. The bands are: more than 50 pixels apart on x is far, 31..50 is mid range,
        // and 30 or less is close, where sidestepping and melee choices apply.
        if (absoluteValue(deltaX) > 0x32) {
            // Leaving close range cancels any sidestep in progress (0x80 right, 0x40 left).
            actor.stateFlags &= ~0xC0;
            // Far away: ranged attack when in line with the player
            if (actor.linked != null) {
                if (deltaZ < 5 && deltaZ > -5) {
                    if ((nextRandom() & 0xF) < ammoCurve[gameVars[1]]) {
                        if (actor.linked != null) {
                            if (actor.subKind == 0) {
                                actor.moveBits = 16;
                            } else if (actor.subKind == 1) {
                                actor.moveBits = 4096;
                            }
                        } else if (actor.kind == 5) {
                            actor.moveBits = 4096;
                        }
                    }
                }
            }
            // Otherwise walk towards the player
            if (actor.moveBits == 0) {
                if (deltaX > 0) {
                    // A kind-1 actor whose tile code just ahead exceeds its height above groundY
                    // takes move 128 instead of probing for a free tile.
                    if (tileCodeAt(actor.posX + 5, actor.posZ, true) > (groundY - actor.posY)
                            && actor.kind == 1) {
                        actor.moveBits = 128;
                    } else {
                        // The probes run in a fixed order: 10 pixels ahead on x first, then +6 on
                        // z, then -6 on z. The first free tile wins. If all three are blocked,
                        // moveBits stays 0 for this tick.
                        if (tileAt(actor.posX + 10, actor.posZ) == 0) {
                            actor.moveBits = 2;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                            actor.moveBits = 4;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                            actor.moveBits = 8;
                            return;
                        }
                    }
                } else {
                    if (tileCodeAt(actor.posX - 5, actor.posZ, true) > (groundY - actor.posY)
                            && actor.kind == 1) {
                        actor.moveBits = 128;
                    } else {
                        if (tileAt(actor.posX - 10, actor.posZ) == 0) {
                            actor.moveBits = 1;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                            actor.moveBits = 4;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                            actor.moveBits = 8;
                            return;
                        }
                    }
                }
            }
        } else if (absoluteValue(deltaX) > 30) {
            actor.stateFlags &= ~0xC0;
            // Mid range: ranged attack when in line with the player
            if (deltaZ < 5 && deltaZ > -5) {
                if ((nextRandom() & animTimeOdds[gameVars[1]]) != 0) {
                    if (actor.linked != null) {
                        if (actor.subKind == 1) {
                            actor.moveBits = 4096;
                        } else {
                            actor.moveBits = 16;
                        }
                    } else if (actor.kind == 5
                            || actor.kind == 4) {
                        actor.moveBits = 4096;
                    }
                }
            }
            // Otherwise walk towards the player
            if (actor.moveBits == 0) {
                if (deltaX > 0) {
                    if (tileCodeAt(actor.posX + 5, actor.posZ, true) > (groundY - actor.posY)
                            && actor.kind == 1) {
                        actor.moveBits = 128;
                    } else {
                        if (tileAt(actor.posX + 10, actor.posZ) == 0) {
                            actor.moveBits = 2;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                            actor.moveBits = 4;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                            actor.moveBits = 8;
                            return;
                        }
                    }
                } else {
                    if (tileCodeAt(actor.posX - 5, actor.posZ, true) > (groundY - actor.posY)
                            && actor.kind == 1) {
                        actor.moveBits = 128;
                    } else {
                        if (tileAt(actor.posX - 10, actor.posZ) == 0) {
                            actor.moveBits = 1;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                            actor.moveBits = 4;
                            return;
                        }
                        if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                            actor.moveBits = 8;
                            return;
                        }
                    }
                }
            }
        } else if ((actor.stateFlags & 0x80) != 0) {
            actor.timer--;
            if (actor.timer == 0) {
                actor.stateFlags &= ~0xC0;
                actor.stateFlags |= 0x100;
                actor.timer = 10;
                return;
            }
            // The x step only happens once timer < 8. A sidestep started with timer 10 therefore
            // spends its first two ticks (9 and 8) only probing z, while one started with 8 moves
            // on x from its first tick.
            if (tileAt(actor.posX + 10, actor.posZ) == 0 && actor.timer < 8) {
                actor.moveBits = 2;
                return;
            }
            if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.moveBits = 4;
                return;
            }
            if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.moveBits = 8;
                return;
            }
        } else if ((actor.stateFlags & 0x40) != 0) {
            actor.timer--;
            if (actor.timer == 0) {
                actor.stateFlags &= ~0xC0;
                actor.stateFlags |= 0x100;
                actor.timer = 10;
                return;
            }
            if (tileAt(actor.posX - 10, actor.posZ) == 0 && actor.timer < 8) {
                actor.moveBits = 1;
                return;
            }
            if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                actor.moveBits = 4;
                return;
            }
            if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                actor.moveBits = 8;
                return;
            }
        } else {
            // When the player is more than 5 away on z, the actor may start a sidestep, and
            // otherwise closes the z gap first, preferring x only if that z tile is blocked.
            if (deltaZ > 5) {
                if ((actor.stateFlags & 0x100) != 0) {
                    actor.timer--;
                    if (actor.timer == 0) {
                        actor.stateFlags &= ~0x100;
                    }
                } else if (((nextRandom() & 0xF) < animFrameOdds[gameVars[1]])) {
                    if (deltaX > 0) {
                        actor.stateFlags |= 0x80;
                    } else {
                        actor.stateFlags |= 0x40;
                    }
                    actor.timer = 8;
                    return;
                }
                if (tileAt(actor.posX, actor.posZ + 6) == 0) {
                    actor.moveBits = 4;
                    return;
                } else if (tileAt(actor.posX + 10, actor.posZ) == 0 && deltaX > 0) {
                    actor.moveBits = 2;
                    return;
                } else if (tileAt(actor.posX - 10, actor.posZ) == 0 && deltaX < 0) {
                    actor.moveBits = 1;
                    return;
                }
            } else if (deltaZ < -5) {
                if ((actor.stateFlags & 0x100) != 0) {
                    actor.timer--;
                    if (actor.timer == 0) {
                        actor.stateFlags &= ~0x100;
                    }
                } else if (((nextRandom() & 0xF) < animFrameOdds[gameVars[1]])) {
                    if (deltaX > 0) {
                        actor.stateFlags |= 0x80;
                    } else {
                        actor.stateFlags |= 0x40;
                    }
                    actor.timer = 8;
                    return;
                }
                if (tileAt(actor.posX, actor.posZ - 6) == 0) {
                    actor.moveBits = 8;
                    return;
                } else if (tileAt(actor.posX + 10, actor.posZ) == 0 && deltaX > 0) {
                    actor.moveBits = 2;
                    return;
                } else if (tileAt(actor.posX - 10, actor.posZ) == 0 && deltaX < 0) {
                    actor.moveBits = 1;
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
                if ((player.frame >= 14 && player.frame <= 18)
                        || player.frame == 34) {
                    if ((actor.stateFlags & 0x100) != 0) {
                        actor.timer--;
                        if (actor.timer <= 0) {
                            actor.stateFlags &= ~0x100;
                        }
                    } else if (((nextRandom() & 0xF) < animFrameOdds[gameVars[1]])) {
                        if (deltaX > 0) {
                            actor.stateFlags |= 0x80;
                        } else {
                            actor.stateFlags |= 0x40;
                        }
                        actor.timer = 10;
                    }
                } else {
                    // The roll is 0..15. Values 0-2 give 48, 5-6 give 32, 8-9 and 10-11 depend on
                    // kind, 12 gives 2048, and 14-15 roll for a sidestep. Values 3, 4, 7 and 13
                    // leave the actor idle.
                    int rn2 = nextRandom() & 0xF;
                    switch (rn2) {
                        case 0:
                        case 1:
                        case 2:
                            actor.moveBits = 48;
                            break;
                        case 5:
                        case 6:
                            actor.moveBits = 32;
                            break;
                        case 8:
                        case 9:
                            if (actor.kind == 2 || actor.kind == 4
                                    || actor.kind == 5) {
                                actor.moveBits = 4096;
                            } else if (actor.kind == 3 || gameVars[1] == 0) {
                                // Kind 3, or any kind at difficulty 0, gets 16 here. Other kinds
                                // get 128.
                                actor.moveBits = 16;
                            } else {
                                actor.moveBits = 128;
                            }
                            break;
                        case 10:
                        case 11:
                            if (actor.kind == 2 || actor.kind == 4) {
                                actor.moveBits = 64;
                            } else if (actor.kind == 5) {
                                actor.moveBits = 4096;
                            }
                            break;
                        case 12:
                            actor.moveBits = 2048;
                            break;
                        case 14:
                        case 15:
                            if ((actor.stateFlags & 0x100) != 0) {
                                actor.timer--;
                                if (actor.timer == 0) {
                                    actor.stateFlags &= ~0x100;
                                }
                            } else if (((nextRandom() & 0xF) < animFrameOdds[gameVars[1]])) {
                                if (deltaX > 0) {
                                    actor.stateFlags |= 0x80;
                                } else {
                                    actor.stateFlags |= 0x40;
                                }
                                actor.timer = 10;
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
            actors[record].frame = actorStates[record];
            actionQueue.setEntryKey((actorTypes[record]), actors[record]);
            advanceScript(true, actors[record]);
        }
    }

    // Tests every attack box against every actor and applies hits.
    public static void resolveCollisions() {
        int ax;
        int ax2;
        int bx;
        int bx2;
        int al;
        int ah;
        int bl;
        int bh;
        int ad;
        int ad2;
        int bd;
        int bd2;
        int ax3;
        int dummy;
        CacheEntry attacker = null;
        CacheEntry target = null;
        for (int i = 0; i < bulletCount; i++) {
            attacker = effectList[i];
            for (int j = 0; j < enemyCount; j++) {
                target = actorList[j];
                // A hit needs different groups, or attacker collisionFlags bit 2 to allow hits
                // within the same group. An actor never hits itself. A target with collisionFlags
                // 0x80 can only be hit by an attacker with 0x40. The lastHitBy check keeps one
                // attacker from landing again on the same target while their boxes keep
                // overlapping.
                if ((attacker.group != target.group || (attacker.collisionFlags & 2) != 0)
                        && attacker != target && target.lastHitBy != attacker
                        && ((target.collisionFlags & 0x80) == 0
                        || (attacker.collisionFlags & 0x40) != 0)) {
                    // Hit boxes, mirrored when facing left
                    if (attacker.facing != 0) {
                        ax = attacker.posX - attacker.boxXFront - attacker.boxXBack;
                    } else {
                        ax = attacker.posX + attacker.boxXFront;
                    }
                    ax2 = ax + attacker.boxXBack;
                    if (target.facing != 0) {
                        bx = target.posX - target.boxXFrontB - target.boxXBackB;
                    } else {
                        bx = target.posX + target.boxXFrontB;
                    }
                    bx2 = bx + target.boxXBackB;
                    al = attacker.posY + attacker.boxYLow;
                    ah = al + attacker.boxYHigh;
                    bl = target.posY + target.boxYLowB;
                    bh = bl + target.boxYHighB;
                    ad = attacker.posZ + attacker.boxZLow;
                    ad2 = ad + attacker.boxZHigh;
                    bd = target.posZ + target.boxZLowB;
                    bd2 = bd + target.boxZHighB;
                    // Overlap is tested with inclusive bounds on all three axes, so boxes whose
                    // edges touch still count as a hit.
                    if ((ax <= bx2) && (bx <= ax2)) {
                        if ((ad <= bd2) && (bd <= ad2)) {
                            if ((al <= bh) && (bl <= ah)) {
                                // These two cases change the attacker's actionIndex itself, so the
                                // promotion to 5 lasts beyond this hit. bossFlags bit 2 is cleared
                                // after every hit, so the first case applies to one hit only.
                                if (playerSprite == target
                                        && (bossActor.bossFlags & 2) != 0) {
                                    attacker.actionIndex = 5;
                                } else if (target.frame == 12
                                        && (attacker.actionIndex == 1 || attacker.actionIndex == 2
                                        || attacker.actionIndex == 3)) {
                                    attacker.actionIndex = 5;
                                }
                                bossActor.bossFlags &= ~2;
                                int hitMoveType;
                                // The target drops what it holds
                                if (target.linked != null) {
                                    if (target.subKind == 2) {
                                        if (target.facing != 0) {
                                            setVelocityX(target.linked, -8);
                                        } else {
                                            setVelocityX(target.linked, 8);
                                        }
                                        setAccel(target.linked, -0x80000, 0x50000);
                                        target.linked.timer = 0;
                                        target.linked.argument = 0;
                                        actionQueue.setEntryKey(44, target.linked);
                                        target.linked.frame = 0;
                                    } else {
                                        target.linked.collisionFlags = 0;
                                        if (target.subKind == 3) {
                                            target.linked.timer = 6;
                                        } else {
                                            target.linked.timer = 0;
                                        }
                                        if (target.facing != 0) {
                                            setVelocityXOnly(target.linked, -0x40000);
                                        } else {
                                            setVelocityXOnly(target.linked, 0x40000);
                                        }
                                        setAccel(target.linked, -0x60000, 0x80000);
                                        actionQueue.setEntryKey((43), target.linked);
                                    }
                                    // Clearing linked and setting subKind to -1 means later
                                    // steering and collision passes treat the target as holding
                                    // nothing.
                                    target.linked = null;
                                    target.subKind = -1;
                                }
                                // Hit type and frame, airborne or grounded
                                if (target.posY < groundHeightAt(target)) {
                                    ax3 = blockMap[attacker.actionIndex][2];
                                    dummy = blockMap[attacker.actionIndex][3];
                                } else {
                                    ax3 = blockMap[attacker.actionIndex][0];
                                    dummy = blockMap[attacker.actionIndex][1];
                                }
                                hitMoveType = blockMap[attacker.actionIndex][4];
                                // Blocking frames turn light hits into a block
                                if (target.kind == 0 && target.facing != attacker.facing) {
                                    switch (target.frame) {
                                        case 35:
                                            if (ax3 == 1) {
                                                ax3 = 9;
                                                dummy = 36;
                                            } else if (ax3 == 2) {
                                                ax3 = 9;
                                                dummy = 37;
                                            }
                                            break;
                                        case 36:
                                        case 37:
                                            if (ax3 == 1 || ax3 == 2) {
                                                ax3 = 9;
                                                dummy = 35;
                                            }
                                            break;
                                    }
                                }
                                if (target.carried != null) {
                                    if ((target.carried.objectFlags & 0x400) != 0) {
                                        target.carried.frame = 9;
                                        actionQueue.setEntryKey(6, target.carried);
                                        advanceScript(true, target.carried);
                                    }
                                    target.carried.objectFlags &= ~0x41C;
                                    target.carried = null;
                                }
                                // Bits 4 and 8 and the cooldown survive only a run of type-1 hits.
                                // Any other type clears them before its reaction is applied.
                                target.objectFlags &= ~0x10;
                                if (ax3 != 1) {
                                    target.objectFlags &= ~0xC;
                                    target.cooldown = 0;
                                }
                                // Reaction and knockback by hit type
                                switch (ax3) {
                                    case 1:
                                        if (attacker.frame == 3) {
                                            target.objectFlags |= 4;
                                        } else if (attacker.frame == 4) {
                                            target.objectFlags |= 8;
                                        }
                                        target.cooldown = 10;
                                        target.frame = dummy;
                                        actionQueue.setEntryKey(12, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setVelocity(target, -0x10000, 0x4000);
                                        } else {
                                            setVelocity(target, 0x10000, -0x4000);
                                        }
                                        break;
                                    case 2:
                                        target.frame = dummy;
                                        actionQueue.setEntryKey(13, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setVelocity(target, -0x20000, 0x10000);
                                        } else {
                                            setVelocity(target, 0x20000, -0x10000);
                                        }
                                        break;
                                    case 3:
                                        target.frame = dummy;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0x30000, -0x240000, 0, 0, 0x100000);
                                        } else {
                                            setMotionDefault(target, 0x30000, -0x240000, 0, 0, 0x100000);
                                        }
                                        break;
                                    case 4:
                                        target.frame = dummy;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0xA0000, -0x180000, 0, 0, 0xF0000);
                                        } else {
                                            setMotionDefault(target, 0xA0000, -0x180000, 0, 0, 0xF0000);
                                        }
                                        break;
                                    case 5:
                                        target.frame = dummy;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0xA0000, -0x160000, 0, 0, 0xF0000);
                                        } else {
                                            setMotionDefault(target, 0xA0000, -0x160000, 0, 0, 0xF0000);
                                        }
                                        break;
                                    case 6:
                                        target.frame = dummy;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0x80000, -0x280000, 0, 0, 0x100000);
                                        } else {
                                            setMotionDefault(target, 0x80000, -0x280000, 0, 0, 0x100000);
                                        }
                                        break;
                                    case 7:
                                        target.frame = dummy;
                                        actionQueue.setEntryKey(14, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0x30000, -0x280000, 0, 0, 0x100000);
                                        } else {
                                            setMotionDefault(target, 0x30000, -0x280000, 0, 0, 0x100000);
                                        }
                                        break;
                                    case 8:
                                        target.frame = dummy;
                                        actionQueue.setEntryKey(15, target);
                                        advanceScript(true, target);
                                        if (attacker.facing != 0) {
                                            setMotionDefault(target, -0x40000, -0x60000, 0, 0, 0xA0000);
                                        } else {
                                            setMotionDefault(target, 0x40000, -0x60000, 0, 0, 0xA0000);
                                        }
                                        break;
                                    case 9:
                                        target.frame = dummy;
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
                                if (ax3 != 9) {
                                    target.healthBefore = target.health;
                                    if ((attacker == playerSprite) || (attacker.objectFlags & 0x200) != 0) {
                                        score += blockAttributes[attacker.blockIndex][1];
                                        // The base damage is scaled by the collisionTable factor
                                        // and then divided by 16, since * binds tighter than >>.
                                        // For example, 20 * 24 >> 4 = 30. Player-side attackers
                                        // read the odd row 1 + 2*cardType, and all other attackers
                                        // read the even row 2*cardType.
                                        target.health -= blockAttributes[attacker.blockIndex][0]
                                                * collisionTable[1 + (cardType << 1)][animFrame] >> 4;
                                        comboCount2++;
                                        comboTimer = 10;
                                    } else {
                                        target.health -= blockAttributes[attacker.blockIndex][0]
                                                * collisionTable[cardType << 1][animFrame] >> 4;
                                        comboTimer = 0;
                                    }
                                    // Health is clamped at 0, so healthBefore ends up as the
                                    // damage actually taken. For example, health 25 against 30
                                    // damage leaves health 0 and healthBefore 25.
                                    if (target.health < 0) {
                                        target.health = 0;
                                    }
                                    target.healthBefore -= target.health;
                                }
                                if (mode == 0 && gameState.scriptId != 0x5D) {
                                    playTrack(blockAttributes[attacker.blockIndex][2], false);
                                }
                                // Recording the attacker here is what makes the lastHitBy test
                                // above reject repeat hits from it.
                                target.lastHitBy = attacker;
                                target.lastHitFrame = attacker.frame;
                                // Hit effect in the middle of the target's box
                                CacheEntry hitEffect = actionQueue.insert(38, 5);
                                // insert can return null here, and in that case the hit is applied
                                // without an effect.
                                if (hitEffect != null) {
                                    hitEffect.delay = 0;
                                    hitEffect.frame = 0;
                                    // The effect is centred on the target box: bx plus half its
                                    // width, bl plus half its height. fixedX and fixedY are the
                                    // integer position shifted left by 16, so both forms start out
                                    // equal.
                                    hitEffect.posX = bx + (target.boxXBackB >> 1);
                                    hitEffect.posY = bl + (target.boxYHighB >> 1);
                                    hitEffect.posZ = target.posZ;
                                    hitEffect.fixedX = (hitEffect.posX) << 16;
                                    hitEffect.fixedY = (hitEffect.posY) << 16;
                                    hitEffect.fixedZ = target.fixedZ;
                                    hitEffect.linkIndex = -1;
                                    hitEffect.group = 3;
                                    hitEffect.health = 10;
                                    hitEffect.kind = 7;
                                }
                                if (attacker.group == 2 && attacker.subKind == 0) {
                                    actionQueue.retain(attacker);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void runAnimation(CacheEntry s) {
        // Only the low 16 bits of argument select the animTable2 row. The row's five columns
        // become vel, posX, posZ, flags and arg.
        int index = s.argument & 0xFFFF;
        spawnFromTable(animTable2[index][0],
                animTable2[index][1], animTable2[index][2],
                animTable2[index][3], animTable2[index][4]);
    }

    // Runs one spawn command: non-negative values index spawnTable, negative ones are special commands.
    private static void spawnFromTable(int vel,
                                       int posX, int posZ,
                                       int flags, int arg) {
        // Flag 8 is handled before and independently of vel, so it also takes effect for commands
        // that spawn nothing.
        if ((flags & 8) != 0) {
            lastKey = arg;
            if (mode == 1) {
                playTrack(arg, true);
            }
        }
        if (vel >= 0) {
            // spawnTable columns are the kind, the starting health, and the held item's subKind,
            // where a negative value means no item.
            int itemID = spawnTable[vel][0];
            int amt = spawnTable[vel][1];
            int vz = spawnTable[vel][2];
            if (itemID == 8) {
                CacheEntry spawned = actionQueue.insert(41, 4);
                spawned.delay = 0;
                setX(spawned, posX);
                setYFixed(spawned, posZ);
                snapToGrid(spawned);
                spawned.frame = -1;
                spawned.linkIndex = -1;
                spawned.subKind = vz;
                spawned.group = 2;
                spawned.kind = 8;
            } else {
                CacheEntry spawned = actionQueue.insert(1, 2);
                spawned.delay = 0;
                if (vz == 2) {
                    spawned.frame = 31;
                } else {
                    spawned.frame = 0;
                }
                setX(spawned, posX);
                setYFixed(spawned, posZ);
                // Flag 16 places the enemy at groundY - 200 instead of snapping it to the grid.
                if ((flags & 16) != 0) {
                    setY(spawned, groundY - 200);
                } else {
                    snapToGrid(spawned);
                }
                spawned.linkIndex = -1;
                // Flag 2 takes precedence over flag 4. Only flag 4 creates a marker that carries
                // the new enemy, and if that insert fails the enemy is spawned without one.
                if ((flags & 2) != 0) {
                    spawned.stateFlags = 8;
                    spawned.argument = arg;
                } else if ((flags & 4) != 0) {
                    spawned.stateFlags = 16;
                    CacheEntry marker = actionQueue.insert(40, 5);
                    if (marker != null) {
                        marker.delay = 0;
                        marker.frame = 2;
                        setPositionFixed(marker, spawned.fixedX, spawned.fixedY, spawned.fixedZ);
                        marker.linkIndex = -1;
                        marker.group = 3;
                        marker.carried = spawned;
                        marker.kind = 7;
                    }
                } else {
                    spawned.stateFlags = 0;
                }
                spawned.facing = 0;
                spawned.group = 1;
                spawned.moveBits = 0;
                spawned.lastHitBy = null;
                spawned.health = amt;
                spawned.healthBefore = 0;
                spawned.kind = itemID;
                // Item held by the spawned enemy
                if (vz >= 0) {
                    CacheEntry weapon = actionQueue.insert(41, 4);
                    weapon.delay = 0;
                    weapon.frame = -1;
                    weapon.linkIndex = -1;
                    weapon.objectFlags = 256;
                    weapon.subKind = vz;
                    weapon.group = 2;
                    weapon.kind = 8;
                    spawned.linked = weapon;
                    spawned.subKind = vz;
                }
            }
        } else if (vel == -1) {
            ammo = posX;
            bonusB = flags;
            bonus = arg;
        } else if (vel == -3) {
            CacheEntry item = actionQueue.insert(46, 2);
            item.delay = 0;
            item.frame = 1;
            setX(item, posX);
            setYFixed(item, posZ);
            setY(item, groundY);
            item.linkIndex = -1;
            item.group = 3;
            item.kind = 6;
        } else if (vel == -4) {
            CacheEntry item = actionQueue.insert(47, 2);
            item.delay = 0;
            item.frame = 3;
            setX(item, posX);
            setYFixed(item, posZ);
            setY(item, groundY);
            item.linkIndex = -1;
            item.group = 3;
            item.kind = 6;
        } else if (vel == -5) {
            CacheEntry item = actionQueue.insert(48, 2);
            item.delay = 0;
            item.frame = -1;
            setX(item, posX);
            setYFixed(item, posZ);
            setY(item, groundY);
            item.linkIndex = -1;
            item.group = 3;
            item.argument = (nextRandom() & 7) + 1; // 1..8
            item.kind = 6;
        } else if (vel == -6) {
            CacheEntry item = actionQueue.insert(48, 2);
            item.delay = 0;
            item.frame = -1;
            setX(item, posX);
            setYFixed(item, posZ);
            setY(item, groundY);
            item.linkIndex = -1;
            item.group = 3;
            // This differs from the -5 command only in starting with timer 1.
            item.timer = 1;
            item.argument = (nextRandom() & 7) + 1; // 1..8
            item.kind = 6;
        }
    }

    // Runs all level events whose x position has scrolled into view; a negative x ends the table.
    public static void processEvents() {
        // Events fire once their x is at or left of the right edge of the view. The table must be
        // sorted by ascending x, because scanning stops at the first event still beyond the edge.
        // It must also end with a row whose x is negative, or eventIndex runs past the end.
        int cx = cameraX + (viewWidth - 0);
        int evfirstX;
        while (true) {
            evfirstX = eventTable[eventIndex][0];
            if (evfirstX < 0) {
                return;
            }
            if (cx < evfirstX) {
                return;
            }
            int evfirstX2 = eventTable[eventIndex][2];
            if (evfirstX2 <= cameraX && evfirstX2 > cameraX - 0) {
                evfirstX2 = cameraX - 0;
            }
            spawnFromTable(eventTable[eventIndex][1],
                    evfirstX2,
                    eventTable[eventIndex][3],
                    eventTable[eventIndex][4],
                    eventTable[eventIndex][5]);
            // eventIndex only moves forward, so each event runs at most once. A large camera jump
            // runs every skipped event in a single call.
            eventIndex++;
        }
    }

}
