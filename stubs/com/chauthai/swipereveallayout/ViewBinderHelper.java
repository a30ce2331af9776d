package com.chauthai.swipereveallayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for SwipeRevealLayout's binder (not served): keeps which rows (by id) are open, so a
 * recycled layout shows the state of the row it is bound to.
 */
public class ViewBinderHelper {

    private final Set<String> openIds = new HashSet<>();

    public void bind(SwipeRevealLayout layout, String id) {
        layout.binder = null;
        layout.id = id;
        layout.setOpen(openIds.contains(id));
        layout.binder = this;
    }

    void remember(String id, boolean open) {
        if (open) {
            openIds.add(id);
        } else {
            openIds.remove(id);
        }
    }
}
