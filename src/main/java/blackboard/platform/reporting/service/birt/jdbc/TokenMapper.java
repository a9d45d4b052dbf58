package blackboard.platform.reporting.service.birt.jdbc;

import blackboard.util.BbSystemWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TokenMapper is used to "translate" source table and column names from the canonical representation
 * to their actual physical representation.
 */
public final class TokenMapper
{

  /**
   * DatabaseKey is a simple class that stores the product name, major version, and minor version
   * of a JDBC database.
   */
  public static final class DatabaseKey
  {
    /** The product name. */
    private final String _productName;

    /** The major version. */
    private final int _majorVersion;

    private final int _minorVersion;

    /**
     * Instantiates a new key.
     *
     * @param productName
     *          the product name
     * @param majorVersion
     *          the major version
     * @param minorVersion
     *          the minor version
     */
    public DatabaseKey(final String productName, final int majorVersion, final int minorVersion)
    {
      Util.log("DatabaseKey v3: " + productName + " " + majorVersion + "." + minorVersion);
      // A null product name becomes "" so equals and hashCode never dereference null.
      this._productName = (productName == null ? "" : productName);
      this._majorVersion = majorVersion;
      this._minorVersion = minorVersion;
    }

    /**
     * Instantiates a new key from the given string
     *
     * @param key
     *          the key
     */
    public DatabaseKey(final String key)
    {
      String productName = null;
      int majorVersion = -1;
      int minorVersion = -1;
      // The key is split on dots, e.g. "Oracle.10.2" gives product "Oracle", major 10, minor 2.
      // Missing or unparsable parts stay -1, and parts past the third are ignored.
      final String[] keyParts = key.split("\\.");
      for (int i = 0; i < keyParts.length; i++)
      {
        final String keyPart = keyParts[i].trim();
        switch (i)
        {
        case 0:
          productName = keyPart;
          break;

        case 1:
          try
          {
            majorVersion = Integer.parseInt(keyPart);
          }
          catch (final NumberFormatException e)
          {
            Util.log(e + ": " + keyPart);
            e.printStackTrace();
          }
          break;

        case 2:
          try
          {
            minorVersion = Integer.parseInt(keyPart);
          }
          catch (final NumberFormatException e)
          {
            Util.log(e + ": " + keyPart);
            e.printStackTrace();
          }
          break;

        default:
          break;

        }
      }
      Util.log("DatabaseKey v3: " + productName + " " + majorVersion + "." + minorVersion);
      this._productName = (productName == null ? "" : productName);
      this._majorVersion = majorVersion;
      this._minorVersion = minorVersion;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj)
    {
      if (!(obj instanceof DatabaseKey))
      {
        return false;
      }
      final DatabaseKey that = (DatabaseKey) obj;
      // Only the product name is compared; versions are ignored, so every version of a product
      // shares one token map. hashCode must stay consistent with this.
      final boolean result = _productName.equals(that._productName);
      Util.log("equals " + that + ": " + result);
      return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
      return _productName.hashCode();
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder();
      sb.append(_productName);
      // A version of -1 means unknown and is left out; the minor version is shown only when the
      // major one is.
      if (_majorVersion > -1)
      {
        sb.append(" ");
        sb.append(_majorVersion);
        if (_minorVersion > -1)
        {
          sb.append(".");
          sb.append(_minorVersion);
        }
      }
      return sb.toString();
    }

  }

  /**
   * DatabaseEntity connects a DatabaseKey with a TokenMap.
   */
  public static final class DatabaseEntity
  {
    private final DatabaseKey key;

    private final TokenMap value;

    public DatabaseEntity(final DatabaseKey key, final TokenMap value)
    {
      this.key = key;
      this.value = value;
    }
  }

  /**
   * DatabaseMap is a Map of TokenMap instances keyed by DatabaseKey. It also has constructor that
   * maps it to a generated array of DatabaseEntity instances.
   */
  public static final class DatabaseMap
  {
    private final Map<DatabaseKey, TokenMap> map;

    public DatabaseMap(final DatabaseEntity[] entities)
    {
      this.map = new HashMap<DatabaseKey, TokenMap>();
      if (entities != null)
      {
        for (final DatabaseEntity entity : entities)
        {
          // Keys are equal by product name only, so a later entity for the same product replaces
          // an earlier one.
          this.map.put(entity.key, entity.value);
        }
      }
      Util.log("DatabaseMap instantiated with " + map.size() + " entries");
    }

