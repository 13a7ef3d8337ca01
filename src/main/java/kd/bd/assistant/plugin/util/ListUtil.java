/*
 * Cuts a list, in order, into new lists of at most size elements each; an empty list yields no
 * parts.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具
 */
public class ListUtil {

    /**
     * 按顺序把列表切成每段至多 size 个元素的子列表
     */
    public static <T> List<List<T>> divideList(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        // Five elements with size 2 give the ranges [0,2), [2,4) and [4,5); Math.min trims the
        // last range to the list end.
        for (int from = 0; from < list.size(); from += size) {
            parts.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return parts;
    }
}
