/*
 * Builds bizrule records in memory, turns each into a validator through BizValidateFactory, and
 * runs it over bills the way an operation would, then checks the messages. rule() makes the
 * record, field() adds its field rows, bill() makes bills whose qtys become entry rows, and
 * saved() stores them so header values can be read back. setUp empties the DataStore and installs
 * a request context before each test, so bills saved by one test never reach another. The tests
 * cover must-input, format and function checks, bound library functions, bad expressions and named
 * validator classes.
 */
package kd.bd.gbs.core.bizrule.validate.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bd.gbs.core.bizrule.constants.BizRuleLibConstants;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizValidateFactoryTest {

    private static final String BILL = "bizrule_bill";

    @Before
    public void setUp() {
        // Wipes every record saved by an earlier test, so the bills read back from the store are
        // only this test's.
        DataStore.clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        RequestContext.set(context);
    }

    @Test
    public void mustInputFlagsEachEmptyFieldOfBadBillsAtRuleLevel() {
        DynamicObject rule = rule(BizRuleLibConstants.ValidateType.MUST_INPUT, BizRuleLibConstants.Level.WARNING, null);
        field(rule, "billno", "Bill number", null);
        field(rule, "name", "Name", null);
        // The first bill is complete, the second has a blank billno and the third has neither
        // field, so three messages are expected with indices 1, 2 and 2.
        List<ValidationErrorInfo> messages = run(rule, bill("B1", "x", 1), bill(" ", "x", 1), bill(null, null, 1));

        assertEquals(3, messages.size());
        assertEquals(1, messages.get(0).getDataEntityIndex());
        // With no rule message, the text is built from the field's display name, not its key.
        assertEquals("“Bill number”不能为空。", messages.get(0).getMessage());
        assertEquals(2, messages.get(1).getDataEntityIndex());
        assertEquals("“Name”不能为空。", messages.get(2).getMessage());
        for (ValidationErrorInfo message : messages) {
            assertEquals(ErrorLevel.Warning, message.getLevel());
        }
    }

    @Test
    public void formatFlagsOnlyValuesThatDoNotMatch() {
        DynamicObject rule = rule(BizRuleLibConstants.ValidateType.FORMAT, BizRuleLibConstants.Level.RED_ERROR, "Bad mail");
        field(rule, "email", "Mail", "[a-z]+@[a-z]+\\.com");
        DynamicObject good = bill("B1", "x", 1);
        good.set("email", "ann@kd.com");
        DynamicObject bad = bill("B2", "x", 1);
        bad.set("email", "ann@kd.com.cn");
        // The third bill has no email, and the expected single message at index 1 shows an empty
        // value is not flagged by the format check.
        List<ValidationErrorInfo> messages = run(rule, good, bad, bill("B3", "x", 1));

        assertEquals(1, messages.size());
        assertEquals(1, messages.get(0).getDataEntityIndex());
        assertEquals("Bad mail", messages.get(0).getMessage());
        // RED_ERROR maps to FatalError; the other tests map WARNING to Warning, BULE_WARNING to
        // Information and YELLOW_WARNING to Error.
        assertEquals(ErrorLevel.FatalError, messages.get(0).getLevel());
    }

    @Test
    public void functionOnOneBillUsesItsFormData() {
        DynamicObject rule = rule(BizRuleLibConstants.ValidateType.FUNCTION, BizRuleLibConstants.Level.BULE_WARNING, "Too small");
        rule.set(BizRuleLibConstants.EXPVALUE, "amount > 100 AND billno <> 'X'");

        // With a single, unsaved bill, the expression reads that bill's own values, and amount 50
        // fails "amount > 100".
        List<ValidationErrorInfo> messages = run(rule, bill("B1", "x", 50));
        assertEquals(1, messages.size());
        assertEquals("Too small", messages.get(0).getMessage());
        assertEquals(ErrorLevel.Information, messages.get(0).getLevel());
        // Amount 150 with billno B1 satisfies both parts, so nothing is reported.
        assertTrue(run(rule, bill("B1", "x", 150)).isEmpty());
    }

    @Test
    public void functionOnSeveralBillsReadsHeaderFieldsFromTheStore() {
        DynamicObject rule = rule(BizRuleLibConstants.ValidateType.FUNCTION, BizRuleLibConstants.Level.YELLOW_WARNING, null);
        rule.set(BizRuleLibConstants.EXPVALUE, "amount >= 100 and billno <> 'X'");
        // For several bills the header values come from the store, hence saved(); B1 (150) passes,
        // X fails on billno, B3 (99) fails on amount and B4 passes exactly at 100, giving indices
        // 1 and 2.
        List<ValidationErrorInfo> messages = run(rule, saved(bill("B1", "x", 150)), saved(bill("X", "x", 150)),
                saved(bill("B3", "x", 99)), saved(bill("B4", "x", 100)));

        assertEquals(2, messages.size());
        assertEquals(1, messages.get(0).getDataEntityIndex());
        assertEquals(2, messages.get(1).getDataEntityIndex());
        // With no rule message, the function check falls back to its own fixed text.
        assertEquals("不满足函数表达式校验。", messages.get(0).getMessage());
        assertEquals(ErrorLevel.Error, messages.get(0).getLevel());
    }

    @Test
    public void functionOnSeveralBillsGivesOneMessagePerBillForEntryFields() {
        DynamicObject rule = rule(BizRuleLibConstants.ValidateType.FUNCTION, BizRuleLibConstants.Level.YELLOW_WARNING, "qty");
        rule.set(BizRuleLibConstants.EXPVALUE, "qty > 0");
        // B1's rows 1 and 2 pass, B2's rows 1, 0 and -1 include two failures yet yield one
        // message, and B3's row 3 passes.
        List<ValidationErrorInfo> messages = run(rule, saved(bill("B1", "x", 1, 1, 2)),
                saved(bill("B2", "x", 1, 1, 0, -1)), saved(bill("B3", "x", 1, 3)));

        assertEquals(1, messages.size());
        assertEquals(1, messages.get(0).getDataEntityIndex());
    }

    @Test
    public void functionOnSeveralBillsBindsLibraryFunctionsToEachRow() {
        // Registers RowAmount so ROWAMOUNT() in the expression resolves to it.
        FunctionTypes.get().add(new RowAmount(null));
        DynamicObject rule = rule(BizRuleLibConstants.ValidateType.FUNCTION, BizRuleLibConstants.Level.YELLOW_WARNING, null);
        rule.set(BizRuleLibConstants.EXPVALUE, "amount <> 0 AND ROWAMOUNT() >= 100");
        // B1 passes with 150 and B2 fails with 99, a split that needs each bill's row to get its
        // own bound function instance.
        List<ValidationErrorInfo> messages = run(rule, saved(bill("B1", "x", 150)), saved(bill("B2", "x", 99)));

        assertEquals(1, messages.size());
        assertEquals(1, messages.get(0).getDataEntityIndex());
    }

    @Test
    public void functionWithBadExpressionFails() {
        DynamicObject rule = rule(BizRuleLibConstants.ValidateType.FUNCTION, BizRuleLibConstants.Level.WARNING, null);
        rule.set(BizRuleLibConstants.EXPVALUE, "amount >> > 1");
        try {
            run(rule, bill("B1", "x", 1));
            // fail throws an AssertionError, which the catch below does not swallow.
            fail("a bad expression must not validate");
        } catch (KDBizException e) {
            // The actual message is passed as the assertion text so a mismatch shows what was
            // thrown.
            assertTrue(e.getMessage(), e.getMessage().contains("表达式解析出错"));
        }
    }

    @Test
    public void otherTypeCreatesAndRunsTheServiceClass() {
        DynamicObject rule = rule(BizRuleLibConstants.ValidateType.BUSINESS, BizRuleLibConstants.Level.WARNING, null);
        // getName gives the binary name of the nested class; being public and static lets it be
        // created without an outer instance.
        rule.set(BizRuleLibConstants.SERVICE_CLASS, NoBillnoXValidator.class.getName());
        List<ValidationErrorInfo> messages = run(rule, bill("B1", "x", 1), bill("X", "x", 1));

        assertEquals(1, messages.size());
        assertEquals(1, messages.get(0).getDataEntityIndex());
        // The message comes from the custom class but carries the rule's WARNING level.
        assertEquals(ErrorLevel.Warning, messages.get(0).getLevel());
    }

    @Test(expected = KDBizException.class)
    public void otherTypeWithoutServiceClassFails() {
        // A BUSINESS rule without a service class fails inside the factory, before any bill is
        // handed over.
        BizValidateFactory.getBizValidate(new BizValidateContext(),
                rule(BizRuleLibConstants.ValidateType.BUSINESS, BizRuleLibConstants.Level.WARNING, null), 0);
    }

    /** A custom rule class as a rule record names it: bills numbered "X" fail. */
    public static class NoBillnoXValidator extends AbstractBizRuleBaseValidator {
        @Override
        public void validate() {
            // Checks every data entity and flags only a billno exactly equal to "X".
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                if ("X".equals(dataEntity.getDataEntity().getString("billno"))) {
                    addErrorMessage(dataEntity, "X is not allowed");
                }
            }
        }
    }

    /** A library function that reads the row's amount from the context it is bound to. */
    private static class RowAmount extends BOSUDFunction {
        /**
         * The context this instance was bound to; it is null in the instance registered with
         * FunctionTypes.
         */
        private final ExpressionContext context;

        RowAmount(ExpressionContext context) {
            this.context = context;
        }

        @Override
        public String getName() {
            return "ROWAMOUNT";
        }

        @Override
        public Object call(Object... params) {
            // tryGetValue fills value with the amount of the row the context belongs to.
            OutValue<Object> value = new OutValue<>();
            context.tryGetValue("amount", value);
            return value.get();
        }

        @Override
        public BOSUDFunction getInstance(ExpressionContext expContext) {
            return new RowAmount(expContext);
        }
    }

    /** Runs the rule's validator as the operation pipeline does. */
    private static List<ValidationErrorInfo> run(DynamicObject rule, DynamicObject... bills) {
        AbstractBizRuleBaseValidator validator = BizValidateFactory.getBizValidate(new BizValidateContext(), rule, 0);
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            // The index i is what messages report as getDataEntityIndex, so indices follow the
            // order of the bills passed in.
            dataEntities[i] = new ExtendedDataEntity(bills[i], i, 0);
        }
        validator.setDataEntities(dataEntities);
        validator.setOperateKey("save");
        validator.initialize();
        validator.preparePropertys();
        validator.validate();
        // The messages come back in the order validate added them, which the index checks in the
        // tests rely on.
        return validator.getMessages();
    }

    private static DynamicObject rule(String type, String level, String message) {
        // The rule points at the bill entity through an entity object whose id is the bill's
        // entity number.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", BILL);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(BizRuleLibConstants.ENTITY_NUMBER);
        rule.set(BizRuleLibConstants.ENTITY, entity);
        rule.set(BizRuleLibConstants.VALIDATE_TYPE, type);
        rule.set(BizRuleLibConstants.LEVEL, level);
        // A null message leaves each check to build its default text.
        rule.set(BizRuleLibConstants.VALIDATE_MSG, message);
        return rule;
    }

    private static void field(DynamicObject rule, String name, String show, String regex) {
        // Each call appends one row to the rule's entryentity; must-input rows pass a null regex.
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set(BizRuleLibConstants.FIELD_NAME, name);
        row.set(BizRuleLibConstants.FIELD_SHOW, show);
        row.set(BizRuleLibConstants.EXPRESSION, regex);
    }

    private static DynamicObject bill(String billno, String name, int amount, int... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billno);
        bill.set("name", name);
        // Amount is stored as a BigDecimal, so expression comparisons such as "amount >= 100" work
        // on decimals.
        bill.set("amount", BigDecimal.valueOf(amount));
        for (int qty : qtys) {
            // One entry row per qty; a bill made without qtys has an empty entry.
            bill.getDynamicObjectCollection("entryentity").addNew().set("qty", qty);
        }
        return bill;
    }

    private static DynamicObject saved(DynamicObject bill) {
        // save returns the stored objects, and element 0 is this bill with its primary key set.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] {bill})[0];
    }
}
