package com.garnonix.paws;

/**
 * Wallpaper and VPE interface
 */

public interface PawsInterface {
	public void NotifyGenderSet(VirtualPetEngine.UserGender gender); //passed from wallpaper to VPE to notify it
												      //about the gender of the pet

	public void NotifyEventsChanged(); //VPE notifies wallpaper about the changes made to event tree

	/**
	 * The engine calls these getters on the registered wallpaper, which implements this interface.
	 */
	public int GetInnerPawColour(); //VPE puts the inner paw colour on request

	public int GetOuterPawColour(); //VPE puts the outer paw colour on request

	public int GetPawWidth(); //VPE puts the paw width on request
}
