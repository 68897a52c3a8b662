/*
 * Reads source rows over JDBC. initializeReader opens a source connection and prepares either a
 * SELECT over the configured table or a user-supplied query. call then streams the result set into
 * row buffers, which go to the writers through writerQueue. However call ends, it posts a
 * completion message and the POISON end marker and closes the source connection, reporting errors
 * as messages rather than throwing them.
 */
package com.cyvodex.loader;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class JdbcReader extends Reader {
	Connection connection;
	Statement stmt;
	String sql;
	String tableName;
	
	JdbcReader() {
	}
	
	/**
	 * A table takes precedence over a query. With selectColumns keys a and b and table T, the SQL
	 * is "SELECT a,b FROM T", in the map's key order.
	 */
	@Override
	void initializeReader(JsonNode from) throws Exception {
		JsonNode jdbcRequest = from.get("jdbc");
		
		if (jdbcRequest.has("connection")) {
			connection = JLoader.getConnection(jdbcRequest.get("connection"));
		} else {
			throw new LoaderException("Request is missing the \"from.jdbc.connection\" field", true);
		}
		if (jdbcRequest.has("table")) {
			tableName = jdbcRequest.get("table").asText();
			StringBuilder query = new StringBuilder("SELECT ");
			query.append(String.join(",", selectColumns.keySet()));
			query.append(" FROM ");
			query.append(tableName);
			sql = query.toString();
		} else if (jdbcRequest.has("query")) {
			sql = jdbcRequest.get("query").asText();
		} else {
			throw new LoaderException("Request is missing the \"from.jdbc.table\" field or \"from.jdbc.query\" field", true);
		}
		stmt = connection.createStatement();
		// fetchsize must be a JSON integer; any other node is rejected rather than converted.
		if (jdbcRequest.has("fetchsize")) {
			JsonNode fetchSize = jdbcRequest.get("fetchsize");
			if (fetchSize.isInt()) {
				stmt.setFetchSize(fetchSize.asInt());
			} else {
				throw new LoaderException("Invalid fetchsize " + fetchSize, true);
			}
		}
	}

	@Override
	public LoadResult call() {
		int count = 0;
		long startTime = System.currentTimeMillis();
		boolean interrupted = false;
		try {
			ResultSet resultSet = stmt.executeQuery(sql);
			if (resultSet != null) {
				// Try-with-resources closes the buffer even when reading fails.
				try(RowBuffer rowBuffer = RowBuffer.createRowBuffer(bufferRowCount, selectColumnCount, writerQueue, messageQueue)) {
					while (resultSet.next()) {
						++count;
						rowBuffer.queueRow(resultSet);
					} 
					// Queues the final, partly filled buffer so trailing rows are not lost.
					if (rowBuffer.currentRowCount > 0) {
						rowBuffer.queueBuffer();
					}
				} catch (InterruptedException ex) {
					interrupted = true;
					throw ex;
				} catch (Exception ex) {
					Throwable cause = ex.getCause();
					// An IOException caused by an interrupt is treated as an interrupt, so the
					// shutdown path below does not block.
					if (ex instanceof IOException && cause instanceof InterruptedException) {
						interrupted = true;
						throw (InterruptedException)cause;
					}
					// Read errors are reported with ERROR severity, not as an abort, so doLoad
					// keeps waiting for completion messages.
					messageQueue.offer(new LoaderMessage("JdbcReader", -400, ex.getMessage(), LoaderMessage.SEVERITY_ERROR));
				}
			} else {
				throw new SQLException("No Rows returned from source query: " + sql);
			}
		} catch (InterruptedException ex) {
			interrupted = true;
		} catch (Exception ex1) {
			try {
				messageQueue.offer(new LoaderMessage("JdbcReader", -400, ex1.getMessage(), LoaderMessage.SEVERITY_ERROR));
			} catch (Exception ex2) {
			}
		} finally {
			long totalTime = System.currentTimeMillis() - startTime;
			// Posted on every exit path, so doLoad can count this task as completed.
			messageQueue.offer(new LoaderMessage("JdbcReader", 0, "Reader Complete: Total Input file read time: " + totalTime + " ms,", LoaderMessage.SEVERITY_COMPLETED));
			try {
				// an interrupted reader must not block on a full queue
				if (interrupted) {
					writerQueue.offer(RowBuffer.POISON);
				} else {
					writerQueue.put(RowBuffer.POISON);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// the source connection was opened for this read
			try {
				connection.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		// doLoad uses this future only to surface exceptions, so no result is returned.
		return null;
	}
}
