// Stand-in for a task completion listener.
package C0;

public interface b {
    void a(l_2 task);
}
