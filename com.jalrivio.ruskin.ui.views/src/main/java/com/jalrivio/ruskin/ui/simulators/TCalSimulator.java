package com.jalrivio.ruskin.ui.simulators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

//SERVER

public class TCalSimulator
{
	Display display;
	Shell shell;
	
	SubmitListener submitListener = new SubmitListener();
	
	Text sprtPort;
	Text bathPort;

	Label status;
	
	Boolean bathServerStarted = false;
	Boolean sprtServerStarted = false;
	
	static Double defaultSetPoint = Double.valueOf(5.000000);
	static Double defaultBathTemp = Double.valueOf(25.000000);
	static Double defaultSPRTTemp = Double.valueOf(25.000000);
	
	String setPoint; //Real time current set point
	String bathTemperature; //Real time bath temperature
	
	Double currentSetPoint = defaultSetPoint; //User input set point
	Double currentBathTemp = defaultBathTemp;
	Double lastBathTempDouble;
   
	String sprtTemperature; //Real time SPRT temperature
	Double currentSPRTTemp = defaultSPRTTemp;
	
	ServerSetup serverSetup = null;
	ServerSocket bathListener;
	ServerSocket sprtListener;
	Thread sprt;
	Thread bath;
	Simulator simulator = null;

	Button connect;
	
	Integer lastBathPort = null;
	Integer lastSprtPort = null;
    
    public static void main(String[] args) {
    	
		TCalSimulator mmc = new TCalSimulator();
		mmc.start();
	}
    
    public void start() {
        		
		display =  new Display();
		shell = new Shell(display);
		shell.setLayout(new GridLayout());
		shell.setText("TCal Simulator");
		shell.setLocation(200, 200);

		Composite composite = new Composite(shell, SWT.NONE); 
		GridLayout layout = new GridLayout(); 
		layout.numColumns = 2; 	
		layout.makeColumnsEqualWidth = false;
		
		GridData gridData = new GridData();

		composite.setLayout(layout);
		composite.setLayoutData(gridData);
						
		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("Bath Port: ");
		bathPort = new Text(composite, SWT.CENTER);
		bathPort.setText("8000");
		
		Label label3 = new Label(composite, SWT.NONE);
		label3.setText("SPRT Port: ");
		sprtPort= new Text(composite, SWT.CENTER);
		sprtPort.setText("8001");
		

		connect = new Button(shell, SWT.PUSH);
		GridData gd_btnConnect = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		gd_btnConnect.minimumWidth = 100;
		connect.setLayoutData(gd_btnConnect);
		connect.setText("Start");
		connect.addSelectionListener(submitListener);
	
		status = new Label(shell, SWT.NONE);
		GridData gd_status = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd_status.minimumWidth = 200;
		status.setText("");
		
		shell.pack();
		shell.open();
		
		// The simulator and setup threads are daemons (the client threads the setup thread starts
		// are too), so closing the window ends the program.
		simulator = new Simulator();
		simulator.setDaemon(true);
		simulator.start();
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();

	}
    
    class ServerSetup extends Thread {
    	
    	public void run() {
    		
    		try   {
    			
     		   // SWT widgets may only be read on the UI thread, so the port fields are parsed and
     		   // the listeners opened there; the loop below can start before this runs.
     		   display.asyncExec(new Runnable() {
     			   public void run(){
     				   
     				   try   {
     					  // An existing listener is reused unless its port text has changed since
     					  // it was opened.
     					  if (bathListener == null || !lastBathPort.equals(Integer.parseInt(bathPort.getText())) ) {
     						 bathListener = new ServerSocket(Integer.parseInt(bathPort.getText()));
     						 bathListener.setSoTimeout(100);
     						 lastBathPort = Integer.parseInt(bathPort.getText());
     					  }
     						 
     					  if (sprtListener==null || !lastSprtPort.equals(Integer.parseInt(sprtPort.getText()))){
     						  sprtListener =  new ServerSocket(Integer.parseInt(sprtPort.getText( )));
     						  sprtListener.setSoTimeout(100);
     						  lastSprtPort = Integer.parseInt(sprtPort.getText());   					 
     					  }
     				   }
     				   catch (NumberFormatException e){
     					  e.printStackTrace();  
     				   }
     				   catch (IOException e) {
     					   e.printStackTrace();
     				   }
     			   }
     		   });
    						   		
    		   Socket bathSocket = null;
    		   Socket sprtSocket = null;
    		   
    		   // A null listener is skipped and retried each second, so a failed or not-yet-run
    		   // socket setup does not end this thread.
    		   while (true){
    			   
    			    //If bath server is not started and bathListener was successfully initialized
    				if ((!bathServerStarted) && (bathListener != null) ){
    					// accept() waits at most the listener's 100 ms timeout, so the SPRT listener
    					// and Stop are still checked while no bath client connects.
    					try {
    						bathSocket = bathListener.accept();
  			 	 
    						doBathSimulation bath = new doBathSimulation(bathSocket);		 	
    					
    						TCalSimulator.this.bath = new Thread(bath);
    						TCalSimulator.this.bath.start();
    						bathServerStarted = true;
    					} catch (SocketTimeoutException e) {
    						// no bath client yet
    					}
  			 	
  			 	   }
					
    				//Same as above with SPRT
    			    if ( (!sprtServerStarted) && (sprtListener != null) ){ 
    			    	try {
      						sprtSocket = sprtListener.accept();
   			 	   		   
    			    		doSprtSimulation sprt = new doSprtSimulation(sprtSocket);		 	

    			    		TCalSimulator.this.sprt = new Thread(sprt);
    			    		TCalSimulator.this.sprt.start();
    			    		sprtServerStarted = true;
    			    	} catch (SocketTimeoutException e) {
    			    		// no SPRT client yet
    			    	}
    			    }
					
    				try 
    				{
						// Stop's interrupt takes effect at this sleep (at once when it came during an
						// accept); it then closes the accepted sockets and ends the thread.
						Thread.sleep(1000);
					} 
    				catch (InterruptedException e) 
    				{
						System.out.println("Interrupted serverSetup Thread ");
						if (bathSocket != null) 
						{
							bathSocket.close();
						}
						if (sprtSocket != null) 
						{
							sprtSocket.close();
						}
						return;
					}
    			 			    		   
    		   }
    	   	}
    		catch(IOException e) 
    		{
    			System.out.println("IOException on serverSetup socket listen: " + e);
    		}
    	}
    }

