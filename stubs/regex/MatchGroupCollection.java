// Stand-in for the group collection of a regex match result, created with a mode and its owner.
package regex;

public final class MatchGroupCollection {
    private final int mode;
    private final Object owner;

    public MatchGroupCollection(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }
}
