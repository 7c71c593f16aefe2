/*
 * Parses a JSON object's semicolon-separated "name" string into a list of actions. Each action
 * holds its full name, a type looked up with a_2.a, and an argument array cut from that same name
 * text. Names whose type is a_2.None are dropped. applyTidArgs handles one kind of parsed action:
 * when its arguments start with "tid", the other two arguments are passed to TidStorage.
 */
package app.action;

import android.text.TextUtils;

import com.alipay.sdk.m.v.a_2;

import global.GlobalContext;
import tid.TidStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JsApiAction {
    public String[] args;
    public String name;
    public a_2 type;

    public static void applyTidArgs(JsApiAction jsAction) {
        String[] args = jsAction.getArgs();
        // Only an action with exactly three arguments and a first argument equal to "tid" counts,
        // and nothing is saved unless both of the other two arguments are non-empty.
        if (args.length == 3 && TextUtils.equals("tid", args[0])) {
            TidStorage configService = TidStorage.getInstance(GlobalContext.getInstance().getContext());
            if (!(TextUtils.isEmpty(args[1]) || TextUtils.isEmpty(args[2]))) {
                configService.save(args[1], args[2]);
            }
        }
    }

    public JsApiAction(String str, a_2 actionType) {
        this.name = str;
        this.type = actionType;
    }

    public static List<JsApiAction> parseActions(JSONObject object) {
        List<JsApiAction> parsedActions = new ArrayList<>();
        if (object != null) {
            // An absent or empty "name" makes splitNames return null, so the result is an empty
            // list, as it is for a null object; "a;b" gives two candidate names.
            String[] actionNames = splitNames(object.optString("name", ""));
            if (actionNames == null) {
                return parsedActions;
            }
            for (String actionName : actionNames) {
                a_2 actionType = a_2.a(actionName);
                if (actionType != a_2.None) {
                    JsApiAction action = new JsApiAction(actionName, actionType);
                    // Arguments are parsed from the same full name string that was used to look up
                    // the type.
                    action.args = parseArgs(actionName);
                    parsedActions.add(action);
                }
            }
        }
        return parsedActions;
    }

    public static String[] splitNames(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.split(";");
        }
        return null;
    }

    public static String[] parseArgs(String str) {
        List<String> tempArrayList = new ArrayList<>();
        int indexOf = str.indexOf(40);
        int lastIndexOf = str.lastIndexOf(41);
        // The argument text lies between the first char code 40 and the last char code 41; if
        // either is missing or they are out of order, the method returns null.
        if (indexOf == -1 || lastIndexOf == -1 || lastIndexOf <= indexOf) {
            return null;
        }
        String substring = str.substring(indexOf + 1, lastIndexOf);
        // Arguments are quoted and comma separated; surrounding quotes are stripped
        for (String word : substring.split("' *, *'", -1)) {
            tempArrayList.add(word.trim().replaceAll("'", "").replaceAll("\"", ""));
        }
        return tempArrayList.toArray(new String[0]);
    }

    public a_2 getType() {
        return this.type;
    }

    public String[] getArgs() {
        return this.args;
    }
}
