package blackboard.platform.filesystem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import javax.servlet.ServletInputStream;

/**
 * Wrapper class for ServletInputStream to read data as bytes, or lines. It wraps on top of the
 * java.nio ByteBuffer class. Reads at a maximum 65K data at a time. Handles switching between
 * reading by lines and reading by bytes.
 *
 * It also provides its own InputStream type utilities which are used to wrap the streaming of data
 * from the servlet input stream through MIME decoding and directly to extracted upload files.
 *
 * A data upload is a series of key/value pairs, where the value can be a file or a short string
 * (user name, password, OS path to file, etc.). When handling uploads, the need arises for finding
 * the upload data meant for a given key/value pair and getting at it. The point of handling it is
 * to write the value to the file system. When handling the upload of a file value during an upload
 * request, in order to avoid the obvious extremely large memory resource requirements as well as
 * the limiting of file upload size, the best approach is to wrap the servlet input stream data with
 * an input stream decoder designed to be pushed through applied to files. This keeps the important
 * data in memory only temporarily and writes it immediately to the file system. In order to extract
 * out key/value pairs when disassembling an upload request, it is necessary to step through the
 * data and look for an appropriate key, then grab the value it is associated with. For normal
 * values it amounts to simply displaying the data as a string. For files, it is necessary to write
 * the data to the file system. This class serves as a wrapper to handle that templatized file
 * decode/writing service that can be used in many contexts.
 *
 */
public class MultipartStreamReader
{
  /**
   * Outcome of one readPartialLine call: no buffered data, a line ended by CR, or buffered data
   * with no CR yet.
   */
  private static enum ReadResult
  {
    EndOfData, FullLine, PartialLine
  };

  // new line constants for multipart stream
  public static final String CRLF = "\r\n";

  // the chunk of data
  private final ByteBuffer _byteBuffer;

  // array view of the byte buffer, needed to look for boundaries
  // and in other places where a simpler API (eg just an array
  // based API) will work
  private final byte[] _bufferAsArray;

  // channel to read data into the chunk
  private final ReadableByteChannel _inChannel;

  // the MIME boundary indicating the upload start/stop
  private byte[] _boundaryBytes;

  // length of the MIME boundary indicating the upload start/stop
  private int _boundaryLength;

  /**
   * Count of valid bytes in the buffer after a fill, kept while the limit is narrowed to the
   * writable part; 0 means no pending write.
   */
  private int _realLimit = 0;

  /**
   * Bytes to drop after a file write: the boundary plus the CRLF pairs around it.
   */
  private int _skipLength = 0;

  /**
   * Set when a possible boundary runs past the buffer end, so only the bytes before it are written
   * and the rest waits for more data.
   */
  private boolean _partialBoundary = false;

  /**
   * Constructor
   *
   * @param is
   *          Servlet input stream
   * @param boundary
   *          MIME boundary indicating the separation between elements in the stream
   */
  public MultipartStreamReader(ServletInputStream is, String boundary)
  {
    // create a buffer able to hold the wanted file
    _byteBuffer = ByteBuffer.allocate(0xFFFF);
    _byteBuffer.clear();
    _bufferAsArray = _byteBuffer.array();
    _inChannel = Channels.newChannel(is);

    setBoundary(boundary);
  }

  /**
   * Sets the MIME boundary for the stream. A MIME boundary indicates the separation of elements for
   * the multipart upload.
   *
   * @param boundary
   *          MIME boundary for the multipart upload
   */
  private void setBoundary(String boundary)
  {
    // Holds the boundary's character count, while the search uses the UTF-8 byte array; the two
    // agree only for ASCII boundaries.
    _boundaryLength = boundary.length();
    try
    {
      _boundaryBytes = boundary.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException uee)
    {
      _boundaryBytes = boundary.getBytes();
    }
  }

  /**
   * Reads a complete line from the multipart input stream. The return line is a String with all the
   * line terminations stripped. A complete line does not return until the appropriate line
   * termination is found. If the terminator is not found, this method continuously appends to the
   * result until a terminator is found. If the stream has ended and nothing was read, this method
   * returns null to the caller.
   *
   * WARNING: Use only when the data stream being read is text based, not binary.
   *
   * @return the next complete line from the multipart input stream
   */
  public String readLine() throws IOException
  {
    StringBuilder currentBuffer = new StringBuilder();
    ReadResult result;

    do
    {
      result = readPartialLine(currentBuffer);

    }
    while (result == ReadResult.PartialLine);

    // A blank line read before the end of data returns "", not null, so callers can tell a header
    // terminator from the end of the stream.
    if (currentBuffer.length() == 0 && result == ReadResult.EndOfData)
    {
      return null;
    }

    return currentBuffer.toString();
  }

