package ObnoTec;

import ObnoTec.Util.Conversion.NumberConversion;
import ObnoTec.io.biff.ErrorFormulaResult;
import ObnoTec.io.biff.FormulaResult;
import ObnoTec.io.biff.NumberFormulaResult;
import ObnoTec.io.biff.StringFormulaResult;
import ObnoTec.loader.RangeParser;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Computes the formulas of worksheets on the current cell values. A formula (with or without a
 * leading "=") holds numbers, "quoted" text, TRUE and FALSE; references A1, $A$1, ranges A1:B3,
 * on other sheets Sheet2!A1 or 'My sheet'!A1; the operators + - * / ^ &amp; = &lt;&gt; &lt; &gt;
 * &lt;= &gt;=, a postfix %, unary minus and parentheses; and the functions SUM, AVERAGE, MIN, MAX,
 * COUNT, IF, AND, OR, NOT, ROUND, ABS, CONCATENATE and LEN; a formula that calls another
 * function keeps the value its cell holds (#NAME? when it holds none). A formula is parsed into
 * a tree of suppliers first, then evaluated; cell values are null (empty), Double, String,
 * Boolean or an ErrorFormulaResult, and a reference gives the List of its cells' values.
 */
class FormulaEvaluator {

    /**
     * The operators of each precedence level, lowest first.
     */
    private static final String[][] LEVELS = {{"<=", ">=", "<>", "<", ">", "="}, {"&"}, {"+", "-"}, {"*", "/"}, {"^"}};
    private static final Pattern NUMBER = Pattern.compile("(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    private static final Pattern WORD = Pattern.compile("[A-Za-z_$][A-Za-z0-9_.$]*");
    /**
     * The value of a formula cell while it is computed.
     */
    private static final Object BUSY = new Object();

    private final ExcelDocument document;
    private final Map<ExcelCell, Object> values = new IdentityHashMap<>();
    private String errors = "";
    private ExcelWorksheet sheet;
    private String text;
    private int pos;
    /**
     * Whether the formula parsed last calls a function that is not computed.
     */
    private boolean unknown;

    FormulaEvaluator(ExcelDocument document) {
        this.document = document;
    }

    /**
     * A spreadsheet error value, thrown out of the computation that meets it.
     */
    private static final class Failure extends RuntimeException {

        Failure(String code) {
            super(code, null, false, false);
        }
    }

    /**
     * Computes every formula cell of the worksheet and returns, one line each, the rows whose
     * formula could not be parsed in this and the earlier calls ("" when none).
     */
    String compute(ExcelWorksheet worksheet) {
        ExcelTable table = worksheet.easy_getExcelTable();
        for (int r = 0; r < table.RowCount(); r++) {
            for (int c = 0; c < table.ColumnCount(); c++) {
                value(worksheet, r, c);
            }
        }
        return errors;
    }

    /**
     * The value of a cell; a formula cell is computed once and gets its result and value, but one
     * that calls a function not computed here keeps the value it holds. A circular reference gives
     * #REF! and is added to the document's circular references.
     */
    private Object value(ExcelWorksheet on, int row, int column) {
        ExcelCell cell = on.easy_getExcelTable().easy_getCellAt(row, column);
        if (cell == null || !cell.containsFormula()) {
            return held(cell);
        }
        String reference = on.getSheetName() + "!" + RangeParser.columnName(column) + (row + 1);
        Object value = values.get(cell);
        if (value == BUSY) {
            if (!document.getCircularReferences().contains(reference)) {
                document.getCircularReferences().addElement(reference);
            }
            throw new Failure("#REF!");
        }
        if (value != null) {
            return value;
        }
        Object held = held(cell);
        values.put(cell, BUSY);
        Supplier<Object> node;
        unknown = false;
        try {
            node = parse(on, cell.getFormula());
        } catch (IllegalArgumentException ex) {
            errors += (errors.isEmpty() ? "" : "\n\r") + "The formula in row " + (row + 1) + " (" + reference + ") could not be parsed: " + cell.getFormula();
            node = error("#NAME?");
            unknown = false;
        }
        if (unknown && held != null && cell.getFormulaResult() != null) {
            values.put(cell, held);
            return held;
        }
        try {
            value = scalar(unknown && held != null ? held : node.get());
            value = value == null ? (Object) 0.0 : value;
            if (value instanceof Double && !Double.isFinite((Double) value)) {
                throw new Failure("#NUM!");
            }
        } catch (Failure failure) {
            value = new ErrorFormulaResult(failure.getMessage());
        }
        values.put(cell, value);
        FormulaResult result = value instanceof Double ? new NumberFormulaResult((Double) value)
                : value instanceof String ? new StringFormulaResult((String) value)
                : value instanceof Boolean ? new FormulaResult("boolean", value.toString()) : (ErrorFormulaResult) value;
        cell.setFormulaResult(result);
        cell.setValue(result.toString());
        cell.setDataType(result instanceof ErrorFormulaResult ? "string" : result.getDataType());
        return value;
    }

    /**
     * The value a cell holds: null when it is empty, its error result, a Double for a numeric and
     * a Boolean for a boolean cell, else its text.
     */
    private static Object held(ExcelCell cell) {
        String value = cell == null ? "" : cell.getValue();
        if (value.isEmpty()) {
            return null;
        }
        if (cell.getFormulaResult() instanceof ErrorFormulaResult) {
            return cell.getFormulaResult();
        }
        try {
            return "numeric".equals(cell.getDataType()) ? Double.valueOf(value)
                    : "boolean".equals(cell.getDataType()) ? (Object) Boolean.valueOf(value) : value;
        } catch (NumberFormatException ex) {
            return value;
        }
    }

    /**
     * Parses the formula of a cell on the worksheet; IllegalArgumentException when it does not
     * parse.
     */
    private Supplier<Object> parse(ExcelWorksheet on, String formula) {
        sheet = on;
        text = formula.trim();
        pos = text.startsWith("=") ? 1 : 0;
        Supplier<Object> node = binary(0);
        skip();
        if (pos < text.length()) {
            throw new IllegalArgumentException();
        }
        return node;
    }

    private Supplier<Object> binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        Supplier<Object> left = binary(level + 1);
        for (String op = operator(LEVELS[level]); op != null; op = operator(LEVELS[level])) {
            Supplier<Object> a = left;
            Supplier<Object> b = binary(level + 1);
            String o = op;
            left = () -> operate(o, a.get(), b.get());
        }
        return left;
    }

    private Supplier<Object> unary() {
        if (operator("-") != null) {
            Supplier<Object> a = unary();
            return () -> -number(a.get());
        }
        if (operator("+") != null) {
            return unary();
        }
        Supplier<Object> node = primary();
        while (operator("%") != null) {
            Supplier<Object> a = node;
            node = () -> number(a.get()) / 100;
        }
        return node;
    }

    private Supplier<Object> primary() {
        skip();
        if (operator("(") != null) {
            Supplier<Object> node = binary(0);
            expect(")");
            return node;
        }
        if (text.startsWith("\"", pos)) {
            String value = quoted('"');
            return () -> value;
        }
        Matcher number = NUMBER.matcher(text).region(pos, text.length());
        if (number.lookingAt()) {
            pos = number.end();
            double value = Double.parseDouble(number.group());
            return () -> value;
        }
        String sheetName = text.startsWith("'", pos) ? quoted('\'') : null;
        if (sheetName != null) {
            expect("!");
        }
        String word = word();
        if (sheetName == null && operator("(") != null) {
            return function(word.toUpperCase());
        }
        if (sheetName == null && operator("!") != null) {
            sheetName = word;
            word = word();
        }
        if (operator(":") != null) {
            word += ":" + word();
        }
        if (sheetName == null && (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE"))) {
            boolean value = word.equalsIgnoreCase("TRUE");
            return () -> value;
        }
        return reference(sheetName, word);
    }

    /**
     * A cell or range on the sheet named (this one for null), as the List of its values; #NAME?
     * for a name that is none, #REF! for a sheet that is no worksheet of the document.
     */
    private Supplier<Object> reference(String sheetName, String range) {
        ObnoTec.Util.List ranges = RangeParser.parse(range);
        if (ranges == null) {
            return error("#NAME?");
        }
        int[] area = (int[]) ranges.get(0);
        int index = sheetName == null ? -1 : document.easy_getSheetPosition(sheetName);
        ExcelSheet target = sheetName == null ? sheet : index < 0 ? null : document.easy_getSheetAt(index);
        if (!(target instanceof ExcelWorksheet)) {
            return error("#REF!");
        }
        return () -> {
            java.util.List<Object> cells = new ArrayList<>();
            for (int r = area[0]; r <= area[2]; r++) {
                for (int c = area[1]; c <= area[3]; c++) {
                    cells.add(value((ExcelWorksheet) target, r, c));
                }
            }
            return cells;
        };
    }

    /**
     * The arguments up to ")" and the call of the function; #NAME? for one not known, when its
     * cell holds no value.
     */
    private Supplier<Object> function(String name) {
        java.util.List<Supplier<Object>> args = new ArrayList<>();
        if (operator(")") == null) {
            do {
                args.add(binary(0));
            } while (operator(",") != null);
            expect(")");
        }
        int[] arity = switch (name) {
            case "SUM", "AVERAGE", "MIN", "MAX", "COUNT", "AND", "OR", "CONCATENATE" -> new int[]{1, 255};
            case "IF" -> new int[]{2, 3};
            case "ROUND" -> new int[]{2, 2};
            case "NOT", "ABS", "LEN" -> new int[]{1, 1};
            default -> null;
        };
        if (arity == null) {
            unknown = true;
            return error("#NAME?");
        }
        if (args.size() < arity[0] || args.size() > arity[1]) {
            throw new IllegalArgumentException();
        }
        return () -> call(name, args);
    }

    private static Object call(String name, java.util.List<Supplier<Object>> args) {
        switch (name) {
            case "IF":
                return bool(args.get(0).get()) ? args.get(1).get() : args.size() > 2 ? args.get(2).get() : (Object) false;
            case "NOT":
                return !bool(args.get(0).get());
            case "ROUND":
                double value = number(args.get(0).get());
                return BigDecimal.valueOf(value).setScale((int) number(args.get(1).get()), RoundingMode.HALF_UP).doubleValue();
            case "ABS":
                return Math.abs(number(args.get(0).get()));
            case "LEN":
                return (double) text(args.get(0).get()).length();
            case "CONCATENATE":
                StringBuilder joined = new StringBuilder();
                for (Supplier<Object> arg : args) {
                    joined.append(text(arg.get()));
                }
                return joined.toString();
            default:
                break;
        }
        // the numbers (for AND and OR also the booleans) of ranges, and every other argument;
        // an error in a range is the result, but for COUNT, which counts only what is a number
        boolean logical = name.equals("AND") || name.equals("OR");
        java.util.List<Object> items = new ArrayList<>();
        for (Supplier<Object> arg : args) {
            Object value = arg.get();
            if (value instanceof java.util.List) {
                for (Object item : (java.util.List<?>) value) {
                    if (item instanceof ErrorFormulaResult && !name.equals("COUNT")) {
                        throw new Failure(item.toString());
                    }
                    if (item instanceof Double || logical && item instanceof Boolean) {
                        items.add(item);
                    }
                }
            } else if (name.equals("COUNT")) {
                try {
                    items.add(number(value));
                } catch (Failure failure) {
                    // not a number, not counted
                }
            } else {
                items.add(value);
            }
        }
        double sum = 0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        boolean and = true;
        boolean or = false;
        for (Object item : items) {
            if (logical) {
                and &= bool(item);
                or |= bool(item);
            } else {
                double number = number(item);
                sum += number;
                min = Math.min(min, number);
                max = Math.max(max, number);
            }
        }
        if (name.equals("AVERAGE") && items.isEmpty()) {
            throw new Failure("#DIV/0!");
        }
        return switch (name) {
            case "SUM" -> sum;
            case "AVERAGE" -> sum / items.size();
            case "MIN" -> items.isEmpty() ? 0 : min;
            case "MAX" -> items.isEmpty() ? 0 : max;
            case "COUNT" -> (double) items.size();
            case "AND" -> and;
            default -> or;
        };
    }

    private static Object operate(String op, Object a, Object b) {
        return switch (op) {
            case "&" -> text(a) + text(b);
            case "+" -> number(a) + number(b);
            case "-" -> number(a) - number(b);
            case "*" -> number(a) * number(b);
            case "/" -> {
                double dividend = number(a);
                double divisor = number(b);
                if (divisor == 0) {
                    throw new Failure("#DIV/0!");
                }
                yield dividend / divisor;
            }
            case "^" -> Math.pow(number(a), number(b));
            case "=" -> compare(a, b) == 0;
            case "<>" -> compare(a, b) != 0;
            case "<" -> compare(a, b) < 0;
            case ">" -> compare(a, b) > 0;
            case "<=" -> compare(a, b) <= 0;
            default -> compare(a, b) >= 0;
        };
    }

    /**
     * Compares as the spreadsheet does: numbers before text before booleans, text without case;
     * an empty cell is 0, "" or FALSE as the other side is.
     */
    private static int compare(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        a = a != null ? a : b instanceof String ? "" : b instanceof Boolean ? (Object) false : 0.0;
        b = b != null ? b : a instanceof String ? "" : a instanceof Boolean ? (Object) false : 0.0;
        int kind = rank(a) - rank(b);
        return kind != 0 ? kind : a instanceof String ? ((String) a).compareToIgnoreCase((String) b)
                : a instanceof Double ? Double.compare((Double) a, (Double) b) : Boolean.compare((Boolean) a, (Boolean) b);
    }

    private static int rank(Object value) {
        return value instanceof Double ? 0 : value instanceof String ? 1 : 2;
    }

    /**
     * The single value of a value or a one-cell range; #VALUE! for a larger range, and an error
     * value is thrown.
     */
    private static Object scalar(Object value) {
        if (value instanceof java.util.List) {
            java.util.List<?> cells = (java.util.List<?>) value;
            if (cells.size() != 1) {
                throw new Failure("#VALUE!");
            }
            value = cells.get(0);
        }
        if (value instanceof ErrorFormulaResult) {
            throw new Failure(value.toString());
        }
        return value;
    }

    /**
     * The value as a number: empty is 0, TRUE 1; #VALUE! for text that is no number, #NUM! for
     * one past the double range.
     */
    private static double number(Object value) {
        value = scalar(value);
        double number;
        try {
            number = value == null ? 0 : value instanceof Boolean ? ((Boolean) value ? 1 : 0)
                    : value instanceof Double ? (Double) value : Double.parseDouble(((String) value).trim());
        } catch (NumberFormatException ex) {
            throw new Failure("#VALUE!");
        }
        if (!Double.isFinite(number)) {
            throw new Failure("#NUM!");
        }
        return number;
    }

    private static String text(Object value) {
        value = scalar(value);
        return value == null ? "" : value instanceof Double ? NumberConversion.format((Double) value)
                : value instanceof Boolean ? value.toString().toUpperCase() : (String) value;
    }

    /**
     * The value as a boolean: a number is TRUE unless 0; #VALUE! for text other than TRUE or
     * FALSE.
     */
    private static boolean bool(Object value) {
        value = scalar(value);
        if (value instanceof String && !((String) value).equalsIgnoreCase("TRUE") && !((String) value).equalsIgnoreCase("FALSE")) {
            throw new Failure("#VALUE!");
        }
        return value instanceof String ? ((String) value).equalsIgnoreCase("TRUE")
                : value instanceof Boolean ? (Boolean) value : number(value) != 0;
    }

    private static Supplier<Object> error(String code) {
        return () -> {
            throw new Failure(code);
        };
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * The first of the operators that stands next, passed over; null when none does.
     */
    private String operator(String... operators) {
        skip();
        for (String op : operators) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private void expect(String op) {
        if (operator(op) == null) {
            throw new IllegalArgumentException();
        }
    }

    private String word() {
        skip();
        Matcher word = WORD.matcher(text).region(pos, text.length());
        if (!word.lookingAt()) {
            throw new IllegalArgumentException();
        }
        pos = word.end();
        return word.group();
    }

    /**
     * The text between the quote at pos and its closing quote, a doubled quote standing for one.
     */
    private String quoted(char quote) {
        StringBuilder value = new StringBuilder();
        for (pos++; pos < text.length(); pos++) {
            if (text.charAt(pos) == quote && !(pos + 1 < text.length() && text.charAt(pos + 1) == quote)) {
                pos++;
                return value.toString();
            }
            if (text.charAt(pos) == quote) {
                pos++;
            }
            value.append(text.charAt(pos));
        }
        throw new IllegalArgumentException();
    }
}
