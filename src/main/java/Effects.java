/*
 * Serves as the full-screen canvas that collects input and draws each frame. Key events become bit
 * flags (actionBits for game actions, keyCodeBits for key codes) and soft key flags that Main
 * reads and clears. Touch events are queued in a TouchInput and drained by processPointer on the
 * game thread, where they are hit-tested against a fixed table of screen regions and passed to
 * BaseScreen as presses and releases of numbered slots. paint draws the current screen into a
 * 480x800 back buffer and copies it centered, or in landscape draws a message straight to the
 * screen, and visibility callbacks pause and resume the game through Main.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effects extends Canvas 
{
	public static Effects instance = null;
	/**
	 * Set by renderFrame to the Graphics of the frame being drawn.
	 */
	static Graphics currentGraphics = null;
	
	/** Music flag; true if music is enabled. */
	static boolean musicEnabled = true;
	
	/**
	 * Index 0 is the left soft key and 1 the right; set in keyPressed, cleared in keyReleased and
	 * by consumeKey.
	 */
	static boolean[] keysDown = new boolean[5];
	public static Random random = new Random();
	
	/**
	 * Set by Main.run on each pass to whether the canvas is wider than tall; when true, frames
	 * skip the back buffer.
	 */
	public static boolean direct = false;
	/**
	 * Lets Main.run call showNotify only once when the display returns to portrait.
	 */
	public static boolean visible = false;
	/**
	 * Fixed at 480x800, the same size Main passes to ScreenMetrics.
	 */
	public static Image doublebuffer = Image.createImage(480, 800);
	public static Graphics doublebuffer_g = doublebuffer.getGraphics();
	
	/**
	 * Time of the last paint, or -1 before the first one.
	 */
	static long timePassed = -1;
	
	/**
	 * Returns a value from min to max inclusive. Example: 3 and 7 give randomBelow(5), which is 0
	 * to 4, plus 3, so 3 to 7.
	 */
	static int randomRange(int minRandomNum, int maxRandomNum) 
	{
		return minRandomNum + randomBelow(maxRandomNum + 1 - minRandomNum);
	}

	/**
	 * Zero returns 0 without using the generator; a positive bound gives 0 to bound - 1; for a
	 * negative bound the remainder keeps the sign of nextInt, so the result spans -(|bound| - 1)
	 * to |bound| - 1.
	 */
	static int randomBelow(int maxNumber) 
	{
		if (maxNumber == 0)
			return 0;
		else if (maxNumber < 0)
			return random.nextInt() % -maxNumber;
		else
			return Math.abs(random.nextInt()) % maxNumber;
	}
	
	/** Game action flags, set in keyPressed. */
	static final long[] actionBits = { 0, 0 };
    
    /**
     * Four words, so 256 flags indexed by key code; read by isKeyDown and cleared in keyReleased
     * and clearKeys.
     */
    static final long[] keyCodeBits = { 0, 0, 0, 0 };
    
    // internal values of the soft and navigation keys (see keyCodeToChar)
    private static final int KEY_LEFT_SOFT_KEY = 100;
    /**
     * These equal the char codes keyCodeToChar returns: 'd' is 100 and 'e' is 101, so the key
     * handlers can switch on the converted code.
     */
    private static final int KEY_RIGHT_SOFT_KEY = 101;
    
    /**
     * Likewise 'f' to 'j' are 102 to 106, reached from device codes -5 to -1.
     */
    private static final int JOY_FIRE = 102, JOY_LEFT = 103, JOY_RIGHT = 104, JOY_UP = 105, JOY_DOWN = 106;
    
    /** Returned by keyCodeToChar for keys without a mapping. */
    private static final char NO_KEY = '\u0309';
	    	    
	    /** Returns true if the flag for the given game action is set; clears it if requested. */
	    public static final boolean isKeyHeld(int cmd, boolean clear) {
	    	// cmd >> 6 picks the word and cmd % 64 the bit; for Canvas.UP (1) that is word 0, bit
	    	// 1.
	    	boolean res = (actionBits[cmd >> 6] & (1 << (cmd % 64))) != 0;
	    	if (clear) {
	    		// -1L minus the mask is its complement, so the AND clears just this flag.
	    		actionBits[cmd >> 6] &= -1L - (1 << (cmd % 64));
	    	}
	    	return res;
	    }
	    
	    /** Returns true if the flag for the given key is set; clears it if requested. */
	    public static final boolean isKeyDown(int cmd, boolean clear) {
	    	// Same word and bit selection as isKeyHeld, applied to keyCodeBits.
	    	boolean res = (keyCodeBits[cmd >> 6] & (1 << (cmd % 64))) != 0;
	    	if (clear) {
	    		keyCodeBits[cmd >> 6] &= -1L - (1 << (cmd % 64));
	    	}
	    	return res;
	    }

	    //
	    //  SCAN FOR A KEY BEING PRESSED, AND CLEAR IF FOUND.
	    //
	    public static final boolean consumeKey(int cmd) {
	    	// Always clears the flag after reading it, so one press is reported once.
	    	boolean res = keysDown[cmd];
	    	keysDown[cmd] = false;
	    	return res;
	    }
	    
	    /**
	     * Besides platform calls, Main.run and paint call this directly; it stops sound and pauses
	     * through Main.
	     */
	    protected final void hideNotify()
	    {
	    	SoundManager.getInstance().stop();
	    	Main.pauseGame();
	    }
	    
	    /**
	     * Stops sound again and resumes the game through Main.
	     */
	    protected final void showNotify()
	    {
	    	SoundManager.getInstance().stop();
	    	Main.resumeGame();
	    }
	    
	    public static boolean isGreater(int a, int b) 
	    {
	    	if (a > b) return true;
	    	return false;
	    }
	    
		/**
		 * Created once in Main's constructor; Draw.init runs here, before any frame is painted.
		 */
		public Effects() 
		{
			instance = this;
			
			instance.setFullScreenMode(true);
			
			System.gc();
			Draw.init();
			System.gc();
		}
	
		private void drawLoading(Graphics g)
		{
			// Shown only in landscape: clears the canvas to black and draws string 265 of
			// textStrings, passing the shorter of width and height. Main.run loads textStrings
			// before the repaint that reaches this.
			int w = this.getWidth(); int h = this.getHeight();
			
			g.setClip(0, 0, w, h);
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			
			Draw.drawWrapped(g, Main.textStrings[265], 0, 0, (w > h) ? (h) : (w), 2, Draw.fontHeights[2], 20, Main.textStrings[265].length());
		}
		
		public final void paint(Graphics g) 
	    {
	    	// If more than 4000 ms passed since the previous paint, and it is not the first, the
	    	// game is paused and resumed at once, which stops sound and calls the screen's onPause
	    	// and onResume.
	    	long timeTemp = System.currentTimeMillis() - timePassed;
	    	
	    	if (timeTemp > 4000)
	    	{
	    		if (timePassed != -1)
	    		{
	    			this.hideNotify();
	    			this.showNotify();
	    		}
	    	}
	    	
	    	timePassed = System.currentTimeMillis();
	    	
	    	// In portrait the frame goes to the back buffer, which is then drawn at (240, 400)
	    	// with anchor 3, HCENTER | VCENTER, so its center lands in the middle of the 480x800
	    	// area.
	    	if (direct == false)
	    		renderFrame(doublebuffer_g);
	    	else
	    		renderFrame(g);
	    	
	    	if (direct == false)
	    		g.setClip(0, 0, 480, 800);
	    	
	    	if (direct == false)
	    		g.drawImage(doublebuffer, 480 >> 1, 800 >> 1, 3);	    		    	
	    }

	    private void renderFrame(Graphics g) 
	    {
	    	try
	    	{
	    		// Every painted frame sets resumeRequested; Main.run turns that into paused =
	    		// false on its next portrait pass, so painting resumes the game.
	    		if (Main.resumeRequested == false)
	    			Main.resumeRequested = true;
	    		
	    		currentGraphics = g;
	    		 
	    		// Painter and Draw share the Graphics of this frame, so their drawing lands in the
	    		// same target.
	    		Painter.graphics = g;
	    		Draw.setGraphics(g);
	    		
	    		try
	            {				
	        		// The loading dots take priority over the landscape message, which takes
	        		// priority over the screen.
	        		if (Draw.isLoading())
	        		{
	        			Storage.drawLoadingScreen(g);
	        			return;
	        		}
	        		
	        		if (direct)
	    			{
	        			drawLoading(g);
	        			return;
	    			}
	        		
	        		if (Main.getState() != null) 
	    			{
	    				g.fillRect(0, 0, 480, 800);
	    				Main.getState().paint(g);
	    			}    		
	            }
	            catch(Exception e)
	            {
	                e.printStackTrace();
	            }    
	        		
	    		// A small red square marks that cheat mode is on.
	    		if (Storage.cheatMode) 
	    		{
	    			g.setColor(0xFF0000);
	    			g.fillRect(10, 10, 10, 10);
	    		}
	    		
	    		// The clip is widened by 20 pixels to paint black strips below and right of the
	    		// 480x800 area, then restored.
	    		g.setClip(0, 0, 480 + 20, 800 + 20); 
	    		g.setColor(0);

	    		g.fillRect(0, 800, 480 + 5, 20);
	    		g.fillRect(480, 0, 20, 800 + 5);
	    		
	    		g.setClip(0, 0, 480, 800);	    		
	    	}
	    	catch (Exception ex)
	    	{
	    		
	    	}
	    }
	    
	    /**
	     * Translates the device key code in steps: digits, star and pound become 0 to 11 through
	     * keyCodeToAction; negative soft and navigation codes become 100 to 106 through
	     * keyCodeToChar; any other code is ignored. The switch then maps these to Canvas game
	     * actions or digit codes and sets one bit in actionBits, except soft keys, which set
	     * keysDown.
	     * Example: KEY_NUM2 becomes 2, then UP, setting the UP bit. The cheat machine then
	     * advances and the current screen is told of the key.
	     */
	    public final void keyPressed(int keyCode) 
	    {
	    	super.keyPressed(keyCode);
	    	
	    	// Digit, star and pound codes also set their own bit in keyCodeBits, where isKeyDown
	    	// and keyReleased look for them.
	    	if (keyCode >= 0 && (keyCode >> 6) < keyCodeBits.length)
	    		keyCodeBits[keyCode >> 6] |= 1 << (keyCode % 64);
	    	
	    	boolean override = false;
	    	
	    	// Clearing both soft key flags first means only the latest soft key press is
	    	// remembered.
	    	for (int i = 0; i < keysDown.length; i++)
	    	{
	    		keysDown[i] = false;
	    	}
	    	
	    	int k = Effects.keyCodeToAction(keyCode);
	    	if (k != -1) 
	    	{
	    		keyCode = k;
	    	}
	    	else 
	    	{
	    		char c = keyCodeToChar(keyCode);
	    		if (c != NO_KEY) 
	    		{
	    			keyCode = c;
	    		}
	    		if (c == NO_KEY) 
	    		{
	            	return;
	            }
	    	}
	    		
	    	if (keyCode == -1) 
	    	{
	            return;
	        }
	    	
	    	// digits and navigation keys are turned into game actions
	        switch (keyCode) {
	            // Digits 1, 3, 7 and 9 become their KEY_NUM codes, while 2, 4, 5, 6 and 8 become
	            // UP, LEFT, FIRE, RIGHT and DOWN; 0, star (10) and pound (11) keep their small
	            // values.
	            case 1:
	            	keyCode = KEY_NUM1;
	            	break;
	            case 2:
	            case JOY_UP:
	            	keyCode = UP;
	            	break;
	            case 3:
	            	keyCode = KEY_NUM3;
	            	break;
	            case 4:
	            case JOY_LEFT:
	            	keyCode = LEFT;
	            	break;
	            case 5:
	            case JOY_FIRE:
	            	keyCode = FIRE;
	            	break;
	            case 6:
	            case JOY_RIGHT:
	            	keyCode = RIGHT;
	            	break;
	            case 7:
	            	keyCode = KEY_NUM7;
	            	break;
	            case 8:
	            case JOY_DOWN:
	            	keyCode = DOWN;
	            	break;
	            case 9:
	            	keyCode = KEY_NUM9;
	            	break;
	            case KEY_LEFT_SOFT_KEY:
	            	keysDown[0] = true;
	            	override = true;
	            	break;
	            case KEY_RIGHT_SOFT_KEY:
	            	keysDown[1] = true;
	            	override = true;
	            	break;
	        }
	        
	        if (override != true)
	        {
	        	// Codes of 128 or more have no place in the two words of actionBits and are dropped
	        	// before the cheat check and the screen callback.
	        	if ((keyCode >> 6) > (actionBits.length - 1)) 
	        	{
	        		return;
	        	}
	        	actionBits[keyCode >> 6] |= 1 << (keyCode % 64);
	        }
	        
	        Main.checkCheats();
	        
	        try 
	        {
	            // inputLocked suppresses only the screen callback, not the flag updates above.
	            if (!Main.inputLocked) 
	            {
	                if (Main.getState() != null) 
	                {
	                	BaseScreen.onKeyDown();
	                }
	            }
	        } 
	        catch (Exception e) 
	        {
	        }
	    }
	 
	    /**
	     * Uses the same translation as keyPressed, but digits, star and pound become their own
	     * codes so their bit in keyCodeBits can be cleared, and joystick values go back to the
	     * negative device code. The game action bit is then cleared through getGameAction of the
	     * result (0, star and pound clear their small value's bit), and the screen is told of the
	     * release.
	     */
	    public final void keyReleased(int keyCode) 
	    {	
	    	super.keyReleased(keyCode);
	    	boolean override = false;
	    	int rawKeyCode = keyCode;
	    	
	        int k = Effects.keyCodeToAction(keyCode);
	        
	        if (k != -1) 
	        {
	           keyCode = k;
	        }
	        else 
	        {	
	            char c = keyCodeToChar(keyCode);
	            if (c != NO_KEY)
	            {
	            	keyCode = c;
	            }
	            if (c == NO_KEY) 
	            {
	            	return;
	            }	            
	        }
	        	    	
	        if (keyCode == -1) 
	        {
	            return;
	        }
	    	
	        switch (keyCode) {
	        case 1:
	        	keyCode = KEY_NUM1;
	        	break;
	        case 2:
	        	keyCode = KEY_NUM2;
	        	break;
	        case 3:
	        	keyCode = KEY_NUM3;
	        	break;
	        case 4:
	        	keyCode = KEY_NUM4;
	        	break;
	        case 5:
	        	keyCode = KEY_NUM5;
	        	break;
	        case 6:
	        	keyCode = KEY_NUM6;
	        	break;
	        case 7:
	        	keyCode = KEY_NUM7;
	        	break;
	        case 8:
	        	keyCode = KEY_NUM8;
	        	break;
	        case 9:
	        	keyCode = KEY_NUM9;
	        	break;
	        case 0:
	        case 10:
	        case 11:
	        	// 0, star and pound set their small value in actionBits, which getGameAction cannot
	        	// give back, and their own code in keyCodeBits
	        	actionBits[0] &= -1L - (1 << keyCode);
	        	keyCode = rawKeyCode;
	        	override = true;
	        	break;
	        case KEY_LEFT_SOFT_KEY:
	        	keysDown[0] = false;
	        	override = true;
	        	break;
	        case KEY_RIGHT_SOFT_KEY:
	        	keysDown[1] = false;
	        	override = true;
	        	break;
	        case JOY_FIRE:
	        case JOY_LEFT:
	        case JOY_RIGHT:
	        case JOY_UP:
	        case JOY_DOWN:
	        	// navigation keys go back to the device key code
	        	keyCode = rawKeyCode;
	        	break;
	        }
	        
	        // Negative codes, which only navigation keys reach here, skip keyCodeBits and are
	        // handled only through getGameAction below.
	        if (keyCode >= 0)
	        {
		    	if (keyCode == -6) 
		    	{
		    		keysDown[0] = false;
		    	}
		    	else if (keyCode == -7) 
		    	{
		    		keysDown[1] = false;
		    	}
		    	else if (keyCode >> 6 <= keyCodeBits.length - 1) 
		    	{
		    		keyCodeBits[(keyCode >> 6)] &= -1L - (1 << (keyCode % 64));
		    	}
	        }
	        
	        if (override != true)	        
	        try {
		        // getGameAction throws for codes the device does not recognise; the exception is
		        // swallowed so the screen callback still runs.
		        int gameAction = getGameAction(keyCode);
		        actionBits[(gameAction >> 6)] &= -1L - (1 << (gameAction % 64));
	        } 
	        catch (Exception e) {
	        }
	
	        try 
	        {
	        	if (!Main.inputLocked)
	        	{
	        		if (Main.getState() != null)
	        		{
	        			// Releasing key 1 moves Pointer.state from -1 to -2, and releasing key 3
	        			// moves it from 1 to 2, before the screen sees the release.
	        			if (keyCode == KEY_NUM1 && Pointer.state == -1) Pointer.state = -2;
	        			if (keyCode == KEY_NUM3 && Pointer.state == 1) Pointer.state = 2;
	        			
	        			BaseScreen.onKeyUp();
	        		}
	        	}
	        } 
	        catch (Exception e) 
	        {
	        	
	        }
	    }
	    
	    /**
	     * Zeroes every game action and key flag; soft key flags in keysDown are left as they are.
	     */
	    static void clearKeys() {
	        int len = actionBits.length;
	        for (int i = 0; i < len; i++) {
	            actionBits[i] = 0;
	        }
	        
	        len = keyCodeBits.length;
	        for (int i = 0; i < len; i++) {
	            keyCodeBits[i] = 0;
	        }
	    }
	    
	    /**
	     * Touch events are only queued here; processPointer acts on them later on the game thread.
	     */
	    public final void pointerPressed(int x, int y)
	    {
	    	pointerInput.press(x, y);
	    }
	    
	    public final void pointerReleased(int x, int y)
	    {
	    	pointerInput.release(x, y);
	    }
	    
	    public final void pointerDragged(int x, int y)
	    {
	    	pointerInput.drag(x, y);
	    }
	    
	    /**
	     * Offsets of the 11 ints that make up one region record in spriteTable.
	     */
	    private static final int 
	        SPRITE_STRUCT_X = 0,
	        SPRITE_STRUCT_Y = 1, 
	        SPRITE_STRUCT_WIDTH = 2, 
	        SPRITE_STRUCT_HEIGHT = 3, 
	        SPRITE_STRUCT_ACTION_KEYCODE = 4, 
	        SPRITE_STRUCT_LAYER = 5,
	        SPRITE_STRUCT_NEXTSPRITE = 6, 
	        SPRITE_STRUCT_PREVSPRITE = 7, 
	        SPRITE_STRUCT_UPSPRITE = 8, 
	        SPRITE_STRUCT_DOWNSPRITE = 9, 
	        SPRITE_STRUCT_IGNOREPOSITION = 10;
	    
		/**
		 * Room for 15 records of 11 ints each; a record whose action code is -1 is free.
		 */
		public static int[] spriteTable = new int[11 * 15];
	    /**
	     * Copy of the record last selected; an action code of -1 means no selection.
	     */
	    public static int[] activeSprite = new int[11];
	    
	    /**
	     * Every record starts free, and the active selection starts empty.
	     */
	    static
	    {
	    	activeSprite[SPRITE_STRUCT_ACTION_KEYCODE] = -1;
	    	for (int i = 0; i < spriteTable.length; i++)
	    	{
	    		spriteTable[i] = -1;
	    	}
	    }
	
	    /**
	     * Copies the hit record into activeSprite only when its layer is 1; otherwise activeSprite
	     * keeps what it held.
	     */
	    private void selectAt(int x, int y, boolean isMenuItem, byte state) {
	        int pos = findSpriteAt(x, y, isMenuItem, state);

	        if (pos != -1) {
	            // copy sprite to active sprite buffer
	            if (spriteTable[pos + SPRITE_STRUCT_LAYER] == 1) {
	                for (int i = 0; i < activeSprite.length; i++) {
	                    activeSprite[i] = spriteTable[pos + i];
	                }
	            }
	        }
	    }
	
	
	    /**
	     * Returns the start index, a multiple of 11, of the first matching record, or -1. With
	     * isMenuItem false the point must lie inside the rectangle, right and bottom edges
	     * excluded, and the record must be in use with an action code other than 30 or 31; menu
	     * item states 0 and 1 instead look for codes 30 and 31 at any position. The loop stops at
	     * the first match, so earlier records win where rectangles overlap.
	     */
	    private static int findSpriteAt(int x, int y, boolean isMenuItem, byte state) {
	        int selectedSoftkey = -1;
	      
	        for (int i = 0; i < spriteTable.length && selectedSoftkey == -1; i += 11) {
	            //
	            //  SCAN FOR SOFTKEY
	            //
	            if (isMenuItem && state == 0) {
	                selectedSoftkey = spriteTable[i + SPRITE_STRUCT_ACTION_KEYCODE] == 30 ? i : -1;
	            } else if (isMenuItem && state == 1) {
	                selectedSoftkey = spriteTable[i + SPRITE_STRUCT_ACTION_KEYCODE] == 31 ? i : -1;
	            } else {
	                selectedSoftkey = (x >= spriteTable[i + SPRITE_STRUCT_X] && x < spriteTable[i + SPRITE_STRUCT_X] + spriteTable[i + SPRITE_STRUCT_WIDTH]
	                    && y >= spriteTable[i + SPRITE_STRUCT_Y] && y < spriteTable[i + SPRITE_STRUCT_Y] + spriteTable[i + SPRITE_STRUCT_HEIGHT]
	                    && spriteTable[i + SPRITE_STRUCT_ACTION_KEYCODE] != -1 && spriteTable[i + SPRITE_STRUCT_ACTION_KEYCODE] != 30
	                    && spriteTable[i + SPRITE_STRUCT_ACTION_KEYCODE] != 31) ? i : -1;
	            }
	        }

	        return selectedSoftkey;
	    }
	    
	    public static void addMenuButtons(boolean includeMenu, boolean includeAlert, boolean includeSound) {
	    	// Places 80x130 soft key regions in the bottom-left and bottom-right corners, starting
	    	// at y = 800 - 130 = 670.
	    	int metricSpriteWidth 		= 80;
	    	int metricSpriteHeight 		= 130; 	        		
	    	
	        if (includeMenu) {
	        	addSprite(0, 800 - metricSpriteHeight, metricSpriteWidth, metricSpriteHeight, SPRITE_SOFT_LEFT, 1, -1, -1, -1, -1, 2);
	        } 
	        if (includeSound) {
	            addSprite(480 - metricSpriteWidth, 800 - metricSpriteHeight, metricSpriteWidth, metricSpriteHeight, SPRITE_SOFT_RIGHT, 1, -1, -1, -1, -1, 2);
	        }
	    }
	    
	    /**
	     * Region action codes, stored as the action key code by addSprite and matched in
	     * handleSoftKey.
	     */
	    private final static int 
	    
	        SPRITE_SOFT_LEFT = 0,
	        SPRITE_SOFT_RIGHT = 1,
	        SPRITE_CENTER = 2,
	        SPRITE_LEFT = 3,
	        SPRITE_RIGHT = 4,
	        SPRITE_TOP = 5,
	        SPRITE_BOTTOM = 6;
	    
	    /**
	     * Rebuilds the table as the corner soft key regions plus a cross of 160x266 cells on the
	     * 480x800 screen: top, left, center, right and bottom. Example: the right cell starts at x
	     * = 480 - 160 = 320, y = 266, and the top cell at x = 240 - 80 = 160, y = 0.
	     */
	    public static void buildLayout() {
	        //
	        // DEFINE SPRITES
	        //
	        clearSprites();	        
	        addMenuButtons(true, false, true);
	        addSprite(0, 266, 160, 266, SPRITE_LEFT, 1, -1, -1, -1, -1, 2);
	        addSprite(480 - 160, 266, 160, 266, SPRITE_RIGHT, 1, -1, -1, -1, -1, 2);	        
	        addSprite((480 >> 1) - (160 >> 1), 0, 160, 266, SPRITE_TOP, 1, -1, -1, -1, -1, 2);
	        addSprite((480 >> 1) - (160 >> 1), 533, 160, 266, SPRITE_BOTTOM, 1, -1, -1, -1, -1, 2);	        	
	        addSprite((480 >> 1) - (160 >> 1), 266, 160, 266, SPRITE_CENTER, 1, -1, -1, -1, -1, 2);
	    }
	    
	    /**
	     * Fills the first free record and returns true, or returns false when all 15 records are
	     * in use.
	     */
	    public static boolean addSprite(int x, int y, int width, int height, int actionKeyCode, int layer, int nextSprite, int prevSprite, int upSprite,
	            int downSprite, int ignorePosition) {
	        boolean unallocatedSlot = false;

	        for (int i = 0; i < spriteTable.length && !unallocatedSlot; i += 11) {
	      
	            //
	            //  LOOK FOR ONE NOT IN USE
	            //
	            if (spriteTable[i + SPRITE_STRUCT_ACTION_KEYCODE] == -1) {
	                unallocatedSlot = true;

	                spriteTable[i + SPRITE_STRUCT_X] = x;
	                spriteTable[i + SPRITE_STRUCT_Y] = y;
	                spriteTable[i + SPRITE_STRUCT_WIDTH] = width;
	                spriteTable[i + SPRITE_STRUCT_HEIGHT] = height;
	                spriteTable[i + SPRITE_STRUCT_ACTION_KEYCODE] = actionKeyCode;
	                spriteTable[i + SPRITE_STRUCT_LAYER] = layer;
	                spriteTable[i + SPRITE_STRUCT_NEXTSPRITE] = nextSprite;
	                spriteTable[i + SPRITE_STRUCT_PREVSPRITE] = prevSprite;
	                spriteTable[i + SPRITE_STRUCT_UPSPRITE] = upSprite;
	                spriteTable[i + SPRITE_STRUCT_DOWNSPRITE] = downSprite;
	                spriteTable[i + SPRITE_STRUCT_IGNOREPOSITION] = ignorePosition;
	            }
	        }

	        return unallocatedSlot;
	    }
	    
	    public static void clearSprites()
	    {
	        int len = spriteTable.length;

	        for (int i = 0; i < len; ++i)
	        {
	            spriteTable[i] = -1;
	        }
	        
	        return;
	    }
	    
	    // pointer actions: 0 = pressed, 1 = released
	    private static void handleSoftKey(int spriteAction) {
	        // Clears screen input with SCREEN_CLEAR, then reports a press or release of the slot
	        // for the region. Slot numbers do not follow the region constants: TOP goes to slot 3
	        // and LEFT to slot 4.
	        BaseScreen.reset(BaseScreen.SCREEN_CLEAR);

	        switch (spriteAction) {
	            case SPRITE_SOFT_LEFT: 
	            {
	                switch (pointerInput.action) 
	                {
		                case 0:
		                    BaseScreen.press(BaseScreen.SCREEN_SLOT_0);
		                    break;
		
		                case 1:
		                    BaseScreen.release(BaseScreen.SCREEN_SLOT_0);
		                    break;
	                }
	                break;
	            }
	            case SPRITE_SOFT_RIGHT: 
	            {
	                switch (pointerInput.action) 
	                {
		                case 0:
		                    BaseScreen.press(BaseScreen.SCREEN_SLOT_1);
		                    break;
		
		                case 1:
		                    BaseScreen.release(BaseScreen.SCREEN_SLOT_1);
		                    break;
	                }
	                break;
	            }
	            case SPRITE_CENTER: 
	            {
	                switch (pointerInput.action) {
		                case 0:
		                    BaseScreen.press(BaseScreen.SCREEN_SLOT_2);		                   
		                    break;
		                    
		                case 1:
		                    BaseScreen.release(BaseScreen.SCREEN_SLOT_2);
		                    break;
	                }
	                break;
	            }
	            case SPRITE_TOP: 
	            {
	                switch (pointerInput.action) {
		                case 0:
		                    BaseScreen.press(BaseScreen.SCREEN_SLOT_3);		                   
		                    break;
		                    
		                case 1:
		                    BaseScreen.release(BaseScreen.SCREEN_SLOT_3);
		                    break;
	                }
	                break;
	            }
	            case SPRITE_LEFT: 
	            {
	                switch (pointerInput.action) {
		                case 0:
		                    BaseScreen.press(BaseScreen.SCREEN_SLOT_4);		                   
		                    break;
		                    
		                case 1:
		                    BaseScreen.release(BaseScreen.SCREEN_SLOT_4);
		                    break;
	                }
	                break;
	            }
	            case SPRITE_RIGHT:
	            {
	            	switch(pointerInput.action)
	            	{
		            	case 0:		            		
		            		BaseScreen.press(BaseScreen.SCREEN_SLOT_5);		                   
		            		break;
		            		
		            	case 1:
		            		BaseScreen.release(BaseScreen.SCREEN_SLOT_5);
		            		break;
	            	}
	            	break;
	            }
	            case SPRITE_BOTTOM:
	            {
	            	switch(pointerInput.action)
	            	{
		            	case 0:		            		
		            		BaseScreen.press(BaseScreen.SCREEN_SLOT_6);		                   
		            		break;
		            		
		            	case 1:
		            		BaseScreen.release(BaseScreen.SCREEN_SLOT_6);
		            		break;
	            	}
	            	break;
	            }
	        }
	    }
	    
	    public static TouchInput pointerInput = new TouchInput();
	    
	    public final void processPointer() {
	    	// Drains all queued touch events one poll at a time. A press selects the region under
	    	// the point and sends its press; a release does the same for the region under the
	    	// release point, which need not be the region that got the press. Any other action
	    	// skips the coordinate reset and polls again.
	    	if (pointerInput == null) 
	    	{
	    		return;
	    	}	    	
	    	
	    	if (pointerInput.queued == false) return;
	    	
	    	while (pointerInput.queued) {
	            pointerInput.poll();
	            
	            switch (pointerInput.action) {
	            
	                case 0: // pressed
	                {
	                    selectAt(pointerInput.pointerX, pointerInput.pointerY, false, (byte) 2);
	                    handleSelected();
	                    
	                    // Leaves no selection behind after a press, whatever was hit.
	                    clearSelection(activeSprite[SPRITE_STRUCT_ACTION_KEYCODE]);                    	
	                    break;	                    
	                }
	                
	                case 1: // released
	                {	                    
	                    selectAt(pointerInput.pointerX, pointerInput.pointerY, false, (byte) 2);
	                    handleSelected();
	                    
	                    // Setting action to -1 marks the release as handled.
	                    pointerInput.action = -1;
	                    break;	                    
	                }
	                
	                default:
	                	continue;
	            }
	            
	            pointerInput.pointerX = -1;
	            pointerInput.pointerY = -1;
	    	}
	    }
	
	    private static void clearSelection(int sprite) {
	        activeSprite[SPRITE_STRUCT_ACTION_KEYCODE] = -1;
	    }
	
	    private void handleSelected() {
	        // The selection is cleared before dispatching, so each selection fires handleSoftKey
	        // once.
	        if (activeSprite[SPRITE_STRUCT_ACTION_KEYCODE] != -1) {
	            int keycode = activeSprite[SPRITE_STRUCT_ACTION_KEYCODE];
	            activeSprite[SPRITE_STRUCT_ACTION_KEYCODE] = -1;

	            handleSoftKey(keycode);
	        }
	    }

	    /** Returns an output number for the specified key. */
	    private static int keyCodeToAction(int key) 
	    {
	    	// Star gives 10 and pound 11; any code not listed returns -1, so the key handlers try
	    	// keyCodeToChar next.
	    	switch (key) 
	        {	    		
	    		case KEY_POUND: return 11;
	    		case KEY_STAR: return 10;
	    		case KEY_NUM0: return 0;
	            case KEY_NUM1: return 1;
	            case KEY_NUM2: return 2;
	            case KEY_NUM3: return 3;
	            case KEY_NUM4: return 4;
	            case KEY_NUM5: return 5;
	            case KEY_NUM6: return 6;
	            case KEY_NUM7: return 7;
	            case KEY_NUM8: return 8;
	            case KEY_NUM9: return 9;
	        }
	        
	        return -1;
	    }
	    
	    /** Maps negative device key codes (soft and navigation keys) to internal values. */
	    private static char keyCodeToChar(int keyCode) 
	    {
	        // Codes outside -8 to -1 return NO_KEY, and the key handlers then ignore the event.
	        switch (keyCode) 
	        {
	        	case -8: return '\u0378';
	            case -7: return 'e';
	            case -6: return 'd';
	            case -5: return 'f';
	            case -4: return 'h';
	            case -3: return 'g';
	            case -2: return 'j';
	            case -1: return 'i';
	            default: return NO_KEY;
	        }
	    }
}
