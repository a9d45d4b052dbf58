/*
 * Supplies the two report sources that need no OS command, environment and registry. It also gives
 * the OS-specific subclasses one helper that runs a command through SystemCommand and adds a
 * framed block with the command line and its output. Subclasses build a section by calling the
 * helper several times on one shared list.
 */
package blackboard.platform.system.impl;

import blackboard.data.registry.Registry;
import blackboard.data.registry.RegistryEntry;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.platform.system.SystemCommand;
import blackboard.platform.system.SystemInformationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Base implementation providing environment and registry information, plus a helper for running OS commands.
 */
public abstract class AbstractSystemInformationService implements SystemInformationService
{

  @Override
  public Map<String, String> getEnv()
  {
    // System properties go in first and environment variables second. If both use the same key,
    // putAll keeps the environment value, and the TreeMap sorts all keys.
    Map<String, String> result = new TreeMap<String, String>();
    Properties properties = System.getProperties();

    for (Map.Entry<Object, Object> entry : properties.entrySet())
    {
      if (entry.getKey() != null && entry.getValue() != null)
      {
        result.put(entry.getKey().toString(), entry.getValue().toString());
      }
    }

    result.putAll(System.getenv());

    return Collections.unmodifiableMap(result);
  }

  @Override
  public Map<String, String> getRegistry()
  {
    Map<String, String> result = new TreeMap<String, String>();
    Registry registry;

    try
    {
      registry = SystemRegistryEntryDbLoader.Default.getInstance().loadRegistry();
    }
    catch (PersistenceException e)
    {
      // Wrapped in an unchecked exception because the interface method declares no checked
      // exceptions. Callers see a runtime failure instead.
      throw new PersistenceRuntimeException(e);
    }

    for (Object o : registry.entries())
    {
      RegistryEntry entry = (RegistryEntry)o;

      result.put(entry.getKey(), entry.getValue());
    }

    return Collections.unmodifiableMap(result);
  }

  /**
   * Runs the command and appends its command line and output to the given list, or to a new unmodifiable
   * list if none is given.
   */
  protected List<String> execute(List<String> output, String[] command, String[] parameters)
  {
    SystemCommand sc = new SystemCommand(command, parameters);

    try
    {
      // The exit value is ignored and standard-error is merged into the output. A failing command,
      // such as cat on a missing file, still adds its messages, and only a failure to start or
      // read the process throws.
      sc.execute();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    // Given a caller's list, the block is added to it and that same list is returned. Given null,
    // a new list is filled and returned unmodifiable. Each block is DELIMITER, the command line
    // plus any stdin parameters, DELIMITER, the non-empty output lines, then DELIMITER.
    List<String> result = output == null ? new ArrayList<String>() : output;

    result.add(DELIMITER);
    result.addAll(sc.getInput());
    result.add(DELIMITER);
    result.addAll(sc.getOutput());
    result.add(DELIMITER);

    return output == null ? Collections.unmodifiableList(result) : output;
  }

  protected static final String DELIMITER = "";

}
