/*
 * The first startApp stores this instance, then starts Board and Navigator in that order; later
 * startApp calls skip setup, pauseApp pauses Board and destroyApp pauses Navigator.
 */
package telvavio;

import javax.microedition.midlet.MIDlet;

import unnamed.Board;
import unnamed.Navigator;

public class Midlet extends MIDlet
{
  public static Midlet instance;

  public Midlet()
  {
  }

  protected void startApp()
  {
    if (instance == null)
    {
      instance = this;
      Board.start(this);
      Navigator.loadAppInfo();
      Navigator.init();
    }
  }

  protected void pauseApp()
  {
    Board.pause();
  }

  protected void destroyApp(boolean unconditional)
  {
    Navigator.pause();
  }
}
