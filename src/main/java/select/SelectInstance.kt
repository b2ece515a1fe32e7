/*
 * Contract clauses use: context, result storage and selection attempts.
 */
package select

import kotlin.coroutines.CoroutineContext

interface SelectInstance<R> {
    val context: CoroutineContext?
    fun setResult(value: Any?)
    fun trySelect(clauseObject: Any?, result: Any?): Boolean
}
