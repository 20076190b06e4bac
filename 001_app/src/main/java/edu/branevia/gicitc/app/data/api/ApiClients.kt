package edu.branevia.gicitc.app.data.api

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.data.auth.TokenRefresher
import edu.branevia.gicitc.app.data.auth.TokenStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.http.Url

class ApiClients(
    engine: HttpClientEngine,
    env: AppEnvironment,
    tokens: TokenStore,
    /** Builds the token refresher from the [AuthApi] that runs on the [plain] client. */
    refresherFactory: (AuthApi) -> TokenRefresher,
    /** Current app language, handed to the common client setup. */
    language: () -> AppLanguage,
    versionGate: VersionGate,
) {
    /**
     * Only the host is compared below, so the scheme, port and path of a request do not affect
     * unprompted bearer sending.
     */
    private val apiHost = Url(env.baseUrl).host

    /** No bearer auth; backs [authApi]. */
    val plain: HttpClient =
        HttpClient(engine) { installCommon(env, language, versionGate) }

    /**
     * Built on [plain], which has no Auth plugin, so token refresh requests never pass through the
     * bearer provider of [api].
     */
    val authApi: AuthApi = AuthApi(plain)

    /** Supplies and refreshes the tokens used by the bearer provider of [api]. */
    private val refresher: TokenRefresher = refresherFactory(authApi)

    val api: HttpClient =
        HttpClient(engine) {
            installCommon(env, language, versionGate)
            // When a session exists but no valid access token remains, drop the bearer provider's
            // cached token before the request is sent so it gets loaded again.
            install(createClientPlugin("TokenExpiryCheck") {
                val httpClient = client
                onRequest { _, _ ->
                    if (tokens.hasSession() && tokens.validAccessToken() == null) {
                        // Runs before the request enters the Auth plugin's send pipeline.
                        httpClient.authProviders
                            .filterIsInstance<BearerAuthProvider>()
                            .singleOrNull()
                            ?.clearToken()
                    }
                }
            })
            install(Auth) {
                bearer {
                    loadTokens { refresher.currentTokens() }
                    // oldTokens is null when nothing was cached, so the refresher then receives a
                    // null access token.
                    refreshTokens { refresher.refresh(oldTokens?.accessToken) }
                    // Send the bearer unprompted only to the API host.
                    sendWithoutRequest { it.url.host == apiHost }
                }
            }
        }

    /**
     * Placed after [api] is assigned, because initializers run in textual order. singleOrNull
     * makes clearing a no-op unless exactly one bearer provider is installed.
     */
    init {
        // Drop the cached bearer token whenever the token store reports a change, so the next
        // request loads the current tokens instead of reusing the previous ones.
        tokens.addChangeListener {
            api.authProviders.filterIsInstance<BearerAuthProvider>().singleOrNull()?.clearToken()
        }
    }
}
