/*
 * Runs a virtual pet as an Android bound service: a Handler loop advances one tick every 13.333
 * seconds, drains energy, shifts weight, happiness and food state, and schedules food,
 * relationship, hygiene, random and education events whose content comes from ContentServer. The
 * pet's status lives in fields shared by every method, and the states list of names is passed to
 * the ContentServer queries that choose content. Clients bind through VPEngineBinder to read the
 * actionable event list, submit choices that walk an event's content tree, and dispose of finished
 * events, which are appended to history.csv. New events, submissions and disposals end in
 * SaveState rewriting state.csv, which onCreate reads back through LoadState and LoadHistory
 * before CheckWelcomed and the first Update.
 */
package com.garnonix.paws;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParserException;

import com.garnonix.paws.ContentServer.ActionType;
import com.garnonix.paws.ContentServer.ContentContext;
import com.garnonix.paws.ContentServer.ContentObject;

public class VirtualPetEngine extends Service
{


	/**
	 * Built in onCreate from the app resources; if parsing or reading fails the exception is only
	 * printed and the field stays null, so every later content lookup depends on that construction
	 * succeeding.
	 */
	ContentServer contentServer;
	/**
	 * Created while the service is constructed, so it posts to the main thread's looper and
	 * virtualPetLoop runs there.
	 */
	private final Handler vpeHandler = new Handler();
	private String tag = "Virtual Pet Engine";

	/**
	 * Written to state.csv as the PawsSchema line.
	 */
	private float stateSchema = (float) 1.1;
	private float loadedStateSchema = (float) 1.1;

	// tick
	long ticks = 0;
	/**
	 * Milliseconds per tick, the delay Update posts between runs.
	 */
	int tickInterval = 13333;
	int millisInAnHour = 3600000;
	int millisInAMinute = 60000;
	/**
	 * 3600000 / 13333 is computed in int arithmetic, so this is 270.0, not 270.007; every
	 * hour-based delay below multiplies by it, and a day is 270 * 24 = 6480 ticks.
	 */
	float ticksInAnHour = millisInAnHour / tickInterval;

	/**
	 * Cleared through the binder's RequestEventGeneration(false); Update then does nothing and
	 * stops reposting itself.
	 */
	private boolean eventGenerationEnabled = true;

	/**
	 * Ordered from fed to starving; IncrementFoodState moves one step toward Starving, and FeedPet
	 * sets only the first three.
	 */
	private enum FoodState
	{
		Stuffed, Full, NotHungry, Hungry, VeryHungry, Starving
	}

	/**
	 * Its name is also kept in states by SyncFoodState, which is how ContentServer queries and
	 * state.csv see it.
	 */
	private FoodState foodState = FoodState.NotHungry;

	/**
	 * Recomputed once a day in Tick from BMI; its name then replaces the previous weight name in
	 * states.
	 */
	private WeightState weightState = WeightState.UnderWeight;
	
	public enum UserGender
	{
		Unknown, Male, Female
	}

	/**
	 * Submission names that ParseSubmitions treats as commands rather than state names; only Feed,
	 * GenderMale, GenderFemale, +Happy and -Happy have a branch there, so the other names here are
	 * matched and then neither acted on nor stored.
	 */
	private final String[] ActionableSubmitions = {"Feed", "FeedBone", 
																								 "GenderMale", "GenderFemale",
																								 "UserIsGirl", "UserIsBoy",
																								 "CanCallUserMom", "CanCallUserDad", "CanCallUserSister",
																								 "UnderWeight", "Healthy",
																								 "OverWeight", "CanCallUserBrother",
																								 "+Happy", "-Happy"}; 
	/**
	 * List form of the array, filled in onCreate, so CheckSubmition can use contains.
	 */
	private List<String> ActionableSubmitionList;

	public enum WeightState
	{
		UnderWeight, OverWeight, Healthy
	}

	public enum NotificationClass
	{
		Speech, Thought
	}

	Random rndGen = new Random();
	/**
	 * Starts Unknown; set from a UserIsBoy or UserIsGirl state on load, or by a GenderMale or
	 * GenderFemale submission.
	 */
	UserGender userGender = UserGender.Unknown;

	/**
	 * Tick at which each category is next checked. With 270 ticks an hour the starting values are
	 * 135, 1080, 8100, 4320 and 6480; state.csv overrides them, and each Update method moves its
	 * own value forward once it fires.
	 */
	int deferFoodTick = (int) ((0.5) * ticksInAnHour);		// 30 mins
	int deferRelationshipTick = (int) ((4) * ticksInAnHour); // 4 hours
	int deferHygieneTick = (int) ((30) * ticksInAnHour);	 // 30 hours 
	int deferRandomTick = (int) ((16) * ticksInAnHour); // 16 hours
	int deferEducationTick = (int) ((24) * ticksInAnHour);
	
	/**
	 * Hours lived, kept as ticks / ticksInAnHour; 6480 ticks gives 24.0.
	 */
	float age = 0;

	// STATUS
	float health = 0;
	float hunger = 0;
	/**
	 * Kept in 0..100; loses 3.5 a day in Tick, and +Happy or -Happy submissions move it by 3 up to
	 * 8.
	 */
	float happiness = 10;
	/**
	 * Changed a little on every tick from the energy served; 58.5 kg over 1.8 m squared (3.24) is
	 * a BMI of about 18.06, just under the 18.5 healthy bound.
	 */
	float weight = (float) 58.5;				// weight in kg
	float bmi = (float) 18.05;

	float boredom = 0;
	float relationship = 0;
	float environment = 0;
	/**
	 * Evaluates to 135 * 100 / 270 = 50.0, a small reserve that the default energyMax of 800,
	 * served at 100 / 270 per tick, drains in 135 ticks (half an hour).
	 */
	float energy = ((deferFoodTick * 100) / ticksInAnHour);
	/**
	 * Reset to the post-meal energy by FeedPet; Tick serves one eighth of it per hour, so a full
	 * reserve lasts eight hours.
	 */
	float energyMax = 800;

	// STATUS HISTORY
	List<Float> healthHistory = new ArrayList<Float>();
	List<Float> hungerHistory = new ArrayList<Float>();
	List<Float> boredomHistory = new ArrayList<Float>();
	List<Float> loveHistory = new ArrayList<Float>();
	List<Float> environmentHistory = new ArrayList<Float>();
	/**
	 * One weight per in-game day, appended in Tick and saved as a comma-terminated WeightHistory
	 * line.
	 */
	List<Float> weightHistory = new ArrayList<Float>();

	// STATES
	List<String> states = new ArrayList<String>();

	// EVENTS
	List<Integer> historyContent = new ArrayList<Integer>();
	/**
	 * Events waiting for their time; UpdateEvents moves each into actionableEvents once its time
	 * is below ticks.
	 */
	List<Event> pendingEvents = new ArrayList<Event>();
	/**
	 * The list clients read through GetEvents; events keep the order in which they were added.
	 */
	List<Event> actionableEvents = new ArrayList<Event>();
	/**
	 * After UpdateFood replaces it this holds a single request; the expiry of its last entry
	 * drives the food state.
	 */
	List<Event> foodEvents = new ArrayList<Event>();
	/**
	 * One slot per category; a non-null slot stops the matching Update method from generating
	 * another until DisposeOfEvent clears it by serial number.
	 */
	Event relationshipEvent = null;
	Event hygieneEvent = null;
	Event randomEvent = null;
	Event educationEvent = null;

	/**
	 * Last serial number handed out; incremented before each new Event and saved, so serials keep
	 * rising across restarts.
	 */
	private int eventCount = 0;

	/**
	 * Registered clients; NotifyEventsChanged and SetUserGender call each one, and the service
	 * stops itself when the last one deregisters.
	 */
	List<PawsInterface> wpInterfaceList = new ArrayList<PawsInterface>();

	private VPEngineBinder vpEngineBinder = new VPEngineBinder();

	/**
	 * Posted through vpeHandler; each run calls Update, which reposts it.
	 */
	private final Runnable virtualPetLoop = new Runnable()
	{
		public void run()
		{
			Update();
		}
	};

