/*
 * Reads four comma-separated property lists once, in the constructor, into lower-cased sets. Later
 * questions about upload blocking and filtering are answered by looking up a trimmed, lower-cased
 * value in the matching set. Stored entries and queried values go through the same trim and
 * English lower-casing, so " EXE " matches an entry "exe". The sets are private and final, and
 * nothing changes them after construction.
 */
package blackboard.platform.security.impl;

import blackboard.platform.security.FileFilterConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * File filter rules read from a properties file with comma-separated lists:
 * upload.blocked.file.types, upload.blocked.mime.types, filter.file.types, filter.mime.types.
 */
public class FileFilterConfigurationImpl implements FileFilterConfiguration
{
  private final Set<String> _blockedFileTypes;
  private final Set<String> _blockedMimeTypes;
  private final Set<String> _filteredFileTypes;
  private final Set<String> _filteredMimeTypes;

  public FileFilterConfigurationImpl(Properties properties)
  {
    _blockedFileTypes = toSet(properties.getProperty("upload.blocked.file.types"));
    _blockedMimeTypes = toSet(properties.getProperty("upload.blocked.mime.types"));
    _filteredFileTypes = toSet(properties.getProperty("filter.file.types"));
    _filteredMimeTypes = toSet(properties.getProperty("filter.mime.types"));
  }

  @Override
  public boolean isUploadPermittedFileType(String fileType)
  {
    // A null type is never in the set, so it counts as permitted; a missing property leaves the
    // set empty and permits every type.
    return !contains(_blockedFileTypes, fileType);
  }

  @Override
  public boolean isUploadPermittedMimeType(String mimeType)
  {
    return !contains(_blockedMimeTypes, mimeType);
  }

  @Override
  public boolean isFilteredFileType(String fileType)
  {
    // Null or unlisted types are not filtered.
    return contains(_filteredFileTypes, fileType);
  }

  @Override
  public boolean isFilteredMimeType(String mimeType)
  {
    return contains(_filteredMimeTypes, mimeType);
  }

  private static boolean contains(Set<String> set, String value)
  {
    // Locale.ENGLISH keeps the lower-casing the same whatever the default locale is, for example
    // under Turkish rules for the letter I.
    return value != null && set.contains(value.trim().toLowerCase(Locale.ENGLISH));
  }

  private static Set<String> toSet(String list)
  {
    Set<String> set = new HashSet<String>();
    if (list != null)
    {
      for (String s : Arrays.asList(list.split(",")))
      {
        // Blank entries are skipped, so "exe,,dll, " yields {exe, dll}.
        if (!s.trim().isEmpty())
        {
          set.add(s.trim().toLowerCase(Locale.ENGLISH));
        }
      }
    }
    return set;
  }
}
