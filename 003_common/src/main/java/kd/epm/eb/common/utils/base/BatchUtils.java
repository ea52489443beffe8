/*
 * Splits a collection into consecutive slices of a fixed size and hands each slice to a consumer
 * in order; null or empty input and a batch size below one do nothing.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class BatchUtils {

    /**
     * 分批处理 当数据集合>=batchSizeInt时才批量，否则不批量
     * @param dataCollection: 需要处理的长数据
     * @param batchSizeInt：单次批量的数目
     * @param consumer：处理方法
     **/
    public static <T> void batchConsume(Collection<T> dataCollection, int batchSizeInt,
            Consumer<List<T>> consumer) {
        if (dataCollection == null || dataCollection.isEmpty()) {
            return;
        }
        // 如果批量数目小于1，则不处理
        if (batchSizeInt < 1) {
            return;
        }
        // 获取处理的总数
        int dataListSizeInt = dataCollection.size();
        // The copy provides index-based subList views, so the slices are views over this list, not
        // over the caller's collection.
        final List<T> dataList = new ArrayList<>(dataCollection);
        // A collection smaller than one batch goes to the consumer in a single call.
        if (dataListSizeInt < batchSizeInt) {
            consumer.accept(dataList);
            return;
        }
        int startIndexInt = 0;
        int endIndex; // 分段批处理方式
        for (; startIndexInt < dataListSizeInt; startIndexInt = endIndex) {
            // Example: 10 items with batch size 4 give slices [0,4), [4,8) and [8,10), where the
            // last end is clamped to the size.
            endIndex = startIndexInt + batchSizeInt;
            if (endIndex > dataListSizeInt) {
                endIndex = dataListSizeInt;
            }
            List<T> subListData = dataList.subList(startIndexInt, endIndex);
            consumer.accept(subListData);
        }
    }

}
