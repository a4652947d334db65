/*
 * Kinds of report: GC log, thread dump or heap dump; FTReport records one.
 */
package com.renvalor.diamondgc.entity;

public enum ReportType {
    GC_LOG,
    THREAD_DUMP,
    HEAP_DUMP
}
