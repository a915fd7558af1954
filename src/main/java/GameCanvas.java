import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	MainMIDlet midlet = null;
	Display display;	

	Painter   draw = null;
	GameLoop        thread = null;
	
	GameState  gm = null;
	KeyInput       control = null;
	
	boolean running = true, drawCanvas = false;
	
	// set once the canvas has been shown
	boolean ready = false;
	
	int              sleepPeriod = 60;

	public GameCanvas( MainMIDlet pMIDlet, Display pDisplay )
	{
		display = pDisplay;		
		midlet = pMIDlet;
		setFullScreenMode( true );
	}

	protected final void paint( Graphics g )
	{
		if (draw != null) { 
			draw.paint( g ); 
		} 
	}

	
	public final void run() 
	{		
		gm = new GameState(this);
		draw = new Painter( this, gm );
		draw.game = gm;
		repaint();
		serviceRepaints();
		control = new KeyInput( gm );
		thread = new GameLoop( this, gm, control );
		thread.start();

		display.setCurrent( this );

		gm.startTime = System.currentTimeMillis();
		
		while ( running )
		{			
			while ( running && ( gm.paused || gm.mode == 0 ) ); //чтобы точно успелось всё прорисоваться
			
			int currentWidth = getWidth(), currentHeight = getHeight();
			
			if (currentWidth != gm.screenWidth || currentHeight != gm.screenHeight)
			{
				gm.screenWidth = currentWidth;
				gm.screenHeight = currentHeight;
				gm.onScreenSizeChanged();
			}

			if (gm.needsRepaint)
			{
				repaint();
				serviceRepaints();
			}
			
			if (gm.mode==700)
			{			
				switch ( gm.introStep )
				{
					case  1:
						if ( System.currentTimeMillis() - gm.startTime >= gm.introDelay ) gm.introStep = 2;
						break;
						
					case  2:
						if ( System.currentTimeMillis() - gm.startTime >= gm.introDelay + gm.introLength ) gm.introStep = 3;
						break;							
				} 
			}			
			
			if ( gm.needsRepaint )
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
		control.keyPressed( keyCode, this );
	}

	
	public void keyReleased( int keyCode )
	{
		control.keyReleased( keyCode, this );
	}
	
	
	protected void pointerPressed( int x, int y )
	{		
		if (gm.platform == 9 || gm.platform == 10 || gm.platform == 12 || gm.platform == 4)
		{	
			if 			( hitTest( x, y, 0, 0, 24, 24 ) ) 										{ gm.keyHeld[0] = true; gm.keyHit[0] = true; }
			else if ( hitTest( x, y,0, gm.screenHeight - 20, 20, 20 ) ) { gm.keyHeld[12] = true; gm.keyHit[12] = true; }
			else if ( hitTest( x, y, gm.screenWidth - 20, gm.screenHeight - 20, 20, 20 ) ) { gm.keyHeld[13] = true; gm.keyHit[13] = true; }
			else if ( hitTest( x, y, 24, 0, 24, 24 ) ) 
			{
				gm.keyHeld[10] = true; gm.keyHit[10] = true;
			}
			
			// the pause panel asks for a tap on its bottom-right icon to go on
			if ( gm.paused && gm.keyHit[13] )
			{
				gm.paused = false;
				control.clearKeys();
			}
		}
	} 
	
	
	protected void pointerReleased( int x, int y )
	{
		if (gm.platform == 9 || gm.platform == 10 || gm.platform == 12 || gm.platform == 4)
		{	
			gm.keyHeld[12] = false;
			gm.keyHeld[13] = false;
			gm.keyHeld[0] = false;
			gm.keyHeld[10] = false;
		}
	}
	
	
	private boolean hitTest( int pX, int pY, int pBoxX, int pBoxY, int pWidth, int pHeight )
	{
		if (pX > pBoxX && pX < pBoxX + pWidth &&
				pY > pBoxY && pY < pBoxY + pHeight)
			return true;
		else return false;		
	}
	
// вызывается непосредственно перед тем, как Canvas станет видимым
	public void showNotify() 
	{
		if ( control != null ) control.clearKeys();				

		if ( gm != null ) gm.paused = false;
		
		ready = true;
		
		this.repaint();
		// MicroEmulator calls showNotify before the canvas is current, when serviceRepaints fails
		if ( isShown() ) this.serviceRepaints();
	}

	
	// вызывается после того, как Canvas удален с экрана и данная реализация не может больше отображать в него графику
	 // происходит когда кто-то ответит на вызов или сообщение
	public void hideNotify() 
	{
		if ( control != null ) control.clearKeys();				
		
		if ( gm != null )
		 { 			 	
			gm.paused = true;
			gm.sound.stopAll();
		 }
		
		this.repaint();
		this.serviceRepaints();
	}
	
	
	public void release()
	{
		thread.running = false;
		
		thread = null;

		draw = null;
		control = null;
	}

	
	public void shutdown()
	{ 
		gm.sound.enabled = false;
		gm.soundActive = false;
		
		gm.sound.stopAll();
		
		running = false;
	}
	
}
