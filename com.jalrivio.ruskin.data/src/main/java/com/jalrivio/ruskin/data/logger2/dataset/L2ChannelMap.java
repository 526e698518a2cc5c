/*
 * Builds one shared lookup from channel key strings to channel types, and links each derived or
 * calculated type to the measured types it is computed from. The constructor first stores the base
 * measured types. It then looks those up and attaches them as calculation (C) or raw (R) parents
 * before storing each derived type, so insertion order matters. Lookups go through the overridden
 * get, which returns the unknown type for any missing key, and getInstance hands out the one
 * lazily built map.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.dataset.IChannelMap;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import java.util.HashMap;

/**
 * A channel type map for Logger 2 channels
 */
public class L2ChannelMap extends HashMap<String, L2ChannelType> implements IChannelMap
{
	/**Serial ID*/
  private static final long serialVersionUID = -7823458008963765554L;

	//Singleton instance
	private static L2ChannelMap instance;

	/**
  * Private constructor for singleton management
  */
	private L2ChannelMap()
	{
		//Oxyguard EfOx
		//Put first so that it can be added as a parent of the derived concentration
		L2ChannelType oxyguardsat = new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT);

		//Rinko and optode base channels, parents of the derived oxygen channels
		L2ChannelType rinko = new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_RINKO);
		L2ChannelType optodeCon = new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON);
		L2ChannelType optodeSat = new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT);

		//Generics
		L2ChannelType pres = new L2ChannelType(L2ChannelKeyEnum.PRESSURE);
		L2ChannelType temp = new L2ChannelType(L2ChannelKeyEnum.TEMPERATURE);
		L2ChannelType pres01 = new L2ChannelType(L2ChannelKeyEnum.PRESSURE_PARO);
		L2ChannelType cnd00 = new L2ChannelType(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE);
		L2ChannelType noType = new L2ChannelType(L2ChannelKeyEnum.UNKNOWN);
		L2ChannelType rawType = new L2ChannelType(L2ChannelKeyEnum.RAW);
		L2ChannelType depth = new L2ChannelType(L2ChannelKeyEnum.DEPTH);

		//Derivations
		L2ChannelType oxyguardderiveddo = new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_CON_DERIVED);
		L2ChannelType rinkoderiveddo = new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_02_RINKO_CON_DERIVED);
		L2ChannelType optodeDerivedCon = new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_DERIVED);
		L2ChannelType optodeDerivedSat = new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_DERIVED);
		L2ChannelType sal = new L2ChannelType(L2ChannelKeyEnum.SALINITY);
		L2ChannelType dan = new L2ChannelType(L2ChannelKeyEnum.DENSITY_ANOMOLY);
		L2ChannelType cnd00S = new L2ChannelType(L2ChannelKeyEnum.SPECIFIC_CONDUCTIVITY);

		L2ChannelType SErickson = new L2ChannelType(L2ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO);
		L2ChannelType SChen = new L2ChannelType(L2ChannelKeyEnum.SPEED_OF_SOUND_UNESCO);
		L2ChannelType SWilson = new L2ChannelType(L2ChannelKeyEnum.SPEED_OF_SOUND_WILSON);
		L2ChannelType TdSlope = new L2ChannelType(L2ChannelKeyEnum.TIDAL_SLOPE);
		L2ChannelType SigWave = new L2ChannelType(L2ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT);
		L2ChannelType MaxWave = new L2ChannelType(L2ChannelKeyEnum.MAX_WAVE_HEIGHT);
		L2ChannelType AvgWave = new L2ChannelType(L2ChannelKeyEnum.AVG_WAVE_HEIGHT);
		L2ChannelType tenthWave = new L2ChannelType(L2ChannelKeyEnum.ONETENTH_WAVE_HEIGHT);
		L2ChannelType waveEnergy = new L2ChannelType(L2ChannelKeyEnum.WAVE_ENERGY);

		// Base types are stored before any parent lookup. The unknown entry matters most here: get
		// falls back to it for every key not yet in the map.
		put(oxyguardsat.getKey(), oxyguardsat);
		put(rinko.getKey(), rinko);
		put(optodeCon.getKey(), optodeCon);
		put(optodeSat.getKey(), optodeSat);
		put(pres.getKey(), pres);
		put(temp.getKey(), temp);
		put(pres01.getKey(), pres01);
		put(cnd00.getKey(), cnd00);
		put(noType.getKey(), noType);
		put(rawType.getKey(), rawType);
		put(depth.getKey(), depth);

		// Parents are fetched from the map rather than from the local variables. A parent key not
		// stored by this point therefore resolves to the unknown type, which is why these puts
		// must stay after the base puts above.
		oxyguardderiveddo.addCParent(get(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT.getKey()));
		put(oxyguardderiveddo.getKey(), oxyguardderiveddo);
		
		rinkoderiveddo.addCParent(get(L2ChannelKeyEnum.DISSOLVED_O2_RINKO.getKey()));
		put(rinkoderiveddo.getKey(), rinkoderiveddo);
		
		// Optode concentration takes both optode channels as parents. Parents go into a HashSet,
		// so adding the same parent twice leaves one entry.
		optodeDerivedCon.addCParent(get(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON.getKey()));
		optodeDerivedCon.addCParent(get(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT.getKey()));
		put(optodeDerivedCon.getKey(), optodeDerivedCon);
		
		optodeDerivedSat.addCParent(get(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON.getKey()));
		put(optodeDerivedSat.getKey(), optodeDerivedSat);
		
		// Depth was already stored above. Its raw parents are attached afterwards, and the map
		// still sees them because it holds the same object.
		depth.addRParent(get(L2ChannelKeyEnum.PRESSURE.getKey()));
		depth.addRParent(get(L2ChannelKeyEnum.PRESSURE_PARO.getKey()));
		// Salinity, density anomaly, specific conductivity and the three speed-of-sound types each
		// take the inductive and electrode conductivity lookups as calculation parents, and each
		// is stored only after its parents are attached.
		sal.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()));
		sal.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
		put(sal.getKey(), sal);
		dan.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()));
		dan.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
		put(dan.getKey(), dan);
		cnd00S.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()));
		cnd00S.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
		put(cnd00S.getKey(), cnd00S);
		SErickson.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()));
		SErickson.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
		put(SErickson.getKey(), SErickson);
		SChen.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()));
		SChen.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
		put(SChen.getKey(), SChen);
		SWilson.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE.getKey()));
		SWilson.addCParent(get(L2ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
		put(SWilson.getKey(), SWilson);


		//The following calculations have no parents
		put(TdSlope.getKey(), TdSlope);
		// getShortName returns the key for L2ChannelType, so this second put lands on the same
		// "Td_Slope" entry and the map size does not change. The same holds for each wave type
		// below.
		put(TdSlope.getShortName(), TdSlope);

		put(SigWave.getKey(), SigWave);
		put(SigWave.getShortName(), SigWave);

		put(MaxWave.getKey(), MaxWave);
		put(MaxWave.getShortName(), MaxWave);

		put(AvgWave.getKey(), AvgWave);
		put(AvgWave.getShortName(), AvgWave);

		put(tenthWave.getKey(), tenthWave);
		put(tenthWave.getShortName(), tenthWave);

		put(waveEnergy.getKey(), waveEnergy);
		put(waveEnergy.getShortName(), waveEnergy);
	}

	/**
  * Get the channel type for a key, falling back to the unknown type
  */
	@Override
    public IChannelType get(String chKey)
	{
		// For a key that is absent, such as "xyz", super.get returns null, and the branch below
		// returns the "notype" entry instead. The constructor stores that entry before its first
		// lookup, so once the map is built this method returns a non-null type for any key.
		IChannelType retval = super.get(chKey);

		if (retval == null)
		{
			retval = super.get(L2ChannelKeyEnum.UNKNOWN.getKey());
		}

		return retval;
	}

	/**
  * Get an instance of L2ChannelMap, creating one if necessary
  * @return Instance of L2ChannelMap
  */
	public static L2ChannelMap getInstance()
	{
		// The map is built only on the first call, and later calls return that same instance. Any
		// put made on it is therefore seen by every caller.
		if (instance == null)
		{
			instance = new L2ChannelMap();
		}
		return instance;
	}
}
