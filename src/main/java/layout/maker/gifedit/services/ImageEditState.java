/*
 * Serializable description of a blend choice, holding component, service and action names plus
 * string parameters, with value equality, copying and a few action-based helpers.
 */
package layout.maker.gifedit.services;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 混合数据结构，需要实现clone和equals函数
 */
@Keep
public class ImageEditState implements Serializable{
    public String ComponentId;

    public String ServiceId;

    public String ActionName;

    public  HashMap<String,String> parameters = new HashMap<>();


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageEditState)) {
            return false;
        }

        ImageEditState that = (ImageEditState) o;

        if (ComponentId != null ? !ComponentId.equals(that.ComponentId)
                : that.ComponentId != null) {
            return false;
        }
        if (ServiceId != null ? !ServiceId.equals(that.ServiceId)
                : that.ServiceId != null) {
            return false;
        }
        if (ActionName != null ? !ActionName.equals(that.ActionName)
                : that.ActionName != null) {
            return false;
        }

        // equals and hashCode cover the same four fields; a new field must be added to both to
        // keep hash-based lookups consistent.
        return parameters != null ? parameters.equals(that.parameters)
                : that.parameters == null;
    }

    public String getFilamentFileName(){
        // Example: ActionName "Multiply" gives "multiplyblend.eff"; a null action gives null.
        return ActionName != null ? ActionName.toLowerCase()+"blend.eff" : null;
    }

    @Override
    public int hashCode() {
        int result = ComponentId != null ? ComponentId.hashCode() : 0;
        result = 31 * result + (ServiceId != null ? ServiceId.hashCode() : 0);
        result = 31 * result + (ActionName != null ? ActionName.hashCode() : 0);
        result = 31 * result + (null != parameters ? parameters.hashCode() : 0);
        return result;
    }

    public boolean isNormal(){
        return "Normal".equals(ActionName);
    }

    /**
     * 判断是否要自定义参数
     * @return
     */
    public boolean needParameter(String k){
        // Only the "mix" key of the Alpha action takes a custom value; every other pair returns
        // false.
        if("Alpha".equals(ActionName) && "mix".equals(k))
            return true;

        return false;
    }


    @Override
    public ImageEditState clone() {
        // The strings are shared, while the copy gets its own parameters map, so later puts on
        // either object don't affect the other; a null source map leaves the copy with an empty
        // map.
        ImageEditState editState = new ImageEditState();
        editState.ComponentId = ComponentId;
        editState.ServiceId = ServiceId;
        editState.ActionName = ActionName;
        if (parameters != null && parameters.size() > 0) {
            editState.parameters.putAll(parameters);
        }

        return editState;
    }
}
