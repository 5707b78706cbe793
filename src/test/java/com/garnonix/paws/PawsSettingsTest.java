/*
 * Checks that choices made on the settings screen reach a wallpaper that is already running. Large
 * paw size changes the width from 48 to 57, and Pink sets the inner paw colour to 0xFFF48FB1.
 */
package com.garnonix.paws;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PawsSettingsTest {

	@Test
	public void AChoiceOnTheScreenReachesTheRunningWallpaper() {
		Phone.ServePetEngine();
		Paws.CubeEngine tmpWallpaper = Phone.StartWallpaper(480, 800);
		assertEquals(48, tmpWallpaper.GetPawWidth());
		// setup runs the activity through create, start and resume, so its preference list is
		// filled before Choose looks for titles.
		PawsSettings tmpSettings = Robolectric.buildActivity(PawsSettings.class).setup().get();

		Phone.Choose(tmpSettings, "Paw size", "Large");
		assertEquals(57, tmpWallpaper.GetPawWidth());
		Phone.Choose(tmpSettings, "Inner paw colour", "Pink");
		assertEquals(0xFFF48FB1, tmpWallpaper.GetInnerPawColour());
	}
}
