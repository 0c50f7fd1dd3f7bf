// Stand-in for a service call result: payload, and status code (0 = success).
package services;

public class ServiceResult {
    public Object payload;
    public int status;
}
