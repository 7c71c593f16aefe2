/*
 * Offers one stateless check for telling the three standard model type values apart from every
 * other integer.
 */
package layout.ae.ui.pure3d

import com.airbnb.lottie.persist.Pure3DModelState

/**
 * 模型类型检查工具类
 */
object ModelTypeChecker {
    
    /**
     * 判断是否为标准模型类型
     * @param modelType 模型类型值
     * @return 如果是标准模型类型（Common/Cylinder/Pipe）返回true，否则返回false
     */
    fun isStandardModelType(modelType: Int): Boolean {
        return modelType == Pure3DModelState.kModelType_Common ||
               modelType == Pure3DModelState.kModelType_Cylinder ||
               modelType == Pure3DModelState.kModelType_Pipe
    }
}
