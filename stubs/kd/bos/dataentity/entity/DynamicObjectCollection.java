// Stand-in for the host platform's entry collection; not the real platform.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public DynamicObject addNew() {
        DynamicObject line = new DynamicObject();
        add(line);
        return line;
    }
}
