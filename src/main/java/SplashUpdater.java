/**
 * Runs the splash stage. The first update loads game data and images while game.loading is set.
 * Once the intro reaches step 3, a key press turns sound off (key 13) or on (key 12 or 18, which
 * also starts the menu music) and moves the game to mode 100.
 */
public final class SplashUpdater
{
	GameLoop         loop = null;
	
	GameState      game = null;
	KeyInput          input = null;
	
	boolean				needsInit = true;
	
	public SplashUpdater( GameLoop l, GameState g, KeyInput k )
	{		
		loop = l;
		
		game     = g;
		input       = k;
	}

	public final void update()
	{
		if ( needsInit )
		{			
			// loading stays true for the whole synchronous load, and keys pressed meanwhile are
			// cleared at its end.
			game.loading = true;
			
			GameDataLoader loader = new GameDataLoader( game );
			game.prepareGame();
			game.prepareResources();
			
			loader.loadAttributes();
			loader.loadOrz();
			loader.loadMenuUI();

			int i = 0;
			int len = game.sheet.letterFrames.length;			
			
			for ( i = 0; i < len; i++ )
			{
				loader.addIdNeeded( game.sheet.letterFrames[i] );
			}
			
			loader.addIdNeeded( game.sheet.xs[SpriteSheet.OP_68] );

			loader.loadOrzSelected();
			
			loader.loadImagesSequential();
			
			needsInit = false;
			game.loading = false;
			
			input.clearKeys();
		}

		switch ( game.introStep )
		{
			case 3:
				int choice = 0;
				
				if ( input.isPressed( (byte) 13 ) ) 
				{
				 choice = 2; 
				 
				 game.sound.enabled = false;
				 game.soundOption = 1;
				}
				else if ( input.isPressed( (byte) 12 ) || input.isPressed( (byte) 18 ) ) 
				{ 
				 choice = 1; 
				 
				 game.sound.enabled = true;
				 
				 game.musicName = game.menuMusic;
				 game.sound.play( game.menuMusic );
				 
				 game.soundOption = 0;
				}
				
				if (choice > 0)
				{
					game.mode = 100;					
				}
			break;
			
		}
	}
}
