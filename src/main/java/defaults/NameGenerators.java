package defaults;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;

/**
 * The file name generator the image disk caches use when none is given: the image loader's
 * default, which names a file after the hash code of its URI.
 */
public final class NameGenerators {
    private NameGenerators() {
    }

    public static FileNameGenerator defaultGenerator() {
        return DefaultConfigurationFactory.createFileNameGenerator();
    }

    public static FileNameGenerator createDefault() {
        return defaultGenerator();
    }
}
