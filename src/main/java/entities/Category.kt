/*
 * Category.Type and Media.Type are one type, so values pass between them freely.
 */
package entities

import model.Media

class Category {
    // Categories hold the same kinds of titles as Media
    typealias Type = Media.Type
}
