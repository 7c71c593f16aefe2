package layout.aftereffects.ai

import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.MutipleCubicShapeDatas
import com.google.gson.reflect.TypeToken

/** 多轮廓形状状态的 TypeToken。 */
class MultiCubicShapeStateToken : TypeToken<AnimatableState<MutipleCubicShapeDatas>>()
