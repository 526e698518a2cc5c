package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.L2.common.L2State;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;

/**
 * Drives a connected logger over its command handler and keeps a cached L2Description in step with
 * each setting the instrument accepts. Every exchange holds the commandhandler monitor so commands
 * from other threads cannot interleave with a request and its reply.
 */
public class PhysicalL2 implements IL2, IProtocol {

    // Debugging control
    private Logger debugLogger = Log4JLogger.getServerLogger();

    /*
     * Variables of general class functions
     */

    //The class that handles commands and responses with the logger
    private L2CommandHandler commandhandler;

    /**
     * Its fsm supplies the instrument time used as the start time when logging is started
     * immediately.
     */
    private L2ServerModel serverLoggerModel;

    //The parsed description of the logger behaviors and functionality we have determined from the physical logger
    private L2Description description;

    /*
     * Variables needed for communications
     */

    //The list of data characters we are expecting from the logger
    protected String generalReceiveExpression = "(.*)\r\n";

    //How long is the current timeout?
    private Integer timeout = L2CommandHandler.TIMEOUT_GENERAL;

    /**
     * Set true before the erase thread starts and cleared on every way out of the erase step, so
     * it stays true while erasing is still under way.
     */
    protected Boolean isErasingMemory = false;
    private Boolean startNow = false;

    /**
     * Passed to every write. When false, a write that returns true is only logged as unverified,
     * but the cached description is still updated.
     */
    protected Boolean expectResponseFromSetCommands = true;

    //Lookup table from L2State ordinals to the case numbers used in setLoggingEnabled
    private static int[] $SWITCH_TABLE$com$jalrivio$ruskin$L2$common$L2State;

    //---------------------DATA INTERFACE FUNCTIONS----------------------------------------//

