/*
 * MIDlet entry point: the constructor stores itself in the static instance, takes the Display and
 * builds the MainCanvas. On destroy, if the canvas has a pending link, it asks the platform to
 * open the address at wapIndex with an http prefix and ignores any failure.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Yamakasi extends MIDlet {
    public Display display;
    public MainCanvas mainCanvas = null;
    public static Yamakasi instance;

    public Yamakasi() {
        instance = this;
        this.display = Display.getDisplay(this);
        this.mainCanvas = new MainCanvas(this);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (this.mainCanvas.pendingWapOpen) {
            try {
                platformRequest("http://" + this.mainCanvas.wapLinkUrls[this.mainCanvas.wapIndex]);
            } catch (Exception e) {
            }
        }
    }
}
