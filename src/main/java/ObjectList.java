/**
 * 通用对象列表类，动态数组实现
 */
public final class ObjectList {
    // 对象数组
    private Object[] items;
    
    // 列表大小
    public int size;

    /**
     * 构造函数，初始化容量为10的对象列表
     */
    public ObjectList() {
        // Ten slots are allocated up front, so the first ten adds never reallocate.
        this(10);
    }

    /**
     * 构造函数，初始化指定容量的对象列表
     * @param capacity 初始容量
     */
    private ObjectList(int capacity) {
        items = new Object[capacity];
    }

    /**
     * 添加对象到列表
     * @param item 要添加的对象
     */
    public final void add(Object item) {
        // 如果对象为空，直接返回
        if (item == null) {
            // Because nulls are dropped here, size counts only stored items and every slot below
            // size is non-null.
            return;
        }
        
        // 确保容量足够
        ensureCapacity(size + 1);
        
        // 添加对象并更新大小计数
        items[size++] = item;
    }

    /**
     * 确保对象数组容量足够
     * @param minCapacity 最小所需容量
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = items.length;
        
        // 如果当前容量不足
        if (minCapacity > oldCapacity) {
            Object[] oldObjects = items;
            
            // 首先尝试翻倍增容
            int newCapacity = oldCapacity * 2;
            // Example: with all 10 slots full, adding an eleventh item asks for 11, doubling gives
            // 20, so the array grows to 20.
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            
            // 创建新数组并复制原有内容
            items = new Object[newCapacity];
            // Only the first size slots are copied; the rest of the new array starts as null.
            System.arraycopy(oldObjects, 0, items, 0, size);
        }
    }

    /**
     * 将列表中的对象复制到指定数组中
     * @param targetArray 目标数组
     */
    public final void copyInto(Object[] targetArray) {
        // The target must hold at least size elements or arraycopy throws; target slots past size
        // are left unchanged.
        System.arraycopy(items, 0, targetArray, 0, size);
    }
}
