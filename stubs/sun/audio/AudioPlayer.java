// Stands in for sun.audio.AudioPlayer, which JDK 17 no longer has. It plays no sound: a thread
// reads each started stream's mu-law bytes at 8000 a second, as the device would, and appends
// them to the file that the system property sun.audio.file names, if any.
package sun.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class AudioPlayer extends Thread
{
  public static final AudioPlayer player = new AudioPlayer();

  private final Vector streams = new Vector();

  private AudioPlayer()
  {
    super("Audio Player");
    setDaemon(true);
    start();
  }

  public synchronized void start(InputStream in)
  {
    streams.addElement(in);
  }

  public synchronized void stop(InputStream in)
  {
    streams.removeElement(in);
  }

  public void run()
  {
    byte[] buffer = new byte[800];
    long begin = System.currentTimeMillis();
    long played = 0;
    OutputStream out = null;

    try {
      if (System.getProperty("sun.audio.file") != null)
        out = new FileOutputStream(System.getProperty("sun.audio.file"), true);

      while (true) {
        int n = (int) Math.min((System.currentTimeMillis() - begin) * 8 - played, buffer.length);
        played += n;

        synchronized (this) {
          for (int i = 0; i < streams.size(); i++) {
            int read = ((InputStream) streams.elementAt(i)).read(buffer, 0, n);

            if (out != null && read > 0)
              out.write(buffer, 0, read);
          }
        }

        Thread.sleep(10);
      }
    }
    catch (IOException | InterruptedException e) {
      e.printStackTrace();
    }
  }
}
