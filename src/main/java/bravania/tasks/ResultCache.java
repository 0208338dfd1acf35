/*
 * A single LRU store for task results keyed by task type, which TaskManager reads before starting
 * a task and which setReusable clears.
 */
package bravania.tasks;

import androidx.collection.LruCache;

/**
 * Simple implementation of cache mechanism for heavy task results
 */
public class ResultCache extends LruCache<Integer, TaskResult> {

    private static ResultCache instance;

    private ResultCache(int maxSize) {
        super(maxSize);
    }

    public static ResultCache getInstance() {
        if (instance == null) {
            // sizeOf is not overridden, so each entry counts as 1 and the limit is a count of
            // 8000000 results.
            instance = new ResultCache(8000000);
        }
        return instance;
    }

    @Override
    protected void entryRemoved(boolean evicted, Integer key, TaskResult oldValue, TaskResult newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Runs on every removal, including the explicit remove done by setReusable.
        System.gc();
    }
}
