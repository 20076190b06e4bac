/*
 * Builds the desktop Koin module, where one per-user app folder holds the settings file, the
 * protected secret file and the SQLite cache, and desktop classes or fixed objects fill the other
 * platform services.
 */
package edu.branevia.gicitc.app.platform

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.Settings
import edu.branevia.gicitc.app.data.db.GicitcDatabase
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import java.util.Properties
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.dsl.module

val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

val platformModule: Module = module {
    single<AppFolder> { AppFolder.forThisUser() }
    single<Settings> { FileSettings(get<AppFolder>().file("settings.properties")) }
    // The secret protector is resolved from the container, so it gets whatever single its factory
    // asks for.
    single<SecureStore> {
        ProtectedFileStore(
            get<AppFolder>().file("secure.properties"),
            SecretProtector.forThisPlatform(get()),
        )
    }
    // Giving the schema lets the driver create or upgrade the tables when it opens the cache file.
    single<SqlDriver> {
        JdbcSqliteDriver(
            url = "jdbc:sqlite:${get<AppFolder>().file("gicitc-cache.db").absolutePath}",
            properties = Properties(),
            schema = GicitcDatabase.schema,
        )
    }
    single<HttpClientEngine> { OkHttp.create() }
    single<DeviceInfo> { DesktopDeviceInfo() }
    single<FileStore> { DesktopFileStore(get()) }
    single<ExternalActions> { DesktopExternalActions() }
    // These services are bound to single objects, not new instances.
    single<Biometrics> { NoBiometrics }
    single<LocationProvider> { NoLocation }
    single<NetworkMonitor> { UnmeteredNetwork }
    single<ProctorDevice> { DesktopProctorDevice() }
}