	class Simulator extends Thread { 	
		public void run() { 		
			while (true) {
				// Each second both temperatures move 0.06 toward the set point and snap to it once
				// within 0.1. From 25 to 5 that takes 332 steps, about 332 seconds.
				if (Math.abs(currentBathTemp - currentSetPoint) < 0.100000) { //bath and setpoint are considered equal
					currentBathTemp = currentSetPoint;
					currentSPRTTemp = currentSetPoint;
				} else if (currentBathTemp > currentSetPoint) {
					currentBathTemp = currentBathTemp - 0.06000;	
					currentSPRTTemp = currentSPRTTemp - 0.06000;
				}
				else if (currentBathTemp < currentSetPoint) {
					currentBathTemp = currentBathTemp + 0.06000;	
					currentSPRTTemp = currentSPRTTemp + 0.06000;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
		   }
		}
	}
    
   class SubmitListener extends SelectionAdapter {
       public void widgetSelected(SelectionEvent e) {
    	   
    	   if (connect.getText().equals("Start")) {
    		   
    		   // Start only creates a setup thread when none exists; Stop interrupts it and clears
    		   // the reference so the next Start makes a new one.
    		   if (serverSetup==null) {
    			   
    			   serverSetup = new ServerSetup();
    			   serverSetup.setDaemon(true);
    			   serverSetup.start();
    		   
    		   }
			
    		   connect.setText("Stop");
      				
    	   } else {
    		   
    		   serverSetup.interrupt();
    		   serverSetup = null;
    		   connect.setText("Start");
    	   }	   
       }
   }
   
   class doBathSimulation implements Runnable {  
   
    	private Socket server;
    	private String input;
    	private BufferedReader in; // one reader per client, so the lines it has buffered are not lost
    	Integer nullCount =0;
    
    	String output;
    
	    doBathSimulation(Socket server)  {
	    	
	    	this.server=server;
	    	
	    }

	    public void run() { 
			
			input = "";
			// Runs until the display is disposed, an I/O error occurs, or ten null reads have been
			// counted.
			while ( !display.isDisposed() && (nullCount < 10) ) {
			
				try {			
					if (in == null)
						in = new BufferedReader( new InputStreamReader(server.getInputStream()) );
					PrintStream out = new PrintStream(server.getOutputStream() );
							
							input = in.readLine();
							
							if (input!=null) {
							
								// Commands: "t" returns the bath temperature, "s" returns the set
								// point, and any line containing "s=" sets the set point from the
								// text after its first two characters.
								if (input.equals("t")) {
							
									output= "t: " +  currentBathTemp.toString() + " C";
									out.println(output);
									
								} else if (input.equals("s")) {
							
									output="s: " + currentSetPoint.toString() + " C";
									out.println(output);
							
								} else if (input.contains("s=")) {
							
									// Take the new set point
									currentSetPoint = Double.parseDouble(input.substring(2, input.length() ));
							
								}
							
							//Count null reads to disconnect after ten
							} else {						
								// readLine() returns null at end of stream, so a closed client
								// ends this loop after ten reads.
								nullCount++;
							}
					
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}	
		}
	
		try {
			
			server.shutdownInput();
			server.shutdownOutput();
			server.close();
			
		} catch (IOException e2) {
			
			e2.printStackTrace();
		} finally {
			// Clearing the flag lets the setup loop accept a new bath client, also when Stop has
			// already closed the socket and the shutdown calls above throw.
			bathServerStarted = false;
		}
    }
}
   
   class doSprtSimulation implements Runnable {
	   
	    private Socket server;
	    private String input;    
	    private BufferedReader in; // one reader per client, so the lines it has buffered are not lost
	    Integer nullCount =0;
	   
	    String output;
	    	    
	    doSprtSimulation(Socket server) {
	    	this.server=server;
	    } 
	   
	   	    
	    public void run() { 
		
			input = "";
			while ( !display.isDisposed() && (nullCount < 10) ) {	
			
				try {			
							
					if (in == null)
						in = new BufferedReader( new InputStreamReader(server.getInputStream()) );

							
							PrintStream out = new PrintStream(server.getOutputStream() );
							
							input = in.readLine();			
							if (input!=null) {            
							  
							   	// Only "tem" gets a reply, with no space before the unit, unlike
							   	// the bath replies.
							   	if (input.equals("tem")){
							   		output= "1: " +  currentSPRTTemp.toString() +"C";
							   		out.println(output);
							   			           		
							   	}      
							} else {
							  	   nullCount++;
							}
						
				} catch(IOException e) {	
					System.out.println("IOException on sprt socket listen: " + e);
					e.printStackTrace();
					break;
				}	
		}
		
		try {
			
			server.shutdownInput();
			server.shutdownOutput();
			server.close();
			
		} catch (IOException e2) {
			
			e2.printStackTrace();
		} finally {
			// Clearing the flag lets the setup loop accept a new SPRT client, also when Stop has
			// already closed the socket and the shutdown calls above throw.
			sprtServerStarted = false;
		}
     
  }
   
}

}