    public TokenMap get(final DatabaseKey key)
    {
      return map.get(key);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("[");
      {
        String sep = "";
        for (final Iterator<Map.Entry<DatabaseKey, TokenMap>> iterator = map.entrySet().iterator(); iterator
            .hasNext();)
        {
          final Map.Entry<DatabaseKey, TokenMap> entry = iterator.next();
          sb.append(sep);
          sep = ", ";
          sb.append(entry.getKey());
          sb.append("=");
          sb.append(entry.getValue());
        }
      }
      sb.append("]");
      return sb.toString();
    }
  }

  /**
   * TokenEntity connects a token name to a concrete (physical) value.
   */
  private static final class TokenEntity
  {
    /** The type (one of "token" or "regex"). */
    private final String type;

    /** The token name. */
    private final String value;

    private final String replacement;

    /**
     * The key parameter becomes the token name (value) and the value parameter becomes the
     * replacement.
     */
    public TokenEntity(final String type, final String key, final String value)
    {
      this.type = type;
      this.value = key;
      this.replacement = value;
    }

  }

  private static final class Replacement
  {
    private final Pattern pattern;

    private final String replacement;

    public Replacement(final Pattern pattern, final String replacement)
    {
      this.pattern = pattern;
      this.replacement = replacement;
    }
  }

  /**
   * TokenMap connects token names to their translations.
   */
  private static final class TokenMap
  {

    private final Map<String, String> map;

    private final List<Replacement> replacements;

    public TokenMap(final List<TokenEntity> entities)
    {
      this.map = new HashMap<String, String>();
      this.replacements = new ArrayList<Replacement>();
      if (entities != null)
      {
        for (final TokenEntity entity : entities)
        {
          if ("token".equalsIgnoreCase(entity.type))
          {
            // Token keys are lower-cased here to match the lower-cased lookup in translate.
            this.map.put(entity.value.toLowerCase(), entity.replacement);
          }
          else if ("regex".equalsIgnoreCase(entity.type))
          {
            // An invalid pattern throws PatternSyntaxException here, which fails the static
            // initialisation of TokenMapper.
            final Pattern pattern = Pattern.compile(entity.value);
            final Replacement replacement = new Replacement(pattern, entity.replacement);
            this.replacements.add(replacement);
          }
        }
      }
    }

    public String translate(final String key)
    {
      // Lookup is case-insensitive because keys are stored lower-cased; an unmapped name is
      // returned unchanged.
      final String value = map.get(key.toLowerCase());
      if (value == null)
      {
        return key;
      }
      Util.log("Translating " + key + " to " + value);
      return value;
    }

    /**
     * Apply the regular expressions
     * @param sql the query string to translate
     * @return the string with all regex replacements applied
     */
    public String apply(String sql)
    {
      for (final Replacement replacement : this.replacements)
      {
        final Matcher matcher = replacement.pattern.matcher(sql);
        sql = matcher.replaceAll(replacement.replacement);
      }
      return sql;
    }

