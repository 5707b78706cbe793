/*
 * Runs a live wallpaper whose engine draws a background, a timed trail of fading paw prints and,
 * when the pet feature is on, a dock bitmap that slides out from one screen edge with a pup icon
 * and a message badge. Almost every setting lives in one shared-preferences file:
 * onSharedPreferenceChanged loads all of them when given a null key and reacts key by key
 * afterwards, and onSurfaceChanged has to run that load before it builds bitmaps sized from the
 * screen width and height. drawFrame locks the surface, calls drawCanvas and reposts itself
 * through the handler after the delay drawCanvas computes, so frames come quickly only while
 * something is fading or sliding. The engine binds to the pet service, registers itself as that
 * service's update receiver and, when new events arrive, pops the dock open with a badge. A tap
 * while a dock move is armed chooses the nearest wall, and the new position is saved as ratios of
 * the screen size so it survives size changes.
 */
package com.garnonix.paws;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Hosts the wallpaper engines and owns what they share: the draw handler and the analytics
 * tracker. The service opens the tracking session when it is created and, when it is destroyed,
 * stops the pet service and closes the session.
 */
public class Paws extends WallpaperService {
/**
 * Created when the service is constructed, so every posted frame runs on that thread's looper; all
 * engines post their frame runnables here.
 */
private final Handler mHandler = new Handler();
/**
 * Set in onCreate before any engine exists, because the engine's preference loading records custom
 * variables on it.
 */
GoogleAnalyticsTracker tracker;
private final float dockTagWidthRatio = (float).08446866;

public static final String VERSION_STRING = "1.0";

/**
 * Name of the preferences file the engine reads, listens to and writes back to (dock position,
 * visible frame, background flag and so on).
 */
public static final String SHARED_PREFS_NAME = "PawPreferences";

/**
 * How the background fills the screen: Parallax pans a bitmap that is wider than the screen with
 * the launcher offset, Fit stretches the bitmap to the exact screen size, and Center draws it
 * unscaled in the middle of a white fill.
 */
private enum Scaling {
	Parallax, Fit, Center
}
private enum DockTheme {
	Light, Dark
}
/**
 * How far the dock is slid out: Hidden draws nothing, Semi shows dockSemiWidth pixels and Full
 * shows dockFullWidth pixels; each change animates from oldDockDeployment to dockDeployment.
 */
private enum DockDeployment {
	Hidden, Semi, Full
}
/**
 * Screen edge the dock is attached to; SetDockBitmap derives it from the dock coordinates, and the
 * dock's layout, hit testing and badge placement all branch on it.
 */
private enum Wall {
	Left, Top, Right, Bottom
}
/**
 * Paw print size as a divisor of the controlling screen dimension: 20 for Small, 16.5 for Medium
 * and 14 for Large (see SetPawBitmaps).
 */
private enum PawSize {
	Small, Medium, Large
}

@Override
public void onCreate() {
	super.onCreate();
	
	// One analytics session serves the whole service; the engine later tags it with custom
	// variables for the background and pet settings, and onDestroy closes it.
	tracker = GoogleAnalyticsTracker.getInstance();

	tracker.startNewSession("UA-XXXXXXXX-X", 60, getApplicationContext());
	tracker.setProductVersion("PawsVersion", "4");
	
	// Records one page view each time the service is created, not once per engine.
	tracker.trackPageView("/Paws_Wallpaper");

}

@Override
public void onDestroy() {
	super.onDestroy();
	
	// stop the pet engine and close the tracking session
	stopService(new Intent(getApplicationContext(),VirtualPetEngine.class));
	// Closed after the pet service is stopped, so no engine can record to a finished session.
	tracker.stopSession();
}

@Override
public Engine onCreateEngine() {
	// Each call makes a separate engine with its own bitmaps, preferences listener and pet
	// binding; all of them share mHandler.
	return new CubeEngine();
}

/**
 * The wallpaper engine. It is the preferences listener and the pet service's update receiver, and
 * it keeps all the drawing state. Callbacks reach it from the framework (surface, visibility,
 * offsets, taps), from preference commits (including its own writes) and from the pet service;
 * each of them changes fields and most end in drawFrame, which redraws from those fields.
 */
class CubeEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener, PawsInterface {

	private String tag = "Paws";
	
	private boolean deviceIsTablet = false;	//important for settings that are scaled depending on width or height
	private boolean petUpdateEnabled = true; //flag to prevent Paws from updating pet while new dock location pending
	
	/**
	 * Stays false until the visible-frame measurement has been saved; until then drawCanvas draws
	 * only the background, and every onSurfaceChanged reloads all preferences.
	 */
	private boolean initDone = false;
	
	VirtualPetEngine PetEngine = new VirtualPetEngine();
	
	long lastFrameTime = 0;
	
	/**
	 * Set true only once onServiceConnected has finished registering; the preference handlers read
	 * it to decide whether to bind or unbind.
	 */
	boolean engineBound = false;
	/**
	 * The one connection passed to every bindService call, so a single unbindService releases the
	 * binding; it is nulled whenever the engine unbinds.
	 */
	ServiceConnection vpEngineConnection;
	/**
	 * The service's binder cast to its interface; null until the service connects, and nulled
	 * again in onDestroy after deregistering.
	 */
	VirtualPetEngineInterface vpInterface;
	/**
	 * Picks fade-out times for paw print events whose fadeOutTime is 1, giving each one a random
	 * value from 1000 to 2000 ms.
	 */
	Random rndGen = new Random();
	
	/**
	 * -1 until loaded from preferences or measured; a top dock uses visibleTop as its upper edge,
	 * and SetDockBitmap treats a dock y equal to visibleTop or visibleBottom as the top or bottom
	 * wall.
	 */
	private int visibleTop = -1;
	private int visibleBottom = -1;
	
	//dock coordinates
	private float dockDefaultXRatio = (float) 0;
	/**
	 * Used when the preferences hold no dockX or dockY: an x ratio of 0 puts the dock on the left
	 * wall, and a y ratio of 0.4 puts its top at 40% of the height.
	 */
	private float dockDefaultYRatio = (float) 0.4;
	
	//Preference variables
	boolean virtualPetOn = true;
	
	/**
	 * Milliseconds until the next frame, recomputed by every drawCanvas and handed to postDelayed
	 * by drawFrame.
	 */
	int drawDelay = 0;
	/**
	 * Sets the frame spacing during fades and slides: 1000/60 is 16 ms in integer division.
	 */
	int targetFrameRate = 60;
	
	/**
	 * dockDeployment is the state being shown or moved to and oldDockDeployment the state the
	 * current slide starts from; GetDockRects interpolates between the two.
	 */
	DockDeployment dockDeployment = DockDeployment.Semi;
	DockDeployment oldDockDeployment = DockDeployment.Hidden;
	DockTheme dockTheme = DockTheme.Dark;
	Wall dockWall = Wall.Left;
	boolean activeEvent = true;
	boolean dockIsVisible = true;
	/**
	 * Starts true with a start time two seconds in the future (see onCreate), so the dock's first
	 * slide from Hidden to Semi begins about two seconds after creation.
	 */
	boolean dockIsAnimating = true;
	boolean dockAnimatePending = false;    //the dock is set to retract some time in the future
	/**
	 * Pixel anchor of the dock: for the left and right walls x is 0 or width and y is the dock's
	 * top; for the top and bottom walls x is the centre of the semi strip and y is the wall row.
	 */
	int[] dockCoordinates = new int[2]; //where the dock will be drawn
	/**
	 * What is saved as dockX and dockY; SetDockBitmap multiplies these back by the current width
	 * and height, so the dock keeps its relative place after a resize.
	 */
	float[] dockCoordinatesAsRatios = new float[2];
	/**
	 * Drawable chosen by SetDockBitmap from wall, theme and resolution; it keeps its previous
	 * value if the coordinates match no wall.
	 */
	int dockBitmapResourceId = 0;
	
	/**
	 * Filled in by SetDockBitmap from the scaled dock: the semi strip is width/2.55 and the full
	 * strip is width/1.45, so a 197 px wide dock gives 77 and 135.
	 */
	int dockBitmapWidth = 0;
	int dockBitmapHeight = 0;
	int dockSemiWidth = 0;
	int dockFullWidth = -2;
	/**
	 * Start of the current slide in elapsed-realtime milliseconds; while a retraction is pending,
	 * it holds the future moment the slide is due to start.
	 */
	long dockAnimateStartTime = 0;
	long dockAnimateDuration = 650;
	
	int[] pendingDockCoordinates = new int[2]; //where the dock will be moved to (depending on which wall is nearest when user clicks)
	int[] moveCoordinates = new int[2];
	boolean isMoveControlActive = false;
	/**
	 * Armed by the move_dock preference; the next tap then picks a new wall instead of opening the
	 * dock.
	 */
	boolean moveIsPending = false;
	boolean clickedToMove = false;   //flag set when user has clicked to move
	
	Scaling scale = Scaling.Parallax;
	/**
	 * Holds "default" when no custom image has been chosen, which is how the useDefaultBackground
	 * handler detects a missing path.
	 */
	String customWallpaperPath = null;
	boolean parallax = true;
	
	/**
	 * True means currentWallpaper is decoded from resources; false means customWallpaperPath is
	 * loaded, and any failed load sets it back to true.
	 */
	boolean useDefaultBackground = true;
	int currentWallpaper = R.drawable.moomoo;
	
	/**
	 * True makes the next drawCanvas build a new Walk; the event loop sets it again once every
	 * drawable event has expired.
	 */
	boolean walkFinished = true;
	/**
	 * Length of each paw print's fade-in, measured from its scheduled time.
	 */
	long fadeInMilliseconds = 300;
	long fadeOutMilliseconds = 1000;
	/**
	 * Defaults replaced by SetPawBitmaps; the width is passed to Walk, and both values offset each
	 * print so that it is drawn centred on its coordinates.
	 */
	int pawWidth = 40;
	int pawHeight = 40;
	
	/**
	 * Used as the multiply colour of the paw colour filters; 0 until preferences load.
	 */
	int pawOuterColor = 0;
	int pawInnerColor = 0;
	
	/**
	 * paint draws the background, dock, badge and pup; tmpPaint and tmpPaint2 carry the inner and
	 * outer paw colour filters and the per-frame alpha.
	 */
	Paint paint = new Paint();
	Paint pawPaint = new Paint();
	Paint tmpPaint = new Paint();
	Paint tmpPaint2 = new Paint();
	
	Bitmap logo = null;
	Bitmap dock = null;
	Bitmap dockTag = null;
	Bitmap move = null;
    /**
     * Parallax-only bitmap scaled to the screen height and, if the image allows, wider than the
     * screen; onOffsetsChanged and drawCanvas read its width.
     */
    Bitmap parallaxBackground = null;
    Bitmap scaledPawBitmap = null;
    Bitmap scaledPawOuterBitmap = null;
    Bitmap scaledRightPawBitmap = null;
    Bitmap scaledRightPawOuterBitmap = null;
    Bitmap scaledPupBitmap = null;
    Bitmap scaledPupShadow = null;
    /**
     * Fit or Center background; SetBackgroundBitmap recycles whichever of the two background
     * fields the new mode does not use.
     */
    Bitmap scaledBackground = null;
    /**
     * Non-null means a badge is shown on the dock; PostNotification sets it and RemoveNotification
     * clears it.
     */
    Bitmap notificationBitmap = null;
    
    /**
     * The event list from the previous UpdatePet; each new fetch is compared with it to decide
     * whether anything is new.
     */
    List<VirtualPetEngine.Event> virtualPetActionableEvents = new ArrayList<VirtualPetEngine.Event>();
    /**
     * Serial number of the last event seen, used to tell a changed latest event from an unchanged
     * one when no new event was found.
     */
    int lastEventSerialNumber = 0;
    
    private int width;
    private int height;
    /**
     * xFocus is the x in parallaxBackground that is drawn at the centre of the screen, and xRange
     * is how far the window can pan (bitmap width minus screen width).
     */
    private float xFocus;    // part of the parallax effect
    private float xRange;	//part of the parallax effect
    
    Walk walkGen;    //the object that generates the pawprint events
	/**
	 * Events of the current walk, with times relative to walkStartTime; drawCanvas marks them
	 * expired as they finish.
	 */
	List<Walk.WalkEvent> pawPrintEventList;
	Rect[] tmpDockRects;  //variable to hold the rectangle parameters for the dock 
	Rect[] tmpDockTagRects;
	/**
	 * Badge source and destination rectangles, recomputed for each frame that draws the badge.
	 */
	Rect[] tmpNotificationRect;
	/**
	 * Pup source and destination rectangles, derived from the dock destination rectangle each
	 * frame.
	 */
	Rect[] tmpPupRects;
	
	//variables for background drawing in drawCanvas()
	Rect tmpRectSource;   
	Rect tmpRectDest;
	/**
	 * Every event's time, expiryTime and fadeOutTime are offsets from this moment.
	 */
	private long walkStartTime;
	/**
	 * Read once at the start of drawCanvas; GetDockRects uses this same value, so the slide
	 * progress matches the frame being drawn.
	 */
	private long currentTime;
	
    private SharedPreferences mPrefs;	
	
	/**
	 * Lets the anonymous ServiceConnection pass the engine itself to the service, since this
	 * inside the connection is the connection.
	 */
	CubeEngine pawsEngineContext = this;
	
