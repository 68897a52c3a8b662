/*
 * Reads a delimited text file with Jackson's CSV parser and passes its records to a writer through
 * a RowBuffer. initializeReader must run first: it turns the request's "from.file" object into
 * parsing options and an optional list of column names. call then builds a CSV schema from those
 * options and drops the header and skip lines. It queues each record either as read (by position)
 * or reordered into the order of the inherited selectColumns. Failures are offered to messageQueue
 * as abort messages, and the finally block always sends a completion message and RowBuffer.POISON
 * to writerQueue so the consumer can stop.
 */
package com.cyvodex.loader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FileReader extends Reader {
	/** byte-order mark value for UTF8-encoded files */
	public static final String UTF8_BOM = "\uFEFF";

	Charset charSet;
	/**
	 * Maps each lowercased column name to its zero-based position in the file; when it stays
	 * empty, rows are queued by position.
	 */
	final LinkedHashMap<String, Integer> columns = new LinkedHashMap<>();  // use LHM to preserve order
	char columnSeparator = ',';
	/**
	 * Zero means unset, and call applies it to the schema only when it is above zero; quoteChar
	 * below follows the same rule.
	 */
	char escapeChar = 0;
	String filePath = null;
	boolean header = false;
	/**
	 * initializeReader sets this to null when the request has no "lineseparator", so the schema
	 * keeps its own default.
	 */
	String lineSeparator = "\n";
	char quoteChar = 0;
	int skip = 0;
	/**
	 * Filled in request order from "types", so that list must have no more entries than "columns".
	 */
	int[] types;
	boolean withoutQuoteChar = false;	
	
	FileReader() {}

	@Override
	void initializeReader(JsonNode from) throws LoaderException {
		// The request must contain a "file" object, since every option below is read from it.
		JsonNode fileRequest = from.get("file");
		if (fileRequest.has("columns")) {
			AtomicInteger fileColumnCount = new AtomicInteger(0);
			JsonNode columnList = fileRequest.get("columns");
			columnList.forEach(columnName -> {
						// Strips one leading and one trailing double quote, then lowercases, so
						// "\"Name\"" at index 0 becomes name -> 0; a repeated name keeps its last
						// index.
						columns.put(columnName.asText().replaceAll("^\"|\"$", "").toLowerCase(), fileColumnCount.getAndIncrement());
					});
			if (fileRequest.has("types")) {
				types = new int[columns.size()];
				AtomicInteger fileTypesCount = new AtomicInteger(0);
				JsonNode typesList = fileRequest.get("types");
				typesList.forEach(type -> {
					types[fileTypesCount.getAndIncrement()] = type.asInt();
				});
			}
		}
		if (fileRequest.has("charset")) {
			charSet = Charset.forName(fileRequest.get("charset").asText());
		} else
			charSet = Charset.defaultCharset();
		if (fileRequest.has("columnseparator"))
			columnSeparator = fileRequest.get("columnseparator").asText().charAt(0);
		if (fileRequest.has("escapechar")) {
			String requestEsc = fileRequest.get("escapechar").asText();
			// An empty "escapechar" leaves escapeChar at 0, so no escape character is set.
			if (requestEsc.length() > 0)
				escapeChar = requestEsc.charAt(0);
		}
		if (fileRequest.has("file")) {
			filePath = fileRequest.get("file").asText();
		}
		else {
			throw new LoaderException("Request is missing the \"from.file.file\" field", true);
		}
		if (fileRequest.has("header"))
			header = fileRequest.get("header").asBoolean();
		if (fileRequest.has("lineseparator"))
			lineSeparator = fileRequest.get("lineseparator").asText();
		else
			lineSeparator = null;
		if (fileRequest.has("quotechar"))
			quoteChar = fileRequest.get("quotechar").asText().charAt(0);
		if (fileRequest.has("skip"))
			skip = fileRequest.get("skip").asInt();
		if (fileRequest.has("withoutquotechar"))
			withoutQuoteChar = fileRequest.get("withoutquotechar").asBoolean();
	}
	
	@Override
	public LoadResult call() throws InterruptedException {
		long startTime = System.currentTimeMillis();
		int count = 0;
		// The header can still switch this to false if it is used to build the column map.
		boolean mapByPosition = columns.isEmpty();
		boolean interrupted = false;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),charSet))) {
				CsvSchema csvSchema = CsvSchema.emptySchema()
												.withColumnSeparator(columnSeparator);
				if (escapeChar > 0)
					csvSchema = csvSchema.withEscapeChar(escapeChar);
				if (lineSeparator != null) 
					csvSchema = csvSchema.withLineSeparator(lineSeparator);
				if (quoteChar > 0)
					csvSchema = csvSchema.withQuoteChar(quoteChar);
				if (withoutQuoteChar)
					csvSchema = csvSchema.withoutQuoteChar();
			// Each record becomes a String[], blank lines are skipped, short records are padded
			// with nulls and empty fields become null.
			MappingIterator<String[]> it = new CsvMapper().
												enable(CsvParser.Feature.WRAP_AS_ARRAY).
												enable(CsvParser.Feature.SKIP_EMPTY_LINES).
												enable(CsvParser.Feature.INSERT_NULLS_FOR_MISSING_COLUMNS).
												enable(CsvParser.Feature.EMPTY_STRING_AS_NULL).
												readerFor(String[].class).
												with(csvSchema).
												readValues(reader);
			try (RowBuffer rowBuffer = RowBuffer.createRowBuffer(bufferRowCount, selectColumnCount, writerQueue, messageQueue)) {
				// Marks that the next record is the file's first, so it still needs its UTF-8 BOM
				// stripped; consuming a header or skip lines clears it.
				boolean first = true;
				// process the header
				if (header) {
					if (columns.size() == 0) {
						String[] headerColumns = it.next();
						if (headerColumns.length > 0) {
							headerColumns[0] = removeUTF8BOM(headerColumns[0]);
							for (int i=0; i < headerColumns.length; i++) {
								if (headerColumns[i] != null)
									columns.put(headerColumns[i].toLowerCase(), i);
							}
						}
						mapByPosition = false;
					}
					else
						it.next();
					first = false;
				}
				// check for skip
				if (skip > 0) {
					for (int i = 0; i < skip; i++) {
						try {
							// Parse errors are swallowed so that malformed lines can also be
							// skipped.
							it.next();
						}
						catch (Exception ignoreUnparsable) {
							// ignored because skip option of invalid text lines is already supported.
							// If parsing/mapping error is required the first data record needs to be handled separately within this if.
						}
					}
					first = false;
				}
				// process the rows
				if (mapByPosition) {
					if (first) {
						String[] row = it.next();
						if (row.length > 0) {
							row[0] = removeUTF8BOM(row[0]);
						}
						rowBuffer.queueRow(row);
					}
					// Queues every remaining record unchanged.
					rowBuffer.queueAll(it);
				}
				else {
					// create column map
					int[] map = new int[selectColumnCount];
					int valuePtr = 0;  // create a map for each column from the header to the request
					for (String columnName : selectColumns.keySet()) {
						String columnNameLower = columnName.replaceAll("^\"|\"$","").toLowerCase();
						if (columns.containsKey(columnNameLower)) {
							int columnIndex = columns.get(columnNameLower);
							map[valuePtr++] = columnIndex;
						}
						else {
							// Caught by the generic handler below and reported as an abort
							// message.
							throw new LoaderException("Invalid VALUE column, '" + columnName + "' is not defined in header",true);
						}
					}
					// process the data
					if (first) {
						String[] record = it.next();
						if (record.length > 0) {
							record[0] = removeUTF8BOM(record[0]);
						}
						String[] row = mapRow(map, record);
						rowBuffer.queueRow(row);
					}
					while (it.hasNext()) {
							String[] record = it.next();
							rowBuffer.queueRow(mapRow(map, record));
						}
					count++;
				}
			} 
			catch (ArrayIndexOutOfBoundsException aiob) {
				// For example, raised in mapRow when a record has fewer fields than a mapped index
				// needs.
				messageQueue.offer(new LoaderMessage("FileReader", -400, "FileReader: Array index out of bounds, likely caused by a truncated or malformed data record",  LoaderMessage.SEVERITY_ABORT), 10, TimeUnit.SECONDS);
			}
			catch (InterruptedException ex) {
				throw ex;
			}
			catch (Exception ex) {
				Throwable cause = ex.getCause();
				// An interruption that Jackson wrapped in an IOException is unwrapped so the outer
				// catch marks the read as interrupted.
				if (ex instanceof IOException && cause instanceof InterruptedException) {
					throw (InterruptedException)cause;
					// any other case where the exception occurs at read time shoud be reported
				}
				else {
					// trigger loader error
					messageQueue.offer(new LoaderMessage("FileReader", -400, ex.getClass().getSimpleName() + ": " + ex.getMessage(),  LoaderMessage.SEVERITY_ABORT), 10, TimeUnit.SECONDS);
				}
			}
		} 
		catch (InterruptedException ex) {
			interrupted = true;
		} 
		catch (Exception error) {
			error.printStackTrace();
			// Send this message to the Loader
			messageQueue.offer(new LoaderMessage("FileReader", -400, error.getClass().getSimpleName() + ": " + error.getMessage(),  LoaderMessage.SEVERITY_ABORT), 10, TimeUnit.SECONDS);
		}
		finally {
			long total = System.currentTimeMillis() - startTime;
			// Send this message to the Loader
			messageQueue.offer(new LoaderMessage("FileReader", 0, "Reader Complete: Total Input file read time: "
					+ total + " ms," , LoaderMessage.SEVERITY_COMPLETED), interrupted ? 0 : 10, TimeUnit.SECONDS);
			try {
				if (interrupted) {
					// When interrupted, offer avoids blocking; otherwise put waits for queue space
					// so the writer still gets its end marker.
					writerQueue.offer(RowBuffer.POISON);
				} 
				else {
					writerQueue.put(RowBuffer.POISON);
				}
			} catch (Exception error) {
				// A message has already been sent to the Loader, so no need to send another
				error.printStackTrace();
			}
		}
		// Results and errors go to the message and writer queues, not to the return value.
		return null;
	}
	
	private String[] mapRow(int[] map, String[] record) {
		String[] row = new String[selectColumnCount];
		int valuePtr = 0;
		for (int columnPtr = 0; columnPtr < selectColumnCount; columnPtr++) {
			int columnIndex = map[columnPtr];
			// For example, with map {1,0} and record {"7","Ann","30"}, row becomes {"Ann","7"}.
			row[valuePtr++] = record[columnIndex];
		}
		return row;
	}

	private static String removeUTF8BOM(String s) {
		// Only one leading BOM character is removed, and null is returned unchanged.
		if (s != null && s.startsWith(UTF8_BOM)) {
			s = s.substring(1);
		}
		return s;
	}
}
