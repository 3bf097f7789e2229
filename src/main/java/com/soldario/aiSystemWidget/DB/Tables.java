/*
 * Holds the SQL table names and, for each table, its column names and the zero-based positions at
 * which DatabaseHelper reads those columns from its cursors. The position constants follow the
 * column order of DatabaseHelper's SELECTs, where the date converted to Unix seconds comes first,
 * so reordering either side breaks the reads. Every history table names its date column Date, and
 * DatabaseHelper.deleteRecords(table, date) hard-codes that name.
 */
package com.soldario.aiSystemWidget.DB;

public final class Tables
{
    //settings tables
    public static final class LockedProcessesTable
    {
        public static final String 		PROCESS_NAME 		= "ProcessName";
        public static final String[] 	COLUMNS 			= { PROCESS_NAME };

        /**
         * Read against a query that returns all columns, so ProcessName must be the first column
         * of the table.
         */
        public static final int 		PROCESS_NAME_INDEX  = 0;
    }

    //data tables

    public static final class NetworkHistory
    {
        public static final String 	RECORD_DATE 	    = "Date";
        public static final String 	RECEIVE 			= "Receive";
        public static final String 	TRANSMIT    		= "Transmit";
        public static final String[] 	COLUMNS 			= { RECORD_DATE, RECEIVE, TRANSMIT };

        public static final int 	RECORD_DATE_INDEX 	= 0;
        public static final int  	RECEIVE_INDEX 		= 1;
        public static final int 	TRANSMIT_INDEX 		= 2;
    }

    public static final class BatteryHistoryTable
    {
        public static final String 		RECORD_DATE= "Date";
        public static final String 		VALUE 	          = "Value";
        public static final String[] 	COLUMNS 			= { RECORD_DATE, VALUE };

        /**
         * Same position as RECORD_DATE_INDEX in the other history tables, under a different name.
         */
        public static final int 		DATE_INDEX 		= 0;
        public static final int 	    VALUE_INDEX 		= 1;
    }

    public static final class CpuMemoryHistoryTable
    {
        public static final String  RECORD_DATE = "Date";
        public static final String 	CPU_VALUE 			= "Cpu";
        public static final String 	MEMORY_VALUE 		= "Memory";
        public static final String[] COLUMNS 			= { RECORD_DATE, CPU_VALUE, MEMORY_VALUE };

        public static final int 	RECORD_DATE_INDEX	= 0;
        public static final int 	CPU_VALUE_INDEX 	= 1;
        public static final int 	MEMORY_VALUE_INDEX 	= 2;
    }

    public static final String 	LOCKED_PROCESSES_TABLE_NAME 	= "LockedProcesses";
    public static final String 	CPU_MEMORY_HISTORY_TABLE_NAME 	= "CpuMemoryHistory";
    public static final String 	BATTERY_HISTORY_TABLE_NAME 		= "BatteryHistory";
    public static final String 	NETWORK_HISTORY_TABLE_NAME 		= "NetworkHistory";
}
