package blackboard.persist.impl.external;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the reader of a {@code .sql} file, read again when the file has changed.
 */
public final class ExternalSqlReaderFactory
{
  /**
   * Keyed by File equality, so two different paths to the same file get separate readers.
   */
  private static final Map<File, ExternalSqlReader> READERS = new ConcurrentHashMap<File, ExternalSqlReader>();

  private ExternalSqlReaderFactory()
  {
  }

  public static ExternalSqlReader getInstance( File file ) throws IOException
  {
    ExternalSqlReader reader = READERS.get( file );
    // Any change of time rereads, older as well as newer, and a deleted file reads as time 0.
    if ( reader == null || reader.getLastModified() != file.lastModified() )
    {
      // Two threads may both read the file at once; the last put wins and both get a complete
      // reader.
      reader = new ExternalSqlReader( file );
      READERS.put( file, reader );
    }
    return reader;
  }
}
