package blackboard.platform.math;

import blackboard.platform.SingletonService;

import com.wiris.editor.services.ServicesException;

import java.util.Properties;

public interface WirisEditorService extends SingletonService
{
  /**
   * The kind of MathML markup, as reported by detectMarkupType.
   */
  public enum MarkupType
  {
    CONTENT,
    PRESENTATION,
    //Note:  a MarkupType.MIXED may not be invalid, but if evaluated fully will render improperly.
    // A Java developer is responsible for converting to either PRESENTATION or CONTENT prior to evaluation.
    // WIRIS recommends: 
    // Presentation->Content (which ignores <ci> tags... | does not ignore <cs> tags),  
    // Evaluate (on the half-Content happens here), 
    // Content->Presentation to get final MathML (which still retains <ci> and <cs> tags!).
    MIXED,
    /**
     * Used when the markup is recognized as neither presentation nor content.
     */
    UNKNOWN
  }
  
  
  /**
   * Has no trailing space or namespace, so it matches any opening math tag.
   */
  public static final String MATHML_START_WITHOUT_NAMESPACE = "<math";//for use in mathMl comparison/detection
  public static final String MATHML_NAMESPACE_PROP = "xmlns=\"http://www.w3.org/1998/Math/MathML\"";
  public static final String MATHML_START_WITH_NAMESPACE = "<math " + MATHML_NAMESPACE_PROP+ ">";
  public static final String MATHML_END = "</math>";
  
  public double evaluate(String mathMlMarkup, Properties variables) throws ServicesException;
  public double evaluate(String mathMlMarkup, Properties variables, Properties wirisProps) throws ServicesException;
  
  public String presentation2content(String mathMlMarkup) throws ServicesException;
  public String content2presentation(String mathMlMarkup) throws ServicesException;
  
  public MarkupType detectMarkupType(String mathMlMarkup);
  
  public boolean doesHaveProperXmlSyntaxForMathTag(String mathMlMarkup);
  
  public byte[] generatePngImage(String mathMlMarkup);
}
