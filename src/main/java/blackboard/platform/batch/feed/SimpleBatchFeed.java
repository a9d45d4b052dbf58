/*
 * Reads delimited records with opencsv and turns each one into fields of a new or existing entity.
 * An EntityHelper chosen by the options' data type supplies attribute definitions, defaults,
 * existence checks and reference lookups. The constructor sets up the reader, helper, definitions
 * and target class, then takes the header from the helper or consumes it from the input, so the
 * feed is positioned at the first data row. Callers then call getNextRow, buildNewTargetInstance,
 * applyRow (which maps cells to attributes by header name and converts them with convertValue) and
 * validateRequiredFields. The header, definition map and line counter are state shared across
 * these calls.
 */
package blackboard.platform.batch.feed;

import au.com.bytecode.opencsv.CSVReader;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinitionUtil;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.EntityTypeNotFoundException;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.batch.BatchControl;
import blackboard.platform.batch.BatchError;
import blackboard.platform.batch.BatchException;
import blackboard.platform.batch.BatchOptions;
import blackboard.platform.batch.helper.EntityHelper;
import blackboard.platform.batch.helper.EntityHelperFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.ReflectionUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleBatchFeed implements BatchFeed
{
  BatchControl _control = null;
  BatchOptions _options = null;
  Reader _reader = null;
  BbResourceBundle _bundle = null;
  EntityHelper _helper = null;
  /**
   * Counts every record returned by the CSV reader, including the header and skipped blank or
   * rejected records. It therefore tracks position in the input, not the number of data rows.
   */
  protected int _lineNumber = 0;

  private CSVReader _csv;
  /**
   * Column names in order; cell i of each row is looked up in _defMap by _header[i]. The helper
   * fixes these names, or they are read from the first non-blank record.
   */
  private String[] _header;
  /**
   * Keyed by column name. The initial empty map is replaced by the helper's map in the
   * constructor.
   */
  private Map<String, PropertyAttributeDefinition> _defMap = new HashMap<String, PropertyAttributeDefinition>();
  private List<PropertyAttributeDefinition> _attributeDefs;
  private Class<?> _targetClass;

  /**
   * The helper must be initialised before its definitions are read. _bundle and _helper must be
   * set before processHeader, because it calls getNextRow, which uses both.
   */
  public SimpleBatchFeed(BatchControl control, Reader reader) throws BatchException
  {
    _control = control;
    _options = control.getOptions();
    _reader = reader;
    _csv = new CSVReader(_reader, _options.getDelimiter(), _options.getQuoteChar());

    _helper = EntityHelperFactory.getInstance(_options.getDataType());
    _helper.init();
    _attributeDefs = _helper.getAttributeDefinitions();
    _defMap = _helper.getAttributeDefinitionsMap();

    _bundle = BundleManagerFactory.getInstance().getBundle("clp_batch");

    setDefaultTargetClass();

    processHeader();
  }

  public EntityHelper getHelper()
  {
    return _helper;
  }

  public int getCurrentLineNumber()
  {
    return _lineNumber;
  }

  /**
   * Loops until it finds a usable record or reaches the end of input, where it returns null. Blank
   * records are consumed silently. Length-mismatched records are logged to the control as a
   * BatchError rather than thrown, and then skipped.
   */
  public DataRow getNextRow() throws BatchException
  {
    try
    {
      String[] values;

      while (true)
      {
        values = _csv.readNext();

        if (values == null)
        {
          return null; // no more rows
        }

        _lineNumber++;

        // skip if the line is empty
        if ((values.length == 0) || ((values.length == 1) && (values[0].trim().length() == 0)))
        {
          continue;
        }

        // is line length correct?
        if (_header != null)
        {
          // While the header itself is being read, _header is still null, so the header record is
          // never length-checked. With variable length allowed, a row is valid when
          // minimumColumns() <= length <= header length; otherwise its length must equal the
          // header length. Example: a 5-column header rejects a 4-cell row unless variable length
          // is on and minimumColumns() is at most 4.
          boolean varLength = _helper.variableLineLengthAllowed();

          if ((varLength && values.length > _header.length) ||
              (varLength && values.length < _helper.minimumColumns()) ||
              (!varLength && values.length != _header.length))
          {
            _control.addError(new BatchError(_lineNumber, _bundle.getString("batch.error.colheadermismatch"), values,
                                             BatchError.ErrorType.ColHeaderMismatch));
            continue;
          }
        }

        break;
      }

      return new DataRow(_control, values);
    }
    catch (IOException e)
    {
      throw new BatchException(_bundle.getString("batch.error.readfile"), e);
    }
  }

  /**
   * Needs an accessible no-arg constructor on the class resolved by setDefaultTargetClass, and
   * each call gives a fresh object.
   */
  public Object buildNewTargetInstance() throws IllegalAccessException, InstantiationException
  {
    return _targetClass.newInstance();
  }

  /**
   * Maps each cell by position through _header, so the row must not be longer than the header,
   * which getNextRow enforces. Cells whose column has no definition are ignored.
   */
  public void applyRow(DataRow row, Object target) throws PersistenceException, ValidationException
  {
    String[] values = row.getValues();
    boolean ignoreBlanks = _options.getIgnoreBlanks();
    String defaultValueMarker = _options.getDefaultValueMarker();

    // Object already exists in the database
    boolean isUpdate =  _helper.exists(values, _options.getExtraInfo());

    // The existence check decides between insert and update. A cell equal to the default value
    // marker (any case) is replaced by the helper's default in both cases. On insert with
    // ignoreBlanks, a blank cell is also replaced. Example: with ignoreBlanks on during an update,
    // a blank cell sets nothing, so the stored value stays. With ignoreBlanks off, a blank cell is
    // converted and set. Defaults are written back into the values array.
    for (int i = 0; i < values.length; i++)
    {
      PropertyAttributeDefinition def = _defMap.get(_header[i]);

      if (def != null) // is null if tag is unrecognised
      {

        // if the default value marker is in the cell, or
        // you're inserting and IgnoreBlanks are being used, then
        // use the default value
        if (defaultValueMarker.equalsIgnoreCase( values[i] ) ||
            (!isUpdate &&
             ignoreBlanks &&
             StringUtil.isEmpty( values[i] )))
        {
          values[i] = _helper.getDefaultValue(row, def);
        }

        // If we're ignoring blanks, and the cell is blank, then
        // do not import.  In this case, this will only happen in
        // an Update since the code above sets the default value
        // if a blank cell is encountered and we are not doing an update

        if ( ! ignoreBlanks ||
             ! StringUtil.isEmpty(values[i] ))
        {
          def.setValue(target, convertValue(def, values[i]));

          // Enumerated attributes are checked after setting. A non-empty cell whose enumerated
          // value reads back as null was not a known choice, and it fails the whole row.
          if (def instanceof EnumeratedAttributeDefinition && StringUtil.notEmpty(values[i]))
          {
            Object value = ((EnumeratedAttributeDefinition) def).getEnumeratedValue(target);

            if (value == null)
            {
              throw new ValidationException(_bundle.getString("batch.error.invalid.enum", def.getName(), values[i]));
            }
          }
        }
      }
    }

    // If this is a new object, ensure that all attributes defined in the
    // config file are set -- this, among other things, will populate fields
    // with default values and/or foreign keys whose values can be derived
    // from other values in the config file.

    if( !isUpdate )
    {
      // Runs for inserts only. Each defined attribute whose column key is absent from the header
      // gets the helper's default, and only a non-empty default is set.
      Set<String> headers = new HashSet<String>(Arrays.asList(_header));
      for (Map.Entry<String, PropertyAttributeDefinition> entry : _defMap.entrySet())
      {
        PropertyAttributeDefinition def = entry.getValue();
        if (!headers.contains(entry.getKey()))
        {
          String value = _helper.getDefaultValue(row, def);

          if (StringUtil.notEmpty( value ))
          {
            def.setValue( target, convertValue( def, value ) );
          }
        }
      }
    }
  }

  /**
   * Collects every missing field before failing, so one error lists them all. A field is missing
   * if it is system-required and is null, an empty string, or the Id.UNSET_ID instance.
   * workContextId is exempt when the helper has a unique attribute key.
   */
  public void validateRequiredFields(Object target) throws ValidationException
  {
    List<String> missingFields = new ArrayList<String>();

    for (int i = 0; i < _attributeDefs.size(); i++)
    {
      PropertyAttributeDefinition def = _attributeDefs.get(i);

      if (def.isSystemRequired() && !(def.getName().equals("workContextId") && _helper.isUniqueAttributeKeyExists()))
      {
        Object val = def.getValue(target);

        if (val == null || (val instanceof String && StringUtil.isEmpty((String) val)))
        {
          missingFields.add(def.getName());
        }

        if (val instanceof Id)
        {
          if (val == Id.UNSET_ID)
          {
            missingFields.add(def.getName());
          }
        }
      }
      else
      {
        // Side effect: a blank, non-required unique attribute key is filled with a newly generated
        // formatted UUID, so this method changes the target as well as checking it.
        if (def.getName().equals( _helper.getUniqueAttributeKey() ) && !def.isSystemRequired())
        {
          Object val = def.getValue(target);
          if (val == null ||
              (val instanceof String && StringUtil.isEmpty((String) val)))
          {
            def.setValue( target, UuidFactory.createFormattedUuid());
          }

        }
      }
    }

    if (missingFields.size() > 0)
    {
      BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");

      String fieldDisplayList = "";

      // Property names are turned into column labels and folded pairwise with the comma separator
      // pattern. For a, b, c the result is pattern(pattern(a, b), c).
      for (String field : missingFields)
      {
        field = propertyToColumnName(field);

        if (fieldDisplayList.length() > 0)
        {
          String[] args = {fieldDisplayList, field};
          fieldDisplayList = commonBundle.getString("common.list.separator.comma", args);
        }
        else
        {
          fieldDisplayList = field;
        }
      }

      throw new ValidationException(_bundle.getString("batch.error.missing.reqfields", fieldDisplayList));
    }
  }

  /**
   * Utility method for converting a string value to the data type represented by a property attribute definition.
   *
   * @param def attribute definition being processed
   * @param input String form of the value
   * @return Object representing the value of the cell
   */
  private Object convertValue(PropertyAttributeDefinition def, String input) throws PersistenceException, ValidationException
  {
    // A new Calendar is created per call, so each date value gets its own instance. The date-like
    // cases return null for empty input.
    Object value = null;
    Calendar cal = Calendar.getInstance();

    DateFormat dateFormatter = null;

    switch (def.getValueType())
    {
      // The numeric cases parse only to validate; the parsed value is dropped and
      // AttributeDefinitionUtil does the real conversion. Null or empty input skips the check and
      // is passed on.
      case Integer:
        String intStr = input;

        try
        {
          if (intStr != null && intStr.length() > 0)
          {
            Integer.parseInt(intStr);
          }
        }
        catch (NumberFormatException n)
        {
          throw new ValidationException(_bundle.getString("batch.error.invalid.integer", intStr));
        }

        value = AttributeDefinitionUtil.convertValue(def, input);
        break;

      case Float:
        String fStr = input;

        try
        {
          if (fStr != null && fStr.length() > 0)
          {
            Float.parseFloat(fStr);
          }
        }
        catch (NumberFormatException n)
        {
          throw new ValidationException(_bundle.getString("batch.error.invalid.float", fStr));
        }

        value = AttributeDefinitionUtil.convertValue(def, input);
        break;

      case Long:
        String longStr = input;

        try
        {
          if (longStr != null && longStr.length() > 0)
          {
            Long.parseLong(longStr);
          }
        }
        catch (NumberFormatException n)
        {
          throw new ValidationException(_bundle.getString("batch.error.invalid.long", longStr));
        }

        value = AttributeDefinitionUtil.convertValue(def, input);
        break;

      // Id-like cells hold references, and the helper resolves them to stored identifiers.
      case Id:
      case LoadableUserId:
      case LoadableCourseId:
        value = _helper.mapFromSymbolicReference(input, def);
        break;

      // Time, Date and DateTime parse with the format objects from the options. A parse failure
      // reports the expected pattern string and the cell. DateTime errors reuse the date-format
      // message key.
      case Time:
        String time = input;

        if (StringUtil.notEmpty(time))
        {
          dateFormatter = _options.getTimeFormat();

          try
          {
            cal.setTime(dateFormatter.parse(time));
            value = cal;
          }
          catch (ParseException e)
          {
            String[] args = {_options.getTimeFormatString(), time};
            throw new ValidationException(_bundle.getString("batch.error.invalid.timeformat", args));
          }
        }

        break;

      case Date:
        String date = input;

        if (StringUtil.notEmpty(date))
        {
          dateFormatter = _options.getDateFormat();

          try
          {
            cal.setTime(dateFormatter.parse(date));
            value = cal;
          }
          catch (ParseException e)
          {
            String[] args = {_options.getDateFormatString(), date};
            throw new ValidationException(_bundle.getString("batch.error.invalid.dateformat", args));
          }
        }

        break;

      case DateTime:
        String dateTime = input;

        if (StringUtil.notEmpty(dateTime))
        {
          dateFormatter = _options.getDateTimeFormat();

          try
          {
            cal.setTime(dateFormatter.parse(dateTime));
            value = cal;
          }
          catch (ParseException e)
          {
            String[] args = {_options.getDateTimeFormatString(), dateTime};
            throw new ValidationException(_bundle.getString("batch.error.invalid.dateformat", args));
          }
        }

        break;

      // Length caps are counted in characters, and null counts as length 0. Example: a
      // 51-character TinyString is rejected, while 50 characters pass.
      case TinyString:
        if (50 < (input != null ? input.length() : 0))
        {
          String[] args = {String.valueOf(50), input};
          throw new ValidationException(_bundle.getString("batch.error.exceedsmaxlength", args));
        }

        value = AttributeDefinitionUtil.convertValue(def, input);
        break;

      case ShortString:
        if (100 < (input != null ? input.length() : 0))
        {
          String[] args = {String.valueOf(100), input};
          throw new ValidationException(_bundle.getString("batch.error.exceedsmaxlength", args));
        }

        value = AttributeDefinitionUtil.convertValue(def, input);
        break;

      case MediumString:
        if (255 < (input != null ? input.length() : 0))
        {
          String[] args = {String.valueOf(255), input};
          throw new ValidationException(_bundle.getString("batch.error.exceedsmaxlength", args));
        }

        value = AttributeDefinitionUtil.convertValue(def, input);
        break;

      case LongString:
        if (1000 < (input != null ? input.length() : 0))
        {
          String[] args = {String.valueOf(1000), input};
          throw new ValidationException(_bundle.getString("batch.error.exceedsmaxlength", args));
        }

        value = AttributeDefinitionUtil.convertValue(def, input);
        break;

      // Y and N in any case become TRUE and FALSE. Any value other than true or false in any case
      // is rejected; for example, "yes" fails.
      case Boolean:
        String val = input;

        if ("Y".equalsIgnoreCase(val))
        {
          val = "TRUE";
        }

        if ("N".equalsIgnoreCase(val))
        {
          val = "FALSE";
        }

        if (!val.equalsIgnoreCase("TRUE") && !val.equalsIgnoreCase("FALSE"))
        {
          String[] args = {val};
          throw new ValidationException(_bundle.getString("batch.error.invalid.boolean", args));
        }

        value = AttributeDefinitionUtil.convertValue(def, val);
        break;

      case UnlimitedString:
      case FormattedText:
      case Enum:
        value = AttributeDefinitionUtil.convertValue(def, input);
        break;
      case UniqueId:
        if (256 < (input != null ? input.length() : 0))
        {
          String[] args = {String.valueOf(256), input};
          throw new ValidationException(_bundle.getString("batch.error.exceedsmaxlength", args));
        }

        value = AttributeDefinitionUtil.convertValue(def, input);
        break;
      // Reached only for a value type with no case above. It is reported as an
      // IllegalStateException rather than a ValidationException.
      default:
        throw new IllegalStateException(BundleManagerFactory.getInstance().getBundle("clp_forms").getString("error.valuetype.undefined"));
    }

    return value;
  }

  /**
   * Prefers the class registered for the data type in the entity type registry. If the type is not
   * registered, it falls back to the data type's own type class. Any failure to load the class
   * aborts construction with a BatchException.
   */
  private void setDefaultTargetClass() throws BatchException
  {
    String className = null;
    try
    {
      EntityTypeRegistry etr = EntityTypeRegistryFactory.getInstance();
      className = etr.getClassName(etr.getKey(_options.getDataType()));
    }
    catch (EntityTypeNotFoundException f)
    {
      className = _options.getDataType().getTypeClass().getName();
    }

    try
    {
      _targetClass = ReflectionUtil.findClassByName(className);
    }
    catch (Exception e)
    {
      String msg = String.format("Could not load class associated with data type %s", _options.getDataType());
      throw new BatchException(msg, e);
    }
  }

  /**
   * A null fixed header means the input carries one. The first non-blank record becomes the
   * header, and each name is trimmed so lookups in _defMap match. The header and definitions are
   * then handed to the helper's processKeyColumn. Empty input fails with the read-file error.
   */
  private void processHeader() throws BatchException
  {
    // call the helper to set the header
    // null is returned if it is expected in the file

    _header = _helper.getFixedHeaderRow();

    if (_header == null)
    {
      DataRow row = getNextRow();
      if (row == null)
      {
        throw new BatchException(_bundle.getString("batch.error.readfile"));
      }
      _header = row.getValues();

      // trim all the header values
      for (int i = 0; i < _header.length; i++)
      {
        _header[i] = _header[i].trim();
      }

      _helper.processKeyColumn(_header, _defMap);
    }
  }

  /**
   * Finds the column key whose definition has this property name and localizes that key. If no key
   * matches, the property name is localized directly. When several keys share one name, HashMap
   * iteration order decides which is used.
   */
  private String propertyToColumnName(String propName)
  {
    for (Map.Entry<String, PropertyAttributeDefinition> entry : _defMap.entrySet())
    {
      String str = entry.getKey();
      PropertyAttributeDefinition def = entry.getValue();

      if (def.getName().equals(propName))
      {
        return getBundleString(str);
      }
    }

    return getBundleString(propName);

  }

  private String getBundleString(String propName)
  {
    // Example: the column FirstName looks up batch.field.firstname. When the bundle hands back the
    // key itself, that counts as no translation, and the raw name is shown.
    String key = "batch.field." + propName.toLowerCase();
    String bundleString = _bundle.getString(key);

    if (key.equalsIgnoreCase(bundleString))
    {
      return  propName;
    }
    else
    {
      return  bundleString;
    }
  }
}
