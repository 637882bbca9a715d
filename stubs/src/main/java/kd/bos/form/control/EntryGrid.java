// Stand-in for the host platform: the grid control of an entry; keeps its hyperlink listeners,
// which the view calls on a click (FormView.clickHyperLink).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid {
    public final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }
}
