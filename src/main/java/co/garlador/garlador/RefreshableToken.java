/*
 * Holds a random 30-character token, generated in the constructor so getToken never returns null,
 * and replaced on each regenerate.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

class RefreshableToken implements RefreshableTokenSource {
    private volatile String token;

    RefreshableToken() {
        regenerate();
    }

    @Override
    @NonNull
    public String getToken() {
        return token;
    }

    @Override
    public void regenerate() {
        token = UrlUtils.randomString(30);
    }
}
