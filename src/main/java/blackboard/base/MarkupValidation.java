package blackboard.base;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.ParseError;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Parses markup with the permissive jsoup HTML parser and keeps a repaired copy plus the parser's
 * error messages; all work happens in the constructor.
 */
public class MarkupValidation
{
	private static final int MAX_ERRORS_TO_TRACK = 10;
	
	private final String _originalContent;
	private String _fixedContent;
	private int _numErrors = 0;
	private String _warningMessage;

	public MarkupValidation(String originalString)
	{
		this(originalString, true);
	}
	
	/**
	 * 
	 * @param originalString markup to process; null is treated as empty
	 * @param prettyPrint if true, the fixed output is pretty printed
	 */
	public MarkupValidation(String originalString, boolean prettyPrint)
	{
		if(null == originalString)
		{
			originalString = "";
		}

		_originalContent = originalString;
		
	    // parse the source using a permissive parser,
	    // which implies that the output will be well formed in tag structure
	    //
	    Parser htmlParser = Parser.htmlParser();
	    // Only the first MAX_ERRORS_TO_TRACK parse errors are recorded, so the error count never
	    // exceeds 10 even for badly broken input.
	    htmlParser.setTrackErrors(MAX_ERRORS_TO_TRACK);
	    
	    // build a dom from the parsed tokens.	    
	    Document document = htmlParser.parseInput(originalString, "");
	    document.outputSettings().prettyPrint(prettyPrint);

	    
	    List<ParseError> errors = htmlParser.getErrors();
	    List<String> errorMessages = Lists.newArrayList();

	    for(ParseError err : errors)
	    {
	    	// Self-closing flag errors are dropped, so they neither count toward hasError() nor
	    	// appear in the message.
	    	if(err.getErrorMessage().contains("Self closing flag not acknowledged"))
	    	{
	    		// swallow this error.
	    		continue;
	    	}
	    	errorMessages.add((err.getErrorMessage()));
	    }
	    // Joined with newlines; with no remaining errors this is an empty string.
	    _warningMessage = StringUtils.join(errorMessages, "\n"); 
	    _numErrors = errorMessages.size();
	    
		// include style info from the head into the output string.
		StringBuilder fixedContent = new StringBuilder();
		
		// Style elements from the head are kept ahead of the body markup because only the body is
		// otherwise returned; everything else in the head is dropped.
		Elements styles =  document.head().getElementsByTag("style");
		for(Element style: styles)
		{
			fixedContent.append(style.outerHtml());
		}
		fixedContent.append(document.body().html());
			
		_fixedContent = fixedContent.toString();
	}
	
	public String getFixedString()
	{
		return _fixedContent;
	}
	
	public boolean hasError()
	{
		return _numErrors > 0;
	}
		
	/**
	 * @return the orignalString
	 */
	public String getOrignalString()
	{
		return _originalContent;
	}

	/**
	 * @return the parser error messages joined by newlines, or an empty string
	 */
	public String getErrorMessage()
	{
		return null != _warningMessage ? _warningMessage : "";
	}

}
