/*
 * Keeps CPU/memory, battery and network samples and a list of locked process names in a private
 * SQLite file named SystemHistory.db. The constructor creates the tables from a SQL string
 * resource only when the file is new. The save methods stamp each sample with the current time and
 * insert it. The history readers select one calendar day and turn each stored date into epoch
 * milliseconds. The cleanup methods count rows and, past a threshold, delete the oldest day that
 * getDistinctDates reports.
 */
package com.soldario.aiSystemWidget.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.soldario.aiSystemWidget.Helpers.DateHelper;
import com.soldario.aiSystemWidget.R;

import java.io.File;
import java.util.Date;

import static com.soldario.aiSystemWidget.DB.Tables.*;

public class DatabaseHelper
{
    private final Context 				m_context;
    private final SQLiteDatabase 		m_database;
    /**
     * Reused by every insert instead of allocating one per sample; it is cleared before each use
     * and touched only inside synchronized methods, so concurrent saves cannot mix their fields.
     */
    private final ContentValues 	    m_contentValues	= new ContentValues();

    /**
     * One CPU/memory sample as read back by getCpuMemoryHistory; Date holds epoch milliseconds.
     */
    public static final class CpuMemoryRecord
    {
        public final int 	CpuValue;
        public final int 	MemoryValue;
        public final long 	Date;

        public CpuMemoryRecord(final long recordDate, final int cpuValue, final int memoryValue)
        {
            this.CpuValue 		= cpuValue;
            this.MemoryValue 	= memoryValue;
            this.Date 			= recordDate;
        }
    }

    /**
     * One network sample from getNetworkHistory: speeds exactly as stored, date in epoch
     * milliseconds.
     */
    public static final class NetworkRecord
    {
        public final long receiveSpeed;
        public final long transmitSpeed;
        public final long date;

        public NetworkRecord(final long recordDate, final long receive,
                             final long transmit)
        {
            this.receiveSpeed = receive;
            this.transmitSpeed = transmit;
            this.date = recordDate;
        }

        /**
         * Wraps the millisecond timestamp in a new Date on each call.
         */
        public Date getDay()
        {
            return new Date(this.date);
        }
    }

    /**
     * One battery sample from getBatteryHistory; RecordDate holds epoch milliseconds.
     */
    public static final class BatteryRecord
    {
        public final int 	Value;
        public final long 	RecordDate;

        public BatteryRecord(final long recordDate, final int value)
        {
            this.Value 			= value;
            this.RecordDate 	= recordDate;
        }
    }

    public DatabaseHelper(final Context context)
    {
        m_context = context;
        // Checked before opening because openOrCreateDatabase creates the file, so a check made
        // afterwards would always find it and the tables would never be created.
        final boolean createTables = context.getDatabasePath("SystemHistory.db").exists() == false;
        m_database = context.openOrCreateDatabase("SystemHistory.db", Context.MODE_PRIVATE, null);

        if(createTables == true)
        {
            // Runs only for a brand-new file; an existing file keeps its schema as it is.
            executeCommands(R.string.sqlCreateTables);
        }

        m_database.setLockingEnabled(false);
    }

    public SQLiteDatabase getDatabase() { return m_database; }

    public boolean isEmpty()
    {
        // The && chain stops at the first table that has rows, so one count query is enough when
        // the first table is not empty.
        return 	getRecordsCount(BATTERY_HISTORY_TABLE_NAME) == 0 &&
                getRecordsCount(CPU_MEMORY_HISTORY_TABLE_NAME) == 0 &&
                getRecordsCount(NETWORK_HISTORY_TABLE_NAME) == 0 &&
                getRecordsCount(LOCKED_PROCESSES_TABLE_NAME) == 0;
    }

    /**
     * Removes every row from the four tables but keeps the tables themselves.
     */
    public void clear()
    {
        deleteRecords(CPU_MEMORY_HISTORY_TABLE_NAME);
        deleteRecords(BATTERY_HISTORY_TABLE_NAME);
        deleteRecords(NETWORK_HISTORY_TABLE_NAME);
        deleteRecords(LOCKED_PROCESSES_TABLE_NAME);
    }

