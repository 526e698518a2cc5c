package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Top-level keys name the thresholding settings. MODES maps the mode byte, as two hex digits, to a
 * mode.
 */
public enum Thresholding {

    MODE,
    CHANNEL,
    POWERSAVESAMPLEPERIOD,
    HLIMIT,
    LLIMIT,
    HYSCOUNT;
	
	public enum MODES {	

		//Each constant is the two-char hex representation of the threshold ident byte.
		UNDEFINED(null, "Undefined"),
		DISABLED("00", "Disabled"),
		CON_BETWEEN_LO_HI("04", "Continuous thresholding, between low and high"),
		CON_OUTSIDE_LO_HI("05", "Continuous thresholding, outside low and high"),
		PSAVE_BETWEEN_LO_HI("06", "Power-save thresholding, between low and high"),
		PSAVE_OUTSIDE_LO_HI("07", "Power-save thresholding, outside low and high");		
		
		public String hexMode = null;
		public String modeString = null;
		
		private MODES(String constant, String desc)
		{
			HexToMode.map.put(constant, this);
			this.hexMode = constant;
			this.modeString = desc;
		}

		//Convert ident codes to modes; unknown codes of 0x40 and above
		//are retried with bits 0x40 and 0x80 masked off
		public static MODES ModeofHexAlias(String aliasStr)
				throws IllegalArgumentException {
				// UNDEFINED registers under a null key, so a null alias returns UNDEFINED rather
				// than throwing. Known codes return here without any parsing.
				MODES result = HexToMode.map.get(aliasStr);

				if (result == null) {
				   // Unknown aliases must be valid hex; anything else throws
				   // NumberFormatException, not IllegalArgumentException.
				   Integer indexedidentCode = new BigInteger(aliasStr,16).intValue();
				   /* Apply filter by masking off bits */
				   char filter = (0x40);
				   char filter2 = (0x80);
				   // Unknown codes below 0x40 cannot be reduced by masking, so they are rejected
				   // at once.
				   if (indexedidentCode < filter)
				   {
				   	throw new IllegalArgumentException("Undefined threshold mode for constant for: " + aliasStr); 
				   }
				   // Clearing bits 0x40 and 0x80 keeps the base mode. For example, 0x44 gives 0x04
				   // (CON_BETWEEN_LO_HI) and 0xC7 gives 0x07 (PSAVE_OUTSIDE_LO_HI).
				   indexedidentCode = (indexedidentCode & ~filter) & ~filter2; 
				   
				   result = HexToMode.map.get(String.format("%02x", indexedidentCode));
				   if (result == null){
				   throw new IllegalArgumentException("Undefined threshold mode for constant [0x" + Integer.toHexString(indexedidentCode) + "]" + " (converted from [0x" + aliasStr + "])");
			   }
				   
				}
				return result;
			}
			
			/*
			 * Holder class so the map exists before the enum constants
			 * register themselves in it.
			 */
			static final class HexToMode {
				static final Map<String, MODES> map = new HashMap<String, MODES>(10, (float) 0.75);
			}
	}

}
