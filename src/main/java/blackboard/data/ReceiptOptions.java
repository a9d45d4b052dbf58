package blackboard.data;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Passed in to receipt page object specifying receipt page options -
 * a simple success message or a list of error / success messages.
 */
@PublicAPI
public class ReceiptOptions implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private final ArrayList<ReceiptMessage> _messages;
  /**
   * The counts are kept apart from the list and can drift from it through the setters or by
   * editing getMessages().
   */
  private int _errorCount = 0;
  private int _successCount = 0;

  /** Default Constructor */
  public ReceiptOptions()
  {
    _messages = new ArrayList<ReceiptMessage>();
  }

  /**
   * Constructor to set a success message.
   * @param msg String message
   */
  public ReceiptOptions( String msg )
  {
    this();
    addSuccessMessage(msg);
  }

  /**
   * Constructor to set an error message.
   * @param msg String message
   */
  public ReceiptOptions( String msg, Exception e )
  {
    this();
    addErrorMessage(msg, e);
  }

  /**
   * Constructor to set an error message.
   * @param e Exception
   */
  public ReceiptOptions( Exception e )
  {
    this();

    BbResourceBundle tagsBundle = BundleManagerFactory.getInstance().getBundle("tags");
    String msg = tagsBundle.getString("errorpage.title");

    // Added through addErrorMessage, so this error is counted and hasError() reports true.
    addErrorMessage( msg, e );
  }

  /**
   * Add a success message to the receipt page.
   *
   * @param msg String message
   */
  public void addSuccessMessage( String msg )
  {
    _successCount++;
    _messages.add( new ReceiptMessage( msg ) );
  }

  /**
   * Add a warning message to the receipt page.
   * @param msg String message
   */
  public void addWarningMessage( String msg )
  {
    // Warnings are never counted as errors or successes.
    _messages.add( new ReceiptMessage( msg, ReceiptMessage.messageTypeEnum.WARNING ) );
  }

  /**
   * Add a error message to the receipt page.
   *
   * @param msg String message
   */
  public void addErrorMessage( String msg, Exception e )
  {
    _errorCount++;
    _messages.add( new ReceiptMessage( msg, e ) );
  }

  /**
   * Add a message to the receipt page.
   *
   * @param msg String message
   */
  public void addMessage( String msg, ReceiptMessage.messageTypeEnum type, Exception e )
  {
    // Only FAILURE and SUCCESS change the counters; nested and other types are only listed. A null
    // type throws.
    if( type.equals( ReceiptMessage.messageTypeEnum.FAILURE ) )
      _errorCount++;
    else if( type.equals( ReceiptMessage.messageTypeEnum.SUCCESS ) )
      _successCount++;

    // The message keeps the given type even when an exception is passed.
    _messages.add( new ReceiptMessage( msg, type, e ) );
  }

  /**
   * Add a message to the receipt page.
   *
   * @param rm the <code>ReceiptMessage</code>
   */
  public void addMessage( ReceiptMessage rm )
  {
    // Counted by type, so messages built elsewhere keep the counts in step.
    if( rm.getType().equals( ReceiptMessage.messageTypeEnum.FAILURE ) )
      _errorCount++;
    else if( rm.getType().equals( ReceiptMessage.messageTypeEnum.SUCCESS ) )
      _successCount++;

    _messages.add( rm );
  }

  /**
   * Add messages return from CanHandle / Handle methods.
   *
   * @param messages the collection of <code>ReceiptMessage</code>s
   */
  public void addMessages( Collection<ReceiptMessage> messages )
  {
    for( ReceiptMessage message : messages )
      addMessage( message );
  }

  /**
   * Add ValidationException warning messages to the receipt page.
   *
   * @param ve ValidationException with warnings messages.
   */
  public void addMessages(ValidationException ve)
  {
    // Each warning becomes a counted error, all sharing the same exception.
    for( ValidationWarning warning : ve.getWarnings() )
    {
      this.addErrorMessage( warning.getError(), ve );
    }
  }

  /**
   * Add ValidationException warning messages to the receipt page.
   *
   * @param ve ValidationException with warnings messages.
   * @param messageType the type of message
   */
  public void addMessages( ValidationException ve, ReceiptMessage.messageTypeEnum messageType )
  {
    for( ValidationWarning warning : ve.getWarnings() )
      this.addMessage(warning.getError(), messageType, ve );
  }

  /** @return array list of receipt messages */
  public ArrayList<ReceiptMessage> getMessages()
  {
    // The live list is returned; adding to it directly skips the counters.
    return _messages;
  }

  /** @return Whether there are any error messages */
  public boolean hasError()
  {
    // Reads the counter, not the list, so it follows any value given to setErrorCount().
    return _errorCount != 0;
  }

  /** @return the number of errors */
  public int getErrorCount()
  {
    return _errorCount;
  }

  /**
   * Set the number of errors.
   * @param errorCount the number of errors
   */
  public void setErrorCount( int errorCount )
  {
    this._errorCount = errorCount;
  }

  /** @return the number of successes */
  public int getSuccessCount()
  {
    return _successCount;
  }

  /**
   * Set the number of successes.
   * @param successCount the number of successes
   */
  public void setSuccessCount( int successCount )
  {
    this._successCount = successCount;
  }
}
