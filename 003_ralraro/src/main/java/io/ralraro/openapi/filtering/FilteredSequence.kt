/*
 * Reorders ReturnValue results so that values the predicate rejects come out first, in source
 * order, and accepted ones come after; results that are not HasValue are dropped. nextMatch does
 * all reads from one shared source iterator. peekBuffered parks a result that nextMatch returns
 * next, and iterator repeats nextMatch until it yields null.
 */
package io.ralraro.openapi.filtering

import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import java.util.concurrent.ConcurrentLinkedDeque

class FilteredSequence<T : Any>(
    sourceSequence: Sequence<ReturnValue<T>>,
    private val predicate: (HasValue<T>) -> Boolean,
) : Sequence<ReturnValue<T>> {
    private val pending = ConcurrentLinkedDeque<HasValue<T>>()
    private val buffered = ConcurrentLinkedDeque<HasValue<T>>()
    private val source = sourceSequence.iterator()

    // Values accepted by the predicate are held back and only handed out once the source is exhausted.
    fun nextMatch(): HasValue<T>? {
        if (buffered.isNotEmpty()) {
            return buffered.removeFirst()
        }

        while (source.hasNext()) {
            // Anything that is not a HasValue is skipped and never reaches either deque.
            val value = source.next() as? HasValue<T> ?: continue
            if (!predicate(value)) {
                return value
            }
            pending.addLast(value)
        }
        // Once the source is exhausted, each call hands out one held value until pending is empty,
        // then returns null.
        return try {
            pending.removeFirst()
        } catch (e: NoSuchElementException) {
            null
        }
    }

    fun peekBuffered(): ReturnValue<T>? {
        if (buffered.isNotEmpty()) {
            return buffered.first()
        }

        return nextMatch()?.also(buffered::addLast)
    }

    fun hasPeeked(): Boolean {
        return peekBuffered() != null
    }

    override fun iterator(): Iterator<ReturnValue<T>> {
        return generateSequence(this::nextMatch).iterator()
    }
}
