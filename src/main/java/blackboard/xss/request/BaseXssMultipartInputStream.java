package blackboard.xss.request;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Parses input - both raw bytes and filtered.
 * Use {@link #getFilteredParameters()} to get the filtered parameters.
 * Use {@link #read(byte[])} to read the filtered input bytes.
 *
 */
public abstract class BaseXssMultipartInputStream extends ServletInputStream
{
  private static final LogService LOG = LogServiceFactory.getInstance();

  /**
   * Input and output buffers share this size, so the bytes consumed from one input fill always fit
   * in the output buffer.
   */
  private static final int BUFFER_SIZE = 10 * 1024; // 10k

  private static final String CONTENT_DISPOSITION_HEADER = "content-disposition";
  private static final String CONTENT_DISPOSITION_VALUE = "form-data"; 
  private static final String CONTENT_DISPOSITION_FIELD_NAME = "name";
  private static final String CONTENT_DISPOSITION_FIELD_FILENAME = "filename";

  private static final byte CR = 0x0d;
  private static final byte LF = 0x0a;
  private static final byte DASH = 0x2d;
  private static final byte[] HEADER_END = { CR, LF, CR, LF };
  private static final byte[] BOUNDARY_END = { CR, LF };
  private static final byte[] STREAM_END = { DASH, DASH };

  /**
   * A configured value of zero or less turns the field-count limit off.
   */
  private static final String DEFAULT_MAX_FIELD_COUNT = "10000";
  private final Map<String, List<String>> _unfilteredParameters;
  private final Map<String, List<String>> _filteredParameters;
  /*
   * Boundary variables.
   */
  private final byte[] _boundary;
  private final String _boundaryStr;
  private final int _boundaryLength;
  /**
   * Field boundary is the boundary plus CRLF, and stream boundary is the boundary plus "--". For
   * boundary "--abc" they are "--abc\r\n" and "--abc--", 7 bytes each.
   */
  private final byte[] _fieldBoundary;
  private final byte[] _streamBoundary;
  /**
   * Ring buffer of the last bytes read. It is sized to the longer boundary form so lastBytesMatch
   * can compare either one, and it assumes any pattern is no longer than this.
   */
  private final byte[] _lookbehind;
  private int _lookbehindLength;
  private int _lookbehindIndex;

  /*
   * Input buffers.
   */
  private final ByteBuffer _inputBuffer;
  private final byte[] _inputBufferArray;
  private final ReadableByteChannel _inputChannel;

  /*
   * Output buffer
   */
  private final ByteBuffer _outputBuffer;

  /*
   * State variables
   */
  private State _state = State.ReadingBoundary;
  private StringBuilder _currentHeader;
  private String _currentFieldName;
  private ByteArrayOutputStream _currentFieldValue;
  private int _currentFieldOutputByteCount;
  private ReadableByteChannel _currentFieldValueChannel;
  private final byte[] _tempBuffer = new byte[BUFFER_SIZE];

  // Max field count
  private final int _maxFieldCount;
  private int _fieldCount;

  private enum State
  {
    ReadingBoundary,
    ReadingHeader,
    ReadingField,
    WritingField,
    WritingLastField,
    Finished
  }

  /**
   * Filters a field value.
   *
   * @param fieldName The field name.
   * @param fieldValue The raw field value.
   * @return The filtered field value.
   */
  protected abstract String filter(String fieldName, String fieldValue);

  /**
   * The boundary must include its leading "--", because the delimiter patterns are built from it
   * byte for byte.
   */
  public BaseXssMultipartInputStream(ServletInputStream input, byte[] boundary, Map<String, List<String>> unfilteredParameters) throws IOException
  {
    _unfilteredParameters = unfilteredParameters;
    _filteredParameters = new HashMap<String, List<String>>();

    _maxFieldCount = Integer.valueOf(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.max.parameter.count", DEFAULT_MAX_FIELD_COUNT));
    _boundaryLength = boundary.length;
    _boundary = boundary;
    _boundaryStr = new String(_boundary, "UTF-8");
    _fieldBoundary = new byte[_boundaryLength + 2];
    System.arraycopy(_boundary, 0, _fieldBoundary, 0, _boundaryLength);
    System.arraycopy(BOUNDARY_END, 0, _fieldBoundary, _boundaryLength, BOUNDARY_END.length);
    _streamBoundary = new byte[_boundaryLength + 2];
    System.arraycopy(_boundary, 0, _streamBoundary, 0, _boundaryLength);
    System.arraycopy(STREAM_END, 0, _streamBoundary, _boundaryLength, STREAM_END.length);

    _inputBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    _inputBufferArray = _inputBuffer.array();
    _inputBuffer.clear();
    _inputChannel = Channels.newChannel(input);
    _lookbehindLength = _boundaryLength + 2;
    _lookbehind = new byte[_lookbehindLength];
    // Starts at -1 so the first byte read lands at index 0.
    _lookbehindIndex = -1;

    _outputBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    // Output starts empty (limit 0), so the first read goes through handleInput.
    _outputBuffer.clear().flip();

    // Leaves the input buffer in read mode, as every later step expects.
    fillInputBuffer();
  }

  /**
   * Returns the filtered parameters - this map will be fully populated once reading of the input stream completes.
   * Future reads should be to {@link #read(byte[])} in order to fully process the input stream.
   *
   * @return The filtered parameters
   */
  public Map<String, List<String>> getFilteredParameters()
  {
    return _filteredParameters;
  }

  /**
   * Copies bytes up to and including an LF. If no LF turns up and space is left, it carries on
   * into the next processed chunk. It returns a partial count rather than -1 once any byte was
   * copied.
   */
  public int readLine(byte[] b, int off, int len) throws IOException
  {
    if (b.length == 0 || len == 0)
    {
      return 0;
    }
    if (off < 0 || len < 0 || off + len > b.length)
    {
      throw new IndexOutOfBoundsException();
    }

    int result = -1;
    if (_outputBuffer.hasRemaining())
    {
      boolean foundNewLine = false;
      int remaining = _outputBuffer.remaining();
      int toRead = len > remaining ? remaining : len;
      int numRead = 0;
      for (int i = off; i < off + toRead; i++)
      {
        numRead++;
        b[i] = _outputBuffer.get();
        if (b[i] == LF)
        {
          foundNewLine = true;
          break;
        }
      }
      if (!foundNewLine && numRead < len)
      {
        int readAgain = readLine(b, off + numRead, len - numRead);
        if (readAgain >= 0)
        {
          numRead += readAgain;
        }
      }
      result = numRead;
    }
    else if (hasMoreInput())
    {
      handleInput();
      result = readLine(b, off, len);
    }

    return result;
  }

  /* (non-Javadoc)
   * @see javax.servlet.ServletInputStream#read(byte[])
   */
  @Override
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  /* (non-Javadoc)
   * @see javax.servlet.ServletInputStream#read(byte[], int, int)
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (b.length == 0 || len == 0)
    {
      return 0;
    }
    if (off < 0 || len < 0 || off + len > b.length)
    {
      throw new IndexOutOfBoundsException();
    }

    int result = -1;
    if (_outputBuffer.hasRemaining())
    {
      int remaining = _outputBuffer.remaining();
      // Returns no more than the current processed chunk, even when len is larger. -1 comes only
      // when nothing is left to process.
      result = len > remaining ? remaining : len;
      _outputBuffer.get(b, off, result);
    }
    else if (hasMoreInput())
    {
      handleInput();
      result = read(b, off, len);
    }

    return result;
  }

  /* (non-Javadoc)
   * @see javax.servlet.ServletInputStream#read()
   */
  @Override
  public int read() throws IOException
  {
    int result = -1;
    if (_outputBuffer.hasRemaining())
    {
      // Masked to 0-255 so a 0xFF byte is not confused with end of stream (-1).
      result = ((int) _outputBuffer.get()) & 0xFF;
    }
    else if (hasMoreInput())
    {
      // Process some input.
      handleInput();

      // Read again
      result = read();
    }
    return result;
  }

  @Override
  public boolean isFinished()
  {
    // Reflects only the buffered input, not the parser state.
    return !_inputBuffer.hasRemaining();
  }

  @Override
  public boolean isReady()
  {
    return true;
  }

  /**
   * The listener is never called, so callers must read synchronously.
   */
  @Override
  public void setReadListener(ReadListener listener)
  {
    // Do nothing
  }

  /**
   * Whether handleInput has more to process: unless finished, a field is still being written,
   * or unread input is buffered, or more can be read into the buffer (which fills it).
   */
  private boolean hasMoreInput() throws IOException
  {
    return _state != State.Finished && (_state == State.WritingField || _state == State.WritingLastField || _inputBuffer.hasRemaining() || fillInputBuffer() > 0);
  }

  private void handleInput() throws IOException
  {
    // Only called once output is drained, so clearing loses nothing. The mark lets
    // readFromInputToOutputBuffer rewind to the start of this chunk.
    _outputBuffer.clear();
    _inputBuffer.mark();
    int mark = _inputBuffer.position();

    switch (_state)
    {
      case ReadingBoundary:
        // Reading the boundary
        _state = readBoundary(mark);
        // With the state unchanged and no input left, the body ended mid-part.
        checkForEndOfStream(State.ReadingBoundary);
        break;

      case ReadingHeader:
        // Reading the field header.
        if (readHeader(mark))
        {
          // We've finished reading
          _state = processHeader();
        }
        // Counts one per pass through this state.
        checkMaxParameterCount();
        checkForEndOfStream(State.ReadingHeader);
        break;

      case ReadingField:
        // Reading the field value.
        while (_state == State.ReadingField)
        {
          _state = readField(mark);
          checkForEndOfStream(State.ReadingField);
        }
        xssFilterCurrentField();
        _state = writeCurrentField();
        break;

      case WritingField:
      case WritingLastField:
        // Writing the field value.
        _state = writeCurrentField();
        break;

      case Finished:
        throw new IllegalStateException("Stream is finished - this method should never be called in this state.");
    }
    // Switches output to read mode so the read methods see what this pass wrote.
    _outputBuffer.flip();
  }

  private void checkForEndOfStream(State previousState) throws IOException
  {
    if (_state == previousState && !_inputBuffer.hasRemaining())
    {
      throw new IOException("Incomplete input stream");
    }
  }

  /**
   * Read bytes until we find either the field or stream boundary.
   *
   * @param mark The input buffer position where reading started.
   * @return The next state.
   * @throws IOException
   */
  private State readBoundary(int mark) throws IOException
  {
    State result = State.ReadingBoundary;

    while (_inputBuffer.hasRemaining())
    {
      byte b = getNextInputByte();
  
      // Checking on the last byte of each delimiter form: "--" ends the stream, CRLF ends a field
      // boundary.
      if (b == DASH && lastBytesMatch(_streamBoundary))
      {
        if (LOG.isDebugEnabled()) LOG.logDebug("Finished reading stream.");
        result = State.Finished;
        break;
      }
      else if (b == LF && lastBytesMatch(_fieldBoundary))
      {
        if (LOG.isDebugEnabled()) LOG.logDebug("Finished reading field boundary.");
        result = State.ReadingHeader;
        break;
      }
    }
    // Preamble and boundary bytes, and whole file parts, are copied through unchanged.
    readFromInputToOutputBuffer(mark);

    return result;
  }

  /**
   * Read bytes until we find the header boundary.
   *
   * @param mark The input buffer position where reading started.
   * @return Whether the whole header has been read.
   * @throws IOException
   */
  private boolean readHeader(int mark) throws IOException
  {
    boolean done = false;
    if (_currentHeader == null)
    {
      _currentHeader = new StringBuilder();
    }
    while (_inputBuffer.hasRemaining())
    {
      // Stops after the blank line (CRLFCRLF), so the header bytes kept include that terminator.
      if (getNextInputByte() == LF && lastBytesMatch(HEADER_END))
      {
        // Finished - the header end bytes are included.
        done = true;
        break;
      }
    }
    String s = new String(_inputBufferArray, mark, _inputBuffer.position() - mark, "UTF-8");
    if (StringUtil.notEmpty(s))
    {
      _currentHeader.append(s);
    }
    readFromInputToOutputBuffer(mark);

    return done;
  }

  /**
   * Adds the bytes read since the mark to the output buffer.
   * @param mark The input buffer position where reading started.
   * @throws IOException
   */
  private void readFromInputToOutputBuffer(int mark) throws IOException
  {
    // Write bytes to the output buffer, and read again.
    int pos = _inputBuffer.position();
    // Rewinds to the mark so the bytes just scanned can be copied to the output verbatim.
    _inputBuffer.reset();
    int bytesRemaining = pos - mark;
    int bytesToRead;
    do
    {
      bytesToRead = Math.min(bytesRemaining, _tempBuffer.length);
      if (bytesToRead > 0)
      {
        _inputBuffer.get(_tempBuffer, 0, bytesToRead);
        _outputBuffer.put(_tempBuffer, 0, bytesToRead);
        bytesRemaining -= bytesToRead;
      }
    } while (bytesRemaining > 0);

    // Compact and read again.
    _inputBuffer.compact();
    fillInputBuffer();
  }

  /**
   * Process the header.  This doesn't necessarily produce any output.
   *
   * @return The next state.
   * @throws IOException
   */
  private State processHeader() throws IOException
  {
    State result = State.ReadingField;

    // Header has finished - process it.
    String header = StringUtils.split(_currentHeader.toString(), "\r\n")[0];
    if (LOG.isDebugEnabled()) LOG.logDebug("Finished reading header: " + header);

    String[] fields;
    String[] headerParts = split(header, ';');
    {
      // Check that it's a 'form-data' content-disposition header (with the field name)
      fields = split(headerParts[0], ':');
      if (!fields[0].equalsIgnoreCase(CONTENT_DISPOSITION_HEADER) ||
          !fields[1].equalsIgnoreCase(CONTENT_DISPOSITION_VALUE) ||
           headerParts.length <= 1)
      {
        throw new IOException("Malformed multi-part request - expected well-formed content-disposition header");
      }
    }
    fields = StringUtils.split(headerParts[1], '=');
    if (fields[0].equalsIgnoreCase(CONTENT_DISPOSITION_FIELD_NAME))
    {
      // Drops the surrounding quotes: `"title"` becomes `title`.
      _currentFieldName = fields[1].substring(1, fields[1].length() - 1);
      // Cleared so readField starts a new accumulator for this field.
      _currentFieldValue = null;
      if (LOG.isDebugEnabled()) LOG.logDebug("Field Name = " + _currentFieldName);
    }
    else
    {
      throw new IOException("Malformed multi-part request - expected field name");
    }

    // See if there's a filename.
    if (headerParts.length > 2)
    {
      fields = StringUtils.split(headerParts[2], '=');
      if (!fields[0].equalsIgnoreCase(CONTENT_DISPOSITION_FIELD_FILENAME))
      {
        throw new IOException("Malformed multi-part request - expected field filename");
      }

      // File contents are passed through unfiltered up to the next boundary.
      result = State.ReadingBoundary;
    }
    _currentHeader = null;
    return result;
  }

  /**
   * Split a header field/value by the given character, and
   * then strip out any leading whitespace.
   *
   * @param toSplit The text to split.
   * @param separator The separator character.
   * @return The parts.
   */
  private String[] split(String toSplit, char separator)
  {
    // StringUtils.split treats adjacent separators as one and drops empty tokens. The first part
    // keeps its leading whitespace; later parts lose theirs.
    String[] parts = StringUtils.split(toSplit, separator);
    for (int i = 1; i < parts.length; i++)
    {
      String part = parts[i];
      int firstNonSpaceChar = 0;
      while (Character.isWhitespace(part.charAt(firstNonSpaceChar)))
      {
        firstNonSpaceChar++;
      }
      parts[i] = part.substring(firstNonSpaceChar);
    }
    return parts;
  }

  /**
   * Read bytes until we find either the field or stream boundary.
   *
   * @param mark The input buffer position where reading started.
   * @return The next state.
   * @throws IOException
   */
  private State readField(int mark) throws IOException
  {
    State result = _state;

    // Reading field value.
    if (_currentFieldValue == null)
    {
      _currentFieldValue = new ByteArrayOutputStream();
    }
    while (_inputBuffer.hasRemaining())
    {
      byte b = getNextInputByte();
      if (b == DASH && lastBytesMatch(_streamBoundary))
      {
        // Finished.
        if (LOG.isDebugEnabled()) LOG.logDebug("Finished reading last field value.");
        result = State.WritingLastField;
        break;
      }
      else if (b == LF && lastBytesMatch(_fieldBoundary))
      {
        // Finished.
        if (LOG.isDebugEnabled()) LOG.logDebug("Finished reading field value.");
        result = State.WritingField;
        break;
      }
    }
    // The accumulated bytes include the CRLF, boundary and terminator that ended the field.
    // xssFilterCurrentField cuts them off again.
    _currentFieldValue.write(_inputBufferArray, mark, _inputBuffer.position() - mark);

    // Compact and read again.
    _inputBuffer.compact();
    fillInputBuffer();

    return result;
  }

  private void checkMaxParameterCount() throws IOException
  {
    if (_maxFieldCount > 0 && ++_fieldCount > _maxFieldCount)
    {
      throw new IOException(String.format("Too many fields in POST (%d)", _fieldCount));
    }
  }

  /**
   * XSS filter the current field, and set up an input channel to read the filtered field value.
   *
   * @throws IOException
   */
  private void xssFilterCurrentField() throws IOException
  {
    String fieldValueWithBoundary = new String(_currentFieldValue.toByteArray(), "UTF-8");
    int boundaryPosition = fieldValueWithBoundary.indexOf(_boundaryStr);
    // Cuts at the CRLF before the boundary. For "hello\r\n--abc\r\n" the raw value is "hello" and
    // the kept tail is "\r\n--abc\r\n".
    String rawFieldValue = fieldValueWithBoundary.substring(0, boundaryPosition - BOUNDARY_END.length);
    String boundary = fieldValueWithBoundary.substring(boundaryPosition - BOUNDARY_END.length);
    if (LOG.isDebugEnabled()) LOG.logDebug("Raw field Value = " + rawFieldValue);

    // Store raw (unfiltered) value.
    List<String> paramValues = _unfilteredParameters.get(_currentFieldName);
    if (paramValues == null)
    {
      paramValues = new ArrayList<String>();
      _unfilteredParameters.put(_currentFieldName, paramValues);
    }
    // This map is the request attribute the wrapper exposes, so raw values are visible to
    // getUnfilteredParameter.
    paramValues.add(rawFieldValue);

    // Filter the field
    String filteredValue = filter(_currentFieldName, rawFieldValue);
    if (LOG.isDebugEnabled()) LOG.logDebug("Filtered field Value = " + filteredValue);

    // Store XSS filtered value.
    paramValues = _filteredParameters.get(_currentFieldName);
    if (paramValues == null)
    {
      paramValues = new ArrayList<String>();
      _filteredParameters.put(_currentFieldName, paramValues);
    }
    paramValues.add(filteredValue);

    StringBuilder result = new StringBuilder();
    // The original delimiter tail is re-emitted after the filtered value, so the downstream parser
    // sees the same part structure.
    result.append(filteredValue).append(boundary);
    byte[] currentFieldBytes = result.toString().getBytes("UTF-8");
    // The count is taken from the filtered bytes, since filtering can change the length.
    _currentFieldOutputByteCount = currentFieldBytes.length;
    _currentFieldValueChannel = Channels.newChannel(new ByteArrayInputStream(currentFieldBytes));
  }

  /**
   * Writes the current field to the output.
   * @return The new state
   * @throws IOException
   */
  private State writeCurrentField() throws IOException
  {
    State result = _state;
    // Writes only as much as the output buffer can hold. Longer values take several passes in the
    // Writing states.
    _currentFieldOutputByteCount -= _currentFieldValueChannel.read(_outputBuffer);
    if (_currentFieldOutputByteCount == 0)
    {
      // Then switch back to state to read field name.
      _currentFieldValueChannel.close();
      _currentFieldValueChannel = null;
      _currentFieldValue = null;
      // The field boundary's CRLF has already gone out, so the next part's header follows. After
      // the last field the stream is done.
      result = (_state == State.WritingField) ? State.ReadingHeader : State.Finished;
      if (LOG.isDebugEnabled()) LOG.logDebug("Finished writing " + (_state == State.WritingField ? "field" : "field and stream is complete."));
    }
    return result;
  }

  /**
   * Fills the input buffer as much as possible.
   *
   * @return The no. of bytes read
   * @throws IOException
   */
  private int fillInputBuffer() throws IOException
  {
    int bytesRead = 0;
    int read = 0;
    // Reads until the buffer is full or the channel reports end of stream (-1). A return of 0
    // means no new bytes were added.
    while (read >= 0 && _inputBuffer.hasRemaining())
    {
      read = _inputChannel.read(_inputBuffer);
      if (read >= 0)
      {
        bytesRead += read;
      }
    }
    _inputBuffer.flip();
    return bytesRead;
  }

  /**
   * @return The next byte.
   */
  private byte getNextInputByte()
  {
    // Wraps within the ring. With length 7, index 6 is followed by 0.
    _lookbehindIndex = ++_lookbehindIndex % _lookbehindLength;
    return _lookbehind[_lookbehindIndex] = _inputBuffer.get();
  }

  /**
   * Checks whether the last bytes read match the given byte array.
   *
   * @param toMatch The bytes to compare with.
   * @return Whether the last bytes read match.
   */
  private boolean lastBytesMatch(byte[] toMatch)
  {
    boolean result = true;
    // Start of the window of the last toMatch.length bytes, wrapped. With ring length 7, last
    // index 1 and a 4-byte pattern: 1+1-4 = -2, +7 = 5, so positions 5, 6, 0 and 1 are compared.
    int index = _lookbehindIndex + 1 - toMatch.length;
    if (index < 0)
    {
      index += _lookbehindLength;
    }
    for (byte b : toMatch)
    {
      if (_lookbehind[index] != b)
      {
        result = false;
        break;
      }
      index = ++index % _lookbehindLength;
    }
    return result;
  }
}