    /**
     * Inserts without looking for an existing row, so the same name can be stored more than once.
     */
    public synchronized void addLockedProcess(final String processName)
    {
        final ContentValues contentValues = m_contentValues;
        contentValues.clear();
        contentValues.put(LockedProcessesTable.PROCESS_NAME, processName);
        getDatabase().insert(LOCKED_PROCESSES_TABLE_NAME, null, contentValues);
    }

    public void removeLockedProcess(final String processName)
    {
        final String whereClause = LockedProcessesTable.PROCESS_NAME + " = ?";
        // Deletes every row with that name, duplicates included; String.valueOf turns a null name
        // into the text "null".
        getDatabase().delete(LOCKED_PROCESSES_TABLE_NAME, whereClause, new String[] { String.valueOf(processName) });
    }

    public String[] getLockedProcessees()
    {
        // A null projection returns all columns, so PROCESS_NAME_INDEX relies on ProcessName being
        // the first column of the schema created from the SQL resource.
        final Cursor c = getDatabase().query(LOCKED_PROCESSES_TABLE_NAME, null, null, null, null, null, null);
        // Sized from the row count so the loop fills each slot exactly once; an empty table gives
        // an empty array.
        final String[] retValue = new String[c.getCount()];

        int counter = 0;
        while(c.moveToNext())
        {
            retValue[counter++] = c.getString(LockedProcessesTable.PROCESS_NAME_INDEX);
        }

        c.close();
        return retValue;
    }

    public synchronized void saveCpuMemoryValues(final byte cpuValue, final byte memoryValue)
    {
        final ContentValues contentValues = m_contentValues;
        contentValues.clear();

        // The readers parse this text again with SQLite's date() and strftime(), so the format
        // DateHelper produces has to be one SQLite understands.
        final String date = DateHelper.convetDateToSQLFormat(new Date());

        contentValues.put(CpuMemoryHistoryTable.RECORD_DATE, date);
        contentValues.put(CpuMemoryHistoryTable.CPU_VALUE, cpuValue);
        contentValues.put(CpuMemoryHistoryTable.MEMORY_VALUE, memoryValue);
        getDatabase().insert(CPU_MEMORY_HISTORY_TABLE_NAME, null, contentValues);
    }

    public synchronized void saveBatteryValue(final byte value)
    {
        final ContentValues contentValues = m_contentValues;
        contentValues.clear();

        final String date = DateHelper.convetDateToSQLFormat(new Date());

        contentValues.put(BatteryHistoryTable.RECORD_DATE, date);
        contentValues.put(BatteryHistoryTable.VALUE, value);
        getDatabase().insert(BATTERY_HISTORY_TABLE_NAME, null, contentValues);
    }

    public synchronized void saveNetworkValues(final long receiveSpeed, final long transmitSpeed)
    {
        final ContentValues contentValues = m_contentValues;
        contentValues.clear();

        final String date = DateHelper.convetDateToSQLFormat(new Date());

        contentValues.put(NetworkHistory.RECORD_DATE, date);
        contentValues.put(NetworkHistory.RECEIVE, receiveSpeed);
        contentValues.put(NetworkHistory.TRANSMIT, transmitSpeed);
        getDatabase().insert(NETWORK_HISTORY_TABLE_NAME, null, contentValues);
    }

    public CpuMemoryRecord[] getCpuMemoryHistory(final String date)
    {
        // strftime with %s turns the stored text into Unix seconds, and the 'utc' modifier treats
        // the stored time as local before converting it; the column order here fixes the positions
        // that the *_INDEX constants read.
        String sql = "SELECT strftime(\"%s\", " + CpuMemoryHistoryTable.RECORD_DATE + ", 'utc')," +
                CpuMemoryHistoryTable.CPU_VALUE + "," + CpuMemoryHistoryTable.MEMORY_VALUE +
                " FROM " + CPU_MEMORY_HISTORY_TABLE_NAME;

        // date() on both sides compares calendar days only, so a caller may pass either a full
        // timestamp or a day string such as one returned by getDistinctDates.
        sql += " WHERE date(" + CpuMemoryHistoryTable.RECORD_DATE + ") = date(?)";

        final Cursor c = getDatabase().rawQuery(sql, new String[] { String.valueOf(date) });
        final CpuMemoryRecord[] records = new CpuMemoryRecord[c.getCount()];

        int counter = 0;
        while(c.moveToNext())
        {
            // Converts seconds to the milliseconds java.util.Date expects, e.g. 1,000 s becomes
            // 1,000,000 ms.
            final long recordDate 	= c.getLong(CpuMemoryHistoryTable.RECORD_DATE_INDEX) * 1000;
            final int cpuValue 		= c.getInt(CpuMemoryHistoryTable.CPU_VALUE_INDEX);
            final int memoryValue 	= c.getInt(CpuMemoryHistoryTable.MEMORY_VALUE_INDEX);

            records[counter++] = new CpuMemoryRecord(recordDate, cpuValue, memoryValue);
        }

        c.close();
        return records;
    }

