/*
 * Wraps one SharedPreferences file named by fileName: string reads default to empty, writes go
 * through a lazily created editor until commit, and commit can add a "t" timestamp. A null context
 * leaves prefs null, so reads return "", writes are dropped and commit returns true.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import android.text.TextUtils;

public class PreferenceStore {

	public boolean useTimestamp;
	public String prefName;

	public SharedPreferences prefs = null;
	public SharedPreferences.Editor editor = null;

	public Context context;

	/**
	 * @param  name  这个参数已经没用了，最终还是通过 prefName 作为文件名
	 */
	public PreferenceStore(Context context, String name, String fileName, boolean isNew, boolean useTimestamp) {
		this.useTimestamp = useTimestamp;
		prefName = fileName;
		this.context = context;
		if (context != null) {
            prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }
	}

	public String getString(String key) {
		String ret = "";
		if (prefs != null) {
			ret = prefs.getString(key, "");
			// A stored null is also turned into "", so callers never receive null.
			if (TextUtils.isEmpty(ret)) {
				ret = "";
			}
		}
		return ret;
	}

	public final void ensureEditor() {
		// One editor is created and reused, and commit does not clear it, so later writes go
		// through the same editor.
		if (editor == null) {
			if (prefs != null) {
				editor = prefs.edit();
			}
		}
	}

	/**
	 * "t" 是为了记录时间戳，如果要保存的key名称与此同名，则无法保存时间戳
	 * @param key "t" 会被忽略
	 */
	public void putString(String key, String value) {
		// An empty or null key is ignored as well.
		if (TextUtils.isEmpty(key) || key.equals("t")) {
	    	return;
	    }
		ensureEditor();
	    if (editor != null) {
            editor.putString(key, value);
        }
	}

	public void remove(String key) {
		if (TextUtils.isEmpty(key) || key.equals("t")) {
	    	return;
	    }
		ensureEditor();
		if (editor != null) {
            editor.remove(key);
        }
	}

	/**
	 * 提交修改，然后重新获取 SharedPreferences
	 */
	public boolean commit() {
		long time = System.currentTimeMillis();
		boolean ret = true;
		if (editor != null) {
			// The timestamp is stored only when useTimestamp is true.
			if (useTimestamp && prefs != null) {
				editor.putLong("t", time);
			}
	    	ret = editor.commit();
		}
		if (prefs != null && context != null) {
			prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		}
		return ret;
	}

}
