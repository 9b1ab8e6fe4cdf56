/*
 * Holds the single DI container; reading di before it is assigned throws.
 */
package dependencies

import org.kodein.di.DI

// The app's DI container, created by NexTvApplication
object injection {
    lateinit var di: DI
}
