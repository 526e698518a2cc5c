package com.jalrivio.ruskin.core.dbc;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jalrivio.ruskin.common.Log4JLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Client-side SSH service.
 * Rudimentary ssh functionnalities: connect, disconnect and execute command
 *
 */
public class SshSession{

    private Logger debugLogger = Log4JLogger.getClientLogger();

	Session session;
    
    public SshSession(String username, String host, Integer port, String password){
        try{
            openSession(username, host, port, password);
        }catch(JSchException e){
            debugLogger.error("Unable to open SSH session");
            throw new IllegalStateException("Unable to open SSH session", e);
        }
    }

    /**
     * Closes the session
     * <p>Involves closing all associated channels</p>
     */
    public void closeSession(){
        session.disconnect();
    }

    /**
     * Executes a command on the connected host
     * @param cmd Command to execute
     * @return String containing output of bash command
     */
    protected String execCmnd(String cmd){
        String output = null;
	    Channel channel = null;
        InputStream in = null;
	    ChannelExec channelExec = null;
        debugLogger.info("Executing command over ssh");
        try{
            channel=session.openChannel("exec");
            channelExec = (ChannelExec)channel;
            channelExec.setCommand(cmd);
            channel.setInputStream(null);
            in = channel.getInputStream();
            channel.connect();
        }
        catch(JSchException e){
            e.printStackTrace();
            return null;
        }
        catch(IOException e){
            e.printStackTrace();
            return null;
        }
     
        byte[] tmp=new byte[1024];        
        while(true){
            try{
                while(in.available()>0){
                    int i=in.read(tmp, 0, 1024);
                    if(i<0)break;
                    output = (output == null ? "" : output) + new String(tmp, 0, i);
                }
                if(channel.isClosed()){
                    debugLogger.warn("exit-status: "+channel.getExitStatus());
                    break;
                }
                try{Thread.sleep(500);}catch(Exception ee){}
            }
            catch(IOException e){
                e.printStackTrace();
                channel.disconnect();
                return null;
            }
        }
        channel.disconnect();
        
        return(output);
    }
    
    /**
     * Instantiates a Session with a remote host
     * @param username Name of user on remote host
     * @param host Name or IP address of remote host
     * @param port Port number to use (0-65535)
     * @param password Password to authenticate user
     * @throws JSchException when unable to open a session
     */
    private void openSession(String username, String host, Integer port, String password) throws JSchException{
        try{
	    	JSch jsch=new JSch(); 
	    	session=jsch.getSession(username, host, port);
	        debugLogger.info("Session created.");
	    	session.setPassword(password);
	    	Properties config = new Properties(); 
	    	config.put("StrictHostKeyChecking", "no");
	    	session.setConfig(config);
	    	session.connect();
	        debugLogger.info("Session connected.");

	    }
        catch(JSchException e){
            e.printStackTrace();
            throw e;
        }
    }
    
}
