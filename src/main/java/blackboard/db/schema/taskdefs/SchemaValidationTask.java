/*
 * Ant task that checks every schema XML file returned by the inherited getFiles. Hard errors fail
 * the build, and softer problems are counted as warnings. execute parses each file with one shared
 * SchemaXmlParser. validateSchema then checks the tables (column rules, and nullable columns in
 * multi-column unique indexes) and checks that the SQL-backed element lists and the files in the
 * matching directories agree in both directions. Comment warnings are read from the shared
 * SchemaCommentParser instance and cleared after each file; warnings are logged and, when a writer
 * exists, written as CSV rows under a header.
 */
package blackboard.db.schema.taskdefs;

import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;
import blackboard.db.file.PhysicalFileEntry;
import blackboard.db.logging.DbSchemaStringLogger;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.DbSchemaUpdaterFactory;
import blackboard.db.schema.IncludeColumnReference;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.SchemaCommentParser;
import blackboard.db.schema.SchemaCommentParser.CommentWarning;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SchemaElementDefinition;
import blackboard.db.schema.SchemaElementDefinition.ElementType;
import blackboard.db.schema.SchemaXmlParser;
import blackboard.db.schema.TableDefinition;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.xml.sax.SAXException;

public class SchemaValidationTask extends AbstractFilesetTask
{
  /**
   * Passed to SchemaCommentParser.getWarnings for each file; what it changes is decided inside
   * that parser.
   */
  private boolean _flagMissing = false;
  /**
   * When true, any warning at all, from an index or a comment, makes execute throw, but only after
   * every file has been checked.
   */
  private boolean _failOnWarnings = false;
  /**
   * When true, each comment warning is logged on its own line, not just the per-file count.
   */
  private boolean _verbose = false;
  /**
   * CSV report path from the output attribute; when null, the final log message names no report
   * file.
   */
  private File _output = null;
  
