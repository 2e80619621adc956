/*
 * Splits a list of strings into pages that nextPage returns one at a time, in order, until hasNext
 * turns false.
 */
package com.syrerix.widget.aviplayer.tool;

import java.util.ArrayList;
import java.util.List;

public final class ListPageUtil {
    private final List<String> list;
    private final int pageSize;
    private final int listSize;
    private int index;
    private int pageCount;

    public ListPageUtil(List<String> datas, int pageSize_) {
        list = datas;
        listSize = list.size();
        // Example: 7 items with page size 3 give pageCount 3, which is 2 full pages plus 1 for the
        // remainder. An empty list gives pageCount 0, so hasNext is false at once.
        pageSize = Math.min(pageSize_, listSize);
        pageCount = listSize / pageSize_;
        pageCount = listSize % pageSize_ == 0 ? pageCount : pageCount + 1;
        index = 0;
    }

    public List<String> nextPage() {
        int count = pageSize;
        int fromIndex = index * count;
        // The last page takes only the remainder. With 7 items and page size 3, index 2 starts at
        // 6 and copies 1 item.
        if (index == pageCount - 1) {
            count = listSize - fromIndex;
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++)
            result.add(list.get(i + fromIndex));
        index += 1;
        return result;
    }

    public boolean hasNext() {
        return index < pageCount;
    }
}
