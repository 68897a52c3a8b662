package com.cyvodex.loader;

import com.fasterxml.jackson.databind.MappingIterator;

import java.io.Closeable;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * RowBuffer
 *
 * This class implements a buffer for rows. It doesn't actually
 * implement a buffer itself but, rather, collects the rows into the form that
 * they will be queued up to the SQLWriters. That is, it collects the rows from
 * the readers as columnar vectors into batches. If the downstream writer queue
 * is full, the RowBuffer will block until there is room to write the next batch
 * into the queue.
 *
 */
public class RowBuffer implements Closeable {

    static final ArrayList<ArrayList<Object>> POISON = new ArrayList<ArrayList<Object>>();

    int currentRowCount;
    int rowCount;
    int columnCount;

    /**
     * values
     *
     * The values array holds the column vectors of the row buffer. They are
     * initially lists which contain columnCount columns. Each column contains a
     * vector of the value for each row currently in the buffer.
     *
     *
     */
    ArrayList<ArrayList<Object>> values;
    LinkedBlockingQueue<ArrayList<ArrayList<Object>>> writerQueue;
    LinkedBlockingQueue<LoaderMessage> messageQueue;

    boolean interrupted;

    private RowBuffer() {

    }

    /**
     * createRowBuffer initializes a new row buffer
     *
     * @param rowCount - how many rows can be in this buffer
     * @param columnCount - how many columns there will be
     * @param writerQueue - where to queue the buffers to once they're full
     * @param messageQueue -- message queue to send messages to
     */
    static RowBuffer createRowBuffer(int rowCount, int columnCount, LinkedBlockingQueue<ArrayList<ArrayList<Object>>> writerQueue, LinkedBlockingQueue<LoaderMessage> messageQueue) {
        RowBuffer buffer = new RowBuffer();
        buffer.rowCount = rowCount;
        buffer.columnCount = columnCount;
        buffer.messageQueue = messageQueue;
        buffer.writerQueue = writerQueue;
        buffer.interrupted = false;
        buffer.initializeBuffer();
        return buffer;
    }

    /**
     * takes the current row from the ResultSet and puts them the current column
     * vectors
     *
     * @param r ResultSet to get row from
     */
    void queueRow(ResultSet r) throws SQLException, InterruptedException {
        try {
            if (currentRowCount >= rowCount) {
                queueBuffer();
            }

            currentRowCount++;

            for (int i = 0; i < columnCount; i++) {
                values.get(i).add(r.getObject(i + 1));
            }
        } catch (InterruptedException ex) {
            this.interrupted = true;
            throw ex;
        }
    }

    /**
     * takes the given row values and puts them in the current column
     * vectors
     *
     * @param row object to add row from
     */
    void queueRow(Object[] row) throws InterruptedException {
        try {

            if (currentRowCount >= rowCount) {
                queueBuffer();
            }

            if (columnCount <= row.length) {
                currentRowCount++;
                for (int i = 0; i < columnCount; i++) {
                    values.get(i).add(row[i]);
                }
            } else {
                String rowString = Arrays.stream(row).map(s -> String.valueOf(s))
                    .collect(Collectors.joining(","));
                this.messageQueue.offer(new LoaderMessage("Reader",-400,"Input record does not include the correct number of values: ["+rowString+ ']',LoaderMessage.SEVERITY_ERROR), 10, TimeUnit.SECONDS);
            }

        } catch (InterruptedException ex) {
            this.interrupted = true;
            throw ex;
        }
    }

    /**
     * Takes all data records from the reader and read until EOF to close out
     * the reader's queue to the writers.
     *
     *
     * @param reader iterator to read the data records from.
     */
    void queueAll(MappingIterator<String[]> reader) throws InterruptedException {
        try {
            while (reader.hasNext()) {
                queueRow(reader.next());
            }
        } catch (InterruptedException ex) {
            this.interrupted = true;
            throw ex;
        }
    }

    /**
     * plumbs the current buffer and swaps in a new one...
     *
     * if the currentRowCount field is > 0, this routine will put the current
     * buffer in the RowBuffer's writerQueue (which will block until there is
     * room in the writer queue)
     *
     * DO NOT CALL THIS UNLESS YOU'RE SURE YOU WANT TO SEND THE CURRENT BUFFER
     * TO THE WRITER QUEUE - UNLESS YOU'RE READING FROM MULTIPLE READERS
     * ROUND-ROBIN THIS SHOULD BE ALLOWED TO MANAGE ITSELF, OTHERWISE ITS JUST A
     * REALLY INEFFICIENT METHOD OF SENDING ONE ROW PER WRITER QUEUE.
     *
     */
    void queueBuffer() throws InterruptedException {
        try {

            if (currentRowCount > 0) {
                writerQueue.put(this.values);
            }

            initializeBuffer();

        } catch (InterruptedException ex) {
            this.interrupted = true;
            throw ex;
        }
    }

    /**
     * sets up a new, empty buffer...
     *
     *
     */
    private void initializeBuffer() {
        currentRowCount = 0;
        values = new ArrayList<ArrayList<Object>>(columnCount);
        for (int i = 0; i < columnCount; i++) {
            values.add(new ArrayList<Object>(rowCount));
        }
    }

    /**
     * closes the rowBuffer when it's going away
     *
     *
     */
    @Override
    public void close() throws IOException {
        try {

            // flush the last buffer to the writerQueue
            if (!this.interrupted) {
                queueBuffer();
            }

        } catch (InterruptedException ie) {
            throw new IOException(ie);
        } finally {
            // put the poison in the queue
            try {
                if (interrupted) {
                    writerQueue.offer(POISON);
                } else {
                    writerQueue.put(POISON);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
