// Stand-in for a task completion source: c() fails the task once; later calls are ignored.
package C0;

public class f_2 {
    private Exception failure;

    public synchronized boolean c(Exception e) {
        if (failure != null) {
            return false;
        }
        failure = e;
        return true;
    }
}
