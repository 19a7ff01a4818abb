/*
 * A report listener that can also be asked to refresh.
 */
package com.apptimize;

interface VariantSource extends ReportListener {
    void refresh();
}