    public BatteryRecord[] getBatteryHistory(final String date)
    {
        String sql = "SELECT strftime(\"%s\", " + BatteryHistoryTable.RECORD_DATE + ", 'utc')," +
                BatteryHistoryTable.VALUE +
                " FROM " + BATTERY_HISTORY_TABLE_NAME;

        sql += " WHERE date(" + BatteryHistoryTable.RECORD_DATE + ") = date(?)";

        final Cursor c = getDatabase().rawQuery(sql, new String[] { String.valueOf(date) });
        final BatteryRecord[] records = new BatteryRecord[c.getCount()];

        int counter = 0;
        while(c.moveToNext())
        {
            // DATE_INDEX is position 0, the same slot the other tables call RECORD_DATE_INDEX.
            final long recordDate 	= c.getLong(BatteryHistoryTable.DATE_INDEX) * 1000;
            final int value 		= c.getInt(BatteryHistoryTable.VALUE_INDEX);

            records[counter++] = new BatteryRecord(recordDate, value);
        }

        c.close();
        return records;
    }

    public NetworkRecord[] getNetworkHistory(final String date)
    {
        String sql = "SELECT strftime(\"%s\", " + NetworkHistory.RECORD_DATE + ", 'utc')," +
                NetworkHistory.RECEIVE + "," + NetworkHistory.TRANSMIT +
                " FROM " + NETWORK_HISTORY_TABLE_NAME;

        sql += " WHERE date(" + NetworkHistory.RECORD_DATE + ") = date(?)";

        final Cursor cursor = getDatabase().rawQuery(sql, new String[] { String.valueOf(date) });
        final NetworkRecord[] records = new NetworkRecord[cursor.getCount()];

        int counter = 0;
        while(cursor.moveToNext())
        {
            final long recordDate 	= cursor.getLong(NetworkHistory.RECORD_DATE_INDEX) * 1000;
            // Speeds come back exactly as saveNetworkValues stored them, with no unit conversion.
            final long receiveSpeed = cursor.getLong(NetworkHistory.RECEIVE_INDEX);
            final long transmitSpeed= cursor.getLong(NetworkHistory.TRANSMIT_INDEX);

            records[counter++] = new NetworkRecord(recordDate, receiveSpeed, transmitSpeed);
        }

        cursor.close();
        return records;
    }

    public String[] getDistinctDates(final String table, final String dateColumnName)
    {
        // Selects day strings rather than full timestamps, so many samples from one day collapse
        // into a single row.
        final String[] columns 	= { "date( " + dateColumnName + " )" };

        // distinct=true drops repeated days, and ordering by the raw column returns the days
        // oldest first, which the cleanup methods rely on.
        final Cursor c = getDatabase().query(true, table, columns, null, null, null, null, dateColumnName + " ASC", null);
        final String[] retValue = new String[c.getCount()];

        int counter = 0;
        while(c.moveToNext())
        {
            retValue[counter++] = c.getString(0);
        }

        c.close();
        return retValue;
    }

    public int getDistinctDatesCount(final String table, final String dateColumnName)
    {
        // Counts the days in SQL instead of loading them; this aggregate always yields one row,
        // and the value is 0 for an empty table.
        final String[] columns 	= { "count(DISTINCT date( " + dateColumnName + " ))" };
        final Cursor c = getDatabase().query(table, columns, null, null, null, null, null, null);

        int retValue = 0;
        if(c.moveToNext() == true)
        {
            retValue = c.getInt(0);
        }

        c.close();
        return retValue;
    }

