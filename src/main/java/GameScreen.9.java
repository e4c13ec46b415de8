import com.telrivia.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Per-state actor handlers. Each advances the actor's script first; on a state change it sets a
 * new entry key and advances again, so the new entry is already stepped within the same tick.
 * Handlers return 0, except handleFinish and handlePause, which return 2 once their script ends.
 */
public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener {
    private static MIDlet midlet = null;
    private static Display display = null;
    private static byte[] dataBuffer = new byte[68];
    private static int[] workBuffer;
    private long lastTime = 0L;
    private int tickCount = 0;
    private static final int[] rowCounts = {3, 3, 6};
    private static final int[] animSpeeds = {4, 4, 1};
    private static final int[] animIndexes = {0, 1, 2};
    private static final int[] xOffsets = {98, 91, 86, 78, 64, 32, 21, 13, 98, 82};
    private static final int[] offsetTable = {92, 84, 90, 86, 92, 58, 64, 54, 48, -12};
    public static int[] slots = new int[9];
    public static Image sheetImage;
    public static Image panelImage;
    public static Image iconImage;
    public static Image frameImage;
    public static int mapColumns;
    public static int lives;
    public static int playerReserves;
    public static int enemyCount;
    public static int gearB;
    public static int ammo;
    public static int bonusB;
    public static int heldBits;
    public static int flags;
    public static int stageNumber;
    public static int score;
    public static byte cardType;
    public static byte animFrame;
    public static int comboCount2;
    public static int comboTimer;
    public static int mode;
    public static int subMode;
    public static ActorPool actionQueue;
    public static ActorPool effectLists;
    public static CacheEntry playerSprite;
    public static CacheEntry ballSprite;
    public static CacheEntry bossActor;
    public static CacheEntry gameState;
    public static int cameraX;
    public static int cameraY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int cursorX;
    public static int cursorY;
    private static int bannerY;
    private static int pendingFlags;
    public static int groundY;
    public static int baseY;
    public static int bonusTimer;
    private static int frameDelay;
    public static int levelIndex;
    private static int fadeLevel;
    private static int fadeStep;
    public static final int[] jumpSpeeds;
    public static final int[] speedTable;
    public static final int[] bumpTable;
    public static int[][] collisionTable;
    public static int[][] speedTable2;
    public static int[][] blockAttributes;

    // Reacts to directional input and attack buttons while standing or walking.
    private static int handleSteer(CacheEntry actor) {
        advanceScript(true, actor);
        if (actor.kind == 2) {
            steerSprite(actor);
        }
        // The finished-script check comes before input, so a direction pressed in the same tick
        // overrides the state 0 or 30 chosen here.
        if ((actor.events & 1) != 0) {
            if (actor.held == null) {
                actor.state = 0;
            } else {
                actor.state = 30;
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
                    actor.state = 0;
                } else {
                    actor.state = 30;
                }
                actionQueue.setEntryKey(1, actor);
                advanceScript(true, actor);
            } else {
                // Input 2 moves at +speed and sets facing 0; input 1 uses -speed and sets facing
                // 1.
                setVelocityXOnly(actor, speedTable2[actor.variant][0]);
                actor.state = 1;
                actionQueue.setEntryKey(2, actor);
                advanceScript(true, actor);
                stepX(actor);
            }
            actor.facing = 0;
        } else if ((actor.input & 1) != 0) {
            if ((actor.input & 0x4000) != 0 && actor.facing != 1) {
                if (actor.held == null) {
                    actor.state = 0;
                } else {
                    actor.state = 30;
                }
                actionQueue.setEntryKey(1, actor);
                advanceScript(true, actor);
            } else {
                setVelocityXOnly(actor, -speedTable2[actor.variant][0]);
                actor.state = 1;
                actionQueue.setEntryKey(2, actor);
                advanceScript(true, actor);
                stepX(actor);
            }
            actor.facing = 1;
        } else if ((actor.input & 4) != 0) {
            setAccelYOnly(actor, speedTable2[actor.variant][1]);
            actor.state = 1;
            actionQueue.setEntryKey(2, actor);
            advanceScript(true, actor);
            stepYFixed(actor);
        } else if ((actor.input & 8) != 0) {
            setAccelYOnly(actor, -speedTable2[actor.variant][1]);
            actor.state = 1;
            actionQueue.setEntryKey(2, actor);
            advanceScript(true, actor);
            stepYFixed(actor);
        } else if ((actor.input & 2048) != 0) {
            if (actor.held == null) {
                actor.state = 0;
            } else {
                actor.state = 30;
            }
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
        } else if (actor.variant == 0 && actor.held == null) {
            if ((actor.input & 16) != 0) {
                if (actor.facing != 0) {
                    // 163840 is 2.5 << 16 and -10 << 16 is -655360; both signs follow facing so
                    // the attack mirrors.
                    setVelocity(actor, -10 << 16, 163840);
                } else {
                    setVelocity(actor, 10 << 16, -163840);
                }
                // Sound plays only in mode 0 and while gameState's animId is not 93.
                if (mode == 0 && gameState.animId != 93) {
                    playTrack(2, false);
                }
                actor.state = 39;
                actionQueue.setEntryKey(7, actor);
                advanceScript(true, actor);
            } else if ((actor.input & 32) != 0) {
                if (actor.facing != 0) {
                    setMotionDefault(actor, -10 << 16, -32 << 16, 0, 163840, 1703936);
                } else {
                    setMotionDefault(actor, 10 << 16, -32 << 16, 0, -163840, 1703936);
                }
                if (mode == 0 && gameState.animId != 93) {
                    playTrack(2, false);
                }
                actor.state = 43;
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
        if (actor.kind == 2) {
            steerSprite(actor);
        }
        if ((actor.input & 32) != 0) {
            actor.state = 8;
            actionQueue.setEntryKey(10, actor);
            advanceScript(true, actor);
            moved = 1;
        } else if ((actor.input & 8192) != 0 && actor.variant == 0 && actor.held == null) {
            actor.state = 50;
            actionQueue.setEntryKey(28, actor);
            advanceScript(true, actor);
            moved = 1;
            setAccel(actor, actor.posX - (16 << 16), 393216);
        }
        stepX(actor);
        stepY(actor);
        if (isAboveGround(actor)) {
            snapToGrid(actor);
            if (actor.facing != 0) {
                // 524288 is 8 << 16, signed by facing.
                actor.accelX = 524288;
            } else {
                actor.accelX = -524288;
            }
            setAccelY(actor, 0);
            actor.state = 7;
            actionQueue.setEntryKey(11, actor);
            advanceScript(true, actor);
            moved = 0;
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        // moved is cleared on landing, so queuePaused runs only when this tick left through state
        // 8 or 50 without touching ground.
        if (moved != 0) {
            queuePaused(actor);
        }
        return 0;
    }

    private static int handleSpin(CacheEntry actor) {
        advanceScript(true, actor);
        stepX(actor);
        if (actor.velX == 0) {
            actor.accelX = 0;
        }
        // Bits 4 and 8 must both be set; then bit 16 is raised and the boss or the ball, chosen by
        // kind, gets request bit 1.
        if ((actor.statusFlags & 4) != 0 && (actor.statusFlags & 8) != 0) {
            actor.statusFlags |= 16;
            if (actor.kind == 0) {
                bossActor.requestFlags |= 1;
            } else {
                ballSprite.requestFlags |= 1;
            }
        }
        // A variant 0 actor at zero health goes to state 34 before the finished-script check can
        // return it to play.
        if (actor.variant == 0 && actor.health == 0) {
            actor.state = 34;
            actionQueue.setEntryKey(32, actor);
            advanceScript(true, actor);
        } else if ((actor.events & 1) != 0) {
            if ((actor.statusFlags & 4) != 0 && (actor.statusFlags & 8) != 0) {
                actor.state = 12;
                actionQueue.setEntryKey(13, actor);
                advanceScript(true, actor);
                // 0xc clears bits 4 and 8, which the check above needs together.
                actor.statusFlags &= ~0xc;
                actor.timer = 0;
            } else {
                actor.state = 0;
                actionQueue.setEntryKey(1, actor);
                advanceScript(true, actor);
            }
        }
        tickY(actor);
        updateActorSprite(2, actor);
        tickActor(actor);
        // timer falls by one every tick, including the tick it is reset, so it leaves the switch
        // to state 12 at -1.
        actor.timer--;
        return 0;
    }

    private static int handleCrash(CacheEntry actor) {
        advanceScript(true, actor);
        // Bit 16 is raised on every tick of this state and cleared only when the script finishes
        // with health left.
        actor.statusFlags |= 16;
        if (actor.kind == 0) {
            bossActor.requestFlags |= 1;
        } else {
            ballSprite.requestFlags |= 1;
        }
        stepX(actor);
        if (actor.velX == 0) {
            actor.accelX = 0;
        }
        if (actor.variant == 0 && actor.health == 0) {
            actor.state = 34;
            actionQueue.setEntryKey(32, actor);
            advanceScript(true, actor);
        } else if ((actor.events & 1) != 0) {
            actor.statusFlags &= ~0x10;
            actor.state = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
        }
        tickY(actor);
        updateActorSprite(2, actor);
        tickActor(actor);
        return 0;
    }

    private static int handleCollision(CacheEntry actor) {
        advanceScript(true, actor);
        actor.statusFlags |= 2048;
        stepXY(actor);
        if ((actor.statusFlags & 64) != 0) {
            // A wall hit reverses a quarter of horizontal speed: velX of 8 << 16 becomes -(2 <<
            // 16). On negative speeds >> 2 rounds toward negative infinity.
            setVelocityXOnly(actor, -(actor.velX >> 2));
            setAccel(actor, -393216, 1048576);
            actor.state = 16;
            actionQueue.setEntryKey(15, actor);
            advanceScript(true, actor);
            // && binds tighter than ||: this fires for the player at any health, and for others
            // only with ability bit 16 and zero health.
            if (actor == playerSprite || (actor.abilities & 16) != 0 && actor.health == 0) {
                ensureSetting(500);
            }
        }
        // This check runs even after the wall branch in the same tick, so a ground contact then
        // quarters velX a second time and leaves the state unchanged.
        if (isAboveGround(actor)) {
            tileTypeAt(actor);
            snapToGrid(actor);
            setVelocityXOnly(actor, actor.velX >> 2);
            setAccel(actor, -131072, 131072);
            actionQueue.setEntryKey(15, actor);
            advanceScript(true, actor);
            if (actor == playerSprite || (actor.abilities & 16) != 0 && actor.health == 0) {
                ensureSetting(500);
            }
        }
        queuePaused(actor);
        tickActor(actor);
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleHit(CacheEntry actor) {
        advanceScript(true, actor);
        actor.statusFlags |= 2048;
        stepX(actor);
        stepY(actor);
        if ((actor.statusFlags & 64) != 0) {
            setVelocityXOnly(actor, -(actor.velX >> 2));
            setAccel(actor, -393216, 1048576);
            actor.state = 16;
            actionQueue.setEntryKey(15, actor);
            advanceScript(true, actor);
            if (actor == playerSprite || (actor.abilities & 16) != 0 && actor.health == 0) {
                ensureSetting(500);
            }
        }
        if (isAboveGround(actor)) {
            tileTypeAt(actor);
            snapToGrid(actor);
            setVelocityXOnly(actor, 0);
            setAccelY(actor, 0);
            // An actor that hit the wall on the way (state 16) lands in 17; any other landing goes
            // to 14.
            if (actor.state == 16) {
                actor.state = 17;
            } else {
                actor.state = 14;
            }
            actionQueue.setEntryKey(19, actor);
            advanceScript(true, actor);
            if (actor == playerSprite || (actor.abilities & 16) != 0 && actor.health == 0) {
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
        actor.statusFlags |= 2048;
        // Movement and wall or ground handling happen only while the script reports event bit 16.
        if ((actor.events & 16) != 0) {
            stepXY(actor);
            if ((actor.statusFlags & 64) != 0) {
                setVelocityXOnly(actor, -(actor.velX >> 2));
                setAccel(actor, -393216, 1048576);
                actor.state = 16;
                actionQueue.setEntryKey(15, actor);
                advanceScript(true, actor);
            }
            if (isAboveGround(actor)) {
                tileTypeAt(actor);
                snapToGrid(actor);
                setVelocityXOnly(actor, actor.velX >> 2);
                setAccel(actor, -131072, 131072);
                actor.state = 14;
                actionQueue.setEntryKey(15, actor);
                advanceScript(true, actor);
            }
        }
        queuePaused(actor);
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleJump(CacheEntry actor) {
        actor.statusFlags |= 2048;
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            actor.state = 13;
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
            actor.state = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            beginFall(actor);
        }
        tickY(actor);
        updateActorSprite(2, actor);
        tickActor(actor);
        queuePaused(actor);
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
            actor.state = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
        }
        tickY(actor);
        updateActorSprite(2, actor);
        tickActor(actor);
        queuePaused(actor);
        return 0;
    }

    private static int handleBounce(CacheEntry actor) {
        advanceScript(true, actor);
        stepXY(actor);
        if (isAboveGround(actor)) {
            snapToGrid(actor);
            if (actor.facing != 0) {
                actor.accelX = 524288;
            } else {
                actor.accelX = -524288;
            }
            setAccelY(actor, 0);
            actor.state = 7;
            actionQueue.setEntryKey(11, actor);
            advanceScript(true, actor);
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        queuePaused(actor);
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
                actor.state = 0;
            } else {
                actor.state = 30;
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
            if (actor.variant == 0) {
                setVelocityXOnly(actor, 0);
                setAccelY(actor, 0);
                actor.state = 34;
                actionQueue.setEntryKey(32, actor);
                advanceScript(true, actor);
            } else {
                setVelocityXOnly(actor, 0);
                setAccelY(actor, 0);
                actor.state = 14;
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
            placeAt(actor.held, actor.x, actor.y, actor.layer);
            // grabType 2 throws the held actor with state 0 and key 44; other types drop it with
            // key 43 and a grab timer of 6 for type 3, 0 otherwise.
            if (actor.grabType == 2) {
                if (actor.facing != 0) {
                    setVelocityX(actor.held, -6);
                } else {
                    setVelocityX(actor.held, 6);
                }
                setAccel(actor.held, -458752, 237568);
                actor.held.grabTimer = 0;
                actor.held.throwCount = 0;
                actionQueue.setEntryKey(44, actor.held);
                actor.held.state = 0;
            } else {
                actor.held.events = 0;
                if (actor.grabType == 3) {
                    actor.held.grabTimer = 6;
                } else {
                    actor.held.grabTimer = 0;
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
            actor.grabType = -1;
        }
        if (actor.health > 0) {
            if ((actor.events & 1) != 0) {
                if (actor.state == 14) {
                    actor.state = 15;
                } else {
                    actor.state = 18;
                }
                actionQueue.setEntryKey(20, actor);
                advanceScript(true, actor);
            }
        } else if (actor.variant != 0) {
            // Event bit 32 is set on every tick a defeated non-player actor spends here.
            actor.events |= 32;
            if ((actor.events & 1) != 0) {
                if ((bonusB & 1) != 0) {
                    // ammo counts down per defeat while bonusB bit 1 is on. At zero or below,
                    // flags bit 1 is set, prepareSave runs only if bonusB bit 32 was on, and both
                    // values reset, so ammo never stays negative.
                    ammo--;
                    if (ammo <= 0) {
                        flags |= 1;
                        if ((bonusB & 32) != 0) {
                            prepareSave();
                        }
                        ammo = 0;
                        bonusB = 0;
                    }
                }
                if ((actor.abilities & 8) != 0) {
                    runAnimation(actor);
                } else if ((actor.abilities & 16) != 0) {
                    playTrack(11, false);
                    gameState.grabTimer = 0;
                    effectLists.setEntryKey(65, gameState);
                }
                // The sprite is not updated on the tick this returns 2.
                return 2;
            }
        } else if ((actor.events & 1) != 0) {
            actor.state = 34;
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
            actor.active = 1;
            actor.statusFlags |= 128;
            actor.state = 0;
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
        if (isAboveGround(actor)) {
            snapToGrid(actor);
            setAccelY(actor, 0);
            actor.state = 7;
            actionQueue.setEntryKey(11, actor);
            advanceScript(true, actor);
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        queuePaused(actor);
        return 0;
    }

    private static int handleDrop(CacheEntry actor) {
        // attached is read before advanceScript and used without a null check, so this state needs
        // an attached partner.
        CacheEntry partner = actor.attached;
        advanceScript(true, actor);
        if ((actor.events & 16) != 0) {
            if (actor.facing != 0) {
                setX(actor.attached, actor.x - 20);
            } else {
                setX(actor.attached, actor.x + 20);
            }
        }
        if ((actor.events & 1) != 0) {
            addPending(49, 25, actor);
            addPending(23, 16, actor.attached);
            // 0x1c clears the partner's bits 4, 8 and 16.
            partner.statusFlags &= ~0x1c;
        }
        tickActor(actor);
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleHold(CacheEntry actor) {
        CacheEntry partner = actor.attached;
        advanceScript(true, actor);
        if ((actor.input & 16) != 0) {
            partner.statusFlags &= ~0x1c;
            addPending(47, 26, actor);
            addPending(21, 17, actor.attached);
            if (actor.facing != 0) {
                setX(actor.attached, actor.x - 20);
            } else {
                setX(actor.attached, actor.x + 20);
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
            if ((partner.statusFlags & 4) != 0 && (partner.statusFlags & 8) != 0) {
                addPending(48, 27, actor);
                addPending(13, 14, actor.attached);
                if (actor.facing != 0) {
                    setMotionDefault(actor.attached, -4 << 16, -32 << 16, 0, 0, 3 << 18);
                } else {
                    setMotionDefault(actor.attached, 4 << 16, -32 << 16, 0, 0, 3 << 18);
                }
                partner.statusFlags |= 16;
                partner.statusFlags &= ~0x400;
            } else {
                addPending(48, 27, actor);
                addPending(22, 16, actor.attached);
                partner.statusFlags |= partner.statusFlags + 4 & -5;
                partner.statusFlags |= 4;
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
                score += blockAttributes[actor.attack][1];
                // Damage is base * multiplier >> 4, because * binds tighter than >>, so a
                // multiplier of 16 leaves the base unchanged: base 20 with 16 gives 20, with 8
                // gives 10. The player reads the odd row 1 + 2*cardType; other attackers read the
                // even row 2*cardType, both at column animFrame.
                partner.health -= blockAttributes[actor.attack][0] * collisionTable[1 + (cardType << 1)][animFrame] >> 4;
                // Only the player's hit adds score and extends the combo; any other attacker's hit
                // zeroes comboTimer.
                comboCount2++;
                comboTimer = 10;
            } else {
                partner.health -= blockAttributes[actor.attack][0] * collisionTable[cardType << 1][animFrame] >> 4;
                comboTimer = 0;
            }
            if (partner.health < 0) {
                partner.health = 0;
            }
            partner.lastHealth -= partner.health;
            setVelocityXOnly(actor, 0);
            actor.state = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            // Facing flips after each completed punch.
            actor.facing ^= 1;
            // Clearing 0x400 and attached ends the pairing.
            partner.statusFlags &= ~0x400;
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
                spawned.group = 0;
                spawned.state = 0;
                if (actor.facing != 0) {
                    spawned.x = actor.x - 12;
                } else {
                    spawned.x = actor.x + 12;
                }
                spawned.y = actor.y - 18;
                spawned.layer = actor.layer;
                // The fixed-point position is rebuilt from the pixel position with the same << 16,
                // so both agree from the first tick.
                spawned.xFixed = spawned.x << 16;
                spawned.yFixed = spawned.y << 16;
                spawned.depth = actor.depth - 1;
                spawned.lastFrame = -1;
                spawned.counter = 3;
                spawned.health = 10;
                spawned.variant = 7;
            }
            partner.lastHealth = partner.health;
            if (actor == playerSprite) {
                score += blockAttributes[actor.attack][1];
                partner.health -= blockAttributes[actor.attack][0] * collisionTable[1 + (cardType << 1)][animFrame] >> 4;
                comboCount2++;
                comboTimer = 10;
            } else {
                partner.health -= blockAttributes[actor.attack][0] * collisionTable[cardType << 1][animFrame] >> 4;
                comboTimer = 0;
            }
            if (partner.health < 0) {
                partner.health = 0;
            }
            partner.lastHealth -= partner.health;
            if (mode == 0 && gameState.animId != 93) {
                // The sound comes from the struck partner's attack row, column 2, not the
                // attacker's.
                playTrack(blockAttributes[partner.attack][2], false);
            }
        }
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            if ((partner.statusFlags & 16) != 0) {
                partner.statusFlags &= ~0x1c;
                actor.state = 0;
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
        if (isAboveGround(actor)) {
            snapToGrid(actor);
            if (actor.facing != 0) {
                actor.accelX = 524288;
            } else {
                actor.accelX = -524288;
            }
            setAccelY(actor, 0);
            actor.state = 7;
            actionQueue.setEntryKey(11, actor);
            advanceScript(true, actor);
        }
        updateActorSprite(2, actor);
        tickActor(actor);
        queuePaused(actor);
        return 0;
    }

    private static int handleDive(CacheEntry actor) {
        CacheEntry partner = actor.attached;
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            partner.lastHealth = partner.health;
            // Dive always uses the non-player row and awards no score, whoever attacks.
            partner.health -= blockAttributes[actor.attack][0] * collisionTable[cardType << 1][animFrame] >> 4;
            if (partner.health < 0) {
                partner.health = 0;
            }
            partner.lastHealth -= partner.health;
            comboTimer = 0;
            setVelocityXOnly(actor, 0);
            actor.state = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            partner.statusFlags &= ~0x400;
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
                setX(actor.attached, actor.x - 29);
            } else {
                setX(actor.attached, actor.x + 29);
            }
            setY(actor.attached, actor.y - 21);
            partner.lastHealth = partner.health;
            partner.health -= blockAttributes[actor.attack][0] * collisionTable[cardType << 1][animFrame] >> 4;
            if (partner.health < 0) {
                partner.health = 0;
            }
            partner.lastHealth -= partner.health;
            comboTimer = 0;
            if (mode == 0 && gameState.animId != 93) {
                playTrack(blockAttributes[partner.attack][2], false);
            }
        } else if ((actor.events & 16) == 0) {
            if (actor.facing != 0) {
                setX(actor.attached, actor.x - 18);
            } else {
                setX(actor.attached, actor.x + 18);
            }
            setY(actor.attached, actor.y - 15);
        }
        if ((actor.events & 1) != 0) {
            setVelocityXOnly(actor, 0);
            actor.state = 0;
            actionQueue.setEntryKey(1, actor);
            advanceScript(true, actor);
            partner.statusFlags &= ~0x400;
            actor.attached = null;
        }
        updateActorSprite(2, actor);
        return 0;
    }

    private static int handleWin(CacheEntry actor) {
        advanceScript(true, actor);
        // flags bit 2 is set on every tick spent here.
        flags |= 2;
        if ((actor.events & 1) != 0) {
            ballSprite.requestFlags |= 2;
            ballSprite.delay = 0;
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
            if (actor.grabType == 2) {
                actor.state = 31;
            } else {
                actor.state = 30;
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
        if ((actor.requestFlags & 1) != 0) {
            actor.requestFlags |= 2;
        } else {
            actor.requestFlags &= -3;
        }
        actor.requestFlags &= -2;
        return 0;
    }

    private static int handlePause(CacheEntry actor) {
        advanceScript(true, actor);
        if ((actor.events & 1) != 0) {
            return 2;
        }
        updateActorSprite(2, actor);
        return 0;
    }
}
