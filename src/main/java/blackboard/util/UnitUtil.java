package blackboard.util;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;

import java.text.NumberFormat;

@PublicAPI
public class UnitUtil
{
  /**
   * @param value a long that may represent a number, or a number of bytes.
   * @return return a localized string; see blackboard.platform.intl.LocalizationUtil.
   */
  public static String toLocalizedInteger(long value)
  {
    //Retrieve the NumberFormat
    final NumberFormat NUMBER_FORMAT = LocalizationUtil.getNumberFormat();

    return NUMBER_FORMAT.format(value);
  }

  public static String toKilobytes(final long bytes)
  {

    final NumberFormat NUMBER_FORMAT = LocalizationUtil.getNumberFormat();
    //Obtain localized strings for this routine
    final String GENERAL_UNIT_KILOBYTES = LocalizationUtil.getBundleString("common", "common.file_size.kilobytes");

    if(bytes < 0)
    {
      return "? " + GENERAL_UNIT_KILOBYTES;
    }
    // Rounds up from half a kilobyte, and any size from 1 to 1023 bytes gives at least 1. For
    // example, 1536 bytes gives 2. 0 gives 0.
    long kbytes = (bytes / 1024);
    // Testing bit 512 is not the same as checking the remainder: 2048+600 has the bit set and
    // rounds up, while 1024+1000 does not have it and gives 1.
    if ((bytes & (1024/2)) != 0 || (bytes > 0 && bytes < 1024)) ++kbytes;

    return NUMBER_FORMAT.format(kbytes) + GENERAL_UNIT_KILOBYTES;
  }

  /**
   * @param bytes must be a natural number. Large numbers will be rendered in the most cogent units, down to bytes.
   *              Small amounts don't round up or appear to not exist.
   * @return the size in most cogent user facing unit; eg giga, tera, bytes
   */
  public static String toUnitbytes(final long bytes)
  {
    //Retrieve the NumberFormat
    final NumberFormat NUMBER_FORMAT = LocalizationUtil.getNumberFormat();
    //Obtain localized string for this routine
    final String GENERAL_UNIT_BYTES = LocalizationUtil.getBundleString("common", "common.file_size.bytes");
    final String GENERAL_UNIT_KILOBYTES = LocalizationUtil.getBundleString("common", "common.file_size.kilobytes");
    final String GENERAL_UNIT_MEGABYTES = LocalizationUtil.getBundleString("common", "common.file_size.megabytes");
    final String GENERAL_UNIT_GIGABYTES = LocalizationUtil.getBundleString("common", "common.file_size.gigabytes");
    final String GENERAL_UNIT_TERABYTES = LocalizationUtil.getBundleString("common", "common.file_size.terabytes");

    if(bytes < 0)
    {
      // A negative size is shown as unknown, in kilobyte units.
      return "? " + GENERAL_UNIT_KILOBYTES;
    }

    long unitValue;
    String unitName;
    if (bytes < 0x0000000000000400L)
    {
      // 1 Byte <= bytes < 1KB
      unitValue = 1;
      unitName = GENERAL_UNIT_BYTES;
    }
    else if (bytes < 0x0000000000100000L)
    {
      // 1K <= bytes < 1MB
      unitValue = 0x0000000000000400L;
      unitName = GENERAL_UNIT_KILOBYTES;
    }
    else if (bytes < 0x0000000040000000L)
    {
      // 1M <= bytes < 1GB
      unitValue = 0x0000000000100000L;
      unitName = GENERAL_UNIT_MEGABYTES;
    }
    else if (bytes < 0x0000010000000000L)
    {
      // 1G  <= bytes < 1TB
      unitValue = 0x0000000040000000L;
      unitName = GENERAL_UNIT_GIGABYTES;
    }
    else
    {
      // 1T <= bytes
      unitValue = 0x0000010000000000L;
      unitName = GENERAL_UNIT_TERABYTES;
    }

    // A fractional value goes through the locale number format, so 1536 bytes gives "1.5" followed
    // by the kilobyte unit.
    return NUMBER_FORMAT.format((double)bytes / unitValue) + " " + unitName;
  }

  public static long toBytesFromMBStr(final String mbStr)
  {
    // Returns -1 for null, empty, negative or unparseable input.
    long val = -1;

    if (StringUtil.notEmpty(mbStr))
    {
      try
      {
        final float tmp = Float.parseFloat(mbStr);
        if (tmp >= 0)
        {
          // support float , but don't show them
          val = (long) (tmp * 1024 * 1024);
        }
        else if (tmp < 0)
        {
          val = -1;
        }
      }
      catch (final NumberFormatException nfe)
      {
        val = -1;
      }
    }

    return val;
  }

}
