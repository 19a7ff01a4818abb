/*
 * Walks a preprocessor list without changing it. head gives the current element, rest gives a new
 * chain one position further on, and isEmpty is true once the index passes the end.
 */
package com.apptimize;

import java.util.List;

// Immutable cursor over the preprocessor list.
final class PreprocessorChain {
    private final List<Preprocessor> list;
    private final int index;

    private PreprocessorChain(List<Preprocessor> list, int index) {
        this.list = list;
        this.index = index;
    }

    static PreprocessorChain of(List<Preprocessor> list) {
        return new PreprocessorChain(list, 0);
    }

    boolean isEmpty() {
        return index >= list.size();
    }

    Preprocessor head() {
        // On an empty chain the list's get throws, so isEmpty must be checked first.
        return list.get(index);
    }

    PreprocessorChain rest() {
        return new PreprocessorChain(list, index + 1);
    }
}
