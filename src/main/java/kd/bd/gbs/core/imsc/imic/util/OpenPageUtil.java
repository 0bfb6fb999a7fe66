/*
 * Opens a form page for an app from a parameter map. The page is set up as a list, a report or a
 * plain form, chosen from the form's metadata model type when the caller gives no type.
 * openConfigPage finds the main page view and the app's page view, builds a FormShowParameter
 * through createFormShowParameter, and shows it from the calling view or from the app view.
 * createFormShowParameter first normalizes the map: it adds the list setup or a formId default and
 * renames the status key. It then copies matching entries onto the show parameter's non-final
 * fields by reflection, walking up the class chain, and also sets the same map as custom params.
 */
package kd.bd.gbs.core.imsc.imic.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

/**
 * 打开页面
 *
 */
public class OpenPageUtil {

    private static final Log logger = LogFactory.getLog(OpenPageUtil.class);

    private static final String LIST_SHOW_PARAMETER = "ListShowParameter";

    private static final String FORM_SHOW_PARAMETER = "FormShowParameter";

    private static final String BASE_FORM_MODEL = "BaseFormModel";

    private static final String BILL_FORM_MODEL = "BillFormModel";

    private static final String MODAL = "Modal";

    private static final String REPORT_SHOW_PARAMETER = "ReportShowParameter";

    private static final String REPORT_FORM_MODEL = "ReportFormModel";

    /**
     * Key of the bill form id that setListParam fills in for bill entity lists when the caller
     * left it blank.
     */
    private static final String BILL_FORM_ID = "billFormId";

    private static final String FORM_NUMBER = "formnumber";

    private OpenPageUtil() {
    }

    /**
     * 打开页面
     *
     * @param appId  应用编号
     * @param params 参数
     */

    public static void openConfigPage(String appId, Map<String, Object> params) {
        // The caller must put the current view under "view". A null appId or a missing view only
        // logs and returns, so nothing is shown.
        IFormView view = (IFormView) params.get("view");
        if (appId == null || view == null) {
            logger.info("OpenPageUtil----appID or parameter in map is error");

        } else {
            String formNumber = (String) params.get(FORM_NUMBER);

            if (StringUtils.isBlank(formNumber)) {
                logger.info("OpenPageUtil--------formnumber is null");
                return;
            }

            // An explicit "parametertype" entry wins. Otherwise the type is read from the form's
            // metadata.
            String parameterType = getParameterType(params);

            Map<String, Object> parameter = (Map<String, Object>) params.get("parameter");

            IFormView mainPageView = getMainPageView(view);

            // The app page is looked up by appId followed by the main page id. For example, appId
            // "abc" and main page id "root1" give "abcroot1". When no such view exists, the method
            // returns silently without showing anything.
            IFormView appPageView = mainPageView.getViewNoPlugin(appId + mainPageView.getPageId());
            if (appPageView != null) {
                // When the app page is the calling view itself, the calling view object is used,
                // so the branch below shows the form directly through it.
                if (appPageView.getPageId().equalsIgnoreCase(view.getPageId())) {
                    appPageView = view;
                }
                String openType = (String) params.get("opentype");
                FormShowParameter fsp = createFormShowParameter(formNumber, parameterType,
                        parameter, openType);

                fsp.setAppId(appId);
                // The caller's custom parameters are applied after those createFormShowParameter
                // set from the parameter map. The "switchToApp" and "appid" entries are set after
                // both.
                Map<String, Object> customParams = (Map<String, Object>) params.get("customparameters");
                if (customParams != null) {
                    fsp.setCustomParams(customParams);
                }

                if (StringUtils.equals(formNumber, "bos_param_console")) {
                    fsp.setCustomParam("switchToApp", appId);
                }

                fsp.setCustomParam("appid", appId);
                // The page id joins the form number, an underscore, the result of randomNumber(16)
                // and the main page id. Repeated opens of the same form therefore get distinct
                // page ids under the same main page.
                fsp.setPageId(formNumber + "_"
                        + kd.bos.login.utils.StringUtils.randomNumber(16)
                        + mainPageView.getPageId());

                // When the call comes from another page, the form is shown in the app page view,
                // and that view is then passed to the calling view's sendFormAction.
                if (view.getPageId().equals(appPageView.getPageId())) {
                    view.showForm(fsp);
                } else {
                    appPageView.showForm(fsp);
                    view.sendFormAction(appPageView);
                }

            }

        }

    }

