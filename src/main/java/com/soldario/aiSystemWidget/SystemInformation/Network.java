/*
 * Describes the active network connection as title/value pairs whose number and meaning depend on
 * the connection type: nine Wi-Fi fields, five mobile fields, or a single "no connection" row.
 * updateValues asks ConnectivityManager for the active network, fills the matching value array,
 * and then points m_valuesArray and m_titlesArray at that array and its titles. getValue,
 * getValueTitleID and getValuesCount read through those references and through m_currentNetwork.
 * Any other connection type is treated as no network. Wi-Fi data comes from WifiManager and its
 * scan results; mobile data comes from TelephonyManager and the device's network interfaces.
 */
package com.soldario.aiSystemWidget.SystemInformation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.soldario.aiSystemWidget.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

//*****************************************************************************
public class Network implements ISystemInformation
{
  //*****************************************************************************
  public static final int NO_NETWORK = -1;

  
  /**
   * Wi-Fi slots are not declared in index order; frequency is 7 and AP capabilities is 8, and
   * initWifiValues relies on those two being adjacent when it fills them together.
   */
  public static final int WIFI_SSID_POSITION = 1;
  public static final int WIFI_CONNECTION_TYPE_POSITION = 0;
  public static final int WIFI_IP_POSITION = 2;
  public static final int WIFI_MAC_POSITION = 3;
  public static final int WIFI_LINK_SPEED_POSITION = 4;
  public static final int WIFI_SIGNAL_STRENGTH_POSITION = 5;
  public static final int WIFI_FREQUENCY_POSITION = 7;
  public static final int WIFI_SUPPLICANT_STATE_POSITION = 6;
  public static final int WIFI_AP_CAPABILITIES_POSITION = 8;

  public static final int WIFI_FIELDS_COUNT = 9;
  
  
  /**
   * Mobile slots index both m_mobileTitles and m_mobileValues.
   */
  public static final int MOBILE_CONNECTION_TYPE_POSITION = 0;
  public static final int MOBILE_NETWORK_TYPE_POSITION = 1;
  public static final int MOBILE_IP_ADDRESS_POSITION = 2;
  public static final int MOBILE_DATA_ACTIVITY_POSITION = 3;
  public static final int MOBILE_DATA_STATE_POSITION = 4;
  
  public static final int MOBILE_FIELDS_COUNT = 5;
  //*****************************************************************************
  
  //*****************************************************************************
  private static final int s_max_rssi = -55;
  /**
   * Signal bounds in dBm for the percentage scale: -100 or weaker maps to 0, and -55 or stronger
   * maps to 100.
   */
  private static final int s_min_rssi = -100; 
  
  private static final String s_mHz = " MHz"; 
  /**
   * "%%" prints a literal percent sign, so 66 renders as "66 %".
   */
  private static final String s_wifiSignalStrengthFormat = "%d %%";
  //*****************************************************************************
  
  //*****************************************************************************
  private int m_currentNetwork = NO_NETWORK;
  private boolean m_isEmpty = true;
  
  private final int[ ] m_noNetworkTitles = new int[ 1 ];
  /**
   * The single empty value shown beside the "no connection" title.
   */
  private final String m_noNetworkValues[ ] = { "" };
  
  private final int[ ] m_wifiTitles = new int[ WIFI_FIELDS_COUNT ];
  private final int[ ] m_mobileTitles = new int[  MOBILE_FIELDS_COUNT ];
  
  private final String m_wifiValues[ ] = new String[ WIFI_FIELDS_COUNT ];
  private final String m_mobileValues[ ] = new String[  MOBILE_FIELDS_COUNT ];
  
  /**
   * These two references must always point at a matching pair (both no-network, both Wi-Fi, or
   * both mobile), so an index that is valid for one is valid for the other.
   */
  private int[ ] m_titlesArray = m_noNetworkTitles;
  private String[ ] m_valuesArray = m_noNetworkValues;
  
  private String m_unavailable;
  //*****************************************************************************
  
