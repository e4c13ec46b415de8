import com.telrivia.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * State and per-tick handlers of the game, drawn for a fixed 176 x 208 screen. The actor ticks
 * return 0 to keep going and 2 once their script ends or the actor leaves range.
 */
public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener {
	private static MIDlet midlet = null;
	private static Display display = null;
	private static byte[] recordData = new byte[68];
	public static Graphics graphics = null;
	private static int[] scratch;
	private long timestamp = 0L;
	public static long lastFrameTime = -1L;
	private int tickCount = 0;
	private static final int[] modeRows = {
		3, 3, 6
	};
	private static final int[] modeColumns = {
		4, 4, 1
	};
	private static final int[] modeOrder = {
		0, 1, 2
	};
	public static final String[] DIGITS = {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
	};
	public static int[] counters = new int[9];
	public static Image spriteSheet;
	public static Image backdrop;
	public static Image tileSheet;
	public static Image hudImage;
	public static int cameraX;
	public static int viewWidth;
	public static int cameraY;
	public static int viewHeight;
	public static int worldWidth;
	public static int worldHeight;
	public static int scrollStep;
	public static int scrollLimit;
	public static int gameFlags;
	public static int frameDelay;
	public static int score;
	public static int bonus;
	public static int timeLeft;
	public static int levelIndex;
	public static byte lives;
	public static byte continues;
	public static byte stage;
	public static byte difficultyLevel;
	public static int streak;
	public static int streakTimer;
	public static int soundMode;
	public static int currentTrack;
	public static boolean vibrationEnabled;
	public static KeyedEntryTable actorTable;
	public static KeyedEntryTable stateTable;
	public static CacheEntry player;
	public static CacheEntry controller;
	public static CacheEntry gameState;
	private static CacheEntry[][] actorSlots;
	public static int activeCount;
	public static int[] settings;
	public static int heldBits;
	public static int extraBits;
	public static final boolean[] imageLoaded;
	private static int spawnTimer;
	private static int spawnIndex;
	private static int scrollTarget;
	private static int scrollSpeed;
	public static int groundY;
	private static int groundOffset;
	public static Font font;
	public static int lineHeight;
	public static Font largeFont;
	private static int textX;
	private static int textY;
	public static int textLines;
	private static long loadStartTime;
	public static final int[] logoRect;
	public static final int[] speedDelays;
	public static final int[] respawnValues;
	public static int[][][] spawnPoints;
	public static final int[][] approachStates;
	public static final byte[] difficultyLevels;
	public static final int[] frameBases;
	public static int[][] collisionBoxes;
	public static String[] texts;

	private static int tickScriptedActor(CacheEntry entry) {
		advanceScript(true, entry);
		if ((entry.stateFlags & 1) != 0) {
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
		setPositionFixed(entry, entry.parent.fixedX, entry.parent.fixedY, entry.parent.fixedZ);
		if ((entry.stateFlags & 1) != 0) {
			return 2;
		}
		updateActorSprite(1, entry);
		return 0;
	}

	private static int tickStaticActor(CacheEntry entry) {
		if ((entry.statusFlags & 256) == 0) {
			entry.frame = (frameBases[entry.kind] + entry.step);
		}
		entry.drawnFrame = -1;
		entry.drawnVariant = -1;
		updateActorSprite(2, entry);
		return 0;
	}

	private static int tickProjectile(CacheEntry entry) {
		entry.fixedX += entry.velocityX;
		// fixedX is 16.16 fixed point and x keeps only whole pixels. For example, 0x00328000 gives
		// 50.
		entry.x = (entry.fixedX >> 16);
		entry.velocityX += entry.accelX;
		entry.frame = (frameBases[entry.kind] + entry.step);
		// step counts down and wraps from 0 to 7, cycling eight frames after frameBases[kind].
		entry.step--;
		entry.step &= 7;
		entry.hitX = collisionBoxes[entry.kind][0];
		entry.hitY = collisionBoxes[entry.kind][1];
		entry.hitWidth = collisionBoxes[entry.kind][2];
		entry.hitHeight = collisionBoxes[entry.kind][3];
		entry.hitZ = collisionBoxes[entry.kind][4];
		entry.hitDepth = collisionBoxes[entry.kind][5];
		entry.hitType = collisionBoxes[entry.kind][6];
		entry.hitFlags = collisionBoxes[entry.kind][7];
		entry.stateFlags |= 4;
		queuePaused(entry);
		updateActorSprite(2, entry);
		// stays alive only while inside the visible range
		if (cameraX <= entry.x && cameraX + viewWidth >= entry.x) {
			return 0;
		}
		return 2;
	}

	private static int tickFallingActor(final CacheEntry entry) {
		stepXY(entry);
		entry.frame = (frameBases[entry.kind] + entry.step);
		// Kind 3 keeps one frame while falling and lands on step 6. Other kinds cycle eight frames
		// and land on step 0.
		if (entry.kind != 3) {
			--entry.step;
			entry.step &= 0x7;
		}
		if (isAboveGround(entry)) {
			snapToGrid(entry);
			setVelocityY(entry, 0);
			entry.stateFlags = 0;
			entry.statusFlags = 0;
			actorTable.setEntryKey(41, entry);
			entry.action = -1;
			if (entry.kind == 3) {
				entry.step = 6;
			} else {
				entry.step = 0;
			}
		}
		updateActorSprite(2, entry);
		return 0;
	}

	private static int tickBouncingActor(CacheEntry entry) {
		stepXY(entry);
		if ((entry.statusFlags & 64) != 0) {
			setVelocityXOnly(entry, -entry.velocityX);
			entry.facing ^= 1;
			entry.statusFlags &= -65;
			if (soundMode == 0 && gameState.stateId != 93) {
				playTrack(3, false);
			}
		}
		// velocityY is 16.16 fixed point, so 262144 is 4.0. Frame 21 shows above 4.0, frame 24
		// shows for smaller positive speeds, and frame 23 shows otherwise.
		if (entry.velocityY > 262144) {
			entry.frame = 21;
		} else if (entry.velocityY > 0) {
			entry.frame = 24;
		} else {
			entry.frame = 23;
		}
		entry.hitX = collisionBoxes[entry.kind][0];
		entry.hitY = collisionBoxes[entry.kind][1];
		entry.hitWidth = collisionBoxes[entry.kind][2];
		entry.hitHeight = collisionBoxes[entry.kind][3];
		entry.hitZ = collisionBoxes[entry.kind][4];
		entry.hitDepth = collisionBoxes[entry.kind][5];
		entry.hitType = collisionBoxes[entry.kind][6];
		entry.hitFlags = collisionBoxes[entry.kind][7];
		entry.stateFlags |= 4;
		if (isAboveGround(entry)) {
			snapToGrid(entry);
			// param counts landings. The first landing passes -655360 (10.0 in 16.16) to setAccel
			// and the second passes -327680. At 2 the bouncing ends and the actor is rekeyed to
			// 45, rolling on with accelX of ±2.0.
			if (entry.param == 2) {
				setVelocityY(entry, 0);
				if (entry.facing != 0) {
					entry.accelX = 131072;
				} else {
					entry.accelX = -131072;
				}
				entry.param = 0;
				actorTable.setEntryKey(45, entry);
			} else {
				// each bounce is half as high as the one before
				setAccel(entry, -(655360 >> entry.param), 327680);
				++entry.param;
			}
			if (soundMode == 0 && gameState.stateId != 93) {
				playTrack(3, false);
			}
			entry.frame = 22;
		}
		queuePaused(entry);
		updateActorSprite(2, entry);
		return 0;
	}

	private static int tickRollingActor(CacheEntry entry) {
		stepX(entry);
		if ((entry.statusFlags & 64) != 0) {
			setVelocity(entry, -entry.velocityX, -entry.accelX);
			entry.facing ^= 1;
			entry.statusFlags &= -65;
			if (soundMode == 0 && gameState.stateId != 93) {
				playTrack(3, false);
			}
		}
		// Once friction carries velocityX past zero in the facing direction, it is clamped to 0 so
		// the roller stops instead of reversing. The zero check below then rekeys it to 41 at
		// rest.
		if (entry.facing != 0) {
			if (entry.velocityX > 0) {
				setVelocityXOnly(entry, 0);
			}
		} else if (entry.velocityX < 0) {
			setVelocityXOnly(entry, 0);
		}
		entry.frame = (frameBases[entry.kind] + entry.step);
		if (entry.velocityX == 0) {
			entry.stateFlags = 0;
			entry.statusFlags = 0;
			actorTable.setEntryKey(41, entry);
			entry.action = -1;
		} else {
			if (entry.facing != 0) {
				--entry.step;
			} else {
				++entry.step;
			}
			entry.step &= 0x3;
		}
		entry.hitX = collisionBoxes[entry.kind][0];
		entry.hitY = collisionBoxes[entry.kind][1];
		entry.hitWidth = collisionBoxes[entry.kind][2];
		entry.hitHeight = collisionBoxes[entry.kind][3];
		entry.hitZ = collisionBoxes[entry.kind][4];
		entry.hitDepth = collisionBoxes[entry.kind][5];
		entry.hitType = collisionBoxes[entry.kind][6];
		entry.hitFlags = collisionBoxes[entry.kind][7];
		entry.stateFlags |= 4;
		queuePaused(entry);
		updateActorSprite(2, entry);
		return 0;
	}

	private static int tickRightWalker(CacheEntry entry) {
		// Walkers are dropped 300 px behind the camera's left edge; pop-ups are dropped at 200.
		if (entry.x + 300 < cameraX) {
			return 2;
		}
		advanceScript(true, entry);
		// Approach starts only while the player is between 30 and 130 px to the right. The state
		// comes from approachStates row 0 at settings[1].
		if (entry.x + 30 < player.x && entry.x + 130 > player.x) {
			entry.action = approachStates[0][settings[1]];
		} else {
			entry.action = 1;
		}
		updateActorSprite(3, entry);
		queuePaused(entry);
		return 0;
	}

	private static int tickLeftWalker(CacheEntry entry) {
		if (entry.x + 300 < cameraX) {
			return 2;
		}
		advanceScript(true, entry);
		// This mirrors the right walker: the player must be between 30 and 130 px to the left.
		if (entry.x - 130 < player.x && entry.x - 30 > player.x) {
			entry.action = approachStates[1][settings[1]];
		} else {
			entry.action = 3;
		}
		updateActorSprite(3, entry);
		queuePaused(entry);
		return 0;
	}

	private static int tickPopUpActor(CacheEntry entry) {
		if (entry.x + 200 < cameraX) {
			return 2;
		}
		// action -1 is the hidden wait. counter runs up to param, then the actor appears at one of
		// nine points in spawnPoints[step], with y measured up from groundY.
		if (entry.action == -1) {
			++entry.counter;
			if (entry.counter == entry.param) {
				int index = nextRandom() % 9;
				setPosition(entry, spawnPoints[entry.step][index][0], groundY - spawnPoints[entry.step][index][1], 30);
				entry.action = 0;
				entry.actionTimer = -1;
			}
		} else {
			advanceScript(true, entry);
			if ((entry.stateFlags & 1) != 0) {
				entry.action = -1;
				entry.counter = 0;
				// The next wait is 5 to 12 ticks.
				entry.param = (nextRandom() & 7) + 5;
			} else {
				updateActorSprite(3, entry);
				queuePaused(entry);
			}
		}
		return 0;
	}

	private static int tickController(CacheEntry entry) {
		// current and player are the same entry, so writes through either name reach the player.
		CacheEntry current = player;
		entry.controlFlags &= -2;
		if (streakTimer > 0) {
			--streakTimer;
		} else {
			streak = 0;
		}
		// Idle ticks count only with no bucket-2 actors, no idle item shown, the player in action
		// 0 and game state 68. Anything else restarts the count.
		if (!actorTable.hasBucket(2) && (entry.controlFlags & 8) == 0 && player != null && current.action == 0 && gameState.stateId == 68) {
			++entry.idleTicks;
		} else {
			entry.idleTicks = 0;
		}
		// Bit 8 is set only when the insert succeeds, so a full table retries on the next tick and
		// never yields a second item.
		if (entry.idleTicks >= 12 && (entry.controlFlags & 8) == 0) {
			CacheEntry item = actorTable.insert(39, 5);
			if (item != null) {
				item.depth = 0;
				item.action = 1;
				setPosition(item, 116, 69, 0);
				item.actionTimer = -1;
				item.mode = 3;
				item.variant = 7;
				entry.controlFlags |= 8;
			}
		}
		// This is the death sequence. On phaseTicks 9 a life is taken, or gameFlags bit 4 is set
		// when none remain, which tickGame turns into the continue screen. On tick 10 the player
		// respawns.
		if ((entry.controlFlags & 2) != 0) {
			++entry.phaseTicks;
			if (entry.phaseTicks == 9) {
				if (lives == 0) {
					gameFlags |= 0x4;
				} else {
					--lives;
				}
			} else if (entry.phaseTicks == 10) {
				// respawn the player
				actorTable.setEntryKey(1, player);
				player.depth = 0;
				current.action = 0;
				setX(player, cameraX + 50);
				switch (levelIndex) {
					case 0: {
						setYFixed(player, 20);
						break;
					}
					case 1: {
						setYFixed(player, 40);
						break;
					}
					case 2: {
						setYFixed(player, 25);
						break;
					}
				}
				snapToGrid(player);
				current.actionTimer = -1;
				current.stateFlags = 0;
				current.statusFlags = 128;
				current.extraFlags = 0;
				current.facing = 0;
				current.mode = 0;
				current.combo = 0;
				current.health = respawnValues[stage];
				current.damage = 0;
				current.link = null;
				current.variant = 0;
				current.invincibleTicks = 20;
				entry.phaseTicks = 0;
				entry.controlFlags &= -3;
				// phaseTicks restarts at 0 so the blink below runs exactly 20 ticks.
				entry.controlFlags |= 0x4;
				gameFlags &= -3;
				timeLeft = 1440;
			}
		}
		if ((entry.controlFlags & 0x4) != 0) {
			// The player blinks because status bit 2 is set on odd ticks only.
			if ((entry.phaseTicks & 0x1) != 0) {
				current.statusFlags |= 0x2;
			}
			++entry.phaseTicks;
			if (entry.phaseTicks == 20) {
				entry.controlFlags &= -5;
				// -2177 is ~0x880, so this clears status bits 0x80 and 0x800. The 128 set at
				// respawn therefore lasts exactly the 20-tick blink.
				current.statusFlags &= -2177;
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
		switch (entry.step) {
			case 0: {
				closeAllPlayers();
				frameDelay = 10;
				break;
			}
			case 1: {
				failed = !loadLevel(level);
				break;
			}
			case 2: {
				failed = (null == loadDualImage(0, 14, (stage != 0) ? 0 : -1));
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
				levelIndex = level - 1;
				currentTrack = (level == 1) ? 7 : ((level == 2) ? 8 : 9);
				stateTable.setEntryKey(67, entry);
				frameDelay = speedDelays[settings[5]];
				break;
			}
			default: {
				failed = true;
				break;
			}
		}
		if (failed) {
			showMessage(entry, "LOAD ERROR 1/" + entry.step);
		} else {
			drawProgressBar(entry.step, 11);
			++entry.step;
		}
		return 0;
	}

	private static int startBoot(CacheEntry entry) {
		clearScreen(0);
		entry.step = 0;
		entry.counter = 0;
		stateTable.setEntryKey(63, entry);
		return 0;
	}

	private static int initSettings(CacheEntry entry) {
		// no valid save: write the defaults
		if (!loadSave() || settings[0] != 103) {
			soundMode = 1;
			vibrationEnabled = true;
			settings[0] = 103;
			settings[1] = 1;
			settings[2] = 1;
			settings[3] = 1;
			settings[4] = 1;
			settings[5] = 1;
			settings[6] = 0;
			settings[7] = 0;
			settings[8] = 2;
			settings[9] = 2;
			settings[10] = 10000;
			settings[11] = 7000;
			settings[12] = 5000;
			settings[13] = 3000;
			settings[14] = 1000;
			settings[15] = 0;
			settings[16] = 0;
			saveData();
		}
		// Sound and vibration are re-read from settings either way, so a default takes effect only
		// through the array.
		soundMode = settings[2];
		vibrationEnabled = (settings[3] != 0);
		resetLayoutPlaceholder();
		selectChunk(settings[16]);
		entry.step = 0;
		entry.counter = 0;
		entry.param = 2;
		stateTable.setEntryKey(74, entry);
		return 0;
	}

	private static int loadSplashStep(CacheEntry entry) {
		boolean failed = false;
		switch (entry.step) {
			case 0:
			case 1:
			case 2: {
				if (entry.step == 0) {
					loadStartTime = System.currentTimeMillis();
				}
				frameDelay = 100;
				clearScreen(0);
				setClipRect(0, 0, 176, 208);
				setColor(16777215);
				graphics.setFont(largeFont);
				for (int line = 0; line < 6; ++line) {
					drawTextAnchored(88, 74 + line * 18, texts[111 + line], 17);
				}
				graphics.setFont(font);
				switch (entry.step) {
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
							--entry.step;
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
				graphics.drawImage(backdrop, 0, 0, 0x4 | 0x10);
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
				drawSprite(backdrop, 176 - logoRect[2] >> 1, 4, logoRect);
				break;
			}
			case 5: {
				failed = (null == getImage(10, false));
				sleepMillis(1700);
				break;
			}
			case 6: {
				currentTrack = 6;
				playTrack(6, false);
				entry.step = 0;
				entry.counter = 0;
				stateTable.setEntryKey(74, entry);
				frameDelay = speedDelays[settings[5]];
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
			++entry.step;
		}
		return 0;
	}

	private static int enterTitle(CacheEntry entry) {
		entry.step = 0;
		entry.counter = 0;
		entry.param = 0;
		stateTable.setEntryKey(73, entry);
		playTrack(6, false);
		handleLoadingTick(entry);
		return 0;
	}

	private static int loadMenuStep(CacheEntry entry) {
		boolean failed = false;
		switch (entry.step) {
			case 0: {
				frameDelay = 10;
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
			showMessage(entry, "LOAD ERROR 3/" + entry.step);
			return 0;
		}
		// Steps 0 to 8 run one per call, and only 1, 4 and 6 load. After that, param picks the
		// next state: 0 goes to 75, 2 goes to 87 starting at settings[16], and anything else goes
		// to 89.
		if (entry.step < 8) {
			++entry.step;
		} else {
			entry.step = 0;
			entry.counter = 0;
			switch (entry.param) {
				case 0: {
					stateTable.setEntryKey(75, entry);
					break;
				}
				case 2: {
					entry.step = settings[16];
					stateTable.setEntryKey(87, entry);
					break;
				}
				default: {
					stateTable.setEntryKey(89, entry);
					break;
				}
			}
			frameDelay = speedDelays[settings[5]];
		}
		return 0;
	}

	private static int enterMainMenu(CacheEntry entry) {
		entry.step = 0;
		entry.counter = 0;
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
			entry.step = 0;
			entry.redraw = true;
			stopAllPlayers();
			stateTable.setEntryKey(70, entry);
		}
		clearPending();
		actorTable.removeUnused();
		refreshActors();
		clampHorizontal(player);
		updateActorSprite(2, player);
		resolveCollisions();
		if (entry.redraw) {
			clearScreen(0);
		}
		renderFrame();
		entry.redraw = false;
		// gameFlags bit 4 means no lives remain. With no continues the game goes to 80; otherwise
		// it goes to the continue screen, with step 72 as its countdown.
		if ((gameFlags & 0x4) != 0) {
			if (continues == 0) {
				stopAllPlayers();
				actorTable.clearAll();
				entry.step = 0;
				entry.counter = 0;
				stateTable.setEntryKey(80, entry);
			} else {
				entry.step = 72;
				entry.counter = 0;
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
			entry.counter ^= 1;
		}
		if (entry.redraw) {
			clearScreen(0);
		}
		renderFrame();
		int rowHeight = lineHeight;
		int boxHeight = 90;
		// The box is centred vertically: (208 - 90) / 2 = 59.
		int boxTop = (208 - boxHeight) / 2;
		int labelWidth = textWidth(texts[182]);
		int labelX = 176 - labelWidth >> 1;
		setColor(0);
		fillRectangle(0, boxTop, 176, boxHeight);
		setColor(16777215);
		drawText(labelX - 2, boxTop + 18, texts[182]);
		// The countdown digit is step >> 3. For example, 72 shows 9, and 7 down to 1 show 0, for
		// 72 ticks in all.
		drawText(labelX + labelWidth, boxTop + 18, DIGITS[entry.step >> 3]);
		drawText(labelX - 2, boxTop + 36, texts[183]);
		drawNumber(labelX + textWidth(texts[183]), boxTop + 36, continues);
		setColor((entry.counter == 0) ? 8355711 : 16776960);
		drawTextAnchored(88, boxTop + 54, texts[99], 17);
		setColor((entry.counter == 1) ? 8355711 : 16776960);
		drawTextAnchored(88, boxTop + 72, texts[100], 17);
		entry.redraw = false;
		// Continuing saves the score, spends a continue and restarts with 2 lives and score 0.
		// lastFrameTime is reset to -1, as on resume from pause.
		if ((heldBits & 131072) != 0 && entry.counter == 1) {
			entry.redraw = true;
			insertScore(score);
			prepareSave();
			saveData();
			--continues;
			gameFlags &= -5;
			lives = 2;
			score = 0;
			bonus = 0;
			difficultyLevel = difficultyLevels[settings[1]];
			lastFrameTime = -1L;
			stateTable.setEntryKey(68, entry);
		}
		// The screen ends when the decremented step reaches 0, or on confirm with counter 0. Both
		// go to state 80.
		if (--entry.step == 0 || (heldBits & 131072) != 0 && entry.counter == 0) {
			entry.redraw = true;
			stopAllPlayers();
			actorTable.clearAll();
			entry.step = 0;
			entry.counter = 0;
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
			entry.step ^= 1;
		}
		if ((heldBits & 16384) != 0) {
			entry.redraw = true;
			entry.step ^= 1;
		}
		if (entry.redraw) {
			setClipRect(0, 0, 176, 208);
			clearScreen(0);
		}
		renderFrame();
		int rowHeight = lineHeight;
		int boxWidth = textWidth(texts[94]) + 40;
		setColor(16777215);
		setColor(0);
		// The box is centred: (176 - (w + 16)) >> 1 wide, and three rows plus 10 px high.
		fillRectangle(176 - (boxWidth + 16) >> 1, 208 - (rowHeight * 3 + 10) >> 1, boxWidth + 16, rowHeight * 3 + 10);
		int centerX = 88;
		int textTop = 208 - (rowHeight * 3 + 5) >> 1;
		setColor(16777215);
		drawTextAnchored(centerX, textTop, texts[98], 17);
		setColor((entry.step == 0) ? 16776960 : 16777215);
		drawTextAnchored(centerX, textTop + rowHeight, texts[99], 17);
		setColor((entry.step == 0) ? 16777215 : 16776960);
		drawTextAnchored(centerX, textTop + rowHeight * 2, texts[100], 17);
		if (entry.step == 0) {
			// 393216 is 131072 | 262144, so either confirm bit works. Step 0 saves the score and
			// leaves to 71; step 1 resumes at 68.
			if ((heldBits & 393216) != 0) {
				actorTable.clearAll();
				insertScore(score);
				saveData();
				entry.step = 0;
				entry.param = 0;
				stateTable.setEntryKey(71, entry);
			}
		} else if ((heldBits & 393216) != 0) {
			entry.redraw = true;
			lastFrameTime = -1L;
			stateTable.setEntryKey(68, entry);
			updateAudio();
		}
		// Bit 524288 returns to state 70 with the second row preselected.
		if ((heldBits & 524288) != 0) {
			entry.redraw = true;
			entry.step = 1;
			stateTable.setEntryKey(70, entry);
		}
		heldBits = 0;
		extraBits = 0;
		return 0;
	}

}