    /**
     * BaseFormModel and BillFormModel map to ListShowParameter, ReportFormModel maps to
     * ReportShowParameter, and any other model type maps to FormShowParameter. An explicit value
     * is used as given through toString. Only ListShowParameter is tested later, ignoring case, so
     * any other explicit value gets the plain form setup.
     */
    private static String getParameterType(Map<String, Object> params) {

        String parameterType = "";
        Object objParamType = params.get("parametertype");
        if (StringUtils.isBlank(objParamType)) {
            String formNumber = (String) params.get(FORM_NUMBER);

            String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            String modelType = formMetadata.getModelType();

            if (StringUtils.equals(modelType, BASE_FORM_MODEL) || StringUtils.equals(modelType, BILL_FORM_MODEL)) {

                parameterType = LIST_SHOW_PARAMETER;
            } else if (REPORT_FORM_MODEL.equals(modelType)) {

                parameterType = REPORT_SHOW_PARAMETER;
            } else {
                parameterType = FORM_SHOW_PARAMETER;
            }
        } else {
            parameterType = objParamType.toString();
        }

        return parameterType;

    }

    /**
     * getMainView is tried first. If it returns null, the root page id from the view's show
     * parameter is used. A KDException is thrown when neither yields a view, and it propagates out
     * of openConfigPage.
     */
    private static IFormView getMainPageView(IFormView myAppView) {

        IFormView mainPageView = myAppView.getMainView();
        if (mainPageView == null) {
            String rootPageId = myAppView.getFormShowParameter().getRootPageId();
            mainPageView = myAppView.getView(rootPageId);
            if (mainPageView == null) {
                throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
            }

        }
        return mainPageView;

    }

    private static FormShowParameter createFormShowParameter(String formId, String parameterType,
                                                             Map<String, Object> parameter, String openType) {

        // A null parameter map becomes an empty map, which still gets the list setup or the
        // formId default.
        if (parameter == null) {
            parameter = new HashMap<>(8);
        }
        // Only the list type goes through setListParam. Report and form types both just default
        // "formId" to the form number, keeping any formId the caller supplied.
        if (parameterType.equalsIgnoreCase(LIST_SHOW_PARAMETER)) {

            setListParam(formId, parameter);
        } else {

            parameter.putIfAbsent("formId", formId);
        }

        // The entry is renamed to "Status" in the map used by the factory and the custom params.
        // exeClass compares names ignoring case, so the renamed key still reaches setStatusField.
        Object status = parameter.remove("status");
        if (status != null) {
            parameter.put("Status", status);

        }

        // The factory builds its show parameter from the map. setParameterValue then reflects over
        // sp.getClass(), so fields declared on that runtime class are covered as well as inherited
        // ones.
        FormShowParameter sp = FormShowParameter.createFormShowParameter(parameter);

        setParameterValue(sp, parameter);
        setOpenType(sp, parameter, openType);
        sp.setCustomParams(parameter);
        return sp;

    }

