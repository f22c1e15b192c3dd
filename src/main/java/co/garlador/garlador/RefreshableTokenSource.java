/*
 * Supplies a token and lets callers ask for it to be regenerated.
 */
package co.garlador.garlador;

interface RefreshableTokenSource {
    String getToken();

    void regenerate();
}
