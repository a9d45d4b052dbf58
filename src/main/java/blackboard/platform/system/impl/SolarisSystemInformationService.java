/*
 * Builds the Solaris report sections with uname, prtconf, pkginfo, df, swap and ifconfig, plus
 * several files under /etc. Each command adds its framed block to one list per section, and that
 * list is returned unmodifiable. The process section is a single ps block taken straight from the
 * helper.
 */
package blackboard.platform.system.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * System information service for Solaris systems.
 */
public class SolarisSystemInformationService extends AbstractSystemInformationService
{

  @Override
  public List<String> getOsInfo()
  {
    List<String> result = new ArrayList<String>();

    execute(result, new String[]{ "uname", "-m", "-i", "-p" }, null);
    execute(result, new String[]{ "uname", "-X" }, null);
    execute(result, new String[]{ "cat", "/etc/release" }, null);
    execute(result, new String[]{ "uname", "-s", "-r", "-v" }, null);
    execute(result, new String[]{ "ls", "-1", "/kernel/" }, null);
    execute(result, new String[]{ "ls", "-1", "/lib/libc*" }, null);
    execute(result, new String[]{ "cat", "/etc/system" }, null);
    // prtconf runs again in getMemoryInfo, so its output appears in both the OS and the memory
    // sections of the report.
    execute(result, new String[]{ "prtconf" }, null);
    execute(result, new String[]{ "pkginfo" }, null);

    return Collections.unmodifiableList(result);
  }

  @Override
  public List<String> getProcessInfo()
  {
    // Passing a null list makes the helper return its own unmodifiable list holding only this
    // block.
    return execute(null, new String[]{ "ps", "-e", "-l", "-f" }, null);
  }

  @Override
  public List<String> getDiskInfo()
  {
    List<String> result = new ArrayList<String>();

    // Blocks appear in the order they are run: the mount table file, two df reports, then the swap
    // device list.
    execute(result, new String[]{ "cat", "/etc/vfstab" }, null);
    execute(result, new String[]{ "df", "-t", "-k" }, null);
    execute(result, new String[]{ "df", "-F ufs", "-o", "-i" }, null);
    execute(result, new String[]{ "/usr/sbin/swap", "-l" }, null);

    return Collections.unmodifiableList(result);
  }

  @Override
  public List<String> getMemoryInfo()
  {
    List<String> result = new ArrayList<String>();

    execute(result, new String[]{ "prtconf" }, null);
    // The swap summary is added after the prtconf block in the same list.
    execute(result, new String[]{ "/usr/sbin/swap", "-s" }, null);

    return Collections.unmodifiableList(result);
  }

  @Override
  public List<String> getNetworkInfo()
  {
    List<String> result = new ArrayList<String>();

    execute(result, new String[]{ "cat", "/etc/hosts" }, null);
    execute(result, new String[]{ "cat", "/etc/resolv.conf" }, null);
    execute(result, new String[]{ "cat", "/etc/nsswitch.conf" }, null);
    execute(result, new String[]{ "cat", "/etc/defaultrouter" }, null);
    execute(result, new String[]{ "/sbin/ifconfig", "-a" }, null);

    return Collections.unmodifiableList(result);
  }

}
