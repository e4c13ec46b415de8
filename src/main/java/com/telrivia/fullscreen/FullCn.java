package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
	//#Private Methods
	private int translateSiemensKeyToMotoFull(int iSiemensKey)
	{		
		// Maps these key codes to the values handed to KEYPRESSED, KEYRELEASED and KEYREPEATED;
		// unlisted codes pass through unchanged.
		switch(iSiemensKey)
		{
			case -62:
				return -5;
			case -61:
				return -2;
			case -60:
				return -6;
			case -59:
				return -1;
			case -26:
				return -20;
		}
		
		return iSiemensKey;
	}
	
	
	//#Events				

	public void KEYPRESSED(int keyCode) {				
	}
	
	public void keyPressed(int keyCode){
	
		KEYPRESSED(translateSiemensKeyToMotoFull(keyCode));			
	}
		
	public void KEYRELEASED(int keyCode) {				
	}
	
	public void keyReleased (int keyCode){
		
		KEYRELEASED(translateSiemensKeyToMotoFull(keyCode));
	}
	
	public void KEYREPEATED(int keyCode) {				
	}
	
	public void keyRepeated(int keyCode){
			
		KEYREPEATED(translateSiemensKeyToMotoFull(keyCode));
	}	
	
	/**
	 * Keys 2, 4, 5, 6 and 8 act like the matching negative codes; anything else yields 0,
	 * not an exception.
	 */
	public int getGameAction(int keyCode)
	{
		switch(keyCode)
		{
			case -5:
			case Canvas.KEY_NUM5:
				return Canvas.FIRE;
			
			case -4:
			case Canvas.KEY_NUM6:
				return Canvas.RIGHT;
			
			case -3:
			case Canvas.KEY_NUM4:
				return Canvas.LEFT;
			
			case -2:
			case Canvas.KEY_NUM8:
				return Canvas.DOWN;
			
			case -1:
			case Canvas.KEY_NUM2:
				return Canvas.UP;
				
			default:
				return 0;
		}
	}
	
	/**
	 * Fixed 176 by 208 size, the picture GameScreen draws, is reported regardless of the actual screen.
	 */
	public int getWidth()
	{
		return 176;
	}
	
	public int getHeight()
	{
		return 208;
	}
	
	protected FullCn()
	{
		super();
		
		setFullScreenMode(true);
	}
}
