package blackboard.data;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BundleManagerFactory;

import java.io.Serializable;

@PublicAPI
public class ReceiptMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

		/** The message data */
	private String _message;

	private String _repliesToMeMessageId;

    /** The message type */
    private messageTypeEnum _type;

    /** The message exception - stack trace */
    private Exception _exception;

    /**
     * Element id, that the message will be associated with
     * and displayed next to after message submission.<br/>
     * Often used to give in line feedback for what happened with an update.
     */
    private String _nestedLocationId;

    /** the id of field to set focus on when page load after form submission */
    private String _focusLocationId;
    private boolean _fadeAway;
    private String _extraCss;
    private String _receiptDivId;
    private boolean _focusOnRender;

    /**
     * The receipt message types
     */
    public static enum messageTypeEnum
    {
      SUCCESS,
      FAILURE,
      WARNING,
      OTHER,
      NESTED_SUCCESS,
      NESTED_FAILURE;

      @SuppressWarnings("synthetic-access")
     public String getLabel()
      {
        // The label comes from the "tags" bundle under a key built from the constant name, so
        // renaming a constant needs a matching bundle key.
        return BundleManagerFactory.getInstance().getBundle("tags").getString("inlinereceipt.message_type." + this.name() + ".label");
      }
    }

    /** Default constructor */
    public ReceiptMessage()
    {
      _message = null;
      _repliesToMeMessageId = null;
      // With no arguments the type is SUCCESS.
      _type = messageTypeEnum.SUCCESS;
      _exception = null;
    }

    /** Constructor for success messages. */
    public ReceiptMessage( String msg )
    {
      // Chains to the default constructor, so the type stays SUCCESS.
      this();

      _message = msg;
    }

    /** Constructor for failure messages. */
    public ReceiptMessage( String msg, Exception e )
    {
      // Does not chain, so the reply id starts null by field default.
      _message = msg;
      _type = messageTypeEnum.FAILURE;
      _exception = e;
    }

    /**
     * Constructor for nested success messages.
     * @param msg the message
     * @param type the <code>messageTypeEnum</code>
     */
    public ReceiptMessage(String msg, messageTypeEnum type)
    {
      // Every constructor from here sets the type from the argument; a null type later makes
      // isSuccess(), isError() and toString() throw.
      _message = msg;
      _type = type;
      _exception = null;
    }

    /**
     * Constructor for nested success messages.
     * @param msg the message
     * @param type the <code>messageTypeEnum</code>
     * @param locationId the location id
     */
    public ReceiptMessage(String msg, messageTypeEnum type, String locationId)
    {
      _message = msg;
      _type = type;
      _nestedLocationId = locationId;
    }

    /**
     * Constructor for nested success messages to focus on.
     * @param msg the message
     * @param type the <code>messageTypeEnum</code>
     * @param locationId the location id
     * @param focusLocationId the focus location id
     */
    public ReceiptMessage(String msg, messageTypeEnum type,
                          String locationId, String focusLocationId)
    {
      _message = msg;
      _type = type;
      _nestedLocationId = locationId;
      _focusLocationId = focusLocationId;
    }

    /**
     * Constructor a nested success receipt message for { 8@see #ReceiptMessage(String, messageTypeEnum, String, String) }
     * that can fade away after specified seconds
     * @param msg the message
     * @param type the <code>messageTypeEnum</code>
     * @param locationId the location id
     * @param focusLocationId the focus location id
     * @param fadeAway is the receipt should fade away or not
     */
    public ReceiptMessage(String msg, messageTypeEnum type,
                          String locationId, boolean fadeAway, String focusLocationId)
    {
      // Extra CSS and div id start null and focusOnRender starts true.
      this(msg, type, locationId, fadeAway, focusLocationId, null, null, true);
    }

    /**
     * Constructor a nested success receipt message for { 8@see #ReceiptMessage(String, messageTypeEnum, String, String) }
     * that can fade away after specified seconds
     * @param msg the message
     * @param type the <code>messageTypeEnum</code>
     * @param locationId the location id
     * @param focusLocationId the focus location id
     * @param fadeAway is the receipt should fade away or not
     * @param extraCss extra CSS associated with the receipt (tag name)
     * @param receiptDivId the div id if the receipt will stay visible after it is rendered (separate method to output message any)
     * @param focusOnRender if this receipt should focus to the receipt div after being rendered
     */
    public ReceiptMessage(String msg, messageTypeEnum type,
                          String locationId, boolean fadeAway, String focusLocationId, String extraCss, String receiptDivId, boolean focusOnRender)
    {
      _message = msg;
      _type = type;
      _nestedLocationId = locationId;
      _focusLocationId = focusLocationId;
      _fadeAway = fadeAway;
      _extraCss = extraCss;
      _receiptDivId = receiptDivId;
      _focusOnRender = focusOnRender;
    }

    /**
     * Constructor for failure messages.
     * @param msg the message
     * @param type the <code>messageTypeEnum</code>
     * @param e the exception
     */
    public ReceiptMessage(String msg, messageTypeEnum type, Exception e)

    {
      _message = msg;
      _type = type;
      _exception = e;
    }

    /**
     * @return the exception
     */
    public Exception getException()
    {
      return _exception;
    }

    /**
     * Return true if an exception has been set.
     * @return true if an exception has been set.
     */
    public boolean hasException()
    {
      return null != _exception;
    }

    /**
     * Set the exception for the receipt message.
     * @param exception the exception
     */
    public void setException(Exception exception)
    {
      this._exception = exception;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
      return _message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage( String message )
    {
      this._message = message;
    }

    public String getRepliesToMeMessageId()
    {
      return _repliesToMeMessageId;
    }

    public void setRepliesToMeMessageId(String repliesToMeMessageId)
    {
      _repliesToMeMessageId = repliesToMeMessageId;
    }

    /**
     * @return the type
     */
    public messageTypeEnum getType()
    {
      return _type;
    }

    public boolean isSuccess()
    {
      // Only SUCCESS counts; NESTED_SUCCESS returns false.
      return getType().equals(messageTypeEnum.SUCCESS);
    }

    public boolean isError()
    {
      // Only FAILURE counts; NESTED_FAILURE returns false.
      return getType().equals(messageTypeEnum.FAILURE);
    }

    /**
     * @param type the type to set
     */
    public void setType( messageTypeEnum type )
    {
      this._type = type;
    }

    public @Override String toString()

    {
      return getType().toString() + ": " + getMessage();
    }

    /**
     * Gets where the message should be displayed next to after submission (if possible).<br/>
     * Mostly used to give in line feedback for what happens with an update.
     *
     * @return the location id associated with the message
     */
    public String getNestedLocationId()
    {
      return _nestedLocationId;
    }

    /**
     * See getFocusLocationId().
     *
     * @param focusLocationId the focus location id
     */
    public void setFocusLocationId( String focusLocationId )
    {
      this._focusLocationId = focusLocationId;
    }

    /**
     * Gets the field id that the user's cursor should focus on (if appropriate).<br/>
     * Mostly used to place the cursor into a form field after an edit-submission.
     *
     * @return the location id of the field field to focus on
     */
    public String getFocusLocationId()
    {
      return _focusLocationId;
    }

    /**
     * See getNestedLocationId().
     *
     * @param nestedLocationId the nested location id
     */
    public void setNestedLocationId( String nestedLocationId )
    {
      this._nestedLocationId = nestedLocationId;
    }

    /**
     * Sets the fade away after specified seconds to be true or false.
     * @param fadeOrNot is the message will fade away after specified amount of seconds.
     */
    public void setFadeAway(boolean fadeOrNot)
    {
      _fadeAway = fadeOrNot;
    }

    /**
     * get the fade away status.
     * @return is fade away or not.
     */
    public boolean getFadeAway()
    {
      return _fadeAway;
    }

    /**
     * Get the extra CSS tag name to use.
     * @return extra CSS tag name to use.
     */
    public String getExtraCss()
    {
      // Null is turned into an empty string so callers can append it directly.
      if(null != _extraCss)
        return _extraCss;
      else
        return "";
    }

    /**
     * Get the receipt div id that will stay visible after it is rendered.
     * @return receipt div id
     */
    public String getReceiptDivId()
    {
      return _receiptDivId;
    }

    /**
     * Set if the receipt should focus on render.
     * @param focusOnRender true if receipt need to focus on render false otherwise
     */
    public void setFocusOnRender(boolean focusOnRender)
    {
      _focusOnRender = focusOnRender;
    }

    /**
     * Get whether the receipt should get focus on render
     * @return focusOnRender value
     */
    public boolean getFocusOnRender()
    {
      return _focusOnRender;
    }
  }
