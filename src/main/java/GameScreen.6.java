import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GAMECANVAS
    implements Runnable, PlayerListener
{

    private static MIDlet midlet = null;
    private static Display display = null;
    private static byte[] byteBuffer = new byte[68];
    public static Graphics graphics = null;
    private static int[] intBuffer;
    private long lastCheckTime = 0L;
    public static long currentSoundHandle = -1L;
    private int localCounter = 0;
    private static final int[] sizeTable = {3, 3, 6};
    private static final int[] countTable = {4, 4, 1};
    private static final int[] orderTable = {0, 1, 2};
    private static final int[] firstCurve = {98, 91, 86, 78, 64, 32, 21, 13, 98, 82};
    private static final int[] secondCurve = {92, 84, 90, 86, 92, 58, 64, 54, 48, -12};
    public static Image primaryImage;
    public static Image hudImage;
    public static int primaryValue;
    public static int secondaryValue;
    public static int tertiaryValue;
    public static int globalCounter;
    public static int globalValue;
    public static int indexValue;
    public static int modeValue;
    public static int stateFlags;
    public static int phase;
    public static int paramValue;
    public static byte byteValue;
    public static byte byteState;
    public static int soundMode;
    public static int currentTrack;
    public static boolean soundEnabled;
    public static Scene scriptScene;
    public static Scene mainScene;
    public static Actor firstActor;
    public static Actor secondActor;
    public static Actor thirdActor;
    public static Actor currentActor;
    private static Actor[][] actorGrid;
    public static int auxCounter;
    public static int auxValue;
    public static int auxFlags;
    /**
     * Key bits: digits 0 to 9 use bits 0 to 9, '*' uses bit 10, and key codes -1 to -7 use bits 13
     * to 19. The key handlers never set bits 11 and 12.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int inputState;
    public static int inputTimer;
    private static boolean drawing;
    private static int frameIndex;
    private static int frameTotal;
    private static int frameStep;
    private static int frameDelay;
    public static int timerValue;
    public static int timerLimit;
    public static int timerStep;
    private static int pendingValue;
    public static int displayValue;
    public static Font fusedActor;
    public static int textValue;
    private static int soundState;
    public static int randomValue;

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

        case 48: // '0'
        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
            // Subtraction binds before the shift, so '5' (53) gives 1 << 5 = 32.
            int flag = 1 << keyCode - 48;
            keysHeld &= ~flag;
            keysReleased |= flag;
            break;

        case -1:
            // -8193 is ~0x2000. Each mask here clears only the bit its key sets on press.
            keysHeld &= -8193;
            keysReleased |= 0x2000;
            break;

        case -2:
            keysHeld &= -16385;
            keysReleased |= 0x4000;
            break;

        case -3:
            keysHeld &= 0xffff7fff;
            keysReleased |= 0x8000;
            break;

        case -4:
            keysHeld &= 0xfffeffff;
            keysReleased |= 0x10000;
            break;

        case -5:
            keysHeld &= 0xfffdffff;
            keysReleased |= 0x20000;
            break;

        case -6:
            keysHeld &= 0xfffbffff;
            keysReleased |= 0x40000;
            break;

        case -7:
            keysHeld &= 0xfff7ffff;
            keysReleased |= 0x80000;
            break;

        case 42: // '*'
            keysHeld &= -1025;
            keysReleased |= 1024;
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

        case 48: // '0'
        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
            int flag = 1 << keyCode - 48;
            keysHeld |= flag;
            keysPressed |= flag;
            break;

        case -1:
            keysHeld |= 0x2000;
            keysPressed |= 0x2000;
            break;

        case -2:
            keysHeld |= 0x4000;
            keysPressed |= 0x4000;
            break;

        case -3:
            keysHeld |= 0x8000;
            keysPressed |= 0x8000;
            break;

        case -4:
            keysHeld |= 0x10000;
            keysPressed |= 0x10000;
            break;

        case -5:
            keysHeld |= 0x20000;
            keysPressed |= 0x20000;
            break;

        case -6:
            keysHeld |= 0x40000;
            keysPressed |= 0x40000;
            break;

        case -7:
            keysHeld |= 0x80000;
            keysPressed |= 0x80000;
            break;

        case 42: // '*'
            keysHeld |= 1024;
            keysPressed |= 1024;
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
        if((stateFlags & 8) != 0)
            return;
        if(soundMode != 1)
            return;
        if(currentActor.kind != 64 && currentActor.kind != 68)
            return;
        if(soundEnabled)
            playIfIdle(currentTrack, true);
    }

    private static boolean paused = false;
    private static boolean busy = false;
    private static int frameCounter = 0;
    private static boolean frameLimited = false;
    private static volatile boolean running = false;
    private static InputStream resourceStreams[];
    /**
     * resourcePaths must hold at least this many entries.
     */
    private static final int RES_COUNT = 6;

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
            if(currentSoundHandle != -1L)
            {
                // currentSoundHandle holds the time the next frame is due, and phase is the frame
                // period in ms. Example: with phase 50, due 1000 and now 1030, diff is 20, so the
                // loop waits. A later call at 1055 moves the due time to 1050, which keeps a
                // steady cadence instead of drifting.
                long expected = currentSoundHandle + phase;
                // If the previous call already ran a frame without waiting and this one is late,
                // resync to now rather than running back-to-back frames to catch up.
                if(frameLimited && System.currentTimeMillis() > expected)
                {
                    currentSoundHandle = now;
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
                    currentSoundHandle += phase;
                }
            } else
            {
                currentSoundHandle = now;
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
            mainScene.update();
            busy = true;
            // maybeRepaint runs only when more than a second has passed since lastCheckTime.
            if(now - lastCheckTime > 1000L)
                maybeRepaint();
            // Bits 8 and 0x10 end the loop after this frame. exitGame sets 0x10.
            if((stateFlags & 0x18) != 0)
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
            graphics.drawString(ex.getClass().getName(), 0, 0, 4 | 0x10);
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
        stateFlags |= 0x10;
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
        return fusedActor.stringWidth(str);
    }

    /**
     * Right-aligns value in seven cells, each the width of "0", with the ones digit at x + 6w.
     * Example: 305 puts '5' at x+6w, '0' at x+5w and '3' at x+4w. Negative values draw nothing,
     * and more than seven digits spill left of x.
     */
    public static void drawNumber(int x, int y, int value)
    {
        int w = textWidth(digitLabels[0]);
        int n = value;
        int digits = 0;
        if(n == 0)
        {
            drawTextAnchored(x + w * 6, y, digitLabels[0], 20);
            return;
        }
        for(; n > 0; digits++)
        {
            int d = n % 10;
            n /= 10;
            drawTextAnchored(x + w * (6 - digits), y, digitLabels[d], 20);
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
        graphics.drawString(text, x, y, 20);
    }

    public static void drawTextAnchored(int x, int y, String text, int anchor)
    {
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawPanel(int xPos, int panelW)
    {
        int tileW = bossLayout2[0][2];
        // The edge tile sits just left of the centred panel, but never further in than x = 8.
        // Example: panelW 100 and tileW 16 give 38 - 16 = 22, which is capped to 8.
        int left = ((176 - panelW) / 2 - tileW);
        int clamp = 8;
        if(left > clamp)
            left = clamp;
        // Mirrors the left position, so the right tile ends the same distance from the right edge.
        // With left 8 and tileW 16 this is 152.
        int right = 176 - (left + tileW);
        drawSprite(hudImage, left, xPos + 8, bossLayout2[0]);
        drawMirroredSprite(hudImage, right, xPos + 8, bossLayout2[0]);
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
        graphics.drawRegion(img, desc[0], desc[1], desc[2], desc[3], 0, x - desc[4], y - desc[5], 20);
    }

    public static Random random;

    public static GameScreen instance;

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
            graphics.drawImage(img, drawX + i - (w - i - 1), drawY, 20);
        }
        // Leaves the clip at full screen, discarding any clip the caller had set.
        graphics.setClip(0, 0, 176, 208);
    }

    // Dispatches a script command to its handler
    public static int executeCommand(int command, Actor actor)
    {
        // Command 8 reuses command4, 33 does nothing, 77 to 79 share variantCommand with variants
        // 1 to 3, and 107 exits the game. Any other code, including the gaps 21, 22 and 50 to 61,
        // zeroes actor.status and signals scriptScene with 1.
        switch(command)
        {
        case 1:
            return command1(actor);
        case 2:
            return command2(actor);
        case 3:
            return command3(actor);
        case 4:
            return command4(actor);
        case 5:
            return command5(actor);
        case 6:
            return command6(actor);
        case 7:
            return command7(actor);
        case 8:
            return command4(actor);
        case 9:
            return command9(actor);
        case 10:
            return command10(actor);
        case 11:
            return command11(actor);
        case 12:
            return command12(actor);
        case 13:
            return command13(actor);
        case 14:
            return command14(actor);
        case 15:
            return command15(actor);
        case 16:
            return command16(actor);
        case 17:
            return command17(actor);
        case 18:
            return command18(actor);
        case 19:
            return command19(actor);
        case 20:
            return command20(actor);
        case 23:
            return command23(actor);
        case 24:
            return command24(actor);
        case 25:
            return command25(actor);
        case 26:
            return command26(actor);
        case 27:
            return command27(actor);
        case 28:
            return command28(actor);
        case 29:
            return command29(actor);
        case 30:
            return command30(actor);
        case 31:
            return command31(actor);
        case 32:
            return command32(actor);
        case 33:
            return 0;
        case 34:
            return command34(actor);
        case 35:
            return command35(actor);
        case 36:
            return command36(actor);
        case 37:
            return command37(actor);
        case 38:
            return command38(actor);
        case 39:
            return command39(actor);
        case 40:
            return command40(actor);
        case 41:
            return command41(actor);
        case 42:
            return command42(actor);
        case 43:
            return command43(actor);
        case 44:
            return command44(actor);
        case 45:
            return command45(actor);
        case 46:
            return command46(actor);
        case 47:
            return command47(actor);
        case 48:
            return command48(actor);
        case 49:
            return command49(actor);
        case 62:
            return command62(actor);
        case 63:
            return command63(actor);
        case 64:
            return command64(actor);
        case 65:
            return command65(actor);
        case 66:
            return command66(actor);
        case 67:
            return command67(actor);
        case 68:
            return command68(actor);
        case 69:
            return command69(actor);
        case 70:
            return command70(actor);
        case 71:
            return command71(actor);
        case 72:
            return command72(actor);
        case 73:
            return command73(actor);
        case 74:
            return command74(actor);
        case 75:
            return command75(actor);
        case 76:
            return command76(actor);
        case 77:
            return variantCommand(actor, 1);
        case 78:
            return variantCommand(actor, 2);
        case 79:
            return variantCommand(actor, 3);
        case 80:
            return command80(actor);
        case 81:
            return command81(actor);
        case 82:
            return command82(actor);
        case 83:
            return command83(actor);
        case 84:
            return command84(actor);
        case 85:
            return command85(actor);
        case 86:
            return command86(actor);
        case 87:
            return command87(actor);
        case 88:
            return command88(actor);
        case 89:
            return command89(actor);
        case 90:
            return command90(actor);
        case 91:
            return command91(actor);
        case 92:
            return command92(actor);
        case 93:
            return command93(actor);
        case 94:
            return command94(actor);
        case 95:
            return command95(actor);
        case 96:
            return command96(actor);
        case 97:
            return command97(actor);
        case 98:
            return command98(actor);
        case 99:
            return command99(actor);
        case 100:
            return command100(actor);
        case 101:
            return command101(actor);
        case 102:
            return command102(actor);
        case 103:
            return command103(actor);
        case 104:
            return command104(actor);
        case 105:
            return command105(actor);
        case 106:
            return command106(actor);
        case 107:
            exitGame();
            return 0;
        default:
            actor.status = 0;
            scriptScene.signal(1, actor);
            return 0;
        }
    }

    private static int command49(Actor actor)
    {
        setActorFlag(true, actor);
        setActorState(0, actor);
        return 0;
    }


    public static final String resourcePaths[];

    public static final String digitLabels[] = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };

    public static final int bossLayout2[][];

    public static final int startValues[];
    public static final int endValues[];
    public static final int stepValues[];
    public static final int limitValues[];

  }
