/*
 * Turns error numbers into messages; any other number reads "Error" plus the number.
 */
package errors

object ErrorMessages {
    fun message(number: Int): String = when (number) {
        2 -> "The user identifier is empty"
        8 -> "The content configuration is missing"
        else -> "Error $number"
    }
}
