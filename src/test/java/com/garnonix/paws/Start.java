package com.garnonix.paws;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
			Phone.Pass((tmpSecond - tmpPassed) * 1000L);
			tmpPassed = tmpSecond;
			Phone.Save(Phone.Screen(tmpEngine.getSurfaceHolder()), "wallpaper-" + tmpSecond + "s");
		}
	}

	@Test
	public void Conversation() throws Exception {
		VirtualPetEngine tmpPetEngine = Phone.ServePetEngine();
		Intent tmpIntent = new Intent(Phone.App(), Interact.class);
		tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		tmpIntent.putExtra("UserGender", tmpPetEngine.userGender);
		Interact tmpActivity = Phone.StartInteract(tmpIntent, 480, 800).get();
		Phone.Pass(6000);
		Phone.Save(Phone.Screen(Phone.PanelOf(tmpActivity).getHolder()), "conversation");
	}
}
