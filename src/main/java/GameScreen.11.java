import com.telrivia.fullscreen.game.GAMECANVAS;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Game canvas: menus, dialogs and stage transitions, each driven by its own state handler.
public class GameScreen extends GAMECANVAS implements Runnable, PlayerListener {

	private static MIDlet midlet = null;
	private static byte[] buffer = new byte[68];
	public static Graphics graphics = null;	
	private static int[] scratch;

	private static final int[] rowCounts = {3, 3, 6};
	public static final String[] digitLabels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	public static int charWidth;
	public static LevelMap heldItem = null;
	public static int[] slots = new int[9];	
	public static Image backgroundImage2;
	public static Image titleImage;
	public static Image backdrop;
	public static Image spriteSheet;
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
	public static int flags;
	public static int bonusCounter;
	public static int score;
	public static int bonus2;
	public static int comboCount;
	public static int difficulty2;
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
	private static CacheEntry[] actorList;
	
	public static int[] gameVars;
	public static int heldBits;
	public static int extraBits;
	private static boolean hasMessage;
	public static int groundY;
	public static int baseY;
	public static int bonusTimer;

	public static Font font;
	public static int lineHeight;
	private static String currentText;
	private static String emptyString2;
	
	private static final String separator;
	
	private static final int[] itemSizes;
	private static final int[] enemySizes;
	private static final int[] optionLabelIds;
	
    private long lastTick = 0L;
    public static long currentSoundHandle = -1L;

