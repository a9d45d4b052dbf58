/*
 * Builds the POX XML messages of the LTI 1.1 outcomes service as fresh OutcomeTemplate objects,
 * which callers fill with set and render with toString. All requests share one envelope, built by
 * request, and all responses share another, built by response. Each getter only picks the body
 * element and the record text. The shared instance holds only constant strings, so templates from
 * different calls never share values.
 */
package blackboard.blti.outcomes.templates;

/**
 * The POX messages of the LTI 1.1 Basic Outcomes service: the requests a tool sends and the
 * responses the consumer returns.
 */
public class OutcomesTemplates
{
  private static final OutcomesTemplates INSTANCE = new OutcomesTemplates();

  private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
  private static final String NS = "http://www.imsglobal.org/services/ltiv1p1/xsd/imsoms_v1p0";

  /**
   * Leaves resultRecord open so a score can follow it, so every caller must close it, as the three
   * request getters do by appending "</resultRecord>".
   */
  private static final String SOURCED_ID = "<resultRecord><sourcedGUID><sourcedId>${sourcedId}</sourcedId></sourcedGUID>";
  private static final String SCORE = "<result><resultScore><language>en</language><textString>${score}</textString></resultScore></result>";

  public static OutcomesTemplates get()
  {
    return INSTANCE;
  }

  public OutcomeTemplate getReadResultTemplate()
  {
    return request("readResultRequest", SOURCED_ID + "</resultRecord>");
  }

  public OutcomeTemplate getReplaceResultTemplate()
  {
    return request("replaceResultRequest", SOURCED_ID + SCORE + "</resultRecord>");
  }

  public OutcomeTemplate getDeleteResultTemplate()
  {
    return request("deleteResultRequest", SOURCED_ID + "</resultRecord>");
  }

  /**
   * Success of the operation named by "operation"; its body element is that name plus "Response".
   */
  public OutcomeTemplate getSuccessResponseTemplate()
  {
    // The ${operation} placeholder appears twice, in the operationRefIdentifier header and in the
    // body tag, so one set fills both: operation "deleteResult" renders <deleteResultResponse/>.
    // Left unset, the tag renders as <Response/>.
    return response("success", "<${operation}Response/>");
  }

  public OutcomeTemplate getReadResultResponseTemplate()
  {
    OutcomeTemplate template = response("success", "<readResultResponse>" + SCORE + "</readResultResponse>");
    // Preset so callers need not set it; a later set("operation", ...) would overwrite it.
    template.set("operation", "readResult");
    return template;
  }

  public OutcomeTemplate getNotSupportedResponseTemplate()
  {
    // Empty body; only the header placeholders carry information.
    return response("unsupported", "");
  }

  public OutcomeTemplate getFailureResponseTemplate()
  {
    return response("failure", "");
  }

  private OutcomeTemplate request(String element, String record)
  {
    return new OutcomeTemplate(XML + "<imsx_POXEnvelopeRequest xmlns=\"" + NS + "\">"
                               + "<imsx_POXHeader><imsx_POXRequestHeaderInfo><imsx_version>V1.0</imsx_version>"
                               + "<imsx_messageIdentifier>${messageIdentifier}</imsx_messageIdentifier>"
                               + "</imsx_POXRequestHeaderInfo></imsx_POXHeader>"
                               + "<imsx_POXBody><" + element + ">" + record + "</" + element + "></imsx_POXBody>"
                               + "</imsx_POXEnvelopeRequest>");
  }

  /**
   * codeMajor and element are joined into the template text as they are and are not escaped like
   * values given to set, so they must be fixed XML text such as the literals passed above.
   */
  private OutcomeTemplate response(String codeMajor, String body)
  {
    return new OutcomeTemplate(XML + "<imsx_POXEnvelopeResponse xmlns=\"" + NS + "\">"
                               + "<imsx_POXHeader><imsx_POXResponseHeaderInfo><imsx_version>V1.0</imsx_version>"
                               + "<imsx_messageIdentifier>${messageIdentifier}</imsx_messageIdentifier>"
                               + "<imsx_statusInfo><imsx_codeMajor>" + codeMajor + "</imsx_codeMajor>"
                               + "<imsx_severity>status</imsx_severity>"
                               + "<imsx_description>${description}</imsx_description>"
                               + "<imsx_messageRefIdentifier>${messageRefIdentifier}</imsx_messageRefIdentifier>"
                               + "<imsx_operationRefIdentifier>${operation}</imsx_operationRefIdentifier>"
                               + "</imsx_statusInfo></imsx_POXResponseHeaderInfo></imsx_POXHeader>"
                               + "<imsx_POXBody>" + body + "</imsx_POXBody></imsx_POXEnvelopeResponse>");
  }
}
