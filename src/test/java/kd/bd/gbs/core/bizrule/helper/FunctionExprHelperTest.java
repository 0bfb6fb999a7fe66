/*
 * Checks that validateExpr returns null for an expression over fields of bizrule_bill, including
 * the entry field qty and a LEN call, and a non-null result for unparsable text or a field the
 * entity lacks.
 */
package kd.bd.gbs.core.bizrule.helper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FunctionExprHelperTest {

    @Test
    public void validateExprAcceptsKnownHeaderAndEntryFields() {
        assertNull(FunctionExprHelper.validateExpr("amount > 100 AND qty > 0 AND LEN(billno) = 3", "bizrule_bill"));
    }

    @Test
    public void validateExprReportsParseErrorsAndUnknownFields() {
        assertNotNull(FunctionExprHelper.validateExpr("amount >> > 1", "bizrule_bill"));
        assertNotNull(FunctionExprHelper.validateExpr("amount > 1 and price > 2", "bizrule_bill"));
    }
}
