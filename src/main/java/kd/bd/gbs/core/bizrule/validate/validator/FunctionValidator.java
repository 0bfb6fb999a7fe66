/*
 * Evaluates a rule's formula against the data being validated and reports each entity for which it
 * evaluates to false. validate first calls initData, which reads the level, message and formula
 * from the rule. For one entity it builds a BOSExpression; for several it collects the formula's
 * user functions, its variables and a select list. One entity is evaluated directly from its
 * in-memory row, while several are evaluated from rows queried again from the database by bill id.
 * Results other than Boolean false never produce a message.
 */
package kd.bd.gbs.core.bizrule.validate.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.bizrule.constants.BizRuleLibConstants;
import kd.bd.gbs.core.bizrule.helper.FunctionExprHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateExpressionContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表达式校验Validater
 * <p>
 * 单条数据按表单数据计算表达式；多条数据时按单据ID从数据库查询表达式中的变量后逐行计算。
 */
public class FunctionValidator extends AbstractBizRuleBaseValidator {

    /**
     * Id of the rule's target entity, used both to load metadata and as the query entity.
     */
    private String entityname;

    private String expression;

    private Expr expr;

    private BOSExpression bosExpr;

    private String selectStr;

    /**
     * Formula variables plus "id". It stays null when the formula has no variables, and batch mode
     * then does a single evaluation.
     */
    private String[] vars;

    private FunctionManage funLibrary;

    private String validatemsg;

    /**
     * Function prototypes found in the formula; executeFunctionExpr asks each one for an instance
     * bound to the current context.
     */
    private List<BOSUDFunction> udFunctionList = new ArrayList<>(16);

    /**
     * Context for the batch evaluation of a formula without variables; row evaluations replace it
     * with a fresh context per row.
     */
    private CRExpressionContext expContext = new CRExpressionContext(null, null, null);

