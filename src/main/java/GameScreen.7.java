import com.telrivia.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that is also a Runnable and a media PlayerListener. Nearly all state is static and
 * shared across instances.
 */
public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener 
{
    private static MIDlet midlet = null;
    private static Display display = null;

    /**
     * 8 + 8 + 48 + 4 = 68 bytes.
     */
    private static byte[] buffer = new byte[8+8+48+4];
    private static int[] scratch = null;

    private int phase = 0;

    private static final int[] rowCounts = { 3, 3, 6 };

    public static int charWidth;

    public static TileScroller heldItem = null;
    public static int[] slots = new int[9];

    public static Image titleImage  = null;
    public static Image backdrop    = null;
    public static Image spriteSheet = null;
    public static Image hudImage    = null;

    public static int cameraX    = 0;
    public static int cameraOffX = 0;
    public static int mapColumns = 0;
    public static int lives;
    public static int frameIdx   = 0;

    public static int ammo;
    public static int bonusA;

    public static byte bgmByte  = 0;
    public static int mode       = 0;

    public static KeyedEntryTable actionQueue = null;
    public static CacheEntry playerSprite = null;
    public static CacheEntry gameState = null;

    private static int bannerY = 0;
    private static int pendingFlags = 0;

    // Per-type movement values in 16.16 fixed point: x speed, y speed, jump x, jump y, jump gravity
    public static int[][] speedTable2;

    /**
     * Handles one call of input for actor e, branching on e.type. Direction bits are checked in
     * the order 0x02 (+x, facing 0), 0x01 (-x, facing 1), 0x04 (+y), 0x08 (-y), and only the first
     * one set acts. Each branch sets e.action and an actionQueue key, then runs advanceScript
     * again.
     */
    private static int updatePlayerState(CacheEntry e)
	{
        // advanceScript runs once here and again after each new action and key, so a call that
        // changes action runs it at least twice.
        advanceScript(true, e);

        // Steering runs before input handling, and only for control value 2.
        if (e.control == 2)
        {
            steerSprite(e);
        }

        switch (e.type)
        {
            case 0:
            {
            	if ((e.input & 0x02) != 0)
				{
					if (e.holdType == 2)
					{
						// With bit 0x8000 set, a right press while facing left (facing 1) only
						// turns the actor. It moves on the next call, once facing is 0. Without
						// that bit it turns and moves at once.
						if ((e.input & 0x8000) == 0 || e.facing == 0)
						{
                            setVelocityXOnly(e, speedTable2[e.type][0]);
                            e.action = 32;

                            actionQueue.setEntryKey(2, e);
                            advanceScript(true, e);
                            stepX(e);
						}
						e.facing = 0;
					}
					else
					{
						// swapWithActor is called even when e holds something. The press moves e
						// only when no actor is found or e is already holding one.
						CacheEntry other = swapWithActor(e);
						if (other != null && e.held == null)
						{
                            addPending(46, 24, e);
                            addPending(20, 16, other);

                            // A swap clears flag bits 0x1C and the timers on both actors. It marks
                            // the other with 0x400 and links it as e's partner. e does not move on
                            // that call.
                            e.flags &= ~0x1C;
                            e.stateTimer = 0;
                            other.flags &= ~0x1C;
                            other.flags |= 0x400;
                            other.stateTimer = 0;
                            e.partner = other;
						}
						else
						{
							if ((e.input & 0x8000) == 0 || e.facing == 0)
							{
                                setVelocityXOnly(e, speedTable2[e.type][0]);
                                e.action = 1;

                                actionQueue.setEntryKey(2, e);
                                advanceScript(true, e);
                                stepX(e);
							}
							e.facing = 0;
						}
					}
				}
            	else if ((e.input & 0x01) != 0)
            	{
            		if (e.holdType == 2)
            		{
						// Mirror of the right-press gate: with bit 0x4000 set, a left press while
						// facing right only turns the actor.
						if ((e.input & 0x4000) == 0 || e.facing == 1)
						{
                            setVelocityXOnly(e, -speedTable2[e.type][0]);
                            e.action = 32;

                            actionQueue.setEntryKey(2, e);
                            advanceScript(true, e);
                            stepX(e);
						}
						e.facing = 1;
            		}
					else
					{
						CacheEntry other = swapWithActor(e);
						if (other != null && e.held == null)
						{
                            addPending(46, 24, e);
                            addPending(20, 16, other);

                            e.flags &= ~0x1C;
                            e.stateTimer = 0;
                            other.flags &= ~0x1C;
                            other.flags |= 0x400;
                            other.stateTimer = 0;
                            e.partner = other;
						}
						else
						{
							if ((e.input & 0x4000) == 0 || e.facing == 1)
							{
                                setVelocityXOnly(e, -speedTable2[e.type][0]);
                                e.action = 1;

                                actionQueue.setEntryKey(2, e);
                                advanceScript(true, e);
                                stepX(e);
							}
							e.facing = 1;
						}
					}
            	}
            	else if ((e.input & 0x04) != 0)
            	{
            		if (e.holdType == 2)
            		{
                        // Vertical presses set acceleration and step with stepYFixed. Horizontal
                        // presses set velocity and step with stepX.
                        setAccelYOnly(e, speedTable2[e.type][1]);
                        e.action = 32;

                        actionQueue.setEntryKey(2, e);
                        advanceScript(true, e);
                        stepYFixed(e);
            		}
					else
					{
						CacheEntry other = swapWithActor(e);
						if (other != null && e.held == null)
						{
                            addPending(46, 24, e);
                            addPending(20, 16, other);

                            e.flags &= ~0x1C;
                            e.stateTimer = 0;
                            other.flags &= ~0x1C;
                            other.flags |= 0x400;
                            other.stateTimer = 0;
                            e.partner = other;
						}
						else
						{
                            setAccelYOnly(e, speedTable2[e.type][1]);
                            e.action = 1;

                            actionQueue.setEntryKey(2, e);
                            advanceScript(true, e);
                            stepYFixed(e);
						}
					}
            	}
            	else if ((e.input & 0x08) != 0)
            	{
            		if (e.holdType == 2)
            		{
                        setAccelYOnly(e, -speedTable2[e.type][1]);
                        e.action = 32;

                        actionQueue.setEntryKey(2, e);
                        advanceScript(true, e);
                        stepYFixed(e);
            		}
					else
					{
						CacheEntry other = swapWithActor(e);
						if (other != null && e.held == null)
						{
                            addPending(46, 24, e);
                            addPending(20, 16, other);

                            e.flags &= ~0x1C;
                            e.stateTimer = 0;
                            other.flags &= ~0x1C;
                            other.flags |= 0x400;
                            other.stateTimer = 0;
                            e.partner = other;
						}
						else
						{
                            setAccelYOnly(e, -speedTable2[e.type][1]);
                            e.action = 1;

                            actionQueue.setEntryKey(2, e);
                            advanceScript(true, e);
                            stepYFixed(e);
						}
					}
            	}

            	// For type 0 this chain is separate from the direction chain above. One call can
            	// both move and start an action, and most action branches then zero the motion
            	// just set. Types 1 to 5 use a single chain, where a direction bit wins over every
            	// action bit.
            	if ((e.input & 0x10) != 0)
            	{
            		setVelocityXOnly(e, 0);
                    setAccelYOnly(e, 0);

                    if (e.held != null)
                    {
                        switch (e.holdType)
                        {
                            case 0:
                            	e.action = 25;
                                actionQueue.setEntryKey(35, e);
                                advanceScript(true, e);
                                break;
                            case 1:
                            	e.action = 26;
                                actionQueue.setEntryKey(35, e);
                                advanceScript(true, e);
                                break;
                            case 2:
                            	e.action = 29;
                                actionQueue.setEntryKey(35, e);
                                advanceScript(true, e);
                                break;
                            case 3:
                            	e.action = 33;
                                actionQueue.setEntryKey(35, e);
                                advanceScript(true, e);
                                // mode is tested first, so gameState is read only in mode 0 and
                                // must be non-null there. Track 4 is skipped while gameState.id is
                                // 93.
                                if (mode == 0 && gameState.id != 93)
                                { playTrack(4, false); }
                                break;
                            default:
                                break;
                        }
                    }
                    else
    				{
                        // Picking up copies the carried actor's holdType onto e, so later calls
                        // branch on what is carried. It also marks the carried actor with flag
                        // 0x100. A holdType 2 actor gets action 28, the rest get 24.
                        CacheEntry other = findActorAt(e);
            	        if (other != null)
            	        {
            	            e.held = other;

            	            if (e.held.holdType == 2)
            	            { e.action  = 28; }
            	            else
            	            { e.action = 24; }
                            actionQueue.setEntryKey(34, e);
                            e.holdType  = e.held.holdType;
                            e.held.flags |= 0x100;
                            advanceScript(true, e);
            	        }
            	        else if (hasActorAhead(e))
						{
            	            // In the 16.16 scale of speedTable2, 655360 is 10.0 and 163840 is 2.5.
            	            // Both signs flip with facing: facing 1 gives (-10.0, +2.5) and facing
            	            // 0 gives (+10.0, -2.5).
            	            if (e.facing != 0)
            	            { setVelocity(e, -655360, 163840); }
            	            else
            	            { setVelocity(e, 655360,-163840); }
                            e.action = 38;
                            actionQueue.setEntryKey(7, e);
                            advanceScript(true, e);
						}
            	        else if ((e.flags & 1) != 0)
            	        {
            	        	e.action = 4;
                            actionQueue.setEntryKey(3, e);
                            advanceScript(true, e);
            	        }
            	        else
            	        {
            	        	e.action = 3;
                            actionQueue.setEntryKey(3, e);
                            advanceScript(true, e);
            	        }
    				}
            	}
            	else if ((e.input & 0x20) != 0)
            	{
                    setVelocityXOnly(e, 0);
                    setAccelYOnly(e, 0);
                    // Empty-handed with an actor ahead gives action 41. Otherwise action 5 is used
                    // unless a holdType 2 actor is carried; then the press only stops e.
                    if (e.held == null && hasActorAhead(e))
                    {
                        e.action = 41;
                        actionQueue.setEntryKey(4, e);
                        advanceScript(true, e);
                    }
					else if (e.holdType != 2)
					{
                        e.action = 5;
                        actionQueue.setEntryKey(4, e);
                        advanceScript(true, e);
					}
            	}
				else if ((e.input & 0x400) != 0 && e.holdType != 2 )
				{
					setVelocityXOnly(e, 0);
                    setAccelYOnly(e, 0);

                    // Throw the held object away
                    if (e.held != null)
                    {
                        e.held.status = 0;

                        if (e.holdType == 3)
                        {  e.held.variant = 6; }
                        else
                        { e.held.variant = 0; }

                        if (e.facing != 0)
                        { setVelocityXOnly(e.held, -262144); }
                        else
                        { setVelocityXOnly(e.held, 262144); }
                        setAccel(e.held, -393216, 524288);
                        actionQueue.setEntryKey(43, e.held);
                        e.held = null;
                        e.holdType = -1;
                    }
					e.action = 35;
                    actionQueue.setEntryKey(5, e);
                    advanceScript(true, e);
				}
            	else if ((e.input & 0x800) != 0 && e.holdType != 2)
            	{
                    setVelocityXOnly(e, 0);
                    setAccelYOnly(e, 0);
                    e.action = 9;
                    actionQueue.setEntryKey(6, e);
                    advanceScript(true, e);
            	}
            	else if ((e.input & 0x40) != 0 && e.held == null)
            	{
                    setVelocityXOnly(e, 0);
                    setAccelYOnly(e, 0);
                    e.action = 40;
                    actionQueue.setEntryKey(8, e);
                    advanceScript(true, e);
            	}
            	else if ((e.input & 0x1000) != 0)
            	{
                    setVelocityXOnly(e, 0);
                    setAccelYOnly(e, 0);

	                // holdType 1 gives action 27. Otherwise only an empty-handed actor gets 42,
	                // and carrying any other type just stops e.
	                if (e.holdType == 1)
	                {
	                    e.action = 27;
                        actionQueue.setEntryKey(35, e);
                        advanceScript(true, e);
	                }
					else if (e.held == null)
					{
						e.action = 42;
                        actionQueue.setEntryKey(8, e);
                        advanceScript(true, e);
					}
            	}
            	else if ((e.input & 0x80) != 0 && e.holdType != 2)
                {
            		if (e.facing != 0)
            		{
                        setMotion(e, -speedTable2[e.type][3], speedTable2[e.type][2], 0, 0, speedTable2[e.type][4], 0);
                    }
            		else
            		{
                        setMotion(e, speedTable2[e.type][3], speedTable2[e.type][2], 0, 0, speedTable2[e.type][4], 0);
                    }
                    e.action = 6;
                    actionQueue.setEntryKey(9, e);
                    advanceScript(true, e);
                    stepX(e);
                    stepY(e);
                }
            	break;
            }
            // Type 1 moves like type 0 but has no turn gate, no swap and no actor-ahead check.
            // Facing is set on every press, and the action branches leave motion as it is.
            case 1:
            {
            	if ((e.input & 0x02) != 0)
            	{
            		if (e.holdType == 2)
            		{
					    e.facing  = 0;
                        setVelocityXOnly(e, speedTable2[e.type][0]);
                        e.action = 32;

                        actionQueue.setEntryKey(2, e);
                        advanceScript(true, e);
                        stepX(e);
            		}
					else
					{
				        e.facing  = 0;
                        setVelocityXOnly(e, speedTable2[e.type][0]);
                        e.action = 1;

                        actionQueue.setEntryKey(2, e);
                        advanceScript(true, e);
                        stepX(e);
					}
            	}
				else if ((e.input & 0x01) != 0)
				{
            		if (e.holdType == 2)
            		{
					    e.facing  = 1;
                        setVelocityXOnly(e, -speedTable2[e.type][0]);
                        e.action = 32;

                        actionQueue.setEntryKey(2, e);
                        advanceScript(true, e);
                        stepX(e);
            		}
					else
					{
					    e.facing  = 1;
                        setVelocityXOnly(e, -speedTable2[e.type][0]);
                        e.action = 1;

                        actionQueue.setEntryKey(2, e);
                        advanceScript(true, e);
                        stepX(e);
					}
				}
            	else if ((e.input & 0x04) != 0)
            	{
            		if (e.holdType == 2)
            		{
                        setAccelYOnly(e, speedTable2[e.type][1]);
                        e.action = 32;

                        actionQueue.setEntryKey(2, e);
                        advanceScript(true, e);
                        stepYFixed(e);
            		}
					else
					{
                        setAccelYOnly(e, speedTable2[e.type][1]);
                        e.action = 1;

                        actionQueue.setEntryKey(2, e);
                        advanceScript(true, e);
                        stepYFixed(e);
					}
            	}
            	else if ((e.input & 0x08) != 0)
            	{
                    setAccelYOnly(e, -speedTable2[e.type][1]);
                    e.action = e.holdType == 2 ? 32 : 1;

                    actionQueue.setEntryKey(2, e);
                    advanceScript(true, e);
                    stepYFixed(e);
            	}
            	else if ((e.input & 0x10) != 0)
            	{
	                if (e.held != null)
	                {
	                	switch (e.holdType)
	                    {
                            case 0:
                            	e.action = 25;
                                actionQueue.setEntryKey(35, e);
                                advanceScript(true, e);
                                break;
                            case 1:
                            	e.action = 26;
                                actionQueue.setEntryKey(35, e);
                                advanceScript(true, e);
                                break;
                            case 2:
                            	e.action = 29;
                                actionQueue.setEntryKey(35, e);
                                advanceScript(true, e);
                                break;
                            case 3:
                            	e.action = 33;
                                actionQueue.setEntryKey(35, e);
                                advanceScript(true, e);
                                if (mode == 0 && gameState.id != 93)
                                { playTrack(4, false); }
                                break;
                            default:
                                break;
	                    }
	                }
	                else
    				{
                        CacheEntry other = findActorAt(e);
            	        if (other != null)
            	        {
            	            e.held = other;

            	            if (e.held.holdType == 2)
            	            { e.action  = 28; }
            	            else
            	            { e.action = 24; }
                            actionQueue.setEntryKey(34, e);
                            e.holdType  = e.held.holdType;
                            e.held.flags |= 0x100;
                            advanceScript(true, e);
            	        }
            	        else if ((e.flags & 1) != 0)
            	        {
            	        	e.action = 4;
                            actionQueue.setEntryKey(3, e);
                            advanceScript(true, e);
            	        }
            	        else
            	        {
            	        	e.action = 3;
                            actionQueue.setEntryKey(3, e);
                            advanceScript(true, e);
            	        }
    				}
            	}
            	else if ((e.input & 0x20) != 0 && e.holdType != 2)
            	{
                    e.action = 5;
                    actionQueue.setEntryKey(4, e);
                    advanceScript(true, e);
            	}
            	else if ((e.input & 0x800) != 0 && e.holdType != 2)
            	{
                    e.action = 9;
                    actionQueue.setEntryKey(6, e);
                    advanceScript(true, e);
            	}
            	else if ((e.input & 0x1000) != 0 && e.holdType == 1)
            	{
                    e.action = 27;
                    actionQueue.setEntryKey(35, e);
                    advanceScript(true, e);
            	}
            	else if ((e.input & 0x80) != 0 && e.holdType != 2)
            	{
            		if (e.facing != 0)
            		{
                        setMotion(e, -speedTable2[e.type][3], speedTable2[e.type][2], 0, 0, speedTable2[e.type][4], 0);
                    }
            		else
            		{
                        setMotion(e, speedTable2[e.type][3], speedTable2[e.type][2], 0, 0, speedTable2[e.type][4], 0);
                    }
                    e.action = 6;
                    actionQueue.setEntryKey(9, e);
                    advanceScript(true, e);
                    stepX(e);
                    stepY(e);
            	}
            	break;
            }
            // Types 2, 4 and 5 share one handler. Carrying anything makes a 0x10 press use action
            // 29, and every pickup uses 28, whatever holdType the carried actor has.
            case 2:case 4:case 5:
            {
            	if ((e.input & 0x02) != 0)
            	{
            		e.facing  = 0;
                    setVelocityXOnly(e, speedTable2[e.type][0]);
                    if (e.holdType == 2)
                    { e.action = 32; }
                    else
                    { e.action = 1; }

                    actionQueue.setEntryKey(2, e);
                    advanceScript(true, e);
                    stepX(e);
            	}
            	else if ((e.input & 0x01) != 0)
            	{
            		e.facing  = 1;
                    setVelocityXOnly(e, -speedTable2[e.type][0]);
                    if (e.holdType == 2)
                    { e.action = 32; }
                    else
                    { e.action = 1; }

                    actionQueue.setEntryKey(2, e);
                    advanceScript(true, e);
                    stepX(e);
            	}
            	else if ((e.input & 0x04) != 0)
            	{
                    setAccelYOnly(e, speedTable2[e.type][1]);
                    if (e.holdType == 2)
                    { e.action = 32; }
                    else
                    { e.action = 1; }

                    actionQueue.setEntryKey(2, e);
                    advanceScript(true, e);
                    stepYFixed(e);
            	}
            	else if ((e.input & 0x08) != 0)
            	{
                    setAccelYOnly(e, -speedTable2[e.type][1]);
                    if (e.holdType == 2)
                    { e.action = 32; }
                    else
                    { e.action = 1; }

                    actionQueue.setEntryKey(2, e);
                    advanceScript(true, e);
                    stepYFixed(e);
            	}
            	else if ((e.input & 0x10) != 0)
            	{
	                if (e.held != null)
	                {
                        e.action = 29;
                        actionQueue.setEntryKey(35, e);
                        advanceScript(true, e);
	                }
	                else
    				{
                        CacheEntry other = findActorAt(e);
            	        if (other != null)
            	        {
            	            e.held = other;
            	            e.action = 28;
                            actionQueue.setEntryKey(34, e);
                            e.holdType  = e.held.holdType;
                            e.held.flags |= 0x100;
                            advanceScript(true, e);
            	        }
            	        else if ((e.flags & 1) != 0)
            	        {
            	        	e.action = 4;
                            actionQueue.setEntryKey(3, e);
                            advanceScript(true, e);
            	        }
            	        else
            	        {
            	        	e.action = 3;
                            actionQueue.setEntryKey(3, e);
                            advanceScript(true, e);
            	        }
    				}
            	}
            	else if ((e.input & 0x20) != 0 && e.held == null)
            	{
                    e.action = 5;
                    actionQueue.setEntryKey(4, e);
                    advanceScript(true, e);
            	}
            	else if ((e.input & 0x800) != 0 && e.held == null)
            	{
                    e.action = 9;
                    actionQueue.setEntryKey(6, e);
                    advanceScript(true, e);
            	}
            	else if ((e.input & 0x1000) != 0 && e.held == null)
            	{
            		// Both paths set action 34. Only type 4 also gets the 10.0 / 2.5 push, and it
            		// uses key 29 instead of 8.
            		if (e.type == 4)
            		{
                        e.action = 34;
            	        if (e.facing != 0)
            	        { setVelocity(e, -655360, 163840); }
            	        else
            	        { setVelocity(e, 655360, -163840); }
                        actionQueue.setEntryKey(29, e);
                        advanceScript(true, e);
            		}
            		else
            		{
                        e.action = 34;
                        actionQueue.setEntryKey(8, e);
                        advanceScript(true, e);
            		}
            	}
            	else if ((e.input & 0x40) != 0 && e.held == null && canGrabPartner(e))
            	{
            		// Pair up with the player sprite and place it beside this actor
            		if (e.type == 2)
            		{
                        addPending(35, 30, e);
                        addPending(21, 17, playerSprite);

                        e.flags &= ~0x1C;
                        e.stateTimer = 0;
                        playerSprite.flags &= ~0x1C;
                        playerSprite.flags |= 0x400;
                        playerSprite.stateTimer = 0;
                        e.partner = playerSprite;

                        // The partner goes 14 units to the side e faces, at depth + 1, and is
                        // turned toward e. It gets an x impulse of 10.0 toward e and -22.0 on the
                        // second value (1441792 / 65536), with 8.0 as the last value.
                        if (e.facing != 0)
                        {
                            setX(e.partner, e.x - 14);
                            setY(e.partner, e.y);
                            setDepth(e.partner, e.depth + 1);
                            playerSprite.facing = 0;
                            applyImpulse(e.partner, 655360, -1441792, 0, 0, 524288);
                        }
                        else
                        {
                            setX(e.partner, e.x + 14);
                            setY(e.partner, e.y);
                            setDepth(e.partner, e.depth + 1);
                            playerSprite.facing = 1;
                            applyImpulse(e.partner, -655360, -1441792, 0, 0, 524288);
                        }
                        // Status bit 8 is cleared after pairing in both branches.
                        e.status &= ~8;
            		}
            		else if (e.type == 4)
            		{
                        addPending(35, 31, e);
                        addPending(22, 18, playerSprite);

                        e.flags &= ~0x1C;
                        e.stateTimer = 0;
                        playerSprite.flags &= ~0x1C;
                        playerSprite.flags |= 0x400;
                        playerSprite.stateTimer = 0;
                        e.partner = playerSprite;

                        // Type 4 places the partner 18 units to the facing side and 15 less in y,
                        // turned toward e, with no impulse.
                        if (e.facing != 0)
                        {
                            setX(e.partner, e.x - 18);
                            setY(e.partner, e.y - 15);
                            setDepth(e.partner, e.depth + 1);
                            playerSprite.facing = 0;
                        }
                        else
                        {
                            setX(e.partner, e.x + 18);
                            setY(e.partner, e.y - 15);
                            setDepth(e.partner, e.depth + 1);
                            playerSprite.facing = 1;
                        }
                        e.status &= ~8;
            		}
            	}
            	break;
            }
            // Type 3 has no holdType 2 cases. Movement always uses action 1, and a 0x10 press
            // while holding always uses 33, with the same track rule.
            case 3:
            {
            	if ((e.input & 0x02) != 0)
            	{
            		e.facing  = 0;
                    setVelocityXOnly(e, speedTable2[e.type][0]);
                    e.action = 1;

                    actionQueue.setEntryKey(2, e);
                    advanceScript(true, e);
                    stepX(e);
            	}
            	else if ((e.input & 0x01) != 0)
            	{
            		e.facing  = 1;
                    setVelocityXOnly(e, -speedTable2[e.type][0]);
                    e.action = 1;

                    actionQueue.setEntryKey(2, e);
                    advanceScript(true, e);
                    stepX(e);
            	}
            	else if ((e.input & 0x04) != 0)
            	{
                    setAccelYOnly(e, speedTable2[e.type][1]);
                    e.action = 1;

                    actionQueue.setEntryKey(2, e);
                    advanceScript(true, e);
                    stepYFixed(e);
            	}
            	else if ((e.input & 0x08) != 0)
            	{
                    setAccelYOnly(e, -speedTable2[e.type][1]);
                    e.action = 1;

                    actionQueue.setEntryKey(2, e);
                    advanceScript(true, e);
                    stepYFixed(e);
            	}
            	else if ((e.input & 0x10) != 0)
            	{
	                if (e.held != null)
	                {
                        e.action = 33;
                        actionQueue.setEntryKey(35, e);
                        advanceScript(true, e);
                        if (mode == 0 && gameState.id != 93)
                        { playTrack(4, false); }
	                }
	                else
    				{
                        CacheEntry other = findActorAt(e);
            	        if (other != null)
            	        {
            	            e.held = other;
            	            e.action = 24;
                            actionQueue.setEntryKey(34, e);
                            e.holdType  = e.held.holdType;
                            e.held.flags |= 0x100;
                            advanceScript(true, e);
            	        }
            	        else if ((e.flags & 1) != 0)
            	        {
            	        	e.action = 4;
                            actionQueue.setEntryKey(3, e);
                            advanceScript(true, e);
            	        }
            	        else
            	        {
            	        	e.action = 3;
                            actionQueue.setEntryKey(3, e);
                            advanceScript(true, e);
            	        }
    				}
            	}
            	else if ((e.input & 0x20) != 0)
            	{
                    e.action = 5;
                    actionQueue.setEntryKey(4, e);
                    advanceScript(true, e);
            	}
            	else if ((e.input & 0x800) != 0)
            	{
                    e.action = 9;
                    actionQueue.setEntryKey(6, e);
                    advanceScript(true, e);
            	}
            	break;
            }
            default:
            {
            	break;
            }
        }
        // These run for every type, including unknown ones that fall through the switch.
        beginFall(e);
        updateActorSprite(2, e);
        tickActor(e);

        // The timer only counts down while no action is set. Any action, or a timer already at 0,
        // clears flag bits 0x1C at once. A timer of 3 with action 0 lasts three calls (3 to 2, 2
        // to 1, 1 to 0), and the bits drop on the fourth call.
        if (e.stateTimer != 0 && e.action == 0)
        {
            e.stateTimer--;
        }
        else
        {
            e.flags &= ~0x1C;
            e.stateTimer = 0;
        }
        // Always returns 0.
        return 0;
    }

}
