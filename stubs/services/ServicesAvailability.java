// Stand-in for a services-availability helper: a process-wide singleton.
package services;

public class ServicesAvailability {
    public static final ServicesAvailability INSTANCE = new ServicesAvailability();
}
