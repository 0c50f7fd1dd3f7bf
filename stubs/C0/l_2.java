// Stand-in for an asynchronous task handle, passed to completion listeners.
package C0;

public class l_2 {
}
