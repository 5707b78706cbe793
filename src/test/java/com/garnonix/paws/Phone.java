package com.garnonix.paws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The phone's part, as Robolectric plays it: surfaces that draw into a Bitmap, the real pet engine
 * served to bindService, the activities the code starts, time passing on the main looper, and
 * screens written to PNG. Robolectric's own holders give no canvas, so the two shadows below
 * (named in robolectric.properties) hand the wallpaper engine and each SurfaceView a BitmapHolder.
 */
public class Phone {

	/** A surface holder whose canvas is a Bitmap of the size set by setFixedSize. */
	public static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		Bitmap bitmap;
		int frames = 0;

		@Override
		public void setFixedSize(int pWidth, int pHeight) {
			bitmap = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			frames++;
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		/** Gives the surface a size and fires surfaceCreated and surfaceChanged, as the window does. */
		public void Create(int pWidth, int pHeight) {
			setFixedSize(pWidth, pHeight);
			for (SurfaceHolder.Callback tmpCallback : new ArrayList<SurfaceHolder.Callback>(getCallbacks())) {
				tmpCallback.surfaceCreated(this);
			}
			emitSurfaceChanged(PixelFormat.RGBA_8888, pWidth, pHeight);
		}

		/** Fires surfaceDestroyed on every callback, as the window does when it goes. */
		public void Destroy() {
			for (SurfaceHolder.Callback tmpCallback : new ArrayList<SurfaceHolder.Callback>(getCallbacks())) {
				tmpCallback.surfaceDestroyed(this);
			}
		}
	}

	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		private final BitmapHolder holder = new BitmapHolder();

