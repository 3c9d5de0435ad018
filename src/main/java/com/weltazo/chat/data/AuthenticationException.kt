/*
 * An IOException subtype, so catch blocks for IOException also receive it.
 */
package com.weltazo.chat.data

import java.io.IOException

class AuthenticationException(message: String) : IOException(message)
