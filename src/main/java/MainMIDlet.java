/*
 * Starts a MIDP application: the constructor records the instance, gets the Display, creates the
 * game canvas and starts it on its own thread, so the game runs before startApp, which does
 * nothing. exit and destroyApp clear the display, release the canvas, null it and notify the
 * platform. pauseApp hides the canvas first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {

  /** Main display instance */
  private static Display display = null;

  /** Static reference for external access */
  public static MainMIDlet instance = null;

  /** Main game canvas */
  private static GameCanvas engine = null;

  /** Game loop thread */
  private Thread thread = null;

  public MainMIDlet() {
    instance = this;

    /* Save display instance */
    display = Display.getDisplay(this);

    /* Create main canvas */
    engine = new GameCanvas(this, display);

    /* Start game loop */
    thread = new Thread(engine);
    thread.start();
  }

  protected void startApp() throws MIDletStateChangeException {
  }

  public final void sleepMillis(long ms)
  {
    try {Thread.sleep(ms);}
    catch (Exception e) {e.printStackTrace();}
  }

  public final void flashBacklight()
  {
    // The duration is in milliseconds: 1000 * 1000 = 1,000,000 ms, about 16.7 minutes.
    display.flashBacklight(1000 * 1000);
  }

  public void exit()
  {
    destroyApp(true);
  }

  protected void destroyApp(boolean unconditional)
  {
    display.setCurrent(null);
    if (engine != null)
    {
      engine.release();
      engine = null;
    }
    notifyDestroyed();
  }

  protected void pauseApp()
  {
    engine.hideNotify();
    notifyPaused();
  }

}
