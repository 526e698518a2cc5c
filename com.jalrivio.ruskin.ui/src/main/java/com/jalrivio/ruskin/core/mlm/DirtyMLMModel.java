package com.jalrivio.ruskin.core.mlm;

import com.jalrivio.ruskin.instruments.HEMDescription;
import com.jalrivio.ruskin.instruments.InvalidDescriptionException;
import com.jalrivio.ruskin.instruments.SSMDescription;

import java.util.HashMap;
import java.util.Set;

/**
 * This is a base class for generically representing the state of a MLM.
 * An MLM includes the HEM and any SSMs on board
 * The HEM is represented by a single HEMDecription describing the general properties of the HEM
 * The SSMs are indexed by String SSM channel keys. Each SSM is associated with a SSMDescription
 * describing the general properties of a SubModule
 */
public class DirtyMLMModel {
	/**
	 * HEM description
	 */
	protected HEMDescription hemDescription = null;
	
	/**
	 * SSM channel map
	 */
	protected HashMap<String,SSMDescription> ssmMap = new HashMap<String,SSMDescription>();

	/**
	 * This flag will be set true if the current HEMDescription is not current
	 */
	boolean isHEMDirty = false;   

	/**
	 * This flag will be set true if the current SSMDescriptions are not current
	 */

	HashMap<String, Boolean> ssmDirtyMap = new HashMap<String, Boolean>();

	/**
	 * Constructor to create a Dirty Model with the given description
	 * 
	 * @param d the description to store
	 */
	public DirtyMLMModel(HEMDescription d) {
		// The stored HEM starts as a private copy of d and is marked clean.
		initHEMDescription( d );
	}	

	/**
     * Set the HEM description to a new (deep) copy of the given descriptions 
	 * Note that we clone the description rather than storing the instance (deep copy).
     * This allows us to keep the dirty cache in isolation while allowing the user to update the description 
     * 
	 * @param d
	 */
	public void initHEMDescription(HEMDescription d) {
		try {
			// If the copy constructor throws, the exception is only printed and hemDescription
			// keeps its previous value, which is null when called from the constructor.
			hemDescription = new HEMDescription(d.getMap());  // get a deep copy using the map constructor
		} catch (InvalidDescriptionException e) {
			e.printStackTrace();
		}
		// This runs even when the copy failed, so the cache reports clean in that case too.
		setIsHEMDirty( false );
	}

	/**
	 * Clear the set of SSMs currently represented in the cache
	 */
	public void clearSSMs() {
		// Both maps are cleared together so that no dirty flag is left behind for a channel that
		// is gone.
		ssmMap.clear();		
		ssmDirtyMap.clear();
	}

	public boolean isHEMDirty() {
		return isHEMDirty;
	}
	public void setIsHEMDirty( boolean flag ){
		isHEMDirty = flag;
	}
	public boolean hasDirtySSM(){
		// An empty flag map gives false.
		return ssmDirtyMap.containsValue(true);
	}
	public boolean isSSMDirty( String channel ){
		// A channel that was never flagged reads as clean. This also avoids unboxing a null
		// Boolean.
		if( ! ssmDirtyMap.containsKey(channel) ){
			return false;
		}
		return ssmDirtyMap.get(channel);
	}
	public void setIsSSMDirty( String channel, boolean flag ){
		// A flag may be set for a channel that has no description, and it still counts toward
		// hasDirtySSM.
		ssmDirtyMap.put(channel,flag);
	}


	public HEMDescription getHEMDescription(){
		return hemDescription;
	}
	private HashMap<String,SSMDescription> getSSMMap(){
		return ssmMap;
	}
	public Set<String> getSSMChannels() {
		// This is the live key view of ssmMap, so later adds and clears show through it.
		return ssmMap.keySet();
	}
	public SSMDescription getSSMDescription(String channel) {
		// Keys are stored exactly as passed to addSSMDescription. The channel is looked up as
		// given first, then trimmed. A null channel throws unless a null key is stored.
		if( ssmMap.containsKey( channel ) ){
			return ssmMap.get( channel );
		}
		return ssmMap.get( channel.trim() );
	}

	public void addSSMDescription(String channel, SSMDescription d) {
		// for null descriptions just add the null map entry without trying to construct a deep copy
		if (d == null) {
			// The null entry keeps the channel in getSSMChannels, while getSSMDescription returns
			// null for it.
			ssmMap.put(channel,  (SSMDescription)null );
			return;
		}

		// we have a valid description
		// note that we clone the description rather than storing the instance (deep copy).
		// this allows us to keep the dirty cache in isolation while allowing the user to update the description 
		SSMDescription sd = null;
		try {
			sd = new SSMDescription( d.getMap() );    // make a deep copy using the map constructor
		} catch (InvalidDescriptionException e) {
			e.printStackTrace();
		}

		// If the copy failed, sd is still null here, so the channel ends up with a null entry, the
		// same as for a null description.
		ssmMap.put( channel, sd );
	}    
}