  //*****************************************************************************
  public Network( )
  {
    m_noNetworkTitles[ 0 ] = R.string.network_info_no_connection;
    m_titlesArray = m_noNetworkTitles;

    
    m_wifiTitles[ WIFI_CONNECTION_TYPE_POSITION ] = R.string.network_info_connection_type_title;
    m_wifiTitles[ WIFI_SSID_POSITION ] = R.string.network_info_ssid_title;
    m_wifiTitles[ WIFI_IP_POSITION ] = R.string.network_info_ip_addr_title;
    m_wifiTitles[ WIFI_MAC_POSITION ] = R.string.network_info_mac_addr_title;
    m_wifiTitles[ WIFI_LINK_SPEED_POSITION ] = R.string.network_info_link_speed_title;
    m_wifiTitles[ WIFI_SIGNAL_STRENGTH_POSITION ] = R.string.network_info_signal_strenght_title;
    m_wifiTitles[ WIFI_SUPPLICANT_STATE_POSITION ] = R.string.network_info_supplicant_state_title;
    m_wifiTitles[ WIFI_FREQUENCY_POSITION ] = R.string.network_info_frequency_title;
    m_wifiTitles[ WIFI_AP_CAPABILITIES_POSITION ] = R.string.network_info_ap_capabilities_title;

    
    m_mobileTitles[ MOBILE_CONNECTION_TYPE_POSITION ] = R.string.network_info_connection_type_title;
    m_mobileTitles[ MOBILE_NETWORK_TYPE_POSITION ] = R.string.network_info_mobile_network_type_title;
    m_mobileTitles[ MOBILE_IP_ADDRESS_POSITION ] = R.string.network_info_ip_addr_title;
    m_mobileTitles[ MOBILE_DATA_ACTIVITY_POSITION ] = R.string.network_info_mobile_data_activity_title;
    m_mobileTitles[ MOBILE_DATA_STATE_POSITION ] = R.string.network_info_mobile_data_state_title;
  }
  //*****************************************************************************
  
  //*****************************************************************************
  @Override
  public int getImageID( )
  {
    return R.drawable.network_48;
  }
  //*****************************************************************************
  

  //*****************************************************************************
  @Override
  public int getTitleID( )
  {
    return R.string.network_group_title;
  }
  //*****************************************************************************

  //*****************************************************************************
  @Override
  public String getValue( int index )
  {
    // Valid indices run from 0 to getValuesCount() - 1 for the currently selected arrays; larger
    // indices throw.
    return m_valuesArray[ index ];
  }
  //*****************************************************************************
  
  
  //*****************************************************************************
  @Override
  public int getValueTitleID( int index )
  {
    return m_titlesArray[ index ];
  }
  //*****************************************************************************

  //*****************************************************************************
  @Override
  public int getValuesCount( )
  {
    int result = 0;
    
    // After updateValues, m_currentNetwork holds only NO_NETWORK, TYPE_WIFI or TYPE_MOBILE; the
    // zero default for other types is never reached once an update has run.
    switch ( m_currentNetwork )
    {
      case NO_NETWORK:
        result = 1;
        break;
        
      case ConnectivityManager.TYPE_WIFI:
        result = WIFI_FIELDS_COUNT;
        break;
        
      case ConnectivityManager.TYPE_MOBILE:
        result = MOBILE_FIELDS_COUNT;
        break;
    }
    
    return result;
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
    // Loaded before the branches below because the Wi-Fi and mobile fillers and the IP helpers use
    // it as their fallback.
    if ( m_unavailable == null )
      m_unavailable = context.getString( R.string.system_info_unavailable_value );
    
    m_isEmpty = false;
    
    ConnectivityManager connectivityManager = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
    
    // Null when no connection is active, which leads to the no-network branch.
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo( );
    
    if ( activeNetwork != null )
    {
      m_currentNetwork = activeNetwork.getType( );

      switch ( m_currentNetwork )
      {
        case ConnectivityManager.TYPE_MOBILE:
          initMobileValues( context );          
          break;
          
        case ConnectivityManager.TYPE_WIFI:
          initWifiValues( context );
          break;
          
        default:
          /// other types of connections are not supported
          m_currentNetwork = NO_NETWORK;
          // Resetting both arrays keeps them consistent with the count of 1 that getValuesCount
          // returns for NO_NETWORK.
          m_titlesArray = m_noNetworkTitles;
          m_valuesArray = m_noNetworkValues;            
          break;
      }
    }
    else
    {
      m_currentNetwork = NO_NETWORK;
          
      m_titlesArray = m_noNetworkTitles;
      m_valuesArray = m_noNetworkValues;
    }
  }
  //*****************************************************************************
  
