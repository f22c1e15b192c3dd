/*
 * Callback given a list of ClientEvent, the records POST /events carries.
 */
package co.garlador.garlador;

import java.util.List;

interface EventsListener {
    void onEventsSent(List<ClientEvent> events);
}
