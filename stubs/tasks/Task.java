// Stand-in for an asynchronous task handle, passed to completion listeners.
package tasks;

public class Task {
}
