/*
 * Kotlin versions of the two Collection.toArray contracts. Both copy elements through the iterator
 * and do not rely on size alone. They start from the reported size and then follow what the
 * iterator actually yields: a shorter run trims the array, and a longer run grows it by about half
 * each time it fills. The second form reuses the caller's array when it is large enough and marks
 * the end with a null.
 */
package collections

@JvmField
val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY

    val i = collection.iterator()
    if (!i.hasNext()) return EMPTY_ARRAY

    var result = arrayOfNulls<Any?>(size)
    var added = 0
    while (true) {
        result[added++] = i.next()
        if (added >= result.size) {
            if (!i.hasNext()) return result
            // Grow by about 1.5x, capped just below Int.MAX_VALUE
            var newSize = (added * 3 + 1) ushr 1
            // The ushr reads the product as unsigned, so for example added = 10 gives 31 ushr 1 =
            // 15. The result drops to added or below only once added * 3 + 1 reaches 2^32, which
            // happens from added = 1431655765 on.
            if (newSize <= added) {
                newSize = Int.MAX_VALUE - 2
                if (added >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
            }
            result = result.copyOf(newSize)
        } else if (!i.hasNext()) {
            // The iterator ran out early, so the array is trimmed to the elements actually seen.
            return result.copyOf(added)
        }
    }
}

fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (array.size > 0) {
            array[0] = null
            return array
        }
    } else {
        val i = collection.iterator()
        if (i.hasNext()) {
            @Suppress("UNCHECKED_CAST")
            var result: Array<Any?> = if (size <= array.size) {
                array
            } else {
                // Creates an array of the same runtime component type as the caller's array, sized
                // to the reported size.
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            }
            var added = 0
            while (true) {
                result[added++] = i.next()
                if (added >= result.size) {
                    if (!i.hasNext()) return result
                    // Grow by about 1.5x, capped just below Int.MAX_VALUE
                    var newSize = (added * 3 + 1) ushr 1
                    if (newSize <= added) {
                        newSize = Int.MAX_VALUE - 2
                        if (added >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    }
                    result = result.copyOf(newSize)
                } else if (!i.hasNext()) {
                    // A null just after the last element marks where the collection ends inside a
                    // larger caller array.
                    if (result === array) {
                        array[added] = null
                        return array
                    }
                    return result.copyOf(added)
                }
            }
        }
        if (array.size > 0) {
            array[0] = null
        }
    }
    return array
}
