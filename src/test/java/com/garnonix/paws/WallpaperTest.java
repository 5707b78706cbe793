/*
 * Robolectric tests drive the Paws wallpaper engine only through its callbacks (offsets, taps,
 * visibility, surface changes, destroy) and judge it by the pixels on its surface, the values in
 * its SharedPreferences and the activities it starts. Each test first fills the shared pet and
 * engine fields through Start or StartWithNoEvents, which serve the pet engine before the
 * wallpaper starts. Time moves only through Phone.Pass, so the dock, prints and events change only
 * between those calls. Settings are changed by committing preferences, and pixel checks go through
 * Near.
 */
package com.garnonix.paws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;

/**
 * The wallpaper as the phone runs it: the Paws service and its engine on a 480 x 800 surface, the
 * real pet engine bound, taps through onCommand and settings through PawPreferences. What the
 * engine draws is read back in pixels. With the default settings the dark dock sits on the left
 * wall from y 320 to 428; it shows 77 px when Semi and 135 px when Full, the pup at x 60 to 127
 * when Full and the message icon around (34, 374).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/**
	 * Colours the engine is expected to draw; tests compare pixels against them with Near, never
	 * for exact equality.
	 */
	static final int BACKGROUND = 0xFF2E5E3E, SUN = 0xFFF2C94C, DOCK = 0xFF3A3A3A, LIGHT_DOCK = 0xFFE8E8E8;
	static final int PUP = 0xFF6B3E1F, MESSAGE = 0xFFE53935;

	VirtualPetEngine pet;
	Paws.CubeEngine engine;

	/**
	 * Serves the pet engine before starting the wallpaper, so the wallpaper starts with a pet
	 * engine already there.
	 */
	void Start(int pWidth, int pHeight) {
		pet = Phone.ServePetEngine();
		engine = Phone.StartWallpaper(pWidth, pHeight);
	}

	/** Starts with the welcome event answered, so no event keeps the dock open. */
	void StartWithNoEvents() {
		pet = Phone.ServePetEngine();
		// Binds to the pet directly and answers its first event before the wallpaper exists, so
		// the first frame already has nothing pending.
		VirtualPetEngineInterface tmpEngine = (VirtualPetEngineInterface) pet.onBind(null);
		tmpEngine.DisposeOfEvent(tmpEngine.GetEvents().get(0));
		engine = Phone.StartWallpaper(480, 800);
	}

	SharedPreferences Prefs() {
		return Phone.App().getSharedPreferences(Paws.SHARED_PREFS_NAME, 0);
	}

	/**
	 * Reads the surface anew on each call, so a pixel taken after a Pass or Scroll shows that
	 * frame.
	 */
	int Pixel(int pX, int pY) {
		return Phone.Screen(engine.getSurfaceHolder()).getPixel(pX, pY);
	}

	/**
	 * Each RGB channel may differ by up to 3 and alpha must be exactly 255; for example 0xFFFF0001
	 * is near Color.RED, since only blue differs, by 1.
	 */
	static boolean Near(int pColor, int pExpected) {
		return Math.abs(Color.red(pColor) - Color.red(pExpected)) <= 3 && Math.abs(Color.green(pColor) - Color.green(pExpected)) <= 3
				&& Math.abs(Color.blue(pColor) - Color.blue(pExpected)) <= 3 && Color.alpha(pColor) == 255;
	}

	/**
	 * Draws a frame at once, as scrolling the home screen does. The clock stands still, so no paw
	 * print of the first walk shows yet.
	 */
	void Scroll(float pOffset) {
		// An x step of 0.25 spreads the offset over five home screens; 0 is the leftmost and 1 the
		// rightmost.
		engine.onOffsetsChanged(pOffset, 0, 0.25f, 0, 0, 0);
	}

	void Tap(int pX, int pY) {
		engine.onCommand(WallpaperManager.COMMAND_TAP, pX, pY, 0, null, false);
	}

	@Test
	public void DrawsTheDefaultPictureInEachScaling() {
		Start(480, 800);
		// In the default scaling the sun at (240, 293) at offset 0 gives way to background at
		// offset 1, so the picture pans with the scroll.
		assertTrue(Near(Pixel(240, 293), SUN));
		Scroll(1);
		assertTrue(Near(Pixel(240, 293), BACKGROUND));

		// Fit moves the sun to x 90 and leaves background at the centre; Center leaves white above
		// the picture at y 100.
		Prefs().edit().putString("background_scaling", "Fit").commit();
		Scroll(0);
		assertTrue(Near(Pixel(90, 293), SUN));
		assertTrue(Near(Pixel(240, 293), BACKGROUND));

		Prefs().edit().putString("background_scaling", "Center").commit();
		Scroll(0);
		assertTrue(Near(Pixel(240, 100), Color.WHITE));
		assertTrue(Near(Pixel(140, 360), SUN));
	}

	@Test
	public void DrawsACustomPictureAndFallsBackWhenItCannotBeRead() throws Exception {
		Start(480, 800);
		File tmpPicture = new File(Phone.App().getFilesDir(), "red.png");
		Bitmap tmpRed = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		tmpRed.eraseColor(Color.RED);
		try (FileOutputStream tmpOut = new FileOutputStream(tmpPicture)) {
			tmpRed.compress(Bitmap.CompressFormat.PNG, 100, tmpOut);
		}
		File tmpText = new File(Phone.App().getFilesDir(), "notes.png");
		try (FileOutputStream tmpOut = new FileOutputStream(tmpText)) {
			tmpOut.write("not a picture".getBytes());
		}
		String[] tmpUnreadable = {new File(Phone.App().getFilesDir(), "gone.png").getPath(), tmpText.getPath()};
		String[] tmpToasts = {"Custom background file does not exist.", "Could not decode custom background."};
		// Two rounds, each starting from a readable red picture: first a path with no file, then a
		// file holding text, each expected to raise its own toast and fall back to the default
		// with useDefaultBackground set.
		for (int i = 0; i < 2; i++) {
			Prefs().edit().putString("image_custom", tmpPicture.getPath()).commit();
			Scroll(0);
			assertTrue(Near(Pixel(240, 700), Color.RED));
			assertFalse(Prefs().getBoolean("useDefaultBackground", true));

			Prefs().edit().putString("image_custom", tmpUnreadable[i]).commit();
			Scroll(0);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(tmpToasts[i]));
			assertTrue(Near(Pixel(240, 700), BACKGROUND));
			assertTrue(Prefs().getBoolean("useDefaultBackground", false));
		}

		Prefs().edit().putString("image_custom", tmpPicture.getPath()).commit();
		// useDefaultBackground wins over a readable image_custom.
		Prefs().edit().putBoolean("useDefaultBackground", true).commit();
		Scroll(0);
		assertTrue(Near(Pixel(240, 700), BACKGROUND));

		// With the default already stored, a failed picture still leaves a background to scroll
		// and to draw, in Parallax and in Fit.
		Prefs().edit().putString("image_custom", tmpText.getPath()).commit();
		Scroll(0.5f);
		assertTrue(Near(Pixel(240, 700), BACKGROUND));
		Prefs().edit().putString("background_scaling", "Fit").commit();
		Prefs().edit().putString("image_custom", tmpUnreadable[0]).commit();
		Scroll(0);
		assertTrue(Near(Pixel(240, 700), BACKGROUND));
	}

	@Test
	public void WalksPawPrintsThatFadeInAndOutInTheChosenColours() {
		Prefs().edit().putInt("paw_inner_color", Color.RED).putInt("paw_outer_color", Color.YELLOW).commit();
		Start(480, 800);
		// Default paw width is 48 px; the Small setting later gives 40, for the scaled bitmap as
		// well.
		assertEquals(48, engine.GetPawWidth());
		Phone.Pass(1000);
		Walk tmpWalk = engine.walkGen;
		Walk.WalkEvent tmpPrevious = null;
		// Between two different successive events the paw must change, so prints alternate.
		for (Walk.WalkEvent tmpEvent : engine.pawPrintEventList) {
			if (tmpPrevious != null && tmpPrevious != tmpEvent) assertNotEquals(tmpPrevious.paw, tmpEvent.paw);
			tmpPrevious = tmpEvent;
		}

		// A print well inside the screen and clear of the dock, due after the time passed so far.
		int tmpX = 0, tmpY = 0;
		for (Walk.WalkEvent tmpEvent : engine.pawPrintEventList) {
			tmpX = (int) tmpEvent.coordinates[0];
			tmpY = (int) tmpEvent.coordinates[1];
			// Takes a print due after 1.5 s, at least 30 px inside every edge and outside the dock
			// band (x up to 150 with y 300 to 450); if none fits, the last event is used.
			if (tmpEvent.time > 1500 && tmpX > 30 && tmpX < 450 && tmpY > 30 && tmpY < 770 && (tmpX > 150 || tmpY < 300 || tmpY > 450)) break;
		}
		int tmpBefore = Pixel(tmpX, tmpY);
		boolean tmpFading = false, tmpShown = false, tmpOuter = false;
		// At most 600 steps of 50 ms, about 30 s, ending once the print has shown and the pixel is
		// back to what it was. A change before the full inner colour counts as fading in; the
		// outer colour is looked for along a 48 px row around the print.
		for (int i = 0; i < 600 && !(tmpShown && Pixel(tmpX, tmpY) == tmpBefore); i++) {
			Phone.Pass(50);
			int tmpPixel = Pixel(tmpX, tmpY);
			tmpShown |= Near(tmpPixel, 0xFFFF0001);
			tmpFading |= !tmpShown && tmpPixel != tmpBefore;
			for (int x = tmpX - 24; tmpShown && x < tmpX + 24; x++) {
				tmpOuter |= Near(Pixel(x, tmpY), 0xFFFFFF01);
			}
		}
		assertTrue(tmpFading && tmpShown && tmpOuter);
		assertEquals(tmpBefore, Pixel(tmpX, tmpY));

		int[] tmpFinish = tmpWalk.GetLastFinishCoordinates();
		// Waits up to 120 s for a new walk; its first print must start within 2 × 48 + 10 = 106 px
		// of where the old walk ended.
		for (int i = 0; i < 120 && engine.walkGen == tmpWalk; i++) {
			Phone.Pass(1000);
		}
		Walk.WalkEvent tmpFirst = engine.walkGen.GetWalkEventList().get(0);
		assertTrue(Math.hypot(tmpFirst.coordinates[0] - tmpFinish[0], tmpFirst.coordinates[1] - tmpFinish[1]) < 2 * 48 + 10);

		Prefs().edit().putString("paw_size", "Small").commit();
		assertEquals(40, engine.GetPawWidth());
		assertEquals(40, engine.scaledPawOuterBitmap.getWidth());

		// A pause on a walk is an event of its own: no print is listed twice.
		int tmpPauses = 0;
		for (int i = 0; i < 30; i++) {
			Walk tmpTurning = new Walk(800, 480, 48);
			tmpTurning.GenerateWalk();
			List<Walk.WalkEvent> tmpEvents = tmpTurning.GetWalkEventList();
			// A HashSet as large as the list means no event appears twice; events with paw -1 are
			// the pauses.
			assertEquals(tmpEvents.size(), new HashSet<Walk.WalkEvent>(tmpEvents).size());
			for (Walk.WalkEvent tmpEvent : tmpEvents) {
				if (tmpEvent.paw == -1) tmpPauses++;
			}
		}
		assertTrue(tmpPauses > 0);
	}

	@Test
	public void DockSlidesOutOpensOnATapAndOpensTheConversation() {
		StartWithNoEvents();
		Phone.Pass(1000);
		// Hidden after 1 s, the dock is out on the left wall after 3 s with white inside it, yet
		// not reaching x 130.
		assertFalse(Near(Pixel(5, 325), DOCK));
		Phone.Pass(2000);
		assertTrue(Near(Pixel(5, 325), DOCK));
		assertTrue(Near(Pixel(35, 380), Color.WHITE));
		assertTrue(!Near(Pixel(130, 330), DOCK));

		// y 300 lies above the dock's 320 to 428, so only the second tap counts; it opens the dock
		// without starting an activity, and 3 s later it has closed again.
		Tap(30, 300);
		Tap(30, 370);
		Phone.Pass(1000);
		assertTrue(Near(Pixel(130, 330), DOCK));
		assertNull(shadowOf(Phone.App()).getNextStartedActivity());
		Phone.Pass(3000);
		assertTrue(!Near(Pixel(130, 330), DOCK));

		Tap(30, 370);
		Phone.Pass(1000);
		// A tap on the already opened dock starts Interact, with the gender still Unknown.
		Tap(30, 370);
		Intent tmpIntent = shadowOf(Phone.App()).getNextStartedActivity();
		assertEquals(Interact.class.getName(), tmpIntent.getComponent().getClassName());
		assertEquals(VirtualPetEngine.UserGender.Unknown, tmpIntent.getSerializableExtra("UserGender"));

		// The theme is chosen on the settings screen; the wallpaper shows it when it is seen again.
		Prefs().edit().putString("dock_theme", "Light").commit();
		engine.onVisibilityChanged(true);
		assertTrue(Near(Pixel(5, 325), LIGHT_DOCK));
		// x 93 lies within the pup's 60 to 127 when the dock is open.
		assertTrue(Near(Pixel(93, 380), PUP));
	}

	@Test
	public void NewEventsShowTheMessageAndOpenTheDock() {
		Start(480, 800);
		// The welcome event is left unanswered here, so the message and the open dock show after
		// 1.5 s.
		Phone.Pass(1500);
		assertTrue(Near(Pixel(34, 374), MESSAGE));
		assertTrue(Near(Pixel(130, 330), DOCK));

		VirtualPetEngineInterface tmpPet = engine.vpInterface;
		tmpPet.DisposeOfEvent(tmpPet.GetEvents().get(0));
		// Answering the event clears the notification at once; the dock closes within the 4 s that
		// follow.
		assertNull(engine.notificationBitmap);
		Phone.Pass(4000);

		assertTrue(!Near(Pixel(130, 330), DOCK));

		engine.onVisibilityChanged(false);
		// Hidden for 136 pet ticks, the wallpaper on showing again has event 1001 waiting and
		// shows the message and open dock again.
		Phone.Pass(136 * VirtualPetEngineTest.TICK);
		engine.onVisibilityChanged(true);
		Phone.Pass(1000);
		assertEquals(1001, tmpPet.GetEvents().get(0).GetContentObject().GetId());
		assertTrue(Near(Pixel(34, 374), MESSAGE));
		assertTrue(Near(Pixel(130, 330), DOCK));
	}

	@Test
	public void FirstRunMeasuresTheFrameAndMovesATabletsDockToTheTop() {
		Start(480, 800);
		assertTrue(Prefs().getBoolean("initDone", false));
		assertFalse(Prefs().getBoolean("deviceIsTablet", true));
		assertEquals(800, Prefs().getInt("visibleBottom", -1));

		engine.onDestroy();
		// Clearing the preferences makes the next start a first run again, now on an 800 x 480
		// surface, which counts as a tablet.
		Prefs().edit().clear().commit();
		Start(800, 480);
		assertTrue(Prefs().getBoolean("deviceIsTablet", false));
		assertEquals(1 / 3f, Prefs().getFloat("dockX", -1), 0.01f);
		assertEquals(0f, Prefs().getFloat("dockY", -1), 0f);
		Phone.Pass(3000);
		assertEquals("Top", String.valueOf(engine.dockWall));
		assertTrue(Near(Pixel(246, 20), DOCK));
	}

	@Test
	public void MovesTheDockToTheWallNearestTheTapAndKeepsIt() {
		Start(480, 800);
		// move_dock is turned off after each move, so each tap moves the dock once; the last
		// leaves it on the left wall centred on the tap: 600 - 54 + 5, half the 108 px dock above
		// the tap plus 5 px into it.
		String[] tmpWalls = {"Right", "Top", "Bottom", "Left"};
		int[][] tmpTaps = {{470, 200}, {240, 10}, {240, 790}, {10, 600}};
		for (int i = 0; i < tmpWalls.length; i++) {
			Prefs().edit().putBoolean("move_dock", true).commit();
			Tap(tmpTaps[i][0], tmpTaps[i][1]);
			Phone.Pass(3000);
			assertEquals(tmpWalls[i], String.valueOf(engine.dockWall));
			Prefs().edit().putBoolean("move_dock", false).commit();
		}
		assertTrue(Near(Pixel(5, 600 - 54 + 5), DOCK));

		Prefs().edit().putBoolean("move_dock", true).commit();
		Tap(470, 200);
		Phone.Pass(3000);
		assertTrue(Near(Pixel(475, 200 - 54 + 5), DOCK));
		// Turning the surface to 800 x 480 keeps the right wall and puts the dock at the new
		// width, x 800.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 480);
		assertEquals("Right", String.valueOf(engine.dockWall));
		assertEquals(800, engine.dockCoordinates[0]);

		engine.onDestroy();
		// A new engine puts the dock back on the right wall at the same height.
		engine = Phone.StartWallpaper(480, 800);
		Phone.Pass(3000);
		assertEquals("Right", String.valueOf(engine.dockWall));
		assertTrue(Near(Pixel(475, 200 - 54 + 5), DOCK));
	}

	@Test
	public void PetOffUnbindsAndHidesTheDock() {
		Start(480, 800);
		Phone.Pass(1500);
		Prefs().edit().putBoolean("virtual_pet", false).commit();
		// Turning the pet off unbinds at once, and the pet then hands out no wallpaper interface.
		assertFalse(engine.engineBound);
		assertNull(((VirtualPetEngineInterface) pet.onBind(null)).RequestWallpaperInterface());
		Phone.Pass(1000);
		assertFalse(Near(Pixel(34, 374), MESSAGE) || Near(Pixel(5, 325), DOCK));
		Tap(30, 370);
		Phone.Pass(1000);
		Tap(30, 370);
		assertNull(shadowOf(Phone.App()).getNextStartedActivity());

		Prefs().edit().putBoolean("virtual_pet", true).commit();
		// Turning it back on binds again within 1.5 s and the dock returns.
		Phone.Pass(1500);
		assertTrue(engine.engineBound);
		assertNotNull(((VirtualPetEngineInterface) pet.onBind(null)).RequestWallpaperInterface());
		assertTrue(Near(Pixel(5, 325), DOCK));

		// Turned on again while a dock move holds pet updates back: the connection binds no more.
		Prefs().edit().putBoolean("move_dock", true).commit();
		Tap(470, 200);
		Prefs().edit().putBoolean("virtual_pet", false).commit();
		// Counted after turning off, so exactly one more connection after turning on means a
		// single new bind.
		int tmpBinds = shadowOf(Phone.App()).getBoundServiceConnections().size();
		Prefs().edit().putBoolean("virtual_pet", true).commit();
		Phone.Pass(100);
		assertEquals(tmpBinds + 1, shadowOf(Phone.App()).getBoundServiceConnections().size());
	}
}
