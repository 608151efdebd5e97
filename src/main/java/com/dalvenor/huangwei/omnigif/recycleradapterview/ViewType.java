/*
 * Integer view-type codes; UNKNOWN (-1) also marks absent indexes and IDs.
 */
package com.dalvenor.huangwei.omnigif.recycleradapterview;

public class ViewType {
    public static final int UNKNOWN = -1;

    public static final int SECTION_HEADER = 200;
    public static final int SECTION_ITEM = 201;
}
