/*
 * Stand-in for the wheelview library's WheelAdapter (com.contrarywind:wheelview, not served):
 * the items a WheelView shows.
 */
package com.contrarywind.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}
