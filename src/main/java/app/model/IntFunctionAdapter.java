/*
 * Adapts a ServerApi to a Kotlin one-argument function: invoke unboxes the argument as an Integer
 * and returns serverApi.convert of it.
 */
package app.model;

import kotlin.jvm.functions.Function1;

public final class IntFunctionAdapter implements Function1 {
    public final ServerApi serverApi;

    public IntFunctionAdapter(ServerApi serverApi) {
        this.serverApi = serverApi;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        return this.serverApi.convert(((Integer) value).intValue());
    }
}
