package com.solnevia.impl.util;

import com.solnevia.impl.ObjectivityTools;
import com.objy.db.internal.tools.ToolException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the transactions of one process as found in a LockMonitor table, mapping each transaction
 * ID to the HostID of its row. Instances come only from parseLockMonitor.
 */
public class LockMonitorInfo implements Iterable<Long>
{
    /**
     * One per column of the header below. Rows that split into any other count are skipped as
     * non-data lines.
     */
    private static final int LOCK_TABLE_ROW_LENGTH = 10;
    private static final Pattern HEADER_PATTERN =
        Pattern.compile("\\s+UID\\s+HostID\\s+PID\\s+TransID\\s+APID\\s+M\\s+T\\s+FdbID\\s+DbID\\s+OclID");
    /**
     * Zero-based column positions. Index 2 (PID) is matched in parseLockMonitor.
     */
    private static final int TRANSACTION_INFO_INDEX = 3;
    private static final int HOST_ID_INDEX = 1;
    
    private HashMap<Long, String> _transactionInfo = new HashMap<Long, String>();

    private LockMonitorInfo()
    {
        // private constructor to disallow direct instantiation of this class
    }
    
    /**
     * Given a row of the LockMonitor table, adds to the transaction info mapping.
     * @param row The row of the lock monitor table to be added to this object. 
     *                Must be an array of strings with length equal to LOCK_TABLE_ROW_LENGTH
     */
    private void addTransactionInfo(String[] row)
    {
        // Throws NumberFormatException if the TransID column is not a decimal long. A repeated
        // transaction ID keeps the host of the last row seen.
        _transactionInfo.put(Long.parseLong(row[TRANSACTION_INFO_INDEX]), row[HOST_ID_INDEX]);       
    }
    
    /**
     * Returns whether the given transaction is contained within the lock monitor info object.
     * @param transactionId The transaction ID to search for.
     * @return True if and only if the given transaction is contained within the lock monitor info object.
     */
    private boolean containsTransaction(long transactionId)
    {
        return _transactionInfo.containsKey(transactionId);
    }
    
    /**
     * Runs the LockMonitor, parses the rows of its table, and stores the information of the rows
     * belonging to the given process in the transaction info mapping.
     * @param databaseIdString The ID of the database to run the LockMonitor against.
     * @param processIdString The ID of the process whose transactions are collected.
     * @param listenerIdString Unused.
     * @return An LockMonitorInfo object with created with the transaction info maps filled with the lockMonitor output.
     */
    public static LockMonitorInfo parseLockMonitor(String databaseIdString, String processIdString, String listenerIdString)
    {
        LockMonitorInfo output = new LockMonitorInfo();
        // The tool output must contain the header line, or ToolException is thrown. Only the text
        // after the header is read as table rows.
        String lockMonitorOutput = ObjectivityTools.lockMonitor(databaseIdString);
        
        Matcher headerMatcher = HEADER_PATTERN.matcher(lockMonitorOutput);
        if (headerMatcher.find()) {
            String tableBody = lockMonitorOutput.substring(headerMatcher.end());
            String[] rows = tableBody.split("\\r?\\" + FileUtils.lineSeparator());
            if (rows.length == 0) {
                throw new ToolException("Unable to find any active lock monitor transactions.");
            }
            
            for (String row : rows) {
                String[] cols = row.split("\\s+");
                // PID is compared as text, so the ID must be written exactly as the tool prints
                // it.
                if (cols.length == LOCK_TABLE_ROW_LENGTH && cols[2].equals(processIdString)) {
                    output.addTransactionInfo(cols);
                } 
            }
        } else {
            throw new ToolException("Unable to parse LockMonitor output.");
        }
        
        return output;
    }
    
    /**
     * Returns whether the provided lock monitor info contains all transactions of this lock monitor info.
     * @param other The lock monitor info object to be checked.
     * @return True if and only if each transaction registered here is registered in the provided lock monitor info.
     */
    public boolean sharesAllTransactionsWith(LockMonitorInfo other)
    {
        for (Long transactionId : _transactionInfo.keySet()) {
            if (!other.containsTransaction(transactionId))
                return false;
        }
        return true;
    }

    /**
     * Returns the hostname of the transactions contained within this LockMonitorInfo object.
     * This is returned as the first host name found.
     * @return The hostname of the transactions contained within this LockMonitorInfo object or null if no hostname is found.
     */
    public String getHostname()
    {
        // With several hosts the one returned depends on HashMap order, not on row order.
        if (! _transactionInfo.isEmpty()) {
            Iterator<String> hostnameIter = _transactionInfo.values().iterator();
            if (hostnameIter.hasNext())
                return hostnameIter.next();
        }
        
        return null;
    }
    
    @Override
    public Iterator<Long> iterator() 
    {
        return _transactionInfo.keySet().iterator();
    }
}
