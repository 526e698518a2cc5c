/*
 * Standalone SWT window that acts as a TCP/IP logger for testing. The user enters a port and
 * presses Start, which starts a ServerSetup thread that accepts one client at a time. Each client
 * is served by a Logger runnable on its own thread, which answers line commands through
 * getLoggerResponse and echoes the traffic into the status box. The listening socket is opened and
 * closed on the UI thread and shared with the worker threads, as are serverStarted and logger.
 * Stop, or closing the window, interrupts the setup thread and closes the listener.
 */
package com.jalrivio.ruskin.ui.simulators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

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

/*
 * Recreation of a TWR/TDR logger connected to a TCPIP network for simulation purposes.
 */
public class LoggerTCPIPSimulator {
	
	public static void main( String[] args ) {
		new LoggerTCPIPSimulator().start();
	}
	
	Display display;
	Shell shell;
	Text tcpipPort, status;
	Button connect;
	ConnectionListener connectionListener = new ConnectionListener();
	ServerSetup serverSetup = null;
	Thread logger; 
	ServerSocket loggerListenerSocket;
	/**
	 * Port the current listener is bound to. It is compared with the text field, so a Start on the
	 * same port reuses the listener.
	 */
	Integer lastConnectedPort = null;
	/**
	 * True while a Logger thread is serving a client. ServerSetup accepts a new connection only
	 * while it is false, and the Logger clears it when it finishes.
	 */
	Boolean serverStarted = false;
	