  //*****************************************************************************
  private void initWifiValues( Context context )
  {
    String[] valuesArray = m_wifiValues;
    
    valuesArray[ WIFI_CONNECTION_TYPE_POSITION ] = context.getString( R.string.network_info_connection_type_wifi );
    
    WifiManager wifiManager = ( WifiManager ) context.getSystemService( Context.WIFI_SERVICE );
    WifiInfo activeWifiInfo = wifiManager.getConnectionInfo( );

    valuesArray[ WIFI_SSID_POSITION ] = activeWifiInfo.getSSID( );
    valuesArray[ WIFI_IP_POSITION ] = getIpAddress( activeWifiInfo.getIpAddress( ) );
    valuesArray[ WIFI_MAC_POSITION ] = activeWifiInfo.getMacAddress( ).toUpperCase( );

    final String mbps = "Mbps";
    // The unit is appended with no space, so a speed of 54 becomes "54Mbps".
    valuesArray[ WIFI_LINK_SPEED_POSITION ] = Integer.toString( activeWifiInfo.getLinkSpeed() ) + mbps;

    /// got the signal strength level in percents    
    int level = calculateSignalPercentage( activeWifiInfo.getRssi( ) );
    // For example, an RSSI of -70 gives 66, which is shown as "66 %".
    valuesArray[ WIFI_SIGNAL_STRENGTH_POSITION ] = String.format( s_wifiSignalStrengthFormat, level );
    valuesArray[ WIFI_SUPPLICANT_STATE_POSITION ] = activeWifiInfo.getSupplicantState( ).toString( );
    
    ScanResult scanResult = null;
    // Picks the scan entry whose BSSID equals the connected access point's BSSID; the first match
    // wins.
    for ( ScanResult currResult : wifiManager.getScanResults( ) )
    {
      if( currResult.BSSID.equals(activeWifiInfo.getBSSID( ) ) )
      {
        scanResult = currResult;
        break;
      }        
    }

    if ( scanResult != null )
    {
      valuesArray[ WIFI_FREQUENCY_POSITION ] = Integer.toString( scanResult.frequency ) + s_mHz;
      valuesArray[ WIFI_AP_CAPABILITIES_POSITION ] = scanResult.capabilities;
    }
    else
    {
      // Writes the unavailable text into frequency (7) and then AP capabilities (8), which depends
      // on those two positions being adjacent.
      int counter = WIFI_FREQUENCY_POSITION;
      valuesArray[ counter++ ] = m_unavailable;
      valuesArray[ counter ] = m_unavailable;
    }
    
    // The public view is switched only after all nine slots are filled.
    m_valuesArray = valuesArray;
    m_titlesArray = m_wifiTitles;
  }
  //*****************************************************************************
  
  //*****************************************************************************
  /**
   * Initialize collection of strings values with mobile network data
   * 
   * @param context parent context 
   */
  private void initMobileValues( Context context )
  { 
    String[] valuesArray = m_mobileValues;    
    valuesArray[ MOBILE_CONNECTION_TYPE_POSITION ] = context.getString( R.string.network_info_connection_type_mobile );
    TelephonyManager telephonyManager = ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );
    
    /// initialize network type value position
    MobileNetworkType[ ] types = MobileNetworkType.values( );
    int networkTypeInt = telephonyManager.getNetworkType( );
    // Maps the telephony integer to the enum by ordinal: 0 is UNKNOWN, 1 GPRS, 2 EDGE, 3 UMTS; any
    // code of 4 or higher shows the unavailable text. Activity and state below use the same
    // scheme.
    valuesArray[ MOBILE_NETWORK_TYPE_POSITION ] = networkTypeInt < types.length ? types[ networkTypeInt ].toString( ) : m_unavailable;
    