	/**
	 * Sets up the paints and registers for preference changes at construction, so changes can
	 * arrive before onSurfaceChanged has given the engine a width and height.
	 */
	CubeEngine() {
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		pawPaint.setColor(Color.BLACK);
		
		tmpPaint.setColor(Color.BLACK);
		tmpPaint.setFilterBitmap(true);
		tmpPaint.setAntiAlias(true);
		
		tmpPaint2.setFilterBitmap(true);
		tmpPaint2.setAntiAlias(true);

	    // Register for changes to the preferences (so that the wallpaper reloads when prefs change)
		mPrefs = Paws.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    mPrefs.registerOnSharedPreferenceChangeListener(this);
		
	    creationTime = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Recycles each background, dock, pup, paw and badge bitmap that is set and then drops all the
	 * references. onDestroy removes the frame callback first, so no frame can run on a recycled
	 * bitmap; the gc call only asks the runtime to reclaim memory.
	 */
	private void DereferenceBitmaps() {
		// recycle every bitmap that has been set, then drop the references
		if(logo!=null) {
			logo.recycle();}
		if(dock!=null) {
			dock.recycle();}		
		if(move!=null) {
			move.recycle();}
    	if(parallaxBackground!=null){
    		parallaxBackground.recycle();
    	}
	    if(scaledPawBitmap!=null){
	    	scaledPawBitmap.recycle();
	    }	
	    if(scaledPawOuterBitmap!=null){
	    	scaledPawOuterBitmap.recycle();
	    }	    
	    if(scaledRightPawBitmap!=null){
	    	scaledRightPawBitmap.recycle();
	    }	
	    if(scaledRightPawOuterBitmap!=null){
	    	scaledRightPawOuterBitmap.recycle();
	    }	
	    if(scaledPupBitmap!=null) {
	    	scaledPupBitmap.recycle();
	    }
	    if(scaledPupShadow!=null) {
	    	scaledPupShadow.recycle();
	    }
    	if(scaledBackground!=null){
    		scaledBackground.recycle();
    	}
    	
    	if(notificationBitmap!=null){
    		notificationBitmap.recycle();
    	}
    	
    	logo = null;
    	dock = null;
    	move = null;
    	parallaxBackground = null;
    	scaledPawBitmap = null;
    	scaledPawOuterBitmap = null;
    	scaledRightPawBitmap = null;
    	scaledRightPawOuterBitmap = null;
    	scaledPupBitmap = null;
    	scaledPupShadow = null;
    	scaledBackground = null;
    	notificationBitmap = null;
    	
    	// A request rather than a guarantee; the recycled pixel memory is what matters.
    	System.gc();
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		

		setTouchEventsEnabled(true);
		// Puts the first slide's start two seconds in the future; drawCanvas keeps animating and
		// GetDockRects measures progress from this value.
		dockAnimateStartTime = SystemClock.elapsedRealtime() + 2000;
	}

	/**
	 * Tears down in dependency order: cancel pending frames, free the bitmaps, deregister from the
	 * pet service and unbind, then stop listening to preferences, so none of these callbacks can
	 * reach a half-destroyed engine.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mDrawCube);
		DereferenceBitmaps();
		if(vpInterface != null){
			vpInterface.DeRegisterUpdateReciever(pawsEngineContext);
			vpInterface = null;
		}
		// A bind still pending counts too, so its connection is not delivered to a destroyed engine.
		if(vpEngineConnection != null){
			Paws.this.unbindService(vpEngineConnection);
			vpEngineConnection = null;
			engineBound = false;
		}
		virtualPetActionableEvents = null;
		mDrawCube = null;
        
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// mVisible also controls whether drawFrame reposts itself, so hiding the wallpaper ends
		// the frame loop.
		mVisible = visible;
		if (visible) {
			// Draws at once; drawFrame then schedules further frames itself.
			drawFrame();
		} else {
			// Cancels the queued frame so nothing draws while hidden.
			mHandler.removeCallbacks(mDrawCube);
		}
	}

	/**
	 * Stores the new size, loads every preference while initialization is unfinished (the first
	 * call always does, since initDone starts false) and then rebuilds the background, dock and
	 * paw bitmaps for that size. The dock must come before anything that reads dockBitmapHeight,
	 * such as the badge.
	 */
	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.onSurfaceChanged(holder, format, width, height);
		
		this.width = width; 
		this.height = height;
		
		// load the preferences once, until the initialization has been saved
		if(!initDone)
		{
			onSharedPreferenceChanged(mPrefs, null);
		}
		
		// Done after the preference load, because scale, useDefaultBackground and
		// customWallpaperPath decide which bitmap gets decoded.
		SetBackgroundBitmap();
		SetDockBitmap();
		// Needs pawSize, which is set only by the preference load above.
		SetPawBitmaps();
        
	}
	
	@Override
	public void onSurfaceCreated(SurfaceHolder holder){
		super.onSurfaceCreated(holder);
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		// Clearing mVisible stops drawFrame from reposting even if a frame was already running.
		mVisible = false;
		mHandler.removeCallbacks(mDrawCube);
	    // Stops the wallpaper service when its surface goes away.
	    stopSelf();
	}

	/**
	 * xOffset runs from 0 at the leftmost home screen to 1 at the rightmost. Example: a 1440 px
	 * bitmap on a 480 px screen gives xRange 960; xOffset 0.5 gives xFocus 960*0.5+240 = 720, and
	 * drawCanvas then copies bitmap columns 480 to 960.
	 */
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset) {
		
        // Only Parallax pans; Fit and Center ignore the offsets but still redraw.
        if (scale == Scaling.Parallax) {
	    	xRange = (float) parallaxBackground.getWidth()-width;
	        xFocus = (xRange * xOffset) + (width/2);
        }
		drawFrame();
	}
	private void GenWalkToClick(){
		if(walkGen != null){
			int[] lastFinishCoordinates = walkGen.GetCurrentCoordinates(walkStartTime);
			pawPrintEventList = null;
			walkGen = null;
			walkGen = new Walk(height, width, pawWidth);
			if(lastFinishCoordinates != new int[2]){
				walkGen.GenerateWalk(lastFinishCoordinates, false);
			} else {
				walkGen.GenerateWalk(false);
			}
			pawPrintEventList = walkGen.GetWalkEventList();
			walkStartTime = currentTime;
			walkFinished = false;
		}
		
	}
	
