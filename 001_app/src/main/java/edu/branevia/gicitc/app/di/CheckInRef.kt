/*
 * Wraps a GicitcApi as a suspending function from check-in request to result, so a caller can take
 * a plain function type instead of the whole api.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.api.CheckInRequest
import edu.branevia.gicitc.app.data.api.CheckInResult
import edu.branevia.gicitc.app.data.api.GicitcApi

/** Bound reference to [GicitcApi.checkIn] on the given api. */
internal class CheckInRef(private val api: GicitcApi) : suspend (CheckInRequest) -> CheckInResult {
    override suspend fun invoke(request: CheckInRequest): CheckInResult = api.checkIn(request)
}
