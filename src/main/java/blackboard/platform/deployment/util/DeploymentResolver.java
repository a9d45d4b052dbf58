/*
 * Supplies the values for the "deployment" resolver key: a method name such as id, name,
 * deploymentUrl or endDate gives text for the wrapped deployment, and deploymentBridgeHandle gives
 * the handler string. Each constructor fills only one of these two sources, so methods served by
 * the other source return null, as do unknown methods. Any exception is rethrown wrapped in a
 * runtime exception.
 */
package blackboard.platform.deployment.util;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.internal.StartDeploymentUtil;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.ResolverComponent;

import java.util.Calendar;
import java.util.Date;

/**
 * The deployment resolver.
 */
public class DeploymentResolver implements ResolverComponent
{
  private Deployment _deployment = null;
  /**
   * Optional, set only through setDeploymentUrl; when empty, deploymentUrl builds a link instead.
   */
  private String _deploymentUrl = null;
  private String _deploymentBridgeHandler = null;

  public DeploymentResolver(Deployment deployment)
  {
    _deployment = deployment;
  }

  public DeploymentResolver(String deploymentBridgeHandler)
  {
    _deploymentBridgeHandler = deploymentBridgeHandler;
  }

  public void setDeploymentUrl(String depUrl)
  {
    _deploymentUrl = depUrl;
  }

  /**
   * {@inheritDoc}
   */
  public String[] getKeys()
  {
    return new String[]{"deployment"};
  }

  /**
   * {@inheritDoc}
   */
  public String resolve(String method, String[] attributes)
  {
    try
    {
      if (null != _deployment)
      {
        if ("id".equalsIgnoreCase(method))
        {
          return _deployment.getId().toExternalString();
        }

        if ("name".equalsIgnoreCase(method))
        {
          return _deployment.getName();
        }

        if ("deploymentUrl".equalsIgnoreCase(method))
        {
          // A URL that was set is returned as is; otherwise a link is built from the name and the
          // empty URL.
          if (StringUtil.notEmpty(_deploymentUrl))
            return _deploymentUrl;
          return MessageDisplayUtil.displayInstrumentLink(_deployment.getName(), _deploymentUrl, false);
        }

        if ("endDate".equalsIgnoreCase(method))
        {
          // The actual end date wins over the scheduled one; with neither, a localized undefined
          // label from the shared bundle is returned.
          Calendar endDateCalendar = _deployment.getEndDate();
          if (endDateCalendar == null)
          {
            endDateCalendar = _deployment.getScheduledEndDate();
          }
          if (endDateCalendar == null)
          {
            return LocalizationUtil.getSafeBundleString(StartDeploymentUtil.BUNDLE, "deployment.variable.DeploymentEndDateUndefined.label");
          }
          else
          {
            return formatDate(endDateCalendar.getTime());
          }
        }

      }

      // Checked even when a deployment is held, so a handler-built resolver answers only this
      // method.
      if (StringUtil.notEmpty(_deploymentBridgeHandler) &&
          "deploymentBridgeHandle".equalsIgnoreCase(method))
        return _deploymentBridgeHandler;

      return null;
    }
    catch (Exception e)
    {
      throw new NestedRuntimeException(e);
    }
  }

  private String formatDate(Date dateTime)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // Formats with the locale manager's locale, as a long date with a short time.
    String formattedDate = locale.formatDateTime(dateTime, BbLocale.Date.LONG, BbLocale.Time.SHORT);
    return formattedDate;
  }
}
