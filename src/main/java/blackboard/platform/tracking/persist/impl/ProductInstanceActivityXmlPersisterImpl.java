/*
 * Serializes ProductInstanceActivity snapshots into DOM elements. persist builds one
 * PRODUCT_INSTANCE_ACTIVITY element whose fifty attributes carry the timestamp and every counter
 * as text, and persistList wraps one such element per list entry under
 * PRODUCT_INSTANCE_ACTIVITIES. formatDate turns the optional Calendar into a string for the
 * TIMESTAMP attribute. Elements are created in the caller's Document but not attached to it, so
 * the caller decides where they go.
 */
package blackboard.platform.tracking.persist.impl;

import blackboard.persist.impl.BaseXmlPersister;
import blackboard.platform.tracking.data.ProductInstanceActivity;
import blackboard.platform.tracking.persist.ProductInstanceActivityXmlPersister;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Declares no fields apart from the TYPE constant; each call builds fresh elements from its
 * arguments alone.
 */
public class ProductInstanceActivityXmlPersisterImpl extends BaseXmlPersister
        implements ProductInstanceActivityXmlPersister, ProductInstanceActivityXmlDef {
    public static final String TYPE = "ProductInstanceActivityXmlPersister";

    /**
     * Calls each counter getter once and writes the result with String.valueOf, so a count of 42
     * becomes the attribute text "42"; the attribute names match the fifty
     * ProductInstanceActivityDbMap column names one for one.
     */
    @Override
    public Element persist(ProductInstanceActivity obj, Document doc) {
        Element rootElement = doc.createElement("PRODUCT_INSTANCE_ACTIVITY");

        // A null timestamp yields TIMESTAMP="" instead of an exception, so readers must accept an
        // empty value; a set timestamp goes through ProductInstanceActivity.formatDate.
        rootElement.setAttribute("TIMESTAMP", formatDate(obj.getTimeStamp()));
        rootElement.setAttribute("COURSES", String.valueOf(obj.getNumCourses()));
        rootElement.setAttribute("ACTIVECOURSES",
                String.valueOf(obj.getNumActiveCourses()));
        rootElement.setAttribute("CARTRIDGES",
                String.valueOf(obj.getNumCartridges()));
        rootElement.setAttribute("ORGANIZATIONS",
                String.valueOf(obj.getNumOrganizations()));
        rootElement.setAttribute("ACTIVEORGANIZATIONS",
                String.valueOf(obj.getNumActiveOrganizations()));
        rootElement.setAttribute("USERS", String.valueOf(obj.getNumUsers()));
        rootElement.setAttribute("AVAILABLE_USERS",
                String.valueOf(obj.getNumAvailableUsers()));
        rootElement.setAttribute("ACTIVEUSERS",
                String.valueOf(obj.getNumActiveUsers()));
        // The USERS_ letter attributes go out in the order Z, A, C, H, N, O, R, U; XML attribute
        // order carries no meaning, so it need not follow the map's order.
        rootElement.setAttribute("USERS_Z",
                String.valueOf(obj.getNumUsersZ()));
        rootElement.setAttribute("USERS_A",
                String.valueOf(obj.getNumUsersA()));
        rootElement.setAttribute("USERS_C",
                String.valueOf(obj.getNumUsersC()));
        rootElement.setAttribute("USERS_H",
                String.valueOf(obj.getNumUsersH()));
        rootElement.setAttribute("USERS_N",
                String.valueOf(obj.getNumUsersN()));
        rootElement.setAttribute("USERS_O",
                String.valueOf(obj.getNumUsersO()));
        rootElement.setAttribute("USERS_R",
                String.valueOf(obj.getNumUsersR()));
        rootElement.setAttribute("USERS_U",
                String.valueOf(obj.getNumUsersU()));
        rootElement.setAttribute("ACTIVE_COURSE_USERS",
                String.valueOf(obj.getNumActiveCourseUsers()));
        rootElement.setAttribute("COURSE_USERS_B",
                String.valueOf(obj.getNumCourseUsersB()));
        rootElement.setAttribute("COURSE_USERS_G",
                String.valueOf(obj.getNumCourseUsersG()));
        rootElement.setAttribute("COURSE_USERS_P",
                String.valueOf(obj.getNumCourseUsersP()));
        rootElement.setAttribute("COURSE_USERS_S",
                String.valueOf(obj.getNumCourseUsersS()));
        rootElement.setAttribute("COURSE_USERS_T",
                String.valueOf(obj.getNumCourseUsersT()));
        rootElement.setAttribute("COURSE_USERS_U",
                String.valueOf(obj.getNumCourseUsersU()));
        // All twenty INST_USERS attributes are written, 1 through 20, including any whose count is
        // zero.
        rootElement.setAttribute("INST_USERS_1",
                String.valueOf(obj.getNumInstUsers1()));
        rootElement.setAttribute("INST_USERS_2",
                String.valueOf(obj.getNumInstUsers2()));
        rootElement.setAttribute("INST_USERS_3",
                String.valueOf(obj.getNumInstUsers3()));
        rootElement.setAttribute("INST_USERS_4",
                String.valueOf(obj.getNumInstUsers4()));
        rootElement.setAttribute("INST_USERS_5",
                String.valueOf(obj.getNumInstUsers5()));
        rootElement.setAttribute("INST_USERS_6",
                String.valueOf(obj.getNumInstUsers6()));
        rootElement.setAttribute("INST_USERS_7",
                String.valueOf(obj.getNumInstUsers7()));
        rootElement.setAttribute("INST_USERS_8",
                String.valueOf(obj.getNumInstUsers8()));
        rootElement.setAttribute("INST_USERS_9",
                String.valueOf(obj.getNumInstUsers9()));
        rootElement.setAttribute("INST_USERS_10",
                String.valueOf(obj.getNumInstUsers10()));
        rootElement.setAttribute("INST_USERS_11",
                String.valueOf(obj.getNumInstUsers11()));
        rootElement.setAttribute("INST_USERS_12",
                String.valueOf(obj.getNumInstUsers12()));
        rootElement.setAttribute("INST_USERS_13",
                String.valueOf(obj.getNumInstUsers13()));
        rootElement.setAttribute("INST_USERS_14",
                String.valueOf(obj.getNumInstUsers14()));
        rootElement.setAttribute("INST_USERS_15",
                String.valueOf(obj.getNumInstUsers15()));
        rootElement.setAttribute("INST_USERS_16",
                String.valueOf(obj.getNumInstUsers16()));
        rootElement.setAttribute("INST_USERS_17",
                String.valueOf(obj.getNumInstUsers17()));
        rootElement.setAttribute("INST_USERS_18",
                String.valueOf(obj.getNumInstUsers18()));
        rootElement.setAttribute("INST_USERS_19",
                String.valueOf(obj.getNumInstUsers19()));
        rootElement.setAttribute("INST_USERS_20",
                String.valueOf(obj.getNumInstUsers20()));
        // The page view, session, extension and login counters close the element; like the others
        // they are written unconditionally.
        rootElement.setAttribute("PAGE_VIEWS",
                String.valueOf(obj.getNumPageViews()));
        rootElement.setAttribute("SESSIONS",
                String.valueOf(obj.getNumSessions()));
        rootElement.setAttribute("COURSE_PAGE_VIEWS",
                String.valueOf(obj.getNumCoursePageViews()));
        rootElement.setAttribute("SYSTEMEXTENSIONS",
                String.valueOf(obj.getNumSystemExensions()));
        rootElement.setAttribute("LOGIN_ATTEMPTS_SUCCESS",
                String.valueOf(obj.getNumLoginAttemptsSuccess()));
        rootElement.setAttribute("LOGIN_ATTEMPTS_FAILURE",
                String.valueOf(obj.getNumLoginAttemptsFailure()));

        return rootElement;
    }

    /**
     * Children are appended in the list's iteration order; an empty list gives an empty
     * PRODUCT_INSTANCE_ACTIVITIES element, and a null list throws NullPointerException at
     * list.iterator().
     */
    @Override
    public Element persistList(List<ProductInstanceActivity> list, Document doc) {
        Element rootElement = doc.createElement("PRODUCT_INSTANCE_ACTIVITIES");

        Iterator<ProductInstanceActivity> i = list.iterator();
        while (i.hasNext()) {
            // persist creates each child in the same doc, which appendChild requires; a node owned
            // by another Document would be rejected with a DOMException.
            rootElement.appendChild(persist(i.next(), doc));
        }
        return rootElement;
    }

    /**
     * Returns "" for a missing Calendar; otherwise converts it to a Date with getTime and formats
     * it through ProductInstanceActivity.formatDate.
     */
    private static String formatDate(Calendar cal) {
        if (cal != null) {
            return ProductInstanceActivity.formatDate(cal.getTime());
        } else {
            return "";
        }
    }
}
