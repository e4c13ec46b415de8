/*
 * GameCanvas base that forces full-screen mode and reports a fixed size. Every key press, release
 * and repeat passes through one code translation into empty upper-case hooks that subclasses
 * override.
 */
package com.telrivia.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas
{
	//#Private Methods
	private int translateSiemensKeyToMotoFull(int iSiemensKey)
	{		
		// Five codes are rewritten (for example, -62 becomes -5); every other code passes through
		// unchanged.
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
	
		// Subclasses override KEYPRESSED rather than keyPressed so they receive the translated
		// code.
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
	 * Fixed 176 by 208 size, the picture GameScreen draws, matching FullCn, regardless of the actual screen.
	 */
	public int getWidth()
	{
		return 176;
	}
	
	public int getHeight()
	{
		return 208;
	}
	
	public GAMECANVAS(boolean actionPresent)
	{
		super(actionPresent);
				
		setFullScreenMode(true);				
	}
}
