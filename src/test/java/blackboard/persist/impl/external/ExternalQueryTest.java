/*
 * Stores two registry entries under a fresh key prefix, runs a named select template with the
 * prefix bound as a value, and checks that both come back with their keys intact.
 */
package blackboard.persist.impl.external;

import static org.junit.Assert.assertEquals;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.persist.registry.impl.SystemRegistryEntryDbMap;
import blackboard.platform.TestProgram;

import java.util.List;

import org.junit.Test;

/**
 * A named SQL template rendered with $map, $param and $func, its value bound as a parameter.
 */
public class ExternalQueryTest
{
  @Test
  public void loadSelectBindsParameter() throws Exception
  {
    TestProgram.start();
    String prefix = "persist.sql." + System.nanoTime() + ".";
    SystemRegistryEntryDbPersister persister = SystemRegistryEntryDbPersister.Default.getInstance();
    persister.persist( new SystemRegistryEntry( prefix + "b", "2" ) );
    // The quote and dashes in this key must come back unchanged, which holds when the value is
    // bound as a parameter rather than joined into the SQL text.
    persister.persist( new SystemRegistryEntry( prefix + "a'--", "1" ) );

    ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect( "persist/registry/load.by.key.prefix", SystemRegistryEntryDbMap.MAP );
    query.setValue( "keyPrefix", prefix + "%" );
    query.run();
    List<SystemRegistryEntry> results = query.getResults();

    assertEquals( 2, results.size() );
    // The a key is expected before the b key.
    assertEquals( prefix + "a'--", results.get( 0 ).getKey() );
    persister.deleteByKey( prefix + "a'--" );
    persister.deleteByKey( prefix + "b" );
  }
}
