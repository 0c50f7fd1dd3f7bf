// Stand-in for a credential request: the list of credential options asked for.
package A;

import java.util.List;

public final class t_2 {
    public final List a;

    public t_2(List options) {
        this.a = options;
    }
}
