/*
 * JSON object for one preview assignment, holding the test and variant ids and names plus the user
 * level; a failed put throws JSONException out of the constructor.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class AssignmentEvent extends JSONObject {
    AssignmentEvent(EventReporter owner, Long userLevel, Assignment assignment, EvalContext context) throws JSONException {
        put("testId", assignment.test.getTestId());
        put("testName", assignment.test.getTestName());
        put("variantId", assignment.test.getVariantId());
        put("variantName", assignment.test.getVariantName());
        // JSONObject.put with a null value removes the key, so a null level leaves userLevel out.
        put("userLevel", userLevel);
    }
}