  @Override
  public void execute() throws BuildException
  {
    List<File> schemaFiles = getFiles();
    // One logger serves the parser for all files and is closed in the finally block.
    DbSchemaStringLogger logger = new DbSchemaStringLogger(true);
        
    int totalWarnings = 0;
    // The writer may be null; printHeader, printLine and logWarningsFor each check for that before
    // writing.
    PrintWriter writer = getFileWriter(_output);
    
    try
    {
      printHeader(writer);
      
      SchemaXmlParser parser = new SchemaXmlParser(logger);
      
      for(File schemaFile : schemaFiles)
      {
        // Only index warnings come back as a count; structural problems in the schema throw
        // BuildException instead.
        totalWarnings += validateSchema(parser, schemaFile, writer);
        
        // The parser is a shared singleton, so this file's warnings are read here and cleared
        // below; without the clear, each later file would report the earlier files' warnings
        // again.
        List<CommentWarning> warnings = SchemaCommentParser.getInstance().getWarnings(_flagMissing);
        if(!warnings.isEmpty())
        {
          totalWarnings += warnings.size();
          logWarningsFor(schemaFile, warnings, writer);
        }
        
        SchemaCommentParser.getInstance().clearWarnings();
      }           
      
      if(totalWarnings > 0)
      {
        // %5d pads the count to five characters, e.g. 42 becomes "   42".
        String numWarnings = String.format("%5d", totalWarnings);
        log("Found " + numWarnings + " total warnings.");
        if(null != _output)
        {
          log("Detailed output can be found in " + _output);
        }
        
        // Checked after the loop, so the full report is written before the build stops.
        if(_failOnWarnings)
        {
          throw new BuildException("Database schemas are not fully documented!");
        }
      }
    }
    catch (Exception e)
    {
      // BuildException is rethrown unchanged so validation messages, including the one above, are
      // not rewrapped as a parse error.
      if(e instanceof BuildException)
      {
        throw (BuildException) e;
      }
      
      // Other failures (parser configuration, SAX, I/O) are logged at error level and wrapped in a
      // BuildException.
      log(e,Project.MSG_ERR);
      e.printStackTrace();
      throw new BuildException("Error parsing schema dirs", e);
    }
    finally
    {
      if(null != writer)
      {
        writer.close();
      }
      
      // Closing the logger can throw IOException; it is printed and not rethrown, so it cannot
      // replace an exception already leaving the try block.
      try
      {
        logger.close();
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Parses one file, runs the table checks, which return a warning count, and then runs the
   * element-list checks, which can only throw. A table error therefore stops the run before any
   * element file is looked at.
   */
  private int validateSchema(SchemaXmlParser parser, File schemaFile, PrintWriter writer) throws ParserConfigurationException, SAXException, IOException
  {
    int totalWarnings = 0;
    SchemaDefinition schema = parser.parse(new PhysicalFileEntry(schemaFile));      
    for(TableDefinition table : schema.getTableDefinitions())
    {
      totalWarnings += validateTable(schemaFile, table, writer);
    }
    
    // The JVM app lists are passed like the rest, but validateSchemaElement skips them.
    validateSchemaElement(schemaFile, ElementType.PreUpdateSQL, schema.getPreUpdateSQL());
    validateSchemaElement(schemaFile, ElementType.PreUpdateJVMApp, schema.getPreUpdateJVMApps());
    validateSchemaElement(schemaFile, ElementType.PostSchemaUpdateSQL, schema.getPostSchemaUpdateSQL());
    validateSchemaElement(schemaFile, ElementType.PostUpdateSQL, schema.getPostUpdateSQL());
    validateSchemaElement(schemaFile, ElementType.PostUpdateJVMApp, schema.getPostUpdateJVMApps());
    validateSchemaElement(schemaFile, ElementType.StoredProcedure, schema.getStoredProcedures());
    validateSchemaElement(schemaFile, ElementType.Function, schema.getFunctions());
    validateSchemaElement(schemaFile, ElementType.Trigger, schema.getTriggers());
    validateSchemaElement(schemaFile, ElementType.Type, schema.getTypes());
    validateSchemaElement(schemaFile, ElementType.Package, schema.getPackages());
    validateSchemaElement(schemaFile, ElementType.View, schema.getViews());
    
    return totalWarnings;
  }
  
  /**
   * Checks columns first; any breach there throws. Then each unique index whose key and include
   * columns number more than one gets at most one warning if any of them is nullable. Example: a
   * unique index on a with include column b, where b is nullable, gives refs [b] and one warning;
   * a unique index on a single column is never checked.
   */
  private int validateTable(File schemaFile, TableDefinition table, PrintWriter writer)
  {
    int totalWarnings = 0;
    
    for(ColumnDefinition column : table.getColumnDefinitions())
    {
      validateColumn(schemaFile, table, column);
    }
    
    for(IndexDefinition index : table.getIndexDefinitions())
    {
      List<ColumnReference> colRefs = index.getColumnReferences();
      List<IncludeColumnReference> incRefs = index.getIncludeColumnReferences();
      
      if((colRefs.size() + incRefs.size()) > 1 && index.isUnique())
      {
        List<String> refs = new ArrayList<String>();
        
        for(ColumnReference ref : colRefs)
        {
          // References to columns not defined on the table are skipped, not reported.
          ColumnDefinition colDef = table.getColumnDefinition(ref.getName());
          if(colDef != null && colDef.isNullable())
          {
            refs.add(ref.getName());
          }
        }
        for(IncludeColumnReference ref : incRefs)
        {
          ColumnDefinition colDef = table.getColumnDefinition(ref.getName());
          if(colDef != null && colDef.isNullable())
          {
            refs.add(ref.getName());
          }
        }
        if(refs.size() > 0)
        {
          // This row carries the absolute path, while comment-warning rows use the path relative
          // to the root directory.
          printLine(writer, schemaFile.getAbsolutePath(), "multi-column unique index with columns that can be null", index.getIndexName(), "Go look it up", "nullable columns" + StringUtil.join(refs, ","));
          log(schemaFile.getAbsolutePath() + " : " + index.getIndexName() + " is a multi-column unique index with columns that can be null: " + StringUtil.join(refs, ","), Project.MSG_WARN);
          totalWarnings++;
        }
      }
    }
      
    return totalWarnings;
  }
  
  private void validateSchemaElement(File schemaFile, ElementType type, List<SchemaElementDefinition> elements)
  {
    // JVM app elements are not backed by SQL files, so they are skipped.
    if(!(type.equals(ElementType.PreUpdateJVMApp) || type.equals(ElementType.PostUpdateJVMApp)))
    {
      validateSqlSchemaElement(schemaFile, type, elements);
    }
  }

  /**
   * Checks one element type in both directions. Each listed element must have a file (first loop).
   * Each file in the plain type directory, and in every database-specific directory (dir name plus
   * that database's file suffix), must be listed. A null list counts as empty, so any file found
   * then fails the build.
   */
  private void validateSqlSchemaElement(File schemaFile, ElementType type,
                                        List<SchemaElementDefinition> elements)
  {
    List<SchemaElementDefinition> schemaElements = elements == null ? Collections.<SchemaElementDefinition>emptyList() : elements;
    for (SchemaElementDefinition element : schemaElements)
    {
      validateSchemaElement(type, schemaFile, element);
    }

    File dir = new File(schemaFile.getParentFile(), type.getDirName());
    validateSqlSchemaElement(schemaFile, type, schemaElements, dir);

    // See if there is a DB-specific directory
    for (DbType dbType : DbTypeFactory.values())
    {
      dir = new File(schemaFile.getParentFile(), type.getDirName() + DbSchemaUpdaterFactory.getFileSuffix(dbType));
      validateSqlSchemaElement(schemaFile, type, schemaElements, dir);
    }
  }

  /**
   * A missing directory is allowed. Every other file must match a listed element. If the directory
   * name or the file name ends with a database suffix, that element must also be available for
   * that database; either breach throws BuildException.
   */
  private void validateSqlSchemaElement(File schemaFile, ElementType type,
                                        List<SchemaElementDefinition> elements, File dir)
  {
    if (dir.exists())
    {
      for (File file : dir.listFiles())
      {
        String name = file.getName();
        // Ignoring the creation-order.txt file
        if("creation-order.txt".equals(name))
        {
          continue;
        }

        SchemaElementDefinition element = containsElement(elements, name);

        if (null == element)
        {
          throw new BuildException(String.format("%s file not listed in %s: %s", type, schemaFile, name));
        }

        // Check to make sure the element availability includes this db file
        for (DbType dbType : DbTypeFactory.values())
        {
          String suffix = DbSchemaUpdaterFactory.getFileSuffix(dbType);
          // This also applies when containsElement matched by exact name, which itself checks no
          // availability.
          if ((dir.getName().endsWith(suffix) || name.endsWith(suffix)) &&
              !element.isAvailable(dbType))
          {
            String typeName = dbType.getTypeName();
            throw new BuildException(String.format("%s file for %s not listed in %s: %s", type, typeName, schemaFile, file));
          }
        }
      }
    }
  }

  /**
   * Returns the first element matching the file name, trying each database suffix before the exact
   * name for that element; null when none matches.
   */
  private SchemaElementDefinition containsElement(List<SchemaElementDefinition> elements, String name)
  {
    for (SchemaElementDefinition element : elements)
    {
      for (DbType dbType : DbTypeFactory.values())
      {
        if (matchesElement(name, element, dbType, DbSchemaUpdaterFactory.getFileSuffix(dbType)))
        {
          return element;
        }
      }
      
      if (element.getName().equals(name))
      {
        return element;
      }
    }
    
    return null;
  }

  /**
   * True only when the element is available for this database and the name is the element name
   * followed by the suffix, e.g. element proc with suffix s matches proc followed by s, but not
   * proc alone.
   */
  private boolean matchesElement(String name, SchemaElementDefinition element, DbType type, String dbSuffix)
  {
    // Name matches
    if (element.isAvailable(type) && name.endsWith(dbSuffix))
    {
      String subName = name.substring(0, name.length() - dbSuffix.length());
      if (element.getName().equals(subName))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Forward check for one listed element: an unsuffixed file in the type directory is enough.
   * Otherwise every database the element is available for needs its own suffixed file. If it is
   * available for none, the build fails with the unsuffixed path.
   */
  private void validateSchemaElement(ElementType type, File schemaFile,
                                     SchemaElementDefinition element)
  {
    File dir = new File(schemaFile.getParentFile(), type.getDirName());
    File file = new File(dir, element.getName());
    if (!file.exists())
    {
      boolean available = false;

      // Look for a file with the right suffix for each database type
      for (DbType dbType : DbTypeFactory.values())
      {
        if (element.isAvailable(dbType))
        {
          available = true;
          checkElementAvailable(dir, element, DbSchemaUpdaterFactory.getFileSuffix(dbType));
        }
      }

      if (!available)
      {
        throw new BuildException("Schema element " + file + " does not exist!");
      }
    }
  }

  /**
   * Accepts either the name plus suffix inside dir, or the plain name inside the sibling directory
   * whose path is dir plus the suffix; that is the same layout scanned by the database-specific
   * loop above. The error names the second path tried.
   */
  private void checkElementAvailable(File dir, SchemaElementDefinition element, String dbSuffix)
  {
    File file = new File(dir, element.getName() + dbSuffix);
    if (!file.exists())
    {
      // For files without a suffix, we can also have dir-<db>/file style files.
      file = new File(dir + dbSuffix, element.getName());
    }

    if (!file.exists())
    {
      throw new BuildException("Schema element " + file + " does not exist!");
    }
  }



  /**
   * Lowercases the name first, so both rules ignore case and the messages show the lowercased
   * name. A name ending in _pk, _pk1 or _pk2 must be typed id or bigid, e.g. COURSE_PK1 typed int
   * throws. A name longer than 30 characters throws as well.
   */
  private void validateColumn(File schemaFile, TableDefinition table, ColumnDefinition column)
  {
    String name = column.getColumnName().toLowerCase();
    if ((name.endsWith("_pk") || name.endsWith("_pk1") || name.endsWith("_pk2")) &&
        !(StringUtil.isEqual("id", column.getDataType()) || StringUtil.isEqual("bigid", column.getDataType())))
    {
      throw new BuildException(String.format("Column %s.%s should have data-type \"id or bigid\" in %s",
                                             table.getTableName(), name, schemaFile));
    }
    
    if (name.length() > 30)
    {
      throw new BuildException(String.format("Column %s.%s with length %d exceeds the maximum column length of %d",
                                             table.getTableName(), name, name.length(), 30));
    }
  }
  
  /**
   * Logs each warning only when verbose, then always logs the per-file count padded like the
   * total. One CSV row per warning is written only when a writer exists, with the path relative to
   * the root directory.
   */
  private void logWarningsFor(File schemaFile, List<CommentWarning> warnings, PrintWriter writer)
  {
    if(_verbose)
    {
      for(CommentWarning warning : warnings)
      {
        log(warning.getElement() + " " + warning.getType().getMessage());
      }
    }
    
    log("Found " + String.format("%5d",warnings.size()) + " warnings for " + schemaFile);
    
    if(null != writer)
    {
      for(CommentWarning warning : warnings)
      {
        printLine(writer,
                  getRelativeFilename(schemaFile),
                  warning.getType().toString(),
                  warning.getElement(),
                  warning.getFullElement(),
                  warning.getType().getMessage());
      }
    }
  }
  
  /**
   * Strips the inherited root directory and the separator after it, so the file must lie under
   * that root, e.g. root /a and file /a/b/s.xml give b/s.xml.
   */
  private String getRelativeFilename(File file)
  {
    return file.toString().substring(_rootDir.toString().length() + 1);
  }
  
  /**
   * Quotes a CSV field and doubles any inner quote, so a"b becomes "a""b"; str must be non-null.
   */
  private String getCsvSafe(String str)
  {
    return "\"" + str.replace("\"", "\"\"") + "\"";
  }
  
  /**
   * Writes one five-field row in the header's column order; does nothing when writer is null.
   */
  private void printLine(PrintWriter writer, String file, String warningType, String schemaElement, String fullDecl, String warningMsg)
  {
    if(null != writer)
    {
      StringBuilder sb = new StringBuilder(getCsvSafe(file));
      sb.append(",");
      sb.append(getCsvSafe(warningType));
      sb.append(",");
      sb.append(getCsvSafe(schemaElement));
      sb.append(",");
      sb.append(getCsvSafe(fullDecl));
      sb.append(",");
      sb.append(getCsvSafe(warningMsg));
      writer.println(sb.toString());
    }
  }
  
  /**
   * These column names follow the same field order that printLine writes.
   */
  private void printHeader(PrintWriter writer)
  {
    if(null != writer)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("Schema File");
      sb.append(",");
      sb.append("Warning Type");
      sb.append(",");
      sb.append("Schema Element");
      sb.append(",");
      sb.append("Full Declaration");
      sb.append(",");
      sb.append("Warning Message");
      writer.println(sb.toString());
    }
  }
  
  /**
   * Ant calls these setters for the task's attributes; each one only stores a value that execute
   * reads later.
   */
  public void setFailOnWarnings(boolean failOnWarnings)
  {
    _failOnWarnings = failOnWarnings;
  }
  
  public void setFlagMissing(boolean flagMissing)
  {
    _flagMissing = flagMissing;
  }
  
  /**
   * Only wraps the path; whether it can be written is not checked here.
   */
  public void setOutput(String output)
  {
    _output = new File(output);
  }
  
  public void setVerbose(boolean verbose)
  {
    _verbose = verbose;
  }
}
