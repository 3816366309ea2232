// Part of the stand-ins for the JavaFX 2/8 builder classes (javafx.*.*Builder), dropped after JavaFX 8:
// the common part of every builder. Each setter is recorded and replayed, in call order, on the object
// that build() creates or on the one handed to applyTo().
package javafx.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public abstract class AbstractBuilder<B extends AbstractBuilder<B, T>, T> {

    private final Supplier<T> factory;
    private final List<Consumer<? super T>> steps = new ArrayList<>();

    protected AbstractBuilder(Supplier<T> factory) {
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    protected B set(Consumer<? super T> step) {
        steps.add(step);
        return (B) this;
    }

    public void applyTo(T target) {
        for (Consumer<? super T> step : steps) {
            step.accept(target);
        }
    }

    public T build() {
        T built = factory.get();
        applyTo(built);
        return built;
    }
}
