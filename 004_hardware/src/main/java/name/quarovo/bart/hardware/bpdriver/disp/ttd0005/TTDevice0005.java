/*
 * Drives a TTD0005 LCD panel on a TT soft bus by queuing display orders and sending them one at a
 * time. The public methods showLine, showLines, clearLCD and setBackLight only append an
 * InternalOrder to the shared internalOrders list. Each takeControl call removes at most one order
 * from the front, builds its Frame1 payload with the matching tx method and sends it with talk. An
 * empty reply is logged as OK. Any other reply, or an IOException, ends the send, and the order,
 * already removed, is not retried.
 */
package name.quarovo.bart.hardware.bpdriver.disp.ttd0005;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.bustt.TTFrame;
import name.quarovo.bart.hardware.bpdriver.bustt.TTFrameType;
import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftBus;
import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftDevice;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

public class TTDevice0005 extends TTSoftDevice{

    /**
     * Number of takeControl calls made on this device.
     */
    private long invocationCounter = 0;

    public TTDevice0005(TTSoftBus bus,int deviceAddress) {
        super(bus,deviceAddress);
        // The detection event is posted from the constructor itself, so every instance announces
        // itself once as it is created.
        BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(this));
    }
    
   public TTSoftDevicePriority getDevicePriority() {
       return TTSoftDevicePriority.Normal;
   }

    /**
     * Each call sends at most one queued order, so n queued orders need n calls; the clear and
     * show orders from LCDTest therefore go out on two separate turns, clear first.
     */
    public void takeControl() {

        invocationCounter++;

        try {

            processOrders();

        } finally {
        }
    }
    
    /**
     * Takes the oldest order (FIFO) and dispatches on its runtime class; the order classes all
     * extend InternalOrder directly, so exactly one check matches.
     */
    private void processOrders() {
        if (internalOrders.size() > 0) {
            InternalOrder order = internalOrders.remove(0);
            if (order instanceof ShowLine)
                doShowLine((ShowLine)order);
            if (order instanceof ClearLCD)
                doClearLCD();
            if (order instanceof SetBackLight)
                doSetBackLight((SetBackLight)order);
            if (order instanceof ShowLines)
                doShowLines((ShowLines)order);
        }
    }

    /**
     * talk sends the frame and returns the reply body; here and in the three methods below, only
     * an empty body counts as success.
     */
    private void doShowLine(ShowLine sl) {
        TTFrame frame = new TTFrame(TTFrameType.Frame1,txShowLine(sl.lineNumber,sl.line));
        try {
            byte[] state = talk(frame);

            if (state.length == 0){
                System.err.println("OK");
            }
            else {
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    private void doClearLCD() {
    	    System.out.print("Chce czyscic");	
            TTFrame frame = new TTFrame(TTFrameType.Frame1,txClearLCD());
            try {
                byte[] state = talk(frame);

                if (state.length == 0){
                	System.err.println("OK");
                }
                else {
                    return;
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
    }
    
    private void doSetBackLight(SetBackLight sbl) {
        TTFrame frame = new TTFrame(TTFrameType.Frame1,txSetBackLight(sbl.on));
        try {
            byte[] state = talk(frame);

            if (state.length == 0){
                System.err.println("OK XXXX");
            }
            else {
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } 
    }

    private void doShowLines(ShowLines showLines) {
        TTFrame frame = new TTFrame(TTFrameType.Frame1,txShowLines(showLines.time,showLines.lines));
        try {
            byte[] state = talk(frame);

            if (state.length == 0){
                System.err.println("OK");
            }
            else {
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
    }
    
    
    private static byte[] txShowLine(int lineNo,String line){
        byte[] retVal = new byte[line.length()+2];
        retVal[0] = 0x05;
        retVal[1] = BitsAndBytes.castIntToByte(lineNo);
        for (int i=0;i<line.length();i++) {
            retVal[2+i] = BitsAndBytes.castCharToByte(line.charAt(i));
            
        }
        return retVal;
    }
    
    /**
     * Two passes over the lines: the first sizes the buffer, the second fills it, and both must
     * clip at 30 in the same way or the writes would not match the allocated length. Layout is 9,
     * the time byte, then for each line a length byte followed by its characters. E.g. LCDTest's
     * five 6-character lines give 5 × 7 + 2 = 37 bytes.
     */
    private static byte[] txShowLines(int time,String[] lines){
    	int calclength = 0;
    	
    	// each line is truncated to 30 chars and preceded by its length byte
    	for (String line : lines){
    		int linelength = line.length();
    		if (linelength > 30) {
    			linelength = 30;
    		} 
    		calclength +=  (linelength + 1);
    	}
        byte[] retVal = new byte[calclength + 2];
        System.out.print("  "+retVal.length);
        retVal[0] = 9;
        retVal[1] = BitsAndBytes.castIntToByte(time);
        int countLetter = 2;
        for (String line: lines) {
        	 int lengthLine = line.length();
        	 if (lengthLine > 30){
        		 lengthLine = 30;
        	 }
             retVal[countLetter] = BitsAndBytes.castIntToByte(lengthLine);
             countLetter++;
             for (int i=0;i<lengthLine;i++){
            	 System.out.print(countLetter+i+" "+line.charAt(i));
                 retVal[countLetter+i] = BitsAndBytes.castCharToByte(line.charAt(i));
             }
            
             countLetter += lengthLine;
         }

        return retVal;
    }

    private static byte[] txClearLCD(){
        byte[] retVal = new byte[1];
        retVal[0] = 0x06;
        return retVal;
    }

    /**
     * Payload is 0x07 followed by 0xFF for on or 0x00 for off.
     */
    private static byte[] txSetBackLight(boolean on){
        if (on){
            byte[] retVal = new byte[2];
            retVal[0] = 0x07;
            retVal[1] = (byte)0xff;
            return retVal;
        }
        else{
            byte[] retVal = new byte[2];
            retVal[0] = 0x07;
            retVal[1] = 0x00;
            return retVal;
        }
    }
    
   
    /**
     * Queue shared between the public order methods and takeControl; it is a Vector, whose single
     * add and remove calls are synchronized.
     */
    private List<InternalOrder> internalOrders = new Vector<InternalOrder>();
    

    /**
     * Devices sort by their bus address.
     */
    public int compareTo(BPDriverDevice o) {
        return this.getDeviceAddress().compareTo(o.getDeviceAddress());
    }

    public String getDeviceDescription() {
        return "TTD0005 - LCD Panel";
    }

    public String getDeviceInfo() {
        return this.getDeviceAddress() + " @ " + bus.getBusInfo();
    }

   
    /**
     * Common base that lets one list hold every order kind; as inner classes, orders keep a
     * reference to their device.
     */
    private abstract class InternalOrder{
    }
    
    /**
     * Only queues the order; nothing reaches the panel until a later takeControl call.
     */
    public void showLine(int lineNumber,String line){
        internalOrders.add(new ShowLine(BitsAndBytes.castIntToByte(lineNumber),line));
    }

    /**
     * Requires exactly five lines; the array is stored without copying, so changing it before the
     * order is sent changes what is shown.
     */
    public void showLines(int time,String[] lines) throws BartException{
        if (lines.length != 5 )
            throw new BartException("lines.length!>=5");
        internalOrders.add(new ShowLines(time,lines));
    }
    
    private class ShowLine extends InternalOrder{
        final int lineNumber;
        final String line;
        public ShowLine(int lineNumber,String line) {
            this.lineNumber = lineNumber; 
            this.line = line;
        }
    }

    public void clearLCD(){
        internalOrders.add(new ClearLCD());
    }

    private class ClearLCD extends InternalOrder{
        private ClearLCD() {
        }
    }

    public void setBackLight(boolean on){
        internalOrders.add(new SetBackLight(on));
    }

    private class SetBackLight extends InternalOrder{
        private final boolean on;

        public SetBackLight(boolean on) {
            this.on = on;
        }
    }

    private class ShowLines extends InternalOrder{
        final int time;
        final String[] lines;

        public ShowLines(int time, String[] lines) {
            this.time = time;
            this.lines = lines;
        }
    }
}
