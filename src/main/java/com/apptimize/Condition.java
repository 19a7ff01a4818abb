/*
 * Parses, serializes and evaluates a tree of targeting conditions built from JSON. fromJson picks
 * an operand, maps the operator to a ValueType through OPERATOR_TYPES, and stores a value whose
 * shape depends on that type; toJson writes the same parts back. evaluate dispatches on the type
 * to scalar comparisons, list membership, set intersection, recursive AND/OR/NOT groups, or key
 * checks against the context's Lookup. It uses a three-valued result in which null means the
 * condition could not be decided. Static helpers also collect URLs for property operands by
 * filling URL templates, and compare numbers with a tolerance and strings as case-insensitive
 * text, regexes or numeric version components.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    /**
     * Table of decoded string constants filled once at class load; code refers to entries only by
     * index, so the order of the array below must not change.
     */
    static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        STRINGS = new String[encoded.length];
        // Entry i of the literal array becomes STRINGS[i] after decoding, keeping positions
        // aligned with the indexes used throughout the class.
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

        final static String TAG = Condition.class.getSimpleName();

    /**
     * Chosen from OPERATOR_TYPES by the operator; it decides how value is read by fromJson,
     * written by toJson and used by evaluate.
     */
    private ValueType type;
    private Operator operator;
    private Operand operand;
    /**
     * Runtime shape follows type: an unmodifiable List of Condition (entries may be null) for
     * GROUP, an unmodifiable List of String, Number or null for LIST, an unmodifiable Set of
     * String or null for SET, a String or Number for SIMPLE and LOOKUP, or null when the JSON
     * lacked it.
     */
    private Object value;

    private ApptimizeConfig config;
    /**
     * An operator with no entry here, such as INVALID, makes typeOf return ValueType.INVALID.
     */
    private static final Map<Operator, ValueType> OPERATOR_TYPES;

    public static int guard;

    /**
     * Drives compareVersions: each successive find on a version string yields the next component,
     * which must parse with Integer.parseInt.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(decode(""));

    static {
        OPERATOR_TYPES = new HashMap<Operator, ValueType>();
        OPERATOR_TYPES.put(Operator.EQUALS, ValueType.SIMPLE);
        OPERATOR_TYPES.put(Operator.NOT_EQUALS, ValueType.SIMPLE);
        OPERATOR_TYPES.put(Operator.MATCHES_REGEX, ValueType.SIMPLE);
        OPERATOR_TYPES.put(Operator.NOT_MATCHES_REGEX, ValueType.SIMPLE);
        OPERATOR_TYPES.put(Operator.GREATER_THAN, ValueType.SIMPLE);
        OPERATOR_TYPES.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SIMPLE);
        OPERATOR_TYPES.put(Operator.LESS_THAN, ValueType.SIMPLE);
        OPERATOR_TYPES.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SIMPLE);
        // IS_TRUE is SIMPLE, so it goes through compareValues, where a Boolean operand with no
        // stored value is returned as the result.
        OPERATOR_TYPES.put(Operator.IS_TRUE, ValueType.SIMPLE);

        OPERATOR_TYPES.put(Operator.IN_LIST, ValueType.LIST);
        OPERATOR_TYPES.put(Operator.NOT_IN_LIST, ValueType.LIST);

        OPERATOR_TYPES.put(Operator.INTERSECTS, ValueType.SET);

        OPERATOR_TYPES.put(Operator.AND, ValueType.GROUP);
        OPERATOR_TYPES.put(Operator.OR, ValueType.GROUP);
        OPERATOR_TYPES.put(Operator.NOT, ValueType.GROUP);
        // RESULT_NULL and RESULT_NOT_NULL are groups with one child; they test whether that child
        // could be decided, not whether it is true.
        OPERATOR_TYPES.put(Operator.RESULT_NULL, ValueType.GROUP);
        OPERATOR_TYPES.put(Operator.RESULT_NOT_NULL, ValueType.GROUP);

        // LOOKUP operators take their key from value and never use the operand.
        OPERATOR_TYPES.put(Operator.VALUE_NULL, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.VALUE_NOT_NULL, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.KEY_EXISTS, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.KEY_NOT_EXISTS, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.IS_OPERATOR, ValueType.LOOKUP);
        OPERATOR_TYPES.put(Operator.IS_NOT_OPERATOR, ValueType.LOOKUP);
    }

    // Reverses the XOR encoding applied to the string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key cycles through five values by position modulo 5; because XOR is its own inverse,
        // applying the same keys again restores the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned so each decoded constant is the same instance as any identical interned string.
        return new String(chars).intern();
    }

    /**
     * Private, so instances come only from fromJson and value always has the shape that fromJson
     * built for type.
     */
    private Condition(ValueType type, Operand operand, Operator operator,
                      Object value, ApptimizeConfig config) {
        this.type = type;
        this.operand = operand;
        this.operator = operator;
        this.value = value;
        this.config = config;
    }

    /**
     * The operand keys are checked in a fixed order and each one found replaces the previous
     * operand, so when several are present property wins, then expression, tag, name and literal.
     * An operator that parseOperator reports as INVALID yields ValueType.INVALID, and the raw
     * value is then stored unchanged.
     */
    public static Condition fromJson(JSONObject json, ApptimizeConfig configurationContext) throws Exception {
        Operand operand = null;

        // optString with a null default returns null when the key is absent, which is what marks
        // an operand as not given.
        String literal = json.optString(STRINGS[66], null);
        if (literal != null) {
            operand = new LiteralOperand(literal);
        }

        String name = json.optString(STRINGS[71], null);
        if (name != null) {
            operand = new NameOperand(name);
        }

        String tag = json.optString(STRINGS[70], null);
        if (tag != null) {
            operand = new TagOperand(tag);
        }

        String expression = json.optString(STRINGS[72],
                null);
        if (expression != null) {
            operand = new ExpressionOperand(expression, configurationContext);
        }

        String property = json.optString(STRINGS[75], null);
        if (property != null) {
            operand = new PropertyOperand(property);
        }

        Operator operator = parseOperator(json
                .optString(STRINGS[74]));
        ValueType type = typeOf(operator);
        Object value;
        if (type == ValueType.GROUP) {
            JSONArray subjson = json.optJSONArray(STRINGS[77]);
            if (subjson == null) {
                value = null;
            } else {
                List<Condition> list = new ArrayList<Condition>();
                // Children are parsed recursively; a child that throws is kept as a null entry, so
                // positions line up with the JSON and evaluation treats that child as undecided.
                for (int i = 0; i != subjson.length(); ++i) {
                    try {
                        list.add(Condition.fromJson(subjson.getJSONObject(i),
                                configurationContext));
                    } catch (Exception e) {
                        list.add(null);
                    }
                }
                value = Collections.unmodifiableList(list);
            }
        } else if (type == ValueType.LIST) {
            JSONArray subjson = json.optJSONArray(STRINGS[68]);
            if (subjson == null) {
                value = null;
            } else {
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i != subjson.length(); ++i) {
                    if (subjson.isNull(i)) {
                        list.add(null);
                        continue;
                    }
                    Object item = subjson.get(i);
                    // Only strings and numbers are kept; objects, arrays and booleans become null
                    // entries, which makes the list result null unless a later entry matches.
                    if ((item instanceof String) || (item instanceof Number)) {
                        list.add(subjson.get(i));
                    } else {
                        list.add(null);
                    }
                }
                value = Collections.unmodifiableList(list);
            }
        } else if (type == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray subjson = json.optJSONArray(STRINGS[64]);
            if (subjson == null) {
                value = null;
            } else {
                Set<String> set = new HashSet<String>();
                for (int i = 0; i != subjson.length(); ++i) {
                    if (subjson.isNull(i)) {
                        set.add(null);
                        continue;
                    }
                    Object item = subjson.get(i);
                    // Numbers are stored by toString, so the JSON number 5 becomes the string "5"
                    // and is matched as text against the resolved set.
                    if (item instanceof String) {
                        set.add((String)subjson.get(i));
                    } else if (item instanceof Integer || item instanceof Number) {
                        set.add(subjson.get(i).toString());
                    } else {
                        set.add(null);
                    }
                }
                value = Collections.unmodifiableSet(set);
            }
        } else if (type == ValueType.SIMPLE || type == ValueType.LOOKUP) {
            if (json.isNull(STRINGS[65])) {
                value = null;
            } else {
                // json.get throws JSONException when its key is missing; that propagates out of
                // fromJson, and a parent group then stores a null child in its place.
                value = json.get(STRINGS[76]);
                if (!(value instanceof String) && !(value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // Reached only for ValueType.INVALID; the raw value is kept so toJson can write it
            // back, while evaluate answers null for this type.
            ApptimizeLogger.info(TAG, STRINGS[69]);
            value = json.opt(STRINGS[73]);
        }

        // Runs after any children are parsed and counts only literal, name and expression; tag and
        // property are not part of this count.
        if (ApptimizeUtils.countNonNull(literal, name, expression) > 1) {
            throw new JSONException(STRINGS[67]);
        }
        return new Condition(type, operand, operator, value, configurationContext);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (operand != null) {
            // The operand writes its own fields into json before the operator and value are added.
            operand.writeJson(json);
        }

        json.put(STRINGS[80],
                operatorName(operator));

        // Skip if there's no value
        if (this.value == null) {
            return json;
        }

        if (type == ValueType.GROUP) {
            // Null children are written as JSON null, so a round trip through fromJson keeps the
            // same positions.
            List<Condition> subconditions = (List<Condition>) this.value;

            JSONArray subConditionsJson = new JSONArray();
            for (Condition subcondition : subconditions) {
                if (subcondition == null) {
                    subConditionsJson.put(JSONObject.NULL);
                } else {
                    subConditionsJson.put(subcondition.toJson());
                }
            }
            json.put(STRINGS[78], subConditionsJson);
        } else  if (type == ValueType.LIST) {
            List<Object> values = (List<Object>) this.value;

            JSONArray valuesJson = new JSONArray();
            for (Object value : values) {
                valuesJson.put(value);
            }
            json.put(STRINGS[81], valuesJson);
        } else if (type == ValueType.SET) {
            Set<String> values = (Set<String>) this.value;

            JSONArray valuesJson = new JSONArray();
            for (Object value : values) {
                valuesJson.put(value);
            }
            json.put(STRINGS[82], valuesJson);
        }
        else {
            // SIMPLE, LOOKUP and INVALID values are written as one scalar.
            json.put(STRINGS[79], this.value);
        }

        return json;
    }

    /**
     * Serializes in list order; each element is dereferenced, so the list must hold no null
     * entries.
     */
    public static JSONArray listToJson(List<Condition> conditions) throws JSONException {
        JSONArray conditionJsonArray = new JSONArray();
        for (Condition condition : conditions) {
            conditionJsonArray.put(condition.toJson());
        }
        return conditionJsonArray;
    }

    /**
     * Only SIMPLE and LIST conditions produce output; for them the operand is resolved again
     * against context and added next to the normal fields, and every other type returns null.
     */
    public JSONObject toJsonWithValue(EvalContext context) throws JSONException {
        JSONObject json;

        if ((type == ValueType.SIMPLE) || (type == ValueType.LIST)) {
            json = this.toJson();
            json.put(STRINGS[49], resolveValue(context));
            return json;
         }
         return null;
     }

    /**
     * Keeps only conditions that evaluate to true; false and undecided (null) results are both
     * left out. The set compares by identity, since Condition does not override equals.
     */
    public static Set<Condition> selectMatching(List<Condition> conditions,
            EvalContext context) {
        Set<Condition> matching = new HashSet<Condition>();
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(context);
            if (result != null) {
                if (result) {
                    matching.add(condition);
                }
            }
        }
        return matching;
    }

    /**
     * The complement of selectMatching, so undecided conditions end up here too; duplicate
     * references in the input collapse to one entry.
     */
    public static Set<Condition> selectNonMatching(List<Condition> conditions,
                                                EvalContext context) {
        Set<Condition> nonMatching = new HashSet<Condition>(conditions);
        nonMatching.removeAll(selectMatching(conditions, context));
        return nonMatching;
    }

    /**
     * Does not evaluate the conditions: every SIMPLE or LIST condition is serialized with its
     * resolved value and the null results from toJsonWithValue are skipped.
     */
    public static JSONArray serializeMatching(Collection<Condition> conditions,
            EvalContext context) throws JSONException {

        JSONArray ret = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject json = condition.toJsonWithValue(context);
            if (json != null) {
                ret.put(json);
            }
        }
        return ret;
    }

    /**
     * Returns true, false, or null when the condition cannot be decided (invalid type, missing
     * operand, unresolved value, unsupported comparison); callers must treat null apart from
     * false.
     */
    public Boolean evaluate(EvalContext context) {
        if (type == ValueType.INVALID) {
            ApptimizeLogger.info(TAG, STRINGS[15]);
            return null;
        }

        if (type == ValueType.SIMPLE || type == ValueType.LIST || type == ValueType.SET) {
            // Evaluation only makes sense if we have an operand.
            if (operand == null) {
                ApptimizeLogger.warningTagged(TAG, STRINGS[14]);
                return null;
            }

            // compareStrings uses this flag to switch from case-insensitive equality to version
            // comparison when the keypath is missing; evaluateSet ignores it.
            boolean keypathMissing = operand.isKeypathMissing(context);
            Object resolvedValue = resolveValue(context);
            // If value is null, the condition cannot be satisfied.
            if (resolvedValue == null) {
                return null;
            }
            if (type == ValueType.SIMPLE) {
                return evaluateSimple(resolvedValue, keypathMissing);
            } else if (type == ValueType.LIST) {
                return evaluateList(resolvedValue, keypathMissing);
            } else if (type == ValueType.SET) {
                return evaluateSet(resolvedValue);
            }
            return false;
        }
        if (type == ValueType.GROUP) {
            return evaluateGroup(context);
        }
        if (type == ValueType.LOOKUP) {
            // LOOKUP conditions ignore the operand and test value against the context's Lookup.
            return evaluateWithLookup(context.getLookup());
        }

        ApptimizeLogger.error(TAG, STRINGS[13] + type);
        return null;
    }

    /**
     * The stored value is the right-hand side; the type check guards against calls from anywhere
     * but the SIMPLE branch of evaluate.
     */
    private Boolean evaluateSimple(Object value, boolean keypathMissing) {
        if (type != ValueType.SIMPLE) {
            throw new IllegalStateException();
        }
        if (value == null) {
            ApptimizeLogger.info(TAG, STRINGS[55]);
            return null;
        }

        return compareValues(value, operator, this.value, keypathMissing);
    }

    /**
     * Coerces mixed number/string pairs to numbers where possible, then dispatches on the left
     * side's runtime type; unsupported pairings log and return null. Example: left Integer 3 with
     * right "3.0" turns right into 3.0 and EQUALS gives true; with right "abc" the parse fails,
     * right stays a String, and the Number branch returns null.
     */
    private static Boolean compareValues(Object left, Operator op,
            Object right, boolean keypathMissing) {
        if (left == null) {
            return null;
        }
        try {
            // cast any numbers encoded as strings to Number for non-string comparisons
            if (left instanceof Number && right instanceof String)
                right = Double.valueOf((String) right);
            // A string left side that does not parse leaves both values unchanged, so the String
            // branch then rejects the Number on the right.
            if (left instanceof String && right instanceof Number)
                left = Double.valueOf((String) left);
        } catch (NumberFormatException e) {
            // ignore - we'll compare strings
        }

        if (left instanceof String) {
            if (right == null) {
                ApptimizeLogger.warning(TAG, STRINGS[35]);
                return null;
            }
            if (!(right instanceof String)) {
                ApptimizeLogger.warning(TAG, STRINGS[36] + right
                        + STRINGS[39] + right.getClass() + STRINGS[33]);
                return null;
            }
            return compareStrings((String) left, op, (String) right, keypathMissing);
        } else if (left instanceof Number) {
            if (right == null) {
                ApptimizeLogger.warning(TAG, STRINGS[37]);
                return null;
            }
            if (!(right instanceof Number)) {
                ApptimizeLogger.warning(TAG, STRINGS[29] + right
                        + STRINGS[38] + right.getClass() + STRINGS[32]);
                return null;
            }
            return compareDoubles(((Number) left).doubleValue(), op,
                    ((Number) right).doubleValue());
        } else if (left instanceof Boolean) {
            // IS_TRUE with no stored value returns the Boolean operand itself; any other Boolean
            // comparison needs a String right side equal to one of two STRINGS entries, which are
            // mapped to true and false.
            if (right == null && op == Operator.IS_TRUE) {
                return ((Boolean) left);
            }
            if (!(left instanceof Boolean)) {
                return null;
            }
            if (!(right instanceof String)) {
                return null;
            }
            String compareTo = right.toString();
            if (compareTo.equals(STRINGS[31])) {
                right = true;
            } else if (compareTo.equals(STRINGS[34])) {
                right = false;
            } else {
                ApptimizeLogger.warning(TAG, STRINGS[30] + right);
                return null;
            }
            // compareBooleans answers only EQUALS, so NOT_EQUALS and ordering operators yield
            // null.
            return compareBooleans(((Boolean) left).booleanValue(), op,
                    ((Boolean) right).booleanValue());
        } else {
            return null;
        }
    }

    private static Boolean compareBooleans(boolean left, Operator op,
            boolean right) {
        ApptimizeLogger.verboseTagged(TAG, STRINGS[53] + operatorName(op)
                + STRINGS[51] + left + STRINGS[50]
                        + right);
        if (op == Operator.EQUALS) {
            return left == right;
        }
        ApptimizeLogger.warning(TAG,  STRINGS[52] + op);
        return null;
    }

    /**
     * Uses an absolute tolerance of 1e-8 so rounding noise does not decide the result. Example:
     * 0.1 + 0.2 minus 0.3 is about 5.6e-17, so EQUALS is true and GREATER_THAN is false. Operators
     * outside these six return null.
     */
    private static Boolean compareDoubles(double left, Operator op, double right) {
        ApptimizeLogger.verboseTagged(TAG, STRINGS[28] + operatorName(op)
                + STRINGS[26] + left + STRINGS[27]
                        + right);
        final double EPS = 1e-8;
        double diff = left - right;
        if (op == Operator.EQUALS) {
            return Math.abs(diff) < EPS;
        } else if (op == Operator.NOT_EQUALS) {
            return Math.abs(diff) > EPS;
        } else if (op == Operator.GREATER_THAN) {
            return diff > EPS;
        } else if (op == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -EPS;
        } else if (op == Operator.LESS_THAN) {
            return diff < -EPS;
        } else if (op == Operator.LESS_THAN_OR_EQUAL) {
            return diff < EPS;
        }
        return null;
    }

    /**
     * Regex operators run whatever keypathMissing is. With the keypath present only EQUALS and
     * NOT_EQUALS are answered, case-insensitively, so "ABC" EQUALS "abc" is true and GREATER_THAN
     * yields null; with it missing, all six comparisons go through compareVersions.
     */
    private static Boolean compareStrings(String left, Operator op,
            String right, boolean keypathMissing) {
        ApptimizeLogger.verboseTagged(TAG, STRINGS[19] + operatorName(op)
                + STRINGS[16] + left + STRINGS[17] + right);
        try {
            if (op == Operator.MATCHES_REGEX) {
                return matchesRegex(left, right);
            } else if (op == Operator.NOT_MATCHES_REGEX) {
                Boolean b = matchesRegex(left, right);
                // An invalid regex stays null rather than flipping to true.
                return b == null ? null : !(b);
            } else if (!keypathMissing) {
                if (op == Operator.EQUALS) {
                    return left.toLowerCase().equals(right.toLowerCase());
                } else if (op == Operator.NOT_EQUALS) {
                    return !left.toLowerCase().equals(right.toLowerCase());
                }
                return null;
            }

            if (op == Operator.EQUALS) {
                return compareVersions(left, right) == 0;
            } else if (op == Operator.NOT_EQUALS) {
                return compareVersions(left, right) != 0;
            } else if (op == Operator.GREATER_THAN) {
                return compareVersions(left, right) > 0;
            } else if (op == Operator.GREATER_THAN_OR_EQUAL) {
                return compareVersions(left, right) >= 0;
            } else if (op == Operator.LESS_THAN) {
                return compareVersions(left, right) < 0;
            } else if (op == Operator.LESS_THAN_OR_EQUAL) {
                return compareVersions(left, right) <= 0;
            }
        } catch (NumberFormatException e) {
            // Return null below if a version comparison fails.  This should catch strings that cannot be numerically compared.
            ApptimizeLogger.errorWithThrowable(TAG, STRINGS[18], e);
        }
        return null;
    }

    /** Matches only if the whole candidate string matches the regex, ignoring case.
     * @return Boolean result, or null if regex is invalid
     */
    private static Boolean matchesRegex(String candidate, String regex) {
        try {
            // Compiled on every call, so a bad pattern only shows up at evaluation time; matches()
            // needs the whole candidate, so "ab" against "a" is false.
            Pattern regexPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            return regexPattern.matcher(candidate).matches();
        }
        catch (PatternSyntaxException ex) {
            ApptimizeLogger.errorTagged(TAG, STRINGS[46] + regex);
            return null;
        }
    }

    /**
     * Recurses through group children, skipping null ones; every other condition adds the URL
     * built by resolveProperty. A group whose value is null takes the else branch and is treated
     * like a leaf, which adds nothing because its operand is not a property.
     */
    private void collectKeys(Set<String> keypaths, EvalContext context)
            throws RuleException, MalformedURLException, UnsupportedEncodingException {

        if ((this.value != null)
                && (type == ValueType.GROUP)) {
            // Handle a group of conditions
            for (Condition subCondition : (List<Condition>)this.value) {
                if (subCondition != null) {
                    subCondition.collectKeys(keypaths, context);
                }
            }
        } else {
            String keypath = resolveProperty(context);
            if ((keypath != null) && ( 0 != keypath.compareTo(""))) {
                keypaths.add(keypath);
            }
        }
    }

    /**
     * Only property operands produce a key; others return null. The operand text must name an
     * entry in the config's URL templates, otherwise RuleException is thrown, which stops
     * collectKeyNames for the whole tree.
     */
    private String resolveProperty(EvalContext context)
            throws RuleException, MalformedURLException, UnsupportedEncodingException {
        String template = null;
        if (!(operand instanceof PropertyOperand)) {
            return null;
        }
        String name = ((PropertyOperand) operand).text;

        if (name != null) {
            template = (String) context.getConfig().getUrlTemplates().get(name);
        }
        if (template == null) {
            throw new RuleException(STRINGS[10]);
        }
        return buildUrl(template, context.getSubstitutions(), context.getParameterValue());
    }

    /**
     * Returns null when any placeholder has no substitution; otherwise the filled template must
     * parse as a URL, and parameterValue is appended by appendQuery as its decimal text, so 7
     * becomes "7".
     */
    public static String buildUrl(String template, Map<String, Object> substitutions, int parameterValue)
            throws MalformedURLException, UnsupportedEncodingException {
        String prepared = substitutePlaceholders(template, substitutions);
        if (prepared != null) {
            URL url = new URL(prepared);
            url = appendQuery(url, STRINGS[54],
                    Integer.toString(parameterValue));
            return url.toString();
        }
        return null;
    }

    static String substitutePlaceholders(String template, Map<String, Object> substitutions)
            throws UnsupportedEncodingException {
        // Compiled per call; the pattern's first group is the key looked up in substitutions.
        Pattern quotedKey = Pattern.compile(STRINGS[1]);
        Matcher keyMatcher = quotedKey.matcher(template);
        String prepared = template;
        while (keyMatcher.find()) {
            Object substitutionObject = substitutions.get(keyMatcher.group(1));
            // A missing key abandons the whole template with null rather than leaving the
            // placeholder in place.
            if (substitutionObject == null) {
                return null;
            }
            // URL-encoding also turns $ and backslash into percent escapes, which matters because
            // replaceFirst would otherwise read them as group references and escapes.
            String substitution = URLEncoder.encode(substitutionObject.toString(),
                    STRINGS[0]);
            prepared = keyMatcher.replaceFirst(substitution);
            // After replaceFirst the matcher still reports the match it replaced, so start(0) plus
            // the inserted length is where scanning resumes in the new string.
            int start = keyMatcher.start(0) + substitution.length();
            // A fresh matcher is needed because prepared is a new string; the region keeps find
            // from searching before the end of the inserted text.
            keyMatcher = quotedKey.matcher(prepared);
            keyMatcher.region(start, prepared.length());
        }
        return prepared;
    }

    // Add a new query parameter to the end of the given URL's query string.
    static URL appendQuery(URL url, String name, String value)
            throws MalformedURLException, UnsupportedEncodingException {
        String spec;
        // The query text is built from the URL-encoded name and value and appended to the whole
        // URL string, which is then reparsed, so a result that is not a valid URL throws
        // MalformedURLException.
        String query = url.getQuery();
        String delimiter = (query == null || query.length() == 0) ? "" : "";
        query = delimiter + URLEncoder.encode(name.toString(), STRINGS[47]);
        query += "" + URLEncoder.encode(value.toString(), STRINGS[48]);
        spec = url.toString() + query;
        return new URL(spec);
    }

    /**
     * Entry point for key collection; the same URL reached from several conditions in the tree is
     * stored once.
     */
    public Set<String> collectKeyNames(EvalContext context)
            throws RuleException, MalformedURLException, UnsupportedEncodingException {
        Set<String> keypaths = new HashSet<String>();
        collectKeys(keypaths, context);
        return keypaths;
    }

    /**
     * Compares component by component from successive NUMBER_PATTERN matches, treating a side with
     * no more matches as 0, so components 1,2 and 1,2,0 compare equal while 1,10 beats 1,9
     * numerically. A component too large for int throws NumberFormatException, which
     * compareStrings catches.
     */
    static int compareVersions(String left, String right) {
        Matcher nextNumberLeft = NUMBER_PATTERN.matcher(left);
        Matcher nextNumberRight = NUMBER_PATTERN.matcher(right);
        boolean leftMore, rightMore;
        // find will be true if there is a next match
        leftMore = rightMore = true;
        while (leftMore || rightMore) {
            int leftVal = 0, rightVal = 0;
            // Both sides advance on each round so components stay paired by position.
            leftMore = nextNumberLeft.find();
            if (leftMore) {
                leftVal = Integer.parseInt(nextNumberLeft.group());
            }
            rightMore = nextNumberRight.find();
            if (rightMore) {
                rightVal = Integer.parseInt(nextNumberRight.group());
            }
            if (leftVal < rightVal) {
                return -1;
            }
            if (leftVal > rightVal) {
                return 1;
            }
        }
        // Neither had any more numbers and each preceding number matched.
        return 0;
    }

    /**
     * A null entry makes the result null unless a later entry matches, since a match breaks out
     * with true. Example: left "a" with [null, "a"] gives true, with [null, "b"] gives null, and
     * with ["b"] gives false, which NOT_IN_LIST turns into true.
     */
    private Boolean evaluateList(Object left, boolean keypathMissing) {
        if (type != ValueType.LIST) {
            throw new IllegalStateException();
        }

        if (value == null)
            return null; // No list to match against

        List<?> value = (List<?>) this.value;

        if (left == null) {
            ApptimizeLogger.info(TAG, STRINGS[6]);
            return null; // No value to match
        }

        ApptimizeLogger.verboseTagged(TAG, STRINGS[4]
                + operatorName(operator) + STRINGS[5] + left
                        + STRINGS[9] + value);

        Boolean result = false;
        for (Object possibleValue : value) {
            if (possibleValue == null) {
                ApptimizeLogger.verboseTagged(TAG, STRINGS[3] + left
                        + STRINGS[2]);
                result = null;
            } else if (left.equals(possibleValue)) {
                result = true;
                ApptimizeLogger.verboseTagged(TAG, STRINGS[8] + left
                        + STRINGS[7] + possibleValue);
                break;
            } else {
                Boolean singleResult = compareValues(left, Operator.EQUALS,
                        possibleValue, keypathMissing);
                if (singleResult == null)
                    result = null;
                else if (singleResult) {
                    result = true;
                    break;
                }
            }
        }

        if (result == null) {
            return null;
        } else if (operator == Operator.NOT_IN_LIST) {
            return !result;
        } else if (operator == Operator.IN_LIST) {
            return result;
        }

        return null;
    }

    /**
     * The resolved operand must be a Set of Strings; the result is true when it shares at least
     * one element with the stored set, e.g. {"a","b"} against {"b"} is true and against an empty
     * set is false.
     */
    private Boolean evaluateSet(Object left) {
        if (type != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        Set<String> value = (Set<String>) this.value;

        if (left == null) {
            ApptimizeLogger.info(TAG, STRINGS[56]);
            return null; // No value to match
        }

        ApptimizeLogger.verboseTagged(TAG, STRINGS[59]
                + operatorName(operator) + STRINGS[57] + left
                        + STRINGS[58] + value);

        @SuppressWarnings("unchecked") Set<String> leftSet = (Set<String>)left;

        // Copying first leaves the stored unmodifiable set intact while retainAll trims the copy.
        Set<String> intersection = new HashSet<String>(value);
        intersection.retainAll(leftSet);
        boolean result = !intersection.isEmpty();
        return Boolean.valueOf(result);
    }

    /**
     * A missing or empty child list gives null. AND returns false at the first false child,
     * otherwise null if any child was null or undecided, otherwise true; OR mirrors this with
     * true. Example: AND over [true, null] gives null, and AND over [null, false] gives false.
     * Children after a deciding one are not evaluated.
     */
    private Boolean evaluateGroup(EvalContext context) {
        if (type != ValueType.GROUP) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null; // No subconditions
        }

        List<Condition> subConditions = (List<Condition>) this.value;

        if (subConditions.size() < 1) {
            ApptimizeLogger.debugTagged(TAG, STRINGS[23]);
            return null; // Empty condition group
        }

        if (operator == Operator.AND) {
            // All subconditions must be true.
            // Any subcondition may be null, which makes the result null, but not false.
            Boolean result = true;
            for (Condition subCondition : subConditions) {
                if (subCondition == null) {
                    result = null;
                    continue;
                }
                Boolean subResult = subCondition.evaluate(context);
                if (subResult == null) {
                    result = null;
                    continue;
                }
                else if (!subResult) {
                    return false;
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            // At least one sub-condition must be true.
            // If a subcondition is null, and all others are not true, the result is null.
            Boolean result = false;
            for (Condition subCondition : subConditions) {
                if (subCondition == null) {
                    result = null;
                    continue;
                }
                Boolean subResult = subCondition.evaluate(context);
                if (subResult == null) {
                    result = null;
                    continue;
                }
                else if (subResult) {
                    return true;
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            // Must have exactly one sub-condition
            if (subConditions.size() != 1) {
                ApptimizeLogger.error(TAG, STRINGS[22]);
                return null;
            }
            Condition subCondition = subConditions.get(0);
            if (subCondition == null) {
                return null;
            }
            Boolean result = subCondition.evaluate(context);
            if (result == null) {
                return null;
            }
            else {
                return !result;
            }
        } else if (operator == Operator.RESULT_NULL || operator == Operator.RESULT_NOT_NULL) {
            if (subConditions.size() != 1) {
                ApptimizeLogger
                        .error(TAG, STRINGS[24]
                                + operatorName(operator)
                                + STRINGS[25]);
                return null;
            }
            Condition subCondition = subConditions.get(0);
            if (subCondition == null) {
                return operator == Operator.RESULT_NULL;
            }
            Boolean subResult = subCondition.evaluate(context);
            if (subResult == null) {
                return operator == Operator.RESULT_NULL;
            }
            return operator != Operator.RESULT_NULL;
        }

        return null;
    }

    /**
     * Needs value to be a String key; a missing or numeric value makes the negative operators true
     * and the positive ones false. IS_OPERATOR and IS_NOT_OPERATOR test whether the value text
     * parses as an operator and ignore the lookup.
     */
    private Boolean evaluateWithLookup(Lookup lookup) {
        if (value != null && value instanceof String) {
            if (this.operator == Operator.VALUE_NULL) {
                return (lookupValue((String) value, lookup) == null);
            }
            if (this.operator == Operator.VALUE_NOT_NULL) {
                return (lookupValue((String) value, lookup) != null);
            }
            if (this.operator == Operator.KEY_EXISTS) {
                return (hasKey((String) value, lookup));
            }
            if (this.operator == Operator.KEY_NOT_EXISTS) {
                return (!hasKey((String) value, lookup));
            }
            if (this.operator == Operator.IS_OPERATOR) {
                return (parseOperator((String) value) != Operator.INVALID);
            }
            if (this.operator == Operator.IS_NOT_OPERATOR) {
                return (parseOperator((String) value) == Operator.INVALID);
            }
            ApptimizeLogger.warning(TAG, STRINGS[44] + operatorName(this.operator));
            return null;
        } else {
            if (this.operator == Operator.VALUE_NULL
                    || this.operator == Operator.KEY_NOT_EXISTS
                    || this.operator == Operator.IS_NOT_OPERATOR) {
                return true;
            }
            if (this.operator == Operator.VALUE_NOT_NULL
                    || this.operator == Operator.KEY_EXISTS
                    || this.operator == Operator.IS_OPERATOR) {
                return false;
            }
            ApptimizeLogger.warning(TAG, STRINGS[45]
                    + operatorName(this.operator));
            return null;
        }
    }

    /**
     * Each call resolves again and reports a missing value through the operand, so evaluate and
     * toJsonWithValue may each report it once. Only types that carry an operand are allowed;
     * others throw IllegalStateException.
     */
    private Object resolveValue(EvalContext context) {
        if (type == ValueType.SIMPLE
                || type == ValueType.LIST
                || type == ValueType.SET) {
            Object value = operand.resolve(context);
            if (value == null) {
                operand.reportMissingValue();
            }
            return value;
        } else {
            throw new IllegalStateException(STRINGS[40]);
        }
    }

    /**
     * Checks containsKey first, so an absent key and a key mapped to null both give null but log
     * differently; a RuntimeException from the lookup is logged and also turned into null.
     */
    private static Object lookupValue(String key, Lookup lookup) {
        if (!hasKey(key, lookup)) {
            return null;
        }
        try {
            Object value = lookup.get(key);
            if (value == null) {
                ApptimizeLogger.debugTagged(TAG, STRINGS[42]
                        + key);
            }
            return value;
        } catch (RuntimeException e) {
            ApptimizeLogger.errorWithThrowable(TAG, STRINGS[41]
                    + key, e);
            ApptimizeLogger.debugTagged(TAG, STRINGS[43]
                    + key);
            return null;
        }
    }

    private static boolean hasKey(String key, Lookup lookup) {
        boolean hasKey = lookup.containsKey(key);
        if (!hasKey) {
            ApptimizeLogger.debugTagged(TAG, STRINGS[61]
                    + key + STRINGS[60]);
        }
        return hasKey;
    }

    /**
     * INVALID is logged but still returned, so typeOf can then map it to ValueType.INVALID.
     */
    static Operator parseOperator(String name) {
        Operator operator = Operator.fromString(name);
        if (operator == Operator.INVALID) {
            ApptimizeLogger.warningTagged(TAG, STRINGS[12]
                    + name + STRINGS[11]);
        }
        return operator;
    }

    /**
     * Logs for INVALID but still returns its toString, so serialized output keeps the invalid
     * operator.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.INVALID) {
            ApptimizeLogger.warning(TAG, STRINGS[21]
                    + operator.toString() + STRINGS[20]);
        }
        return operator.toString();
    }

    /**
     * Any operator without a map entry, including INVALID, yields ValueType.INVALID, which
     * fromJson stores raw and evaluate answers with null.
     */
    static ValueType typeOf(Operator operator) {
        if (OPERATOR_TYPES.containsKey(operator))
            return OPERATOR_TYPES.get(operator);
        ApptimizeLogger.warning(TAG, STRINGS[63]
                + operator + STRINGS[62]);
        return ValueType.INVALID;
    }
}
