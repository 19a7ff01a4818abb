/*
 * Holds a rule parsed from JSON: hash conditions, attribute and property conditions, and
 * sub-rules, which it can write back out. computeBucket hashes each condition on its own, feeds
 * those digests in list order into an outer digest, and turns the outer digest's last four bytes
 * into a non-negative 30-bit bucket, or null on failure. Its attribute and property conditions and
 * its sub-rules are exposed to visitors through the Matchable and RuleNode methods. Its lists
 * cannot be changed after construction.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BucketingRule implements Matchable, RuleNode {
    private static final String TAG = BucketingRule.class.getSimpleName();

    // string table, decoded once when the class loads
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""});

    /**
     * Uses the same position-keyed XOR scheme as the other string tables, with this class's own
     * five keys.
     */
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 78;
                        break;
                    case 2:
                        key = 45;
                        break;
                    case 3:
                        key = 64;
                        break;
                    default:
                        key = 38;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * A missing or non-array condition or sub-rule entry gives an empty list, because optJSONArray
     * returns null. An array element that is not an object makes getJSONObject throw
     * JSONException, which ends the parse. Attributes and properties are read from the same
     * object.
     */
    public static BucketingRule fromJson(JSONObject json, ApptimizeConfig apptimizeConfig) throws JSONException {
        List<HashCondition> conditions = new ArrayList<HashCondition>();
        JSONArray conditionArray = json.optJSONArray(STRINGS[3]);
        if (conditionArray != null) {
            for (int i = 0; i < conditionArray.length(); i++) {
                conditions.add(HashCondition.fromJson(conditionArray.getJSONObject(i)));
            }
        }

        Attributes attributes = Attributes.fromJson(json, apptimizeConfig);
        Properties2 properties = Properties2.fromJson(json, apptimizeConfig);

        List<SubRule> subRules = new ArrayList<SubRule>();
        JSONArray subRuleArray = json.optJSONArray(STRINGS[2]);
        if (subRuleArray != null) {
            for (int i = 0; i < subRuleArray.length(); i++) {
                subRules.add(SubRule.fromJson(subRuleArray.getJSONObject(i), apptimizeConfig));
            }
        }

        return new BucketingRule(conditions, attributes, properties, subRules);
    }

    /**
     * Condition and sub-rule arrays are written only when non-empty. Attributes and properties
     * write their own entries into the same object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (!conditions.isEmpty()) {
            JSONArray conditionArray = new JSONArray();
            for (HashCondition cond : conditions) {
                conditionArray.put(cond.toJson());
            }
            json.put(STRINGS[5], conditionArray);
        }

        attributes.writeTo(json);
        properties.writeTo(json);

        if (!subRules.isEmpty()) {
            JSONArray subRuleArray = new JSONArray();
            for (SubRule rule : subRules) {
                subRuleArray.put(rule.toJson());
            }
            json.put(STRINGS[4], subRuleArray);
        }

        return json;
    }

    private final List<HashCondition> conditions;
    private final Attributes attributes;
    private final Properties2 properties;
    private final List<SubRule> subRules;

    /**
     * The lists are wrapped as read-only views. fromJson passes lists it built locally, so no
     * other code holds a writable reference to them.
     */
    private BucketingRule(List<HashCondition> conditions, Attributes attributes, Properties2 properties, List<SubRule> subRules) {
        this.conditions = Collections.unmodifiableList(conditions);
        this.attributes = attributes;
        this.properties = properties;
        this.subRules = Collections.unmodifiableList(subRules);
    }


    /**
     * Returns null when there are no conditions or when hashing fails with any of the caught
     * exceptions; otherwise returns a value from 0 to 1073741823.
     */
    public Integer computeBucket(String bucketingHashKey, String bucketingHashSeed) {
        try {
            if (conditions.isEmpty()) {
                Logger.debugTagged(TAG, STRINGS[18]);
                return null;
            }

            // This outer digest accumulates one inner digest per condition, and its final digest
            // decides the bucket.
            MessageDigest md = MessageDigest.getInstance(STRINGS[12]);
            String concatenatedHashes;

            if(bucketingHashSeed != null) {
                byte[] seedBytes = bucketingHashSeed.getBytes(STRINGS[13]);
                concatenatedHashes = hashConditions(STRINGS[14], seedBytes, md);
                if(BuildFlags.debug)
                {
                    byte[] keyBytes = hexToBytes(bucketingHashKey);
                    concatenatedHashes = hashConditions(bucketingHashKey, keyBytes, md);
                }
            }
            else
            {
                // Without a seed, the key must be hex of even length. Anything else throws
                // IllegalArgumentException, which is logged below, and the method returns null.
                byte[] keyBytes = hexToBytes(bucketingHashKey);
                concatenatedHashes = hashConditions(bucketingHashKey, keyBytes, md);
            }
            byte[] digest = md.digest();
            // Reads the last four digest bytes as a big-endian int; for example, trailing bytes FF
            // 00 00 01 give 0xFF000001.
            int offset = digest.length - 4;
            int bucket = ((digest[offset + 0] & 0xFF) << 24) |
                         ((digest[offset + 1] & 0xFF) << 16) |
                         ((digest[offset + 2] & 0xFF) <<  8) |
                         ((digest[offset + 3] & 0xFF) <<  0);

            // strip out the highest-order two bits
            bucket = bucket & 0x3fffffff;

            Logger.debugTagged(TAG, STRINGS[15] + concatenatedHashes + STRINGS[16] + bucket);
            return bucket;
        } catch (NoSuchAlgorithmException e) {
            Logger.errorWithThrowable(TAG, STRINGS[20], e);
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithThrowable(TAG, STRINGS[19], e);
        } catch (IllegalArgumentException e) {
            Logger.debugTagged(TAG, STRINGS[11] + e.getMessage());
        } catch (InvalidBucketException e) {
            Logger.debugTagged(TAG, STRINGS[17] + e.getMessage());
        }

        // Reached only after one of the caught exceptions has been logged.
        return null;
    }

    /**
     * digest() resets mdOfCond, so each condition is hashed on its own before its digest is fed
     * into md. A StringCondition contributes the hash of its key's bytes. Each ExpressionCondition
     * contributes the hash of the same hexBytes. Because conditions feed md in list order,
     * reordering them changes the bucket. Any other condition type throws InvalidBucketException
     * and stops the whole computation. The returned text is used only for logging.
     */
    private String hashConditions(String bucketingHashKey, byte[] hexBytes, MessageDigest md)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, IllegalArgumentException, InvalidBucketException
    {
        String concatenatedHashes = "";

        MessageDigest mdOfCond = MessageDigest.getInstance(STRINGS[8]);
        for(HashCondition cond : conditions) {
            byte[] digest;
            if(cond instanceof StringCondition) {
                String keyStr = ((StringCondition) cond).getKey();
                mdOfCond.update(keyStr.getBytes(STRINGS[9]));
                digest = mdOfCond.digest();
                md.update(digest);
                concatenatedHashes += keyStr + STRINGS[10];
            } else if(cond instanceof ExpressionCondition) {
                mdOfCond.update(hexBytes);
                digest = mdOfCond.digest();
                md.update(digest);
                concatenatedHashes += bucketingHashKey + STRINGS[6];
            } else {
                throw new InvalidBucketException(STRINGS[7] + cond);
            }
        }
        return concatenatedHashes;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first; for example, "0aff" gives {0x0A,
     * (byte) 0xFF}.
     */
    private static byte[] hexToBytes(String text) {
        String cleanedupInput = text.replace("", "");
        int len = cleanedupInput.length();
        if(len % 2 != 0) { throw new IllegalArgumentException(STRINGS[1] + cleanedupInput); }
        byte[] result = new byte[len / 2];
        for(int k = 0; k < len; k += 2) {
            int hi = hexDigitValue(cleanedupInput.charAt(k));
            int lo = hexDigitValue(cleanedupInput.charAt(k + 1));
            if(hi == -1 || lo == -1) { throw new IllegalArgumentException(STRINGS[0] + cleanedupInput); }
            // hi * 16 + lo lies in 0 to 255; the cast wraps values above 127, so 255 is stored as
            // -1.
            result[k / 2] = (byte) (hi * 16 + lo);
        }
        return result;
    }

    private static int hexDigitValue(char c) {
        // Character.digit accepts upper- and lower-case hex digits and returns -1 for anything
        // else.
        return Character.digit(c, 16);
    }

    @Override
    public List<Condition> getAttributeList() {
        return attributes.getConditions();
    }

    @Override
    public List<Condition> getPropertyList() {
        return properties.getConditions();
    }

    @Override
    public boolean acceptVisitor(Visitor v) {
        // Double dispatch: the visitor's overload for BucketingRule runs, and its result is
        // returned unchanged.
        return v.visit(this);
    }

    @Override
    public List<RuleNode> getChildren()
    {
        // The copy widens the element type to RuleNode; callers cannot change the returned list.
        return Collections.<RuleNode>unmodifiableList(new ArrayList<SubRule>(subRules));
    }

}
