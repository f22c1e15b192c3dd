/*
 * Receives the list of share behaviors parsed from the server's answer.
 */
package co.garlador.garlador;

import java.util.List;

interface DataListener {
    void setShareBehaviors(List<ShareBehavior> behaviors);
}
