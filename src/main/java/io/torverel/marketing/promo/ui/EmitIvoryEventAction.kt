/*
 * Holds one fixed event string as a function value and passes it to each listener's emitIvoryEvent
 * when invoked.
 */
package io.torverel.marketing.promo.ui

import io.torverel.marketing.promo.MM_MarketingPromo

internal class EmitIvoryEventAction(private val event: String) : (MM_MarketingPromo.EventsListener) -> Unit {
    override fun invoke(listener: MM_MarketingPromo.EventsListener) {
        listener.emitIvoryEvent(event)
    }
}
