/*
 * Turns a list of data values into views through createView and keeps a MarqueeView refreshed
 * through java.util.Observable. attach registers the MarqueeView as the only observer and throws
 * if one is already attached. setTexts rebuilds every view, then notifyUpdate sends the string
 * "UPDATE_DATA", but only once a view is attached.
 */
package app.marquee;

import android.content.Context;
import android.view.View;

import com.gongwen.marqueen.MarqueeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

public abstract class ViewCreatingAdapter<T extends View, E> extends Observable {

    public Context context;
    public List<T> views;
    public List<E> texts;
    public MarqueeView marqueeView;

    public ViewCreatingAdapter(Context context) {
        this.context = context;
    }

    public void attach(MarqueeView marqueeView) {
        if (isAttached()) {
            throw new IllegalStateException(
                    String.format("The %s has been attached to the %s!", toString(), this.marqueeView.toString())
            );
        }
        this.marqueeView = marqueeView;
        addObserver(marqueeView);
    }

    public List<E> getTexts() {
        return texts;
    }

    public List<T> getViews() {
        // Before setTexts has run, this returns an empty list instead of null.
        return views != null ? views : Collections.emptyList();
    }

    public final boolean isAttached() {
        return marqueeView != null;
    }

    public final void notifyUpdate() {
        if (isAttached()) {
            setChanged();
            notifyObservers("UPDATE_DATA");
        }
    }

    public abstract T createView(E text);

    public void setTexts(List<E> texts) {
        // A null list is ignored, so the previous texts and views are kept.
        if (texts == null) return;
        this.texts = texts;
        this.views = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            T t = createView(texts.get(i));
            views.add(t);
        }
        notifyUpdate();
    }
}