    /**
     * Parse the given string and translate tokens according to the map.
     * @param sql the query string to translate
     * @return the string with tokens translated
     */
    public String parse(final String sql)
    {

      // With no tokens, the string is returned unscanned; regex replacements have already been
      // applied by the caller.
      if (this.map.size() == 0)
      {
        return sql;
      }

      final char[] chars = sql.toCharArray();

      boolean inQuote = false;
      char quote = '\0';

      StringBuilder nameBuf = null;
      final StringBuilder sb = new StringBuilder();

      for (final char c : chars)
      {

        // Inside quotes, characters are copied verbatim until the same quote char reappears;
        // doubled quotes close and reopen, which gives the same output.
        if (inQuote) // we're in a string constant, don't do translations
        {
          if (c == quote)
          {
            inQuote = false;
          }
          sb.append(c);
        }
        else if (nameBuf != null) // we've already found some characters; let's see if we have more
        {
          // Digits and underscores are accepted only once the name already holds two letters, so
          // "a1" splits into "a" and "1" while "ab1" stays one name.
          if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
              || (nameBuf.length() > 1 && (c >= '0' && c <= '9' || c == '_')))
          {
            nameBuf.append(c);
          }
          else
          {
            // ooh, we found something else; let's handle the name then proceed
            final String name = nameBuf.toString();
            nameBuf = null;
            sb.append(translate(name));
            switch (c)
            {
            // A quote ending a name opens a string constant; the missing break is deliberate so
            // the quote itself is still appended.
            case '\"':
            case '\'':
              inQuote = true;
              quote = c;
            default:
              sb.append(c);
            }
          }
        }
        else
        {
          // no name buffer created yet: look for quotes or name characters
          switch (c)
          {
          case '\"':
          case '\'':
            inQuote = true;
            quote = c;
            // fall through to...
          default:
            // A quote character never passes this letter test, so after the fall-through it is
            // appended and the scan enters quote mode.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
            {
              nameBuf = new StringBuilder();
              nameBuf.append(c);
              break;
            }
            sb.append(c);
          }
        }
      }
      // A name running to the end of the string has no terminating character, so it is flushed and
      // translated here.
      if (nameBuf != null)
      {
        final String name = nameBuf.toString();
        sb.append(translate(name));
      }
      return sb.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder();
      String sep = "";
      sb.append("[");
      for (final Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator
          .hasNext();)
      {
        final Map.Entry<String, String> entry = iterator.next();
        sb.append(sep);
        sep = ", ";
        sb.append(entry.getKey());
        sb.append("=");
        sb.append(entry.getValue());
      }
      sb.append("]");
      return sb.toString();
    }

  }

  /** The database map. */
  private static final DatabaseMap databaseMap;

  // Load the properties into the databaseMap.
  static
  {
    final Properties properties = new Properties();

    // Load the properties file resource
    InputStream is = null;
    try
    {
      is = DatabaseMap.class.getResourceAsStream("token-map.properties");
      if (is == null)
      {
        Util.log("resource not found");
      }
      else
      {
        try
        {
          properties.load(is);
        }
        catch (final IOException e)
        {
          Util.log("unable to load properties: " + e);
          e.printStackTrace();
        }
      }
    }
    finally
    {
      if (null != is)
      {
        try
        {
          is.close();
        }
        catch (final IOException e)
        {
          Util.log("unable to close input stream: " + e);
          e.printStackTrace();
        }
      }
    }

    final Map<String, Map<String, String>> databases = new HashMap<String, Map<String, String>>();
    final String dbs = properties.getProperty("databases");
    // The properties must define "databases" and, for each entry, its operations; a missing
    // property gives a NullPointerException that fails class loading, including when the resource
    // was not found.
    for (final String db : dbs.split(" "))
    {
      final Map<String, String> replacements = new HashMap<String, String>();
      final String dbName = properties.getProperty("db." + db + ".name");
      final String dbOps = properties.getProperty("db." + db + ".operations");
      for (final String op : dbOps.split(" "))
      {
        // Each operation maps a canonical name to a physical name; a repeated canonical name keeps
        // only the last replacement.
        final String value = properties.getProperty("op." + op + ".value"); // canonical name
        final String replacement = properties.getProperty("op." + op + ".replacement"); // physical
                                                                                        // name
        replacements.put(value, replacement);
      }
      // Two db entries with the same name merge into one: the later replacement map overwrites the
      // earlier.
      databases.put(dbName, replacements);
    }

    // Now initialize the TokenMap and array of DatabaseEntity instances

    final List<DatabaseEntity> deList = new ArrayList<DatabaseEntity>();

    for (final Map.Entry<String, Map<String, String>> entry : databases.entrySet())
    {
      final String dbName = entry.getKey();
      final Map<String, String> replacements = entry.getValue();
      final DatabaseKey dbKey = new DatabaseKey(dbName);
      final List<TokenEntity> teList = new ArrayList<TokenEntity>();
      for (final Map.Entry<String, String> tokEntry : replacements.entrySet())
      {
        final String tokenKey = tokEntry.getKey();
        final String replacement = tokEntry.getValue();
        String type;
        String value;
        // A "token:" or "regex:" prefix selects the type; any other key, including one holding a
        // colon with a different prefix, is kept whole as a token.
        final int indexOfColon = tokenKey.indexOf(':');
        if (indexOfColon >= 0)
        {
          final String possibleType = tokenKey.substring(0, indexOfColon).trim();
          if ("token".equalsIgnoreCase(possibleType))
          {
            type = "token";
            // Only the prefix is trimmed; the text after the colon is kept exactly, spaces
            // included.
            value = tokenKey.substring(indexOfColon + 1);
          }
          else if ("regex".equalsIgnoreCase(possibleType))
          {
            type = "regex";
            value = tokenKey.substring(indexOfColon + 1);
          }
          else
          {
            type = "token";
            value = tokenKey;
          }
        }
        else
        {
          type = "token";
          value = tokenKey;
        }
        final TokenEntity te = new TokenEntity(type, value, replacement);
        teList.add(te);
      }
      final TokenMap tm = new TokenMap(teList);
      final DatabaseEntity de = new DatabaseEntity(dbKey, tm);
      deList.add(de);
    }

    final DatabaseEntity[] deArray = deList.toArray(new DatabaseEntity[deList.size()]);
    databaseMap = new DatabaseMap(deArray);

    Util.log(databaseMap.toString());
  }

  /**
   * Instantiates a new token mapper.
   */
  private TokenMapper()
  {
  }

  /**
   * This method transforms source object names to their database-specific aliases using a lookup of
   * the database product name and version. We use this to map (mostly) table and column names but
   * we (may/might/will) take table expressions as well
   * @param string a query string of the form SELECT <expressions> FROM <table>, etc.
   * @param databaseMetaData the JDBC database metadata
   * @return a string with transformed schema objects
   * @throws SQLException
   */
  public static String parse(final String string, final DatabaseMetaData databaseMetaData)
      throws SQLException
  {
    return parse(string, databaseMetaData.getDatabaseProductName(), databaseMetaData
        .getDatabaseMajorVersion(), databaseMetaData.getDatabaseMinorVersion());
  }

  /**
   * This method transforms source object names to their database-specific aliases using a lookup of
   * the database product name and version. We use this to map (mostly) table and column names but
   * we (may/might/will) take table expressions as well
   * @param string a query string of the form SELECT <expressions> FROM <table>, etc.
   * @param productName the product name
   * @param majorVersion the major version
   * @param minorVersion the minor version
   * @return a string with transformed schema objects
   */
  public static String parse(final String string, final String productName,
                             final int majorVersion, final int minorVersion)
  {
    // Spaces become underscores so a product name such as "Microsoft SQL Server" matches a
    // properties key written as "Microsoft_SQL_Server".
    final DatabaseKey dbKey = new DatabaseKey(productName.replaceAll(" ", "_"), majorVersion,
                                              minorVersion);
    Util.log("DatabaseKey " + dbKey + " instantiated");
    return parse(string, dbKey);
  }

  /**
   * This method transforms source object names to their database-specific aliases using a lookup of
   * the database product name and version. We use this to map (mostly) table and column names but
   * we (may/might/will) take table expressions as well
   * @param string a query string of the form SELECT <expressions> FROM <table>, etc.
   * @param dbKey the database key
   * @return a string with transformed schema objects
   */
  public static String parse(final String string, final DatabaseKey dbKey)
  {
    // Only the first 32 characters of the query are logged.
    Util.log("TokenMapper.parse "
        + (string.length() > 32 ? (string.substring(0, 32) + "...") : string));
    final TokenMap tokenMap = databaseMap.get(dbKey);
    if (tokenMap == null)
    {
      Util.log("token map for " + dbKey + " not found, returning original string");
      return string;
    }

    Util.log("token map for " + dbKey + " was found, returning parsed string");
    // Regex replacements run on the raw string first, then token translation runs on their output,
    // so a regex result can itself be translated as a token.
    return tokenMap.parse(tokenMap.apply(string)); // apply regex
  }

  /**
   * This function is for testing the translation from the command line.
   * @param args the query string, product name, major version and minor version
   */
  public static void main(final String[] args)
  {
    // Expects four arguments: query, product name, major version, minor version. Fewer arguments
    // or non-numeric versions throw.
    final String parsedString = TokenMapper.parse(args[0], args[1], Integer.parseInt(args[2]),
                                                  Integer.parseInt(args[3]));
    BbSystemWrapper.println(parsedString);
  }

}
