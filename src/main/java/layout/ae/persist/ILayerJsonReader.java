/*
 * Reads a typed value for a timeline key, either by Class or by reflective Type.
 */
package layout.ae.persist;

import java.lang.reflect.Type;

public interface ILayerJsonReader {
    public <T> T getValue(Long timeline, Class<T> type);
    public <T> T getValueByType(Long timeline, Type type);
}
