/*
 * Runs Paws through three scenes and saves PNGs through Phone.Save rather than asserting anything.
 * The scenes are the wallpaper over time, a conversation opened by a dock tap, and settings
 * choices applied to the wallpaper. Each scene serves the pet engine first, so the wallpaper and
 * the screen bind to it.
 */
package com.garnonix.paws;

import android.app.WallpaperManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts Paws on Robolectric, which plays the phone, and writes what the screen shows to PNG files
 * under target/screens. Run one start at a time, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void Wallpaper() throws Exception {
		Phone.ServePetEngine();
		Paws.CubeEngine tmpEngine = Phone.StartWallpaper(480, 800);
		int tmpPassed = 0;
		for (int tmpSecond : new int[] {2, 5, 20, 60}) {
			// Only the time since the last shot passes, so the shots fall at 2, 5, 20 and 60 s in
			// all. For example, the second shot passes (5 - 2) * 1000 ms.
			Phone.Pass((tmpSecond - tmpPassed) * 1000L);
			tmpPassed = tmpSecond;
			Phone.Save(Phone.Screen(tmpEngine.getSurfaceHolder()), "wallpaper-" + tmpSecond + "s");
		}
	}

	@Test
	public void Conversation() throws Exception {
		Phone.ServePetEngine();
		Paws.CubeEngine tmpWallpaper = Phone.StartWallpaper(480, 800);
		Phone.Pass(2000);
		// A single tap at the dock point InteractTest uses, made two seconds after the start.
		tmpWallpaper.onCommand(WallpaperManager.COMMAND_TAP, 30, 370, 0, null, false);
		Intent tmpIntent = Shadows.shadowOf(Phone.App()).getNextStartedActivity();
		Interact tmpActivity = Phone.StartInteract(tmpIntent, 480, 800).get();
		Phone.Pass(6000);
		Phone.Save(Phone.Screen(Phone.PanelOf(tmpActivity).getHolder()), "conversation");
	}

	@Test
	public void Settings() throws Exception {
		Phone.ServePetEngine();
		Paws.CubeEngine tmpWallpaper = Phone.StartWallpaper(480, 800);
		PawsSettings tmpSettings = Robolectric.buildActivity(PawsSettings.class).setup().get();
		Phone.Save(Phone.Screen(tmpSettings, 480, 800), "settings");
		Phone.Choose(tmpSettings, "Paw size", "Large");
		Phone.Choose(tmpSettings, "Dock theme", "Light");
		// Twenty seconds let the wallpaper draw with the new paw size and dock theme before it is
		// saved.
		Phone.Pass(20000);
		Phone.Save(Phone.Screen(tmpWallpaper.getSurfaceHolder()), "wallpaper-large-paws-light-dock");
	}
}
