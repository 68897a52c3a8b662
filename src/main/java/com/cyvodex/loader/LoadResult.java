/*
 * Holds the counters and final status of one load run, identified by resultId, and renders them as
 * JSON. The increment methods and setResponseCode are synchronized, so threads sharing one
 * instance, such as the writers, do not lose updates. JSON output is produced by Jackson from the
 * public getters, so those getters decide its keys.
 */
package com.cyvodex.loader;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class LoadResult {

    int sqlcode = 0;
    int errorCount = 0;
    long inputRecordCount = 0;
    /**
     * 0 means no limit; otherwise loading aborts once errorCount exceeds this value.
     */
    int maxErrorCount = 0;
    String message = "";
    long rowCount = 0;
    /**
     * Also embedded in the INSERT text and bound as the first parameter of queued messages.
     */
    long resultId;

    public LoadResult(long resultId) {
        this.resultId = resultId;
    }

    /**
     * @return the sqlcode
     */
    public int getSqlcode() {
        return sqlcode;
    }

    /**
     * @return the errorCount
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * @return the inputRecordCount
     */
    public long getInputRecordCount() {
        return inputRecordCount;
    }

    /**
     * @return the maxErrorCount
     */
    public int getMaxErrorCount() {
        return maxErrorCount;
    }

    /**
     * @return the resultId
     */
    public long getResultId() {
        return resultId;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the rowCount (rows loaded)
     */
    public long getRowCount() {
        return rowCount;
    }


    public synchronized long incrementInputRecordCount(){
        this.inputRecordCount++;
        return inputRecordCount;
    }

    /**
     * Adds l in one locked step and returns the new total.
     */
    public synchronized long incrementInputRecordCount(long l){
        this.inputRecordCount += l;
        return inputRecordCount;
    }

    public synchronized long incrementRowCount(){
        this.rowCount++;
        return rowCount;
    }

    public synchronized long incrementRowCount(long l){
        this.rowCount += l;
        return rowCount;
    }

    public synchronized int incrementErrorCount(){
        this.errorCount++;
        return errorCount;
    }

    /**
     * queueMessage
     * @param message LoaderMessage object of message to queue
     */
    void queueMessage(CallableStatement queueMessageStatement, LoaderMessage message) throws SQLException{
        // The caller prepares the statement; parameters are bound in the order result id, actor,
        // sqlcode, message text, severity, then executed.
        queueMessageStatement.setLong(1,this.resultId);
        queueMessageStatement.setString(2,message.actor);
        queueMessageStatement.setInt(3,message.sqlcode);
        queueMessageStatement.setString(4,message.message);
        queueMessageStatement.setInt(5,message.severity);
        queueMessageStatement.execute();
    }

    /**
     * setResponseCode
     * @param sqlcode int sqlcode to return
     * @param message String message to return
     */
    public synchronized void setResponseCode(int sqlcode, String message) {
        // A later call replaces both values, so only the last recorded code and message are kept.
        this.sqlcode = sqlcode;
        this.message = message;
    }

    /**
     * toJson
     * @return a Json string for the object
     */
    public String toJson() throws JsonProcessingException
    {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(this);
    }
    
    /**
     * toJson
     * @param pretty true/false to output in "pretty" format (adds newlines and additional tabs)
     */
    public String toJson(Boolean pretty) throws JsonProcessingException
    {
        if(pretty){
            ObjectMapper mapper = new ObjectMapper();
            DefaultPrettyPrinter p = new DefaultPrettyPrinter();
            // Indents by two spaces and uses "\n\r" as the line break for both arrays and objects.
            DefaultIndenter i = new DefaultIndenter("  ","\n\r");
            p.indentArraysWith(i);
            p.indentObjectsWith(i);
            mapper.setDefaultPrettyPrinter(p);
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        }else{
            return toJson();
        }
    }

    

}
