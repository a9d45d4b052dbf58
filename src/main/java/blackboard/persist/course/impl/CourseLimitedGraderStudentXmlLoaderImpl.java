/*
 * Reads limited grader/student pairings from XML into LimitedGraderStudent objects, using the
 * element names shared with the persister in this package. The Element overloads do the work, and
 * the InputStream overloads parse the stream into a DOM document and pass on its root element.
 * loadList calls load once for each matching child, so single and list loading share the same name
 * check and id parsing.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseLimitedGraderStudentXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.gradebook2.LimitedGraderStudent;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CourseLimitedGraderStudentXmlLoaderImpl extends BaseXmlLoader implements CourseLimitedGraderStudentXmlLoader, CourseLimitedGraderStudentXmlDef {

	@Override
	public LimitedGraderStudent load(Element rootElement) throws IllegalArgumentException, PersistenceException
	{
		// Only a pair element is accepted; any other root name throws IllegalArgumentException
		// with no message.
		if(!rootElement.getNodeName().equals(STR_XML_LIMITED_GRADER_STUDENT))
		{
			throw new IllegalArgumentException();
		}

		LimitedGraderStudent obj = new LimitedGraderStudent();
		obj.setId(loadId(obj.getDataType(), rootElement));

		String strGradeIdTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_GRADER_MEMBERSHIP_ID);
		// Both membership ids are parsed against the persistence manager's container as course
		// membership ids; the persister writes them under the name value on these same children.
		obj.setGraderCourseUserId(XmlUtil.parseId(_pm.getContainer(), CourseMembership.DATA_TYPE, strGradeIdTemp));

		String strStudentIdTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_STUDENT_MEMBERSHIP_ID);
		obj.setStudentCourseUserId(XmlUtil.parseId(_pm.getContainer(), CourseMembership.DATA_TYPE, strStudentIdTemp));

		return obj;
	}

	@Override
    public LimitedGraderStudent load(InputStream is) throws IllegalArgumentException, PersistenceException
    {
        try
        {
            return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
        }
        catch(Exception e)
        {
            // Any failure, including a wrong root name from load, reaches the caller as a
            // PersistenceException with the localized common parse error, and the original
            // exception is kept as the cause.
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
            throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
        }
    }

	@Override
	public List<LimitedGraderStudent> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException
	{
		if(!rootElement.getNodeName().equals(STR_XML_LIMITED_GRADER_STUDENT_LIST))
		{
			throw new IllegalArgumentException();
		}

		List<LimitedGraderStudent> list = new ArrayList<LimitedGraderStudent>();
		NodeList childList = rootElement.getChildNodes();
		// Walks direct children only, skipping whitespace text, comments and elements with other
		// names, so a list with no pair elements yields an empty list. Any child that fails to
		// load aborts the whole list.
		for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
		{
			Node childNode = childList.item(nLoop);
			if(childNode instanceof Element && childNode.getNodeName().equals(STR_XML_LIMITED_GRADER_STUDENT))
			{
				list.add(load((Element)childNode));
			}
		}
		return list;
	}

	@Override
    public List<LimitedGraderStudent> loadList(InputStream is) throws IllegalArgumentException, PersistenceException
    {
        try
        {
            return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
        }
        catch(Exception e)
        {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
            throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
        }
    }

}
