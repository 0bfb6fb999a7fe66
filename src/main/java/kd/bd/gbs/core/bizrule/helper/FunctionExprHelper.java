/*
 * Turns a formula's variable names into a query select list, and checks a formula against an
 * entity's metadata. validateExpr parses the formula, walks it with a UDFunctionVisitor, extracts
 * its variables and passes them to buildSelectString. It then runs a query that returns no rows,
 * so that any unknown field surfaces as an exception. Failures are not thrown to the caller: they
 * come back as a localized message string, and a null return means the formula passed.
 */
package kd.bd.gbs.core.bizrule.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FunctionExprHelper {

    /**
     * 根据规则配置表达式，构造select字符串
     *
     * @param vars          规则配置表达式
     * @param mainEntityType 业务实体
     * @return 查询字符串（用逗号分隔）
     */
    public static String buildSelectString(String[] vars, MainEntityType mainEntityType) {
        // Null or empty input gives null, which validateExpr's isEmpty check treats as a
        // configuration error.
        if (vars == null || vars.length < 1) {
            return null;
        }
        Map<String, IDataEntityProperty> allFieldMap = mainEntityType.getAllFields();
        StringBuilder selectBuilder = new StringBuilder();
        for (String var : vars) {
            String varHead = var;
            // Only the part before the first dot is looked up, so for "customer.name" the field
            // map is searched for "customer".
            if (var.contains(".")){
                String[] varArr = var.split("\\.");
                if (varArr.length > 0){
                    // 取首部字段, 表体和子分录需再封装一层
                    varHead = varArr[0];
                }
            }
            // A name with no matching field keeps its raw text, and the later query in
            // validateExpr is what rejects it.
            IDataEntityProperty fieldProp = allFieldMap.get(varHead);
            String fullName = var;
            if (fieldProp != null){
                // Entry and sub-entry fields need their container path and an alias. A field qty
                // on sub-entry subentry under entry entry becomes "entry.subentry.qty as qty", and
                // on a plain entry it becomes "entry.qty as qty". The alias keeps the column name
                // equal to the variable.
                if (fieldProp.getParent() instanceof SubEntryType){
                    fullName = fieldProp.getParent().getParent().getName() + "."
                        + fieldProp.getParent().getName() + "."
                        + var
                        + " as "
                        + var;
                }else if (fieldProp.getParent() instanceof EntryType){
                    fullName = fieldProp.getParent().getName() + "." + var + " as " + var;
                }
            }
            // Items are joined with commas, for example "billno,entry.qty as qty".
            if (selectBuilder.length() < 1){
                selectBuilder.append(fullName);
            }
            else{
                selectBuilder.append(",");
                selectBuilder.append(fullName);
            }
        }
        return selectBuilder.toString();
    }

    public static String validateExpr(String expression, String entityKey) {
        String errorMsg = null;
        try {
            Expr expr = FormulaEngine.parseFormula(expression);
            UDFunctionVisitor functionVisitor = new UDFunctionVisitor();
            expr.accept(functionVisitor);
            String[] varsArr = FormulaEngine.extractVariables(expression);
            if (varsArr != null && varsArr.length > 0){
                // 判断字段
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(
                    entityKey);
                String selectStr = buildSelectString(varsArr, dataEntityType);
                if (StringUtils.isEmpty(selectStr)){
                    // This exception is caught by the outer catch, like the ones below, and
                    // returned as the formatted message.
                    throw new KDBizException(ResManager.loadKDString("表达式参数配置有误",
                        "FunctionExprHelper_0",
                        "bd-gbs-plugin", new Object[0]));
                }
                try {
                    // The "1 != 1" filter matches no rows. The query only makes an unknown
                    // property fail as NoSuchPropertyException. The empty data set is closed at once.
                    QueryServiceHelper.queryDataSet("FunctionExprHelper-validateExpr", entityKey,
                        selectStr,
                        QFilter.of("1 != 1").toArray(), null).close();
                }
                catch (RuntimeException e){
                    // Only a missing-property cause is reworded; other runtime failures are
                    // rethrown and still end in the outer catch.
                    if (e.getCause() instanceof NoSuchPropertyException){
                        throw new KDBizException(ResManager.loadKDString("表达式参数配置有误",
                            "FunctionExprHelper_0",
                            "bd-gbs-plugin", new Object[0]));
                    }
                    throw e;
                }
            }
        }
        catch (Throwable exp) {
            errorMsg = String.format(
                    ResManager.loadKDString("表达式解析出错：“%s”。", "FunctionValidator_0", "bd-gbs-core",
                            new Object[0]),
                    exp.getMessage());
        }
        return errorMsg;
    }

}
