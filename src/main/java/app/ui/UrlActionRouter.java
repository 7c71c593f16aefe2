package app.ui;

import android.text.TextUtils;

import app.callback.ActionCallback;
import app.util2.AppLogger;
import app.util2.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlActionRouter {
	public Map<String, List<ActionCallback<Map<String, Object>>>> actions=new HashMap<>();

	public static UrlActionRouter INSTANCE=new UrlActionRouter();

	public static UrlActionRouter getInstance(){
		return INSTANCE;
	}

	public void registerAction(String url, ActionCallback<Map<String, Object>> action) {
		if(action==null||TextUtils.isEmpty(url))
		{
			AppLogger.error("UrlActionRouter","action or url is null");
			return;
		}
		List<ActionCallback<Map<String, Object>>> ll;
		synchronized (this) {
			ll = actions.get(url);
			if (ll == null) {
				ll=new ArrayList<ActionCallback<Map<String, Object>>>(2);
				actions.put(url, ll);
			}
		}
		synchronized (ll)
		{
			// contains uses equals, so registering the same callback twice for one URL keeps a
			// single entry.
			if(!ll.contains(action))
			{
				ll.add(action);
			}
		}
	}

	public static boolean isAppUrl(String url)
	{
		if(url != null)return url.startsWith("app://");
		return false;
	}

	public static String stripAppScheme(String url) {
		if(url == null)return null;
		if(url.startsWith("app://")) return url.substring(6);
		else
		{
			AppLogger.error("UrlActionRouter","app url is not start with :app://");
			return url;
		}
	}

	public void dispatch(final String url, final Map<String, Object> params) {
		List<ActionCallback<Map<String, Object>>> ll;
		synchronized (this) {
			ll = actions.get(url);
			if (ll == null) {
				AppLogger.error("UrlActionRouter", "failed to find actions list for url:%s", url);
				return;
			}
		}
		synchronized (ll)
		{
			ListUtils.forEach(ll, new ActionCallback<ActionCallback<Map<String, Object>>>() {
				@Override
				public void doAction(ActionCallback<Map<String, Object>> mapActionCallback) {
					// Each callback's exception is logged and swallowed, so the remaining
					// callbacks still run.
					try {
						mapActionCallback.doAction(params);
					}catch (Exception ex){
						AppLogger.logException("UrlActionRouter",ex);
					}
				}
			});
		}
	}
}
