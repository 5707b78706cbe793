package com.garnonix.paws;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirtualPetEngineTest {

	@Test
	public void ServesTheWelcomeEventThroughItsBinder() {
		VirtualPetEngine tmpService = Robolectric.buildService(VirtualPetEngine.class).create().get();
		VirtualPetEngineInterface tmpEngine = (VirtualPetEngineInterface) tmpService.onBind(new Intent());

		List<VirtualPetEngine.Event> tmpEvents = tmpEngine.GetEvents();
		assertEquals(1, tmpEvents.size());
		assertEquals(2001, tmpEvents.get(0).GetContentObject().GetId());
		assertEquals(2, tmpEngine.FinaliseChildren(tmpEvents.get(0)).GetContentObject().GetChildContentObjects().size());
	}
}
