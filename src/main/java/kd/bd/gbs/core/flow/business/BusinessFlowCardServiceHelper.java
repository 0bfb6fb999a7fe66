/*
 * Reads and writes flow-card schemes (gbs_flowscheme) and their nodes (gbs_flownode) as designer
 * JSON. On save, buildOrGetFlowDym creates or loads the scheme and stamps the user and time. It
 * also replaces uploaded node icons with attachment URLs and stores the whole JSON in config_tag.
 * saveFlowConf then persists the scheme, and saveFlowNodes brings the node rows into line with the
 * config's nodes by node id. On read, config_tag is parsed back, node names and tips are overlaid
 * with localized values from the node rows, and item nodes whose jump target the current user
 * cannot open are disabled. Newlines in tips are stored as LINESIGN and restored on read.
 */
package kd.bd.gbs.core.flow.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.gbs.core.common.constants.BizCommonConstants;
import kd.bd.gbs.core.flow.common.Enum.FlowCardJumpTypeEnum;
import kd.bd.gbs.core.flow.common.util.FlowPermissionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;

/**
 * 业务流程卡片serviceHelper
 *
 */
public class BusinessFlowCardServiceHelper {

    /**
     * Characters swapped for an underscore in uploaded file names before the storage path is
     * built; a+b=c.png becomes a_b_c.png.
     */
    private static final String[] SPECIAL_SYMBOLS = {"%", "=", "+", "&"};

    /**
     * Stored in place of each newline in node tips and text content; saveFlowNodes writes it and
     * handleFlowConfigLang turns it back into newlines.
     */
    private static final String LINESIGN = "!#!";

    private static final Log log = LogFactory.getLog(BusinessFlowCardServiceHelper.class);

    /**
     * Scheme columns loaded for reads and saves; config_tag holds the full designer JSON, and
     * ispreset is copied into every returned config.
     */
    private static final String SELECT_FLOW_FIELDS = String.join(BizCommonConstants.COMMA_SYMBOL,
            BizCommonConstants.ID,
            "creator",
            "createtime",
            BizCommonConstants.MODIFIER,
            BizCommonConstants.MODIFYTIME,
            "config",
            "config_tag",
            BizCommonConstants.NUMBER,
            "name",
            "ispreset");

    /**
     * Node columns read by queryFlowNodesByFlowId so that names and tips can be localized.
     */
    public static final String SELECT_FLOWNODE_FIELDS = String.join(BizCommonConstants.COMMA_SYMBOL,
            "nodeid",
            "flowscheme",
            BizCommonConstants.NAME,
            "tip");

    /**
     * 根据流程id查询流程的配置
     *
     * @param flowIdList 流程id
     * @return 流程详细信息
     */
    public static JSONArray getFlowConfigArray(List<Long> flowIdList) {
        // Returns null rather than an empty array when none of the ids match a scheme.
        DynamicObject[] flowDymArr = queryFlowConfByIds(flowIdList);
        if (flowDymArr.length < 1) {
            return null;
        }
        // Indexing by id lets the output follow the caller's list order instead of the query
        // order; ids with no row are skipped, and an id listed twice appears twice.
        Map<Long, DynamicObject> flowIdMap = new HashMap<>(flowDymArr.length);
        for (DynamicObject flowDym : flowDymArr) {
            flowIdMap.put(flowDym.getLong(BizCommonConstants.ID), flowDym);
        }
        JSONArray jsonArr = new JSONArray(flowDymArr.length);
        for (Long flowId : flowIdList) {
            if (flowIdMap.get(flowId) == null) {
                continue;
            }
            jsonArr.add(handleFlowConfigLang(flowIdMap.get(flowId)));
        }
        return jsonArr;
    }

    public static JSONObject getFlowConfig(long flowId) {
        // An unknown id is logged and gives an empty JSON object rather than an exception.
        DynamicObject flowConfigDym = queryFlowConfById(flowId);
        if (flowConfigDym == null) {
            log.error("flowId: {} is illegal.", flowId);
            return new JSONObject();
        }
        return handleFlowConfigLang(flowConfigDym);
    }

    /**
     * 保存流程设计器数据
     */
    public static Long saveFlowConfig(Long flowId, String appId, JSONObject flowConfig) {
        // The scheme is saved first so that saveFlowNodes gets its real id. Node save failures are
        // rolled back and logged inside saveFlowNodes, so the scheme id is still returned.
        DynamicObject flowConfigDym = buildOrGetFlowDym(flowId, appId, flowConfig);
        long pk = saveFlowConf(flowConfigDym);
        saveFlowNodes(pk, flowConfig);
        return pk;
    }

