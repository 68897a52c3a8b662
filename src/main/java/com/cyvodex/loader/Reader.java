/*
 * Base for the input readers, built by createReader from the request's "from" object. It picks a
 * JDBC or file subclass, copies shared settings from the loader, maps selected column names to
 * 1-based positions and fills per-column target types. initializeReader runs last so each subclass
 * sees these fields already set. Readers share writerQueue with the writers.
 */
package com.cyvodex.loader;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

abstract class Reader implements Callable<LoadResult> {
    Integer maxRows = 0;

    int selectColumnCount = 0;
    final LinkedHashMap<String, Integer> selectColumns = new LinkedHashMap<String, Integer>();

    int[] intoTypes;

    int bufferRowCount;
    LinkedBlockingQueue<ArrayList<ArrayList<Object>>> writerQueue;

    LinkedBlockingQueue<LoaderMessage> messageQueue;
    Boolean statistics;
    Boolean verbose;

    /*
     *  Creates correct Reader variant based on JsonNode request and options.
     * */
    static Reader createReader(JLoader loader, LinkedBlockingQueue<LoaderMessage> messageQueue) throws Exception {
        Reader reader;
        JsonNode from = loader.request.get("from");
        JsonNode into = loader.request.get("into");
        // missing from
        if(from==null){
            throw new LoaderException("Request is missing the \"from\" field", true);
        }
        // build from request
        if(from.has("jdbc")){
            reader = new JdbcReader();
        } else if(from.has("file")){
            reader = new FileReader();
        } else{
            throw new LoaderException("Invalid JLoader Reader type", true);
        }
        reader.bufferRowCount = loader.bufferRowCount;
        reader.messageQueue = messageQueue;
        reader.statistics = loader.statistics;
        reader.verbose = loader.verbose;

        // selectColumns
        JsonNode selectList = from.get("select");
        if(selectList==null){
            throw new LoaderException("Request is missing the \"from.select\" field", true);
        }
        selectList.forEach((JsonNode columnName) -> {
            // Keys are lower-cased and positions start at 1; a repeated name keeps its last
            // position while the count still grows, so ["A","b","a"] gives a=3, b=2 and count 3.
            reader.selectColumns.put(columnName.asText().toLowerCase(), ++reader.selectColumnCount);
        });
        
        // intoTypes
        if(into.has("columns")){
            // One slot larger than the column count so types can be addressed by 1-based column
            // position; slot 0 stays unused.
            reader.intoTypes = new int[into.get("columns").size()+1];
        }else{
            reader.intoTypes = new int[reader.selectColumnCount+1];
        }
        if(from.has("intotypes")){
            JsonNode intoTypes = from.get("intotypes");
            if (intoTypes.isArray()) {
                Iterator<JsonNode> it = intoTypes.elements();
                // Starts at 1 to match JDBC column numbering; more intotypes entries than columns
                // would run past the array.
                int i = 1;
                while(it.hasNext()){
                    reader.intoTypes[i++] = it.next().asInt();
                }
            }
        }

        // writer queue
        reader.writerQueue = loader.writerQueue;

        // Initialize the specific reader
        reader.initializeReader(from);
        return reader;
    }

    /*
     * initializeReader initializes specific reader variables.
     */
    abstract void initializeReader(JsonNode from) throws Exception;
}
