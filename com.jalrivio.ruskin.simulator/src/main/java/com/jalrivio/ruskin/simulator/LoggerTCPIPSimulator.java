/*
 * Runs a small desktop window that acts as a logger on a TCP port. The Start button launches a
 * server thread that opens a listening socket and serves one client at a time. Each accepted
 * client gets a reader thread that passes every received line to a command parser and writes back
 * its reply. A watchdog thread drops the client after a minute of silence. The threads coordinate
 * through shared fields: stop ends all loops, serverStarted lets the accept loop take the next
 * client once the reader closes its socket, and lastheardfrom feeds the watchdog; every widget
 * update is posted to the UI thread with asyncExec.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.logger2.L2Description;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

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
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class LoggerTCPIPSimulator {
	Display display;
	Shell shell;
	Text tcpipPort;
	Button connect;
	Text status;
	TabFolder folder;
	L2SimulationOptions l2SimulationOptions;
	L2Description description;
	/**
	 * One instance serves as the Start/Stop handler; reportStartFailure also calls it directly to
	 * stop after a failed port open.
	 */
	ConnectionListener connectionListener = new ConnectionListener();
	/**
	 * Non-null while a server thread is registered; the Start branch launches a new one only when
	 * this is null, and Stop clears it.
	 */
	ServerSetup serverSetup = null;
	Thread logger;
	ServerSocket loggerListenerSocket;
	/**
	 * Port of the currently open listener socket, compared with the port text to decide whether
	 * that socket can be reused.
	 */
	Integer lastConnectedPort = null;
	/**
	 * True while a client is being served; the reader thread sets it back to false when its
	 * connection closes, so the accept loop takes the next client.
	 */
	Boolean serverStarted = false;
	Socket loggerServer = null;
	/**
	 * Time of the last accept or received line, read by the watchdog thread to measure silence.
	 */
	public Date lastheardfrom;
	/**
	 * Client streams, set by the reader thread and closed by the Stop branch.
	 */
	BufferedReader in;
	PrintStream out;
	/**
	 * Created on the first server start from the description selected then, and kept across later
	 * Start and Stop cycles.
	 */
	ISimulator commandParser;
	Timer timer;                                                    //timer for intercommunication drop-off 
	/**
	 * Shared flag that ends the server, reader and watchdog loops; set by Stop and when the window
	 * closes.
	 */
	Boolean stop = false;
	Boolean isWindows = true;
	
	/**
	 * While true, appended output does not move the caret to the end of the status text.
	 */
	Boolean pauseOutput = false;
	Button pauseButton;
	
	public LoggerTCPIPSimulator() {
		isWindows = (System.getProperty("os.name").contains("Windows"));
	}

	public void start() {
		display = PlatformUI.getWorkbench().getDisplay();
		shell = new Shell(display);
		GridLayout shellLayout =  new GridLayout();
		shellLayout.numColumns = 1;
		shell.setLayout(shellLayout);
		shell.setText("Logger Simulator");
		shell.setLocation(200,100);
		shell.setSize(500, 400);
		
		Composite composite = new Composite(shell, SWT.BORDER);
		GridLayout layout =  new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = false;
		GridData data =  new GridData(SWT.FILL, SWT.FILL, true, false);
		composite.setLayout(layout);
		composite.setLayoutData(data);
		
		folder = new TabFolder(composite, SWT.NONE);
		GridLayout folderLayout =  new GridLayout();
		folderLayout.marginHeight = 0;
		folderLayout.verticalSpacing = 0;
		folder.setLayout(folderLayout);
		GridData dataFolder =  new GridData(SWT.FILL, SWT.FILL, true, false);
		folder.setBackground(null);
		folder.setLayoutData(dataFolder);
		// On platforms other than Windows, the tabs and their composites use SWT.NO_BACKGROUND.
		Integer style;
		if (isWindows)
			style = SWT.NONE;
		else
			style = SWT.NO_BACKGROUND;
		createTabs(style);
		
		
		folder.pack();
		shell.pack();
		shell.open();
		// Runs the SWT event loop until the window is closed; only then does execution reach the
		// shutdown below.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}	
		// Setting stop ends the other threads' loops, and closing the listener socket makes a
		// blocked accept throw.
		stop = true;
		try {
			if (loggerListenerSocket != null)
				loggerListenerSocket.close();
			if (loggerServer != null)
				loggerServer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		}
	/**
	 * Builds a Main tab for simulation options and connection controls, and an Output tab holding
	 * the message log.
	 */
	protected void createTabs (int style) {

		TabItem tab;
		tab = new TabItem(folder, style);
		tab.setText("Main");
		
		Composite comp = new Composite(folder, style);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginTop = 5;
		layout.verticalSpacing = 0;
		layout.numColumns = 1;
		comp.setLayoutData(data);
		comp.setLayout(layout);
		tab.setControl(comp);
		createMainTabContent(comp);
		comp.pack();
		
		tab = new TabItem(folder, style);
		tab.setText("Output");
		comp = new Composite(folder, style);
		data = new GridData(SWT.FILL, SWT.FILL, false, false);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginTop = 5;
		layout.verticalSpacing = 0;
		layout.numColumns = 1;
		comp.setLayoutData(data);
		comp.setLayout(layout);
		tab.setControl(comp);
		createOutputTabContent(comp);
		comp.pack();
		
	}
	
	private void createMainTabContent (Composite composite) {
		
		Composite comp = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = false;
	    GridData data =  new GridData(SWT.FILL, SWT.FILL, true, false);
		
		comp.setLayout(layout);
		comp.setLayoutData(data);
		
		// The options panel fills the first of the two columns; its description is read each time
		// Start is pressed.
		l2SimulationOptions = new L2SimulationOptions(comp);
		l2SimulationOptions.populate();
		
		// The connection row spans both columns: Start/Stop button, this machine's address, and
		// the port field (default 8000).
		comp = new Composite(comp, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 4;
		layout.makeColumnsEqualWidth = false;
	    data =  new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		
		comp.setLayout(layout);
		comp.setLayoutData(data);
		
		Label label;
		
		connect = new Button(comp, SWT.PUSH);
	    data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
	    data.minimumWidth = 100;
	    connect.setLayoutData(data);
	    connect.setText("Start");
	    connect.addSelectionListener(connectionListener);

		label = new Label(comp, SWT.NONE);
		try {
			// Shows the local host address so a client knows where to connect; if the lookup
			// fails, the label stays empty.
			label.setText(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		label = new Label(comp, SWT.NONE);
		label.setText("Port: ");
		
		tcpipPort = new Text(comp, SWT.BORDER | SWT.CENTER);
		tcpipPort.setText("8000");
	}
	
	private void createOutputTabContent (Composite composite) {
		
		Composite comp = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		GridData data =  new GridData(SWT.FILL, SWT.FILL, true, true);
		comp.setLayout(layout);
		comp.setLayoutData(data);
		
		// Read-only log that every thread appends to through asyncExec.
		status = new Text(comp, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
	    data.minimumWidth = 500;
	    status.setLayoutData(data);
	    status.setText("");
	    status.setSelection(status.getText().length());
	    
  		comp = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
	    data =  new GridData(SWT.RIGHT, SWT.FILL, true, false);
		comp.setLayout(layout);
		comp.setLayoutData(data);
		
		pauseButton = new Button(comp, SWT.PUSH);
		pauseButton.setEnabled(true);
		pauseButton.setText("Pause");
		pauseButton.addSelectionListener(new PauseButtonListener());
		
		Button clearButton = new Button(comp, SWT.PUSH);
		pauseButton.setEnabled(true);
		clearButton.setText("Clear");
		clearButton.addSelectionListener(new ClearButtonListener());
	}
	
	public class ClearButtonListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
			synchronized(status) {
				synchronized(status) {
					// Empties the log; when output is not paused, the caret is placed at its end.
					status.setText("");
					if (!pauseOutput)
						status.setSelection(status.getText().length());
					status.redraw();
					status.showSelection();
				}
			}
		}
	}
	
	public class PauseButtonListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
			if (pauseOutput) {
				pauseButton.setText("Pause");
			}	
			else {
				pauseButton.setText("Resume");;
			}
			// The button text is set before the flag flips, so it names the action the next press
			// will take.
			pauseOutput = !pauseOutput;
		}
	}
	
	
	/**
	 * Runs on the UI thread inside the server thread's socket-opening task, after the Start
	 * handler has already switched the button to Stop.
	 */
	private void reportStartFailure(ServerSetup setup) {
		status.setText(status.getText() + "Simulator could not listen on port " + tcpipPort.getText() + "\r\n");
		// Stops as the Stop button does, unless a later Start has replaced this setup.
		if (serverSetup == setup)
			connectionListener.widgetSelected(null);
	}
	
	/**
	 * Branches on the button text: Start launches the server thread, while Stop closes the
	 * listener socket and client streams, interrupts the server and watchdog threads, and
	 * re-enables the port field. The event argument is never read, so it may be null.
	 */
	class ConnectionListener extends SelectionAdapter {
		
		public void widgetSelected(SelectionEvent event) {
			if (connect.getText().equals("Start")) {     //start the simulation
				// Fetched before the server thread starts, because that thread builds the command
				// parser from it.
				description = l2SimulationOptions.getDescription();
				stop = false;
				tcpipPort.setEnabled(false);
				tcpipPort.setEditable(false);
				// Keeps a second server thread from starting while a previous one is still
				// registered.
				if (serverSetup == null) {
					serverSetup = new ServerSetup();
					serverSetup.start();
				}				
				status.setText(status.getText() + "Simulator started on port " + tcpipPort.getText() + "\r\n");
				connect.setText("Stop");
			} 
			else {
				if (loggerListenerSocket != null) {				//close the port listener
					try {
						loggerListenerSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				stop = true;
				if (timer != null)
					timer.interrupt();
				loggerListenerSocket = null;
				// Interrupting wakes the server thread from its one-second sleep, so it closes the
				// client socket and exits.
				serverSetup.interrupt();
				serverSetup = null;                                                             
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				status.setText(status.getText() + "Simulator stopped\r\n");
				connect.setText("Start");
				tcpipPort.setEnabled(true);
				tcpipPort.setEditable(true);
			}	
		}
	}
	
	/**
	 * Server thread: asks the UI thread to open the listener socket, then polls once a second.
	 * Whenever no client is being served and the socket exists, it blocks in accept, then starts
	 * the watchdog and a reader thread for the new client.
	 */
	class ServerSetup extends Thread {
			@Override
			public void run()  {                                     //server start, wait for connection
		        try {
					// The socket is opened inside asyncExec because the port is read from a
					// widget, which SWT allows only on the UI thread; the loop below therefore
					// waits until the socket appears.
					display.asyncExec( new Runnable() {
						public void run() {
						try {
					        // The socket is reused only when it is still open and the port text is
					        // unchanged. A non-numeric or busy port is reported and stops the
					        // simulator.
					        if ((loggerListenerSocket == null) || 
					        		(!lastConnectedPort.equals(Integer.parseInt(tcpipPort.getText())))) {
					            loggerListenerSocket = new ServerSocket(Integer.parseInt(tcpipPort.getText()));
					    		lastConnectedPort = Integer.parseInt(tcpipPort.getText());
					        }
						} catch (NumberFormatException e) {
							e.printStackTrace();
							reportStartFailure(ServerSetup.this);
						} catch (IOException e) {
							e.printStackTrace();
							reportStartFailure(ServerSetup.this);
						}
						}
					});
					loggerServer = null;
					if (commandParser == null)
						commandParser = new L2SimulatorCommandParser(description);
					while(!stop) {
						// Example: the first pass may still find the socket null, so it sleeps one
						// second and checks again.
						if ((!serverStarted) && (loggerListenerSocket != null)) {
                            display.asyncExec( new Runnable() {
                                public void run() {
                                	synchronized(status) {
                                    	status.setText(status.getText() + "Waiting for connection...\r\n");
                                    	if (!pauseOutput)
                                    		status.setSelection(status.getText().length());
       							     	status.redraw();
       							     	status.showSelection();
                                	}
                                }
                            });
							// Blocks until a client connects; closing the listener socket from
							// Stop or on window close makes it throw, which ends this thread
							// through the outer catch.
							loggerServer = loggerListenerSocket.accept();
							lastheardfrom = new Date();
							// Reuses a running watchdog; a new one is needed after the previous
							// one exited on timeout or stop.
							if ((timer == null) || (!timer.isAlive())) {
								timer = new Timer();
								timer.start();
							}
							display.asyncExec( new Runnable() {
								public void run() {
									synchronized(status) {
										status.setText(status.getText() + "Connection made\r\n");
				                        if (!pauseOutput)
				                        	status.setSelection(status.getText().length());
										status.redraw();
										status.showSelection();
									}
								}
							});
							Logger loggerRunnable = new Logger();
							logger = new Thread(loggerRunnable);
							logger.start();

							// Set after the reader thread starts, and stays true until that thread
							// closes the connection.
							serverStarted = true;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							System.out.println("Interrupted serverSetup Thread ");
			        		if (loggerServer != null)
			        			loggerServer.close();										
							serverStarted = false;
							break;
						}
					}
					serverStarted = false;
				} catch (IOException e) {
					System.out.println("IOException on serverSetup socket listen: " + e);
				}
			}
	}
	
	/**
	 * Reader thread for one client: wraps the socket streams, then for each received line pauses
	 * the parser's streaming, gets and sends its reply, resumes streaming and logs both
	 * directions.
	 */
	class Logger implements Runnable {
		private String input;
		Integer nullCount = 0;
		String output;
		
		public void run() {
			try {
				in = new BufferedReader(new InputStreamReader(loggerServer.getInputStream()));
				// One byte per char, so the memory bytes of a READ reply go out unchanged.
				out = new PrintStream(loggerServer.getOutputStream(), false, "ISO-8859-1");
				commandParser.setOutputStream(out);
			} catch (IOException e1) {
				e1.printStackTrace();
			}   
			
			while ((!display.isDisposed()) && (!stop)) {  //listen for commands
				try {
					input = in.readLine();
					if (input != null) {
						commandParser.pauseStreaming();
						// Each received line counts as activity for the watchdog.
						lastheardfrom = new Date();
						output = commandParser.getLoggerResponse(input); 
						if (output != null) {
							out.print(output);
						}
						commandParser.resumeStreaming();
						// Copied to finals because the input and output fields change on the next
						// loop pass, possibly before the posted task runs.
						final String rxText = input;
						final String txText = output;
						display.asyncExec( new Runnable() {
							public void run() {
								synchronized(status) {
									status.setText(status.getText() + "RX: " + rxText + "\r\n");
									if (txText != null) {
										// Line endings are made visible; for example, a reply of
										// OK followed by CR LF is logged as TX: OK<cr><lf>.
										String shown = txText.replace("\r", "<cr>");
										shown = shown.replace("\n", "<lf>");
										status.setText(status.getText() + "TX: " + shown + "\r\n");
									}
			                        if (!pauseOutput)
			                            status.setSelection(status.getText().length());
									status.redraw();
									status.showSelection();
								}
							}
						});
					}
					else if (input==null) {  //connection is terminated, do shutdown
						// A null line means the client closed its side or the watchdog shut down
						// input.
						break;
					}
					
    				
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			// Shuts the socket down in both directions and closes it, then clears serverStarted so
			// the server thread accepts the next client.
			try {
				display.asyncExec(new Runnable() {
					public void run() {
						// The window may be closed already, which also ends the connection.
						if (status.isDisposed())
							return;
						synchronized(status) {
							status.setText(status.getText() + "Closing connection\r\n");
						    if (!pauseOutput)
						    	status.setSelection(status.getText().length());
							status.redraw();
							status.showSelection();
						}
					}
				});
				if (loggerServer.isInputShutdown() == false)
					loggerServer.shutdownInput();
				if (loggerServer.isOutputShutdown() == false)
					loggerServer.shutdownOutput();
				if (loggerServer.isClosed() == false)
					loggerServer.close();
				serverStarted = false;	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Watchdog thread: checks once a second and, after more than a minute without activity, shuts
	 * down the client's input. The reader then sees end of stream and closes the connection.
	 */
	class Timer extends Thread {
		public Timer() {
		}


		@Override
		public void run() {
			while ((!display.isDisposed()) && (!stop)) {  //watch for connection drop-off
				// Requires lastheardfrom to be set, which happens on accept and on every line.
				// Example: 60001 ms of silence triggers the timeout; a connection the client
				// already closed is not timed out.
				if(new Date().getTime() - lastheardfrom.getTime() > 60000 && !loggerServer.isClosed()) {   //check for connection dropoff for more than one minute
					try {
						loggerServer.shutdownInput();
					} catch (IOException e) {
						e.printStackTrace();
					}    					
					display.asyncExec( new Runnable() {
						public void run() {
							synchronized(status) {
								status.setText(status.getText() + "Connection timed out\r\n");
		                        status.setSelection(status.getText().length());
								status.redraw();
								status.showSelection();
							}
						}
					});
					// The watchdog ends after one timeout; the server thread starts a new one on
					// the next accept.
					break;
				} else {
    				try {
    					Thread.sleep(1000);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}		
				}
			}
		}
		
	}
}
