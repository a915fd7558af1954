/**
 * Game thread: a state machine over state.mode, with 0 init, 100 menu, 200 load, 300 run, 500
 * battle, 600 game menu and 700 splash.
 */
public final class GameLoop extends Thread
{
  GameCanvas engine = null;
  GameState state = null;
  KeyInput input = null;

  // target frame rate
  int targetFps = 15;
  /**
   * The target frame rate of this iteration, which throttle compares against the measured fps.
   */
  int currentTargetFps = targetFps;
  int sleepInterval = 100;  // initial sleep

  boolean running = true;

  /**
   * Links the canvas, the game state and the input, and creates the flow controllers,
   * the frame runner and the sound player stored in the game state.
   */
  public GameLoop(GameCanvas e, GameState g, KeyInput k)
  {
    engine = e;
    state = g;
    input = k;

    state.flow = new GameFlow(this, state, input);

    state.splashUpdater = new SplashUpdater(this, state, input);

    state.menuFlow = new MenuFlow(this, state, input);

    state.frameRunner = new FrameRunner(this, state, input);

    // init sound players
    state.sound = new SoundPlayer(state);
  }

  /**
   * Runs the game loop: waits while paused, advances the frame counter, dispatches the current mode,
   * repaints and throttles. An OutOfMemoryError ends the loop.
   */
  public final void run()
  {
    try
    {
      while (running)
      {
        // pause when info show and let show period end
        while (state.paused || state.infoShown)
        {
          // stop sound while showing info screen
          if (state.infoShown) state.sound.stopAll();

          if (state.infoShown && input.isPressed((byte) 13))
          {
            state.infoShown = false;

            // make the switch
            input.switchScreen();
          }

          sleepMillis(1L);
        }

        // increase iteration number
        if (state.tick < Integer.MAX_VALUE) state.tick++;
        else state.tick = 0;

        // save mode to detect mode changes
        state.prevMode = state.mode;

        // Music replays except while loading, at status 413, or in draw mode 1.
        if (state.drawMode != 1)
        {
          if (state.mode != 200 &&
              state.gameMode != 413 &&
              state.sound != null)
          {
            state.sound.replay();
          }
        }

        // program logic
        switch (state.mode)
        {
          // load images as part of splash screen
          case 0: {
            GameDataLoader loader = new GameDataLoader(state);
            // Mode 0 loads only the variables, the picture index and the splash and logo images,
            // then moves to the splash.
            state.initLoad();
            loader.loadGameVariables();
            loader.loadPicIndex();
            loader.loadImage(state.splashImage);
            loader.loadImage(state.logoImage);
            state.loading = true;

            // set mode to the loading + splash screen routine
            state.mode = 700;
            state.lastKeyTime = System.currentTimeMillis();  // reset next keypress delay
            break; }

          case 100 : {
            state.menuFlow.update();

            input.refresh();
            break; }

          // setup screens and image resources
          case 200 : {
            if (state.frameRunner.loadWorld() == 1)
            {
              state.mode = 300;
            }
            break; }

          // run changes and input screen check
          case 300 : {
            if (state.gameMode != 413)
            {
              state.frameRunner.update();
            }
            break; }

          // battle
          case 500 : {
            if (state.battleController != null) state.battleController.update();
            break; }

          // game menu
          case 600 : {
            if (state.gameController != null) state.gameController.update();
            break; }

          // splash screen
          case 700 : {
            state.splashUpdater.update();

            input.refresh();
            break; }

        }

        // The splash updater is dropped once mode leaves 700, so returning to 700 would find it
        // null.
        if (state.prevMode != state.mode)
        {
          // the canvas thread repaints while a load keeps this thread busy
          state.needsRepaint = (state.mode == 200 || state.mode == 700);

          // object release
          switch (state.prevMode)
          {
            // release the splash screen updater
            case 700 : {
              state.splashUpdater = null;
              break; }
          }
        }

        input.refresh();

        // repaint game canvas
        engine.repaint();
        engine.serviceRepaints();

        // sleep
        throttle();

        // show fps message
        state.showMessage("fps:" + state.fps, 0);
      }   // end while loop
    }
    catch (OutOfMemoryError om) {}
  }

  /**
   * Picks the sleep interval for the current mode; while the game runs it is adjusted from the
   * difference between the target and the measured frame rate, then the thread sleeps for it.
   */
  public final void throttle()
  {
    // current iteration
    currentTargetFps = targetFps;

    if (state.mode != 300 && state.mode != 400)
    {
      if (state.mode == 700) sleepInterval = 100;
      else if (!engine.ready) sleepInterval = 1;
    }
    else
    {
      // Adjusts once every fps frames; fps at target keeps the interval.
      if ((state.fps > 0) && ((state.tick % state.fps) == 0))
      {
        int diff = currentTargetFps - state.fps;
        if (diff > 0)
        {
          // Far below target (diff over 8) quarters the sleep; e.g. 100 ms becomes 25; each step
          // keeps at least 1 ms.
          if (diff > 8) sleepInterval = Math.max(1, sleepInterval >> 2);
          else if (diff > 4)  sleepInterval = Math.max(1, sleepInterval >> 1);
          else if (diff > 1) sleepInterval = Math.max(1, sleepInterval - (sleepInterval >> 2));
          else  sleepInterval = Math.max(1, sleepInterval - diff);
        }
        else if (diff < -1)
        {
          // Far above target doubles the larger of diff and the interval; diff is negative here,
          // so this means the interval.
          if (diff < -8) sleepInterval = Math.max(diff, sleepInterval) << 1;
          else if (diff < -5)  sleepInterval = sleepInterval + Math.max(1, sleepInterval >> 1);
          else if (diff < -2)  sleepInterval = sleepInterval + Math.max(1, sleepInterval >> 2);
          else sleepInterval++;
        }
      }
    }

    try {Thread.sleep(sleepInterval);}
    catch (Exception e) {e.printStackTrace();}
  }

  /**
   * Sleeps the current thread for the given number of milliseconds; exceptions are printed.
   */
  public final void sleepMillis(long ms)
  {
    try
    {
      sleep(ms);
    }
    catch (Exception e) {e.printStackTrace();}
  }
}
