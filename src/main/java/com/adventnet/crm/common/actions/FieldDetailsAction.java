/*
 * Handles the Previous, Next and Cancel buttons of the custom-field details step. The submitted
 * button label is mapped by LookupDispatchAction through getKeyMethodMap to one of the three
 * action methods. Next checks whether the chosen label already exists in the module; on a
 * duplicate it records an error, reattaches the render object for the chosen data type and
 * forwards to "failure", otherwise it forwards to "nextfielddetails". Every method sets the module
 * and title request attributes, taking the title parameter from the first module map.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.FieldDetailsForm;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.LookupDispatchAction;

public class FieldDetailsAction extends LookupDispatchAction {
    public FieldDetailsAction() {
        super();
    }

    public static Logger logger = Logger.getLogger("FieldDetailsAction.class");

    /**
     * Keys are message-resource keys of the button captions; LookupDispatchAction finds the key
     * whose text matches the pressed button and calls the method named here.
     */
    protected Map getKeyMethodMap() {
        Map map = new HashMap();

        map.put("crm.button.previous", "previousaction");
        map.put("crm.button.next", "nextaction");
        map.put("crm.button.cancel", "cancelaction");

        return map;
    }

    /**
     * Reads the field settings from the shared FieldDetailsForm, writes them back and checks the
     * label for duplicates before moving on.
     */
    public ActionForward nextaction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String target = null;
        String module = request.getParameter("module");
        LinkedHashMap modulemap[] = CommonDBService.getModuleHashMap();
        FieldDetailsForm fdform = (FieldDetailsForm) form;

        FieldDetailsForm FieldDetailsform = (FieldDetailsForm) form;
        String datatypelist = FieldDetailsform.getDatatypelist();

        String label = FieldDetailsform.getLabel();
        int length = FieldDetailsform.getFieldlength();
        int decimalPlaces = FieldDetailsform.getDecimalPlaces();
        String name = FieldDetailsform.getName();
        String description = FieldDetailsform.getDescription();
        String options = FieldDetailsform.getFieldOptions();
        boolean isSorted = FieldDetailsform.getIsSorted();
        boolean isDefault = FieldDetailsform.getIsDefault();

        FieldDetailsform.setLabel(label);
        FieldDetailsform.setName(name);
        FieldDetailsform.setFieldlength(length);
        FieldDetailsform.setDecimalPlaces(decimalPlaces);
        FieldDetailsform.setDescription(description);
        FieldDetailsform.setFieldOptions(options);
        FieldDetailsform.setIsSorted(isSorted);
        FieldDetailsform.setIsDefault(isDefault);

        request.setAttribute("module", module);
        request.setAttribute("title_key", "crm.title.custom.field.data.types");
        request.setAttribute("title_param_key", modulemap[0].get(module));
        // The lookup result decides duplicates: it holds CrmField rows only when a field with this
        // label already exists for the module.
        DataObject labelObj = CommonDBService.checkLabelField(label, module);
        String nameAlreadyExists = null;
        String labelAlreadyExists = null;
        try {
            // If this check throws, the exception is printed and the label is treated as new.
            if (labelObj.containsTable("CrmField")) {
                labelAlreadyExists = "LabelAlreadyExists";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (labelAlreadyExists != null) {
            setError("error.duplicate.label", mapping, form, request, response);
            target = "failure";
            // The failure page redraws the field form for the same data type, so its render object
            // is loaded again.
            DataObject fieldsObj = PersistenceCacheUtil.getRenderObject(datatypelist);
            request.setAttribute("RENDER_OBJECT", fieldsObj);
            return mapping.findForward(target);
        }
        target = new String("nextfielddetails");
        return mapping.findForward(target);
    }

    /**
     * Saves the given message key as a global error on the request for the forwarded page.
     */
    private void setError(String errorlabel, ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(errorlabel));
        if (!errors.empty()) {
            saveErrors(request, errors);
        }

    }

    /**
     * Goes back to the data-type step, keeping the chosen data type and options in the form.
     */
    public ActionForward previousaction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        LinkedHashMap modulemap[] = CommonDBService.getModuleHashMap();
        FieldDetailsForm fdform = (FieldDetailsForm) form;
        String options = fdform.getFieldOptions();
        String datatypelist = fdform.getDatatypelist();
        fdform.setDatatypelist(datatypelist);
        fdform.setFieldOptions(options);
        String target = new String("previousfielddetails");
        String module = request.getParameter("module");
        request.setAttribute("module", module);
        request.setAttribute("title_key", "crm.title.custom.field.data.types");
        request.setAttribute("title_param_key", modulemap[0].get(module));
        return mapping.findForward(target);
    }

    /**
     * Leaves the wizard for the setup home page, whose title key is set here.
     */
    public ActionForward cancelaction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        String target = new String("cancelfielddetails");
        LinkedHashMap modulemap[] = CommonDBService.getModuleHashMap();
        String module = request.getParameter("module");
        request.setAttribute("module", module);
        request.setAttribute("title_key", "crm.title.setup.home");
        request.setAttribute("title_param_key", modulemap[0].get(module));
        return mapping.findForward(target);
    }
}
