/*
 * Keyframe state that adds raw byte payloads for its start and end values.
 */
package com.airbnb.lottie.persist;

public class ShaderKeyframeState extends KeyframeState{
    public byte[] startValueData;
    public byte[] endValueData;

}
