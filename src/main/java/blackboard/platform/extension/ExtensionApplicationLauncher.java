/*
 * Runs a registered extension as a command-line application: init takes the extension id from the
 * -e option and keeps the arguments after the options, and execute looks that id up in the
 * extension registry and calls its main with them. init must run before execute, because it sets
 * both fields that execute reads. The status moves from INITIALIZING to OPERATING, and reaches
 * EXITED only on success; abort only changes the reported status.
 */
package blackboard.platform.extension;

import blackboard.base.InitializationException;
import blackboard.platform.Application;
import blackboard.platform.BbServiceException;
import blackboard.platform.ResultCode;
import blackboard.platform.StatusCode;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.util.StringUtil;

import gnu.getopt.Getopt;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches an {@link ExtensionApplication} registered as an extension.
 * <pre>
 * -e EXTENSION_ID   Extension id
 * </pre>
 * Remaining arguments are application arguments.
 */
public class ExtensionApplicationLauncher implements Application
{
  private StatusCode _statusCode;

  private String _extensionId;
  private String[] _childArgs;

  @Override
  public void init(ConfigurationService config, String[] args) throws InitializationException
  {
    _statusCode = StatusCode.INITIALIZING;

    if (null == args || args.length == 0)
      throw new IllegalArgumentException("No arguments specified");

    // Each of S, A, C, V, P, B and L takes an argument and is accepted but ignored, so only -e is
    // kept; setOpterr(false) stops Getopt printing messages for unknown options.
    Getopt opt = new Getopt("ExtensionApplicationLauncher", args, "S:A:C:V:P:B:L:e:");
    opt.setOpterr(false);

    int c;
    while ((c = opt.getopt()) != -1)
    {
      switch (c)
      {
        case 'e':
          _extensionId = opt.getOptarg();
          break;

        default:
          break;
      }
    }

    if (StringUtil.isEmpty(_extensionId))
      throw new IllegalArgumentException("No extensionId specified");

    List<String> childArgs = new ArrayList<String>();
    // getOptind is the index of the first argument after the options; for {"-e", "x.y", "a", ""}
    // this loop yields {"a", ""} and the pass below leaves {"a"}, while empty strings before the
    // last non-empty one are kept.
    for (int i = opt.getOptind(); i < args.length; i++)
      childArgs.add(args[i]);
    // Drop trailing empty arguments
    for (int i = childArgs.size() - 1; i >= 0; i--)
    {
      if (childArgs.get(i).equals(""))
        childArgs.remove(i);
      else
        break;
    }

    _childArgs = childArgs.toArray(new String[childArgs.size()]);
  }

  @Override
  public ResultCode execute() throws BbServiceException
  {
    _statusCode = StatusCode.OPERATING;
    ExtensionApplication extension = (ExtensionApplication)ExtensionRegistryFactory.getInstance().getExtension(
        _extensionId);
    if (null == extension)
      throw new IllegalArgumentException("Can't find extension " + _extensionId);

    try
    {
      extension.main(_childArgs);
    }
    catch (Exception e)
    {
      // Any exception from main is wrapped here, so the status stays OPERATING and never reaches
      // EXITED.
      throw new BbServiceException(e);
    }

    _statusCode = StatusCode.EXITED;
    return ResultCode.SUCCESS;
  }

  @Override
  public StatusCode getStatusCode()
  {
    return _statusCode;
  }

  @Override
  public void abort()
  {
    _statusCode = StatusCode.ABORTING;
  }

}
