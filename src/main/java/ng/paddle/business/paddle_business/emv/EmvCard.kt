/*
 * Holds the data read from one EMV card, including both the full and the masked card number.
 */
package ng.paddle.business.paddle_business.emv

data class EmvCard(
    val cardScheme: String,
    val pan: String,
    val maskedPan: String,
    val expiryDate: String,
    val cardholderName: String?,
    val track2Data: String?,
    val cryptogram: String?,
    val aid: String?
)
