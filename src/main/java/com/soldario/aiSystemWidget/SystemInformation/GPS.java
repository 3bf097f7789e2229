/*
 * Reports the device's last known GPS fix as six display strings (latitude, longitude, altitude,
 * accuracy, speed and a relative fix time), each paired with a string resource title at the same
 * index. The first updateValues call stores the context and looks up the location service, and
 * every later call reuses them; the private helpers throw if they are used before that setup. The
 * formatter and "unavailable" strings are read from resources once and then cached. Values stay
 * null until updateValues has run.
 */
package com.soldario.aiSystemWidget.SystemInformation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateUtils;

import com.soldario.aiSystemWidget.R;

public class GPS implements ISystemInformation
{

  /**
   * Index constants shared by m_titles and m_values, so a title and its value always sit at the
   * same slot; FIELDS_COUNT must equal the number of positions.
   */
  private static final int LATITUDE_POSITION = 0;
  private static final int LONGITUDE_POSITION = 1;
  private static final int ALTITUDE_POSITION = 2;
  private static final int ACCURACY_POSITION = 3;
  private static final int SPEED_POSITION = 4;
  private static final int FIX_TIME_POSITION = 5;

  private static final int FIELDS_COUNT = 6;
  private final int[ ] m_titles = new int[ FIELDS_COUNT ];
  private final String[ ] m_values = new String[ FIELDS_COUNT ];

  private Context m_context;
  private LocationManager m_locationManager;

  private String m_unavailableValue;
  private String m_metersFormatter;
  private String m_speedFormatter;

  /**
   * Stays true until the first updateValues call, and that first call is what triggers the
   * one-time dependency setup.
   */
  private boolean m_isEmpty = true;

  public GPS( )
  {
    m_titles[ LATITUDE_POSITION ] = R.string.gps_info_latitude_title;
    m_titles[ LONGITUDE_POSITION ] = R.string.gps_info_longitute_title;
    m_titles[ ALTITUDE_POSITION ] = R.string.gps_info_altitude_title;
    m_titles[ ACCURACY_POSITION ] = R.string.gps_info_accuracy_title;
    m_titles[ SPEED_POSITION ] = R.string.gps_info_speed_title;
    m_titles[ FIX_TIME_POSITION ] = R.string.gps_info_fix_time_title;
  }

  public int getImageID( )
  {
    return R.drawable.globe;
  }

  public int getTitleID( )
  {
    return R.string.gps_group_title;
  }

  /**
   * Returns null for every index before the first updateValues call; an index outside 0..5 throws
   * ArrayIndexOutOfBoundsException.
   */
  public String getValue( int index )
  {
    return m_values[ index ];
  }

  public int getValueTitleID( int index )
  {
    return m_titles[ index ];
  }

  public int getValuesCount( )
  {
    return m_values.length;
  }

  public boolean isEmpty( )
  {
    return m_isEmpty;
  }

  public void updateValues( Context context )
  {
    if ( m_isEmpty )
    {
      // Can run only once, because initDependencies throws if the context is already set; a null
      // context here throws NullPointerException and leaves m_isEmpty true.
      initDependencies( context );

      m_isEmpty = false;
    }

    Location lastLocation = getLastKnownLocation( );
    String unavailableValue = getUnavailableString( );

    // With no fix from the GPS provider, all six fields show the same unavailable text instead of
    // keeping earlier values.
    if ( lastLocation == null )
    {
      for ( int index = 0; index < m_values.length; ++index )
        m_values[ index ] = unavailableValue;
    }
    else
    {
      // FORMAT_DEGREES yields decimal degrees, such as "48.858", rather than degrees, minutes and
      // seconds.
      m_values[ LATITUDE_POSITION ] = Location.convert( lastLocation.getLatitude( ), Location.FORMAT_DEGREES );
      m_values[ LONGITUDE_POSITION ] = Location.convert( lastLocation.getLongitude( ), Location.FORMAT_DEGREES );
      // Each optional reading falls back to the unavailable text when the fix does not carry it.
      m_values[ ALTITUDE_POSITION ] = lastLocation.hasAltitude( ) ? getFormattedMeters( lastLocation.getAltitude( ) ) : unavailableValue;
      m_values[ ACCURACY_POSITION ] = lastLocation.hasAccuracy( ) ? getFormattedMeters( lastLocation.getAccuracy( ) ) : unavailableValue;
      m_values[ SPEED_POSITION ] = lastLocation.hasSpeed( ) ? getFormattedSpeed( lastLocation.getSpeed( ) ) : unavailableValue;

      long fixTime = lastLocation.getTime( );
      final long now = System.currentTimeMillis( );
      // A fix time later than the current clock is clamped to now, so the relative string never
      // describes a future moment.
      if ( fixTime > now )
        fixTime = now;

      // Uses a resolution of one second; fixes older than one week are shown with their date
      // instead of a relative span.
      CharSequence formattedTime = DateUtils.getRelativeDateTimeString( context, fixTime, DateUtils.SECOND_IN_MILLIS, 1 * DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE );
      m_values[ FIX_TIME_POSITION ] = formattedTime.toString( );
    }
  }

  private void initDependencies( Context context )
  {
    if ( m_context != null )
      throw new RuntimeException( "Dependencies for GPS provider were already initialized" );

    if ( context == null )
      throw new NullPointerException( "GPS provider cannot be initialized with null context" );

    m_context = context;
    m_locationManager = ( LocationManager ) context.getSystemService( Context.LOCATION_SERVICE );
  }

  private Location getLastKnownLocation( )
  {
    if ( m_locationManager == null )
      throw new RuntimeException( "initDependencies() should be called before acquiring location" );

    // Queries only the GPS provider, so fixes from other providers are ignored; the result may be
    // null.
    return m_locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
  }

  private String getUnavailableString( )
  {
    if ( m_context == null )
      throw new RuntimeException( "initDependencies() should be called before calling to getUnavailableString()" );

    if ( m_unavailableValue == null )
      m_unavailableValue = m_context.getString( R.string.system_info_unavailable_value );

    return m_unavailableValue;
  }

  private String getFormattedMeters( double value )
  {
    if ( m_context == null )
      throw new RuntimeException( "initDependencies() should be called before calling to getFormattedMeters()" );

    if ( m_metersFormatter == null )
      m_metersFormatter = m_context.getString( R.string.gps_info_meters );

    // The resource string is a format pattern that receives one double, so it must contain a
    // matching placeholder.
    return String.format( m_metersFormatter, value );
  }

  private String getFormattedSpeed( float value )
  {
    if ( m_context == null )
      throw new RuntimeException( "initDependencies() should be called before calling to getFormattedSpeed()" );

    if ( m_speedFormatter == null )
      m_speedFormatter = m_context.getString( R.string.gps_info_speed );

    return String.format( m_speedFormatter, value );
  }

}
