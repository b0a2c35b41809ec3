/*
 * Abstract applet base whose subclasses must implement loading, readiness, duration, seeking and
 * volume control.
 */
package com.melrolin;

import java.applet.Applet;
import java.net.URL;

abstract class AudioApplet extends Applet
{
  abstract boolean loadResource(URL url, String id);
  abstract int getDuration();
  abstract void seekTo(int ms);
  abstract boolean isReady();
  
  abstract void setVolume(int n);
}
