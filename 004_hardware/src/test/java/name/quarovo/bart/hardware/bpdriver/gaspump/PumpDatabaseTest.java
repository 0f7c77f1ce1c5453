/*
 * Builds the pump tables from the pumps.sql resource in a scratch PostgreSQL schema, fills them
 * with rows, and points the GasPumpMaster configuration at that schema. It then checks what
 * DBInformation.getConfiguration reads back, how PreparePumpForMultiserwer groups the result, and
 * that DBInformation.main prints. The rows are written and the JDBC connection is closed before
 * the configuration is read, so DBInformation works on data that is already in the tables. The
 * Configuration singleton carries the database element and the serial port from the test to the
 * code under test.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.conf.Configuration;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The pump configuration read from the shipped schema in PostgreSQL (scratch schema
 * i9b_pumps), grouped by driver and port, and DBInformation.main.
 */
public class PumpDatabaseTest {

	/**
	 * Builds one placeholder per value: three values give "?,?,?". The values must therefore
	 * follow the table's column order. They are bound by position starting at 1, and a Java null
	 * is passed to setObject as is. The table name is joined into the SQL text, so only the
	 * constant names used below reach it.
	 */
	private static void insert(Connection c, String table, Object... values) throws Exception {
		String marks = "?";
		for (int i = 1; i < values.length; i++) {
			marks += ",?";
		}
		PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")");
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		ps.executeUpdate();
		ps.close();
	}

	@Test
	void configurationFromDatabase() throws Exception {
		TestHome.create("");
		Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
		Statement s = c.createStatement();
		// Dropping with CASCADE first lets a rerun start from an empty schema. The search_path
		// makes the unqualified table names in pumps.sql, and in insert, resolve to i9b_pumps.
		s.execute("DROP SCHEMA IF EXISTS i9b_pumps CASCADE");
		s.execute("CREATE SCHEMA i9b_pumps");
		s.execute("SET search_path TO i9b_pumps");
		String schema = new String(DBInformation.class.getResourceAsStream("pumps.sql").readAllBytes(), "UTF-8");
		// Line comments are removed before the text is split on semicolons, so a semicolon inside
		// a comment cannot cut a statement in two. Fragments that are only whitespace, such as the
		// one after the last semicolon, are not executed.
		for (String statement : schema.replaceAll("--[^\n]*", "").split(";")) {
			if (statement.trim().length() > 0) {
				s.execute(statement);
			}
		}
		insert(c, "MESUREUNITS", 1, 1, "l", 3, 0);
		insert(c, "MESUREUNITS", 1, 2, "kg", 1, 4);
		insert(c, "WETBARASSORT", 1, 10, "ON", null, "", 5.49, 1, 1);
		insert(c, "WETBARASSORT", 1, 11, "AdBlue", "B", "", 2.10, 1, 2);
		// Four dispenser rows are inserted: three with 1 in the first column and one, PumaLan,
		// with 2. The size check below expects three configurations from GasPumpMaster.
		insert(c, "DISPENSERS", 1, 1, "EHLx4", 1, 1, "3", 1, 10, 1, 11, "T", 2, 10);
		insert(c, "DISPENSERS", 1, 2, "EHLx4", 1, 2, "3", 1, 10, null, null, "T", 1, 60);
		insert(c, "DISPENSERS", 1, 3, "Tychy", 2, 1, "1", 1, 10, null, null, null, 3, 45);
		insert(c, "DISPENSERS", 2, 1, "PumaLan", 1, 1, "1", null, null, null, null, null, 4, 30);
		c.close();

		Configuration conf = Configuration.getInstance();
		Element db = conf.createElement("pumps");
		db.setAttribute("dbtype", "PostgreSQL");
		// currentSchema in the URL makes the connection opened by DBInformation see the same
		// scratch schema that was filled above.
		db.setAttribute("database", "127.0.0.1:5432/test?currentSchema=i9b_pumps");
		db.setAttribute("user", "postgres");
		conf.getElement("DatabaseConnections").appendChild(db);
		conf.getElement("GasPumpMaster").setAttribute("db", "pumps");
		conf.getElement("GasPumpMaster").setAttribute("serialPort", "COM3");

		// The assertions index into the list, so they depend on the order in which DBInformation
		// returns pumps, not on the order of insertion.
		List<PumpConfiguration> pumps = DBInformation.getConfiguration("GasPumpMaster");
		assertEquals(3, pumps.size());
		PumpConfiguration hose2 = pumps.get(0);
		assertEquals("EHLx4", hose2.getType());
		assertEquals("3", hose2.getHwAdr());
		assertEquals("COM3", hose2.getSerialPort());
		assertEquals(2, hose2.getHoseNumber());
		assertEquals("A", hose2.getVatRate());
		assertEquals("A", hose2.getSubVatRate());
		assertEquals(2, hose2.getSubUnitPrecision());
		PumpConfiguration hose1 = pumps.get(1);
		assertEquals(3, hose1.getUnitPrecision());
		assertEquals(2, hose1.getPricePrecision());
		assertEquals(1, hose1.getSubUnitPrecision());
		assertEquals(4, hose1.getSubPricePrecision());
		assertEquals("AdBlue", hose1.getSubName());
		assertEquals(2.10, hose1.getSubPrice(), 0.001);
		assertEquals(30, hose1.getAuthoServTime());
		assertEquals("Tychy", pumps.get(2).getType());

		// Two groups are expected: the first holds the two EHLx4 configurations on COM3, and the
		// second holds the Tychy one. Configurations of the same type on the same port are
		// therefore collected together.
		List<PreparePumpForMultiserwer> groups = PreparePumpForMultiserwer.prepareElements(pumps);
		assertEquals(2, groups.size());
		assertEquals("EHLx4", groups.get(0).getType());
		assertEquals("COM3", groups.get(0).getSerialPort());
		assertEquals(2, groups.get(0).getPumpConfigurations().size());
		assertEquals(pumps.get(2), groups.get(1).getPumpConfigurations().get(0));

		// System.out is replaced so main's output can be captured. It is restored in finally, so
		// an exception from main cannot leave later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			DBInformation.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The captured text is the assertion message, so a failure shows everything main printed.
		assertTrue(printed.toString().contains("coas3"), printed.toString());
	}
}
