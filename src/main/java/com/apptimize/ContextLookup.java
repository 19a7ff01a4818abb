package com.apptimize;

// The user's evaluation context for metadata of a given protocol version.
interface ContextLookup {
    /**
     * The lookup is made per protocol version, not once for all metadata.
     */
    EvalContext lookup(int protocolVersion);
}
