/*
 * Parses a JSON load request into a loader, then runs one reader task and a configured number of
 * JDBC writer tasks on a fixed thread pool. The tasks are linked by two bounded queues: row
 * buffers go through writerQueue, and status messages go back to doLoad through a message queue.
 * doLoad records messages into a diagnostic result until it counts one completion message per task
 * or sees an abort. It then waits for the pool, gathers task exceptions and, if requested,
 * rebuilds indexes. createLoader must run before doLoad because it fills the fields that doLoad
 * reads and passes to each task.
 */
package com.cyvodex.loader;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISDataSource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JLoader {

	/**
	 * Default number of rows per buffer handed to the writers.
	 */
	public static final int DEFAULT_BATCH_SIZE = 900;
	public static final int DEFAULT_QUEUE_SIZE = 2;
	public static final int DEFAULT_WRITER_THREADS = 1;
	public static final int FEATURE_OPTIONS = 3;

	JsonNode request;
	int bufferRowCount;
	IRISConnection irisConnection;
	int writerThreads;
	/**
	 * Bounded to queueSize buffers, so a put blocks while that many buffers are waiting. Each
	 * element holds rows, and each row is a list of column values.
	 */
	LinkedBlockingQueue<ArrayList<ArrayList<Object>>> writerQueue;
	/**
	 * Set only when into.hints contains %NOINDEX; it runs after every task has finished without an
	 * exception.
	 */
	String biStatement;
	int queueSize;
	LoadResult result;
	boolean statistics;
	boolean verbose;

	/**
	 * Instances are built only through createLoader, which validates the request and fills the
	 * fields.
	 */
	private JLoader() {
	}

	/**
	 * A null string gives a null request, which createLoader rejects as not being a JSON object.
	 */
	public static LoadResult load(String requestJson) throws Exception {
		JsonNode request = parseRequest(requestJson);
		return load(request);
	}

	public static LoadResult load(JsonNode request) throws Exception {
		JLoader loader = createLoader(request);
		return loader.doLoad();
	}

	/**
	 * Returns null for null input; malformed JSON is rethrown as an unchecked RuntimeException
	 * wrapping the Jackson error.
	 */
	static JsonNode parseRequest(String requestJson) {
		if (requestJson != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.readTree(requestJson);
			} catch (JsonProcessingException ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}
		return null;
	}

	/**
	 * For example, {"into":{"table":"T","hints":"%NOINDEX"}} gives queueSize 2, bufferRowCount
	 * 900, writerThreads 1 and biStatement "BUILD INDEX FOR TABLE T".
	 */
	static JLoader createLoader(JsonNode request) throws LoaderException {
		JLoader loader = new JLoader();
		if (request != null && request.isObject()) {
			loader.request = request;

			if (request.has("queuesize")) {
				// Jackson's asInt returns 0 for non-numeric values, and a size below 1 makes the
				// queue construction below throw IllegalArgumentException.
				loader.queueSize = request.get("queuesize").asInt();
			} else {
				loader.queueSize = DEFAULT_QUEUE_SIZE;
			}

			if (request.has("bufferrowcount")) {
				loader.bufferRowCount = request.get("bufferrowcount").asInt();
			} else {
				loader.bufferRowCount = DEFAULT_BATCH_SIZE;
			}

			if (request.has("statistics")) {
				loader.statistics = request.get("statistics").asBoolean();
			} else {
				loader.statistics = false;
			}

			if (request.has("verbose")) {
				loader.verbose = request.get("verbose").asBoolean();
			} else {
				loader.verbose = false;
			}

			JsonNode into = request.get("into");
			if (into == null) {
				throw new LoaderException("Request is missing the \"into\" field", true);
			}

			JsonNode node = into.get("jdbc");
			if (node != null) {
				node = node.get("threads");
				if (node != null) {
					// isInt is tested first, so writerThreads is assigned only from an integer
					// node; "threads":"4" and "threads":0 are both rejected.
					if (!node.isInt() || (loader.writerThreads = node.asInt()) < 1) {
						throw new LoaderException("Number of threads must be an integer >= 1; received " + node, true);
					}
				} else {
					loader.writerThreads = DEFAULT_WRITER_THREADS;
				}
			} else {
				loader.writerThreads = DEFAULT_WRITER_THREADS;
			}

			node = into.get("table");
			if (node == null) {
				throw new LoaderException("Request is missing the \"into.table\" field", true);
			}
			String intoTable = node.asText();

			node = into.get("hints");
			if (node == null) {
				throw new LoaderException("Request is missing the \"into.hints\" field", true);
			}
			String intoHints = node.asText();
			// A case-sensitive substring test, so the hint may appear anywhere in the hints text.
			if (intoHints.contains("%NOINDEX")) {
				loader.biStatement = "BUILD INDEX FOR TABLE " + intoTable;
			}

			loader.writerQueue = new LinkedBlockingQueue<ArrayList<ArrayList<Object>>>(loader.queueSize);
		} else {
			throw new LoaderException("Request must be a valid JSON Object", true);
		}
		return loader;
	}

	LoadResult doLoad() throws Exception {
		boolean threadsDone;

		JsonNode into = request.get("into");

		// The gateway's connection is reused when present; ownConnection records whether this load
		// opened the connection and must close it.
		irisConnection = GatewayContext.getConnection();
		boolean ownConnection = irisConnection == null;
		if (ownConnection) {
			irisConnection = (IRISConnection) getConnection(into.get("jdbc").get("connection"));
		}

		long resultId = 0;
		if (request.has("resultid")) {
			resultId = request.get("resultid").asInt();
		}
		int maxerrors = 0;
		if (request.has("maxerrors")) {
			maxerrors = request.get("maxerrors").asInt();
		}
		// A non-positive resultId creates a new diagnostic result limited to maxerrors. If that
		// call fails, the error is printed and resultId stays 0.
		if (resultId <= 0) {
			try (CallableStatement callAddResultStatement = irisConnection.prepareCall("? = call %sql_diag.add_diag_result(?)")) {
				callAddResultStatement.registerOutParameter(1, Types.BIGINT);
				callAddResultStatement.setLong(2, maxerrors);
				callAddResultStatement.execute();
				resultId = callAddResultStatement.getLong(1);
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
		result = new LoadResult(resultId);
		result.maxErrorCount = maxerrors;

		LinkedBlockingQueue<LoaderMessage> messageQueue = new LinkedBlockingQueue<>(100);
		// One extra pool thread for the reader.
		int threadCount = writerThreads + 1;
		ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
		threadsDone = false;
		boolean exceptionOccurred;
		try (CallableStatement callQueueMsgStatement = irisConnection.prepareCall("call %sql_diag.add_diag_message(?, ?, ?, ?, ?)")) {
			Reader reader = Reader.createReader(this, messageQueue);
			Future<LoadResult> readerResult = executorService.submit(reader);
			Future<LoadResult>[] writerResults = new Future[writerThreads];
			for (int i = 0; i < writerThreads; i++) {
				JdbcWriter writer = JdbcWriter.createJdbcWriter(this, messageQueue);
				writerResults[i] = executorService.submit(writer);
			}
			// Only stops new submissions; the tasks already submitted keep running.
			executorService.shutdown();

			int completedCount = 0;
			// For example, with 2 writers the loop waits for 3 completion messages. It also ends
			// on an abort, or when a poll times out after every future is done, which covers
			// completion messages lost to a full message queue.
			while (threadCount != completedCount) {
				LoaderMessage message = messageQueue.poll(1000, TimeUnit.MILLISECONDS);
				if (message != null) {
					result.queueMessage(callQueueMsgStatement, message);
					if (message.severity == LoaderMessage.SEVERITY_ABORT) {
						result.sqlcode = message.sqlcode;
						result.message = message.message;
						// The tasks may still be running; the awaitTermination below gives them 10
						// seconds before they are interrupted.
						break;
					} else if (message.severity == LoaderMessage.SEVERITY_COMPLETED) {
						completedCount++;
					}
				} else {
					if (readerResult.isDone() && Arrays.stream(writerResults).allMatch(Future::isDone)) {
						completedCount = threadCount; // this will terminate the loop
					}
				}
			}

			// shutdownNow interrupts the tasks, and the second wait then blocks until they
			// actually exit.
			if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
				executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			}
			threadsDone = true;

			StringBuilder message = new StringBuilder();
			exceptionOccurred = false;
			try {
				// The returned value is ignored; get is called only so task exceptions surface,
				// and all task errors are joined one per line.
				readerResult.get();
			} catch (Exception readError) {
				exceptionOccurred = true;
				message.append(readError.getMessage());
				message.append('\n');
			}
			for (Future<LoadResult> writerResult : writerResults) {
				try {
					writerResult.get(); // necessary to get exceptions
				} catch (Exception writerError) {
					exceptionOccurred = true;
					message.append(writerError.getMessage());
					message.append('\n');
				}
			}
			if (exceptionOccurred) {
				// get rid of trailing character
				message.setLength(message.length() - 1);
				throw new LoaderException(message.toString(), true);
			}

			// Reached only when no task threw, so indexes are rebuilt only after a fully finished
			// load.
			if (biStatement != null) {
				PreparedStatement pstmt = irisConnection.prepareStatement(biStatement);
				pstmt.execute();
				pstmt.close();
			}
		} catch (Exception ex) {
			// Every failure, including the joined task errors, is rethrown as a LoaderException
			// carrying only the message text.
			throw new LoaderException(ex.getMessage(), true);
		} finally {
			if (!threadsDone) {
				// if we got here due to an exception we must make sure we wrap up all threads
				// before allowing JLoader to return
				executorService.shutdown();
				if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
					executorService.shutdownNow();
					executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
				}
			}
			// a connection opened for this load is closed once its threads are done
			if (ownConnection) {
				irisConnection.close();
			}
		}
		return result;
	}

	/**
	 * Tries, in order, an IRIS data source when datasource is "iris", then DriverManager with the
	 * URL, then an explicitly named driver class if DriverManager throws.
	 */
	static Connection getConnection(JsonNode connectionInfo) throws SQLException {
		String url;
		String password;
		Connection connection = null;

		if (connectionInfo.has("datasource") && connectionInfo.get("datasource").asText().equals("iris")) {
			IRISDataSource dataSource = getIRISDataSource(connectionInfo);
			return dataSource.getConnection();
		}

		if (connectionInfo.has("url")) {
			url = connectionInfo.get("url").asText();
			try {
				if (connectionInfo.has("user")) {
					password = connectionInfo.has("password") ? connectionInfo.get("password").asText() : null;
					connection = DriverManager.getConnection(url, connectionInfo.get("user").asText(), password);
				} else {
					connection = DriverManager.getConnection(url);
				}
				return connection;
			} catch (SQLException ex) {
				// try the loader way and see if it works
			}
		} else {
			// Without a URL, only the "iris" datasource path above can succeed.
			throw new SQLException("Loader request must include at least a connection URL");
		}
		if (connectionInfo.has("driver")) {
			Properties properties = getConnectionProperties(connectionInfo);
			Driver driver;
			try {
				// The driver is instantiated through its no-arg constructor and used directly,
				// without registering it with DriverManager.
				driver = (Driver) loadDriverClass(connectionInfo).getDeclaredConstructor().newInstance();
				connection = driver.connect(url, properties);
			} catch (Exception e) {
				// The underlying exception type and stack are dropped; only its message is kept.
				throw new SQLException(e.getMessage());
			}
		} else if (connectionInfo.has("datasource") && connectionInfo.get("datasource").asText().equals("iris")) {
			IRISDataSource dataSource = getIRISDataSource(connectionInfo);
			return dataSource.getConnection();
		} else {
			throw new SQLException("Loader request - no suitable JDBC Driver found");
		}
		return connection;
	}

	/**
	 * A URL takes precedence; without one, host, port and databasename are all required.
	 */
	static IRISDataSource getIRISDataSource(JsonNode connectionInfo) throws SQLException {
		IRISDataSource dataSource = new IRISDataSource();
		if (connectionInfo.has("url")) {
			dataSource.setURL(connectionInfo.get("url").asText());
		} else if (!(connectionInfo.has("host") && connectionInfo.has("port") && connectionInfo.has("databasename"))) {
			throw new SQLException("Loader request must include a URL or a host-port-databasename combination");
		} else {
			dataSource.setServerName(connectionInfo.get("host").asText());
			dataSource.setPortNumber(connectionInfo.get("port").asInt());
			dataSource.setDatabaseName(connectionInfo.get("databasename").asText());
		}
		if (connectionInfo.has("user")) {
			dataSource.setUser(connectionInfo.get("user").asText());
		}
		if (connectionInfo.has("password")) {
			dataSource.setPassword(connectionInfo.get("password").asText());
		}
		return dataSource;
	}

	/**
	 * "a=1;b=2" gives a=1 and b=2. Tokens without '=' are skipped, and a token splits at the first
	 * '=', so "k=x=y" maps k to "x=y". The user and password fields then override the same keys.
	 */
	static Properties getConnectionProperties(JsonNode connectionInfo) {
		Properties properties = new Properties();
		if (connectionInfo.has("properties")) {
			StringTokenizer st = new StringTokenizer(connectionInfo.get("properties").asText(), ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.indexOf('=') != -1) {
					String key = token.substring(0, token.indexOf('='));
					String val = token.substring(token.indexOf('=') + 1);
					properties.put(key, val);
				}
			}
		}
		if (connectionInfo.has("user")) {
			properties.setProperty("user", connectionInfo.get("user").asText());
		}
		if (connectionInfo.has("password")) {
			properties.setProperty("password", connectionInfo.get("password").asText());
		}
		return properties;
	}

	/**
	 * Tries the context class loader first, then a new loader over the single classpath file whose
	 * parent is the context loader.
	 */
	private static Class<?> loadDriverClass(JsonNode connectionInfo) throws MalformedURLException, ClassNotFoundException, SQLException {
		String driverName = connectionInfo.get("driver").asText();
		Class<?> driverClass;
		try {
			driverClass = Class.forName(driverName, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			// assume it's a user JAR with the driver class
			com.cyvodex.gateway.ClassLoader myLoader = new com.cyvodex.gateway.ClassLoader(new URL[] {},
					Thread.currentThread().getContextClassLoader());
			if (connectionInfo.has("classpath")) {
				myLoader.addURL(new File(connectionInfo.get("classpath").asText()).toURI().toURL());
				driverClass = Class.forName(driverName, true, myLoader);
			} else {
				throw new SQLException("classpath is missing from JDBC connection information");
			}
		}
		return driverClass;
	}

	/**
	 * Serializes this loader with Jackson's default bean rules.
	 */
	public String toJson() throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(this);
	}

	public String toJson(Boolean pretty) throws JsonProcessingException {
		if (pretty) {
			ObjectMapper mapper = new ObjectMapper();
			DefaultPrettyPrinter p = new DefaultPrettyPrinter();
			// Nests each level two spaces deeper, with lines separated by "\n\r".
			DefaultIndenter indenter = new DefaultIndenter("  ", "\n\r");
			p.indentArraysWith(indenter);
			p.indentObjectsWith(indenter);
			mapper.setDefaultPrettyPrinter(p);
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} else {
			return toJson();
		}
	}

	@Override
	public String toString() {
		try {
			return toJson();
		} catch (Exception ex) {
			return "JLoader - cannot serialize as Json";
		}
	}
}
