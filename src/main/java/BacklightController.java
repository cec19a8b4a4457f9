import java.util.Timer;
import java.util.TimerTask;

public final class BacklightController extends TimerTask {

  public static BacklightController instance = null;
  public final static int backlightType = detectBacklightType();
  private static final int BL_NONE = 0;
  private static final int BL_GAME = 1;
  private static final int BL_GRAPHICS = 2;
  private static final int BL_DEVICECONTROL = 3;
  private static final int BL_MOTOROLA = 4;
  private static final int BL_MOTOROLA_FUNLIGHT = 5;
  private static final int BL_SAMSUNG = 6;
  private static final int BL_BACKLIGHT = 7;
  private static final int BL_MIDP2 = 8;
  public int brightness;
  public final int defaultLevel;
  public long lastActivityTime;
  public final long timeoutMillis;
  public Timer timer;
  public Object region2;
  public Object region3;
  public Object region4;


  private BacklightController(int level, long timeoutMillis) {
    this.brightness = level;
    defaultLevel = level;
    lastActivityTime = System.currentTimeMillis();
    this.timeoutMillis = timeoutMillis;
    if (backlightType == BL_MOTOROLA_FUNLIGHT) {
      com.motorola.funlight.FunLight.getControl();
      region2 = com.motorola.funlight.FunLight.getRegion(2);
      region3 = com.motorola.funlight.FunLight.getRegion(3);
      region4 = com.motorola.funlight.FunLight.getRegion(4);
      timer = new Timer();
      timer.scheduleAtFixedRate(this, 0, 100);
    } else if (backlightType != BL_NONE) {
      timer = new Timer();
      timer.scheduleAtFixedRate(this, 0, 2000);
    }
    applyBrightness();
  }


  private static int detectBacklightType() {
    int result = BL_NONE;
    if (Core.hasClass("com.siemens.mp.game.Light")) {
      result = BL_GAME;
    } else if (Core.hasClass("com.siemens.mp.lcdui.Graphics")) {
      result = BL_GRAPHICS;
    } else if (Core.hasClass("com.nokia.mid.ui.DeviceControl")) {
      result = BL_DEVICECONTROL;
    } else if (Core.hasClass("com.motorola.funlight.FunLight")) {
      result = BL_MOTOROLA_FUNLIGHT;
    } else if (Core.hasClass("com.motorola.multimedia.Lighting")) {
      result = BL_MOTOROLA;
    } else if (Core.hasClass("com.samsung.util.LCDLight")) {
      try {
        if (com.samsung.util.LCDLight.isSupported()) {
          result = BL_SAMSUNG;
        }
      } catch (Throwable ex) {
        // Don't crash on e.g. NoClassDefFoundError
      }
    } else if (Core.hasClass("mmpp.media.BackLight")) {
      result = BL_BACKLIGHT;
    } else {
     if (Cp1251Text.nullToEmpty(System.getProperty("microedition.profiles")).indexOf("2.") > 0) {
      result = BL_MIDP2;
     }
    }
    return result;
  }


  /**
   * Test if keeping the backlight switched on is supported by the device.
   */

  public static boolean isSupported() {
    return (backlightType != BL_NONE);
  }


  /**
   * Turns the backlight off.
   */

  public static void turnOff() {
    if (instance != null) {
      instance.brightness = 0;
      instance.applyBrightness();
    }
  }


  /**
   * Start the backlight controller; the backlight stays on until timeoutMillis
   * have passed without activity.
   */

  public static void start(int brightness, long timeoutMillis) {
    stop(true);
    if (!usesBrightnessLevels()) {
      brightness = 100; // always has full brightness on devices without brightness levels
    }
    instance = new BacklightController(brightness, timeoutMillis);
  }


  /**
   * Stop the backlight controller and clean up its resources.
   * 
   * @param resetBrightness
   *          if set to true, the backlight is switched off when the
   *          controller is stopped; if set to false, the brightness is
   *          left as it was when stop() was called
   */

  public static void stop(boolean resetBrightness) {
    if (instance == null) {
      return;
    }
    if (resetBrightness) {
      instance.brightness = 0;
      instance.applyBrightness();
    }
    Core.cancelTimer(instance.timer);
    instance.timer = null;
    instance = null;
  }


  /**
   * Apply the brightness value set right now.
   */

  private void applyBrightness() {
    synchronized (this) {
      switch (backlightType) {
        case BL_GAME:
          if (brightness > 0) {
            com.siemens.mp.game.Light.setLightOn();
          } else {
            com.siemens.mp.game.Light.setLightOff();
          }
          break;
        case BL_GRAPHICS:
          if (brightness > 0) {
            com.siemens.mp.lcdui.Graphics.setLightOn();
          } else {
            com.siemens.mp.lcdui.Graphics.setLightOff();
          }
          break;
        case BL_DEVICECONTROL:
          com.nokia.mid.ui.DeviceControl.setLights(0, brightness);
          break;
        case BL_MOTOROLA:
          if (brightness > 0) {
            com.motorola.multimedia.Lighting.backlightOn();
          } else {
            com.motorola.multimedia.Lighting.backlightOff();
          }
          break;
        case BL_MOTOROLA_FUNLIGHT:
          int level = 255*brightness/100;
          com.motorola.funlight.FunLight.getRegion(1).setColor(level + (level << 8) + (level << 16));
          ((com.motorola.funlight.Region)region2).setColor(0);
          ((com.motorola.funlight.Region)region3).setColor(0);
          ((com.motorola.funlight.Region)region4).setColor(0);
          break;
        case BL_SAMSUNG:
          if (brightness > 0) {
            com.samsung.util.LCDLight.on(0xfffffff);
          } else {
            com.samsung.util.LCDLight.off();
          }
          break;
        case BL_BACKLIGHT:
          if (brightness > 0) {
            mmpp.media.BackLight.on(0xfffffff);
          } else {
            mmpp.media.BackLight.off();
          }
          break;
        case BL_MIDP2:
          if (brightness > 0) {
            MainCanvas.display.flashBacklight(0x7fffffff);
          } else {
            MainCanvas.display.flashBacklight(0);
          }
          break;
      }
    }
  }


  /**
   * Signal the backlight controller that there was some kind of user activity,
   * resetting the backlight's inactivity counter.
   * 
   * @param now
   *          if true, the backlight goes off about two seconds later instead
   *          of after the full timeout.
   */

  public static void keepAlive(boolean now) {
    if (instance != null) {
      instance.lastActivityTime = System.currentTimeMillis();
      if (now) {
        instance.lastActivityTime += 2000 - instance.timeoutMillis;
      }
      instance.brightness = instance.defaultLevel;
      instance.applyBrightness();
    }
  }


  /**
   * Whether the requested brightness level is used as is; all other light
   * types always use full brightness.
   */
  public static boolean usesBrightnessLevels() {
    if (backlightType == BL_DEVICECONTROL
        || backlightType == BL_MOTOROLA_FUNLIGHT) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Called by the timer. It sets the brightness to zero once the timeout has
   * passed and reapplies the brightness while the light is on.
   */

  public final void run() {
    int oldBrightness = brightness;
    if (System.currentTimeMillis() - lastActivityTime > timeoutMillis) {
      brightness = 0;
    }
    if (brightness != 0 || (oldBrightness != brightness)) {
      applyBrightness();
    }
  }

}
