/*
 * Shared base for menu wrappers: caches one compat wrapper per SupportMenuItem and supplies array,
 * map and set helpers built on abstract index-based access that subclasses implement. toArray
 * reads every element through size and getValue, so those two must agree. The static helpers act
 * only on the collections passed to them.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenu;
import androidx.core.internal.view.SupportMenuItem;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class MenuWrapperBase {
    public Object context;
    /**
     * Left null by the no-argument constructor; wrapMenuItem passes it to each new
     * MenuItemWrapperICS.
     */
    public Object wrappedMenuItems;
    public SimpleArrayMap subMenus;

    public MenuWrapperBase(Context context) {
        this.context = context;
    }

    public MenuWrapperBase() {
    }

    public abstract void clear();

    public abstract SupportMenu getMenu();

    public abstract int indexOfKey(Object key);

    public abstract int indexOfItem(Object item);

    public abstract void setItem(Object key, Object value);

    public abstract void removeAt(int index);

    public abstract Object getValue(int index, int offset);

    public abstract Object setAt(int index, Object value);

    public abstract int size();

    /**
     * Only SupportMenuItem items are wrapped. The cache map is created lazily and holds one MenuItemWrapperICS per item, so
     * repeated calls return the same wrapper. Other items are returned as given.
     */
    public final MenuItem wrapMenuItem(MenuItem menuItem) {
        if(menuItem instanceof SupportMenuItem) {
            SupportMenuItem requestedItem = (SupportMenuItem)menuItem;
            if(this.wrappedMenuItems == null) {
                this.wrappedMenuItems = new ArrayMap();
            }

            MenuItem wrappedMenuItem = (MenuItem) ((ArrayMap)this.wrappedMenuItems).getOrDefault(requestedItem, null);
            if(wrappedMenuItem == null) {
                wrappedMenuItem = new MenuItemWrapperICS((Context)this.context, requestedItem);
                ((ArrayMap)this.wrappedMenuItems).put(requestedItem, wrappedMenuItem);
            }

            return wrappedMenuItem;
        }

        return menuItem;
    }

    /**
     * Follows the Collection.toArray(T[]) rule: a too-small array is replaced by one of the same
     * component type sized exactly, and a larger one gets null just past the last element; e.g.
     * size 3 into length 5 sets index 3 to null and leaves index 4 as it was.
     */
    public final Object[] toArray(int offset, Object[] array) {
        int size = this.size();
        if(array.length < size) {
            array = (Object[])Array.newInstance(array.getClass().getComponentType(), size);
        }

        for(int i = 0; i < size; ++i) {
            array[i] = this.getValue(i, offset);
        }

        if(array.length > size) {
            array[size] = null;
        }

        return array;
    }

    /**
     * Removes through the key-set iterator so entries leave the map itself, and returns true only
     * if at least one key was dropped, found by comparing sizes.
     */
    public static boolean retainAllKeys(Map<?, ?> map, Collection<?> keys) {
        int originalSize = map.size();
        Iterator keyIterator = map.keySet().iterator();

        while(keyIterator.hasNext()) {
            if(!keys.contains(keyIterator.next())) {
                keyIterator.remove();
            }
        }

        return originalSize != map.size();
    }

    /**
     * Equal when both sets have the same size and the first contains every element of the second;
     * a NullPointerException or ClassCastException from either set means not equal.
     */
    public static boolean setEquals(Set<?> set1, Object set2) {
        if(set1 == set2) {
            return true;
        } else if(!(set2 instanceof Set)) {
            return false;
        } else {
            Set set = (Set)set2;

            try {
                int firstSize = set1.size();
                int secondSize = set.size();
                return firstSize == secondSize && set1.containsAll((Collection)set);
            } catch (NullPointerException nullPointerException) {
                return false;
            } catch (ClassCastException classCastException) {
                return false;
            }
        }
    }
}
