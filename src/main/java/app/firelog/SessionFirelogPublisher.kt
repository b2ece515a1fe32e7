/*
 * Declares a publisher interface that takes one y_2 event. A singleton factory's a() gets the
 * implementation through n_2.a(c_2.a).j and casts it.
 */
package app.firelog

import b6.c_2
import b6.n_2

interface SessionFirelogPublisher {

    fun a(event: y_2)

    class a_2 private constructor() {
        fun a() : SessionFirelogPublisher {
            return n_2.a(c_2.a).j(SessionFirelogPublisher::class.java) as SessionFirelogPublisher
        }

        companion object {
            @JvmField
            val a = a_2()
        }
    }

    companion object {
        @JvmField
        val a = a_2.a
    }
}
