/*
 * Plays MIDI and WAV resources through MMAPI players kept in parallel arrays of players and file
 * names. The current track name and loop count are shared with GameState so that replay can
 * restart the track. playWithLoops filters by suffix and the enabled flag, skips a track that is
 * already running, and stops everything when the new file has the same last three letters as the
 * current one. It then finds or loads a player through getPlayerIndex and starts it. With capacity
 * 1, every getPlayerIndex call made while a file is cached stops and closes all players and loads
 * the requested file afresh.
 */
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
	
	/**
	 * volume is a level from 0 to 100; currentIndex becomes -1 once stopAll has run over a loaded
	 * player.
	 */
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

	private int getPlayerIndex( String pFileName )
	{
		// the players that the new arrays drop are stopped and closed first
		if ( loadedCount >= capacity ) { stopAll(); loadedCount = 0; }
		
		Player[] newPlayers = new Player[ loadedCount + 1 ];
		String[] newSources = new String[ loadedCount + 1 ];
		
		int iC;		
		// Copies the earlier entries and returns the index of a matching name, reloading its
		// player if stopAll closed it; otherwise the name is appended at index loadedCount.
		for ( iC = 0; iC < loadedCount; iC++ )
		{
			if ( players != null ) newPlayers[iC] = players[iC];
			if ( sources != null ) newSources[iC] = sources[iC];

			if ( sources[ iC ].equals( pFileName ) )
			{ 
				if ( players[iC] == null ) 
				{
					loadPlayer( iC );
					newPlayers[iC] = players[iC];
				} 
				
				return iC;
			}
		}

		newSources[iC] = pFileName;		
		sources = newSources;
		players = newPlayers;
		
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
			String audioType = sources[pIndex].substring( sources[pIndex].length() - 3 ).toLowerCase();
			
			// Maps suffixes to MIME types: mid or midi gives audio/midi, wav gives audio/x-wav,
			// and any other suffix is used as it is.
			if ( audioType.equals("mid") ||
		         audioType.equals("idi") )		
			{ audioType = "midi"; }	
			else
			if ( audioType.equals("wav") ) { audioType = "x-wav"; }			
			
			players[pIndex] = Manager.createPlayer( is, "audio/" + audioType ); 
			// Realizing and prefetching at load time lets start begin with less delay.
			players[pIndex].realize();
			players[pIndex].prefetch();
			
			// in these modes the player keeps its default volume
			if ( !( game.platform == 2 || game.platform == 3 || 
			   	 game.platform == 9 || game.platform == 10 || game.platform == 12 || game.platform == 1 ) )
			{
				// Platform 0 lowers the shared level to 50 for this load and every later one.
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

	public void play( String pFileName )
	{
		playWithLoops( pFileName, -1 );
	}

	public void playWithLoops( String pFileName, int pLoopCount )
	{
		if ( pFileName == null || pFileName.length() == 0 || pFileName.equals( "null" ) )return;
		
		// only MIDI and WAV files are played
		String suffix = pFileName.substring( pFileName.length() - 4 ).toLowerCase();
		// For example, a name ending in .MID passes because the suffix is lowercased, while one
		// ending in .ogg returns without effect.
		if ( !( suffix.equals( ".mid" ) || suffix.equals( "midi" ) || suffix.equals( ".wav" ) ) || !enabled ) return;
		

		// Recorded before playback is tried, so replay retries this track even if starting fails.
		game.musicName = pFileName;
		game.currentTrackLoops = pLoopCount;
		 
		try
		{		
			// Asking again for the track that is already running does nothing, so that track is
			// not restarted.
			if ( (currentIndex >= 0 && sources != null && players != null && players[ currentIndex ] != null && pFileName.equals(sources[ currentIndex ]) && players[ currentIndex ].getState() == Player.STARTED) )  return;						
			
			// Only a file with the same last three letters as the current one stops all players
			// here; for example, a .wav after a .mid does not.
			if ( currentIndex >= 0 && sources != null && pFileName.substring( pFileName.length() - 3, pFileName.length() ).equals( sources[ currentIndex ].substring( sources[ currentIndex ].length() - 3, sources[ currentIndex ].length() ) ) ) stopAll();
			
			currentIndex = getPlayerIndex( pFileName );    
			
			loopCount = pLoopCount;
			
			// A loop count of -1, as play passes, repeats until the player is stopped.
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
				// Set inside the loop, so with no loaded players currentIndex keeps its value.
				currentIndex = -1;
				if ( players != null && players[iC] != null )
				{
					// Each player is stopped, deallocated and closed, and its slot is then emptied
					// so that getPlayerIndex reloads it.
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
