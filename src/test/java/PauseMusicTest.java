import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;

/**
 * Pause and music (issue 12): hiding the canvas pauses the game and stops the sound, the right soft
 * key resumes it and the track plays again; the menu track, the map's track and the battle music,
 * and a track of another file type.
 */
public class PauseMusicTest
{
  static GameState game;

  /** The track the sound player has started, or null when nothing plays. */
  static String playing()
  {
    SoundPlayer s = game.sound;
    // With no index or no player made, nothing is playing.
    if (s.currentIndex < 0 || s.players == null || s.players[s.currentIndex] == null) return null;
    return s.players[s.currentIndex].getState() == Player.STARTED ? s.sources[s.currentIndex] : null;
  }

  @Test
  public void hidingPausesAndSilencesTheRightSoftKeyResumesAndEachPlaceHasItsTrack() throws Exception
  {
    game = Emulator.toMenu(Emulator.LEFT_SOFT);
    Emulator.waitFor("the menu track", () -> "menu.mid".equals(playing()));
    assertEquals("menu.mid", game.musicName);

    // a call or a minimised window: the canvas is hidden
    Emulator.canvas.hideNotify();
    assertTrue(game.paused);
    assertNull(playing());
    // Checks again after a while to show the sound stays off while paused.
    Thread.sleep(300);
    assertNull(playing());
    // Keys other than the right soft key are ignored while paused, so the cursor stays at 0.
    Emulator.press(Emulator.DOWN);
    assertEquals(0, game.menuFlow.cursor);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertFalse(game.paused);
    Emulator.waitFor("the menu track again", () -> "menu.mid".equals(playing()));
    assertFalse(game.menuFlow.choosingSlot);

    // a new game: the start map's track
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the map", () -> game.mode == 300 && game.gameMode == 401);
    Emulator.waitFor("the village track", () -> "village.mid".equals(playing()));

    // out of the village to map 2, then up into the wolves: the battle music
    Emulator.waitFor("the welcome", () -> game.gameMode == 403);
    Emulator.closePage();
    Emulator.leaveTheVillage();
    Emulator.waitFor("the field track", () -> "field.mid".equals(playing()));
    // Held until a battle starts; the finally releases the key even if the wait fails.
    Emulator.canvas.keyPressed(Emulator.UP);
    try
    {
      Emulator.waitFor("a battle", () -> game.mode == 500);
    }
    finally
    {
      Emulator.canvas.keyReleased(Emulator.UP);
    }
    // the battle's first ticks are silent (the map's track is not replayed), then its music plays
    Emulator.waitFor("the battle's entry", () -> game.phase == 1 && game.phaseTicks > 2 && game.phaseTicks < 7);
    assertNull(playing());
    Emulator.waitFor("the battle music", () -> "buluomi.mid".equals(playing()));

    // a track of another file type: the battle music's player is stopped and closed for it
    Player battle = game.sound.players[game.sound.currentIndex];
    // Runs on the loop thread, so play runs where the sound player is otherwise used.
    Emulator.onLoop(() -> game.sound.play("chime.midi"));
    assertEquals(Player.CLOSED, battle.getState());
    Emulator.waitFor("the new track", () -> "chime.midi".equals(playing()));
  }
}