  /**
   * Reads the next line from the incoming upload stream. If it cannot find a CR (optionally
   * followed by LF), it will return a partial read type, otherwise a full line read type will be
   * provided. If the buffer holds no data, it returns an end of data read type.
   *
   * @param buf
   *          builder the read text is appended to
   * @return the kind of read that was done
   * @throws IOException
   */
  private ReadResult readPartialLine(StringBuilder buf) throws IOException
  {
    int pos = 0;

    // fill the buffer from the stream
    readBytesFromStream();

    int limit = _byteBuffer.position();
    if (0 == limit)
    {
      return ReadResult.EndOfData;
    }
    pos = limit;

    // Look for CR, optionally followed by LF
    int len = 0, i = 0;
    // Only CR ends a line; a lone LF stays inside the line text.
    for (i = 0; i < _byteBuffer.position(); i++)
    {
      if (_byteBuffer.get(i) != '\r')
      {
        continue;
      }
      // have a partial
      pos = i + 1;
      if (pos < _byteBuffer.position())
      {
        if (_byteBuffer.get(pos) == '\n')
        {
          pos++;
        }
      }
      break;
    }
    // i points to CR, pos is one character past LF
    len = i;
    // No CR found in the buffered bytes means the text so far must be joined with the next fill.
    boolean partialLine = (_byteBuffer.position() == i);

    String line = new String(_bufferAsArray, 0, len, "UTF-8");

    if (null != line && false == line.equals(""))
    {
      buf.append(line);
    }

    // now shift the buffer as we read data, so the unread bytes
    // start at 0 in the buffer. Reset the settings once we are
    // done.
    if (pos < limit)
    {
      _byteBuffer.position(pos);
      limit -= pos;
    }

    _byteBuffer.compact();
    _byteBuffer.limit(limit);

    return partialLine ? ReadResult.PartialLine : ReadResult.FullLine;
  }

  /**
   * Reads bytes from the stream and fills the buffer with the results.
   *
   * @return -1 if the buffer is empty, otherwise how many bytes can be written out to the file.
   */
  public int readBytes() throws IOException
  {
    int idx;

    // fill the buffer from the stream
    readBytesFromStream();

    int pos = _byteBuffer.position();
    _realLimit = pos;

    if (0 == pos)
    {
      return -1;
    }

    // if we found a start of a boundary, tell the consumer thread
    // how far we can safely read
    idx = findBoundaryPosition();
    if (-1 != idx)
    {
      pos = idx;
      // skip marker plus CRLF
      _skipLength = _boundaryLength + (2 * CRLF.length());
      // The CRLF just before a boundary belongs to the multipart framing, not to the file, so it
      // is cut from the written data.
      if (idx >= 2 && endsWithCrLf(idx))
      {
        pos = idx - 2;
      }
    }
    else if (_partialBoundary)
    {
      pos = _byteBuffer.position();
    }

    // last \r\n preceding boundary is not part of the file!
    // there's also a -- at the end of a stream!
    if (!endsWithCrLf(pos + _skipLength) && (!endsWithStreamMarker(pos + _skipLength)))
    {
      _skipLength -= 2;
    }

    // Limits the buffer to the file bytes so the following channel write stops before the
    // boundary.
    _byteBuffer.limit(pos);
    _byteBuffer.rewind();

    return pos;
  }

  /**
   * Provdes a check of whether the current data in the buffer (up to endIndex) ends with a CRLF
   *
   * @param endIndex
   *          Index in the buffer you want to end with.
   *
   * @return true if the two bytes before endIndex are CR and LF
   */
  private boolean endsWithCrLf(int endIndex)
  {
    return endsWith(endIndex, CRLF.charAt(0), CRLF.charAt(1));
  }

  private boolean endsWithStreamMarker(int endIndex)
  {
    return endsWith(endIndex, '-', '-');
  }

  private boolean endsWith(int endIndex, char secondLastChar, char lastChar)
  {
    // Index out of range, or fewer than 2 bytes before it, counts as no match.
    if (endIndex > _bufferAsArray.length || endIndex < 2)
    {
      return false;
    }
    else
    {
      return (secondLastChar == _bufferAsArray[endIndex - 2] && lastChar == _bufferAsArray[endIndex - 1]);
    }
  }