    /**
     * 保存流程节点
     * 这里的保存逻辑：
     * 新增修改删除都在当前方法实现。
     * 1.先从流程配置数据中解析出节点信息
     * 2.避免多次查询数据库，将新增的数据放在新增集合，能进循环的全是修改数据，将不做修改的数据从最后清除即可
     * 3.查询出当前流程下的节点信息，以节点编号Id作为map的key值
     * 4.遍历（流程节点配置数据），以流程配置节点id作为比对依据，有就修改，没有就新增，
     * 5.这里需要注意，可能存在流程节点删除，需要清除流程配置中没有的数据
     */
    private static void saveFlowNodes(long flowId, JSONObject flowConfig) {
        // Every existing node of this scheme is keyed by nodeid; the ids still left in the map
        // after the loop are nodes the config no longer has, and they get deleted.
        DynamicObject[] flowNodeArr = BusinessDataServiceHelper.load("gbs_flownode",
                "id,name,tip,flowscheme,nodeid", new QFilter("flowscheme", "=", flowId).toArray());
        Map<String, DynamicObject> nodeIdMap = new HashMap<>(flowNodeArr.length);
        for (DynamicObject flowNodeDym : flowNodeArr) {
            nodeIdMap.put(flowNodeDym.getString("nodeid"), flowNodeDym);
        }
        List<DynamicObject> oldNodeDymList = new ArrayList<>(BizCommonConstants.INITCAPACITY_HASHMAP);
        List<DynamicObject> newNodeDymList = new ArrayList<>(BizCommonConstants.INITCAPACITY_HASHMAP);
        JSONArray nodeDataArr = flowConfig.getJSONArray("nodes");
        // Precondition: flowConfig has a nodes array, and each node has an id and properties with
        // a type; a missing one throws before any write happens.
        for (Object data : nodeDataArr) {
            Map<String, Object> nodeMap = (LinkedHashMap) data;
            String nodeId = (String) nodeMap.get("id");
            Map<String, Object> nodePropMap = (LinkedHashMap) nodeMap.get("properties");
            String nodeType = (String) nodePropMap.get("type");
            // Judge nodes are never stored as rows, and because their id is not removed from the
            // map, an existing row with that nodeid falls into the delete set.
            if (nodeType.equals("node-judge")) {
                continue;
            }
            // Existing rows are updated in place and unknown ids get a new gbs_flownode object;
            // both lists are saved later in one transaction.
            DynamicObject nodeDym = nodeIdMap.get(nodeId);
            if (nodeDym == null) {
                nodeDym = BusinessDataServiceHelper.newDynamicObject("gbs_flownode");
                newNodeDymList.add(nodeDym);
            } else {
                oldNodeDymList.add(nodeDym);
            }
            nodeDym.set("nodeid", nodeId);
            nodeDym.set("flowscheme_id", flowId);
            String nodeName = (String) nodePropMap.get("name");
            nodeDym.set(BizCommonConstants.NAME, nodeName);
            // Item nodes keep their tip and text nodes keep their content in the same tip column,
            // with newlines replaced; an empty value leaves the stored tip as it was.
            if (nodeType.equals("node-item")) {
                String tip = (String) nodePropMap.get("tip");
                if (!StringUtils.isEmpty(tip)) {
                    tip = tip.replace("\n", LINESIGN);
                    nodeDym.set("tip", tip);
                }
            } else if (nodeType.equals("node-text")) {
                String content = (String) nodePropMap.get("content");
                if (!StringUtils.isEmpty(content)) {
                    content = content.replace("\n", LINESIGN);
                    nodeDym.set("tip", content);
                }
            }
            // Removing the id marks the row as still present, so it survives the delete below.
            nodeIdMap.remove(nodeId);
        }
        // The delete, update and insert steps run in their own new transaction; any exception
        // rolls all of them back and is only logged, not rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                Set<String> deleteNodeIds = nodeIdMap.keySet();
                if (!deleteNodeIds.isEmpty()) {
                    // The extra flowscheme condition limits the delete to this scheme, so rows of
                    // other schemes with the same nodeid are not touched.
                    QFilter deleteQ = new QFilter("nodeid", "in", deleteNodeIds);
                    deleteQ.and("flowscheme", "=", flowId);
                    DeleteServiceHelper.delete("gbs_flownode", deleteQ.toArray());
                }
                if (!oldNodeDymList.isEmpty()) {
                    SaveServiceHelper.save(oldNodeDymList.toArray(new DynamicObject[0]));
                }
                if (!newNodeDymList.isEmpty()) {
                    SaveServiceHelper.save(newNodeDymList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                h.markRollback();
                log.error(e);
            }
        }
    }

