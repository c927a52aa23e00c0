/*
 * Drives the game end to end: each test boots the MIDlet headlessly and sends key codes through
 * the emulator's display access. It then polls the canvas's private int fields by reflection until
 * they reach the expected values. State names such as stateHelp are fields on the canvas, and
 * their values are compared with the field state, so no state numbers are written here. Setup
 * waits for the menu before any test runs. Teardown keeps forcing the exit state until the
 * emulator drops the MIDlet's context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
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
	/**
	 * Held as Object and cast only to Displayable; every field read and write goes through get and
	 * set.
	 */
	private Object canvas;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] {"ThimbleMidlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = field(midlet, "mainScreen").get(midlet);
		waitFor("stateMenuWait");
	}

	@After
	public void stop() throws Exception {
		// The game may set its next state over this one, so it is set until the MIDlet is gone
		waitForExit(true);
	}

	@Test
	public void startsThroughTheIntroToTheMenu() throws Exception {
		assertEquals(10, get("slotCount"));
		assertEquals(2, get("introIndex"));
		assertEquals(0, get("menuIndex"));
	}

	@Test
	public void menuCursorWrapsAndFireOpensTheItem() throws Exception {
		press(Canvas.KEY_NUM2);
		// Up from item 0 wraps to 3, and down from 3 wraps back to 0, so the menu has four items,
		// 0 to 3.
		waitUntil("menuIndex", 3);
		press(Canvas.KEY_NUM8);
		waitUntil("menuIndex", 0);
		press(Canvas.KEY_NUM8);
		waitUntil("menuIndex", 1);
		press(Canvas.KEY_NUM5);
		waitFor("stateHelp");
	}

	@Test
	public void helpScrollsBetweenFirstLineAndLastPage() throws Exception {
		openMenuItem(1, "stateHelp");
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM8);
		// Up on the first line must leave helpScroll at 0, so that one down gives 1.
		waitUntil("helpScroll", 1);
		for (int i = 0; i < 12; i++) {
			press(Canvas.KEY_NUM8);
		}
		press(Canvas.KEY_NUM5);
		waitFor("stateMenuWait");
		// From 1, twelve downs stop at 9 instead of reaching 13.
		assertEquals(9, get("helpScroll"));
	}

	@Test
	public void authorsScreenReturnsToMenu() throws Exception {
		openMenuItem(2, "stateAuthors");
		press(Canvas.KEY_NUM5);
		waitFor("stateMenuWait");
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		openMenuItem(3, "stateExit");
		waitForExit(false);
	}

	@Test
	public void rightShellWinsTenAndWrongShellLosesFifteen() throws Exception {
		openMenuItem(0, "statePick");
		press(Canvas.KEY_NUM4);
		// Left from shell 0 wraps to 2, and right from 2 wraps to 0, so pick starts from shell 0.
		waitUntil("shellCursor", 2);
		press(Canvas.KEY_NUM6);
		waitUntil("shellCursor", 0);
		pick(true);
		// A right pick from the starting 50 gives 60, and the wrong pick that follows gives 60 −
		// 15 = 45.
		waitUntil("prize", 60);
		waitFor("statePick");
		pick(false);
		waitUntil("prize", 45);
		waitFor("stateReveal");
	}

	@Test
	public void newHundredTellsAnAnecdoteOnce() throws Exception {
		openMenuItem(0, "statePick");
		set("prize", 90);
		pick(true);
		waitFor("stateAnecdote");
		Thread.sleep(300);
		assertTrue(get("tickerPtr") > 22);
		press(Canvas.KEY_NUM5);
		waitFor("statePick");
		set("prize", 90);
		pick(true);
		waitUntil("prize", 100);
		waitFor("stateReveal");
		waitFor("statePick");
	}

	@Test
	public void thousandWinsTheGameAndFireReturnsToMenu() throws Exception {
		openMenuItem(0, "statePick");
		set("prize", 990);
		pick(true);
		waitFor("stateEnd");
		waitFor("stateEnding");
		press(Canvas.KEY_NUM5);
		waitFor("stateMenuWait");
	}

	@Test
	public void zeroLosesTheGameAndFireReturnsToMenu() throws Exception {
		openMenuItem(0, "statePick");
		set("prize", 15);
		pick(false);
		waitFor("stateLoseAnim");
		assertEquals(0, get("prize"));
		press(Canvas.KEY_NUM5);
		waitFor("stateMenuWait");
	}

	@Test
	public void rightSoftKeyLeavesTheGame() throws Exception {
		openMenuItem(0, "statePick");
		press(-7);
		waitFor("stateMenuWait");
	}

	@Test
	public void hidingPausesTheGameAndShowingResumesIt() throws Exception {
		Display display = Display.getDisplay(midlet);
		openMenuItem(0, "stateReveal");
		display.setCurrent(new Form("call"));
		waitFor("stateNone");
		display.setCurrent((Displayable) canvas);
		// An interrupted round start begins the round again
		waitFor("stateRound");
		waitFor("statePick");
		display.setCurrent(new Form("call"));
		waitFor("stateNone");
		// While hidden, wobbleTick must stay frozen; after the canvas is shown again it has to
		// advance by 10.
		int wobble = get("wobbleTick");
		Thread.sleep(500);
		assertEquals(wobble, get("wobbleTick"));
		display.setCurrent((Displayable) canvas);
		waitUntil("wobbleTick", wobble + 10);
		pick(true);
		waitUntil("prize", 60);
	}

	private void openMenuItem(int index, String stateName) throws Exception {
		for (int i = 0; i < index; i++) {
			press(Canvas.KEY_NUM8);
		}
		waitUntil("menuIndex", index);
		press(Canvas.KEY_NUM5);
		waitFor(stateName);
	}

	// Moves the pointer from the first shell onto the ball's shell or the next one, and picks it
	private void pick(boolean right) throws Exception {
		// Needs shellCursor at 0 on entry. For example, ball at 2 and wrong gives (2 + 1) % 3 = 0,
		// so no key is pressed and shell 0 is picked.
		int shell = (get("ballPosition") + (right ? 0 : 1)) % 3;
		for (int i = 0; i < shell; i++) {
			press(Canvas.KEY_NUM6);
		}
		waitUntil("shellCursor", shell);
		press(Canvas.KEY_NUM5);
	}

	private void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	private void waitForExit(boolean exit) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// A null context means the emulator has destroyed the MIDlet; this gives up after 10
		// seconds.
		while (MIDletBridge.getMIDletContext(midlet) != null) {
			assertTrue("the MIDlet is not destroyed", System.currentTimeMillis() < end);
			if (exit) {
				set("state", get("stateExit"));
			}
			Thread.sleep(10);
		}
	}

	private static Field field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private int get(String name) throws Exception {
		return field(canvas, name).getInt(canvas);
	}

	private void set(String name, int value) throws Exception {
		field(canvas, name).setInt(canvas, value);
	}

	private void waitFor(String stateName) throws Exception {
		// Reads the value held in the field named stateName and waits until state equals it.
		waitUntil("state", get(stateName));
	}

	private void waitUntil(String name, int wanted) throws Exception {
		// Polls every 5 ms for up to 30 seconds; on timeout the message shows the last value seen.
		long end = System.currentTimeMillis() + 30000;
		while (get(name) != wanted) {
			assertTrue(name + " is " + get(name) + ", not " + wanted, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
