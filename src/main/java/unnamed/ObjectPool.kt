/*
 * Holds up to maxSize reusable objects in an array used as a stack: release pushes and acquire
 * pops the most recent one. Mode 0 skips the duplicate scan; any other mode throws when an
 * instance already in the pool is released again.
 */
package unnamed

open class ObjectPool<T : Any?>(maxSize: Int, private val mode: Int) {
    private val items: Array<Any?>
    private var size = 0

    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        this.items = arrayOfNulls(maxSize)
    }

    /**
     * Returns null on an empty pool; the vacated slot is cleared so the pool keeps no reference to
     * a handed-out object.
     */
    fun acquire(): T? =
        if (size <= 0) {
            null
        } else {
            size -= 1
            val local = items[size] as T
            items[size] = null
            local
        }

    /**
     * Returns false and drops the instance when the pool is full: with maxSize 2, releasing a and
     * b succeeds, releasing c fails, and the next acquire returns b.
     */
    fun release(instance: T): Boolean {
        if (mode == 0) {
            return if (size < items.size) {
                items[size++] = instance
                true
            } else {
                false
            }
        }
        for (i in 0 until size) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        return if (size < items.size) {
            items[size++] = instance
            true
        } else {
            false
        }
    }
}
