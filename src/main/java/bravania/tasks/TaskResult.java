/*
 * A mutable holder that passes a task's data, an extra value and an optional path label to a
 * ResultCallback; ApkScanTask puts its type in the extra.
 */
package bravania.tasks;

/**
 * Class to capture any results from tasks
 */

public class TaskResult<Data, Extra> {
    /**
     * Null unless the producer sets it; ApkScanTask sets a short label such as "emulated/0".
     */
    private String path;
    private Data data;
    private Extra extra;

    public Extra getExtra() {
        return extra;
    }

    public String getPath() {
        return path;
    }

    public Data getData() {
        return data;
    }

    public void setExtra(Extra extra) {
        this.extra = extra;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
