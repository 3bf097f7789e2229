/*
 * Reports fixed build properties of the installed system (build ID, product, device, board, brand,
 * model, fingerprint and a combined version line) as eight title/value pairs. Values are read from
 * android.os.Build on every getValue call rather than stored, so updateValues does nothing and
 * isEmpty always returns false. Titles are string resource IDs held in an array indexed by the
 * same position constants that getValue's switch uses. Callers may therefore read values without
 * ever calling updateValues.
 */
package com.soldario.aiSystemWidget.SystemInformation;

import android.content.Context;
import android.os.Build;

import com.soldario.aiSystemWidget.R;

//*****************************************************************************
public class ROM implements ISystemInformation
{
  //*****************************************************************************
  private static final String s_versionFormatter = "Incremental: %s, Release: %s, SDK: %s";
  //*****************************************************************************
  
  //*****************************************************************************
  private static final int BUILD_ID_POSITION = 0;
  private static final int PRODUCT_POSITION = 1;
  private static final int DEVICE_POSITION = 2;
  private static final int BOARD_POSITION = 3;
  private static final int BRAND_POSITION = 4;
  private static final int MODEL_POSITION = 5;
  private static final int FINGERPRINT_POSITION = 6;
  private static final int VERSION_POSITION = 7;

  /**
   * Must equal the number of positions, because it sizes m_titles and is the count returned by
   * getValuesCount.
   */
  private static final int FIELDS_COUNT = 8;
  //*****************************************************************************
  
  //*****************************************************************************
  private final int[ ] m_titles = new int[ FIELDS_COUNT ];
  //*****************************************************************************

  //*****************************************************************************
  public ROM( )
  {
    m_titles[ BUILD_ID_POSITION ] = R.string.rom_info_build_title;
    m_titles[ PRODUCT_POSITION ] = R.string.rom_info_product_title;
    m_titles[ DEVICE_POSITION ] = R.string.rom_info_device_title;
    m_titles[ BOARD_POSITION ] = R.string.rom_info_board_title;
    m_titles[ BRAND_POSITION ] = R.string.rom_info_brand_title;
    m_titles[ MODEL_POSITION ] = R.string.rom_info_model_title;
    m_titles[ FINGERPRINT_POSITION ] = R.string.rom_info_fingerprint_title;
    m_titles[ VERSION_POSITION ] = R.string.rom_info_version_title;
  }
  //*****************************************************************************

  //*****************************************************************************
  @Override
  public int getTitleID( )
  {
    return R.string.rom_group_title;
  }
  //*****************************************************************************
  
  
  //*****************************************************************************
  @Override
  public int getImageID( )
  {
    return R.drawable.rom;
  }
  //*****************************************************************************

  
  //*****************************************************************************
  @Override
  public String getValue( int index )
  {
    String result = null;
    
    // Each index maps to exactly one Build field; any index outside 0..7 throws
    // IndexOutOfBoundsException rather than returning null.
    switch( index )
    {
      case BUILD_ID_POSITION:
        result = Build.ID;
        break;

      case PRODUCT_POSITION:
        result = Build.PRODUCT;
        break;

      case DEVICE_POSITION:
        result = Build.DEVICE;
        break;

      case BOARD_POSITION:
        result = Build.BOARD;
        break;

      case BRAND_POSITION:
        result = Build.BRAND;
        break;

      case MODEL_POSITION:
        result = Build.MODEL;
        break;

      case FINGERPRINT_POSITION:
        result = Build.FINGERPRINT;
        break;

      case VERSION_POSITION:
        // Receives the incremental version, release name and SDK string in that order, for example
        // "Incremental: 123, Release: 4.0, SDK: 14".
        result = String.format( s_versionFormatter, Build.VERSION.INCREMENTAL, Build.VERSION.RELEASE, Build.VERSION.SDK );
        break;
        
      default:
        throw new IndexOutOfBoundsException( "value at index " + index + " does not exist" ); 
    }
    
    return result;
  }
  //*****************************************************************************
  
  
  //*****************************************************************************
  @Override
  public int getValueTitleID( int index )
  {
    // An out-of-range index throws ArrayIndexOutOfBoundsException from the array access, unlike
    // getValue, which throws its own IndexOutOfBoundsException.
    return m_titles[ index ];
  }
  //*****************************************************************************
  
  
  //*****************************************************************************
  @Override
  public int getValuesCount( )
  {
    // Returns a constant count that does not depend on any update, since every value is read on
    // demand.
    return FIELDS_COUNT;
  }
  //*****************************************************************************
  
  
  //*****************************************************************************
  @Override
  public boolean isEmpty( )
  {
    /// our information is not an information that can change in time
    return false;
  }
  //*****************************************************************************

  //*****************************************************************************
  @Override
  public void updateValues( Context context )
  {
    /// nothing to do here
  }
  //*****************************************************************************
  
}
//*****************************************************************************
