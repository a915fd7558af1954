/*
 * Drives the game from a full-screen canvas. run builds the shared GameState, the painter, key
 * input and a separate GameLoop thread. It then loops until running is cleared, tracking screen
 * size, advancing the intro timer in mode 700, and repainting every 60 ms while a repaint is
 * wanted or every 500 ms otherwise. Paint calls go to the painter and key events go to KeyInput;
 * on touch platforms, taps in four small boxes along the screen edges set entries of the game's
 * key arrays. showNotify and hideNotify unpause and pause the game, and shutdown stops sound and
 * ends the loop, after which run calls the MIDlet's exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	MainMIDlet midlet = null;
	Display display;	

	Painter   painter = null;
	GameLoop        thread = null;
	
	GameState  game = null;
	KeyInput       input = null;
	
	/**
	 * running is cleared only by shutdown; once it is false, run leaves its loop and calls
	 * midlet.exit.
	 */
	boolean running = true, drawCanvas = false;
	
	// set once the canvas has been shown
	boolean ready = false;
	
	/**
	 * Delay in ms between loop passes: 60 while the game wants a repaint, 500 while idle.
	 */
	int              sleepPeriod = 60;

	public GameCanvas( MainMIDlet pMIDlet, Display pDisplay )
	{
		display = pDisplay;		
		midlet = pMIDlet;
		setFullScreenMode( true );
	}

	protected final void paint( Graphics g )
	{
		if (painter != null) { 
			painter.paint( g ); 
		} 
	}

	
	public final void run() 
	{		
		// Order matters: the painter needs the game, the first repaint needs the painter, and the
		// GameLoop thread takes the input, so each is built before the next.
		game = new GameState(this);
		painter = new Painter( this, game );
		painter.game = game;
		repaint();
		serviceRepaints();
		input = new KeyInput( game );
		thread = new GameLoop( this, game, input );
		thread.start();

		display.setCurrent( this );

		// Reference point for the intro timing checked in the loop below.
		game.startTime = System.currentTimeMillis();
		
		while ( running )
		{			
			while ( running && ( game.paused || game.mode == 0 ) ); //чтобы точно успелось всё прорисоваться
			
			// Size is rechecked on each pass so the game can lay out again before the next
			// repaint.
			int currentWidth = getWidth(), currentHeight = getHeight();
			
			if (currentWidth != game.screenWidth || currentHeight != game.screenHeight)
			{
				game.screenWidth = currentWidth;
				game.screenHeight = currentHeight;
				game.onScreenSizeChanged();
			}

			if (game.needsRepaint)
			{
				repaint();
				serviceRepaints();
			}
			
			if (game.mode==700)
			{			
				// With introDelay 2000 and introLength 3000, step 1 turns to 2 two seconds after
				// startTime and step 2 turns to 3 after five seconds; no later step is advanced
				// here.
				switch ( game.introStep )
				{
					case  1:
						if ( System.currentTimeMillis() - game.startTime >= game.introDelay ) game.introStep = 2;
						break;
						
					case  2:
						if ( System.currentTimeMillis() - game.startTime >= game.introDelay + game.introLength ) game.introStep = 3;
						break;							
				} 
			}			
			
			if ( game.needsRepaint )
			{
				repaint();
				serviceRepaints();
				sleepPeriod = 60;
			}
			else sleepPeriod=500;
			
			midlet.sleepMillis( sleepPeriod );
		}
		
		midlet.exit();
	}
	
	
	public void keyPressed( int keyCode )
	{
		// input is created in run, so key events are forwarded only after run has built it.
		input.keyPressed( keyCode, this );
	}

	
	public void keyReleased( int keyCode )
	{
		input.keyReleased( keyCode, this );
	}
	
	
	protected void pointerPressed( int x, int y )
	{		
		// Only these platform codes take touch input; on other platforms taps are ignored.
		if (game.platform == 9 || game.platform == 10 || game.platform == 12 || game.platform == 4)
		{	
			// Each box maps to one key index, marked both held and hit; the first matching box
			// wins, so one tap sets at most one key.
			if 			( hitTest( x, y, 0, 0, 24, 24 ) ) 										{ game.keyHeld[0] = true; game.keyHit[0] = true; }
			else if ( hitTest( x, y,0, game.screenHeight - 20, 20, 20 ) ) { game.keyHeld[12] = true; game.keyHit[12] = true; }
			else if ( hitTest( x, y, game.screenWidth - 20, game.screenHeight - 20, 20, 20 ) ) { game.keyHeld[13] = true; game.keyHit[13] = true; }
			else if ( hitTest( x, y, 24, 0, 24, 24 ) ) 
			{
				game.keyHeld[10] = true; game.keyHit[10] = true;
			}
			
			// the pause panel asks for a tap on its bottom-right icon to go on
			if ( game.paused && game.keyHit[13] )
			{
				game.paused = false;
				input.clearKeys();
			}
		}
	} 
	
	
	protected void pointerReleased( int x, int y )
	{
		// Clears only the held flags of the four touch keys; their hit flags are left set.
		if (game.platform == 9 || game.platform == 10 || game.platform == 12 || game.platform == 4)
		{	
			game.keyHeld[12] = false;
			game.keyHeld[13] = false;
			game.keyHeld[0] = false;
			game.keyHeld[10] = false;
		}
	}
	
	
	private boolean hitTest( int pX, int pY, int pBoxX, int pBoxY, int pWidth, int pHeight )
	{
		// Bounds are exclusive: for the 24-pixel box at 0,0, only x and y from 1 to 23 count.
		if (pX > pBoxX && pX < pBoxX + pWidth &&
				pY > pBoxY && pY < pBoxY + pHeight)
			return true;
		else return false;		
	}
	
// вызывается непосредственно перед тем, как Canvas станет видимым
	public void showNotify() 
	{
		if ( input != null ) input.clearKeys();				

		// Showing the canvas resumes a game that hideNotify paused.
		if ( game != null ) game.paused = false;
		
		ready = true;
		
		this.repaint();
		// MicroEmulator calls showNotify before the canvas is current, when serviceRepaints fails
		if ( isShown() ) this.serviceRepaints();
	}

	
	// вызывается после того, как Canvas удален с экрана и данная реализация не может больше отображать в него графику
	 // происходит когда кто-то ответит на вызов или сообщение
	public void hideNotify() 
	{
		if ( input != null ) input.clearKeys();				
		
		if ( game != null )
		 { 			 	
			// The paused flag holds run at its wait until showNotify clears it.
			game.paused = true;
			game.sound.stopAll();
		 }
		
		this.repaint();
		this.serviceRepaints();
	}
	
	
	public void release()
	{
		// Stops the GameLoop thread through its flag and drops the canvas references to it, the
		// painter and the input; after this, paint draws nothing.
		thread.running = false;
		
		thread = null;

		painter = null;
		input = null;
	}

	
	public void shutdown()
	{ 
		// Sound is disabled before stopping, so later play calls return at once; clearing running
		// then ends run, which calls midlet.exit.
		game.sound.enabled = false;
		game.soundActive = false;
		
		game.sound.stopAll();
		
		running = false;
	}
	
}
