/*
 * Starts and stops a Firebird server for the persistence layer. startDBServer rejects a port that
 * already answers and launches fbserver from db.home's bin folder on Windows only. It then checks
 * the server through isServerStarted, and the resulting flag and RunCommand are shared with
 * stopDBServer.
 */
package com.adventnet.db.adapter.firebird;

import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.persistence.util.RunCommand;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to start and stop FireBird DB Server.
 */
public class FireBirdDBInitializer extends DBInitializer {

    private static final String CLASS_NAME = FireBirdDBInitializer.class.getName();
    private static Logger out = Logger.getLogger(CLASS_NAME);
    String dbhome = null;
    RunCommand runcmd = null;
    boolean isDaemonStarted=false;
    
    public FireBirdDBInitializer(){
        dbhome = System.getProperty("db.home");
        out.log (Level.FINER, "DB Home for Firebird is set to: "+dbhome);
    }


    @Override
    public void startDBServer(int dbport,String host,String userName,String password) throws IOException,ConnectException {
    	// A port that already answers fails startup instead of being reused.
    	boolean isServerRunning = checkServerStatus(host,dbport);
    	if(isServerRunning){
    		throw new ConnectException("Unable to start Firebird server on port "+dbport+". Please free the port. ");
    	}
    	// the server process is only launched here on Windows
    	if(osName.indexOf("windows")!=-1 || osName.indexOf("Windows")!=-1){
            String command = dbhome + File.separator + "bin" +
            File.separator + "fbserver -a -p "+dbport;
            runcmd = new RunCommand(command);
            runcmd.start();
        }
    	// On non-Windows systems runcmd stays null, so success depends on a server started
    	// elsewhere.
    	isDaemonStarted = isServerStarted(dbport,host);
        if(! isDaemonStarted){
        	if(runcmd!=null){
        		runcmd.stopCommand();
        	}
        	throw new ConnectException("Trying to start Firebird server failed ");
        }
    }

	@Override
	public void stopDBServer(int dbport, String userName, String passwd ) throws IOException {
		// Stopping affects only a process this instance launched after a successful start;
		// otherwise it does nothing.
		if(isDaemonStarted){
			if(runcmd!=null){
				runcmd.stopCommand();
			}
		}
	}
}