		@Implementation
		protected SurfaceHolder getSurfaceHolder() {
			return holder;
		}
	}

	@Implements(SurfaceView.class)
	public static class ShadowBitmapSurfaceView extends ShadowSurfaceView {
		private final BitmapHolder holder = new BitmapHolder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	static Application App() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the pet engine service and serves its binder to every bindService that names it. */
	static VirtualPetEngine ServePetEngine() {
		VirtualPetEngine tmpService = Robolectric.buildService(VirtualPetEngine.class).create().get();
		shadowOf(App()).setComponentNameAndServiceForBindService(new ComponentName(App(), VirtualPetEngine.class), tmpService.onBind(null));
		return tmpService;
	}

	/**
	 * Starts the wallpaper as the home screen does: the service, its engine, a surface of the given
	 * size, visibility and the first offsets. Then the activities it started are run.
	 */
	static Paws.CubeEngine StartWallpaper(int pWidth, int pHeight) {
		Paws tmpPaws = Robolectric.buildService(Paws.class).create().get();
		Paws.CubeEngine tmpEngine = (Paws.CubeEngine) tmpPaws.onCreateEngine();
		SurfaceHolder tmpHolder = tmpEngine.getSurfaceHolder();
		tmpEngine.onCreate(tmpHolder);
		tmpHolder.setFixedSize(pWidth, pHeight);
		tmpEngine.onSurfaceCreated(tmpHolder);
		tmpEngine.onSurfaceChanged(tmpHolder, PixelFormat.RGBA_8888, pWidth, pHeight);
		tmpEngine.onVisibilityChanged(true);
		tmpEngine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
		Pass(0);
		RunStartedActivities(pWidth, pHeight);
		return tmpEngine;
	}

	/** Launches each activity the code has asked for since the last call. */
	static void RunStartedActivities(int pWidth, int pHeight) {
		Intent tmpIntent;
		while ((tmpIntent = shadowOf(App()).getNextStartedActivity()) != null) {
			StartInteract(tmpIntent, pWidth, pHeight);
		}
	}

	/**
	 * Starts Interact with the given intent and gives its panel a surface. An activity that
	 * finishes at once, as the first run's proxy does, is taken down as Android takes it down.
	 */
	static ActivityController<Interact> StartInteract(Intent pIntent, int pWidth, int pHeight) {
		ActivityController<Interact> tmpController = Robolectric.buildActivity(Interact.class, pIntent).setup();
		((BitmapHolder) PanelOf(tmpController.get()).getHolder()).Create(pWidth, pHeight);
		if (tmpController.get().isFinishing()) {
			Leave(tmpController);
		}
		return tmpController;
	}

	/** Leaves the screen: the activity pauses, its surface goes, and it is stopped and destroyed. */
	static void Leave(ActivityController<Interact> pController) {
		pController.pause();
		((BitmapHolder) PanelOf(pController.get()).getHolder()).Destroy();
		pController.stop().destroy();
	}

	static Interact.Panel PanelOf(Interact pActivity) {
		ViewGroup tmpContent = (ViewGroup) pActivity.findViewById(android.R.id.content);
		return (Interact.Panel) ((ViewGroup) tmpContent.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Taps the titled item of a settings screen, then the entry in the list that it opens. The
	 * list then posts its dismissal to its window, which Robolectric leaves unattached, so the
	 * dialog is dismissed here as that post would.
	 */
	static void Choose(PreferenceActivity pScreen, String pTitle, String pEntry) {
		ListView tmpItems = pScreen.getListView();
		for (int i = 0; i < tmpItems.getAdapter().getCount(); i++) {
			if (pTitle.contentEquals(((Preference) tmpItems.getAdapter().getItem(i)).getTitle())) {
				tmpItems.performItemClick(null, i, i);
			}
		}
		AlertDialog tmpDialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter tmpEntries = tmpDialog.getListView().getAdapter();
		for (int i = 0; i < tmpEntries.getCount(); i++) {
			if (pEntry.equals(String.valueOf(tmpEntries.getItem(i)))) {
				shadowOf(tmpDialog).clickOnItem(i);
			}
		}
		tmpDialog.dismiss();
		Pass(100);
	}

	/** What an activity's window shows, drawn at the given size. */
	static Bitmap Screen(Activity pActivity, int pWidth, int pHeight) {
		View tmpRoot = pActivity.getWindow().getDecorView();
		tmpRoot.measure(View.MeasureSpec.makeMeasureSpec(pWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(pHeight, View.MeasureSpec.EXACTLY));
		tmpRoot.layout(0, 0, pWidth, pHeight);
		Bitmap tmpScreen = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
		tmpRoot.draw(new Canvas(tmpScreen));
		return tmpScreen;
	}

	static Bitmap Screen(SurfaceHolder pHolder) {
		return ((BitmapHolder) pHolder).bitmap;
	}

	/**
	 * Lets time pass: runs the main looper's tasks in order, moving the clock to each one. The
	 * draw loops may repost with no delay, so the clock moves on a millisecond after 100 tasks at
	 * one instant.
	 */
	static void Pass(long pMillis) {
		ShadowLooper tmpLooper = shadowOf(Looper.getMainLooper());
		long tmpEnd = SystemClock.uptimeMillis() + pMillis;
		int tmpAtOneInstant = 0;
		for (;;) {
			long tmpNext = tmpLooper.getNextScheduledTaskTime().toMillis();
			if (tmpNext == 0 || tmpNext > tmpEnd) {
				break;
			}
			long tmpNow = SystemClock.uptimeMillis();
			if (tmpNext > tmpNow) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(tmpNext - tmpNow));
				tmpAtOneInstant = 0;
			} else if (++tmpAtOneInstant > 100) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
				tmpAtOneInstant = 0;
			}
			tmpLooper.runOneTask();
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, tmpEnd - SystemClock.uptimeMillis())));
	}

	/** Writes the picture to target/screens/NAME.png and prints its path. */
	static File Save(Bitmap pBitmap, String pName) throws IOException {
		File tmpFile = new File("target/screens", pName + ".png").getAbsoluteFile();
		tmpFile.getParentFile().mkdirs();
		try (FileOutputStream tmpOut = new FileOutputStream(tmpFile)) {
			pBitmap.compress(Bitmap.CompressFormat.PNG, 100, tmpOut);
		}
		System.out.println("Wrote " + tmpFile);
		return tmpFile;
	}
}
