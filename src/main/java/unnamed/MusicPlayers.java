/*
 * Manages one media Player per sound slot, driven by MathUtil.musicData, which is read as 11 ints
 * per slot with the play state first. The constructor must run before anything else, since it
 * fills the static arrays that the static methods read. createPlayer builds, realizes and
 * prefetches a slot's player and registers this object as its listener. startPlayer, closePlayer,
 * pauseAll and resumeAll move a slot through its states, and playerUpdate forwards error and
 * end-of-media events to MathUtil.
 */
package unnamed;

import hg.HG;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayers implements PlayerListener
{
  // Per-sound data, 11 ints per sound; the first one is the play state.
  private static int[]    playerData = null;
  private static Player[] players    = null;

  public MusicPlayers()
  {
    playerData  = MathUtil.musicData;
    players     = new Player[playerData.length / 11];
  }

  public final void createPlayer(int playerIndex)
  {
    try
    {
      // Slot layout as used here: offset 1 is the source, with -1 for none; offset 2 is the format
      // code that picks the MIME type; offset 9 is the flag that releasePlayers reads.
      int  idx  = (playerIndex * 11);
      int  src  = playerData[idx + 1];
      Player p   = players[playerIndex];
      String mimeType = null;

      // Only an empty slot with a source gets a player, and an unknown format code leaves mimeType
      // null.
      if ((p == null) && (src != -1))
      {
        switch (playerData[idx + 2])
        {
          case 1:
          {
            mimeType = "audio/midi";
            break;
          }

          case 6:
          {
            mimeType = "audio/x-wav";
            break;
          }

          case 7:
          {
            mimeType = "audio/mpeg";
            break;
          }

          case 4:
          {
            mimeType = "audio/mmf";
            break;
          }

          case 2:
          {
            mimeType = "audio/amr";
            break;
          }
        }

        // Directly assign the created Player to players[playerIndex]
        players[playerIndex] = Manager.createPlayer(MathUtil.playerStream(playerIndex), mimeType);

        if (players[playerIndex] != null)
        {
          // Realize and prefetch failures are ignored, so the player is still stored and still
          // gets the listener.
          try
          {
            players[playerIndex].realize();
          }
          catch (Throwable e)
          {
          }
          
          try
          {
            players[playerIndex].prefetch();
          }
          catch (Throwable e)
          {
          }
          
          players[playerIndex].addPlayerListener(this);
        }
      }

    } catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  public static void startPlayer(int playerIndex)
  {
    try
    {
      int state  = 0;
      Player p   = players[playerIndex];
      
      if (p != null)
      {
        state = p.getState();
      }
      
      if (p == null)
      {
        return;
      }

      // Prefetches unless the player is already prefetched or closed, then starts it and sets the
      // slot state to 0, which pauseAll treats as playing.
      if (state != Player.PREFETCHED && state != Player.CLOSED)
      {
        p.prefetch();
      }

      p.start();
      playerData[playerIndex * 11] = 0;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  public final void closePlayer(int playerIndex)
  {
    try
    {
      int  idx     = (playerIndex * 11);
      Player p      = players[playerIndex];

      // The slot is marked 1 before any release, even when it holds no player.
      playerData[idx] = 1;

      if (p != null && (p.getState() != Player.CLOSED))
      {
        if (p.getState() == Player.STARTED)
        {
          p.stop();
        }

        // Players without flag 2 in their data are released.
        if ((playerData[idx + 1] & 2) == 0)
        {
          try
          {
            p.removePlayerListener(this);

            if ((p.getState() == Player.REALIZED) || (p.getState() == Player.UNREALIZED)
                || (p.getState() == Player.PREFETCHED))
            {
              p.close();
            }

            players[playerIndex] = null;
          }
          catch (Throwable e2)
          { }
        }
      }

    }
    catch (Throwable e)
    { }
  }

  public static void pauseAll()
  {
    // Pauses slots in state 0 and marks them 3, which resumeAll looks for; both methods loop over
    // MathUtil.playerCount rather than the array length.
    for (int i = 0; i < MathUtil.playerCount; i++)
    {
      if (playerData[i * 11] == 0)
      {
        MathUtil.pausePlayer(i);
        playerData[i * 11] = 3;
      }
    }
  }

  public static void resumeAll()
  {
    for (int i = 0; i < MathUtil.playerCount; i++)
    {
      if (playerData[i * 11] == 3)
      {
        MathUtil.resumePlayer(i);
      }
    }
  }

  public final void playerUpdate(Player player, String event, Object data)
  {
    try
    {
      int index = -1;

      // Finds the slot by identity, so events from players outside the array are ignored.
      for (int i = 0; i < MathUtil.playerCount; i++)
      {
        if (players[i] == player)
        {
          index = i;
          break;
        }
      }

      if (index != -1)
      {
        if (event.equals(PlayerListener.ERROR))
        {
          MathUtil.pausePlayer(index);
        }

        if (event.equals(PlayerListener.END_OF_MEDIA))
        {
          MathUtil.finishPlayer(index);
        }
      }

    }
    catch (Throwable e)
    { }
  }

  public final void releasePlayers()
  {
    for (int i = 0; i < players.length; i++)
    {
      int idx = i * 11;

      // Offset 9 decides each slot's fate: 0 closes and clears the player, 1 creates it if
      // missing, and other values leave it alone.
      if (playerData[idx + 9] == 0)
      {
        if (players[i] != null)
        {
          players[i].close();
        }

        players[i] = null;
      }
      else if ((playerData[idx + 9] == 1) && (players[i] == null))
      {
        createPlayer(i);
      }
    }
  }

  public static void tickSound()
  {
    // The tick plays only when HG.keyState(1) and HG.keyState(3) are both 0.
    if ((HG.keyState(1)) == 0 && (HG.keyState(3)) == 0)
    {
      MathUtil.playTick();
    }
  }
}
