/*
 * Wraps one enrolled experiment as a VariantRef so it can be serialized, named and gathered with
 * other references. The constructor hands the user attributes and properties to VariantRef and
 * keeps the experiment. writeJson passes serialization to the experiment's writeTo, and
 * collectInto appends the experiment to a caller's list. getTypeName returns a name built once in
 * the static initializer.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentHolder extends VariantRef
{
    private final EnrollmentState experiment;

    /**
     * Built once when the class loads and shared by every instance; getTypeName returns it.
     */
    private static final String typeName;

    // Decodes the type name
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int end = length;
        char[] buffer = chars;
        int phase;
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        // Processes one character per pass, then compares pos with end, so an empty buffer skips
        // straight to building the string.
        while (true) {
            if (phase == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char c = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 126;
                            break;
                        case 1:
                            key = 23;
                            break;
                        case 2:
                            key = 40;
                            break;
                        case 3:
                            key = 119;
                            break;
                        default:
                            key = 62;
                            break;
                    }
                    // The key is chosen by the character's index modulo 5, so index 7 gives 7 % 5
                    // = 2 and uses the third key.
                    work[at] = (char) (c ^ key);
                    pos++;
                    // Any non-empty buffer leaves after one character, so the outer loop rechecks
                    // pos against end between characters.
                    if (end != 0) {
                        break;
                    }
                    work = buffer;
                    at = end;
                }
                phase = 1;
                continue;
            }
            if (end <= pos) {
                typeName = new String(buffer).intern();
                break;
            }
            phase = 0;
        }
    }

    public ExperimentHolder(EnrollmentState experiment, Attributes userAttributes,
                            Properties2 userProperties)
    {
        super(userAttributes, userProperties);
        this.experiment = experiment;
    }

    /**
     * Return the contained enrolled experiment information
     *
     * @return enrolled experiment information
     */
    public EnrollmentState getExperiment()
    {
        return experiment;
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException
    {
        // Adds no fields of its own; the experiment decides what is written.
        experiment.writeTo(target);
    }

    @Override
    public String getTypeName()
    {
        return typeName;
    }

    @Override
    public void collectInto(List<EnrollmentState> experiments)
    {
        // Appends without checking for duplicates, so the caller's list must accept additions.
        experiments.add(experiment);
    }
}
