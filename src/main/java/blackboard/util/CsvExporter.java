package blackboard.util;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Class for writing well-formed CSV (comma separated values or more generally, delimited values) files 
 * 
 */
public class CsvExporter
{
  public static final String UTF8= "UTF-8";
  public static final String UTF16LE= "UTF-16LE";
  public static final String UTF16BE= "UTF-16BE";

  public static final char COMMA= ',';
  public static final char TAB= '\t';

  public static final char QUOTE= '"';
  public static final char BACKSLASH= '\\';

  public static final String CR= "\r";
  public static final String LF= "\n";
  public static final String CRLF= "\r\n";

  public static final char NO_QUOTE= CSVWriter.NO_QUOTE_CHARACTER;
  public static final char NO_ESCAPE= CSVWriter.NO_ESCAPE_CHARACTER;

  private final File _file;
  private final String _encoding;
  private final char _delimiter;
  private final char _quoteChar;
  private final char _escapeChar;
  private final String _lineEnd;

  private int _fieldCount= 0;
  private int _rowCount= 0;
  private CSVWriter _writer;

  /**
   * Constructor empowers clients to specify all parameters the target CSV file and its content
   * 
   * @param file - target file
   * @param encoding - a character set supported by JVM
   * @param delimiter - a single character delimiter e.g. , or (TAB) 
   * @param quoteChar - character used to define the beginning and ending of text (strings) in the CSV
   * @param escapeChar - escape character use to quote out the next character
   * @param lineEnd - the line separator e.g. CR/LF pair on Windows, just the LF char on Linux
   */
  public CsvExporter(File file, String encoding, char delimiter, char quoteChar, char escapeChar, String lineEnd)
  {
    _file= file;
    _encoding= encoding;
    _delimiter= delimiter;
    _quoteChar= quoteChar;
    _escapeChar= escapeChar;
    _lineEnd= lineEnd;
  }

  /**
   * Writes the fields supplied as a new line (with EOL cycle) into the output file.
   * 
   * @return thecurrent row count
   */
  public int write(String... fields)
  {
    if (fields == null || fields.length == 0)
    {
      throw new IllegalArgumentException();
    }
    // The first row fixes the column count. Every later row must have exactly that many fields.
    if (_fieldCount == 0)
    {  _fieldCount= fields.length;  }
    else if (_fieldCount != fields.length)
    {  throw new IllegalArgumentException("Unexpected field count in row = " + Arrays.asList(fields).toString());  }

    // The file is opened lazily on the first write, so an exporter that never writes leaves no
    // file behind.
    if (_writer == null)
    {
      Writer writer;
      try
      {
        writer= new OutputStreamWriter(new FileOutputStream(_file), _encoding);
      }
      catch (FileNotFoundException | UnsupportedEncodingException e)
      {
        // An open or encoding failure is wrapped unchecked, and the next write tries to open the
        // file again.
        throw new RuntimeException(e);
      }
      _writer= new CSVWriter(writer, _delimiter, _quoteChar, _escapeChar, _lineEnd);
    }
    _writer.writeNext(fields);
    // The count includes the header row if the caller writes one.
    return ++_rowCount;
  }

  public void close()
  {
    // the writer is only created once the first row is written
    if (_writer == null)
    {
      return;
    }
    try
    {
      _writer.close();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }
}