    private static DynamicObject buildOrGetFlowDym(Long flowId, String appId, JSONObject config) {
        DynamicObject flowScheme;
        Date date = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // A null id means a new scheme. The id is generated before the save so the fallback number
        // and the config can already use it.
        if (flowId == null) {
            flowScheme = BusinessDataServiceHelper.newDynamicObject("gbs_flowscheme");
            flowId = DB.genLongId("t_gbs_flowscheme");
            flowScheme.set(BizCommonConstants.ID, flowId);
            flowScheme.set("creator", userId);
            flowScheme.set("createtime", date);
            flowScheme.set("bizapp", appId);
            String number = CodeRuleServiceHelper.getNumber("gbs_flowscheme", flowScheme, null);
            // The code rule may yield no number; the fallback is LCDH- plus the id, for example
            // LCDH-123 for id 123.
            if (StringUtils.isEmpty(number) || BizCommonConstants.EMPTY.equals(number.trim())) {
                number = "LCDH-" + flowId;
            }
            flowScheme.set(BizCommonConstants.NUMBER, number);
        } else {
            // An existing id must still resolve to a scheme; otherwise a localized KDBizException
            // names the id.
            flowScheme = queryFlowConfById(flowId);
            if (flowScheme == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("流程“%s”不存在。",
                        "BusinessFlowCardServiceHelper_3", BizCommonConstants.BD_GBS_CORE), flowId));
            }
        }
        // This writes into the caller's own config object, so both the stored JSON and the caller
        // carry the id as a string.
        config.fluentPut("id", flowId.toString());
        flowScheme.set(BizCommonConstants.NAME, config.getString(BizCommonConstants.NAME));
        if (StringUtils.isNotBlank(config.toString())) {
            JSONArray nodeDataArr = config.getJSONArray("nodes");
            for (Object data : nodeDataArr) {
                Map<String, Object> nodeMap = (LinkedHashMap) data;
                String nodeId = (String) nodeMap.get("id");
                Map<String, Object> nodePropMap = (LinkedHashMap) nodeMap.get("properties");
                // Only nodes with iconType upload and a non-null icon are processed; their icon
                // path is replaced by the attachment URL from fileUpload before the config is
                // serialized.
                if (!"upload".equals(nodePropMap.get("iconType")) || nodePropMap.get("icon") == null) {
                    continue;
                }
                String filePath = (String) nodePropMap.get("icon");
                if (!StringUtils.isEmpty(filePath)) {
                    String realPath = fileUpload(nodeId, filePath);
                    nodePropMap.put("icon", realPath);
                }
            }
            // config_tag keeps the whole designer JSON, including the replaced icon URLs;
            // saveFlowNodes later reads the same object.
            flowScheme.set("config_tag", JSON.toJSONString(config));
        }
        // The modifier and modify time are stamped for both new and existing schemes; the creator
        // is set only for new ones.
        flowScheme.set(BizCommonConstants.MODIFIER, userId);
        flowScheme.set(BizCommonConstants.MODIFYTIME, date);
        return flowScheme;
    }

    private static JSONObject handleFlowConfigLang(DynamicObject flowConfigDym) {
        JSONObject result = new JSONObject();
        result.put("ispreset", flowConfigDym.getBoolean("ispreset"));
        String config = flowConfigDym.getString("config_tag");
        // Without config_tag, the result carries only ispreset.
        if (StringUtils.isBlank(config)) {
            return result;
        }
        // Parsing replaces the starter object, so ispreset is written again, and the name comes
        // from the scheme's localized name.
        result = JSON.parseObject(config);
        result.put("ispreset", flowConfigDym.getBoolean("ispreset"));
        result.put(BizCommonConstants.NAME, getLocaleValue(flowConfigDym, BizCommonConstants.NAME));
        JSONArray nodeDatas = result.getJSONArray("nodes");
        if (CollectionUtils.isEmpty(nodeDatas)) {
            return result;
        }
        long flowId = flowConfigDym.getLong(BizCommonConstants.ID);
        // Node rows supply localized names and tips keyed by nodeid; if a nodeid appears twice,
        // the later row wins.
        DynamicObject[] flowNodes = queryFlowNodesByFlowId(flowId);
        if (ArrayUtils.isEmpty(flowNodes)) {
            return result;
        }
        Map<String, String> nameMapping = Arrays.stream(flowNodes).collect(Collectors.toMap(node -> node.getString("nodeid"),
                node -> getLocaleValue(node, BizCommonConstants.NAME), (k1, k2) -> k2));
        Map<String, String> tipMapping = Arrays.stream(flowNodes).collect(Collectors.toMap(node -> node.getString("nodeid"),
                node -> getLocaleValue(node, "tip"), (k1, k2) -> k2));
        Long userId = RequestContext.get().getCurrUserId();
        // Both maps are shared by every permission check in this call and handed to
        // FlowPermissionUtil.
        Map<String, Boolean> appPermissionMap = new HashMap<>(BizCommonConstants.INITCAPACITY_HASHMAP);
        Map<String, AppInfo> appInfoMap = new HashMap<>(BizCommonConstants.INITCAPACITY_HASHMAP);
        for (Object data : nodeDatas) {
            JSONObject nodeJson = (JSONObject) data;
            JSONObject jsonProp = nodeJson.getJSONObject("properties");
            String nodeType = jsonProp.getString("type");
            if (nodeType.equals("node-judge")) {
                continue;
            }
            String nodeId = nodeJson.getString("id");
            if (!StringUtils.isEmpty(nameMapping.get(nodeId))) {
                jsonProp.put(BizCommonConstants.NAME, nameMapping.get(nodeId));
            }
            // An item node starts enabled with a pointer cursor. The cursor drops to default when
            // there is nothing to open, and a failed permission check disables the node with a
            // localized no-permission tip.
            Boolean hasPermission = Boolean.TRUE;
            if ("node-item".equals(nodeType)) {
                jsonProp.put("disabled", Boolean.FALSE);
                jsonProp.put("tipText", "");
                jsonProp.put("cursor", "pointer");
                String tipMsg = tipMapping.get(nodeId);
                if (!StringUtils.isEmpty(tipMsg)) {
                    tipMsg = tipMsg.replace(LINESIGN, "\n");
                    jsonProp.put("tip", tipMsg);
                }
                String jumpType = jsonProp.getString("jumpType");
                if (StringUtils.isEmpty(jumpType)) {
                    jsonProp.put("cursor", "default");
                    continue;
                }
                // Link jumps need no permission check; only an empty jumpText makes them
                // non-clickable.
                if (jumpType.equals(FlowCardJumpTypeEnum.LINK.getJumpType())) {
                    if (StringUtils.isEmpty(jsonProp.getString("jumpText"))) {
                        jsonProp.put("cursor", "default");
                    }
                    continue;
                }
                String jumpId = jsonProp.getString("jumpId");
                String appId = jsonProp.getString("appId");
                if (StringUtils.isEmpty(jumpId)) {
                    jsonProp.put("cursor", "default");
                    continue;
                }
                // An app jump with no appId stays enabled without a check. Any other jump type is
                // treated as a form id whose business app is looked up, and a form with no app is
                // denied.
                if (jumpType.equals(FlowCardJumpTypeEnum.APP.getJumpType())) {
                    if (StringUtils.isEmpty(appId)) {
                        continue;
                    }
                    hasPermission = FlowPermissionUtil.checkAppMenuPermission(appId, jumpId, userId, appInfoMap, appPermissionMap);
                } else if (jumpType.equals(FlowCardJumpTypeEnum.LINK.getJumpType())) {
                    continue;
                } else {
                    String appNum = FormMetadataCache.getFormConfig(jumpId).getBizAppNumber();
                    if (appNum == null) {
                        hasPermission = Boolean.FALSE;
                    } else {
                        hasPermission = FlowPermissionUtil.checkAppPermission(appNum, userId, jumpId, appInfoMap, appPermissionMap);
                    }
                }
                if (!hasPermission) {
                    jsonProp.put("disabled", Boolean.TRUE);
                    jsonProp.put("tipText", ResManager.loadKDString("暂无权限", "BusinessFlowCardServiceHelper_2", BizCommonConstants.BD_GBS_CORE));
                    jsonProp.put("cursor", "not-allowed");
                }
                continue;
            } else if ("node-text".equals(nodeType)) {
                // Text nodes show the stored tip as their content, with newlines restored.
                String tipMsg = tipMapping.get(nodeId);
                if (!StringUtils.isEmpty(tipMsg)) {
                    tipMsg = tipMsg.replace(LINESIGN, "\n");
                    jsonProp.put("content", tipMsg);
                }

            }
        }
        return result;
    }

    private static String getLocaleValue(DynamicObject dyn, String propertyName) {
        ILocaleString localeString = dyn.getLocaleString(propertyName);
        LocaleString localeStr = LocaleString.fromMap(localeString);
        // The GLang item is removed before resolving. The result then falls back to the plain
        // property string and then to an empty string, so null is never returned.
        localeStr.setItem("GLang", null);
        String localeValue = localeStr.getLocaleValue();
        if (StringUtils.isNotBlank(localeValue)) {
            return localeValue;
        }
        String defValue = dyn.getString(propertyName);
        if (StringUtils.isNotBlank(defValue)) {
            return defValue;
        }
        return BizCommonConstants.EMPTY;
    }

    private static DynamicObject queryFlowConfById(long flowId) {
        // Returns null when no scheme has this id, which callers check for.
        return BusinessDataServiceHelper.loadSingle(flowId, "gbs_flowscheme", BusinessFlowCardServiceHelper.SELECT_FLOW_FIELDS);
    }

    private static DynamicObject[] queryFlowConfByIds(List<Long> flowIdList) {
        return BusinessDataServiceHelper.load("gbs_flowscheme", BusinessFlowCardServiceHelper.SELECT_FLOW_FIELDS, new QFilter("id", "in", flowIdList).toArray());
    }

    private static DynamicObject[] queryFlowNodesByFlowId(long flowId) {
        // The dotted path matches nodes through their scheme reference's id.
        QFilter qFilter = new QFilter("flowscheme.id", "=", flowId);
        return BusinessDataServiceHelper.load("gbs_flownode", BusinessFlowCardServiceHelper.SELECT_FLOWNODE_FIELDS, qFilter.toArray());
    }

    private static long saveFlowConf(DynamicObject flowConf) {
        Object[] saved = SaveServiceHelper.save(new DynamicObject[]{flowConf});
        // The id is read from the object that save returns.
        return ((DynamicObject) saved[0]).getLong(BizCommonConstants.ID);
    }

    /**
     * A path that is not a URL, or a URL without a configKey query parameter, is returned
     * unchanged. Otherwise the cached file is copied to attachment storage, named after the cached
     * filename rather than the node id passed in, and its download URL is returned. A failed upload throws KDBizException.
     */
    private static String fileUpload(String fileName, String filePath) {
        InputStream downloadInputStream = null;
        String path;
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            String query = new URL(filePath).getQuery();
            if (query == null) {
                return filePath;
            }
            // Each parameter must be in key=value form, or p[1] throws; ?configKey=k&id=7 gives
            // {configKey=k, id=7}.
            String[] queryParams = query.split("&");
            Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            if (downloadFileParams.get("configKey") == null) {
                return filePath;
            }
            TempFileCacheDownloadable.Content content = downLoad
                    .get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            fileName = content.getFilename();
            downloadInputStream = content.getInputStream();

        } catch (MalformedURLException e) {
            // Not a cache URL, so it carries no configKey.
            return filePath;
        }
        // A random UUID in the path keeps each upload distinct even when file names repeat.
        path = getRandomFilePath(fileName, "gbs_flowscheme", "gbs");
        FileItem fileItem = new FileItem(fileName, path, downloadInputStream);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try {
            path = fileService.upload(fileItem);
            // The storage path is turned into a download URL, which becomes the node's new icon
            // value.
            path = UrlService.getAttachmentDownloadUrl(path);
            return path;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传失败", "BusinessFlowCardServiceHelper_1", BizCommonConstants.BD_GBS_CORE));
        } finally {
            // The cached stream is closed whether the upload succeeds or fails; close errors are
            // only logged.
            if (downloadInputStream != null) {
                try {
                    downloadInputStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    private static String getRandomFilePath(String fileName, String formId, String appId) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // A UUID string without its four dashes leaves 32 hex characters for the path.
        String uuid = UUID.randomUUID().toString().replace("-", BizCommonConstants.EMPTY);
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, uuid, replaceSpeSymbol(fileName));
    }

    private static String replaceSpeSymbol(String str) {

        // Each symbol is replaced wherever it occurs; 50%+a.png becomes 50__a.png.
        for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
            if (str.contains(SPECIAL_SYMBOLS[i])) {
                str = str.replace(SPECIAL_SYMBOLS[i], "_");
            }
        }
        return str;
    }

}
