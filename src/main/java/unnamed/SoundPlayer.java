package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sounds (WAV resources) over MMAPI, one at a time. Sounds 8 (menu theme) and
 * 9, 10, 11 (game music by tempo) are music and loop. A host without sound only logs.
 */
public final class SoundPlayer implements PlayerListener {
  private volatile Player player;
  private int playing = -1;
  private boolean looping;
  private int volume;
  /** Set by the player's thread when the current sound reached its end. */
  private volatile boolean ended;

  /** Run each frame: drops a sound that ended, or restarts music the host stopped. */
  public final synchronized void update() {
    if (!ended) {
      return;
    }
    ended = false;
    if (player == null) {
      return;
    }
    if (!looping) {
      close();
    } else if (player.getState() != Player.STARTED) {
      // MicroEmulator closes a player when it stops, so the music is made again
      play(playing, true, false);
    }
  }

  /** Sets the volume (settings[0]: 0 off, 50 on); 0 stops the sound and plays nothing. */
  public final synchronized void setVolume(int left, int right) {
    // The louder channel sets the level; 0 or less counts as sound off.
    volume = Math.max(left, right);
    if (volume <= 0) {
      close();
    } else {
      applyVolume();
    }
  }

  /**
   * Plays sound resource id. stop: stop the current sound before this one starts (otherwise it
   * plays until this one is ready); check: leave it be if id is already playing.
   */
  public final synchronized void play(int id, boolean stop, boolean check) {
    if (volume <= 0) {
      return;
    }
    if (check && id == playing) {
      return;
    }
    if (stop) {
      close();
    }
    Player p = null;
    try {
      // Built and prefetched before the old sound closes, so without stop the old sound plays
      // until this one is ready.
      p = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.getByteArray(id)), "audio/x-wav");
      p.addPlayerListener(this);
      p.realize();
      p.prefetch();
      // With stop the old player is already gone and this finds nothing to close.
      close();
      player = p;
      playing = id;
      looping = id >= 8 && id <= 11;
      // Clears an end latched for an earlier player so update does not drop this sound.
      ended = false;
      applyVolume();
      if (looping) {
        // A loop count of -1 repeats the music without end.
        p.setLoopCount(-1);
      }
      p.start();
    } catch (Exception e) {
      Board.logException(e);
      // If p already became the current player, close() also resets playing; otherwise only p is
      // freed.
      if (p == player) {
        close();
      } else if (p != null) {
        p.close();
      }
    }
  }

  /** Stops and closes the current sound. */
  public final synchronized void close() {
    Player p = player;
    // Cleared before stopping, so events from the stopping player no longer match in playerUpdate.
    player = null;
    playing = -1;
    if (p != null) {
      try {
        p.stop();
      } catch (Exception e) {
        Board.logException(e);
      }
      p.close();
    }
  }

  public final void playerUpdate(Player p, String event, Object data) {
    // Runs on the player's thread; it only sets a flag, and update acts on it under the lock.
    if (p == player && PlayerListener.END_OF_MEDIA.equals(event)) {
      ended = true;
    }
  }

  private void applyVolume() {
    if (player != null) {
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      if (vc != null) {
        // MMAPI levels run 0 to 100.
        vc.setLevel(volume);
      }
    }
  }
}