    public void setLoggingEnabled(boolean enable) throws InstrCommException
    {
        // Enabling may return before the instrument is logging, because erasing and enabling run
        // on a separate thread. Errors on that thread are only logged and never reach this caller.
        if (enable) //enable or initialize the logger
        {
            L2State instrState = getInstrumentState();

            // The state is read outside the handler lock, so the instrument may change state
            // before the erase thread takes the lock.
            switch ($SWITCH_TABLE$com$jalrivio$ruskin$L2$common$L2State()[instrState.ordinal()])
            {
                /* NOTHING TO DO IN THESE STATES */
                case 2:
                case 3:
                case 9:
                    break;
                /* CLEAR THE MEMORY, THEN ENABLE THE LOGGER */
                case 1:
                case 4:
                case 5:
                case 7:
                case 8:

                    // Must be set before the thread starts so that callers checking the flag see
                    // the erase as pending straight away.
                    isErasingMemory = true;
                    /* START NEW THREAD TO CLEAR THE MEMORY OF THE INSTRUMENT */
                    Thread memClear = new Thread("EraseMemory")
                    {
                        @Override
                        public void run()
                        {
                            try
                            {

                                // At most three attempts, for i = 0, 1 and 2. Only the third
                                // failure, where i + 1 = 3 > 2, is rethrown. Earlier failures fall
                                // through to the next attempt.
                                for (Integer i = 0; i<3;i++) //try this command multiple times
                                {
                                    // The lock is taken per attempt, so other commands can run
                                    // between attempts.
                                    synchronized (commandhandler)
                                    {
                                        // An attempt sends MEMCLEAR only when permitCommand
                                        // answers with the lower-case command name. Otherwise the
                                        // attempt passes without sending anything.
                                        if (commandhandler.permitCommand(LoggerCommands.Command.MEMCLEAR, expectResponseFromSetCommands).equals(LoggerCommands.Command.MEMCLEAR.toString().toLowerCase()))
                                        {
                                            try
                                            {
                                                debugLogger.info(LoggerCommands.Command.MEMCLEAR.toString());

                                                commandhandler.sendAndReceiveRegExpRBR(LoggerCommands.Command.MEMCLEAR.toString(),
                                                        LoggerCommands.Command.MEMCLEAR, 3000, "(.*)\r\n", 1);
                                            }

                                            //if the logger has restarted then proceed with the initiation stage
                                            catch (InstrCommNullReturnException e)
                                            {
                                                // A null return is taken as the logger having
                                                // restarted, so the retries stop and enabling goes
                                                // ahead.
                                                break;
                                            }
                                            catch (InstrCommException ex)
                                            {
                                                //give up after the last attempt
                                                if ((i+1)>2)
                                                {
                                                    isErasingMemory = false;
                                                    throw ex;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Reached after the retries run out or a null return ends them.
                                // The flag is cleared before ENABLE is sent.
                                isErasingMemory = false;

                                String response;
                                // Start time and ENABLE are sent under one lock so no other
                                // command can slip between them. The nested lock taken inside
                                // setLoggingStartTime is the same monitor, and Java monitors are
                                // reentrant.
                                synchronized (commandhandler)
                                {
                                    //Use the current instrument time as the start time when starting now
                                    if (startNow)
                                    {
                                        // The start time is one second after the instrument's own
                                        // clock, so that it is still in the future when ENABLE
                                        // arrives. If the instrument reads 12:00:00, the start
                                        // time sent is 12:00:01.
                                        setLoggingStartTime(serverLoggerModel.fsm.getFSMTime().plusSeconds(1).toDate());
                                    }
                                    /* ENABLE THE LOGGER AND DETERMINE IT'S STATE */
                                    response = commandhandler.readValueFromLogger(LoggerCommands.Command.ENABLE, generalReceiveExpression, timeout);
                                    // Only the parsed value is used below. Any state other than
                                    // LOGGING or PENDING is neither reported nor raised.
                                    response = commandhandler.parseValueFromResponse(LoggerCommands.Command.ENABLE.toString(), response);
                                }

                                //Report the new state if the logger is now logging or pending
                                if (L2State.StringToState(response).equals(L2State.LOGGING)||
                                        L2State.StringToState(response).equals(L2State.PENDING))
                                {
                                    debugLogger.info("Logger is now : " + L2State.StringToState(response).toString());
                                }

                            }
                            catch (InstrCommException e)
                            {
                                // Covers the rethrown third MEMCLEAR failure and any failure of
                                // the start time or ENABLE exchange. All of them end here, on this
                                // thread.
                                isErasingMemory = false;
                                debugLogger.error(e.getMessage());
                            }
                        }
                    };

                    memClear.start();
                    break;

                /* COMMAND COULD NOT BE SENT */
                case 6:
                    // This is the only state in which enabling is refused as busy rather than
                    // failed.
                    throw new InstrCommBusyException("Erasing memory");

                default:
                    debugLogger.error("INSTRUMENT STATE UNKNOWN");
                    throw new InstrCommException("CANNOT ENABLE INSTRUMENT: " +
                           "INSTRUMENT STATE UNKNOWN");
            }
        }
        else  //otherwise the generic stop the logger
        {
            synchronized (commandhandler)
            {
                // The reply is awaited for twice the minimum sampling period, so a minimum period
                // of 500 gives a wait of 1000.
                String response = commandhandler.readValueFromLogger(LoggerCommands.Command.STOP, generalReceiveExpression, description.getMinimumSamplingPeriod() * 2);
                // The parsed reply is discarded. Only an exception from the exchange marks the
                // stop as failed.
                commandhandler.parseValueFromResponse(LoggerCommands.Command.STOP.toString(), response);
            }

            debugLogger.info("Instrument stopped");
        }
    }

    public Boolean setLoggingEndTime(Date endTime) throws InstrCommException
    {
        // endTime must not be null, because toString is called on it before anything is sent.
        debugLogger.info("setLoggingEndTime: " + endTime.toString());

        LocalDateTime nowtime = new LocalDateTime(endTime);
        synchronized (commandhandler)
        {
            // The date is sent in local time, with no time zone.
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ENDTIME, L2Utilities.convertLocalDateTimetoRBRLogger2String(nowtime), expectResponseFromSetCommands))
            {
                // The cached description changes only when the write returns true. A false return
                // leaves it as it was.
                description.setLoggingEndTime(endTime);
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("endtime was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that endtime was set correctly yet");
                }

            }
            else
            {
                debugLogger.warn("endtime was not set correctly");
                return false;
            }
        }
        return true;
    }

    public Boolean setLoggingSamplingPeriod(L2Description desiredDescription) throws InstrCommException, RBRIllegalArgumentException
    {
        Integer sampletime;

        // In continuous mode PERIOD carries the sampling period. In every other mode it carries
        // the bursting interval, and that is the value cached as the sampling period.
        if (desiredDescription.getSamplingMode().equals(L2SamplingMode.CONTINUOUS)) {
            sampletime = desiredDescription.getLoggingSamplingPeriod();
        } else {
            sampletime = desiredDescription.getBurstingInterval();
        }

        debugLogger.info("Set Sample period Time: " + sampletime);

        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.PERIOD, sampletime.toString(), expectResponseFromSetCommands))
            {
                description.setLoggingSamplingPeriod(sampletime);
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("sampling period was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that sampling period was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("sampling period was not set correctly");
                return false;
            }
        }
        return true;
    }