    public Date getMinDate(final String table, final String dateColumnName)
    {
        // min over the text column finds the earliest record only if the stored format sorts
        // chronologically as text; DateHelper then parses the result.
        final String[] columns 	= { "min(" + dateColumnName + ")" };
        final Cursor c = getDatabase().query(table, columns, null, null, null, null, null);

        Date retValue = null;
        if(c.moveToNext() == true)
        {
            final String dateValue = c.getString(0);
            retValue = DateHelper.convertSQLFormatToDate(dateValue);
        }

        c.close();
        return retValue;
    }

    public Date getMaxDate(final String table, final String dateColumnName)
    {
        // Uses the same text ordering as getMinDate, picking the latest record.
        final String[] columns 	= { "max(" + dateColumnName + ")" };
        final Cursor c = getDatabase().query(table, columns, null, null, null, null, null);

        Date retValue = null;
        if(c.moveToNext() == true)
        {
            final String dateValue = c.getString(0);
            retValue = DateHelper.convertSQLFormatToDate(dateValue);
        }

        c.close();
        return retValue;
    }

    public void cleanupCpuMemoryRecords()
    {
        //10080 -> min / day * 7 days
        if(getRecordsCount(CPU_MEMORY_HISTORY_TABLE_NAME) >= 10080)
        {
            // A count at or above the threshold means at least one row exists, so records[0] is
            // present; only one day is removed per call, so the table can stay over the threshold
            // afterwards.
            final String[] records = getDistinctDates(CPU_MEMORY_HISTORY_TABLE_NAME, CpuMemoryHistoryTable.RECORD_DATE);
            // dates are sorted ascending, so the first one is the oldest day
            deleteRecords(CPU_MEMORY_HISTORY_TABLE_NAME, records[0]);
        }
    }

    public void cleanupBatteryRecords()
    {
    }

    public void cleanupNetworkRecords()
    {
        //8640 -> min / day * 6 days
        if(getRecordsCount(NETWORK_HISTORY_TABLE_NAME) >= 8640)
        {
            // Same single-day trim as the CPU/memory cleanup, with its own threshold.
            final String[] records = getDistinctDates(NETWORK_HISTORY_TABLE_NAME, NetworkHistory.RECORD_DATE);
            // dates are sorted ascending, so the first one is the oldest day
            deleteRecords(NETWORK_HISTORY_TABLE_NAME, records[0]);
        }
    }

    public int deleteRecords(final String table, final String date)
    {
        // Hard-codes the column name Date, which matches RECORD_DATE in every history table of
        // Tables; returns the number of rows deleted.
        final String whereClause = "date( Date ) = date( ? )";
        return getDatabase().delete(table, whereClause, new String[] { String.valueOf(date) });
    }

    public void deleteRecords(final String tableName)
    {
        // The table name is concatenated into the statement; the shown callers pass Tables
        // constants.
        getDatabase().execSQL("DELETE FROM " + tableName);
    }

    public int getRecordsCount(final String tableName)
    {
        // count(*) always yields exactly one row, even for an empty table, so column 0 can be read
        // right after moveToNext.
        final String query = "SELECT count(*) FROM " + tableName;

        final Cursor c 	= getDatabase().rawQuery(query, null);
        c.moveToNext();

        final int count = c.getInt(0);
        c.close();

        return count;
    }

    public long getDBFileSize()
    {
        long fileSize = 0;
        // Returns 0 when the file does not exist yet.
        final File file = m_context.getDatabasePath("SystemHistory.db");

        if(file.exists())
        {
            fileSize = file.length();
        }

        return fileSize;
    }

    private void executeCommands(final int strId)
    {
        final String sql= m_context.getResources().getString(strId);
        // Splits on every semicolon, so no statement in the resource may contain a semicolon of
        // its own, for example inside a string literal.
        final String[] commands = sql.split(";");

        final int length = commands.length;
        for(int i = 0; i < length; ++i)
        {
            m_database.execSQL(commands[i]);
        }
    }
}
