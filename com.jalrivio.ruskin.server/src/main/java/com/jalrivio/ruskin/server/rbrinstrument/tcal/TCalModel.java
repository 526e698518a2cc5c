package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.server.common.IRBRBonjourService;
import com.jalrivio.ruskin.server.common.ServerClientChannel;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Modelattributes and methods  for a TCal style instrument
 */
public class TCalModel
        implements
        IRBRBonjourService {

    /////////////////////
    //                //
    //   ATTRIBUTES   //
    //                //
    /////////////////////
    private static Double defaultSetpoint1 = -4.25d;
    /**
     * These and the defaults below form the 15 set points loaded by setUpModel. Entries from
     * defaultSetpoint8 on all repeat 35.0, so when stepping, a set point is matched by its index
     * as well as its value.
     */
    private static Double defaultSetpoint2 = 0.7d;
    private static Double defaultSetpoint3 = 6.4d;
    private static Double defaultSetpoint4 = 12.1d;
    private static Double defaultSetpoint5 = 17.9d;
    private static Double defaultSetpoint6 = 23.6d;
    private static Double defaultSetpoint7 = 29.2d;
    private static Double defaultSetpoint8 = 35.0d;
    private static Double defaultSetpoint9 = 35.0d;
    private static Double defaultSetpoint10 = 35.0d;
    private static Double defaultSetpoint11 = 35.0d;
    private static Double defaultSetpoint12 = 35.0d;
    private static Double defaultSetpoint13 = 35.0d;
    private static Double defaultSetpoint14 = 35.0d;
    private static Double defaultSetpoint15 = 35.0d;

    //Logging
    private Logger debugLogger = Log4JLogger.getClientLogger();

    //Date format for threads
    protected SimpleDateFormat simpleDateFormater =
            new SimpleDateFormat(
                    "hh:mm:ss");

    //Connection settings
    protected Boolean advertiseonlyonlocalhost = false;
    protected String comPort;
    protected CommPortIdentifier commPortIdentifier;
    protected String host;
    protected String serviceName;

    //Objects
    protected ITCal instrument;
    protected TCalSocketCommandHandler socketInstrument;
    protected Boolean isSeriallyConnected;
    private volatile ServerClientChannel channel;

    //Ports for socket bath
    protected Integer bathSocket;
    protected Integer sprtSocket;

    //Setpoint variables
    protected int currentSetPointIndex = 0;

    //Temperatures
    protected Double recentTemperature;
    protected Double[] recentTemperatures;
    protected Double previousBathTemperature;

    //Bath settings
    protected Boolean previousIsHeaterHigh = false;
    protected Boolean previousIsCoolerEnabled = false;
    protected Boolean previousIsExpansionValveOpen = false;
    protected Boolean previousIsBackPressureEnabled = false;

    //Bath Parameters
    protected Boolean[] allParameters = {false, false, false, false};

    //Bath Socket is valid
    protected Boolean isBathGood;
    protected Boolean isSPRTGood;

    //Timers
    protected volatile Boolean running = false;
    /**
     * The update thread creates the timer and writer threads. running is shared with the timer
     * thread: it is set true just before a timer starts and false when the timer is killed or no
     * run is active.
     */
    protected MyUpdateThread updateThread = null;
    protected MyTimerThread timerThread = null;
    protected volatile DatabaseWriterThread databaseWriterThread = null;

    //Temperature Variables
    protected Double restTemp = -5d;
    protected Double currentSetPoint = null;
    protected Double lastKnownSetPoint = null;
    protected Double[] currentTemps;

    //Sampling rates and other constants
    protected Integer autoSamplingRate;
    protected Boolean isHeaterHigh;
    protected Integer numOfSetpointsEnabled = 0;

    //TimeStamps
    protected DateTime timeStamp = null;

    //Power variables
    protected Integer dutyCycle;

    //Setpoint variables
    protected Double[] allSetPoints = new Double[12];

    //Timeout variables
    protected Long[] timeOuts = new Long[12];

    //Starting setpoint flag
    protected volatile Boolean started = false;

    //Remaining time on set point
    protected volatile Long setpointRemaingTime = null;

    //Has a setpoint been reached
    protected Boolean isAtSetPoint = false;

    //String to hold remaining time
    protected String timeRemaing = "--";

    //looping flag
    protected Boolean loopTest = false;

    //Current timeout
    protected Long currentTimeOut = null;

    //Loop iteration
    protected Integer iteration = 0;

    //Minimum and maximum setpoints for slider
    protected Integer minSetpoint = -4500;
    protected Integer maxSetpoint = 5500;

    //These constants are used to determine if conditions are stable
    protected Double avg = 0.0;
    protected Double std = 0.0;
    protected Integer avgCount = 0;
    protected Integer nstat = 100;
    protected Integer ndx = 0;
    /**
     * The FIFO length is fixed here from nstat's value at construction, which is 100. Changing
     * nstat later does not resize it. Readings are added every 4 s by the writer thread, so a full
     * window covers about 400 s.
     */
    protected FixedLengthFIFO<Double> bathReadings = new FixedLengthFIFO<Double>(nstat);

    //DatabaseWriter for writing data to a database
    protected DatabaseWriter databaseWriter = new DatabaseWriter();

    //Bath and sprt names
    protected Hashtable<Integer, String> portTable;
    protected Integer portBase = 8000;
    protected String bathAlias;
    protected String sprtAlias;

    //////////////////////
    //                 //
    //   CONSTRUCTOR   //
    //                 //
    //////////////////////
    public TCalModel(
            String serviceName,
            String comPort,
            Integer bathSocket,
            Integer sprtSocket,
            Boolean isSeriallyConnected)
            throws NoSuchPortException, PortInUseException, IOException {

        //Set the local variables
        this.isSeriallyConnected = isSeriallyConnected;

        //Check if it is serially connected
        if (isSeriallyConnected) {
            //Get the com port identifier
            commPortIdentifier = CommPortIdentifier.getPortIdentifier(comPort);

            //Set the TCalInstrument ITCal instance
            instrument = new TCalSerialCommandHandler(commPortIdentifier);

            //Create the channel for the bath connection
            channel = new ServerClientChannel(this, bathSocket);
            // Serial mode never calls setUpModel and starts no update thread. allSetPoints and
            // timeOuts keep their all-null 12-entry field values, and the aliases stay null.
            channel.activate();

            //Set the local socket and comport variables
            this.bathSocket = bathSocket;
            this.comPort = comPort;

        } else {
            //Set the name of the service
            this.serviceName = serviceName;

            //Set the host name
            this.host = comPort;
            this.bathSocket = bathSocket;
            this.sprtSocket = sprtSocket;

            // In socket mode the comPort argument carries the host name. The handler's two sockets
            // are checked for null below before anything uses them.
            instrument =
                    new TCalSocketCommandHandler(
                            comPort,
                            bathSocket,
                            sprtSocket);

            //Set the connection object
            socketInstrument =
                    (TCalSocketCommandHandler) instrument;


            //Check it exists
            if (socketInstrument.getBathSocket() != null
                    && socketInstrument.getSPRTSocket() != null) {

                //Validate the sprt socket
                isSPRTGood = socketInstrument.isSPRTSocketARealSPRTSocket();

                //Validate the bath socket
                isBathGood = socketInstrument.isBathSocketARealBathSocket();

                //Check the access
                if (isBathGood && isSPRTGood) {
                    //Set up the class memberfields
                    setUpModel();

                    //Create and start the update thread
                    updateThread = new MyUpdateThread();
                    // setUpModel must run before this, because the thread reads allSetPoints and
                    // timeOuts as soon as a run is started.
                    updateThread.start();

                    //Create the channel for the bath connection
                    channel = new ServerClientChannel(this);
                    channel.activate();
                } else {
                    //Close sockets
                    if (socketInstrument.getBathSocket() != null) {
                        // If either socket fails validation, both are closed and no thread or
                        // channel is started, so getChannel returns null.
                        socketInstrument.getBathSocket().close();
                    }

                    if (socketInstrument.getSPRTSocket() != null) {
                        socketInstrument.getSPRTSocket().close();
                    }
                }
            } else {
                //Close sockets
                if (socketInstrument.getBathSocket() != null) {
                    // If a socket is missing, the other one is still released. No thread or
                    // channel is created.
                    socketInstrument.getBathSocket().close();
                }

                if (socketInstrument.getSPRTSocket() != null) {
                    socketInstrument.getSPRTSocket().close();
                }
            }
        }
    }

    //////////////////////////////////
    //                             //
    //   TCal instrument methods   //
    //                             //
    //////////////////////////////////

    /**
     * Method isCommunicating
     *
     * @return boolean
     */
    public boolean isCommunicating() {
        return instrument.isConnected();
    }

    /**
     * Sets up the port names, default timeouts and default set points
     * for an instrument connected over sockets
     */
    public void setUpModel() {

        //Set up the port table
        portTable = new Hashtable<Integer, String>();

        //Put the default ports in
        portTable.put(8000, "Bath1");
        portTable.put(8001, "Sprt1");
        portTable.put(8002, "Bath2");
        portTable.put(8003, "Sprt2");
        portTable.put(8004, "Bath3");
        portTable.put(8005, "Sprt3");
        portTable.put(8006, "Bath4");
        portTable.put(8007, "Sprt4");

        //Set the bath and sprt alias
        bathAlias = portTable.get(bathSocket);
        sprtAlias = portTable.get(sprtSocket);

        //Set the default timeouts
        Long[] setTimeOuts = new Long[12];
        for (int i = 0; i < setTimeOuts.length; i++) {
            // The timer counts down one per second, so 1200 gives 20 minutes per set point, shown
            // as "00:20:00".
            setTimeOuts[i] = new Long(1200);
        }
        //Set the set points
        Double[] cachedSetPoints =
                {defaultSetpoint1,
                 defaultSetpoint2,
                 defaultSetpoint3,
                 defaultSetpoint4,
                 defaultSetpoint5,
                 defaultSetpoint6,
                 defaultSetpoint7,
                 defaultSetpoint8,
                 defaultSetpoint9,
                 defaultSetpoint10,
                 defaultSetpoint11,
                 defaultSetpoint12,
                 defaultSetpoint13,
                 defaultSetpoint14,
                 defaultSetpoint15};
        //Apply them
        setTimeOuts(setTimeOuts);
        // This replaces the 12-entry field with the 15 defaults. timeOuts keeps 12 entries, so
        // numOfSetpointsEnabled must stay at or below 12 or timeOuts[i] goes out of range.
        setCachedSetPoints(cachedSetPoints);
    }

    /**
     * Method getBathName
     * Returns the name given to sockets connecting to the bath
     *
     * @return String
     */
    public String getBathName() {
        return bathAlias;
    }

    /**
     * Method getSprtName
     * Returns the name given to sockets connecting to the sprt
     *
     * @return String
     */
    public String getSprtName() {
        return sprtAlias;
    }

    /**
     * Returns the host of the instrument (does
     * not asks the instrument
     * directly)
     *
     * @return Returns the String containing the host for this instrument
     */
    public String getHost() {
        return host;
    }

    /**
     * Method to get whether the SPRT socket is good
     *
     * @return Boolean
     */
    public Boolean isSPRTGood() {
        return isSPRTGood;
    }

    /**
     * Method to get whether the bath socket is good
     *
     * @return Boolean
     */
    public Boolean isBathGood() {
        return isBathGood;
    }

    /**
     * Method getBathSocket
     * Returns the socket object for read and write to the bath
     *
     * @return Socket
     */
    public Socket getBathSocket() {
        // Only valid in socket mode. In serial mode instrument is a TCalSerialCommandHandler, and
        // this cast throws ClassCastException.
        return
                ((TCalSocketCommandHandler) instrument).getBathSocket();
    }

    /**
     * Method getSprtSocket
     * Returns the socket object for read and write to the sprt
     *
     * @return Socket
     */
    public Socket getSprtSocket() {
        // Same rule as getBathSocket: socket mode only.
        return
                ((TCalSocketCommandHandler) instrument).getSPRTSocket();
    }

    /**
     * Returns the comPort used for the instrument (If it is a socket
     * connection it will
     * return null)
     *
     * @return Returns the String containing the comPort for this instrument
     */
    public String getComPort() {
        return comPort;
    }

    /**
     * Method getChannel
     *
     * @return ServerClientChannel
     */
    public ServerClientChannel getChannel() {
        return channel;
    }

    /**
     * Return the port the bath should be advertised on
     * (If it is a socket connection)
     *
     * @return Integer
     */
    public Integer getPort() {
        return bathSocket;
    }

    /**
     * Method isSeriallyConnected
     *
     * @return Boolean
     */
    public Boolean isSeriallyConnected() {
        return isSeriallyConnected;
    }

    /**
     * Sets the setpoint of the heating bath
     *
     * @param currentSetPoint this is the desired temperature
     */
    public synchronized void setSetPoint(Double currentSetPoint) {
        // The bath gets the new value first, then the cache. setParameters compares against
        // currentSetPoint, so the cache must be updated before it runs.
        instrument.setSetPoint(currentSetPoint);

        //Set the instance variable to this value
        this.currentSetPoint = currentSetPoint;

        //Set the bath parameters
        if (recentTemperature == null) {
            recentTemperature = getTemperature();
        }
        // setParameters reads the bath temperature itself, so this is a second read.
        setParameters();
    }

    /**
     * This method sets some parameters within the
     * bath in order to maintain a temperature
     */
    private void setParameters() {

        //Read the bath temperature to decide the settings
        Double backgroundTemperature = instrument.getBathTemperature();

        // Both branches set the heater high and the cooler on. They differ only in the valve and
        // the back pressure. Example with set point 23.6: bath 17.0 takes this branch (valve high,
        // back pressure off). Bath 10.0 (below 15) or 25.0 (above the set point) takes the else
        // branch. Double.compareTo orders NaN above every value. So a NaN set point with the bath
        // at or above 15 lands here, and a NaN bath reading lands in the else branch.
        if (backgroundTemperature.compareTo(currentSetPoint) < 0 && !(backgroundTemperature < 15.0)) {
            //Below the set point and at or above 15 degrees
            if (backgroundTemperature.compareTo(currentSetPoint) <= 0) {
                //Heater (f1) = 1
                //Cooler (f2) = 1
                //ExpansionValve (f3) = 1
                //BackPressure (f4) = 0

                //Set the heater on high
                this.setHeater(true);

                //Turn the cooler on
                this.enableCooler(true);

                //Turn the expansion valve on high
                this.setExpansionValveHigh(true);

                //Turn backpressure pump off
                this.enableBackPressure(false);

                //Print out parameters to debugging
                debugLogger.info(
                        "\n" +
                                "Heater(f1)=1" + "\n" +
                                "Cooler(f2)=1" + "\n" +
                                "ExpansionValve(f3)=1" + "\n" +
                                "BackPressure(f4)=0");
            }
        } else {
            //At or above the set point, or below 15 degrees
            //Heater (f1) = 1
            //Cooler (f2) = 1
            //ExpansionValve (f3) = 0
            //BackPressure (f4) = 1

            //Set the heater on high
            this.setHeater(true);

            //Turn the cooler on
            this.enableCooler(true);

            //Turn the expansion valve to normal
            this.setExpansionValveHigh(false);

            //Turn backpressure pump on
            this.enableBackPressure(true);

            //Print out parameters to debugging
            debugLogger.info(
                    "\n" +
                            "Heater(f1)=1" + "\n" +
                            "Cooler(f2)=1" + "\n" +
                            "ExpansionValve(f3)=0" + "\n" +
                            "BackPressure(f4)=1");
        }
    }

    /**
     * Returns the set point currently held by the model
     *
     * @return Double
     */
    public Double getCurrentSetPoint() {
        return currentSetPoint;
    }

    /**
     * Returns the setPoint that the bath
     * is attempting to achieve
     *
     * @return Returns the Double containing the setpoint for this instrument
     */
    private Double getSetPoint() {
        return instrument.getSetPoint();
    }

    /**
     * Obtains the current temperature measured from
     * the bath
     *
     * @return Returns a double containing the temperature of the instrument
     */
    public Double getTemperature() {
        //Get the bath temperature
        recentTemperature = instrument.getBathTemperature();

        //Set the previous value to current if null
        if (previousBathTemperature == null) {
            // previousBathTemperature is set only while null, so it keeps the first reading ever
            // taken.
            previousBathTemperature = recentTemperature;
        }

        return recentTemperature;
    }

    /**
     * Returns the most recently read temperatures
     *
     * @return Double[]
     */
    public Double[] getCurrentTemperatures() {
        return recentTemperatures;
    }

    /**
     * Obtains the current temperatures measured from
     * the bath
     *
     * @return Returns an array containing the temperatures of the instrument
     */
    private Double[] getTemperatures() {
        //Get the bath temperature
        Double[] temps = instrument.getTemperatures();

        //Nothing returned, let the caller poll again
        if (temps == null) {
            return null;
        }
        recentTemperatures = temps;

        //Obtain the first item and set as recent temp
        recentTemperature = recentTemperatures[0];

        //Set the previous bath temperature
        if (previousBathTemperature == null) {
            // recentTemperature always mirrors index 0 of the latest array.
            // previousBathTemperature is filled only once, as in getTemperature.
            previousBathTemperature = recentTemperatures[0];
        }

        return recentTemperatures;
    }

    /**
     * Sets the heater to high
     *
     * @param high is a boolean value where true indicated high and false
     *             indicates low
     */
    public void setHeater(Boolean high) {
        //Tell the instrument to set the heater
        instrument.setHeaterHigh(high);
    }

    /**
     * Indicates whether the heater is high or
     * low
     *
     * @return Returns true if the heater is high or false if it is low
     */
    public Boolean isHeaterHigh() {
        //Update the instrument
        Boolean tempIsHeaterHigh = instrument.isHeaterHigh();

        //Check if it is null
        if (tempIsHeaterHigh == null) {
            // If the instrument returns null, the last known value is returned instead (false
            // before any successful read). The same pattern is used for the cooler, the valve and
            // the back pressure.
            return previousIsHeaterHigh;
        } else {
            //Set the previous value value
            previousIsHeaterHigh = tempIsHeaterHigh;

            //return the field back
            return tempIsHeaterHigh;
        }
    }

    /**
     * Turns the cooler on or off
     *
     * @param enable is a boolean in which true indicates on
     *               and false indicates off
     */
    public void enableCooler(Boolean enable) {
        //Tell the instrument to switch on the cooler
        instrument.enableCooler(enable);
    }

    /**
     * Returns value indicating whether or not
     * the cooler is turned on or off
     *
     * @return Returns true if the Cooler is on or false
     */
    public Boolean isCoolerEnabled() {
        //Obtain the cooling value from the instrument
        Boolean tempIsCoolerEnabled = instrument.isCoolerEnabled();

        //Check if it is null
        if (tempIsCoolerEnabled == null) {
            return previousIsCoolerEnabled;
        } else {
            //Set the previous value
            previousIsCoolerEnabled = tempIsCoolerEnabled;

            //return the field back
            return tempIsCoolerEnabled;
        }
    }

    /**
     * Switches the expansion valve between normal (false)
     * and high (true)
     *
     * @param high true for high, false for normal
     */
    public void setExpansionValveHigh(Boolean high) {
        //Set the expansion valve
        instrument.setExpansionValveHigh(high);
    }

    /**
     * Returns a value indicating whether the expansion
     * valve is wide open or not
     *
     * @return Returns true if the expansion valve is
     *         open
     */
    public Boolean isExpansionValveOpen() {
        //Obtain the wide open value from the instrument
        Boolean tempIsWideOpen = instrument.isExpansionValveOpen();

        //Check if it is null
        if (tempIsWideOpen == null) {
            return previousIsExpansionValveOpen;
        } else {
            //Set the previous expansion value open
            previousIsExpansionValveOpen = tempIsWideOpen;

            //return the field back
            return tempIsWideOpen;
        }
    }

    /**
     * Enables or disables the back pressure pump
     *
     * @param enable Decide whether or not to enable the
     *               back pressure pump
     */
    public void enableBackPressure(Boolean enable) {
        //Tell the instrument to either enable or disable the backpressure pump
        instrument.enableBackPressure(enable);
    }

    /**
     * Returns whether the back pressure is on or off
     *
     * @return Will return true if the back pressure pump
     *         is on
     */
    Boolean isBackPressureEnabled() {

        //Obtain the back pressure value from the instrument
        Boolean tempIsBackPressureEnabled = instrument.isBackPressureEnabled();

        //Check if it is null
        if (tempIsBackPressureEnabled == null) {
            return previousIsBackPressureEnabled;
        } else {
            //Set the previous back pressure enables value
            previousIsBackPressureEnabled = tempIsBackPressureEnabled;

            //return the field back
            return tempIsBackPressureEnabled;
        }
    }

    /**
     * Method getDNSSDResource
     * Returns the service type this instrument is advertised under
     *
     * @return String
     */
    public String getDNSSDResource() {
        // This is the DNS-SD service type the bath is advertised under.
        return "_tcal._tcp";
    }

    /**
     * Method getInstrumentSleepStatus
     * The bath is always reported as awake
     *
     * @return SleepStatus
     */
    public SleepStatus getInstrumentSleepStatus() {
        return SleepStatus.AWAKE;
    }

    /**
     * Method getServiceName
     *
     * @return String
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns whether this instrument is public
     *
     * @return Always false
     */
    public Boolean isPublic() {
        return false;
    }

    /**
     * returns a boolean value indicating
     * whether or not the instrument is
     * sampling automatically
     *
     * @return Returns true if the instrument is
     *         currently sampling automatically
     * @throws Exception
     */
    public Boolean isStreaming()
            throws Exception {
        return false;
    }

    /**
     * Sets the automatic sampling rate (the rate at which
     * the instrument
     * automatically provides a measurement at its outputs)
     *
     * @param samplingRate specifies the sampling rate
     */
    public void setAutoSamplingRate(Integer samplingRate) {

        //Set the auto sampling rate
        instrument.setAutoSamplingRate(samplingRate);
    }

    /**
     * Returns an integer value specifying the number of
     * samples a second that the instrument is auto sampling at.
     *
     * @return Returns the integer indicating the auto sampling rate
     */
    public Integer getAutoSamplingRate() {

        //Get the current auto sampling rate
        return instrument.getAutoSamplingRate();
    }

    /**
     * Indicates whether the instrument can be connected
     * to, and instructions sent over the interface
     *
     * @return Returns true if the instrument can be connected to
     */
    public Boolean isSupported() {

        //TODO Check to see if there is a problem (can you see the instrument)

        //Return true (indicating that it is supported)
        return true;
    }

    //////////////////////////
    //                     //
    //   EXPOSED METHODS   //
    //                     //
    //////////////////////////

    /**
     * This is a method to check if the set point has been reached
     *
     * @return true means that the bath is stable at the current setpoint,
     *         false means that it is not (yet)
     */
    Boolean checkSetPointReached() {
        //Reset the avg and std
        avg = 0.0d;
        // avg and std read 0.0 whenever this call does not compute them, for example before nstat
        // readings exist.
        std = 0.0d;

        //Check if we're at a setpoint yet
        //If we are then check whether it has become stable
        if (isAtSetPoint) {
            //Then we are at the setpoint check if we are stable
            if (bathReadings.size() >= nstat) {
                //We are ready to check if we are stable
                ArrayList<Double> workingData = new ArrayList<Double>();
                for (int i = 0; i < nstat; i++) {
                    // This takes the nstat newest readings, newest first. The order does not
                    // affect the average or the deviation.
                    workingData.add(bathReadings.get(bathReadings.size() - 1 - i));
                }

                //Calculate the avg and std
                Double[] avgStd = StandardDeviation.calculateAVGandSTD(workingData);

                //Apply them to model
                avg = avgStd[0];
                std = avgStd[1];

                //Check the stability
                if (Math.abs((double) avg - currentSetPoint) <= 0.01d &&
                        std < 0.001d) {
                    return true;
                } else {
                    workingData = null;
                    return false;
                }
            } else {
                // Too few readings to judge yet. isAtSetPoint stays set. Only a new set point
                // chosen by the update thread clears it.
                return false;
            }
        } else {
            //We are not currently at a setpoint so continue

            //Check if we've reached a setpoint (if so set a bool)
            if (currentTemps[0] != null && Math.abs(currentTemps[0] - currentSetPoint) <= 0.01d) {
                // Entering the ±0.01 band only arms isAtSetPoint. This call still returns false,
                // so stability is judged from the next poll on. Example: set point 6.4 and reading
                // 6.395 arm it, while 6.42 does not.
                debugLogger.info(
                        "******* Temp and Setpoint are the same *******");

                //Then the temperature is the same as the setpoint
                isAtSetPoint = true;
                return false;
            } else {
                //Set the bool to false as we are adjusting to the setpoint
                isAtSetPoint = false;
                // Outside the band and not yet armed, the flag stays false. Once armed, it is not
                // cleared here even if the temperature drifts away.
                return false;
            }
        }
    }

    /**
     * Method update
     * This is a polling method to obtain any changes from the
     * instrument
     */
    protected void updateTemperature() {
        //Set up temp variable
        Double[] tempTemps = null;

        //Keep reading until the instrument returns temperatures
        while ((tempTemps =
                getTemperatures()) == null) {
        }

        // currentTemps is replaced only by a non-null array. Index 0 drives the set point and
        // stability checks, and index 1 is only written to the database.
        currentTemps =
                tempTemps;

        // During a run with no cached set point, the value is taken back from the bath.
        if (started && currentSetPoint == null) {
            //Get the currentSetPoint
            currentSetPoint = getSetPoint();
        }
    }

    /**
     * Method updateDutyCycle
     * Reads the duty cycle from the bath and caches it
     */
    protected void updateDutyCycle() {
        dutyCycle = getDutyCycle();
    }

    /**
     * Method update - Set point
     */
    protected void updateSetPoint() {

        //Obtain the new set point
        Double tempSetPoint = getSetPoint();

        //Set the last known setpoint
        lastKnownSetPoint = currentSetPoint;

        //Set the Instance variable
        currentSetPoint = tempSetPoint;

        //Check if the variable is null
        while (currentSetPoint == null) {
            //Then obtain it
            currentSetPoint = getSetPoint();
        }

        //Reapply the bath parameters once a valid set point follows a NaN one
        if (lastKnownSetPoint != null &&
                lastKnownSetPoint.equals(Double.NaN) &&
                !currentSetPoint.equals(Double.NaN)) {
            // equals is used rather than ==, because == is false for NaN while Double.equals
            // compares bit patterns, so NaN equals NaN. lastKnownSetPoint holds the set point from
            // the previous poll, and setParameters here sees the newly read set point.
            setParameters();
        }
    }

    /**
     * Method getStarted
     *
     * @return Boolean
     */
    public Boolean getStarted() {
        return started;
    }

    /**
     * Method getNumberOfSetPointsEnabled
     *
     * @return Integer
     */
    public Integer getNumberOfSetPointsEnabled() {
        return numOfSetpointsEnabled;
    }

    /**
     * Method getSampledTime
     * Returns the time of the last database sample
     *
     * @return DateTime
     */
    public DateTime getSampledTime() {
        return timeStamp;
    }

    /**
     * Method getallSetpoints
     *
     * @return Double[]
     */
    public Double[] getallSetpoints() {
        return allSetPoints;
    }

    /**
     * Method getTimeOuts
     *
     * @return Long[]
     */
    public Long[] getTimeOuts() {

        //Log if missing
        if (timeOuts == null) {
            debugLogger.info(
                    "TimeOuts are null.......but how");
        }

        //Return timeouts
        return timeOuts;
    }

    /**
     * Method getCurrentTimeOut
     *
     * @return Long
     */
    public Long getCurrentTimeOut() {
        return currentTimeOut;
    }

    /**
     * Method getIteration
     *
     * @return Integer
     */
    public Integer getIteration() {
        return iteration;
    }

    /**
     * Method getTimeRemaining
     * Returns the seconds left on the current set point
     *
     * @return Long
     */
    public Long getTimeRemaining() {
        return setpointRemaingTime;
    }

    /**
     * Method setIteration
     */
    public void setIteration(Integer iteration) {
        this.iteration = iteration;
    }

    /**
     * Method setTimeOuts
     */
    public void setTimeOuts(Long[] timeOuts) {
        this.timeOuts = timeOuts;
    }

    /**
     * Method setNumberOfSetPoints
     */
    public void setNumberOfSetPoints(Integer numOfSetpointsEnabled) {
        this.numOfSetpointsEnabled = numOfSetpointsEnabled;
    }

    /**
     * Method setCachedSetPoints
     */
    public void setCachedSetPoints(Double[] allSetPoints) {
        this.allSetPoints = allSetPoints;
    }

    /**
     * Method setStarted
     */
    public void setStarted(Boolean started) {
        this.started = started;
    }

    /**
     * Method setBathID
     */
    public void setBathID(String bathAlias) {
        this.bathAlias = bathAlias;
    }

    /**
     * Method setSPRTID
     */
    public void setSPRTID(String sprtAlias) {
        this.sprtAlias = sprtAlias;
    }

    /**
     * Method getBathID
     *
     * @return String
     */
    public String getBathID() {
        return bathAlias;
    }

    /**
     * Method getSPRTID
     *
     * @return String
     */
    public String getSPRTID() {
        return sprtAlias;
    }

    /**
     * Method addReadingToList
     * Adds the latest bath temperature to the stability readings
     */
    public void addReadingToList() {
        //Add to the bath reading queue (only proper readings)
        if (currentTemps[0] != null && !currentTemps[0].isNaN()) {
            // Null and NaN readings are skipped so they do not enter the average and deviation.
            // currentTemps must already be set, which the update thread guarantees by reading
            // temperatures before it creates this thread.
            bathReadings.add(currentTemps[0]);
        }

    }

    /**
     * Method advertiseOnlyOnLocalHost
     *
     * @return Boolean
     */
    public Boolean advertiseOnlyOnLocalHost() {
        return advertiseonlyonlocalhost;
    }

    /**
     * Method setMinSetPoint
     */
    public void setMinSetPoint(Integer minSetpoint) {
        this.minSetpoint = minSetpoint;
    }

    /**
     * Method getMinSetPoint
     *
     * @return Integer
     */
    public Integer getMinSetPoint() {
        return minSetpoint;
    }

    /**
     * Method setMaxSetPoint
     */
    public void setMaxSetPoint(Integer maxSetpoint) {
        this.maxSetpoint = maxSetpoint;
    }

    /**
     * Method getMaxSetPoint
     *
     * @return Integer
     */
    public Integer getMaxSetPoint() {
        return maxSetpoint;
    }

    /**
     * Method isLooping
     *
     * @return Boolean
     */
    public Boolean isLooping() {
        return loopTest;
    }

    /**
     * Method setIsLooping
     */
    public void setIsLooping(Boolean loopTest) {
        this.loopTest = loopTest;
    }

    /**
     * Returns the cached bath parameters
     * {isHeaterHigh,isCoolerEnabled,isExpansionValveOpen,isBackPressureEnabled}
     *
     * @return Boolean[]
     */
    public Boolean[] getAllBathParameters() {
        //Check is it exists
        if (allParameters == null) {
            //Then need to make it
            allParameters = new Boolean[]{false, false, false, false};
        }

        //Return the parameters
        return allParameters;
    }

    /**
     * Method updateParameters
     * Reads the bath parameters from the instrument
     */
    protected void updateParameters() {
        //Check is it exists
        if (allParameters == null) {
            //Then need to make it
            //{isHeaterHigh,isCoolerEnabled,isExpansionValveOpen,isBackPressureEnabled}
            allParameters = new Boolean[4];
        }

        //Set the bath parameters
        allParameters[0] = isHeaterHigh();
        // The order must stay heater, cooler, valve, back pressure, to match the layout documented
        // on getAllBathParameters.
        allParameters[1] = isCoolerEnabled();
        allParameters[2] = isExpansionValveOpen();
        allParameters[3] = isBackPressureEnabled();
    }

    /**
     * Method setRestTemp
     */
    public void setRestTemp(Double restTemp) {
        this.restTemp = restTemp;
    }

    /**
     * Method getRestTemp
     *
     * @return Double
     */
    public Double getRestTemp() {
        return this.restTemp;
    }

    /* (non-Javadoc)
     * @see com.jalrivio.ruskin.server.common.IRBRBonjourService#getExposedMethodsClass()
      */
    public Class getExposedMethodsClass() {
        return TCalExposedMethods.class;
    }

    /* (non-Javadoc)
     * @see com.jalrivio.ruskin.server.common.IRBRBonjourService#getName()
      */
    public String getName() {
        return "TCal";
    }

    /* (non-Javadoc)
     * @see com.jalrivio.ruskin.server.common.IRBRBonjourService#isInitialising()
      */
    public Boolean isInitialising() {
        return false;
    }

    /**
     * Returns the DutyCycle read from the bath
     *
     * @return Integer
     */
    public Integer getDutyCycle() {
        //Get the duty cycle from the instrument
        return instrument.retrieveDutyCycleFromBath();
    }

    /**
     * Method getCurrentDutyCycle
     * Returns the last cached duty cycle
     *
     * @return Integer
     */
    public Integer getCurrentDutyCycle() {
        return dutyCycle;
    }

    //////////////////////
    //                 //
    //   KILL THREAD   //
    //                 //
    //////////////////////

    /**
     * Method killThreads
     * Asks the update, database writer and timer threads to stop
     */
    public void killThreads() {
        // Each call only clears that thread's own flag. The update thread exits after its current
        // 2 s sleep and the writer after its 4 s sleep.
        if (updateThread != null) {
            updateThread.stopRunning();
        }

        if (databaseWriterThread != null) {
            databaseWriterThread.stopRunning();
        }

        // A timer thread exists only while a set point is being timed, so it may be null here.
        if (timerThread != null) {
            timerThread.stopRunning();
        }
    }

    //////////////////////
    //                 //
    //   TIMER THREAD  //
    //                 //
    //////////////////////

    /**
     * The timer thread is cached and controlled on the class side
     */
    class MyTimerThread
            extends
            Thread {

        //Parameters
        Long hours;
        Long minutes;
        Long seconds;

        //The thread will run while this particular instance is true
        private volatile boolean isRunning = true;

        /**
         * Method stopRunning
         * This stops the thread
         */
        public void stopRunning() {
            //Set the boolean to false to stop the thread
            isRunning = false;
        }

        /**
         * Method run
         * This method runs the conditions for the timer thread
         */
        public void run() {
            //Debug
            debugLogger.info("TIMER Started");

            //Print out the remaining time
            if (setpointRemaingTime != null) {
                debugLogger.info(
                        "TIMER time -    " +
                                setpointRemaingTime.toString());
            }

            //Create the keep alive while(1) loop
            while (running) {
                //Check if it is just stopping
                if (!isRunning) {
                    // The loop ends if either the shared running flag or this instance's own flag
                    // is cleared.
                    break;
                }

                try {
                    // If the run is no longer started, the display is reset and the timer exits
                    // without touching the remaining time.
                    if (started) {
                        //Check that the timer is still valid
                        if (setpointRemaingTime != null && setpointRemaingTime != 0) {
                            //Count the time left
                            hours = setpointRemaingTime / 3600;
                            // Example: 3725 s gives 3725 / 3600 = 1 hour, (3725 − 3600) / 60 = 2
                            // minutes and 3725 − 3600 − 120 = 5 seconds, shown as "01:02:05".
                            minutes = (setpointRemaingTime - (hours * 3600)) / 60;
                            seconds = setpointRemaingTime - (hours * 3600) - (minutes * 60);

                            //Put the time remaining into the format 00:00:00
                            timeRemaing =
                                    String.format(
                                            Locale.ENGLISH,
                                            "%02d:%02d:%02d",
                                            hours,
                                            minutes,
                                            seconds);
                        } else {
                            //Stop everything
                            timeRemaing = "--";
                            // At zero the remaining time becomes null. The update thread treats
                            // null or ≤ 0 as expired, interrupts this thread and moves on.
                            setpointRemaingTime = null;
                        }

                        //Call the sleep method for 1 second
                        Thread.sleep(1000);

                        //Minus 1 from setpointTimeremaining
                        synchronized (TCalModel.this) {
                            if (setpointRemaingTime != null && setpointRemaingTime > 0) {
                                //Decrement the remaining time
                                setpointRemaingTime = setpointRemaingTime - 1l;
                            }
                        }
                    } else {
                        //set the timer and stop the thread
                        timeRemaing = "--";
                        return;
                    }
                }//How to deal with the interrupted exception
                catch (InterruptedException ie) {
                    // The update thread interrupts this thread when it kills it, and this is where
                    // the thread exits. The sleep is the usual place the interrupt lands.
                    debugLogger.info(
                            "******** TIMER INTERRUPTED (TCalModel)......Stopping");

                    //Set the timer
                    timeRemaing = "--";

                    //Return from thread
                    return;
                }
            }
        }
        //End of run method
    }

    ////////////////////////////
    //                       //
    //   UPDATE MEASUREMENT  //
    //                       //
    ////////////////////////////

    /**
     * The thread to update the temperatures and step through the set points
     */
    class MyUpdateThread
            extends
            Thread {

        //The thread will run while this particular instance is true
        private volatile boolean isRunning = true;

        /**
         * Method stopRunning
         * This stops the thread
         */
        public void stopRunning() {
            //Set the boolean to false to stop the thread
            isRunning = false;
        }

        /**
         * Method run
         * This method runs the conditions for
         * the thread to
         * constantly update the temperature
         */
        public void run() {
            //Debug
            debugLogger.info(
                    "Created and started update thread in TCalModel");

            //Create the keep alive while(1) loop
            while (isRunning) {
                // The order matters. Temperatures are read first so currentTemps is set before the
                // writer thread below and checkSetPointReached dereference currentTemps[0].
                // updateSetPoint then overwrites currentSetPoint with the bath's own value on
                // every poll.
                try {
                    //Call the local update method (every two seconds)
                    updateTemperature();
                    updateSetPoint();
                    updateParameters();
                    updateDutyCycle();

                    // The writer is started once, and only after the first successful temperature
                    // read.
                    if (databaseWriterThread == null) {
                        databaseWriterThread = new DatabaseWriterThread();
                        databaseWriterThread.start();
                    }

                    // This is the set point stepping cycle. It runs once per 2 s poll while a run
                    // is started.
                    if (started) {
                        //We are starting set points
                        //Check if current point is null
                        if (currentSetPoint == null) {
                            //Then set the current set point
                            currentSetPoint = allSetPoints[0];
                        }

                        //Check if the current setpoint has been reached
                        if (checkSetPointReached() && timerThread == null) {
                            //Find the timeout for the current set point
                            for (int i = 0; i < numOfSetpointsEnabled; i++) {
                                //Then check the set point that is current
                                if (currentSetPoint.equals(allSetPoints[i]) && i == currentSetPointIndex) {
                                    //Set the currenttimeout
                                    debugLogger.info(
                                            "Timer: i=" + i + "- Index=" + currentSetPointIndex + "setpoint=" + currentSetPoint.equals(allSetPoints[i]));
                                    // The set point read back from the bath is compared with the
                                    // cached values by exact Double equality. The bath must echo
                                    // the value unchanged, and the index must also match, because
                                    // several defaults share the value 35.0.
                                    currentTimeOut = timeOuts[i];

                                    // If no entry matches, currentTimeOut keeps its previous
                                    // value.
                                    break;
                                }
                            }

                            //Set the remaining time to current timeout
                            if (setpointRemaingTime == null) {
                                // Only a null remaining time is replaced, so a countdown already
                                // in progress is kept. After expiry the timer thread sets it back
                                // to null.
                                setpointRemaingTime = currentTimeOut;
                            }

                            //Kick off the timer thread
                            running = true;
                            // The timerThread == null guard above ensures at most one timer runs
                            // per set point.
                            timerThread = new MyTimerThread();
                            timerThread.start();
                        }

                        //Check to kill the timer thread
                        if (timerThread != null && (setpointRemaingTime == null || setpointRemaingTime <= 0)) {
                            //Kill the timer thread
                            timerThread.interrupt();
                            // Clearing the reference lets the next set point start a fresh timer
                            // once it is reached and stable.
                            timerThread = null;

                            //Stop the timer and reset the value
                            running = false;

                            //Navigate to the next point in the array
                            for (int i = 0; i < numOfSetpointsEnabled; i++) {
                                //Then check the set point that is current
                                if (currentSetPoint.equals(allSetPoints[i]) && i == currentSetPointIndex) {
                                    //Debug the current index
                                    debugLogger.info(
                                            "i=" + i + "- Index=" + currentSetPointIndex + "setpoint=" + currentSetPoint.equals(allSetPoints[i]));

                                    // i + 1 must be within the enabled count and below 12, the
                                    // length of timeOuts. Sending the new point through
                                    // setSetPoint also reapplies the bath parameters.
                                    if (i + 1 < numOfSetpointsEnabled) {
                                        //Get the next set point
                                        currentSetPoint = allSetPoints[i + 1];

                                        //Send the set point to the bath
                                        setSetPoint(currentSetPoint);

                                        //Set the currenttimeout
                                        currentTimeOut = timeOuts[i + 1];

                                        //Reset the at-setpoint flag
                                        isAtSetPoint = false;

                                        //Increment the index
                                        currentSetPointIndex++;

                                        //Debug counter
                                        debugLogger.info(
                                                "+++++++++ New Set point: " + currentSetPoint + " at index " + currentSetPointIndex);

                                        // Without this break, the loop would reach i + 1, which
                                        // now matches both the new value and the incremented
                                        // index, and would advance a second time in the same poll.
                                        break;
                                    } else {
                                        // Last enabled point reached. The run either wraps to
                                        // index 0, counting an iteration, or ends with the bath
                                        // sent to restTemp (−5 by default) and iteration reset to
                                        // 0.
                                        debugLogger.info(
                                                "+++++++++ No more points to try");

                                        //check to see if we are looping
                                        if (loopTest) {
                                            //Then start at the beginning and return to top
                                            currentSetPoint = allSetPoints[0];
                                            // Wrapping back re-sends the first set point, so the
                                            // bath parameters are reapplied for it.
                                            setSetPoint(currentSetPoint);

                                            //set current timeout
                                            currentTimeOut = timeOuts[0];

                                            //Set index
                                            currentSetPointIndex = 0;
                                            // Clearing the flag makes the first point wait for the
                                            // ±0.01 band and a full stable window again.
                                            isAtSetPoint = false;

                                            //Debug counter
                                            debugLogger.info(
                                                    "+++++++++ Looping back: " + currentSetPoint);

                                            //Increment iteration counter
                                            iteration++;
                                        } else {
                                            //Stop the test and go back to rest temp
                                            started = false;

                                            //set iterations back to 0
                                            iteration = 0;

                                            //Set the rest temp
                                            setSetPoint(restTemp);
                                        }
                                        //End of check if looping
                                        isAtSetPoint = false;
                                    }
                                }//End of for loop
                            }
                        }
                    } else {
                        //Reset the timer
                        // When no run is active, all stepping state is cleared. The next start
                        // then begins at index 0, using the bath's set point or allSetPoints[0].
                        // The set point is cleared under the lock that setSetPoint holds.
                        synchronized (TCalModel.this) {
                            setpointRemaingTime = null;
                            currentSetPoint = null;
                        }
                        running = false;
                        currentSetPointIndex = 0;

                        //Stop the timer thread
                        if (timerThread != null) {
                            // Interrupting wakes the timer from its sleep so it exits at once
                            // instead of finishing its current second.
                            timerThread.interrupt();
                            timerThread = null;
                        }
                    }

                    //Keep alive loop
                    Thread.sleep(2000);
                }//End of keep alive
                //How to deal with the interrupted exception
                catch (InterruptedException ie) {
                    debugLogger.info(
                            "************ MyUpdateThread (TCalModel)******** INTERRUPTED......Stopping");

                    //Stop the timer thread
                    if (timerThread != null) {
                        // The update thread owns the timer, so the timer is stopped along with it.
                        timerThread.interrupt();
                    }

                    //Return from thread
                    return;
                }
            }
        }

        //End of run method
    }

    ////////////////////////
    //                   //
    //   DATA WRITER     //
    //                   //
    ////////////////////////

    /**
     * The thread to update the database entries for
     * recording purposes
     */
    class DatabaseWriterThread
            extends
            Thread {

        //The thread will run while this particular instance is true
        private volatile boolean isRunning = true;

        /**
         * Method stopRunning
         * This stops the thread
         */
        public void stopRunning() {
            //Set the boolean to false to stop the thread
            isRunning = false;
        }

        /**
         * Method run
         * This method runs the conditions for
         * the database thread to
         * constantly update the
         * databases
         */
        public void run() {

            //Debug
            debugLogger.info(
                    "Starting DatabaseWriter Thread");

            //Start the loop
            while (isRunning) {
                //Add the reading to the stability list
                addReadingToList();

                //Check if a run has been started
                if (started) {
                    //Then you want to add the readings to the database for
                    //recording purposes
                    timeStamp = new DateTime();

                    //Check it is not null and not nan
                    if (timeStamp != null &&
                            bathAlias != null &&
                            sprtAlias != null &&
                            currentSetPoint != null &&
                            !currentSetPoint.isNaN() &&
                            currentTemps[0] != null &&
                            currentTemps[1] != null &&
                            !currentTemps[0].isNaN() &&
                            !currentTemps[1].isNaN()) {
                        //Request to write the data
                        databaseWriter.writeBathReading(
                                timeStamp,
                                bathAlias,
                                sprtAlias,
                                currentSetPoint,
                                currentTemps[0],
                                currentTemps[1]);
                    } else {
                        // This error repeats every 4 s for as long as a run is started and any
                        // value is missing or NaN, for example when an alias is null.
                        debugLogger.error(
                                "Something was either null or NAN so we aren't writing data to the database");
                    }
                }

                //Sleep for 4 seconds
                try {
                    // Readings are added to the stability window every 4 s, whether or not a run
                    // is started. The checks every 2 s can therefore see the same window twice.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    debugLogger.error(
                            "DataBaseWriter interrupted");

                    // An interrupt ends the writer at once, without another reading or write.
                    break;
                }

                //Keep alive loop
            }
        }

        //End of run method
    }

}
