// Stand-in for the host platform's extension-point proxy; not the real platform. No extension is
// registered in the stand-in, so every call goes to the default implementation.
package kd.bos.extplugin;

import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    public <R> R callReplaceIfPresent(Function<T, R> call) {
        return call.apply(defaultImpl);
    }
}
