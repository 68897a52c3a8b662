/*
 * Tests that JLoader.load moves rows from a CSV file or a JDBC source into the H2 table people.
 * Each test checks the stored rows, the result codes and counts, and the messages in
 * SQL_DIAG.MESSAGES. Before every test, createTables recreates empty people and source tables over
 * db, a connection to the same in-memory database that the loader opens through the URL in each
 * request. The request helper wraps a from part, usually built by file, in a full JSON request,
 * and rows turns query results into comma-joined strings for comparison.
 */
package com.cyvodex.loader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JLoaderTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
	 * loader's own connections and db see the same tables.
	 */
	static final String URL = "jdbc:h2:mem:loader;DB_CLOSE_DELAY=-1";

	@TempDir
	Path dir;
	Connection db;

	@BeforeEach
	void createTables() throws Exception {
		db = DriverManager.getConnection(URL);
		try (Statement statement = db.createStatement()) {
			// Dropping first gives each test empty tables; source copies people's columns but
			// starts with no rows.
			statement.execute("DROP TABLE IF EXISTS people; DROP TABLE IF EXISTS source;"
					+ "CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL, age INT);"
					+ "CREATE INDEX people_name ON people (name); CREATE TABLE source AS SELECT * FROM people");
		}
	}

	/** A request that loads from into people, its columns id, name, age, through datasource iris. */
	static String request(String from, String hints, int threads, String more) {
		// A null hints leaves the hints field out entirely, which refusesWrongRequests relies on,
		// while an empty string sends an empty hints value; more is appended inside the top-level
		// object, for example ", \"maxerrors\": 1".
		return "{\"from\": " + from + ", \"into\": {\"table\": \"people\", \"columns\": [\"id\", \"name\", \"age\"]"
				+ (hints == null ? "" : ", \"hints\": \"" + hints + "\"")
				+ ", \"jdbc\": {\"connection\": {\"datasource\": \"iris\", \"url\": \"" + URL + "\"}, \"threads\": " + threads + "}}"
				+ more + "}";
	}

	static String request(String from) {
		// Uses empty hints, one thread and no extra fields.
		return request(from, "", 1, "");
	}

	/** A from.file, selecting id, name, age, over a file of these lines; options go into from.file. */
	String file(String options, String... lines) throws Exception {
		// Every call overwrites the same in.csv, so a test that calls file twice loads only the
		// newer content; lines are joined with \n and have no trailing newline.
		Path path = Files.writeString(dir.resolve("in.csv"), String.join("\n", lines), StandardCharsets.UTF_8);
		return "{\"file\": {\"file\": \"" + path + "\", \"charset\": \"UTF-8\"" + options + "}, \"select\": [\"id\", \"name\", \"age\"]}";
	}

	List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Statement statement = db.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			while (resultSet.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					// getString gives null for SQL NULL, which StringBuilder appends as "null", so
					// a row with no age reads "6,Fay,null".
					row.append(i > 1 ? "," : "").append(resultSet.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** The load's messages other than completions: sqlcode, severity, message. */
	List<String> messages(LoadResult result) throws Exception {
		// severity > 0 leaves out completion messages, and resultid limits the messages to this
		// one load.
		return rows("SELECT sqlcode, severity, message FROM SQL_DIAG.MESSAGES WHERE severity > 0 AND resultid = " + result.getResultId());
	}

	@Test
	void loadsFileWithHeader() throws Exception {
		// The header starts with a byte order mark and lists the columns in a different order. The
		// age "x" in Bob's row can't be converted, so two rows load and one severity-3 message
		// with sqlcode -104 is expected.
		LoadResult result = JLoader.load(request(file(", \"header\": true", "\uFEFFage,id,name", "30,1,Ann", "x,2,Bob", "40,3,Cy")));

		assertEquals(List.of("1,Ann,30", "3,Cy,40"), rows("SELECT * FROM people ORDER BY id"));
		assertEquals(0, result.getSqlcode());
		assertEquals(2, result.getRowCount());
		List<String> messages = messages(result);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).startsWith("-104,3,"), messages.get(0));

		// The first header name is empty and no select entry refers to it, so its value "x" is
		// ignored.
		LoadResult unnamed = JLoader.load(request(file(", \"header\": true", ",id,name,age", "x,7,Gus,70")));
		assertEquals(0, unnamed.getSqlcode());
		assertEquals(List.of("7,Gus,70"), rows("SELECT * FROM people WHERE id = 7"));
	}

	@Test
	void loadsFileWithoutHeader() throws Exception {
		// skip 1 drops "not a record", the declared columns take the place of a header, and the
		// quotes keep the separator inside "Ann|Lee".
		String declared = file(", \"columns\": [\"age\", \"id\", \"name\"], \"skip\": 1, \"columnseparator\": \"|\"",
				"not a record", "30|1|\"Ann|Lee\"", "41|2|Bob");
		assertEquals(0, JLoader.load(request(declared)).getSqlcode());
		assertEquals(List.of("1,Ann|Lee,30", "2,Bob,41"), rows("SELECT * FROM people ORDER BY id"));

		// With neither columns nor header, values map by position to the select list. "4," has
		// only two values and is rejected with one message, while rows 3 and 5 join rows 1 and 2
		// from the earlier load.
		LoadResult byPosition = JLoader.load(request(file("", "3,Cy,40", "4,", "5,Eve,50")));
		assertEquals(2, byPosition.getRowCount());
		assertEquals(List.of("1", "2", "3", "5"), rows("SELECT id FROM people ORDER BY id"));
		List<String> messages = messages(byPosition);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains("does not include the correct number of values: [4,null]"), messages.get(0));

		// An empty first field stores a null age instead of failing the row.
		LoadResult emptyFirst = JLoader.load(request(file(", \"columns\": [\"age\", \"id\", \"name\"]", ",6,Fay")));
		assertEquals(0, emptyFirst.getSqlcode());
		assertEquals(List.of("6,Fay,null"), rows("SELECT * FROM people WHERE id = 6"));
	}

	@Test
	void loadsFromJdbcSource() throws Exception {
		// Comparing the session count before and after the loads shows that the loads leave no
		// extra sessions open.
		List<String> sessions = rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		try (Statement statement = db.createStatement()) {
			statement.execute("INSERT INTO source VALUES (1, 'Ann', 30), (2, 'Bob', 41), (3, 'Cy', 52)");
		}
		String table = "{\"jdbc\": {\"connection\": {\"url\": \"" + URL + "\"}, \"table\": \"source\"}, \"select\": [\"id\", \"name\", \"age\"]}";
		LoadResult result = JLoader.load(request(table, "", 2, ""));
		assertEquals(0, result.getSqlcode());
		assertEquals(3, result.getRowCount());

		try (Statement statement = db.createStatement()) {
			statement.execute("DELETE FROM people");
		}
		String query = "{\"jdbc\": {\"connection\": {\"url\": \"" + URL + "\"}, \"query\": \"SELECT id, name, age FROM source WHERE age > 40\"}, "
				+ "\"select\": [\"id\", \"name\", \"age\"]}";
		assertEquals(2, JLoader.load(request(query, "", 2, "")).getRowCount());
		assertEquals(List.of("2,Bob,41", "3,Cy,52"), rows("SELECT * FROM people ORDER BY id"));
		assertEquals(sessions, rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
	}

	@Test
	void refusesWrongRequests() throws Exception {
		String from = file(", \"header\": true", "id,name,years", "1,Ann,30");
		LoaderException noHints = assertThrows(LoaderException.class, () -> JLoader.load(request(from, null, 1, "")));
		assertEquals("Request is missing the \"into.hints\" field", noHints.getMessage());
		LoaderException noThreads = assertThrows(LoaderException.class, () -> JLoader.load(request(from, "", 0, "")));
		assertEquals("Number of threads must be an integer >= 1; received 0", noThreads.getMessage());
		// The replaceAll strips the select field from the end of from, leaving its closing brace.
		LoaderException noSelect = assertThrows(LoaderException.class, () -> JLoader.load(request(from.replaceAll(", \"select\".*}$", "}"))));
		assertEquals("Request is missing the \"from.select\" field", noSelect.getMessage());

		// A well-formed request whose select names age, while the header says years, is reported
		// through sqlcode -400 in the result instead of an exception, and it inserts nothing.
		LoadResult result = JLoader.load(request(from));
		assertEquals(-400, result.getSqlcode());
		assertTrue(result.getMessage().contains("Invalid VALUE column, 'age' is not defined in header"), result.getMessage());
		assertEquals(List.of(), rows("SELECT * FROM people"));
	}

	@Test
	void buildsIndicesAfterNoIndexLoad() throws Exception {
		String from = file("", "1,Ann,30", "2,Bob,41");
		String noIndex = request(from, "%NOINDEX", 1, "");
		// biStatement is set when the hints hold %NOINDEX and stays null with empty hints.
		assertEquals("BUILD INDEX FOR TABLE people", JLoader.createLoader(JLoader.parseRequest(noIndex)).biStatement);
		assertNull(JLoader.createLoader(JLoader.parseRequest(request(from))).biStatement);

		LoadResult result = JLoader.load(noIndex);
		assertEquals(0, result.getSqlcode());
		assertEquals(List.of("1,Ann,30", "2,Bob,41"), rows("SELECT * FROM people ORDER BY id"));
	}

	@Test
	void countsRowErrorsAndStopsPastMaxErrors() throws Exception {
		// Three of the five rows fail: one has a non-numeric age, one has an empty name for the
		// NOT NULL column, and one repeats id 1. The test expects three severity-3 messages and
		// compares their sqlcodes in descending order.
		String from = file("", "1,Ann,30", "2,Bob,x", "3,,50", "1,Dup,60", "4,Dee,70");
		LoadResult result = JLoader.load(request(from));
		assertEquals(0, result.getSqlcode());
		assertEquals(3, result.getErrorCount());
		assertEquals(List.of("1,Ann,30", "4,Dee,70"), rows("SELECT * FROM people ORDER BY id"));
		assertEquals(List.of("-104", "-108", "-119"), rows("SELECT sqlcode FROM SQL_DIAG.MESSAGES WHERE severity = 3 AND resultid = "
				+ result.getResultId() + " ORDER BY sqlcode DESC"));

		// With maxerrors 1, the same errors end the whole load with sqlcode -400 instead of a
		// completed result.
		LoadResult stopped = JLoader.load(request(from, "", 1, ", \"maxerrors\": 1"));
		assertEquals(1, stopped.getMaxErrorCount());
		assertEquals(-400, stopped.getSqlcode());
		assertEquals("Maximum number of errors reached, aborting", stopped.getMessage());
	}
}