    valuesArray[ MOBILE_IP_ADDRESS_POSITION ] = getCurrentIPAddress( );

    /// initialize data activity value
    MobileNetworkActivity[ ] dataActivityValues = MobileNetworkActivity.values( );
    final int dataActivity = telephonyManager.getDataActivity( );
    valuesArray[ MOBILE_DATA_ACTIVITY_POSITION ] = dataActivity < dataActivityValues.length ? dataActivityValues[ dataActivity ].toString( ) : m_unavailable;
    
    /// initialize data state value
    MobileDataState[ ] dataStateValues = MobileDataState.values( );
    final int dataState = telephonyManager.getDataState( );
    valuesArray[ MOBILE_DATA_STATE_POSITION ] = dataState < dataStateValues.length ? dataStateValues[ dataState ].toString( ) : m_unavailable;
    
    m_valuesArray = valuesArray;
    m_titlesArray = m_mobileTitles;
  }
  //*****************************************************************************
  
  //*****************************************************************************
  private String getIpAddress( int ip )
  {
    // Bytes are taken low-order first, so the int's lowest byte becomes the first octet; for
    // example, 0x0100A8C0 yields 192.168.0.1.
    byte[] ipArrdessByteArray = new byte[] 
    {
      ( byte ) ( ip & 0xFF ),
      ( byte ) ( ip >>> 8 ),
      ( byte ) ( ip >> 16 & 0xFF ),
      ( byte ) ( ip >> 24 & 0xFF )
    };     
    
    InetAddress address = null;

    try
    {
      address = InetAddress.getByAddress( ipArrdessByteArray );
    }
    catch ( UnknownHostException exc )
    {
    }   
    
    // Falls back to the unavailable text when the address could not be built.
    return address != null ? address.getHostAddress( ) : m_unavailable;
  }
  //*****************************************************************************
  
  //*****************************************************************************
  private String getCurrentIPAddress( )
  {
    // Walks every interface and keeps the last non-loopback address seen, IPv4 or IPv6; if there
    // is none, or on SocketException, the unavailable text is returned.
    String retValue = m_unavailable;
    
    try 
    {
      for ( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) 
      {
        NetworkInterface intf = en.nextElement();
        for ( Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements( );)
        {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress())
          {
            retValue = inetAddress.getHostAddress().toString();
          }
        }
      }
    }
    catch (SocketException ex)
    {
      ex.printStackTrace( );
    }
    
    return retValue;
  }
  //*****************************************************************************
  
  //*****************************************************************************
  private static int calculateSignalPercentage( int rssi )
  {
    int result = 0;
    
    if ( rssi <= s_min_rssi )
      result = 0;
    else if ( rssi >= s_max_rssi )
      result = 100;
    else
    {
      int input_range = s_max_rssi - s_min_rssi;
      int output_range = 100;
      // A linear scale over the 45 dBm range with integer division: an RSSI of -70 gives (30 *
      // 100) / 45 = 66.
      result = ( rssi - s_min_rssi ) * output_range / input_range;
    }
    
    return result;
  }
  //*****************************************************************************
  
  

  //*****************************************************************************
  private enum MobileNetworkType
  {
    /**
     * Ordinal order must match the integer codes from TelephonyManager.getNetworkType, because
     * initMobileValues indexes values() with them.
     */
    UNKNOWN,
    GPRS, 
    EDGE, 
    UMTS
  }
  //*****************************************************************************
  
  //*****************************************************************************
  private enum MobileDataState
  {
    /**
     * Ordinals are indexed by the integer returned from getDataState.
     */
    DISCONNECTED, 
    CONNECTING,
    CONNECTED, 
    SUSPENDED
  }  
  //*****************************************************************************
  
  //*****************************************************************************
  private enum MobileNetworkActivity
  {
    /**
     * Ordinals are indexed by the integer returned from getDataActivity.
     */
    NONE,
    IN,
    OUT,
    INOUT
  }
  //*****************************************************************************
  
}
//*****************************************************************************
