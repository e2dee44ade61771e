/*
 * Names the kinds a metric value can be, from identifiers to percentages.
 */
package com.bridarix.impl.stats.metrics;

public class MetricUtils {

    public enum Type {
        identifier, count, msec, delta, percent
    }
}
