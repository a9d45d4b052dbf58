package blackboard.platform.rest.data;

import blackboard.data.course.Course;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.rest.util.RawText;
import blackboard.util.XSSUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jsoup.nodes.Element;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class BbMLTextPart extends BbMLPart {
    public static final String TYPE_NAME = "text";

    private RawText _body; //public access by jackson

    public BbMLTextPart() {
        super();
        this._type = new RawText(TYPE_NAME);
    }

    /**
     * Build an object with body already set.
     * @param textStr String to set the body to.
     */
    public BbMLTextPart(String textStr) {
        this();
        this._body = new RawText(textStr);
    }

    /** Instantiates a new Bb ml text part based on the supplied element
     * @param el the element to get data from
     */
    public BbMLTextPart(Element el) {
        this();
        // Only the inner HTML is kept. The element's tag and its attributes other than data-bbid
        // are dropped here.
        this._body = new RawText(el.html());
        this.setId(new RawText(el.attr(BbMLUtil.BBML_ID_ATTRIBUTE)));
   }

    @Override
    public String toPersistenceString() {
        // A part without a body writes nothing, so it does not even produce an empty div.
        if (this._body == null) {
            return "";
        }

        //Use Id persistence string function, which generates data-bbid attribute if set
        String dataBbId = getIdPersistenceString();
        // getIdPersistenceString supplies the data-bbid attribute, so a text part read from a div
        // with data-bbid="x" is written back as a div carrying the same id.
        return "<div " + dataBbId + ">" + this._body.toString() + "</div>";
    }

    /** gets the body as raw text
     * @return the body
     */
    public RawText getBody() {
        return _body;
    }

    /** sets the body, filtered for non-Ultra courses, else validated as BbML.
     * @param body the body to set
     * @throws IllegalArgumentException if body doesn't match the whitelist
     */
    public void setBody(RawText body) {
        // The course is read from the current request context, so the same body can be validated
        // or rewritten depending on where it is set.
        String bodyStr = RawText.safeGetRawText(body);
        Course curCourse = ContextManagerFactory.getInstance().getContext().getCourse();
        if (curCourse == null || curCourse.getUltraStatus().isUltra()) {
            // no course in context, or an Ultra course: validate
            BbMLUtil.handleTextAsPureBlackboardMarkup(bodyStr, true);
            this._body = body;
        } else {
            // non-Ultra course: filter
            this._body = new RawText(XSSUtil.filterHtml(bodyStr, true));
        }
    }
}
