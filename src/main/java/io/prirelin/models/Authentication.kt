/*
 * Serializable holder for the environment name and access token used by a checkout.
 */
package io.prirelin.models

import java.io.Serializable

data class Authentication(
   val environment: String,
   val accessToken: String
): Serializable
