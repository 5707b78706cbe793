/*
 * Drives the conversation screen as the phone would, using the Phone helpers: serve the real pet
 * engine, start the wallpaper, tap its dock to get the Interact intent, then start Interact on a
 * 480 x 800 surface. Time moves only through Phone.Pass, which runs the main looper's tasks, so
 * animations and engine ticks advance only there. Texts, Find and Options look up the panel's
 * drawableTexts by tag and by shown text. Tap sends an ACTION_DOWN at a text's centre. Checks
 * cover pixel colours on the surface bitmap, option slide positions, engine state after taps, ad
 * and analytics log lines, and whether the draw loop runs or stops.
 */
package com.garnonix.paws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation screen as the phone opens it: the wallpaper runs with the real pet engine, a
 * tap on its dock starts Interact, whose panel gets a 480 x 800 surface; taps reach the panel as
 * MotionEvents.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractTest {
	VirtualPetEngine pet;
	VirtualPetEngineInterface engine;
	Paws.CubeEngine wallpaper;
	ActivityController<Interact> controller;
	Interact.Panel panel;

	void ServePet() {
		pet = Phone.ServePetEngine();
		// The binder is cast to the engine interface, so tests can change content and state before
		// the screen opens.
		engine = (VirtualPetEngineInterface) pet.onBind(null);
	}

	/** Starts the wallpaper, taps its dock until it opens the screen, and gives the screen a surface. */
	void Open() {
		wallpaper = Phone.StartWallpaper(480, 800);
		Intent tmpIntent = null;
		// Up to three taps at (30, 370), one second apart. The loop stops at the first tap that
		// starts an activity, and the intent stays null if none does.
		for (int i = 0; i < 3 && tmpIntent == null; i++) {
			Phone.Pass(1000);
			wallpaper.onCommand(WallpaperManager.COMMAND_TAP, 30, 370, 0, null, false);
			tmpIntent = shadowOf(Phone.App()).getNextStartedActivity();
		}
		// The wallpaper is hidden before the screen starts, as it would be when the conversation
		// covers the home screen.
		wallpaper.onVisibilityChanged(false);
		controller = Phone.StartInteract(tmpIntent, 480, 800);
		panel = Phone.PanelOf(controller.get());
	}

	List<Interact.Panel.TextObject> Texts(String pTag) {
		List<Interact.Panel.TextObject> tmpTexts = new ArrayList<Interact.Panel.TextObject>();
		// Texts are matched by exact tag and kept in drawableTexts order.
		for (Interact.Panel.TextObject tmpText : panel.drawableTexts) {
			if (tmpText.tag.equals(pTag)) tmpTexts.add(tmpText);
		}
		return tmpTexts;
	}

	/** The text shown: a text split into lines shows its lines. */
	static String Text(Interact.Panel.TextObject pText) {
		if (pText.children.isEmpty()) return pText.text;
		String tmpText = "";
		// Lines are joined with nothing between them, so a line keeps its own leading space, as
		// the long-word test below expects.
		for (Interact.Panel.TextObject tmpLine : pText.children) tmpText += tmpLine.text;
		return tmpText;
	}

	List<String> Options() {
		List<String> tmpOptions = new ArrayList<String>();
		for (Interact.Panel.TextObject tmpOption : Texts("txtOption")) {
			// Options marked disposable are left out. Right after an answer, Options is empty
			// while Find can still find the option that was tapped.
			if (!tmpOption.disposable) tmpOptions.add(Text(tmpOption));
		}
		return tmpOptions;
	}

	Interact.Panel.TextObject Find(String pTag, String pText) {
		for (Interact.Panel.TextObject tmpText : Texts(pTag)) {
			// Returns the first match, or null if none matches. Tap does not check for null.
			if (Text(tmpText).equals(pText)) return tmpText;
		}
		return null;
	}

	void Tap(String pTag, String pText) {
		Interact.Panel.TextObject tmpText = Find(pTag, pText);
		// The text's drawRect is worked out again first, so the tap falls on the text's current
		// position rather than an older one.
		tmpText.CalcOccupiedSpace();
		long tmpNow = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with no ACTION_UP. A tap here counts on the down event alone.
		panel.dispatchTouchEvent(MotionEvent.obtain(tmpNow, tmpNow, MotionEvent.ACTION_DOWN, tmpText.drawRect.centerX(), tmpText.drawRect.centerY(), 0));
	}

	int Pixel(int pX, int pY) {
		// Reads from the holder's bitmap, which holds the last frame the panel drew.
		return Phone.Screen(panel.getHolder()).getPixel(pX, pY);
	}

	@Test
	public void ShowsThePupLogoLabelsAndTheSpeechWithOptionsSlidingIn() {
		ServePet();
		Open();
		assertNotNull(Find("txtYou", "You:"));
		assertNotNull(Find("txtPaws", "Paws:"));
		// Three sample points on the first frame: white at (90, 640), orange at (100, 50), and the
		// dark background at the centre.
		assertTrue(WallpaperTest.Near(Pixel(90, 640), Color.WHITE));
		assertTrue(WallpaperTest.Near(Pixel(100, 50), 0xFFF28C28));
		assertTrue(WallpaperTest.Near(Pixel(240, 400), 0xFF1B2440));

		assertEquals(List.of("I am a boy.", "I am a girl."), Options());
		Interact.Panel.TextObject tmpBoy = Find("txtOption", "I am a boy.");
		// An option starts one screen width (480 px) off the left edge. After 3500 ms it has slid
		// to its home x.
		assertEquals(-480, tmpBoy.coordinates[0]);
		Phone.Pass(3500);
		assertEquals(tmpBoy.homeCoordinates[0], tmpBoy.coordinates[0]);
		tmpBoy.CalcOccupiedSpace();
		assertTrue(WallpaperTest.Near(Pixel((int) tmpBoy.drawRect.left + 2, (int) tmpBoy.drawRect.centerY()), Color.WHITE));

		// The speech is wider than the screen: it is split into lines that fit, one under another.
		Interact.Panel.TextObject tmpSpeech = Texts("txtPetSpeech").get(0);
		assertEquals("Hi! I am Paws, your new puppy. Are you a boy or a girl?", Text(tmpSpeech));
		assertTrue(tmpSpeech.children.size() > 1);
		int tmpLastY = 0;
		for (Interact.Panel.TextObject tmpLine : tmpSpeech.children) {
			// Each line's right end must fall inside the 480 px width, and each line must sit
			// below the one before it.
			assertTrue(tmpLine.coordinates[0] + tmpLine.paint.measureText(tmpLine.text) < 480);
			assertTrue(tmpLine.coordinates[1] > tmpLastY);
			tmpLastY = tmpLine.coordinates[1];
		}
	}

	@Test
	public void AWordWiderThanTheScreenTakesALineOfItsOwn() {
		ServePet();
		String tmpSpeech = "Hi! Awoooooooooooooooooooooooooooooooooooooooooooooooooooooooooo! Woof.";
		// The first event's text is replaced before Open, so the screen shows this speech.
		engine.GetEvents().get(0).GetContentObject().SetText(tmpSpeech);
		Open();
		Interact.Panel.TextObject tmpSpeechText = Texts("txtPetSpeech").get(0);
		assertEquals(tmpSpeech, Text(tmpSpeechText));
		assertEquals(" Awoooooooooooooooooooooooooooooooooooooooooooooooooooooooooo!", tmpSpeechText.children.get(1).text);
	}

	@Test
	public void AWideScreenGetsTheBackgroundAcrossIt() {
		ServePet();
		// The screen is opened directly, with no wallpaper, on a 1000 x 300 surface. A pixel 5 px
		// from the right edge must still show the background.
		controller = Phone.StartInteract(new Intent(Phone.App(), Interact.class), 1000, 300);
		panel = Phone.PanelOf(controller.get());
		Phone.Pass(100);
		assertTrue(WallpaperTest.Near(Pixel(995, 150), 0xFF1B2440));
	}

	/**
	 * The engine's connection comes when the phone delivers it, which may be after the surface:
	 * the first run's proxy finishes without it, and the screen loads once it comes.
	 */
	@Test
	public void TheEngineConnectionMayComeAfterTheSurface() {
		ServePet();
		// bindService to the engine now fails, so neither screen start gets a connection by
		// itself.
		shadowOf(Phone.App()).declareComponentUnbindable(new ComponentName(Phone.App(), VirtualPetEngine.class));
		Phone.StartInteract(new Intent(Phone.App(), Interact.class).putExtra("AsProxyForFrameSize", true), 480, 800);
		// The proxy run, started with AsProxyForFrameSize, must still record initDone even with no
		// engine.
		assertTrue(Phone.App().getSharedPreferences(Paws.SHARED_PREFS_NAME, 0).getBoolean("initDone", false));

		controller = Phone.StartInteract(new Intent(Phone.App(), Interact.class), 480, 800);
		panel = Phone.PanelOf(controller.get());
		assertEquals(List.of(), Options());
		// The connection is delivered by hand with the served engine's binder. The options appear
		// only after this call.
		panel.vpEngineConnection.onServiceConnected(new ComponentName(Phone.App(), VirtualPetEngine.class), pet.onBind(null));
		Phone.Pass(3500);
		assertEquals(List.of("I am a boy.", "I am a girl."), Options());
	}

	@Test
	public void ATappedOptionGetsTheAnswerAndContinueBringsTheRootPrompts() {
		ServePet();
		Open();
		Phone.Pass(1000);
		// One second after opening, the options are still sliding in, and this tap leaves the
		// gender Unknown.
		Tap("txtOption", "I am a boy.");
		assertEquals(VirtualPetEngine.UserGender.Unknown, engine.GetUserGender());

		Phone.Pass(2500);
		// 2500 ms later, 3500 ms in all, the same tap counts and sets Male.
		Tap("txtOption", "I am a boy.");
		assertEquals(VirtualPetEngine.UserGender.Male, engine.GetUserGender());
		Phone.Pass(2000);
		Interact.Panel.TextObject tmpBoy = Find("txtOption", "I am a boy.");
		// The chosen option has moved up to within 60 px of the "You:" label, and the other option
		// has moved past the right edge.
		assertTrue(tmpBoy.coordinates[1] < Find("txtYou", "You:").coordinates[1] + 60);
		assertTrue(Find("txtOption", "I am a girl.").coordinates[0] > 480);
		assertEquals(List.of(), Options());
		assertNotNull(Find("txtPetSpeech", "Nice to meet you!"));
		Phone.Pass(2000);
		Tap("txtContinue", "Continue");
		Phone.Pass(3000);
		assertEquals(List.of("How are you doing?", "Good dog!"), Options());
	}

	@Test
	public void AReplyWithFollowUpsBringsTheNextOptions() {
		ServePet();
		// With the greeting disposed, 135 ticks (HOUR / 2) bring the food request, as
		// VirtualPetEngineTest also expects.
		engine.DisposeOfEvent(engine.GetEvents().get(0));
		Phone.Pass(135 * VirtualPetEngineTest.TICK);
		Open();
		Phone.Pass(3500);
		Tap("txtOption", "Not now, sorry.");
		Phone.Pass(4500);
		assertNotNull(Find("txtPetSpeech", "Oh. Maybe later then."));
		// The reply "Oh. Maybe later then." comes with one follow-up option, and choosing it feeds
		// the pet.
		assertEquals(List.of("Actually, here is a snack."), Options());
		Phone.Pass(500);
		Tap("txtOption", "Actually, here is a snack.");
		Phone.Pass(4000);
		assertNotNull(Find("txtPetSpeech", "Mmm, a snack!"));
		assertNotNull(Find("txtContinue", "Continue"));
		assertTrue(pet.states.contains("NotHungry"));
	}

	@Test
	public void ContentTwoShowsTheAgeInDogYearsMonthsOrDays() {
		ServePet();
		engine.DisposeOfEvent(engine.GetEvents().get(0));
		Open();
		String[] tmpAges = {"Age:   2.8 Dog Days Old.", "Age:   4.7 Dog Months Old.", "Age:   3.5 Dog Years Old."};
		// Each age in hours sets pet.age directly. Each should be shown in a different unit: days,
		// then months, then years.
		float[] tmpHours = {10, 500, 4380};
		for (int i = 0; i < tmpAges.length; i++) {
			pet.age = tmpHours[i];
			Phone.Pass(4000);
			Tap("txtOption", "How are you doing?");
			Phone.Pass(4000);
			assertNotNull(Find("txtStatistics", tmpAges[i]));
			assertNotNull(Find("txtStatistics", "Weight:   Underweight"));
			assertNotNull(Find("txtStatistics", "Happiness:   " + engine.GetHappiness() + "%"));
			// Continue closes the statistics, so the next round can tap the same prompt again.
			Tap("txtContinue", "Continue");
		}
	}

	@Test
	public void WalksPawsAcrossInTheWallpapersSizeAndColours() {
		// The colours are stored as ints before the engine or wallpaper starts, so both read them
		// when they come up.
		Phone.App().getSharedPreferences(Paws.SHARED_PREFS_NAME, 0).edit()
				.putInt("paw_inner_color", Color.RED).putInt("paw_outer_color", Color.YELLOW).commit();
		ServePet();
		Open();
		// 48 is the paw width when no size is chosen, as PawsSettingsTest also expects.
		assertEquals(48, panel.walkBitmaps.get(0).bitmap.getWidth());
		boolean tmpInner = false, tmpOuter = false;
		int[] tmpPixels = new int[480 * 800];
		// Up to forty frames, half a second apart. Each frame scans all 480 * 800 pixels until
		// both paw colours have been seen.
		for (int i = 0; i < 40 && !(tmpInner && tmpOuter); i++) {
			Phone.Pass(500);
			Bitmap tmpScreen = Phone.Screen(panel.getHolder());
			tmpScreen.getPixels(tmpPixels, 0, 480, 0, 0, 480, 800);
			for (int tmpPixel : tmpPixels) {
				tmpInner |= WallpaperTest.Near(tmpPixel, 0xFFFF0001);
				tmpOuter |= WallpaperTest.Near(tmpPixel, 0xFFFFFF01);
			}
		}
		assertTrue(tmpInner && tmpOuter);
	}

	@Test
	public void GivesTheAdTheGenderAndReportsToAnalytics() {
		ServePet();
		List<VirtualPetEngine.Event> tmpEvents = engine.GetEvents();
		engine.FinaliseChildren(tmpEvents.get(0));
		// Answering the greeting with 2102 sets the user to female before the screen opens, so the
		// ad receives FEMALE.
		engine.DisposeOfEvent(engine.SubmitSelectionToEvent(tmpEvents.get(0).GetSerialNumber(), 2102));
		Open();
		assertTrue(Logged("MoPubView", "setGender FEMALE"));
		assertTrue(Logged("MoPubView", "loadAd"));
		assertTrue(Logged("GoogleAnalyticsTracker", "trackPageView /Paws_Interact"));
		Phone.Pass(4000);
		Tap("txtOption", "Good dog!");
		// Tapping a root option is logged as a selection, and the event's end is logged as a
		// termination.
		assertTrue(Logged("GoogleAnalyticsTracker", "trackEvent UI_Interaction Select_Option Interact 3"));
		assertTrue(Logged("GoogleAnalyticsTracker", "trackEvent UI_Interaction EventTermination Interact 0"));
	}

	static boolean Logged(String pTag, String pMessage) {
		for (ShadowLog.LogItem tmpItem : ShadowLog.getLogsForTag(pTag)) {
			// Matches a whole log message exactly, for the given tag only.
			if (tmpItem.msg.equals(pMessage)) return true;
		}
		return false;
	}

	@Test
	public void LeavingStopsTheDrawLoopAndLetsThePetGoOn() {
		ServePet();
		Open();
		long tmpTicks = pet.ticks;
		Phone.Pass(60000);
		// While the screen shows, the pet engine counts no ticks, even across 60 s.
		assertEquals(tmpTicks, pet.ticks);

		Phone.Leave(controller);
		int tmpFrames = ((Phone.BitmapHolder) panel.getHolder()).frames;
		Phone.Pass(60000);
		assertEquals(tmpFrames, ((Phone.BitmapHolder) panel.getHolder()).frames);
		// After leaving, the frame count stays fixed. The engine ticks again: 60000 ms / 13333 ms
		// is about 4.5, so at least four ticks.
		assertTrue(pet.ticks >= tmpTicks + 4);
		assertFalse(panel.panelIsVisible);
	}
}
