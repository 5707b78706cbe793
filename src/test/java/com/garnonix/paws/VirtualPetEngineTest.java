/*
 * Tests the pet engine service through its binder interface, with the real content and its own
 * saved files. Phone.Pass moves the clock tick by tick. Start can be called a second time to build
 * a new service, which reads what the first one saved. The helpers mirror the conversation screen:
 * FinaliseChildren comes before SubmitSelectionToEvent, and only terminated events are disposed.
 * HOUR converts hours of pet life into ticks.
 */
package com.garnonix.paws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The pet engine as Android creates it, reached through its binder as the wallpaper and the
 * conversation screen reach it, with the real content and its own files. A tick is 13.333 s.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualPetEngineTest {
	/**
	 * A tick lasts 13333 ms. HOUR is 270 ticks: 270 * 13.333 s is about 3600 s, one hour.
	 */
	static final long TICK = 13333;
	static final int HOUR = 270;

	/** Takes the wallpaper's side of the engine's callbacks. */
	static class Wallpaper implements PawsInterface {
		int changes = 0;
		VirtualPetEngine.UserGender gender;

		public void NotifyGenderSet(VirtualPetEngine.UserGender pGender) { gender = pGender; }
		public void NotifyEventsChanged() { changes++; }
		public int GetInnerPawColour() { return 1; }
		public int GetOuterPawColour() { return 2; }
		public int GetPawWidth() { return 3; }
	}

	VirtualPetEngine service;
	VirtualPetEngineInterface engine;

	void Start() {
		service = Robolectric.buildService(VirtualPetEngine.class).create().get();
		engine = (VirtualPetEngineInterface) service.onBind(new Intent());
	}

	/** Lets time pass until the engine has counted pTicks ticks. */
	void PassToTick(long pTicks) {
		// Passes the time of the remaining ticks. The assertion fails if the engine's count has
		// drifted from the clock.
		Phone.Pass((pTicks - service.ticks) * TICK);
		assertEquals(pTicks, service.ticks);
	}

	List<Integer> EventIds() {
		List<Integer> tmpIds = new ArrayList<Integer>();
		for (VirtualPetEngine.Event tmpEvent : engine.GetEvents()) {
			tmpIds.add(tmpEvent.GetContentObject().GetId());
		}
		return tmpIds;
	}

	VirtualPetEngine.Event EventOf(VirtualPetEngine.EventType pType) {
		for (VirtualPetEngine.Event tmpEvent : engine.GetEvents()) {
			if (tmpEvent.GetType() == pType) return tmpEvent;
		}
		return null;
	}

	/** Answers an event with an option, as the conversation screen does, and disposes it once ended. */
	VirtualPetEngine.Event Answer(VirtualPetEngine.Event pEvent, int pOptionId) {
		// The children must be finalised before submitting, as the screen does. The selection is
		// made by the event's serial number and the option's id.
		engine.FinaliseChildren(pEvent);
		VirtualPetEngine.Event tmpEvent = engine.SubmitSelectionToEvent(pEvent.GetSerialNumber(), pOptionId);
		// Events that are not terminated stay in the list, so a follow-up can be answered next.
		if (tmpEvent.GetTerminated()) engine.DisposeOfEvent(tmpEvent);
		return tmpEvent;
	}

	List<Integer> OptionIds(VirtualPetEngine.Event pEvent) {
		List<Integer> tmpIds = new ArrayList<Integer>();
		// FinaliseChildren returns the event, whose content object now holds the offered options.
		for (ContentServer.ContentObject tmpChild : engine.FinaliseChildren(pEvent).GetContentObject().GetChildContentObjects()) {
			tmpIds.add(tmpChild.GetId());
		}
		return tmpIds;
	}

	@Test
	public void LivesADayInTicksWithAWallpaperRegistered() {
		Start();
		Wallpaper tmpWallpaper = new Wallpaper();
		engine.RegisterUpdateReciever(tmpWallpaper);
		// A fresh start counts one tick, as the restart and pause tests expect. After registering
		// the wallpaper, the count is two.
		assertEquals(2, service.ticks);
		assertSame(tmpWallpaper, engine.RequestWallpaperInterface());

		// 6480 ticks is 24 * 270, so the pet is 24 hours old.
		Phone.Pass((6480 - 2) * TICK);
		assertEquals(6480, service.ticks);
		assertEquals(24f, engine.GetAge(), 0.001f);
		assertEquals(6, engine.GetHappiness());
		assertEquals(1, engine.GetWeightHistory().size());
		assertTrue(engine.GetWeightHistory().get(0) < 58.5f);
		assertEquals("UnderWeight", engine.GetWeight());
		assertTrue(service.states.contains("UnderWeight"));
	}

	@Test
	public void ServesEachKindOfEventInTurnAndReportsIt() {
		Start();
		Wallpaper tmpWallpaper = new Wallpaper();
		engine.RegisterUpdateReciever(tmpWallpaper);
		assertEquals(List.of(2001), EventIds());

		// 135 ticks (half an hour) bring the first food request and one change notice to the
		// wallpaper.
		PassToTick(HOUR / 2);
		assertEquals(List.of(2001, 1001), EventIds());
		assertEquals(1, tmpWallpaper.changes);
		PassToTick(4 * HOUR);
		assertTrue(EventIds().contains(2002));
		PassToTick(16 * HOUR);
		assertNotEquals(null, EventOf(VirtualPetEngine.EventType.Random));
		PassToTick(24 * HOUR);
		assertTrue(EventIds().contains(3001));
		PassToTick(30 * HOUR);
		assertTrue(EventIds().contains(5001));
		// By 30 hours, six events are open at once.
		assertEquals(6, EventIds().size());
		assertTrue(tmpWallpaper.changes >= 7);
	}

	@Test
	public void FoodRequestsRiseWithHungerAndFeedingPutsThemBack() {
		Start();
		PassToTick(HOUR / 2);
		VirtualPetEngine.Event tmpFood = EventOf(VirtualPetEngine.EventType.Food);
		assertEquals(1001, tmpFood.GetContentObject().GetId());
		assertTrue(service.states.contains("Hungry"));

		// An event's time gives the tick at which the food request grows to the next level.
		PassToTick(tmpFood.time);
		tmpFood = EventOf(VirtualPetEngine.EventType.Food);
		assertEquals(1002, tmpFood.GetContentObject().GetId());
		assertTrue(service.states.contains("VeryHungry"));
		assertEquals(List.of(1101, 1102), OptionIds(tmpFood).stream().sorted().toList());

		PassToTick(tmpFood.time);
		tmpFood = EventOf(VirtualPetEngine.EventType.Food);
		assertEquals(1003, tmpFood.GetContentObject().GetId());
		assertTrue(service.states.contains("Starving"));
		// Going from VeryHungry to Starving replaces the state rather than adding to it.
		assertFalse(service.states.contains("VeryHungry"));

		VirtualPetEngine.Event tmpAnswered = Answer(tmpFood, 1101);
		assertEquals(1201, tmpAnswered.GetContentObject().GetId());
		assertTrue(tmpAnswered.GetTerminated());
		assertTrue(service.states.contains("NotHungry"));
		assertNull(EventOf(VirtualPetEngine.EventType.Food));
		// After feeding, no new food request comes for eight hours less one tick.
		PassToTick(service.ticks + 8 * HOUR - 1);
		assertNull(EventOf(VirtualPetEngine.EventType.Food));
	}

	@Test
	public void StuffedPetGetsItsOwnReply() {
		Start();
		PassToTick(HOUR / 2);
		// Energy set to 2000 makes the feeding leave the pet Stuffed, which picks reply 1204.
		service.energy = 2000;
		VirtualPetEngine.Event tmpAnswered = Answer(EventOf(VirtualPetEngine.EventType.Food), 1101);
		assertTrue(service.states.contains("Stuffed"));
		assertEquals(1204, tmpAnswered.GetContentObject().GetId());
	}

	@Test
	public void ServesAnotherRelationshipEventOnceTheFirstIsDisposed() {
		Start();
		Answer(engine.GetEvents().get(0), 2101);
		PassToTick(4 * HOUR);
		VirtualPetEngine.Event tmpFirst = EventOf(VirtualPetEngine.EventType.Relationship);
		assertEquals(2002, tmpFirst.GetContentObject().GetId());
		int tmpFirstReply = Answer(tmpFirst, 2103).GetContentObject().GetId();
		assertNull(EventOf(VirtualPetEngine.EventType.Relationship));

		// The second relationship event, 2003, is due 28 hours after the first one is disposed at
		// 4 hours.
		PassToTick(4 * HOUR + 28 * HOUR);
		VirtualPetEngine.Event tmpNext = EventOf(VirtualPetEngine.EventType.Relationship);
		assertEquals(2003, tmpNext.GetContentObject().GetId());
		// The same answer takes the other reply this time: the loop is not repeated.
		assertNotEquals(tmpFirstReply, Answer(tmpNext, 2103).GetContentObject().GetId());
	}

	@Test
	public void ServesOneHygieneEventAtATime() {
		Start();
		PassToTick(30 * HOUR);
		assertEquals(5001, EventOf(VirtualPetEngine.EventType.Hygiene).GetContentObject().GetId());
		PassToTick(30 * HOUR + 110 * HOUR);
		int tmpHygiene = 0;
		for (VirtualPetEngine.Event tmpEvent : engine.GetEvents()) {
			if (tmpEvent.GetType() == VirtualPetEngine.EventType.Hygiene) tmpHygiene++;
		}
		assertEquals(1, tmpHygiene);
	}

	@Test
	public void RootPromptsConverseSubmitAndGoToHistory() throws Exception {
		Start();
		Wallpaper tmpWallpaper = new Wallpaper();
		engine.RegisterUpdateReciever(tmpWallpaper);
		Answer(engine.GetEvents().get(0), 2102);
		assertEquals(VirtualPetEngine.UserGender.Female, engine.GetUserGender());
		assertEquals(VirtualPetEngine.UserGender.Female, tmpWallpaper.gender);

		// The root event is not added to the list by itself. The test adds it, as the conversation
		// screen does.
		VirtualPetEngine.Event tmpRoot = engine.GenerateRootEvent();
		engine.GetEvents().add(tmpRoot);
		assertEquals(List.of(2, 3), OptionIds(tmpRoot));
		float tmpHappiness = service.happiness;
		VirtualPetEngine.Event tmpAnswered = Answer(tmpRoot, 3);
		assertEquals(12, tmpAnswered.GetContentObject().GetId());
		// Answering prompt 3 with reply 12 raises happiness by at least 3.
		assertTrue(service.happiness >= tmpHappiness + 3);
		assertTrue(engine.GetEvents().isEmpty());

		String tmpHistory = new String(Files.readAllBytes(service.getFileStreamPath("history.csv").toPath()));
		// The history file begins with a version line. Each H= entry records a conversation's path
		// of ids, such as 2001, 2102, 2201, and 0, 3, 12 for the root prompt.
		assertTrue(tmpHistory.startsWith("PawsVersion=1.0\n"));
		assertTrue(tmpHistory.contains("]H=2001,2102,2201,"));
		assertTrue(tmpHistory.contains("]H=0,3,12,"));
	}

	@Test
	public void StoredStatesOpenAndCloseRootPrompts() {
		Start();
		PassToTick(30 * HOUR);
		// Reply 5102 stores Muddy, which opens root prompt 4. Answering prompt 4 clears Muddy
		// again.
		Answer(EventOf(VirtualPetEngine.EventType.Hygiene), 5102);
		assertTrue(service.states.contains("Muddy"));

		VirtualPetEngine.Event tmpRoot = engine.GenerateRootEvent();
		engine.GetEvents().add(tmpRoot);
		assertEquals(List.of(2, 3, 4), OptionIds(tmpRoot));
		assertEquals(5201, Answer(tmpRoot, 4).GetContentObject().GetId());
		assertFalse(service.states.contains("Muddy"));
	}

	@Test
	public void KeepsThePetAcrossARestart() {
		// Saved as an app targeting Android 7 or later, which may not make its files world-readable.
		Phone.App().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		Start();
		Answer(engine.GetEvents().get(0), 2101);
		// A root prompt left open, as the conversation screen adds it, sits before the food request.
		engine.GetEvents().add(engine.GenerateRootEvent());
		PassToTick(HOUR / 2);
		float tmpWeight = service.weight;

		Start();
		// The restarted service counts one tick more than was saved: 135 + 1 = 136.
		assertEquals(HOUR / 2 + 1, service.ticks);
		assertEquals(VirtualPetEngine.UserGender.Male, engine.GetUserGender());
		assertEquals(tmpWeight, service.weight, 0.01f);
		// Of the open events, only the food request 1001 comes back after the restart.
		assertEquals(List.of(1001), EventIds());
	}

	@Test
	public void RefusesAPetSavedByANewerVersion() throws Exception {
		Start();
		try (FileOutputStream tmpOut = new FileOutputStream(service.getFileStreamPath("state.csv"))) {
			// The file's version is newer than the engine's, so the next Start ignores the file,
			// begins a new pet at one tick, and shows a toast.
			tmpOut.write("PawsVersion=2.0\nTicks=5000\n".getBytes());
		}
		Start();
		assertEquals(1, service.ticks);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Found saved pet created with a newer version"));
	}

	@Test
	public void PausesWhileTheConversationScreenShows() {
		Start();
		engine.RequestEventGeneration(false);
		Phone.Pass(100 * TICK);
		// With event generation off, 100 ticks of time pass but the count stays at 1.
		assertEquals(1, service.ticks);
		VirtualPetEngine.Event tmpRoot = engine.GenerateRootEvent();
		engine.GetEvents().add(tmpRoot);

		engine.RequestEventGeneration(true);
		// Turning generation back on removes the open root event. Ten ticks then bring the count
		// to 11.
		assertFalse(engine.GetEvents().contains(tmpRoot));
		Phone.Pass(10 * TICK);
		assertEquals(11, service.ticks);
	}
}
