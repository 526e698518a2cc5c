package com.jalrivio.ruskin.ui.editors.pages.ccal;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Page for switching the rig's relays and setting the glycol register.
 */
public class CCalConfigurationPage extends FormPage {
    private final String HOST = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(com.jalrivio.ruskin.data.preferences.PreferenceConstants.CCAL_RELAY_HOST);
    private final String HOST2 = com.jalrivio.ruskin.data.Activator.getDefault().getPreferenceStore().getString(com.jalrivio.ruskin.data.preferences.PreferenceConstants.CCAL_CONTROLLER_HOST);
    private static final String GLYCOL_CHILLER = "Glycol chiller"; //$NON-NLS-1$
    private static final String GLYCOL_PUMP = "Glycol pump"; //$NON-NLS-1$
    private static final String SEAWATER_PUMP = "Seawater pump"; //$NON-NLS-1$
    private static final String GLYCOL_HEATER = "Glycol heater"; //$NON-NLS-1$
    private static final String OFF = "Off"; //$NON-NLS-1$
    private static final String ON = "On"; //$NON-NLS-1$
    private static final String UNKNOWN = "Unknown"; //$NON-NLS-1$
    private static final String CONFIGURATION = "Configuration"; //$NON-NLS-1$
    private static final String REGISTER_LABEL = "Glycol"; //$NON-NLS-1$
    private static final String HOT_LABEL = "HOT"; //$NON-NLS-1$
    private static final String COLD_LABEL = "COLD"; //$NON-NLS-1$

    
    private Color colorWhite = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

    private Logger debugLogger = Log4JLogger.getServerLogger();

    /**
     * Backing section.
     */
    private Section parentSection;

    /**
     * Backing composite.
     */
    private Composite parent;

    /**
     * Status check thread
     */
    PageUpdateThread pageUpdateThread;

    /**
     * Boolean to control when our thread continues or stops
     */
    Boolean runThreads = true;
    Boolean runtest = false;
    
    /**
     * Display the page was created on.
     */
    Display display = Display.getCurrent();

    String bathHost;
    Integer bathPort;
    Socket bathSocket;
    PrintWriter bathOut;
    BufferedReader bathIn;

    String controllerHost;
    /**
     * Standard Modbus TCP port.
     */
    Integer modBusPort=502;
    /**
     * This is the range of the glycol register and of both scales; values up to 4095 fit in the
     * two bytes of a register.
     */
    static Integer registerMaximum=4095;
    static Integer registerMinimum=0;
    /**
     * Static, so one controller socket is shared by every instance of this page.
     */
    static Socket controllerSocket;
    PrintWriter controllerOut;
    InputStream controllerIn;
    /**
     * Both addresses fit in one byte, as the request frames require.
     */
    static char addressOfFirstRegister=0x0a;
    static char addressOfSecondRegister=0x0b;
    
    RegisterChangeListener registerChangeListener= new RegisterChangeListener();

    Label coldLabel;
    Label hotLabel;
    Thread register1UpdateThread=null;  

    //A bit of array setup here should make things easier for adding or reducing relays.
    Label[] relayName = new Label[4];
    /**
     * Index i is relay i in the bath commands, so reordering these names relabels the relays.
     */
    String[] names = new String[] {GLYCOL_CHILLER, GLYCOL_PUMP, SEAWATER_PUMP, GLYCOL_HEATER}; //Try to control the names so we don't get any surprises
    Label[] relayState = new Label[4];
    /**
     * Indexed by the bath's state reply of 0, 1 or 2.
     */
    String[] states = new String[] {OFF, ON, UNKNOWN};   //Also try and control the names here so we see what is going on
    Button[] relayButtons = new Button[4];
    /**
     * Set on the UI thread when a box is clicked, and cleared once the update loop has sent that
     * relay's change.
     */
    Boolean[] stateChanged = {false,false,false,false};

    Scale scaleRegister1;
    Scale displayRegister1;

    Scale scaleRegister2;
    Scale displayRegister2;

    RelayChangeListener relayChangeListener=new RelayChangeListener();

