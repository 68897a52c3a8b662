/*
 * Takes batches of column vectors from a shared queue and inserts them into one table through a
 * single prepared INSERT statement. The factory reads the request's "into" object, derives
 * parameter bindings and builds the statement text once. call() then prepares that text and loops,
 * taking batches until it meets an empty list, which it puts back so other writers on the same
 * queue also stop. Row and error counts go to the shared LoadResult, while errors, aborts and a
 * final completion message go to the message queue.
 */
package com.cyvodex.loader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.cyvodex.jdbc.IRISConnection;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JdbcWriter implements Callable<LoadResult> {

    /**
     * Shared with readers and other writers; each element is a batch holding one list per column,
     * and an empty list means the input is exhausted.
     */
    LinkedBlockingQueue<ArrayList<ArrayList<Object>>> writerQueue;
    LinkedBlockingQueue<LoaderMessage> messageQueue;
    int batchSize;
    IRISConnection connection;
    boolean statistics;
    boolean verbose;
    PreparedStatement pstmt = null;
    Statement stmt = null;
    LoadResult result;


    String insertQuery = null;
    /**
     * JSON array whose element p is the index of the column vector in a batch that is bound to
     * statement parameter p+1.
     */
    JsonNode bindings = null;
    String intoTable;
    String intoHints = "";

    /**
     * When false, the VALUES list is made only of "?" markers, one per column, and the request's
     * "values" expressions are ignored.
     */
    boolean serverExpressionsSupport = true;

    public static JdbcWriter createJdbcWriter(JLoader loader, LinkedBlockingQueue<LoaderMessage> messageQueue) throws LoaderException{
                
        JdbcWriter writer = new JdbcWriter();
        
        writer.connection = loader.irisConnection;
        writer.writerQueue = loader.writerQueue;
        writer.batchSize = loader.bufferRowCount;
        writer.statistics = loader.statistics;
        writer.verbose = loader.verbose;
        writer.result = loader.result;

        JsonNode into = loader.request.get("into");

        // missing into
        if(into==null){
            throw new LoaderException("Request is missing the \"into\" field", true);
        }
        
        // A request must have "into" with a "table"; otherwise construction fails with an
        // abort-flagged LoaderException.
        if(into.has("table")){
            writer.intoTable = into.get("table").asText();
            if (into.has("hints")) {
                writer.intoHints = into.get("hints").asText();
            }
            
            // bindings
            if(into.has("bindings")){
                writer.bindings = into.get("bindings");
            } else{ // faking bindings
                // Without explicit bindings the columns map one to one onto parameters: three
                // columns give bindings [0,1,2] and VALUES(?,?,?).
                writer.serverExpressionsSupport = false;
                if(!into.has("columns")){
                    throw new LoaderException("No columns in INTO target", true);
                } else{
                    ObjectMapper mapper = new ObjectMapper();
                    ArrayNode bindings = mapper.createArrayNode();
                    for(int i=0;i<into.get("columns").size();i++){
                        bindings.add(i);
                    }
                    writer.bindings = bindings;
                }
            }

            // Runs only after intoTable, intoHints and serverExpressionsSupport are set, because
            // the query text is built from all three.
            writer.generateInsertQuery(loader.request);
        } else{
            throw new LoaderException("Request is missing the \"into.table\" field", true);
        }
        writer.messageQueue = messageQueue;
        
        return writer;
    }

    @Override
    public LoadResult call() throws InterruptedException {
        // time
        long startTime = System.currentTimeMillis();
        boolean interrupted = false;

        try{
            // sql
            try{
                ArrayList<ArrayList<Object>> outer;
                int batchesRun = 0;
                int count = 0;

                // create PStmt
                this.pstmt = this.connection.prepareStatement(this.insertQuery);

                // take from buffer queue
                while(true){
                    // Get the values for the batch
                    outer = this.writerQueue.take();
                    
                    // check finished
                    if(outer.size()==0){
                        // return to queue for other writers
                        writerQueue.put(outer);
                        break;
                    }

                    // batch process the outer
                    // do not increment the currentbatch if there is a connection error
                    if(processBatch(this.connection,outer,batchesRun*this.batchSize, this.bindings)){
                        batchesRun++;
                    }
                }
                this.pstmt.close();
                if(this.stmt!=null)
                    this.stmt.close();
            // loader exception (thrown for aborts)
            } catch (LoaderException loadEx) {
                if(loadEx.isAbort()){
                    // offer waits at most 10 seconds, so a message can be lost if the queue stays
                    // full; the abort also overwrites the result's response code.
                    this.messageQueue.offer(new LoaderMessage("JdbcWriter",-400,loadEx.getMessage(),LoaderMessage.SEVERITY_ABORT),10,TimeUnit.SECONDS);
                    this.result.setResponseCode(-400,"Maximum number of errors reached, aborting");
                }else{
                    this.messageQueue.offer(new LoaderMessage("JdbcWriter",-400,loadEx.getMessage(),LoaderMessage.SEVERITY_ERROR),10,TimeUnit.SECONDS);
                }
            }
            // regular sql loading exception
            catch(SQLException sqlEx){
                // The driver's error code is negated to form the message's sqlcode.
                this.messageQueue.offer(new LoaderMessage("JdbcWriter",-sqlEx.getErrorCode(),sqlEx.getMessage(),LoaderMessage.SEVERITY_ABORT),10,TimeUnit.SECONDS);
            }
            // interrupted: the completion message is then sent without waiting
            catch(InterruptedException ie){
                interrupted = true;
            }
            // normal exception
            catch(Exception ex){
                this.messageQueue.offer(new LoaderMessage("JdbcWriter",-400,ex.getMessage(),LoaderMessage.SEVERITY_ABORT),10,TimeUnit.SECONDS);
            }
        } finally{    
            // also closed when a batch fails
            try{
                // Closed again here because an exception skips the close inside the try; JDBC
                // treats closing an already closed statement as a no-op.
                if(this.pstmt!=null)
                    this.pstmt.close();
            } catch(SQLException closeEx){
            }
            long totalTime = System.currentTimeMillis() - startTime;
            // statistics
            this.messageQueue.offer(new LoaderMessage("JdbcWriter",0,"Writer Complete: Total write time: " + totalTime + " ms,",LoaderMessage.SEVERITY_COMPLETED),interrupted?0:10,TimeUnit.SECONDS);
        }
        return null;
    }


    /**
     * processBatch run the batch from the arraylist
     */
    boolean processBatch(IRISConnection conn, ArrayList<ArrayList<Object>> outer, int batchCnt, JsonNode bindings) throws SQLException,LoaderException {

        // bind each column vector to its parameter
        for(int p=0; p<bindings.size() ;p++){         
            // Each parameter receives a whole column vector, not a single value, so one addBatch
            // covers every row in the batch.
            this.pstmt.setObject(p+1, outer.get(bindings.get(p).asInt()));
        }


        // add batch
        try{
            this.pstmt.addBatch();
            int[] updateResult = this.pstmt.executeBatch();
            // Adds the length of the update count array, not the sum of the counts it holds.
            this.result.incrementRowCount(updateResult.length);
        } catch(BatchUpdateException be){
            int errorCode = be.getErrorCode();
            // Error codes of 400 or more, or a message mentioning "Connection", abort only this
            // batch: it returns false so batchesRun is not advanced and the loop takes the next
            // batch.
            if(errorCode >= 400 || be.getMessage().contains("Connection")){
                this.messageQueue.offer(new LoaderMessage("JdbcWriter",-errorCode,be.getMessage(),LoaderMessage.SEVERITY_ABORT));
                this.result.setResponseCode(-be.getErrorCode(), be.getMessage());
                return false;
            } else {
                int[] updateCounts = be.getUpdateCounts();
                SQLException currEx = be;
                // Every exception in the chain counts as one error, so a batch failing on three
                // rows can add three to errorCount.
                do {
                    this.messageQueue.offer(new LoaderMessage("JdbcWriter",-currEx.getErrorCode(),currEx.getMessage(),LoaderMessage.SEVERITY_ERROR));
                    this.result.incrementErrorCount();
                } while ((currEx = currEx.getNextException()) != null);

                long totalCount = 0;
                // Counts entries with a positive update count: counts [1,1,-3] add 2 rows.
                for (int i = 0; i < updateCounts.length; i++) {
                    if(updateCounts[i] > 0){
                        totalCount++;
                    }
                }
                if(totalCount>0){
                    this.result.incrementRowCount(totalCount);
                }
                // A maxErrorCount of 0 disables the limit; with 5 the sixth error aborts. Thrown
                // from a catch block, this exception is not caught by the catch(Exception) below
                // and reaches call().
                if(this.result.maxErrorCount > 0 && this.result.getErrorCount() > this.result.maxErrorCount){
                    throw new LoaderException("Maximum number of errors reached, aborting", true);
                }
            }
        } catch(Exception e){            
            // Other failures are reported as errors; if the message mentions "Connection" the
            // batch is skipped, otherwise the exception propagates and ends call().
            this.messageQueue.offer(new LoaderMessage("JdbcWriter",-400, e.getMessage(), LoaderMessage.SEVERITY_ERROR));
            if(e.getMessage().contains("Connection"))
                return false;
            else
                throw e;
        }
        return true;
    }

    /**
     * generateInsertQuery generates the insert statement for bulk load.
     */
    private void generateInsertQuery(JsonNode request) throws LoaderException{
        //from/into
        JsonNode into = request.get("into");
        // missing columns
        if(!into.has("columns")){
            throw new LoaderException("No columns in INTO target", true);
        }
        ArrayList<String> intoColumns = jsonArrayToList((ArrayNode) into.get("columns"));
        ArrayList<String> intoValues;
        if(into.has("values")){
            intoValues = jsonArrayToList((ArrayNode) into.get("values"));
        } else {
            intoValues = new ArrayList<String>();
        }
        /*
        INSERT INTO table (columns) VALUES(values)
        */
        StringBuilder query = new StringBuilder("INSERT ");
        // Hints sit between INSERT and INTO; with empty hints the text reads "INSERT  INTO".
        query.append(this.intoHints);
        query.append(" INTO ");
        query.append(this.intoTable).append(" (");
        query.append(String.join(",", intoColumns)).append(") VALUES(");
        
        //If server can parse expressions
        if(this.serverExpressionsSupport){
            // Expressions are copied verbatim, so they must contain as many "?" markers as there
            // are bindings, since processBatch sets one parameter per binding.
            query.append(String.join(",",intoValues));
        } else{
            // Emits n-1 "?," pieces and then a final "?": three columns give "?,?,?"; an empty
            // column list still yields one "?".
            for( int i=1;i<intoColumns.size();i++){
                query.append("?,");
            }
            query.append("?");
        }    
        // The result id is carried in a trailing comment option so the server can tie the
        // statement to this load.
        query.append(") /*#OPTIONS {\"SQLLoadDataID\":").append(this.result.resultId).append("} */");
        this.insertQuery = query.toString();
    }

    /**
     * rebuildRow tries to rebuild row to log errors.
     */
    private static String rebuildRow(ArrayList<ArrayList<Object>> values, int rowIndex){
        // Builds a bracketed, comma-separated view of one row across all column vectors, e.g.
        // "[1,abc]".
        StringBuilder row = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i).get(rowIndex).toString();
            if(value.equals("")){
                value = "\"\"";
            }else if(value==null){
                value = "null";
            }
            // Stops once the text would pass 200 characters, appending "...," in place of the
            // remaining values.
            if((row.length() + value.length()) > 200){
                row.append("...,");
                break;
            } else{
                row.append(value).append(",");
            }
        }
        // Overwrites the trailing comma with the closing bracket.
        row.setCharAt(row.length()-1, ']');
        return row.toString();
    }

    /**
     * jsonArrayToList static function to convert a JsonNode array to a java arraylist
     */
    private static ArrayList<String> jsonArrayToList(ArrayNode an){
        ArrayList<String> al = new ArrayList<String>();
        // asText turns non-string elements such as numbers into their text form.
        an.forEach((element) -> {
            al.add(element.asText());
        });
        return al;
    }

}
