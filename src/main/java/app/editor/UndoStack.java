/*
 * Keeps undo manager snapshots, newest on top. peek returns the top or null when empty, and pop
 * never removes the last entry, so after a push there is always a bottom entry until clear.
 */
package app.editor;

import com.elrirel.utils.undos.MyUndoManager;

import java.util.Stack;

import app.util2.AppLogger;

//undo用的栈，保存undo的演变过程
public class UndoStack {

    public Stack<MyUndoManager> stack = new Stack<>();

    public UndoStack() {
    }

    public void push (MyUndoManager undo) {
        stack.push(undo);
    }

    public void clear() {
        stack.clear();
    }

    public MyUndoManager peek () {
        if (stack.size() > 0) {
            return stack.peek();
        }
        AppLogger.error("undomange", "item is null");
        return null;
    }

    public void pop() {
        if (stack.size() > 1) {
            stack.pop();
        } else {
            AppLogger.error("undomange", "item is empty");
        }
    }
}
