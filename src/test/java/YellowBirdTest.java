/*
 * Drives the YellowBird MIDlet through MicroEmulator with no window, as one scenario: launch,
 * help, play, key and touch moves, pause, game over at the edges, speed-up, scoring and exit.
 * Every test shares the static midlet, canvas and centre set once in startTheMidlet. Each test
 * starts from the screen and score form the one before left. The helpers read private fields and
 * call hidden methods by reflection, and showing waits for the emulator's event thread to change
 * screens.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Plays YellowBird in MicroEmulator with no window. The MIDlet starts once; the tests run in
 * name order, each going on from where the one before left the game, and Exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YellowBirdTest
{
	static YellowBird midlet;
	static YellowBird.AnimationCanvas canvas;
	/**
	 * The bird's home position, using integer division, so a canvas 175 wide gives 87.
	 */
	static int centreX;
	static int centreY;

	@BeforeClass
	public static void startTheMidlet() throws Exception
	{
		// MicroEmulator may look the first picture up before it records the MIDlet as current;
		// the loading thread then dies, and only then is the MIDlet started again.
		for (int attempt = 0; attempt < 3 && (midlet == null || !midlet.wasLoaded); attempt++)
		{
			// Starts the emulator without a window, with record stores in memory and YellowBird
			// loaded from the test class path; a repeated attempt starts a fresh MIDlet.
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "YellowBird"});
			midlet = (YellowBird) MIDletBridge.getCurrentMIDlet();
			// Polls every 10 ms, up to about three seconds, for the loading thread to set
			// wasLoaded.
			for (int i = 0; i < 300 && !midlet.wasLoaded; i++)
				Thread.sleep(10);
		}
		assertTrue("the loading thread did not finish", midlet.wasLoaded);
		canvas = midlet.animationCanvas;
		centreX = canvas.getWidth()/2;
		centreY = canvas.getHeight()/2;
	}

	@Test
	public void a_launchShowsTheLoadingGaugeThenTheOpeningForm() throws Exception
	{
		// getOwner is called by reflection to find the screen holding the gauge; a value equal to
		// the maximum of 7 means the gauge is full.
		assertEquals("Loading...", ((Screen) call(midlet.gauge, Item.class, "getOwner")).getTitle());
		assertEquals(7, midlet.gauge.getMaxValue());
		assertEquals(7, midlet.gauge.getValue());

		showing(midlet.openingForm);
		assertTrue(midlet.openingForm.getTicker().getString().indexOf("www.acmesoft.example") > 0);
		assertNotNull(midlet.yellowBirdImage);
		assertSame(midlet.yellowBirdImage, ((ImageItem) midlet.openingForm.get(0)).getImage());
		assertEquals("Yellow Bird v1.1Beta was developed by", ((StringItem) midlet.openingForm.get(1)).getLabel());
		// The cast expects the emulator to keep a Displayable's commands in a Vector.
		Vector commands = (Vector) call(midlet.openingForm, Displayable.class, "getCommands");
		assertTrue(commands.contains(midlet.helpCommand) && commands.contains(midlet.startCommand));
	}

	@Test
	public void b_helpShowsTheDevicesInstructionsAndOnlyItsBackReturns() throws Exception
	{
		midlet.commandAction(midlet.helpCommand, midlet.openingForm);
		showing(midlet.helpForm);
		String text = ((StringItem) midlet.helpForm.get(0)).getText();
		// Exactly one wording must appear: touch instructions when the canvas reports pointer
		// events, arrow-key instructions otherwise.
		assertEquals(canvas.hasPointerEvents(), text.startsWith("Using your finger"));
		assertEquals(!canvas.hasPointerEvents(), text.indexOf("arrows keys") > 0);

		// Back or Help from another form does nothing
		midlet.commandAction(midlet.backCommand, midlet.openingForm);
		// The screen is meant to stay the same, so a fixed pause instead of polling gives an
		// unwanted switch time to happen before the check.
		Thread.sleep(200);
		showing(midlet.helpForm);
		midlet.commandAction(midlet.backCommand, midlet.helpForm);
		showing(midlet.openingForm);
		midlet.commandAction(midlet.helpCommand, midlet.helpForm);
		Thread.sleep(200);
		showing(midlet.openingForm);
	}

	@Test
	public void c_playCyclesTheEightFramesAndDriftsTheBird() throws Exception
	{
		midlet.commandAction(midlet.startCommand, midlet.openingForm);
		showing(canvas);
		Set frames = new HashSet();
		boolean moved = false;
		// Samples every 5 ms, up to 300 times, until all eight imgCounter values have been seen
		// and the bird has left the centre.
		for (int i = 0; i < 300 && (frames.size() < 8 || !moved); i++)
		{
			frames.add(read(canvas, "imgCounter"));
			moved |= canvas.x != centreX || canvas.y != centreY;
			Thread.sleep(5);
		}
		// The pause lets the animation thread stop, so its calls do not mix with the direct calls
		// to the drift below.
		canvas.stopAnimation();
		Thread.sleep(300);
		assertEquals(8, frames.size());
		assertTrue(moved);

		// runs of -5 to 5 across and -3 to 3 down, in a pattern that repeats every 400 steps
		YellowBird.AnimationCanvas.BirdPositionMovement.CrazyMovement drift = crazyMovement();
		// Two whole periods are recorded, so each of the first 400 steps can be compared with the
		// step 400 later.
		int[][] steps = new int[800][];
		for (int i = 0; i < 800; i++)
		{
			steps[i] = new int[] {drift.computeX(0), drift.computeY(0)};
			assertTrue(Math.abs(steps[i][0]) <= 5 && Math.abs(steps[i][1]) <= 3);
		}
		for (int i = 0; i < 400; i++)
			assertTrue(Arrays.equals(steps[i], steps[i+400]));
	}

	@Test
	public void d_arrowKeysAndTouchesMoveTheBirdTwoPixels()
	{
		int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
		int[][] moves = {{0, -2}, {0, 2}, {-2, 0}, {2, 0}};
		for (int i = 0; i < actions.length; i++)
		{
			int x = canvas.x;
			int y = canvas.y;
			// getKeyCode turns each game action into the device's key code, so the test does not
			// depend on the emulator's key layout.
			canvas.keyPressed(canvas.getKeyCode(actions[i]));
			assertEquals(x+moves[i][0], canvas.x);
			assertEquals(y+moves[i][1], canvas.y);
		}

		// toward the touch on each axis; a tie goes left or up
		int[] touches = {50, -50, 0};
		// An offset of 50 steps +2 and -50 steps -2; a touch right on the bird, offset 0, also
		// steps -2.
		int[] steps = {2, -2, -2};
		for (int i = 0; i < touches.length; i++)
		{
			int x = canvas.x;
			int y = canvas.y;
			// The same offset is used on both axes, so each touch checks x and y together.
			canvas.pointerPressed(x+touches[i], y+touches[i]);
			assertEquals(x+steps[i], canvas.x);
			assertEquals(y+steps[i], canvas.y);
		}
	}

	@Test
	public void e_pauseRestartsTheClockAndRecentresTheBird()
	{
		// Values away from the centre show that pauseApp moves the bird back.
		canvas.x = 3;
		canvas.y = 5;
		long before = System.currentTimeMillis();
		midlet.pauseApp();
		assertEquals(centreX, canvas.x);
		assertEquals(centreY, canvas.y);
		assertTrue(canvas.startTime >= before);
	}

	@Test
	public void f_theGameEndsOnlyPastHalfAPictureBeyondAnEdge() throws Exception
	{
		int half = midlet.yellowBirdImage.getWidth()/2;
		// Points exactly half a picture past each edge, e.g. x = -20 for a 40-pixel picture; these
		// must still count as inside.
		int[][] lastInside = {{-half, centreY}, {canvas.getWidth()+half, centreY}, {centreX, -half}, {centreX, canvas.getHeight()+half}};
		int[][] outward = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
		for (int i = 0; i < lastInside.length; i++)
		{
			// Each ended game adds one item to the score form, so its size counts the games that
			// have finished.
			int scores = midlet.stopTheGameForm.size();
			playStill(lastInside[i][0], lastInside[i][1]);
			// Gives the game thread time to end a game before the count is checked.
			Thread.sleep(200);
			assertEquals(scores, midlet.stopTheGameForm.size());
			// Moves the bird one pixel further out under the same canvas lock that playStill
			// holds.
			synchronized (canvas)
			{
				canvas.x += outward[i][0];
				canvas.y += outward[i][1];
			}
			showing(midlet.stopTheGameForm);
			assertEquals(scores+1, midlet.stopTheGameForm.size());
		}
	}

	@Test
	public void g_theFrameDelayLosesAMillisecondEachSecondDownToFive() throws Exception
	{
		playStill(centreX, centreY);
		// Pairs of elapsed milliseconds and the expected delay: 40 at the start, 40 - 12 = 28
		// after 12.5 s, and a floor of 5 where 40 - 100 would be negative.
		long[][] played = {{0, 40}, {12500, 28}, {100000, 5}};
		for (int i = 0; i < played.length; i++)
		{
			// Moving startTime back fakes the elapsed time, and the loop waits up to a second for
			// delay to be recomputed.
			canvas.startTime = System.currentTimeMillis()-played[i][0];
			for (int k = 0; k < 100 && canvas.delay != played[i][1]; k++)
				Thread.sleep(10);
			assertEquals(played[i][1], canvas.delay);
		}
		canvas.stopAnimation();
		Thread.sleep(300);
	}

	@Test
	public void h_leavingTheScreenScoresTheWholeSecondsAndStartPlaysAgain() throws Exception
	{
		int scores = midlet.stopTheGameForm.size();
		midlet.commandAction(midlet.startCommand, midlet.stopTheGameForm);
		showing(canvas);
		long before = 0;
		// Polls for up to a minute until the bird drifts off; before keeps the last time read
		// while no new score had appeared.
		for (int i = 0; i < 6000 && midlet.stopTheGameForm.size() == scores; i++)
		{
			before = System.currentTimeMillis();
			Thread.sleep(10);
		}
		long after = System.currentTimeMillis();
		showing(midlet.stopTheGameForm);
		StringItem score = (StringItem) midlet.stopTheGameForm.get(scores);
		assertEquals("Your score is : ", score.getLabel());
		long seconds = Long.parseLong(score.getText());
		// The score must lie between the whole seconds at those two polls, e.g. 7 or 8 for polls
		// at 7.9 s and 8.05 s.
		assertTrue(seconds >= (before-canvas.startTime)/1000 && seconds <= (after-canvas.startTime)/1000);

		long start = System.currentTimeMillis();
		synchronized (canvas)
		{
			midlet.commandAction(midlet.startCommand, midlet.stopTheGameForm);
			assertEquals(centreX, canvas.x);
			assertEquals(centreY, canvas.y);
			assertTrue(canvas.startTime >= start);
			// Moving the start back 3000 ms and placing the bird far off the left edge ends the
			// game with a score of 3.
			canvas.startTime -= 3000;
			canvas.x = -1000;
		}
		// the score form may still be current from the first game, so wait for the second score
		for (int i = 0; i < 200 && midlet.stopTheGameForm.size() == scores+1; i++)
			Thread.sleep(10);
		showing(midlet.stopTheGameForm);
		assertEquals(scores+2, midlet.stopTheGameForm.size());
		assertEquals("3", ((StringItem) midlet.stopTheGameForm.get(scores+1)).getText());
	}

	@Test
	public void i_exitClearsTheMidletAndLeavesTheEmulator() throws Exception
	{
		midlet.commandAction(midlet.exitCommand, midlet.stopTheGameForm);
		assertNull(midlet.display);
		assertNull(midlet.openingForm);
		assertNull(midlet.animationCanvas);
		// The emulator leaves the MIDlet on its own thread, so the check polls for up to two
		// seconds.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(10);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** Starts a game from the score form with the bird held still at x, y. */
	private static void playStill(int x, int y) throws Exception
	{
		synchronized (canvas)
		{
			midlet.commandAction(midlet.startCommand, midlet.stopTheGameForm);
			Object drift = crazyMovement();
			// Zero drift vectors make every drift step zero, so the bird stays at x, y.
			Arrays.fill((int[]) read(drift, "vecX"), 0);
			Arrays.fill((int[]) read(drift, "vecY"), 0);
			canvas.x = x;
			canvas.y = y;
		}
	}

	private static YellowBird.AnimationCanvas.BirdPositionMovement.CrazyMovement crazyMovement() throws Exception
	{
		// Follows the canvas's private bpm field to its crazyMovement field.
		return (YellowBird.AnimationCanvas.BirdPositionMovement.CrazyMovement) read(read(canvas, "bpm"), "crazyMovement");
	}

	/** Waits for the emulator's event thread to make the displayable current. */
	private static void showing(Displayable displayable) throws InterruptedException
	{
		// Polls every 10 ms for up to two seconds before the final assertion.
		for (int i = 0; i < 200 && midlet.display.getCurrent() != displayable; i++)
			Thread.sleep(10);
		assertSame(displayable, midlet.display.getCurrent());
	}

	private static Object read(Object target, String name) throws Exception
	{
		// getDeclaredField searches only the runtime class, so the field must be declared there
		// and not in a superclass.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static Object call(Object target, Class type, String name) throws Exception
	{
		// The declaring class is passed in because these methods belong to Item and Displayable,
		// not to the runtime class; only methods with no arguments can be called.
		Method method = type.getDeclaredMethod(name, new Class[0]);
		method.setAccessible(true);
		return method.invoke(target, new Object[0]);
	}
}
