/*
 * Reads and writes delimited text files as a list of rows, each row a list of field strings.
 * importFile passes every line to _load, which splits it on the delimiter characters, keeps a
 * delimiter inside a field that opens with a double quote, and runs each field through _unescape
 * before appending the row to _list. exportFile writes each row of that same list back out, joined
 * by the delimiter string, as UTF-16LE text. Importing appends to whatever _list already holds, so
 * two imports accumulate rows unless setList resets the list in between.
 */
package blackboard.util;

import blackboard.platform.log.LogServiceFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class DelimitedFileManager
{
  /**
   * Exports always use UTF-16LE, whatever encoding the imported file was read with.
   */
  private final Charset writeCharSet= Charset.forName("UTF-16LE");
  /**
   * When reading, every character of this string is a separate delimiter; when writing, the whole
   * string is put between fields.
   */
  private final String _strDelimiter; // pattern you want to split with
  private List<List<String>> _list;
  /**
   * When true, lines split on tabs only, a line with no tab has its first comma turned into a tab,
   * and literal \r and \n sequences in fields become real line breaks.
   */
  private final boolean _isGlossory;
  
  public DelimitedFileManager(char delimiter)
  {
    _strDelimiter = String.valueOf(delimiter);
    _list = new ArrayList<List<String>>();
    _isGlossory = false;
  }
  
  public DelimitedFileManager(String delimiters)
  {
    _strDelimiter = delimiters;
    _list = new ArrayList<List<String>>();
    _isGlossory = false;
  }

  public DelimitedFileManager(String delimiters, boolean isGlossory)
  {
    _strDelimiter = delimiters;
    _list = new ArrayList<List<String>>();
    _isGlossory = isGlossory;
  }
  
  /**
   * Returns the live list, so a caller's changes to it show up in the next export.
   */
  public List<List<String>> getList()
  {
    return _list;
  }

  public void setList(List<List<String>> list)
  {
    _list = list;
  }
  
  public void importFile(final File aFile) throws IOException
  {
    BufferedReader reader = null;
    
    try
    {
      reader = FileUtil.getPreparedFileReader(aFile);
      String line = "";
      
      while ((line = reader.readLine()) != null)
        _load(line);
    }
    catch (final UnmappableCharacterException umc)
    {
      // Offer a consumable Exception to the System
      throw new IOException(umc.getMessage());
    }
    catch (final MalformedInputException mie)
    {
      // Offer a consumable Exception to the System
      throw new IOException(mie.getMessage());
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (Exception exc)
        {
          LogServiceFactory.getInstance().logDebug("importFile", exc);
        }
      }
    }

  }
  
  public void exportFile(final File aFile) throws IOException
  {
    BufferedWriter writer = null;

    try
    {
      final OutputStream oStream = new FileOutputStream(aFile);
      FileUtil.addFileMarker(oStream, BbFileEncoding.Utf16_LE);
      
      // An encoder made by newEncoder reports unmappable or malformed characters as exceptions
      // instead of substituting them; those are rethrown below as plain IOExceptions carrying only
      // the message.
      writer = new BufferedWriter(new OutputStreamWriter(oStream, writeCharSet.newEncoder()));
      Iterator<List<String>> iteratorObj = _list.iterator();
      
      while(iteratorObj.hasNext())
      {
        List<String> innerList = iteratorObj.next();
        _write(writer, innerList);
      }
    }
    catch (final UnmappableCharacterException umc)
    {
      // Offer a consumable Exception to the System
      throw new IOException(umc.getMessage());
    }
    catch (final MalformedInputException mie)
    {
      // Offer a consumable Exception to the System
      throw new IOException(mie.getMessage());
    }
    finally
    {
      if (writer != null)
      {
        try
        {
          // Flush and close failures are only logged at debug level, so the caller is not told if
          // the last buffered text failed to reach the file.
          writer.flush();
        }
        catch (Exception exc)
        {
          LogServiceFactory.getInstance().logDebug("exportFile", exc);
        }
        try
        {
          writer.close();
        }
        catch (Exception exc)
        {
          LogServiceFactory.getInstance().logDebug("exportFile", exc);
        }
      }
    }
  }

  private void _write(BufferedWriter writer, List<String> line) throws IOException
  {
    StringBuilder sBuffer = new StringBuilder();
    Iterator<String> iterator = line.iterator();
    boolean append = false;
    
    while(iterator.hasNext())
    {
      if (append)
      {
        sBuffer.append(_strDelimiter);
      }
      sBuffer.append(iterator.next());
      append = true;
    }

    // A row whose joined text is empty, such as one with no fields or a single empty field, writes
    // no line at all; fields are written as they are, with no quoting added.
    if (sBuffer.length() > 0)
    {
      writer.write(sBuffer.toString());
      writer.newLine();
    }
  }

  private void _load(final String line)
  {
    StringTokenizer tkn;
    
    if (_isGlossory)
    {
      String iLine = line;
      if (iLine.indexOf('\t') == -1)
      {
        iLine = iLine.replaceFirst(",", "\t");
      }
      tkn = new StringTokenizer(iLine, "\t",true);
    }
    else
      tkn = new StringTokenizer(line,_strDelimiter,true);

    List<String> theList = new ArrayList<String>();
    StringBuilder sBuffer = new StringBuilder();
    
    while (tkn.hasMoreElements())
    {
      String value = (String)tkn.nextElement();
      
      // With delimiter "," the line "a,b",c gives the tokens "a , b" , c; the first comma is kept
      // because the buffer opens a quote it has not closed, so the fields are a,b and c. A tab
      // always ends a field, even inside quotes.
      if (value.length() == 1 && _strDelimiter.contains(value))
      {
        // A delimiter ends a field only when more tokens follow it, so a,b, gives two fields,
        // while ,a gives an empty first field.
        if (tkn.hasMoreElements()) // we still have more data
        {
          if (sBuffer.toString().startsWith("\"") 
              && !sBuffer.toString().endsWith("\"") && !value.equals("\t"))
          {
            // is this a continuation of the prior comma delimiters wrapped in ""
            sBuffer.append(value);
            continue;
          }
          else
          {
            // the delimiter ends the current field, which may be empty
            theList.add(_unescape(sBuffer.toString()));
            sBuffer = new StringBuilder();
            continue;
          }
        }
        else
        {
          // trailing delimiter at the end of the line
          break;
        }
      }
      sBuffer.append(value);
    }
    
    if (sBuffer.length() > 0)
    {
      theList.add(_unescape(sBuffer.toString()));
    }
    
    // Lines with no tokens, such as blank lines, add no row.
    if (!theList.isEmpty())
    {
      _list.add(theList);
    }
  }

  /**
   * Removes leading and trailing double quotes and unescapes
   * escaped quotes (\" and "") - in that order
   */
  private String _unescape(String value)
  {
    if (value == null)
      return value;
    
    value = value.trim();
    
    // A lone quote must be handled here, because stripping it from both ends below would give
    // substring(1, 0) and throw.
    if (value.equals("\""))
    {
      return "";
    }

    // At most one quote is stripped from each end; for example "say ""hi""" becomes say ""hi"" and
    // then say "hi" after the replacements below.
    int startIdx = 0;
    
    if (value.startsWith("\""))
    {
      startIdx ++;
    }
    int endIdx = value.length();
    
    if (value.endsWith("\""))
    {
      endIdx --;
    }
    
    value = value.substring(startIdx, endIdx).trim();
    
    value = StringUtil.replace(value, "\\\"", "\"");
    value = StringUtil.replace(value, "\"\"", "\"");
    
    if (_isGlossory)
    {
      value = StringUtil.replace(value, "\\r", "\r");
      value = StringUtil.replace(value, "\\n", "\n");
    }
    return value;
  }
  
}
