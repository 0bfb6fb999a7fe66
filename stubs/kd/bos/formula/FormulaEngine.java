// Stand-in for the host platform (kd.bos formula engine): parses and evaluates formulas by handing them on
// to the served expression library (Apache commons-jexl3). The formula syntax is translated first:
// "=" and "<>" compare, AND/OR/NOT (any case) combine, TRUE/FALSE are booleans, and a call NAME(args)
// goes to the function of that name the caller hands in, else to the engine's own IF, AND, OR, NOT,
// ISNULL and LEN. A dotted variable (org.number) is one variable.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {

    /** The namespace that translated function calls go through. */
    private static final String NS = "kdf";

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false)
            .permissions(JexlPermissions.UNRESTRICTED).create();

    public static Expr parseFormula(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty formula");
        }
        List<String> funcNames = new ArrayList<>();
        String jexl = translate(formula.trim(), funcNames);
        try {
            return new Expr(JEXL.createScript(jexl), funcNames);
        } catch (JexlException e) {
            throw new IllegalArgumentException("Syntax error in formula: " + formula, e);
        }
    }

    /** The formula's variables, each once; a dotted path is one variable. */
    public static String[] extractVariables(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        for (List<String> path : parseFormula(formula).getScript().getVariables()) {
            vars.add(String.join(".", path));
        }
        return vars.toArray(new String[0]);
    }

    /** Evaluates the formula with the variable values and the functions given (by name). */
    public static Object execExcelFormula(Expr expr, Map<String, Object> values, UDFunction[] functions) {
        Map<String, UDFunction> funcs = new HashMap<>();
        if (functions != null) {
            for (UDFunction function : functions) {
                funcs.put(function.getName().toUpperCase(), function);
            }
        }
        Functions functionNs = new Functions(funcs);
        return expr.getScript().execute(new FormulaContext(values, functionNs));
    }

    private static String translate(String formula, List<String> funcNames) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = formula.length();
        while (i < n) {
            char c = formula.charAt(i);
            if (c == '"' || c == '\'') {
                int end = formula.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                out.append(formula, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(formula.charAt(i)) || formula.charAt(i) == '_'
                        || formula.charAt(i) == '.')) {
                    i++;
                }
                String word = formula.substring(start, i);
                int next = i;
                while (next < n && formula.charAt(next) == ' ') {
                    next++;
                }
                if (next < n && formula.charAt(next) == '(') {
                    funcNames.add(word);
                    out.append(NS).append(":call('").append(word).append('\'');
                    i = next + 1;
                    int arg = i;
                    while (arg < n && formula.charAt(arg) == ' ') {
                        arg++;
                    }
                    out.append(arg < n && formula.charAt(arg) == ')' ? "" : ", ");
                } else {
                    out.append(keyword(word));
                }
            } else if (c == '<' && i + 1 < n && formula.charAt(i + 1) == '>') {
                out.append("!=");
                i += 2;
            } else if (c == '=' || c == '!' || c == '<' || c == '>') {
                boolean pair = i + 1 < n && formula.charAt(i + 1) == '=';
                out.append(c == '=' && !pair ? "==" : pair ? c + "=" : String.valueOf(c));
                i += pair ? 2 : 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String keyword(String word) {
        switch (word.toLowerCase()) {
            case "and":
                return "&&";
            case "or":
                return "||";
            case "not":
                return "!";
            case "true":
                return "true";
            case "false":
                return "false";
            default:
                return word;
        }
    }

    /** The variable values, plus the namespace the translated calls go through. */
    private static class FormulaContext extends MapContext implements JexlContext.NamespaceResolver {

        private final Functions functions;

        FormulaContext(Map<String, Object> values, Functions functions) {
            super(values == null ? new HashMap<>() : new HashMap<>(values));
            this.functions = functions;
        }

        @Override
        public Object resolveNamespace(String name) {
            return NS.equals(name) ? functions : null;
        }
    }

    /** What a translated call NAME(args) reaches. */
    public static class Functions {

        private final Map<String, UDFunction> funcs;

        Functions(Map<String, UDFunction> funcs) {
            this.funcs = funcs;
        }

        public Object call(String name, Object... args) {
            UDFunction function = funcs.get(name.toUpperCase());
            if (function != null) {
                return function.call(args);
            }
            switch (name.toUpperCase()) {
                case "IF":
                    return truth(args[0]) ? args[1] : args.length > 2 ? args[2] : null;
                case "AND":
                    for (Object arg : args) {
                        if (!truth(arg)) {
                            return false;
                        }
                    }
                    return true;
                case "OR":
                    for (Object arg : args) {
                        if (truth(arg)) {
                            return true;
                        }
                    }
                    return false;
                case "NOT":
                    return !truth(args[0]);
                case "ISNULL":
                    return args[0] == null || "".equals(args[0].toString().trim());
                case "LEN":
                    return args[0] == null ? 0 : args[0] instanceof Collection
                            ? ((Collection<?>) args[0]).size() : args[0].toString().length();
                default:
                    throw new IllegalArgumentException("Unknown function " + name);
            }
        }

        private static boolean truth(Object value) {
            return value instanceof Boolean ? (Boolean) value
                    : value instanceof Number ? ((Number) value).doubleValue() != 0 : value != null;
        }
    }
}
