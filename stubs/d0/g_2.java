// Stand-in for a result callback: a() receives a successful result, b() a failure status code.
package d0;

public interface g_2 {
    void a(Object result);

    void b(int statusCode);
}
