import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator as the phone does and plays it through the host's keys.
// The host's loader loads the game, so its fields are reached by reflection.
public class ThimbleTest {

	private MIDlet midlet;
	private Object canvas;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] {"ThimbleMidlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = field(midlet, "mainScreen");
		waitFor("stateMenuWait");
	}

	@After
	public void stop() throws Exception {
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			set("state", get("stateExit"));
		}
	}

	@Test
	public void startsThroughTheIntroToTheMenu() throws Exception {
		assertEquals(10, get("slotCount"));
		assertEquals(2, get("loadIndex"));
		assertEquals(0, get("menuIndex"));
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private int get(String name) throws Exception {
		return (Integer) field(canvas, name);
	}

	private void set(String name, int value) throws Exception {
		Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(canvas, value);
	}

	private void waitFor(String stateName) throws Exception {
		int wanted = get(stateName);
		long end = System.currentTimeMillis() + 30000;
		while (get("state") != wanted) {
			assertTrue("no " + stateName + ", state " + get("state"), System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
