package com.garnonix.paws;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.garnonix.paws.ContentServer.ContentContext;
import com.garnonix.paws.ContentServer.ContentObject;
import com.garnonix.paws.VirtualPetEngine.Event;
import com.garnonix.paws.VirtualPetEngine.UserGender;
import com.garnonix.paws.Walk.WalkEvent;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
 * Main function provided by this class is to provide paws interaction display for the user
 */
public class Interact extends Activity {
	private Panel iPanel;
	private MoPubView mAdView;
	GoogleAnalyticsTracker tracker;
	
	//This Activity will use the ContentServer for determining Paws responses to user selections
    boolean virtualPetScreen = false;
    
    //Used for retrieving Panel height within the menu, will display the alpha content, but won't run paws.
    boolean runningAsProxyForFrameSize = false;
    
    private UserGender mUserGender;
    
	/**
	 * Reads the launch extras, builds a layout with the panel and an ad anchored to the bottom,
	 * and shows it. In proxy mode no ad is created, and every ad call below is skipped on null.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //The following related to the Paws + ContentServer Chat
    	Bundle extras = getIntent().getExtras();
    	if(extras != null) {
    		virtualPetScreen = extras.getBoolean("virtualPetScreen");
    		runningAsProxyForFrameSize = extras.getBoolean("AsProxyForFrameSize");
    		mUserGender = (UserGender) extras.get("UserGender");
    	}

    	// Must be requested before setContentView, which comes later in this method.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	// Construct layout parameters
    	RelativeLayout layout = new RelativeLayout(this);
    	LayoutParams mopubLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	mopubLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	
    	//iPanel will paint paws, and all interaction data to screen
    	iPanel = new Panel(this, runningAsProxyForFrameSize);
    	
    	//The AdView is only used when Paws is running.. 
    	//the proxy instance of Paws running within the Menu,
    	//is still used to grab the size of the interact screen (so the interface is built correctly)
    	//but the ad is not required for this element of the application.
    	if(runningAsProxyForFrameSize==false) {
    		mAdView = new MoPubView(this);
    	}
    	else {
    		mAdView = null;
    	}
    	//At this point, mAdView will only be instantiated if we are not running as proxy for size.
   		if(mAdView != null) {
   			mAdView.setLayoutParams(mopubLayoutParams);
   		}

   		if(mAdView != null) {
   			//Start by setting the adunit ID
   			mAdView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
   			
   			//if the user's gender is known.. set it with mopub.
   			if(mUserGender != null) {
   				// A null gender leaves the ad view's default untouched; Unknown is passed through
   				// explicitly.
   				MoPubView.Gender castedGender = MoPubView.Gender.UNKNOWN;
   		    	switch(mUserGender) {
   		    	case Unknown:
   	   				castedGender = MoPubView.Gender.UNKNOWN;
   		    			break;
   		    	case Male:
   	   				castedGender = MoPubView.Gender.MALE;
   		    			break;
   		    	case Female:
   	   				castedGender = MoPubView.Gender.FEMALE;
   		    			break;
   		    	}
   		    	mAdView.setGender(castedGender);

   			}
   		}
   		
   		//Now we've got our AdView/MoPub SDK, at least set up correctly with details, lets hook up up to the panel
    	iPanel.SetAdView(mAdView);

    	// Configure the view 
    	layout.addView(iPanel);
    	//if the ad hasn't been set to null, add the ad to the layout now.
    	if(mAdView!= null) {
    		layout.addView(mAdView);
    	}
    	
    	//Done with the layout, now to get it shown
    	setContentView(layout);
   		
    	//begin loading the ad, now that it has been added to the layout
    	if(runningAsProxyForFrameSize==false) {
   		if(mAdView != null) {
			// The ad is loaded only after its view is in the layout.
			mAdView.loadAd();
		}
    	}
   		
    	tracker = GoogleAnalyticsTracker.getInstance();
   		
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mAdView != null) {
			mAdView.destroy();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach the activity only when no view consumed them; Panel handles its own.
		return false;
	}
    
	@Override
	public void onPause() {
		super.onPause();
		//while paused, the panel stops its draw loop
    	iPanel.panelIsVisible = false;
		// Removing the queued frame together with the false flag stops the loop. onResume only
		// re-enables it; the next drawFrame call starts it again.
		iHandler.removeCallbacks(iPanel.iDrawLoop);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//allow the panel to keep its draw loop running again
    	iPanel.panelIsVisible = true;
	}
	
	// Handles the animation of the Panel, makes it all happen
	private final Handler iHandler = new Handler();

	//A pre-defined list of different types of animation we may wish to use for constructing drawable objects
	private enum AnimationType {FadeIn, FadeOut, Motive, ColorFade};

	//A pre-defined list of different types of drawable objects which may use the BaseDrawableObject
	private enum DrawableObjectType { Text, Bitmap, Line };

	//This lists which view we are meant to display
	private enum PanelView {Interact, Score};

	//The Panel class is the main driver for this class
	//the Panel, and all of it's internal elements handles the drawing
	//This view is the application's view - displaying Paws,
	//and his responses to user interactions
	class Panel extends SurfaceView implements SurfaceHolder.Callback {
		
		String tag = "Interact";
		
		//is Panel is current visible, the Panel
		boolean panelIsVisible;
		//keeping in loop to always refresh the screen
		boolean mVisible = true;

		//the delay used for the initial next draw time
		int drawDelay = 1000;
		
		//Going for a 60 frame/second refresh.
		//Will re-draw canvas each time user interacts with Paws
		int targetFrameRate = 60;
		
		//The next time we should
		long nextDrawTime = SystemClock.elapsedRealtime() + drawDelay;

		//The Panel will know to handle interaction post draw using this hook		
		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			// Passing true asks the engine to pause event generation while the window is invisible
			// or gone; false resumes it.
			super.onWindowVisibilityChanged(visibility);
			switch (visibility) {
			case View.VISIBLE:
				mVisible = true;
				if(vpInterface!=null) {
					vpInterface.RequestEventGeneration(false);
				}
				break;
			case View.INVISIBLE:
				mVisible = false;
				if(vpInterface!=null) {
					vpInterface.RequestEventGeneration(true);
				}
				break;
			case View.GONE:
				mVisible = false;
				if(vpInterface!=null) {
					vpInterface.RequestEventGeneration(true);
				}
				break;
			}
		}
		
		//This is the MoPub ad for this application
		MoPubView AdView;
		
		//VirtualPetEngine, and related interface
		//to establish two way communication for requesting
		//events from paws, and event interactions with the user
		ServiceConnection vpEngineConnection;
		VirtualPetEngineInterface vpInterface;
		
		//handles random chance events where Paws dog's are walking around the screen
		WalkerTexasRanger walkerTexasRanger;
		//the walk's prints, drawn by the walker itself at their own coordinates and alpha
		List<BitmapObject> walkBitmaps = new ArrayList<BitmapObject>();
		
		//the canvas dimensions
		int canvasWidth, canvasHeight;

		//The Paws content event list
		List<Event> petEventList = new ArrayList<Event>();

		//ClickabilityManager monitors whether this panel should be clickable at a given point in time
		ClickabilityManager clickManager = new ClickabilityManager();

		//tells   the drawCanvas function not to re-draw any elements, and exit post gathering of canvas dimensions
		boolean runningAsProxyForFrameSize = false;
		
		/**
		 * A background bitmap, scaled up to the canvas height when needed.
		 */
		Bitmap bg;
		int maxWallLength;
		
		//the measured font sizes used for the large and small texts
		float largeFontSize;
		float smallFontSize;
		
		/**
		 * Binding starts in the constructor, so the engine can already be connected by the time
		 * the surface is created.
		 */
		public Panel(Context context, boolean pRunningAsProxy) {
			super(context);
			getHolder().addCallback(this);

			//bind to engine for Paws content events
			BindToVirtualPetEngine();
			
			runningAsProxyForFrameSize = pRunningAsProxy;
		}

		//holds a random object for our random number needs
		Random rndGen = new Random();
		
		//The target ratios for fonts used within the Activity
		//height defines default screen target ratio
		float largeFontSizeTargetRatio = 40;
		//small font size here represents dialogue.. fairly uninteresting
		//just need this at a default presentable size.
		float smallFontSizeTargetRatio = 52;

		//serial number of the event currently shown
		int currentEventSerialNumber = -1;

		//There is a delay before new, or old animations animate
		//These are the constants
		//Pets speech animate in time inbetween animations
		int petSpeechAnimateInTime = 700;
		//Animate in time delay for options is a lot bigger, for a better Look
		int optionsAnimateInTime = 1200;
		
		//Paws speech wait time for animating out of view
		int petSpeechAnimateOutTime = 1200;
		//The animation of options on button press is quick
		int optionsAnimateOutTime = 650;
		
		//TextObject and BitmapObject are child classes of a super class we call
		//BaseDrawableObjects
		//These objects contain positional and animation data
		//and will know how to move and set its position through use of the CalcPosition() function
		List<BitmapObject> drawableBitmaps = new ArrayList<BitmapObject>();
		List<TextObject> drawableTexts = new ArrayList<TextObject>();
		//This is a new feature being trialled, so a list is set up for this. Will be continued
		List<LineGraph> drawableGraphs = new ArrayList<LineGraph>();
		
		//A plain Paint object for the background bitmap drawn onto the canvas
		Paint bgPaint= new Paint();
		
		//A rectangle to resize, and hold the position of the currently selected background
		Rect bgSourceRect = new Rect();
		//the destination rectangle we may constrict or enlarge,
		//to fit underneath the margins of other content
		Rect bgDestRect= new Rect();
		
		//the random position to start grabbing the background from, if we have a panorama
		int randomBackgroundX = 0;
		
		//The following are clickable areas for arrow buttons found within the view
		Rect rightArrowBounds = new Rect(), leftArrowBounds = new Rect();
		
		//Gets set to true, when we've managed to get a valid instance of the Virtual Pet Engine
		boolean vpServiceConnected = false;

