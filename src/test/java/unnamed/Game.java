/*
 * Test support: starts hg.HG once in MicroEmulator without a window, as org.microemu.app.Headless
 * does, and reaches the display that the emulator gives the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import hg.HG;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Game
{
  static GameCanvas canvas;

  static void start() throws Exception
  {
    if (canvas == null)
    {
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "hg.HG" });
      waitFor(() -> display().getCurrent() instanceof GameCanvas);
      canvas = (GameCanvas) display().getCurrent();
    }
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; (i < 400) && !condition.getAsBoolean(); i++)
    {
      Thread.sleep(25);
    }
    assertTrue(condition.getAsBoolean());
  }

  // Presses fire and waits until the dice rest again.
  static void roll() throws InterruptedException
  {
    display().keyPressed(-5);
    display().keyReleased(-5);
    waitFor(() -> HG.rolling);
    waitFor(() -> !HG.rolling);
  }

  static int level(Body die) throws Exception
  {
    Field level = Body.class.getDeclaredField("level");
    level.setAccessible(true);
    return level.getInt(die);
  }

  static Player[] players() throws Exception
  {
    Field players = MusicPlayers.class.getDeclaredField("players");
    players.setAccessible(true);
    return (Player[]) players.get(null);
  }

  // Draws one die at (20, 20) on a white 40 x 40 image at the given frameTime.
  static int[] paint(Body die, int frameTime)
  {
    Image image = Image.createImage(40, 40);
    die.x = 20 << 16;
    die.y = 20 << 16;

    synchronized (HG.dice)
    {
      int saved = HG.frameTime;
      HG.frameTime = frameTime;
      die.draw(image.getGraphics());
      HG.frameTime = saved;
    }
    return pixels(image);
  }

  // The pixels of the label text drawn as Body.draw places it on a die at (20, 20).
  static int[] label(String text)
  {
    Image image = Image.createImage(40, 40);
    Graphics g = image.getGraphics();
    g.setFont(MathUtil.font(0));
    g.setColor(0x404040);
    g.drawString(text, 20, 20 - (MathUtil.fontHeight(0) / 2), Graphics.HCENTER | Graphics.TOP);
    return pixels(image);
  }

  private static int[] pixels(Image image)
  {
    int[] pixels = new int[40 * 40];
    image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
    return pixels;
  }

  static int count(int[] pixels, int colour)
  {
    int n = 0;
    for (int i = 0; i < pixels.length; i++)
    {
      n += ((pixels[i] & 0xFFFFFF) == colour) ? 1 : 0;
    }
    return n;
  }

  // True when the label's text pixels stand on the painted die and no number sprite is drawn.
  static boolean showsLabel(int[] painted, String text)
  {
    int[] expected = label(text);
    for (int i = 0; i < expected.length; i++)
    {
      if (((expected[i] & 0xFFFFFF) == 0x404040) != ((painted[i] & 0xFFFFFF) == 0x404040))
      {
        return false;
      }
    }
    return (count(expected, 0x404040) > 0) && (count(painted, 0x202080) == 0);
  }

  // Blows a die resting 10 pixels from the right wall into it: two steps of strong wind.
  static void wallHit()
  {
    Body die = new Body(6);
    Body[] one = { die };
    die.x = ((MathUtil.screenWidth - 10) << 16) - Body.radius;
    die.y = (MathUtil.screenHeight << 16) / 2;
    Wind.windX = 1000;
    Body.simulate(one);
    Body.simulate(one);
    Wind.windX = 0;
  }

  // Gives slot i a new player: MicroEmulator's players close themselves at their end.
  static void freshSlot(int i)
  {
    MathUtil.musicData[(i * 11) + 9] = 0;
    MathUtil.musicPlayers.releasePlayers();
    MathUtil.musicData[(i * 11) + 9] = 1;
    MathUtil.musicPlayers.releasePlayers();
    MathUtil.musicData[i * 11] = 1;
  }
}
