/* Stand-in for the platform's formula engine: + - * / and brackets over numbers, variable paths
 * and registered functions. A path such as sfc_processreportbill.sumentry.completqty starts with a
 * key of the variable map and goes on through fields; through an entry it takes the first row. */
package kd.bos.formula.platform.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FormulaEngine {
    private static final Map<String, Function<Object[], Object>> FUNCTIONS = new ConcurrentHashMap<>();

    private final String text;
    private final Map<String, Object> variables;
    private int pos;

    private FormulaEngine(String text, Map<String, Object> variables) {
        this.text = text;
        this.variables = variables;
    }

    /** Makes a function callable by name in formulas; a later one of the same name replaces it. */
    public static void registerFunction(String name, Function<Object[], Object> function) {
        FUNCTIONS.put(name, function);
    }

    public static void removeFunction(String name) {
        FUNCTIONS.remove(name);
    }

    public static Object runFormula(String formula, Map<String, Object> variables) {
        FormulaEngine engine = new FormulaEngine(formula, variables);
        BigDecimal value = engine.expression();
        engine.skipSpaces();
        if (engine.pos < formula.length()) {
            throw new RunFormulaException("Unexpected '" + formula.charAt(engine.pos) + "' in " + formula);
        }
        return value;
    }

    private BigDecimal expression() {
        BigDecimal value = term();
        while (true) {
            if (accept('+')) {
                value = value.add(term());
            } else if (accept('-')) {
                value = value.subtract(term());
            } else {
                return value;
            }
        }
    }

    private BigDecimal term() {
        BigDecimal value = factor();
        while (true) {
            if (accept('*')) {
                value = value.multiply(factor());
            } else if (accept('/')) {
                BigDecimal divisor = factor();
                if (divisor.signum() == 0) {
                    throw new RunFormulaException("Division by zero in " + text);
                }
                value = value.divide(divisor, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            } else {
                return value;
            }
        }
    }

    private BigDecimal factor() {
        if (accept('-')) {
            return factor().negate();
        }
        if (accept('(')) {
            BigDecimal value = expression();
            expect(')');
            return value;
        }
        skipSpaces();
        int start = pos;
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                || text.charAt(pos) == '.')) {
            pos++;
        }
        String name = text.substring(start, pos);
        if (name.isEmpty()) {
            throw new RunFormulaException("Value expected at " + pos + " in " + text);
        }
        if (accept('(')) {
            return call(name);
        }
        return number(resolve(name));
    }

    private BigDecimal call(String name) {
        List<Object> args = new ArrayList<>();
        if (!accept(')')) {
            do {
                args.add(expression());
            } while (accept(','));
            expect(')');
        }
        Function<Object[], Object> function = FUNCTIONS.get(name);
        if (function == null) {
            throw new RunFormulaException("Unknown function " + name);
        }
        return number(function.apply(args.toArray()));
    }

    private Object resolve(String path) {
        String[] segments = path.split("\\.");
        if (!variables.containsKey(segments[0])) {
            throw new RunFormulaException("Unknown variable " + path);
        }
        Object value = variables.get(segments[0]);
        for (int i = 1; i < segments.length; i++) {
            if (value instanceof DynamicObjectCollection) {
                List<?> rows = (List<?>) value;
                value = rows.isEmpty() ? null : rows.get(0);
            }
            if (!(value instanceof DynamicObject) || !((DynamicObject) value).containsProperty(segments[i])) {
                throw new RunFormulaException("Cannot resolve " + path);
            }
            value = ((DynamicObject) value).get(segments[i]);
        }
        return value;
    }

    private BigDecimal number(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (!(value instanceof Number)) {
            throw new RunFormulaException("Not a number: " + value);
        }
        return new BigDecimal(value.toString());
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean accept(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!accept(c)) {
            throw new RunFormulaException("'" + c + "' expected at " + pos + " in " + text);
        }
    }
}