    private final static Log logger = LogFactory.getLog(FunctionValidator.class);

    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        expression = bizRuleLibrary.getString(BizRuleLibConstants.EXPVALUE);
        bosExpr = new BOSExpression(expression);
        // A parse error stops validation with a localized message that carries the parser's own
        // text.
        if (bosExpr.isError()){
            throw new KDBizException(String.format(ResManager.loadKDString("表达式解析出错：“%s”。", "FunctionValidator_0", "bd-gbs-core",
                    new Object[0]), bosExpr.getErrMessage()));
        }
        // The formula's variables are added to the loaded properties, so the in-memory entities
        // carry them for single-entity evaluation.
        set.addAll(bosExpr.getVars());
        return set;
    }

    /**
     * 执行校验：单条数据走表单数据校验，多条数据走数据库数据批量校验
     */
    @Override
    public void validate() {
        initData();
        // An empty formula means the rule checks nothing.
        if (StringUtils.isEmpty(expression)){
            return;
        }

        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Exactly one entity uses in-memory data; zero or several take the database path.
        if (dataEntities.length ==1){
            doSingleValidate();
        }else{
            doBatchValidate();
        }
    }

    /**
     * 对单据或是单据内部分录进行比较
     */
    private void doSingleValidate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        ExtendedDataEntity dataEntity = dataEntities[0];
        EntityType entityType = (EntityType)dataEntity.getDataEntity().getDataEntityType();
        EntityType mainType = entityType;
        // Climb to the root entity type, so the row model gets the main type even when the entity
        // is an entry row.
        while (mainType.getParent() != null) {
            mainType = (EntityType)mainType.getParent();
        }
        RowDataModel rowModel = new RowDataModel(entityType.getName(), (MainEntityType)mainType);
        ValidateExpressionContext expContext = new ValidateExpressionContext(rowModel,
            this.getValidateContext());
        // Binding the row index makes field references resolve against this entity's own row.
        expContext.getRowDataModel().setRowContext(dataEntity.getDataEntity(), dataEntity.getRowIndex());

        Object exprValue = CalcExprParser.getExpressionValue(bosExpr, expContext, funLibrary);
        // Only Boolean false fails; null or non-Boolean results pass without a message.
        if (exprValue instanceof Boolean && !(Boolean) exprValue) {
            // The base class's three-argument addMessage passes errorLevel through unchanged, so
            // the level read in initData applies.
            addMessage(dataEntity, validatemsg, errorLevel);
        }
    }

    /**
     * 对数据库的数据进行校验
     */
    private void doBatchValidate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Object exeResult = null;
        if (vars != null){
            Set<Object> idSet = new HashSet<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity: dataEntities) {
                idSet.add(dataEntity.getBillPkId());
            }
            // One query fetches the variables of all the bills at once.
            QFilter billIdsFilter = new QFilter("id", "in", idSet);
            try (DataSet dsn = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityname,
                selectStr, new QFilter[] {billIdsFilter}, null)){
                List<Row> preRows = new ArrayList<>(16);
                RowMeta rowMeta = dsn.getRowMeta();
                int cols = rowMeta.getFieldCount();
                // Rows are copied into PersistedArrayRow objects inside a TX.notSupported scope,
                // and only the copies are converted to dynamic objects.
                try (TXHandle h = TX.notSupported()){
                    while(dsn.hasNext()){
                        Row row = dsn.next();
                        // 复制行数据
                        Object[] values = new Object[cols];
                        for (int i = 0; i < cols; i++){
                            values[i] = row.get(i);
                        }
                        PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values,false);
                        preRows.add(prow);
                    }
                }
                // 把复制的行转成动态对象集合
                DynamicObjectCollection rows = ORMUtil.toDynamicObjectCollection(preRows.iterator(), rowMeta,
                    "PlainObject");
                Map<String, DynamicProperty> fieldPropMap = new HashMap<>();
                DynamicObjectType dType = rows.getDynamicObjectType();
                // The map ties each variable to its column property, so the context can read
                // values from the active row by variable name.
                buildFieldPropMap(fieldPropMap, dType);
                Set<Object> failIds = new HashSet<>(16);
                for (DynamicObject row : rows) {
                    Object id = row.get("id");
                    // A bill can return several rows, for example one per entry row. After its
                    // first failing row, its remaining rows are skipped, so each bill is reported
                    // once.
                    if (failIds.contains(id)){
                        continue;
                    }
                    // A fresh context for each row, holding only this row and the shared property
                    // map.
                    expContext = new CRExpressionContext(null, null, null);
                    // 把数据库中的一行数据设置上下文,
                    expContext.setActiveRow(row);
                    // 把数据库对应的列和列属性设置上下文,
                    expContext.setFldProperties(fieldPropMap);
                    exeResult = executeFunctionExpr(expContext);
                    if (exeResult instanceof Boolean && !(Boolean) exeResult) {
                        failIds.add(id);
                    }
                }
                if (!failIds.isEmpty()){
                    // Example: bills 1, 2 and 3 are queried and the rows of bill 2 evaluate to
                    // false, so only bill 2 gets the message.
                    addErrorMsg(false, failIds);
                }
            }
        }else{
            // With no variables the result is the same for every entity, so one evaluation decides
            // for all of them.
            exeResult = executeFunctionExpr(expContext);
            if (exeResult instanceof Boolean && !(Boolean) exeResult) {
               addErrorMsg(true, null);
            }
        }
    }

    /**
     * 给CommonErrors添加错误信息
     * @param isAllFail 所有的数据都验证失败
     * @param failIds 校验失败的ID
     */
    private void addErrorMsg(boolean isAllFail, Set<Object> failIds){
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity: dataEntities) {
            if (isAllFail){
                addMessage(dataEntity, validatemsg, errorLevel);
            }else{
                Object id = dataEntity.getBillPkId();
                // Matching uses getBillPkId, the same value that was collected into the query
                // filter.
                if (failIds != null && failIds.contains(id)){
                    addMessage(dataEntity, validatemsg, errorLevel);
                }
            }
        }
    }

    /**
     * 执行函数表达式
     * @param expContext 表达式上下文
     * @return 表达式计算结果
     */
    private Object executeFunctionExpr(CRExpressionContext expContext){
        // Each prototype gives an instance bound to this context, so the functions see the same
        // row as the variables.
        BOSUDFunction[] udFunctionArr = new BOSUDFunction[udFunctionList.size()];
        for (int i = 0; i < udFunctionArr.length; i++) {
            udFunctionArr[i] = udFunctionList.get(i).getInstance(expContext);
        }
        // 把数据库中的一行数据的 函数运行的变量值，设置到 valueMap 中
        Map<String, Object> valueMap = new HashMap<>(16);
        if (vars != null){
            for (String var: vars) {
                // 如果 expContext 中设置好了 上边两个信息，
                // 数据库中 表达式计算过程中需要的字段值，就会填充自变量valueMap中
                OutValue<Object> value = new OutValue<>();
                // tryGetValue reads the variable from the active row through the property map.
                // Whatever the OutValue holds is stored, so a variable that was not found still
                // gets a key.
                expContext.tryGetValue(var, value);
                valueMap.put(var, value.get());
            }
        }
        // 执行时，需要的自变量的变量值可以通过 valueMap  来获取，或者通过  expContext上下文中直接获取
        try {
            // Evaluates the expr parsed in initData with these values and function instances.
            return FormulaEngine.execExcelFormula(expr, valueMap, udFunctionArr);
        }catch (Exception e){
            logger.info("FunctionValidator-execExcelFormula:" + e.getMessage());
            // Failures are logged and rethrown as a business exception with the expression-parse
            // error code.
            throw new KDBizException(e, BosErrorCode.expressionParseFailed,
                String.format(ResManager.loadKDString("表达式解析出错：“%s”。","FunctionValidator_0",
                    "bd-gbs-core", new Object[0]), e.getMessage()));
        }

    }

    /**
     * 实体字段属性映射关系
     * @param fieldPropMap
     * @param dType
     */
    private void buildFieldPropMap(Map<String, DynamicProperty> fieldPropMap, DynamicObjectType dType) {
        // dType comes from the query result, so each variable maps to the column with the same
        // name or with the alias set by buildSelectString.
        for(String var: vars){
            DynamicProperty property = dType.getProperty(var);
            fieldPropMap.put(var, property);
        }
    }

    /**
     * 初始化数据
     */
    private void initData(){
        // 错误级别
        String level = bizRuleLibrary.getString(BizRuleLibConstants.LEVEL);
        // The stored level text is parsed as an integer and mapped through ErrorLevel.valueOf.
        errorLevel = ErrorLevel.valueOf(Integer.parseInt(level));
        expression = bizRuleLibrary.getString(BizRuleLibConstants.EXPVALUE);
        validatemsg = bizRuleLibrary.getString(BizRuleLibConstants.VALIDATE_MSG);
        // A blank message falls back to a default localized text.
        if (StringUtils.isEmpty(validatemsg)){
            validatemsg = ResManager.loadKDString("不满足函数表达式校验。", "FunctionValidator_1", "bd-gbs-core",
                    new Object[0]);
        }
        // 公共函数库,该函数交由基础提供,获取内置函数库
        funLibrary = FunctionManage.get(FunctionTypes.get());

        // The rule's entity reference supplies the entity id used for metadata and queries.
        entityname = bizRuleLibrary.getDynamicObject(BizRuleLibConstants.ENTITY).getString("id");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(
            entityname);

        try{
            expr = FormulaEngine.parseFormula(expression);
            // This is the same test validate uses, so the state prepared here matches the path
            // validate takes next.
            if (getDataEntities().length == 1){
                // 单条数据使用BOS表达式计算
                expression = bizRuleLibrary.getString(BizRuleLibConstants.EXPVALUE);
                bosExpr = new BOSExpression(expression);
                if (bosExpr.isError()){
                    // Throwing here sends the parser message into the catch below, which wraps it
                    // as a business exception.
                    throw new Exception(bosExpr.getErrMessage());
                }
            }else{
                // 使用 bos visitor 分析非单体的表达式，根据funLibrary 分析变量、函数调用；
                UDFunctionVisitor functionVisitor = new UDFunctionVisitor();
                expr.accept(functionVisitor);
                Set<String> funcs = functionVisitor.getFuncNames();
                for (String funcName: funcs) {
                    // Only names registered in the function library are kept; other names are not
                    // added to the list.
                    if (funLibrary.getFuncMap().containsKey(funcName)){
                        BOSUDFunction instance = (BOSUDFunction) funLibrary.getFuncMap().get(funcName);
                        udFunctionList.add(instance);
                    }
                }
                // 使用公式引擎分析表达式
                String[] varsArr = FormulaEngine.extractVariables(expression);
                if (varsArr != null && varsArr.length > 0){
                    List<String> varList = new ArrayList<>(varsArr.length + 1);
                    for (String var: varsArr) {
                        varList.add(var);
                    }
                    // "id" is appended so every queried row carries the bill id used to track
                    // failures.
                    varList.add("id");
                    vars = varList.toArray(new String[0]);
                }
                // 构造获取值的select 的字符串；
                selectStr = FunctionExprHelper.buildSelectString(vars, dataEntityType);
            }
        }catch (Throwable exp){
            // Any failure in this block, including metadata or parse errors, surfaces as one
            // expression-parse business exception.
            throw new KDBizException(exp, BosErrorCode.expressionParseFailed,
                String.format(ResManager.loadKDString("表达式解析出错：“%s”。", "FunctionValidator_0", "bd-gbs-core",
                    new Object[0]), exp.getMessage()));
        }
    }
}
