/*
 * Builds four display lines about memory and storage: RAM from the kernel meminfo file, plus
 * total, used and free bytes for external storage, the data directory and the download cache via
 * StatFs. On its first call, updateValues loads the localized label strings, then it refreshes
 * every value; until that first call, getValue returns an empty string. A single StringBuilder and
 * a single StatFs instance are reused across all four fields, so each line must be fully built and
 * turned into a String before the next one starts. Byte counts are rendered by
 * Converters.formatByteValue.
 */
package com.soldario.aiSystemWidget.SystemInformation;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.soldario.aiSystemWidget.Helpers.Converters;
import com.soldario.aiSystemWidget.R;

import java.io.BufferedReader;
import java.io.FileReader;

//*****************************************************************************
public class Memory implements ISystemInformation
{
  //*****************************************************************************
  private static final String s_memoryInfoPath = "proc/meminfo";
  /**
   * Splitting on runs of non-digits turns "MemTotal:   2048 kB" into {"", "2048"}, so index 1 is
   * the first number on the line.
   */
  private static final String s_memoryInfoSplitExpression = "[^0-9]+";
  
  /**
   * Resolved once at class load; these paths are not looked up again on later updates.
   */
  private static final String s_externalStoragePath = Environment.getExternalStorageDirectory( ).toString( );
  private static final String s_dataStoragePath = Environment.getDataDirectory( ).toString( );
  private static final String s_downloadCachePath = Environment.getDownloadCacheDirectory( ).toString( );

  private static final String s_emptyString = "";
  /**
   * Any state string other than this one is shown as-is in place of
   * sizes.
   */
  private static final String s_externalStorageAvailState = Environment.MEDIA_MOUNTED;
  //*****************************************************************************

  //*****************************************************************************
  final static public int RAM_POSITION = 0;
  final static public int EXTERNAL_STORAGE_POSITION = 1;
  final static public int DATA_STORAGE_POSITION = 2;
  final static public int DOWNLOAD_CACHE_POSITION = 3;

  final static public int FIELDS_COUNT = 4;
  //*****************************************************************************

  //*****************************************************************************
  private final String[ ] m_values = new String[ FIELDS_COUNT ];
  private final int[ ] m_titles = new int[ FIELDS_COUNT ];
  /**
   * Shared scratch buffer for both the RAM line and getStatFsInfo; it is cleared with setLength(0)
   * before each use and converted to a String before the next use.
   */
  private final StringBuilder m_stringBuffer = new StringBuilder( );
  //*****************************************************************************


  //*****************************************************************************
  private String m_totalString;
  private String m_usedString;
  private String m_freeString;
  private String m_unavailableString;

  /**
   * One StatFs is reused for all three storage paths; each getter restats it, so a returned
   * instance describes only the last path requested.
   */
  private StatFs m_statFs;
  private boolean m_isEmpty = true;
  //*****************************************************************************

  //*****************************************************************************
  public Memory( )
  {
    m_titles[ RAM_POSITION ] = R.string.memory_info_ram_title;
    m_titles[ EXTERNAL_STORAGE_POSITION ] = R.string.memory_info_external_storade_title;
    m_titles[ DATA_STORAGE_POSITION ] = R.string.memory_info_data_storade_title;
    m_titles[ DOWNLOAD_CACHE_POSITION ] = R.string.memory_info_download_cache;
  }
  //*****************************************************************************


  //*****************************************************************************
  @Override
  public int getTitleID( )
  {
    return R.string.memory_group_title;
  }
  //*****************************************************************************


  //*****************************************************************************
  @Override
  public int getImageID( )
  {
    return R.drawable.memory_48;
  }
  //*****************************************************************************

  //*****************************************************************************
  @Override
  public String getValue( int index )
  {
    // Before the first update, an empty string is returned instead of null; an out-of-range index
    // still throws.
    return isEmpty( ) ? s_emptyString : m_values[ index ];
  }
  //*****************************************************************************
  
  //*****************************************************************************
  @Override
  public int getValueTitleID( int index )
  {
    return m_titles[ index ];
  }
  //*****************************************************************************
  
  
  //*****************************************************************************
  @Override
  public int getValuesCount( )
  {
    return m_values.length;
  }
  //*****************************************************************************
  
  //*****************************************************************************
  @Override
  public boolean isEmpty( )
  {
    return m_isEmpty; 
  }
  //*****************************************************************************