    /**
     * The form is marked as a list and its entity id is read from the form config. An entity id of
     * "empty" skips both the bill form default and the filter handling.
     */
    private static void setListParam(String formId, Map<String, Object> parameter) {

        parameter.put("type", "list");

        String entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        if (!"empty".equalsIgnoreCase(entityId)) {

            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
            String billFormId = (String) parameter.get(BILL_FORM_ID);
            if (dt instanceof BillEntityType && StringUtils.isBlank(billFormId)) {
                parameter.put(BILL_FORM_ID, formId);
            }
            // The filter condition must arrive as a JSON string. A missing or blank value adds no
            // listFilterParameter entry.
            String filterConditionStr = (String) parameter.get("filtercondition");
            FilterCondition filterCondition = null;
            if (StringUtils.isNotBlank(filterConditionStr)) {
                filterCondition = SerializationUtils.fromJsonString(filterConditionStr,
                        FilterCondition.class);
            }
            if (filterCondition != null) {

                FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition);

                // buildFilter has to run before getQFilter, which reads the filter it produced.
                filterBuilder.buildFilter();

                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(filterBuilder.getQFilter());


                List<IDataEntityType> dataEntityTypes = new ArrayList<>();

                dataEntityTypes.add(OrmUtils.getDataEntityType(ListFilterParameter.class));
                DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);

                // The filter condition JSON is turned into a QFilter, wrapped in a ListFilterParameter and
                // stored as a string.
                // exeClass later rebuilds it through setListFilterParameterField.
                parameter.put("listFilterParameter", dcJsonSerializer.serializeToString(listFilterParameter, null));
            }
        }

    }

    /**
     * An isModal of "1" gives a modal window without a title, and "0" gives a new tab in
     * "_submaintab_". Any other value, or none, falls back to openType. There, only an exact
     * "Modal" gives a modal window with the title left as is. Everything else, including null,
     * gives the new tab.
     */
    private static void setOpenType(FormShowParameter sp, Map<String, Object> parameter, String openType) {

        String isModal = (String) parameter.get("isModal");
        if ("1".equals(isModal)) {
            sp.getOpenStyle().setShowType(ShowType.Modal);
            sp.setShowTitle(false);
        } else if ("0".equals(isModal)) {
            sp.getOpenStyle().setShowType(ShowType.NewTabPage);
            sp.getOpenStyle().setTargetKey("_submaintab_");
        } else {
            if (MODAL.equals(openType)) {
                sp.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                sp.getOpenStyle().setShowType(ShowType.NewTabPage);
                sp.getOpenStyle().setTargetKey("_submaintab_");
            }
        }
    }

    /**
     * 给formshowParameter设置值
     *
     * @param showParameter parameter
     * @param params        参数
     */

    private static void setParameterValue(FormShowParameter showParameter, Map<String, Object> params) {
        if (params != null) {
            Class<?> clazz = showParameter.getClass();
            try {
                // Any other exception stops all remaining field assignment, including superclass
                // fields, and is only logged. The form is still shown, with only some fields set.
                exeClass(showParameter, params, clazz);
            } catch (Exception e) {

                logger.error(e);
            }
        }

    }

    /**
     * Fields are handled class by class up to Object, and only non-final fields are touched. Each
     * field takes the first map entry whose key equals its name ignoring case. For example, key
     * "Caption" sets field "caption". Because of the break, keys that differ only in case set the
     * field once, in map iteration order.
     */
    private static void exeClass(FormShowParameter showParameter, Map<String, Object> params, Class<?> clazz)
            throws IllegalArgumentException, IllegalAccessException {
        if (clazz == Object.class) {
            return;
        }
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (!Modifier.isFinal(field.getModifiers())) {
                ReflectionUtils.makeAccessible(field);
                String paramName = field.getName();
                // The generic type name is the full name, such as "java.lang.String" or
                // "java.util.Map<java.lang.String, java.lang.Object>". setOtherField matches on
                // its suffix.
                String type = field.getGenericType().getTypeName();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String pName = entry.getKey();
                    if (paramName.equalsIgnoreCase(pName)) {
                        // A value that does not parse for its field leaves only that field unset.
                        try {
                            if (pName.equalsIgnoreCase("status")) {
                                setStatusField(showParameter, field, entry);
                            } else if (pName.equalsIgnoreCase("listFilterParameter")) {
                                String paramValue = (String) params.get(pName);
                                setListFilterParameterField(showParameter, field, paramValue);
                            } else {
                                String paramValue = "";
                                // A LinkedHashMap value is read as a locale map and reduced to its
                                // value for the current locale. Any value that is neither that nor
                                // a String becomes "". Object and String fields then get "", and
                                // numeric fields fail to parse.
                                if (params.get(pName) instanceof LinkedHashMap) {
                                    LinkedHashMap<String, String> paramLinkedHashMap = (LinkedHashMap<String, String>) params
                                            .get(pName);
                                    LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
                                    paramValue = captionName.getLocaleValue();
                                } else if (params.get(pName) instanceof String) {
                                    paramValue = (String) params.get(pName);
                                }
                                setOtherField(showParameter, field, type, paramValue);
                            }
                        } catch (IllegalArgumentException e) {
                            logger.error(e);
                        }
                        break;
                    }

                }
            }

        }

        exeClass(showParameter, params, clazz.getSuperclass());

    }

    /**
     * The order of the checks matters because they test suffixes. "java.lang.Object" and
     * "java.lang.String" hit the first two branches. A Map<String, Object> type ends with
     * "Object>", so it reaches only the last branch. Boolean.parseBoolean never throws and gives
     * false for anything but "true", ignoring case. Types matching no suffix leave the field
     * untouched.
     */
    private static void setOtherField(FormShowParameter showParameter, Field field, String type, String paramValue)
            throws IllegalAccessException {
        if (type.endsWith("Object")) {
            field.set(showParameter, paramValue);
        } else if (type.endsWith("String")) {
            field.set(showParameter, paramValue);

        } else if (type.endsWith("int") || type.endsWith("Integer")) {
            field.set(showParameter, Integer.parseInt(paramValue));
        } else if (type.endsWith("double") || type.endsWith("Double")) {
            field.set(showParameter, Double.parseDouble(paramValue));
        } else if (type.endsWith("boolean") || type.endsWith("Boolean")) {
            field.set(showParameter, Boolean.parseBoolean(paramValue));
        } else if (type.endsWith("float") || type.endsWith("Float")) {
            field.set(showParameter, Float.parseFloat(paramValue));
        } else if (type.endsWith("short") || type.endsWith("Short")) {
            field.set(showParameter, Short.parseShort(paramValue));
        } else if (type.endsWith("long") || type.endsWith("Long")) {
            field.set(showParameter, Long.parseLong(paramValue));
        } else if (type.endsWith("byte") || type.endsWith("Byte")) {
            field.set(showParameter, Byte.parseByte(paramValue));
        } else if (type.endsWith("Map<java.lang.String, java.lang.Object>")) {
            // The value is parsed as a JSON object into a Map.
            field.set(showParameter, SerializationUtils.fromJsonString(paramValue, Map.class));
        }
    }

    private static void setListFilterParameterField(FormShowParameter showParameter, Field field, String paramValue)
            throws IllegalAccessException {
        // The value is the serialized ListFilterParameter that setListParam stored.
        ListFilterParameter filterParameter = (ListFilterParameter) new DcJsonSerializer(Collections.singletonList(
                OrmUtils.getDataEntityType(ListFilterParameter.class))).deserializeFromString(paramValue, null);
        field.set(showParameter, filterParameter);
    }

    /**
     * The value must be a String holding an integer, which OperationStatus.forValue turns into the
     * status. A value that fails to parse throws NumberFormatException, which exeClass catches for
     * this field only.
     */
    private static void setStatusField(FormShowParameter showParameter, Field field, Map.Entry<String, Object> entry)
            throws IllegalAccessException {

        int paramValue = Integer.parseInt((String) entry.getValue());
        field.set(showParameter, OperationStatus.forValue(paramValue));
    }
}
