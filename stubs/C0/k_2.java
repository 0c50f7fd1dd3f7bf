// Stand-in for a main-thread task executor: posts each runnable to the main looper.
package C0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class k_2 implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
