package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 通用构建器：Builder.of(X::new).with(X::setA, a).with(X::setB, b).build()
 */
public class Builder<T> {

    private final Supplier<T> instantiator;
    private final List<Consumer<T>> modifiers = new ArrayList<>();

    private Builder(Supplier<T> instantiator) {
        this.instantiator = instantiator;
    }

    public static <T> Builder<T> of(Supplier<T> instantiator) {
        return new Builder<>(instantiator);
    }

    public <V> Builder<T> with(BiConsumer<T, V> setter, V value) {
        // The value is captured now, so each build passes that same reference to its new instance;
        // a mutable value object ends up shared by all built instances.
        modifiers.add(instance -> setter.accept(instance, value));
        return this;
    }

    /**
     * A new instance with every value set, in the order given.
     */
    public T build() {
        // Each build calls the supplier again and replays every recorded setter in the order
        // added, so one builder can make several separate instances.
        T instance = instantiator.get();
        for (Consumer<T> modifier : modifiers) {
            modifier.accept(instance);
        }
        return instance;
    }
}
