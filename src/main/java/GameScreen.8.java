import com.telrivia.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Holds shared game state as static fields; each shown step routine advances one actor through one
 * tick and returns 0.
 */
public class GameScreen
  extends GAMECANVAS
  implements Runnable, PlayerListener
{
  private static MIDlet midlet = null;
  private static Display display = null;
  /**
   * 'D' is the char code 68, so this buffer holds 68 bytes.
   */
  private static byte[] buffer = new byte['D'];
  private static int[] scratch;
  private int phase = 0;
  private static final int[] rowCounts = {
    3, 3, 6
  };
  private static final int[] xOffsets = {
    98, 91, 86, 78, 64, 32, 21, 13, 98, 82
  };
  public static int charWidth;
  public static TileScroller heldItem = null;
  /**
   * '\t' is the char code 9, so there are 9 slots.
   */
  public static int[] slots = new int['\t'];
  public static Image titleImage;
  public static Image backdrop;
  public static Image spriteSheet;
  public static Image hudImage;
  public static int cameraX;
  public static int mapColumns;
  public static int layoutHeightUnit;
  public static int viewWidth;
  public static int frameCounter2;
  public static int lives;
  public static int tickCount;
  public static int cameraX2;
  public static int ammo;
  public static int bonusB;
  public static int flags;
  public static byte bgmByte;
  public static int mode;
  public static int lastKey;
  public static KeyedEntryTable actionQueue;
  public static CacheEntry playerSprite;
  public static CacheEntry gameState;
  /**
   * Indexed [kind][grip][animIndex]. When stepHeld releases an actor, entry [0] is subtracted from
   * posZ, [1] is added along the holder's facing to posX, and [2] is added to posY.
   */
  public static int[][][][] animData;
  private static int stepCounter;
  private static int stepLimit;
  private static boolean busy;
  private static boolean redrawPending;
  public static final int[] layoutOffsets;
  /**
   * Indexed by grip 0 or 1 when stepHeld releases an actor.
   */
  public static final int[] yOffsets;
  /**
   * Indexed by kind. Column 0 is the walk speed and column 1 the value passed to setAccelYOnly.
   * Columns 2 to 4 feed setMotion for the 0x80 action, so kinds 0 and 1 need at least five
   * columns.
   */
  public static int[][] speedTable2;
  
  /* Handles an actor that can walk, pick up, throw and attack, depending on its kind. */
  private static int stepMovement(CacheEntry paramCacheEntry)
  {
    advanceScript(true, paramCacheEntry);
    if (paramCacheEntry.state == 2) {
      steerSprite(paramCacheEntry);
    }
    CacheEntry localCacheEntry;
    // For kind 0 the direction bits are tested first and the action bits in a second chain, so a
    // walk and an action can both run in one tick. Kinds 1 to 5 test action bits ahead of
    // direction bits in one chain, so any action blocks walking that tick. A kind outside 0 to 5
    // matches no case but is still steered, drawn and ticked below.
    switch (paramCacheEntry.kind)
    {
    case 0: 
      if ((paramCacheEntry.input & 0x2) != 0)
      {
        // A swap partner is taken only while nothing is held. Otherwise the press falls through to
        // a plain walk.
        localCacheEntry = swapWithActor(paramCacheEntry);
        if ((localCacheEntry != null) && (paramCacheEntry.held == null))
        {
          addPending(46, 24, paramCacheEntry);
          addPending(20, 16, localCacheEntry);
          // 0xFFFFFFE3 clears bits 0x4, 0x8 and 0x10 and keeps the rest. Only the partner gets bit
          // 1024 and a spin reset; the walker's own flags are untouched.
          localCacheEntry.flags &= 0xFFFFFFE3;
          localCacheEntry.flags |= 1024;
          localCacheEntry.spin = 0;
          paramCacheEntry.carried = localCacheEntry;
        }
        else
        {
          // While bit 0x8000 is set, a 0x2 press moves the actor only if it already has facing 0.
          // From facing 1, the first tick only turns it. Facing 0 goes with positive X velocity.
          if (((paramCacheEntry.input & 0x8000) == 0) || (paramCacheEntry.facing == 0))
          {
            setVelocityXOnly(paramCacheEntry, speedTable2[paramCacheEntry.kind][0]);
            stepX(paramCacheEntry);
          }
          paramCacheEntry.facing = 0;
        }
      }
      else if ((paramCacheEntry.input & 0x1) != 0)
      {
        localCacheEntry = swapWithActor(paramCacheEntry);
        if ((localCacheEntry != null) && (paramCacheEntry.held == null))
        {
          addPending(46, 24, paramCacheEntry);
          addPending(20, 16, localCacheEntry);
          localCacheEntry.flags &= 0xFFFFFFE3;
          localCacheEntry.flags |= 1024;
          localCacheEntry.spin = 0;
          paramCacheEntry.carried = localCacheEntry;
        }
        else
        {
          // Mirror of the 0x8000 rule: with 0x4000 set, the first 0x1 press from facing 0 only
          // turns the actor.
          if (((paramCacheEntry.input & 0x4000) == 0) || (paramCacheEntry.facing == 1))
          {
            setVelocityXOnly(paramCacheEntry, -speedTable2[paramCacheEntry.kind][0]);
            stepX(paramCacheEntry);
          }
          paramCacheEntry.facing = 1;
        }
      }
      else if ((paramCacheEntry.input & 0x4) != 0)
      {
        localCacheEntry = swapWithActor(paramCacheEntry);
        if ((localCacheEntry != null) && (paramCacheEntry.held == null))
        {
          addPending(46, 24, paramCacheEntry);
          addPending(20, 16, localCacheEntry);
          localCacheEntry.flags &= 0xFFFFFFE3;
          localCacheEntry.flags |= 1024;
          localCacheEntry.spin = 0;
          paramCacheEntry.carried = localCacheEntry;
        }
        else
        {
          setAccelYOnly(paramCacheEntry, speedTable2[paramCacheEntry.kind][1]);
          stepYFixed(paramCacheEntry);
        }
      }
      else if ((paramCacheEntry.input & 0x8) != 0)
      {
        localCacheEntry = swapWithActor(paramCacheEntry);
        if ((localCacheEntry != null) && (paramCacheEntry.held == null))
        {
          addPending(46, 24, paramCacheEntry);
          addPending(20, 16, localCacheEntry);
          localCacheEntry.flags &= 0xFFFFFFE3;
          localCacheEntry.flags |= 1024;
          localCacheEntry.spin = 0;
          paramCacheEntry.carried = localCacheEntry;
        }
        else
        {
          setAccelYOnly(paramCacheEntry, -speedTable2[paramCacheEntry.kind][1]);
          stepYFixed(paramCacheEntry);
        }
      }
      else
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        // Grip 2 takes precedence, giving anim 31. Any other held actor gives 30, and empty hands
        // give 0.
        if (paramCacheEntry.grip == 2) {
          paramCacheEntry.anim = 31;
        } else if (paramCacheEntry.held != null) {
          paramCacheEntry.anim = 30;
        } else {
          paramCacheEntry.anim = 0;
        }
        actionQueue.setEntryKey(1, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      if ((paramCacheEntry.input & 0x10) != 0)
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        if (paramCacheEntry.held != null)
        {
          // A grip outside 0 to 3 matches no case, so the press only stops the actor.
          switch (paramCacheEntry.grip)
          {
          case 0: 
            paramCacheEntry.anim = 25;
            actionQueue.setEntryKey(35, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
            break;
          case 1: 
            paramCacheEntry.anim = 26;
            actionQueue.setEntryKey(35, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
            break;
          case 2: 
            paramCacheEntry.anim = 29;
            actionQueue.setEntryKey(35, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
            break;
          case 3: 
            paramCacheEntry.anim = 33;
            actionQueue.setEntryKey(35, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
            // Track 4 plays only when mode is 0 and the level is not 93.
            if ((mode == 0) && (gameState.levelId != 93)) {
              playTrack(4, false);
            }
            break;
          }
        }
        else
        {
          localCacheEntry = findActorAt(paramCacheEntry);
          if (localCacheEntry != null)
          {
            // Held is set before the anim is chosen. Grip is copied from the picked actor after
            // key 34 is queued. Bit 256 marks the picked actor as held.
            paramCacheEntry.held = localCacheEntry;
            if (localCacheEntry.grip == 2) {
              paramCacheEntry.anim = 28;
            } else {
              paramCacheEntry.anim = 24;
            }
            actionQueue.setEntryKey(34, paramCacheEntry);
            paramCacheEntry.grip = paramCacheEntry.held.grip;
            paramCacheEntry.held.flags |= 256;
            advanceScript(true, paramCacheEntry);
          }
          else if (hasActorAhead(paramCacheEntry))
          {
            if (paramCacheEntry.facing != 0) {
              // 655360 is 10 << 16 and 163840 is 2.5 << 16. The second component always has the
              // opposite sign to the first.
              setVelocity(paramCacheEntry, -655360, 163840);
            } else {
              setVelocity(paramCacheEntry, 655360, -163840);
            }
            paramCacheEntry.anim = 38;
            actionQueue.setEntryKey(7, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          else if ((paramCacheEntry.flags & 0x1) != 0)
          {
            // Flags bit 0 selects anim 4 or 3 under the same key 3. stepFlagged flips this bit
            // when an action ends, so repeated attacks alternate.
            paramCacheEntry.anim = 4;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          else
          {
            paramCacheEntry.anim = 3;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
        }
      }
      else if ((paramCacheEntry.input & 0x20) != 0)
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        // Nothing is held and an actor is ahead, so anim 41 is used. While gripping with grip 2,
        // bit 0x20 only stops the actor.
        if ((paramCacheEntry.held == null) && (hasActorAhead(paramCacheEntry)))
        {
          paramCacheEntry.anim = 41;
          actionQueue.setEntryKey(4, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
        }
        else if (paramCacheEntry.grip != 2)
        {
          paramCacheEntry.anim = 5;
          actionQueue.setEntryKey(4, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
        }
      }
      else if (((paramCacheEntry.input & 0x400) != 0) && (paramCacheEntry.grip != 2))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        if (paramCacheEntry.held != null)
        {
          // The held actor gets its throw state before held is cleared: holdFrames 6 for grip 3,
          // else 0. Its X speed of 262144 (4 << 16) takes the thrower's facing sign. The
          // acceleration is -6 << 16, 8 << 16. Grip -1 marks empty hands.
          paramCacheEntry.held.events = 0;
          if (paramCacheEntry.grip == 3) {
            paramCacheEntry.held.holdFrames = 6;
          } else {
            paramCacheEntry.held.holdFrames = 0;
          }
          if (paramCacheEntry.facing != 0) {
            setVelocityXOnly(paramCacheEntry.held, -262144);
          } else {
            setVelocityXOnly(paramCacheEntry.held, 262144);
          }
          setAccel(paramCacheEntry.held, -393216, 524288);
          actionQueue.setEntryKey(43, paramCacheEntry.held);
          paramCacheEntry.held = null;
          paramCacheEntry.grip = -1;
        }
        // Anim 35 and key 5 run even when nothing was held.
        paramCacheEntry.anim = 35;
        actionQueue.setEntryKey(5, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if (((paramCacheEntry.input & 0x800) != 0) && (paramCacheEntry.grip != 2))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        paramCacheEntry.anim = 9;
        actionQueue.setEntryKey(6, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if (((paramCacheEntry.input & 0x40) != 0) && (paramCacheEntry.held == null))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        paramCacheEntry.anim = 40;
        actionQueue.setEntryKey(8, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x1000) != 0)
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        if (paramCacheEntry.grip == 1)
        {
          paramCacheEntry.anim = 27;
          actionQueue.setEntryKey(35, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
        }
        else if (paramCacheEntry.held == null)
        {
          paramCacheEntry.anim = 42;
          actionQueue.setEntryKey(8, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
        }
      }
      else if (((paramCacheEntry.input & 0x80) != 0) && (paramCacheEntry.grip != 2))
      {
        // Only column 3 takes the facing sign; columns 2 and 4 do not. stepX and stepY run at
        // once, so the jump moves on its first tick.
        if (paramCacheEntry.facing != 0) {
          setMotion(paramCacheEntry, -speedTable2[paramCacheEntry.kind][3], speedTable2[paramCacheEntry.kind][2], 0, 0, speedTable2[paramCacheEntry.kind][4], 0);
        } else {
          setMotion(paramCacheEntry, speedTable2[paramCacheEntry.kind][3], speedTable2[paramCacheEntry.kind][2], 0, 0, speedTable2[paramCacheEntry.kind][4], 0);
        }
        paramCacheEntry.anim = 6;
        actionQueue.setEntryKey(9, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
        stepX(paramCacheEntry);
        stepY(paramCacheEntry);
      }
      break;
    // Kind 1 has no swap and no actor-ahead dash. Actions 0x20, 0x800 and 0x80 are refused while
    // grip is 2, and 0x1000 runs only with grip 1.
    case 1: 
      if ((paramCacheEntry.input & 0x10) != 0)
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        if (paramCacheEntry.held != null)
        {
          switch (paramCacheEntry.grip)
          {
          case 0: 
            paramCacheEntry.anim = 25;
            actionQueue.setEntryKey(35, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
            break;
          case 1: 
            paramCacheEntry.anim = 26;
            actionQueue.setEntryKey(35, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
            break;
          case 2: 
            paramCacheEntry.anim = 29;
            actionQueue.setEntryKey(35, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
            break;
          case 3: 
            paramCacheEntry.anim = 33;
            actionQueue.setEntryKey(35, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
            if ((mode == 0) && (gameState.levelId != 93)) {
              playTrack(4, false);
            }
            break;
          }
        }
        else
        {
          localCacheEntry = findActorAt(paramCacheEntry);
          if (localCacheEntry != null)
          {
            paramCacheEntry.held = localCacheEntry;
            if (localCacheEntry.grip == 2) {
              paramCacheEntry.anim = 28;
            } else {
              paramCacheEntry.anim = 24;
            }
            actionQueue.setEntryKey(34, paramCacheEntry);
            paramCacheEntry.grip = paramCacheEntry.held.grip;
            paramCacheEntry.held.flags |= 256;
            advanceScript(true, paramCacheEntry);
          }
          else if ((paramCacheEntry.flags & 0x1) != 0)
          {
            paramCacheEntry.anim = 4;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          else
          {
            paramCacheEntry.anim = 3;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
        }
      }
      else if (((paramCacheEntry.input & 0x20) != 0) && (paramCacheEntry.grip != 2))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        paramCacheEntry.anim = 5;
        actionQueue.setEntryKey(4, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if (((paramCacheEntry.input & 0x800) != 0) && (paramCacheEntry.grip != 2))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        paramCacheEntry.anim = 9;
        actionQueue.setEntryKey(6, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if (((paramCacheEntry.input & 0x1000) != 0) && (paramCacheEntry.grip == 1))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        paramCacheEntry.anim = 27;
        actionQueue.setEntryKey(35, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if (((paramCacheEntry.input & 0x80) != 0) && (paramCacheEntry.grip != 2))
      {
        if (paramCacheEntry.facing != 0) {
          setMotion(paramCacheEntry, -speedTable2[paramCacheEntry.kind][3], speedTable2[paramCacheEntry.kind][2], 0, 0, speedTable2[paramCacheEntry.kind][4], 0);
        } else {
          setMotion(paramCacheEntry, speedTable2[paramCacheEntry.kind][3], speedTable2[paramCacheEntry.kind][2], 0, 0, speedTable2[paramCacheEntry.kind][4], 0);
        }
        paramCacheEntry.anim = 6;
        actionQueue.setEntryKey(9, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
        stepX(paramCacheEntry);
        stepY(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x2) != 0)
      {
        paramCacheEntry.facing = 0;
        setVelocityXOnly(paramCacheEntry, speedTable2[paramCacheEntry.kind][0]);
        stepX(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x1) != 0)
      {
        paramCacheEntry.facing = 1;
        setVelocityXOnly(paramCacheEntry, -speedTable2[paramCacheEntry.kind][0]);
        stepX(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x4) != 0)
      {
        setAccelYOnly(paramCacheEntry, speedTable2[paramCacheEntry.kind][1]);
        stepYFixed(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x8) != 0)
      {
        setAccelYOnly(paramCacheEntry, -speedTable2[paramCacheEntry.kind][1]);
        stepYFixed(paramCacheEntry);
      }
      else
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        if (paramCacheEntry.grip == 2) {
          paramCacheEntry.anim = 31;
        } else if (paramCacheEntry.held != null) {
          paramCacheEntry.anim = 30;
        } else {
          paramCacheEntry.anim = 0;
        }
        actionQueue.setEntryKey(1, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      break;
    // Kinds 2, 4 and 5 pick up with anim 28 and throw with 29 whatever the grip. Their 0x20, 0x800
    // and 0x1000 actions need empty hands.
    case 2: 
    case 4: 
    case 5: 
      if ((paramCacheEntry.input & 0x10) != 0)
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        if (paramCacheEntry.held != null)
        {
          paramCacheEntry.anim = 29;
          actionQueue.setEntryKey(35, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
        }
        else
        {
          localCacheEntry = findActorAt(paramCacheEntry);
          if (localCacheEntry != null)
          {
            paramCacheEntry.held = localCacheEntry;
            paramCacheEntry.anim = 28;
            actionQueue.setEntryKey(34, paramCacheEntry);
            paramCacheEntry.grip = paramCacheEntry.held.grip;
            paramCacheEntry.held.flags |= 256;
            advanceScript(true, paramCacheEntry);
          }
          else if ((paramCacheEntry.flags & 0x1) != 0)
          {
            paramCacheEntry.anim = 4;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          else
          {
            paramCacheEntry.anim = 3;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
        }
      }
      else if (((paramCacheEntry.input & 0x20) != 0) && (paramCacheEntry.held == null))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        paramCacheEntry.anim = 5;
        actionQueue.setEntryKey(4, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if (((paramCacheEntry.input & 0x800) != 0) && (paramCacheEntry.held == null))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        paramCacheEntry.anim = 9;
        actionQueue.setEntryKey(6, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if (((paramCacheEntry.input & 0x1000) != 0) && (paramCacheEntry.held == null))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        // Only kind 4 adds the 10 << 16 dash and key 29 to anim 34. Kinds 2 and 5 queue key 8.
        if (paramCacheEntry.kind == 4)
        {
          paramCacheEntry.anim = 34;
          if (paramCacheEntry.facing != 0) {
            setVelocity(paramCacheEntry, -655360, 163840);
          } else {
            setVelocity(paramCacheEntry, 655360, -163840);
          }
          actionQueue.setEntryKey(29, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
        }
        else
        {
          paramCacheEntry.anim = 34;
          actionQueue.setEntryKey(8, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
        }
      }
      else if (((paramCacheEntry.input & 0x40) != 0) && (paramCacheEntry.held == null) && (isPlayerAhead(paramCacheEntry)))
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        if (paramCacheEntry.kind == 2)
        {
          addPending(35, 30, paramCacheEntry);
          addPending(21, 17, playerSprite);
          paramCacheEntry.flags &= 0xFFFFFFE3;
          paramCacheEntry.spin = 0;
          playerSprite.flags &= 0xFFFFFFE3;
          playerSprite.flags |= 1024;
          playerSprite.spin = 0;
          paramCacheEntry.carried = playerSprite;
          // Kind 2 places the player 14 units to its facing side with posZ one above its own. It
          // then launches the player back across it. For example, facing 1 puts the player at posX
          // - 14 with facing 0 and +10 << 16 X speed. -1441792 is -22 << 16 and 524288 is 8 << 16.
          if (paramCacheEntry.facing != 0)
          {
            setX(paramCacheEntry.carried, paramCacheEntry.posX - 14);
            setY(paramCacheEntry.carried, paramCacheEntry.posY);
            setYFixedRaw(paramCacheEntry.carried, paramCacheEntry.posZ + 1);
            playerSprite.facing = 0;
            setMotion(paramCacheEntry.carried, 655360, -1441792, 0, 0, 524288);
          }
          else
          {
            setX(paramCacheEntry.carried, paramCacheEntry.posX + 14);
            setY(paramCacheEntry.carried, paramCacheEntry.posY);
            setYFixedRaw(paramCacheEntry.carried, paramCacheEntry.posZ + 1);
            playerSprite.facing = 1;
            setMotion(paramCacheEntry.carried, -655360, -1441792, 0, 0, 524288);
          }
          // Clears event bit 0x8 on the grabbing actor.
          paramCacheEntry.events &= 0xFFFFFFF7;
        }
        else if (paramCacheEntry.kind == 4)
        {
          addPending(35, 31, paramCacheEntry);
          addPending(22, 18, playerSprite);
          paramCacheEntry.flags &= 0xFFFFFFE3;
          paramCacheEntry.spin = 0;
          playerSprite.flags &= 0xFFFFFFE3;
          playerSprite.flags |= 1024;
          playerSprite.spin = 0;
          paramCacheEntry.carried = playerSprite;
          // Kind 4 holds the player 18 units to the side and 15 lower in posY, with no launch.
          if (paramCacheEntry.facing != 0)
          {
            setX(paramCacheEntry.carried, paramCacheEntry.posX - 18);
            setY(paramCacheEntry.carried, paramCacheEntry.posY - 15);
            setYFixedRaw(paramCacheEntry.carried, paramCacheEntry.posZ + 1);
            playerSprite.facing = 0;
          }
          else
          {
            setX(paramCacheEntry.carried, paramCacheEntry.posX + 18);
            setY(paramCacheEntry.carried, paramCacheEntry.posY - 15);
            setYFixedRaw(paramCacheEntry.carried, paramCacheEntry.posZ + 1);
            playerSprite.facing = 1;
          }
          paramCacheEntry.events &= 0xFFFFFFF7;
        }
      }
      else if ((paramCacheEntry.input & 0x2) != 0)
      {
        paramCacheEntry.facing = 0;
        setVelocityXOnly(paramCacheEntry, speedTable2[paramCacheEntry.kind][0]);
        stepX(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x1) != 0)
      {
        paramCacheEntry.facing = 1;
        setVelocityXOnly(paramCacheEntry, -speedTable2[paramCacheEntry.kind][0]);
        stepX(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x4) != 0)
      {
        setAccelYOnly(paramCacheEntry, speedTable2[paramCacheEntry.kind][1]);
        stepYFixed(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x8) != 0)
      {
        setAccelYOnly(paramCacheEntry, -speedTable2[paramCacheEntry.kind][1]);
        stepYFixed(paramCacheEntry);
      }
      else
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        // Kinds 2, 4 and 5 show anim 31 whenever holding, never 30.
        if (paramCacheEntry.held == null) {
          paramCacheEntry.anim = 0;
        } else {
          paramCacheEntry.anim = 31;
        }
        actionQueue.setEntryKey(1, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      break;
    // Kind 3 throws with anim 33 and track 4 for any grip. Its other actions check neither grip
    // nor hands.
    case 3: 
      if ((paramCacheEntry.input & 0x10) != 0)
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        if (paramCacheEntry.held != null)
        {
          paramCacheEntry.anim = 33;
          actionQueue.setEntryKey(35, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
          if ((mode == 0) && (gameState.levelId != 93)) {
            playTrack(4, false);
          }
        }
        else
        {
          localCacheEntry = findActorAt(paramCacheEntry);
          if (localCacheEntry != null)
          {
            paramCacheEntry.held = localCacheEntry;
            paramCacheEntry.anim = 24;
            actionQueue.setEntryKey(34, paramCacheEntry);
            paramCacheEntry.grip = paramCacheEntry.held.grip;
            paramCacheEntry.held.flags |= 256;
            advanceScript(true, paramCacheEntry);
          }
          else if ((paramCacheEntry.flags & 0x1) != 0)
          {
            paramCacheEntry.anim = 4;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          else
          {
            paramCacheEntry.anim = 3;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
        }
      }
      else if ((paramCacheEntry.input & 0x20) != 0)
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        paramCacheEntry.anim = 5;
        actionQueue.setEntryKey(4, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x800) != 0)
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        paramCacheEntry.anim = 9;
        actionQueue.setEntryKey(6, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x2) != 0)
      {
        paramCacheEntry.facing = 0;
        setVelocityXOnly(paramCacheEntry, speedTable2[paramCacheEntry.kind][0]);
        stepX(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x1) != 0)
      {
        paramCacheEntry.facing = 1;
        setVelocityXOnly(paramCacheEntry, -speedTable2[paramCacheEntry.kind][0]);
        stepX(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x4) != 0)
      {
        setAccelYOnly(paramCacheEntry, speedTable2[paramCacheEntry.kind][1]);
        stepYFixed(paramCacheEntry);
      }
      else if ((paramCacheEntry.input & 0x8) != 0)
      {
        setAccelYOnly(paramCacheEntry, -speedTable2[paramCacheEntry.kind][1]);
        stepYFixed(paramCacheEntry);
      }
      else
      {
        setVelocityXOnly(paramCacheEntry, 0);
        setAccelYOnly(paramCacheEntry, 0);
        if (paramCacheEntry.held != null) {
          paramCacheEntry.anim = 30;
        } else {
          paramCacheEntry.anim = 0;
        }
        actionQueue.setEntryKey(1, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
      break;
    }
    steerActor(paramCacheEntry);
    updateActorSprite(2, paramCacheEntry);
    tickActor(paramCacheEntry);
    // Always 0, whatever branch ran.
    return 0;
  }
  
  /* Waits for the current action to end, then chains into an attack if one was requested meanwhile. */
  private static int stepFlagged(CacheEntry paramCacheEntry)
  {
    advanceScript(true, paramCacheEntry);
    if (paramCacheEntry.state == 2) {
      steerSprite(paramCacheEntry);
    }
    if ((paramCacheEntry.events & 0x1) != 0)
    {
      // Flipping bit 0 here means a chained attack uses the other of anims 3 and 4.
      paramCacheEntry.flags ^= 0x1;
      // PrevInput bit 0 records an attack pressed while the previous action ran. It is acted on
      // only at the end event and is cleared there on every path.
      if ((paramCacheEntry.prevInput & 0x1) != 0)
      {
        // Only kind 0 can turn the chained attack into a dash. It uses 8 << 16 and 2 << 16, slower
        // than the 10 << 16 dash in stepMovement.
        switch (paramCacheEntry.kind)
        {
        case 0: 
          if (hasActorAhead(paramCacheEntry))
          {
            if (paramCacheEntry.facing != 0) {
              setVelocity(paramCacheEntry, -524288, 131072);
            } else {
              setVelocity(paramCacheEntry, 524288, -131072);
            }
            paramCacheEntry.anim = 38;
            actionQueue.setEntryKey(7, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          else if ((paramCacheEntry.flags & 0x1) != 0)
          {
            paramCacheEntry.anim = 4;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          else
          {
            paramCacheEntry.anim = 3;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          break;
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
          if ((paramCacheEntry.flags & 0x1) != 0)
          {
            paramCacheEntry.anim = 4;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          else
          {
            paramCacheEntry.anim = 3;
            actionQueue.setEntryKey(3, paramCacheEntry);
            advanceScript(true, paramCacheEntry);
          }
          break;
        }
      }
      else
      {
        paramCacheEntry.anim = 0;
        actionQueue.setEntryKey(1, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
        // FinishAction is called only when no attack is chained.
        finishAction(paramCacheEntry);
      }
      paramCacheEntry.prevInput &= 0xFFFFFFFE;
    }
    // The press is recorded after the end check. A press on the same tick the action ends is not
    // chained by this call and stays in prevInput.
    if ((paramCacheEntry.input & 0x10) != 0) {
      paramCacheEntry.prevInput |= 0x1;
    }
    updateActorSprite(2, paramCacheEntry);
    tickActor(paramCacheEntry);
    queuePaused(paramCacheEntry);
    return 0;
  }
  
  /**
   * Waits for end event 0x1, then returns to idle with the same anim choice as stepMovement: 31
   * for grip 2, 30 when holding, else 0.
   */
  private static int stepIdle(CacheEntry paramCacheEntry)
  {
    advanceScript(true, paramCacheEntry);
    if (paramCacheEntry.state == 2) {
      steerSprite(paramCacheEntry);
    }
    if ((paramCacheEntry.events & 0x1) != 0)
    {
      if (paramCacheEntry.grip == 2) {
        paramCacheEntry.anim = 31;
      } else if (paramCacheEntry.held != null) {
        paramCacheEntry.anim = 30;
      } else {
        paramCacheEntry.anim = 0;
      }
      actionQueue.setEntryKey(1, paramCacheEntry);
      advanceScript(true, paramCacheEntry);
      finishAction(paramCacheEntry);
    }
    updateActorSprite(2, paramCacheEntry);
    tickActor(paramCacheEntry);
    queuePaused(paramCacheEntry);
    return 0;
  }
  
  /* Releases the held actor when the release event fires, placing it relative to the holder. */
  private static int stepHeld(CacheEntry paramCacheEntry)
  {
    CacheEntry localCacheEntry = paramCacheEntry.held;
    advanceScript(true, paramCacheEntry);
    stepX(paramCacheEntry);
    if (paramCacheEntry.state == 2) {
      steerSprite(paramCacheEntry);
    }
    int i;
    int j;
    int k;
    if ((paramCacheEntry.events & 0x10) != 0)
    {
      // Event 0x10 expects held to be non-null and grip to be at least 0, because grip indexes
      // yOffsets and animData. Grip 3 matches no case but still gets the placement below.
      switch (paramCacheEntry.grip)
      {
      case 0: 
      case 1: 
        if (paramCacheEntry.facing != 0) {
          offsetX(paramCacheEntry.held, -12);
        } else {
          offsetX(paramCacheEntry.held, 12);
        }
        // For example, restY 40 with yOffsets[grip] 10 gives holdFrames 30.
        localCacheEntry.holdFrames = (localCacheEntry.restY - yOffsets[paramCacheEntry.grip]);
        actionQueue.setEntryKey(42, paramCacheEntry.held);
        break;
      case 2: 
        if (paramCacheEntry.facing != 0) {
          offsetX(paramCacheEntry.held, -8);
        } else {
          offsetX(paramCacheEntry.held, 8);
        }
        // Grip 2 is pushed at -8 << 16, 5 << 16 and stepped on the same tick.
        setAccel(paramCacheEntry.held, -524288, 327680);
        stepX(paramCacheEntry.held);
        stepY(paramCacheEntry.held);
        localCacheEntry.holdFrames = 0;
        localCacheEntry.hitTimer = 0;
        actionQueue.setEntryKey(44, paramCacheEntry.held);
      }
      // Bit 512 marks an actor released by the player.
      if (paramCacheEntry == playerSprite) {
        localCacheEntry.flags |= 512;
      }
      localCacheEntry.anim = 0;
      // With animIndex at least 0, the released actor takes the holder's facing and a position
      // from animData. This setX replaces the offsetX nudge above. With a negative animIndex, the
      // nudged position stands.
      if (paramCacheEntry.animIndex >= 0)
      {
        i = animData[paramCacheEntry.kind][paramCacheEntry.grip][paramCacheEntry.animIndex][0];
        j = animData[paramCacheEntry.kind][paramCacheEntry.grip][paramCacheEntry.animIndex][1];
        k = animData[paramCacheEntry.kind][paramCacheEntry.grip][paramCacheEntry.animIndex][2];
        paramCacheEntry.held.facing = paramCacheEntry.facing;
        if (paramCacheEntry.facing != 0) {
          setX(paramCacheEntry.held, paramCacheEntry.posX - j);
        } else {
          setX(paramCacheEntry.held, paramCacheEntry.posX + j);
        }
        setY(paramCacheEntry.held, paramCacheEntry.posY + k);
        setYFixedRaw(paramCacheEntry.held, paramCacheEntry.posZ - i);
      }
      // Held is cleared before the end check, so a release and an end on the same tick give anim
      // 0.
      paramCacheEntry.held = null;
      paramCacheEntry.grip = -1;
    }
    if ((paramCacheEntry.events & 0x1) != 0)
    {
      setVelocityXOnly(paramCacheEntry, 0);
      if (paramCacheEntry.held != null) {
        paramCacheEntry.anim = 30;
      } else {
        paramCacheEntry.anim = 0;
      }
      actionQueue.setEntryKey(1, paramCacheEntry);
      advanceScript(true, paramCacheEntry);
      finishAction(paramCacheEntry);
    }
    updateActorSprite(2, paramCacheEntry);
    tickActor(paramCacheEntry);
    queuePaused(paramCacheEntry);
    return 0;
  }
  
  /**
   * Unlike the other step routines, this one never calls finishAction or steerSprite. A timer of 0
   * resets waitStep. Input 0x10 starts an attack and 0x400 returns to idle; input 0 skips both.
   */
  private static int stepStatic(CacheEntry paramCacheEntry)
  {
    advanceScript(true, paramCacheEntry);
    stepX(paramCacheEntry);
    if (paramCacheEntry.timer == 0) {
      paramCacheEntry.waitStep = 0;
    }
    if ((paramCacheEntry.events & 0x1) != 0)
    {
      paramCacheEntry.anim = 0;
      actionQueue.setEntryKey(1, paramCacheEntry);
      advanceScript(true, paramCacheEntry);
    }
    if (paramCacheEntry.input != 0) {
      if ((paramCacheEntry.input & 0x10) != 0)
      {
        // Flags bit 0 picks anim 4 or 3 as in stepMovement, but it is never flipped here.
        if ((paramCacheEntry.flags & 0x1) != 0)
        {
          paramCacheEntry.anim = 4;
          actionQueue.setEntryKey(3, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
        }
        else
        {
          paramCacheEntry.anim = 3;
          actionQueue.setEntryKey(3, paramCacheEntry);
          advanceScript(true, paramCacheEntry);
        }
      }
      else if ((paramCacheEntry.input & 0x400) != 0)
      {
        paramCacheEntry.anim = 0;
        actionQueue.setEntryKey(1, paramCacheEntry);
        advanceScript(true, paramCacheEntry);
      }
    }
    steerActor(paramCacheEntry);
    updateActorSprite(2, paramCacheEntry);
    tickActor(paramCacheEntry);
    return 0;
  }
}
