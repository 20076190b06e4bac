package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.AppController
import edu.branevia.gicitc.app.AppLock
import edu.branevia.gicitc.app.data.device.DeviceRepository
import edu.branevia.gicitc.app.data.push.DeepLinkBus
import edu.branevia.gicitc.app.data.push.PushRegistrar
import edu.branevia.gicitc.app.data.push.PushTokenSource
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

