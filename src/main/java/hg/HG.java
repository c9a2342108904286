/*
 * The MIDlet that starts the game. The first startApp sets up the sound slots, the full-screen
 * GameCanvas and one die of each level, then starts a thread that steps the game about every 50 ms
 * and repaints; a later startApp resumes after a pause. GameCanvas hands its paint, keys, hide and
 * size changes to the static methods here. A roll, a step and a paint all hold the dice array's
 * lock, since each of them reorders it.
 */
package hg;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.Body;
import unnamed.GameCanvas;
import unnamed.MathUtil;
import unnamed.MusicPlayers;

public final class HG extends MIDlet implements Runnable
{
  // The running MIDlet.
  public static HG midlet;

  // Milliseconds of unpaused play.
  public static int frameTime;
  public static boolean paused;
  // Body plays sound 12 at difficulty 3 or 4 and sound 11 otherwise.
  public static int difficulty;
  public static int shadowImage = 13;

  public static Body[] dice;
  // True from a press of fire until every die is still.
  public static boolean rolling;

  private static GameCanvas canvas;
  // The key codes held down.
  private static Hashtable keys = new Hashtable();
  private static Thread thread;

  protected void startApp()
  {
    if (midlet != null)
    {
      paused = false;
      MusicPlayers.resumeAll();
      return;
    }

    midlet = this;
    MathUtil.musicPlayers = new MusicPlayers();
    MathUtil.musicPlayers.releasePlayers();

    canvas = new GameCanvas();
    sizeChanged(canvas.getWidth(), canvas.getHeight());

    int[] levels = { 4, 6, 8, 10, 12, 20, 30, 100 };
    dice = new Body[levels.length];

    for (int i = 0; i < levels.length; i++)
    {
      dice[i] = new Body(levels[i]);
    }

    Display.getDisplay(this).setCurrent(canvas);

    thread = new Thread(this);
    thread.start();
  }

  public void pauseApp()
  {
    paused = true;
    MusicPlayers.pauseAll();
  }

  protected void destroyApp(boolean unconditional)
  {
    thread = null;

    for (int i = 0; i < MathUtil.playerCount; i++)
    {
      MathUtil.musicPlayers.closePlayer(i);
    }
  }

  public void run()
  {
    long last = System.currentTimeMillis();

    while (thread == Thread.currentThread())
    {
      long now = System.currentTimeMillis();

      synchronized (dice)
      {
        if (!paused)
        {
          frameTime += (int) (now - last);

          if (rolling)
          {
            Body.simulate(dice);
            rolling = !Body.allStill(dice);
          }
        }
      }

      last = now;
      canvas.repaint();

      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  // Paints a frame: the background, then the shadows, the dice and the effects in depth order.
  public static void paint(Graphics g)
  {
    g.setColor(0x206020);
    g.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);

    synchronized (dice)
    {
      Body.sortByDepth(dice);

      for (int i = 0; i < dice.length; i++)
      {
        dice[i].drawShadow(g);
      }

      for (int i = 0; i < dice.length; i++)
      {
        dice[i].draw(g);
      }

      for (int i = 0; i < dice.length; i++)
      {
        dice[i].drawEffect(g);
      }
    }
  }

  // Keeps the key's state, ticks on a press, and rolls on a press of fire (5).
  public static void keyChanged(int key, boolean pressed)
  {
    if (pressed)
    {
      keys.put(new Integer(key), Boolean.TRUE);
      MusicPlayers.tickSound();

      if (key == 5)
      {
        synchronized (dice)
        {
          Body.randomizeBodies(dice);
          rolling = true;
        }
      }
    }
    else
    {
      keys.remove(new Integer(key));
    }
  }

  public static void sizeChanged(int width, int height)
  {
    MathUtil.screenWidth = width;
    MathUtil.screenHeight = height;
    Body.resetWorld();
  }

  // 1 while the key is held, 0 otherwise.
  public static int keyState(int key)
  {
    return keys.containsKey(new Integer(key)) ? 1 : 0;
  }
}
