/*
 * Exposes the Display call rewrite as a named pipeline step. It ignores the internal name and
 * passes its loader on for frame computation.
 */
package dev.dortetra.cloudready.transform;

/** Adapts {@link DisplayTransformer} to the {@link ClassTransformer} interface. */
public final class DisplayClassTransformer implements ClassTransformer {
    private final ClassLoader loader;

    public DisplayClassTransformer() {
        // By default the loader that loaded this class is used.
        this(DisplayClassTransformer.class.getClassLoader());
    }

    public DisplayClassTransformer(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public String name() {
        return "display";
    }

    @Override
    public byte[] transform(String internalName, byte[] bytes) {
        return DisplayTransformer.transform(bytes, loader);
    }
}