    /*
     * Sets the sampling. Older firmware takes the period, averaging and bursting
     * details as separate commands; newer firmware takes a single sampling command.
     */
    private Boolean setSampling(L2Description description) throws InstrCommException
    {
        boolean continueSampling = true;

        // Compared as a number, so every version up to and including 10.22 takes the
        // separate-command path.
        if(description.getFirmwareVersion()<=10.22) //older firmware: separate commands
        {
            try
            {
                // The && operator short-circuits, so once a step fails, the later commands are not
                // sent at all.
                continueSampling = continueSampling && setLoggingSamplingPeriod(description);
                continueSampling = continueSampling && setAveragingDetails(description);
                continueSampling = continueSampling && setBurstingDetails(description);
            } catch (RBRIllegalArgumentException e)
            {
                debugLogger.error(e.getMessage());
                continueSampling = false;
            }
        }
        else //newer firmware: single sampling command
        {
            HashMap<String, String> sampling = new HashMap<String,String>();
            /* ADD THE SAMPLING PERIOD TO THE SAMPLING LIST */
            sampling.put(LoggerCommands.Key.MODE.toString(), description.getSamplingMode().toString().toLowerCase());
            sampling.put(LoggerCommands.Key.PERIOD.toString(), description.getLoggingSamplingPeriod().toString());

            //if burst sampling is required the add them to the periods
            if (!description.getSamplingMode().equals(L2SamplingMode.CONTINUOUS))
            {
                sampling.put(LoggerCommands.Key.BURSTLENGTH.toString(), description.getBurstingCount().toString());
                sampling.put(LoggerCommands.Key.BURSTINTERVAL.toString(), description.getBurstingInterval().toString());
            }

            synchronized (commandhandler)
            {
                if(commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.SAMPLING, sampling, expectResponseFromSetCommands))
                {
                    // All four values are copied to the cache, burst count and interval included,
                    // even in continuous mode where they were not sent.
                    this.description.setLoggingSamplingPeriod(description.getLoggingSamplingPeriod());
                    this.description.setSamplingMode(description.getSamplingMode());
                    this.description.setBurstingCount(description.getBurstingCount());
                    this.description.setBurstingInterval(description.getBurstingInterval());
                    if (expectResponseFromSetCommands)
                    {
                        debugLogger.warn("sampling details were set correctly");
                    }
                    else
                    {
                        debugLogger.warn("No verification that sampling was set correctly yet");
                    }
                }
                else
                {
                    debugLogger.warn("sampling was not set correctly");
                    continueSampling = false;
                }
            }
        }

