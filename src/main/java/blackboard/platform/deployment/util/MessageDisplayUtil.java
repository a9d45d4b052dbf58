/*
 * Static helpers that turn deployment message text into display text. A message gets an instrument
 * link variable appended when it has neither a link nor a URL variable, then the text, link label,
 * URL, deployment and response go to a VariableContext for resolution. Titles are resolved without
 * a link or URL, and instrument link HTML is built from a label and URL.
 */
package blackboard.platform.deployment.util;

import blackboard.base.FormattedText;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;
import blackboard.util.StringUtil;

public class MessageDisplayUtil
{
  public static String resolveVariables(String text, String instrumentLink, String url,
                                 Deployment deployment, Response response)
  {
    VariableContext variableContext = new VariableContext(deployment);
    return variableContext.resolveAllVariables(text, url, instrumentLink, response);
  }

  public static String displayMessage(String message, String instrumentLink, String url,
                                 Deployment deployment, Response response)
  {
    message = MessageDisplayUtil.addInstrumentLinkToMessage(message);
    return resolveVariables(message, instrumentLink, url, deployment, response);
  }

  public static FormattedText displayMessage(FormattedText message,
                                             String instrumentLink,
                                             String responseUrl,
                                             Deployment deployment,
                                             Response response)
  {
    String resolvedText = displayMessage(message.getText(), instrumentLink, responseUrl, deployment, response);
    // The resolved text keeps the text type of the incoming FormattedText.
    return new FormattedText(resolvedText, message.getType());
  }


  public static String addInstrumentLinkToMessage(String message)
  {
    // Check if deploymentUrl variable somewhere in message (doesn't matter where).  Also check for instrument link.
    String lcMessage = message.toLowerCase();
    MessageVariable[] variablesToFind = new MessageVariable[] {VariableContext.VariableName.DeploymentUrl, VariableContext.VariableName.InstrumentLink};

    for(MessageVariable variable : variablesToFind)
    {
      String lcVariable = variable.vName().toLowerCase();
      if(lcMessage.contains("@x@" + lcVariable + "@x@") ||
         lcMessage.contains("[__" + lcVariable + "__]"))
      {
        return message;
      }      
    }

    // it is not in the message.  Add it.
    String instrumentLink = "@X@" + VariableContext.VariableName.InstrumentLink.vName() + "@X@";
    return message + "<br>" + instrumentLink;
  }

  public static String displayTitle(String title, Deployment deployment, Response response)
  {
    // Passes null link and URL, and skips addInstrumentLinkToMessage, so titles never gain an
    // appended link.
    return resolveVariables(title, null, null, deployment, response);
  }

  public static String displayInstrumentLink(String label, String url, boolean openInNewWindow)
  {
    String link;

    // With no URL the label is only underlined; otherwise an anchor is built whose DeploymentUrl
    // variable is then resolved with the given url.
    if(StringUtil.isEmpty(url))  // There is no URL.  Just use label
    {
      link = "<u>" + label + "</u>";
    }
    else
    {
      link = MessageDisplayUtil.getUnresolvedInstrumentLink(label, openInNewWindow);
    }

    VariableContext variableContext = new VariableContext();
    return variableContext.resolveAllVariables(link, url, label, null, false);
  }

  private static String getUnresolvedInstrumentLink(String label, boolean openInNewWindow)
  {
    // The new-window form calls popup.launch with the URL variable and a fixed window name; the
    // other form puts the variable in the href.
    if(openInNewWindow)
    {
      return "<a href=\"#\" onClick=\"popup.launch('@X@" + VariableContext.VariableName.DeploymentUrl.vName() + "@X@', 'instrumentResponseWindow')\">" + label + "</a>";
    }

    return "<a href=\"@X@" + VariableContext.VariableName.DeploymentUrl.vName() + "@X@\">" + label + "</a>";
  }
}
