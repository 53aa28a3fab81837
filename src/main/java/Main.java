/*
 * Runs the MIDlet's lifecycle and its single game thread. The constructor builds the input canvas
 * and queues the first screen, startApp shows the canvas and starts run(), and run() loops at a
 * fixed 14 frames per second until a screen's update returns null. Each pass drains touch input,
 * checks the display orientation, applies pause and resume requests, swaps in the pending screen,
 * then updates and repaints it. Screens, fonts, strings and timing live in static fields that the
 * canvas and screen code read directly. Settings go to a record store on quit, and a small state
 * machine watches key flags for cheat sequences.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet implements Runnable
{
	public static BitmapFont smallFont = null;
	public static BitmapFont mediumFont = null;
	public static BitmapFont bigFont = null;
	/**
	 * Loaded by run() the first time the display is wider than tall; drawLoading in Effects reads
	 * entry 265 from it.
	 */
	public static String[] textStrings;
	
	/**
	 * Incremented once per unpaused pass of the game loop.
	 */
	public static int frameCount;
	/**
	 * Number of whole frame periods covered by the last loop pass, never below 1 once run()
	 * starts; see the timing steps in run().
	 */
	public static int frameTicks;
	static long currentTime, lastFrameTime;
	static int frameRate = 14;
	
	/**
	 * Integer division of 1000 by 14 makes this 71 ms, so 14 periods take 994 ms rather than a
	 * full second.
	 */
	public static int frameMillis = 1000 / frameRate;
	
	static Display display;
	public static Main instance;
	public static boolean pauseOnStall = false;
	/**
	 * run() turns pauseRequested and resumeRequested into paused, and does so only while the
	 * display is taller than wide.
	 */
	public static boolean paused, pauseRequested, resumeRequested, started;
	static boolean finished = false;
	static boolean inputLocked = false;
	/**
	 * Stays -1 until set elsewhere; saveSettings stores it as the second settings byte.
	 */
	static int saveSlot = -1;
	
	final static int[] segmentSizes = { 115, 236, 178 };
	/**
	 * With the sizes above this is 115 + 236 + 178 = 529.
	 */
	final static int totalSize = segmentSizes[0] + segmentSizes[1] + segmentSizes[2];
	
	/**
	 * Each row is one key sequence for checkCheats; its values go to isKeyDown, so they are key
	 * codes such as Canvas.KEY_NUM2 (50) and KEY_NUM3 (51).
	 */
	final static int[][] cheatCodes = { {50, 50, 50, 50}, {51, 51, 51, 51} };
	final static int CHEAT_ST_DISABLED = 0, CHEAT_ST_TRY_MODE = 1, CHEAT_ST_TRY_CODE = 2, CHEAT_ST_SPECIFIC = 3, CHEAT_ST_DETECTED = 4;
	
	/**
	 * cheatState holds one of the constants above, cheatIndex picks the row of cheatCodes being
	 * matched, and cheatStep is the next position in that row.
	 */
	static int cheatState, cheatIndex, cheatStep;
	
	/** Value of the "Switch-DartSound" application property. */
	static String dartSoundProperty;
	
	static void resetCheat() 
	{
		//cheats disabled
		cheatState = CHEAT_ST_DISABLED;
		cheatIndex = -1;
	}
	
	/**
	 * Advances the cheat sequence by one step per call (keyPressed calls it for every mapped key):
	 * star, then pound, then the first key of a code, then the rest of that code in order. Every
	 * state first falls back to CHEAT_ST_DISABLED, so a call where the expected flag is not set
	 * restarts the sequence. With row 0 it takes six calls to reach CHEAT_ST_DETECTED: 42, 35,
	 * then 50 four times.
	 */
	static void checkCheats() 
	{
		switch (cheatState) 
		{
	        case CHEAT_ST_DISABLED:
	        // CHEAT_ST_DETECTED lasts only until the next call, so code looking for it must check
	        // right after the key press that completed the sequence.
	        case CHEAT_ST_DETECTED:
	        {
	        	//return to waiting for the star key
	        	cheatState = CHEAT_ST_DISABLED;
	        	if (Effects.isKeyDown(42, false))
	        		cheatState = CHEAT_ST_TRY_MODE;
	        	break;
	        }
				
	        case CHEAT_ST_TRY_MODE: 
	        {
	        	cheatState = CHEAT_ST_DISABLED;
	        	if (Effects.isKeyDown(35, false)) 
	        	{
	        		cheatState = CHEAT_ST_TRY_CODE;
	        		cheatStep = 0;
	        	}
	        	break;
	        }
				
	        case CHEAT_ST_TRY_CODE: 
	        {
	        	cheatState = CHEAT_ST_DISABLED;
	        	// The first row whose opening key is down wins, so two codes sharing an opening
	        	// key cannot both be entered.
	        	for (int i = 0; i < cheatCodes.length; i++) 
	        	{
	        		if (Effects.isKeyDown(cheatCodes[i][0], false)) 
	        		{
	        			cheatState = CHEAT_ST_SPECIFIC;
	        			cheatIndex = i;
	        			cheatStep = 1;
	        			return;
	        		}
	        	}
	        	break;
	        }
				
	        case CHEAT_ST_SPECIFIC: 
	        {
	        	cheatState = CHEAT_ST_DISABLED;
	        	
	        	// cheatStep is at least 1 here and below the row length, because reaching the
	        	// length switches to CHEAT_ST_DETECTED.
	        	if (Effects.isKeyDown(cheatCodes[cheatIndex][cheatStep], false)) 
	        	{
	        		cheatState = CHEAT_ST_SPECIFIC;
	        		
	        		cheatStep++;
	        		if (cheatStep >= cheatCodes[cheatIndex].length) 
	        		{
	        			cheatState = CHEAT_ST_DETECTED;
	        		}
	        	}
	        	break;
	        }
		}
	}
	
	public static Anim loadSprites(String path) { return loadSprites(path, 0); }
	/**
	 * Reads the whole resource into memory in 100-byte chunks and builds an Anim from the bytes
	 * with the given flags. On an IOException the stack trace is printed and null is returned;
	 * Draw.flush() runs either way.
	 */
	public static Anim loadSprites(String path, int flags) 
	{
		Anim sprites = null;
		try 
		{
			DataInputStream dataInputStream = InputHandler.openResource(path);

			int bytesRead;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[100];

			// read the bytes from the inputstream and write them to the
			// outputstream
			while ((bytesRead = dataInputStream.read(buf)) != -1) 
			{
				byteArrayOutputStream.write(buf, 0, bytesRead);
			}
			dataInputStream.close();

			sprites = new Anim(byteArrayOutputStream.toByteArray(), flags, true);
		}
		catch (IOException e) { e.printStackTrace(); }
		Draw.loadImages();
		return sprites;
	}
	
	public Main() 
	{
		System.gc();
		instance = this;
		
		paused = false;
		pauseRequested = false;
		
		frameCount = 0;
		started = false;
		
		System.gc();
		
		dartSoundProperty = instance.getAppProperty("Switch-DartSound");
		if (dartSoundProperty != null)
		{
			// the result of this comparison is not used
			dartSoundProperty.equals("false");
		}
		
		resetCheat();
		// The Effects constructor stores itself in Effects.instance, which startApp later makes
		// the current displayable.
		new Effects(); 
        
        ScreenMetrics.setSize(480, 800);
		// Only the pending screen is set; currentState stays null until swapState runs in the game
		// loop, so nothing is updated or painted before then.
		nextState = BaseScreen.createInitial();
	}
	
	 /**
	  * The first call shows the canvas and starts the game thread; later calls, after the platform
	  * paused the MIDlet, only resume the game.
	  */
	 public void startApp() 
	     {
			System.gc();
    		if (!started)
    		{
    			started = true;
    			display = Display.getDisplay(this);
    			display.setCurrent(Effects.instance);

    			System.gc();
    			new Thread(this).start();
    		}
    		else
    		{
    			resumeGame();
    		}
	     }
	
	public void pauseApp() 
    {
        pauseGame();
    }
    
    public void destroyApp(boolean unconditional)
    {
    	
    }
	 
    /**
     * Saves settings and stops sound before leaving; any exception on the way is swallowed, so a
     * failure skips the remaining steps silently.
     */
    final void quit()
    {
        try
        {
        	saveSettings();
        	
        	SoundManager.getInstance().stop();
        	
            this.destroyApp(true);
            notifyDestroyed();            
            instance = null;
        }
        catch (Exception e)
        {
            
        }
    }
	
    /**
     * nextState holds what the last update returned; when it is null at the end of a loop pass,
     * the game loop ends.
     */
    private static BaseScreen currentState = null, nextState = null;
    
    public static BaseScreen getState() 
    {
        return currentState;
    }
     
    static Object lock = new Object();
    
    /**
     * enter() runs before the new screen becomes current, and tick(lastFrameTime) restarts screen
     * timing after it. Nothing happens when the pending screen is already current.
     */
    public static void swapState() 
    {
        synchronized (Main.lock) 
        {
            if (Main.currentState != Main.nextState) 
            {
                Main.nextState.enter();
                Main.currentState = Main.nextState;
                BaseScreen.tick(lastFrameTime);
            }
        }
    }
	
	public void run() 
	{
		try
		{
			// Replaces the default version string; failures leave the default in place.
			version = getAppProperty("MIDlet-Version");
		}
		catch (Exception e)
		{
			
		}
		
		frameTicks = 1;
		
		lastFrameTime = System.currentTimeMillis();		
		
		SoundManager.getInstance().load(soundFiles[SOUND_INGAME]);
		SoundManager.getInstance().load(soundFiles[SOUND_MENU]);
		SoundManager.getInstance().load(soundFiles[SOUND_EXPLOSION]);
		
		Effects.pointerInput.reset();
		
    	BaseScreen.init();
		
		try
		{
			while (!finished) 
			{
				Effects.instance.processPointer();			
				
				int displayW = Effects.instance.getWidth();
				int displayH = Effects.instance.getHeight();
				
				// True in landscape, when the canvas is wider than tall.
				Effects.direct = Effects.isGreater(displayW, displayH);
				
				if (Effects.direct)
				{
					if (textStrings == null)
					{
						// A language index of -1 means none is chosen yet; index 0 is set only
						// long enough to load its strings, then -1 is put back so the unset state
						// survives.
						if (Storage.getLanguage() == -1)
						{
							Storage.setLanguage((byte)0);
							textStrings = Storage.getLangStrings(Storage.getLanguage());
							Storage.setLanguage((byte)-1);
						}
						else
						{
							textStrings = Storage.getLangStrings(Storage.getLanguage());
						}
						
						if (mediumFont == null)
						{
				    		try 
				    		{
				    			DataInputStream dataInputStream = InputHandler.openResource("DDerby_mediumfont240.ajo");

				    			int bytesRead;
				    			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				    			byte[] buf = new byte[100];

				    			// read the bytes from the inputstream and write them to the
				    			// outputstream
				    			while ((bytesRead = dataInputStream.read(buf)) != -1) 
				    			{
				    				byteArrayOutputStream.write(buf, 0, bytesRead);
				    			}
				    			dataInputStream.close();

				    			mediumFont = new BitmapFont(byteArrayOutputStream.toByteArray(), 0);
				    			Draw.loadImages();
				    		}
				    		catch (IOException e) { e.printStackTrace(); }
						}
					}
					
					// In landscape the canvas is marked visible, hideNotify stops sound and pauses
					// the game, and the repaint shows the text from drawLoading instead of the
					// game.
					Effects.visible = true;
					Effects.instance.hideNotify();
					Effects.instance.repaint();
					Effects.instance.serviceRepaints();
				}
				
				// Back in portrait, showNotify resumes once, and clearing visible keeps it from
				// repeating on later passes.
				if (Effects.direct != true)
				{
					if (Effects.visible == true)
					{
						Effects.visible = false;
						Effects.instance.showNotify();
					}
				}
				
				// Request flags and screen swaps are honored only in portrait, so a landscape
				// display holds the current screen.
				if (Effects.direct != true)
				{
					if (Main.pauseRequested)
					{
						Main.paused = true;
						Main.pauseRequested = false;
					}
					
					if (Main.resumeRequested)
					{
						Main.paused = false;
						Main.resumeRequested = false;
					}
					
					swapState();
				}
				
				if (Main.paused == false)
				{
					if (currentState != null) 
					{
						BaseScreen.tick(lastFrameTime);
						try
						{
							// An exception from update leaves nextState at its previous value, so
							// the loop carries on with the same screen.
							nextState = currentState.update();
						}
						catch (ArithmeticException arithmeticException) 
						{ 
						}
				        catch (Exception e)
				        {
				        	
				        }
					}
					
					frameCount++;
					
					Effects.instance.repaint();
					Effects.instance.serviceRepaints();
				}
				
				currentTime = System.currentTimeMillis();
			
				// sync delay
				if (currentTime - lastFrameTime > 1500) {
					if (pauseOnStall) {
						frameTicks = 1;
						pauseGame();
					}
				}
				
				// Example: 150 ms since lastFrameTime gives 150 / 71 = 2 ticks, and lastFrameTime
				// then advances by 142, carrying the extra 8 ms into the next pass.
				frameTicks = (int) ((currentTime - lastFrameTime) / frameMillis);

				// A pass shorter than one period yields until a full 71 ms has passed and counts
				// as one tick.
				if (frameTicks <= 0) 
				{
					frameTicks = 1;
					while ((System.currentTimeMillis() - lastFrameTime) < frameMillis) 
					{
						Thread.yield();
					}
				}
				
				lastFrameTime += frameTicks * frameMillis;

				if (nextState == null) {
					finished = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Effects.pointerInput.reset();
		instance = null; 
	}
	
	/**
	 * Does nothing while paused is set; otherwise marks the game suspended, stops sound and tells
	 * the current screen. paused itself is changed only in run().
	 */
	static void pauseGame() 
	{
		if (paused) return;
		suspended = true;
			
		SoundManager.getInstance().stop();
		
		if (Main.currentState != null)
			Main.currentState.onPause();		
	}
	
	static void resumeGame() 
	{
		suspended = false;

		if (Main.currentState != null)
			Main.currentState.onResume();
	}
	
	static boolean suspended = false;
	
	final static String soundFiles[] = { "ingame.mid", "ppal.mid", "explosion_1.mid" };	
	
	/**
	 * Indices into soundFiles for the three tunes loaded at the start of run().
	 */
	private final static byte 
	SOUND_INGAME = 0,
	SOUND_MENU = 1,
	SOUND_EXPLOSION = 2;
	
	/** Version string */
	static String version = "x.x.x";
	
	/**
	 * Two settings bytes filled by saveSettings: the music flag, then saveSlot.
	 */
	static byte[] saveData = new byte[2];
	private static RecordStore recordStore = null;
	
	/**
	 * Opens the store with create set to true, so it exists, then closes and deletes it. A
	 * RecordStoreException counts as success and returns true; only other exceptions return false.
	 */
	static boolean deleteStore(String subkey) 
	{
		recordStore = null;

		try 
		{
			//Try to open the Record Store, if it does not exist
			//it will be created now.
			
			recordStore = RecordStore.openRecordStore(subkey, true);
			
			if (recordStore != null) 
			{
				//close, then delete
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(subkey);
				recordStore = null;
			}			
		}
		catch (RecordStoreException e) 
		{
			return true;
		} 
		catch (Exception e) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces the store with one record holding the first aRecordSize bytes of saveData. Nothing
	 * is written if deleteStore returns false or the store reports less space than aRecordSize; an
	 * exception while writing deletes the store again.
	 */
	static void saveRecord(String subkey, int aRecordSize) 
	{
		if (deleteStore(subkey)) 
		{
			recordStore = null;

			try 
			{
				//Try to open the Record Store, if it does not exist
				//it will be created now.
				 
				recordStore = RecordStore.openRecordStore(subkey, true);	
				 
				if (aRecordSize > recordStore.getSizeAvailable()) 
				{
					return;
				}
				
				recordStore.addRecord(saveData, 0, aRecordSize);		
				
				recordStore.closeRecordStore();
			} 
			catch (Exception e) 
			{
				deleteStore(subkey);
			}
		}
	}
	
	/**
	 * The music flag becomes 1 or 0, and saveSlot is narrowed to a byte, so the default -1 is
	 * stored as byte -1.
	 */
	static void saveSettings() 
	{
		saveData[0] = (byte) (Effects.musicEnabled ? 1 : 0);
		saveData[1] = (byte)saveSlot;
		
		saveRecord("SYS", saveData.length);
	}
	
	//======================================================================
	// Keyboard
	static boolean isActionPressed(int action, boolean consume) 
	{
		// Maps action numbers 0 to 10 to key checks: directions accept the digit flag or the game
		// action flag, 4 also accepts the left soft key, 5 is the right soft key alone, and 7 to
		// 10 are the corner digits. Soft key flags are always consumed whatever consume says, and
		// with || the second check is skipped, and so not consumed, once the first is true.
		// Unknown actions return false.
		boolean pressed;
		
		switch(action)
		{
		case 0: // up
			return Effects.isKeyDown(Canvas.KEY_NUM2, consume) || Effects.isKeyHeld(Canvas.UP, consume);
		case 1: // down
			return Effects.isKeyDown(Canvas.KEY_NUM8, consume) || Effects.isKeyHeld(Canvas.DOWN, consume);
		case 2: // left
			return Effects.isKeyDown(Canvas.KEY_NUM4, consume) || Effects.isKeyHeld(Canvas.LEFT, consume);
		case 3: // right
			return Effects.isKeyDown(Canvas.KEY_NUM6, consume) || Effects.isKeyHeld(Canvas.RIGHT, consume);
		case 4: // left soft key or key 5
			return Effects.consumeKey(0) || Effects.isKeyDown(Canvas.KEY_NUM5, consume);
		case 5: // right soft key
			pressed = Effects.consumeKey(1);
			break;
		case 6: // fire or key 5
			return Effects.isKeyHeld(Canvas.FIRE, consume) || Effects.isKeyDown(Canvas.KEY_NUM5, consume);
		case 7:
			pressed = Effects.isKeyDown(Canvas.KEY_NUM7, consume);
			break;
		case 8:
			pressed = Effects.isKeyDown(Canvas.KEY_NUM9, consume);
			break;
		case 9:
			pressed = Effects.isKeyDown(Canvas.KEY_NUM1, consume);
			break;
		case 10:
			pressed = Effects.isKeyDown(Canvas.KEY_NUM3, consume);
			break;
		default:
			pressed = false;
			break;
		}
		
		return pressed;
	}
}
