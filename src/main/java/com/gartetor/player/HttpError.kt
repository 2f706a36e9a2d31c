/*
 * An IOException that carries the HTTP status; Engine re-pairs on 401.
 */
package com.gartetor.player

import java.io.IOException

class HttpError(val status: Int, message: String) : IOException(message)
