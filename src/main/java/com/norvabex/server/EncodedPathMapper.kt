/*
 * Percent-encodes a whole path as UTF-8, so spaces become %20 and slashes become %2F.
 */
package com.norvabex.server

import java.net.URLEncoder

internal object EncodedPathMapper : (String) -> CharSequence {
    override fun invoke(path: String): CharSequence =
        URLEncoder.encode(path, "UTF-8")
            .replace("+", "%20")
}
