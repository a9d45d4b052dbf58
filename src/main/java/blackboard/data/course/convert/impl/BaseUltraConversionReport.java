package blackboard.data.course.convert.impl;

import blackboard.data.course.convert.UltraConversionMessage;
import blackboard.data.course.convert.UltraConversionReport;

import java.util.ArrayList;
import java.util.List;

public class BaseUltraConversionReport implements UltraConversionReport
{
  private final List<UltraConversionMessage> _messages = new ArrayList<UltraConversionMessage>();

  @Override
  public void addMessage(UltraConversionMessage message)
  {
    _messages.add(message);
  }

  @Override
  public List<UltraConversionMessage> getMessages()
  {
    // Returns the list itself, not a copy, so a caller's changes show in the report.
    return _messages;
  }
}
