/*
 * Accepts TCP clients on port 1977 and copies every batch of driver events to each connected
 * client. The constructor opens the listening socket and registers with the bus holder only if
 * that succeeds. run accepts connections until terminate sets the flag, and wraps each socket in a
 * session that starts its own thread. The sessions list is shared by run and dispatchEvents, so
 * both touch it only under its lock.
 */
package name.quarovo.bart.hardware.bpdriver.brokers;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import name.quarovo.bart.hardware.bpdriver.BPDriverBroker;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public class BrokerSocketServer implements BPDriverBroker{

	private volatile boolean pleaseTerminate=false;
	private volatile boolean terminated=false;
	private ServerSocket serverSocket;
	private ArrayList<BrokerSocketServerSession> sessions = new ArrayList<BrokerSocketServerSession>();
	
	public BrokerSocketServer() {
		try {
			System.out.println("BrokerSocketServer listening on port 1977");
			serverSocket = new ServerSocket(1977);
			// The one-second timeout makes accept throw now and then, so the loop can recheck
			// pleaseTerminate instead of blocking until a client arrives.
			serverSocket.setSoTimeout(1000);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			// On failure serverSocket stays null and the broker is never registered.
			return;
		}
	
		BPDriverBusHolder.getInstance().addBroker(this);
	}
	
	public static void main(String[] args) {
		new BrokerSocketServer();
		new BrokerConsole();
		
		// Standalone mode runs for 30 seconds and then asks the holder to stop everything.
		try {Thread.sleep(30000);}catch(InterruptedException e){}
		BPDriverBusHolder.getInstance().askForTermination();
	}
	
	@Override
	public void run() {
		while(!pleaseTerminate){
			try {
				// Accept timeouts and other IOExceptions fall into the empty catch, and the loop
				// simply tries again.
				Socket sessionSocket = serverSocket.accept();
				BrokerSocketServerSession brokerSocketServerSession = new BrokerSocketServerSession(sessionSocket);  
				synchronized(sessions){
					sessions.add(brokerSocketServerSession);
				}
			} catch (IOException e) {
			}
		}
		synchronized(sessions){
			// Each session's terminate blocks until that session's thread has finished.
			for(Iterator i=sessions.iterator();i.hasNext();)((BrokerSocketServerSession)i.next()).terminate();
		}
		// This is set last, so terminate returns only after every session has stopped.
		terminated=true;
	}


	@Override
	public void dispatchEvents(List<BPDriverEvent> events) {
		synchronized(sessions){
			for(Iterator i=sessions.iterator();i.hasNext();){
				BrokerSocketServerSession session=(BrokerSocketServerSession)i.next();
				// Finished sessions are removed here, which is the only place the list shrinks.
				if(session.isTerminated())i.remove();
				else session.dispatchEvents(events);
			}
		}
	}

	@Override
	public void terminate() {
		pleaseTerminate=true;
		while(!terminated)try{Thread.sleep(1);}catch(InterruptedException e){}
	}
	
	
}