  /**
   * Fills the buffer if possible with data from the incoming stream.
   *
   * @return number of bytes read from the stream
   * @throws IOException
   */
  private int readBytesFromStream() throws IOException
  {
    int bytesRead = 0, read = 0;

    // Opens the whole capacity for reading, then narrows the limit to what was filled, leaving
    // position equal to limit.
    _byteBuffer.limit(_byteBuffer.capacity());
    // fill the buffer

    while (read >= 0 && _byteBuffer.hasRemaining())
    {
      read = _inChannel.read(_byteBuffer);
      if (-1 != read)
      {
        bytesRead += read;
      }
    }
    _byteBuffer.limit(_byteBuffer.position());

    return bytesRead;
  }

  /**
   * Writes bytes from the buffer to the specified file channel. It is necessary to modify the state
   * of the wrapped ByteBuffer (bumping the limit) to allow it to be worked with for some
   * operations. This change in state must be undone in order to write data to the buffer. The
   * compact call to the buffer handles that automatically and also readies the buffer to have data
   * written back to it. This method writes the data meant for the associated file to the file
   * system while handling the necessary resetting of the incoming byte buffer.
   *
   * @param ch
   *          Channel used to write out to the file system.
   *
   * @return number of bytes written
   */
  public int writeBytesToFileChannel(FileChannel ch) throws IOException
  {
    int written = ch.write(_byteBuffer);
    // Restores the full data limit after the write so compact keeps the unwritten bytes, then
    // shrinks the count by what was written.
    if (0 != _realLimit)
    {
      _byteBuffer.limit(_realLimit);
      _realLimit -= written;
    }

    // reset it for receiving data
    _byteBuffer.compact();

    if (_partialBoundary)
    {
      // completely unhook the buffer
      _partialBoundary = false;
    }
    else if (0 != _realLimit)
    {
      // set it up with the actual limit
      _byteBuffer.limit(_realLimit);
    }
    return written;
  }

  /**
   * Method to find the position of the boundary that signals the begining of a new section of data.
   *
   * @return index of the boundary in the buffer, or -1 if it was not found
   */
  private int findBoundaryPosition()
  {
    // REVIEWER NOTE: this mechanism is there because we
    // can't search for a boundary on a byte-by-byte level
    // as a file's binary data may contain boundary bytes that
    // would appear before the actual boundary marker. we need to
    // check for the sequence of chars for the boundary, and to
    // do that we need the portion of data being searched as
    // a byte array.
    int j, i;
    int idx = -1;
    // Compares whole byte sequences rather than single bytes, since file data may contain boundary
    // bytes on their own.
    for (i = 0; i < _byteBuffer.limit(); i++)
    {
      for (j = 0; j < _boundaryBytes.length; j++)
      {
        if (i + j >= _byteBuffer.limit())
        {
          // have a boundary possibly on the edge of the buffer.
          // safe to say it's not a good idea to merge the next
          // buffer with this buffer. just write what we have and
          // get more data!
          _byteBuffer.position(i - 1);
          _partialBoundary = true;
          return -1;
        }

        if (_bufferAsArray[i + j] != _boundaryBytes[j])
        {
          break;
        }
      }

      if (j == _boundaryBytes.length)
      {
        break;
      }
    }

    if (i < _byteBuffer.limit())
    {
      idx = i;
    }

    return idx;
  }

  /**
   * Restores the state of the buffer to what it originally was in preparation for grabbing more
   * data. Need to resize the buffer first if any I/O was done by the writeBytesToFileChannel method
   * while saving any data, which will just get picked up again as part of the next set of data to
   * be read from the ServletInputStream.
   */
  public void resetAfterWrite()
  {
    // there's a few extra bytes in the stream here... need to set
    // the position past them
    if (_realLimit > 0)
    {
      _byteBuffer.limit(_realLimit);
      _byteBuffer.position(_skipLength);

      _byteBuffer.compact();

      // Drops the boundary bytes so the next readLine starts at the following part's headers.
      _byteBuffer.limit(_realLimit - _skipLength);
      _realLimit = 0;
      _skipLength = 0;
    }
  }

  /**
   * Checks whether the buffer still holds data that has not been consumed.
   *
   * @return true if the buffer has remaining data
   */
  public boolean hasMoreDataInBuffer()
  {
    return _byteBuffer.hasRemaining();
  }

}
