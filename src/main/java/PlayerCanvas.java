/*
 * Drives five screens from one Canvas, the mode fixed by the constructor used: an image viewer, a
 * falling-block game, an ARGB colour editor, an audio or video player, and a key-code tester.
 * Boolean mode flags set there steer paint, the key and pointer handlers, and run. The image, game
 * and media paths start a thread on this object whose run finishes an image load, enters the game
 * loop, or creates, realizes and starts a Player and polls it every 250 ms until stop() clears it.
 * Static fields carry state that all players share: playlist position, volume, the background and
 * stopped flags, and the loading flag.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class PlayerCanvas
  extends Canvas
  implements Runnable, CommandListener, PlayerListener
{
  public static int playlistOffset;
  /**
   * Monitor shared by loadImage, which waits on it in 50 ms slices, and the image branch of run,
   * which notifies it once the image size fields are set.
   */
  public static final Object lock = new Object();
  public static String pendingPath;
  /**
   * Set when the user leaves an audio player with the left soft key; while true, new players start
   * without showing their screen and keyPressed ignores keys in media and video mode.
   */
  public static boolean playingInBackground;
  public static String[] playlist;
  /**
   * Zero-based position in playlist; paintPlayer shows it one-based, so index 2 of 10 tracks reads
   * 3/10.
   */
  public static int playlistIndex;
  public static String lastPath;
  /**
   * Set when the user stops playback with -7. Each media constructor clears it, run checks it
   * again before loading, and it blocks auto-advance to the next track.
   */
  public static boolean stopped;
  /**
   * Volume shared by all interactive players, kept at multiples of 20 from 0 to 100 by the key and
   * tap handlers; playerUpdate overwrites it with whatever level the VolumeControl reports.
   */
  public static int volume = 20;
  /**
   * Held by the notification player (TaskQueue.screen) while it sets up; every player's run waits
   * in 100 ms polls while it is true, and stop() or run's cleanup releases it.
   */
  public static volatile boolean loading;
  /**
   * Index of the selected hex digit in the 8-digit ARGB string: 0 and 1 are alpha, 2 and 3 red, 4
   * and 5 green, 6 and 7 blue.
   */
  public int cursor;
  /**
   * Slider index (0 alpha to 3 blue) being dragged, or -1; minusPressed and plusPressed mark a
   * held button the same way, and pointerReleased resets all three.
   */
  public int dragSlider = -1;
  public int minusPressed = -1;
  public int plusPressed = -1;
  public int repeatCount;
  public int keyCode;
  public int gameAction;
  /**
   * Pointer presses counted since the double-tap window opened; the first press schedules the
   * window task, the second closes the viewer or tester.
   */
  public byte tapCount;
  /**
   * When the video overlay was last drawn, or -1 when none is pending; the run loop makes the
   * video visible again once a second has passed.
   */
  public long overlayTime;
  public ActionTask hideTask;
  public ColorField colorField;
  public TetrisGame game;
  public StringBuffer textBuffer;
  public Image image;
  public Player player;
  public VideoControl videoControl;
  public VolumeControl volumeControl;
  /**
   * ARGB components scaled by 100, so each lies in 0..25500; splitColor fills them from color and
   * pointerPressed rebuilds color by dividing each by 100.
   */
  public int[] channels;
  /**
   * Rectangles {x, y, width, height}: entry 0 is the time readout and entries 1 to 5 the volume
   * bars; paintPlayer rewrites them each frame and pointerPressed tests taps against them.
   */
  public final Object[] hitAreas = new Object[6];
  public long startTime;
  /**
   * Per-channel bar rectangles, filled by drawSlider with the minus and plus button rectangles
   * below and hit-tested by pointerPressed.
   */
  public Object[] sliderAreas;
  public String[] titleLines;
  public int lineHeight;
  public long pauseTime;
  public String url;
  public boolean interactive;
  public Object[] minusAreas;
  /**
   * Media time saved at pause; -1 marks no resumable pause, and togglePause restarts the player
   * only when it is non-negative.
   */
  public long mediaTime;
  public String fileName;
  public boolean showing;
  public Object[] plusAreas;
  public int leftCommand;
  public long elapsed;
  public String eventName;
  public boolean done;
  public int middleCommand;
  public String keyLabel;
  public int rightCommand;
  /**
   * Asks the next paint to hide the video and draw the player panel; paint clears it after
   * drawing.
   */
  public boolean redrawOverlay;
  public int viewWidth;
  public boolean muted;
  public int viewHeight;
  public boolean imageLoading;
  public int imageX;
  public boolean paused;
  public int imageY;
  public boolean zoomed;
  public int stepX;
  public boolean showControls;
  public int stepY;
  /**
   * True while switching to full screen waits for the first paint, which then recomputes the
   * layout.
   */
  public boolean needsFullScreen;
  public int imageWidth;
  public boolean initialized;
  public int halfWidth;
  public boolean colorMode;
  public int imageHeight;
  public boolean imageMode;
  public int halfHeight;
  public boolean mediaMode;
  public int lastX;
  public boolean videoMode;
  public int lastY;
  public boolean keyTestMode;
  public int pressX;
  public boolean gameMode;
  public int pressY;
  public boolean dragging;
  public int dragX;
  public boolean withAlpha;
  public int dragY;
  public boolean noKeyYet;
  public int digitWidth;
  public int originalColor;
  public int color;
  
  /**
   * Image viewer; content arrives through loadImage. When delayFullScreen is set or fullScreenMode
   * is 2, the switch to full screen waits until the first paint, which then resizes the layout;
   * otherwise it happens here.
   */
  public PlayerCanvas()
  {
    Core.freeMemory();
    this.imageMode = true;
    this.colorMode = false;
    this.videoMode = false;
    this.mediaMode = false;
    this.keyTestMode = false;
    MainCanvas.instance.showMenu(false, MainCanvas.instance.menu);
    this.needsFullScreen = Core.delayFullScreen || Core.fullScreenMode == 2;
    if (!this.needsFullScreen) {
      setFullScreenMode(true);
    }
    this.leftCommand = 27;
    this.middleCommand = 81;
    this.rightCommand = 4;
    MainCanvas.instance.setCommands(null, this.leftCommand, this.middleCommand, this.rightCommand);
  }
  
  /**
   * Game screen. Only with fresh false and all four sizes zero does it try to restore the game
   * saved under the egg setting; if decoding that yields null, or any size is given, a new state
   * array is built with columns, rows, dieSize and dropDelay at slots 0, 1, 3 and 10. The game
   * gets the view height less the status bar and command bar margins, and the started thread
   * enters run, which hands over to the game loop.
   */
  public PlayerCanvas(int columns, int rows, int dieSize, int dropDelay, boolean fresh)
  {
    this.gameMode = true;
    if (this.game == null)
    {
      this.leftCommand = 62;
      this.middleCommand = 28;
      this.rightCommand = 14;
      updateSize();
      Object[] state;
      if ((fresh) || (columns != 0) || (rows != 0) || (dieSize != 0) || (dropDelay != 0) || ((state = TetrisGame.decodeState(Core.readSetting("egg"))) == null)) {
        state = new Object[] { new Integer(columns), new Integer(rows), null, new Integer(dieSize), null, null, null, null, null, null, new Integer(dropDelay) };
      }
      this.game = new TetrisGame(state, this.viewWidth, this.viewHeight - topMargin() - bottomMargin(), topMargin(), this, this);
      MainCanvas.instance.setCommands(null, this.leftCommand, this.middleCommand, this.rightCommand);
      Core.startThread(this);
      return;
    }
    this.game.requestRepaint();
  }
  
  /**
   * Colour editor for a ColorField. Without alpha the cursor starts at digit 2, the first red
   * digit, and only sliders 1 to 3 are drawn.
   */
  public PlayerCanvas(int color, String title, ColorField field, int width, boolean withAlpha)
  {
    this.originalColor = color;
    this.color = color;
    this.withAlpha = withAlpha;
    if (!this.withAlpha) {
      this.cursor = 2;
    }
    this.colorField = field;
    this.colorMode = true;
    this.imageMode = false;
    this.videoMode = false;
    this.mediaMode = false;
    this.keyTestMode = false;
    this.sliderAreas = new Object[4];
    this.minusAreas = new Object[4];
    this.plusAreas = new Object[4];
    this.channels = new int[4];
    splitColor();
    this.lineHeight = Core.fontHeight(0, 0);
    this.digitWidth = 0;
    // digitWidth becomes the widest of the 16 hex digits plus 2 px, so every digit gets an equal
    // cell whatever the font.
    for (int digit = 0; digit < 16; digit++) {
      this.digitWidth = Core.max(Core.charWidth(0, "0123456789ABCDEF".charAt(digit), 0), this.digitWidth);
    }
    this.digitWidth = (2 + this.digitWidth);
    // Title lines wrap to the given width less 6 px.
    this.titleLines = Cp1251Text.splitLines(0, title, width - 6);
  }
  
  public PlayerCanvas(String url, boolean interactive)
  {
    this.done = false;
    if ((url == null) || (url.length() < 4)) {
      return;
    }
    this.url = url;
    // The part after the last slash is both the displayed name and what run's extension checks
    // read.
    this.fileName = url.substring(url.lastIndexOf('/') + 1);
    this.mediaMode = true;
    this.videoMode = MediaFiles.isVideo(this.fileName);
    this.colorMode = false;
    this.imageMode = false;
    this.keyTestMode = false;
    this.player = null;
    this.showing = interactive;
    this.interactive = interactive;
    // While another player runs in the background, the new one starts without showing its screen.
    if (playingInBackground) {
      this.showing = false;
    }
    this.leftCommand = 61;
    this.middleCommand = 62;
    this.rightCommand = 3;
    if (interactive)
    {
      updateSize();
      MainCanvas.instance.setCommands(null, this.leftCommand, this.middleCommand, this.rightCommand);
    }
    stopped = false;
    // Six {x, y, w, h} slots are allocated now so paintPlayer can fill them in place.
    for (int area = 0; area < 6; area++) {
      this.hitAreas[area] = new int[4];
    }
    this.textBuffer = new StringBuffer();
    Core.startThread(this);
  }
  
  /**
   * Key tester: paint lists the code, label, game action and event of the last key, which
   * recordKey stores.
   */
  public PlayerCanvas(boolean keyTest)
  {
    this.noKeyYet = true;
    this.keyTestMode = true;
    this.eventName = "";
    this.keyLabel = "";
    this.keyCode = 0;
    this.gameAction = 0;
    this.videoMode = false;
    this.mediaMode = false;
    this.colorMode = false;
    this.imageMode = false;
  }
  
  /**
   * Margin below the game area: 3 px in compact layout, otherwise the command bar height.
   */
  private static int bottomMargin()
  {
    return Core.compactLayout ? 3 : MainCanvas.commandBarHeight;
  }
  
  /**
   * Channels 1 to 3 draw in their pure red, green and blue; channel 0 (alpha) and any other index
   * use palette entry 46.
   */
  private static int channelColor(int channel)
  {
    if (channel == 1) {
      return 16711680;
    }
    if (channel == 2) {
      return 65280;
    }
    if (channel == 3) {
      return 255;
    }
    return ImageUtils.palette[46];
  }
  
  /**
   * Draws one channel row: a minus button, a bar and a plus button, storing each rectangle for
   * pointerPressed, and returns the y of the next row, 1.5 line heights lower. A button held with
   * the pointer gets an outline in palette 47.
   */
  private int drawSlider(Graphics g, int index, int x, int y, int width, int size, int margin)
  {
    int barX = x + size + margin * 2;
    int barWidth = width - margin * 4 - size * 2;
    if (this.minusPressed == index)
    {
      g.setColor(ImageUtils.palette[47]);
      g.drawRect(x, y, size, size);
    }
    g.setColor(channelColor(index));
    drawArrow(g, x + (size >> 2), y, size, -1);
    this.minusAreas[index] = new int[] { x, y, size, size };
    if (this.plusPressed == index)
    {
      g.setColor(ImageUtils.palette[47]);
      g.drawRect(margin + (barX + barWidth), y, size, size);
    }
    g.setColor(channelColor(index));
    drawArrow(g, barX + barWidth + margin * 2 + (size >> 2) + (size >> 1), y, size, 1);
    this.plusAreas[index] = new int[] { margin + (barX + barWidth), y, size, size };
    // Fill width follows the ×100 channel value: 25500/255 = 100, times (barWidth - 1) / 100 gives
    // a full bar; a component of 128 gives 12800/255 = 50 in integer division, about half the bar.
    g.fillRect(barX + 1, y, this.channels[index] / 255 * (barWidth - 1) / 100, size);
    g.setColor(ImageUtils.palette[46]);
    g.drawRect(barX, y, barWidth, size);
    g.setColor(ImageUtils.palette[47]);
    g.drawLine(barX + 1, y + size + 1, barX + barWidth + 1, y + size + 1);
    g.drawLine(barX + barWidth + 1, y + size + 1, barX + barWidth + 1, y + 1);
    this.sliderAreas[index] = new int[] { barX, y, barWidth, size };
    return y + this.lineHeight + (this.lineHeight >> 1);
  }
  
  /**
   * Builds a triangle from vertical bars whose height grows by 2 per step, centred on y + size/2,
   * each bar one step further from x; direction -1 moves them rightwards so the tip sits on the
   * left, direction 1 puts the tip on the right. Size 8 gives three bars.
   */
  private static void drawArrow(Graphics g, int x, int y, int size, int direction)
  {
    for (int step = 1; step < size / 2; step++) {
      g.drawRect(x - step * direction, 1 + (y + (size >> 1) - step), 1, -1 + (step << 1));
    }
  }
  
  /**
   * Three nested rectangles, a palette 46 border, a palette 47 frame and the colour inset by 3 px,
   * with the colour's hex text centred in a contrasting colour; digits picks 6 or 8 hex digits.
   */
  private static void drawColorBox(Graphics g, int color, int x, int y, int width, int height, int digits)
  {
    g.setColor(ImageUtils.palette[46]);
    g.fillRect(x, y, width, height);
    g.setColor(ImageUtils.palette[47]);
    g.fillRect(x + 1, y + 1, width - 2, height - 2);
    g.setColor(color);
    g.fillRect(x + 3, y + 3, width - 6, height - 6);
    g.setColor(Core.contrastColor(color));
    String hex = Core.toHex(color, digits);
    int textWidth = Core.stringWidth(0, hex, 0);
    // The HCENTER anchor is x + |width - textWidth|/2 + textWidth/2, which is the box centre
    // whenever the text is narrower than the box.
    ImageUtils.drawText(g, 0, hex, x + (Core.abs(width - textWidth) >> 1) + (textWidth >> 1), y + ((height >> 1) - (Core.fontHeight(0, 0) >> 1)), Graphics.TOP | Graphics.HCENTER, 0);
  }
  
  public static void playSound(boolean success)
  {
    if (TaskQueue.screen != null) {
      TaskQueue.screen.stop();
    }
    try
    {
      switch (TaskQueue.soundType)
      {
      case 1: 
        String tone = success ? TaskQueue.successTone : TaskQueue.failureTone;
        int comma = tone.indexOf(',');
        // The tone string reads note,duration; a part that fails to parse falls back to 90 or 500,
        // and a string without a comma makes substring throw, so nothing plays.
        Manager.playTone(Cp1251Text.parseIntOrDefault(tone.substring(0, comma), 90), Cp1251Text.parseIntOrDefault(tone.substring(comma + 1), 500), TaskQueue.soundVolume);
        return;
      case 2: 
        String sequence = success ? TaskQueue.successSequence : TaskQueue.failureSequence;
        // The new player is kept in TaskQueue.screen, which lets the next call stop it and lets
        // run recognise it as the owner of the loading flag.
        TaskQueue.screen = new PlayerCanvas(Cp1251Text.concat2("seq://", sequence), false);
        return;
      case 4: 
        String path = success ? TaskQueue.successSoundPath : TaskQueue.failureSoundPath;
        if (!path.startsWith("file:///")) {
          path = Cp1251Text.concat2("file:///", path);
        }
        TaskQueue.screen = new PlayerCanvas(path, false);
        return;
      default: 
        return;
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Keeps, in input order, the names MediaFiles accepts as audio (audio true) or as video (audio
   * false); no match gives an empty array.
   */
  public static String[] filterFiles(String[] names, boolean audio)
  {
    Vector matches = new Vector(names.length);
    for (int index = 0; index < names.length; index++) {
      if (((audio) && (MediaFiles.isAudio(names[index]))) || ((!audio) && (MediaFiles.isVideo(names[index])))) {
        matches.addElement(names[index]);
      }
    }
    String[] result = new String[matches.size()];
    matches.copyInto(result);
    return result;
  }
  
  private static int topMargin()
  {
    return Core.showStatusBar() ? MainCanvas.statusBarHeight() : 0;
  }
  
  /**
   * Moves the image centre by delta and clamps it so the image edge never leaves the view:
   * rightward scrolling stops when the left edge reaches 0 (imageX = halfWidth), leftward when the
   * right edge reaches viewWidth. With a 240 px view and a 400 px image, imageX stays within
   * 40..200.
   */
  private void scrollX(int delta)
  {
    this.imageX += delta;
    if (delta > 0)
    {
      if (this.imageX - this.halfWidth > 0) {
        this.imageX = this.halfWidth;
      }
    }
    else if (this.imageX + this.halfWidth < this.viewWidth)
    {
      this.imageX = (this.viewWidth - this.halfWidth);
      return;
    }
  }
  
  private void clearBackground(Graphics g)
  {
    g.setColor(Core.darkTheme ? ImageUtils.palette[109] : 15658734);
    g.fillRect(0, 0, this.viewWidth, this.viewHeight);
  }
  
  // grows the step once the button has been held for a while
  private int step()
  {
    // From the tenth call on repeatCount stays above 8 and each call returns 1600, sixteen units
    // in the ×100 channel scale, which is one step of the high hex digit; 100 is one unit of the
    // low digit.
    if (this.repeatCount > 8) {
      return 1600;
    }
    this.repeatCount += 1;
    return 100;
  }
  
  /**
   * Queues a 1.5 s timer task with action 54 aimed at this canvas; cancelHide voids it when a key
   * or tap arrives first.
   */
  private void scheduleHide()
  {
    this.hideTask = new ActionTask(54);
    this.hideTask.target = this;
    this.hideTask.cancelled = false;
    MainCanvas.instance.timer.schedule(this.hideTask, 1500L);
  }
  
  /**
   * Vertical counterpart of scrollX, clamping against halfHeight and viewHeight in the same way.
   */
  private void scrollY(int delta)
  {
    this.imageY += delta;
    if (delta > 0)
    {
      if (this.imageY - this.halfHeight > 0) {
        this.imageY = this.halfHeight;
      }
    }
    else if (this.imageY + this.halfHeight < this.viewHeight)
    {
      this.imageY = (this.viewHeight - this.halfHeight);
      return;
    }
  }
  
  /**
   * Flags the task cancelled and clears its target as well as cancelling it through Core; hideTask
   * is null afterwards.
   */
  private void cancelHide()
  {
    if (this.hideTask != null)
    {
      this.hideTask.cancelled = true;
      this.hideTask.target = null;
    }
    Core.cancelTask(this.hideTask);
    this.hideTask = null;
  }
  
  /**
   * Viewer keys: -7 closes the viewer, -6 toggles between fit-to-screen and the image as loaded,
   * FIRE recentres, arrows scroll an image larger than the view, LEFT and RIGHT on an image that
   * fits the width switch to the neighbouring image, and * toggles the controls.
   */
  private void imageKey(int key)
  {
    switch (MainCanvas.instance.mapKey(key))
    {
    case -7: 
      MediaFiles.closeViewer();
      this.image = null;
      Core.show(MainCanvas.instance);
      break;
    case -6: 
      updateSize();
      if (!this.zoomed)
      {
        try
        {
          long height = this.image.getHeight();
          long width = this.image.getWidth();
          long newHeight;
          long newWidth;
          if (height > width)
          {
            newHeight = getHeight();
            // Ratios are ×1000 fixed point. A 300×600 portrait on a 240×320 screen: height 320,
            // ratio 600000/300 = 2000, width 320000/2000 = 160, which fits.
            newWidth = newHeight * 1000L / (height * 1000L / width);
            if (newWidth > getWidth())
            {
              newWidth = getWidth();
              newHeight = newWidth * 1000L / (width * 1000L / height);
            }
          }
          else
          {
            newWidth = getWidth();
            // A 400×300 landscape on 240×320: width 240, ratio 400000/300 = 1333, height
            // 240000/1333 = 180; only if that exceeded the screen height would the fit be redone
            // from the height.
            newHeight = newWidth * 1000L / (width * 1000L / height);
            if (newHeight > getHeight())
            {
              newHeight = getHeight();
              newWidth = newHeight * 1000L / (height * 1000L / width);
            }
          }
          this.image = ImageUtils.scaleImage(this.image, (int)newWidth, (int)newHeight, true, false);
          this.zoomed = true;
          updateImageSize();
        }
        catch (Throwable e)
        {
          // A failed scale, for example for lack of memory, leaves the current image and zoomed as
          // they were.
          Core.freeMemory();
        }
      }
      else
      {
        this.zoomed = false;
        // Unzooming reloads the file from url rather than keeping the unscaled image in memory.
        loadImage(this.url);
      }
      break;
    case -5: 
    case Canvas.FIRE: 
      this.imageX = (this.viewWidth >> 1);
      this.imageY = (this.viewHeight >> 1);
      break;
    case Canvas.UP: 
      if (this.viewHeight < this.imageHeight) {
        scrollY(this.stepY);
      }
      break;
    case Canvas.LEFT: 
      if (this.viewWidth < this.imageWidth)
      {
        scrollX(this.stepX);
        break;
      }
      // Returns before the final repaint, leaving the browser to switch images.
      Core.browser().previousImage();
      return;
    case Canvas.RIGHT: 
      if (this.viewWidth < this.imageWidth)
      {
        scrollX(-this.stepX);
        break;
      }
      Core.browser().nextImage();
      return;
    case Canvas.DOWN: 
      if (this.viewHeight < this.imageHeight) {
        scrollY(-this.stepY);
      }
      break;
    case Canvas.KEY_STAR: 
      this.showControls = (!this.showControls);
      repaint();
      break;
    }
    repaint();
  }
  
  private boolean togglePause()
  {
    // Pausing only happens from STARTED. The media time and wall-clock elapsed time are kept
    // so that resuming can continue the displayed timer.
    if ((!this.paused) && (this.player != null) && (this.player.getState() == Player.STARTED))
    {
      this.mediaTime = this.player.getMediaTime();
      try
      {
        this.player.stop();
        this.pauseTime = System.currentTimeMillis();
        this.elapsed = (this.pauseTime - this.startTime);
      }
      catch (Throwable e)
      {
        this.mediaTime = -1L;
        return false;
      }
      this.paused = true;
    }
    else if ((this.paused) && (this.player != null) && (this.player.getState() == Player.PREFETCHED) && (this.mediaTime >= 0L))
    {
      this.paused = false;
      try
      {
        // Shifting startTime back by the played time keeps the clock continuous: 30 s played, then
        // a pause of any length, resumes with startTime = now - 30000, so the display shows 30 s
        // again.
        this.startTime = (System.currentTimeMillis() - this.elapsed);
        this.player.start();
      }
      catch (Throwable e)
      {
        this.mediaTime = -1L;
        return false;
      }
      this.mediaTime = -1L;
    }
    if (this.videoMode) {
      showOverlay();
    }
    return true;
  }
  
  /**
   * Caches the image size and half-size that scroll clamping uses; does nothing while image is
   * null.
   */
  private void updateImageSize()
  {
    if (this.image != null)
    {
      this.imageWidth = this.image.getWidth();
      this.halfWidth = (this.imageWidth >> 1);
      this.imageHeight = this.image.getHeight();
      this.halfHeight = (this.imageHeight >> 1);
    }
  }
  
  /**
   * Stores the raw code, the game action (or the code itself when there is none) and MainCanvas's
   * label for the key-test display.
   */
  private void recordKey(int key)
  {
    this.noKeyYet = false;
    this.keyCode = key;
    this.gameAction = getGameAction(key);
    this.keyLabel = MainCanvas.instance.keyLabel(key);
  }
  
  /**
   * Hides the video surface and asks paint to draw the player panel; paint stamps overlayTime and
   * the run loop shows the video again a second later.
   */
  private void showOverlay()
  {
    this.showing = true;
    this.redrawOverlay = true;
    if (this.videoControl != null) {
      this.videoControl.setVisible(false);
    }
    this.showControls = true;
  }
  
  /**
   * For 0x80FF0000 the channels become 12800, 25500, 0 and 0; the unsigned shift keeps alpha
   * non-negative.
   */
  private void splitColor()
  {
    this.channels[0] = (100 * (this.color >>> 24));
    this.channels[1] = (100 * (0xFF & this.color >> 16));
    this.channels[2] = (100 * (0xFF & this.color >> 8));
    this.channels[3] = (100 * (0xFF & this.color));
  }
  
  /**
   * Rewrites the field's link query to keep its n parameter and set c to the colour as a signed
   * decimal, for example n=5&c=-16777216 for opaque black.
   */
  private void updateLink()
  {
    if (this.colorField.link != null) {
      this.colorField.link.query = Cp1251Text.concat4("n=", Core.findParam(this.colorField.link.query, "n"), "&c=", Integer.toString(this.color));
    }
  }
  
  /**
   * Media screens take MainCanvas's screen size, others the canvas size; scroll steps are a sixth
   * of the view (40 px on a 240 px width) and the image is recentred.
   */
  private void updateSize()
  {
    this.viewWidth = (this.mediaMode ? MainCanvas.screenWidth : getWidth());
    this.viewHeight = (this.mediaMode ? MainCanvas.screenHeight : getHeight());
    this.stepX = (this.viewWidth / 6);
    this.stepY = (this.viewHeight / 6);
    this.imageX = (this.viewWidth >> 1);
    this.imageY = (this.viewHeight >> 1);
  }
  
  /**
   * Shows a placeholder icon, starts this canvas's thread, whose image branch sets the size fields
   * and notifies lock, and blocks the caller in 50 ms waits while imageLoading is set. Then it
   * loads url for real; if that yields null, a one-line image holding text 549 is built instead.
   * Controls are shown and their hide timer armed.
   */
  public final Image loadImage(String url)
  {
    this.url = url;
    this.image = MainCanvas.icons[58];
    Core.startThread(this);
    do
    {
      try
      {
        synchronized (lock)
        {
          lock.wait(50L);
        }
      }
      catch (Exception e) {}
    } while (this.imageLoading);
    this.image = ImageUtils.loadImageWithFallback(url, null);
    if (this.image == null)
    {
      String message = Core.getText(549);
      this.image = Image.createImage(Core.stringWidth(0, message, 0), Core.fontHeight(0, 0));
      Graphics g = this.image.getGraphics();
      g.setColor(Core.darkTheme ? ImageUtils.palette[109] : ImageUtils.palette[73]);
      g.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
      g.setColor(Core.darkTheme ? ImageUtils.palette[110] : 0);
      ImageUtils.drawText(g, 0, message, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
    }
    this.showControls = true;
    updateImageSize();
    repaint();
    scheduleHide();
    return this.image;
  }
  
  /**
   * Hides the image or video controls if shown; in other modes it does nothing.
   */
  public final void hideControls()
  {
    if (((this.imageMode) || (this.videoMode)) && (this.showControls))
    {
      this.showControls = false;
      repaint();
    }
  }
  
  /**
   * Keyboard editing: UP and DOWN change the hex digit under the cursor, LEFT and RIGHT move the
   * cursor. Every key, even one that changes nothing, updates the link and refreshes the screen.
   */
  public final void colorKey(int key)
  {
    if ((key != Canvas.LEFT) && (key != Canvas.RIGHT))
    {
      if ((key == Canvas.UP) || (key == Canvas.DOWN))
      {
        // one hex digit at the cursor position
        int unit = 0x10000000 >> (this.cursor << 2);
        // Adding unit to the whole colour and masking keeps only that digit, so carries are
        // dropped and the digit wraps: at cursor 3 on 0xFF12AB34, UP adds 0x00010000 and the 2
        // becomes 3; UP on F gives 0.
        int mask = 0xF0000000 >>> (this.cursor << 2);
        int alpha = this.color >>> 24;
        int kept = this.color & ~mask;
        int old = this.color;
        if (key != Canvas.UP) {
          unit = -unit;
        }
        this.color = (kept | mask & unit + old);
        if (this.cursor > 1) {
          // For colour digits the alpha byte is written back from the value read before the edit.
          this.color = (0xFFFFFF & this.color | alpha << 24);
        }
      }
    }
    else
    {
      // LEFT and RIGHT move the cursor one hex digit left or right, wrapping modulo 8. Without
      // alpha, positions 0 and 1 (the alpha digits) are never kept; landing on one wraps the
      // cursor on to 7 going left, or to 2 going right.
      this.cursor = ((8 + (this.cursor + (key == Canvas.LEFT ? -1 : 1))) % 8);
      if ((!this.withAlpha) && (this.cursor < 2)) {
        this.cursor = key == Canvas.LEFT ? 7 : 2;
      }
    }
    updateLink();
    MainCanvas.refresh();
  }
  
  /**
   * Lays out the editor inside colorField's rectangle: the title, the original and current colour
   * side by side, one slider row per channel, then the row of hex digits. Each row's y comes from
   * the value the previous drawSlider call returned.
   */
  public final void paintColorEditor(Graphics g)
  {
    int boxHeight = 3 * this.lineHeight;
    int boxWidth = -8 + this.colorField.width / 2;
    int textLeft = 2 + this.colorField.x;
    int y = 2 + this.colorField.y;
    g.setColor(ImageUtils.palette[46]);
    int textX;
    if (this.titleLines.length == 1) {
      textX = -2 + (textLeft + (this.colorField.width >> 1) - (Core.stringWidth(0, this.titleLines[0], 0) >> 1));
    } else {
      textX = textLeft;
    }
    for (int line = 0; line < this.titleLines.length; line++)
    {
      ImageUtils.drawText(g, 0, this.titleLines[line], textX + 2, y, Graphics.TOP | Graphics.LEFT, 0);
      y += this.lineHeight;
    }
    int left = 2 + this.colorField.x;
    int boxY = y + (this.lineHeight >> 1);
    int oldBoxX = left + 2;
    int newBoxX = -6 + (left + this.colorField.width) - boxWidth;
    int digits = this.withAlpha ? 8 : 6;
    drawColorBox(g, this.originalColor, oldBoxX, boxY, boxWidth, boxHeight, digits);
    drawColorBox(g, this.color, newBoxX, boxY, boxWidth, boxHeight, digits);
    int rowY = boxY + boxHeight + this.lineHeight;
    // splitColor runs before the sliders so they show the colour after any key edit.
    splitColor();
    int sliderX = left + 2;
    int right = newBoxX + boxWidth;
    int buttonSize = -2 + this.lineHeight;
    int sliderWidth = right - sliderX;
    int margin = sliderX - this.colorField.x;
    if (this.withAlpha) {
      rowY = drawSlider(g, 0, sliderX, rowY, sliderWidth, buttonSize, margin);
    }
    // The nested calls draw red, green and blue in that order, each at the y the row above
    // returned.
    int bottom = drawSlider(g, 3, sliderX, drawSlider(g, 2, sliderX, drawSlider(g, 1, sliderX, rowY, sliderWidth, buttonSize, margin), sliderWidth, buttonSize, margin), sliderWidth, buttonSize, margin);
    String hex = Core.toHex(this.color, 8);
    int total = this.colorField.x + this.colorField.width;
    // The shift binds after the subtraction, so digitStart is half of (right edge - count ×
    // digitWidth).
    int digitStart = total - (this.withAlpha ? 6 : 8) * this.digitWidth >> 1;
    for (int index = hex.length() - 1; index >= (this.withAlpha ? 0 : 2); index--)
    {
      // Digits pair up by channel: index 0-1 alpha, 2-3 red, 4-5 green, 6-7 blue; without alpha
      // the loop stops at index 2.
      int digitColor = channelColor(index >> 1);
      g.setColor(digitColor);
      ImageUtils.drawText(g, 0, hex.substring(index, index + 1), digitStart + index * this.digitWidth, bottom + 4, Graphics.TOP | Graphics.LEFT, 0);
      if (index == this.cursor)
      {
        g.setColor(digitColor);
        g.fillRect(digitStart + index * this.digitWidth, bottom + 1, -2 + this.digitWidth, 2);
        g.fillRect(digitStart + index * this.digitWidth, bottom + this.lineHeight + (this.lineHeight >> 1), -2 + this.digitWidth, 2);
      }
    }
  }
  
  /**
   * Draws the player panel, with file name, separator, time readout, five volume bars and playlist
   * counter, and records the time and bar rectangles in hitAreas for pointerPressed. fullScreen
   * decides whether the command bar height is taken off before the top is found.
   */
  public final void paintPlayer(Graphics g, boolean fullScreen)
  {
    Core.paintBackground(g, fullScreen);
    int fontHeight = Core.fontHeight(0, 0);
    // Subtraction binds before >>, so the panel starts a quarter of the way down the height left
    // after the command bars.
    int top = MainCanvas.screenHeight - (fullScreen ? 0 : MainCanvas.commandBarHeight) - (this.videoMode ? MainCanvas.commandBarHeight : 0) >> 2;
    int panelWidth = -10 + MainCanvas.screenWidth;
    int panelHeight = fontHeight << 3;
    ImageUtils.drawRoundedBox(g, 4, top - 1, panelWidth + 2, panelHeight + 2, ImageUtils.palette[46], true);
    ImageUtils.fillRectDefault(g, 5, top, panelWidth, panelHeight, true);
    int y = top + (fontHeight >> 1);
    g.setColor(ImageUtils.palette[46]);
    ImageUtils.drawText(g, 0, Cp1251Text.truncateWithSuffix(0, this.fileName, -14 + MainCanvas.screenWidth, null, 0), MainCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER, 0);
    y += fontHeight + (fontHeight >> 1);
    g.setColor(ImageUtils.palette[96]);
    g.drawLine(7, y, panelWidth + 2, y);
    y += (fontHeight >> 1);
    String time;
    int colorIndex;
    // With Core.playerStateQuirk set, a CLOSED state counts as still playing unless paused. The
    // run loop and keyPressed test the same condition.
    if ((this.player != null) && ((this.player.getState() == Player.STARTED) || ((!this.paused) && (this.player.getState() == Player.CLOSED) && (Core.playerStateQuirk))))
    {
      // While playing the clock is wall time since startTime, not the player's media time.
      time = Cp1251Text.formatElapsed(System.currentTimeMillis() - this.startTime, true);
      colorIndex = 46;
    }
    else if ((this.player != null) && (this.player.getState() == Player.PREFETCHED) && (this.paused))
    {
      // A paused player shows "|| " and the time frozen at pauseTime.
      time = Cp1251Text.concat2("|| ", Cp1251Text.formatElapsed(this.pauseTime - this.startTime, true));
      colorIndex = 47;
    }
    else
    {
      time = "--.--.--";
      colorIndex = 47;
    }
    int timeWidth = Core.stringWidth(1, time, 0);
    g.setColor(ImageUtils.palette[colorIndex]);
    int timeY = y + fontHeight;
    ImageUtils.drawText(g, 1, time, MainCanvas.screenWidth >> 1, timeY, Graphics.TOP | Graphics.HCENTER, 0);
    // hitAreas[0] is the time readout; a tap on it acts like FIRE and toggles pause.
    int[] timeArea = (int[])this.hitAreas[0];
    timeArea[0] = ((MainCanvas.screenWidth >> 1) - (timeWidth >> 1));
    timeArea[1] = timeY;
    timeArea[2] = timeWidth;
    timeArea[3] = Core.fontHeight(1, 0);
    int barBottom = timeY + (fontHeight << 2);
    int barWidth = panelWidth >> 3;
    // Fill height is one font height per 20 volume: volume 60 fills three font heights up from
    // barBottom, volume 0 fills nothing.
    ImageUtils.drawGradient(g, null, 11, 1 + (barBottom - fontHeight * (volume / 20)), barWidth, fontHeight * (volume / 20), ImageUtils.palette[16], ImageUtils.palette[17], 0);
    g.setColor(ImageUtils.palette[96]);
    for (int level = 1; level < 6; level++)
    {
      // Bar level i is i font heights tall and bottom-aligned, so the five bars form a staircase
      // for volumes 20 to 100.
      g.drawRect(10, barBottom - level * fontHeight, barWidth, level * fontHeight);
      int[] levelArea = (int[])this.hitAreas[level];
      levelArea[0] = 10;
      levelArea[1] = (barBottom - level * fontHeight);
      levelArea[2] = barWidth;
      levelArea[3] = (level * fontHeight);
    }
    if (playlist != null)
    {
      this.textBuffer.setLength(0);
      String counter = this.textBuffer.append(1 + playlistIndex).append('/').append(playlist.length).toString();
      int counterWidth = Core.charsWidth(1, counter.toCharArray(), 0);
      // Right-aligned 10 px from the screen edge, but never left of x = 25.
      ImageUtils.drawText(g, 0, counter, Core.max(-10 + MainCanvas.screenWidth - counterWidth, 25), barBottom - fontHeight, Graphics.TOP | Graphics.LEFT, 0);
      this.textBuffer.setLength(0);
    }
    if ((this.videoMode) && (this.showControls)) {
      MainCanvas.instance.paintCommands(g, -1, -1, this.rightCommand);
    }
  }
  
  public final boolean isImageMode()
  {
    return this.imageMode;
  }
  
  /**
   * Steps the player down from STARTED through PREFETCHED to CLOSED, re-reading the state after
   * each call so one pass can walk all the way; with the quirk flag a CLOSED player gets stop,
   * deallocate and close again. Exceptions are swallowed and the fields are reset in every case;
   * player becoming null is what ends the run loop.
   */
  public final void stop()
  {
    synchronized (this)
    {
      try
      {
        if (this.player != null)
        {
          if (this.player.getState() == Player.STARTED) {
            this.player.stop();
          }
          if (this.player.getState() == Player.PREFETCHED) {
            this.player.deallocate();
          }
          if ((this.player.getState() == Player.REALIZED) || (this.player.getState() == Player.UNREALIZED)) {
            this.player.close();
          }
          if ((this.player.getState() == Player.CLOSED) && (Core.playerStateQuirk))
          {
            this.player.stop();
            this.player.deallocate();
            this.player.close();
          }
        }
      }
      catch (Exception e) {}
      // Only the notification player, TaskQueue.screen, owns the loading flag.
      if (this == TaskQueue.screen) {
        loading = false;
      }
      this.player = null;
      this.showing = false;
      MainCanvas.playerActive = false;
      this.mediaTime = -1L;
      this.paused = false;
    }
  }
  
  public final boolean isPaused()
  {
    return this.paused;
  }
  
  /**
   * True while the pointer holds a minus or plus button in the colour editor.
   */
  public final boolean isButtonPressed()
  {
    return (this.minusPressed != -1) || (this.plusPressed != -1);
  }
  
  /**
   * The video Form's Back command lands here; in video mode it acts as soft key -6, which stops
   * playback.
   */
  @Override
  public final void commandAction(Command command, Displayable displayable)
  {
    if (this.videoMode) {
      keyPressed(-6);
    }
  }
  
  /**
   * Returns the game action for key, or the key code itself when the platform has none or rejects
   * the code, so callers test one value in either case.
   */
  @Override
  public final int getGameAction(int key)
  {
    int action;
    try
    {
      action = super.getGameAction(key);
    }
    catch (IllegalArgumentException e)
    {
      action = 0;
    }
    if (action != 0) {
      key = action;
    }
    return key;
  }
  
  /**
   * Codes the platform rejects are labelled <unknown> instead of throwing.
   */
  @Override
  public final String getKeyName(int key)
  {
    try
    {
      return super.getKeyName(key);
    }
    catch (IllegalArgumentException e)
    {
      return "<unknown>";
    }
  }
  
  /**
   * Pauses the game whenever the canvas leaves the screen.
   */
  protected final void hideNotify()
  {
    if (this.game != null) {
      this.game.pause();
    }
  }
  
  /**
   * Dispatches a press by mode; soft keys arrive from MainCanvas.mapKey as -6 (left) and -7
   * (right). In media or video mode every key is ignored while playingInBackground is set.
   */
  public final void keyPressed(int key)
  {
    Core.setIdle(false);
    cancelHide();
    if (((!this.mediaMode) && (!this.videoMode)) || (!playingInBackground))
    {
      int mapped = MainCanvas.instance.mapKey(key);
      int action = MainCanvas.instance.toAction(mapped);
      MainCanvas.instance.lastKeyTime = -1L;
      if (this.gameMode)
      {
        if (this.game != null)
        {
          if (mapped == -6)
          {
            // -6 resumes a paused game or pauses a running one, swapping the soft-key labels to
            // match a paused or finished game.
            if (this.game.paused)
            {
              this.game.togglePause();
              this.leftCommand = 62;
            }
            else
            {
              this.game.pause();
              if (this.game.gameOver)
              {
                this.leftCommand = 91;
                this.rightCommand = 61;
              }
              else
              {
                this.leftCommand = 62;
                this.rightCommand = 14;
              }
            }
            this.game.requestRepaint();
            return;
          }
          if (mapped != -7)
          {
            this.game.setAction(mapped);
            return;
          }
          // Leaving a running game saves it under the egg setting for the game constructor to
          // restore; leaving a finished game drops it and deletes the setting.
          if (!this.game.gameOver)
          {
            Core.saveSetting(-1, this.game.serialize(), "egg", true);
          }
          else
          {
            this.game.gameOver = true;
            this.game.paused = true;
            this.game = null;
            MainCanvas.currentGame = null;
            Core.deleteSetting("egg");
          }
          if (MainCanvas.canReturn())
          {
            Core.show(MainCanvas.instance);
            MainCanvas.instance.repaint();
          }
        }
      }
      else if (this.imageMode)
      {
        imageKey(mapped);
      }
      else if (((!this.mediaMode) && (!this.videoMode)) || ((this.player == null) && (action != -6) && (action != -7)))
      {
        if (this.keyTestMode)
        {
          if (key == Canvas.KEY_NUM0)
          {
            Core.show(MainCanvas.instance);
          }
          else
          {
            this.eventName = "pressed";
            recordKey(key);
            repaint();
          }
        }
      }
      else
      {
        // Keys act on the player only while it is running, paused, or CLOSED under the quirk flag.
        if ((this.player != null) && ((this.player.getState() == Player.STARTED) || ((this.player.getState() == Player.PREFETCHED) && (this.paused)) || ((this.player.getState() == Player.CLOSED) && (Core.playerStateQuirk))))
        {
          if ((action == Canvas.UP) && (this.volumeControl != null))
          {
            this.muted = false;
            this.volumeControl.setMute(false);
            // Volume moves in steps of 20 within 0..100: UP only from 80 or below, DOWN only from
            // 20 or above.
            if (volume <= 80)
            {
              volume += 20;
              this.volumeControl.setLevel(volume);
            }
            if (this.videoMode) {
              showOverlay();
            }
          }
          else if ((action == Canvas.DOWN) && (this.volumeControl != null))
          {
            this.muted = false;
            this.volumeControl.setMute(false);
            if (volume >= 20)
            {
              volume -= 20;
              this.volumeControl.setLevel(volume);
            }
            if (this.videoMode) {
              showOverlay();
            }
          }
          else if ((action != Canvas.FIRE) && (action != -5))
          {
            if (action == Canvas.LEFT) {
              Core.browser().previousTrack();
            } else if (action == Canvas.RIGHT) {
              Core.browser().nextTrack();
            }
          }
          else
          {
            togglePause();
            // The middle command shows resume while paused and pause while playing.
            this.middleCommand = (this.paused ? 91 : 62);
          }
          MainCanvas.refresh();
        }
        if ((action == -6) || (action == -7))
        {
          // For audio, -6 leaves playback running behind the main canvas and sets
          // playingInBackground, while -7 stops it and drops the playlist; video stops on either
          // soft key.
          if (!this.videoMode)
          {
            MainCanvas.playerActive = false;
            if (MainCanvas.canReturn())
            {
              Core.show(MainCanvas.instance);
              MainCanvas.instance.repaint();
            }
            if (action == -7)
            {
              stopped = true;
              playlist = null;
              stop();
            }
            MainCanvas.instance.resetMenu();
            this.showing = false;
            playingInBackground = (action == -6);
            Core.freeMemory();
            return;
          }
          stopped = true;
          playlist = null;
          stop();
          if (MainCanvas.canReturn())
          {
            Core.show(MainCanvas.instance);
            MainCanvas.instance.repaint();
          }
        }
      }
    }
  }
  
  /**
   * Outside key-test mode, key codes 112 and 113 act as the left soft key when Core.qwertySoftKeys
   * is set and the device has pointer events.
   */
  public final void keyReleased(int key)
  {
    Core.setIdle(false);
    if (this.keyTestMode)
    {
      this.eventName = "released";
      recordKey(key);
      repaint();
    }
    else
    {
      MainCanvas.instance.lastKeyTime = -1L;
      if ((Core.qwertySoftKeys) && (hasPointerEvents()) && ((key == 112) || (key == 113))) {
        keyPressed(-6);
      }
    }
  }
  
  /**
   * Held keys in the game repeat as presses; soft keys are excluded so holding one does not toggle
   * pause or leave repeatedly.
   */
  public final void keyRepeated(int key)
  {
    Core.setIdle(false);
    if (this.keyTestMode)
    {
      this.eventName = "repeated";
      recordKey(key);
      repaint();
    }
    else if (this.gameMode)
    {
      int mapped = MainCanvas.instance.mapKey(key);
      if ((mapped != -6) && (mapped != -7)) {
        keyPressed(key);
      }
    }
  }
  
  /**
   * Paints by mode; any Throwable from the body is dropped.
   */
  public final void paint(Graphics g)
  {
    // Deferred full-screen switch, done on the first paint of the image or video screen.
    if ((this.needsFullScreen) && ((this.imageMode) || (this.videoMode))) {
      setFullScreenMode(true);
    }
    try
    {
      if (this.gameMode)
      {
        if (this.game != null)
        {
          this.game.paint(g);
          if (this.game.paused) {
            this.leftCommand = 91;
          } else if ((this.game.gameOver) && (Core.dimFinishedGame) && (Core.translucency)) {
            ImageUtils.drawPanel(g, 0, 0, g.getClipWidth(), g.getClipHeight(), ImageUtils.palette[112], 0, true);
          }
          MainCanvas.instance.paintCommands(g, this.leftCommand, this.middleCommand, this.rightCommand);
          if (Core.showStatusBar()) {
            MainCanvas.instance.paintStatusBar(g);
          }
        }
      }
      else if (this.imageMode)
      {
        if (!this.initialized)
        {
          updateSize();
          this.initialized = true;
        }
        if (this.image != null)
        {
          g.setColor(Core.darkTheme ? ImageUtils.palette[109] : 15658734);
          g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
          // The image is drawn centred on (imageX, imageY), the point scrolling moves.
          g.drawImage(this.image, this.imageX, this.imageY, Graphics.HCENTER | Graphics.VCENTER);
          g.setColor(Core.contrastColor(g.getColor()));
          if (this.showControls)
          {
            MainCanvas.instance.paintCommands(g, this.leftCommand, this.middleCommand, this.rightCommand);
            if (Core.showStatusBar()) {
              MainCanvas.instance.paintStatusBar(g);
            }
          }
        }
      }
      else if ((this.mediaMode) && (!this.videoMode))
      {
        // Audio has no drawing of its own: while showing it asks MainCanvas to refresh, and once
        // showing is false it hands the display back to MainCanvas.
        if (this.showing)
        {
          MainCanvas.refresh();
        }
        else
        {
          MainCanvas.playerActive = false;
          Core.freeMemory();
          Core.show(MainCanvas.instance);
        }
      }
      else if (this.videoMode)
      {
        // The first paint after showing clears the screen once; a pending overlay then hides the
        // video, draws the panel and stamps overlayTime for the run loop.
        if (this.showing)
        {
          clearBackground(g);
          this.showing = false;
        }
        if (this.redrawOverlay)
        {
          if (this.videoControl != null) {
            this.videoControl.setVisible(false);
          }
          clearBackground(g);
          paintPlayer(g, true);
          this.overlayTime = System.currentTimeMillis();
          this.redrawOverlay = false;
        }
      }
      else if (this.keyTestMode)
      {
        // Shows the last recorded key code, label, game action and event, plus the press and drag
        // coordinates when pointer events exist.
        g.setColor(Core.darkTheme ? ImageUtils.palette[109] : 15658734);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Core.darkTheme ? ImageUtils.palette[110] : 0);
        int fontHeight = Core.fontHeight(0, 0);
        String hint = hasPointerEvents() ? "or tap on screen" : "";
        ImageUtils.drawText(g, 0, Cp1251Text.concat3("Press any key ", hint, "..."), 5, 5, Graphics.TOP | Graphics.LEFT, 0);
        int y = 5 + (fontHeight + 5);
        if (!this.noKeyYet)
        {
          ImageUtils.drawText(g, 0, Cp1251Text.concat2("Keycode: ", String.valueOf(this.keyCode)), 5, y, Graphics.TOP | Graphics.LEFT, 0);
          y += fontHeight;
          ImageUtils.drawText(g, 0, Cp1251Text.concat2("Label: ", this.keyLabel), 5, y, Graphics.TOP | Graphics.LEFT, 0);
          y += fontHeight;
          ImageUtils.drawText(g, 0, Cp1251Text.concat2("Action: ", String.valueOf(this.gameAction)), 5, y, Graphics.TOP | Graphics.LEFT, 0);
          y += fontHeight + 5;
          ImageUtils.drawText(g, 0, Cp1251Text.concat2("Event: ", this.eventName), 5, y, Graphics.TOP | Graphics.LEFT, 0);
          y += fontHeight + 10;
          if (hasPointerEvents()) {
            ImageUtils.drawText(g, 0, 
              Cp1251Text.concat7(String.valueOf(this.pressX), ";", String.valueOf(this.pressY), " : ", String.valueOf(this.dragX), ";", String.valueOf(this.dragY)), 
              5, y, Graphics.TOP | Graphics.LEFT, 0);
          } else {
            ImageUtils.drawText(g, 0, "-no pointer events...", 5, y, Graphics.TOP | Graphics.LEFT, 0);
          }
        }
        String quitHint = hasPointerEvents() ? "or double tap " : "";
        ImageUtils.drawText(g, 0, Cp1251Text.concat3("Press 0 ", quitHint, "to quit."), 5, y + (fontHeight + 5), Graphics.TOP | Graphics.LEFT, 0);
      }
      // After the first paint of a deferred full-screen switch, the layout is recomputed for the
      // new size and painted again.
      if (!this.needsFullScreen) {
        return;
      }
      this.needsFullScreen = false;
      updateSize();
      repaint();
    }
    catch (Throwable e) {}
  }
  
  /**
   * volumeChanged copies the player's level into the shared volume; endOfMedia calls stop, which
   * clears player so the run loop exits and may move to the next track.
   */
  public final void playerUpdate(Player source, String event, Object data)
  {
    if ((event.equals("volumeChanged")) && (source != null) && (this.volumeControl != null)) {
      volume = this.volumeControl.getLevel();
    }
    if (event.equals("endOfMedia")) {
      stop();
    }
  }
  
  /**
   * Media screens convert raw coordinates with MainCanvas.toLogicalX and toLogicalY before any
   * mode uses them.
   */
  public final void pointerDragged(int rawX, int rawY)
  {
    Core.setIdle(false);
    int x = this.mediaMode ? MainCanvas.toLogicalX(rawX, rawY) : rawX;
    int y = this.mediaMode ? MainCanvas.toLogicalY(rawX, rawY) : rawY;
    this.dragX = x;
    this.dragY = y;
    if (this.gameMode)
    {
      if ((this.dragging) && (this.game != null))
      {
        int deltaX = this.pressX - this.dragX;
        int deltaY = this.pressY - this.dragY;
        // One swipe step per cellSize of travel. A positive delta means the finger moved left or
        // up, sent as LEFT or UP.
        if (Core.abs(deltaX) >= TetrisGame.cellSize)
        {
          this.game.setAction(deltaX > 0 ? Canvas.LEFT : Canvas.RIGHT);
          this.pressX = this.dragX;
          this.pressY = this.dragY;
        }
        if (Core.abs(deltaY) >= TetrisGame.cellSize)
        {
          this.game.setAction(deltaY > 0 ? Canvas.UP : Canvas.DOWN);
          if (deltaY <= 0)
          {
            this.pressX = this.dragX;
            this.pressY = this.dragY;
            return;
          }
          // An upward swipe sends one UP and ends the drag through pointerReleased, so another UP
          // needs a new touch; left, right and down reset the origin and can repeat within one
          // drag.
          pointerReleased(rawX, rawY);
        }
      }
    }
    else if (this.keyTestMode)
    {
      repaint();
    }
    else if (this.colorMode)
    {
      if (this.dragSlider != -1) {
        // Dragging a slider replays the press at each point so the channel follows the finger;
        // pointerPressed accepts only the slider already being dragged.
        pointerPressed(x, y);
      }
    }
    else if (this.dragging)
    {
      // When the image fits the width, a horizontal drag beyond a tenth of the screen width turns
      // the page: leftwards to the next image, rightwards to the previous. A wider image scrolls
      // by the motion since the last event instead.
      int distance = Core.abs(this.pressX - this.dragX);
      if (this.lastX > x)
      {
        if (this.viewWidth >= this.imageWidth)
        {
          if (distance > getWidth() / 10)
          {
            pointerReleased(x, y);
            Core.browser().nextImage();
          }
          return;
        }
        scrollX(-(this.lastX - x));
      }
      else if (x > this.lastX)
      {
        if (this.viewWidth >= this.imageWidth)
        {
          if (distance > getWidth() / 10)
          {
            pointerReleased(x, y);
            Core.browser().previousImage();
          }
          return;
        }
        scrollX(x - this.lastX);
      }
      if ((this.lastY > y) && (this.viewHeight < this.imageHeight)) {
        scrollY(-(this.lastY - y));
      } else if ((y > this.lastY) && (this.viewHeight < this.imageHeight)) {
        scrollY(y - this.lastY);
      }
      this.lastX = x;
      this.lastY = y;
      repaint();
    }
  }
  
  /**
   * In image, media, video and game modes a tap is first hit-tested against the command bar; a
   * command is remembered and fires in pointerReleased only if the finger lifts on the same one.
   * Elsewhere on video, a tap only brings up the overlay.
   */
  public final void pointerPressed(int rawX, int rawY)
  {
    Core.setIdle(false);
    cancelHide();
    this.showControls = true;
    int x = this.mediaMode ? MainCanvas.toLogicalX(rawX, rawY) : rawX;
    int y = this.mediaMode ? MainCanvas.toLogicalY(rawX, rawY) : rawY;
    if ((this.imageMode) || (this.mediaMode) || (this.videoMode) || (this.gameMode))
    {
      MainCanvas.instance.pressedCommand = MainCanvas.instance.commandAt(x, y, null);
      if ((MainCanvas.instance.pressedCommand instanceof Command))
      {
        repaint();
        return;
      }
      MainCanvas.instance.pressedCommand = null;
      if (this.videoMode)
      {
        showOverlay();
        return;
      }
    }
    this.pressX = x;
    this.pressY = y;
    this.dragX = x;
    this.dragY = y;
    if (this.keyTestMode)
    {
      this.noKeyYet = false;
      repaint();
    }
    if (this.colorMode)
    {
      for (int index = 0; index <= 3; index++)
      {
        if (Core.contains(x, y, (int[])this.sliderAreas[index]))
        {
          if ((this.dragSlider == -1) || (this.dragSlider == index))
          {
            int[] area = (int[])this.sliderAreas[index];
            this.dragSlider = index;
            // Tap position sets the channel: with a bar 200 px wide, a tap 100 px in gives 100 ×
            // 25500 / 200 = 12750, component 127; the cursor moves to the channel's low digit.
            this.channels[index] = (100 * (255 * (x - area[0])) / area[2]);
            this.cursor = (1 + (index << 1));
          }
        }
        else if (Core.contains(x, y, (int[])this.minusAreas[index]))
        {
          this.minusPressed = index;
          this.channels[index] = Core.max(0, this.channels[index] - step());
          // step() is called again only to pick the digit, which also advances repeatCount: while
          // it still returns 100 the cursor goes to the channel's low digit, once it returns 1600
          // to the high digit.
          this.cursor = ((step() == 100 ? 1 : 0) + (index << 1));
        }
        else if (Core.contains(x, y, (int[])this.plusAreas[index]))
        {
          this.plusPressed = index;
          this.channels[index] = Core.min(25500, this.channels[index] + step());
          this.cursor = ((step() == 100 ? 1 : 0) + (index << 1));
        }
        else
        {
          continue;
        }
        // Components are rebuilt from channels / 100; the first area hit wins and ends the loop.
        this.color = (this.channels[0] / 100 << 24 | this.channels[1] / 100 << 16 | this.channels[2] / 100 << 8 | this.channels[3] / 100);
        updateLink();
        MainCanvas.refresh();
        return;
      }
    }
    else
    {
      if ((this.mediaMode) || (this.videoMode))
      {
        if (Core.contains(x, y, (int[])this.hitAreas[0]))
        {
          keyPressed(Canvas.FIRE);
          return;
        }
        for (int level = 1; (this.volumeControl != null) && (level < 6); level++) {
          if (Core.contains(x, y, (int[])this.hitAreas[level]))
          {
            int newVolume = level * 20;
            // Tapping the lowest bar when volume is already 20 sets it to 0; any other bar sets
            // level × 20.
            if ((volume == newVolume) && (newVolume == 20))
            {
              volume = 0;
              this.volumeControl.setLevel(volume);
              return;
            }
            volume = newVolume;
            this.volumeControl.setLevel(volume);
            return;
          }
        }
      }
      if ((this.imageMode) || (this.keyTestMode) || (this.gameMode))
      {
        // The first press of a drag records where it starts, the reference for pointerDragged's
        // deltas.
        if (!this.dragging)
        {
          this.lastX = x;
          this.lastY = y;
          this.dragging = true;
        }
        if (!this.gameMode)
        {
          // a second tap within the delay counts as a double tap
          byte taps = this.tapCount;
          this.tapCount = ((byte)(taps + 1));
          if (taps == 0)
          {
            MainCanvas.instance.tapTask = new ActionTask(MainCanvas.instance, 46, 0, null);
            MainCanvas.instance.tapTask.target = this;
            MainCanvas.instance.timer.schedule(MainCanvas.instance.tapTask, 300L);
            return;
          }
          if (this.tapCount == 2)
          {
            if (this.keyTestMode) {
              Core.show(MainCanvas.instance);
            } else {
              imageKey(-7);
            }
            this.tapCount = 0;
            MainCanvas.instance.resetTap();
          }
        }
      }
    }
  }
  
  /**
   * Ends any slider press and drag, and fires a remembered command when the finger lifts on it:
   * left slot as -6, middle as FIRE, right as -7, with the soft keys exchanged in media mode when
   * Core.swapSoftKeys is set. Shown image or video controls get a fresh hide timer.
   */
  public final void pointerReleased(int rawX, int rawY)
  {
    Core.setIdle(false);
    int x = this.mediaMode ? MainCanvas.toLogicalX(rawX, rawY) : rawX;
    int y = this.mediaMode ? MainCanvas.toLogicalY(rawX, rawY) : rawY;
    this.dragSlider = -1;
    this.minusPressed = -1;
    this.plusPressed = -1;
    if (!MainCanvas.instance.isHolding()) {
      this.repeatCount = 0;
    }
    this.dragging = false;
    this.dragX = x;
    this.dragY = y;
    if ((this.imageMode) || (this.mediaMode) || (this.videoMode) || (this.gameMode))
    {
      if (((MainCanvas.instance.pressedCommand instanceof Command)) && (MainCanvas.instance.pressedCommand == MainCanvas.instance.commandAt(x, y, null)))
      {
        if (MainCanvas.instance.pressedCommand == MainCanvas.commands[MainCanvas.leftSlot]) {
          keyPressed((this.mediaMode) && (Core.swapSoftKeys) ? -7 : -6);
        } else if (MainCanvas.instance.pressedCommand == MainCanvas.commands[MainCanvas.middleSlot]) {
          keyPressed(Canvas.FIRE);
        } else if (MainCanvas.instance.pressedCommand == MainCanvas.commands[MainCanvas.rightSlot]) {
          keyPressed((this.mediaMode) && (Core.swapSoftKeys) ? -6 : -7);
        }
      }
      MainCanvas.instance.pressedCommand = null;
      repaint();
    }
    if (this.keyTestMode) {
      repaint();
    }
    if (((this.imageMode) || (this.videoMode)) && (this.showControls)) {
      scheduleHide();
    }
  }
  
  /**
   * Thread body for every mode that starts one: the game loop, the image load handshake, or a
   * media player's whole life from creation to cleanup.
   */
  @Override
  public final void run()
  {
    InputStream stream = null;
    if (this.gameMode)
    {
      this.game.gameLoop();
      return;
    }
    if (this.imageMode)
    {
      // imageLoading brackets the size update so loadImage, waiting on lock, continues only after
      // it; notify wakes it early.
      this.imageLoading = true;
      updateImageSize();
      repaint();
      this.imageLoading = false;
      try
      {
        synchronized (lock)
        {
          lock.notify();
        }
      }
      catch (Exception e) {}
      return;
    }
    if (stopped)
    {
      playlist = null;
      return;
    }
    FileConnection2 file = null;
    String type = null;
    try
    {
      // Every player waits here while a notification player holds loading.
      while (loading) {
        Core.waitOn(this, 100);
      }
      try
      {
        // stop() clears loading for this instance, so it runs before loading is taken.
        stop();
        if (this == TaskQueue.screen) {
          loading = true;
        }
        // Device type 4 always takes the stream path in the catch below.
        if (Core.deviceType == 4) {
          throw new Exception();
        }
        // Any failure, including a null player, falls to the catch, which picks a content type and
        // plays from a stream or the tone device.
        this.player = Manager.createPlayer(this.url);
        if (this.player == null) {
          throw new Exception();
        }
      }
      catch (Exception e)
      {
        // no direct player for the locator: pick the content type from the name and stream the file
        if (this.url.startsWith("seq://"))
        {
          type = "audio/x-tone-seq";
        }
        else
        {
          e.toString();
          String name = Cp1251Text.toLowerCyrillicString(this.fileName);
          if ((name.endsWith(".wav")) || (name.endsWith(".wave"))) {
            type = "audio/x-wav";
          } else if (name.endsWith(".mp3")) {
            type = "audio/mpeg";
          } else if ((name.endsWith(".mid")) || (name.endsWith(".midi")) || (name.endsWith(".kar"))) {
            type = "audio/midi";
          } else if (name.endsWith(".amr")) {
            type = "audio/amr";
          } else if (name.endsWith(".mmf")) {
            type = "audio/mmf";
          } else if (name.endsWith(".imy")) {
            type = "audio/imy";
          } else if (name.endsWith(".bas")) {
            type = "audio/bas";
          } else if (name.endsWith(".m4a")) {
            type = "audio/x-m4a";
          } else if (name.endsWith(".aac")) {
            type = "audio/x-aac";
          } else if (name.endsWith(".jts")) {
            type = "audio/x-tone-seq";
          } else if (name.endsWith(".wma")) {
            type = "audio/wma";
          } else if (name.endsWith(".3gp")) {
            type = "video/3gpp";
          } else if ((name.endsWith(".mpg")) || (name.endsWith(".mpeg"))) {
            type = "video/mpeg";
          } else if (name.endsWith(".mp4")) {
            type = "video/mp4";
          } else if (name.endsWith(".wmv")) {
            type = "video/wmv";
          } else {
            // An unknown extension ends run here; the finally block still cleans up.
            return;
          }
          stop();
          Core.browser().selectFile(this.url.substring(8));
        }
        if ("audio/x-tone-seq".equals(type))
        {
          this.player = Manager.createPlayer("device://tone");
        }
        else
        {
          file = (FileConnection2)FileManager.openFile(null, Core.browser().selectedPath(), 1);
          stream = file.openInputStream();
          this.player = Manager.createPlayer(stream, type);
        }
      }
      if (this.player == null) {
        throw new MediaException("unsupported");
      }
      this.player.realize();
      this.player.addPlayerListener(this);
      if ("audio/x-tone-seq".equals(type))
      {
        ToneControl control = (ToneControl)this.player.getControl("ToneControl");
        if (this.url.startsWith("seq://")) {
          control.setSequence(Cp1251Text.hexToBytes(this.url.substring(6)));
        } else {
          control.setSequence(MediaFiles.readToneSequence(Core.browser().selectedPath()));
        }
      }
      this.showing = true;
      this.videoControl = null;
      // Interactive video draws straight onto this canvas (mode 1, USE_DIRECT_VIDEO) in full
      // screen, or, with Core.videoInForm, as an Item in a Form whose Back command reaches
      // commandAction.
      if ((this.interactive) && (this.videoMode))
      {
        this.videoControl = ((VideoControl)this.player.getControl("VideoControl"));
        if (this.videoControl != null)
        {
          if (!Core.videoInForm)
          {
            this.videoControl.initDisplayMode(1, this);
            try
            {
              setFullScreenMode(true);
              this.videoControl.setDisplayFullScreen(true);
            }
            catch (MediaException e) {}
          }
          else
          {
            Form form = new Form(this.fileName);
            Item item = (Item)this.videoControl.initDisplayMode(0, null);
            item.setLayout(Item.LAYOUT_CENTER);
            form.append(item);
            form.addCommand(new Command(Core.getText(4), Command.BACK, 2));
            form.setCommandListener(this);
            Core.show(form);
            this.showing = false;
          }
        }
      }
      this.volumeControl = ((VolumeControl)this.player.getControl("VolumeControl"));
      if (this.volumeControl != null)
      {
        // Sounds started from settings use TaskQueue.soundVolume as their level, the same value
        // playTone gets as its volume. The player screen uses the shared static volume instead.
        if (!this.interactive) {
          this.volumeControl.setLevel(TaskQueue.soundVolume);
        } else {
          this.volumeControl.setLevel(volume);
        }
      }
      this.startTime = System.currentTimeMillis();
      // A foreground interactive audio player switches the display to MainCanvas with playerActive
      // set.
      if ((this.interactive) && (this.showing) && (!playingInBackground) && (!this.videoMode))
      {
        MainCanvas.playerActive = true;
        Core.show(MainCanvas.instance);
      }
      try
      {
        // A failed prefetch is ignored; start prefetches on its own when needed.
        this.player.prefetch();
      }
      catch (Exception e) {}
      this.player.start();
      // Direct video is made visible and this canvas shown; overlayTime -1 means no overlay is
      // pending.
      if ((this.videoMode) && (!Core.videoInForm))
      {
        if (this.videoControl != null) {
          this.videoControl.setVisible(true);
        }
        this.overlayTime = -1L;
        MainCanvas.display.setCurrent(this);
      }
      for (;;)
      {
        if (this.videoMode)
        {
          // bring the video back a second after the overlay was drawn
          if ((this.overlayTime != -1L) && (System.currentTimeMillis() - this.overlayTime > 1000L))
          {
            if (this.videoControl != null) {
              this.videoControl.setVisible(true);
            }
            this.showing = true;
            this.overlayTime = -1L;
          }
          // The video canvas repaints every pass so a pending overlay gets drawn.
          if ((this.interactive) && (this.showing)) {
            repaint();
          }
        }
        else if ((this.interactive) && (this.showing) && (!playingInBackground))
        {
          MainCanvas.instance.repaint();
        }
        this.done = true;
        // Polls every 250 ms until the player is gone or is neither running, paused nor in the
        // quirk CLOSED state. stop() from endOfMedia or a key ends the loop by clearing player.
        // stop() on another thread may clear player at any moment, so it is read once.
        Player polled = this.player;
        if ((polled == null) || ((polled.getState() != Player.STARTED) && ((polled.getState() != Player.PREFETCHED) || (!this.paused)) && ((polled.getState() != Player.CLOSED) || (!Core.playerStateQuirk)))) {
          break;
        }
        Core.waitOn(this, 250);
      }
    }
    catch (Throwable e)
    {
      // Errors naming an unsupported format get two explanatory texts from Core.getText placed
      // before the raw message.
      String message = e.toString();
      if (message.toLowerCase().indexOf("unsupported") != -1) {
        message = Cp1251Text.concat5(Core.getText(743), "\n", Core.getText(745), "\n", message);
      }
      MainCanvas.showMessage(message);
    }
    finally
    {
      this.done = true;
      this.showing = false;
      MainCanvas.playerActive = false;
      Core.closeQuietly(stream);
      Core.closeQuietly(file);
      // Interactive players tell MediaFiles playback ended; notification players release their
      // player at once.
      if (this.interactive) {
        MediaFiles.setPlaying(false);
      } else {
        stop();
      }
      if (this == TaskQueue.screen) {
        loading = false;
      }
    }
    // Auto-advance: a playlist the user did not stop moves on to the next track when Core.autoNext
    // is set.
    if ((playlist != null) && (!stopped) && (this.interactive) && (Core.autoNext))
    {
      MainCanvas.instance.prepareNext();
      Core.browser().nextTrack();
    }
  }
  
  /**
   * Game mode asks the game for a repaint; every other mode repaints this canvas.
   */
  protected final void showNotify()
  {
    Core.setIdle(false);
    if (this.gameMode)
    {
      if (this.game != null) {
        this.game.requestRepaint();
      }
      return;
    }
    repaint();
  }
  
  /**
   * Synchronised on this object like stop; forwards the size to MainCanvas, recomputes the view
   * and re-lays the game in the area between the margins.
   */
  public final void sizeChanged(int width, int height)
  {
    synchronized (this)
    {
      MainCanvas.instance.sizeChanged(width, height);
      updateSize();
      if ((this.gameMode) && (this.game != null)) {
        this.game.layout(width, height - topMargin() - bottomMargin(), topMargin());
      }
      repaint();
    }
  }
}
