/*
 * Integer view-type codes that SectionGridView's adapter uses to tell section headers from items.
 */
package com.dalvenor.huangwei.recycleradapterview;

public class ViewType {
    /**
     * Returned when a position maps to no section header or item.
     */
    public final static int UNKNOWN = -1;
    // For SectionGridView
    public final static int SECTION_HEADER = 200;
    public final static int SECTION_ITEM = 201;
}
