package com.elrirel.data;

/**
 * One layout slot in a frame template. The int fields are codes listed in the comments beside
 * them.
 */
public class MyFrame {

    public int type ; // 1图片，2文字，3占位符
    public String name;
    public int shape;
    public int align ;// 1，水平居中，2,居左， 3居右，4.竖直居中，5 居上 ，6 居下
    /**
     * Position given as strings, as received.
     */
    public String[] position ;

    public float[] duration ;
    public float[] effect_duration;

    public int limit ;
    public int effect ;// 1，淡入淡出，2.缩放，3，移动

    public String hint ; // 阶段性提示语
    public int font;  // 文字类型，1，宋体显示，2.word 知自行修改类型
    public String color ;
    public int format ;// 是否控制格式 1，不控制 2 控制

    public int overlap ;// 是否允许覆盖文字 （自动换行）大字，小字设置，1 不控制，2.控制

    public int angle ; // 文字方向 0，1，2，3
    public String area;
}
