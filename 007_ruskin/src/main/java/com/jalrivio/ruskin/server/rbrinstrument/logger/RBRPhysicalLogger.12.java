package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Startcharacteristic;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Implementation of communication specific operations involved with
 * interacting with actual RBR instruments, such as changing various settings
 * of the instrument.
 */
public class RBRPhysicalLogger implements IRBRLogger, IProtocol
{

    /**
     * For debugging and communication logging.
     */
    protected Logger debugLogger = Log4JLogger.getServerLogger();

    /** 
     * Factory logger.
     */
    private Logger masterLogger = Log4JLogger.getFactoryLogger();

    protected Integer instrSampleLatency;
    protected Integer instrSampleConversationDelay;
    public RBRCommandHandler commandhandler;
    protected Integer numberOfChannels;
    protected char[] channelAddress;

    /**
     * Used when in Factory mode.
     */
    protected Boolean isFactoryMode = false;

    protected char[] basic_configuration_table = null;
    protected char[] suppression_mask_table = null;
    protected char[] modem_configuration_table = null;

    public void factorySetBasicConfigurationTable(char[] new_basic_config)
    {
        this.basic_configuration_table = new_basic_config;
        // Byte 0 holds the channel count. Channel addresses sit at every second byte from index 6,
        // so three channels read indices 6, 8 and 10. The table must be long enough for that.
        this.numberOfChannels = (int) this.basic_configuration_table[0];
        channelAddress = new char[numberOfChannels];
        for (int i = 0; i < numberOfChannels; i++)
            channelAddress[i] = basic_configuration_table[i * 2 + 6];
    }

    public void factorySetLoggerLatency(Integer milliseconds)
    {
        instrSampleLatency = milliseconds;
        // Stored as tenths of a second, low byte in index 1 and high byte in index 2. For example,
        // 2560 ms gives 256, so index 1 is 0 and index 2 is 1.
        Integer latency = (int) milliseconds / 10;
        basic_configuration_table[1] = (char) latency.byteValue();

        Integer x = latency >> 8;
        basic_configuration_table[2] = (char) x.byteValue();
    }

    public void factorySetLoggerConversionTime(Integer milliseconds)
    {
        instrSampleConversationDelay = milliseconds;
        // Stored in units of 100 ms, low byte in index 3 and high byte in index 4. For example,
        // 1000 ms gives 10 in index 3 and 0 in index 4.
        Integer latency = (int) milliseconds / 100;
        basic_configuration_table[3] = (char) latency.byteValue();

        Integer x = latency >> 8;
        basic_configuration_table[4] = (char) x.byteValue();
    }    
    
    
    public void factorySetLoggerModemFrontPorch(Integer milliseconds)
    {
        // Units of 5 ms, low byte in index 0 and high byte in index 1. For example, 100 ms gives
        // 20.
        Integer latency = (int) milliseconds / 5;
        // if modem configuration table empty then grab it
        if (modem_configuration_table == null)
        {
            try
            {
                readModemConfigurationTable();
            } catch (InstrCommException e)
            {
                debugLogger.error(e.getMessage());
            }
        }

        // If the read above failed, the table is still null when it is written here.
        modem_configuration_table[0] = (char) latency.byteValue();
        Integer val = latency >> 8;
        modem_configuration_table[1] = (char) val.byteValue();
    }

    public void factorySetLoggerModemBackPorch(Integer milliseconds)
    {
        // Units of 5 ms, written to indices 2 and 3. It shares the table with the front porch.
        Integer latency = (int) milliseconds / 5;
        // if modem configuration table empty then grab it
        if (modem_configuration_table == null)
        {
            try
            {
                readModemConfigurationTable();
            } catch (InstrCommException e)
            {
                debugLogger.error(e.getMessage());
            }
        }

        modem_configuration_table[2] = (char) latency.byteValue();
        Integer val = latency >> 8;
        modem_configuration_table[3] = (char) val.byteValue();
    }

    public void factorySetModemDTRLevels(Integer high, Integer low)
    {
        // Keeps the upper six bits of byte 4 and rebuilds the low two: bit 1 is the low DTR level
        // and bit 0 the high. Any nonzero argument counts as set. For example, byte 0x57 with
        // high=1 and low=0 gives 0x54 + 1 = 0x55.
        int input = modem_configuration_table[4] & 0xFC;
        int result = 0;

        if (low != 0)
        {
            result++;
        }

        result = result << 1;

        if (high != 0)
        {
            result++;
        }

        result += input;
        modem_configuration_table[4] = (char) (byte) result;
    }

    public synchronized void factoryResetCalibrationCoefficients(String coeffs)
            throws InstrCommException, InstrCalibrationFailedException
    {
        // Codes longer than six characters return without sending anything.
        if (coeffs.length() > 6)
        {
            return;
        }

        char ack[] = new char[1];
        // Send U command 09 and expect an ACK
        ack[0] = commandhandler.command_U("09", "0000", 1).charAt(0);
        // The U command must be acknowledged before the R frame is sent. Any other reply aborts
        // with a calibration failure.
        if (ack[0] != RBRCommandHandler.ACK_OK.charValue())
        {
            debugLogger.error("ACK OK in response to U000009 failed");
            throw new InstrCalibrationFailedException();
        }

        // Delete all calibration table coefficient values
        String temp = "R" + coeffs + "\0";
        try
        {
            // The checksum covers "R", the code and the trailing NUL. Only its low byte is
            // appended.
            temp += (char) (RBRUtilities.calculateChks(temp) & 0xFF);
        } catch (RBRIllegalArgumentException e)
        {
            debugLogger.error(e.getMessage());
        }
        try
        {
            // A null reply is reported as a calibration failure rather than a communication error.
            commandhandler.sendAndReceiveFixedLengthRBR(temp, 2050, Integer.valueOf(1), Integer.valueOf(1));
        } catch (InstrCommNullReturnException e)
        {
            throw new InstrCalibrationFailedException();
        }
    }

