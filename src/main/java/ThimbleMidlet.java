/*
 * MIDlet lifecycle class: the constructor stores the instance in a static field, fetches its
 * Display and builds a ThimbleCanvas, and destroyApp clears the screen before signalling
 * termination.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ThimbleMidlet
	extends MIDlet {
	
	public Display display;
	private static ThimbleMidlet instance;
	public ThimbleCanvas mainScreen;

	public ThimbleMidlet() {
		instance = this;
		display = Display.getDisplay(this);
		mainScreen = new ThimbleCanvas();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}

	/**
	 * Returns null until the constructor has run.
	 */
	public static ThimbleMidlet getMIDlet() {
		return instance;
	}
}
