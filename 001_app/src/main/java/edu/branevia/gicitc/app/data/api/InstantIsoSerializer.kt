/*
 * Serializes kotlin.time.Instant as a single ISO-8601 string, so JSON models can hold instants
 * directly.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Instants travel as ISO-8601 strings: written in UTC (`...Z`), read with any offset the server sends.
 */
object InstantIsoSerializer : KSerializer<Instant> {
    /**
     * STRING tells each format that the value is a plain string; the serial name must be unique.
     */
    override val descriptor = PrimitiveSerialDescriptor("InstantIso", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
    /**
     * Instant.parse throws on a malformed string, which fails the whole decode.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