    public static final int[] imageSize;
    public static final int[][] bossLayout;
    public static final int[] levelTimeLimits;
    public static final int[] speedTable;
    public static final int[] bumpTable;
    public static final byte[] animTable;
    public static int[][] bestTimes;
    public static final String[] languageNames;
    public static final String[] saveMessages;
    public static String[] labels;
	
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
        	   entry.dirty = true;
           }
           if(((heldBits & 65536) != 0))
           {
        	   mode++;
        	   if(mode >= 3)
        	   {
        		   mode = 0;
        	   }
        	   entry.dirty = true;
           }
           soundEnabled = !(mode == 2);
           
           // 917504 is 131072, 262144 and 524288 together, so on the top row confirm, select and
           // back all leave through key 68.
           if(((heldBits & 917504) != 0))
           {
        	   entry.dirty = true;
        	   currentSoundHandle = -1L;
        	   effectLists.setEntryKey(68, entry);
        	   updateAudio();
           }
		}
		else
		{
			// 393216 is 131072 plus 262144, the two confirm keys. On this row the back key alone
			// leaves through key 68.
			if(((heldBits & 393216) != 0))
			{
				entry.dirty = true;
	        	   effectLists.setEntryKey(84, entry);
			}
			if(((heldBits & 524288) != 0))
			{
				entry.dirty = true;
				currentSoundHandle = -1L;
	        	   effectLists.setEntryKey(68, entry);
	        	   updateAudio();
			}
		}
		
		if(entry.dirty)
		{
			setClipRect(0, 0, 176, 208);
			clearScreen(0);
			drawMenuButtons(3);
		}
		renderFrame();
		
		int lineH = lineHeight;
		int w = textWidth(labels[94]);
		w = w + 40;
		
		setColor(16777215);
         setColor(0);
           
         // The shift binds after the subtraction, so x is (176 - (w + 16)) / 2. For example, w =
         // 100 gives x = 30, which centres the box on the 176 px screen.
         fillRectangle(
                   176 - (w + 16) >> 1,
                   208 - (lineH * 3 + 10) >> 1,
                   w + 16,
                   lineH * 3 + 10
         );
            
         int i = 88;
		
         // 상단 문자열 표시
         int currentLineH = 208 - (lineH * 3 + 5) >> 1;
         setColor(16777215);
         drawTextAnchored(i, currentLineH, labels[94], 17);
         final int ca = (entry.state == 0) ? 16776960 : 16777215;
         setColor(ca);
         currentLineH += lineH;
         drawTextAnchored(i, currentLineH, labels[94 + mode + 1], 17);
         int cb =  (entry.state == 1) ? 16776960 : 16777215;
         setColor(cb);
         currentLineH += lineH;
         drawTextAnchored(i, currentLineH, labels[98], 17);
         
		
         // Every handler clears heldBits and extraBits before returning, so a key press acts in
         // one frame only.
         heldBits = 0;
 		 extraBits = 0;
        return 0;
		
		
	}
	private static int startGame(CacheEntry entry) {
		Object object = null;
		bonusCounter = levelTimeLimits[gameVars[5]];
		clearPending();
		actionQueue.clearAll();
		mapColumns = heldItem.mapWidth;
		layoutHeightUnit = heldItem.mapHeight;
		frameCounter2 = baseY;
		viewWidth = 176;
		lives = 10;
		cameraX = 0;
		cameraOffset = 0;
		tickCount =  0;
		cameraX2  = 0;
		ammo = 0;
		bonusB = 0;
		
		playerSprite = actionQueue.insert(1, 0);
		playerSprite.slot = 0;
		playerSprite.row = 0;
		
		playerSprite.width = 20;
		playerSprite.baseY   = groundY;
		playerSprite.height = 10;
		
		// From the third value of gameVars[6] on, position, timers and size are restored from the
		// five values in bestTimes[difficulty2].
		if(gameVars[6]>= 3)
		{
			cameraX       = bestTimes[difficulty2][0];
			tickCount   = bestTimes[difficulty2][1];
			cameraX2     = bestTimes[difficulty2][2];
			playerSprite.width = bestTimes[difficulty2][3];
			playerSprite.height = bestTimes[difficulty2][4];
		}
		// These are 16.16 fixed-point copies, for example 20 << 16 = 1310720. They come after the
		// bestTimes restore so they match the restored width and height.
		playerSprite.fixedWidth  = playerSprite.width << 16;
		playerSprite.fixedY = groundY << 16;
		playerSprite.fixedHeight = (playerSprite.height << 16);
		
		playerSprite.spriteState = -1;
		playerSprite.animCounter = 0;
		playerSprite.speed =  speedTable[cardType];
		playerSprite.extra = 0;
		
		// Ball and boss are created inactive in slots 1 and 2, with the player in slot 0.
		ballSprite = actionQueue.insert( 36, 1);
		ballSprite.slot = 1;
		
		ballSprite.active = 0;
		bossActor = actionQueue.insert(37, 3);
		bossActor.slot = 2;
		bossActor.active   = 0;
		
		comboCount2 = 0;
		comboTimer = 0;
		comboCount  = 1440;
		flags   = 0;
		
		updateDifficulty();
		entry.state = 0;
		entry.aux   = 0;
		entry.dirty    = true;
		
		effectLists.setEntryKey(64, entry);
		// Runs the intro once right away so its first frame is drawn in the same tick as the
		// switch to key 64.
		updateLevelIntro(entry);
		
		return 0;
		
		
	}
	private static int updateLevelIntro(CacheEntry entry) {
		int i;
		actionQueue.removeUnused();

		if (entry.dirty)
		{
			clearScreen(0);
		}
		renderFrame();

		entry.dirty = false;
		int lineH = lineHeight;
		setColor(0);
		int y = groundY;
		// The banner rises 3 px for every 4 ticks of bonusTimer. For example, bonusTimer 8 lifts
		// it 6 px above groundY.
		y -= (bonusTimer >> 2) * 3;
		
		fillRectangle(0, y - (lineH + 5), 176, (lineH << 1) + 10);
		setColor(16750848);
		
		// Centres a seven-character-wide string made of labels[205] and the stage digit.
		// difficulty2 + 1 must stay within 0..9.
		drawText(176 - 7 * charWidth >> 1 ,
				y - lineH - 2 , labels[205] + digitLabels[(difficulty2 + 1)]);
		
		// States 0 to 14 reveal the scene: the black bars shrink by 26 px a frame on each side of
		// y. From state 15 on, the stage text box is drawn.
		if (entry.state < 15)
		{
			entry.dirty = true;
			setColor(0);
			fillRectangle(0, 0, 176, y - 26 * entry.state);
			fillRectangle(0, y + 26 * entry.state, 176, y - 19 * entry.state);
		}
		else
		{
			i = 195 + difficulty2 * 3;

			int w1 = textWidth(labels[i]);
			
			int w2 = textWidth(labels[i+1]);

			int w = (w1 > w2? w1 : w2);
			
			int h = (lineH << 1) + 10 + 10;

			int currentY = y - (h >> 1);
			setColor(0);
			fillRectangle(176 - w - 10 >> 1, currentY, w + 10, h);
			setColor(0xFFFFFF);
			currentY = currentY + 7;
			drawTextAnchored(88, currentY, labels[i], 17);
			drawTextAnchored(88, currentY + (7 + lineH), labels[i + 1], 17);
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
				playTrack(lastKey, true);
			}
			entry.state = 0;
			entry.aux   = 0;
			entry.dirty    = true;
			
			currentSoundHandle = -1L;
			effectLists.setEntryKey(68, entry);
		}
		heldBits = 0;
		extraBits = 0;
		return 0;
		
	}
	private static int updateStageClear(CacheEntry entry) {
		// The stage bonus is added only on the first frame, while state is still 0.
		if(entry.state == 0)
		{
			score += bumpTable[difficulty2];
		}
		if(entry.dirty)
		{
			clearScreen(0);
		}
		renderFrame();
		
		int lineH = lineHeight;
		if(difficulty2 == 2)
		{
			setColor(0);
	         fillRectangle(0, (208 - (lineH * 3 + 10)) >> 1, 176, lineH * 3 + 10);
	         setColor(16776960);
	         
	         drawTextAnchored(88, (208 - (lineH * 3)) >> 1 , labels[173], 17);
	         setColor(16777215);
	         drawTextAnchored(88, ((208 - (lineH * 3)) >> 1) + lineH , labels[174], 17);
	         currentText = labels[175] +" " + bumpTable[difficulty2];
	         drawTextAnchored(88, ((208 - (lineH * 3)) >> 1) + 2*lineH , currentText, 17);
		}
		else
		{
			setColor(0);
	         fillRectangle(0, 104 - (lineH + 5), 176, (lineH << 1) + 10);
	         currentText = labels[187 + difficulty2] +labels[176];
	         setColor(16777215);
	         drawTextAnchored(88, 104 - lineH - 2, currentText, 17);
	         currentText = labels[175] +" " + bumpTable[difficulty2];
	         drawTextAnchored(88, 106 , currentText, 17);
		}
		entry.dirty = false;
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
			// difficulty2 is raised before the switch, so clearing stages 0 and 1 leads to keys 78
			// and 79, and clearing stage 2 leads to 102.
			difficulty2++;
			cameraX = 0;
			entry.state = 0;
			entry.aux   = 0;
			entry.count = 0;
			switch (difficulty2)
			{
				case 0:
					effectLists.setEntryKey(77, entry);
					break;
				case 1:
					effectLists.setEntryKey(78, entry);
					break;
				case 2:
					effectLists.setEntryKey(79, entry);
					break;
				case 3:
					effectLists.setEntryKey(102, entry);
					break;
			}
			if (difficulty2 < 3)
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
		bonus2    = 0;
		
		animFrame = animTable[gameVars[1]];
		entry.state    = 0;
		entry.aux      = 0;
		
		switch (difficulty2) {
			case 1 : effectLists.setEntryKey(78, entry);
			break;
			case 2 : effectLists.setEntryKey(79, entry);
			break;
			// Any difficulty2 other than 1 or 2 starts at key 77.
			default : effectLists.setEntryKey(77, entry);
		}          
		
		return 0;
	}
	private static int updateSplash(CacheEntry entry) {
		clearScreen(0);
		setClipRect(0, 0, 176, 208);
		// Anchor 4 | 16 is LEFT | TOP. The anchor 17 used elsewhere is HCENTER | TOP.
		graphics.drawImage(backdrop, 0, 0, 4 | 16);
		drawSprite(titleImage, 176 - imageSize[2] >> 1, 4, imageSize);
		drawMenuButtons(64);
		
		if (((heldBits & 131072) != 0) || (heldBits & 262144) != 0)
		{
			entry.state   = 0;
			entry.aux = 0;
			effectLists.setEntryKey(74, entry);
			bonusCounter = 10;
		}
		heldBits = 0;
		extraBits = 0;
		return 0;
		
	}
	
	
	/**
	 * Generic vertical menu. items[i] is the effectLists key entered when row i is confirmed.
	 * Labels come from labels[labelBase + i]. Rows are 18 px apart from y = 74, and the highlight
	 * panel sits 9 px above the selected row.
	 */
	private static int runMenu(CacheEntry state, int[] items, int labelBase, int backState, int backIndex, int menuId)
    {
        final int itemCount = items.length;
        // aux holds the previous row after a move, or -1 when the selection did not move this
        // frame.
        state.aux = -1;

        if ((heldBits & 8192) != 0)
        {
            state.aux = state.state;
            state.state = --state.state < 0? itemCount - 1 : state.state;
        }
        if ((heldBits & 16384) != 0)
        {
            state.aux = state.state;
            state.state = ++state.state >= itemCount? 0 : state.state;
        }

        showMenu(menuId);

        for (int i = 0; i < itemCount; i++)
        {
            // 16776960 is 0xFFFF00, yellow, for the selected row. The other rows are white.
            setColor(i == state.state? 16776960: 16777215);
            drawTextAnchored(88, 74 + i * 18, labels[labelBase + i], 17);
        }
        refreshArea(0, 0, 176, 208);
        drawPanel(65 + state.state * 18, font.stringWidth(labels[labelBase + state.state]));

        if (((heldBits & 131072) != 0) || (heldBits & 262144) != 0)
        {
            if(state.state < itemCount)
            {
            	effectLists.setEntryKey(items[state.state], state);
            	// The selection resets to 0 so the next menu opens on its first row.
            	state.state = 0;
            }
        }

        // A positive backState is the state to return to on the back key
        if((backState > 0) && (heldBits & 524288) != 0 )
        {
            state.dirty = true;
            // backIndex is clamped to 0, so a negative index reopens the previous menu on its
            // first row.
            state.state = Math.max(0, backIndex);
            effectLists.setEntryKey(backState, state);
        }
        
        heldBits = 0;
        extraBits = 0;
        return 0;
    }


    ///////////////////////////////////////////////////////////////////
    // BEGIN updateMainMenu
    ///////////////////////////////////////////////////////////////////
    private static int updateMainMenu(CacheEntry state)
    {
        // backState -1 means the back key does nothing in the main menu.
        return runMenu(state, itemSizes, 10, -1, -1, 5);
    }
    
	    
	   
    ///////////////////////////////////////////////////////////////////
    // BEGIN updateSelectionMenu
    ///////////////////////////////////////////////////////////////////
    private static int updateSelectionMenu(CacheEntry state)
    {
    	int stringCount = languageNames.length;
    	int i;
        boolean changed = false;
        int menuId = 5;
        int backState = -1;
        int backIndex = -1;
        
    	state.aux              = -1;
    	if(((heldBits & 8192) != 0))
    	{
    		  state.aux = state.state;
    		  state.state = --state.state < 0? stringCount - 1 : state.state;
    		  changed = true;
    	}
    	if(((heldBits & 16384) != 0))
    	{
    		 state.aux = state.state;
    		 state.state = ++state.state >= stringCount? 0 : state.state;
    		 changed = true;
    	}
    	
    	// A language change is applied while scrolling, not on confirm, so the list is redrawn
    	// with labels from the chunk for that language.
    	if(changed)
        {
            gameVars[16] = state.state;
            selectChunk(state.state);
            state.dirty = true;
        }

    	showMenu(menuId);
        for(i = 0; i < stringCount; i++)
        {
            setColor(i == state.state ? 16776960 : 0xFFFFFF);
            drawTextAnchored(88, 74 + i * 18, languageNames[i], 17);
        }
        refreshArea(0, 0, 176, 208);
       
        drawPanel(65 + state.state * 18, font.stringWidth(languageNames[state.state]));
        
        if(((heldBits & 131072) != 0) || (heldBits & 262144) != 0)
        {
        	 
        	if(state.state < stringCount)
            {
        		state.state = 0;
        		state.count = 0; 
        		hasMessage = true;
        		effectLists.setEntryKey(71, state);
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
		int base = 0;
		int size = 0;
		// aux is 0 on the first page and 2 on the confirm page. The confirm page prints the save
		// message for the current language above its two rows, taken from labels[99..].
		if(entry.aux != 0)
		{
			setColor(16777215);
			// Temporarily swap labels[0] for the save message while it is drawn
			String backup = labels[0];
			labels[0] = saveMessages[gameVars[16]];
			base = 1 + drawWrappedText(74, 0, 1);
			labels[0] = backup;
			size = 99;
		}else
		{
			base = 0;
			size = 17;
		}
		
         for(int i = 0; i < 2; i++)
         {
             if(i == entry.state)
            	 setColor(16776960);
             else
            	 setColor(16777215);
             drawTextAnchored(88, 74 + (base + i) * 18, labels[size + i], 17);
         }
         
         drawPanel(65 + (base + entry.state) * 18, font.stringWidth(labels[17+entry.state]));
         
         if((heldBits & 131072) != 0 || (heldBits & 262144)!=0)
         {
        		 // state + aux picks the action. 0 opens the confirm page, 1 loads the stage and
        		 // goes to key 66, 2 goes to key 97, and 3 returns to the first page.
        		 switch(entry.state + entry.aux)
                 {
                 
                 case 0:
                	 entry.aux = 2;
                	 entry.state = 0;
                	 entry.dirty = true;
                	 break;
                 case 1:
                	 entry.dirty = true;
                	 stopAllPlayers();
        			 loadStage();
                     effectLists.setEntryKey(66, entry);
                     break;
                 case 2:
                	 effectLists.setEntryKey(97, entry);
                     break;
                 case 3:
                    
                	 entry.aux   = 0;
                 	 entry.state     = 0;
                 	 entry.dirty    = true;
                 	break;   	
                 }
         } else if ((heldBits & 524288) != 0 )
         {
        	    effectLists.setEntryKey(75, entry);
         }
         heldBits = 0;
         extraBits = 0;
 		return 0;
		
	} 
	 private static int updateRoundEnd(CacheEntry entry) {
		 int i;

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
				i = 0 + (entry.state << 3);
				fillRectangle(0, 104, 160 - i, 10);
				fillRectangle(i, 94, 160, 10);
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
			entry.count = 0;
			if (entry.state != 0)
			{
				entry.dirty = true;
				effectLists.setEntryKey(96, entry);
			}
			else
			{
				entry.count = 0;
				effectLists.setEntryKey(71, entry);
				bonusCounter = 10;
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
				effectLists.setEntryKey(81, entry);
				bonusCounter = levelTimeLimits[gameVars[5]];
			}
			 return 0;
		 
	 }
	 private static int openOptionsMenu(CacheEntry entry)
	 {
	        entry.state     = 0;
	        entry.aux = 0;
	        entry.dirty    = true;
	        effectLists.setEntryKey(83, entry);
	        updateOptionsMenu(entry);
	        return 0;
	  } 
	 private static int openSettingsMenu(CacheEntry entry) {
		 // count ends at 5, so this menu scrolls over rows 0 to 4.
		 entry.count = 6;
		 entry.count--;
	        entry.state     = 0;
	        entry.aux = 0;
	        entry.cursor = 0;
	        entry.dirty    = true;
	        effectLists.setEntryKey(86, entry);
	        showMenu(2);
	        updateSettingsMenu(entry);
	        return 0;
		 
	 }
	 private static int openHighScores(CacheEntry entry) {	 
		 entry.state     = 0;
		 entry.dirty    = true;
		 effectLists.setEntryKey(90, entry);
	     updateHighScores(entry);
		 return 0;
		 }
	 
	 
	 private static int updateSettingsMenu(CacheEntry entry) {
	        int current;
	        int width;
	        int k;
	        int k1_itemsIdx  = 0;

	        if((heldBits & 8192) != 0)
	        {
	            entry.aux = entry.state;
	            // Same wrap-around as runMenu, but bounded by entry.count instead of an array
	            // length.
	            entry.state = --entry.state < 0? entry.count - 1 : entry.state;
	        }
	        if ((heldBits & 16384) != 0)
	        {
	            entry.aux = entry.state;
	            entry.state = ++entry.state >= entry.count? 0 : entry.state;
	        }
	        showMenu(2);
	        if( entry.dirty)
	        {
	            width = 0;
	            for(k = 0; k < entry.count; k++)
	            {
	                setColor(k == entry.state? 16776960: 16777215);
	                emptyString2 = labels[20 + optionLabelIds[k]];

	                switch(k)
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

	                int labelWidth = textWidth(emptyString2);
	                int separatorWidth = textWidth(separator);
	                int valueWidth = textWidth(currentText);
	                // Each row is label, separator and value centred as one string. The total
	                // width is kept for the highlight panel of the selected row.
	                int rowStartX = (176 - (labelWidth + separatorWidth + valueWidth)) / 2;
	                int rowY = 74 + k * 18;
	                drawText(rowStartX, rowY, emptyString2);
	                drawText(rowStartX + labelWidth, rowY, separator);
	                drawText(rowStartX + labelWidth + separatorWidth,
	                        rowY,
	                        currentText
	                );

	                if(k == entry.state)
	                    width = labelWidth + separatorWidth + valueWidth;
	            }
	            
	            refreshArea(0, 0, 176, 208);
	            drawPanel(65 + entry.state * 18, width);
	        }

	        // current stays -1 unless left or right (32768 / 65536) is held. A value then changes
	        // only on the highlighted row, and -1 falls through to the back check.
	        current = -1;
	        if(( heldBits & 32768) != 0 || (heldBits & 65536) != 0)
	            current = entry.state;

	        switch(current)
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
	                entry.state = current;
	                entry.dirty = true;
	                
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
	                bonusCounter = levelTimeLimits[gameVars[5]];
	                entry.state = current;
	                entry.dirty = true;
	               
	                break;
	                
	                
	            case 2:
	                k1_itemsIdx  = gameVars[16];	               
	                entry.aux = entry.state;	
	                if((heldBits & 32768) != 0)
	                {
	                	 k1_itemsIdx--;
	                	 // The language index wraps over 0..4.
	                	 if(k1_itemsIdx < 0)
	                		 k1_itemsIdx = 4;
	                } else if(++k1_itemsIdx >= 5)
	                	 k1_itemsIdx = 0;
	                entry.state  = current;
	                
	                gameVars[16] = k1_itemsIdx;
	                selectChunk(k1_itemsIdx);
	                
	                break;
	                
	            case 3:      
	            	entry.aux = entry.state;
	            	mode = mode == 0 ? 1 : 0;
	                entry.state = current;
	                entry.dirty = true;
	                
	                break;
	           
	          
	            case 4:
	            	entry.aux = entry.state;
	            	// Toggling sound starts or stops the music at once instead of waiting for the
	            	// next track.
	            	soundEnabled = !soundEnabled;
	                if(soundEnabled)
	                    playTrack(lastKey, true);
	                else
	                	stopAllPlayers();
	                entry.state   = current;
	                entry.dirty   = true;
	                break;
	                
	            case 5:
	                 entry.aux = entry.state;
	                 gameVars[4] ^= 1;
	                 entry.state = current;
	                 entry.dirty = true;
	                break;

	            
	            default:
	                if((heldBits & 524288) != 0)
	                {
	                    entry.state   = 1;
	                    entry.aux = 0;
	                    entry.dirty   = true;
	                    effectLists.setEntryKey(76, entry);
	                }
	                
	                
	        }
	        heldBits = 0;
	        extraBits = 0;
	        return 0;
		 
	 }

	 

	 private static int updateHighScores(CacheEntry entry) {

		 // The back key returns to key 76 with row 2 selected.
		 return runMenu(entry, enemySizes, 27, 76, 2, 3);
	 }
}