    public final synchronized void factorySetEngineeringUnitsOutputEnabled(boolean enabled)
            throws InstrCapabilityUnsupportedException, InstrCommException
    {
        // Instruments without engineering-unit capability are left unchanged, and no exception is
        // raised.
        if (factoryIsCapableEngUnits())
        {
            setStartCharacteristicsBit(Startcharacteristic.ENGINEERING_UNITS, enabled);
        }
    }

    /**
     * Reads the suppression mask table used to determine the capabilities of
     * the instrument.
     */
    protected synchronized void factoryReadSuppressionMaskForCapabilities()throws InstrCommException
    {
        try 
        {
            //Attempt to read the table
            suppression_mask_table = commandhandler.command_R_CharArray("0200");        
        } catch (InstrCommException e)
        {
            // A table from an earlier successful read is kept. Only when none exists are 33 bytes
            // of 0xFF built, so every capability reads as supported.
            if(suppression_mask_table==null)
            {            
                debugLogger.warn("Virgin logger detected");
                //On failure, create a dummy table that supports everything (Virgin state)
                suppression_mask_table = new char[33];
                for (int i = 0; i < suppression_mask_table.length; i++)
                {
                    suppression_mask_table[i] = (char) 0xFF;
                }
            }
        }
    }

    public Boolean isFactoryMode()
    {
        return isFactoryMode;
    }

    /**
     * The instrument class has configureMetaTable as protected. This class
     * allows a mechanism to call the protected method from other classes.
     * 
     */
    public class ConfigureMetaTableThread extends Thread
    {
        RBRPhysicalLogger instrument;
        String channel;

        ConfigureMetaTableThread(RBRPhysicalLogger instrument, String channel)
        {
            this.instrument = instrument;
            this.channel = channel;
        }

        /**
         * Communication errors are printed only. The caller never sees them.
         */
        public void run()
        {
            try
            {
                instrument.configureMetaTable(channel);
            } catch (InstrCommException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs setMetaTable on its own thread. Errors are printed and not passed back.
     */
    public class StoreMetaTableThread extends Thread
    {
        RBRPhysicalLogger instrument;
        String channel;
        String table;

        StoreMetaTableThread(RBRPhysicalLogger instrument, String table, String channel)
        {
            this.instrument = instrument;
            this.channel = channel;
            this.table = table;
        }

        public void run()
        {
            try
            {
                instrument.setMetaTable(table, channel);
            } catch (InstrCommException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs getMetaTable on its own thread. The result is not kept on the thread.
     */
    public class RetrieveMetaTableThread extends Thread
    {
        RBRPhysicalLogger instrument;
        String channel;

        RetrieveMetaTableThread(RBRPhysicalLogger instrument, String channel)
        {
            this.instrument = instrument;
            this.channel = channel;
        }

        public void run()
        {
            try
            {
                instrument.getMetaTable(channel);
            } catch (InstrCommException e)
            {
                e.printStackTrace();
            }
        }
    }

    private Integer currentPicInterrogationAddress = null;
    private ArrayList<InstrEquippedModuleInfo> modules = new ArrayList<InstrEquippedModuleInfo>();
    public Object[] frontEndCards;
    public ArrayList<Object[]> frontEndCardsList;
    
    public boolean isPingingEnabled = true;

    public boolean finishedInterrogation = true;
    
    private class FrontEndCommsInterrogation extends Thread
    {
        Boolean stop = false;
        public void run()
        {   
            // Both flags are cleared before scanning. Pinging stays off after the scan until
            // setFSMOKToPing turns it back on.
            finishedInterrogation = false;
            isPingingEnabled = false;        
            frontEndCardsList = new ArrayList<Object[]>();
            // Addresses 1 to 87 inclusive are queried one at a time.
            for (int i = 1; i <= 87; i++)
            {
                // Stopping skips the rest of the scan. finishedInterrogation then stays false and
                // frontEndCards is not rebuilt.
                if(stop)
                    return;
                currentPicInterrogationAddress = i;
                String result = commandhandler.internalBusCommand_SendModuleInfo(i);
                InstrEquippedModuleInfo info = null;
                if (result != null)
                {
                    try
                    {
                        info = new InstrEquippedModuleInfo(i, result.toCharArray());
                        modules.add(info);
                        masterLogger.error("FOUND: " + result + " - " + info.address + "  " + info.type + "   " + info.fw_version);
                    } catch (RBRIllegalArgumentException e)
                    {
                        masterLogger.error(e.getMessage());
                    }
                    
                    // Replies that fail to parse are logged and left out of the card list.
                    if (info != null)
                    {
                        Object[] card = new Object[2];//Module id, address
                        card[0] = info.key;
                        card[1] = info.address;
                        frontEndCardsList.add(card);
                    }
                }
            }
            // Each entry is a {module key, address} pair. The entries are in ascending address
            // order.
            frontEndCards = new Object[frontEndCardsList.size()];
            for (int i = 0; i < frontEndCards.length; i++)
            {
                frontEndCards[i] = frontEndCardsList.get(i);
            }
            finishedInterrogation = true;
        }
        
        public void stopInterrogation()
        {
            stop = true;
        }
    }
    
    private class CalibrationExpiryCheckThread extends Thread
    {
        public void run()
        {
            try
            {
                checkIsCalibrationRequired();
            } catch (InstrCommException e)
            {
                debugLogger.error(e.getMessage());
            }
        }
    }
    
    public void setFSMOKToPing(boolean flag)
    {
        isPingingEnabled = flag; 
    }

}