    public CCalConfigurationPage(FormEditor editor, String id, String title) {
        super(editor, id, title);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        FormToolkit toolkit = managedForm.getToolkit();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
     
        this.parentSection = toolkit.createSection(form.getBody(), Section.NO_TITLE);
        this.parentSection.setText(CONFIGURATION);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        this.parentSection.setLayoutData(gd);
      
        this.parent = toolkit.createComposite(parentSection);
        parentSection.setClient(parent);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.verticalSpacing = 2;
        this.parent.setLayout(layout);
        this.parent.setLayoutData(new GridData(GridData.FILL_BOTH));
  
        //Create the composites required for the GUI to work.
        createChangeRelayStateSection(this.parent);
        createRegisterSection(this.parent);

        //Once the composites are in place start up the UpdateThread.
        pageUpdateThread = new PageUpdateThread();
        // The thread is started only after both sections exist, because it uses relayButtons and
        // the scales.
        pageUpdateThread.start();
    }
    
    /**
     * The main work here is to stop the UpdateThread
     */
    @Override
    public void dispose() {
        super.dispose();
        //Try to stop the 'run' loops of our threads
        runThreads = false;
        runtest=false;
        
        if(pageUpdateThread != null) {
            pageUpdateThread.interrupt();
            pageUpdateThread=null;
        }
        //Clean up after ourselves
        try {
            if(bathSocket != null) {
                //This should have already been shutdown but we'll try to tidy up
                bathSocket.close();
                bathIn.close();
                bathOut.close();
            }
        } catch(IOException ioE){
            ioE.printStackTrace();
        }
    }

