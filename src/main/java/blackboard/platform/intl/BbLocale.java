package blackboard.platform.intl;

import blackboard.base.BbEnum;
import blackboard.base.Money;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.user.User;
import blackboard.data.user.UserColumnMapping;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.calendar.BbCalendarType;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.user.UserManagerUtil;
import blackboard.util.CalendarUtil;
import blackboard.util.LocaleUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A BbLocale object holds a series of attributes and methods for handling and manipulating
 * certain locale-based objects, including numbers, dates, time and names. These attributes
 * and methods are based on settings specified in the locales.properties and 
 * LocaleSettings.properties files.
 */
@PublicAPI
public class BbLocale extends BbObject implements Available
  {
  private static final long serialVersionUID = -3918108579016853965L;

  //locale settings having to do with name handling
  private static final String LOCALE_SETTINGS_NAME_COLUMN_1 = "LOCALE_SETTINGS.NAME.COLUMN.1";
  private static final String LOCALE_SETTINGS_NAME_COLUMN_2 = "LOCALE_SETTINGS.NAME.COLUMN.2";
  
	//Below key names are used to look up values inside the LocaleSettings resource bundle. The corresponding values are 
	//numbers that are used for formatting dates and times. Different languages may require different characters or symbols for 
	// rendering  the numbers in 0-9 range
	//key in LocaleSettings for hijri numbers that need to be localized
  private static final String LOCALE_SETTINGS_NUMBERS_HIJRI = "LOCALE_SETTINGS.NUMBERS_HIJRI.00521"; 
	//key in LocaleSettings for determining whether localization should be done
	private static final String LOCALE_SETTINGS_NUMBERS_HIJRI_LOCALIZED = "LOCALE_SETTINGS.NUMBERS_HIJRI_LOCALIZED.00521";

  /** The data type for a BbLocale object. */
  public static final DataType DATA_TYPE = new DataType(BbLocale.class);
  /** The resource bundle that contains locale names: locales. */
  public static final String RESOURCE_BUNDLE = "locales";

  private static final int DAYS_INDEX = 0;
  private static final int HOURS_INDEX = 1;
  private static final int MINUTES_INDEX = 2;
  private static final int SECONDS_INDEX = 3;

  // helpful constants when representing the date
  private static final long SECOND = 1000;
  private static final long MINUTE = SECOND * 60;
  private static final long HOUR = MINUTE * 60;
  private static final long DAY = HOUR * 24;

  protected static final Pattern VALID_NAME_COLUMN_VALS = Pattern.compile ("^title$|^familyName$|^givenName$|^middleName$|^otherName$|^suffix$");

  // Comma-separated list of name fields (e.g. "familyName,givenName") in display order.
  private static final String LOCALE_SETTINGS_NAME_COLUMN_ORDER = "LOCALE_SETTINGS.NAME.COLUMN_ORDER";
  
  // Name field used for sorting by name.
  private static final String LOCALE_SETTINGS_NAME_SORT_COLUMN = "LOCALE_SETTINGS.NAME.SORT_COLUMN";

  /**
   * Empty constructor, used by manager. You should not need to call this directly.
   */
  public BbLocale()
    {
    // default BbAttributes
    _bbAttributes.setString("Locale", "en_US");
    _bbAttributes.setString("Name", "");
    _bbAttributes.setString("Alias", "");
    _bbAttributes.setString("BB_Version", "");
    _bbAttributes.setBoolean("IsCourseEnabled", false);
    _bbAttributes.setBoolean("IsOrganizationEnabled", false);
    _bbAttributes.setBoolean("IsDefault", false);
    _bbAttributes.setBoolean("IsEditable", false);
    _bbAttributes.setBoolean("IsUltraCompat", false);
    _bbAttributes.setBoolean("IsUserEnabled", false);
    _bbAttributes.setBoolean("IsAvailable", false);
    _bbAttributes.setString("LongNameFormat", null);
    _bbAttributes.setString("ShortNameFormat", null);
    _bbAttributes.setString("VendorId", "");
    _bbAttributes.setString("VendorName", "");
    _bbAttributes.setString("VendorURL", "");
    _bbAttributes.setString("VendorDescription", "");
    _bbAttributes.setObject("Version", new Version(0, 0, 0));
    _bbAttributes.setBoolean("IsLeftToRight",true);
    _bbAttributes.setString("BasedOnLocale", null);
    _bbAttributes.setBbEnum("CalendarType", null);
    // The defaults here are built from "en_US" with plain JDK symbols. _bLocaleObjectLoaded stays
    // false, so the first accessor call rebuilds them from the current "Locale" string, and at
    // that point any LocaleSettings separators are applied.
    Locale locale = parseISOCode("en_US");
    _bbAttributes.setObject("LocaleObject", locale);

    _bbAttributes.setObject("NumberFormatter", NumberFormat.getNumberInstance(locale));
    _bbAttributes.setObject("PercentageFormatter", NumberFormat.getPercentInstance(locale));
    }

  @Override
  public DataType getDataType()
    {
    return DATA_TYPE;
    }

  //internal implementation method for returning locale object
  //if object is uninitialized, it will call the method that populates it
  /**
   * Returns the object attribute this Locale represents.
   * 
   * @return The Locale object.
   */
  public Locale getLocaleObject()
    {
    if(!_bLocaleObjectLoaded)
      updateISOLocaleComponents();
    return (Locale)_bbAttributes.getObject("LocaleObject");
    }

  /**
   * Sets the locale object. Also updates Java formatting objects that take a 
   * locale in their constructor.
   * 
   * @param locale The Java locale object to set Locale to.
   */
  private void setLocaleObject(Locale locale)
    {
    // The formatters are rebuilt together with the Locale, so the number and percent formatters
    // never refer to a different locale than LocaleObject.
    _bbAttributes.setObject("LocaleObject", locale);
    
    //generate the various formatters here, rather than producing them on demand later.
    NumberFormat nf=NumberFormat.getNumberInstance(locale);
    NumberFormat pf=NumberFormat.getPercentInstance(locale);
    //Some locales have custom or default decimal and thousand separators.
    //Check if localized separators have been defined for this locale. 
    //If so, set DecimalFormatSymbols object in number formatter
    try 
    {
      String dec = null;
      String sep = null;
      // The bundle is looked up for this object's own locale string, not for the current user's
      // locale. That way each BbLocale carries its own separators.
      BbResourceBundle bundle=BundleManagerFactory.getInstance().getBundle("LocaleSettings", locale.toString());
      if (bundle != null)
      {
        dec = bundle.getString("number_format.decimal_point");
        sep = bundle.getString("number_format.thousands_sep");
      }
      
      // The symbols can only be overridden on a DecimalFormat. For any other NumberFormat subclass
      // the JDK defaults are kept.
      if(nf instanceof DecimalFormat && bundle != null)
        setLocalizedSymbols(dec, sep, nf);
      
      if(pf instanceof DecimalFormat && bundle != null)
        setLocalizedSymbols(dec, sep, pf);
        
    } 
    catch (BbLocaleNotFoundException e)
    {
      //No need to worry here - we don't do anything exceptional with symbols without an explicit locale.
    }
    _bbAttributes.setObject("NumberFormatter", nf);
    _bbAttributes.setObject("PercentageFormatter", pf);
    }

  
  private void setLocalizedSymbols(String dec, String sep, NumberFormat nf)
  {
    DecimalFormat df = (DecimalFormat) nf;
    // getDecimalFormatSymbols hands back a copy, so the changed symbols only take effect once they
    // are set back on the format.
    DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
    // Only the first character after trimming is used. A setting of " , " gives ','. An empty or
    // unset value keeps the JDK symbol.
    if(StringUtil.notEmpty(dec))
      dfs.setDecimalSeparator(dec.trim().charAt(0));
    if(StringUtil.notEmpty(sep))
      dfs.setGroupingSeparator(sep.trim().charAt(0));
    df.setDecimalFormatSymbols(dfs);
  }
    
  
  

  /**
   * True once the Java locale object and its formatters have been built from the locale string.
   */
  private boolean _bLocaleObjectLoaded = false;

  /**
   * Returns the persistent name for this locale, the key of its name in the locales bundle.
   * 
   * @return The persistent name.
   */
  public String getPersistentName()
    {
    return _bbAttributes.getSafeString("Name");
    }

  /**
   * Returns the name for this locale, ex. "English (United States)".
   * 
   * @return The name of this locale.
   */
  public String getName()
    {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentName());
    }

  /**
   * Sets the name for this locale.
   * 
   * @param strName The name of this locale.
   */
  public void setName(String strName)
    {
    _bbAttributes.setString("Name", strName);
    }

  /**
   * Returns the Blackboard version number, up to three decimals, that the locale supports.
   * 
   * @return The version number.
   */
  public String getBbVersion()
    {
    return _bbAttributes.getSafeString("BB_Version");
    }

  /**
   * Sets the Blackboard version number, up to three decimals, that the locale supports.
   * 
   * @param strBbVersion The version number to set.
   */
  public void setBbVersion(String strBbVersion)
    {
    _bbAttributes.setString("BB_Version", strBbVersion);
    }

  /**
   * Gets the short name format for this locale.
   * @return The format of the name.
   */
  public String getShortNameFormat()
    {
    return _bbAttributes.getSafeString("ShortNameFormat");
    }

  /**
   * Sets the name format for this locale.
   * 
   * @param strName The name format to set.
   */
  public void setShortNameFormat(String strName)
    {
    _bbAttributes.setString("ShortNameFormat", strName);
    }

  /**
   * Gets the Long Name Format.
   * 
   * @return The long name format.
   */
  public String getLongNameFormat()
    {
    return _bbAttributes.getSafeString("LongNameFormat");
    }

  /**
   * Sets the Long Name Format.
   * 
   * @param strName The long name format.
   */
  public void setLongNameFormat(String strName)
    {
    _bbAttributes.setString("LongNameFormat", strName);
    }

  /**
   * Returns the string representation of this locale.
   * 
   * @return The locale in String format.
   */
  public String getLocale()
    {
    return _bbAttributes.getSafeString("Locale");
    }

  /**
   * Sets the locale string used for database lookups, locale resolution, and 
   * other internal bookkeeping operations. Also rebuilds the Java locale object
   * and formatters.
   * 
   * @param strLocaleName The locale to set this to.
   */
  public void setLocale(String strLocaleName)
    {
    _bbAttributes.setString("Locale", strLocaleName);
    updateISOLocaleComponents();
    }

  public String getBasedOnLocale()
    {
    return _bbAttributes.getSafeString("BasedOnLocale");
    }

  public void setBasedOnLocale(String strLocaleName)
    {
    _bbAttributes.setString("BasedOnLocale", strLocaleName);
    }
  //internal method for populating locale object
  private void updateISOLocaleComponents()
    {
    // The flag is raised before parsing, so the accessors treat the object as loaded from here on.
    // Callers reach this only through the lazy accessors or setLocale.
    _bLocaleObjectLoaded = true;
    //using the locale accessor, since that will always return the correct object, 
    //even if the locale attribute has been modified since instantiation
    Locale locale = parseISOCode(getLocale());
    setLocaleObject(locale);
    }

  /**
   * Returns the persistent alias, the key of the alias in the locales bundle.
   * 
   * @return The persistent alias of this locale.
   */
  public String getPersistentAlias()
    {
    return _bbAttributes.getSafeString("Alias");
    }

  /**
   * Returns this locale, ex. alias may be "English (United States)".
   */
  public String getAlias()
    {
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentAlias());
    }

  /**
   * Sets the alias for this locale, the name that appears in the locale object 
   * selector.
   * 
   * @param strAlias The alias of the locale to set.
   */
  public void setAlias(String strAlias)
    {
    _bbAttributes.setString("Alias", strAlias);
    }

  /**
   * True if the locale is available, otherwise false.
   */
  @Override
  public boolean getIsAvailable()
    {
    return _bbAttributes.getSafeBoolean("IsAvailable");
    }

  /**
   * Sets this locale as available.
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
    {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
    }

  /**
   * Returns true if this locale is the installation default locale, otherwise false.
   */
  public boolean getIsDefault()
    {
    return _bbAttributes.getSafeBoolean("IsDefault");
    }

  /**
   * Sets this locale as the installation default locale.
   */
  public void setIsDefault(boolean bIsDefault)
    {
    _bbAttributes.setBoolean("IsDefault", bIsDefault);
    }

  /**
   * Returns true if the user interface is displayed left to right, otherwise false.
   * 
   * @return True if this locale is for a country where language is presented left to right.
   */
  public boolean getIsLeftToRight()
    {
    return _bbAttributes.getSafeBoolean("IsLeftToRight");
    }

  /**
   * If set true, the user interface displays left to right, otherwise right to left.
   * 
   * @param bIsLeftToRight True if this locale is for a country where language is 
   * presented left to right.
   */
  public void setIsLeftToRight(boolean bIsLeftToRight)
    {
    _bbAttributes.setBoolean("IsLeftToRight", bIsLeftToRight);
    }

  /**
   * Returns true if course locale overrides are enabled.
   */
  public boolean getIsCourseEnabled()
    {
    return _bbAttributes.getSafeBoolean("IsCourseEnabled");
    }

  /**
   * Enables course locale overrides.
   */
  public void setIsCourseEnabled(boolean bIsAvailable)
    {
    _bbAttributes.setBoolean("IsCourseEnabled", bIsAvailable);
    }

  /**
   * Returns true if organization locale overrides are enabled.
   */
  public boolean getIsOrganizationEnabled()
    {
    return _bbAttributes.getSafeBoolean("IsOrganizationEnabled");
    }

  /**
   * Enables organization locale overrides.
   */
  public void setIsOrganizationEnabled(boolean bIsAvailable)
    {
    _bbAttributes.setBoolean("IsOrganizationEnabled", bIsAvailable);
    }

  /**
   * Returns true if user locale overrides are enabled.
   */
  public boolean getIsUserEnabled()
    {
    return _bbAttributes.getSafeBoolean("IsUserEnabled");
    }

  /**
   * Enables user locale overrides.
   */
  public void setIsUserEnabled(boolean bIsAvailable)
    {
    _bbAttributes.setBoolean("IsUserEnabled", bIsAvailable);
    }

  /**
   * A utility method to parse ISO 639 locale codes and create a Java locale 
   * object for them. The method simply splits the string along known 
   * delineating characters, then passes them to one of the Java locale constructors.
   * 
   * @param strLocale The locale code to parse.
   */
  private Locale parseISOCode(String strLocale)
    {
    // The code must have at least a language and a country joined by "_", for example "en_US" or
    // "ja_JP_JP". A bare "en" has no parts[1] and throws ArrayIndexOutOfBoundsException. A fourth
    // and later part is ignored.
    String[] parts = strLocale.split("_");
    //by convention, this is always what this string begins with
    String language = parts[0];
    //and this would be the 2 letter country code
    String country = parts[1];

    //chances are this would be a Java Variant Code
    if(parts.length > 2)
      {
      String variant = parts[2];
      return new Locale(language, country, variant);
      }
    return new Locale(language, country);
    }

  //the Blackboard convention to follow here is that getters return 
  //preinitialized object instances, and setters are only invoked
  //to move these instances to different locale contexts. If user code 
  //wants to make any modifications, under this scheme they will have 
  //to manipulate the existing defaults/predefined format
  /**
   * Returns a copy of the interface formatter used to display numerical 
   * information to the user. This is generated through {@link NumberFormat#getNumberInstance(Locale)} with the Java locale object.
   * The formatter is instantiated in a locale context, when the locale is 
   * later changed, you have to call the setLocale method to make it sync up.
   * <p>
   * Changes to the returned formatter are independent from changes made to 
   * other formatters created with this method. In other words, you can 
   * tweak fields on the formatter returned from this method as desired; 
   * calling this method again creates a new instance with the locale defaults.
   * 
   * @return The locale-specific interface formatter.
   */
  public NumberFormat getNumberFormat()
    {
    // A clone is returned so callers can change digits or grouping without changing the shared
    // formatter. The same formatter is used by formatNumber and the parse methods.
    return (NumberFormat)getActualNumberFormat().clone();
    }
  
  /**
   * Returns a copy of the interface formatter used to display percent 
   * information to the user. This is generated through 
   * {@link NumberFormat#getPercentInstance(Locale)} with the Java locale object.
   * 
   * @return The locale-specific interface formatter.
   */
  public NumberFormat getPercentFormat()
    {
    // A clone is returned for the same reason as getNumberFormat. The stored instance is shared by
    // formatPercent.
    return (NumberFormat)getActualPercentFormat().clone();
    }

  private NumberFormat getActualNumberFormat()
    {
    if(!_bLocaleObjectLoaded)
      updateISOLocaleComponents();
    return (NumberFormat)_bbAttributes.getObject("NumberFormatter");
    }

  private NumberFormat getActualPercentFormat()
    {
    if(!_bLocaleObjectLoaded)
      updateISOLocaleComponents();
    return (NumberFormat)_bbAttributes.getObject("PercentageFormatter");
    }

  /**
   * Formats the number with this locale's number formatter.
   * 
   * @param num The number to format.
   * 
   * @return The formatted number.
   */
  public String formatNumber(double num)
    {
    // This uses the stored instance directly, not a copy, so its separators come from
    // LocaleSettings when the bundle defines them.
    return getActualNumberFormat().format(num);
    }
  
  /**
   * Method to parse a String containing a number with the decimal separator 
   * being taken from the current local. 
   * @param value A number to be parsed. The value does not necessarily have to 
   * be a valid number. The return value will simply be the valid numeric portion
   *  of the string. 
   * @return A String representation of the valid numeric portion of the input 
   * string, parsed using the decimal separator from the current locale rather
   * than Java's '.' default.
 * @throws ParseException 
   */
  public String parseNumericString(String value) throws ParseException {
    // The digits are re-emitted with '.' whatever the locale's separator is, and the original
    // fraction length is kept. For example, with de_DE "12,50" gives "12.50", "7," gives "7.", "3"
    // gives "3", and "1,9087E17" gives "1.9087E17".
    Locale locale = getLocaleObject();
    // These symbols come straight from the JDK for this locale. They do not include the
    // LocaleSettings overrides applied to the stored formatters.
    String exponentSeparator = DecimalFormatSymbols.getInstance(locale).getExponentSeparator();
    char decimalSeparator = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
    // Both searches are case-sensitive and find the first occurrence. The positions are taken from
    // the original string before any truncation.
    int origExponentLocator = value.indexOf(exponentSeparator);
    int origDecimalLocator = value.indexOf(decimalSeparator);
    String exponentValue = "";
    // The exponent suffix is split off before parsing and appended unchanged at the end, so
    // "1.9087E17" parses "1.9087" and returns with "E17".
    if (origExponentLocator != -1) {
      // the value contains some exponential value e.g. "1.9087E17"
      exponentValue = value.substring(origExponentLocator);
      value = value.substring(0, origExponentLocator);
    }
    // NumberFormat.parse reads from the start and stops at the first character it cannot use, so
    // "12abc" parses as 12. Text that does not start with a number throws ParseException.
    Number number = NumberFormat.getInstance(locale).parse(value);
    String fractionValue;
    if (origExponentLocator != -1) {
      // The exponent position in the original string equals the length of the truncated value, so
      // this substring runs to the end of the mantissa.
      fractionValue = origDecimalLocator == -1 ? "" : value.substring(origDecimalLocator + 1, origExponentLocator);
    } else {
      fractionValue = origDecimalLocator == -1 ? ""  : value.substring(origDecimalLocator + 1);
    }
    String formattedValue;
    if (!StringUtil.isEmpty(fractionValue)) {
      // The pattern "#" plus a minimum fraction length equal to the input's digit count preserves
      // trailing zeros. For example, "2.50" has 2 fraction digits and is formatted as "2.50", not
      // "2.5".
      DecimalFormat df = new DecimalFormat("#");
      df.setParseBigDecimal(true);
      df.setMinimumFractionDigits(fractionValue.length());
      formattedValue = df.format(number);
    } else {
      // A trailing separator with no digits after it is kept as ".". longValue drops any fraction,
      // which is acceptable here because there were no fraction digits.
      if ( origDecimalLocator != -1 ) {
        formattedValue = String.valueOf(number.longValue()) + ".";
      } else {
        formattedValue =  String.valueOf(number.longValue());
      }
    }
    return formattedValue + exponentValue;
  }

    /**
   * Utility method to convert a string formatted for this locale to a primitive 
   * double. This is intended as a convenience short-cut for interface programmers 
   * working with JavaBeans and form beans. The logic behaves as follows:
   * <ul>
   * <li>Perform locale-based number parsing, as specified in the locale.properties file.</li>
   * <li>A NumberFormatException is thrown if a given input string isn't formatted correctly.</li>
   * </ul><br>
   * Alternatively you can use one of these cheat sheet methods:
   * <ul>
   * <li>{@link #parseNumberAsLong(String)}: use to parse a String to a Long.</li>
   * <li>{@link #parseNumberAsFloat(String)}: use to parse a String to a Float.</li>
   * <li>{@link #parseNumber(String)}: use in all other cases.</li>
   * </ul>
   * 
   * @param str The string to parse.
   * 
   * @return The parsed double value.
   * 
   * @throws NumberFormatException If a given input string isn't formatted correctly
   */
  public double parseNumber(String str) throws NumberFormatException
    {
    try
      {
      // A partial parse succeeds. With en_US, "12.5kg" returns 12.5, and only text that does not
      // start with a number raises the NumberFormatException.
      Number num = getActualNumberFormat().parse(str);
      return num.doubleValue();
      }
    catch(ParseException pe)
      {
      //you receive a parse exception if a given input string isn't formatted correctly
      throw new NumberFormatException(str);
      }
    }
  
  /**
   * Utility method to convert a string formatted according to this locale to a 
   * primitive long. 
   * @param str The string to parse.
   * @return The parsed long value.
   * @throws NumberFormatException If the string could not be converted to a 
   * long or a given input string isn't formatted correctly
   */
  public long parseNumberAsLong(String str) throws NumberFormatException {
    try
    {
      Number num = getActualNumberFormat().parse(str);
      // DecimalFormat returns a Long whenever the parsed value is integral and fits in a long. "3"
      // and "3.0" are therefore accepted, while "3.5" and values beyond the long range come back
      // as Double and are rejected.
      if(num instanceof Long)
      {
        return num.longValue();
      }
      else
      {
        //The input string was not the correct type, it must be a long
        throw new NumberFormatException(str + " is not a Long");
      }
    }
    catch(ParseException pe)
    {
    //you receive a parse exception if a given input string isn't formatted correctly
    throw new NumberFormatException(str);
    }

  }

  /**
   * Utility method to convert a string formatted according to this locale to a 
   * primitive float. This is intended as a convenience short-cut for interface 
   * programmers working with JavaBeans and form beans. The logic behaves as follows:
   * <ul>
   * <li>Perform locale-based number parsing, as specified in the locale.properties file.</li>
   * <li>A NumberFormatException is thrown if a given input string isn't formatted correctly.</li>
   * </ul>
   * 
   * @param str The string to parse.
   * 
   * @return The parsed float value.
   * 
   * @throws NumberFormatException Thrown if the string could not be converted 
   * to a float or a given input string isn't formatted correctly
   */
  public float parseNumberAsFloat(String str) throws NumberFormatException
    {
    try
      {
      Number num = getActualNumberFormat().parse(str);
      return num.floatValue();
      }
    catch(ParseException pe)
      {
      //you receive a parse exception if a given input string isn't formatted correctly
      throw new NumberFormatException(str);
      }
    }

  /**
   * Utility method to convert a string formatted according to this locale to a 
   * Money object. In order to parse strings that specify a particular currency 
   * to convert, we need to establish a currency context, which can be established 
   * from the currency code.
   * 
   * @param localizedMoneyAmount The amount to parse.
   * @param currencyCode The currency code for the localized numerical which is 
   * entered.
   * 
   * @return The localized monetary amount.
   * 
   * @throws NumberFormatException If a given input string isn't formatted correctly
   */
  public Money parseMoney(String localizedMoneyAmount, String currencyCode) throws NumberFormatException
    {
    // Currency.getInstance throws IllegalArgumentException for an unknown ISO 4217 code and
    // NullPointerException for null.
    return new Money(localizedMoneyAmount, Currency.getInstance(currencyCode), getLocaleObject());
    }

  /**
   * Utility method to convert a Money object to a string formatted according 
   * to this locale.
   * 
   * @param money The amount to format.
   * 
   * @return The formatted string for the Money amount.
   */
  public String formatMoney(Money money)
    {
    return money.toString(true, getLocaleObject());
    }

  /**
   * Utility method to convert a double to a Money amount, and format it 
   * according to this locale. Automatically formats the quantity as a localized 
   * currency object. This method uses the locale context to automatically 
   * convert the currency type according to the basic locale settings. Note that 
   * the format method used here includes currency information, so you can treat 
   * the output string as a complete monetary amount.
   * 
   * @param value The native double value.
   * 
   * @return The localized currency representation of the native value.
   */
  public String formatCurrency(double value)
    {
    Locale locale = getLocaleObject();
    // The currency is the one of this locale's country. Currency.getInstance throws
    // IllegalArgumentException for a locale whose country has no ISO 4217 currency.
    return new Money(value, Currency.getInstance(locale)).toString(true, locale);
    }

  /**
   * Utility method to convert a double to a string formatted according to 
   * this locale. Automatically formats the quantity as a localized percent 
   * value object.
   * 
   * @param percent The percentage to format.
   * 
   * @return The formatted number.
   */
  public String formatPercent(double percent)
    {
    return getActualPercentFormat().format(percent);
    }

  /**
   * Method to format a Date object according to this locale, using the default 
   * format. Shorthand for formatDate(date, Date.DEFAULT).
   * 
   * @param date The Date object to format.
   * 
   * @return The supplied Date in the default locale format.
   */
  public String formatDate(java.util.Date date)
    {
    return formatDate(date, Date.DEFAULT);
    }

  /**
   * Method to format a Date object according to this locale. The output string 
   * may contain temporal data and/or date data, depending on the user settings.
   * <p>
   * The implementation of this method calls upon a number of formatters, finally 
   * terminating at the Java locale object for the current locale. In all cases, 
   * the Java formatter is the last call.
   * 
   * @param date The Date object to format.
   * @param dateStyle Style to use in formatting the date, any of BbLocale.Date
   * 
   * @return The supplied Date in the default locale format.
   */
  public String formatDate(java.util.Date date, Date dateStyle)
    {
    Locale locale = getLocaleObject();
    DateFormat dateFormat = null;
    // The direction is checked with LocaleUtil, not with this object's IsLeftToRight attribute.
    // For right-to-left contexts, fixed patterns replace the JDK's locale-specific date styles.
    if(!LocaleUtil.isLeftToRight())
      {
      // For ar_SA, MEDIUM is promoted to LONG, so the month name is spelled out. Like the other
      // fixed patterns, this applies only in a right-to-left context.
      if(locale.toString().equals("ar_SA") && dateStyle.equals(Date.MEDIUM))
        {
        dateStyle = Date.LONG;
        }    
      if(dateStyle.equals(Date.SHORT))
        {
        dateFormat = new SimpleDateFormat("yy/M/d", locale);
        }
      else if(dateStyle.equals(Date.MEDIUM))
        {
        dateFormat = new SimpleDateFormat("MMM d, yyyy", locale);
        }
      else if(dateStyle.equals(Date.FULL))
        {
        dateFormat = new SimpleDateFormat("EEEE d MMMM, yyyy", locale);
        }
      else if(dateStyle.equals(Date.LONG))
        {
        dateFormat = new SimpleDateFormat("MMMM d, yyyy", locale);
        }      
      }

    // This covers left-to-right contexts and any style not matched above.
    if(dateFormat == null)
      {
      dateFormat = DateFormat.getDateInstance(dateStyle.getDateStyle(), locale);
      }
    // The formatters from DateFormat normally carry the JVM default time zone already. This check
    // only guards against a formatter without one.
    if(null == dateFormat.getTimeZone())
      {
      dateFormat.setTimeZone(TimeZone.getDefault());
      }
    try
    {
      // A Hijri-primary user calendar takes precedence over digit localization, so the two
      // conversions are never applied together.
      BbCalendarType currentUserCalenderType = UserManagerUtil.getCurrentUserCalenderType();
      if(currentUserCalenderType.isHijriPrimary())
      {
        return CalendarUtil.formatToIslamicDate(date,dateFormat,this);
      }
      BundleManager bundleMgr=BundleManagerFactory.getInstance();
      BbResourceBundle bundle=bundleMgr.getBundle("LocaleSettings");
      String[] LOCALE_NUMBERS=null;
      // The digit substitution reads the LocaleSettings bundle without a locale argument, not a
      // bundle for this object's locale. It applies only when the flag is "YES", compared
      // case-insensitively.
      String localizeNumber=bundle.getString(LOCALE_SETTINGS_NUMBERS_HIJRI_LOCALIZED);
      if(localizeNumber!=null && StringUtil.isEqualIgnoreCase(localizeNumber,"YES"))
      {
        LOCALE_NUMBERS=bundle.getString(LOCALE_SETTINGS_NUMBERS_HIJRI).split("\\s+");
      }
      // The setting must split on whitespace into exactly 10 entries, one per digit 0 to 9 in
      // order. Any other count leaves the digits as formatted.
      if(null!=LOCALE_NUMBERS && LOCALE_NUMBERS.length==10)
      {
        return CalendarUtil.convertNumbers(dateFormat.format(date),LOCALE_NUMBERS);
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error converting date to Hijri Date",e);
    }

    return dateFormat.format(date);
    }

  /**
   * When noHijriConversion is true, this skips both the calendar conversion and the right-to-left
   * fixed patterns. When it is false, it delegates fully to formatDate(date, dateStyle) and the
   * formatter built above is discarded.
   */
  public String formatDate(java.util.Date date, Date dateStyle, boolean noHijriConversion)
    {
    DateFormat dateFormat =  DateFormat.getDateInstance(dateStyle.getDateStyle(), getLocaleObject());
    if(null == dateFormat.getTimeZone())
      {
      dateFormat.setTimeZone(TimeZone.getDefault());
      }
    if(noHijriConversion)
    {
      return dateFormat.format(date);
    }
    else
    {
      return formatDate(date, dateStyle);
    }
    }
  /**
   * Method to format a Date object according to this locale, using the default 
   * locale format. Shorthand for formatTime(time, Time.DEFAULT).
   * 
   * @param time The Date object to format.
   * 
   * @return The supplied Time in the default locale format.
   */
  public String formatTime(java.util.Date time)
    {
    return formatTime(time, Time.DEFAULT);
    }

  /**
   * Method to format a Date object according to this locale. The output string 
   * may contain only temporal data. The method may look like a total copy from 
   * formatDate, and that's because it is.
   * 
   * @param time The Date object to format.
   * @param timeStyle Style to use in formatting the time, any of BbLocale.Time
   * 
   * @return The supplied Time in the default locale format.
   */
  public String formatTime(java.util.Date time, Time timeStyle)
    {
    // Unlike formatDate, time formatting has no right-to-left fixed patterns. The JDK time style
    // for the locale is always used.
    DateFormat dateFormat = DateFormat.getTimeInstance(timeStyle.getTimeStyle(), getLocaleObject());
    if(null == dateFormat.getTimeZone())
      {
      dateFormat.setTimeZone(TimeZone.getDefault());
      }
    // The same Hijri and digit rules as formatDate apply. A Hijri-primary user gets the Islamic
    // conversion, the digit substitution needs exactly 10 entries, and any error falls back to the
    // plain format.
    try
    {
      BbCalendarType currentUserCalenderType = UserManagerUtil.getCurrentUserCalenderType();
      if(currentUserCalenderType.isHijriPrimary())
      {
        return CalendarUtil.formatToIslamicDate(time,dateFormat,this);
      }
      BundleManager bundleMgr=BundleManagerFactory.getInstance();
      BbResourceBundle bundle=bundleMgr.getBundle("LocaleSettings");
      String[] LOCALE_NUMBERS=null;
      String localizeNumber=bundle.getString(LOCALE_SETTINGS_NUMBERS_HIJRI_LOCALIZED);
      if(localizeNumber!=null && StringUtil.isEqualIgnoreCase(localizeNumber,"YES"))
      {
        LOCALE_NUMBERS=bundle.getString(LOCALE_SETTINGS_NUMBERS_HIJRI).split("\\s+");
      }
      if(null!=LOCALE_NUMBERS && LOCALE_NUMBERS.length==10)
      {
        return CalendarUtil.convertNumbers(dateFormat.format(time),LOCALE_NUMBERS);
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error converting date to Hijri Date",e);
    }

    return dateFormat.format(time);
    }
  
  /**
   * Method to format a Date object according to this locale using
   * SimpleDateFormat(pattern, locale).
   * 
   * @param time The Date object to format.
   * @param pattern The string describing the Date format.
   * 
   * @return The supplied Time in the locale format.
   */
  public String simpleDateFormatTime(java.util.Date time, String pattern)
    {
    // The pattern follows SimpleDateFormat syntax. An invalid pattern throws
    // IllegalArgumentException here, before the try block, so it is not caught.
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, getLocaleObject());
    if(null == dateFormat.getTimeZone())
      {
      dateFormat.setTimeZone(TimeZone.getDefault());
      }
    // The same Hijri and digit-substitution fallback rules as formatDate apply.
    try
    {
      BbCalendarType currentUserCalenderType = UserManagerUtil.getCurrentUserCalenderType();
      if(currentUserCalenderType.isHijriPrimary())
      {
        return CalendarUtil.formatToIslamicDate(time,dateFormat,this);
      }

      BundleManager bundleMgr=BundleManagerFactory.getInstance();
      BbResourceBundle bundle=bundleMgr.getBundle("LocaleSettings");
      String[] LOCALE_NUMBERS=null;
      String localizeNumber=bundle.getString(LOCALE_SETTINGS_NUMBERS_HIJRI_LOCALIZED);

      if(localizeNumber!=null && StringUtil.isEqualIgnoreCase(localizeNumber,"YES"))
      {
        LOCALE_NUMBERS=bundle.getString(LOCALE_SETTINGS_NUMBERS_HIJRI).split("\\s+");
      }
      if(null!=LOCALE_NUMBERS && LOCALE_NUMBERS.length==10)
      {
        return CalendarUtil.convertNumbers(dateFormat.format(time),LOCALE_NUMBERS);
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error converting date to Hijri Date",e);
    }

    return dateFormat.format(time);
    }

  /**
   * Method to format a Date object according to this locale, using the default 
   * locale format. Shorthand for formatDateTime(dateTime, Date.DEFAULT, 
   * Time.DEFAULT).
   * 
   * @param dateTime The Date object to format.
   * 
   * @return The supplied date in the default locale format.
   */
  public String formatDateTime(java.util.Date dateTime)
    {
    return formatDateTime(dateTime, Date.DEFAULT, Time.DEFAULT);
    }

  /**
   * Method to format a Date object according to this locale. The output string 
   * may contain both temporal data and date data. The method may not actually 
   * allow the user to specify different formats for the date / time components 
   * separately, but the calling code can directly concatenate the results of 
   * formatTime and formatDate.
   * 
   * @param dateTime The Date object to format.
   * @param dateStyle The style of the first part (the date)
   * @param timeStyle The style of the second part (the time)
   * 
   * @return The supplied date in the default locale format.
   */
  public String formatDateTime(java.util.Date dateTime, Date dateStyle, Time timeStyle)
    {
    Locale locale = getLocaleObject();
    DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle.getDateStyle(), timeStyle.getTimeStyle(), locale);

    // In a right-to-left context, the fixed pattern chosen depends only on dateStyle and timeStyle
    // is ignored. FULL and LONG add the zone name "z".
    if(!LocaleUtil.isLeftToRight())
      {
      if(dateStyle.equals(Date.SHORT))
        {
        dateFormat = new SimpleDateFormat("yy/M/d h:mm a", locale);
        }
      else if(dateStyle.equals(Date.MEDIUM))
        {
        dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm:ss a", locale);
        }
      else if(dateStyle.equals(Date.FULL))
        {
        dateFormat = new SimpleDateFormat("EEEE d MMMM, yyyy h:mm:ss a z", locale);
        }
      else if(dateStyle.equals(Date.LONG))
        {
        dateFormat = new SimpleDateFormat("MMMM d, yyyy h:mm:ss a z", locale);
        }
      }
    if(null == dateFormat.getTimeZone())
      {
      dateFormat.setTimeZone(TimeZone.getDefault());
      }
    // Convert the formatted datetime string to Hijri data before returning it
    try
    {
      BbCalendarType currentUserCalenderType = UserManagerUtil.getCurrentUserCalenderType();
      if(currentUserCalenderType.isHijriPrimary())
      {
        return CalendarUtil.formatToIslamicDate(dateTime,dateFormat,this);
      }

      BundleManager bundleMgr=BundleManagerFactory.getInstance();
      BbResourceBundle bundle=bundleMgr.getBundle("LocaleSettings");
      String[] LOCALE_NUMBERS=null;
      String localizeNumber=bundle.getString(LOCALE_SETTINGS_NUMBERS_HIJRI_LOCALIZED);

      if(localizeNumber!=null && StringUtil.isEqualIgnoreCase(localizeNumber,"YES"))
      {
        LOCALE_NUMBERS=bundle.getString(LOCALE_SETTINGS_NUMBERS_HIJRI).split("\\s+");
      }
      if(null!=LOCALE_NUMBERS && LOCALE_NUMBERS.length==10)
      {
        // DateFormat.format(Object) accepts a Number as epoch milliseconds, so this is the same
        // instant as dateTime.
        return CalendarUtil.convertNumbers(dateFormat.format(Long.valueOf(dateTime.getTime())),LOCALE_NUMBERS);
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error converting date to Hijri Date",e);
    }
    return dateFormat.format(Long.valueOf(dateTime.getTime()));
    }
  
  /**
   * Method to format a Date object according to this locale. If the dateTime
   * is today or yesterday, only the time is formatted with timeStyle and put
   * into the "today at" / "yesterday at" message of the common bundle.
   * Otherwise formatDateTime(dateTime, dateStyle, timeStyle) is called.
   * 
   * @param dateTime The Date object to format.
   * @param dateStyle The style of the first part (the date)
   * @param timeStyle The style of the second part (the time)
   * 
   * @return The supplied date in the default locale format.
   */
  public String formatDateTimeWithSpecialNearDates(java.util.Date dateTime, Date dateStyle, Time timeStyle)
    {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
    // "Today" and "yesterday" are judged against the current clock, in the calendar's default zone
    // and locale.
    Calendar calNow = Calendar.getInstance();
    calNow.setTime(dateTime);
    if(CalendarUtil.isToday(calNow))
      {
      // The localized time is inserted as the message argument. For example, "Today at {0}"
      // becomes "Today at 2:14 PM".
      return bundle.getString("datetime.near.today.at", formatTime(dateTime, timeStyle));
      }
    else if (CalendarUtil.isYesterday(calNow))
      {
      return bundle.getString("datetime.near.yesterday.at", formatTime(dateTime, timeStyle));
      }
    
    return formatDateTime(dateTime, dateStyle, timeStyle);
    }

  /**
   * Formats a duration in milliseconds as a localized list of days, hours,
   * minutes and seconds, leaving out parts that are zero.
   */
  @SuppressFBWarnings(value="NP_LOAD_OF_KNOWN_NULL_VALUE", justification="Already check null in appendPart method")
    public String formatDuration(long duration)
        {
        double[] parts = getDuration(duration);
    
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
    
        String str = null;
        if(parts[DAYS_INDEX] != 0)
            str = appendPart(str, bundle, parts[DAYS_INDEX], "duration.day");
    
        if(parts[HOURS_INDEX] != 0)
            str = appendPart(str, bundle, parts[HOURS_INDEX], "duration.hour");
    
        if(parts[MINUTES_INDEX] != 0)
            str = appendPart(str, bundle, parts[MINUTES_INDEX], "duration.minute");
    
        // Seconds are kept fractional, so 1500 ms gives 1.5 seconds, formatted with this locale's
        // number formatter.
        if(parts[SECONDS_INDEX] != 0 || StringUtil.isEmpty(str))
            str = appendPart(str, bundle, parts[SECONDS_INDEX], "duration.second");
    
        return str;
        }
    
    private String appendPart(String baseStr, BbResourceBundle bundle, double part, String key)
        {
        // Any value other than exactly 1 uses the plural key by appending "s". For example, 0, 1.5
        // and 2 use "duration.seconds", while 1 uses "duration.second". The bundle must define
        // both forms.
        if(part != 1)
            {
            key = key + "s";
            }
    
        String str = bundle.getString(key, formatNumber(part));
        // Each new part is joined to the text built so far with the bundle's comma-list pattern,
        // so the separator follows the locale.
        if(StringUtil.notEmpty(baseStr))
            return bundle.getString("common.list.separator.comma", baseStr, str);
        return str;
        }

    private static final double[] getDuration(long duration)
        {
        // The array has one slot per unit in the order of the *_INDEX constants: days, hours,
        // minutes, seconds.
        double[] parts = new double[4];
    
        duration = setPart(duration, parts, DAYS_INDEX, DAY, true);
        duration = setPart(duration, parts, HOURS_INDEX, HOUR, true);
        duration = setPart(duration, parts, MINUTES_INDEX, MINUTE, true);
        setPart(duration, parts, SECONDS_INDEX, SECOND, false);
    
        return parts;
        }
    
    /**
     * Whole units are stored and the remainder in milliseconds is passed on. The last unit
     * (remainder == false) keeps the exact fraction and returns 0. For example, 3661000 at HOUR
     * stores 1 and returns 61000.
     */
    private static long setPart(long duration, double parts[], int index, long partSize, boolean remainder)
        {
        long remainderValue = duration % partSize;
        if(remainder)
            {
            parts[index] = Math.floor((double)duration / partSize);
            return remainderValue;
            }
        else
            {
            parts[index] = (double)duration / partSize;
            return 0;
            }
        }

  /**
   * Formats a name from the user according to the specified name style.
   * @param user The Blackboard User for which to format names.
   * @param nameStyle One of the predefined types in BbLocale.Name
   * @return The formatted string for this user.
   */
  public String formatName(User user, Name nameStyle)
    {
    // A null user yields an empty string instead of failing. Otherwise the User decides how to
    // call back into this locale.
    return null == user ? "" : user.formatName(this, nameStyle);
    }

  public String formatName(NamedEntity name, Name nameStyle)
    {
    return formatName(name.getGivenName(), name.getMiddleName(), name.getFamilyName(),name.getTitle(), name.getOtherName(), name.getSuffix() , nameStyle);
    }
  
  @Deprecated
  public String formatName(String strGivenName, String strMiddleName, String strFamilyName, String strTitle, Name nameStyle)
    {
    // The missing other name and suffix are passed as empty strings, so the {5} and {6}
    // placeholders resolve to nothing.
    return formatName(strGivenName, strMiddleName, strFamilyName, strTitle, "", "", nameStyle);
    }
  
  /**
   * Formats a name from the user according to the specified name style.
   * @param strGivenName The user's given name.
   * @param strMiddleName The user's middle name.
   * @param strFamilyName The user's family name.
   * @param nameStyle One of the predefined types in BbLocale.Name.
   * @return The formatted string for this user.
   */
  public String formatName(String strGivenName, String strMiddleName, String strFamilyName, String strTitle, String strOther, String strSuffix, Name nameStyle)
    {
    BundleManager bundleMgr=BundleManagerFactory.getInstance();
    BbResourceBundle bundle=bundleMgr.getBundle("LocaleSettings");
    // Nulls become empty strings so that missing parts drop out of the templates. Given and family
    // names are passed as they are.
    if(strMiddleName == null)
      strMiddleName = "";
    if(strOther == null)
      strOther = "";
    if(strTitle == null)
      strTitle = "";
    if(strSuffix == null)
      strSuffix = "";

    // The placeholder order in the LocaleSettings name templates depends on this array: {0} title,
    // {1} given, {2} middle, {3} family, {4} first letter of the given name, {5} other, {6}
    // suffix. Reordering the array changes every template's output.
    String[] nameParams = new String[] {strTitle, strGivenName, strMiddleName, strFamilyName,
      (StringUtil.notEmpty(strGivenName) ? strGivenName.substring(0, 1) : strGivenName),strOther,strSuffix };
    String formattedName = "";
    if(nameStyle == Name.LONG)
      {
      formattedName = bundle.getString("LOCALE_SETTINGS.LONG", nameParams);
      }
    else if(nameStyle == Name.SHORT)
      {
      formattedName = bundle.getString("LOCALE_SETTINGS.SHORT", nameParams);
      }
    else if(nameStyle == Name.SHORT_SURNAME)
      {
      formattedName = bundle.getString("LOCALE_SETTINGS.SHORT_SURNAME", nameParams);
      }
    else if(nameStyle == Name.EXTENDED_SURNAME)
      {
      formattedName = bundle.getString("LOCALE_SETTINGS.EXTENDED_SURNAME", nameParams);
      }
    else if(nameStyle == Name.GREETING)
      {
      formattedName = bundle.getString("LOCALE_SETTINGS.GREETING", nameParams);
      }
    else if(nameStyle == Name.GIVEN_INITIAL_FAMILY_NAME)
      {
      formattedName = bundle.getString("LOCALE_SETTINGS.GIVEN_INITIAL_FAMILY_NAME", nameParams);
      }
    else
      {
      formattedName = TextFormat.join(new String[] {strGivenName, strMiddleName, strFamilyName }, " ");
      }
    //since those multi-arg getString() methods only do placeholder replacement, we can get spaces sometimes, 
    //so we remove those occurrences before returning the string, with a sub string replacemnt done with RegEx
    return formattedName.trim().replaceAll(" +"," ");
    }

  /**
   * Method to format the name according to the given name column layout
   * from LocaleSettings.
   * @param strFamilyName The family name.
   * @param strGivenName The given name.
   * @param column  The name display type, COLUMN1 or COLUMN2.
   * @return The formatted name
   */
  public String formatNameForNameColumn(String strFamilyName, String strGivenName, NameColumnOrder column)
    {
    BundleManager bundleMgr=BundleManagerFactory.getInstance();
    BbResourceBundle bundle=bundleMgr.getBundle("LocaleSettings");
    // Both column templates get the family name as {0} and the given name as {1}. Anything other
    // than COLUMN1 uses the COLUMN2 template.
    if(column.equals(NameColumnOrder.COLUMN1))
      {
      return bundle.getString(LOCALE_SETTINGS_NAME_COLUMN_1, strFamilyName, strGivenName);
      }
    else
      {
      return bundle.getString(LOCALE_SETTINGS_NAME_COLUMN_2, strFamilyName, strGivenName);
      }
    }

  /**
   * Returns true if the column 1 name layout uses the family name placeholder {0}.
   */
  public boolean getIsShowFamilyNameBeforeGivenName()
    {
    BundleManager bundleMgr=BundleManagerFactory.getInstance();
    BbResourceBundle bundle=bundleMgr.getBundle("LocaleSettings");    
    
    // This returns true whenever the column 1 template mentions {0}, wherever it appears. An unset
    // key returns false.
    String key = bundle.getString(LOCALE_SETTINGS_NAME_COLUMN_1);
    if (key == null) {
    	return false;
    } else {
    	return key.contains("{0}");    
    }
	}

  /**
   * Get the name field to sort across `name` columns, from the
   * LOCALE_SETTINGS.NAME.SORT_COLUMN setting of this locale.
   * 
   * If the setting is not a valid name field, the setting of en_US is used.
   * 
   * @return NameField name field and the associated database column to use for sorting.
   */
  public NameField getNameFieldSort() {
	 BundleManager bm = BundleManagerFactory.getInstance ();
  	 BbResourceBundle b = bm.getBundle ("LocaleSettings");
  	 String val = b.getString (LOCALE_SETTINGS_NAME_SORT_COLUMN);
  	 
  	 //If we get something wrong, return the fallback value
  	 Matcher m = VALID_NAME_COLUMN_VALS.matcher (val);
  	 if (!m.matches ()) {
  		 return this.getFallbackNameFieldSort ();
  	 }
  
  	 // fromString compares against enum constant names ignoring case, so "familyName" maps to
  	 // FamilyName.
  	 return NameField.fromString (val);
  }
  
  private NameField getFallbackNameFieldSort() {
	  // The fallback reads the en_US LocaleSettings bundle and is not checked against the pattern.
	  // An invalid en_US value makes fromString throw IllegalArgumentException.
	  BbLocale locale = LocaleManagerFactory.getInstance().getLocale("en_US");  
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("LocaleSettings", locale.getLocale());

	  String msg = "Returning fallback locale %s. Invalid setting for %s in %s."; 
	  LogServiceFactory.getInstance().logWarning(String.format(msg,
			  "en_US",
			  "LOCALE_SETTINGS.NAME.SORT_COLUMN",
			  "LocaleSettings.properties"));
	  
	  return NameField.fromString(bundle.getString(LOCALE_SETTINGS_NAME_SORT_COLUMN));
  }
  
  /**
   * Get the order of the name columns, from the LOCALE_SETTINGS.NAME.COLUMN_ORDER
   * setting of this locale.
   * 
   * If any entry is not a valid name field, the setting of en_US is used.
   * 
   * @return List of name fields in column order.
   */
  public List<NameField> getNameFieldColumnOrder() {
	 List<NameField> result = new ArrayList<NameField> ();
	 BundleManager bm = BundleManagerFactory.getInstance ();
   	 BbResourceBundle b = bm.getBundle ("LocaleSettings");
   	 // The value is split on commas and each entry is trimmed. For example, "familyName,
   	 // givenName" gives [FamilyName, GivenName]. Duplicates are kept.
   	 String[] order = b.getString (LOCALE_SETTINGS_NAME_COLUMN_ORDER).split (",");
   	 
   	 for (String column : order) {
 		Matcher m = VALID_NAME_COLUMN_VALS.matcher (column.trim());
   		// A single invalid entry discards the whole list and returns the en_US order instead.
   		if (!m.matches ()) {
   			return getFallbackNameFieldColumnOrder ();
   		}
   		
   		result.add (NameField.fromString(column.trim ()));   		
   	 }
   	 
   	 return result;
   }
  
  private List<NameField> getFallbackNameFieldColumnOrder(){
	  BbLocale locale = LocaleManagerFactory.getInstance().getLocale("en_US");  
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("LocaleSettings", locale.getLocale());
	  
	  String msg = "Returning fallback locale %s. Invalid setting for %s in %s."; 
	  LogServiceFactory.getInstance().logWarning(
			  String.format(msg,
					  "en_US",
					  LOCALE_SETTINGS_NAME_COLUMN_ORDER,
					  "LocaleSettings.properties"));
	  // As with the sort column, the en_US entries are not matched against the pattern, so a bad
	  // entry there throws IllegalArgumentException from fromString.
	  String[] order = bundle.getString (LOCALE_SETTINGS_NAME_COLUMN_ORDER).split (",");
      List<NameField> result = new ArrayList<NameField>();
      for (String column: order) {
        result.add(NameField.fromString(column.trim()));
      }
      return result;
  }

  /**
   * Sets the locale as editable.
   * @param b True if editable; false otherwise.
   */
  public void setIsEditable(boolean b) {
    _bbAttributes.setBoolean("IsEditable", b);
  }
  
  /**
   * Returns true if this locale can be edited; false otherwise.
   */
  public Boolean getIsEditable() {
    return  _bbAttributes.getSafeBoolean("IsEditable");
  }

  /**
   * Sets the locale as ultra compatible (i.e. it can be used with ultra applications). 
   * @param b True if ultra compatible; false otherwise.
   */
  public void setIsUltraCompat(boolean b) {
    _bbAttributes.setBoolean("IsUltraCompat", b);
  }

  /**
   * Returns true if this locale is ultra compatible (i.e. it can be used with ultra applications).
   */
  public Boolean getIsUltraCompat() {
    return _bbAttributes.getSafeBoolean("IsUltraCompat");
  }

  /**
   * Sets the locale version
   * @param v  The locale version.
   */
  public void setVersion(Version v) {
    _bbAttributes.setObject("Version", v);
  }

  /**
   * Returns the locale version.
   */
  public Version getVersion() {
    return (Version) _bbAttributes.getObject("Version");
  }

  /**
   * Sets the locale vendor description.
   * @param dscr The description.
   */
  public void setVendorDescription(String dscr) {
    _bbAttributes.setString("VendorDescription", dscr);
  }

  /**
   * Returns the locale vendor description.
   */
  public String getVendorDescription() {
    return _bbAttributes.getSafeString("VendorDescription");
  }

  /**
   * Sets the locale vendor URL.
   * @param url The vendor url.
   */
  public void setVendorURL(String url) {
    _bbAttributes.setString("VendorURL", url);
  }

  /**
   * Returns the locale vendor URL.
   */
  public String getVendorURL() {
    return _bbAttributes.getSafeString("VendorURL");
  }

  /**
   * Sets the locale vendor name.
   * @param vendorName The vendor name.
   */
  public void setVendorName(String vendorName) {
    _bbAttributes.setString("VendorName", vendorName);
  }

  /**
   * Returns the locale vendor name.
   */
  public String getVendorName() {
    return _bbAttributes.getSafeString("VendorName");
  }
  
  /**
   * Sets the locale vendor id.
   * @param vid The vendor id.
   */
  public void setVendorId(String vid) {
    _bbAttributes.setString("VendorId", vid);
  }
  
  /**
   * Gets the locale vendor id.
   */
  public String getVendorId() {
    return _bbAttributes.getSafeString("VendorId");          
  }

  /**
   * Sets the locale CalendarType
   * @param calType  BbCalendarType
   */
  public void setCalendarType(BbCalendarType calType)
  {
    _bbAttributes.setBbEnum("CalendarType",calType);
  }

  /**
   * Gets the locale CalendarType
   */
  public BbCalendarType getCalendarType()
  {
    BbCalendarType calType = (BbCalendarType) _bbAttributes.getBbEnum("CalendarType");
    // With no explicit calendar type, the LOCALE_SETTINGS.CALENDAR_TYPE setting of this locale's
    // own bundle is used. The result is whatever fromFieldName returns for that text.
    if (calType == null)
    {
      String defaultCalType = LocalizationUtil.getBundleString("LocaleSettings", "LOCALE_SETTINGS.CALENDAR_TYPE", getLocale());
      calType = BbCalendarType.fromFieldName(defaultCalType);
    }

    return calType;
  }
  /**
   * Type-safe enum to define different date formatting styles.
   * 
   * @see DateFormat
   */
  public static final class Date extends BbEnum
    {
    /**
     * The value wraps a java.text.DateFormat style constant. getDateStyle hands it straight to
     * DateFormat factory methods.
     */
    private int _nDateStyle = -1;
    /** Full date format, etc: "Thu, Sep 26, 2002" */
    public static final Date FULL = new Date("FULL", DateFormat.FULL);
    /** Long date format, etc: "September 26, 2002" */
    public static final Date LONG = new Date("LONG", DateFormat.LONG);
    /** Medium date format, etc: "Sep 26, 2002" */
    public static final Date MEDIUM = new Date("MEDIUM", DateFormat.MEDIUM);
    /** Short date format, etc: "9/26/02" */
    public static final Date SHORT = new Date("SHORT", DateFormat.SHORT);
    /** Default date format */
    public static final Date DEFAULT = (Date)defineDefault(Date.FULL);

    /**
     * Constructor.
     * 
     * @param enumFieldName The name of the field in the enumeration.
     * @param nDateStyle The DateFormat date style.
     */
    private Date(String enumFieldName, int nDateStyle)
      {
      super(enumFieldName);
      _nDateStyle = nDateStyle;
      }

    /**
     * Accessor for the enumeration field value.
     * 
     * @return The date style.
     */
    public int getDateStyle()
      {
      return _nDateStyle;
      }

    /**
     * Required static accessor used for enumeration support classes.
     * @return The array of possible to date formats.
     */
    public static Date[] getValues()
      {
      return (Date[])BbEnum.getValues(Date.class);
      }

    /**
     * Required public accessor used for enumeration support classes.
     * @param externalString The string needed to retrieve the correct Date value.
     * @return the correct enum type from the given string.
     */
    public static Date fromExternalString(String externalString) throws IllegalArgumentException
      {
      return (Date)BbEnum.fromExternalString(externalString, Date.class);
      }
    }

  /**
   * Type-safe enum to define different time formatting styles.
   * @see DateFormat
   */
  public static final class Time extends BbEnum
    {
    /**
     * The value wraps a java.text.DateFormat style constant, which is passed to getTimeInstance
     * and getDateTimeInstance.
     */
    private int _nTimeStyle = -1;
    /** Full time format, etc: "2:14:55 PM" */
    public static final Time FULL = new Time("FULL", DateFormat.FULL);
    /** Long time format, etc: "2:14:55 PM" */
    public static final Time LONG = new Time("LONG", DateFormat.LONG);
    /** Medium time format, etc: "2:14:55 PM" */
    public static final Time MEDIUM = new Time("MEDIUM", DateFormat.MEDIUM);
    /** Short time format, etc: "2:14 PM" */
    public static final Time SHORT = new Time("SHORT", DateFormat.SHORT);
    /** Default time format */
    public static final Time DEFAULT = (Time)defineDefault(Time.FULL);

    /**
     * Constructor.
     * 
     * @param enumFieldName The name of the field in the enumeration.
     * @param nTimeStyle The time style (int, but a formal DataFormat enum).
     */
    private Time(String enumFieldName, int nTimeStyle)
      {
      super(enumFieldName);
      _nTimeStyle = nTimeStyle;
      }

    /**
     * Accessor for the enumeration field value.
     * @return The time style of this enumerated field.
     */
    public int getTimeStyle()
      {
      return _nTimeStyle;
      }

    /**
     * Required static accessor used for enumeration support classes.
     * @return the possible Time values (FULL, LONG, MEDIUM, SHORT)
     */
    public static Time[] getValues()
      {
      return (Time[])BbEnum.getValues(Time.class);
      }

    /**
     * Required public accessor used for enumeration support classes.
     * @param externalString The string needed to retrieve the correct Time value.
     * @return the correct Time enumeration value.
     */
    public static Time fromExternalString(String externalString) throws IllegalArgumentException
      {
      return (Time)BbEnum.fromExternalString(externalString, Time.class);
      }
    }

  /**
   * An enum class which describes different personal name styles and 
   * the conventions required to properly represent names.
   * 
   * @see BbLocale#formatName(User, Name)
   */
  public static final class Name extends BbEnum
    {
    /**
     * Long format, including title, given name, middle name, and family name, 
     * in the format "Dr. John Quincy Smith, Jr."
     */
    public static final Name LONG = new Name("LONG");
    /**
     * Short format, including first initial, middle initial, and family name, 
     * suffix in the format "J. Q. Smith, Jr."
     */
    public static final Name SHORT = new Name("SHORT");
    /**
     * Short form including only first initial and family name, in the format 
     * "J. Smith"
     */
    public static final Name SHORT_SURNAME = new Name("SHORT_SURNAME");
    /** Longest initialized name, in the format "John Quincy S." */
    public static final Name EXTENDED_SURNAME = new Name("EXTENDED_SURNAME");
    /** A greeting, formatted as "Dr. Smith" */
    public static final Name GREETING = new Name("GREETING");
    /** name format without title, format as "John Q S" */
    public static final Name GIVEN_INITIAL_FAMILY_NAME = new Name("GIVEN_INITIAL_FAMILY_NAME");
    
    /** Default name format */
    public static final Name DEFAULT = (Name)defineDefault(Name.LONG);

    private Name(String enumFieldName)
      {
      super(enumFieldName);
      }

    public static Name[] getValues()
      {
      return (Name[])BbEnum.getValues(Name.class);
      }

    public static Name fromExternalString(String externalString) throws IllegalArgumentException
      {
      return (Name)BbEnum.fromExternalString(externalString, Name.class);
      }
    }
  
  
  /**
   * COLUMN1 and COLUMN2 select the LOCALE_SETTINGS.NAME.COLUMN.1 and .2 templates in
   * formatNameForNameColumn.
   */
  public static final class NameColumnOrder extends BbEnum {
    protected NameColumnOrder(String enumFieldName) {
      super(enumFieldName);
    }
    
    public static final NameColumnOrder COLUMN1 = new NameColumnOrder("COLUMN1");
    public static final NameColumnOrder COLUMN2 = new NameColumnOrder("COLUMN2");
    /** default name format */
    public static final NameColumnOrder DEFAULT = (NameColumnOrder) defineDefault(COLUMN1);
  }

  /**
   * The bean property strings must stay in step with VALID_NAME_COLUMN_VALS. A value that passes
   * the pattern but matches no constant name makes fromString throw.
   */
  public enum NameField{
    Title(UserColumnMapping.title.name(), "title"),
    GivenName(UserColumnMapping.firstname.name(), "givenName"),
    MiddleName(UserColumnMapping.middlename.name(), "middleName"),
    FamilyName(UserColumnMapping.lastname.name(), "familyName"),
    OtherName(UserColumnMapping.othername.name(),"otherName"),
    Suffix(UserColumnMapping.suffix.name(), "suffix");
    
    private String _databaseColumn;
    private String _beanProperty;
    
    NameField(String databaseColumn, String beanProperty) {
      this._databaseColumn = databaseColumn;
      this._beanProperty = beanProperty;
    }

    /**
     * Get the database column for this name field.
     * 
     * @return The database column name.
     */
    public String getDatabaseColumn() {
      return this._databaseColumn;
    }

    /**
     * Get the bean (POJO) property name.
     * 
     * @return The bean property name.
     */
    public String getBeanProperty() {
      return this._beanProperty;   
    }
    
    /**
     * Matching is by constant name, ignoring case, and not by bean property or database column. An
     * unknown value throws IllegalArgumentException, and null matches nothing and also throws.
     */
    public static NameField fromString(String str) {
      for (NameField c : NameField.values()) {
        if (c.name().equalsIgnoreCase(str)) {
          return c;
        }
      }
      throw new IllegalArgumentException("No enum value found matching: " + str);
    } 
  }
  }
