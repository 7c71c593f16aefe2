package scene;

/**
 * Turns the material channels edited on a layer (metallic, reflectance, roughness, stored as a share
 * of 100%) into the values the PBR material takes, which are defined on 0..1 only. Keyframe curves
 * may carry an animated channel past either end, so the value is brought back into that range.
 */
public final class MaterialUtils {

  private MaterialUtils() {
  }

  public static float convertMetallic(float metallic) {
    return toUnitRange(metallic);
  }

  public static float convertReflect(float reflectance) {
    return toUnitRange(reflectance);
  }

  public static float convertRoughness(float roughness) {
    return toUnitRange(roughness);
  }

  private static float toUnitRange(float value) {
    return value < 0f ? 0f : (value > 1f ? 1f : value);
  }
}
