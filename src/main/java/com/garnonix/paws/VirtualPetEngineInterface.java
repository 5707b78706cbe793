package com.garnonix.paws;

import java.util.List;

/**
 * Calls from the wallpaper into the engine. PawsInterface runs the other way: the wallpaper
 * registers itself through RegisterUpdateReciever, and RequestWallpaperInterface hands that
 * registration back. The engine can then ask for paw colours and width, and report gender and
 * event tree changes.
 */
public interface VirtualPetEngineInterface {
	/**
	 * Request that VPE send an event for user to respond to.
	 */
	public void RequestEventGeneration(boolean generationEnabled);
	
	/**
	 * Submit selected response to an event.
	 * 
	 * @param eventSerialNumber Used to identify parent event in event tree.
	 * @param contentObjectId Used to identify the path taken by the user in conversation tree.
	 * @return Event that this selection has affected.
	 */
	public VirtualPetEngine.Event SubmitSelectionToEvent(int eventSerialNumber, int contentObjectId);
	
	/**
	 * Request save of state.
	 */
	public void RequestSaveState();
	
	/**
	 * Requests the current weight of the pet.
	 */
	public String GetWeight();
	
	/**
	 * Request history of weight.
	 */
	public List<Float> GetWeightHistory();
	
	/**
	 * Returns the top event that isn't invalidated or expired.
	 */
	public VirtualPetEngine.Event GenerateRootEvent();
	
	/**
	 * Returns the whole event tree.
	 */
	public List <VirtualPetEngine.Event> GetEvents();
	
	/**
	 * Disposes of an event.
	 */
	public void DisposeOfEvent(VirtualPetEngine.Event event);
	
	/**
	 * Returns the age of pet
	 */
	public float GetAge();
	
	/**
	 * Gets the level of happiness of pet
	 */
	public int GetHappiness();
	
	/**
	 * Gets gender of user
	 * @see VirtualPetEngine.UserGender
	 * @return gender of user
	 */
	public VirtualPetEngine.UserGender GetUserGender();
	
	/**
	 * Finalises the children of the given event.
	 */
	public VirtualPetEngine.Event FinaliseChildren(VirtualPetEngine.Event toAddTo);
	
	/**
	 * Registers the interface to access information from the engine.
	 */
	public void RegisterUpdateReciever(PawsInterface updateReceiver);
	
	/**
	 * Deregisters a previously registered interface.
	 */
	public void DeRegisterUpdateReciever(PawsInterface updateReceiver);

	/**
	 * Request the wallpaper the engine is registered with
	 * @return The registered wallpaper
	 */
	public PawsInterface RequestWallpaperInterface();
}
