/*
 * Starts MultiServer in the background with TTSpyServerService enabled, feeds it tab-separated UDP
 * datagrams on port 8483, and reads the kept messages back through TTSpyServiceClient over RMI.
 * ttspy.host must be set before the client is built so that it connects to 127.0.0.1. After
 * terminate the UDP port has to become free again.
 */
package name.quarovo.bart.util.multiserver.ttspy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import name.quarovo.bart.util.ScratchHome;
import name.quarovo.bart.util.multiserver.MultiServer;

import org.junit.jupiter.api.Test;

/**
 * TTSpyServerService started by MultiServer from Configuration.xml; pings sent on UDP 8483, read
 * back over RMI by TTSpyServiceClient pointed at 127.0.0.1 through ttspy.host.
 */
public class TTSpyTest {

  @Test
  void keepsTheLastMessageOfEachSender() throws Exception {
    ScratchHome.create("<Console gui=\"false\"/><MultiServer><TTSpyServerService load=\"true\" "
        + "class=\"name.quarovo.bart.util.multiserver.ttspy.TTSpyServerService\"/></MultiServer>");
    System.setProperty("ttspy.host", "127.0.0.1");
    MultiServer.runInBackground(true);
    TTSpyServiceClient client = null;
    // Building the client fails until the service has registered its remote object, so it is
    // retried every 100 ms and the error is rethrown after about 100 tries.
    for (int i = 0; client == null; i++) {
      try {
        client = new TTSpyServiceClient();
      } catch (Exception e) {
        if (i > 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    DatagramSocket socket = new DatagramSocket();
    // The fields are message type, device, number, location and message text. Pump/3 is sent
    // twice, the lowercase devping line tests case handling, the Pump 4 line has no message text,
    // and the RUNNING line is another type.
    String[] datagrams = { "DEVPING\tPump\t3\tstacja-1\tok", "DEVPING\tPump\t3\tstacja-1\tbrak papieru",
        "devping\tCzytnik\t1\tstacja-2\tok", "DEVPING\tPump\t4\tstacja-1", "RUNNING\tKasa\t1\tstacja-1\tok" };
    for (String d : datagrams) {
      byte[] bytes = d.getBytes("UTF-8");
      socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 8483));
    }
    socket.close();
    // A UDP send returns at once, so the wait gives the service time to take in the datagrams.
    Thread.sleep(500);

    List<String> seen = new ArrayList<String>();
    for (TTSpyMessage m : client.getRemoteService().retrieveMessages(TTSpyMessageType.DevicePing)) {
      seen.add(m.getMessageKey() + " " + m.getRecAddress() + " " + m.getLocAddress() + " " + m.getMessage());
    }
    assertEquals("[Czytnik/1 127.0.0.1 stacja-2 ok, Pump/3 127.0.0.1 stacja-1 brak papieru]", seen.toString());
    // The RUNNING datagram yields no SoftwareRunning entry through this query.
    assertTrue(client.getRemoteService().retrieveMessages(TTSpyMessageType.SoftwareRunning).isEmpty());
    MultiServer.terminate();
    // stopped, the service frees UDP 8483 for the next instance
    DatagramSocket again = null;
    // Binding 8483 again is retried for about 5 s, since the socket may be released a little after
    // terminate.
    for (int i = 0; again == null; i++) {
      try {
        again = new DatagramSocket(8483);
      } catch (SocketException e) {
        if (i > 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    again.close();
  }
}