        return continueSampling;
    }    

    private Boolean setAveragingDetails(L2Description desiredDescription) throws InstrCommException {
        // Returns true without sending anything when the description has no averaging.
        if (desiredDescription.hasAveraging())
        {
            //The averaging interval is the logging sampling period
            Integer averagePeriod = desiredDescription.getLoggingSamplingPeriod();
            Integer averageCount = desiredDescription.getBurstingCount();

            HashMap<String, String> parameters = new HashMap<String,String>();
            // AVERAGE and TIDE both turn averaging on. Every other mode sends OFF with no count or
            // interval.
            parameters.put(LoggerCommands.Key.STATE.toString(), (desiredDescription.getSamplingMode().equals(L2SamplingMode.AVERAGE)||desiredDescription.getSamplingMode().equals(L2SamplingMode.TIDE)) ? LoggerCommands.State.ON.toString() : LoggerCommands.State.OFF.toString());
            if (desiredDescription.getSamplingMode().equals(L2SamplingMode.AVERAGE)||desiredDescription.getSamplingMode().equals(L2SamplingMode.TIDE))
            {
                parameters.put(LoggerCommands.Key.COUNT.toString(), averageCount.toString());
                parameters.put(LoggerCommands.Key.INTERVAL.toString(), averagePeriod.toString());
            }

            synchronized (commandhandler)
            {
                if(commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.AVERAGING, parameters, expectResponseFromSetCommands))
                {
                    description.setBurstingCount(desiredDescription.getBurstingCount());
                    description.setBurstingInterval(desiredDescription.getBurstingInterval());
                    if (expectResponseFromSetCommands)
                    {
                        debugLogger.warn("averaging details were set correctly");
                    }
                    else
                    {
                        debugLogger.warn("No verification that averaging was set correctly yet");
                    }
                }
                else
                {
                    debugLogger.warn("averaging was not set correctly");
                    return false;                    
                }
            }
        }
        return true;
    }

    private Boolean setBurstingDetails(L2Description desiredDescription) throws InstrCommException {
        // Returns true without sending anything when the description has no bursting. In that case
        // the altitude below is not sent either.
        if (desiredDescription.hasBursting())
        {
            HashMap<String, String> bursting = new HashMap<String,String>();
            // BURST and WAVE both turn bursting on. Every other mode sends OFF only.
            bursting.put(LoggerCommands.Key.STATE.toString(), (desiredDescription.getSamplingMode().equals(L2SamplingMode.BURST) || desiredDescription.getSamplingMode().equals(L2SamplingMode.WAVE)) ? LoggerCommands.State.ON.toString() : LoggerCommands.State.OFF.toString());
            if (desiredDescription.getSamplingMode().equals(L2SamplingMode.BURST) || desiredDescription.getSamplingMode().equals(L2SamplingMode.WAVE))
            {
                bursting.put(LoggerCommands.Key.COUNT.toString(), desiredDescription.getBurstingCount().toString());
                // The burst INTERVAL key carries the sampling period, not the bursting interval.
                bursting.put(LoggerCommands.Key.INTERVAL.toString(), desiredDescription.getLoggingSamplingPeriod().toString());
            }

            synchronized (commandhandler)
            {
                if(commandhandler.writeMulipleValuesToLogger(LoggerCommands.Command.BURSTING, bursting, expectResponseFromSetCommands))
                {
                    description.setBurstingCount(desiredDescription.getBurstingCount());
                    description.setBurstingInterval(desiredDescription.getBurstingInterval());
                    if (expectResponseFromSetCommands)
                    {
                        debugLogger.warn("Bursting details were set correctly");
                    }
                    else
                    {
                        debugLogger.warn("No verification that bursting was set correctly yet");
                    }
                }
                else
                {
                    debugLogger.warn("Bursting was not set correctly");
                    return false;
                }

                // Altitude is written only after bursting succeeded, and under the same lock. A
                // failure here returns false even though the bursting settings are already applied
                // and cached.
                if (desiredDescription.hasInstrumentAltitude())
                {
                    // Always two decimals, so 12.3 is sent as "12.30" and 5 as "5.00". The decimal
                    // separator follows the JVM default locale.
                    DecimalFormat df = new DecimalFormat("0.00");

                    if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.ALTITUDE, df.format(desiredDescription.getInstrumentAltitude()), expectResponseFromSetCommands))
                    {
                        description.setInstrumentAltitude(desiredDescription.getInstrumentAltitude());
                        if (expectResponseFromSetCommands)
                        {
                            debugLogger.warn("Altitude was set correctly");
                        }
                        else
                        {
                            debugLogger.warn("No verification that altitude was set correctly yet");
                        }
                    }
                    else
                    {
                        debugLogger.warn("Altitude was not set correctly");
                        return false;
                    }
                }
            }

        }
        return true;
    }
    
    private Boolean setStreamingDetails(L2Description description) throws InstrCommException {

        boolean result = true;
       
        // USB is set first. If it fails, RS232 is not attempted, because && short-circuits.
        result = result && setUSBStreamingEnabled(description);
        result = result && setRS232StreamingEnabled(description);

        return result;
    }    

    public Boolean setLoggingStartTime(Date logStartTime) throws InstrCommException
    {
        debugLogger.info("setLoggingStarTime: " + logStartTime.toString());

        // logStartTime must not be null, because toString is called on it above before anything is
        // sent.
        LocalDateTime nowtime = new LocalDateTime(logStartTime);
        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.STARTTIME, L2Utilities.convertLocalDateTimetoRBRLogger2String(nowtime), expectResponseFromSetCommands))
            {
                description.setLoggingStartTime(logStartTime);
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("starttime was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that starttime was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("starttime was not set correctly");
                return false;
            }
        }
        return true;
    }

    public Boolean setAveragingPermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        // An instrument without the capability gets no command, and this counts as success.
        if (!desiredFactoryDescription.isCapableAveraging())
        {
            return true;
        }

        synchronized (commandhandler)
        {
            // The permission is sent as lower-case allowed or denied. The cached description is
            // not touched.
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.AVERAGING, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isAveragingAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Averaging PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that averaging PERMISSION was set correctly yet");
                }                
            }
            else
            {
                debugLogger.warn("Averaging PERMISSION was not set correctly");
                return false;
            }
        }
        return true;
    }

    public Boolean setAveragePermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        if (!desiredFactoryDescription.isCapableAveraging())
        {
            return true;
        }

        synchronized (commandhandler) {
            // Normal and fast permissions are sent in order under one lock. If the first fails,
            // the second is not sent.
            if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.AVERAGE, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isAveragingAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Averaging PERMISSION was set correctly");
                } else
                {
                    debugLogger.warn("No verification that averaging PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("Averaging PERMISSION was not set correctly");
                return false;
            }

            if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.FASTAVERAGE, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isFastAverageAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                // The details are read back only after both permission writes succeed, and still
                // under the lock.
                readAverageDetails();

                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("FastAveraging PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that fastAveraging PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("FastAveraging PERMISSION was not set correctly");
                return false;
            }
        }

        return true;
    }

    public Boolean setBurstingPermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        if (!desiredFactoryDescription.isCapableBursting())
        {
            return true;
        }

        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.BURSTING, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isBurstingAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Bursting PERMISSION was set correctly");
                } else
                {
                    debugLogger.warn("No verification that bursting PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("Bursting PERMISSION was not set correctly");
                return false;
            }
        }
        return true;
    }

    public Boolean setBurstPermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        if (!desiredFactoryDescription.isCapableBursting())
        {
            return true;
        }

        synchronized (commandhandler)
        {
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.BURST, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isBurstingAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Bursting PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that bursting PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("Bursting PERMISSION was not set correctly");
                return false;
            }

            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.FASTBURST, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isFastBurstAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                // The details are read back only after both the BURST and FASTBURST writes
                // succeed.
                readBurstDetails();

                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("FastBursting PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that fastBursting PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("fastBursting PERMISSION was not set correctly");
                return false;
            }
        }

        return true;
    }

    public Boolean setTidePermission(L2FactoryDescription desiredFactoryDescription) throws InstrCommException {

        if (!desiredFactoryDescription.isCapableTide())
        {
            return true;
        }

        synchronized (commandhandler)
        {
            // TIDE comes first and FASTTIDE second. A TIDE failure returns false before FASTTIDE
            // is sent.
            if(commandhandler.writeSingleValueToLogger(LoggerCommands.Command.TIDE, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isTideAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("Tide PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that tide PERMISSION was set correctly yet");
                }
            }
            else
            {
                debugLogger.warn("Tide PERMISSION was not set correctly");
                return false;
            }

            if (commandhandler.writeSingleValueToLogger(LoggerCommands.Command.FASTTIDE, LoggerCommands.Key.PERMISSION, (desiredFactoryDescription.isFastTideAllowed()) ? LoggerCommands.Permission.ALLOWED.toString().toLowerCase() : LoggerCommands.Permission.DENIED.toString().toLowerCase(), expectResponseFromSetCommands))
            {
                // The details are read back only after both tide permission writes succeed.
                readTideDetails();

                if (expectResponseFromSetCommands)
                {
                    debugLogger.warn("FastTide PERMISSION was set correctly");
                }
                else
                {
                    debugLogger.warn("No verification that fastTide PERMISSION was set correctly yet");
                }                
            }
            else
            {
                debugLogger.warn("fastTide PERMISSION was not set correctly");
                return false;
            }
        }
        return true;
    }

}
