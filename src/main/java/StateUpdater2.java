public final class StateUpdater2
{
	GameLoop         ticker = null;
	
	GameState      game = null;
	KeyInput          input = null;
	
	boolean				needsInit = true;
	
	public StateUpdater2( GameLoop gl, GameState pGP, KeyInput pC )
	{		
		ticker = gl;
		
		game     = pGP;
		input       = pC;
	}

	public final void update()
	{
		if ( needsInit )
		{			
			game.loading = true;
			
			GameDataLoader dl = new GameDataLoader( game );
			game.prepareGame();
			game.prepareResources();
			
			dl.loadAttributes();
			dl.loadOrz();
			dl.loadMenuUI();

			int iC = 0;
			int l = game.sheet.letterFrames.length;			
			
			for ( iC = 0; iC < l; iC++ )
			{
				dl.addIdNeeded( game.sheet.letterFrames[iC] );
			}
			
			dl.addIdNeeded( game.sheet.xs[SpriteSheet.OP_68] );

			dl.loadOrzSelected();
			
			dl.loadImagesSequential();
			
			needsInit = false;
			game.loading = false;
			
			input.clearKeys();
		}

		switch ( game.introStep )
		{
			case 3:
				int iC = 0;
				
				if ( input.isPressed( (byte) 13 ) ) 
				{
				 iC = 2; 
				 
				 game.sound.enabled = false;
				 game.soundOption = 1;
				}
				else if ( input.isPressed( (byte) 12 ) || input.isPressed( (byte) 18 ) ) 
				{ 
				 iC = 1; 
				 
				 game.sound.enabled = true;
				 
				 game.musicName = game.menuMusic;
				 game.sound.play( game.menuMusic );
				 
				 game.soundOption = 0;
				}
				
				if (iC > 0)
				{
					game.mode = 100;					
				}
			break;
			
		}
	}
}
