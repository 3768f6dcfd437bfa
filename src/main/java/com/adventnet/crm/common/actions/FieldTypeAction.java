/*
 * Handles the data-type step of the custom-field wizard. Next takes the data type chosen in
 * FieldDetailsForm, sets the data type, module, data type list and title attributes, lets
 * constructFieldPage attach the render object for that type, and forwards to "nextdatatype".
 * Cancel sets only the module and setup-home title and forwards to "canceldatatype". Errors while
 * building the page are printed and the forward still happens.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.FieldDetailsForm;
import com.adventnet.crm.common.util.FieldPageConstructBean;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.LookupDispatchAction;

public class FieldTypeAction extends LookupDispatchAction {
    public static Logger logger = Logger.getLogger("com.adventnet.crm.common.actions.FieldTypeAction.class");

    /**
     * Maps the button captions' resource keys to the method LookupDispatchAction calls.
     */
    protected Map getKeyMethodMap() {
        Map map = new HashMap();
        map.put("crm.button.next", "nextaction");
        map.put("crm.button.cancel", "cancelaction");
        return map;
    }

    public ActionForward nextaction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        request.getSession();
        LinkedHashMap modulemap[] = CommonDBService.getModuleHashMap();
        FieldDetailsForm FieldDetailsform = (FieldDetailsForm) form;
        String datatype = FieldDetailsform.getDatatypelist();
        request.setAttribute("dataType", datatype);
        request.setAttribute("module", request.getParameter("module"));
        request.setAttribute("datatypes", request.getParameter("datatypes"));
        request.setAttribute("title_key", "crm.title.custom.field.data.types");
        // The title parameter is the module's entry in the first module map.
        request.setAttribute("title_param_key", modulemap[0].get(request.getParameter("module")));
        String target = new String("nextdatatype");
        ArrayList dynamicFormList = null;

        try {
            // The tag list is read from a request attribute; when nothing set it, the list stays
            // null.
            dynamicFormList = (ArrayList) request.getAttribute("fielddetailstagList");
        } catch (Exception e) {
            e.printStackTrace();

        }

        try {
            if (dynamicFormList != null) {

                constructFieldPage(dynamicFormList, datatype, request);
            } else {
                constructFieldPage(dynamicFormList, datatype, request);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return mapping.findForward(target);
    }

    /**
     * Copies any attribute name/value pairs from the list into a local map, then puts the render
     * object for the data type into RENDER_OBJECT; a null list skips the copy.
     */
    public void constructFieldPage(ArrayList dynamicFormList, String datatype, HttpServletRequest request) throws Exception {
        HashMap attNameValue = new HashMap();
        FieldPageConstructBean dynaBean = null;
        int sequenceNo = -1;
        int isMandatory = -1;
        String fieldName = null;
        String fieldValue = "";
        String fieldLabel = null;
        String uiType = null;
        String fieldDes = null;
        if (dynamicFormList != null) {
            for (int i = 0; i < dynamicFormList.size(); i++) {
                FieldPageConstructBean fpcb = (FieldPageConstructBean) dynamicFormList.get(i);
                String name = fpcb.getAttributeName();
                String value = fpcb.getAttributeValue();
                attNameValue.put(name, value);
            }

        }
        try {
            DataObject fieldsObj = PersistenceCacheUtil.getRenderObject(datatype);
            request.setAttribute("RENDER_OBJECT", fieldsObj);
        } catch (Exception dae) {
            dae.printStackTrace();
        }

    }

    /**
     * Leaves the wizard; unlike nextaction it sets no title parameter.
     */
    public ActionForward cancelaction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        String target = new String("canceldatatype");
        request.setAttribute("module", request.getParameter("module"));
        request.setAttribute("title_key", "crm.title.setup.home");
        return mapping.findForward(target);
    }
}
