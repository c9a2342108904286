/*
 * Shared helpers for Body and MusicPlayers: 16.16 fixed-point math and vectors, one random number
 * generator, the screen size, sprites, labels and the sound slots. A sprite is the resource
 * "/<id>.png" holding its square frames side by side; an image is a sprite with one frame. Labels
 * come from "/labels.txt", one per line, the line number being the id. The sound slots read
 * musicData, 11 ints per slot, and reach the one MusicPlayers object that HG creates.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

public final class MathUtil
{
  public static int screenWidth;
  public static int screenHeight;

  /**
   * Per slot: play state, source (-1 for none, else the resource "/<source>.wav"), format code,
   * six unused ints, the releasePlayers flag and one more unused int. Slots 11 and 12 hold the hit
   * sounds that Body plays.
   */
  public static int[] musicData = new int[]
  {
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    1, 11, 6, 0, 0, 0, 0, 0, 0, 1, 0,
    1, 12, 6, 0, 0, 0, 0, 0, 0, 1, 0
  };
  public static int playerCount = musicData.length / 11;

  // Set by HG once it has created the MusicPlayers object.
  public static MusicPlayers musicPlayers;

  private static Random random = new Random();
  private static Image[] sprites = new Image[52];
  private static Vector labels;

  // ---- Fixed point and vectors ---------------------------------------------

  public static int fixedMul(int a, int b)
  {
    return (int) (((long) a * b) >> 16);
  }

  /**
   * Returns the 16.16 length of v and scales v in place to unit length; a zero vector gives 0 and
   * stays zero.
   */
  public static int vectorLength(int[] v)
  {
    int length = (int) Math.sqrt(((double) v[0] * v[0]) + ((double) v[1] * v[1]));

    if (length != 0)
    {
      v[0] = (int) (((long) v[0] << 16) / length);
      v[1] = (int) (((long) v[1] << 16) / length);
    }

    return length;
  }

  public static int dotProduct(int[] a, int[] b)
  {
    return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
  }

  public static void scaleVector(int s, int[] v)
  {
    v[0] = fixedMul(v[0], s);
    v[1] = fixedMul(v[1], s);
  }

  public static int sign(int value)
  {
    return (value > 0) ? 1 : ((value < 0) ? -1 : 0);
  }

  // ---- Random numbers ------------------------------------------------------

  // Uniform from 0 to n - 1; Body passes a speed of 0 for a body at rest, which gives 0.
  public static int randomInt(int n)
  {
    return (n > 0) ? random.nextInt(n) : 0;
  }

  // Uniform from min to max, both included.
  public static int randomInRange(int min, int max)
  {
    return min + randomInt(max - min + 1);
  }

  public static boolean randomBool()
  {
    return randomInt(2) == 0;
  }

  // ---- Sprites and images --------------------------------------------------

  private static Image sprite(int id)
  {
    if (sprites[id] == null)
    {
      try
      {
        sprites[id] = Image.createImage("/" + id + ".png");
      }
      catch (java.io.IOException e)
      {
        throw new RuntimeException("No sprite " + id);
      }
    }

    return sprites[id];
  }

  // The callers always pass 2 as the second argument.
  public static int frameCount(int sprite, int mode)
  {
    return sprite(sprite).getWidth() / sprite(sprite).getHeight();
  }

  public static int spriteWidth(int sprite)
  {
    return sprite(sprite).getWidth() / frameCount(sprite, 2);
  }

  public static int spriteHeight(int sprite)
  {
    return sprite(sprite).getHeight();
  }

  public static void drawFrame(Graphics g, int x, int y, int frame, int anchor, int sprite)
  {
    int width = spriteWidth(sprite);

    g.drawRegion(sprite(sprite), frame * width, 0, width, spriteHeight(sprite), Sprite.TRANS_NONE, x, y, anchor);
  }

  public static void drawSprite(Graphics g, int x, int y, int sprite, int frame)
  {
    drawFrame(g, x, y, frame, (Graphics.HCENTER | Graphics.VCENTER), sprite);
  }

  public static void drawImage(Graphics g, int x, int y, int image)
  {
    drawSprite(g, x, y, image, 0);
  }

  // ---- Text ----------------------------------------------------------------

  public static Font font(int id)
  {
    return Font.getDefaultFont();
  }

  public static int fontHeight(int id)
  {
    return font(id).getHeight();
  }

  private static Vector labels()
  {
    if (labels == null)
    {
      labels = new Vector();

      try
      {
        InputStream in = MathUtil.class.getResourceAsStream("/labels.txt");
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();

        for (int c = reader.read(); c != -1; c = reader.read())
        {
          if (c == '\n')
          {
            labels.addElement(line.toString());
            line.setLength(0);
          }
          else
          {
            line.append((char) c);
          }
        }

        reader.close();
      }
      catch (java.io.IOException e)
      {
        throw new RuntimeException("No label table");
      }
    }

    return labels;
  }

  public static String labelText(int id)
  {
    return (String) labels().elementAt(id);
  }

  // Returns the id of text in the label table, adding it at the end when it is missing.
  public static int lookupLabel(String text, boolean flag)
  {
    int id = labels().indexOf(text);

    if (id == -1)
    {
      labels.addElement(text);
      id = labels.size() - 1;
    }

    return id;
  }

  // ---- Sound ---------------------------------------------------------------

  public static InputStream playerStream(int i)
  {
    return MathUtil.class.getResourceAsStream("/" + musicData[(i * 11) + 1] + ".wav");
  }

  // Creates the slot's player when it has none, then starts it.
  public static void playSound(int i)
  {
    musicPlayers.createPlayer(i);
    MusicPlayers.startPlayer(i);
  }

  public static void pausePlayer(int i)
  {
    musicPlayers.closePlayer(i);
  }

  public static void resumePlayer(int i)
  {
    playSound(i);
  }

  public static void finishPlayer(int i)
  {
    musicPlayers.closePlayer(i);
  }

  public static void playTick()
  {
    try
    {
      Manager.playTone(84, 20, 50);
    }
    catch (Throwable e)
    {
    }
  }
}