	/**
	 * Handles launcher taps only while the pet feature is on. An armed move takes the tap to
	 * choose a wall; otherwise a tap on a Semi dock slides it out to Full, and a tap on a Full
	 * dock whose slide has finished opens the Interact activity. Returns null, so no result is
	 * sent back.
	 */
	@Override
	public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
			boolean resultRequested) {
		if (action.equals(WallpaperManager.COMMAND_TAP) && virtualPetOn) {

			// The clickedToMove check makes only the first tap count until drawCanvas finishes the
			// move; pet updates stay paused until then.
			if(moveIsPending && !clickedToMove)
			{
				petUpdateEnabled = false;
				clickedToMove = true;
				
				//interpret click as implies which wall it's closest to
				int lowestDelta = Math.max(width, height);  
				Wall closestWall = Wall.Left;				//default
				// Each delta is the distance from the tap to one wall, checked in the order top,
				// bottom, left, right with strict comparisons, so a tie goes to the earlier wall.
				// Example: a tap at (100, 700) on 480x800 gives 700, 100, 100 and 380, so Bottom
				// wins the tie with Left.
				int topWallDelta = y;
				int bottomWallDelta = height - y;
				int leftWallDelta = x;
				int rightWallDelta = width - x;
				if(topWallDelta < lowestDelta)
				{
					lowestDelta = topWallDelta;
					closestWall = Wall.Top;
				}
				if(bottomWallDelta < lowestDelta)
				{
					lowestDelta = bottomWallDelta;
					closestWall = Wall.Bottom;
				}
				if(leftWallDelta < lowestDelta)
				{
					lowestDelta = leftWallDelta;
					closestWall = Wall.Left;
				}
				if(rightWallDelta < lowestDelta)
				{
					closestWall = Wall.Right;
				}
				
				//place the pending dock against the closest wall
				switch(closestWall)
				{
				// Top and bottom docks are anchored at the tap's x (the centre of the semi strip);
				// left and right docks take the wall's x and a y that centres the dock's height on
				// the tap.
				case Top:
					pendingDockCoordinates[0] = x;
					pendingDockCoordinates[1] = 0;
					break;
				case Bottom:
					pendingDockCoordinates[0] = x;
					pendingDockCoordinates[1] = height; 
					break;
				case Left:
					pendingDockCoordinates[0] = 0;
					pendingDockCoordinates[1] = y - (dock.getHeight() / 2);
					break;
				case Right:
					pendingDockCoordinates[0] = width;
					pendingDockCoordinates[1] = y - (dock.getHeight() / 2);
					break;
				}

				// save the new dock position as ratios of the screen size
        		SharedPreferences.Editor editor = mPrefs.edit();

        		// Stored as ratios so SetDockBitmap can find the wall again: x 0 is left, 1.0 is
        		// right, y 0 is top and 1.0 is bottom. Committing dockX and dockY reaches this
        		// engine's listener, which starts the hide slide that drawCanvas completes.
        		dockCoordinatesAsRatios[0] = (float) pendingDockCoordinates[0]/width;
        		dockCoordinatesAsRatios[1] = (float) pendingDockCoordinates[1]/height;

        		editor.putFloat("dockX", dockCoordinatesAsRatios[0]);
        		editor.putFloat("dockY", dockCoordinatesAsRatios[1]);
        		editor.commit();
				
			} else if (dockWall == Wall.Left && dockDeployment != DockDeployment.Hidden){
				//check whether dock was actually clicked and not just the part of the wall
				if(y > dockCoordinates[1] && y < dockCoordinates[1]+dockBitmapHeight)  //dock clicked
				{
					switch(dockDeployment)
					{
					case Semi:
						// Counts only taps on the visible strip, which reaches dockSemiWidth
						// pixels in from the left wall.
						if(x < dockCoordinates[0] + dockSemiWidth)
						{
							this.oldDockDeployment = DockDeployment.Semi;
							this.dockDeployment = DockDeployment.Full;
							this.dockIsAnimating = true;
							this.dockAnimateStartTime = SystemClock.elapsedRealtime();
					    	drawFrame();
						}
					break;
					case Full:
						// Ignored while still sliding, so a tap during the Semi-to-Full slide
						// cannot also launch the activity.
						if(x<dockCoordinates[0] + dockFullWidth && !dockIsAnimating)
						{
							Intent myIntent = new Intent(Paws.this,Interact.class);
		    				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				// Gender is forwarded only once the service has reported it.
		    				if(mUserGender != null){
		    					myIntent.putExtra("UserGender", mUserGender);
		    				}
		    				startActivity(myIntent);
						}
					break;						
					}
				}
			} else if( dockWall == Wall.Right){
				
				if(y > dockCoordinates[1] && y < dockCoordinates[1]+dockBitmapHeight)  //dock clicked
				{
					switch(dockDeployment)
					{
					case Semi:
						if(x > dockCoordinates[0] - dockSemiWidth)
						{
							oldDockDeployment = DockDeployment.Semi;
							dockDeployment = DockDeployment.Full;
							dockIsAnimating = true;
							dockAnimateStartTime = SystemClock.elapsedRealtime();
					    	drawFrame();
						}
					break;
					case Full:
						if(x>dockCoordinates[0] - dockFullWidth && !dockIsAnimating)
						{
							Intent myIntent = new Intent(Paws.this,Interact.class);
		    				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				if(mUserGender != null){
		    					myIntent.putExtra("UserGender", mUserGender);
		    				}
		    				startActivity(myIntent);
						}
					break;						
					}
				}
			} else if((dockWall == Wall.Top || dockWall == Wall.Bottom) && dockDeployment != DockDeployment.Hidden)
			{
				//check to see if the click was on the dock itself
				if(dockDeployment == DockDeployment.Semi)
				{
					if(x > tmpDockRects[1].left && x < tmpDockRects[1].right && y > tmpDockRects[1].top && y < tmpDockRects[1].bottom)
					{
						oldDockDeployment = DockDeployment.Semi;
						dockDeployment = DockDeployment.Full;
						dockIsAnimating = true;
						dockAnimateStartTime = SystemClock.elapsedRealtime();
				    	drawFrame();		
					}
				} else if(dockDeployment == DockDeployment.Full)
				{
					if(!dockIsAnimating)
					{
						if(x > tmpDockRects[1].left && x < tmpDockRects[1].right && y > tmpDockRects[1].top && y < tmpDockRects[1].bottom)
						{
							Intent myIntent = new Intent(Paws.this,Interact.class);
		    				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				if(mUserGender != null){
		    					myIntent.putExtra("UserGender", mUserGender);
		    				}
		    				startActivity(myIntent);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Draws one frame and schedules the next; it is synchronized on the engine like drawCanvas.
	 * The pending runnable is removed before reposting so at most one frame is queued, and nothing
	 * is queued once the engine is invisible.
	 */
	private synchronized void drawFrame() {
		final SurfaceHolder holder = getSurfaceHolder();
		Canvas c = null;
		try {
			// Can return null, for example when the surface is not ready; the frame is then
			// skipped but still rescheduled.
			c = holder.lockCanvas();
			if (c != null) {
				drawCanvas(c);
			}
		} finally {
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}
		mHandler.removeCallbacks(mDrawCube);
		if (mVisible) {					
			mHandler.postDelayed(mDrawCube, drawDelay);
		}
	}

	/**
	 * Draws the background, then (once initialized) the paw prints and the dock, and works out
	 * when the next change is due. nextDrawTime starts at the maximum and every pending fade,
	 * expiry, event start or slide lowers it; drawDelay is that time minus the current time.
	 */
	private synchronized void drawCanvas(Canvas canvas) {
		
		long nextDrawTime = Long.MAX_VALUE;
		drawDelay = 1000;  //delay future calls of drawCanvas 1000ms unless there's actions scheduled that are less than 1 second in the future

		currentTime = SystemClock.elapsedRealtime(); 
		
	    ColorFilter innerFilter = new LightingColorFilter(pawInnerColor, 1);  //set up colour filters to colour-swap the images for paws (used in draw, below)
	    ColorFilter outerFilter = new LightingColorFilter(pawOuterColor, 1);
	    // The filters are rebuilt every frame, so colour changes from preferences show on the next
	    // frame.
	    tmpPaint.setColorFilter(innerFilter);
	    tmpPaint2.setColorFilter(outerFilter);
	    
	    if(scale == Scaling.Parallax){
	    	// A screen-wide window of the bitmap centred on xFocus, stretched onto the whole
	    	// screen; see onOffsetsChanged for a worked example.
	    	tmpRectSource = new Rect((int) (xFocus-(width/2.0F)), 0, (int)(xFocus+(width/2.0F)), height);
	        tmpRectDest = new Rect(0, 0, width, height);
	        
	        // Reloads lazily when a failed or recycled load left the field null; the background
	        // loaders set useDefaultBackground on failure, so this reload decodes the default
	        // image.
	        if(parallaxBackground == null){
	        	SetBackgroundBitmap();
	        }
	    	canvas.drawBitmap(parallaxBackground, tmpRectSource, tmpRectDest, paint);
	    }else if (scale == Scaling.Fit) {
	    	
	        if(scaledBackground == null){
	        	SetBackgroundBitmap();
	        }
	    	
	    	// Fit bitmaps are already scaled to width by height, so they are drawn with the canvas
	    	// matrix at the origin.
	    	canvas.drawBitmap(scaledBackground, canvas.getMatrix(), paint);
	    	
	    } else{
	        if(scaledBackground == null){
	        	SetBackgroundBitmap();
	        }
	        canvas.drawColor(Color.WHITE);
	         
	        // Centres the unscaled bitmap: a 600x400 image on 480x800 gives tmpx = 240-300 = -60
	        // and tmpy = 400-200 = 200, so it overhangs both sides and leaves white above and
	        // below.
	        int tmpx = (width/2)-(scaledBackground.getWidth()/2);
	        int tmpy = (height/2)-(scaledBackground.getHeight()/2);
	    	
	    	canvas.drawBitmap(scaledBackground, tmpx,tmpy, paint);
	    }
	  
	      // draw Paws
	    if(initDone){	
	    	// check to see if walk is finished.  If so, generate a new one starting from the last set of pawprints
	    	if(walkFinished)
	    	{
	    		// A new walk continues from where the last one finished; the first walk has no
	    		// previous Walk and starts without coordinates.
	    		int[] lastFinishCoordinates = null;
	    		if(walkGen != null){
	    			lastFinishCoordinates = walkGen.GetLastFinishCoordinates();	    			
	    		}
	    		pawPrintEventList = null;
	    		walkGen = null;
	    		// Sized to the current screen and paw width, so walks made after a resize or a paw
	    		// size change use the new values.
	    		walkGen = new Walk(height, width, pawWidth);
	    		if(lastFinishCoordinates != null){
	    			walkGen.GenerateWalk(lastFinishCoordinates);
	    		} else {
	    			walkGen.GenerateWalk();
	    		}
	    		pawPrintEventList = walkGen.GetWalkEventList();
	    		// Event times become relative to this frame.
	    		walkStartTime = currentTime;
	    		walkFinished = false;
	    	}
	
	    	//keeping track of whether each event on the list is expired
	    	boolean allEventsExpired = true;
	    	//paint the paw prints
	    	for(int i=0; i < pawPrintEventList.size(); i++){
	    		Walk.WalkEvent tmpEvent = pawPrintEventList.get(i);
	    		// A pause (paw -1) only spaces the steps in time and is not drawn.
	    		if(!tmpEvent.expired && tmpEvent.paw != -1)
	    		{
	    			allEventsExpired = false;  //at least one more event to process
		    		if(currentTime >= walkStartTime+tmpEvent.time){  //time to draw this paw print
		    			if(currentTime < (walkStartTime+tmpEvent.time)+fadeInMilliseconds)  //still in fade-in time
		    			{
		    				int alpha = (int)((currentTime-(walkStartTime+tmpEvent.time)) / fadeInMilliseconds * 255.0);
		    			   	tmpPaint.setAlpha(alpha);
		    		    	tmpPaint2.setAlpha(alpha);
		    			    // Save the current canvas state before we muck with it
		    			    canvas.save();
		    	
		    			    // Rotate the canvas to the current orientation of the paw print
		    			    canvas.rotate(0-(float)tmpEvent.angle, (float)tmpEvent.coordinates[0], (float)tmpEvent.coordinates[1]);
	
			    			// Paw 1 uses the left-paw art and any other value the right; the outer
			    			// layer is drawn first so the inner layer sits on top.
			    			if(tmpEvent.paw == 1){
			    	    		canvas.drawBitmap(scaledPawOuterBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint2);
			    	    		canvas.drawBitmap(scaledPawBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint);
			    			} else{
			    	    		canvas.drawBitmap(scaledRightPawOuterBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint2);
			    	    		canvas.drawBitmap(scaledRightPawBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint);
			    			}
			    			
			    		    canvas.restore();
			    		    
			    		    nextDrawTime = currentTime + 1000/targetFrameRate;  //keep animating the fade-in next frame
			    		    
			    		} else {  //done fading in
			    			if(currentTime < walkStartTime+tmpEvent.expiryTime){  //this event has not expired
			    				canvas.save();
			    			    // Rotate the canvas to the current orientation of the paw print
			    			    canvas.rotate(0-(float)tmpEvent.angle, (float)tmpEvent.coordinates[0], (float)tmpEvent.coordinates[1]);
			    			   	tmpPaint.setAlpha(255);
			    		    	tmpPaint2.setAlpha(255);
				    			if(tmpEvent.paw == 1){
				    	    		canvas.drawBitmap(scaledPawOuterBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint2);
				    	    		canvas.drawBitmap(scaledPawBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint);
				    			} else {
				    	    		canvas.drawBitmap(scaledRightPawOuterBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint2);
				    	    		canvas.drawBitmap(scaledRightPawBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint);
				    			}
				    			if(walkStartTime+tmpEvent.expiryTime < nextDrawTime)  //redraw when this paw print expires
				    			{
				    				nextDrawTime = (long)(walkStartTime+tmpEvent.expiryTime);
				    			}
				    		    canvas.restore();
			    			} else{  //event has expired!
			    				if(currentTime < walkStartTime+tmpEvent.expiryTime+tmpEvent.fadeOutTime){  //this event is still fading out
			    					// A fadeOutTime of 1 is replaced, the first time the fade-out
			    					// is drawn, by a random 1000 to 2000 ms, and later frames use
			    					// the stored value.
			    					if(tmpEvent.fadeOutTime == 1){
			    						tmpEvent.fadeOutTime = (rndGen.nextFloat()*1000)+1000;
			    					}
					    			canvas.save();
					    			// Rotate the canvas to the current orientation of the paw print
					    			canvas.rotate(0-(float)tmpEvent.angle, (float)tmpEvent.coordinates[0], (float)tmpEvent.coordinates[1]);
					    			// The inner alpha falls linearly over fadeOutTime, while the
					    			// outer alpha falls over 150 ms less and is clamped at 0, so
					    			// the outline disappears first. Example: fadeOutTime 1500 and
					    			// 750 ms into the fade give inner (int)127.5 = 127 and outer
					    			// 255-750/1350*255 = 113.
					    			int alpha = (int) (255.0 - (currentTime-(walkStartTime+tmpEvent.expiryTime)) / tmpEvent.fadeOutTime * 255.0);
					    	    	tmpPaint.setAlpha(alpha);
						    		int tmpAlpha = (int) (255.0 - (currentTime-(walkStartTime+tmpEvent.expiryTime)) / (tmpEvent.fadeOutTime-150.0) * 255.0);
						    		if(tmpAlpha < 0){
						    			tmpAlpha = 0;
						    		}
					    	    	tmpPaint2.setAlpha(tmpAlpha);
	
					    			if(tmpEvent.paw == 1){
					    	    		canvas.drawBitmap(scaledPawOuterBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint2);
					    	    		canvas.drawBitmap(scaledPawBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint);
					    			} else {
					    	    		canvas.drawBitmap(scaledRightPawOuterBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint2);
					    	    		canvas.drawBitmap(scaledRightPawBitmap, (float)tmpEvent.coordinates[0]-(pawWidth/2), (float)tmpEvent.coordinates[1]-(pawHeight/2), tmpPaint);
					    			}
					    			// Restore the canvas to its default orientation
					    		    canvas.restore();
					    		    
					    		    nextDrawTime = currentTime + 1000/targetFrameRate;  //keep animating the fade-out next frame
			    				}
				    			else{ // pawprint event has finished fading out.  It's expired...
				    				// Expired events are skipped from then on; once none is left,
				    				// walkFinished makes the next frame start a new walk.
				    				tmpEvent.expired = true;
				    			}
			    			}
			    		}
		    		}else{  //it's not time to draw this one yet
		    			// An event that has not started yet only sets the wake-up time to its
		    			// start.
		    			if(walkStartTime+tmpEvent.time < nextDrawTime){
		    				nextDrawTime = (long)(walkStartTime+tmpEvent.time);
		    			}
		    		}
	    		}
	    	}
	    	// Also true when the list holds nothing but pauses, so such a walk is replaced on the
	    	// next frame.
	    	if(allEventsExpired){
	    		walkFinished = true;    	
	    	}
	    	
	    	// The dock, pup and badge layout is recomputed every frame from the current slide
	    	// progress.
	    	if(virtualPetOn)
	    	{
	    		tmpDockRects = GetDockRects();
	        	tmpPupRects = GetPupRects(tmpDockRects);
	    		// Three cases: sliding and just finished, sliding mid-way, or at rest (where a
	    		// pending retraction may be started).
	    		if(dockIsAnimating)
	        	{
		    		// Keeps frames coming at the target rate for the whole slide.
		    		nextDrawTime = currentTime + 1000/targetFrameRate;

		    		//if the animation is already finished, draw the dock and stop animating
	        		if((currentTime-dockAnimateStartTime) >= dockAnimateDuration)
	        		{
	        			// Drawn once more in the final position; a dock that has just reached Full
	        			// is set to retract after 2.5 s.
	        			dockIsAnimating = false;
		        		if(dockDeployment != DockDeployment.Hidden){
			        		// Draws the dock's source slice into its destination; a top or bottom
			        		// dock also draws the tag slice in rectangles 2 and 3.
			        		canvas.drawBitmap(dock, tmpDockRects[0], tmpDockRects[1], paint);
							if(dockWall == Wall.Top || dockWall == Wall.Bottom)
							{
				        		canvas.drawBitmap(dock, tmpDockRects[2], tmpDockRects[3], paint);

							}
							// A top or bottom dock shows the badge only when fully open; a left or
							// right dock shows it in any visible state.
							if(notificationBitmap != null)
							{
			    				tmpNotificationRect = GetNotificationRects(tmpDockRects);
			    				if(dockWall == Wall.Top || dockWall == Wall.Bottom){
			    					if(dockDeployment == DockDeployment.Full || 
			    							(dockIsAnimating && oldDockDeployment == DockDeployment.Full))
			    					{
			    						canvas.drawBitmap(notificationBitmap, tmpNotificationRect[0], tmpNotificationRect[1], paint);
			    					}
			    				}else
			    				{
			    					canvas.drawBitmap(notificationBitmap, tmpNotificationRect[0], tmpNotificationRect[1], paint);
			    				}
							}
							// The pup is drawn last so it sits above the dock and the badge.
							canvas.drawBitmap(scaledPupBitmap, tmpPupRects[0], tmpPupRects[1], paint);
							//a fully opened dock retracts to semi after a delay
	        				if(dockDeployment == DockDeployment.Full)
			    			{
			                	// The start-time field doubles as the trigger time for the
			                	// retraction, and the wake time is lowered so the frame loop wakes
			                	// for it.
			                	dockAnimatePending = true;
			        			dockAnimateStartTime = currentTime + 2500;
			        			if(dockAnimateStartTime < nextDrawTime){
						    		nextDrawTime = dockAnimateStartTime;
						    	}
			    			}
		        		}
	        		} else {
	        		//draw the current animation frame
	        		
			    		canvas.drawBitmap(dock, tmpDockRects[0], tmpDockRects[1], paint);
						if(dockWall == Wall.Top || dockWall == Wall.Bottom)
						{
			        		canvas.drawBitmap(dock, tmpDockRects[2], tmpDockRects[3], paint);
		
						}
						if(notificationBitmap != null)
						{
		    				tmpNotificationRect = GetNotificationRects(tmpDockRects);
		    				if(dockWall == Wall.Top || dockWall == Wall.Bottom){
		    					if(dockDeployment == DockDeployment.Full || 
		    							(dockIsAnimating && oldDockDeployment == DockDeployment.Full))
		    					{
		    						canvas.drawBitmap(notificationBitmap, tmpNotificationRect[0], tmpNotificationRect[1], paint);
		    					}
		    				}else
		    				{
		    					canvas.drawBitmap(notificationBitmap, tmpNotificationRect[0], tmpNotificationRect[1], paint);
		    				}
						}
						canvas.drawBitmap(scaledPupBitmap, tmpPupRects[0], tmpPupRects[1], paint);
	        		}
	        	} else //the animation is finished
	        	{
	        		// A Hidden dock at rest draws nothing, not even the pup.
	        		if(dockDeployment != DockDeployment.Hidden)
	        		{
	        			canvas.drawBitmap(dock, tmpDockRects[0], tmpDockRects[1], paint);
						if(dockWall == Wall.Top || dockWall == Wall.Bottom)
						{
			        		canvas.drawBitmap(dock, tmpDockRects[2], tmpDockRects[3], paint);

						}
						if(notificationBitmap != null)
						{
		    				tmpNotificationRect = GetNotificationRects(tmpDockRects);
		    				if(dockWall == Wall.Top || dockWall == Wall.Bottom){
		    					if(dockDeployment == DockDeployment.Full || 
		    							(dockIsAnimating && oldDockDeployment == DockDeployment.Full))
		    					{
		    						canvas.drawBitmap(notificationBitmap, tmpNotificationRect[0], tmpNotificationRect[1], paint);
		    					}
		    				}else
		    				{
		    					canvas.drawBitmap(notificationBitmap, tmpNotificationRect[0], tmpNotificationRect[1], paint);
		    				}
						}
	        			canvas.drawBitmap(scaledPupBitmap, tmpPupRects[0], tmpPupRects[1], paint);
	        		}
	        		//start the pending retraction once its time has come
		        		if(dockAnimatePending)
		    			{
				    		// Once the trigger time has passed, starts the Full-to-Semi slide at
				    		// the frame rate.
				    		if((currentTime - dockAnimateStartTime) >= 0)
				    		{
				    			dockIsAnimating = true;
						        nextDrawTime = currentTime + 1000/targetFrameRate;

				    			dockAnimatePending = false;
				    			oldDockDeployment = DockDeployment.Full;  //only a full dock is set pending, and it retracts to semi
				    			dockDeployment = DockDeployment.Semi;
					    		}
				    		else	//event is not ready yet
				    		{
				    			// Otherwise wakes when the retraction is due.
				    			if(dockAnimateStartTime < nextDrawTime){
						    		nextDrawTime = dockAnimateStartTime;
						    	}
				    		} 
		    			}
	        	}
	        	
	        	//once the dock is hidden, move it to the clicked location and slide it back out
	        	if(moveIsPending && clickedToMove && dockDeployment == DockDeployment.Hidden && !dockIsAnimating)
	        	{
	        		// The move completes only after the dock has finished hiding: the new anchor
	        		// is applied, the dock slides out from Hidden to Semi, SetDockBitmap picks the
	        		// wall and art from the saved ratios, and pet updates resume.
	        		moveIsPending = false;
	        		clickedToMove = false;
	        		dockCoordinates[0] = pendingDockCoordinates[0];
	        		dockCoordinates[1] = pendingDockCoordinates[1];
	        		
			    	dockIsAnimating = true;
					nextDrawTime = currentTime + 1000/targetFrameRate;
	
			    	oldDockDeployment = DockDeployment.Hidden;
			    	dockDeployment = DockDeployment.Semi;
				    dockAnimateStartTime = SystemClock.elapsedRealtime();  //reset the animation start time to right now
	
	        		// Also recomputes dockCoordinates from the saved ratios, which were stored
	        		// with the pending coordinates, so both agree.
	        		SetDockBitmap();
		    		petUpdateEnabled = true;
	        	}
	    	}
	    	
	    	// Set only after initialization; before that the 1000 ms from the top of the method
	    	// stays in place.
	    	drawDelay = (int)(nextDrawTime - currentTime);
	    }   //end if(initDone)
	}
	
	/**
	 * Decodes customWallpaperPath into the field for the current scale: parallaxBackground for
	 * Parallax, scaledBackground for Fit and Center. A missing file, a null decode, running out of
	 * memory or a bad argument each shows a toast, sets useDefaultBackground and writes that flag
	 * to preferences, which also reaches this engine's useDefaultBackground handler.
	 */
	private boolean LoadCustomWallpaper() {
		// Loads the custom background and returns whether it succeeded; on failure reverts to the default background
    	String fileDoesNotExistNotificationText = "Custom background file does not exist.  Reverting to default background.";
    	String outOfMemoryErrorNotificationText = "Paws ran out of memory trying to load the custom background. (Try using a smaller version.)  Reverting to default background.";
    	String illegalArgumentErrorNotificationText = "Could not load custom background.  Revering to default background.";
    	String decodeFailedNotificationText = "Could not decode custom background.  Reverting to default background.";
		
    	boolean bitmapLoaded = false;
		// Checked before decoding so a missing file gets its own message instead of a null decode.
		File file = new File(customWallpaperPath);
		if(!file.exists())
		{
			Toast.makeText(getApplicationContext(),fileDoesNotExistNotificationText.subSequence(0, fileDoesNotExistNotificationText.length()-1), Toast.LENGTH_LONG).show();
			useDefaultBackground = true;
    		Editor tmpEditor = mPrefs.edit();
    		tmpEditor.putBoolean("useDefaultBackground", true);
    		tmpEditor.commit();
    		
		}
		else
		{
			switch(scale){
			case Parallax:
				try {
	    			parallaxBackground = BitmapFactory.decodeFile(customWallpaperPath);
	    			if(parallaxBackground != null)
	    			{
		    			bitmapLoaded = true;
	    			}
	    			else  //bitmap failed
				    {
	    		    	Toast.makeText(getApplicationContext(),decodeFailedNotificationText.subSequence(0, decodeFailedNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    				useDefaultBackground = true;
	            		Editor tmpEditor = mPrefs.edit();
	            		tmpEditor.putBoolean("useDefaultBackground", true);
	            		tmpEditor.commit();

				    }
	    		} catch (OutOfMemoryError e) {
	    	    	Toast.makeText(getApplicationContext(),outOfMemoryErrorNotificationText.subSequence(0, outOfMemoryErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    			useDefaultBackground = true;
            		Editor tmpEditor = mPrefs.edit();
            		tmpEditor.putBoolean("useDefaultBackground", true);
            		tmpEditor.commit();
	    		} catch (IllegalArgumentException e) {
	    	    	Toast.makeText(getApplicationContext(),illegalArgumentErrorNotificationText.subSequence(0, illegalArgumentErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    			useDefaultBackground = true;
            		Editor tmpEditor = mPrefs.edit();
            		tmpEditor.putBoolean("useDefaultBackground", true);
            		tmpEditor.commit();
	    		}
				break;
			case Fit:
			case Center:
    			try {
	    			scaledBackground = BitmapFactory.decodeFile(customWallpaperPath);
	    			if(scaledBackground != null)
	    			{
	    				bitmapLoaded = true;
	    			}
	    			else  //bitmap failed
				    {
	    		    	Toast.makeText(getApplicationContext(),decodeFailedNotificationText.subSequence(0, decodeFailedNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    				useDefaultBackground = true;
	            		Editor tmpEditor = mPrefs.edit();
	            		tmpEditor.putBoolean("useDefaultBackground", true);
	            		tmpEditor.commit();

	            	}
	    		} catch (OutOfMemoryError e) {
	    	    	Toast.makeText(getApplicationContext(),outOfMemoryErrorNotificationText.subSequence(0, outOfMemoryErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    			useDefaultBackground = true;
            		Editor tmpEditor = mPrefs.edit();
            		tmpEditor.putBoolean("useDefaultBackground", true);
            		tmpEditor.commit();
	    		} catch (IllegalArgumentException e) {
	    	    	Toast.makeText(getApplicationContext(),illegalArgumentErrorNotificationText.subSequence(0, illegalArgumentErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    			useDefaultBackground = true;
            		Editor tmpEditor = mPrefs.edit();
            		tmpEditor.putBoolean("useDefaultBackground", true);
            		tmpEditor.commit();
    	    	}
				break;
			default:
				bitmapLoaded = true;
				break;
			}
		}
    	
	    return bitmapLoaded;
	}
	
	/**
	 * Recycles both background fields first, so only the bitmap for the current mode is held, then
	 * decodes the default or custom image. Parallax scales to the screen height while keeping the
	 * aspect ratio, Fit stretches to exactly width by height, and Center keeps the decoded size.
	 */
	public void SetBackgroundBitmap(){
		String outOfMemoryErrorNotificationText = "Paws ran out of memory trying to load the custom background. (Try using a smaller version.)  Reverting to default background.";
		String illegalArgumentErrorNotificationText = "Could not load custom background.  Revering to default background.";
	    switch(scale){
	    case Parallax:
	    	if(parallaxBackground != null){
	    		parallaxBackground.recycle();
	    		parallaxBackground = null;
	    		System.gc();    		
	    	}

	    	if(scaledBackground != null){
	    		scaledBackground.recycle();
	    		scaledBackground = null;
	    		System.gc();
	    	}
	    	
	    	if(useDefaultBackground==true){
	    		//grab background from default wallpaper pictures
	    		parallaxBackground = BitmapFactory.decodeResource(getApplicationContext().getResources(), currentWallpaper, null);
	    	} else{
	    		 boolean loadResult = LoadCustomWallpaper();

	    		 // After a failed custom load useDefaultBackground is now true, and the default
	    		 // is decoded at once, so onOffsetsChanged always finds a background.
	    		 if (!loadResult)
	    			 parallaxBackground = BitmapFactory.decodeResource(getApplicationContext().getResources(), currentWallpaper, null);

	    	}

	        // Example: a 1000x500 image on 480x800 has ratio 0.5 and target width 1600, so it
	        // becomes 1600x800 and can pan; a 300x600 image has ratio 2 and target width 400, less
	        // than 480, so it is stretched to 480x800 and cannot pan.
	        float widthRatio = ((float) parallaxBackground.getHeight()) / ((float) parallaxBackground.getWidth());
	        float targetWidth = ((float) height)/widthRatio;
	        if((int) targetWidth < width){
		        try {
		        	parallaxBackground = Bitmap.createScaledBitmap(parallaxBackground, width, height, true);
	    		} catch (OutOfMemoryError e) {
	    	    	Toast.makeText(getApplicationContext(),outOfMemoryErrorNotificationText.subSequence(0, outOfMemoryErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    			useDefaultBackground = true;
            		Editor tmpEditor = mPrefs.edit();
            		tmpEditor.putBoolean("useDefaultBackground", true);
            		tmpEditor.commit();
	    		} catch (IllegalArgumentException e) {
	    	    	Toast.makeText(getApplicationContext(),illegalArgumentErrorNotificationText.subSequence(0, illegalArgumentErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    			useDefaultBackground = true;
            		Editor tmpEditor = mPrefs.edit();
            		tmpEditor.putBoolean("useDefaultBackground", true);
            		tmpEditor.commit();
    	    	}
	        }
	        else{
	        	try {
		        	parallaxBackground = Bitmap.createScaledBitmap(parallaxBackground, (int) targetWidth, height, true);
	    		} catch (OutOfMemoryError e) {
	    	    	Toast.makeText(getApplicationContext(),outOfMemoryErrorNotificationText.subSequence(0, outOfMemoryErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    			useDefaultBackground = true;
            		Editor tmpEditor = mPrefs.edit();
            		tmpEditor.putBoolean("useDefaultBackground", true);
            		tmpEditor.commit();
	    		} catch (IllegalArgumentException e) {
	    	    	Toast.makeText(getApplicationContext(),illegalArgumentErrorNotificationText.subSequence(0, illegalArgumentErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
	    			useDefaultBackground = true;
            		Editor tmpEditor = mPrefs.edit();
            		tmpEditor.putBoolean("useDefaultBackground", true);
            		tmpEditor.commit();
    	    	}
	        }
	    	break;
	    case Fit:
	    	if(parallaxBackground != null){
	    		parallaxBackground.recycle();
	    		parallaxBackground = null;
	    		System.gc();    		
	    	}
	    	if(scaledBackground != null){
	    		scaledBackground.recycle();
	    		scaledBackground = null;
	    		System.gc();
	    	}
	    	
	    	if(useDefaultBackground==true){
	    		//grab background from default wallpaper pictures
	    		scaledBackground = BitmapFactory.decodeResource(getApplicationContext().getResources(), currentWallpaper, null);
	    	} else{
	    		 boolean loadResult = LoadCustomWallpaper();

	    		 // After a failed custom load scaledBackground is null and the flag is back to
	    		 // true, so drawCanvas's null check reloads the default on the next frame.
	    		 if (!loadResult)
	    			 return;
	    	}
    		try {
		        scaledBackground = Bitmap.createScaledBitmap(scaledBackground, width, height, true);
	    	} catch (OutOfMemoryError e) {
    	    	Toast.makeText(getApplicationContext(),outOfMemoryErrorNotificationText.subSequence(0, outOfMemoryErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
    			useDefaultBackground = true;
        		Editor tmpEditor = mPrefs.edit();
        		tmpEditor.putBoolean("useDefaultBackground", true);
        		tmpEditor.commit();
    		} catch (IllegalArgumentException e) {
    	    	Toast.makeText(getApplicationContext(),illegalArgumentErrorNotificationText.subSequence(0, illegalArgumentErrorNotificationText.length()-1), Toast.LENGTH_LONG).show();
    			useDefaultBackground = true;
        		Editor tmpEditor = mPrefs.edit();
        		tmpEditor.putBoolean("useDefaultBackground", true);
        		tmpEditor.commit();
	    	}
	    	break;
	    case Center:
	    	if(parallaxBackground != null){
	    		parallaxBackground.recycle();
	    		parallaxBackground = null;
	    		System.gc();    		
	    	}
	    	if(scaledBackground != null){
	    		scaledBackground.recycle();
	    		scaledBackground = null;
	    		System.gc();
	    	}
	    	
	    	if(useDefaultBackground==true){
	    		//return a copy of the bitmap attached to this resource
	    		scaledBackground = BitmapFactory.decodeResource(getApplicationContext().getResources(), currentWallpaper, null);
	    	} else {
	    		// No scaling follows; the decoded size is what drawCanvas centres.
	    		LoadCustomWallpaper();
	    	}

	        break;
	    }
	}
	
	/**
	 * Chooses the dock art for the wall, theme and resolution, then scales the dock and pup to the
	 * screen. The dock width is the controlling dimension divided by 4.05: on 480x800 that is 197
	 * px, giving a height of 108, a semi strip of 77, a full strip of 135 and a pup 67 px wide.
	 */
	public void SetDockBitmap()
	{
		int maxWallPixels = Math.max(width, height);
		boolean lowres = false;
		// Tablets size from the height alone, even when the width is larger.
		if(deviceIsTablet){
			maxWallPixels = height;
		}
		// Below 750 px the low-resolution art is used before scaling.
		if(maxWallPixels < 750){
			lowres=true;
		}
		// x of 0 means attached to left side
		// x of width means attached to right side
		// otherwise y decides between the top and bottom wall
		dockCoordinates[0] = (int) (dockCoordinatesAsRatios[0]*width);
		dockCoordinates[1] = (int) (dockCoordinatesAsRatios[1]*height);
		
		// Left and right are found by exact x matches; otherwise the y must equal an edge row or
		// the measured visible row, and top is tested first.
		if(dockCoordinates[0] == 0)
		{
			dockWall = Wall.Left;
			if(dockTheme == DockTheme.Light)
			{
				if(lowres){
					dockBitmapResourceId = R.drawable.dockleftwhitelowres;
				}
				else{
					dockBitmapResourceId = R.drawable.dockleftwhite;
				}	
		    } else{
			
				if(lowres){
					dockBitmapResourceId = R.drawable.dockleftlowres;
				}
				else{
					dockBitmapResourceId = R.drawable.dockleft;
				}
		    }
		}
		else if(dockCoordinates[0] == width) {
			dockWall = Wall.Right;
			if(dockTheme == DockTheme.Light)
			{
				if(lowres){
					dockBitmapResourceId = R.drawable.dockrightwhitelowres;
				}
				else{
					dockBitmapResourceId = R.drawable.dockrightwhite;
				}
		    } else{
		    	if(lowres){
					dockBitmapResourceId = R.drawable.dockrightlowres;
				}
				else{
					dockBitmapResourceId = R.drawable.dockright;
				}
		    }
		}
		else if(dockCoordinates[1] == 0 || dockCoordinates[1] == visibleTop) 
        { 
			dockWall = Wall.Top;			
			
			// On the top and bottom walls the left-half and right-half positions use the left and
			// right art, so the tag faces the screen centre.
			if(dockCoordinates[0]<(width/2))  //make the dock tag's position symmetric to the top
			{
				if(dockTheme == DockTheme.Light)
				{
					if(lowres){
						dockBitmapResourceId = R.drawable.dockleftwhitelowres;
					}
					else{
						dockBitmapResourceId = R.drawable.dockleftwhite;
					}
			    } else{
			    	if(lowres){
						dockBitmapResourceId = R.drawable.dockleftlowres;
					}
					else{
						dockBitmapResourceId = R.drawable.dockleft;
					}
			    }				
			}
			else
			{
				if(dockTheme == DockTheme.Light)
				{
					if(lowres){
						dockBitmapResourceId = R.drawable.dockrightwhitelowres;
					}
					else{
						dockBitmapResourceId = R.drawable.dockrightwhite;
					}
			    } else{
			    	if(lowres){
						dockBitmapResourceId = R.drawable.dockrightlowres;
					}
					else{
						dockBitmapResourceId = R.drawable.dockright;
					}
			    }
			}
        }
		else if(dockCoordinates[1] == height || dockCoordinates[1] == visibleBottom)
		{
			dockWall = Wall.Bottom;
			if(dockCoordinates[0]<(width/2))  //make the dock tag's position symmetric to the top
			{
				if(dockTheme == DockTheme.Light)
				{
					if(lowres){
						dockBitmapResourceId = R.drawable.dockleftwhitelowres;
					}
					else{
						dockBitmapResourceId = R.drawable.dockleftwhite;
					}
			    } else{
			    	if(lowres){
						dockBitmapResourceId = R.drawable.dockleftlowres;
					}
					else{
						dockBitmapResourceId = R.drawable.dockleft;
					}
			    }				
			}
			else
			{
				if(dockTheme == DockTheme.Light)
				{
					if(lowres){
						dockBitmapResourceId = R.drawable.dockrightwhitelowres;
					}
					else{
						dockBitmapResourceId = R.drawable.dockrightwhite;
					}
			    } else{
			    	if(lowres){
						dockBitmapResourceId = R.drawable.dockrightlowres;
					}
					else{
						dockBitmapResourceId = R.drawable.dockright;
					}
			    }
			}
		}

		dock = BitmapFactory.decodeResource(getApplicationContext().getResources(), dockBitmapResourceId, null);

		int targetDockBitmapWidth = (int) (maxWallPixels/4.05);

		// Get height and width of the dock bitmap for use in calculating where to place elements on the dock 
        dock = Bitmap.createScaledBitmap(dock, targetDockBitmapWidth, (int) (targetDockBitmapWidth*.5489), true);
		dockBitmapWidth = dock.getWidth();
		dockBitmapHeight = dock.getHeight();
		dockSemiWidth = (int) (dockBitmapWidth/2.55);
		dockFullWidth = (int) (dockBitmapWidth/1.45);
		
        // The pup's height keeps its aspect ratio at a width of dock width / 2.9.
        float pupScaleFactor = (float) 2.9;
		if(dockTheme == DockTheme.Light)
		{
			scaledPupBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.pup, null);
		} else {
			scaledPupBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.pupwhite, null);			
		}
        int pupWidth = (int) (dockBitmapWidth/pupScaleFactor);
        int pupHeight = (int) ((float)scaledPupBitmap.getHeight()/scaledPupBitmap.getWidth()*pupWidth);
        scaledPupBitmap = Bitmap.createScaledBitmap(scaledPupBitmap, pupWidth, pupHeight, true);
		
	}

	/**
	 * Loads the message badge as a square of dockBitmapHeight / 2.8 (38 px for a 108 px dock), so
	 * SetDockBitmap must have run first.
	 */
	private void SetNotificationBitmap(VirtualPetEngine.NotificationClass pClass)
    {
		notificationBitmap = null;
		notificationBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), 
				R.drawable.message, null);
		notificationBitmap = Bitmap.createScaledBitmap(notificationBitmap,
				(int)(dockBitmapHeight/2.8), (int)(dockBitmapHeight/2.8), true);
    }
	
	/**
	 * Binds with BIND_AUTO_CREATE, which starts the service if needed. On connection the engine
	 * registers as update receiver, reads the user gender and pulls the current events before it
	 * marks itself bound.
	 */
	private void BindToVirtualPetEngine()
	{
		// One connection for every bind until it is unbound, so a single unbind releases them all.
		if(vpEngineConnection == null) vpEngineConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				vpInterface = (VirtualPetEngineInterface) service;

				vpInterface.RegisterUpdateReciever(pawsEngineContext);
				mUserGender = vpInterface.GetUserGender();
				UpdatePet();
				engineBound = true;
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				engineBound = false;
			}
        };
		Paws.this.bindService(new Intent(getApplicationContext(),VirtualPetEngine.class), vpEngineConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Shows the badge; an event reported as new also slides the dock to Full from whatever state
	 * it is in and draws at once. An update that is not new only changes the badge.
	 */
	private void PostNotification(VirtualPetEngine.NotificationClass pClass, boolean isNew)
	{
		SetNotificationBitmap(pClass);
		if(dockDeployment != DockDeployment.Full && isNew){
			this.dockIsAnimating = true;
			oldDockDeployment = dockDeployment;
			dockDeployment = DockDeployment.Full;
			dockAnimateStartTime = SystemClock.elapsedRealtime();
	    	drawFrame();		
		}
	}
	
	private void RemoveNotification()
	{
		notificationBitmap = null;
	}
	
	/**
	 * Pulls the event list and compares it with the previous one by contains. Any unseen event
	 * opens the dock with a badge; if nothing is new but the last serial number changed, only the
	 * badge is refreshed; an empty list removes the badge. It binds first if there is no
	 * connection yet, and skips the pull while a dock move is in progress.
	 */
	private void UpdatePet(){
		if(virtualPetOn)
		{
			if(vpInterface != null && petUpdateEnabled)
			{
    			List<VirtualPetEngine.Event> tmpEventList = vpInterface.GetEvents();
    			boolean newEvent = false;
    			if(tmpEventList.size() > 0)
    			{
    				//check to see if new events
    	    		if(virtualPetActionableEvents != null)
    	    		{
    	    			for(int i = 0; i < tmpEventList.size(); i++)
    	    			{
    	    				boolean result = virtualPetActionableEvents.contains(tmpEventList.get(i));
    	    				if(!result)
    	    				{
    	    					newEvent = true;
    	    				}
    	    			}
    	    		}else{
    	    			newEvent = true;
    	    		}    			
    	    		// A fresh copy, so later changes to the service's list do not change what the
    	    		// next comparison sees.
    	    		virtualPetActionableEvents = new ArrayList<VirtualPetEngine.Event>();
    	    		for(int c = 0; c < tmpEventList.size(); c++){
    	    			virtualPetActionableEvents.add(tmpEventList.get(c));
    	    		}
    	    	
	    			if(newEvent)  //a new event opens the dock fully
	    			{
	    				PostNotification(virtualPetActionableEvents.get(virtualPetActionableEvents.size()-1).GetNotificationClass(), true);
	    			}else if(
	    					(virtualPetActionableEvents.get(virtualPetActionableEvents.size()-1).GetSerialNumber()
	    						!= this.lastEventSerialNumber))
	    			{
	    				PostNotification(virtualPetActionableEvents.get(virtualPetActionableEvents.size()-1).GetNotificationClass(), false);
	    			}
	    			// The last event of the list is taken as the latest.
	    			this.lastEventSerialNumber = virtualPetActionableEvents.get(virtualPetActionableEvents.size()-1).GetSerialNumber();
    			}else if (notificationBitmap != null){
    				RemoveNotification();
    			}
    			
    			if(tmpEventList.size() == 0 && notificationBitmap != null)
    			{
    				RemoveNotification();
    			}
            			
    		} else if(vpInterface == null){
    			// Binding leads to onServiceConnected calling this method again with an interface.
    			BindToVirtualPetEngine();
    		}
			drawFrame();
		}

	}

    /**
     * Returns four rectangles: the source slice of the dock bitmap, where it lands on screen, and
     * (top and bottom walls only) the tag's source and destination; unused sides stay -1. Side
     * docks reveal a slice of the bitmap whose width sets how far the dock sticks out; top and
     * bottom docks slide vertically and widen horizontally.
     */
    public Rect[] GetDockRects()
    {
		// Tag width as a share of the dock width, and the transparent margin (19 of 202 rows)
		// trimmed from the side that faces the wall.
		float tagWidthAsRatio = (float) .07901908;
		float verticalMarginAsRatio = (float) 19/202;
    	int sLeft = -1;
		int sRight = -1;
		int sTop = -1;
		int sBottom = -1;
		int dLeft = -1;
		int dRight = -1;
		int dTop = -1;
		int dBottom = -1;
		int sTagLeft = -1;
		int sTagRight = -1;
		int sTagTop = -1;
		int sTagBottom = -1;
		int dTagLeft = -1;
		int dTagRight = -1;
		int dTagTop = -1;
		int dTagBottom = -1;
		
		// For a 108 px dock the margin is (int)10.2 = 10 rows, leaving a drawn height of 98.
		int verticalJunk = (int) (dock.getHeight()*verticalMarginAsRatio);
		int dockHeight = dock.getHeight()-verticalJunk;
		int tagWidth = (int)(dock.getWidth()*tagWidthAsRatio);   
		
    	// Progress is capped at 1; before the start time it is negative. Every slide eases with
    	// sin(progress·π/2), fast at first and slow at the end.
    	if(dockIsAnimating){
        	float animationCompletion = ((float) (currentTime-dockAnimateStartTime))/dockAnimateDuration;
        	if (animationCompletion > 1){
        		animationCompletion = 1;
        	}
        	if(dockWall == Wall.Left){

        		switch(oldDockDeployment)
        		{
        		case Hidden:
        			switch(dockDeployment)
        			{
        			case Semi:
        				// A left dock shows the right end of the bitmap. Example for Hidden to
        				// Semi at progress 0.5: sin(π/4) is 0.707, so sLeft = (int)(197-54.4) =
        				// 142 and 55 px show at the wall.
        				sLeft = (int) (dockBitmapWidth - (Math.sin((animationCompletion*Math.PI)/2) * dockSemiWidth));
        				break;
        			case Full:
        				sLeft = (int) (dockBitmapWidth - (Math.sin((animationCompletion*Math.PI)/2) * dockFullWidth));
        				break;
        			}
    				sTop = 0;
    				sRight = dockBitmapWidth;
    				sBottom = dockBitmapHeight;
        			dLeft = dockCoordinates[0];
            		dTop = dockCoordinates[1];
            		dRight = dockCoordinates[0] + (sRight - sLeft);
            		dBottom = dockCoordinates[1] + (sBottom - sTop);
        			break;
        		case Semi:
        			switch(dockDeployment)
        			{
        			case Hidden:
        				sLeft = (int) (dockBitmapWidth - dockSemiWidth + (Math.sin((animationCompletion*Math.PI)/2) * dockSemiWidth));
        				break;
        			case Full:
        				sLeft = (int) (dockBitmapWidth - dockSemiWidth - (Math.sin((animationCompletion*Math.PI)/2) * (dockFullWidth - dockSemiWidth)));
        				break;
        			}
    				sTop = 0;
    				sRight = dockBitmapWidth;
    				sBottom = dockBitmapHeight;
        			dLeft = dockCoordinates[0];
            		dTop = dockCoordinates[1];
            		dRight = dockCoordinates[0] + (sRight - sLeft);
            		dBottom = dockCoordinates[1] + (sBottom - sTop);
        			break;
        		case Full:
        			switch(dockDeployment)
        			{
        			case Hidden:
        				sLeft = (int) (dockBitmapWidth - dockFullWidth + (Math.sin((animationCompletion*Math.PI)/2) * dockFullWidth));
        				break;
        			case Semi:
        				sLeft = (int) (dockBitmapWidth - dockFullWidth + (Math.sin((animationCompletion*Math.PI)/2) * (dockFullWidth - dockSemiWidth)));
        				break;
        			}
    				sTop = 0;
    				sRight = dockBitmapWidth;
    				sBottom = dockBitmapHeight;
        			dLeft = dockCoordinates[0];
            		dTop = dockCoordinates[1];
            		dRight = dockCoordinates[0] + (sRight - sLeft);
            		dBottom = dockCoordinates[1] + (sBottom - sTop);
        			break;
        		}
        	} else if (dockWall == Wall.Right){
        		switch(oldDockDeployment)
        		{
        		case Hidden:
        			switch(dockDeployment)
        			{
        			case Semi:
        				// A right dock shows the left end of the bitmap, and its destination ends
        				// at x = width, so it grows leftward as sRight grows.
        				sRight = (int) ((Math.sin((animationCompletion*Math.PI)/2) * dockSemiWidth));
        				break;
        			case Full:
        				sRight = (int) ((Math.sin((animationCompletion*Math.PI)/2) * dockFullWidth));
        				break;
        			}
    				sTop = 0;
    				sLeft = 0;
    				sBottom = dockBitmapHeight;
        			dLeft = dockCoordinates[0] - (sRight - sLeft);
            		dTop = dockCoordinates[1];
            		dRight = dockCoordinates[0];
            		dBottom = dockCoordinates[1] + (sBottom - sTop);
        			break;
        		case Semi:
        			switch(dockDeployment)
        			{
        			case Hidden:
        				sRight = (int) (dockSemiWidth - (Math.sin((animationCompletion*Math.PI)/2) * dockSemiWidth));
        				break;
        			case Full:
        				sRight = (int) (dockSemiWidth + (Math.sin((animationCompletion*Math.PI)/2) * (dockFullWidth - dockSemiWidth)));
        				break;
        			}
    				sTop = 0;
    				sLeft = 0;
    				sBottom = dockBitmapHeight;
        			dLeft = dockCoordinates[0] - (sRight - sLeft);
            		dTop = dockCoordinates[1];
            		dRight = dockCoordinates[0];
            		dBottom = dockCoordinates[1] + (sBottom - sTop);
        			break;
        		case Full:
        			switch(dockDeployment)
        			{
        			case Hidden:
        				sRight = (int) (dockFullWidth - (Math.sin((animationCompletion*Math.PI)/2) * dockFullWidth));
        				break;
        			case Semi:
        				sRight = (int) (dockFullWidth - (Math.sin((animationCompletion*Math.PI)/2) * (dockFullWidth - dockSemiWidth)));
        				break;
        			}
    				sTop = 0;
    				sLeft = 0;
    				sBottom = dockBitmapHeight;
        			dLeft = dockCoordinates[0] - (sRight - sLeft);
            		dTop = dockCoordinates[1];
            		dRight = dockCoordinates[0];
            		dBottom = dockCoordinates[1] + (sBottom - sTop);
        			break;
        		}        		
        	} else if (dockWall == Wall.Top || dockWall == Wall.Bottom)
        	{
        		//Tag data for animated dock
        		if(dockWall == Wall.Top){
        			// A top dock trims its margin from the top of the bitmap and a bottom dock
        			// from the bottom, so the drawn part sits flush against the wall.
        			sTop = (int) (dock.getHeight() * verticalMarginAsRatio);
        			sTagTop = sTop;
        			sBottom = dock.getHeight();
        			sTagBottom = sBottom;
        		}else{
        			sTop = 0;
        			sTagTop = sTop;
        			sBottom = (int) ((dock.getHeight()) - (dock.getHeight() * verticalMarginAsRatio));
        			sTagBottom = sBottom;
        		}
        		
        		// Docks on the left half keep the tag at the bitmap's right end and grow to the
        		// right; docks on the right half mirror this.
        		if(dockCoordinates[0] < width/2)
        		{
        			sLeft = 0;
        			sTagLeft = dock.getWidth() - (tagWidth); 
        			sTagRight = sTagLeft+tagWidth;
        		}else{
        			sRight = dock.getWidth();
        			sTagLeft = 0; 
        			sTagRight = sTagLeft+tagWidth;
        		}
        		
        		switch(this.oldDockDeployment)
        		{
        		case Hidden:
        			
        			if(dockWall == Wall.Top)
	        		{
	        			// Slides down from dockHeight above visibleTop until its top reaches
	        			// visibleTop; a bottom dock rises from below the screen edge.
	        			dTop = (int) (visibleTop - dockHeight + (dockHeight * (Math.sin((animationCompletion*Math.PI)/2))));
	        			dBottom = dTop + dockHeight;
	        			dTagTop = dTop;
	        			dTagBottom = dBottom;
	        		} else {
	        			dTop = (int) (height - (dockHeight * (Math.sin((animationCompletion*Math.PI)/2))));
	        			dBottom = dTop + dockHeight;
	        			dTagTop = dTop;
	        			dTagBottom = dBottom;
	        		}

        			switch(this.dockDeployment)  //we're moving to some deployed state
        				{
        				case Semi:
		        			if(dockCoordinates[0] < width / 2)
		        			{
		        				sRight = dockSemiWidth;
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
		        				dTagLeft = dRight;
		        				dTagRight = dTagLeft+tagWidth;
		        			}
		        			else
		        			{
		        				//tagged right (dock is on bottom or top, aligned to the right)
		        				sLeft = (int) (dock.getWidth() - (dockSemiWidth));
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
		        				dTagLeft = dLeft-tagWidth;
		        				dTagRight = dLeft;
		        			}					
        					break;      					
        				case Full:
		        			if(dockCoordinates[0] < width / 2)
		        			{	        				
		        				sRight = dockFullWidth;
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2)+(dockFullWidth - dockSemiWidth);
		        				dTagLeft = dRight;
		        				dTagRight = dTagLeft+tagWidth;
		        			}
		        			else
		        			{
		        				sLeft = dock.getWidth() - dockFullWidth;
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2) - (dockFullWidth-dockSemiWidth);
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
		        				dTagLeft = dLeft-tagWidth;
		        				dTagRight = dTagLeft+tagWidth;
		        			}					
        					break;
        				}
        			break;
        		case Semi:
        			switch(this.dockDeployment)
        			{
	        			case Hidden:
		        			if(dockCoordinates[0] < width / 2)
		        			{
		        				sRight = dockSemiWidth;
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
		        				dTagLeft = dRight;
		        				dTagRight = dTagLeft+tagWidth;
		        			}
		        			else
		        			{
		        				sLeft = dock.getWidth() - dockSemiWidth;
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
		        				dTagLeft = dLeft-tagWidth;
		        				dTagRight = dTagLeft+tagWidth;
		        			}
		        			
		        			if(this.dockWall == Wall.Top)
		        			{
			        			dTop = (int) (visibleTop - (dockHeight * (Math.sin((animationCompletion*Math.PI)/2))));
			        			dBottom = visibleTop + (int) (dockHeight - (dockHeight * (Math.sin((animationCompletion*Math.PI)/2))));
			        			dTagTop = dTop;
			        			dTagBottom = dBottom;
		        			}else{
			        			dTop = (int) (height - dockHeight + (dockHeight * (Math.sin((animationCompletion*Math.PI)/2))));
			        			dBottom = dTop + dockHeight;
			        			dTagTop = dTop;
			        			dTagBottom = dBottom;		        				
		        			}
	        				break;
	        			case Full:
		        			if(dockCoordinates[0] < width / 2)
		        			{
		        				// Semi to Full on the top or bottom wall: the height stays put,
		        				// and both the source slice and the destination widen by the eased
		        				// share of the extra strip, with the tag following the growing
		        				// end.
		        				sRight = (int) (dockSemiWidth + ((dockFullWidth - dockSemiWidth) * (Math.sin((animationCompletion*Math.PI)/2))));
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
		        				dRight = (int) (dockCoordinates[0]+(dockSemiWidth/2) + 
		        						((dockFullWidth - dockSemiWidth) * (Math.sin((animationCompletion*Math.PI)/2))));
		        				dTagLeft = dRight;
		        				dTagRight = dTagLeft+tagWidth;
		        			}
		        			else
		        			{
		        				sLeft = (int) (dock.getWidth() - (dockSemiWidth) - ((dockFullWidth - dockSemiWidth) * (Math.sin((animationCompletion*Math.PI)/2))));
		        				dLeft = (int) (dockCoordinates[0]-(dockSemiWidth/2)
		        						- (dockFullWidth - dockSemiWidth) * (Math.sin((animationCompletion*Math.PI)/2)));
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
		        				dTagLeft = dLeft-tagWidth;
		        				dTagRight = dLeft;
		        			}
		        		
		        			if(dockWall == Wall.Top)
		        			{
			        			dTop = visibleTop;
			        			dBottom = visibleTop + (int) (dock.getHeight() - (dock.getHeight() * verticalMarginAsRatio));
			        			dTagTop = dTop;
			        			dTagBottom = dBottom;
		        			} else {
		        				dTop = (int) (height - (dock.getHeight() - (dock.getHeight() * verticalMarginAsRatio)));
		        				dBottom = height;
		        				dTagTop = dTop;
		        				dTagBottom = dBottom;
		        			}
	        				break;
	        		}
        			break;
        		case Full:
	        		switch(this.dockDeployment)
	        		{
	        			case Hidden:
	        				if(dockWall == Wall.Top)
        					{
			        			dTop = (int) (visibleTop - (dockHeight * (Math.sin((animationCompletion*Math.PI)/2))));
			        			dBottom = dTop + dockHeight;
			        			dTagTop = dTop;
			        			dTagBottom = dBottom;
        					}else{
			        			dTop = (int) (height - dockHeight + (dockHeight * (Math.sin((animationCompletion*Math.PI)/2))));
			        			dBottom = dTop + dockHeight;
			        			dTagTop = dTop;
			        			dTagBottom = dBottom;
        					}
		        			if(dockCoordinates[0] < width / 2)
		        			{
                				sRight = dockFullWidth;
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2)+(dockFullWidth - dockSemiWidth);
		        				dTagLeft = dRight;
		        				dTagRight = dTagLeft+tagWidth;
		        			}
		        			else
		        			{
		        				sLeft = dock.getWidth() - dockFullWidth;
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2) - (dockFullWidth-dockSemiWidth);
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
		        				dTagLeft = dLeft-tagWidth;
		        				dTagRight = dTagLeft+tagWidth;
		        			}
	        				break;
	        			case Semi:
	        				if(dockWall == Wall.Top)
		        			{
			        			dTop = visibleTop;
			        			dBottom = visibleTop + (int) (dock.getHeight() - (dock.getHeight() * verticalMarginAsRatio));
			        			dTagTop = dTop;        				
			        			dTagBottom = dBottom;
		        			} else {
		        				dTop = (int) (height - (dock.getHeight() - (dock.getHeight() * verticalMarginAsRatio)));
		        				dBottom = height;
		        				dTagTop = dTop;
		        				dTagBottom = dBottom;        				
		        			}
	        				if(dockCoordinates[0] < width / 2)
		        			{
		        				// Full to Semi is the reverse, shrinking by the eased share until
		        				// only the semi strip remains.
		        				sRight = (int) (dockFullWidth - ((dockFullWidth - dockSemiWidth) * (Math.sin((animationCompletion*Math.PI)/2))));
		        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
		        				dRight = (int) (dockCoordinates[0]+(dockSemiWidth/2) 
		        						+ (dockFullWidth - dockSemiWidth) - ((dockFullWidth - dockSemiWidth) * (Math.sin((animationCompletion*Math.PI)/2))));
		        				dTagLeft = dRight;
		        				dTagRight = dTagLeft+tagWidth;

		        			}
		        			else
		        			{
		        				sLeft = (int) (dock.getWidth() - (dockFullWidth) + ((dockFullWidth - dockSemiWidth) * (Math.sin((animationCompletion*Math.PI)/2))));
		        				dLeft = (int) (dockCoordinates[0]-(dockSemiWidth/2) - (dockFullWidth - dockSemiWidth) 
		        						+ (dockFullWidth - dockSemiWidth) * (Math.sin((animationCompletion*Math.PI)/2)));
		        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
		        				dTagLeft = dLeft-tagWidth;
		        				dTagRight = dLeft;
		        			}
	        				break;
	        		}
	    			break;
        		}
        	}
    	} else {    //dock is not animating

    		// At rest the slice widths are fixed at the semi or full strip; a Hidden dock is not
    		// drawn, so its rectangles are never used.
    		if(dockWall == Wall.Left){
	    		switch(dockDeployment)
				{
	    		case Semi:
	    			sLeft = dockBitmapWidth - dockSemiWidth;
	    			break;
	    		case Full:
	    			sLeft = dockBitmapWidth - dockFullWidth;
	    			break;
				}	    		
				sTop = 0;
				sRight = dockBitmapWidth;
				sBottom = dockBitmapHeight;
    			dLeft = dockCoordinates[0];
        		dTop = dockCoordinates[1];
        		dRight = dockCoordinates[0] + (sRight - sLeft);
        		dBottom = dockCoordinates[1] + (sBottom - sTop);
        	} else if (dockWall == Wall.Right){

        		switch(dockDeployment)
				{
				case Semi:
					sRight = dockSemiWidth;
					break;
				case Full:
					sRight = dockFullWidth;
					break;
				}
				sTop = 0;
				sLeft = 0;
				sBottom = dockBitmapHeight; 
				dLeft = dockCoordinates[0] - (sRight - sLeft);
				dTop = dockCoordinates[1];
				dRight = dockCoordinates[0];
				dBottom = dockCoordinates[1] + (sBottom - sTop);				

        	} else
        	{
        		//wall is on top or bottom
        		if(dockWall == Wall.Top){
        			sTop = (int) (dock.getHeight() * verticalMarginAsRatio);
        			sTagTop = sTop;
        			sBottom = dock.getHeight();
        			sTagBottom = sBottom;
        		}else{
        			sTop = 0;
        			sTagTop = sTop;
        			sBottom = (int) ((dock.getHeight()) - (dock.getHeight() * verticalMarginAsRatio));
        			sTagBottom = sBottom;
        		}
        		// The resting layout uses the same tag and margin rules as the sliding one, with
        		// the slide factor at its end value.
        		if(dockCoordinates[0] < width/2)
        		{
        			sLeft = 0;
        			sTagLeft = dock.getWidth() - (tagWidth); 
        			sTagRight = sTagLeft+tagWidth;
        		}else{
        			sRight = dock.getWidth();
        			sTagLeft = 0; 
        			sTagRight = sTagLeft+tagWidth;
        		}
        		
        		if(dockWall == Wall.Top)
        		{
        			dTop = visibleTop;
        			dBottom = dTop + (int) (dock.getHeight() - (dock.getHeight() * verticalMarginAsRatio));
        			dTagTop = dTop;
        			dTagBottom = dBottom;
        		}else{
        			dTop = (int) (height - (dock.getHeight() - (dock.getHeight() * verticalMarginAsRatio)));
        			dBottom = height;
        			dTagTop = dTop;
        			dTagBottom = dBottom;
        		}
        		
        		switch(this.dockDeployment)
        		{
        			case Semi:
	        			if(dockCoordinates[0] < width / 2)
	        			{
	        				sRight = dockSemiWidth;
	        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
	        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
	        				dTagLeft = dRight;
	        				dTagRight = dTagLeft+tagWidth;
	        			}
	        			else
	        			{
	        				sLeft = dock.getWidth() - dockSemiWidth;
	        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
	        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
	        				dTagLeft = dLeft-tagWidth;
	        				dTagRight = dLeft;
	        			}
        				break;
        			case Full:
	        			if(dockCoordinates[0] < width / 2)
	        			{	        				
	        				sRight = dockFullWidth;
	        				dLeft = dockCoordinates[0]-(dockSemiWidth/2);
	        				dRight = dockCoordinates[0]+(dockSemiWidth/2)+(dockFullWidth - dockSemiWidth);
	        				dTagLeft = dRight;
	        				dTagRight = dTagLeft+tagWidth;
	        			}
	        			else
	        			{
	        				sLeft = dock.getWidth() - dockFullWidth;
	        				dLeft = dockCoordinates[0]-(dockSemiWidth/2) - (dockFullWidth-dockSemiWidth);
	        				dRight = dockCoordinates[0]+(dockSemiWidth/2);
	        				dTagLeft = dLeft-tagWidth;
	        				dTagRight = dTagLeft+tagWidth;
	        			}
        				break;
        		}    			    			
        	} 
    	}

	    // Index order: dock source, dock destination, tag source, tag destination; drawCanvas and
	    // onCommand rely on it.
	    Rect[] tmpRect = new Rect[4];
	    
	    tmpRect[0] = new Rect(sLeft, sTop, sRight, sBottom);
        tmpRect[1] = new Rect(dLeft, dTop, dRight, dBottom);
        tmpRect[2] = new Rect(sTagLeft, sTagTop, sTagRight, sTagBottom);
        tmpRect[3] = new Rect(dTagLeft, dTagTop, dTagRight, dTagBottom);
        
        return tmpRect;
    }
    
    

	/**
	 * Places the pup near the dock's outer end, sized to the pup bitmap. On the left wall it is
	 * inset by 1/8 of its width from the dock's right edge, on the right wall by 1/6 from the left
	 * edge, and in both cases lowered by 1/7.2 of its height. On the top and bottom walls it sits
	 * near the tag end.
	 */
	private Rect[] GetPupRects(Rect[] dockRects)
	{
		float verticalMarginAsRatio = (float) 19/202;
		Rect[] tmpRect = new Rect[4];
	    
	    int dockTop = 0;
	    if(dockWall == Wall.Top){
	    	// A top dock's destination starts below its trimmed margin, so the margin is added
	    	// back and the pup lines up with the art as a bottom dock's does.
	    	dockTop = dockRects[1].top - (int) (dock.getHeight()*verticalMarginAsRatio);
	    }else{
	    	dockTop = dockRects[1].top;
	    }
	    float widthFraction = (float) 8;
	    float rightWidthFraction = (float) 6;      //fraction of the pup width added onto the dock's left edge
	    float topWidthFraction = (float) 50;
	    float topHeightFraction = (float) 7.5;
	    float heightFraction = (float) 7.2;    //fraction of the pup height added onto the dock's top edge
	    
	    if(dockWall == Wall.Left)
	    {
	    	tmpRect[0] = new Rect(0, 0, scaledPupBitmap.getWidth(), scaledPupBitmap.getHeight());
		    tmpRect[1] = new Rect((int)(dockRects[1].right - scaledPupBitmap.getWidth() - (scaledPupBitmap.getWidth()/widthFraction)),
		    		(int)(dockRects[1].top+(scaledPupBitmap.getHeight()/heightFraction)),
		    		(int)(dockRects[1].right-(scaledPupBitmap.getWidth()/widthFraction)),
		    		(int)(dockRects[1].top+(scaledPupBitmap.getHeight() + (scaledPupBitmap.getHeight()) / heightFraction)));

	    } else if (dockWall == Wall.Right){
	    	tmpRect[0] = new Rect(0, 0, scaledPupBitmap.getWidth(), scaledPupBitmap.getHeight());
		    tmpRect[1] = new Rect((int)(dockRects[1].left + (scaledPupBitmap.getWidth()/rightWidthFraction)),
		    		(int)(dockRects[1].top + (scaledPupBitmap.getHeight()/heightFraction)),
		    		(int)(dockRects[1].left + (scaledPupBitmap.getWidth()/rightWidthFraction) + scaledPupBitmap.getWidth()),
		    		(int)(dockRects[1].top + scaledPupBitmap.getHeight() + (scaledPupBitmap.getHeight()/heightFraction)));

	    } else if ((dockWall == Wall.Top || dockWall == Wall.Bottom)){
	    	tmpRect[0] = new Rect(0, 0, scaledPupBitmap.getWidth(), scaledPupBitmap.getHeight());
			if(dockCoordinates[0]<(width/2))
			{
			    tmpRect[1] = new Rect((int)(dockRects[1].right - scaledPupBitmap.getWidth() + (scaledPupBitmap.getWidth()*3/topWidthFraction)),
			    		(int)(dockTop + (scaledPupBitmap.getHeight()/topHeightFraction)),
			    		(int)(dockRects[1].right + (scaledPupBitmap.getWidth()*3/topWidthFraction)),
			    		(int)(scaledPupBitmap.getHeight() + dockTop + (scaledPupBitmap.getHeight()/topHeightFraction)));
			}
			else
			{
			    tmpRect[1] = new Rect((int)(dockRects[1].left - (scaledPupBitmap.getWidth()/topWidthFraction)),
			    		(int)(dockTop + (scaledPupBitmap.getHeight()/topHeightFraction)),
			    		(int)(dockRects[1].left + scaledPupBitmap.getWidth() -(scaledPupBitmap.getWidth()/topWidthFraction)),
			    		(int)(scaledPupBitmap.getHeight() + dockTop + (scaledPupBitmap.getHeight()/topHeightFraction)));
			}				
	    }
	        
	    return tmpRect;
	}

    /**
     * Places the badge inside the dock's destination rectangle. On the side walls it is centred in
     * the strip between the semi and full widths and centred on the dock's height. Example for a
     * full left dock 135 px wide: 135-77-29-19+5 gives x 15.
     */
    private Rect[] GetNotificationRects(Rect[] dockRects)
    {
		Rect[] tmpRect = new Rect[2];

		if(dockWall == Wall.Left){
				int xDest = dockRects[1].right - dockSemiWidth - ((dockFullWidth-dockSemiWidth)/2) - (notificationBitmap.getWidth()/2)
								+ (dockSemiWidth/15);
				
				tmpRect[0] = new Rect(0, 0, notificationBitmap.getWidth(), notificationBitmap.getHeight());
				tmpRect[1] = new Rect(xDest, dockRects[1].top + (dock.getHeight()/2)-(notificationBitmap.getHeight()/2),
								xDest + notificationBitmap.getWidth(), dockRects[1].top + (dock.getHeight()/2)+(notificationBitmap.getHeight()/2));
            	
            }
            else if (dockWall == Wall.Right)
            {
				int xDest = dockRects[1].left + dockSemiWidth + ((dockFullWidth-dockSemiWidth)/2) - (notificationBitmap.getWidth()/2)
								- (dockSemiWidth/15);
				
				tmpRect[0] = new Rect(0, 0, notificationBitmap.getWidth(), notificationBitmap.getHeight());
				tmpRect[1] = new Rect(xDest, dockRects[1].top + (dock.getHeight()/2)-(notificationBitmap.getHeight()/2),
								xDest + notificationBitmap.getWidth(), dockRects[1].top + (dock.getHeight()/2)+(notificationBitmap.getHeight()/2));
            }
            else
            {
        		float verticalMarginAsRatio = (float) 19/202;
        		
            	// Negated for the bottom wall, so the vertical centring moves by the margin in the
            	// direction the wall trim requires.
            	int verticalJunk = (int) (dock.getHeight()*verticalMarginAsRatio);
            	if(dockWall == Wall.Bottom){
            		verticalJunk = 0-verticalJunk;
            	}
            	int dockTop = dockRects[1].top;
            	int dockHeight = dockRects[1].bottom - dockRects[1].top;
            	
				// Left-half docks put the badge near the dock's left end, right-half docks near
				// its right end.
				if(dockCoordinates[0] < (width/2))
				{
					int xDest = dockRects[1].left + (dockSemiWidth/2) - (notificationBitmap.getWidth()/2)
									+ (dockSemiWidth/11);
					
					tmpRect[0] = new Rect(0, 0, notificationBitmap.getWidth(), notificationBitmap.getHeight());
					tmpRect[1] = new Rect(xDest, ((dockHeight-verticalJunk)/2) + dockTop -(notificationBitmap.getHeight()/2),
								xDest + notificationBitmap.getWidth(), ((dockHeight-verticalJunk)/2) + dockTop -(notificationBitmap.getHeight()/2)
								+ notificationBitmap.getHeight());
            	} else
            	{
					int xDest = dockRects[1].right - (dockSemiWidth/2) - (notificationBitmap.getWidth()/2)
									- (dockSemiWidth/7);
					tmpRect[1] = new Rect(xDest, ((dockHeight-verticalJunk)/2) + dockTop -(notificationBitmap.getHeight()/2),
							xDest + notificationBitmap.getWidth(), ((dockHeight-verticalJunk)/2) + dockTop -(notificationBitmap.getHeight()/2)
							+ notificationBitmap.getHeight());            		
            	}
            }
            
    	return tmpRect;
    }
	
	/**
	 * The runnable drawFrame posts to mHandler; removing it is how frames are cancelled.
	 */
	private Runnable mDrawCube = new Runnable() {
		public void run() {
			drawFrame();
		}
	};
	private boolean mVisible;
	/**
	 * Null until the full preference load has run, which SetPawBitmaps needs first.
	 */
	private PawSize pawSize;
	private long creationTime;
	/**
	 * Reported by the pet service on connection or through NotifyGenderSet, and passed on to the
	 * Interact activity.
	 */
	private VirtualPetEngine.UserGender mUserGender;
	
	/**
	 * Scales the four paw layers (inner and outer, left and right) to one square size. On 480x800
	 * the longer side 800 gives 40 px for Small, (int)48.5 = 48 for Medium and (int)57.1 = 57 for
	 * Large.
	 */
	private void SetPawBitmaps()
	{
    	//Load Paw bitmaps
		int maxWallPixels = Math.max(width, height);
		if(deviceIsTablet){
			maxWallPixels = height;
		}
    	switch(pawSize){
    	case Small:
    		pawWidth = maxWallPixels/20;
    		pawHeight = maxWallPixels/20;
	    	break;
    	case Medium:
    		pawWidth = (int) (maxWallPixels/16.5);
    		pawHeight = (int) (maxWallPixels/16.5);
	    	break;
    	case Large:
    		pawWidth = maxWallPixels/14;
    		pawHeight = maxWallPixels/14;
	    	break;
    	}
	    scaledPawBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.splitpawinnerleft, null);
	    scaledPawBitmap = Bitmap.createScaledBitmap(scaledPawBitmap, pawWidth, pawHeight, true);
	    scaledPawOuterBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.splitpawouterleft, null);
	    scaledPawOuterBitmap = Bitmap.createScaledBitmap(scaledPawOuterBitmap, pawWidth, pawHeight, true);

	    scaledRightPawBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.splitpawinnerright, null);
	    scaledRightPawBitmap = Bitmap.createScaledBitmap(scaledRightPawBitmap, pawWidth, pawHeight, true);
	    scaledRightPawOuterBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.splitpawouterright, null);
	    scaledRightPawOuterBitmap = Bitmap.createScaledBitmap(scaledRightPawOuterBitmap, pawWidth, pawHeight, true);
	}

	/**
	 * A null key, from onSurfaceChanged, loads every setting and starts the one-time frame
	 * measurement; a named key updates only that setting and rebuilds whatever it affects. Writes
	 * made from here and from other methods come back through this method.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		//a null key loads all of the settings at once
		if(key == null){
			customWallpaperPath = sharedPreferences.getString("image_custom", "default");
			
			// Only a false value is copied, since the field already starts true.
			boolean tmpUseDefaultBackground = sharedPreferences.getBoolean("useDefaultBackground", true);
			
			tracker.setCustomVar(1, "UsingDefaultBackground", String.valueOf(tmpUseDefaultBackground));

			if(!tmpUseDefaultBackground){
				useDefaultBackground = false;
			}

			initDone = sharedPreferences.getBoolean("initDone", false);
			// The measuring activity later writes initDone, and the initDone branch below then
			// applies the measured frame.
			if(!initDone)  //first startup: open the activity that measures the visible frame
			{
				Intent myIntent = new Intent(Paws.this, Interact.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				myIntent.putExtra("AsProxyForFrameSize", true);
				Paws.this.startActivity(myIntent);						
			} else {
				visibleTop = sharedPreferences.getInt("visibleTop", 0);
				// When no bottom row is stored, the current height is the default.
				visibleBottom = sharedPreferences.getInt("visibleBottom", height);
				deviceIsTablet = sharedPreferences.getBoolean("deviceIsTablet", false);
			}

			virtualPetOn = sharedPreferences.getBoolean("virtual_pet", true);
			tracker.setCustomVar(2, "VirtualPetOn", String.valueOf(virtualPetOn));
			// Binds here only if no binding has completed; a binding still in progress is reused
			// because vpEngineConnection is shared.
			if(virtualPetOn && !engineBound){
				BindToVirtualPetEngine();
			}
			
			pawOuterColor = sharedPreferences.getInt("paw_outer_color", Color.WHITE);
			pawInnerColor = sharedPreferences.getInt("paw_inner_color", Color.parseColor("#223982"));
			
    		dockCoordinatesAsRatios[0] = sharedPreferences.getFloat("dockX", dockDefaultXRatio);
    		dockCoordinatesAsRatios[1] = sharedPreferences.getFloat("dockY", dockDefaultYRatio);

    		// Converted with the current size, which onSurfaceChanged has just set.
    		dockCoordinates[0] = (int) (dockCoordinatesAsRatios[0] * width);
    		dockCoordinates[1] = (int) (dockCoordinatesAsRatios[1] * height);

    		String tmpDockTheme = sharedPreferences.getString("dock_theme", "Dark");
    		// Unknown strings leave the theme and other enum settings as they were.
    		if(tmpDockTheme.equals("Light"))
    		{
    			dockTheme = DockTheme.Light;
    		} else if(tmpDockTheme.equals("Dark")){
    			dockTheme = DockTheme.Dark;
    		}
	
    		String tmpBackgroundScaling = sharedPreferences.getString("background_scaling", "Parallax");
    		if(tmpBackgroundScaling.equals("Parallax")){
    			scale = Scaling.Parallax;
    		} else if (tmpBackgroundScaling.equals("Fit")) {
    			scale = Scaling.Fit;
    		} else if (tmpBackgroundScaling.equals("Center")){
    			scale = Scaling.Center;
    		}
    		
    		String tmpPawSize = sharedPreferences.getString("paw_size", "Medium");
    		if(tmpPawSize.equals("Small")){
    			pawSize = PawSize.Small;
    		}
    		else if(tmpPawSize.equals("Medium")){
    			pawSize = PawSize.Medium;
    		}
    		else if(tmpPawSize.equals("Large")){
    			pawSize = PawSize.Large;
    		}
		} else {
			
				// If a custom path exists, the background is rebuilt for the new flag. If the user
				// turned the default off with no path chosen, a toast is shown and true is written
				// back, which runs this branch again with true.
				if(key.equals("useDefaultBackground")){
					
					useDefaultBackground = sharedPreferences.getBoolean("useDefaultBackground", true);
					if(!customWallpaperPath.equals("default")){
						SetBackgroundBitmap();
					} else if(useDefaultBackground == false){
						String note = "No custom background chosen.";
						Toast.makeText(getApplicationContext(), note.subSequence(0, note.length()-1), Toast.LENGTH_LONG).show();
			    		Editor tmpEditor = sharedPreferences.edit();
			    		tmpEditor.putBoolean("useDefaultBackground", true);
			    		tmpEditor.commit();
					}

					tracker.setCustomVar(1, "UsingDefaultBackground", String.valueOf(useDefaultBackground));
				}
			// Tries the new image at once; because a failed load sets useDefaultBackground to
			// true, the flag tells whether to save false.
			if(key.equals("image_custom"))
			{
				customWallpaperPath = sharedPreferences.getString(key,"default");
				useDefaultBackground = false;
				SetBackgroundBitmap();
				if(!useDefaultBackground)   //the custom background loaded
				{
		    		Editor tmpEditor = sharedPreferences.edit();
		    		tmpEditor.putBoolean("useDefaultBackground", false);
		    		tmpEditor.commit();
				}
			}
			if(key.equals("background_scaling"))
			{
	    		String tmpBackgroundScaling = sharedPreferences.getString("background_scaling", "Parallax");
	    		if(tmpBackgroundScaling.equals("Parallax")){
	    			scale = Scaling.Parallax;
	    		} else if (tmpBackgroundScaling.equals("Fit")) {
	    			scale = Scaling.Fit;
	    		} else if (tmpBackgroundScaling.equals("Center")){
	    			scale = Scaling.Center;
	    		}
				SetBackgroundBitmap();
			}
			// Turning the pet off deregisters and unbinds when bound; turning it on binds.
			if(key.equals("virtual_pet"))
			{
				virtualPetOn = sharedPreferences.getBoolean(key, true);
				if(!virtualPetOn && engineBound){
	        		vpInterface.DeRegisterUpdateReciever(pawsEngineContext);
					Paws.this.unbindService(vpEngineConnection);
		            vpEngineConnection = null;
		            engineBound = false;
				}
				else if(virtualPetOn)
				{
					BindToVirtualPetEngine();
				}
				tracker.setCustomVar(2, "VirtualPetOn", String.valueOf(virtualPetOn));
			}
			// Only arms the move; the next tap in onCommand picks the wall.
			if(key.equals("move_dock"))
			{
				moveIsPending = sharedPreferences.getBoolean(key, false);
			}
			if(key.equals("paw_size"))
			{
				String tmpPawSize = sharedPreferences.getString("paw_size", "Medium");
				if(tmpPawSize.equals("Small")){
					pawSize = PawSize.Small;
				}
				else if(tmpPawSize.equals("Medium")){
					pawSize = PawSize.Medium;
				}
				else if(tmpPawSize.equals("Large")){
					pawSize = PawSize.Large;
				}   			
				SetPawBitmaps();
			}
			if(key.equals("paw_outer_color"))
			{
				pawOuterColor = sharedPreferences.getInt(key, 0);
			}
			if(key.equals("paw_inner_color"))
			{
				pawInnerColor = sharedPreferences.getInt(key, 0);
			}
			if(key.equals("dock_theme"))
			{
				String tmpDockTheme = sharedPreferences.getString(key, "Light");
				if(tmpDockTheme.equals("Light"))
				{
					dockTheme = DockTheme.Light;
				}
				else if(tmpDockTheme.equals("Dark")){
					dockTheme = DockTheme.Dark;
				}
				SetDockBitmap();
			}
    		// A new x or y (from a tap or a tablet relocation) starts a hide slide from the
    		// current state unless the dock is already hidden, and pauses pet updates. drawCanvas
    		// then applies the pending coordinates once hidden.
    		if(key.equals("dockX"))
    		{
    			dockCoordinatesAsRatios[0] = sharedPreferences.getFloat("dockX", dockDefaultXRatio);
    			dockIsAnimating = true;
				if(dockDeployment != DockDeployment.Hidden){
					oldDockDeployment = dockDeployment;
				}
				dockDeployment = DockDeployment.Hidden;
				
    			dockAnimateStartTime = SystemClock.elapsedRealtime();
    			petUpdateEnabled = false;
    			clickedToMove = true;
    		}
    		if(key.equals("dockY"))
    		{
    			dockCoordinatesAsRatios[1] = sharedPreferences.getFloat("dockY", dockDefaultYRatio);
    			dockIsAnimating = true;
				if(dockDeployment != DockDeployment.Hidden){
					oldDockDeployment = dockDeployment;
				}
				dockDeployment = DockDeployment.Hidden;
    			dockAnimateStartTime = SystemClock.elapsedRealtime();
    			petUpdateEnabled = false;
    			clickedToMove = true;
    		}
    		
			// Applies the measured frame once, when the flag first turns true while this engine
			// has not yet initialized.
			if(key.equals("initDone"))
			{
				boolean tmpInit = sharedPreferences.getBoolean(key, false);
				if(tmpInit && !initDone){
					int tmpTop = sharedPreferences.getInt("visibleTop", 0);
					int tmpBottom = sharedPreferences.getInt("visibleBottom", height);
					NotifyVisibleFrame(tmpTop, tmpBottom);					
				}
			
			}
		}
	}
	
	//Interface implementations
	@Override
	public void NotifyEventsChanged() {
		// The service's change callback; it is ignored during a dock move or before the interface
		// exists.
		if(petUpdateEnabled && vpInterface != null){
			UpdatePet();
		}
	}

	@Override
	public int GetPawWidth() {
		// Current paw width, derived from the screen size and paw size preference.
		return pawWidth;
	}

	@Override
	public int GetInnerPawColour() {
		// The inner and outer paw colours are the preference values last loaded into this engine.
		return pawInnerColor;
	}

	@Override
	public int GetOuterPawColour() {
		return pawOuterColor;
	}

	@Override
	public void NotifyGenderSet(VirtualPetEngine.UserGender pGender) {
		// Stored for the next launch of the Interact activity.
		mUserGender = pGender;
	}
	
	/**
	 * Saves the measured visible rows and marks initialization done. It runs only once per engine,
	 * because later calls see initDone true. Honeycomb versions, or any later version in
	 * landscape, count as tablets: the paw sizes are rebuilt from the height and the dock is moved
	 * to the top wall at a third of the width.
	 */
	public void NotifyVisibleFrame(int pTop, int pBottom)
	{
		if(!initDone)
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			visibleTop = pTop;
			visibleBottom = pBottom;
			// on tablets the dock is moved to the top wall
			if(Build.VERSION.SDK_INT==Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT==Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT==Build.VERSION_CODES.HONEYCOMB_MR2 ||
				(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2 && width > height)){
				petUpdateEnabled = false;
				deviceIsTablet = true;
				// Example: on 1280x752 the dock's x is 426 and its ratio 0.3328; a y of 0 gives
				// ratio 0, so SetDockBitmap will choose the top wall.
				pendingDockCoordinates[0] = width / 3;
				pendingDockCoordinates[1] = 0;
				// Sets the move as already armed and clicked, and starts the dock hiding, so
				// drawCanvas applies these pending coordinates without a tap.
				moveIsPending = true;
				clickedToMove = true;
				dockIsAnimating = true;
				oldDockDeployment = dockDeployment;
				dockDeployment = DockDeployment.Hidden;
    			dockAnimateStartTime = SystemClock.elapsedRealtime();
	        	dockCoordinatesAsRatios[0] = (float) pendingDockCoordinates[0]/width;
	        	dockCoordinatesAsRatios[1] = (float) pendingDockCoordinates[1]/height;

	        	editor.putFloat("dockX", dockCoordinatesAsRatios[0]);
	        	editor.putFloat("dockY", dockCoordinatesAsRatios[1]);
				SetPawBitmaps();
			}
			initDone = true;

        	editor.putBoolean("deviceIsTablet", deviceIsTablet);
        	editor.putInt("visibleTop", visibleTop);
        	editor.putInt("visibleBottom", visibleBottom);
        	editor.putBoolean("initDone", initDone);
        	
        	// One commit writes the frame, tablet flag and initDone together, so the listener
        	// never sees initDone without the measured rows.
        	editor.commit();	
		}
	}

}
}