	@Override
	public void onCreate()
	{
		// ContentServer is built before any loading because saved ids in state.csv and history.csv
		// are resolved to content objects through it.
		super.onCreate();
		Resources res = getResources();
		try
		{

			contentServer = new ContentServer(res);
		} catch (XmlPullParserException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		this.ActionableSubmitionList = new ArrayList<String>();
		for(String s : this.ActionableSubmitions)
		{
			this.ActionableSubmitionList.add(s);
		}
		
		
		// With testing false and loading true only LoadState runs; testing would also rewrite
		// state.csv right after reading it.
		boolean testing = false;
		boolean loading = true;
		boolean loadingHistory = true;
		

		// load state
		if (testing)
			try
			{
				LoadState();
				SaveState();
			} catch (IOException e)
			{
				e.printStackTrace();
			} else if (loading)
			try
			{
				LoadState();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		
		if(loadingHistory)
		{
			try
			{
				LoadHistory();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// state must be loaded before welcome check
		CheckWelcomed();

		// start loop
		Update();
	}

	/**
	 * Guarded by a local flag that is false, so the body does not run; when enabled it puts an
	 * event with serial -666 and content id 9004 at the front of actionableEvents.
	 */
	private void InjectDebugEvent()
	{
		boolean debuging = false;

		if (debuging)
		{
			int debugContentObjectId = 9004;
			EventType tmpDebubEventType = EventType.Random;
			Event tmpEvent = new Event(-666);
			tmpEvent.SetContentObject(contentServer.LoadContentObjectById(debugContentObjectId));

			tmpEvent.SetType(tmpDebubEventType);
			tmpEvent.SetTime((int) this.ticks);
			actionableEvents.add(0, tmpEvent);
		}

	}

	/**
	 * Reads history.csv line by line, stopping at end of file or at the first line
	 * ParseHistoryFileLine rejects; lines other than H= lists, such as the PawsVersion header and
	 * T= lines, are accepted and ignored. A missing file leaves historyContent empty.
	 */
	private void LoadHistory() throws IOException
	{
		File historyfile = getApplicationContext().getFileStreamPath("history.csv");

		if (historyfile.exists())
		{
			FileInputStream inHistoryFile = null;
			try
			{
				inHistoryFile = openFileInput("history.csv");
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}

			InputStreamReader in = new InputStreamReader(inHistoryFile);
			BufferedReader br = new BufferedReader(in);

			String sLine;
			boolean result;
			int linesRead = 0;

			for (;;)
			{
				linesRead++;
				sLine = br.readLine();

				if (sLine == null) break;

				result = ParseHistoryFileLine(sLine);

				if (!result) break;

			}
			br.close();
		}

	}

	/**
	 * Looks for content id 2001 in the disposed history, in each actionable event's current object
	 * or content history, and in each pending event's current object. Only when it appears nowhere
	 * does it append a Relationship event with that content, its time left at 0, and put the
	 * current food state name into states.
	 */
	private void CheckWelcomed()
	{
		boolean welcomed = false;

		for (Integer integer : historyContent)
		{
			if (integer == 2001) welcomed = true;
		}

		for (Event tmpEvent : actionableEvents)
		{
			if (tmpEvent.GetContentObject() != null)
			{
				if (tmpEvent.GetContentObject().GetId() == 2001)
					welcomed = true;
				else
				{

					if (tmpEvent.contentHistory.size() > 0)
						for (ContentObject co : tmpEvent.contentHistory)
						{
							if (co.GetId() == 2001) welcomed = true;
						}

				}
			}
		}

		for (Event tmpEvent : pendingEvents)
		{
			if (tmpEvent.GetContentObject() != null)
			{
				if (tmpEvent.GetContentObject().GetId() == 2001) welcomed = true;
			}
		}

		if (!welcomed)
		{
			eventCount++;
			Event tmpWelcomeEvent = new Event(eventCount);
			tmpWelcomeEvent.SetContentObject(contentServer.LoadContentObjectById(2001));
			tmpWelcomeEvent.SetType(EventType.Relationship);
			actionableEvents.add(tmpWelcomeEvent);
			states.add(foodState.toString());
		}
	}

	/**
	 * START_STICKY asks Android to recreate the service after the system kills it; the intent is
	 * not read.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Every client gets the same binder, whose methods act directly on this engine's fields.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return vpEngineBinder;
	}

	/**
	 * Parses state.csv line by line; the first line ParseStateFileLine rejects ends the load,
	 * keeping the fields read so far and leaving the rest at their defaults. A missing file leaves
	 * every default.
	 */
	private void LoadState() throws IOException
	{
		File file = getApplicationContext().getFileStreamPath("state.csv");

		if (file.exists())
		{
			FileInputStream inFile = null;
			inFile = openFileInput("state.csv");

			InputStreamReader in = new InputStreamReader(inFile);
			BufferedReader br = new BufferedReader(in);

			String sLine;
			boolean result;
			int linesRead = 0;

			for (;;)
			{
				linesRead++;
				sLine = br.readLine();

				if (sLine == null) break;

				result = ParseStateFileLine(sLine);

				if (!result) break;

			}
			br.close();
		}
	}

	/**
	 * Strips a leading [serial] prefix, then reads an H= list into historyContent. Each id must be
	 * followed by a comma, as HistoryEventToStrings writes it, because the loop cuts at the next
	 * comma: "[12]H=2001,2005," adds 2001, then 2005, and stops when nothing follows the last
	 * comma. Returns false only for a [ without ], which ends LoadHistory.
	 */
	private boolean ParseHistoryFileLine(String pLine)
	{
		boolean result = true;

		if (pLine.startsWith("["))
		{

			if (pLine.contains("]"))
			{
				pLine = pLine.substring(pLine.indexOf(']') + 1);
			} else
				return false;
		}

		if (pLine.startsWith("H="))
		{

			String delimiter = ",";
			String tmpLine = pLine.substring(2);
			int delimiterIndex = tmpLine.indexOf(delimiter);
			int tmpHistoryValue;

			for (;;)
			{
				delimiterIndex = tmpLine.indexOf(delimiter);
				tmpHistoryValue = Integer.parseInt(tmpLine.substring(0, delimiterIndex));
				historyContent.add(tmpHistoryValue);

				if (tmpLine.length() <= delimiterIndex + 1) break;

				tmpLine = tmpLine.substring(delimiterIndex + 1);
			}

		}
		return result;
	}

	/**
	 * Each prefix is tested on its own and sets one field, so lines may come in any order except
	 * ActionableEvent ones. Returns false only for a saved version above 1.0 or an ActionableEvent
	 * line without ], and both end LoadState. FoodState= and WeightHistoryCount= lines have no
	 * branch here.
	 */
	private boolean ParseStateFileLine(String pLine)
	{
		boolean result = true;

		if (pLine.startsWith("PawsVersion="))
		{
			// stop loading if the state file was made by a newer version

			float tmpVersion = Float.parseFloat(pLine.substring("PawsVersion=".length()));
			// The message is shown and false ends the load, so nothing after this in the file is
			// read.
			if (tmpVersion > (float) 1.0)
			{
				Toast.makeText(this, "Found saved pet created with a newer version of paws. Saved pets can only be loaded if created by the same or older versions of paws.",
						Toast.LENGTH_LONG).show();
				return false;
			}
		} else if (pLine.startsWith("PawsSchema="))
		{
			float tmpSchema = Float.parseFloat(pLine.substring("PawsSchema=".length()));
		}

		if (pLine.startsWith("Ticks="))
		{
			// Ticks=6480 restores the count and gives age 24.0; returning at once is fine because
			// no other prefix starts with Ticks=.
			ticks = Integer.parseInt(pLine.substring("Ticks=".length()));
			age = (float) ticks / ticksInAnHour;
			return true;
		}

		if (pLine.startsWith("EventCount="))
		{
			eventCount = Integer.parseInt(pLine.substring("EventCount=".length()));
		}

		// Goes through AddState, so saved food, weight and gender names also reset foodState,
		// weightState and userGender.
		if (pLine.startsWith("State="))
		{
			AddState(pLine.substring("State=".length()));
		}

		if (pLine.startsWith("Weight="))
		{
			weight = Float.parseFloat(pLine.substring("Weight=".length()));
		}

		if (pLine.startsWith("Happiness="))
		{
			happiness = Float.parseFloat(pLine.substring("Happiness=".length()));
		}

		if (pLine.startsWith("DeferFood="))
		{
			deferFoodTick = Integer.parseInt(pLine.substring("DeferFood=".length()));
		}

		if (pLine.startsWith("DeferRelationship="))
		{
			deferRelationshipTick = Integer.parseInt(pLine.substring("DeferRelationship=".length()));
		}

		if (pLine.startsWith("DeferHygiene="))
		{
			deferHygieneTick = Integer.parseInt(pLine.substring("DeferHygiene=".length()));
		}

		if (pLine.startsWith("DeferRandom="))
		{
			deferRandomTick = Integer.parseInt(pLine.substring("DeferRandom=".length()));
		}
		
		if (pLine.startsWith("DeferEducation="))
		{
			deferEducationTick  = Integer.parseInt(pLine.substring("DeferEducation=".length()));
		}
		
		if (pLine.startsWith("Energy="))
		{
			energy = Float.parseFloat(pLine.substring("Energy=".length()));
		}
		if (pLine.startsWith("EnergyMax="))
		{
			energyMax = Float.parseFloat(pLine.substring("EnergyMax=".length()));
		}
		// Lines for event n must follow all lines for event n-1: a missing slot is filled by a
		// single Event(-1) placeholder, so ActionableEvent[0]~SerialNumber=7 on an empty list adds
		// slot 0 and then sets its serial to 7. The text after the first ~ is passed on, so
		// ContentObject~Id=... keeps its own ~.
		if (pLine.startsWith("ActionableEvent["))
		{
			int currentListIndex = -1;

			int indexOfCloseBracket = pLine.indexOf("]");
			if (indexOfCloseBracket == -1)
			{
				return false;
			}

			currentListIndex = Integer.parseInt(pLine.substring("ActionableEvent[".length(), indexOfCloseBracket));

			if (actionableEvents.size() < currentListIndex + 1) actionableEvents.add(new Event(-1));

			ParseEventLine("Actionable", currentListIndex, pLine.substring(pLine.indexOf("~") + 1));

		}

		// Same comma-terminated format as H= lists: "58.5,58.6," adds two weights.
		if (pLine.startsWith("WeightHistory="))
		{
			String delimiter = ",";
			String tmpLine = pLine.substring("WeightHistory=".length());
			int delimiterIndex = tmpLine.indexOf(delimiter);
			float tmpWeightValue;

			for (;;)
			{
				delimiterIndex = tmpLine.indexOf(delimiter);
				tmpWeightValue = Float.parseFloat(tmpLine.substring(0, delimiterIndex));
				weightHistory.add(tmpWeightValue);

				if (tmpLine.length() <= delimiterIndex + 1) break;

				tmpLine = tmpLine.substring(delimiterIndex + 1);
			}

		}
		return result;
	}

	/**
	 * Applies one field line to the event at pListIndex. An EventType line also records the event
	 * in foodEvents or in the hygiene, relationship or random slot, so loaded events keep blocking
	 * new ones as live ones do; Education and None types are recorded nowhere else, and an unknown
	 * name leaves the type null.
	 */
	private void ParseEventLine(String pListIdentifier, int pListIndex, String pLine)
	{

		Event loadingEvent = GetEventForLoading(pListIdentifier, pListIndex);

		String delimiter = "";
		String tmpLine = "";
		int delimiterIndex = 0;
		int iSerial = 0;

		if (pLine.startsWith("SerialNumber="))
		{
			iSerial = Integer.parseInt(pLine.substring("SerialNumber=".length()));
			loadingEvent.LoadSerial(iSerial);
		}

		if (pLine.startsWith("EventType="))
		{
			loadingEvent.LoadEventType(ParseEventType(pLine.substring("EventType=".length())));

			if (loadingEvent.GetType() != null)
			{
				EventType tmpType = loadingEvent.GetType();
				if (tmpType == EventType.Food)
				{
					foodEvents.add(loadingEvent);
				} else if (tmpType == EventType.Hygiene)
				{
					hygieneEvent = loadingEvent;
				} else if (tmpType == EventType.Relationship)
				{
					relationshipEvent = loadingEvent;
				} else if (tmpType == EventType.Random)
				{
					randomEvent = loadingEvent;
				}

			}

		}

		// The loaded flag holds only until GetIsExpired is next called, which recomputes it from
		// ticks.
		if (pLine.startsWith("IsExpired="))
		{
			loadingEvent.LoadExpired(Boolean.parseBoolean(pLine.substring("IsExpired=".length())));

		}

		if (pLine.startsWith("ContentObject~"))
		{
			ParseContentObjectLine(loadingEvent, pLine.substring("ContentObject~".length()));

		}

		if (pLine.startsWith("Time="))
		{
			loadingEvent.SetTime(Integer.parseInt(pLine.substring("Time=".length())));
		}

		if (pLine.startsWith("TerminatedTime="))
		{
			loadingEvent.terminatedTime = Integer.parseInt(pLine.substring("TerminatedTime=".length()));
		}

		// The lower-case contentHistoryCount line that EventToStrings also writes does not match
		// this case-sensitive prefix and is ignored. Each id is resolved again through
		// contentServer.
		if (pLine.startsWith("ContentHistory="))
		{
			delimiter = ",";
			tmpLine = pLine.substring("ContentHistory=".length());
			delimiterIndex = tmpLine.indexOf(delimiter);
			int tmpId;

			for (;;)
			{
				delimiterIndex = tmpLine.indexOf(delimiter);
				tmpId = Integer.parseInt(tmpLine.substring(0, delimiterIndex));
				loadingEvent.contentHistory.add(contentServer.LoadContentObjectById(tmpId));

				if (tmpLine.length() <= delimiterIndex + 1) break;

				tmpLine = tmpLine.substring(delimiterIndex + 1);
			}
		}
	}

	/**
	 * Children= and Time= lines assume an Id= line for the same event came first, since the
	 * children are stored on the content object that line set. Children= rebuilds the finalised
	 * child list from comma-terminated ids and sets the finalised flag that
	 * FinaliseContentObjectChildren checks. Time= sets the event's time, not the object's.
	 */
	private void ParseContentObjectLine(Event pEvent, String pLine)
	{
		if (pLine.startsWith("Id="))
		{
			Integer.parseInt(pLine.substring("Id=".length()));

			pEvent.SetContentObject(contentServer.LoadContentObjectById(Integer.parseInt(pLine.substring("Id=".length()))));
		}

		if (pLine.startsWith("Children="))
		{
			// populate finalised children from ids
			String delimiter = ",";
			String tmpLine = pLine.substring("Children=".length());
			int delimiterIndex = tmpLine.indexOf(delimiter);
			int tmpId;
			List<ContentObject> tmpChildList = new ArrayList<ContentObject>();

			for (;;)
			{
				delimiterIndex = tmpLine.indexOf(delimiter);
				tmpId = Integer.parseInt(tmpLine.substring(0, delimiterIndex));
				tmpChildList.add(contentServer.LoadContentObjectById(tmpId));

				if (tmpLine.length() <= delimiterIndex + 1) break;

				tmpLine = tmpLine.substring(delimiterIndex + 1);
			}

			pEvent.GetContentObject().SetFinalizedChildren(tmpChildList);

			pEvent.GetContentObject().SetChildrenFinalised(true);
		}

		if (pLine.startsWith("Time="))
		{
			pEvent.SetTime(Integer.parseInt(pLine.substring("Time=".length())));
		}
	}

	/**
	 * Only the Actionable list is supported; the index must already exist, which the placeholder
	 * step in ParseStateFileLine provides.
	 */
	private Event GetEventForLoading(String pListIdentifier, int pListIndex)
	{
		if (pListIdentifier.equals("Actionable")) return actionableEvents.get(pListIndex);

		return null;
	}

	/**
	 * Collects the content ids still in play. For actionable events it takes the whole content
	 * history, and the current object only when that history is empty, because
	 * SubmitInteractionToEvent appends each chosen object to history. For pending events the
	 * current id is added unless it is already anywhere in the list. Ids can repeat, and
	 * actionable ids come before pending ones.
	 */
	private List<Integer> GetActiveContentObjectIds()
	{
		List<Integer> tmpIds = new ArrayList<Integer>();

		// search throught actionable events
		for (Event tmpEvent : actionableEvents)
		{
			// search only actionable events
			if (tmpEvent != null)
			{

				// if based on history
				if (tmpEvent.contentHistory != null)
				{
					for (ContentObject c : tmpEvent.contentHistory)
						tmpIds.add(c.GetId());
				}

				// this should always be true but just in case
				if ((tmpEvent.GetContentObject() != null))
				{
					// even if event is based on history
					// it should have been updated
					// should never fail here
					if (tmpEvent.contentHistory.size() == 0) tmpIds.add(tmpEvent.GetContentObject().GetId());
				}
			}
		}

		// search through pending events
		for (Event tmpEvent : pendingEvents)
		{
			if (tmpEvent != null)
			{
				if (tmpEvent.contentHistory != null)
				{
					for (ContentObject c : tmpEvent.contentHistory)
						tmpIds.add(c.GetId());
				}

				// this should always be true but just in case
				if ((tmpEvent.GetContentObject() != null))
				{
					// if in contentHistory, already will have been added
					if (!tmpIds.contains(tmpEvent.GetContentObject().GetId())) tmpIds.add(tmpEvent.GetContentObject().GetId());
				}
			}
		}
		return tmpIds;
	}

	/**
	 * Returns a new list: all disposed history ids, then the active ids cut off at the last
	 * occurrence of currentCOID, which is itself removed. With historyContent [2001] and active
	 * ids [3001, 3005, 3009, 3005], currentCOID 3005 gives [2001, 3001, 3005, 3009]. An id that is
	 * absent, such as the 0 GenRootEvent passes when no active id is 0, keeps every active id.
	 */
	private List<Integer> GetCurrentInclusiveHistory(int currentCOID)
	{
		List<Integer> tmpHist = new ArrayList<Integer>();
		// restructure history to allow for exclusions

		for (Integer i : historyContent)
		{
			tmpHist.add(i);
		}

		// get active content list
		List<Integer> activeHistory = GetActiveContentObjectIds();

		// remove all history duplications
		// by deleting backwards from the end of
		// the list to where the first elemnet is added
		// last occurence of current content should indicate end of history
		if (activeHistory.contains(currentCOID))
		{
			int tmpIndex = activeHistory.lastIndexOf(currentCOID);

			while (activeHistory.size() > tmpIndex)
				activeHistory.remove(tmpIndex);
		}

		for (int i = 0; i < activeHistory.size(); i++)
		{
			tmpHist.add(activeHistory.get(i));
		}

		return tmpHist;
	}

	/**
	 * Maps a saved name back to its constant; six of the nine EventType names are recognised, and
	 * Entertainment, Health, Environment or any other text gives null.
	 */
	private EventType ParseEventType(String pType)
	{
		if (pType.equals(EventType.None.toString())) return EventType.None;
		if (pType.equals(EventType.Food.toString())) return EventType.Food;
		if (pType.equals(EventType.Relationship.toString())) return EventType.Relationship;
		if (pType.equals(EventType.Hygiene.toString())) return EventType.Hygiene;
		if (pType.equals(EventType.Random.toString())) return EventType.Random;
		if (pType.equals(EventType.Education.toString())) return EventType.Education;

		return null;
	}

	/**
	 * Records pState in states once and, when it names a food state, a weight state, UserIsBoy or
	 * UserIsGirl, also sets foodState, weightState or userGender. Other names are only recorded.
	 */
	private void AddState(String pState)
	{
		if (pState.equals("Stuffed")) foodState = FoodState.Stuffed;
		;
		if (pState.equals("Full")) foodState = FoodState.Full;
		;
		if (pState.equals("NotHungry")) foodState = FoodState.NotHungry;
		;
		if (pState.equals("NotHungry")) foodState = FoodState.NotHungry;
		;
		if (pState.equals("Hungry")) foodState = FoodState.Hungry;
		;
		if (pState.equals("VeryHungry")) foodState = FoodState.VeryHungry;
		;
		if (pState.equals("Starving")) foodState = FoodState.Starving;
		;

		if (pState.equals("OverWeight")) weightState = WeightState.OverWeight;
		;
		if (pState.equals("Healthy")) weightState = WeightState.Healthy;
		;
		if (pState.equals("UnderWeight")) weightState = WeightState.UnderWeight;
		;

		if (pState.equals("UserIsBoy")) userGender = UserGender.Male;

		if (pState.equals("UserIsGirl")) userGender = UserGender.Female;

		if (!states.contains(pState)) states.add(pState);
	}

	/**
	 * Rewrites state.csv from scratch in MODE_PRIVATE, one key=value line each, in the format
	 * ParseStateFileLine reads: version and schema, counters, State lines, defer ticks, weight,
	 * happiness, weight history, then the saved actionable events. If the file cannot be opened it
	 * returns without saving.
	 */
	private void SaveState() throws IOException
	{
		FileOutputStream outFile = null;
		try
		{
			outFile = openFileOutput("state.csv", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			return;
		}

		String version = "PawsVersion=" + Paws.VERSION_STRING + '\n';

		outFile.write(version.getBytes());

		String schema = "PawsSchema=" + String.valueOf(stateSchema) + '\n';

		outFile.write(schema.getBytes());

		String sTicks = "Ticks=" + String.valueOf(ticks) + '\n';

		outFile.write(sTicks.getBytes());
		
		String sEnergy = "Energy=" + String.valueOf(energy) + '\n';
		outFile.write(sEnergy.getBytes());
		
		String sEnergyMax = "EnergyMax=" + String.valueOf(energyMax) + '\n';
		outFile.write(sEnergyMax.getBytes());

		String sEventCount = "EventCount=" + String.valueOf(eventCount) + '\n';

		outFile.write(sEventCount.getBytes());

		String sFoodState = "FoodState=" + foodState.toString() + '\n';

		outFile.write(sFoodState.getBytes());

		for (int i = 0; i < states.size(); i++)
		{
			String sState = "State=" + states.get(i) + '\n';

			outFile.write(sState.getBytes());

		}

		String sDeferFood = "DeferFood=" + String.valueOf(deferFoodTick) + '\n';
		outFile.write(sDeferFood.getBytes());

		String sDeferRelationship = "DeferRelationship=" + String.valueOf(deferRelationshipTick) + '\n';
		outFile.write(sDeferRelationship.getBytes());

		String sDeferHygiene = "DeferHygiene=" + String.valueOf(deferHygieneTick) + '\n';
		outFile.write(sDeferHygiene.getBytes());

		String sDeferRandom = "DeferRandom=" + String.valueOf(deferRandomTick) + '\n';
		outFile.write(sDeferRandom.getBytes());
		
		String sDeferEducation = "DeferEducation=" + String.valueOf(deferEducationTick) + '\n';
		outFile.write(sDeferEducation.getBytes());

		String sWeight = "Weight=" + String.valueOf(weight) + '\n';
		outFile.write(sWeight.getBytes());

		String sHappiness = "Happiness=" + String.valueOf(happiness) + '\n';
		outFile.write(sHappiness.getBytes());

		String sWeightHistoryCount = "WeightHistoryCount=" + String.valueOf(weightHistory.size()) + '\n';
		outFile.write(sWeightHistoryCount.getBytes());

		// An empty history writes no WeightHistory line, since the parser needs at least one
		// comma-terminated value.
		if (weightHistory.size() > 0)
		{
			String tmpWeightLine = "WeightHistory=";
			for (int i = 0; i < weightHistory.size(); i++)
			{
				tmpWeightLine += String.valueOf(weightHistory.get(i)) + ',';
			}

			tmpWeightLine += '\n';

			outFile.write(tmpWeightLine.getBytes());
		}

		int tmpSavedCount = 0;
		for (int i = 0; i < actionableEvents.size(); i++)
		{
			// Uncommitted roots, for which EventToStrings would return null, are left out; the
			// saved events are numbered without gaps, as the loader needs.
			if (actionableEvents.get(i).isRoot && !actionableEvents.get(i).commitedRoot) continue;

			// The first line EventToStrings gives is SerialNumber, so on load the slot is created
			// with the right serial before the other fields arrive.
			List<String> tmpEventStringList = EventToStrings("ActionableEvent[" + String.valueOf(tmpSavedCount++) + "]~", actionableEvents.get(i));

			for (String push : tmpEventStringList)
			{
				push += ('\n');
				outFile.write(push.getBytes());
			}
		}

		outFile.close();

	}

	/**
	 * Builds the two history.csv lines for a disposed event, "[serial]H=" with its content-history
	 * ids and current id, each followed by a comma, and "[serial]T=" with terminatedTime, and
	 * appends those ids to historyContent so the running session avoids them too. Serial 12, empty
	 * history, current id 2002 and terminatedTime 0 give "[12]H=2002," and "[12]T=0".
	 */
	private List<String> HistoryEventToStrings(Event pEvent)
	{
		List<String> returnStrings = new ArrayList<String>();
		String prefix = "[" + String.valueOf(pEvent.GetSerialNumber()) + "]";
		String tmpEventType = "";

		String sHistory = "H=";
		historyContent.add(pEvent.GetContentObject().GetId());
		if (pEvent.contentHistory.size() > 0)
		{
			for (int i = 0; i < pEvent.contentHistory.size(); i++)
			{
				sHistory += String.valueOf(pEvent.contentHistory.get(i).GetId()) + ',';
				historyContent.add(pEvent.contentHistory.get(i).GetId());
			}
		}

		returnStrings.add(prefix + sHistory + String.valueOf(pEvent.GetContentObject().GetId()) + ',');
		historyContent.add(pEvent.GetContentObject().GetId());

		returnStrings.add(prefix + "T=" + String.valueOf(pEvent.terminatedTime));

		return returnStrings;
	}

	/**
	 * Only prefixes starting with HistoryEvent skip the serial, type and expiry lines; SaveState
	 * passes ActionableEvent prefixes, so all are written, for example
	 * "ActionableEvent[0]~EventType=Food". A null type is saved as None, calling
	 * GetIsExpired(ticks) also refreshes the event's expiry flag, and the content object must be
	 * non-null because its ToStrings lines are appended.
	 */
	private List<String> EventToStrings(String prefix, Event pEvent)
	{

		// uncommitted root events return null
		if (pEvent.isRoot && !pEvent.commitedRoot)
			return null;
		else
		{

			List<String> returnStrings = new ArrayList<String>();
			String tmpSerial = "";

			if (!prefix.startsWith("HistoryEvent"))
			{
				tmpSerial = String.valueOf(pEvent.GetSerialNumber());
				returnStrings.add(prefix + "SerialNumber=" + tmpSerial);
			}

			if (!prefix.startsWith("HistoryEvent"))
			{
				String tmpEventType = "";
				if (pEvent.GetType() != null)
					tmpEventType = pEvent.GetType().toString();
				else
					tmpEventType = EventType.None.toString();

				returnStrings.add(prefix + "EventType=" + tmpEventType);
			}

			if (!prefix.startsWith("HistoryEvent"))
			{
				String tmpIsExpired = String.valueOf(pEvent.GetIsExpired(ticks));
				returnStrings.add(prefix + "IsExpired=" + tmpIsExpired);
			}

			List<String> contentObjectAsStrings = pEvent.GetContentObject().ToStrings("ContentObject~", false);

			for (String coString : contentObjectAsStrings)
			{
				returnStrings.add(prefix + coString);
			}

			String sContentHistoryCount = prefix + "contentHistoryCount=" + String.valueOf(pEvent.contentHistory.size());

			returnStrings.add(sContentHistoryCount);

			if (pEvent.contentHistory.size() > 0)
			{
				String sHistory = "ContentHistory=";

				for (int i = 0; i < pEvent.contentHistory.size(); i++)
				{
					sHistory += String.valueOf(pEvent.contentHistory.get(i).GetId()) + ',';
				}
				returnStrings.add(prefix + sHistory);
			}

			returnStrings.add(prefix + "Time=" + String.valueOf(pEvent.time));
			return returnStrings;
		}
	}

	/**
	 * Appends the event's lines to history.csv, creating the file with a PawsVersion header when
	 * it is absent; ParseHistoryFileLine ignores that header. Because HistoryEventToStrings runs
	 * only after the file opens, historyContent grows together with the file, and an open failure
	 * leaves both unchanged.
	 */
	public void DumpHistoryEventToFile(Event pHistoryEvent) throws IOException
	{
		FileOutputStream outFile = null;
		// if file exists append, else create it private to this app
		if (getApplicationContext().getFileStreamPath("history.csv").exists())
		{
			try
			{
				outFile = openFileOutput("history.csv", Context.MODE_PRIVATE
						| Context.MODE_APPEND);
			} catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
				return;
			}
		} else
		{
			try
			{
				outFile = openFileOutput("history.csv", Context.MODE_PRIVATE);
				String version = "PawsVersion=" + Paws.VERSION_STRING + '\n';

				outFile.write(version.getBytes());
			} catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
				return;
			}
		}

		List<String> historyEventAsStrings = HistoryEventToStrings(pHistoryEvent);

		for (String line : historyEventAsStrings)
		{
			outFile.write((line + '\n').getBytes());
		}

		outFile.close();
	}

	/**
	 * Takes a fresh serial and asks ContentServer for a root object given states and the full
	 * inclusive history. Its children are marked finalised at once, so
	 * FinaliseContentObjectChildren leaves them alone. The event is returned without being added
	 * to actionableEvents; while uncommitted, SaveState skips it and RequestEventGeneration(true)
	 * drops it from the actionable list.
	 */
	private Event GenRootEvent()
	{
		eventCount++;
		Event tmpEvent = new Event(eventCount);
		tmpEvent.SetContentObject(contentServer.GetNewRootContentObject(states, GetCurrentInclusiveHistory(0)));
		tmpEvent.SetChildrenFinalised(true);
		tmpEvent.SetNotificationClass(NotificationClass.Speech);
		tmpEvent.isRoot = true;

		return tmpEvent;

	}

	/**
	 * Tells every registered client, then saves, so each new event is written to state.csv as soon
	 * as clients hear of it; a save failure is only printed.
	 */
	private void NotifyEventsChanged()
	{
		for (PawsInterface subjectInterface : wpInterfaceList)
		{
			subjectInterface.NotifyEventsChanged();
		}
		try
		{
			SaveState();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	private void SetEventGeneration(boolean pGen)
	{
		this.eventGenerationEnabled = pGen;
	}
	
	/**
	 * Only Male or Female reach here, from GenderMale or GenderFemale submissions.
	 */
	private void SetUserGender(UserGender pGender)
	{
		this.userGender = pGender;
		// kept as the state name that AddState reads back from state.csv
		AddState(pGender == UserGender.Male ? "UserIsBoy" : "UserIsGirl");
		for (PawsInterface pInterface : wpInterfaceList)
		{
			pInterface.NotifyGenderSet(userGender);
		}
	}
	/**
	 * Submissions must be non-empty, because charAt(0) is read. Actionable names act and are not
	 * stored. A leading '+' is stripped and the name is stored once; "-X" removes X.
	 */
	private void ParseSubmitions(List<String> pSubs)
	{
	
		boolean isActionableSubmition;
		// For ["Feed", "+Sleepy", "-Sleepy"] the pet is fed, Sleepy is added to states, then every
		// copy of Sleepy is removed again.
		for (String tmpSubmition : pSubs)
		{
			isActionableSubmition = this.CheckSubmition(tmpSubmition);
			if( isActionableSubmition)
			{
				if (tmpSubmition.equals("Feed"))
				{
					this.FeedPet();
				}
				
				if(tmpSubmition.equals("GenderMale")) SetUserGender(UserGender.Male);
				if(tmpSubmition.equals("GenderFemale")) SetUserGender(UserGender.Female);
				
				if(tmpSubmition.equals("+Happy"))
				{
					// A random amount in [3, 8): at 97, a gain of 5 would give 102, which is
					// clamped to 100.
					this.happiness += (rndGen.nextFloat() * 5) + 3;
					if(this.happiness > 100)this.happiness = 100;
				}
				
				if(tmpSubmition.equals("-Happy"))
				{
					this.happiness -= (rndGen.nextFloat() * 5) + 3;
					if(this.happiness < 0)this.happiness = 0;
				}
				
			}
			else if(tmpSubmition.charAt(0) == '-')
			{
				while(this.states.contains(tmpSubmition.substring(1)))this.states.remove(tmpSubmition.substring(1));
			}
			else
			{
				if(tmpSubmition.charAt(0) == '+')
					tmpSubmition = tmpSubmition.substring(1);
				if(!this.states.contains(tmpSubmition))this.states.add(tmpSubmition);
			}
		}
	}



	/**
	 * Adds 1350 to 1450 energy and makes the new total the reserve that Tick rations at one eighth
	 * per hour. Totals above 2800 mean Stuffed, above 1600 Full, otherwise NotHungry; from 50
	 * energy a meal of 1400 gives 1450 and NotHungry. The next food check lands 8 to 16 hours
	 * ahead for NotHungry, 16 to 22 for Full or 18 to 26 for Stuffed, where the window's bounds
	 * are reversed and the random span is negative.
	 */
	private void FeedPet()
	{
		// actual feeding
		
		float energyFed = (1400 + (rndGen.nextInt(101) - 50));
		this.energy += energyFed;
		this.energyMax = this.energy;
		// change state if appropriate
		
		if(this.energy > (2800))
		{
			this.foodState = FoodState.Stuffed;
		}
		else if(this.energy > (1600)) 
		{
			this.foodState = FoodState.Full;
		}
		else this.foodState = FoodState.NotHungry;
		
		this.SyncFoodState();
		
		int tmpFoodEventWindow[] = new int[2];
		switch(this.foodState)
		{
			case Stuffed:
	    	tmpFoodEventWindow[0] = (24+2);
	    	tmpFoodEventWindow[1] = (24-6);
		  	break;
			case Full:
				tmpFoodEventWindow[0] = (12+10);
	    	tmpFoodEventWindow[1] = (24-8);
				break;
			case NotHungry:
				tmpFoodEventWindow[0] = (0+8);	
	    	tmpFoodEventWindow[1] = (12+4);
	    	break;
			case Hungry:
				break;
			case VeryHungry:
				break;
			case Starving:
				break;
		}
		
		
		float targetTime = (rndGen.nextFloat() * (tmpFoodEventWindow[1] - tmpFoodEventWindow[0])) + tmpFoodEventWindow[0]; 
		// 270 ticks per hour times targetTime: 10.0 hours lands 2700 ticks after now.
		int targetTick = (int) (this.ticks + (int)(millisInAnHour / tickInterval * (float) 1) * targetTime);

		
		
		// Only the next food check moves; foodEvents keeps its last request, whose expiry
		// UpdateFood tests when this tick arrives.
		this.deferFoodTick = targetTick; 
	}


	private boolean CheckSubmition(String pSub)
	{
		if(ActionableSubmitionList.contains(pSub))return true;
		else return false;
	}

	/**
	 * Advances the event with serial pEventSerialNumber to the content the user picked. The
	 * current object is pushed to contentHistory unless already last, then the pick replaces it
	 * and is pushed too. Only a pick in a HumanPrompt or HumanResponse context goes further: its
	 * submissions apply, its children are finalised, and if any child is a pet prompt or response
	 * one child is drawn at random as the reply. The event is terminated when the pick has no
	 * children or the reply leads nowhere. State is saved either way; an unknown serial returns
	 * null.
	 */
	private Event SubmitInteractionToEvent(int pEventSerialNumber, int pContentObjectId)
	{
		Event tmpEvent = GetEventBySerialNumber(pEventSerialNumber);

		if (tmpEvent != null)
		{

			boolean present = false;

			// if no history present always add actionable state
			// unless first interaction and already in history
			if (tmpEvent.contentHistory.size() > 0)
			{
				// A pet reply chosen in the previous call was made current but not pushed to
				// contentHistory; this check pushes it now without doubling an object that is
				// already last.
				if (tmpEvent.contentHistory.get(tmpEvent.contentHistory.size() - 1).GetId() == tmpEvent.GetContentObject().GetId()) present = true;
			}

			if (!present) tmpEvent.contentHistory.add(tmpEvent.GetContentObject());

			// update actionable to new state
			tmpEvent.SetContentObject(contentServer.LoadContentObjectById(pContentObjectId));

			// add new state as history
			tmpEvent.contentHistory.add(tmpEvent.GetContentObject());

			// test for end state
			if(tmpEvent.contentObject.GetContext() == ContentContext.HumanPrompt ||
					tmpEvent.contentObject.GetContext() == ContentContext.HumanResponse)
			{
				List<String> submitions = tmpEvent.GetContentObject().GetSubmitions();
				this.ParseSubmitions(submitions);
				tmpEvent = this.FinaliseContentObjectChildren(tmpEvent);
				if (tmpEvent.GetContentObject().GetChildContentObjects().size() != 0)
				{
					boolean isPetPrompt = false;
					List<ContentObject> tmpList = tmpEvent.GetContentObject().GetChildContentObjects();

					for (int i = 0; i < tmpList.size(); i++)
					{
						if ((tmpList.get(i).GetContext() == ContentContext.PetPrompt) || (tmpList.get(i).GetContext() == ContentContext.PetResponse))
						{
							isPetPrompt = true;
						}
					}

					if (isPetPrompt)
					{

						// any interaction commits a root event
						
						if (tmpEvent.isRoot)
						{
							tmpEvent.commitedRoot = true;
						}

						// groundhog day test to prevent repeating loops:
						// try to find Id of the event prior to the loop start
						int groundhogDayEvent = tmpEvent.GetContentObject().GetId();

						// Combines disposed history and active ids. If the current id also
						// occurred before its latest occurrence, the id that followed the earlier
						// occurrence is what came next last time, and it is avoided. With [2001,
						// 4001, 4010, 4002, 4001] and current 4001, truncation leaves [2001, 4001,
						// 4010, 4002], the earlier 4001 sits at index 1, and 4010 is avoided.
						List<Integer> groundhogableHistory = new ArrayList<Integer>();
						
						for (Integer i : historyContent)
						{
							groundhogableHistory.add(i);
						}

						List<Integer> activeHistory = GetActiveContentObjectIds();

						for (int i = 0; i < activeHistory.size(); i++)
						{
							groundhogableHistory.add(activeHistory.get(i));
						}
						int tmpIndex = -1;

						// if current is in history remove duplicates and all
						// remove all history duplications
						// by deleting backwards from the end of
						// the list to where the first elemnet is added
						// last occurence of current content should indicate
						// end of history
						if (groundhogableHistory.contains(groundhogDayEvent))
						{
							int tmpGroundhogDayIndex = groundhogableHistory.lastIndexOf(groundhogDayEvent);

							while (groundhogableHistory.size() > (tmpGroundhogDayIndex))
								groundhogableHistory.remove(tmpGroundhogDayIndex);

							if (groundhogableHistory.contains(groundhogDayEvent))
							{
								// find second history extension after removal of
								// duplicates
								tmpGroundhogDayIndex = groundhogableHistory.lastIndexOf(groundhogDayEvent);

								if (groundhogableHistory.size() > (tmpGroundhogDayIndex + 1))
								{
									// select event after last groundhog day
									// day occurence
									groundhogDayEvent = groundhogableHistory.get(tmpGroundhogDayIndex + 1);
									
									
									// this code adds two constraints
									// 1) that the groundhog event is not
									// chosen where there are two or more children.
									// 2) that only if every potential children
									// of the current event are the same as the
									// groundhog event, it may be chosen again
									
									
									
									List<ContentObject> tmpChildList = tmpEvent.GetContentObject().GetChildContentObjects();

									boolean allEventsAreGroundhog = true;

									for (ContentObject child : tmpChildList)
									{
										if(child.GetId() != groundhogDayEvent) allEventsAreGroundhog = false;
									}

									ContentObject tmpContentObject = null;
									// Redraws while the pick is the avoided id, but only when some
									// child differs from it and there are at least two children,
									// so there is always another child to land on.
									do
									{
										tmpIndex =  rndGen.nextInt(tmpEvent.GetContentObject().GetChildContentObjects().size());
										tmpContentObject = tmpEvent.GetContentObject().GetChildContentObjects().get(tmpIndex);
									} while (tmpContentObject.GetId() == groundhogDayEvent && 
														!allEventsAreGroundhog && 
														(tmpEvent.GetContentObject().GetChildContentObjects().size() >= 2)
													);

								} else
								{
									tmpIndex =  rndGen.nextInt(tmpEvent.contentObject.GetChildContentObjects().size());
								}

							} else
							{
								tmpIndex =  rndGen.nextInt(tmpEvent.contentObject.GetChildContentObjects().size());
							}
						} else
						{
							// Each draw has a positive bound, because this branch is reached only
							// when the finalised object has children.
							tmpIndex =  rndGen.nextInt(tmpEvent.contentObject.GetChildContentObjects().size());
						}

						tmpEvent.SetContentObject( tmpEvent.contentObject.GetChildContentObjects().get(tmpIndex));

						// A throwaway event loads the reply by id so its children can be finalised
						// against current states and history without changing the real event's
						// object; an empty result means the reply cannot lead anywhere.
						Event dummyEvent = new Event(-1);

						dummyEvent.SetContentObject(contentServer.LoadContentObjectById(tmpEvent.GetContentObject().GetId()));

						FinaliseContentObjectChildren(dummyEvent);
					
						// The reply's submissions apply after the throwaway check, so the state
						// names they change do not affect it.
						ParseSubmitions(tmpEvent.GetContentObject().GetSubmitions());
						
						if (tmpEvent.GetContentObject().GetPotentialChildren().size() == 0 || dummyEvent.GetContentObject().GetChildContentObjects().size() == 0)
						{
							// Termination does not remove the event from actionableEvents;
							// DisposeOfEvent does.
							tmpEvent.SetTerminated(true);
							tmpEvent.terminatedTime = ticks ;
						}
					}

				} else
				{
					// The human pick has no children after finalising, so it is the last step.
					tmpEvent.SetTerminated(true);
					tmpEvent.terminatedTime = ticks;
				}
			}

		}

		try
		{
			SaveState();
		} catch (IOException e)
		{
			e.printStackTrace();
		}



		return tmpEvent;

	}
	
	/**
	 * Asks ContentServer to keep the children eligible under the current states and the history up
	 * to this object's id, then stores the returned object on the same event and marks it
	 * finalised. Once marked, later calls return the event unchanged, so each object is filtered
	 * only once.
	 */
	private Event FinaliseContentObjectChildren(Event pEvent)
	{
		Event tmpEvent = pEvent;
		if (!pEvent.GetChildrenFinalised())
		{
			ContentObject tmpContentObject = contentServer.FinaliseEligibleChildren(states, pEvent.GetContentObject(), GetCurrentInclusiveHistory(pEvent.GetContentObject().GetId()));
			
			tmpEvent.SetContentObject(tmpContentObject);
			tmpEvent.SetChildrenFinalised(true);
			


		}

		return tmpEvent;
	}

	/**
	 * Linear scan of actionableEvents; the first match wins and null means none, which
	 * SubmitInteractionToEvent passes back to the client.
	 */
	private Event GetEventBySerialNumber(int pSerial)
	{
		for (int i = 0; i < actionableEvents.size(); i++)
		{
			if (actionableEvents.get(i).GetSerialNumber() == pSerial)
			{
				return actionableEvents.get(i);
			}
		}
		return null;

	}

	/**
	 * Each run replaces any queued run with one after tickInterval, and only while generation is
	 * enabled, so an immediate run from a registration keeps a single loop. Pending events are
	 * promoted before the tick advances.
	 */
	private synchronized void Update()
	{

		// Each check after Tick compares its defer tick with the count Tick has just advanced.
		if (eventGenerationEnabled)
		{
			// promote pending events that are due
			UpdateEvents();
			// add tick to engines current time
			Tick();
			// examine queue for food events and change state accordingly
			UpdateFood();
			
			// check if pet needs attention from relationship perspective
			UpdateRelationship();
			
			UpdateHygiene();
			
			UpdateRandom();
			
			UpdateEducation();
			
			vpeHandler.removeCallbacks(virtualPetLoop);
			vpeHandler.postDelayed(virtualPetLoop, tickInterval);
		}
	}

	/**
	 * When due and educationEvent is null, adds an Education event with content 3001 at the
	 * current tick if that id is neither active nor in history, then notifies clients. The next
	 * check is rescheduled whether or not one was added.
	 */
	private void UpdateEducation()
	{
		// + 3001 must not be in history
		// + next check in 40 to 55 hours
		
		if(this.deferEducationTick <= this.ticks)
		{
			if(educationEvent == null)
			{			
				List<Integer> publishedIds = GetActiveContentObjectIds();
				
				for(int i : historyContent)publishedIds.add(i);
				
				if(!(publishedIds.contains(3001)))
				{
					eventCount++;
					Event tmpEvent = new Event(eventCount);
					tmpEvent.SetContentObject(contentServer.LoadContentObjectById(3001));
					tmpEvent.SetType(EventType.Education);
					tmpEvent.SetTime((int)ticks);
					actionableEvents.add(tmpEvent);
				
					NotifyEventsChanged();
				}
				
			}			
			// nextInt(16) - 8 + 48 gives 40 to 55 hours, 10800 to 14850 ticks at 270 an hour.
			deferEducationTick = (int) (ticks + (ticksInAnHour * ((rndGen.nextInt(8 * 2) - (8)) + (24 * 2))));
			
		}
	}

	/**
	 * When due and no random event is outstanding, asks GenerateRandomEvent for one and, if
	 * ContentServer found content, adds it to the slot and the actionable list and notifies. The
	 * next check is rescheduled either way.
	 */
	private void UpdateRandom()
	{
		// + only one random event at a time
		// + next check in 20 to 27 hours
		
		if(this.deferRandomTick <= this.ticks)
		{
			if(randomEvent == null)
			{			
				Event tmpEvent;
				tmpEvent = GenerateRandomEvent();		
				if(tmpEvent != null)
				{
					randomEvent = tmpEvent;
					actionableEvents.add(tmpEvent);
					NotifyEventsChanged();
				}
			}
			
			// nextInt(8) - 4 + 24 gives 20 to 27 hours, 5400 to 7290 ticks.
			deferRandomTick = (int) (ticks + (ticksInAnHour * ((rndGen.nextInt(8 * 1) - (8 / 2)) + (24))));
			
		}
	}
	
	/**
	 * Content 5001 is checked against active and history ids, so it is served before any other
	 * hygiene content even while the slot is taken; after that ContentServer picks content outside
	 * those ids, and only while the slot is empty.
	 */
	private void UpdateHygiene()
	{
		// + 5001 is served first if not yet in history
		// + otherwise only one hygiene event at a time
		// + next check in 84 to 107 hours
		
		if(this.deferHygieneTick <= this.ticks)
		{
			List<Integer> publishedIds = GetActiveContentObjectIds();
			
			for(int i : historyContent)publishedIds.add(i);
			
			if(!(publishedIds.contains(5001)))
			{
				eventCount++;
				Event tmpEvent = new Event(eventCount);
				tmpEvent.SetContentObject(contentServer.LoadContentObjectById(5001));
				tmpEvent.SetTime((int)ticks);
				tmpEvent.SetType(EventType.Hygiene);
				hygieneEvent = tmpEvent;
				actionableEvents.add(tmpEvent);
				NotifyEventsChanged();
			}
			else
			{
			
				if(hygieneEvent == null)
				{
					ContentObject tmpCO;
					
					
					tmpCO = contentServer.ServeHygieneEvent(states, ContentContext.PetPrompt, publishedIds);	
					if(tmpCO != null)
					{	
						eventCount++;
						Event tmpEvent = new Event(eventCount);
						tmpEvent.SetContentObject(tmpCO);
						tmpEvent.SetTime((int)ticks);
						tmpEvent.SetType(EventType.Hygiene);
						hygieneEvent = tmpEvent;
						actionableEvents.add(tmpEvent);
						NotifyEventsChanged();
					}
				}
			}
			
			// nextInt(24) - 12 + 96 gives 84 to 107 hours, 22680 to 28890 ticks.
			deferHygieneTick = (int) (ticks + (ticksInAnHour * ((rndGen.nextInt(24 * 1) - (24 / 2)) + (24 * 4))));
			
		}
	}

	/**
	 * Every path through a due check reschedules 20 to 27 hours ahead, 5400 to 7290 ticks, either
	 * before its early return or at the end. The relationship slot is cleared only by
	 * DisposeOfEvent, so an event left undisposed keeps postponing new ones.
	 */
	private void UpdateRelationship()
	{
		// + 2002 is served first if not yet in history
		// + otherwise only one relationship event at a time
		// + next check in 20 to 27 hours
		
		
		if(this.deferRelationshipTick <= this.ticks)
		{
			List<Integer> publishedIds = GetActiveContentObjectIds();
			
			for(int i : historyContent)publishedIds.add(i);
			
			if(!(publishedIds.contains(2002)))
			{
				eventCount++;
				Event tmpEvent = new Event(eventCount);
				tmpEvent.SetContentObject(contentServer.LoadContentObjectById(2002));
				tmpEvent.SetTime((int)ticks);
			
				relationshipEvent = tmpEvent;
				actionableEvents.add(tmpEvent);
				tmpEvent.SetType(EventType.Relationship);
				
				this.deferRelationshipTick = (int) (ticks + (ticksInAnHour * ((rndGen.nextInt(8 * 1) - (8 / 2)) + (24 * 1))));
				NotifyEventsChanged();
				return;
			}
			else
			{
				// wait until the current relationship event is disposed
				if(relationshipEvent != null)
				{
					this.deferRelationshipTick = (int) (ticks + (ticksInAnHour * ((rndGen.nextInt(8 * 1) - (8 / 2)) + (24 * 1))));
					return;
				}
				else
				{
					Event tmpEvent;
					tmpEvent = GenerateRelationshipEvent();		
					if(tmpEvent != null)
					{
						relationshipEvent = tmpEvent;
						actionableEvents.add(tmpEvent);
						NotifyEventsChanged();
					}
					
				}
			}
				
			
			this.deferRelationshipTick = (int) (ticks + (ticksInAnHour * ((rndGen.nextInt(8 * 1) - (8 / 2)) + (24 * 1))));
			
		}
	}

	/**
	 * Advances ticks by one and applies one tick of metabolism. While energy exceeds one serving,
	 * one eighth of energyMax per hour is served and removed: with energyMax 1450 that is about
	 * 0.671 a tick. Below that, the remainder counts as served and a flat 100 per hour, 0.370 a
	 * tick, is removed, with energy floored at 0. Weight moves by the energy served minus that
	 * 0.370 burn, over 4000, plus noise of at most 50 / 270 / 4000 either way.
	 */
	private void Tick()	
	{
		if((energy == 0) && !eventGenerationEnabled)return;
		
		float tickSeconds = (float) tickInterval / (float) 1000;
		float timeInMinutes = tickSeconds / (float) 60;
		float timeInHours = timeInMinutes / (float) 60;
		float timeInDays = timeInMinutes * 2;
		
		ticks++;
		
		// determine energy lost during the tick
		// and the size of the meal consumed at previous tick
		
		float energyServed;
		// serve 1/8th of max energy per hour
		if( this.energy > ((this.energyMax / (float) 8) / ticksInAnHour))
		{
			energyServed = ((this.energyMax / (float) 8) / ticksInAnHour);
			this.energy -= ((this.energyMax / (float) 8) / ticksInAnHour);
		}
		else
		{
			// otherwise lose 100 / hr when reserves are below one tick's serving
			energyServed = this.energy;
			this.energy  -= (100 / ticksInAnHour);
		}
		
		
		if(this.energy < 0)this.energy = 0;
		
		// weight adjustment based on calorie usage
		this.weight += ((energyServed - (100 / ticksInAnHour)) / 4000)
										+ ((((rndGen.nextInt(101) - 50) / ticksInAnHour) / 4000));
		
		
    // happiness degradation
		this.happiness -= ((3.5 / (ticksInAnHour * 24))); 

		// 3.5 / 6480 per tick takes 3.5 points a day.
		if(this.happiness < 0)this.happiness = 0;
		if(this.happiness > 100)this.happiness = 100;


		
		// daily physical updates
		int ticksInADay = ((int)ticksInAnHour * 24);
		// Every 6480th tick the day's weight is logged and the weight state recomputed from BMI at
		// a fixed 1.8 m height, so the bounds are 18.5 * 3.24 = 59.94 kg and 25 * 3.24 = 81 kg.
		if(ticks % ticksInADay == 0)
		{
			// add weight to daily history
			this.weightHistory.add(this.weight);
			
			// remove previous weight defining state
			this.states.remove(WeightState.Healthy.toString());
			this.states.remove(WeightState.UnderWeight.toString());
			this.states.remove(WeightState.OverWeight.toString());
			
			// bmi update based on new weight
			bmi = (float) (this.weight / Math.pow(1.8, 2.0));
			
			// bmi weight classification
			if(bmi < 18.5)
				this.weightState = WeightState.UnderWeight;
			else if (bmi < 25)
				this.weightState = WeightState.Healthy;
			else
				this.weightState = WeightState.OverWeight;
			
			// add new state to state list
			this.states.add(weightState.toString());
		}
		
		this.age = (float) ticks / ticksInAnHour;


	}

	/**
	 * Moves each pending event whose time is strictly below ticks into actionableEvents, unless an
	 * event with the same serial is already there, since Event equality is by serial number.
	 */
	private void UpdateEvents()
	{
		// check pending events for ready transision to actionable
		for (int i = 0; i < pendingEvents.size(); i++)
		{
			if (pendingEvents.get(i).GetTime() < ticks)
			{
				if (!actionableEvents.contains(pendingEvents.get(i)))
				{
					actionableEvents.add(pendingEvents.get(i));
					pendingEvents.remove(i);
				}
			}
		}
	}

	/**
	 * Runs only once deferFoodTick is reached. With no food request yet the pet becomes Hungry and
	 * one is made; otherwise a new one is made only when the last one's time has passed, after one
	 * hunger step. Each new request replaces foodEvents, its time becomes the next deferFoodTick,
	 * and SyncFoodEvents swaps it into actionableEvents. When ContentServer returns no food
	 * content, deferFoodTick stays put, so the check runs again next tick.
	 */
	private void UpdateFood()
	{
		// food state moves on when the last food event expires:
		// Stuffed, Full or Not Hungry to Hungry,
		// then Very Hungry, then Starving
		if (this.deferFoodTick <= ticks)
		{

			// create new food event at next logical food state
			if (foodEvents.size() == 0)
			{
				foodState = FoodState.Hungry;
				
				SyncFoodState();

				Event tmpEvent;

				tmpEvent = GenerateFoodEvent();
				if (tmpEvent != null)
				{
					foodEvents = new ArrayList<Event>();
					foodEvents.add(tmpEvent);
					this.deferFoodTick = tmpEvent.time;
					SyncFoodEvents();
					NotifyEventsChanged();
				}

			}
			else
			{

				// remove non actionable events
				// by replacing with new state
				if (foodEvents.get(foodEvents.size() - 1).GetIsExpired(ticks))
				{
					// increase food state
					IncrementFoodState();
					
					Event tmpEvent;

					tmpEvent = GenerateFoodEvent();

					if (tmpEvent != null)
					{
						this.deferFoodTick = tmpEvent.time;
						foodEvents = new ArrayList<Event>();
						foodEvents.add(tmpEvent);
						SyncFoodEvents();
						NotifyEventsChanged();
					}

				}

				if (foodEvents.size() > 1)
				{
				}
			}
		}
	}

	/**
	 * Removes every Food-typed event from the actionable and pending lists, stepping the index
	 * back after each removal, then re-adds the single current request, so right after this call
	 * those lists hold at most one Food event.
	 */
	private void SyncFoodEvents()
	{
		Event tmpEvent;

		// strip out food events from actionable
		for (int i = 0; i < actionableEvents.size(); i++)
		{
			tmpEvent = actionableEvents.get(i);
			if (tmpEvent.GetType() == EventType.Food)
			{
				actionableEvents.remove(tmpEvent);
				i--;
			}

		}

		// strip out food events from pending
		for (int i = 0; i < pendingEvents.size(); i++)
		{
			tmpEvent = pendingEvents.get(i);
			if (tmpEvent.GetType() == EventType.Food)
			{
				pendingEvents.remove(tmpEvent);
				i--;
			}

		}

		// add latest food request event back to actionable
		if (foodEvents.size() == 1)
		{
			actionableEvents.add(foodEvents.get(0));
		}
		else if(foodEvents.size() == 0)
		{
			// do nothing
		}
		else
		{
		}
	
	}

	/**
	 * Any fed state becomes Hungry, then VeryHungry, then Starving; Starving has no case and stays
	 * as it is. The names in states follow through SyncFoodState.
	 */
	private void IncrementFoodState()
	{
		switch (foodState)
		{
			case Stuffed:
			case Full:
			case NotHungry:
				foodState = FoodState.Hungry;
				break;
			case Hungry:
				foodState = FoodState.VeryHungry;
				break;
			case VeryHungry:
				foodState = FoodState.Starving;
				break;
		}
		
		SyncFoodState();
	}

	/**
	 * Removes one copy of each food name and appends the current one, so states ends with a single
	 * food name when it held at most one of each before.
	 */
	public void SyncFoodState()
	{
		this.states.remove("Stuffed");
		this.states.remove("Full");
		this.states.remove("NotHungry");
		this.states.remove("Hungry");
		this.states.remove("VeryHungry");
		this.states.remove("Starving");
		 
		this.states.add(this.foodState.toString());
	}

	/**
	 * Returns the field itself, so callers see later changes and their own edits change the
	 * engine's list.
	 */
	public List<Event> GetActionableEvents()
	{
		return actionableEvents;
	}

	/**
	 * Picks a due time from a window in hours that depends on the food state, for example Hungry
	 * gives 2 to 4 hours, 540 to 1080 ticks ahead, and asks ContentServer for food content
	 * matching states. Returns null when none comes back; the serial number is taken beforehand
	 * either way.
	 */
	private Event GenerateFoodEvent()
	{
		int tmpFoodEventWindow[] = new int[2];
		switch (foodState)
		{
			case Stuffed:
				tmpFoodEventWindow[0] = 2;
				tmpFoodEventWindow[1] = 4;
				break;
			case Full:
				tmpFoodEventWindow[0] = 1;
				tmpFoodEventWindow[1] = 4;
				break;
			case NotHungry:
				tmpFoodEventWindow[0] = 8;
				tmpFoodEventWindow[1] = 16;
				break;
			case Hungry:
				tmpFoodEventWindow[0] = 2;
				tmpFoodEventWindow[1] = 4;
				break;
			case VeryHungry:
				tmpFoodEventWindow[0] = 2;
				tmpFoodEventWindow[1] = 4;
				break;
			case Starving:
				tmpFoodEventWindow[0] = 4;
				tmpFoodEventWindow[1] = 8;
				break;
		}

		float chosenTime = (rndGen.nextFloat() * (tmpFoodEventWindow[1] - tmpFoodEventWindow[0])) + tmpFoodEventWindow[0]; 
		eventCount++;
		Event tmpEvent = new Event(eventCount);
		tmpEvent.SetType(EventType.Food);
		tmpEvent.time =  (int) (ticks + (int)(millisInAnHour / tickInterval * (float) 1) * chosenTime);
		tmpEvent.tag = "FoodRequest";

		ContentObject tmpContentObject;

		tmpContentObject = contentServer.ServeFoodEvent(states, ContentContext.PetPrompt);

		if (tmpContentObject != null)
		{

			tmpEvent.SetContentObject(tmpContentObject);
		}
		else
			tmpEvent = null;

		return tmpEvent;
	}

	
	
	/**
	 * Passes every active and disposed id to ContentServer as ids to avoid, and stamps the event
	 * with the current tick. Returns null when ContentServer finds nothing.
	 */
	private Event GenerateRelationshipEvent()
	{

		eventCount++;
		Event tmpEvent = new Event(eventCount);
		tmpEvent.SetType(EventType.Relationship);
		tmpEvent.time = (int)ticks;

		ContentObject tmpContentObject;
		List<Integer> activeContentObjectIds;
		activeContentObjectIds = GetActiveContentObjectIds();
		
		//append all histroy ids to not repeat event ever
		for (Integer tmpHistoryId : historyContent)
		{
			activeContentObjectIds.add(tmpHistoryId);
		}

		tmpContentObject = contentServer.ServeRelationshipEvent(states, ContentContext.PetPrompt, activeContentObjectIds);

		if (tmpContentObject != null)
			tmpEvent.SetContentObject(tmpContentObject);
		else
		{
			tmpEvent = null;
		}

		return tmpEvent;
	}

	/**
	 * Same exclusion list as GenerateRelationshipEvent, but the serial number is taken only when
	 * content was found.
	 */
	private Event GenerateRandomEvent()
	{
		Event tmpEvent = null;

		ContentObject tmpContentObject;
		List<Integer> activeContentObjectIds;
		activeContentObjectIds = GetActiveContentObjectIds();
		
		//append all histroy ids to not repeat event ever
		for (Integer tmpHistoryId : historyContent)
		{
			activeContentObjectIds.add(tmpHistoryId);
		}

		tmpContentObject = contentServer.ServeRandomEvent(states, ContentContext.PetPrompt, activeContentObjectIds);

		if (tmpContentObject != null)
		{
			eventCount++;
			tmpEvent = new Event(eventCount);
			tmpEvent.SetContentObject(tmpContentObject);
			tmpEvent.SetType(EventType.Random);
			tmpEvent.SetTime((int)ticks);
		}
		else
			tmpEvent = null;

		return tmpEvent;
	}
	
	
	/**
	 * Saved by name in state.csv; ParseEventType reads back six of these.
	 */
	public enum EventType
	{
		None, Food, Entertainment, Relationship, Hygiene, Random, Health, Environment, Education
	}

	public enum EventState
	{
		Actionable, Hitory
	}

	/**
	 * One conversation with the pet: the current content object, the objects passed through so
	 * far, a due time in ticks and a termination mark. equals and hashCode use only the serial
	 * number, so list contains and remove calls match any event with the same serial, and all -1
	 * placeholders are equal.
	 */
	public class Event
	{
		private ContentObject contentObject;
		private NotificationClass notificationClass;
		public boolean isRoot = false;
		public boolean commitedRoot = false;
		public int time;
		private EventType eventType = EventType.None;
		private boolean isExpired = false;
		private boolean isTerminated = false;
		public long terminatedTime = 0;
		public String tag;

		private List<ContentObject> contentHistory = new ArrayList<ContentObject>();
		private int serialNumber;

		public Event(int pSerial)
		{
			serialNumber = pSerial;
		}

		/**
		 * pObj must be non-null, because its action type is read.
		 */
		public void SetContentObject(ContentObject pObj)
		{
			contentObject = pObj;

			if (contentObject.GetActionType() == ActionType.Question || contentObject.GetActionType() == ActionType.Statement)
			{
				notificationClass = NotificationClass.Speech;
			}
			else
			{
				notificationClass = NotificationClass.Speech;
			}
		}

		public boolean equals(Object object)
		{
			if ((object == null) || (object.hashCode() != this.hashCode()))
			{
				return false;
			}
			return true;
		}

		@Override
		public int hashCode()
		{
			return this.serialNumber;
		}

		public ContentObject GetContentObject()
		{
			return contentObject;

		}

		public List<ContentObject> GetHistory()
		{
			return contentHistory;

		}

		public void SetType(EventType pType)
		{
			eventType = pType;
		}

		/**
		 * Delegates to the content object, so one must be set first.
		 */
		public boolean GetChildrenFinalised()
		{

			return contentObject.GetChildrenFinalised();
		}

		public void SetChildrenFinalised(boolean pFinalised)
		{

			contentObject.SetChildrenFinalised(pFinalised);
		}

		public EventType GetType()
		{

			return eventType;
		}

		public int GetSerialNumber()
		{
			return serialNumber;

		}

		public long GetTime()
		{
			return time;

		}
		
		public void SetTime(int pTime)
		{
			time = pTime;

		}

		/**
		 * Recomputes and stores the flag: with time 5400, ticks 5399 gives false and 5400 true. A
		 * value set by LoadExpired lasts only until this is next called.
		 */
		public boolean GetIsExpired(long ticks)
		{
			if (ticks >= time)
			{
				isExpired = true;
			} else
			{
				isExpired = false;
			}
			return isExpired;

		}

		public void SetTerminated(boolean pTerminated)
		{
			isTerminated = pTerminated;

		}

		public boolean GetTerminated()
		{
			return isTerminated;

		}

		public NotificationClass GetNotificationClass()
		{
			return this.notificationClass;
		}

		public void SetNotificationClass(NotificationClass pClass)
		{
			this.notificationClass = pClass;
		}

		/**
		 * Load methods are used by ParseEventLine to restore fields from state.csv.
		 */
		public void LoadSerial(int pSerial)
		{
			this.serialNumber = pSerial;
		}

		public void LoadEventType(EventType pType)
		{
			this.SetType(pType);
		}

		public void LoadExpired(boolean pExpired)
		{
			isExpired = pExpired;
		}

	}

	/**
	 * Handed to every client; its methods call straight into the engine, and of the engine methods
	 * only Update is synchronized.
	 */
	public class VPEngineBinder extends Binder implements VirtualPetEngineInterface
	{

		public List<Event> GetEvents()
		{

			return GetActionableEvents();

		}

		/**
		 * Lets a client filter an event's children before showing them; calling it again changes
		 * nothing.
		 */
		public Event FinaliseChildren(Event pEvent)
		{
			return FinaliseContentObjectChildren(pEvent);
		}

		public Event SubmitSelectionToEvent(int pEventSerialNumber, int pContentObjectId)
		{

			return SubmitInteractionToEvent(pEventSerialNumber, pContentObjectId);

		}

		/**
		 * false only clears the flag; the next queued run of virtualPetLoop finds it off and does
		 * not repost, which ends the loop.
		 */
		public void RequestEventGeneration(boolean pReq)
		{
			SetEventGeneration(pReq);
			if (pReq)
			{
				// Restarts the tick loop, replacing any run still queued, and drops root events
				// that are actionable but not committed.
				vpeHandler.removeCallbacks(virtualPetLoop);
				vpeHandler.postDelayed(virtualPetLoop, tickInterval);
				for (int i = 0; i < actionableEvents.size(); i++)
				{
					// remove prebuilt events if they havent been completed
					Event tmpEvent = actionableEvents.get(i);
					if (tmpEvent.isRoot && !tmpEvent.commitedRoot)
					{
						actionableEvents.remove(i);
					}
				}
			} else
			{

			}
		}


		/**
		 * Matches by serial: the matching event is written to history.csv, which also adds its ids
		 * to historyContent, removed and announced, then any category slot holding that serial is
		 * cleared so its Update method can create a new one. foodEvents is not touched, and a
		 * final save runs even when nothing matched.
		 */
		public void DisposeOfEvent(Event pEvent)
		{
			Event tmpEvent;
			for (int i = 0; i < actionableEvents.size(); i++)
			{
				if (actionableEvents.get(i).GetSerialNumber() == pEvent.GetSerialNumber())
				{
					try
					{
						DumpHistoryEventToFile(pEvent);
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					actionableEvents.remove(i);
					NotifyEventsChanged();
				}
			}
			
			if(randomEvent != null)
			{
				if(pEvent.GetSerialNumber() == randomEvent.GetSerialNumber())
				{
					randomEvent = null;
				}
			}
			
			if(relationshipEvent != null)
			{
				if(pEvent.GetSerialNumber() == relationshipEvent.GetSerialNumber())
				{
					relationshipEvent = null;
				}
			}
			
			if(educationEvent != null)
			{
				if(pEvent.GetSerialNumber() == educationEvent.GetSerialNumber())
				{
					educationEvent = null;
				}
			}
			
			if(hygieneEvent != null)
			{
				if(pEvent.GetSerialNumber() == hygieneEvent.GetSerialNumber())
				{
					hygieneEvent = null;
				}
			}

			// save state automatically
			try
			{
				SaveState();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

		}

		public Event GenerateRootEvent()
		{
			return GenRootEvent();
		}

		/**
		 * The same list Tick appends to, one weight per day.
		 */
		public List<Float> GetWeightHistory()
		{
			return weightHistory;
		}

		/**
		 * Adding the same client twice is ignored. The immediate Update runs one tick now,
		 * replacing any queued run, so each registration advances the pet by one tick.
		 */
		public void RegisterUpdateReciever(PawsInterface pawsInterface)
		{
			if (!wpInterfaceList.contains(pawsInterface))
			{
				wpInterfaceList.add(pawsInterface);
			}
			
			// if user gender already set, must set on initial binding to interface
			if(pawsInterface != null && userGender != null)
			{
				pawsInterface.NotifyGenderSet(userGender);
			}
				
			Update();
		}

		public void RequestSaveState()
		{
			try
			{
				SaveState();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Removes every registration of the client; with none left the loop is cancelled and the
		 * service stops itself, with no save in this method.
		 */
		public void DeRegisterUpdateReciever(PawsInterface pawsInterface)
		{
			while (wpInterfaceList.contains(pawsInterface))
			{
				wpInterfaceList.remove(pawsInterface);
			}

			if (wpInterfaceList.size() == 0)
			{
				vpeHandler.removeCallbacks(virtualPetLoop);
				stopSelf();
			}

		}

		/**
		 * Returns the first registered client, or null when none are registered.
		 */
		public PawsInterface RequestWallpaperInterface()
		{
			PawsInterface tmpInterface = null;

			if (wpInterfaceList.size() != 0) tmpInterface = wpInterfaceList.get(0);

			return tmpInterface;
		}

		public UserGender GetUserGender()
		{
			return userGender;
		}

		public float GetAge()
		{
			return age;
		}

		/**
		 * Returns the weight state name, such as UnderWeight, not kilograms.
		 */
		public String GetWeight()
		{
			return weightState.toString();

		}

		/**
		 * Truncates toward zero: 57.9 reports 57.
		 */
		public int GetHappiness()
		{
			return (int) happiness;
		}

	}


	
}
