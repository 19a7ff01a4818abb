/*
 * Publishes metadata with three tests and checks which ones the device enters and what variable
 * values result. Test 7 has one empty condition and test 8 one empty bucketing attribute; neither
 * can be decided, so only Open, which has no conditions, is entered. color therefore keeps its
 * default gray, which has no numeric value, while size takes Open's value 4, which parses to 4.0.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * Written with single quotes and turned into JSON by replacing each one with a double quote,
     * so no value may itself contain a single quote.
     */
    private static final String METADATA = ("{'id':1,'protocolVersion':3,'recipients':['results'],"
            + "'values':{'color':[{'value':'gray','default':true}],'size':[{'value':'2.5','default':true}]},'tests':["
            + "{'id':7,'name':'Targeted','conditions':[{}],'variants':[{'id':70,'name':'a','percent':100,'values':{'color':{'value':'blue'}}}]},"
            + "{'id':8,'name':'Bucketed','bucketing':{'attributes':[{}]},'variants':[{'id':80,'name':'b','percent':100,'values':{'color':{'value':'red'}}}]},"
            + "{'id':9,'name':'Open','variants':[{'id':90,'name':'c','percent':100,'values':{'size':{'value':'4'}}}]}]}")
            .replace('\'', '"');

    // A condition without an operator cannot be decided, and an undecided condition keeps its test out
    @Test
    public void undecidedConditionsOfATestOrItsBucketingKeepItOutAndNumericValuesParse() throws Exception {
        TestApp app = TestApp.start(METADATA);
        try {
            assertEquals(Collections.singleton("Open"), app.manager.getTestInfos().keySet());
            Variant color = app.manager.findVariant("color");
            assertEquals("gray", color.getValue());
            assertNull(color.getNumericValue());
            assertEquals(4.0, app.manager.findVariant("size").getNumericValue(), 0);
        } finally {
            app.stop();
        }
    }
}
