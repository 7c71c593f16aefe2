/*
 * Creates a gltfio MaterialProvider through the supplied factory on first request, returns that
 * same instance until closed, and on close destroys its materials and then the provider.
 */
package app.render2;

import com.google.android.filament.gltfio.MaterialProvider;

import java.util.Objects;
import java.util.function.Supplier;

public final class LazyMaterialProvider implements AutoCloseable {
    public final Supplier<MaterialProvider> factory;
    public MaterialProvider provider;
    public int createCount;
    public boolean closed;

    public LazyMaterialProvider(Supplier<MaterialProvider> factory) {
        this.factory = factory;
    }

    public MaterialProvider getProvider() {
        if (closed) throw new IllegalStateException("Material provider owner closed");
        if (provider == null) {
            // A null from the factory throws here, leaving provider null and createCount
            // unchanged, so a later call retries.
            provider = Objects.requireNonNull(factory.get());
            createCount++;
        }
        return provider;
    }

    public int getCreateCount() {
        return createCount;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        MaterialProvider current = provider;
        provider = null;
        if (current == null) return;
        try {
            current.destroyMaterials();
        } finally {
            current.destroy();
        }
    }
}