	public void start(){
		display = new Display();
		shell = new Shell( display );
		GridLayout shellLayout = new GridLayout();
		shellLayout.numColumns = 1;
		shell.setLayout( shellLayout );
		shell.setText( "Logger Simulator" );
		shell.setLocation( 200, 200 );
		shell.setSize( 400, 600 );
	
		Composite container = new Composite( shell, SWT.BORDER );
		GridLayout containerLayout = new GridLayout();
		containerLayout.numColumns = 1;
		containerLayout.makeColumnsEqualWidth = false;
		GridData containerData = new GridData( SWT.FILL, SWT.FILL, true, true );
		container.setLayout( containerLayout );
		container.setLayoutData( containerData );
		
		Composite portRow = new Composite( container, SWT.NONE );
		GridLayout portRowLayout = new GridLayout();
		portRowLayout.numColumns = 3;
		portRowLayout.makeColumnsEqualWidth = false;
		GridData portRowData = new GridData( SWT.FILL, SWT.FILL, true, false );
		portRow.setLayout( portRowLayout );
		portRow.setLayoutData( portRowData );
		
		Label portLabel = new Label (portRow, SWT.NONE);
		portLabel.setText("Port: ");
		
		tcpipPort = new Text( portRow, SWT.BORDER | SWT.CENTER );
		// Default port. ServerSetup parses this text, and a non-numeric value leads to
		// reportStartFailure.
		tcpipPort.setText("8000");
		
		connect = new Button( portRow, SWT.PUSH );
		GridData connectData = new GridData( SWT.CENTER, SWT.CENTER, false, false );
		connectData.minimumWidth = 100;
		connect.setLayoutData( connectData );
		connect.setText("Start");
		connect.addSelectionListener( connectionListener );
	
		Composite statusPanel = new Composite( container, SWT.NONE );
		GridLayout statusLayout = new GridLayout();
		statusLayout.numColumns = 1;
		GridData statusPanelData = new GridData( SWT.FILL, SWT.FILL, true, true );
		statusPanel.setLayout( statusLayout );
		statusPanel.setLayoutData( statusPanelData );

		status = new Text( statusPanel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
		GridData statusData = new GridData( SWT.FILL, SWT.FILL, true, true );
		statusData.minimumWidth = 400;
		statusData.heightHint = 500;
		statusData.minimumHeight = 500;
		status.setLayoutData( statusData );
		status.setText("");
		 
		shell.pack();
		shell.open();
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// As Stop does: the server thread and its client end with the window.
		if( serverSetup != null )
			serverSetup.interrupt();
		try{
			if( loggerListenerSocket != null )
				loggerListenerSocket.close();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		display.dispose();
	}
		
	// Simulate a TWR response according to command
	public String getLoggerResponse( String command ) {
		String response;
		// The isEmpty check keeps charAt(0) from failing on a blank line. For example, "A" or
		// "ABC" returns the identification line, while "" or "S" returns the unknown-command
		// reply.
		if (!command.isEmpty() && command.charAt(0) == 'A'){ // Identification
			response = "RBR TWR-2050 1.11 123456\r\n";
		} else {
			response = " ? Unknown command \r\n";
		}
	    return response;  
	}

	/**
	 * Runs on the UI thread, called from the asyncExec block in ServerSetup. It clears serverSetup
	 * and resets the button only if the failed setup is still the current one, so a Start pressed
	 * in the meantime is not undone.
	 */
	private void reportStartFailure( ServerSetup setup ) {
		status.setText(status.getText() + "Simulator could not listen on port " + tcpipPort.getText() + "\r\n");
		setup.interrupt();
		loggerListenerSocket = null;
		if( serverSetup == setup ){
			serverSetup = null;
			connect.setText("Start");
		}
	}

	class ConnectionListener extends SelectionAdapter {
		public void widgetSelected( SelectionEvent event ) {
			if(connect.getText().equals("Start")){				
				if(serverSetup == null){ 
					serverSetup = new ServerSetup();
					serverSetup.start(); 
				}
				status.setText(status.getText() + "Simulator started on port "+ tcpipPort.getText() +"\r\n");
				connect.setText("Stop");
			} else {
				// Interrupting wakes the setup thread from its one-second sleep, which closes the
				// current client socket and ends the thread.
				serverSetup.interrupt();
				serverSetup = null;
				// Closing the listener ends a pending accept() in the server thread.
				try{
					if( loggerListenerSocket != null )
						loggerListenerSocket.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
				loggerListenerSocket = null;
				status.setText(status.getText() + "Simulator stopped\r\n");
				connect.setText("Start");
			}

		}			
	}	
	class ServerSetup extends java.lang.Thread{
		public void run(){
			try{
				// Opening the listener is posted to the UI thread because it reads the port text
				// field, which SWT allows only there. This thread then polls below until the
				// socket exists.
				display.asyncExec(new Runnable (){
					public void run(){
						try{
							// lastConnectedPort is null only while no socket exists, so
							// short-circuiting on the null socket keeps equals() from being called
							// on null. Stop closes the socket, so a new one is opened on the
							// next Start.
							if( loggerListenerSocket == null || !lastConnectedPort.equals(Integer.parseInt(tcpipPort.getText()))){
								if( loggerListenerSocket != null )
									loggerListenerSocket.close();
								loggerListenerSocket = new ServerSocket (Integer.parseInt( tcpipPort.getText()));
								lastConnectedPort = Integer.parseInt( tcpipPort.getText() );
							}
						}
						catch (NumberFormatException e){
							e.printStackTrace();
							reportStartFailure( ServerSetup.this );
						} catch ( IOException e ) {
							e.printStackTrace();
							reportStartFailure( ServerSetup.this );
						}
					}
				});

				Socket loggerSocket = null;  
				while(true){
					// Polls once a second. accept blocks until a client connects, and
					// serverStarted stops a second client from being accepted while one is being
					// served. If the listener is closed during accept, the resulting IOException
					// ends the thread through the outer catch.
					if( serverStarted == false && loggerListenerSocket != null ) {
						loggerSocket = loggerListenerSocket.accept ();
						Logger loggerRunnable = new Logger( loggerSocket );
						logger = new Thread( loggerRunnable );
						logger.start();
						serverStarted = true;
					} //end if
					try {
						java.lang.Thread.sleep(1000);
					} catch (InterruptedException ex) {
						System.out.println("Interrupted serverSetup Thread ");
						// Only the most recently accepted client socket is closed here. Closing it
						// makes that Logger's readLine throw, which ends its loop.
						if( loggerSocket != null )
							loggerSocket.close(); //make sure to disconnect
						
						return; //end execution
					}
				}
			} catch(IOException e){
				System.out.println( "IOException on serverSetup socket listen: " + e );
			}

		}
	}
 
	// TCPIP Logger Request thread
	class Logger implements Runnable{
		private Socket server;
		private String input;
		private BufferedReader in;
		/**
		 * Counts readLine calls that returned null. Once the client closes its end, readLine keeps
		 * returning null, so the loop ends after ten such reads.
		 */
		Integer nullCount = 0;
		String output;
		
		Logger(Socket server){
			this.server = server;
		}

		public void run(){
			while(!display.isDisposed() && nullCount < 10){
				try{
					if( in == null )
						in = new BufferedReader (
							new InputStreamReader (server.getInputStream ()));
					PrintStream out = new PrintStream (server.getOutputStream ());
					input = in.readLine ();
					
					// Each received line gets one reply. RX and TX are appended to the status box
					// on the UI thread through asyncExec, using final copies of the strings.
					if( input != null ){
						output = getLoggerResponse( input );
						out.print (output);
						final String rxText = input;
						final String txText = output;
						display.asyncExec(new Runnable (){
							public void run(){
								status.setText(status.getText() + "RX: " + rxText + "\r\n");
								status.setText(status.getText() + "TX: " + txText + "\r\n");
							}
						});
					} else
						nullCount++;
				} catch(IOException e){
					e.printStackTrace();
					break;
				} // end try 
			} //end while
            // Clean up
            try{
                    // Both halves are shut down before closing. serverStarted is cleared in
                    // finally, so ServerSetup can accept the next client even if closing fails.
                    server.shutdownInput(); 
                    server.shutdownOutput();
					server.close ();
                } catch(IOException e){
                    e.printStackTrace();
                } finally {
						serverStarted = false;
                } 	
		} //end run()
	} //end Logger Request	
	
} //end class
