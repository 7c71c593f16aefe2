package layout.aftereffects.ai

import com.airbnb.lottie.persist.AnimatableState
import com.airbnb.lottie.persist.CubicShapeData
import com.google.gson.reflect.TypeToken

/** 单轮廓形状状态的 TypeToken。 */
class CubicShapeStateToken : TypeToken<AnimatableState<CubicShapeData>>()
