/*
 * Names the two kinds of title. Their enum names appear as text in route paths and server paths.
 */
package model

class Media {
    enum class Type { Movies, Series }
}
