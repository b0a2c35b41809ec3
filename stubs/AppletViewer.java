// Stands in for the applet host (a browser or appletviewer), which JDK 17 does not have.
// java AppletViewer CLASS NAME=value ... shows the applet in a window, with those parameters and
// the current folder as its document and code base, then calls init() and start(). Each line on
// standard input, "method arg ...", then calls that public method of the applet, as a page's
// scripts would, and prints the result. Closing the window ends the program.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class AppletViewer implements AppletStub, AppletContext
{
  public final Applet applet;
  public final Frame frame;
  private final Hashtable parameters = new Hashtable();
  private final Hashtable streams = new Hashtable();
  private final URL base;

  public AppletViewer(String[] args) throws Exception
  {
    applet = (Applet) Class.forName(args[0]).getConstructor().newInstance();

    for (int i = 1; i < args.length; i++) {
      int equals = args[i].indexOf('=');
      parameters.put(args[i].substring(0, equals).toUpperCase(), args[i].substring(equals + 1));
    }

    base = new File(".").getAbsoluteFile().toURI().toURL();
    frame = new Frame(args[0]);
    frame.add(applet);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e)
      {
        applet.stop();
        System.exit(0);
      }
    });
    applet.setStub(this);
    applet.init();
    frame.pack();
    frame.setVisible(true);
    applet.start();
  }

  public static void main(String[] args) throws Exception
  {
    AppletViewer viewer = new AppletViewer(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;

    while ((line = in.readLine()) != null) {
      try {
        if (line.trim().length() != 0)
          System.out.println(viewer.call(line));
      }
      catch (Exception e) {
        System.out.println("error: " + e);
      }
    }
  }

  // Calls the public method that a line names, its arguments converted to the method's types.
  public String call(String line) throws Exception
  {
    StringTokenizer words = new StringTokenizer(line);
    String name = words.nextToken();
    Method[] methods = applet.getClass().getMethods();

    for (int m = 0; m < methods.length; m++) {
      Class[] types = methods[m].getParameterTypes();

      if (!methods[m].getName().equals(name) || types.length != words.countTokens())
        continue;

      Object[] args = new Object[types.length];

      for (int i = 0; i < types.length; i++) {
        String word = words.nextToken();

        if (types[i] == int.class)
          args[i] = Integer.valueOf(word);
        else if (types[i] == boolean.class)
          args[i] = Boolean.valueOf(word);
        else if (types[i] == URL.class)
          args[i] = new URL(base, word);
        else
          args[i] = word;
      }

      try {
        Object result = methods[m].invoke(applet, args);
        return methods[m].getReturnType() == void.class ? "ok" : String.valueOf(result);
      }
      catch (InvocationTargetException e) {
        return "error: " + e.getCause();
      }
    }

    return "no method " + name + " with those arguments";
  }

  public boolean isActive()
  {
    // Unlike a real applet host, which marks the applet active just before start() and inactive
    // just before stop(), this reports whether the window is showing, so it is already true while
    // start() runs and still true during stop().
    return frame.isVisible();
  }

  public URL getDocumentBase()
  {
    return base;
  }

  public URL getCodeBase()
  {
    return base;
  }

  public String getParameter(String name)
  {
    return (String) parameters.get(name.toUpperCase());
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize(int width, int height)
  {
    applet.setPreferredSize(new Dimension(width, height));
    frame.pack();
  }

  public AudioClip getAudioClip(URL url)
  {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name)
  {
    return name.equals(applet.getName()) ? applet : null;
  }

  public Enumeration getApplets()
  {
    // A host page may hold several applets, but this stub only ever lists the one applet it
    // created.
    Vector applets = new Vector();
    applets.addElement(applet);
    return applets.elements();
  }

  public void showDocument(URL url)
  {
    System.out.println("showDocument " + url);
  }

  public void showDocument(URL url, String target)
  {
    System.out.println("showDocument " + url + " " + target);
  }

  public void showStatus(String status)
  {
    // The applet API asks for this text in a status window; this stub prints it to standard output
    // instead.
    System.out.println(status);
  }

  public void setStream(String key, InputStream stream)
  {
    streams.put(key, stream);
  }

  public InputStream getStream(String key)
  {
    return (InputStream) streams.get(key);
  }

  public Iterator getStreamKeys()
  {
    return streams.keySet().iterator();
  }
}
