/*
 * Builds the Windows report sections mainly from wmic queries, with ipconfig added to the network
 * section. Each command adds its framed block to one list per section, and that list is returned
 * unmodifiable. Environment and registry come from the base class, as on the other platforms.
 */
package blackboard.platform.system.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * System information service for Windows systems.
 */
public class WindowsSystemInformationService extends AbstractSystemInformationService
{

  @Override
  public List<String> getProcessInfo()
  {
    // No parameters are passed, so SystemCommand closes standard input at once. /interactive:off
    // stops wmic from asking for confirmation.
    return execute(null,
                   new String[]{ "wmic", "/interactive:off", "process", "list", "brief" }, null);
  }

  @Override
  public List<String> getOsInfo()
  {
    List<String> result = new ArrayList<String>();

    // The report shows these in the order run: computer system, OS and BIOS as full listings, then
    // the CPU as a brief one.
    execute(result,
            new String[]{ "wmic", "/interactive:off", "computersystem", "list", "full" }, null);
    execute(result,
            new String[]{ "wmic", "/interactive:off", "os", "list", "full" }, null);
    execute(result,
            new String[]{ "wmic", "/interactive:off", "bios", "list", "full" }, null);
    execute(result,
            new String[]{ "wmic", "/interactive:off", "cpu", "list", "brief" }, null);

    return Collections.unmodifiableList(result);
  }

  @Override
  public List<String> getDiskInfo()
  {
    List<String> result = new ArrayList<String>();

    execute(result,
            new String[]{ "wmic", "/interactive:off", "diskdrive", "list", "config" }, null);
    execute(result,
            new String[]{ "wmic", "/interactive:off", "volume", "list", "brief" }, null);
    execute(result,
            new String[]{ "wmic", "/interactive:off", "logicaldisk", "list", "brief" }, null);

    return Collections.unmodifiableList(result);
  }

  @Override
  public List<String> getMemoryInfo()
  {
    List<String> result = new ArrayList<String>();

    // The three memory queries each add their own framed block, in this order.
    execute(result,
            new String[]{ "wmic", "/interactive:off", "memorychip", "list", "brief" }, null);
    execute(result,
            new String[]{ "wmic", "/interactive:off", "memlogical", "list", "brief" }, null);
    execute(result,
            new String[]{ "wmic", "/interactive:off", "memphysical", "list", "brief" }, null);

    return Collections.unmodifiableList(result);
  }

  @Override
  public List<String> getNetworkInfo()
  {
    List<String> result = new ArrayList<String>();

    execute(result,
            new String[]{ "wmic", "/interactive:off", "nicconfig", "list", "brief" }, null);
    // ipconfig /all follows the wmic adapter summary, so the section holds both outputs.
    execute(result,
            new String[]{ "ipconfig", "/all" }, null);

    return Collections.unmodifiableList(result);
  }

}
