package animation;

import com.airbnb.lottie.model.layer.Layer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.callback.ResultCallback2;

/**
 * Editor actions by code (open the fine tuning, the mask, the colour editor of a layer ...): the
 * layer panel registers what each code does, and tools anywhere in the editor ask for an action
 * on a layer with its data.
 */
public class ActionDispatcher {
    private static final ActionDispatcher INSTANCE = new ActionDispatcher();

    private final Map<Integer, List<ResultCallback2<Layer, Integer, Map<String, Object>>>> actions = new ConcurrentHashMap<>();

    public static ActionDispatcher getInstance() {
        return INSTANCE;
    }

    public void register(int code, ResultCallback2<Layer, Integer, Map<String, Object>> callback) {
        List<ResultCallback2<Layer, Integer, Map<String, Object>>> list = actions.get(code);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            List<ResultCallback2<Layer, Integer, Map<String, Object>>> old = actions.putIfAbsent(code, list);
            if (old != null) {
                list = old;
            }
        }
        if (!list.contains(callback)) {
            list.add(callback);
        }
    }

    public void unregister(int code, ResultCallback2<Layer, Integer, Map<String, Object>> callback) {
        List<ResultCallback2<Layer, Integer, Map<String, Object>>> list = actions.get(code);
        if (list != null) {
            list.remove(callback);
        }
    }

    /** Runs the action of the code on the layer; false when nothing is registered for it. */
    public boolean dispatch(Layer layer, int code, Map<String, Object> data) {
        List<ResultCallback2<Layer, Integer, Map<String, Object>>> list = actions.get(code);
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (ResultCallback2<Layer, Integer, Map<String, Object>> callback : list) {
            callback.onResult(layer, code, data);
        }
        return true;
    }
}
