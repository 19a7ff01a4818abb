/*
 * A task that re-applies a view tracker's recorded bindings to one View. It first collects the
 * PropertyKeys that resolve for the view and prunes the tracker down to them. For each binding it
 * then keeps the property's first seen value, writes the new value when it differs, and notes
 * whether the view actually changed. requestLayout is called only if something changed and
 * snapshots exist.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;

class RefreshTask extends BaseTask {
    final ViewTracker tracker;

    final View view;

    RefreshTask(ViewTracker viewTracker, View view)
    {
        this.tracker = viewTracker;

        this.view = view;
    }

    @Override
    public void run()
    {
        boolean debug = NodeFactory.debug;

        boolean hasUpdated = false;

        // The first pass collects the keys that resolve for this view and hands them to prune
        // before any value is written.
        Set<PropertyKey> bindings = new HashSet<PropertyKey>();

        Iterator<BindingSnapshot> it = tracker.state.getBindings().iterator();

        while (it.hasNext()) {
            BindingSnapshot item = it.next();

            PropertyKey binding = tracker.propertyRegistry.lookup(view, item.getKey());

            if (binding != null) {
                bindings.add(binding);
            }

            // With NodeFactory.debug set, each loop stops after its first binding.
            if(debug)
            {
                break;
            }
        }

        tracker.prune(bindings);

        Iterator<BindingSnapshot> iter = tracker.state.getBindings().iterator();

        while(iter.hasNext())
        {
            BindingSnapshot actionItem = iter.next();

            PropertyKey binding = tracker.propertyRegistry.lookup(view, actionItem.getKey());

            Object prevValue;

            // A key with no property on this view is logged with the view and the key, then
            // skipped.
            if(binding == null)
            {
                Logger.warning(ViewTracker.TAG, String.format(messages[1], view.toString(), actionItem.getKey()));

                if(!debug)
                {
                    continue;
                }
            }

            // flag the tracker as updating while the property is applied
            boolean oldUpdating = tracker.updating;

            // The flag is restored in finally to its earlier value, so an outer true is kept even
            // when a write throws.
            tracker.updating = true;

            try
            {
                // take snapshot of original values
                prevValue = binding.getValue(view);

                // Only the first snapshot of a property is stored, so the kept value is the one
                // seen before the first write.
                if(!tracker.bindings.containsKey(binding))
                {
                    tracker.bindings.put(binding, prevValue);
                }

                // update property values
                if (!NumberComparator.valuesEqual(prevValue, actionItem.getValue()))
                {
                    binding.setValue(view, actionItem.getValue());

                    // hasUpdated becomes true only if reading the property back gives a value
                    // different from before. For example, a setter that ignores the new value
                    // leaves the flag unchanged.
                    hasUpdated |= !NumberComparator.valuesEqual(prevValue, binding.getValue(view));
                }
            }

            catch(JSONException jsonException)
            {
                // Failures are logged with the property name, and the loop goes on with the next
                // binding.
                Logger.warningTaggedWithThrowable(ViewTracker.TAG, messages[2] + binding.getName(), jsonException);
            }

            catch(ViewAccessException accessException)
            {
                Logger.warningTaggedWithThrowable(ViewTracker.TAG, messages[0] + binding.getName(), accessException);
            }

            finally
            {
                tracker.updating = oldUpdating;
            }

            if(debug)
            {
                break;
            }
        }

        // request a re-layout once a value was changed
        if (!tracker.bindings.isEmpty() && hasUpdated)
        {
            view.requestLayout();
        }
    }

    /**
     * Three log texts built by the static initializer. Entry 1 is formatted with the view and the
     * key, and entries 0 and 2 are prefixed to a property name.
     */
    private static final String[] messages;

    /**
     * Fills messages. Each outer pass XORs the source's characters with a key chosen by position
     * modulo 5, interns the result and stores it. Passes 0 and 1 move on to the next slot, and the
     * third fills slot 2 and exits.
     */
    static
    {
        String[] values = new String[3];

        int state = -1;

        String s = "";

        String[] target = values;

        int index = 0;

        decode:
        while(true)
        {
            state++;

            char[] chars = s.toCharArray();

            int len = chars.length;

            boolean skipCheck = (len == 1);

            int i = 0;

            while(true)
            {
                if(!skipCheck)
                {
                    if(len <= i)
                    {
                        String decoded = new String(chars).intern();

                        int decodedLength = len;

                        switch(state)
                        {
                            case 0:
                                target[index] = decoded;

                                s = "";

                                index = 1;

                                target = values;

                                break;

                            case 1:
                                target[index] = decoded;

                                s = "";

                                index = 2;

                                target = values;

                                break;

                            default:
                                target[index] = decoded;

                                break decode;
                        }

                        break;
                    }

                    skipCheck = false;
                }

                char ch = chars[i];

                // For example, position 3 uses mask 62 and position 6 wraps to 36.
                int slot = i % 5;

                int mask;

                switch(slot)
                {
                    case 0:
                        mask = 48;
                        break;

                    case 1:
                        mask = 36;
                        break;

                    case 2:
                        mask = 121;
                        break;

                    case 3:
                        mask = 62;
                        break;

                    default:
                        mask = 97;
                }

                chars[i] = (char) (ch ^ mask);

                i++;

                len = len;

                skipCheck = (len == 0);
            }
        }

        messages = values;
    }
}
