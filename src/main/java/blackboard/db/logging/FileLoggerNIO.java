package blackboard.db.logging;

import blackboard.util.PlatformUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * File logger that uses the NIO in order to write to the file.
 */
public class FileLoggerNIO extends TextBasedLogger
{
    private FileOutputStream _fos;
    private FileChannel _logFileChannel;

    private final ByteBuffer _buf;
    private static final int BUFFER_SIZE_BYTES = 2048;

    /**
     * Creates a FileLoggerNIO logger that will write out the given log file
     *
     * @param logFile the logfile to write out
     * @throws java.io.FileNotFoundException when the directory containing logFile is not an existing directory
     * @throws java.io.IOException           when the logFile cannot be created for any other reason
     */
    public FileLoggerNIO(File logFile) throws FileNotFoundException, IOException
    {
        // Opens in append mode, so an existing log is added to and never truncated.
        _fos = new FileOutputStream(logFile, true);
        _logFileChannel = _fos.getChannel();

        _buf = ByteBuffer.allocate(BUFFER_SIZE_BYTES);
    }

    /**
     * Closes the file streams on the underlying file objects.
     *
     * @throws IOException when there is a problem closing the FileOutputStream.
     */
    @Override
    public void close() throws IOException
    {
        if (null != _fos)
        {
            _fos.close();
            _fos = null;
        }

        if (null != _logFileChannel)
        {
            _logFileChannel.close();
            _logFileChannel = null;
        }
    }

    /**
     * Writes the given text out to the target file.
     */
    @Override
    protected void write(String text)
    {
        try
        {
            // The buffer is reused on every call, so it is reset first to start at position 0 with
            // full capacity.
            _buf.clear();

            //write the text string to the buffer
            byte[] bytes = text.getBytes("UTF-8");

            int bytesLeftInBuffer = _buf.remaining();
            // Messages up to 2048 UTF-8 bytes go out in one write; longer ones are split into
            // chunks.
            if (bytes.length <= bytesLeftInBuffer)
            {
                _buf.put(bytes, 0, bytes.length);

                //write to disk
                _buf.rewind();
                // Only the filled bytes are written; without the limit the stale rest of the
                // buffer would be written too.
                _buf.limit(bytes.length);
                _logFileChannel.write(_buf);
            }
            else
            {
                // Example: 5000 bytes go out as chunks of 2048, 2048 and 904, with the last chunk
                // trimmed by the check below.
                for (int offset = 0; offset < bytes.length; offset += bytesLeftInBuffer)
                {
                    if (bytesLeftInBuffer > (bytes.length - offset))
                        bytesLeftInBuffer = (bytes.length - offset);

                    _buf.put(bytes, offset, bytesLeftInBuffer);
                    _buf.rewind();
                    _buf.limit(bytesLeftInBuffer);
                    _logFileChannel.write(_buf);
                    _buf.clear();
                    bytesLeftInBuffer = _buf.remaining();
                }
            }
        }
        catch (Exception e)
        {
            // we can't write to the file for some reason; report it and carry on.
            e.printStackTrace();
        }
    }

    @Override
    protected void writeln(String text)
    {
        // Avoids a doubled line ending when the text already ends with one.
        if (!text.endsWith(PlatformUtil.EOL()))
        {
            text += PlatformUtil.EOL();
        }

        write(text);
    }

    @Override
    protected void flush()
    {
        // do nothing
    }

    @Override
    public void log(Throwable t)
    {
        log();
        // Writes to the stream directly, not through the channel; the stream is not flushed or
        // closed here.
        t.printStackTrace(new PrintStream(_fos));
    }

    @Override
    public OutputStream stream() {
        return _fos;
    }
}
