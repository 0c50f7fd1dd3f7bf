// Stand-in for a result callback: onResult() receives a successful result, onFailure() a failure
// status code.
package services;

public interface ResultCallback {
    void onResult(Object result);

    void onFailure(int statusCode);
}
