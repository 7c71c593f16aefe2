/*
 * Mutable hit-test result telling the editor which shape is being manipulated, which curve data
 * and point apply, and what kind of interaction its integer state code stands for. Codes are set
 * and tested through paired setters and predicates. Code 0 is idle, and -1 from setStateNone is a
 * separate no-state value that none of the predicates match.
 */
package app.shape;

import android.graphics.PointF;

import com.airbnb.lottie.persist.CubicCurveData;

public class NodeState {

    public EditableShape shape;  //要编辑的对象

    public int state;

    public CubicCurveData curveData; //控制点信息

    public PointF point;

    public void setStateEight() {
        state = 8;
    }

    public void setStateSeven() {
        state = 7;
    }

    public void setStateSix() {
        state = 6;
    }

    public void setStateIdle() {
        this.state = 0;
    }

    public boolean isStateThree() {
        return (state == 3);
    }

    public boolean isStateFour() {
        return (state == 4);
    }

    public boolean isStateTen() {
        return (state == 10);
    }

    /**
     * Codes 1 and 13 count as control-point edits only when curveData has the matching control
     * point, so curveData must be non-null while the state is 1 or 13.
     */
    public boolean isControlPointActive() {
        return isControlPoint1Active() || isControlPoint2Active();
    }

    public boolean isControlPoint1Active() {
        return state == 1 && curveData.getControlPoint1() != null;
    }

    public boolean isControlPoint2Active() {
        return state == 13 && curveData.getControlPoint2() != null;
    }

    public boolean isStateTwo() {
        return state == 2;
    }

    public boolean isStateEleven() {
        return (state == 11);
    }

    public boolean isStateTwelve() {
        return (state == 12);
    }

    public boolean isStateFive() {
        return (state == 5);
    }

    public boolean isStateNine() {
        return (state == 9);
    }

    public boolean isStateEight() {
        return (state == 8);
    }

    public boolean isStateSeven() {
        return (state == 7);
    }

    /**
     * True for idle, code 2 or an active control point; code 1 without a first control point gives
     * false.
     */
    public boolean isIdleOrEditable() {
        return isStateZero() || isControlPointActive() || isStateTwo();
    }

    public boolean isStateSix() {
        return (state == 6);
    }

    public boolean isStateZero() {
        return state == 0;
    }

    public void setStateFour() {
        state = 4;

    }

    public void setStateTen() {
        state = 10;
    }

    public void setStateOne() {
        state = 1;
    }

    public boolean isStateOne() {
        return state == 1;
    }

    public void setStateThirteen() {
        state = 13;
    }

    public void setStateTwo() {
        state = 2;
    }

    public void setStateEleven() {
        this.state = 11;

    }

    public void setStateTwelve() {
        state = 12;

    }

    public void setStateFive() {
        state = 5;
    }

    public void setStateNone() {
        state = -1;

    }

    public void setStateNine() {
        state = 9;

    }
}
