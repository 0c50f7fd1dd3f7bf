// Stand-in for a task completion listener.
package tasks;

public interface OnCompleteListener {
    void onComplete(Task task);
}
