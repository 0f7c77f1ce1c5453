/*
 * Reads and edits the BPDriver element of the shared configuration DOM. showConfig prints every
 * element beneath it along with its attributes. confAddBus first removes any bus with the same tag
 * and name, then appends a new element marked load=true. confDeleteBus performs that removal.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ConfHelper {

	public static void main(String args[]) throws Exception {
		ConfHelper.showConfig();
	}

	public static Element getBPDriverConfiguration() throws BartException {
		return Configuration.getInstance().getElement("BPDriver");
	}

	public static void showConfig() throws BartException {
		Element parent = getBPDriverConfiguration();
		// The "*" wildcard matches descendants at every depth, not only direct children.
		NodeList elements = parent.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			System.out.println(element.getNodeName());
			NamedNodeMap attributes = element.getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				System.out.print("\t" + attributes.item(j).getNodeName());
				System.out.println("=" + attributes.item(j).getNodeValue());
			}
		}
	}

	public static Element confAddBus(Element bpDriver, String busType,
			String name) throws BartException {
		// Deleting first keeps at most one entry for each pair of bus type and name.
		confDeleteBus(bpDriver, busType, name); // Usuwam stare o tej nazwie
		System.out.println("Dodaje nowa magistrale " + busType + '@' + name
				+ " do konfiguracji.");
		Element createdElement = Configuration.getInstance().createElement(
				busType);
		// New buses are marked for loading straight away.
		createdElement.setAttribute("load", Boolean.toString(true));
		createdElement.setAttribute("name", name);
		// The appended element is returned, so the caller can add bus-specific attributes to it.
		return (Element) bpDriver.appendChild(createdElement);
	}

	public static void confDeleteBus(Element bpDriver, String busType,
			String name) {
		System.out.println("Usuwam magistrale: " + busType + '@' + name
				+ " z konfiguracji.");
		NodeList elements = bpDriver.getElementsByTagName(busType);
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = ((Element) elements.item(i));
			// A missing name attribute reads as an empty string, so it matches only an empty name.
			if (e.getAttribute("name").equals(name)) {
				bpDriver.removeChild(e);
			}
		}
	}
}