		//We plan to set this as we go.
		Rect proxyFrameRectangle = null;

		
		/**
		 * In normal mode this sizes everything to the new surface: background, font sizes, layout,
		 * then the first frame. In proxy mode it only records the visible window frame and
		 * finishes the activity.
		 */
		@Override
		public synchronized void surfaceChanged(SurfaceHolder holder,  int format, int width, int height) {

			if(runningAsProxyForFrameSize==false)
			{
				canvasWidth = width;
				canvasHeight = height;
				maxWallLength = Math.max(width, height);
			
				bg = null;

				//set the correct bitmap to be used
				bg = BitmapFactory.decodeResource(getResources(),R.drawable.testbg, null);
				
				
				//scale the background up to the canvas height if it is shorter
				if(canvasHeight > bg.getHeight()) {
					// Scales the background up to the canvas height and keeps its aspect ratio; a
					// 600×400 image on an 800 px tall canvas becomes 1200×800. The random panorama
					// offset below uses nextInt, which needs the background wider than the canvas,
					// because a bound of zero or less throws; a narrower one is scaled up below.
					bg = Bitmap.createScaledBitmap(bg, (int) (((float) bg.getWidth() / bg.getHeight()) * canvasHeight), canvasHeight, true);
				} 
				
				//a background still not wider than the canvas is scaled up to just past its width
				if(canvasWidth >= bg.getWidth()) {
					bg = Bitmap.createScaledBitmap(bg, canvasWidth + 1, (int) (((float) bg.getHeight() / bg.getWidth()) * (canvasWidth + 1)), true);
				}
				
				//gen a random position to grab the x from, if this is set up as a panorama
				randomBackgroundX = rndGen.nextInt(bg.getWidth() - canvasWidth);
				
				//measure font sizes against the canvas height
				Paint tmpPaint = new Paint();
				// Grows the text size in 0.1 steps until the cap height of "A" fits into the
				// canvas height at most largeFontSizeTargetRatio times. The division is integer:
				// on an 800 px canvas the loop stops once the cap height reaches 20 px, since 800
				// / 20 = 40.
				tmpPaint.setTextSize(1);
				Rect tmpBounds = new Rect();
				int tmpResult = 1000;
				
				//for the large font size: only largeFontSizeTargetRatio times on screen from top to bottom
				
				while(tmpResult > largeFontSizeTargetRatio) {

					tmpPaint.getTextBounds("A", 0, 1, tmpBounds);
					tmpResult = canvasHeight / (0 - tmpBounds.top);
					tmpPaint.setTextSize((float) (tmpPaint.getTextSize() + 0.1));
				}
				
				//The large font size is now a measure, the height of the thing is set
				largeFontSize = tmpPaint.getTextSize();

				//for the small font sized smallFontSizeTargetRatio times on screen from top to bottom
				tmpPaint.setTextSize(1);
				tmpResult = 1000;
				// Same search for the small font. With the ratio 52 on an 800 px canvas it stops
				// at a 16 px cap height, since 800 / 16 = 50 while 15 px still gives 53.
				while(tmpResult > smallFontSizeTargetRatio) {
					tmpPaint.getTextBounds("A", 0, 1, tmpBounds);
					tmpResult = canvasHeight / (0 - tmpBounds.top);
					tmpPaint.setTextSize((float) (tmpPaint.getTextSize() + 0.1));
				}
				
				//The small font size attribute is also measured and set, but notice the actuall full typical control
				//of each object's fontsize will still require manual conditional intervention where parts of the string are
				//different sizes
				smallFontSize = tmpPaint.getTextSize();
				
				// Layout uses the canvas size and font sizes measured above, so it must come after
				// them.
				LoadView(PanelView.Interact);
				
				/*
				 * bgDestRect holds the destination for the display of our bitmap. 
				 * Typically, this rectangle will be as tall as the screen
				 * height with its starting X-position as 0.
				 */
				bgDestRect = new Rect(0, 0, canvasWidth, canvasHeight);
				
				drawFrame();
			}
			else {
				Rect rectgle= new Rect();
			    Window window= Interact.this.getWindow();
			    window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
			    
			    SharedPreferences mPrefs = getApplication().getSharedPreferences(Paws.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			    SharedPreferences.Editor tmpEditor = mPrefs.edit();
			    // The visible frame is committed before initDone, so a reader that sees initDone
			    // true also finds visibleTop and visibleBottom.
			    tmpEditor.putInt("visibleTop", rectgle.top);
			    tmpEditor.putInt("visibleBottom", rectgle.bottom);
			    tmpEditor.commit();
			    tmpEditor.putBoolean("initDone", true);
			    tmpEditor.commit();
			    // The proxy instance exists only to measure this frame, so it ends here.
			    finish();
			}
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new surface resumes engine event generation if the connection still holds;
			// otherwise it binds again.
			tracker.trackPageView("/Paws_Interact");
			if (!vpServiceConnected) {
				//Trys to bind again if are unsuccessful from constructor
				BindToVirtualPetEngine();
			}
			else {
				//We're here, means we presently have a connection,
				//tell the engine its no longer pause, it can start thinking
				//about interesting things once again
				vpInterface.RequestEventGeneration(false);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
			if(vpServiceConnected) {
				//unbind from the engine
				unbindService(vpEngineConnection);
				// Clearing the flag makes the next surfaceCreated bind again.
				vpServiceConnected = false;
			}
			
			//tell the engine to pause.. we're not going to need it presently
			if(vpInterface != null) {
				vpInterface.RequestEventGeneration(true);
			}
			
			bg = null;
			
			for(int i=0;i<drawableBitmaps.size();i++)
			{
				//move through and set bitmap classes to null before removing them
				drawableBitmaps.get(i).bitmap=null;
				//remove from the list, stepping back onto the element that moved into slot i
				drawableBitmaps.remove(i--);
			}
			
			for(int i=0;i<drawableTexts.size();i++)
			{
				drawableTexts.remove(i--);
			}
		}
		
		/**
		 * Binds to the engine service, creating it if needed. onServiceConnected is delivered
		 * later on the main thread, so vpInterface stays null until then, and the connected flag
		 * is set only there.
		 */
		private void BindToVirtualPetEngine() {
			// create object for connection, once: binding it again while a bind is pending adds no
			// second binding, and one unbind releases it
			if(vpEngineConnection == null) vpEngineConnection = new ServiceConnection() {

				//when engine has been connected in onServiceConnected, 
				//we'll set the reference to the interface as a class variable
				@Override
				public void onServiceConnected(ComponentName className,
						IBinder service) {

					//attain instance of engine interactivity reference
					vpInterface = ((VirtualPetEngineInterface) service);
					//update flag indicating connection status as engine
					vpServiceConnected = true;

					//a surface sized before the connection came has its interaction view still to load
					if(canvasWidth > 0 && drawableTexts.isEmpty()) {
						LoadView(PanelView.Interact);
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {

					//upate flag indicating connection status as engine
					vpServiceConnected = false;

				}

			};

			//attempt to bind to the virtual pet engine client registered with:
			bindService(new Intent(getApplicationContext(), VirtualPetEngine.class),
					vpEngineConnection, Context.BIND_AUTO_CREATE);
		}

		/**
		 * Returns false while vpInterface is null and retries the bind in that case. A bind
		 * started here only takes effect on a later call.
		 */
		private boolean CheckEngineConnection() {
			
			boolean isConnected = true;
			
			//Stops.. try again..
			if (vpInterface == null) {
				
				//instruct to connect here.
				BindToVirtualPetEngine();
				
				//if we now have interface, our virtual pet engine is available
				if(vpInterface == null) {
					//failure, we can present.. cannot run paws :(
					isConnected = false;
				}
				
			}
			return isConnected;
		}
		

		/**
		 * Draws one frame and schedules the next. The queued frame is removed before posting, so
		 * at most one iDrawLoop is pending however often drawFrame is called. At 60 fps the delay
		 * is 1000/60 = 16 ms in integer division. Nothing is reposted while panelIsVisible is
		 * false. When lockCanvas returns null, only the scheduling happens.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getHolder();
			Canvas c = holder.lockCanvas();

			if (c != null) {
				drawCanvas(c);
			}

			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
			
			iHandler.removeCallbacks(iDrawLoop);
			if (panelIsVisible) {
				iHandler.postDelayed(iDrawLoop, 1000/targetFrameRate);
			}
		}
		
		private final Runnable iDrawLoop = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		
		/**
		 * Draws the background, the paw walk, then bitmaps, then texts, advancing text animations
		 * along the way, and finally recomputes nextDrawTime. Bitmaps are drawn at their home
		 * coordinates with their stored alpha; texts are drawn at their current animated
		 * coordinates.
		 */
		private void drawCanvas(Canvas canvas) {
			
			/*
			 * bgSourceRect holds the portion of the source rectangle we are
			 * interested in. The rectangle top is measured from above, so we
			 * subtract its desired height from the total height. The left
			 * measurement is the randomly chosen background position.
			 */
			bgSourceRect.left = randomBackgroundX;
			// Crops from the bottom of the background. With a 1000 px tall background and an 800
			// px canvas, the crop starts at y = 200.
			bgSourceRect.top = (bg.getHeight() - canvasHeight);
			bgSourceRect.right = randomBackgroundX + canvasWidth;
			bgSourceRect.bottom = bg.getHeight();
			
			canvas.drawBitmap(bg, bgSourceRect,	bgDestRect, bgPaint);
			
			if(walkerTexasRanger != null) {
				walkerTexasRanger.DoYourThing(canvas, walkBitmaps);
			}
			
			for(int i=0;i<drawableBitmaps.size();i++)
			{
				drawableBitmaps.get(i).paint.setAlpha(drawableBitmaps.get(i).alpha);
				canvas.drawBitmap(drawableBitmaps.get(i).bitmap, drawableBitmaps.get(i).homeCoordinates[0],drawableBitmaps.get(i).homeCoordinates[1], drawableBitmaps.get(i).paint);
			}

			for(int i=0;i<drawableTexts.size();i++)
			{
				TextObject tmpObject = drawableTexts.get(i);
				if(tmpObject.children.size()==0) {
					
					if(tmpObject.IsAnimating())	{
						for(int j=0;j<tmpObject.animationList.size();j++)
						{
							switch (tmpObject.animationList.get(j).GetType())	{
							// FadeOut has no break, so a fading object also runs CalcPosition in
							// the same pass.
							case FadeOut:
								tmpObject.CalcAlpha();
								tmpObject.rectPaint.setAlpha(tmpObject.paint.getAlpha());
							case Motive:
								tmpObject.CalcPosition();
								break;
							}
						}
					}
					
				}
				else {
					for(TextObject tmpChildObject : tmpObject.children) {
						if(tmpChildObject.IsAnimating())	{
							for(int j=0;j<tmpChildObject.animationList.size();j++)
							{
								switch (tmpChildObject.animationList.get(j).GetType())	{
								case FadeOut:
									tmpChildObject.CalcAlpha();
									tmpObject.rectPaint.setAlpha(tmpChildObject.paint.getAlpha());
								case Motive:
									tmpChildObject.CalcPosition();
									// A container has no animations of its own. Its position
									// follows its line children, so its rectangle and hit area
									// move with them.
									tmpObject.coordinates[0] = tmpChildObject.coordinates[0];
									tmpObject.coordinates[1] = tmpChildObject.coordinates[1];
									tmpObject.CalcOccupiedSpace();
									break;
								}
							}
						}
					}
				}
				
				if(tmpObject.coordinates!=null) {
					
					if(SystemClock.elapsedRealtime() > tmpObject.lifeStartTime) {
						// split is set only on line children, which live in a container's children
						// and not in drawableTexts, so containers still get their rectangle.
						// Rectangles appear only after lifeStartTime.
						if(tmpObject.split == false) {
							if(tmpObject.tag.equals("txtOption") || tmpObject.tag.equals("txtPetSpeech") || tmpObject.tag.equals("txtContinue")) {                
								tmpObject.DrawRectangle(canvas);
							}
						}
					}
					
					
					if(tmpObject.children.size()==0) {
						canvas.drawText(tmpObject.text, tmpObject.coordinates[0], tmpObject.coordinates[1], tmpObject.paint);
						
					}
					else {
						for(TextObject tmpChildObject : tmpObject.children) {
							canvas.drawText(tmpChildObject.text, tmpChildObject.coordinates[0], tmpChildObject.coordinates[1], tmpChildObject.paint);
						}
					}
					
				}

			}
			
			CalcNextDrawTime();
		}
		
		private void LoadView(PanelView pView) {
			
			switch(pView) {
			
			case Interact:
				if(CheckEngineConnection()) {
					LoadInteractView();
				}
				break;
			case Score:
				if(CheckEngineConnection()) {
					LoadScoreView();
				}
				break;
			}
			
		}
		
		/**
		 * Builds the main screen, and the order matters. The pup bitmap must exist before "Paws:"
		 * is placed beside it. "You:" must be in the list before the logo is placed above it. Both
		 * labels must exist before pet speech and options are laid out against them.
		 */
		private void LoadInteractView() {
			
			drawableTexts = new ArrayList<TextObject>();
			petEventList = vpInterface.GetEvents();

			PublishPup();
			
			//Publishing of the interaction paw's bitmap will now complete
			//the bitmap now holds the relevant dimensions for us
			//to determine where the next text object needs to be dropped
			
			TextObject txtYou = new TextObject();
			txtYou.paint.setTextSize(largeFontSize);
			txtYou.paint.setColor(Color.WHITE);
			txtYou.text = "You:";
			
			txtYou.homeCoordinates[0] = (int)txtYou.paint.measureText("AH!");
			// On an 800 px canvas "You:" sits at y = 129 (800 / 6.2 = 129.03); its x is the width
			// of "AH!" in the large font.
			txtYou.homeCoordinates[1] = (int) (canvasHeight / 6.2);
			txtYou.tag = "txtYou";
			
			//we are going to animate this bitch!!
			//create this animation, motion
			Animation tmpAnim = new Animation(AnimationType.Motive, SystemClock.elapsedRealtime() + 500, SystemClock.elapsedRealtime() + 500 + optionsAnimateInTime, null, new int[]{txtYou.homeCoordinates[0], txtYou.homeCoordinates[1]});
			//drop the animation in the common list for the txtYou object kids
			txtYou.animationList.add(tmpAnim);
			
			//the given values before animating will be the below, to the left, off screen
			txtYou.coordinates[0] = - 100;
			txtYou.coordinates[1] = txtYou.homeCoordinates[1];
			
			drawableTexts.add(txtYou);
			
			PublishLogo();
			
			TextObject txtPaws = new TextObject();
			BitmapObject bmpPup = GetBitmapObjectByTag("bmpPup");
			int pupHeight = bmpPup.bitmap.getHeight();
			
			txtPaws.paint.setTextSize(largeFontSize);
			txtPaws.paint.setColor(Color.WHITE);
			txtPaws.text = "Paws:";
			txtPaws.homeCoordinates[0] = (bmpPup.bitmap.getWidth() + bmpPup.homeCoordinates[0]);
			// The label sits beside the pup, a little below its top; a 258 px tall pup gives an
			// offset of 258 / 4.5 = 57 px.
			txtPaws.homeCoordinates[1] = bmpPup.homeCoordinates[1] + (int) ((float)pupHeight / 4.5f);
			
			//we are going to animate this bitch!!
			//create this animation, motion
			Animation tmpAnim1 = new Animation(AnimationType.Motive, SystemClock.elapsedRealtime() + 500, SystemClock.elapsedRealtime() + 500 + optionsAnimateInTime, null, new int[]{txtPaws.homeCoordinates[0], txtPaws.homeCoordinates[1]});
			//drop the animation in the common list for the txtPaws object kids
			txtPaws.animationList.add(tmpAnim1);

			//the given values before animating will be the below, off screen, bottom
			txtPaws.coordinates[0] = txtPaws.homeCoordinates[0];
			// Starts below the screen bottom by the width of "AA" and rises to its home.
			txtPaws.coordinates[1] = (int) (canvasHeight + (txtPaws.paint.measureText("AA")));
			txtPaws.tag = "txtPaws";
			drawableTexts.add(txtPaws);
			
			// With no pending events the engine is asked for a root event, and the list is fetched
			// again.
			if(petEventList.size() <= 0) {
				//null event apparently..
				
				Event tmpEvent = vpInterface.GenerateRootEvent();
				//have to use this to get the event list proper
				//its a bit annoying, but this will get the fricken job your lazy arse done.. alright!
				petEventList.add(tmpEvent);
				petEventList = vpInterface.GetEvents();
				
			}
			
			PublishPetText(1300);
			int optionsAnimateTime = PublishOptions(1300);
			
			//set the whole lot as unclickable, until Paws Speech, and remaining animation complete.
			clickManager.SetUnclickable(optionsAnimateTime);
			
			//the paw walk takes the paw size and colours of the wallpaper the engine is registered with
			if(vpInterface.RequestWallpaperInterface() != null) {
				walkerTexasRanger = new WalkerTexasRanger(canvasWidth, canvasHeight);
			}
		}

		/**
		 * Sends every text off the left edge within 600 ms and adds a weight history graph in a
		 * fixed rectangle, 130 to 230 px from the top with 40 px side margins.
		 */
		private void LoadScoreView() {

			for(TextObject tmpTO:drawableTexts) {
				for(Animation tmpAnim: tmpTO.animationList) {
					if(tmpAnim.GetType()==AnimationType.Motive) {
						tmpTO.animationList.remove(tmpAnim);
					}
				}

				Animation tmpAnim = new Animation(AnimationType.Motive, SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime() + 600, null, new int[]{0 - canvasWidth, tmpTO.coordinates[1]});
				tmpTO.animationList.add(tmpAnim);
				
			}
			
			RectF weightRect = new RectF();
			weightRect.top = 130;
			weightRect.left = 40;
			weightRect.right = canvasWidth - 40;
			weightRect.bottom = 230;
			
			LineGraph weightGraph = new LineGraph(vpInterface.GetWeightHistory(), weightRect);
			drawableGraphs.add(weightGraph);

		}
		
		private void CalcNextDrawTime() {

			//we just set the time 60 milliseconds ahead despite having any previous
			//settings.
			//check each child object's animation to determine the next time we should draw
			nextDrawTime=SystemClock.elapsedRealtime() + 60;
			
			for(TextObject tmpObject : drawableTexts) {
				if(tmpObject.children.size() == 0) {
					CalcTODrawTime(tmpObject);
				}
				else {
					for(TextObject tmpChildObject : tmpObject.children) {
						CalcTODrawTime(tmpChildObject);
					}
				}
			}
		}
		
		/**
		 * Any running animation asks for the next frame one frame period away (16 ms at 60 fps).
		 * Otherwise the earliest pending start within the next 60 ms pulls nextDrawTime forward to
		 * that start.
		 */
		private void CalcTODrawTime(TextObject tmpObject) {
			long currentTime = SystemClock.elapsedRealtime();

			//Motive animations are triggered by different values, and should not all be 
			//ticked, however.. if ANY are animating, then the tick loop should be on
			//and ticking, otherwise for the sake of CPU we should only be ticking when motion really needs to happen
			for(Animation tmpAnim: tmpObject.animationList) {
				if(tmpAnim.IsAnimating()) {
					nextDrawTime = currentTime + (1000/targetFrameRate);
				}
				else if(tmpAnim.expired == false && tmpAnim.startTime < nextDrawTime && tmpAnim.startTime > currentTime) {
					nextDrawTime = tmpAnim.startTime;
				}
			}
		}

		
		
		/**
		 * Replaces any existing Continue with a new one, placed three of its own cap heights below
		 * "You:". It slides in from the left after pDelayAnimateIn ms. Returns the time at which
		 * it has arrived, pDelayAnimateIn + 1200 ms.
		 */
		private int PublishContinue(int pDelayAnimateIn) {
			long currentTime = SystemClock.elapsedRealtime();

			for(int i=0;i<drawableTexts.size();i++)
			{
				TextObject tmpTO = drawableTexts.get(i);
				if(tmpTO.tag.equals("txtContinue")) {
					//Clear any existing txtContinue object
					drawableTexts.remove(tmpTO);
					i--;
				}
			}
			
			TextObject txtContinue = new TextObject();
			Rect txtYouBounds = new Rect();
			Rect thisBounds = new Rect();
			int txtYouHeight, thisHeight;
			GetTextObjectByTag("txtYou").paint.getTextBounds("Y", 0, 1, txtYouBounds);
			txtYouHeight = (0 - txtYouBounds.top);
			
			//the Continue text uses the small font size
			txtContinue.paint.setTextSize(smallFontSize);
			txtContinue.text = "Continue";
			txtContinue.paint.getTextBounds(txtContinue.text, 0, 1, thisBounds);
			thisHeight = (0 - thisBounds.top);
			
			//The Continue text object is always to be aligned under "You:" above it
			txtContinue.homeCoordinates[0] = GetTextObjectByTag("txtYou").homeCoordinates[0] + (int)txtContinue.paint.measureText("AA");
			txtContinue.homeCoordinates[1] = GetTextObjectByTag("txtYou").homeCoordinates[1] + (thisHeight * 3);
			
			//we are going to animate this bitch!!
			//the given values before animating will be the below, to the left, off screen
			txtContinue.coordinates[0] = 0 - canvasWidth;
			txtContinue.coordinates[1] = txtContinue.homeCoordinates[1];
			txtContinue.tag = "txtContinue";
			
			txtContinue.lifeStartTime = pDelayAnimateIn + currentTime;

			//create this animation, motion and add it to the text objects list
			Animation tmpAnim = new Animation(AnimationType.Motive, pDelayAnimateIn + currentTime, pDelayAnimateIn + currentTime + optionsAnimateInTime, null, new int[]{txtContinue.homeCoordinates[0], txtContinue.homeCoordinates[1]});
			txtContinue.animationList.add(tmpAnim);

			drawableTexts.add(txtContinue);
			//time until the continue text has finished animating in
			return pDelayAnimateIn + optionsAnimateInTime;
		}
		
		/**
		 * Lays out the child options of the first pending event under "You:", each sliding in from
		 * the left 300 ms after the previous one. Rows step down by three times 0.8 of the large
		 * "Y" cap height; a 20 px cap gives 16 × 3 = 48 px per row. Publishing stops at the first
		 * single-line option that would come within two "You:" heights of "Paws:". Returns the
		 * time at which the last option has arrived: with a 1300 ms delay and three options the
		 * stagger reaches 2200 ms, so it returns 2200 + 1200 = 3400. Returns 0 when no event is
		 * pending.
		 */
		public int PublishOptions(int pDelayAnimateIn) {

			int returnValue = 0;
			
			if(petEventList.size() > 0) {
				long currentTime = SystemClock.elapsedRealtime();
				//keeps track of last Y, useful for our drawing out of multi line options
				//as each multi line option will have more than one Y value processed
				int lastY, animateDelay = pDelayAnimateIn, animateIncrement = 300;

				Event tmpEvent = petEventList.get(0);
				//from the event list give, get the children
				//now finalise 
				List<ContentObject> childContentObjects = vpInterface.FinaliseChildren(tmpEvent).GetContentObject().GetChildContentObjects(); 
				
				int childContentObjectCount = childContentObjects.size();
				Rect txtYouBounds = new Rect(), thisBounds = new Rect();
				int thisHeight, txtYouHeight;
				GetTextObjectByTag("txtYou").paint.getTextBounds("Y", 0, 1, txtYouBounds);
				txtYouHeight = (0 - txtYouBounds.top);
				//multiline text needs a smaller proportion of height in between lines 
				thisHeight = (int) (txtYouHeight * 0.8);
				lastY = GetTextObjectByTag("txtYou").homeCoordinates[1];
				
				for(int i=0;i<childContentObjectCount;i++)
				{
					ContentObject tmpContentObject = childContentObjects.get(i);
					TextObject tmpTextObject = new TextObject();
					tmpTextObject.paint.setTextSize(smallFontSize);
					tmpTextObject.text = tmpContentObject.GetText();
					tmpTextObject.contentObjectId = tmpContentObject.GetId();
					tmpTextObject.tag = "txtOption";
					
					//The option aligns with "You:" above it
					tmpTextObject.homeCoordinates[0] = GetTextObjectByTag("txtYou").homeCoordinates[0] + (int)tmpTextObject.paint.measureText("AA");
					tmpTextObject.homeCoordinates[1] = lastY + (thisHeight * 3);
					
					tmpTextObject.lifeStartTime = animateDelay + currentTime;
					
					//Now measure if the text from the beginning of the text object
					//will fit within the screen with an "OO" space left empty from the right.
					//If not, the text should be split on multiple lines for multiple text objects
					
					float textLength = tmpTextObject.paint.measureText(tmpTextObject.text);
					float margin = tmpTextObject.paint.measureText("OO");
					
					//check the width.. if its too for one line, we're going to have to split it up.
					if(tmpTextObject.homeCoordinates[0] + textLength > canvasWidth - margin) {

						List<TextObject> tmpList = SplitToSingleLineObjectList(tmpTextObject);
						//The container is blank, the components are what we care about now
						tmpTextObject.text="";
						boolean tooBig = false;
						
						for(int k=0;k<tmpList.size();k++) {
							TextObject tmpObject = tmpList.get(k);
							
							//let's build the animation, and get set
							Animation tmpAnim = new Animation(AnimationType.Motive, animateDelay + currentTime, animateDelay + currentTime + optionsAnimateInTime, null, new int[]{tmpObject.homeCoordinates[0], tmpObject.homeCoordinates[1]});
							tmpObject.clickManager.SetUnclickable(animateDelay + optionsAnimateInTime);
							//the given values before animating will be the below, to the left, off screen
							tmpObject.coordinates[0] = 0 - canvasWidth;
							tmpObject.coordinates[1] = tmpObject.homeCoordinates[1];
							tmpObject.animationList.add(tmpAnim);
							tmpObject.split = true;
							
							lastY = tmpObject.coordinates[1];

							//make sure it will fit, otherwise clear all the bitches from the drawableTexts list.
							if(tmpObject.homeCoordinates[1] <= GetTextObjectByTag("txtPaws").homeCoordinates[1] - (txtYouHeight * 2)) {
								tmpTextObject.children.add(tmpObject);
							}
							else {
								
								//space not available, all animations be gone.. from the list man!
								tooBig = true;
								for(int j=0;j<drawableTexts.size();j++) {
									TextObject removable = drawableTexts.get(j);
									if(removable.contentObjectId == tmpObject.contentObjectId) {
										drawableTexts.remove(j);
										j--;
									}
								}
								
								break;
								//break out from this case option, continue to next one.
							}
							
						}
						
						//Engage animated content to the drawableTexts list
						//just finish here and go to the next option()

						if(tooBig==false) {
							drawableTexts.add(tmpTextObject);
							animateDelay+=animateIncrement;
						}
						
					}
					else {
						
						//let's build the animation, and get set
						
						Animation tmpAnim = new Animation(AnimationType.Motive, animateDelay + currentTime, animateDelay + currentTime + optionsAnimateInTime, null, new int[]{tmpTextObject.homeCoordinates[0], tmpTextObject.homeCoordinates[1]});
						tmpTextObject.animationList.add(tmpAnim);
						
						//the given values before animating will be the below, to the left, off screen
						tmpTextObject.coordinates[0] = 0 - canvasWidth;
						tmpTextObject.coordinates[1] = tmpTextObject.homeCoordinates[1];
						tmpTextObject.clickManager.SetUnclickable(animateDelay + optionsAnimateInTime);

						//make sure it will fit, otherwise stop publishing options
						if(tmpTextObject.homeCoordinates[1] <= GetTextObjectByTag("txtPaws").homeCoordinates[1] - (txtYouHeight * 2)) {
							drawableTexts.add(tmpTextObject);
							//NOTE: we have a non-zero starting Y position for the very first txtOption
							lastY = tmpTextObject.coordinates[1];
							animateDelay+=animateIncrement;
						}
						else {
							//space not available, no further options are published
							break;
						}
					}
					
				}
				
				returnValue = animateDelay + optionsAnimateInTime;

			}

			//set the whole lot as unclickable, until Paws Speech, and remaining animation complete.
			clickManager.SetUnclickable(returnValue);

			// Redraws at once, which also restarts the draw loop while the panel is visible.
			drawFrame();
			
			return returnValue;

		}
		
		/**
		 * Shows the first pending event's text under "Paws:" when it is a Paws prompt or response.
		 * Other events only update currentEventSerialNumber, which the next submitted selection is
		 * tied to. The speech rises from below the screen over 700 ms after pDelay ms, with one
		 * line object per wrapped line.
		 */
		public void PublishPetText(int pDelay) {
			//we have the current text, event and children availible to us, as a class variable
			
			long currentTime = SystemClock.elapsedRealtime();
			TextObject txtPaws = GetTextObjectByTag("txtPaws");
			
			Rect txtPawsBounds = new Rect();
			int txtPawsHeight;
			txtPaws.paint.getTextBounds(txtPaws.text, 0, txtPaws.text.length(), txtPawsBounds);
			txtPawsHeight = (0 - txtPawsBounds.top);


			//this publishes pet speech for the first event in the list
			if(petEventList.size() > 0) {
				Event tmpEvent = petEventList.get(0);
				currentEventSerialNumber = tmpEvent.GetSerialNumber();

				//if the first object type is a pet, make sure we draw a txtPetSpeech in!!
				if(tmpEvent.GetContentObject().GetContext() == ContentContext.PetPrompt || tmpEvent.GetContentObject().GetContext() == ContentContext.PetResponse) {

					//the pet speech is Paws Response to the selected option
					TextObject txtPetSpeech = new TextObject();
					txtPetSpeech.text = tmpEvent.GetContentObject().GetText();
					txtPetSpeech.paint.setTextSize(smallFontSize);
					txtPetSpeech.tag = "txtPetSpeech";

					//Pet Speech Content always aligns under Paws
					txtPetSpeech.homeCoordinates[0] = txtPaws.homeCoordinates[0] + (int)txtPaws.paint.measureText("A");
					// Speech starts two "Paws:" cap heights below the label's baseline.
					txtPetSpeech.homeCoordinates[1] = txtPaws.homeCoordinates[1] + txtPawsHeight + txtPawsHeight;

					txtPetSpeech.lifeStartTime = pDelay + currentTime;
					//split the speech over several lines if it is too wide for the screen
					List<TextObject> tmpList = SplitToSingleLineObjectList(txtPetSpeech);
					if(tmpList.size() > 1) {
						for(int i=0;i<tmpList.size();i++) 	{
							TextObject tmpObject = tmpList.get(i);
							//let's build the animation, and get set
							Animation tmpAnim = new Animation(AnimationType.Motive, pDelay + currentTime, pDelay + currentTime + petSpeechAnimateInTime, null, new int[]{tmpObject.homeCoordinates[0], tmpObject.homeCoordinates[1]});
							tmpObject.animationList.add(tmpAnim);
							//the given values before animating will be the below, off screen, bottom
							tmpObject.coordinates[0] = tmpObject.homeCoordinates[0] ;
							// The off-screen start keeps each line's distance from "Paws:", so the
							// lines rise together without overlapping.
							tmpObject.coordinates[1] = (int) (canvasHeight + (tmpObject.paint.measureText("AA")) + tmpObject.homeCoordinates[1] - GetTextObjectByTag("txtPaws").homeCoordinates[1]);
							tmpObject.split = true;
							txtPetSpeech.children.add(tmpObject);
						}

						drawableTexts.add(txtPetSpeech);

					}
					else {
						Animation tmpAnim = new Animation(AnimationType.Motive, pDelay + currentTime, pDelay + currentTime + petSpeechAnimateInTime, null, new int[]{txtPetSpeech.homeCoordinates[0], txtPetSpeech.homeCoordinates[1]});
						txtPetSpeech.animationList.add(tmpAnim);
						//the given values before animating will be the below, off screen, bottom
						txtPetSpeech.coordinates[0] = txtPetSpeech.homeCoordinates[0] ;
						txtPetSpeech.coordinates[1] = (int) (canvasHeight + (txtPetSpeech.paint.measureText("AA")) + txtPetSpeech.homeCoordinates[1] - GetTextObjectByTag("txtPaws").homeCoordinates[1]);

						drawableTexts.add(txtPetSpeech);
					}

				}
			}
		}

		/**
		 * Wraps text into line objects that each end before canvasWidth minus the right edge of
		 * "O1". Each line after the first is pushed down by textHeight + textHeight/2.5, so with a
		 * 10 px cap height the lines sit 14 px apart. The list always holds at least one object;
		 * the last one carries whatever text is left.
		 */
		private List<TextObject> SplitToSingleLineObjectList(TextObject pObject) {

			List<TextObject> tmpList = new ArrayList<TextObject>();

			/*Here we have a text object which we want to split up into multiple lines
			 * Lowest height of line must be numbericlly larger than the input object
			 * so that the output of the text is in the correct Y position visually
			 * We start with the object passed in, and work from there, decreasing height
			 * as we split up words and develop new objects.
			 * 
			 * Note, that these text objects may also have a string length of zero, this
			 * may lead to some infinite loops, especially when assembling the original
			 * string in order to figure out how many lines we need. So make sure
			 * each line has an increasing length of characters
			 */

			String referenceString = pObject.text;
			Rect bounds = new Rect();
			Rect marginBounds = new Rect();
			pObject.paint.getTextBounds("O1", 0, 2, marginBounds);

			int margin = marginBounds.right;
			int lines = 0;

			pObject.paint.getTextBounds(referenceString, 0, referenceString.length(), bounds);
			//get the pixel height of TXT
			int textHeight = (0 - bounds.top);

			while((canvasWidth - margin) < bounds.right + pObject.homeCoordinates[0]) {

				//measure one word only, then include the text as we repeat, until we get to an interval which strikes a possible split

				int loops = 0;
				boolean keepLooping = true;
				String builtString = "";
				Rect buildBounds = new Rect();

				//the loops count is here just to ensure we cant get stuck in
				//"advancement prison" such as knowing we aren't advancing,
				//and thus to try and break out of it
				while(keepLooping && ++loops <=100) {

					String prospectiveBuiltString = builtString + AddWord(referenceString, builtString);

					pObject.paint.getTextBounds(prospectiveBuiltString, 0, prospectiveBuiltString.length(), buildBounds);

					//when we've found our boundary, we break from this loop; a word wider than the
					//line still takes a line of its own, so the remaining text always shrinks
					if((canvasWidth - margin) <= buildBounds.right + pObject.homeCoordinates[0] && builtString.length() > 0) {
						keepLooping = false;
					}
					else {
						//continue to update our worker string, and put it through the procedure again
						builtString = prospectiveBuiltString;
					}

					//end single line building loop
				}

				TextObject tmpObject = new TextObject(pObject);
				tmpObject.text = builtString;
				tmpObject.homeCoordinates[1]+=(textHeight+(textHeight/2.5)) * lines;
				tmpList.add(tmpObject);
				// The remainder is taken after the first occurrence of the built line in the
				// remaining text, which is where that line was built from.
				referenceString = referenceString.substring(referenceString.indexOf(builtString) + builtString.length());
				pObject.paint.getTextBounds(referenceString, 0, referenceString.length(), bounds);
				lines++;
			}

			TextObject tmpObject = new TextObject(pObject);
			tmpObject.text = referenceString;
			tmpList.add(tmpObject);
			tmpObject.homeCoordinates[1]+=(textHeight+(textHeight/2.5)) * lines;

			return tmpList;
		}

		/**
		 * Handles taps on options and Continue. Expired disposable objects are pruned first so
		 * they cannot be hit. Only ACTION_DOWN counts, and only while both the panel and the
		 * tapped object are clickable. The tap must fall strictly inside drawRect, which
		 * CalcOccupiedSpace refreshes from the current animated position.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			boolean result = super.onTouchEvent(event);

			//remove disposable text objects
			for (int i = 0; i < drawableTexts.size(); i++) {
				TextObject tmpTO = drawableTexts.get(i);
						
				if (tmpTO.disposable == true  && SystemClock.elapsedRealtime() > tmpTO.lifeFinishTime) {
					//We pushed the list off screen for removal
					//so we're just ensure they're gone from the list for other interactions
					drawableTexts.remove(i);
					i--;
				}
			}

			//Only process the event when the panel is clickable and the user has just touched the screen
			if (clickManager.IsClickable() == true && event.getAction() == MotionEvent.ACTION_DOWN) {

				long currentTime = SystemClock.elapsedRealtime();
				int selectedContentObjectId = 0;
				boolean selectionHit = false;
				int singleOptionModifier = 0;

				List<TextObject> tmpList = GetAllTextObjectsByTag("txtOption");
				TextObject txtContinue = GetTextObjectByTag("txtContinue");
				if(txtContinue!=null) {
					tmpList.add(txtContinue);
				}

				float x = event.getX();
				float y = event.getY();
				if(x>rightArrowBounds.left&&x<rightArrowBounds.right&&y>rightArrowBounds.top&&y<rightArrowBounds.bottom)
				{
					//ask the engine to save all state data, useful when invoking on app pause
					//and moving to background
					vpInterface.RequestSaveState();
				}
				

				for(int i=0;i<tmpList.size();i++)
				{
					TextObject tmpTextObject = tmpList.get(i);
					tmpTextObject.CalcOccupiedSpace();
					if(tmpTextObject.drawRect.left < x && tmpTextObject.drawRect.right > x && tmpTextObject.drawRect.top < y && tmpTextObject.drawRect.bottom > y && tmpTextObject.clickManager.IsClickable() == true) {
						
						// This is a reference comparison; it matches because the tag and this
						// literal are the same interned string constant, so the tag must keep
						// being assigned from a literal.
						if(tmpTextObject.tag == "txtContinue")	{
							
							ClickedContinue();
							break;
							
						}
						else {
							
							// After a selection the other options slide off to the right within
							// 500 ms and become disposable. The selected one moves up under "You:"
							// between 500 and 1000 ms, or between 0 and 500 ms when it is the only
							// option. Paws' speech leaves between 1000 and 1500 ms.
							selectedContentObjectId = tmpTextObject.contentObjectId;
							//we've got the selected option content object id, flip the flag on
							selectionHit = true;
							//we've got the selection id bitches!
							
							int lines = 0;
							
							//grab all options that were not selected and move them off screen
							for(int j=0;j<tmpList.size();j++)
							{
								TextObject txtObjectToAnimateAway = tmpList.get(j);
								//if one of the options are not the selection.. they need to animate away
								if(txtObjectToAnimateAway.contentObjectId != selectedContentObjectId)
								{
									//set the object in question disposable now, we know its gone
									txtObjectToAnimateAway.SetDisposable(true);
									
									//time to animate the multiliner back off into the distance.. its been a fun relationship
									if(txtObjectToAnimateAway.children.size()==0)
									{
										//this has no children, create the animation and add to this one
										Animation tmpAnim = new Animation(AnimationType.Motive, currentTime, 500 + currentTime, null, new int[]{canvasWidth + 10, txtObjectToAnimateAway.coordinates[1]});
										txtObjectToAnimateAway.animationList.add(tmpAnim);
									}
									else
									{
										//this one has children.. animate each child
										for(TextObject tmpChildObject : txtObjectToAnimateAway.children)
										{
											Animation tmpAnim = new Animation(AnimationType.Motive, currentTime, 500 + currentTime, null, new int[]{canvasWidth + 10, tmpChildObject.coordinates[1]});
											tmpChildObject.animationList.add(tmpAnim);
										}
									}
									txtObjectToAnimateAway.lifeFinishTime = 500 + currentTime;
								}
								else {
									//we have encountered the selected content object Id

									List<TextObject> tmpOptionList = GetAllTextObjectsByTag("txtOption");
									if(tmpOptionList.size()==1) {
										//just follow right connected section..
										singleOptionModifier = 500;

									}


									//ensure the selected option is still visible and on screen
									if(txtObjectToAnimateAway.alpha > 0 && txtObjectToAnimateAway.coordinates[0] < canvasWidth) {

										Rect txtYouBounds = new Rect(), thisBounds = new Rect();
										int thisHeight, txtYouHeight;
										GetTextObjectByTag("txtYou").paint.getTextBounds("Y", 0, 1, txtYouBounds);
										txtObjectToAnimateAway.paint.getTextBounds("Y", 0, 1, thisBounds);
										txtYouHeight = (0 - txtYouBounds.top);
										thisHeight = (0 - thisBounds.top);
										
										// The selected option lands two "You:" cap heights below
										// "You:"; each further line steps down by 1.5 times the
										// option's own cap height.
										int targetY = GetTextObjectByTag("txtYou").coordinates[1] + (txtYouHeight * 2);

										//move the selected option up under "You:"
										if(txtObjectToAnimateAway.children.size() == 0) {
											
											Animation tmpAnim = new Animation(AnimationType.Motive, 500 + currentTime - singleOptionModifier, 1000 + currentTime - singleOptionModifier, null, new int[]{txtObjectToAnimateAway.coordinates[0], targetY});
											txtObjectToAnimateAway.animationList.add(tmpAnim);
										}
										else {
											//MULTI LINE TEXT DETECTED!!
											for(TextObject tmpChildObject : txtObjectToAnimateAway.children) {
												Animation tmpAnim = new Animation(AnimationType.Motive, 500 + currentTime - singleOptionModifier, 1000 + currentTime - singleOptionModifier, null, new int[]{txtObjectToAnimateAway.coordinates[0], targetY});
												tmpChildObject.animationList.add(tmpAnim);
												lines++;
												targetY = GetTextObjectByTag("txtYou").coordinates[1] + txtYouHeight + txtYouHeight + ((thisHeight / 2) + thisHeight)  * lines;
											}
										}
									}
								}
							}
							//iterate to next option

							List<TextObject> petSpeechTextObjectList = GetAllTextObjectsByTag("txtPetSpeech");
							//move the pet speech bitches outta here with the rest of them!!
							for(int j=0;j<petSpeechTextObjectList.size();j++)
							{
								TextObject txtPawsSpeech = petSpeechTextObjectList.get(j);
								if(txtPawsSpeech.children.size()==0)
								{
									Animation tmpAnim = new Animation(AnimationType.Motive, currentTime + 1000, currentTime + 1500, null, new int[]{canvasWidth + 10, txtPawsSpeech.coordinates[1]});
									txtPawsSpeech.animationList.add(tmpAnim);
								}
								else
								{
									for(TextObject tmpChildObject : txtPawsSpeech.children) {
										Animation tmpAnim = new Animation(AnimationType.Motive, currentTime + 1000, currentTime + 1500, null, new int[]{canvasWidth + 10, tmpChildObject.coordinates[1]});
										tmpChildObject.animationList.add(tmpAnim);
									}
								}

								txtPawsSpeech.SetDisposable(true);
								txtPawsSpeech.lifeFinishTime = 1500 + currentTime;
							}

							
							// The engine returns the resulting event, and the branches below set
							// the timing of what follows. A terminated human-side event gets
							// Continue after 1 s. A terminated Paws response gets new speech at
							// 1.3 s and Continue at 3 s. Otherwise new speech appears at 1.3 s,
							// and the next options come at 1.3 s when the next event is a human
							// prompt or response, or at 3 s when Paws speaks next.
							Event tmpEvent = vpInterface.SubmitSelectionToEvent(currentEventSerialNumber, selectedContentObjectId);
							
							
							if(tmpEvent.GetTerminated() && tmpEvent.GetContentObject().GetContext() != ContentContext.PetResponse) {

								//DISOPOSE OF HERE!!!
								
								vpInterface.DisposeOfEvent(tmpEvent);

								//1: Human Response, submitted selection, and delayed 1 second until the continue option, go.
								
								//1: remove previous animations, add continue
								if(tmpEvent!=null && tmpEvent.GetHistory()!=null && tmpEvent.GetHistory().get(0)!=null) {
									tracker.trackEvent("UI_Interaction", "EventTermination", "Interact", tmpEvent.GetHistory().get(0).GetId());
								}
								AddAnimateFadeOut(selectedContentObjectId, 1000);
								PublishContinue(1000);

							}
							else if(tmpEvent.GetTerminated() && tmpEvent.GetContentObject().GetContext() == ContentContext.PetResponse){
								
								//2: Pet Response, clicked option, then pet speech, and after 3 seconds
								//the continue option, go!!

								petEventList = vpInterface.GetEvents();
								//get the new event
								PublishPetText(1300);
								vpInterface.DisposeOfEvent(tmpEvent);

								//1: remove previous animations, add continue
								if(tmpEvent!=null && tmpEvent.GetHistory()!=null && tmpEvent.GetHistory().get(0)!=null) {
									tracker.trackEvent("UI_Interaction", "EventTermination", "Interact", tmpEvent.GetHistory().get(0).GetId());
								}
								AddAnimateFadeOut(selectedContentObjectId, 3000);
								PublishContinue(3000);

							}
							else {
								//3: Continue .. click his selected ID, comment on that 1.3 seconds forwards, then 3 seconds later, show the other objects and process!

								PublishPetText(1300);

								petEventList = vpInterface.GetEvents();
								//get the new event

								if(petEventList.get(0).GetContentObject().GetContext() == ContentContext.HumanPrompt || petEventList.get(0).GetContentObject().GetContext() == ContentContext.HumanResponse) {
									
									//4: Just clicked option.. no terminat, paws comment on it for 1.3 seconds.. enter next child size screen
									AddAnimateFadeOut(selectedContentObjectId, 1300);
									PublishOptions(1300);
								}
								else {
									
									//5: Just clicked option, then time has passed 3 seconds for waiting for paws comments, then slide up multi line options
									AddAnimateFadeOut(selectedContentObjectId, 3000);
									PublishOptions(3000);
									
								}
							}

						}
					}
				}

				//Google Analytics call for selections to track how often this is occurring, and which child contents are clicked against
				if(selectionHit) {
					tracker.trackEvent("UI_Interaction", "Select_Option", "Interact", selectedContentObjectId);
				}

				//If this option has exposed statistics, show them to the user
				if(selectionHit) {
					// Selecting content object id 2 also opens the statistics.
					switch(selectedContentObjectId) {
					
					//ID should be checked in design time to keep correlation with Stats event
					case 2:
						PublishStatistics();
						break;
					
					default:
						break;
					}
				}

			}
			
			if(!runningAsProxyForFrameSize)
				drawFrame();
			
			return result;

		}

		

		/**
		 * Adds age, weight and happiness rows under "You:" that slide in after 1 s, each 2.5 × 0.8
		 * "You:" cap heights below the previous one, and moves Continue below the last row. Runs
		 * only while connected.
		 */
		private void PublishStatistics() {
			
			if(vpServiceConnected) {
				long currentTime = SystemClock.elapsedRealtime();
				
				int lastY = GetTextObjectByTag("txtYou").homeCoordinates[1];

				Rect txtYouBounds = new Rect();
				int thisHeight, txtYouHeight;
				GetTextObjectByTag("txtYou").paint.getTextBounds("Y", 0, 1, txtYouBounds);
				txtYouHeight = (0 - txtYouBounds.top);
				
				thisHeight = (int) (txtYouHeight * 0.8);
				
				
				//Age dog
				float age = vpInterface.GetAge();
				
				TextObject txtAge = new TextObject();
				txtAge.text = "Age:   ";
				
				// Age is multiplied by 7 and shown in years when above 1, in months (×12) when
				// above 1 month, otherwise in days (×30). Exactly 1 falls to the next unit,
				// because the tests are strictly greater. The decimal is cut, not rounded: 500
				// gives 0.3995 years, then 4.79 months, shown as "4.7 Dog Months Old."; 4380 gives
				// "3.5 Dog Years Old.".
				float ageYears = (age / 8760) * 7;
				String sAgeInYears;
				
				if(ageYears > 1) {
					sAgeInYears = String.valueOf(ageYears);
					if(sAgeInYears.contains(".")) {
						if(sAgeInYears.length() > sAgeInYears.indexOf(".")+2) {
							sAgeInYears = sAgeInYears.substring(0, sAgeInYears.indexOf(".") +2);
						}
					}
					sAgeInYears += " Dog Years Old.";
				}
				else {
					ageYears = (ageYears * 12);
					if(ageYears > 1) {
						sAgeInYears = String.valueOf(ageYears);
						if(sAgeInYears.contains(".")) {
							if(sAgeInYears.length() > sAgeInYears.indexOf(".")+2) {
								sAgeInYears = sAgeInYears.substring(0, sAgeInYears.indexOf(".") +2);
							}
						}
						sAgeInYears += " Dog Months Old.";
					}
					else {
						ageYears = (ageYears * 30);
						sAgeInYears = String.valueOf(ageYears);
						if(sAgeInYears.contains(".")) {
							if(sAgeInYears.length() > sAgeInYears.indexOf(".")+2) {
								sAgeInYears = sAgeInYears.substring(0, sAgeInYears.indexOf(".") +2);
							}
						}
						sAgeInYears += " Dog Days Old.";
					}
				}
				
				txtAge.text += sAgeInYears;
				txtAge.paint.setTextSize(smallFontSize);
				txtAge.paint.setColor(Color.WHITE);
				txtAge.tag = "txtStatistics";
				
				txtAge.coordinates[0] = 0 - canvasWidth;
				txtAge.homeCoordinates[0] = GetTextObjectByTag("txtYou").homeCoordinates[0] + (int)txtAge.paint.measureText("AA");
				//Text Age needs to be published at the same indentation as the homeX of the option
				txtAge.coordinates[1] = (int) (lastY + (thisHeight*2.5));
				txtAge.homeCoordinates[1] = txtAge.coordinates[1];
				
				lastY = txtAge.coordinates[1];
				
				Animation tmpAnim = new Animation(AnimationType.Motive, 1000 + currentTime, 1000 + currentTime + optionsAnimateInTime, null, new int[]{txtAge.homeCoordinates[0], txtAge.homeCoordinates[1]});
				txtAge.animationList.add(tmpAnim);
				
				
				//Weight dog
				TextObject txtWeight = new TextObject();
				String sWeight = vpInterface.GetWeight();
				
				if(sWeight.equals("UnderWeight")) {
					sWeight = "Underweight";
				}
				else if(sWeight.equals("OverWeight")) {
					sWeight = "Overweight";
				}
				
				txtWeight.text = "Weight:   ";
				txtWeight.text += sWeight;
				txtWeight.paint.setTextSize(smallFontSize);
				txtWeight.paint.setColor(Color.WHITE);
				txtWeight.tag = "txtStatistics";
				
				txtWeight.coordinates[0] = 0 - canvasWidth;
				txtWeight.homeCoordinates[0] = GetTextObjectByTag("txtYou").homeCoordinates[0] + (int)txtWeight.paint.measureText("AA");
				//Text Weight needs to be published at the same indentation as the homeX of the option
				txtWeight.coordinates[1] = (int) (lastY + (thisHeight*2.5));
				txtWeight.homeCoordinates[1] = txtWeight.coordinates[1];

				lastY = txtWeight.homeCoordinates[1];

				Animation tmpAnim2 = new Animation(AnimationType.Motive, 1000 + currentTime, 1000 + currentTime + optionsAnimateInTime, null, new int[]{txtWeight.homeCoordinates[0], txtWeight.homeCoordinates[1]});
				txtWeight.animationList.add(tmpAnim2);
					
				
				//Happiness dog
				TextObject txtHappiness = new TextObject();
				String sHappiness = String.valueOf(vpInterface.GetHappiness());

				txtHappiness.text = "Happiness:   ";
				txtHappiness.text += sHappiness+"%";
				txtHappiness.paint.setTextSize(smallFontSize);
				txtHappiness.paint.setColor(Color.WHITE);
				txtHappiness.tag = "txtStatistics";
				
				txtHappiness.coordinates[0] = 0 - canvasWidth;
				txtHappiness.homeCoordinates[0] = GetTextObjectByTag("txtYou").homeCoordinates[0] + (int)txtHappiness.paint.measureText("AA");
				//Text Happiness needs to be published at the same indentation as the homeX of the option
				txtHappiness.coordinates[1] = (int) (lastY + (thisHeight*2.5));
				txtHappiness.homeCoordinates[1] = txtHappiness.coordinates[1];
					
				lastY = txtHappiness.homeCoordinates[1];

				Animation tmpAnim3 = new Animation(AnimationType.Motive, 1000 + currentTime, 1000 + currentTime + optionsAnimateInTime, null, new int[]{txtHappiness.homeCoordinates[0], txtHappiness.homeCoordinates[1]});
				txtHappiness.animationList.add(tmpAnim3);

				TextObject txtContinue = GetTextObjectByTag("txtContinue");
				if(txtContinue != null) {
					txtContinue.coordinates[1] = (int) ((thisHeight * 3) + lastY);
					txtContinue.homeCoordinates[1] = (int) ((thisHeight * 3) + lastY);
					// Only a Continue with a single animation still holds its slide-in target, so
					// that target is moved too and it arrives at the new row.
					if(txtContinue.animationList.size()==1) {
						txtContinue.animationList.get(0).postCoordinates[1] = txtContinue.coordinates[1];
					}
				}
				
				drawableTexts.add(txtAge);
				drawableTexts.add(txtWeight);
				drawableTexts.add(txtHappiness);
				
			}
		}

		/**
		 * Fades every object with this content id out over 500 ms, starting startTime ms from now.
		 * It also blocks clicks on them for 1,000,000,000 ms (about 11.6 days) and marks them
		 * disposable at the end of the fade. Line children share one FadeOut animation.
		 */
		private void AddAnimateFadeOut(int pId, int startTime) {
			long currentTime = SystemClock.elapsedRealtime();
			//everything with this id fades out after startTime milliseconds, over half a second

			//get all objects by this id, and create a fade out animation for them
			List<TextObject> tmpList2 = GetAllTextObjectsById(pId);
			for(int j=0;j<tmpList2.size();j++)
			{
				Animation tmpAnimation = new Animation(AnimationType.FadeOut, startTime + currentTime, startTime + currentTime + 500, null, null);
				if(tmpList2.get(j).children.size()!=0) {
					for(TextObject tmpChildObject : tmpList2.get(j).children) {
						tmpChildObject.animationList.add(tmpAnimation);
					}
					//just set the parents clickability to be unclickable for HUGE time
					tmpList2.get(j).clickManager.SetUnclickable(1000000000L);
				}
				else {
					//this option, that the user has just clicked, disolves in a half second
					tmpList2.get(j).animationList.add(tmpAnimation);
					//just set the parents clickability to be unclickable for HUGE time
					tmpList2.get(j).clickManager.SetUnclickable(1000000000L);
				}

				tmpList2.get(j).SetDisposable(true);
				tmpList2.get(j).lifeFinishTime = startTime + currentTime + 500;

			}
		}

		/**
		 * Continue slides off to the right in 500 ms, while Paws' speech and statistics fade in
		 * 500 ms. New speech then arrives at 700 ms and options at 1200 ms. An empty event list
		 * gets a root event first. Called only after a hit on Continue, so txtContinue is present.
		 */
		private void ClickedContinue() {
			long currentTime = SystemClock.elapsedRealtime();

			//delete the continue object, restart the process
			
			TextObject txtContinue = GetTextObjectByTag("txtContinue");

			Animation tmpAnim = new Animation(AnimationType.Motive, currentTime, currentTime + 500, null, new int[]{canvasWidth + 20, txtContinue.homeCoordinates[1]});
			txtContinue.animationList.add(tmpAnim);
			
			txtContinue.SetDisposable(true);
			txtContinue.lifeFinishTime = 500 + currentTime;

			petEventList = vpInterface.GetEvents();

			if(petEventList.size() == 0) {
				Event tmpRootEvent = vpInterface.GenerateRootEvent();
				petEventList.add(tmpRootEvent);
			}
			
			List<TextObject> pawsSpeechList = GetAllTextObjectsByTag("txtPetSpeech");
			List<TextObject> stats = GetAllTextObjectsByTag("txtStatistics");
			for(TextObject stat : stats) {
				pawsSpeechList.add(stat);
			}

			for(int j=0;j<pawsSpeechList.size();j++)
			{
				Animation tmpAnimOut = new Animation(AnimationType.FadeOut, currentTime, currentTime + 500, null, null);

				if(pawsSpeechList.get(j).children.size()==0) {
					pawsSpeechList.get(j).animationList.add(tmpAnimOut);
				}
				else {
					for(TextObject tmpChildObject : pawsSpeechList.get(j).children) {
						tmpChildObject.animationList.add(tmpAnimOut);
					}
				}

				//we're not here for a good time man..
				pawsSpeechList.get(j).SetDisposable(true);
				pawsSpeechList.get(j).lifeFinishTime = 500 + currentTime;

			}

			PublishPetText(700);
			//Animation block required for this option set
			PublishOptions(1200);

		}
		
		/**
		 * Returns the word that follows dest in source, together with the whitespace in front of
		 * it, so appending it to dest rebuilds the next prefix of source. For source "the cat sat"
		 * and dest "the" it returns " cat". dest is located with indexOf, so its first occurrence
		 * counts; past the last word the rest of the string is returned.
		 */
		private String AddWord(String source, String dest) {

			//returns the next word of source following dest (with any leading whitespace)
			String tmpSource;
			if(dest.length() > 0) {
				tmpSource = source.substring(source.indexOf(dest) + dest.length());
			}
			else {
				tmpSource = source;
			}
			
			boolean nonWhiteSpaceEncountered = false;
			boolean eow = false;

			//search for the length of the last thing.. set the new start position
			int tmpIndex = 0;

			while(eow==false && (tmpIndex + 1) <= tmpSource.length()) {
				
				if(nonWhiteSpaceEncountered) {
					if(Character.isWhitespace(tmpSource.charAt(tmpIndex))) {
						//finish this all up.. we've found the white space of the next word
						tmpSource = tmpSource.substring(0, tmpIndex);
						eow=true;
						break;
					}
				}
				else {
					//skip any whitespace in front of the word
					if(Character.isWhitespace(tmpSource.charAt(tmpIndex))==false) {
						nonWhiteSpaceEncountered=true;
					}
				}
			
			tmpIndex++;
			}
			
			return tmpSource;
		}

		/**
		 * Sizes the pup from the canvas height alone, so it keeps its shape on any width: on an
		 * 800 px canvas it is 184 × 258 px. Its bottom rests 50 dp above the canvas bottom,
		 * lowered by a twelfth of its height; with density 2 its top is 800 - 100 - 258 + 21 =
		 * 463. Added at most once.
		 */
		private void PublishPup() {

			int pupFloor = canvasHeight - (int)(50 * this.getResources().getDisplayMetrics().density);			

			//have local variables since getHeight isn't engaged right away..
			float pupHeightFactor = 3.1f;
			float pupWidthFactor = 4.343f;
			
			int pupHeight = (int) (canvasHeight/pupHeightFactor);
			int pupWidth = (int) (canvasHeight/pupWidthFactor);
			boolean pupAlreadyPublished = false;
			
			for(int i=0;i<drawableBitmaps.size();i++) {
				
				if(drawableBitmaps.get(i).tag.equals("bmpPup")) {
					pupAlreadyPublished = true;
				}
				
			}
			
			if(pupAlreadyPublished==false) {
				BitmapObject bmpPup = new BitmapObject(R.drawable.pupwhite);
				bmpPup.bitmap = Bitmap.createScaledBitmap(bmpPup.bitmap, pupWidth, pupHeight, true);
			
				bmpPup.homeCoordinates[0] = 0;
				bmpPup.homeCoordinates[1] = pupFloor - pupHeight + (pupHeight/12);
				bmpPup.paint.setAntiAlias(true);
				bmpPup.tag = "bmpPup";
				drawableBitmaps.add(bmpPup);
			}
			
		}
		
		/**
		 * Logo height is a seventh of the canvas and its width 2.161616 times that, so 114 × 246
		 * px on an 800 px canvas. It sits left of "You:" by the width of "AA", with its top 1.1
		 * logo heights above "You:", e.g. 129 - 125 = 4. Requires txtYou in the list; added at
		 * most once.
		 */
		private void PublishLogo() {
			
			//width to height ratio of the logo
			float logoWidthRatio = 2.161616f;
			
			int logoHeight = ((canvasHeight * 1)/7);
			int logoWidth = (int) (logoHeight * logoWidthRatio);
			boolean logoAlreadyPublished = false;
			
			TextObject txtYou = GetTextObjectByTag("txtYou");
			
			
			for(int i=0;i<drawableBitmaps.size();i++) {
				
				if(drawableBitmaps.get(i).tag.equals("bmpLogo")) {
					logoAlreadyPublished = true;
				}
				
			}
			
			if(logoAlreadyPublished==false) {
				BitmapObject bmpLogo = new BitmapObject(R.drawable.masterlogo);
				bmpLogo.homeCoordinates[0] = txtYou.homeCoordinates[0] - (int)(txtYou.paint.measureText("AA"));
				bmpLogo.homeCoordinates[1] = txtYou.homeCoordinates[1] - ((int)(1.1 * logoHeight));
				bmpLogo.paint.setAntiAlias(true);
				bmpLogo.tag = "bmpLogo";
				bmpLogo.bitmap = Bitmap.createScaledBitmap(bmpLogo.bitmap, logoWidth, logoHeight, true);
				drawableBitmaps.add(bmpLogo);
			}
			
		}
  
		private BitmapObject GetBitmapObjectByTag(String pTag) {
			for(int i=0;i<drawableBitmaps.size();i++) {
				
				if(drawableBitmaps.get(i).tag.equals(pTag)) {
					return drawableBitmaps.get(i);
				}
				
			}
			return null;
		}
		
		/**
		 * Returns the first match in list order, or null.
		 */
		private TextObject GetTextObjectByTag(String pTag) {
			for(int i=0;i<drawableTexts.size();i++) {
				
				if(drawableTexts.get(i).tag.equals(pTag)) {
					return drawableTexts.get(i);
				}
				
			}
			return null;
		}
		
		private List<TextObject> GetAllTextObjectsByTag(String pTag) {
			List<TextObject> tmpList = new ArrayList<Interact.Panel.TextObject>();
			for(int i=0;i<drawableTexts.size();i++) {
				
				TextObject tmpTextObject = drawableTexts.get(i);
				if(tmpTextObject.tag.equals(pTag)) {
					tmpList.add(tmpTextObject);
				}
				
			}
			return tmpList;
		}
		
		private List<TextObject> GetAllTextObjectsById(int pId) {
			List<TextObject> tmpList = new ArrayList<Interact.Panel.TextObject>();
			for(int i=0;i<drawableTexts.size();i++) {
				
				TextObject tmpTextObject = drawableTexts.get(i);
				if(tmpTextObject.contentObjectId == pId) {
					tmpList.add(tmpTextObject);
				}
				
			}
			return tmpList;
		}
		
		class Animation {
			public Animation(AnimationType pType, long startTime, long finishTime, int[] preCoordinates, int[] postCoordinates) {
				animationType = pType;
				this.startTime = startTime;
				this.finishTime = finishTime;
				this.preCoordinates = preCoordinates;
				this.postCoordinates = postCoordinates;

			}

			private boolean expired = false;
			//either a motive, or an alpha.. or a colorFade.. E.g.
			public AnimationType animationType;
			//at which point in time this animation should start
			public long startTime;
			//at which point in time this animation should finish
			public long finishTime;
			//for Animation Type.Motive.. 
			public int[] preCoordinates = new int[2];
			public int[] postCoordinates = new int[2];

			public boolean GetExpired() {
				return expired;
			}

			public void SetExpired(boolean pExpired) {
				this.expired = pExpired;
			}

			/**
			 * True from the first millisecond after startTime until something marks the animation
			 * expired. Time past finishTime alone does not end it; CalcPosition or CalcAlpha must
			 * run once more to set expired.
			 */
			public boolean IsAnimating() {
				boolean animating = false;
				long currentTime = SystemClock.elapsedRealtime();
				if(currentTime > startTime && expired == false) {
					//started and not yet expired
					animating = true;
				}

				return animating;
			}

			public AnimationType GetType() {
				return animationType;
			}

		}

		/**
		 * Blocks clicks until a deadline. Once IsClickable has seen the deadline pass it latches
		 * true, and only a new SetUnclickable call blocks it again. A period of 0 still needs the
		 * clock to move past the call time, because the test is strictly greater.
		 */
		class ClickabilityManager {
			private long clickableTime;
			private boolean clickable = false;

			//a clickability manager indicates when a set selection can actually be clicked,
			//blocking clicks until a given period has passed

			public boolean IsClickable() {

				if(clickable == false && SystemClock.elapsedRealtime() > clickableTime) {
					clickable = true;
				}

				return clickable;

			}

			public void SetUnclickable(long pPeriodInMilliseconds) {
				clickable = false;
				clickableTime = SystemClock.elapsedRealtime() + pPeriodInMilliseconds;
			}

		}
		
		//A base drawable object type, is to be a child class able to set the base size values, the alpha
		class BaseDrawableObject {

			//each drawable has this, determines at what point this should be added
			public long lifeFinishTime, lifeStartTime;
			public int width, height;
			List<Animation> animationList = new ArrayList<Panel.Animation>();
			
			//disposable objects are removed once their lifeFinishTime has passed
			public boolean disposable = false;
			public int alpha=255;
			
			public int objectClass =-1;

			//Coordinates, try to get these as small as possible, to save on mem
			public int coordinates[] = new int[2];
			//all objects, where this is relevant for are now aware of their last home, and can easily return back to their home coordinates
			//We typically just modify coordinates to animate the object, and revert back to home, when interaction is completed
			public int homeCoordinates[] = new int [2];
			
			public String tag=null;

			//Generate a paint object here for each
			public Paint paint = new Paint();

			public boolean IsAnimating() {
				boolean animating = false;

				for(int i=0;i<animationList.size();i++) {
					if(animationList.get(i).IsAnimating()) {
						animating = true;
						break;
					}
				}

				return animating;
			}
			
			public boolean AllAnimationsExpired() {
				boolean expired = true;
				for(int i=0;i<animationList.size();i++) {
					if(animationList.get(i).IsAnimating() == true && animationList.get(i).GetExpired()==false) {
						expired = false;
						break;
					}
				}

				return expired;
			}

			public void SetDisposable(boolean pDisposable) {
				disposable = pDisposable;
			}
			
		}
		
		class BitmapObject extends BaseDrawableObject {
			Bitmap bitmap;
			public final DrawableObjectType objectType = DrawableObjectType.Bitmap;
			//in degrees
			private float rotation = 0;

			BitmapObject(int resourceId) {
				bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), resourceId, null);
			}

			BitmapObject(Bitmap pBitmap) {
				bitmap = pBitmap;
			}
			
			BitmapObject(Bitmap bitmapToDraw, int bitmapWidth, int bitmapHeight) {
				bitmap= Bitmap.createScaledBitmap(bitmapToDraw, bitmapWidth, bitmapHeight, true);
			}

			public void SetColorFilter(int pColor) {
				ColorFilter filter = new LightingColorFilter(pColor, 1);
				paint.setColorFilter(filter);
				paint.setFilterBitmap(true);
				paint.setAntiAlias(true);
			}

			public float GetRotation() {
				return rotation;
			}

			//Angle in degrees
			public void SetRotation(float pRotation) {
				rotation = pRotation;
			}
			
			/**
			 * Handles both fade directions for a bitmap. A 300 ms FadeIn at 150 ms gives (int)(0.5
			 * × 255) = 127. Once the window has passed, alpha is pinned to 255 and the fade-in
			 * expires, so a later FadeOut starts from full opacity.
			 */
			public void CalcAlpha() {
				long currentTime = SystemClock.elapsedRealtime();
				for(int i=0;i<animationList.size();i++) {
					if(animationList.get(i).GetType() == AnimationType.FadeOut) {
						Animation tmpAnimation = animationList.get(i);
						
							if(tmpAnimation.IsAnimating()) {
								alpha = 255 - (int)((((float) (currentTime - tmpAnimation.startTime)/ (tmpAnimation.finishTime - tmpAnimation.startTime)) * 255));
								paint.setAlpha(alpha);
							}
						if(alpha<=0) {
							alpha = 0;
							paint.setAlpha(alpha);
							tmpAnimation.SetExpired(true);
						}
						
					}
					else if(animationList.get(i).GetType() == AnimationType.FadeIn) {
						Animation tmpAnimation = animationList.get(i);
						
							if(tmpAnimation.IsAnimating()) {
								alpha = 0 + (int)((((float) (currentTime - tmpAnimation.startTime)/ (tmpAnimation.finishTime - tmpAnimation.startTime)) * 255));
								paint.setAlpha(alpha);
							}
							
						if(currentTime > tmpAnimation.finishTime || alpha>255) {
							if(currentTime <= tmpAnimation.finishTime) {
							}
							alpha = 255;
							paint.setAlpha(alpha);
							tmpAnimation.SetExpired(true);
						}
					}
				}
			}

		}

		// This class handles text. Once set up, it can calculate and return
		// rectangular measurements of the text's Pixel measurements, using
		// relative X,Y coordinates and knowledge about the text's surface area,
		// so it can tell whether it was tapped.
		class TextObject extends BaseDrawableObject {
			public final DrawableObjectType objectType = DrawableObjectType.Text;
			public String text;
			public boolean split = false;

			private Rect bounds = new Rect();

			//a contentObjectId can be set if this text was drawn for option
			//allows for easy cleanup
			public int contentObjectId = -1;

			//this rect contains left top right bottom of the object
			public Rect occupiedBounds = new Rect();
			
			//this rectangle is drawn behind the object, indicating how much space the object 
			//takes up
			Paint rectPaint = new Paint();
			RectF drawRect = new RectF();

			public ClickabilityManager clickManager;
			List<TextObject> children;

			public TextObject() {
				clickManager = new ClickabilityManager();
				children = new ArrayList<Interact.Panel.TextObject>();
				paint.setColor(Color.BLACK);
				paint.setAntiAlias(true);
				paint.setTypeface(Typeface.SERIF);
				paint.setFakeBoldText(true);
				rectPaint.setColor(Color.WHITE);
				rectPaint.setAntiAlias(true);
				rectPaint.setStyle(Style.FILL_AND_STROKE);
				rectPaint.setStrokeWidth(3);
			}

			/**
			 * Copies position, timing, tag, id and text, but paint and bounds are the same objects
			 * as the source's, so text size, colour or alpha changed on one line changes every
			 * line split from it. Animations and children start empty.
			 */
			public TextObject(TextObject pObject) {
				clickManager = new ClickabilityManager();
				children = new ArrayList<Interact.Panel.TextObject>();
				
				paint = pObject.paint;

				coordinates[0] = pObject.coordinates[0];
				coordinates[1] = pObject.coordinates[1];
				homeCoordinates[0] = pObject.homeCoordinates[0];
				homeCoordinates[1] = pObject.homeCoordinates[1];

				width = pObject.width;
				height = pObject.height;
				alpha = pObject.alpha;
				lifeFinishTime = pObject.lifeFinishTime;
				lifeStartTime = pObject.lifeStartTime;
				objectClass = pObject.objectClass;
				tag = pObject.tag;
				contentObjectId = pObject.contentObjectId;
				bounds = pObject.bounds;
				text = pObject.text;

			}
			
			public void DrawRectangle(Canvas pCanvas) {
				//draw the rectangleF of the occupiedBounds
				CalcOccupiedSpace();
				pCanvas.drawRoundRect(drawRect, 5, 5, rectPaint);
			
			}

			/**
			 * The hit and highlight rectangle pads the occupied bounds by the width of "]" on each
			 * side; its bottom is the last line's baseline plus 1.4 times that width.
			 */
			public void CalcDrawRect() {
				//right get the ] to the "maximum" width to contain EVERYTHING
				float buffer = paint.measureText("]");
				float tmpBottom;
				if(children.size()==0) {
					tmpBottom = coordinates[1];
				}
				else {
					tmpBottom = children.get(children.size()-1).coordinates[1];
				}
				drawRect = new RectF(occupiedBounds.left - buffer, occupiedBounds.top - buffer, occupiedBounds.right + buffer, (tmpBottom + (1.4f * buffer)));
			}

			/**
			 * Moves the object along every running Motive animation with sine easing, so it starts
			 * fast and slows into place. At half the duration sin(π/4) ≈ 0.707, so the text has
			 * already covered about 71% of the distance. An animation whose start coordinates are
			 * null takes the object's position at its first running tick as the start. Reaching
			 * completion 1 snaps to the end point and marks the animation expired, which is the
			 * only way a Motive animation stops counting as animating.
			 */
			public void CalcPosition() {

				float animationCompletion;;
				long currentTime = SystemClock.elapsedRealtime();

				for(int i=0;i<animationList.size();i++) {
					Animation anim = animationList.get(i);
					if(anim.IsAnimating() == true && anim.animationType == AnimationType.Motive) {
						//at this point, our animation is running, and we are of a fluid motive class type

						//We can calculate the percentage that the object's animation's time has passed
						//from this we synchronise our position
						animationCompletion = ((float) (currentTime - anim.startTime) / (anim.finishTime - anim.startTime));

						if(animationCompletion>=1) {
							//we're done boys.. get the coordinates from the last known position passed
							coordinates[0] = anim.postCoordinates[0];
							coordinates[1] = anim.postCoordinates[1];
							anim.SetExpired(true);
						}
						else if(animationCompletion>0) {
							//we are moving with the animation here
							//if the pre coordinates are blank, the current coordinates are used as the start
							if(anim.preCoordinates == null) {
								anim.preCoordinates = new int[2];
								anim.preCoordinates[0] = coordinates[0];
								anim.preCoordinates[1] = coordinates[1];
							}
							//difference times the sine eased completion of the animation
							//plus the preCoordinate for each component
							coordinates[0] = (int) (anim.preCoordinates[0] + ((anim.postCoordinates[0] - anim.preCoordinates[0]) * Math.sin(animationCompletion * Math.PI / 2)));
							coordinates[1] = (int) (anim.preCoordinates[1] + ((anim.postCoordinates[1] - anim.preCoordinates[1]) * Math.sin(animationCompletion * Math.PI / 2)));
						}
					}
				}

				CalcOccupiedSpace();

			}

			/**
			 * Fades a text object, or each of its line children, from 255 down to 0 across the
			 * FadeOut window. With a 500 ms fade, 250 ms in gives 255 - (int)(0.5 × 255) = 255 -
			 * 127 = 128. Alpha is clamped at 0 and the animation then expires; alpha is pushed to
			 * the paint even when nothing is fading.
			 */
			public void CalcAlpha() {
				long currentTime = SystemClock.elapsedRealtime();
				if(children.size()==0) {
					for(int i=0;i<animationList.size();i++) {
						if(animationList.get(i).GetType() == AnimationType.FadeOut) {
							Animation tmpAnimation = animationList.get(i);

							if(tmpAnimation.IsAnimating()) {
								alpha = 255 - (int)((((float) (currentTime - tmpAnimation.startTime)/ (tmpAnimation.finishTime - tmpAnimation.startTime)) * 255));
							}
							if(alpha<=0) {
								alpha = 0;
								tmpAnimation.SetExpired(true);
							}
						}
					}
					paint.setAlpha(alpha);
				}
				else {
					for(TextObject tmpChildObject : children) {
						for(int i=0;i<tmpChildObject.animationList.size();i++) {
							if(tmpChildObject.animationList.get(i).GetType() == AnimationType.FadeOut) {
								Animation tmpAnimation = tmpChildObject.animationList.get(i);

								if(tmpAnimation.IsAnimating()) {
									tmpChildObject.alpha = 255 - (int)((((float) (currentTime - tmpAnimation.startTime)/ (tmpAnimation.finishTime - tmpAnimation.startTime)) * 255));
								}
								if(tmpChildObject.alpha<=0) {
									tmpChildObject.alpha = 0;
									tmpAnimation.SetExpired(true);
								}
							}
						}
						tmpChildObject.paint.setAlpha(tmpChildObject.alpha);
					}
				}

			}

			/**
			 * For a container, top comes from the first line and bottom from the last, while left
			 * and right use the container's own x, which drawCanvas keeps equal to the latest
			 * moving line.
			 */
			public void CalcOccupiedSpace() {
				MeasureBounds();
				//from the origin
				occupiedBounds.left = bounds.left + coordinates[0];
				if(children.size()==0) {
					occupiedBounds.top = bounds.top + coordinates[1];
					occupiedBounds.bottom = bounds.bottom + coordinates[1];
				}
				else {
					//first line.. top
					occupiedBounds.top = bounds.top + children.get(0).coordinates[1];
					occupiedBounds.bottom = bounds.bottom + children.get(children.size()-1).coordinates[1];
				}
				occupiedBounds.right = bounds.right + coordinates[0];
				CalcDrawRect();
			}

			//this object outputs a rectangle representing all of the areas this object takes up
			//given the text size
			private void MeasureBounds() {
				if(children.size() > 0) {
					Rect tmpRect = new Rect();
					
					children.get(0).paint.getTextBounds(children.get(0).text, 0, children.get(0).text.length(), tmpRect);
					
					//TOP gets set here
					bounds.top = tmpRect.top;
					float maxLength = 0;
					//move through each text object in the list
					for(TextObject tmpChildTextObject:children) {
						float tmpLength = tmpChildTextObject.paint.measureText(tmpChildTextObject.text);
						if(tmpLength > maxLength) {
							//measuring each chunk, we'll find the heaviest bitch to set as the right length
							maxLength = tmpLength;
						}
					}
					
					//right here gets set here.. a bit evil man..
					bounds.right = (int) maxLength;
					
					//BOTTOM gets set here
					children.get(children.size()-1).paint.getTextBounds(children.get(children.size()-1).text, 0, children.get(children.size()-1).text.length(), tmpRect);
					
					bounds.bottom = tmpRect.bottom;
					//easiest to leave this on the left to force alignment anyway
					bounds.left = 0;
				}
				else {
					paint.getTextBounds(text, 0, text.length(), bounds);
				}
			}

		}
		
		public class LineGraph {
			
			float[] points;
			int pointSeparation = 10;
			List<Float> values = new ArrayList<Float>();
			List<TextObject> drawableTexts = new ArrayList<Interact.Panel.TextObject>();
			Path linePath = new Path();
			Paint rectPaint = new Paint();
			Paint rectStrokePaint = new Paint();
			Paint linePaint = new Paint();
			RectF drawRect;
			
			public LineGraph(List<Float> pValues, RectF pRect) {
				
				values = pValues;
				
				rectPaint.setColor(Color.WHITE);
				rectPaint.setAntiAlias(true);
				rectPaint.setStyle(Style.FILL_AND_STROKE);
				
				rectStrokePaint.setColor(Color.DKGRAY);
				rectStrokePaint.setStyle(Style.STROKE);
				rectStrokePaint.setAntiAlias(true);
				rectStrokePaint.setStrokeWidth(4);
				
				linePaint.setColor(Color.BLUE);
				linePaint.setStrokeWidth((float)1);
				linePaint.setAntiAlias(true);
				linePaint.setDither(true);
				linePaint.setStyle(Style.STROKE);
				linePaint.setStrokeJoin(Paint.Join.ROUND);
				linePaint.setStrokeCap(Paint.Cap.ROUND);
				
				drawRect = pRect;
				
				//Build the list of points, all set to between 0 and 1, depending on max, and min values
				BuildPointData();
			}
			
			public void drawGraph(Canvas pCanvas) {
				
				//draw the graph rectangle
				pCanvas.drawRoundRect(drawRect, 2, 2, rectPaint);
				pCanvas.drawRoundRect(drawRect, 2, 2, rectStrokePaint);
				//draw actual line graph
				pCanvas.drawPath(linePath, linePaint);
				
			}
			
			/**
			 * Turns the newest values into line segments of four floats each (x1, y1, x2, y2), 10
			 * px apart, so n values give n - 1 segments and 4(n - 1) floats. A 400 px wide graph
			 * holds 40 points. With fewer values than that, the line is shifted right so it ends
			 * at the right edge. Values are normalised so the maximum is drawn 5 px below the top
			 * and the minimum 5 px above the bottom: at 135 and 225 px for the 130–230 px weight
			 * graph.
			 */
			private void BuildPointData() {
				
				float scaleMax = Float.MIN_VALUE;
				float scaleMin = Float.MAX_VALUE;
				int pointCount = ((int) (drawRect.right - drawRect.left) /  pointSeparation);

				int valueCount = values.size();
				
				if(valueCount >= pointCount) {
					for(int i=(values.size() - pointCount-1);i<values.size();i++) {
						if(values.get(i) > scaleMax) {
							scaleMax = values.get(i);
						}
						if(values.get(i) < scaleMin) {
							scaleMin = values.get(i);
						}
					}
					
					points = new float[(pointCount*4)-4];
				}
				else {
					for(int i=0;i<values.size();i++) {
						if(values.get(i) > scaleMax) {
							scaleMax = values.get(i);
						}
						if(values.get(i) < scaleMin) {
							scaleMin = values.get(i);
						}
					}

					points = new float[(valueCount*4)-4];
				}
				
				int count = 0;
				int pointArrayIndex = 0;
				int modifiedPointCount = pointCount;
				if(valueCount < pointCount) {
					modifiedPointCount = valueCount;
				}
				
				for(int i=valueCount - modifiedPointCount; i<values.size() - 1; i++) {
					
					float tmpValue = values.get(i);
					float tmpValue2 = values.get(i + 1);
					
					float[] tmpPoint = new float[2], tmpPoint2 = new float[2];
					
					tmpPoint[0] = pointSeparation * count;
					// One minus the normalised value puts larger values higher, since canvas y
					// grows downward.
					tmpPoint[1] = 1 - (((tmpValue - scaleMin)/(scaleMax-scaleMin)));

					tmpPoint2[0] = (pointSeparation * count) + pointSeparation;
					tmpPoint2[1] = 1 - (((tmpValue2 - scaleMin)/(scaleMax-scaleMin)));

					//draw line along these bitches.
					
					points[pointArrayIndex] = tmpPoint[0];
					pointArrayIndex++;
					
					points[pointArrayIndex] = tmpPoint[1];
					pointArrayIndex++;
					
					points[pointArrayIndex] = tmpPoint2[0];
					pointArrayIndex++;
					
					points[pointArrayIndex] = tmpPoint2[1];
					pointArrayIndex++;
					
					count++;
				}
				
				//in this case, values from beginning of screen, to the last one.. width is no longer
				//an issue.. otherwise literal width..
				if(valueCount < pointCount) {
					for(int i=0;i<points.length;i+=2) {
						points[i]+=(float)((pointCount - valueCount)*pointSeparation);
					}
				}
				
				//left factor for horizontal
				for(int i=0;i<points.length;i+=2) {
					points[i]+=(drawRect.left);
				}
				
				//normalise the height
				//maximum in height
				float verticalSpread = (drawRect.bottom-drawRect.top) - 10;
				
				for(int i=1;i<points.length;i+=2) {
					points[i]*=(verticalSpread);
					//the minimum value sits 5 pixels above the bottom of drawRect
					//and the maximum 5 px below its top
					points[i]+=(drawRect.top + 5);
				}
				
				/*For the Path, we draw a curve for each segment in the array
				line 1 : go from start, to δx, and angle related to this
				line 2 : go from start, to δx, and angle related to this
				etc..
				*/
				
				for(int i=0;i<points.length;i+=4) {
			        
				    linePath.moveTo(points[i], points[i+1]);
			        
				    //bezier control point offsets at the start and end of this segment
				    int startOffset = 5;
			        int endOffset = 5;
			        
			        float vertDifference;
			        float diffToLast, diffToNext;
			        
			        if(i==0) {
			        	startOffset = 5;
			        }
			        else {
			        	vertDifference = points[i+1] - points[i-1];
			        	//if the curve keeps the same direction.. we drop the start offset
			        	if(vertDifference>0 || vertDifference<0) {
			        		//not flat.. compare against the previous segment
			        		diffToLast = points[i+1]-points[i-1];
			        		diffToNext = points[i+3]-points[i+1];
			        		if(diffToLast > 0 && diffToNext > 0 || diffToLast < 0 && diffToNext < 0) {
			        			if(diffToLast > diffToNext) {
					        		startOffset = 0;
					        	}
					        	else if(diffToNext > diffToLast) {
					        		startOffset = 0;
					        	}
			        		}
				        }
			        }
			        
			        if(i==points.length-4) {
			        	endOffset = 5;
			        }
			        else {
			        	vertDifference = points[i+3]-points[i+1];
			        	if(vertDifference>0 || vertDifference<0) {
			        		//not flat.. approaching from left
				        	diffToLast = points[i+3]-points[i+1];
				        	diffToNext = points[i+7]-points[i+3];
				        	if(diffToLast > 0 && diffToNext > 0 || diffToLast < 0 && diffToNext < 0) {
				        		if(diffToLast > diffToNext) {
					        		endOffset = 0;
					        	}
					        	else if(diffToNext > diffToLast) {
					        		endOffset = 0;
					        	}
				        	}
				        }
			        }

			        // Each segment is a cubic curve whose control points sit at the end heights, 5
			        // px in from each end; an offset of 0 puts the control point on the end point
			        // itself.
			        linePath.cubicTo(points[i]+startOffset, points[i+1], points[i+2]-endOffset, points[i+3], points[i+2],points[i+3]);
			    }

				//last one without pats
				linePath.moveTo(points[points.length-2], points[points.length-1]);
				
				linePath.close();
				
			}
			
		}

		/**
		 * Draws a walk of paw prints. Each print is an outer and an inner bitmap tinted with the
		 * engine's paw colours, fading in over 300 ms at its step time and out over 1 s at its
		 * expiry time. A new walk starts from where the last one finished once the previous walk
		 * has fully faded.
		 */
		private class WalkerTexasRanger {

			final String WalkerTexasRangersTag = "WalkerTexasRanger";

			//hard coded value
			final int stepFadeOutTime = 1000;

			//walking timings ... begin with one walk per available screen
			int fadeInStartTimeModifier = 0, fadeOutStartTimeModifier = 0, fadeOutDurationModifier = 0;

			Walk Walker;

			Bitmap leftPawOuterBitmap, leftPawInnerBitmap, rightPawOuterBitmap, rightPawInnerBitmap;

			int pawSize;
			
			int pawInnerColour;
			int pawOuterColour;
			int canvasWidth, canvasHeight;

			//time we expire
			long walkExpireTime;

			int[] walkersLastBust;

			WalkerTexasRanger(int pCanvasWidth, int pCanvasHeight) {
				
				canvasWidth = pCanvasWidth;
				canvasHeight = pCanvasHeight;
				PawsInterface pawsInterface = vpInterface.RequestWallpaperInterface();
				pawSize = pawsInterface.GetPawWidth();
				pawInnerColour = pawsInterface.GetInnerPawColour();
				pawOuterColour = pawsInterface.GetOuterPawColour();

				leftPawInnerBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.splitpawinnerleft, null);
				leftPawOuterBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.splitpawouterleft, null);
				
				leftPawInnerBitmap = Bitmap.createScaledBitmap(leftPawInnerBitmap, pawSize, pawSize, true);
				leftPawOuterBitmap = Bitmap.createScaledBitmap(leftPawOuterBitmap, pawSize, pawSize, true);
				
				rightPawInnerBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.splitpawinnerright, null);
				rightPawOuterBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.splitpawouterright, null);
				
