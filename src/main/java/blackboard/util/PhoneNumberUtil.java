package blackboard.util;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberUtil
{
  public static final int COUNTRY_CODE_INDEX = 0; // Index for parsed country code from an international phone number.
  
  public static final int LOCAL_NUMBER_INDEX = 1; // Index for parsed local number from an international phone number.

  /**
   * Minimum length of a parsed local number.
   */
  private static final int MIN_LOCAL_NUMBER_LENGTH = 1;
  
  /**
   * Country codes have at most 3 digits.
   */
  private static final int MAX_CCODE_LENGTH = 3;
  
  /**
   * Digit count of a zone 1 local number: three-digit area code plus seven digits.
   */
  private static final int ZONE1_LOCAL_NUMBER_LENGTH = 10 ;
  
  /**
   * Matches a non-digit character.
   */
  private static final Pattern NON_DIGIT = Pattern.compile("\\D");

  /**
   * A leading "(digits)" followed by more text counts as an area code; parseIntlNumber then gives
   * up on finding a country code.
   */
  private static final Pattern AREA_CODE = Pattern.compile("^\\(\\s*\\d+\\s*\\)(?=.+)");

  /**
   * One or more leading digits, with an optional '+', followed by a single space and more digits,
   * are taken as the country code.
   */
  private static final Pattern COUNTRY_CODE = Pattern.compile("^\\+?(\\d+)\\ (?=\\d+)");  
  
  /**
   * Check where there are extra whitespaces.
   */
  private static final Pattern EXTRA_WHITESPACES = Pattern.compile("\\s+");
  
  /**
   * Matches digits wrapped in the wrong kind of brackets.
   */
  private static final Pattern WRONG_BRACKETS = Pattern.compile("([\\[\\{\\<]\\s*(\\d+)\\s*[\\]\\}\\>])");

  /**
   * Matches the characters in front of the first digit or opening bracket.
   */
  private static final Pattern LEADING_NON_DIGIT_OR_LEFT_BRACKET = Pattern.compile("^[^\\d\\(\\[\\{\\<]*(?=\\d+)");
  
  /**
   * Regular expression to check Zone1 number.
   */
  private static final Pattern ZONE1_LOCAL_NUMBER = Pattern.compile("^([2-9][\\d]{2}\\s+|\\(\\s*[2-9][\\d]{2}\\s*\\)\\s*)[\\d]{3}\\s*[\\d]{4}$");
  
  private static final Pattern MORE_EXTENSION = Pattern.compile("(\\s*\\(\\s*\\d+\\s*\\)$)");
  
  /**
   * Characters kept by sanitizeNumber; the common delimiters are added to it during static
   * initialization.
   */
  private static String _safeList = "\\d()+~*#";

  private static String _commonDelimList;

  private static String _extensionList;

  private static String _iddList;

  private static Pattern _commonDelims;

  private static Pattern _leadingExtras;

  private static Pattern _trailingExtras;

  private static Pattern _extras;

  private static Pattern _idds;

  /**
   * One-digit country codes accepted without a table lookup are this and ZONE7.
   */
  private static final String ZONE1 = "1";

  private static final String ZONE7 = "7";

  private static final String COUNTRY_CODE_FILE = "config/internal/connect-country-codes.txt";

  /**
   * Country code 2 digits table.
   */
  private static final byte[][] D2_CCODE = new byte[10][10];

  /**
   * Country code 3 digits table.
   */
  private static final byte[][][] D3_CCODE = new byte[10][10][10];

  /**
   * The country code tables are filled before the patterns are compiled, so a missing or
   * unreadable file only leaves the tables empty; an exception raised earlier leaves every pattern
   * null and later parsing fails.
   */
  static
  {
    try
    {
      final File countryCodeFile = ConfigurationServiceFactory.getInstance().resolveFile(COUNTRY_CODE_FILE, false);
      if (countryCodeFile.canRead())
      {
        final List<String> ccodeList = FileUtilEx.readLinesFromFile(countryCodeFile, false, true);
        if (!ccodeList.isEmpty())
        {
          registerCountryCode(ccodeList);
        }
      }

      // A missing property is concatenated as the text "null" into the patterns below.
      _commonDelimList = ConnectUtils.getConnectProperties().getProperty("connect.phonenumber.common.delimters");
      _iddList = ConnectUtils.getConnectProperties().getProperty("connect.phonenumber.idds");
      _extensionList = ConnectUtils.getConnectProperties().getProperty("connect.phonenumber.ext.prefixes");

      _safeList += _commonDelimList;
      // The property values are inserted into character classes and alternations unescaped, so
      // they must be written as valid regex fragments.
      _commonDelims = Pattern.compile(String.format("[%s]", _commonDelimList));
      _extras = Pattern.compile(String.format("[^%s]", _safeList));

      _leadingExtras = Pattern.compile(String.format("^([\\(\\+]\\s*\\D+|[%s].+|[^\\(\\+\\d]+\\s*)(?=\\d+)", _extensionList),
          Pattern.CASE_INSENSITIVE);
      _trailingExtras = Pattern.compile(String.format("^[%s]+([^%s]+.+$)", _safeList, _safeList));
      _idds = Pattern.compile(String.format("^(%s)[%s]", _iddList, _commonDelimList));
    }
    catch (InitializationException | IOException e)
    {
      LogServiceFactory.getInstance().logError("Unable to read country code from file " + COUNTRY_CODE_FILE,e);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to initialize PhoneNumberParser",e);
    }

  }

  /**
   * Register all country code to D2_CCODE table and D3_CCODE table.
   *
   * @param codeList
   */
  private static void registerCountryCode(final List<String> codeList)
  {
    for (final String ccode : codeList)
    {
      int i = 0;
      int j = 0;
      int k = 0;

      // Only 2- and 3-digit entries are used; any other line is ignored.
      if ((ccode.length() != 2) && (ccode.length() != 3) || NON_DIGIT.matcher(ccode).find())
      {
        continue;
      }

      i = Integer.parseInt(ccode.substring(0, 1));
      j = Integer.parseInt(ccode.substring(1, 2));

      if (ccode.length() == 3)
      {
        k = Integer.parseInt(ccode.substring(2, 3));
        D3_CCODE[i][j][k] = 1;
      }
      else
      {
        D2_CCODE[i][j] = 1;
      }
    }
  }

  /**
   * Blank is not a valid country code. By checking the registered country code search tables to find whether input is a valid country code.
   *
   * @param ccode
   * @return boolean
   */
  private static boolean isValidCountryCode(final String ccode)
  {
    if (StringUtil.isEmpty(ccode) || (ccode.length() > MAX_CCODE_LENGTH))
    {
      return false;
    }

    int i = 0;
    int j = 0;
    int k = 0;

    // One-digit codes are never read from the file; only "1" and "7" are valid.
    if (ccode.length() == 1)
    {
      return ZONE1.equals(ccode) || ZONE7.equals(ccode);
    }

    if ((ccode.length() != 2) && (ccode.length() != 3))
    {
      return false;
    }

    i = Integer.parseInt(ccode.substring(0, 1));
    j = Integer.parseInt(ccode.substring(1, 2));

    if (ccode.length() == 3)
    {
      k = Integer.parseInt(ccode.substring(2, 3));
      return D3_CCODE[i][j][k] == 1;
    }

    return D2_CCODE[i][j] == 1;
  }

  /**
   * Retrieves the local number from a full international phone number.
   *
   * @param number
   * @return String
   */
  public static String getLocalNumber(final String number)
  {
    return parseIntlNumber(number)[LOCAL_NUMBER_INDEX];
  }

  /**
   * Retrieves the country code from an international phone number.
   *
   * @param number
   * @return String
   */
  public static String getCountryCode(final String number)
  {
    return parseIntlNumber(number)[COUNTRY_CODE_INDEX];
  }

  /**
   * Parse a number to obtain its local component and country code if number is an international phone number. The number is
   * sanitized first to remove extra characters around the country code and phone number.
   *
   * @param number
   *          The number to parse.
   *
   * @return String[] where entry 0 is the parsed country code, and entry 1 is the parsed local number.
   *         [null, number] if the number has an area code or no country code is found.
   */
  public static String[] parseIntlNumber(final String number)
  {
    // Index 0 holds the country code and stays null unless one is found; index 1 starts as the
    // original input.
    final String[] parsedNumber = new String[] {null, number};

    // no number or no more than 1 digits
    if (countDigits(number) <= MIN_LOCAL_NUMBER_LENGTH)
    {
      return parsedNumber;
    }

    // The trimmed input, not the sanitized one, is what findLocalNumber later splits.
    String myNumber = parsedNumber[LOCAL_NUMBER_INDEX] = parsedNumber[LOCAL_NUMBER_INDEX].trim();
    if (!containsOnlyDigits(myNumber))
    {
      myNumber = sanitizeNumber(myNumber);
    }

    // Ten digits in the zone 1 layout, such as "212 555 1234", give country code "1" with the
    // trimmed number kept as local.
    if (isLocalZone1Number(myNumber))
    {
      parsedNumber[COUNTRY_CODE_INDEX] = ZONE1;
      return parsedNumber;
    }

    if (AREA_CODE.matcher(myNumber).find())
    { // return early if there is area code detected
      return parsedNumber;
    }
    // before sanitize pNumber we need to record it has idd or not
    final String numberWithIdd = myNumber;
    myNumber = removeIdd(myNumber);
    // if pNumber without idd is less than the original then pNumber has idd
    final boolean hasIdd = myNumber.length() < numberWithIdd.length();
    // Every non-digit becomes a space, so groups such as "44 20 7946" stay separable for the
    // country code match.
    myNumber = removeNonDigits(myNumber, "\\ ");

    final Matcher ccMatcher = COUNTRY_CODE.matcher(myNumber);
    if (ccMatcher.find())
    {
      final String cCode = ccMatcher.group(1);
      final String localNumber = findLocalNumber(parsedNumber[LOCAL_NUMBER_INDEX], cCode, hasIdd);
      if (isValidCountryCode(cCode) && (localNumber.length() >= MIN_LOCAL_NUMBER_LENGTH))
      {
        parsedNumber[COUNTRY_CODE_INDEX] = cCode;
        parsedNumber[LOCAL_NUMBER_INDEX] = localNumber;
        return parsedNumber;
      }
    }

    // keep only the first group of digits
    myNumber = myNumber.split("\\ ")[0];

    // try the leading one to MAX_CCODE_LENGTH digits as country code candidates
    for (int i = 0; (i < MAX_CCODE_LENGTH) && (i < myNumber.length()); i++)
    {
      final String cCode = myNumber.substring(0, i + 1);
      final String localNumber = findLocalNumber(parsedNumber[LOCAL_NUMBER_INDEX], cCode, hasIdd);
      if (isValidCountryCode(cCode) && (localNumber.length() >= MIN_LOCAL_NUMBER_LENGTH))
      {
        parsedNumber[COUNTRY_CODE_INDEX] = cCode;
        parsedNumber[LOCAL_NUMBER_INDEX] = localNumber;
        return parsedNumber;
      }
    }

    return parsedNumber;
  }

  /**
   * Use the split method to find local number
   *
   * @param number
   * @param cCode
   * @param hasIdd
   * @return String
   */
  private static String findLocalNumber(final String number, final String cCode, final boolean hasIdd)
  {
    // With a null or empty number, or one equal to the country code, the empty result fails the
    // minimum-length check in the caller.
    if (StringUtil.isEmpty(number) || number.equals(cCode))
    {
      // In case number is null or number is equal to country code all the regex operation will fail. 
      return "";
    }
    
    String localNumber = number;

    if (hasIdd)
    {
      localNumber = _leadingExtras.matcher(localNumber).replaceFirst("").trim();
      localNumber = removeIdd(localNumber);
    }
    
    // The country code is used as a regex and only the first occurrence splits the number; it
    // counts only if no digit comes before it.
    final String[] splitNumbers = localNumber.split(cCode, 2);
    
    if (2 == splitNumbers.length)
    {
      localNumber = splitNumbers[1];
      if (StringUtil.notEmpty(localNumber) && (0 == countDigits(splitNumbers[0])))
      {
        localNumber = localNumber.trim();
        localNumber = LEADING_NON_DIGIT_OR_LEFT_BRACKET.matcher(localNumber).replaceFirst("");
        return localNumber;
      }
    }

    // On failure the whole original number is returned, which still passes the caller's length
    // check.
    LogServiceFactory.getInstance().logError("Failed to parse local number from phone number " + number + " parsed country code " + cCode);
    
    return number;
  }

  /**
   * This method will aggressively sanitize and normalize phone number pattern.
   *
   * @param number
   * @return String
   */
  private static String sanitizeNumber(final String number)
  {
    if (containsOnlyDigits(number))
    {
      return number;
    }
    String pNumber = number.trim();

    // Only the first wrongly bracketed group, such as "[212]", becomes "(212)".
    Matcher wrongBracketMatcher = WRONG_BRACKETS.matcher(pNumber);
    if (wrongBracketMatcher.find())
    {
      // replace invalid braces with valid braces
      pNumber = wrongBracketMatcher.replaceFirst("(" + wrongBracketMatcher.group(2) + ")");
    }

    // remove leading extras "Phone:"
    Matcher garbageMatcher = _leadingExtras.matcher(pNumber);
    if (garbageMatcher.find())
    {
      // Removes leading text such as a label or an extension prefix up to the first digit.
      pNumber = pNumber.substring(garbageMatcher.group(1).length()).trim();
    }

    // remove trailing extras "Ext: 888"
    garbageMatcher = _trailingExtras.matcher(pNumber);
    if (garbageMatcher.find())
    {
      // Cuts from the first non-safe text after the number, for example " Ext: 888".
      pNumber = pNumber.substring(0, pNumber.indexOf(garbageMatcher.group(1))).trim();
    }

    // remove a trailing number within parens "(888)"
    garbageMatcher = MORE_EXTENSION.matcher(pNumber);
    // A trailing parenthesized group, such as "(888)", is dropped as an extension.
    if (garbageMatcher.find())
    {
      pNumber = pNumber.substring(0, pNumber.indexOf(garbageMatcher.group(1))).trim();
    }

    // remove all characters outside the safe list
    pNumber = _extras.matcher(pNumber).replaceAll("");
    
    return formatNumber(pNumber);
  }

  /**
   * Normalize the phone number pattern.
   *
   * @param number
   * @return String
   */
  private static String formatNumber(final String number)
  {
    // standardize number delimiters to whitespace then normalize to only 1 whitespace
    String pNumber = _commonDelims.matcher(number).replaceAll(" ");
    pNumber = EXTRA_WHITESPACES.matcher(pNumber).replaceAll(" ");

    return pNumber.trim();
  }

  private static String removeIdd(final String pNumber)
  {
    return _idds.matcher(pNumber).replaceFirst("");
  }

  /**
   * @param number
   * @return boolean
   */
  private static boolean isLocalZone1Number(final String number)
  {
    // Exactly ten digits are required before the layout is checked.
    if (ZONE1_LOCAL_NUMBER_LENGTH != countDigits(number))
    {
      return false;
    }

    if (containsOnlyDigits(number))
    {
      return true;
    }

    return ZONE1_LOCAL_NUMBER.matcher(number).find();
  }
  
  /**
   * @param number
   * @return boolean
   */
  private static boolean containsOnlyDigits(final String number)
  {
    return  !NON_DIGIT.matcher(number).find();
  }
  
  /**
   * @param number
   * @param replaceWith
   * @return String
   */
  private static String removeNonDigits(final String number, String replaceWith)
  {
    // A null replacement is treated as the empty string.
    replaceWith = (null == replaceWith) ? "" : replaceWith;
    return NON_DIGIT.matcher(number).replaceAll(replaceWith).trim();
  }
  
  /**
   * @param number
   * @return int
   */
  private static int countDigits(final String number)
  {
    if (null == number)
    {
      return 0;
    }
    
    // Null gives 0.
    return removeNonDigits(number, "").length();
  }
}
