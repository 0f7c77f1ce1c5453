/*
 * A command-line client that sends one Command element, carrying the given verb, to a MultiServer
 * XML endpoint and prints the answer document. The arguments are host, port, verb and optional
 * extra values.
 */
package name.quarovo.bart.util.multiserver;

import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.net.xmlask.AskClient;
import name.quarovo.bart.util.net.xmlask.ClientDocumentProcessor;
import name.quarovo.bart.util.net.xmlask.XMLHub;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Send commannds to Multiserver
 *
 */
public class SendCommand {
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("U\u017cycie: SendCommand server port command [params]");
            System.err.println("command = showConsole, terminate");
            return;
        }
        final String cmd = args[2];
        try {
            // A non-numeric port throws NumberFormatException, which the BartException catch below
            // does not handle.
            AskClient ac = new AskClient(args[0], Integer.parseInt(args[1]));
            System.out.println("Trying to connect to: " + args[0] + ":" + args[1]);
            ac.send(new ClientDocumentProcessor() {
                public Document getQuestion() {
                    // "MultiServer" matches the name under which MultiserverXMLService registers
                    // CommandProcessor.
                    Document question = XMLHub.getXMLHubDocument("MultiServer");
                    Element command = question.createElement("Command");
                    command.setAttribute("verb", cmd);
                    // Extra arguments become numbered attributes starting at arg1, so "h 2006 ping
                    // x y" adds arg1="x" and arg2="y".
                    for (int i = 3; i < args.length; i++) {
                        command.setAttribute("arg" + (i - 2), args[i]);
                    }
                    question.getDocumentElement().appendChild(command);
                    return question;
                }

                public void processAnswer(Document answer) {
                    System.out.println(DOMUtil.toString(answer));
                }
            });
            ac.close();
        } catch (BartException ex) {
            System.out.println("Failed to send command: " + ex.getMessage());
        }
    }
}
