/*
 * List that grows on demand: get creates elements with generateElement until the index exists, so
 * get(4) on a two-element list adds three. setActive activates the first activeCount elements,
 * creating them if needed, and deactivates the rest.
 */
package ru.dalviza.sotalcloud.Utility;

import java.util.ArrayList;

public abstract class DynamicList<Type> extends ArrayList<Type> {
    @Override
    public Type get(int index) {
        while (size() <= index)
            add(generateElement());
        return super.get(index);
    }

    public abstract Type generateElement();
    public abstract void activateElement(Type element);
    public abstract void deactivateElement(Type element);

    public void setActive(int activeCount) {
        for (int i = 0; i < activeCount; i++)
            activateElement(get(i));
        for (int i = activeCount; i < size(); i++)
            deactivateElement(get(i));
    }
}
