package select

import ub.g

/**
 * Lets a clause complete a select and hand over its result.
 */
interface SelectInstance<R> {
    val context: g?
    fun setResult(value: Any?)
    fun trySelect(clauseObject: Any?, result: Any?): Boolean
}
