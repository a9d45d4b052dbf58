/*
 * Builds the Linux report sections by running shell tools and reading files under /etc and /proc.
 * Each command adds a framed block to one list per section, and that list is returned
 * unmodifiable. The process and memory sections each run a single command and use the list the
 * helper returns.
 */
package blackboard.platform.system.impl;

import blackboard.platform.system.SystemCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * System information service for Linux systems.
 */
public class LinuxSystemInformationService extends AbstractSystemInformationService
{

  @Override
  public List<String> getOsInfo()
  {
    List<String> result = new ArrayList<String>();

    // If any command throws, the whole method ends, and the section loses every block it had
    // gathered.
    execute(result, new String[]{ "cat", "/proc/cpuinfo" }, null);

    execute(result, new String[]{ "uname", "-m", "-p" }, null);
    execute(result, new String[]{ "cat", "/etc/redhat-release" }, null);
    execute(result, new String[]{ "uname", "-s", "-r", "-v" }, null);
    execute(result, new String[]{ "ls", "-1", "/boot/" }, null);
    execute(result, new String[]{ "ls", "-1", "/lib/libc*" }, null);

    // Its output is not added to the report. It only names the machine directory: a single line
    // such as x86_64 leads to listing /lib/x86_64, while zero or several lines skip that listing.
    List<String> output = SystemCommand.execute(new String[]{ "uname", "-m" }, null);

    if (output.size() == 1)
    {
      execute(result, new String[]{ "ls", "-1", "/lib/" + output.get(0) }, null);
    }

    execute(result, new String[]{ "rpm", "-q", "-a" }, null);

    return Collections.unmodifiableList(result);
  }

  @Override
  public List<String> getProcessInfo()
  {
    // Passing a null list makes the helper return its own unmodifiable list holding just this
    // block.
    return execute(null, new String[]{ "ps", "-e", "-l", "-f" }, null);
  }

  @Override
  public List<String> getDiskInfo()
  {
    List<String> result = new ArrayList<String>();

    execute(result, new String[]{ "cat", "/etc/fstab" }, null);
    execute(result, new String[]{ "df", "-h" }, null);
    execute(result, new String[]{ "df", "-i" }, null);
    execute(result, new String[]{ "/sbin/swapon", "-s" }, null);

    return Collections.unmodifiableList(result);
  }

  @Override
  public List<String> getMemoryInfo()
  {
    // -b makes free report sizes in bytes.
    return execute(null, new String[]{ "/usr/bin/free", "-b" }, null);
  }

  @Override
  public List<String> getNetworkInfo()
  {
    List<String> result = new ArrayList<String>();

    // Blocks appear in the order they are run: four configuration files, then the interface
    // listing.
    execute(result, new String[]{ "cat", "/etc/hosts" }, null);
    execute(result, new String[]{ "cat", "/etc/resolv.conf" }, null);
    execute(result, new String[]{ "cat", "/etc/nsswitch.conf" }, null);
    execute(result, new String[]{ "cat", "/etc/sysconfig/network" }, null);
    execute(result, new String[]{ "/sbin/ifconfig" }, null);

    return Collections.unmodifiableList(result);
  }

}
