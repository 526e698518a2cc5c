/*
 * Parses one module's reply for a given address into public fields. The character array must start
 * with a tilde then a null character, and after that it holds fixed-width hex fields: a six-digit
 * class code at offsets 2 to 8, then 4, 2, 2 and 2 digits.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InternalInstrModuleTypeIdentifier;

public class InstrEquippedModuleInfo {
    public String type;
    public String key;
    public int address;
    public long crc;
    public long fw_version;
    public long feature_code;
    public long eeprom_pages;
    
    public InstrEquippedModuleInfo( Integer _address, char[] _info ) throws RBRIllegalArgumentException
    {
        // Both marker characters are checked before any field is set; an array shorter than two
        // characters makes this test throw ArrayIndexOutOfBoundsException.
        if ( _info[0] != '~' || _info[1] != '\0'  )
            throw new RBRIllegalArgumentException( "Instrument Modules return string inconsistent.");
        address = _address.intValue();
        char[] modClass = RBRUtilities.getSubCharArray( _info, 2, 8 );
        // type and key are two separate lookups on the same parsed class value.
        type = InternalInstrModuleTypeIdentifier.indentToDef( RBRUtilities.hexToInt( String.valueOf( modClass ), 6 ) );
        key = InternalInstrModuleTypeIdentifier.indentToKey( RBRUtilities.hexToInt( String.valueOf( modClass ), 6 ) );
        // Each field's width matches the digit count given to hexToInt, so the slices 8–12, 12–14,
        // 14–16 and 16–18 follow each other with no gap.
        crc = RBRUtilities.hexToInt( String.valueOf( RBRUtilities.getSubCharArray( _info, 8, 12 ) ), 4 );
        fw_version = RBRUtilities.hexToInt( String.valueOf(  RBRUtilities.getSubCharArray( _info, 12, 14 )  ), 2 );
        feature_code = RBRUtilities.hexToInt( String.valueOf( RBRUtilities.getSubCharArray( _info, 14, 16 ) ), 2 );
        // Index 16 onward.
        eeprom_pages =  RBRUtilities.hexToInt( String.valueOf( RBRUtilities.getSubCharArray( _info, 16, 18 ) ), 2 );
    }
}
