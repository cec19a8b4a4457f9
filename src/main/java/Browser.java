/*
 * MIDlet entry point that hands itself and its Display to Bootstrap on start and forwards pause
 * events.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {

    public void startApp() {
        Display display = Display.getDisplay(this);
        Bootstrap.attach(this, display);
    }

    public void destroyApp(boolean unconditional){}

    public void pauseApp(){ Bootstrap.pauseApp(); }
}