    //Not currently called; the relay states are shown through the check boxes.
    private void createDisplayRelayStateSection(Composite parent) {
        Composite mainComposite = new Composite(parent, SWT.BORDER);
        GridLayout gl=new GridLayout();
        gl.numColumns = 2;
        gl.makeColumnsEqualWidth = false;
        gl.verticalSpacing = 2;
        mainComposite.setLayout(gl);
        mainComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,false));
        mainComposite.setBackground(colorWhite);

        for(int i=0;i<4;i++){
            relayName[i] = new Label(mainComposite, SWT.NONE);
            relayName[i].setText(names[i] + ":");
            relayName[i].setBackground(colorWhite);

            relayState[i] = new Label(mainComposite, SWT.NONE);
            relayState[i].setText(states[2]);
            relayState[i].setBackground(colorWhite);
        }
    }
    
    private void createChangeRelayStateSection(Composite parent) {
        Composite mainComposite = new Composite(parent, SWT.BORDER);
        GridLayout gl=new GridLayout();
        gl.numColumns = 1;
        gl.makeColumnsEqualWidth = false;
        gl.verticalSpacing = 0;
        mainComposite.setLayout(gl);
        mainComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,false));
        mainComposite.setBackground(colorWhite);

        //The buttons are created in the order 0, 3, 1, 2
        relayButtons[0]  = new Button(mainComposite, SWT.CHECK);
        relayButtons[0].setText(names[0]);
        relayButtons[0].addSelectionListener(relayChangeListener);
        relayButtons[0].setBackground(colorWhite);
        
        relayButtons[3]  = new Button(mainComposite, SWT.CHECK);
        relayButtons[3].setText(names[3]);
        relayButtons[3].addSelectionListener(relayChangeListener);
        relayButtons[3].setBackground(colorWhite);
        
        relayButtons[1]  = new Button(mainComposite, SWT.CHECK);
        relayButtons[1].setText(names[1]);
        relayButtons[1].addSelectionListener(relayChangeListener);
        relayButtons[1].setBackground(colorWhite);
        
        relayButtons[2]  = new Button(mainComposite, SWT.CHECK);
        relayButtons[2].setText(names[2]);
        relayButtons[2].addSelectionListener(relayChangeListener);
        relayButtons[2].setBackground(colorWhite);
    }
    
    private void createRegisterSection(Composite parent) {
        Composite mainComposite = new Composite(parent,SWT.BORDER);
        GridLayout gl=new GridLayout();
        gl.numColumns=2;
        gl.makeColumnsEqualWidth=false;
        gl.verticalSpacing= 0;
        gl.horizontalSpacing=20;
        mainComposite.setLayout(gl);
        GridData gd= new GridData(SWT.LEFT,SWT.CENTER, false, false);
        gd.heightHint=200;
        mainComposite.setLayoutData(gd);
        mainComposite.setBackground(colorWhite);

        Label glycolLbl= new Label(mainComposite,SWT.NONE);
        glycolLbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false,2,1));
        glycolLbl.setText(REGISTER_LABEL);
        glycolLbl.setBackground(colorWhite);

        hotLabel = new Label(mainComposite, SWT.NONE);
        hotLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false,2,1));
        hotLabel.setText(HOT_LABEL);
        hotLabel.setBackground(colorWhite);
        
        // This runs on the UI thread and blocks it until the controller replies, for up to about a
        // second. Two registers are read but only the first sets the scales; without a reading
        // they stay at the minimum.
        Integer[] registerReadBack=readRegisterState(addressOfFirstRegister,2);
        if(registerReadBack[0] != null && Platform.getOS().contains("macosx")) {
            //The vertical scale runs the other way on Mac OS X, so flip the values
            for(int i=0;i<registerReadBack.length;i++) {

                // With minimum 0 this is 4095 - v, so a reading of 1000 shows as 3095. The same
                // flip is applied when writing, so the register always holds the unflipped value.
                registerReadBack[i]=registerMaximum-(registerReadBack[i]-registerMinimum);
            }
        }

        scaleRegister1 = new Scale(mainComposite, SWT.VERTICAL);
        GridData gdScale = new GridData(SWT.FILL, SWT.CENTER, true, true);
        scaleRegister1.setLayoutData(gdScale);
        scaleRegister1.setSize(12, 12);
        scaleRegister1.setMaximum(registerMaximum);
        scaleRegister1.setMinimum(registerMinimum);
        if(registerReadBack[0] != null) scaleRegister1.setSelection(registerReadBack[0]); //This is the first part of our reading
        // (4095 - 0) / 4 = 1023 per page step.
        scaleRegister1.setPageIncrement((registerMaximum-registerMinimum)/4);
        // MouseUp is used rather than Selection, so a drag writes once when released instead of at
        // every step.
        scaleRegister1.addListener(SWT.MouseUp, registerChangeListener);
        scaleRegister1.setBackground(colorWhite);
        
        displayRegister1 = new Scale(mainComposite, SWT.VERTICAL);
        GridData gdDisplay = new GridData(SWT.FILL, SWT.CENTER, true, true);
        displayRegister1.setLayoutData(gdDisplay);
        displayRegister1.setSize(12, 12);
        displayRegister1.setMaximum(registerMaximum);
        displayRegister1.setMinimum(registerMinimum);
        if(registerReadBack[0] != null) displayRegister1.setSelection(registerReadBack[0]); //This is the first part of our reading
        displayRegister1.setPageIncrement((registerMaximum-registerMinimum)/4);
        // This scale is disabled because it only shows the value RegisterUpdateThread steps
        // towards.
        displayRegister1.setEnabled(false);

        coldLabel=new Label(mainComposite, SWT.NONE);
        coldLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false,2,1));
        coldLabel.setText(COLD_LABEL);
        coldLabel.setBackground(colorWhite);
    }

    
    private Boolean connectToBath(String bathHost,  Integer bathPort) {
        this.bathHost=bathHost;
        this.bathPort=bathPort;
        
        try {
            bathSocket = new Socket(bathHost, bathPort);
            // Each command char goes out as one byte through this Cp1252 writer, so the 0xFE that
            // starts every relay command is sent as the byte 0xFE.
            bathOut  = new PrintWriter(new BufferedWriter(new OutputStreamWriter(bathSocket.getOutputStream(),"Cp1252")),true);
            bathIn  = new BufferedReader(new InputStreamReader(bathSocket.getInputStream()));
            return true;

        } catch (UnknownHostException e) {
            this.debugLogger.error("Don't know about host: " + bathHost);

        } catch (IOException e) {
            this.debugLogger.error("Couldn't get I/O the connection to: " + bathHost);
            // On an IOException every bath field is closed and set to null, so callers must check
            // the returned flag before calling bathWrite.
            if (bathSocket != null) {
                try { 
                    bathSocket.close();
                    if (bathOut != null){
                        bathOut.close();
                    }
                    if (bathIn != null){
                        bathIn.close();
                    }
                } catch (IOException e2) {
                    this.debugLogger.error(e2.getMessage());
                }
            }
            bathSocket=null;
            bathOut=null;
            bathIn=null;
        }
        return false;
    }

    public void enableAllRelays() {
        for(int i=0;i<4;i++){
            enableRelay(i);
        }
    }

    public synchronized Integer enableRelay(int index) {
        // Relay i is switched on by sending 0xFE and then i + 0x08; relay 2 sends 0x0A.
        return bathWrite(new char[]{0xFE,(char)(index+0x08)});
    }
   
    public void disableAllRelays() {
        for(int i=0;i<4;i++){
            disableRelay(i);
        }
    }

    public synchronized Integer disableRelay(int index) {
        // Switching off sends the relay index itself; relay 2 sends 0x02.
        return bathWrite(new char[]{0xFE,(char)index});
    }

    public synchronized Integer getRelayState(int i) {
        // Querying sends i + 0x10; relay 2 sends 0x12. The reply is one character.
        return bathWrite(new char[]{0xFE,(char)(i+0x10)});
    }

    /**
     * Sends a command to the bath and returns the single reply value.
     */
    public synchronized Integer bathWrite(char[] temp) {
        // This needs an open bath connection made by connectToBath.
        bathOut.write(temp);
        bathOut.flush();
        return bathRead();
    }
    
    public synchronized Integer bathRead() {
        Integer result = null;
        try {
            //The reply is a single character
            result = bathIn.read();
        } catch (IOException e) {
            this.debugLogger.error(e.getMessage());
        }
        return result;
    }
    
    public String[] getAllRelayStateText() {
        String[] returnValue = new String[4];
        for(int i=0;i<4;i++){
            Integer result=getRelayState(i);
            // The reply is used as an index into states: 0 is Off, 1 is On and 2 is Unknown. No
            // reply, when the bath read fails, is Unknown too.
            returnValue[i] = states[result != null ? result : 2];
        }
        return returnValue;
    }
    
    public Boolean[] getAllRelayStates() {
        Boolean[] bs= new Boolean[4];
        for(int i=0;i<4;i++) {
            // Only a reply of 1 counts as on; every other value, or no reply, leaves the box
            // unchecked.
            if(Integer.valueOf(1).equals(getRelayState(i))) {
                bs[i] = true;
            } else {
                bs[i] = false;
            }
        }
        return bs;
    }

    public void disableAllRelayCheckBoxes() {
        display.asyncExec(new Runnable() {
            public void run() {
                // The page may be disposed before this runnable runs.
                if (parent.isDisposed()) return;
                for(int i=0;i<4;i++){
                    relayButtons[i].setEnabled(false);
                }
            }
        });
    }

    public void enableAllRelayCheckBoxes() {
        display.asyncExec(new Runnable() {
            public void run() {
                if (parent.isDisposed()) return;
                for(int i=0;i<4;i++){
                    relayButtons[i].setEnabled(true);
                }
            }
        });
    }

    private Boolean connectToController(String controllerHost) {
        this.controllerHost=controllerHost;
        
        try {
            controllerSocket = new Socket(controllerHost,modBusPort);
            // Each char of a frame goes out as one byte through this ISO-8859-1 writer, so a char
            // 0x0A is sent as the byte 0x0A and a char 0x80 as the byte 0x80.
            controllerOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(controllerSocket.getOutputStream(),"ISO-8859-1")),true);
            controllerIn = controllerSocket.getInputStream();
            return true;
        }catch (UnknownHostException e) {
            this.debugLogger.error("Don't know about host: " + controllerHost);
        }catch (IOException e) {
            this.debugLogger.error("Couldn't get I/O connection to: " + controllerHost);
            if (controllerSocket != null) {
                try { 
                    controllerSocket.close();
                    if (controllerOut != null){
                        controllerOut.close();
                    }
                    if (controllerIn != null){
                        controllerIn.close();
                    }
                } catch (IOException e2) {
                    this.debugLogger.error(e2.getMessage());
                }
            }
            controllerSocket=null;
            controllerOut=null;
            controllerIn=null;
        }
        return false;
    }

    public synchronized Integer[] controllerWrite(char[] temp) {
        controllerOut.write(temp);
        controllerOut.flush();
        return controllerRead();
    }

    public synchronized Integer[] controllerRead() {
        ArrayList<Integer> tempList=new ArrayList<Integer>(); 
        byte[] result = null;
        Integer[] result2 = null;
        try {
            // This all assumes we already have a connection; read until the whole reply has arrived
            int count=0;
            int length=0;
            // A Modbus TCP frame is at most 260 bytes, and its bytes 4-5 count the bytes after them.
            result= new byte[260];
            // This polls every 1 ms for up to about a second, reading what has arrived until the
            // frame is whole, so a reply that comes in pieces is read in full; with no reply by
            // then the result is empty. An interrupt or an IOException ends the wait early, and
            // either one makes the method return null.
            while(count++ < 1000 && (length<6 || length<6+((0xFF & result[4])<<8 | (0xFF & result[5])))){
                if(controllerIn.available()>0){
                    length+=controllerIn.read(result,length,result.length-length);  //We get a count back so we can now manage the length
                } else {
                    Thread.sleep(1);
                }
            }
            result2= new Integer[length];
            for(int i=0;i<length;i++) {
                // Java bytes are signed, so the mask is needed: a byte 0xF0 becomes 240, not -16.
                result2[i] = ( 0xFF & result[i]);
            }
        }catch (IOException e) {
            this.debugLogger.error(e.getMessage());
        } catch (InterruptedException ie) {
            this.debugLogger.error(ie.getMessage());
        }
        return result2;
    }
 
    /**
     * Reads consecutive registers from the controller, starting at the given address. Every entry
     * is null when the controller cannot be reached or does not reply.
     */
    public synchronized Integer[] readRegisterState(char regBasisToRead, int numberOfRegistersToRead) {
        // A fresh connection is opened for each request and closed again before returning.
        if(!connectToController(HOST2)) {
            return new Integer[numberOfRegistersToRead];
        }
        // This is a 12-byte Modbus TCP frame. Bytes 0 to 4 stay zero, byte 5 counts the 6 bytes
        // that follow, byte 6 is unit 1 and byte 7 is function 4 (read input registers). Bytes 8-9
        // hold the start address and 10-11 the count. Bytes 8 and 10 stay zero, so the address and
        // the count must each fit in one byte.
        char[] temp=new char[12];
        temp[5]=0x06;
        temp[6]=0x01;
        temp[7]=0x04;
        temp[9]=regBasisToRead;
        temp[11]=(char)numberOfRegistersToRead;
        Integer[] input=controllerWrite(temp);
        
        //The register values are the last bytes of the reply, two bytes per register
            Integer[] resultRegisterValues=new Integer[numberOfRegistersToRead];
        // Registers are taken from the end of the reply, two bytes each, high byte first. If the
        // reply has no more than two bytes per register, this loop is skipped and every returned
        // entry stays null.
        if(input.length > numberOfRegistersToRead*2) {
            int startRead=input.length;
        for(int i=resultRegisterValues.length-1;i>=0;i--) {
            //Fix the case where we get a single digit part must be padded with a leading zero.
            String lowDigit;
            if(Integer.toHexString(input[startRead-1]).length()<2) {
                lowDigit="0"+Integer.toHexString(input[startRead-1]);
            } else{
                lowDigit=Integer.toHexString(input[startRead-1]);
            }
            // The high byte is not padded but the low byte is, so high 0x0F and low 0x05 give "f"
            // + "05" = "f05" = 3845. Without the padding the same pair would read "f5" = 245.
            String hexValue= Integer.toHexString(input[startRead-2])+lowDigit;
            resultRegisterValues[i] = Integer.parseInt(hexValue, 16);
            startRead=startRead-2;
        }
        } 
        //Close the Socket
        
        try {
            controllerSocket.close();
        } catch (IOException e) {
            this.debugLogger.error(e.getMessage());
        }
        return resultRegisterValues;
    }

    /**
     * Writes a value to a register and returns the value the controller echoes back, or null when
     * the controller cannot be reached or does not reply.
     */
    
    public synchronized Integer writeRegisterValue(char regBasisToWriteto, int registerValueToWrite) {
        String hexValue=Integer.toHexString(registerValueToWrite);
        String lowValue;
        String highValue;

        // The hex digits are split into a low and a high byte. 3000 is "bb8", giving low "b8" and
        // high "b", so the bytes 0x0B and 0xB8 are sent. A single digit such as 7 gives low "7"
        // and high "0". Values from 0 to 4095 need at most three hex digits.
        if(hexValue.length()>=2) {
            lowValue=hexValue.substring(hexValue.length()-2, hexValue.length());  //2 chars from the right
            if(hexValue.length()==3){
                highValue=hexValue.substring(hexValue.length()-3, hexValue.length()-2);  //all the chars to the right
            } else if(hexValue.length()==4) {
                highValue=hexValue.substring(hexValue.length()-4, hexValue.length()-2);  //all the chars to the right
            } else {
                highValue="0";
            }
        } else {
            lowValue=hexValue.substring(hexValue.length()-1, hexValue.length()); //1 char from right         
            highValue="0";
        }

        if(!connectToController(HOST2)) {
            return null;
        }
        // This uses the same frame layout as readRegisterState, but with function 6 (write single
        // register). Bytes 10 and 11 carry the value, high byte first.
        char[] temp=new char[12];
        temp[5]=0x06;
        temp[6]=0x01;
        temp[7]=0x06;
        temp[9]=regBasisToWriteto;
        temp[10]=(char)Integer.parseInt(highValue,16);        
        temp[11]=(char)Integer.parseInt(lowValue,16);
        Integer[] input=controllerWrite(temp);
        Integer result=null;
        if(input.length>=2) {
        //construct the value received for comparison; the low byte needs two hex digits
        String lowResult=Integer.toHexString(input[input.length-1]);
        if(lowResult.length()<2) {
            lowResult="0"+lowResult;
        }
        String hexResult= Integer.toHexString(input[input.length-2]) + lowResult;
        result=Integer.parseInt(hexResult,16);
        }
        //Close the Socket
        
        try {
            controllerSocket.close();
        } catch (IOException e) {
            this.debugLogger.error(e.getMessage());
        }
        return result;
    }
   
        /**
     * The update thread for the UI fields in this page
     */
    class PageUpdateThread extends Thread {
       Integer i;

       String[] realyStateString =  new String[4];
       Boolean[] buttonStates;
        
       Boolean connection=false;
       
       @Override
       public void run() {
           // One pass before the loop copies the bath's relay states into the check boxes, then
           // closes the connection.
           connection=connectToBath(HOST,2101);
           if(connection) {
               debugLogger.debug("We made a connection");
               buttonStates=getAllRelayStates();

           display.asyncExec(new Runnable() {
               public void run() {
                   if (parent.isDisposed()) return;
                   for(int i=0;i<4;i++){
                           relayButtons[i].setSelection(buttonStates[i]);
                   }
               }
           });

           

               try {
                   debugLogger.debug("Closing connection");
                   if(bathSocket != null) {
                       bathSocket.close();
                       bathIn.close();
                       bathOut.close();
                       connection=false;
                   }
                    sleep(30);
               } catch (IOException ioE) {
                   ioE.printStackTrace();
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
           } else {
               debugLogger.error("Failed to create a connection");
               try {
                   sleep(100);
                } catch (InterruptedException e) {
                    //This is thrown if a thread is interrupted while it is sleeping.
                    e.printStackTrace();
                }
           }
           
           debugLogger.info("Starting update loop");
           // Each cycle opens a new bath connection, does its work, closes it and then waits 2 s.
           // A failed connection is retried after 100 ms.
           while ( (runThreads && !display.isDisposed())){
                connection=connectToBath(HOST,2101);
                if(connection) {
                    debugLogger.debug("We made a connection");
                       // Relay changes are sent from the UI thread, because the flags and check
                       // boxes belong to it. enableRelay and disableRelay are synchronized, so
                       // these sends do not interleave with this thread's reads on the same bath
                       // connection.
                       display.asyncExec(new Runnable() {
                           public void run() {
                               //Send any relay changes the user has made
                               if (parent.isDisposed()) return;
                               for(int i=0;i<4;i++){
                                   Boolean state = relayButtons[i].getSelection();
                                   if(stateChanged[i]) {
                                       debugLogger.info("Changing state of relay: " + names[i] + " to " + state);
                                       if(state){
                                           enableRelay(i);
                                       } else {
                                           disableRelay(i);
                                       }
                                       stateChanged[i]=false;
                                   }
                               }
                           }
                       });
                       buttonStates=getAllRelayStates();
                    // In test mode every relay is switched off, then each is turned on for 500 ms
                    // in turn, with the boxes updated after each step.
                    if(runtest) {
                        disableAllRelays();
                        i=0;
                        while(i<4){
                            enableRelay(i);
                            buttonStates=getAllRelayStates();
                            display.asyncExec(new Runnable() {
                                public void run() {
                                    if (parent.isDisposed()) return;
                                    for(int i=0;i<4;i++){
                                        relayButtons[i].setSelection(buttonStates[i]);
                                    }
                                }
                            });
                            try {
                                sleep(500);
                            } catch (InterruptedException ie){
                                debugLogger.warn("UpdateThread....INTERRUPTED......Stopping");
                                break;
                            }
                            disableRelay(i);
                            i++;
                        }
                    } else {
                            display.asyncExec(new Runnable() {
                                public void run() {
                                    //Show the relay states read from the bath
                                    if (parent.isDisposed()) return;
                                    for(int i=0;i<4;i++){
                                        if(relayState[i] != null) {
                                            relayState[i].setText(realyStateString[i]);
                                        }
                                        // A box that differs from the bath means the relay was
                                        // changed elsewhere, and the bath state wins.
                                        if(relayButtons[i].getSelection() != buttonStates[i]) {
                                            debugLogger.info("Someone must have changed the state of the "+names[i]+" to "+buttonStates[i]);
                                        }
                                        relayButtons[i].setSelection(buttonStates[i]);
                                    }
                                }
                            });
                            //We should do the enabling at this point so that we don't have people playing buttons until all the states are true
                            enableAllRelayCheckBoxes();

                            // The controller is polled every cycle and the first register is
                            // stepped onto the read-back scale.
                            Integer[] registerReadBack = readRegisterState(addressOfFirstRegister,2);
                            if(registerReadBack[0] != null && Platform.getOS().contains("macosx")) {
                                //The vertical scale runs the other way on Mac OS X, so flip the values
                                for(int i=0;i<registerReadBack.length;i++) {
                                    // This is the same flip as at page creation, so the read-back
                                    // scale matches the direction of the control scale.
                                    registerReadBack[i]=registerMaximum-(registerReadBack[i]-registerMinimum);
                                }
                            }

                        // There is only one read-back thread per scale. A running one is
                        // interrupted and replaced, so two threads never step the same scale.
                        // Without a reading the read-back scale is left where it is.
                        if(registerReadBack[0] != null) {
                        if(register1UpdateThread==null){
                            register1UpdateThread=new RegisterUpdateThread(displayRegister1,registerReadBack[0]);
                            register1UpdateThread.start();
                        } else {
                            if(!register1UpdateThread.isAlive()) {
                                register1UpdateThread=null;
                                register1UpdateThread=new RegisterUpdateThread(displayRegister1,registerReadBack[0]);
                                register1UpdateThread.start();
                            } else {
                                register1UpdateThread.interrupt();
                                register1UpdateThread=new RegisterUpdateThread(displayRegister1,registerReadBack[0]);
                                register1UpdateThread.start();                            
                            }
                        }
                        }
                    }
                   try {
                       //Tidy up
                       debugLogger.debug("Closing connection");
                       if(bathSocket != null) {
                           bathSocket.close();
                           bathIn.close();
                           bathOut.close();
                           connection=false;
                       }
                        sleep(2000);            //Go to sleep
                   } catch (IOException ioE) {
                       ioE.printStackTrace();
                   } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                } else {
                    //If we can't make a connection just keep on trying
                    debugLogger.error("Failed to create connection");
                    try {
                        sleep(100);
                     } catch (InterruptedException e) {
                         //This is thrown if a thread is interrupted while it is sleeping.
                         e.printStackTrace();
                         // An interrupt while waiting to reconnect ends the loop. An interrupt
                         // during the 2 s sleep only falls through to the runThreads check.
                         break;
                     }
                }
            }
            debugLogger.info("End of update loop");
       }
    }

    class RegisterChangeListener implements Listener {

        public void handleEvent(Event event) {
                //Do changes for the values controlling scale 1
                if(event.widget.equals(scaleRegister1)) {
                    Integer getValue=scaleRegister1.getSelection();
                    if(Platform.getOS().contains("macosx")) {
                        //The vertical scale runs the other way on Mac OS X, so flip the value
                        getValue=registerMaximum-(getValue-registerMinimum);
                    }
                    // Both registers get the same value. Each write is checked by comparing the
                    // echoed value with getValue.
                    if(getValue.equals(writeRegisterValue(addressOfFirstRegister,getValue))){
                        //Write was successful
                        debugLogger.info("We seem to have written the value correctly to the first register");
                    } else {
                        //write was not a success or we have a problem reading back the value we read.
                        debugLogger.error("We had a problem writting the value to the first register");
                    }
                    if(getValue.equals(writeRegisterValue(addressOfSecondRegister, getValue))){
                        //Write was successful
                        debugLogger.info("We seem to have written the value correctly to the second register");
                    } else {
                        //write was not a success
                        debugLogger.error("We had a problem writting the value to the second register");
                    }

                    //Now set our read back for scale 1 to the same thing as we will have just set our scale to
                    if(register1UpdateThread==null){
                        // The read-back scale gets the raw scale position, not the flipped
                        // getValue, because it runs in the same direction as scaleRegister1.
                        register1UpdateThread=new RegisterUpdateThread(displayRegister1,scaleRegister1.getSelection());
                        register1UpdateThread.start();
                    } else {
                        if(register1UpdateThread.isAlive()) {
                            register1UpdateThread.interrupt();
                            register1UpdateThread=new RegisterUpdateThread(displayRegister1,scaleRegister1.getSelection());
                            register1UpdateThread.start();
                        } else {
                            register1UpdateThread=null;
                            register1UpdateThread=new RegisterUpdateThread(displayRegister1,scaleRegister1.getSelection());                            
                            register1UpdateThread.start();
                        }
                    }
                }
        }
    }
    
    /**
     * Moves a read-back scale step by step towards the value it was given.
     */
    class RegisterUpdateThread extends Thread {
        /**
         * 4095 / 120 gives 34 per step (integer division) at one step per second. Crossing the
         * full range takes 121 steps, about two minutes.
         */
        final static int timeFrom0to100=120; //Seconds
        final int changeValue=(registerMaximum-registerMinimum)/timeFrom0to100;
        Integer setValue=null;
        Scale register=null;
        int currentValue;

        RegisterUpdateThread(Widget scale, Integer setValue) {
            register=(Scale) scale;
            this.setValue=setValue;
            debugLogger.debug("SetValue= " +setValue);
        }
        
       public void run() {
           //Start from the value the scale currently shows
           display.asyncExec(new Runnable(){
               public void run(){
                   if(parent.isDisposed()) return;
                   currentValue=register.getSelection();
               }
               
           });
           
            // This ends when the scale reaches setValue, or when a newer thread interrupts this
            // one.
            while(currentValue != setValue) {
                //Move towards set Value by changeValue
                display.asyncExec(new Runnable(){
                    public void run(){
                        if(parent.isDisposed()) return;
                        if(currentValue>setValue) {
                            // Within one step of the target the value snaps to it, so the loop can
                            // end instead of overshooting.
                            if(currentValue-setValue<changeValue) {
                                currentValue=setValue;
                            } else{
                                currentValue=currentValue-changeValue;
                            }
                        } else if (currentValue < setValue) {
                            if(setValue-currentValue<changeValue){
                                currentValue=setValue;
                            } else {
                                currentValue=currentValue+changeValue;
                            }
                        }
                        register.setSelection(currentValue);
                        debugLogger.debug("CurrentValue= " +currentValue);
                    }
                });
                
                try {
                   sleep(1*1000); //wait a second
                } catch (InterruptedException e) {
                   debugLogger.error("Interrupted: " + e.getMessage());
                   //And break out of the update loop
                   break;
                }
            }
            debugLogger.debug("CurrentValue= " +currentValue);
        }
    }
    
    class RelayChangeListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            //Only mark the change here; the update thread sends it to the bath
            for(int i=0; i<4; i++){
                // Clicking one box clears the pending flag of the others, so only the last clicked
                // relay is sent on the next cycle.
                if(e.widget.equals(relayButtons[i])) {
                    stateChanged[i]=true;
                    // All boxes stay disabled until the update loop re-enables them after reading
                    // the bath.
                    disableAllRelayCheckBoxes();
                } else {
                    stateChanged[i]=false;
                }
            }
        }
    }
}
