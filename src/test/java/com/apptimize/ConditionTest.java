/*
 * Exercises Condition evaluation against one fixed EvalContext, where a null result means
 * undecided. The helper c reflects into Condition's private constructor, passing the value type
 * from Condition.typeOf and a null config. The wrappers eval, name and group build conditions for
 * a single operand, a named attribute, or a list of sub-conditions. setUp fills the context with
 * attributes, a base map holding a nested user map and a second age, a property store with
 * country, and a tag set. The yes, no and unknown fixtures serve as sub-conditions and as input to
 * selectMatching and selectNonMatching.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.apptimize.Operator.*;

@RunWith(RobolectricTestRunner.class)
public class ConditionTest {
    private EvalContext ctx;
    /**
     * Fixed outcomes: literal "a" equals "a" is true, "a" against "b" is false, and a name absent
     * from the context gives null.
     */
    private final Condition yes = c(new LiteralOperand("a"), EQUALS, "a"), no = c(new LiteralOperand("a"), EQUALS, "b"),
            unknown = c(new NameOperand("missing"), EQUALS, "a");

    // Conditions parsed from JSON are blank-keyed, so they are built through the private ctor, typed as fromJson does
    static Condition c(Operand operand, Operator op, Object value) {
        try {
            // The constructor is found by its exact five parameter types, so a signature change in
            // Condition shows up here as an AssertionError, not a compile error.
            Constructor<Condition> k = Condition.class.getDeclaredConstructor(ValueType.class, Operand.class,
                    Operator.class, Object.class, ApptimizeConfig.class);
            k.setAccessible(true);
            return k.newInstance(Condition.typeOf(op), operand, op, value, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Boolean eval(Operand operand, Operator op, Object value) {
        return c(operand, op, value).evaluate(ctx);
    }

    private Boolean name(String name, Operator op, Object value) {
        return eval(new NameOperand(name), op, value);
    }

    private Boolean group(Operator op, Condition... subs) {
        // A group has a null operand and carries its sub-conditions as the value list. A null
        // entry in subs stays in that list, which the AND and RESULT_NOT_NULL cases rely on.
        return eval(null, op, Arrays.asList(subs));
    }

    @Before
    public void setUp() throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("age", 30);
        attrs.put("name", "Alice");
        attrs.put("score", "12.5");
        attrs.put("premium", true);
        Map<String, Object> base = new HashMap<>();
        base.put("os", "android");
        base.put("user", Collections.singletonMap("plan", "pro"));
        // age is also 99 in base, yet the operand test expects 30, so for the same name the attrs
        // entry takes precedence over base.
        base.put("age", 99);
        // country exists only in the property store, so PropertyOperand and the key lookups
        // without an operand resolve against it.
        ctx = new EvalContext(new PropertyStore(new JSONObject().put("country", "DE")), attrs, base, null,
                Collections.singletonMap("tags", new HashSet<>(Arrays.asList("a", "b"))), RuntimeInfo.current(), 3);
    }

    @Test
    public void numbersCompareWithinEpsilonAndConvertNumericStrings() {
        assertEquals(true, name("age", GREATER_THAN, 18));
        assertEquals(false, name("age", GREATER_THAN, 30));
        assertEquals(true, name("age", GREATER_THAN_OR_EQUAL, 30));
        assertEquals(false, name("age", LESS_THAN, 30));
        assertEquals(true, name("age", LESS_THAN_OR_EQUAL, "30"));
        // 30.000000001 counts as equal to 30 but 30.001 does not, so the equality tolerance lies
        // between those two differences.
        assertEquals(true, name("age", EQUALS, 30.000000001));
        assertEquals(true, name("age", NOT_EQUALS, 30.001));
        // score is stored as the string "12.5" yet equals 12.5, so numeric strings are converted
        // before comparing.
        assertEquals(true, name("score", EQUALS, 12.5));
        assertEquals(true, eval(new LiteralOperand("5"), GREATER_THAN, 3));
        // A non-numeric string against a number, or a number against a text attribute, yields null
        // rather than false.
        assertNull(name("age", EQUALS, "thirty"));
        assertNull(name("name", EQUALS, 5));
    }

    @Test
    public void stringsCompareIgnoringCaseAndMatchWholeRegex() {
        assertEquals(true, name("name", EQUALS, "ALICE"));
        assertEquals(false, name("name", NOT_EQUALS, "alice"));
        // "al.*" matches Alice despite the case, but "lic" does not, so the pattern must cover the
        // whole value, not just a substring.
        assertEquals(true, name("name", MATCHES_REGEX, "al.*"));
        assertEquals(false, name("name", MATCHES_REGEX, "lic"));
        assertEquals(true, name("name", NOT_MATCHES_REGEX, "b.*"));
        // An invalid pattern, and an ordering operator on strings, both give null instead of
        // throwing.
        assertNull(name("name", MATCHES_REGEX, "("));
        assertNull(name("name", GREATER_THAN, "a"));
    }

    @Test
    public void operandsResolveAttributesPathsTagsAndPropertiesAndMissingOnesAreUndecided() {
        assertEquals(true, name("os", EQUALS, "android"));
        assertEquals(true, name("age", EQUALS, 30));
        // The dotted path walks into the nested user map; a missing step such as user.none gives
        // null.
        assertEquals(true, eval(new ExpressionOperand("user.plan", null), EQUALS, "PRO"));
        assertEquals(true, eval(new PropertyOperand("country"), EQUALS, "de"));
        assertEquals(true, name("premium", IS_TRUE, null));
        assertEquals(true, eval(new TagOperand("tags"), INTERSECTS, Collections.singleton("b")));
        assertEquals(false, eval(new TagOperand("tags"), INTERSECTS, Collections.singleton("z")));
        assertNull(eval(new ExpressionOperand("user.none", null), EQUALS, "pro"));
        assertNull(unknown.evaluate(ctx));
        // A null operand with a comparison operator is undecided.
        assertNull(eval(null, EQUALS, "a"));
    }

    @Test
    public void listsMatchLikeEqualsAndANullEntryLeavesAMissUndecided() {
        // 30.0 in the list matches age 30, so membership uses the same numeric equality as EQUALS.
        assertEquals(true, name("age", IN_LIST, Arrays.asList("x", 30.0)));
        assertEquals(false, name("age", NOT_IN_LIST, Arrays.asList(30)));
        assertEquals(true, name("name", IN_LIST, Arrays.asList(null, "ALICE")));
        assertEquals(false, name("name", IN_LIST, Arrays.asList("bob")));
        assertEquals(true, name("name", NOT_IN_LIST, Arrays.asList("bob")));
        // When the list holds a null, a miss is undecided for both IN_LIST and NOT_IN_LIST. A hit
        // still decides, as the ALICE case shows.
        assertNull(name("name", IN_LIST, Arrays.asList("bob", null)));
        assertNull(name("name", NOT_IN_LIST, Arrays.asList(null, "bob")));
        assertNull(name("name", IN_LIST, null));
    }

    @Test
    public void groupsAreThreeValued() throws Exception {
        assertEquals(true, group(AND, yes, yes));
        // AND is null when a member is undecided or null and none is false. A single false member
        // decides false, even after an unknown one.
        assertNull(group(AND, yes, unknown));
        assertNull(group(AND, yes, null));
        assertEquals(false, group(AND, unknown, no, yes));
        // For OR, one true member decides; otherwise any unknown member makes the result null.
        assertEquals(true, group(OR, unknown, yes));
        assertNull(group(OR, no, unknown));
        assertEquals(false, group(OR, no, no));
        assertEquals(false, group(NOT, yes));
        assertNull(group(NOT, unknown));
        // NOT is defined on exactly one sub-condition; with two it yields null.
        assertNull(group(NOT, yes, no));
        // RESULT_NULL and RESULT_NOT_NULL turn the nullness of the sub-result into a definite
        // answer. A null sub-condition counts as a null result.
        assertEquals(true, group(RESULT_NULL, unknown));
        assertEquals(false, group(RESULT_NULL, no));
        assertEquals(true, group(RESULT_NOT_NULL, no));
        assertEquals(false, group(RESULT_NOT_NULL, (Condition) null));
        // An empty AND, and an OR whose value list is null, are both undecided.
        assertNull(group(AND));
        assertNull(eval(null, OR, null));
        // collectKeyNames skips the null sub-condition and finds no key names in literal operands.
        assertEquals(Collections.emptySet(), c(null, AND, Arrays.asList(yes, null)).collectKeyNames(ctx));
        assertNull(eval(null, INVALID, null));
    }

    @Test
    public void lookupsAskThePropertyStore() {
        // These operators take no operand; the value is a property store key, with country present
        // and city absent.
        assertEquals(false, eval(null, VALUE_NULL, "country"));
        assertEquals(true, eval(null, VALUE_NOT_NULL, "country"));
        assertEquals(true, eval(null, VALUE_NULL, "city"));
        assertEquals(true, eval(null, KEY_EXISTS, "country"));
        assertEquals(true, eval(null, KEY_NOT_EXISTS, "city"));
        // IS_OPERATOR tests whether the value is an operator token: AND's string is one, "nand" is
        // not.
        assertEquals(true, eval(null, IS_OPERATOR, AND.toString()));
        assertEquals(true, eval(null, IS_NOT_OPERATOR, "nand"));
        // A null key counts as holding a null value and as not existing.
        assertEquals(true, eval(null, VALUE_NULL, null));
        assertEquals(false, eval(null, KEY_EXISTS, null));
    }

    @Test
    public void operatorTokensReadBackAndSelectionSplitsOnTrue() {
        for (Operator op : Operator.values()) {
            // Each operator's string form parses back to the same constant, and a null token
            // parses to INVALID.
            assertEquals(op, Operator.fromString(op.toString()));
        }
        assertEquals(INVALID, Condition.parseOperator(null));
        List<Condition> all = Arrays.asList(yes, no, unknown);
        // Only a condition that evaluates to true is selected; false and undecided both land in
        // the non-matching set.
        assertEquals(Collections.singleton(yes), Condition.selectMatching(all, ctx));
        assertEquals(new HashSet<>(Arrays.asList(no, unknown)), Condition.selectNonMatching(all, ctx));
    }

    @Test
    public void keyNamesOfAPropertyNeedAUrlTemplate() throws Exception {
        try {
            // collectKeyNames on a PropertyOperand condition built by c must throw RuleException;
            // reaching fail means it returned normally.
            c(new PropertyOperand("p"), EQUALS, "a").collectKeyNames(ctx);
            fail();
        } catch (RuleException expected) {
        }
    }
}
