package blackboard.db.datatemplate;

import static org.junit.Assert.assertEquals;

import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.schema.DbSchema;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Rows of a data template are inserted, updated or left as they are.
 */
public class DataTemplateUpdaterTest
{
  private static void write( File file, String text ) throws Exception
  {
    Files.write( file.toPath(), text.getBytes( "UTF-8" ) );
  }

  /**
   * An existing row whose update column refers to a row found only in a defaults table is left unchanged, as the
   * insert path leaves such a row, instead of stopping the update.
   */
  @Test
  public void existingRowReferringToDefaultsOnlyRowIsUnchanged() throws Exception
  {
    File schemaDir = Files.createTempDirectory( "datatemplate" ).toFile();
    File dir = new File( schemaDir, DataTemplateUpdater.DATA_TEMPLATES_DIR );
    dir.mkdir();
    write( new File( dir, "main_templates.lst" ), "def_ref:name\n$def_ref$ref:name\nitem:name:ref_mpk\n" );
    write( new File( dir, "def_ref.txt" ), "def_ref_mpk\tname\na\tA\n" );
    write( new File( dir, "item.txt" ), "item_mpk\tname\tref_mpk\ni\tI\ta\n" );

    // def_ref and item each hold their row; ref lacks it
    final List<String> updates = new ArrayList<String>();
    DbSchema schema = (DbSchema) Proxy.newProxyInstance( DbSchema.class.getClassLoader(), new Class<?>[] { DbSchema.class },
      ( proxy, method, args ) -> {
        switch ( method.getName() )
        {
          case "getSchemaName":
            return "test";
          case "executeMultipleValueQuery":
            Map<String, String> row = new HashMap<String, String>();
            row.put( "pk1", ( (String) args[ 0 ] ).contains( " from item " ) ? "9" : "7" );
            row.put( "ref_pk1", "1" );
            return ( (String) args[ 0 ] ).contains( " from ref " ) ? null : row;
          case "executeUpdate":
            updates.add( (String) args[ 0 ] );
            return null;
          default:
            throw new UnsupportedOperationException( method.getName() );
        }
      } );

    DataTemplateUpdater updater = new DataTemplateUpdater( Collections.singletonList( schemaDir ), schema,
                                                           new Properties(), new DbSchemaLogger() );
    for ( DataTemplate template : updater.readDataTemplates( schemaDir ) )
    {
      updater.updateFromDataTemplate( template, schemaDir );
    }
    assertEquals( Collections.emptyList(), updates );
  }
}
