package blackboard.platform.batch;

import blackboard.persist.DataType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * How a batch feed is read and applied: the data type of its rows, the CSV delimiter and quote,
 * the encoding, blank and default-value handling, the date formats, and the helper's extra info.
 */
public class BatchOptions
{
  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String TIME_FORMAT = "HH:mm";
  private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

  /** Delimiters tried, in order, when the delimiter is taken from the feed itself. */
  private static final char[] DELIMITERS = { '\t', ':', ',' };

  private final DataType _dataType;
  /**
   * Comma unless set or detected from the feed.
   */
  private char _delimiter = ',';
  private char _quoteChar = '"';
  /**
   * Also used to read the first line when detecting the delimiter, so set the encoding first.
   */
  private String _encoding = StandardCharsets.UTF_8.name();
  private boolean _autoDetectEncoding = false;
  private boolean _ignoreBlanks = true;
  /**
   * A cell holding exactly this text is given the attribute's default value.
   */
  private String _defaultValueMarker = "DEFAULT";
  /**
   * Null until set.
   */
  private Object _extraInfo;

  public BatchOptions(DataType dataType)
  {
    _dataType = dataType;
  }

  public DataType getDataType()
  {
    return _dataType;
  }

  public char getDelimiter()
  {
    return _delimiter;
  }

  public void setDelimiter(char delimiter)
  {
    _delimiter = delimiter;
  }

  /** Takes the delimiter from the first line of the file; comma when none of the others is in it. */
  public void setDelimiterFromFile(File file) throws FileNotFoundException
  {
    // The file stream opened here is left open after detection.
    setDelimiterFromFile(new FileInputStream(file));
  }

  /** Takes the delimiter from the first line of the stream, which is read from. */
  public void setDelimiterFromFile(InputStream stream)
  {
    String line = null;
    try
    {
      // BufferedReader may read past the first line, so the stream cannot then be reread from the
      // start.
      line = new BufferedReader(new InputStreamReader(stream, _encoding)).readLine();
    }
    catch (IOException e)
    {
      // an unreadable stream keeps the current delimiter; reading the feed reports the failure
    }
    // With no line, or no candidate in it, the current delimiter stays, which is not always a
    // comma.
    if (line != null)
    {
      for (char c : DELIMITERS)
      {
        if (line.indexOf(c) >= 0)
        {
          _delimiter = c;
          return;
        }
      }
    }
  }

  /**
   * There is no setter, so this is always the double quote.
   */
  public char getQuoteChar()
  {
    return _quoteChar;
  }

  public String getEncoding()
  {
    return _encoding;
  }

  public void setEncoding(String encoding)
  {
    _encoding = encoding;
  }

  public boolean getAutoDetectEncoding()
  {
    return _autoDetectEncoding;
  }

  public void setAutoDetectEncoding(boolean autoDetectEncoding)
  {
    _autoDetectEncoding = autoDetectEncoding;
  }

  /** Blank cells leave existing values alone (and take defaults on insert). */
  public boolean getIgnoreBlanks()
  {
    return _ignoreBlanks;
  }

  public void setIgnoreBlanks(boolean ignoreBlanks)
  {
    _ignoreBlanks = ignoreBlanks;
  }

  /** A cell holding this text takes the attribute's default value. */
  public String getDefaultValueMarker()
  {
    return _defaultValueMarker;
  }

  /** What the entity helper needs about the run (course enrolled into, submitting user). */
  public Object getExtraInfo()
  {
    return _extraInfo;
  }

  public void setExtraInfo(Object extraInfo)
  {
    _extraInfo = extraInfo;
  }

  /**
   * A new formatter on every call, so callers never share SimpleDateFormat's mutable state.
   */
  public DateFormat getDateFormat()
  {
    return new SimpleDateFormat(DATE_FORMAT);
  }

  public String getDateFormatString()
  {
    return DATE_FORMAT;
  }

  public DateFormat getTimeFormat()
  {
    // HH is the 24-hour clock.
    return new SimpleDateFormat(TIME_FORMAT);
  }

  public String getTimeFormatString()
  {
    return TIME_FORMAT;
  }

  public DateFormat getDateTimeFormat()
  {
    return new SimpleDateFormat(DATE_TIME_FORMAT);
  }

  public String getDateTimeFormatString()
  {
    return DATE_TIME_FORMAT;
  }
}
