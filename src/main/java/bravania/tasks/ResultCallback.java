package bravania.tasks;

import java.util.ArrayList;

/**
 * Callback for the result of a task and for single processed items
 */
public interface ResultCallback<Result, Extra> {
    /**
     * Receives the full result list together with its path and extra.
     */
    void onComplete(TaskResult<ArrayList<Result>, Extra> result);

    void onItem(Result item);
}