				rightPawInnerBitmap = Bitmap.createScaledBitmap(rightPawInnerBitmap, pawSize, pawSize, true);
				rightPawOuterBitmap = Bitmap.createScaledBitmap(rightPawOuterBitmap, pawSize, pawSize, true);
				
				
			}

			//creates a new walk when needed, then draws the paws
			public void DoYourThing(Canvas pCanvas, List<BitmapObject> drawables) {
				long currentTime = SystemClock.elapsedRealtime();

				if(Walker == null) {
					
					Walker = new Walk(canvasHeight, canvasWidth, pawSize);
					
					int[] walkStartCoordinates = new int[2];
					walkStartCoordinates[0] = rndGen.nextInt(canvasWidth);
					walkStartCoordinates[1] = rndGen.nextInt(canvasHeight);
					
					//first Walker being created.. no write position to inherit
					GenNewWalk(walkStartCoordinates);
					Shoot(pCanvas, drawables);

				}
				//if the walking has expired.. we should gen a new walk.. with respect to the last one
				else if(currentTime > walkExpireTime) {
					//walk's expired
					//create a new walk, starting at the finishing position of the old one
					
					//This will kill the WE Bitches.. 
					Walker = null;
					
					Walker = new Walk(canvasHeight, canvasWidth, pawSize);
					GenNewWalk(walkersLastBust);
					Shoot(pCanvas, drawables);
				}
				DoDraw(pCanvas, drawables);

			}

			private void GenNewWalk(int[] pStartCoordinates) {
				SystemClock.elapsedRealtime();
				//generate the walk and remember where it ends
				Walker.GenerateWalk(pStartCoordinates);
				walkersLastBust = Walker.lastFinishCoordinates;
			}
			
			private void Shoot(Canvas pCanvas, List<BitmapObject> drawables) {
				//attain the current time from the processor
				long currentTime = SystemClock.elapsedRealtime();
				
				//destroying walking paws from a previous walk.. if existing
				for(int i=0;i<drawables.size();i++) {
					BitmapObject drawable = drawables.get(i);
					if(drawable.tag.equals(WalkerTexasRangersTag)) {
						drawables.remove(i);
						i--;
					}
				}
				
				//drawables will contain all of the paws here
				//to be drawn in with alphaIn, going out with timed expiry
				//add each paw individually from the walk event list here

				int debugCount = 0;
				List<WalkEvent> weList = Walker.GetWalkEventList();
				
				//Get the walk expire time from the last event,
				//we're then going to store this as a class variable 
				//so it doesn't have to be constantly overwritten, for each new Shoot()
				walkExpireTime = (long) weList.get(weList.size()-1).expiryTime + currentTime + stepFadeOutTime;

				int[] coordinates;
				BitmapObject innerPaw, outerPaw;
				
				for (WalkEvent deputy : weList) {
					debugCount++;
					// a pause (paw -1) only spaces the steps in time and is not drawn
					if(deputy.paw == -1) continue;

					// paw 1 is the left paw; any other value draws the right one.
					if(deputy.paw == 1) {
						//left paw
						innerPaw = new BitmapObject(leftPawInnerBitmap);
						outerPaw = new BitmapObject(leftPawOuterBitmap);
					}
					else {
						//right paw
						innerPaw = new BitmapObject(rightPawInnerBitmap);
						outerPaw = new BitmapObject(rightPawOuterBitmap);
					}
					
					coordinates = new int[]{(int) deputy.coordinates[0],(int) deputy.coordinates[1]};
					
					innerPaw.coordinates[0] = coordinates[0];
					innerPaw.coordinates[1] = coordinates[1];
					
					outerPaw.coordinates[0] = coordinates[0];
					outerPaw.coordinates[1] = coordinates[1];

					Animation fadeInAnimation = new Animation(AnimationType.FadeIn, (long) deputy.time + currentTime, (long) deputy.time + currentTime + 300, null, null);
					Animation fadeOutAnimation = new Animation(AnimationType.FadeOut, (long) deputy.expiryTime + currentTime, (long) deputy.expiryTime + currentTime + stepFadeOutTime, null, null);

					innerPaw.animationList.add(fadeInAnimation);
					innerPaw.animationList.add(fadeOutAnimation);

					// Inner and outer bitmaps share the same two Animation objects, so whichever
					// is updated first marks a fade expired for both.
					outerPaw.animationList.add(fadeInAnimation);
					outerPaw.animationList.add(fadeOutAnimation);

					innerPaw.SetRotation((float)deputy.angle);
					outerPaw.SetRotation((float)deputy.angle);

					innerPaw.tag = WalkerTexasRangersTag;
					outerPaw.tag = WalkerTexasRangersTag;
					
					innerPaw.SetColorFilter(pawInnerColour);
					outerPaw.SetColorFilter(pawOuterColour);

					// Paint alpha starts at 0, so a print stays invisible until its fade-in
					// begins.
					innerPaw.paint.setAlpha(0);
					outerPaw.paint.setAlpha(0);
					
					//Put the outerPaw in FIRST, then the Inner Paw,
					//so it looks REALISTIC
					drawables.add(outerPaw);
					drawables.add(innerPaw);
					
				}
			}
			
			public void DoDraw(Canvas pCanvas, List<BitmapObject> pList) {
				
				List<BitmapObject> paws = new ArrayList<BitmapObject>();
				
				//collect all our paws from the drawables list
				for(BitmapObject tmp : pList) {
					if(tmp.tag.equals(WalkerTexasRangersTag)) {
						paws.add(tmp);
					}
				}
				
				float rotation;
				float x,y;
				
				BitmapObject paw;
				for(int i=0; i<paws.size(); i++) {
					
					paw = paws.get(i);
					rotation = paw.GetRotation();

					//drawable coordinate offset
					x = paw.coordinates[0] - (pawSize/2);
					y = paw.coordinates[1] - (pawSize/2);

					if(paw.IsAnimating()) {
						paw.CalcAlpha();
					}

					pCanvas.save();

					pCanvas.rotate(0 - rotation, (float)paw.coordinates[0], (float)paw.coordinates[1]);
					pCanvas.drawBitmap(paw.bitmap, x, y, paw.paint);

					pCanvas.restore();

				}
				
			}

		}

		public void SetAdView(MoPubView pView) {
			AdView = pView;
		}
		
	}
}
