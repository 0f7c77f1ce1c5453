/*
 * Serves one client connection on its own thread, which the constructor starts. About every 5 ms
 * the loop writes queued events as newline-terminated text lines, then reads any lines that have
 * arrived and passes each trimmed line to the order helper. dispatchEvents only appends to outMsgs
 * under its lock, so all socket writes stay on the session thread. Any IOException ends the loop
 * and sets terminated, and the server then prunes the session.
 */
package name.quarovo.bart.hardware.bpdriver.brokers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import name.quarovo.bart.hardware.bpdriver.BPDriverBroker;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

class BrokerSocketServerSession implements Runnable, BPDriverBroker {

	private Thread thread;
	private volatile boolean pleaseTerminate=false;
	private volatile boolean terminated=false;
	private Socket sessionSocket;
	private final ArrayList<String> inMsgs= new ArrayList<String>();
	private final ArrayList<BPDriverEvent> outMsgs= new ArrayList<BPDriverEvent>();
	
	public BrokerSocketServerSession(Socket sessionSocket){
		this.sessionSocket=sessionSocket;
		thread= new Thread(this,"BP Broker ServerSocketSession");
		thread.start();
	}
	
	@Override
	public void run() {
		while(!pleaseTerminate){
			try {Thread.sleep(5);}catch(InterruptedException e){}
			try{
				InputStream inputStream = sessionSocket.getInputStream();
				OutputStream outputStream = sessionSocket.getOutputStream();
				
				synchronized(outMsgs){
					for(Iterator i= outMsgs.iterator();i.hasNext();){
						BPDriverEvent event = (BPDriverEvent)i.next();
						String s = BrokerSocketEventHelper.convert(event);
						// Events that convert turns into null are skipped, but they are still
						// cleared below with the rest.
						if(s!=null){
							s+='\n';
							outputStream.write(s.getBytes());
						}
					}
					// The queue is emptied while the lock is still held, so events added during
					// the write go out on the next pass.
					outMsgs.clear();
				}
				// Input is read only when bytes are already waiting, so an idle client does not
				// stall the outgoing writes.
				if(inputStream.available()>0){
					BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
					while(input.ready()){
						String s = input.readLine().trim();
						
						BrokerSocketOrderHelper.handleOrder(s);
					}
				}
			}catch(IOException e){
				// A failed read or write, such as on a closed connection, ends this session for
				// good.
				pleaseTerminate=true;
			}
		}
		terminated=true;
	}


	@Override
	public void dispatchEvents(List<BPDriverEvent> events) {
		synchronized(outMsgs) {
			outMsgs.addAll(events);
		}
	}

	boolean isTerminated() {
		return terminated;
	}

	@Override
	public void terminate() {
		pleaseTerminate=true;
		// This busy-waits in 1 ms steps until run has left its loop.
		while(!terminated)try{Thread.sleep(1);}catch(InterruptedException e){}
	}

}
