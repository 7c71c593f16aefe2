/*
 * Holds one foreground's colour filter settings (saturation, brightness, contrast, white balance)
 * and an integer opacity that defaults to 255; the setters store values without range checks. The
 * field initializers define the neutral state that isInitialstate tests and reset restores, so the
 * two must change together.
 */
package com.elrirel.data.compositor_entity;

public class ForegroundGPUData {
    private float saturationCount = 1.0f;  // 饱和度参数
    private float lightCount = 0.0f;  // 亮度参数
    private float contrastCount = 1.0f;  // 对比度参数
    private float whiteBalanceCount = 5000.0f;  // 白平衡参数
    private int alphaCount = 255;  // 不透明度参数


    public int getAlphaCount() {
        return alphaCount;
    }

    public float getContrastCount() {
        return contrastCount;
    }

    public float getLightCount() {
        return lightCount;
    }

    public float getSaturationCount() {
        return saturationCount;
    }

    public float getWhiteBalanceCount() {
        return whiteBalanceCount;
    }
    /**
     * Uses exact float comparison, so a value of 1.0001 counts as changed; opacity is ignored, so
     * neutral colours at alpha 128 still return true.
     */
    public boolean isInitialstate(){//滤镜的初始状态,不考虑不透明度
        return (saturationCount == 1.0f && lightCount == 0.0f && contrastCount == 1.0f
                && whiteBalanceCount == 5000.0f );
    }
    public void reset(){//重置
         saturationCount = 1.0f;  // 饱和度参数
         lightCount = 0.0f;  // 亮度参数
         contrastCount = 1.0f;  // 对比度参数
         whiteBalanceCount = 5000.0f;  // 白平衡参数
         // Unlike isInitialstate, reset also restores opacity.
         alphaCount=255;
    }

    public void setAlphaCount(int alphaCount) {
        this.alphaCount = alphaCount;
    }

    public void setContrastCount(float contrastCount) {
        this.contrastCount = contrastCount;
    }

    public void setLightCount(float lightCount) {
        this.lightCount = lightCount;
    }

    public void setSaturationCount(float saturationCount) {
        this.saturationCount = saturationCount;
    }

    public void setWhiteBalanceCount(float whiteBalanceCount) {
        this.whiteBalanceCount = whiteBalanceCount;
    }

    /**
     * Builds a new instance and copies all five values into it, so the copy and the original can
     * then be edited independently.
     */
    @Override
    public ForegroundGPUData clone() {
        ForegroundGPUData foregroundGPUData = new ForegroundGPUData();
        foregroundGPUData.setLightCount(getLightCount());
        foregroundGPUData.setContrastCount(getContrastCount());
        foregroundGPUData.setSaturationCount(getSaturationCount());
        foregroundGPUData.setWhiteBalanceCount(getWhiteBalanceCount());
        foregroundGPUData.setAlphaCount(getAlphaCount());
        return foregroundGPUData;
    }


}
