package bravania.tasks;

import java.util.HashMap;

/**
 * A singleton implementation of TaskManager which can track a task or
 * reorient an existing task of same type
 */
public class TaskManager {
    private static TaskManager instance;

    private final HashMap<Integer, BaseTask> tasks;
    private final HashMap<Integer, Boolean> flags;

    private TaskManager() {
        tasks = new HashMap<>();
        flags = new HashMap<>();
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Only one task per type. An existing task gets the builder's listener instead of a second
     * task being started.
     */
    private BaseTask startTask(BaseTask.TaskBuilder builder) {
        BaseTask task = tasks.get(builder.getType());

        if (task == null) {
            return builder.createTask();
        } else {
            // attach new listener
            task.setListener(builder.listener);
        }
        return task;
    }

    private BaseTask tryCache(BaseTask.TaskBuilder builder) {
        @SuppressWarnings("unchecked")
        TaskResult<Object, Integer> result = (TaskResult<Object, Integer>)
                ResultCache.getInstance().get(builder.getType());

        if (result == null) {
            return startTask(builder);
        } else {
            // The cached result is delivered synchronously, and null is returned because no task
            // runs.
            ResultCallback listener = builder.getListener();
            if (listener != null) listener.onComplete(result);
        }
        return null;
    }

    /**
     * Starts the task, or passes a cached result of the same type to the listener
     * unless the type is flagged to skip the cache
     *
     * @param builder Task information
     * @return Task instance, or null if a cached result was passed on
     */
    public BaseTask execute(BaseTask.TaskBuilder builder) {
        Boolean allow = flags.get(builder.getType());
        // A missing flag counts as false, so the cache is tried first by default.
        return allow != null && allow ? startTask(builder) : tryCache(builder);
    }

    /**
     * Sets whether the cached result of a type is skipped and drops the cached result
     *
     * @param type  Type of cached result
     * @param reuse True to skip the cache on the next execution
     */
    public void setReusable(int type, boolean reuse) {
        flags.put(type, reuse);
        // Also drops the cached result of that type, so a stale list cannot be delivered.
        ResultCache.getInstance().remove(type);
    }

    public Boolean clearFlagFor(BaseTask task) {
        return flags.remove(task.getTaskType());
    }

    public Boolean clearFlag(int type) {
        return flags.remove(type);
    }
}
