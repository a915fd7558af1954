import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
	GameState game = null;
	
	boolean   enabled = true;

	int       loadedCount = 0, capacity = 1;

	Player[] players;
	String[] sources;
	
	int volume = 60, currentIndex = 0;
	int loopCount = 1;

	public SoundPlayer( GameState pGS )
	{
		game = pGS;
	}
	
	public void replay()
	{
		playWithLoops( game.musicName, game.currentTrackLoops );		
	}

	private int getPlayerIndex( String pId )
	{
		// the players that the new arrays drop are stopped and closed first
		if ( loadedCount >= capacity ) { stopAll(); loadedCount = 0; }
		
		Player[] ps = new Player[ loadedCount + 1 ];
		String[] ss = new String[ loadedCount + 1 ];
		
		int iC;		
		for ( iC = 0; iC < loadedCount; iC++ )
		{
			if ( players != null ) ps[iC] = players[iC];
			if ( sources != null ) ss[iC] = sources[iC];

			if ( sources[ iC ].equals( pId ) )
			{ 
				if ( players[iC] == null ) 
				{
					loadPlayer( iC );
					ps[iC] = players[iC];
				} 
				
				return iC;
			}
		}

		ss[iC] = pId;		
		sources = ss;
		players = ps;
		
		loadPlayer( iC );
		
		loadedCount++;
		return iC;		
	}
			
	private void loadPlayer( int pIndex )
	{
		try 
		{ 	
			InputStream is = this.getClass().getResourceAsStream( "/" + sources[pIndex] );
			if ( is == null ) { is = this.getClass().getResourceAsStream( "/" + sources[pIndex] ); }
					
			// the last three characters of the file name give the audio type
			String ss = sources[pIndex].substring( sources[pIndex].length() - 3 ).toLowerCase();
			
			if ( ss.equals("mid") ||
		         ss.equals("idi") )		
			{ ss = "midi"; }	
			else
			if ( ss.equals("wav") ) { ss = "x-wav"; }			
			
			players[pIndex] = Manager.createPlayer( is, "audio/" + ss ); 
			players[pIndex].realize();
			players[pIndex].prefetch();
			
			// in these modes the player keeps its default volume
			if ( !( game.platform == 2 || game.platform == 3 || 
			   	 game.platform == 9 || game.platform == 10 || game.platform == 12 || game.platform == 1 ) )
			{
				if ( game.platform == 0 ) volume = 50;	 
		      
				VolumeControl vc = (VolumeControl) (players[pIndex] ).getControl( "VolumeControl" );	
			
				if ( vc == null ) System.out.println( sources[pIndex] + " VolumeControl is null" );
				else vc.setLevel( volume );
			}
		} 
		catch (Exception t)
		{
			t.printStackTrace();
		}
	}

	public void play( String pId )
	{
		playWithLoops( pId, -1 );
	}

	public void playWithLoops( String pId, int pLoopCount )
	{
		if ( pId == null || pId.length() == 0 || pId.equals( "null" ) )return;
		
		// only MIDI and WAV files are played
		String ss = pId.substring( pId.length() - 4 ).toLowerCase();
		if ( !( ss.equals( ".mid" ) || ss.equals( "midi" ) || ss.equals( ".wav" ) ) || !enabled ) return;
		

		game.musicName = pId;
		game.currentTrackLoops = pLoopCount;
		 
		try
		{		
			if ( (currentIndex >= 0 && sources != null && players != null && players[ currentIndex ] != null && pId.equals(sources[ currentIndex ]) && players[ currentIndex ].getState() == Player.STARTED) )  return;						
			
			if ( currentIndex >= 0 && sources != null && pId.substring( pId.length() - 3, pId.length() ).equals( sources[ currentIndex ].substring( sources[ currentIndex ].length() - 3, sources[ currentIndex ].length() ) ) ) stopAll();
			
			currentIndex = getPlayerIndex( pId );    
			
			loopCount = pLoopCount;
			
			players[currentIndex].setLoopCount( pLoopCount );
			players[currentIndex].start();
		} 
		catch ( Exception t )
		{
			t.printStackTrace();
		}
	}
	
	public void stopAll()
	{
		for ( int iC = 0; iC < loadedCount; iC++ )
		{
			try
			{
				currentIndex = -1;
				if ( players != null && players[iC] != null )
				{
					players[iC].stop();
					players[iC].deallocate();
					players[iC].close();
					players[iC] = null;
				}
			} catch ( Exception t )
			{
				t.printStackTrace();
			}
		}
	}
}
