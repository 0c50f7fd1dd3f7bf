// Stand-in for a task completion source: trySetException() fails the task once; later calls are ignored.
package tasks;

public class TaskCompletionSource {
    private Exception failure;

    public synchronized boolean trySetException(Exception e) {
        if (failure != null) {
            return false;
        }
        failure = e;
        return true;
    }
}
