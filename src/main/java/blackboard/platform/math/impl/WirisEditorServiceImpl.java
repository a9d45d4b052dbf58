package blackboard.platform.math.impl;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.math.WirisEditorService;
import blackboard.util.ExceptionUtil;
import blackboard.util.PropertiesUtil;

import com.google.common.collect.Maps;
import com.wiris.editor.services.PublicServices;
import com.wiris.editor.services.ServicesException;
import com.wiris.util.xml.MathMLUtils;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WirisEditorServiceImpl implements WirisEditorService
{
  /**
   * The lazy quantifiers stop at the first closing tag, so each operand element matches on its
   * own.
   */
  public static final Pattern PRESENTATION_MARKUP_OPERAND_VARIABLE = Pattern.compile("<mi>(.+?)</mi>");//perl: /<mi>(.+?)<\/mi>/
  public static final Pattern PRESENTATION_MARKUP_OPERAND_LITERAL = Pattern.compile("<mn>(.+?)</mn>");//perl: /<mn>(.+?)<\/mn>/
  /**
   * Only digits and dots are matched, so a restored key must be a plain integer.
   */
  public static final Pattern CONTENT_MARKUP_OPERAND_LITERAL = Pattern.compile("<cn>([0-9\\.]+?)</cn>");//perl: /<cn>([0-9\.]+?)<\/cn>/
  
  private Properties     _wirisEditorProps;
  
  
  public WirisEditorServiceImpl() throws IOException
  {
    _wirisEditorProps = loadWirisEditorProperties();
  }
  
  public double evaluate(String mathMlMarkup, Properties variables) throws ServicesException
  {
    return evaluate(mathMlMarkup, variables, _wirisEditorProps);
  }
  
  private static final Object EVALUATE_LOCK = new Object();
  public double evaluate(String mathMlMarkup, Properties variables, Properties wirisProps) throws ServicesException
  {


    try
    {
      // Each call into the WIRIS services runs under one shared lock per operation kind, so calls
      // of the same kind never run at the same time.
      synchronized(EVALUATE_LOCK)
      {
	      return AccessController.doPrivileged(new PrivilegedExceptionAction<Double>()
	      {
	        public Double run() throws ServicesException
	        {
               // A null wirisProps falls back to the properties loaded from
               // wiriseditor.properties.
               return PublicServices.getInstance().evaluate(mathMlMarkup, variables, (null == wirisProps ? _wirisEditorProps : wirisProps));
	        }
	      });
      }
   }
   catch (Throwable t)
   {
	    // Thread death is passed to ExceptionUtil.checkForThreadDeath before anything else. Any
	    // other throwable is logged together with the markup and rethrown wrapped as
	    // ServicesException.
	    ExceptionUtil.checkForThreadDeath(t);
	    LogServiceFactory.getInstance().logError("MathMl evaluation failed for mathMl: " + mathMlMarkup, t);
	    Exception exception = (t instanceof Exception ? (Exception) t : new Exception(t));
	    throw new ServicesException("MathMl evaluation failed.", exception);
   }
  }
  
  
  private static final Object RENDER_LOCK = new Object();
  public byte[] generatePngImage(String mathMlMarkup)
  {
    try
    {
      synchronized(RENDER_LOCK)
      {
         return AccessController.doPrivileged(new PrivilegedExceptionAction<byte[]>()
         {
           @Override
           public byte[] run() throws ServicesException
           {
             return PublicServices.getInstance().renderPng(mathMlMarkup, null, new Properties(), new Properties());
           }
         });
      }
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("Error generating PNG file for WIRIS mathML.", t);
      // A rendering failure yields null rather than an exception, so callers must check for it.
      return null;
    }
  }
  
  /**
   * Presentation markup - what instructors see in the Author mode'ish "view" of a math equation;
   * MathML is the markup language...
   *           <math xmlns="http://www.w3.org/1998/Math/MathML">
   *               <mfrac>
   *                 <mi>a</mi>
   *                 <mn>4</mn>
   *               </mfrac>
   *             </math>
   *          Content markup - what is the "cleanest" markup mark-up; ends up being used for evaluation...
   *           <math xmlns="http://www.w3.org/1998/Math/MathML">
   *           <apply>
   *             <divide/>
   *                 <ci>a</ci>
   *                 <cn>4</cn>
   *               </apply>
   *             </math>
   */
  private static final Object CONVERT_LOCK = new Object();
  public String presentation2content(String mathMlMarkup) throws ServicesException
  {
    // Presentation variables (<mi>) are swapped for unique numeric literals above any existing literal,
    // converted to content markup, and the matching <cn> literals are then restored as <ci> variables.
    int variableCounter = getVariableCounter(mathMlMarkup);
    
    Map<String, String> literalVariableMap = Maps.newHashMap();
    StringBuffer sb = new StringBuffer(mathMlMarkup.length());
    Matcher m = PRESENTATION_MARKUP_OPERAND_VARIABLE.matcher(mathMlMarkup);
    while(m.find())
    {
      variableCounter++;
      String key = Integer.toString(variableCounter);
      literalVariableMap.put(key, m.group(1));
      m.appendReplacement(sb, "<mn>"+key+"</mn>");
    }
    m.appendTail(sb);
    
    String contentMarkup;
    
    try
    {
      synchronized(CONVERT_LOCK)
      {
        // Conversion goes through CONVERT_LOCK, which is also held by content2presentation.
        contentMarkup = PublicServices.getInstance().mathml2content(sb.toString(), new Properties());
      }
      
      sb = new StringBuffer(contentMarkup.length());//clear buffer
      m = CONTENT_MARKUP_OPERAND_LITERAL.matcher(contentMarkup);
      
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("MathMl conversion failed for mathMl: " + mathMlMarkup, t);
      Exception exception = (t instanceof Exception ? (Exception) t : new Exception(t));
      throw new ServicesException("MathMl conversion failed.", exception);
    }
    
    String variableToRestore;
    while(m.find())
    {
      variableToRestore = literalVariableMap.get(m.group(1));
      // A <cn> value with no placeholder entry is not replaced here. Its text is still copied into
      // the output by the next appendReplacement or appendTail, so genuine literals survive.
      if(null != variableToRestore)
      {
        m.appendReplacement(sb, "<ci>" + variableToRestore + "</ci>");
      }
    }
    m.appendTail(sb);
    
    return sb.toString();
  }

  /**
   * Returns the integer part of the largest <mn> literal plus one, with 0 as the floor. For
   * example, literals 4 and 2.5 give 5, so the first variable key becomes "6". A non-numeric <mn>
   * value makes Double.valueOf throw NumberFormatException.
   */
  protected int getVariableCounter(String mathMlMarkup)
  {
    Double largestLiteral = 0D;
    Matcher m = PRESENTATION_MARKUP_OPERAND_LITERAL.matcher(mathMlMarkup);
    Double thisLiteral;
    while(m.find())
    {
      thisLiteral = Double.valueOf(m.group(1));
      largestLiteral = (thisLiteral > largestLiteral) ? thisLiteral : largestLiteral;
    }
    int variableCounter = largestLiteral.intValue();
    return variableCounter + 1;//found the exclusive integer above the largest literal we found.  
  }

  /**
   *  Possible improvements:
   *  - We could strip out anything beyond the initial <math xmlns="http://www.w3.org/1998/Math/MathML"> tag in the event that mis-matched names are FUBARing things.  Will one have to use "ciTag" values as well?
   *  - We could further check whether something coming in is content MathML, and skip that step...
   */
  public String content2presentation(String mathMlMarkup) throws ServicesException
  {
    try
    {
      synchronized(CONVERT_LOCK)
      {
        return PublicServices.getInstance().content2mathml(mathMlMarkup, new Properties());
      }
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("MathMl conversion failed for mathMl(content): " + mathMlMarkup, t);
      Exception exception = (t instanceof Exception ? (Exception) t : new Exception(t));
      throw new ServicesException("MathMl conversion failed.", exception);
    }
  }

  public MarkupType detectMarkupType(String mathMlMarkup)
  {
    boolean isPresentation = MathMLUtils.isPresentationMathML(mathMlMarkup);
    boolean isContent = MathMLUtils.isContentMathML(mathMlMarkup);
    // Markup that reads as both presentation and content is reported as MIXED rather than picking
    // either type.
    if (isPresentation && isContent)
    {
      return MarkupType.MIXED;
    }
    else if (isContent)
    {
      return MarkupType.CONTENT;
    }
    else if (isPresentation)
    {
      return MarkupType.PRESENTATION;
    }
    else
    {
      return MarkupType.UNKNOWN;
    }
  }
  
  private static Properties loadWirisEditorProperties() throws IOException
  {
    ConfigurationService configurationService = ConfigurationServiceFactory.getInstance();
    // The properties are read from a path relative to the Blackboard directory, once per service
    // instance.
    File propFile = new File(configurationService.getBlackboardDir(), "config/internal/wiriseditor.properties");
    return PropertiesUtil.loadFromFile(propFile);
  }
  
  public boolean doesHaveProperXmlSyntaxForMathTag(String mathMlMarkup)
  {
    //see if we've got the right markup element names going on;  not certain that this will work for combo BB / Mathml content without further out cleaning...
    if(mathMlMarkup.startsWith("<math ") && mathMlMarkup.endsWith(MATHML_END))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return WirisEditorService.class;
  }
}
