/*
 * Sends the one-letter detection command "A" through an IPortIO and checks the reply. Each method
 * first purges the receiver, then calls sendAndReceiveRegExp with a 200 ms base delay and the
 * caller's try count, waiting for text that starts with "RBR " followed by CR LF. A null reply, an
 * unknown-command reply and a busy reply each raise their own exception, and any other reply is
 * returned. The two methods differ only in whether a carriage return follows the "A", and both are
 * synchronized on the handler.
 */
package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.portio.IPortIO;

import java.io.IOException;
import java.util.Locale;

public class RBRInstrumentDectionCommandHandler {
	
	public final static Character CR = '\r';
	private static final String detectionCommand = "A";
	
	/**
	 * This is the base send delay, and the port adds its latencies to it; over TCPIPPortIO with an
	 * RF latency of 0 the read waits 200 + 1000 = 1200 ms.
	 */
	protected final Integer TIMEOUT_DETECTION = 200;

	protected IPortIO portIO;
	
	public RBRInstrumentDectionCommandHandler(IPortIO portIO) throws IOException { 
		this.portIO = portIO;
		
	}	

	/**
	 * Sends command A followed by a carriage return
	 * @param tries
	 * @return returns command A identification string, starting with "RBR "
	 * @throws InstrCommIOException
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommNoAnswerException
	 * @throws InstrCommUnknownCommandException
	 * @throws InstrCommBusyException
	 */
public synchronized String detectionCommand_CR(Integer tries) 
		throws InstrCommIOException, InstrCommNullReturnException, 
				InstrCommNoAnswerException, InstrCommUnknownCommandException, 
				InstrCommBusyException   		
	{
		
		// Without DOTALL, ".*" cannot cross a line terminator, so the match ends at the first CR
		// LF after "RBR ".
		final String EXPECTED_RETURN_STRING = "(RBR .*)\r\n"; 
		String detectionReturn=null;
		
		// Purging first drops stale bytes so an earlier instrument line cannot satisfy the
		// pattern.
		portIO.purgeReceiver();
		detectionReturn = portIO.sendAndReceiveRegExp(detectionCommand + CR, 
				TIMEOUT_DETECTION,  EXPECTED_RETURN_STRING,tries);
	
		if (detectionReturn == null){
			throw new InstrCommNullReturnException("Command A: null return");
		} else if (detectionReturn.toLowerCase(Locale.CANADA).contains(" ? unknown command") ) 	{
			throw new InstrCommUnknownCommandException("Command A: Unknown command");
		} else if (detectionReturn.toLowerCase(Locale.CANADA).contains("busy") ) 	{
			throw new InstrCommBusyException("Command A: Instrument busy");
		}
		return detectionReturn;

	}

	/**
	 * Sends command A without a carriage return
	 * @param tries
	 * @return returns command A identification string, starting with "RBR "
	 * @throws InstrCommIOException
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommNoAnswerException
	 * @throws InstrCommUnknownCommandException
	 * @throws InstrCommBusyException
	 */
public synchronized String detectionCommand(Integer tries) 
		throws InstrCommIOException, InstrCommNullReturnException, 
				InstrCommNoAnswerException, InstrCommUnknownCommandException, 
				InstrCommBusyException   		
	{
		
		final String EXPECTED_RETURN_STRING = "(RBR .*)\r\n"; 
		String detectionReturn=null;
		
		portIO.purgeReceiver();
		// Same sequence as above, but the "A" is sent with no trailing carriage return.
		detectionReturn = portIO.sendAndReceiveRegExp(detectionCommand, 
				TIMEOUT_DETECTION,  EXPECTED_RETURN_STRING,tries);
	
		if (detectionReturn == null){
			throw new InstrCommNullReturnException("Command A: null return");
		} else if (detectionReturn.toLowerCase(Locale.CANADA).contains(" ? unknown command") ) 	{
			throw new InstrCommUnknownCommandException("Command A: Unknown command");
		} else if (detectionReturn.toLowerCase(Locale.CANADA).contains("busy") ) 	{
			throw new InstrCommBusyException("Command A: Instrument busy");
		}
		return detectionReturn;

	}

}
