// Stand-in for a loader's state: listener, started, abandoned, reset, content-changed and tasks.
package loader;

public class Loader {
    public Object listener;
    public boolean started;
    public boolean abandoned;
    public boolean reset;
    public boolean contentChanged;
    public Object task;
    public Object cancellingTask;
}
