/*
 * Abstracts a readable file and the lookup of entries below it by relative path.
 */
package blackboard.db.file;

import java.io.IOException;
import java.io.InputStream;

/**
 * FileEntry
 */
public interface FileEntry
{
  InputStream getInputStream() throws IOException;

    FileEntry getFileEntry(String relativePath);

    String getPath();
}
