/*
 * What the transfer chart hands its summary line to after each render.
 */
package app.ui

import java.io.Serializable

abstract class ContinuationBase : Serializable {
    abstract fun resume(summary: String)
}
