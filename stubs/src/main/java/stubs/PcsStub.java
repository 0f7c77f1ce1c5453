/*
 * Reads one request line at a time, answers it under the stub's lock from the stands and the
 * reservations map, and writes each reply back as one CR LF line.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for a PCS station server (PcsDriver, TestFramePcs1) selling LPG at numbered stands
 * with one hose each (hose 0).
 *
 * Start: java -cp stubs/target/classes stubs.PcsStub PORT STATION STAND..., e.g. "stubs.PcsStub
 * 2002 SP1 1 2".
 *
 * Wire: one line a request, "Command;STATION;...;" CR LF, one line a reply, "OK;..." or "ER;why".
 * Pcs_StatusStan;ST;N; gives OK;N;status;0;hose;0;1;price;amount;volume;0;0;reserved;pc;auth;0;0;0;time
 * with status 3 locked, 4 locked with the hose up, 5 authorised, 7 fuelling, 11 fill ended.
 * Pcs_WlaczAutoAutStan;ST;N;flag; authorises the stand; Pcs_RezerwujStanBz;ST;N;pc; reserves it,
 * Pcs_KoniecTransStan;ST;N;pc; closes the ended fill of a stand that pc reserved,
 * Pcs_ZwolnijRezerwacjeStan;ST;N;pc; frees it; Pcs_AktCenyProd;ST; gives OK;ST;1;LPG;price.
 *
 * Input: lift N, hangup N, price N 2.99.
 */
public class PcsStub extends PumpStub {

	private final String station;
	private final Map<String, String> reservations = new HashMap<String, String>();

	public PcsStub(int port, String station, String... stands) throws IOException {
		super(port, stands);
		this.station = station;
	}

	public static void main(String[] args) throws IOException {
		new PcsStub(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length)).runFromStandardInput();
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = reader.readLine()) != null;) {
			out.write((answer(line.trim().split(";")) + "\r\n").getBytes("UTF-8"));
			out.flush();
		}
	}

	private synchronized String answer(String[] f) {
		if (f.length < 2 || !f[1].equals(station)) {
			return "ER;unknown station";
		}
		if (f[0].equals("Pcs_AktCenyProd")) {
			return "OK;" + station + ";1;LPG;" + hoses.values().iterator().next().price;
		}
		Hose h = f.length > 2 ? hose(f[2]) : null;
		if (h == null) {
			return "ER;unknown stand";
		}
		String pc = f.length > 3 ? f[3] : "";
		String reserved = reservations.get(f[2]);
		if (f[0].equals("Pcs_StatusStan")) {
			double volume = h.volume();
			int status = h.ended ? 11 : h.flowing ? 7 : h.released ? 5 : h.lifted ? 4 : 3;
			return "OK;" + f[2] + ";" + status + ";0;0;0;1;" + h.price + ";" + Math.round(volume * h.price * 100) / 100.0 + ";"
					+ Math.round(volume * 100) / 100.0 + ";0;0;" + (reserved != null ? 1 : 0) + ";" + (reserved != null ? reserved : "") + ";"
					+ (h.released ? "T" : "N") + ";0;0;0;" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
		}
		order(String.join(";", f));
		if (f[0].equals("Pcs_WlaczAutoAutStan") && !h.ended) {
			h.release();
		} else if (f[0].equals("Pcs_RezerwujStanBz") && reserved == null && pc.length() > 0) {
			reservations.put(f[2], pc);
		} else if (f[0].equals("Pcs_KoniecTransStan") && pc.equals(reserved)) {
			h.ended = false;
		} else if (f[0].equals("Pcs_ZwolnijRezerwacjeStan") && pc.equals(reserved)) {
			reservations.remove(f[2]);
		} else {
			return "ER;refused";
		}
		return "OK;" + f[2];
	}
}
