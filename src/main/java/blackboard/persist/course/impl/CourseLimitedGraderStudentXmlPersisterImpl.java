/*
 * Writes LimitedGraderStudent objects as XML elements, using the element names shared with the
 * loader in this package. persistList puts the result of one persist call per item, in list order,
 * under a single list element.
 */
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseLimitedGraderStudentXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.platform.gradebook2.LimitedGraderStudent;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CourseLimitedGraderStudentXmlPersisterImpl extends BaseXmlPersister implements CourseLimitedGraderStudentXmlPersister, CourseLimitedGraderStudentXmlDef {

	@Override
	public Element persist(LimitedGraderStudent obj, Document doc) throws ValidationException, PersistenceException
	{
		Element rootElement = doc.createElement(STR_XML_LIMITED_GRADER_STUDENT);
		persistId(obj, rootElement);

		Element element = XmlUtil.buildChildElement(doc, rootElement, STR_XML_GRADER_MEMBERSHIP_ID, null);
		// Each membership id is written onto its empty child element under the name value, and the
		// id returned by persistMappedId is set back on obj, so persisting changes the object
		// passed in.
		obj.setGraderCourseUserId(persistMappedId(obj.getGraderCourseUserId(), element, "value"));

		element = XmlUtil.buildChildElement(doc, rootElement, STR_XML_STUDENT_MEMBERSHIP_ID, null);
		obj.setStudentCourseUserId(persistMappedId(obj.getStudentCourseUserId(), element, "value"));

		return rootElement;
	}

	@Override
	public Element persistList(List<LimitedGraderStudent> list, Document doc) throws ValidationException, PersistenceException
	{
		Element rootElement = doc.createElement(STR_XML_LIMITED_GRADER_STUDENT_LIST);

		Iterator<LimitedGraderStudent> i = list.iterator();
		while( i.hasNext() )
		{
			rootElement.appendChild(persist(i.next(), doc));
		}
		// The returned element is created by doc but not attached to it, so the caller must append
		// it; an empty list gives an empty list element.
		return rootElement;
	}

}
