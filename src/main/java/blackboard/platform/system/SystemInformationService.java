package blackboard.platform.system;

import java.util.List;
import java.util.Map;

/**
 * Primary interface for accessing system information related to environment variables, the vendor's registry,
 * OS, disk, process, etc.
 */
public interface SystemInformationService
{

  /**
   * Retrieves the environment variables and system properties in a normalized fashion.
   *
   * @return an unmodifiable map of variables where the key is the variable name and the value is its value
   */
  Map<String, String> getEnv();

  /**
   * Retrieves the Blackboard-specific registry entries from the DB.
   *
   * @return an unmodifiable map of entries where the key is the entry name and the value is its value
   */
  Map<String, String> getRegistry();

  /**
   * Retrieves OS information.
   *
   * @return an unmodifiable list of output
   */
  List<String> getOsInfo();

  /**
   * Retrieves process-information.
   *
   * @return an unmodifiable list of output
   */
  List<String> getProcessInfo();

  /**
   * Retrieves disk-related configuration/status/usage information.
   *
   * @return an unmodifiable list of output
   */
  List<String> getDiskInfo();

  /**
   * Retrieves memory-related configuration/status/usage information.
   *
   * @return an unmodifiable list of output
   */
  List<String> getMemoryInfo();

  /**
   * Retrieves network-related configuration/status/usage information.
   *
   * @return an unmodifiable list of output
   */
  List<String> getNetworkInfo();

}
