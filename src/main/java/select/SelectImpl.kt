/*
 * Runs the selection state machine behind SelectImpl. Clauses race through trySelect to move one
 * shared state, by compareAndSet, from a waiting m_2 value to the winning SelectClause. The winner
 * stores the result and passes the waiter to SelectSymbols.tryResume. Completed, cancelled or
 * already-selected states refuse any further attempt. While still in the registration state,
 * attempts are collected into a list and reported as REREGISTER. d cancels unless already
 * completed and releases each clause's registered handle.
 */
package select

import cf.d0_2
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.CoroutineContext
import xe.a3_2
import xe.b1_2
import xe.k_2
import xe.m_2

/**
 * Internal codes from trySelectInternal, turned into TrySelectResult by
 * SelectSymbols.toTrySelectResult.
 */
private const val TRY_SELECT_SUCCESSFUL = 0
private const val TRY_SELECT_REREGISTER = 1
private const val TRY_SELECT_CANCELLED = 2
private const val TRY_SELECT_ALREADY_SELECTED = 3

open class SelectImpl<R> : k_2(), SelectInstance<R>, a3_2 {

    /**
     * Current state of this `select` instance.
     */
    @Volatile
    private var state: Any? = null

    companion object {
        /**
         * Field updater giving compareAndSet on the volatile state field; the string must match
         * that field's name.
         */
        private val stateUpdater = AtomicReferenceFieldUpdater.newUpdater(SelectImpl::class.java, Any::class.java, "state")
    }

    /**
     * Context of this select.
     */
    override var context: CoroutineContext? = null
        private set

    /**
     * Selection result.
     */
    private var result: Any? = null

    /**
     * List of registered clauses.
     */
    private var clauses: MutableList<SelectClause>? = null

    override fun trySelect(clauseObject: Any?, result: Any?): Boolean =
        trySelectInternal(clauseObject, result) == TRY_SELECT_SUCCESSFUL

    fun trySelectDetailed(clauseObject: Any?, result: Any?): TrySelectResult =
        SelectSymbols.toTrySelectResult(trySelectInternal(clauseObject, result))

    /**
     * Loops until a CAS wins or a terminal state is seen. For example, from stateReg clause X
     * gives listOf(X) and REREGISTER; a later Y gives [X, Y].
     */
    private fun trySelectInternal(clauseObject: Any?, result: Any?): Int {
        _state@ while (true) {
            val state = this.state
            when {
                state is m_2 -> { // waiting state -> try select
                    val clause = findClause(clauseObject) ?: continue@_state // retry if clause not found
                    val onCancellation = clause.createCancellationHandler(this, result) // allocate before successful CAS
                    if (stateUpdater.compareAndSet(this, state, clause)) {
                        // Result is set only after the CAS wins and is cleared again if tryResume
                        // fails, so a failed resume leaves no result behind.
                        this.result = result // store result
                        if (SelectSymbols.tryResume(state, onCancellation)) return TRY_SELECT_SUCCESSFUL
                        this.result = null
                        return TRY_SELECT_CANCELLED
                    }
                }
                state == SelectSymbols.stateCompleted() -> { // already completed -- cannot try select
                    return TRY_SELECT_ALREADY_SELECTED
                }
                state == SelectSymbols.stateCancelled() -> // cancelled
                    return TRY_SELECT_CANCELLED
                state is SelectImpl<*>.SelectClause -> { // already selected
                    return TRY_SELECT_ALREADY_SELECTED
                }
                state == SelectSymbols.stateReg() -> {
                    if (stateUpdater.compareAndSet(this, state, listOf<Any?>(clauseObject))) {
                        return TRY_SELECT_REREGISTER
                    }
                }
                state is List<*> -> { // add clause object to list
                    // state + clauseObject builds a new list, leaving the list other threads may
                    // have read untouched; a lost CAS rereads the state.
                    if (stateUpdater.compareAndSet(this, state, state + clauseObject)) {
                        return TRY_SELECT_REREGISTER
                    }
                }
                else -> error("Unexpected state: $state")
            }
        }
    }

    private fun findClause(clauseObject: Any?): SelectClause? {
        val clauses = clauses ?: return null
        // Matches by identity, not equals; if clauses exist but none matches, this throws.
        return clauses.firstOrNull { it.clauseObject === clauseObject }
            ?: error("Clause with object $clauseObject is not found")
    }

    override fun setResult(value: Any?) {
        this.result = value
    }

    // Cancels this select unless it has already completed, then releases the registered clauses.
    override fun d(cause: Throwable?) {
        // Retries until cancelled is swapped in, even over a selected clause, and returns silently
        // only if completed.
        do {
            val state = this.state
            if (state === SelectSymbols.stateCompleted()) return
        } while (!stateUpdater.compareAndSet(this, state, SelectSymbols.stateCancelled()))
        // Clauses are nulled afterwards, so a repeated call still sets cancelled but finds no
        // clauses and returns.
        val clauses = this.clauses ?: return
        clauses.forEach { it.cancelPending() }
        result = SelectSymbols.noResult()
        this.clauses = null
    }

    /**
     * Forwards the same cause to d.
     */
    override fun invoke(cause: Throwable?) {
        d(cause)
    }

    private var dispatchTarget: Any? = null

    private var dispatchMode = 0

    /**
     * Stores the taken handle and mode passed in.
     */
    override fun a(taken: d0_2<*>, mode: Int) {
        dispatchTarget = taken
        dispatchMode = mode
    }

    /**
     * One registered clause: clauseObject is the identity key, and block builds the cancellation
     * handler from the instance, param and result.
     */
    inner class SelectClause(
        val clauseObject: Any?,
        val block: ((SelectInstance<*>, Any?, Any?) -> ((Throwable) -> Unit)?)?,
        private val param: Any?
    ) {
        /**
         * Must be assigned before cancelPending runs, which reads owner.context; otherwise the
         * lateinit access throws.
         */
        internal lateinit var owner: SelectImpl<R>

        var registered: Any? = null

        var resumeMode: Int = 0

        /**
         * Calls o with resumeMode and the owner's context on a d0_2, disposes a b1_2, and ignores
         * anything else, including null.
         */
        fun cancelPending() {
            val r = registered
            if (r is d0_2<*>) r.o(resumeMode, null, owner.context)
            else (r as? b1_2)?.dispose()
        }

        fun createCancellationHandler(instance: SelectInstance<*>, internalResult: Any?): ((Throwable) -> Unit)? =
            block?.invoke(instance, param, internalResult)
    }
}