  //*****************************************************************************
  @Override
  public void updateValues( Context context )
  {  
    if ( isEmpty( ) )
    {
      // Label strings are read once from the first context passed in; later contexts are not used
      // for them.
      initResourceStrings( context );

      m_isEmpty = false;
    }

    
    // Both stay zero if the file has fewer lines; the RAM line is then still built, showing zero
    // sizes, because the flag is set after the reads.
    long memTotal = 0;
    long memFree = 0;
    boolean ramSizeResolved = false;

    try 
    {
      BufferedReader memoryReader = new BufferedReader( new FileReader( s_memoryInfoPath ) );

      /// first line of meminfo file holds the total memory
      String firstLine = memoryReader.readLine( );
      if( firstLine != null )
        memTotal = Long.parseLong( firstLine.split( s_memoryInfoSplitExpression )[ 1 ] ) * 1024;

      /// second line of meminfo file holds the free memory
      String secondLine = memoryReader.readLine( );
      if( secondLine != null )
        memFree = Long.parseLong( secondLine.split( s_memoryInfoSplitExpression )[ 1 ] ) * 1024;

      // Set only after both lines are read and parsed; any exception above, such as a missing file
      // or a non-numeric field, leaves it false, so RAM shows the unavailable text.
      ramSizeResolved = true;
      memoryReader.close( );
    }
    catch( Exception exc ) 
    {
      exc.printStackTrace( );
    }
    
    
    if ( ramSizeResolved )
    {
      StringBuilder stringBuffer = m_stringBuffer;
      stringBuffer.setLength( 0 );
      
      // Used memory is derived as total minus free, for example 2,097,152 - 524,288 = 1,572,864
      // bytes.
      stringBuffer.append( m_totalString ).append( Converters.formatByteValue( memTotal, " " ) )
        .append( m_usedString ).append( Converters.formatByteValue( memTotal - memFree, " " ) )
        .append( m_freeString ).append( Converters.formatByteValue( memFree, " " ) );
      
      m_values[ RAM_POSITION ] = stringBuffer.toString( );
    }
    else
    {
      m_values[ RAM_POSITION ] = m_unavailableString;
    }


    String externalStorageState = Environment.getExternalStorageState( );
    // The state is read first so that StatFs is only asked for sizes of a mounted card.
    m_values[ EXTERNAL_STORAGE_POSITION ] = s_externalStorageAvailState.equals( externalStorageState ) ? 
      getStatFsInfo( getExternalStorageStatFs( ) ) : externalStorageState;    
        
    
    // The data and download cache directories are always queried, with no state check.
    m_values[ DATA_STORAGE_POSITION ] = getStatFsInfo( getDataStorageStatFs( ) );


    m_values[ DOWNLOAD_CACHE_POSITION ] = getStatFsInfo( getDownloadCacheStatFs( ) );
  }    
  //*****************************************************************************
    
  //*****************************************************************************
  private String getStatFsInfo( StatFs statFs )
  {
    // Sizes are block counts times block size in long arithmetic; for example, 4096-byte blocks
    // with 1000 total and 250 free give 4,096,000 total, 3,072,000 used and 1,024,000 free bytes.
    long blockSize = statFs.getBlockSize( );
    long totalBlockCount = statFs.getBlockCount( );
    long freeBlockCount = statFs.getFreeBlocks( );
    
    StringBuilder stringBuffer = m_stringBuffer;
    stringBuffer.setLength( 0 );
    
    stringBuffer.append( m_totalString ).append( Converters.formatByteValue( totalBlockCount * blockSize, " " ) )
      .append( m_usedString ).append( Converters.formatByteValue( ( totalBlockCount - freeBlockCount ) * blockSize, " " ) )
      .append( m_freeString ).append( Converters.formatByteValue( freeBlockCount * blockSize, " " ) );
    
    return stringBuffer.toString( );
  }
  //*****************************************************************************
  
  //*****************************************************************************
  private StatFs getExternalStorageStatFs( )
  {
    // Creates the shared StatFs on first use and otherwise repoints it with restat; the other two
    // getters follow the same pattern, so whichever runs first creates it.
    if ( m_statFs == null )
      m_statFs = new StatFs( s_externalStoragePath );
    else
      m_statFs.restat( s_externalStoragePath );
    
    return m_statFs;
  }
  //*****************************************************************************
  
  //*****************************************************************************
  private StatFs getDataStorageStatFs( )
  {
    if ( m_statFs == null )
      m_statFs = new StatFs( s_dataStoragePath );
    else
      m_statFs.restat( s_dataStoragePath );
    
    return m_statFs;
  }
  //*****************************************************************************
  
  //*****************************************************************************
  private StatFs getDownloadCacheStatFs( )
  {
    if ( m_statFs == null )
      m_statFs = new StatFs( s_downloadCachePath );
    else
      m_statFs.restat( s_downloadCachePath );
    
    return m_statFs;
  }  
  //*****************************************************************************
  
  //*****************************************************************************
  private void initResourceStrings( Context context )
  {
    m_totalString = context.getString( R.string.memory_info_total_title );
    m_usedString = context.getString( R.string.memory_info_used_title );
    m_freeString = context.getString( R.string.memory_info_free_title );
    m_unavailableString = context.getString( R.string.system_info_unavailable_value );
  }
  //*****************************************************************************
  

}
//*****************************************************************************
