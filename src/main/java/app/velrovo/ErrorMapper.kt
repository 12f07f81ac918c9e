/*
 * Turns an error-code string into a ResultInfo whose number is the first parenthesised integer in
 * the string and whose message is a fixed text.
 */
package app.velrovo

import image.ImageLoaderFacade

object ErrorMapper {
    private fun parseErrorCode(errorCode: String): Int? {
        // Takes the first run of digits inside parentheses, so "LOLA_ERR_CONNECTION(53) (Success
        // after 2 failed)" gives 53; digits too large for Int make toIntOrNull return null.
        val match = "\\((\\d+)\\)".toRegex().find(errorCode)
        return match?.groupValues?.get(1)?.toIntOrNull()
    }

    fun toAuthResult(errorCode: String?): ImageLoaderFacade.ResultInfo {
        val baseErrorMessage = "This is fake error"
        // Null input, or text with no parenthesised number such as "DEFAULT", yields code 0.
        if (errorCode == null) {
            return ImageLoaderFacade.ResultInfo(0, baseErrorMessage)
        }

        val errorId = parseErrorCode(errorCode)
        return if (errorId != null) {
            var errorMessage = baseErrorMessage
            // Only this exact string gets the suffix; any other code with digits keeps the bare
            // message.
            if (errorCode == "LOLA_USER_CANCEL(54)") {
                errorMessage = "$baseErrorMessage (LOLA20054)"
            }
            ImageLoaderFacade.ResultInfo(errorId, errorMessage)
        } else {
            ImageLoaderFacade.ResultInfo(0, baseErrorMessage)
        }
    }
}
